/*
 * Checks a server for a newer app build and, when one exists, offers it and downloads the APK
 * behind a progress dialog. checkUpdate calls the app-info API, and its callback compares the
 * server version code with the installed one. The result is posted to MyHandle, which on its
 * looper thread shows the offer dialog, a latest-version toast, or download progress. Accepting
 * opens a non-cancelable dialog and starts DownloadApkThread. That thread streams the file into a
 * cache directory, posts progress through the handler, and shares apk_file and the cancel flag
 * with it. At 100 percent the registered listener receives the file.
 */
package com.belnono.tws.durk.manager;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnono.tws.durk.R;
import com.belnono.tws.durk.activity.BaseActivity;
import com.belnono.tws.durk.model.AppInfo;
import com.belnono.tws.durk.model.BaseReponse;
import com.belnono.tws.durk.network.ApiHelper;
import com.belnono.tws.durk.network.MyObserver;
import com.belnono.tws.durk.network.ObserverOnNextListener;
import com.belnono.tws.durk.util.AppUtils;
import com.belnono.tws.durk.util.CommDialogUtils;
import com.belnono.tws.durk.util.SDCardUtils;
import com.belnono.tws.durk.util.ToastUtils;
import com.belnono.tws.durk.widget.dialog.CommDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class UpdateManager {

    private static final int IS_UPDATE = 1;
    private static final int UPDATE_DOWNLOAD_PROGRESS = 3;
    private static final int NO_UPDATE = 2;


    private File apk_file;
    private MyHandle handler;
    private Context context;
    /**
     * Volatile because the handler thread sets it (on cancel or at completion) while the download
     * thread polls it after each chunk.
     */
    private volatile boolean  cancel_downlaod_apk;
    private ProgressBar progressbar;
    private TextView tv_progress;
    private CommDialog commDialog;
    private Dialog dialog_pro;
    private String app_update_desc;
    private String download_app_url;
    /**
     * A value of 1 shows a waiting dialog and a toast when the app is already current; other
     * values stay silent unless an update exists.
     */
    private int flag;

    private OnDownloadApkCompletedListener onDownloadApkCompletedListener;

    public void setDownloadApkCompletedListener(OnDownloadApkCompletedListener onDownloadApkCompletedListener) {
        this.onDownloadApkCompletedListener = onDownloadApkCompletedListener;
    }

    /**
     * Anything other than a BaseActivity throws IllegalArgumentException. The handler uses
     * Handler's no-argument constructor, so it is bound to the constructing thread's looper, and
     * that thread must have one.
     */
    public UpdateManager(Context context) {
        this.context = context;
        if (context instanceof BaseActivity) {
            handler = new MyHandle((BaseActivity) context);
        } else {
            throw new IllegalArgumentException("context is must Activity");
        }
    }

    public void checkUpdate(int flag) {
        this.flag = flag;
        if (flag == 1) {
            dialog_pro = new CommDialog.Builder(context).setContentView(R.layout.dialog_request_version).setCancelable(true).create();
            dialog_pro.show();
        }
        get_app_version();
    }

    private void get_app_version() {
        ApiHelper.get_app_info(new MyObserver<>(new ObserverOnNextListener<BaseReponse<AppInfo>>() {
            @Override
            public void onNext(BaseReponse<AppInfo> baseReponse) {
                if (dialog_pro != null) {
                    dialog_pro.dismiss();
                }
                // A null response, a non-200 code or missing data ends here with no message beyond
                // the dismissed dialog.
                if (baseReponse != null) {
                    Timber.i("baseReponse:" + baseReponse.toString());
                    if (baseReponse.code == 200) {
                        AppInfo appInfo = baseReponse.data;
                        if (appInfo != null) {
                            int service_app_version = appInfo.version_code;
                            download_app_url = appInfo.download_url;
                            app_update_desc = appInfo.update_content;
                            int current_app_version = AppUtils.getAppVersionCode(context);
                            Timber.i("service_app_version:" + service_app_version + ",current_app_version:" + current_app_version);
                            // The comparison is strictly greater, so an equal version code counts
                            // as up to date.
                            if (service_app_version > current_app_version) {
                                handler.sendEmptyMessage(IS_UPDATE);
                            } else {
                                if (flag == 1) {
                                    handler.sendEmptyMessage(NO_UPDATE);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e("onError:" + e.getMessage());
                // A failed request shows a toast whatever the flag, unlike the no-update case.
                ToastUtils.showSingleToast(context, context.getString(R.string.network_no_available));
                if (dialog_pro != null) {
                    dialog_pro.dismiss();
                }
            }
        }), "Durk",0);
    }

    private void showUpdateAppAlertDialog() {
        // The callback dismisses the dialog it receives and then opens the download dialog.
        CommDialogUtils.showCommDialog(context, context.getString(R.string.version_update), app_update_desc, context.getString(R.string.update_now), context.getString(R.string.later_on_update), (dialog, which) -> {
            dialog.dismiss();
            showDownloadApkDialog();
        });
    }

    /**
     * 弹出下载apk对话框
     */
    private void showDownloadApkDialog() {
        CommDialog.Builder buider = new CommDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);

        // Kept in fields because MyHandle updates them on every progress message.
        progressbar = view.findViewById(R.id.progressbar);
        tv_progress = view.findViewById(R.id.tv_progress);
        TextView cancel_download = view.findViewById(R.id.tv_cancel);
        buider.setContentView(view);
        // Cancel closes the dialog and sets the flag the download thread checks after each chunk,
        // so at most one more chunk is written.
        cancel_download.setOnClickListener(view1 -> {
            commDialog.dismiss();
            cancel_downlaod_apk = true;
        });

        commDialog = buider.create();
        commDialog.show();
        // Not cancelable, so the back key cannot hide the dialog while the download keeps running.
        commDialog.setCancelable(false);
        downloadApk();
    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        // Cleared before each start so that an earlier cancel or completion does not stop the new
        // download.
        cancel_downlaod_apk = false;
        new DownloadApkThread().start();
    }

    private class MyHandle extends Handler {

        /**
         * The weak reference lets the activity be collected; messages arriving after that are
         * dropped.
         */
        WeakReference<BaseActivity> weakReference;

        public MyHandle(BaseActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity baseActivity = weakReference.get();
            if (baseActivity != null) {
                switch (msg.what) {
                    case IS_UPDATE:
                        showUpdateAppAlertDialog();
                        break;
                    case NO_UPDATE:
                        ToastUtils.showSingleToast(context, context.getString(R.string.lastest_version));
                        break;
                    case UPDATE_DOWNLOAD_PROGRESS:
                        int progress = msg.arg1;
                        progressbar.setProgress(progress);
                        tv_progress.setText(String.format("%d%%", progress));
                        // Reaching 100 also sets the cancel flag, so the download loop stops at
                        // its next check. It then hands apk_file to the listener.
                        if (progress == 100) {
                            cancel_downlaod_apk = true;
                            if(onDownloadApkCompletedListener != null){
                                onDownloadApkCompletedListener.downloadApkCompleted(apk_file);
                            }
                        }
                        break;
                }
            }
        }
    }


    class DownloadApkThread extends Thread {
        @Override
        public void run() {
            // With no URL or no cache directory nothing is downloaded, but the progress dialog is
            // still dismissed below.
            if (!TextUtils.isEmpty(download_app_url)) {
                String apkCacheDir = SDCardUtils.getSDCradCacheDir(context, "download_apk");
                if (!TextUtils.isEmpty(apkCacheDir)) {
                    InputStream input = null;
                    FileOutputStream output = null;
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(download_app_url);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The value is -1 when the server sends no length.
                            int length = conn.getContentLength();
                            input = conn.getInputStream();
                            File file = new File(apkCacheDir);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            apk_file = new File(file, "durk.apk");
                            if (!apk_file.exists()) {
                                apk_file.delete();
                            }
                            output = new FileOutputStream(apk_file);
                            byte data[] = new byte[1024];
                            int count;
                            long total = 0;
                            while ((count = input.read(data)) >= 0) {
                                total += count;
                                // Long arithmetic keeps total * 100 from overflowing on large
                                // files; 512 of 2048 bytes gives 25. With an unknown length every
                                // message reports 0.
                                int progress = length > 0 ? (int) (total * 100 / length) : 0;
                                output.write(data, 0, count);
                                Message message = new Message();
                                message.what = UPDATE_DOWNLOAD_PROGRESS;
                                message.arg1 = progress;
                                // One message is sent per chunk of up to 1024 bytes, and the
                                // handler applies it on its own thread.
                                handler.sendMessage(message);
                                if (cancel_downlaod_apk) {
                                    break;
                                }
                            }
                            // With an unknown length the loop never reports 100, so one 100
                            // message is posted afterwards if bytes arrived and the download was
                            // not cancelled.
                            if (length <= 0 && total > 0 && !cancel_downlaod_apk) {
                                handler.obtainMessage(UPDATE_DOWNLOAD_PROGRESS, 100, 0).sendToTarget();
                            }
                        } else {
                            ToastUtils.showSafeToast(context, context.getString(R.string.download_failed));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showSafeToast(context, context.getString(R.string.download_failed));
                    } finally {
                        // The connection and streams are released on every path, including
                        // failures.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs whether the download succeeded, failed or was skipped.
            if (commDialog != null && commDialog.isShowing()) {
                commDialog.dismiss();
            }
        }
    }

    /**
     * Called from MyHandle once progress reaches 100, with the file written by the download
     * thread.
     */
    public interface OnDownloadApkCompletedListener {
        void downloadApkCompleted(File file);
    }
}
