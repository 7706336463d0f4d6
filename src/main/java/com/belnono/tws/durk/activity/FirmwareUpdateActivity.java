/*
 * Shows the connected device's firmware version, asks the server for the newest one, and, when the
 * user taps update, downloads that image and hands it to CommandManager for an over-the-air
 * transfer. The version arrives either from AppApplication at start or from an UPDATE_DEVICE_INFO
 * event after a device-info request, and the server reply fills downloadFirmwareUrl and
 * serviceFirmwareVersion. DownloadFirmwareThread fills mFirmware and posts progress to mHandler,
 * which sends the start command at 100%. The SEND_OTA_DATA event then schedules the image send,
 * and BleService reports progress or failure through the listener methods. The static
 * CommandManager.isOtaUpdating flag marks an update in progress and blocks leaving the screen.
 */
package com.belnono.tws.durk.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.belnono.tws.durk.AppApplication;
import com.belnono.tws.durk.R;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.model.BaseReponse;
import com.belnono.tws.durk.model.FirmwareInfo;
import com.belnono.tws.durk.network.ApiHelper;
import com.belnono.tws.durk.network.MyObserver;
import com.belnono.tws.durk.network.ObserverOnNextListener;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.util.ToastUtils;
import com.belnono.tws.durk.widget.view.ProgressWheel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class FirmwareUpdateActivity extends BaseActivity implements BleService.OtaUpdateListener{
    @BindView(R.id.tv_current_version)
    TextView tv_current_version;
    @BindView(R.id.tv_lastest_version)
    TextView tv_lastest_version;
    @BindView(R.id.tv_update)
    TextView tv_update;
    @BindView(R.id.progressWheel)
    ProgressWheel progressWheel;

    /**
     * Message codes for mHandler. The worker thread and the BLE callbacks post these so that their
     * view updates run on the main thread.
     */
    private final static int UPDATE_LASTEST_FIRMWARE_INFO = 1;
    private final static int UPDATE_DOWNLOAD_PROGRESS = 2;
    private final static int UPDATE_FIRMWARE_PROGRESS = 3;
    private final static int UPDATE_OTA_FAILED = 4;
    private final static int SEND_OTA_PACKET = 5;

    /**
     * Device firmware version in thousandths, so 1234 is shown as V1.234. A value of 0 means the
     * version is not yet known or the device is disconnected.
     */
    private int currentOtaVerison;
    /**
     * Newest version reported by the server, on the same scale. It is compared with
     * currentOtaVerison to decide whether to download.
     */
    private int serviceFirmwareVersion;
    private String downloadFirmwareUrl;
    /**
     * Downloaded image, sized from the response's Content-Length and filled by
     * DownloadFirmwareThread. The SEND_OTA_PACKET message sends it.
     */
    private byte mFirmware[];
    /**
     * Written by updateProgress and read when the UPDATE_FIRMWARE_PROGRESS message is handled.
     */
    private int updateProgress;
    private CommandManager mManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        // Registered before any command is sent, so the UPDATE_DEVICE_INFO reply is not missed.
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        mManager = CommandManager.getInstance(this);
        currentOtaVerison = AppApplication.getInstance().otaVersion;
        // With a known version the server query starts at once. Otherwise the device is asked for
        // its info, and the UPDATE_DEVICE_INFO event later repeats these same steps.
        if (currentOtaVerison != 0){
            // Example: 1234 / 1000.0 gives 1.234, which is shown as V1.234.
            tv_current_version.setText(String.format("V%.3f", currentOtaVerison/1000.0f));
            request_firmware_info();
        }else {
            mManager.sendSyncDeviceInfoCommand();
        }

        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null){
            // Without a service, no updateProgress or otaFail callbacks arrive.
            bleService.setOtaUpdateListener(this);
        }
    }

    /**
     * 从服务器端获取最新的升级包版本数据
     */
    private void request_firmware_info() {
        // Only a 200 code with non-null data stores the URL and version. Any other reply leaves
        // them unchanged and posts nothing.
        ApiHelper.get_firmware_info(new MyObserver<BaseReponse<FirmwareInfo>>(new ObserverOnNextListener<BaseReponse<FirmwareInfo>>() {
            @Override
            public void onNext(BaseReponse<FirmwareInfo> baseReponse) {
                if (baseReponse != null) {
                    Timber.i("baseReponse：" + baseReponse.toString());
                    if (baseReponse.code == 200) {
                        FirmwareInfo firmwareInfo = baseReponse.data;
                        if (firmwareInfo != null) {
                            downloadFirmwareUrl = firmwareInfo.url;
                            serviceFirmwareVersion = firmwareInfo.version;
                            mHandler.sendEmptyMessage(UPDATE_LASTEST_FIRMWARE_INFO);
                        }
                    }
                }
            }
            @Override
            public void onError(Throwable e) {
                Timber.e("onError:" + e.getMessage());
                ToastUtils.showSingleToast(FirmwareUpdateActivity.this, getString(R.string.network_no_available));
            }
        }), currentOtaVerison / 100 + AppApplication.getInstance().bandType*256);
    }

    private void startOta() {
        // Does nothing when disconnected, which leaves the button text at the last download
        // progress.
        if (AppApplication.getInstance().isConnected){
            tv_update.setText(R.string.start_upgrade);
            // Shared static flag that blocks back navigation until UPDATE_OTA_FAILED or a 100%
            // progress clears it.
            CommandManager.isOtaUpdating = true;
            mManager.setStartOtaCommand();
        }
    }

    @OnClick({R.id.iv_back,R.id.tv_update})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.iv_back:
                // Leaving mid-update is refused; onKeyDown applies the same rule to the hardware
                // back key.
                if (CommandManager.isOtaUpdating){
                    ToastUtils.showSingleToast(this, getString(R.string.firmware_updating));
                    return;
                }
                finish();
                break;
            case R.id.tv_update:
                //更新OTA
                if (!AppApplication.getInstance().isConnected){
                    ToastUtils.showSingleToast(this,getString(R.string.no_device_connected));
                    break;
                }
                if (AppApplication.getInstance().otaVersion == 0){
                    ToastUtils.showSingleToast(this, getString(R.string.not_been_obtained));
                    break;
                }

                // The download starts only when the server version is strictly newer and a URL has
                // arrived. With an empty URL nothing happens and no toast is shown.
                if (serviceFirmwareVersion > currentOtaVerison){
                    if (!TextUtils.isEmpty(downloadFirmwareUrl)) {
                        new DownloadFirmwareThread().start();
                        tv_update.setText(getString(R.string.downloading));
                        // Disabled so a second download thread cannot start. It is re-enabled on
                        // failure or at 100% upgrade progress.
                        tv_update.setEnabled(false);
                    }
                }else {
                    ToastUtils.showSingleToast(this, getString(R.string.lastest_version));
                }

                break;
        }
    }

    private class DownloadFirmwareThread extends Thread {
        @Override
        public void run() {
            InputStream inputStream = null;
            HttpURLConnection conn = null;
            boolean downloaded = false;
            try {
                // The firmware path received from the server is appended as the url query
                // parameter.
                URL url = new URL("http://www.firmware-server.example/app/public/index.php/download_firmware?url=" + downloadFirmwareUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Identity encoding keeps the body uncompressed, so the Content-Length matches the
                // bytes read into mFirmware.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestMethod("GET");
                conn.connect();
                int resCode = conn.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    int contentLength = conn.getContentLength();
                    inputStream = conn.getInputStream();
                    // Sized once from Content-Length. Each chunk read is copied in at offset
                    // count.
                    mFirmware = new byte[contentLength];
                    byte buf[] = new byte[1024];
                    int numRead = 0;
                    int count = 0;
                    while ((numRead = inputStream.read(buf, 0, 1024)) != -1){
                        System.arraycopy(buf,0,mFirmware,count,numRead);
                        count += numRead;
                        // Example: 512 of 2048 bytes gives 51200/2048 = 25. A message is posted
                        // for every chunk, and a value of 100 makes the handler call startOta.
                        int progress = (count*100) /contentLength;
                        Message message = new Message();
                        message.what = UPDATE_DOWNLOAD_PROGRESS;
                        message.arg1 = progress;
                        mHandler.sendMessage(message);
                    }
                    // A download counts only if some bytes arrived and their total equals
                    // Content-Length. A non-200 code or an exception leaves downloaded false.
                    downloaded = count > 0 && count == contentLength;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Failure is reported once, after the connection and the stream are closed.
            if (!downloaded) {
                mHandler.sendEmptyMessage(UPDATE_OTA_FAILED);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case UPDATE_LASTEST_FIRMWARE_INFO:
                    tv_lastest_version.setText(getString(R.string.the_latest_firmware) + serviceFirmwareVersion / 1000.0f);
                    break;
                case UPDATE_DOWNLOAD_PROGRESS:
                    int progress = msg.arg1;
                    tv_update.setText(getString(R.string.downloading) + progress);
                    // A complete download moves on to startOta, which sends the start command to
                    // the device.
                    if (progress == 100){
                        startOta();
                    }
                    break;
                case UPDATE_OTA_FAILED:
                    // Clears the shared flag so that back navigation works again, and re-enables
                    // the button for a retry.
                    CommandManager.isOtaUpdating = false;
                    tv_update.setText(R.string.upgrade_unsuccessful);
                    tv_update.setEnabled(true);
                    break;
                case UPDATE_FIRMWARE_PROGRESS:
                    progressWheel.setProgress(updateProgress);
                    tv_update.setText(getString(R.string.during_upgrade) + updateProgress);
                    // 100% ends the update, clears the flag and re-enables the button.
                    if (updateProgress == 100){
                        CommandManager.isOtaUpdating = false;
                        tv_update.setText(R.string.update_successed);
                        tv_update.setEnabled(true);
                    }
                    break;
                case SEND_OTA_PACKET:
                    // Sends the whole image in one call. Nothing is sent if the download has not
                    // filled mFirmware.
                    if (mFirmware != null && mFirmware.length != 0){
                        mManager.sendOtaDataCommand(mFirmware);
                    }
                    break;
            }
        }
    };

    @Subscribe
    public void onEventMainThread(BaseEvent event){
        switch (event.getEventType()){
            case DEVICE_DISCONNECTED:
                // An update in progress is marked failed when the device drops. The version
                // resets, so a new update needs fresh device info.
                if (CommandManager.isOtaUpdating){
                    mHandler.sendEmptyMessage(UPDATE_OTA_FAILED);
                }
                currentOtaVerison = 0;
                tv_current_version.setText("V0.0");
                break;
            case UPDATE_DEVICE_INFO:
                currentOtaVerison = AppApplication.getInstance().otaVersion;
                tv_current_version.setText(String.format("V%.3f", currentOtaVerison/1000.0f));
                // When device info arrives, the onCreate path repeats: the version is shown and
                // the server is queried.
                request_firmware_info();
                break;
            case SEND_OTA_DATA:
                // The image is sent through SEND_OTA_PACKET 3 seconds after the device asks for
                // data.
                mHandler.sendEmptyMessageDelayed(SEND_OTA_PACKET, 3000);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops pending messages, including a delayed SEND_OTA_PACKET, so queued work does not
        // reach the views after destroy.
        mHandler.removeCallbacksAndMessages(null);
        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null) {
            // Detaches the listener so BleService stops calling back into this destroyed activity.
            bleService.removeOtaUpdateListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back key while an update runs; other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && CommandManager.isOtaUpdating){
            ToastUtils.showSingleToast(this, getString(R.string.firmware_updating));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void updateProgress(int progress) {
        // Stores the value before posting, so the handler reads the newest progress when it runs.
        updateProgress = progress;
        mHandler.sendEmptyMessage(UPDATE_FIRMWARE_PROGRESS);
    }

    @Override
    public void otaFail() {
        mHandler.sendEmptyMessage(UPDATE_OTA_FAILED);
    }
}
