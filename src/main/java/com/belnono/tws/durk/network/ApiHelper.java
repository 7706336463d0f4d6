/*
 * Builds a single Retrofit client on first use and exposes two GET calls whose JSON replies Gson
 * decodes into BaseReponse wrappers. Each public method subscribes the given observer itself. The
 * request runs on the io scheduler, and onNext and onError are delivered on the Android main
 * thread, so listeners can update views directly.
 */
package com.belnono.tws.durk.network;

import com.belnono.tws.durk.model.AppInfo;
import com.belnono.tws.durk.model.BaseReponse;
import com.belnono.tws.durk.model.FirmwareInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ApiHelper {
    private static final String BASE_URL = "http://www.firmware-server.example/app/public/index.php/";
    private static ApiService apiService;

    private interface ApiService {
        /**
         * Each method maps to a path relative to the base URL, and its parameters are appended as
         * query strings, for example get_firmware_info?type=1.
         */
        @GET("get_firmware_info")
        Observable<BaseReponse<FirmwareInfo>> get_firmware_info(@Query("type") int type);

        @GET("get_app_info")
        Observable<BaseReponse<AppInfo>> get_app_info(@Query("app_name") String appName, @Query("platform") int platform);
    }

    /**
     * Synchronized so that concurrent first calls still build only one client.
     */
    private static synchronized ApiService getService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    private static <T> void subscribe(Observable<T> observable, Observer<T> observer) {
        // subscribeOn moves the network call off the calling thread; observeOn sends the results
        // back to the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 获取固件最新版本信息
     */
    public static void get_firmware_info(MyObserver<BaseReponse<FirmwareInfo>> observer, int type) {
        subscribe(getService().get_firmware_info(type), observer);
    }

    /**
     * 获取App最新版本信息
     */
    public static void get_app_info(MyObserver<BaseReponse<AppInfo>> observer, String appName, int platform) {
        subscribe(getService().get_app_info(appName, platform), observer);
    }
}
