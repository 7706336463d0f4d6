/*
 * Main screen for a paired Bluetooth device with a screen. It shows the saved device name,
 * address, firmware version, signal strength, scrolling text, screen-on time and last
 * disconnection address, and turns taps into commands sent through CommandManager. onCreate
 * registers with EventBus, loads saved preferences, reconnects BleService to the saved address,
 * starts the foreground service if it is not running, and checks for an app update. Device state
 * arrives as BaseEvent messages that redraw the views; a disconnection also records the time and
 * starts a location lookup whose result is saved in preferences. Sending a preset picture takes
 * two steps, joined by isMainSendDrawable, rgbDatas and tv_send: a tap converts the image and
 * sends a start command, then the START_SEND_DRAWABLE event sends the bytes.
 */
package com.belnono.tws.durk.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.belnono.tws.durk.AppApplication;
import com.belnono.tws.durk.R;
import com.belnono.tws.durk.adapter.PictureListAdapter;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.manager.UpdateManager;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.service.ForegroundService;
import com.belnono.tws.durk.util.AppUtils;
import com.belnono.tws.durk.util.BitmapUtils;
import com.belnono.tws.durk.util.CommDialogUtils;
import com.belnono.tws.durk.util.ConvertUtils;
import com.belnono.tws.durk.util.PermissionUtils;
import com.belnono.tws.durk.util.SPUtils;
import com.belnono.tws.durk.util.ToastUtils;
import com.belnono.tws.durk.widget.dialog.CommDialog;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bigkoo.pickerview.builder.NumberPickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Implements AMapLocationListener so the location client built in startLocaion can take this
 * activity itself as its listener.
 */
public class MainActivity extends BaseActivity implements AMapLocationListener {

    /**
     * Views injected by ButterKnife by resource id; the init methods and the event handler write
     * to them, so they must be bound before those run.
     */
    @BindView(R.id.tv_device_name)
    TextView tv_device_name;
    @BindView(R.id.tv_address)
    TextView tv_address;
    @BindView(R.id.tv_firmware_version)
    TextView tv_firmware_version;
    @BindView(R.id.tv_location)
    TextView tv_location;
    @BindView(R.id.iv_rssi)
    ImageView iv_rssi;
    @BindView(R.id.tv_rssi)
    TextView tv_rssi;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;

    @BindView(R.id.tv_screen_content)
    TextView tv_screen_content;
    @BindView(R.id.tv_screen_light_time)
    TextView tv_screen_light_time;


    /**
     * Request codes that let onRequestPermissionsResult tell the startup permission request apart
     * from the install-packages request made by updateApp.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_INSTALL_PERMISSIONS = 2;
    private File apk_file; //最新APK文件信息

    /**
     * True only while a transfer started from this screen's picture dialog is running;
     * START_SEND_DRAWABLE and SEND_DRAWABLE_FAILED events are ignored while it is false.
     */
    private boolean isMainSendDrawable;//Main发送图片
    /**
     * Kept so onDestroy can remove the same listener object that showPictureDialog handed to
     * BleService; each opening of the dialog replaces it with a new one.
     */
    private BleService.DrawableTransmitListener drawableTransmitListener;

    //升级类
    private UpdateManager updateManager;

    /**
     * Asked for all together at startup by initPermissions; the answers are passed on to
     * PermissionUtils.
     */
    private String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            , Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private CommandManager mManager;

    /**
     * Send button of the picture dialog that is open, or null when none is; the event handler
     * checks for null before touching it, and the dialog's dismiss listener clears it.
     */
    private TextView tv_send;

    /**
     * Text colors as ARGB ints, indexed by selectedTextColorPosition, so valid positions are 0 to
     * 7.
     */
    private int[] colors = {0xffe2e0e1, 0xffa2a4a7, 0xfffea400, 0xfff5df19, 0xffef3a3a, 0xff50cfe9, 0xff43db4d, 0xff9e41ef};
    /**
     * Resource ids of the preset pictures, filled in initDatas and handed to the adapter, so a
     * list position maps straight to its id.
     */
    private List<Integer> drawableIds;

    private String deviceName;//设备名称

    private int screenLightTime;//屏幕亮屏时间
    /**
     * Screen-on time choices, filled in initDatas with 1 to 9 seconds; picker option i stands for
     * i + 1 seconds.
     */
    private List<Integer> durations = new ArrayList<>();

    private int selectedTextColorPosition;
    /**
     * Pixel bytes of the picture being sent. The send tap sets them, and they are read later when
     * START_SEND_DRAWABLE arrives.
     */
    private byte[] rgbDatas;

    /***
     * 当前定位实例
     */
    private AMapLocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //获得通信总线
        EventBus.getDefault().register(this);
        // The permission request is asynchronous, so the rest of onCreate runs before the user
        // answers.
        initPermissions();

        // initDatas must run before initAdapter, because it builds the drawableIds list the
        // adapter is given.
        initDatas();

        initAdapter();

        // Fills the header from saved values and the application's connection flag.
        initConnectState();

        mManager = CommandManager.getInstance(this);
        BleService mService = AppApplication.getInstance().getBleService();

        // If the service does not exist yet, no reconnect is tried here.
        if (mService != null) {
            mService.connect(SPUtils.getString(this, SPUtils.DEVICE_ADDRESS), true);
        }

        // serviceIsLive prevents a second start. From Android 8.0 the service must be started with
        // startForegroundService, and it then has to call startForeground shortly after.
        if (!ForegroundService.serviceIsLive) {
            Intent intent = new Intent(this, ForegroundService.class);
            intent.putExtra("Foreground", "This is a foreground service.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.service_running, Toast.LENGTH_SHORT).show();
        }

        checkUpdateApp();
    }

    private void initPermissions() {
        PermissionUtils.requestPermissions(this, REQUEST_PERMISSIONS, permissions, null);
    }


    private void initAdapter() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        final PictureListAdapter adapter = new PictureListAdapter(drawableIds);
        recyclerView.setAdapter(adapter);
        // A tap on a preset opens the send dialog for that list position.
        adapter.setOnItemClickListener(position -> showPictureDialog(position));
    }


    private void initDatas() {
        String content = SPUtils.getString(this, SPUtils.SCREEN_DISPLAY_TEXT, "lumio!");
        tv_screen_content.setText(content);
        // The saved position indexes colors directly; the default 0 gives 0xffe2e0e1.
        selectedTextColorPosition = SPUtils.getInt(this, SPUtils.TEXT_COLOR_POSITION, 0);
        tv_screen_content.setTextColor(colors[selectedTextColorPosition]);
        // -1 means no icon was saved, so the text keeps no left drawable.
        int drawableId = SPUtils.getInt(this, SPUtils.SELECTED_ICON_DRAWABLE_ID, -1);
        if (drawableId != -1) {
            Drawable drawable = getResources().getDrawable(drawableId);
            if (null != drawable) {
                // setCompoundDrawables draws with the drawable's own bounds, which start empty, so
                // they are set to its minimum size first or the icon would not show.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tv_screen_content.setCompoundDrawables(drawable, null, null, null);
            }
        }

        // Defaults to 3 seconds when nothing is saved, shown as "3S".
        screenLightTime = SPUtils.getInt(this, SPUtils.SCREEN_LIGHT_TIME, 3);
        tv_screen_light_time.setText(String.format("%dS", screenLightTime));

        // i runs from 1 to 9, giving nine choices.
        for (int i = 1; i < 10; i++) {
            durations.add(i);
        }

        TypedArray ta = getResources().obtainTypedArray(R.array.screenDrawables);
        drawableIds = new ArrayList<>();

        for (int i = 0; i < ta.length(); i++) {
            // Entries that are not resource references fall back to screen_img_1.
            int id = ta.getResourceId(i, R.drawable.screen_img_1);
            drawableIds.add(id);
        }

        // A TypedArray must be recycled once it has been read.
        ta.recycle();
    }

    @SuppressLint("DefaultLocale")
    private void initConnectState() {
        deviceName = SPUtils.getString(this, SPUtils.DEVICE_NAME);
        String deviceAddress = SPUtils.getString(this, SPUtils.DEVICE_ADDRESS);

        if (TextUtils.isEmpty(deviceAddress))
            tv_address.setText("--");
        else
            tv_address.setText(deviceAddress);


        // The icon above the name shows the link state: Bluetooth when connected, search when not.
        if (AppApplication.getInstance().isConnected) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_ble);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_device_name.setCompoundDrawables(null, drawable, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_search);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_device_name.setCompoundDrawables(null, drawable, null, null);
        }

        // A saved name wins; without one, the text depends on whether a device is connected.
        if (TextUtils.isEmpty(deviceName)) {
            if (AppApplication.getInstance().isConnected) {
                tv_device_name.setText(R.string.equipment_name);
            } else {
                tv_device_name.setText(getString(R.string.search_for_devices));
            }
        } else {
            tv_device_name.setText(deviceName);
        }

        // otaVersion is divided by ten for display, so 12 is shown here as 1.2, while the
        // UPDATE_DEVICE_INFO case shows it as V1.20.
        if (AppApplication.getInstance().otaVersion != 0) {
            tv_firmware_version.setText(getString(R.string.Firmware_version) + (float) AppApplication.getInstance().otaVersion / 10);
        } else {
            tv_firmware_version.setText("--");
        }

        // Address that onLocationChanged saved after the last disconnection.
        String disconnectAddress = SPUtils.getString(this, SPUtils.DEVICE_DISCONNECT_ADDRESS);
        tv_location.setText(disconnectAddress);
    }


    /***
     * 检测新版本
     */
    private void checkUpdateApp() {
        updateManager = new UpdateManager(this);
        updateManager.checkUpdate(0);
        // The downloaded file is handed to updateApp through this listener.
        updateManager.setDownloadApkCompletedListener(this::updateApp);
    }

    private void updateApp(File apk_file) {
        if (apk_file == null) return;
        // Stored so onRequestPermissionsResult can install it once the user answers the
        // install-packages request.
        this.apk_file = apk_file;
        // From Android 8.0, installing an APK needs the per-app permission to install unknown
        // apps, which canRequestPackageInstalls reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 兼容Android 8.0
            if (getPackageManager().canRequestPackageInstalls()) {
                AppUtils.installApp(this, apk_file);
            } else {
                requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, REQUEST_INSTALL_PERMISSIONS);
            }
        } else {
            AppUtils.installApp(this, apk_file);
        }
    }

    @OnClick({R.id.tv_device_name, R.id.rl_ota, R.id.rl_screen_light, R.id.rl_screen_content, R.id.rl_recover, R.id.rl_location, R.id.tv_about, R.id.tv_custom})
    public void onClick(View view) {
        // One handler serves every bound click target, telling them apart by view id.
        switch (view.getId()) {
            case R.id.tv_device_name: //断开连接和连接时搜索
                // The name row does two jobs: it offers unbinding when connected and opens the
                // scan screen otherwise.
                if (AppApplication.getInstance().isConnected) {
                    showUnbindDialog();
                } else {
                    startAct(ScanDeviceActivity.class);
                }
                break;
            case R.id.rl_location: //查看位置
                startAct(ShowLocationActivity.class);
                break;
            case R.id.rl_ota: //固件升级
                startAct(FirmwareUpdateActivity.class);
                break;
            case R.id.rl_recover: //恢复出厂设置
                // A factory reset is only offered when connected, because it is sent to the device
                // as a command.
                if (AppApplication.getInstance().isConnected) {
                    showResetDialog();
                } else {
                    ToastUtils.showSingleToast(this, getString(R.string.connect_device));
                }
                break;
            case R.id.tv_custom: //自定义图片
                startAct(CustomPictureActivity.class);
                break;
            case R.id.rl_screen_content: //自定义单排滚动文字
                startAct(CustomTextActivity.class);
                break;
            case R.id.rl_screen_light: // 屏幕亮显时间
                showNumberPicker();
                break;
            case R.id.tv_about: //关于
                startAct(AboutActivity.class);
                break;
        }

    }

    @Subscribe
    public void onEventMainThread(BaseEvent event) {
        // With no thread mode given, EventBus calls this on the posting thread; only the RSSI case
        // switches to the UI thread with runOnUiThread.
        switch (event.getEventType()) {
            case DEVICE_CONNECTED: //连接成功
                initConnectState();
                break;
            case DEVICE_DISCONNECTED:
                initConnectState();
                iv_rssi.setImageLevel(0);
                tv_rssi.setText("--");
                // If a picture dialog is still open when the link drops, its transfer is marked
                // failed and the button re-enabled for a retry. The shared static sending flag is
                // cleared too.
                if (null != tv_send) {
                    CommandManager.isDrawableSending = false;
                    isMainSendDrawable = false;
                    tv_send.setText(getString(R.string.failed_to_send));
                    tv_send.setEnabled(true);
                }

                // The disconnection time is saved, then a location lookup is started so
                // onLocationChanged can store where it happened.
                SPUtils.putLong(this, SPUtils.DEVICE_DISCONNECT_TIME, System.currentTimeMillis());
                startLocaion();
                break;
            case UPDATE_DEVICE_INFO:
                if (AppApplication.getInstance().otaVersion != 0) {
                    tv_firmware_version.setText(getString(R.string.Firmware_version) + String.format("V%.2f", (float) AppApplication.getInstance().otaVersion / 10));
                } else {
                    tv_firmware_version.setText("--");
                }
                break;
            case UPDATE_RSSI:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int rssi = (int) event.getmObject();
                        // Maps RSSI from -127 to 20 onto level 0 to 100: -60 gives (67 * 100 /
                        // 147) = 45.58, cast down to level 45.
                        iv_rssi.setImageLevel((int) ((rssi + 127F) * 100 / 147F));
                        tv_rssi.setText(String.valueOf(rssi));
                    }
                });
                break;
            case UPDATE_DEVICE_NAME:
                // The field takes the new value even when it is empty; only a non-empty name is
                // saved and shown.
                deviceName = (String) event.getmObject();
                if (!TextUtils.isEmpty(deviceName)) {
                    SPUtils.putString(this, SPUtils.DEVICE_NAME, deviceName);
                    tv_device_name.setText(deviceName);
                }
                break;
            case START_SEND_DRAWABLE:
                // Second step of a send: the start command has been acknowledged, so the bytes
                // kept in rgbDatas go out now.
                if (isMainSendDrawable) {
                    mManager.sendDrawableCommand(rgbDatas);
                }
                break;
            case SEND_DRAWABLE_FAILED:
                // The end command is still sent after a failure, and the button text is changed so
                // the user can try again.
                if (isMainSendDrawable) {
                    isMainSendDrawable = false;
                    mManager.sendEndDrawableCommand();
                    if (null != tv_send) {
                        tv_send.setText(getString(R.string.failed_to_send));
                        tv_send.setEnabled(true);
                    }
                }
                break;
            case UPDATE_SCREEN_DIAPLAY_TEXT: //自定义文字
                String text = (String) event.getmObject();
                tv_screen_content.setText(text);
                break;
            case UPDATE_EXPRESSE_ICON: //更新表情图标
                Drawable drawable = (Drawable) event.getmObject();
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tv_screen_content.setCompoundDrawables(drawable, null, null, null);
                }
                break;
            case UPDATE_TEXT_STYLE_COLOR: //更新选择的文字颜色
                // The color position comes in the event's second object and is cast to int, so it
                // must be a boxed Integer from 0 to 7.
                int position = (int) event.getmObject2();
                if (selectedTextColorPosition != position) {
                    selectedTextColorPosition = position;
                    tv_screen_content.setTextColor(colors[selectedTextColorPosition]);
                }
                break;
        }
    }


    private void showUnbindDialog() {
        CommDialogUtils.showCommDialog(this, getString(R.string.unbind_device), getString(R.string.unbind_device2), getString(R.string.confirm), getString(R.string.cancel), (dialog, which) -> {
            // The saved address and name are cleared first, so the device is forgotten whether or
            // not the link is up.
            SPUtils.putString(MainActivity.this, SPUtils.DEVICE_ADDRESS, "");
            SPUtils.putString(MainActivity.this, SPUtils.DEVICE_NAME, "");
            if (AppApplication.getInstance().isConnected) {
                AppApplication.getInstance().getBleService().disconnect();
                ToastUtils.showSingleToast(MainActivity.this, getString(R.string.unbind_successfully));
            } else {
                // When not connected, this posts the same event a real disconnection would, so
                // onEventMainThread resets the header and starts a location lookup.
                EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.DEVICE_DISCONNECTED));
                ToastUtils.showSingleToast(MainActivity.this, getString(R.string.not_connected));
            }
            dialog.dismiss();
        });
    }

    private void showResetDialog() {
        CommDialogUtils.showCommDialog(this, getString(R.string.factory_data_reset), getString(R.string.restore_settings), getString(R.string.confirm), getString(R.string.cancel), (dialog, which) -> {
            // Only the reset command is sent here; any change in the view comes later through
            // events.
            mManager.sendResetCommand();
            dialog.dismiss();
        });
    }

    private void showInputDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_input_layout, null);
        final EditText et_name = contentView.findViewById(R.id.et_name);
        et_name.setText(deviceName);
        if (!TextUtils.isEmpty(deviceName)) {
            et_name.setSelection(deviceName.length());
        }
        CommDialog dialog = new CommDialog.Builder(this)
                .setContentView(contentView)
                .setDialogGravity(Gravity.CENTER)
                .setCancelable(true)
                .create();

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.tv_cancel: //取消
                    dialog.dismiss();
                    break;
                case R.id.tv_confirm: //确定，开始发送
                    String name = et_name.getText().toString();
                    if (!TextUtils.isEmpty(name)) {
                        tv_device_name.setText(name);
                        mManager.sendDeviceNameCommand(name);
                        dialog.dismiss();
                    } else {
                        ToastUtils.showSingleToast(MainActivity.this, getString(R.string.bluetooth_name));
                    }
                    break;
            }
        };
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(listener);
        dialog.show();
    }


    private void showPictureDialog(final int position) {
        // Builds the send dialog for one preset picture and wires it to BleService's transfer
        // callbacks. The dialog stays open while isMainSendDrawable is true.
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_picture_layout, null);
        TextView tv_title = contentView.findViewById(R.id.tv_title);
        ImageView iv_close = contentView.findViewById(R.id.iv_close);
        ImageView iv_photo = contentView.findViewById(R.id.iv_picture);
        // Kept in the field so the event handler and the transfer listener can update the button
        // while the dialog is open.
        tv_send = contentView.findViewById(R.id.tv_send);
        CommDialog dialog = new CommDialog.Builder(this)
                .setContentView(contentView)
                .setDialogGravity(Gravity.CENTER)
                .setCancelable(false)
                .create();

        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null) {
            // The new listener is stored in the field as well, so onDestroy removes this same
            // object.
            bleService.setDrawableTransmitListener(drawableTransmitListener = new BleService.DrawableTransmitListener() {
                @Override
                public void sendDrawableProgress(final int progress) {
                    runOnUiThread(() -> {
                        // 100 ends the transfer: the button shows the completion text, becomes
                        // clickable, and a later tap on it closes the dialog.
                        if (progress == 100) {
                            tv_send.setText(getString(R.string.send_complete));
                            tv_send.setEnabled(true);
                            isMainSendDrawable = false;
                        } else {
                            // Intermediate progress is shown only while both this screen's flag
                            // and the shared sending flag are set, so a dialog whose transfer was
                            // reset is not updated.
                            if (isMainSendDrawable && CommandManager.isDrawableSending) {
                                tv_send.setText(getString(R.string.sending) + progress);
                            }
                        }
                    });
                }

                @Override
                public void sendDrawableFailed() {
                    runOnUiThread(() -> {
                        isMainSendDrawable = false;
                        tv_send.setText(getString(R.string.failed_to_send));
                        tv_send.setEnabled(true);
                        // The end command is sent after a failure as well, as in the
                        // SEND_DRAWABLE_FAILED case.
                        mManager.sendEndDrawableCommand();
                    });
                }
            });
        }

        // The title shows the zero-based list position, so the first preset is numbered 0.
        tv_title.setText(getString(R.string.display_Image) + position);
        // Decoded once at full resource size; each send scales from this bitmap.
        final Bitmap scaleBitmap = BitmapFactory.decodeResource(getResources(), drawableIds.get(position));
        iv_photo.setImageBitmap(scaleBitmap);

        // Every picture is scaled to 240 by 240 before conversion, whatever its source size.
        final int imageWidth = 240, imageHeight = 240;
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.iv_close://关闭Dialog
                    // Closing is refused while a transfer is running, so the listener never writes
                    // to a dismissed dialog's button mid-send.
                    if (isMainSendDrawable) {
                        ToastUtils.showSingleToast(MainActivity.this, getString(R.string.sending_picture));
                    } else {
                        dialog.dismiss();
                    }
                    break;
                case R.id.tv_send://开始发送图片
                    // After a finished send the button doubles as a close button; this is detected
                    // by comparing its text with the completion string.
                    if (getString(R.string.send_complete).equals(tv_send.getText().toString())) {
                        dialog.dismiss();
                    } else {
                        if (!AppApplication.getInstance().isConnected) {
                            ToastUtils.showSingleToast(MainActivity.this, getString(R.string.no_device_connected));
                            // The return only leaves the click lambda, so the dialog stays open.
                            return;
                        }
                        Bitmap temp = BitmapUtils.scaleImage(scaleBitmap, imageWidth, imageHeight);
                        // The bytes are kept in the field because they are sent only when
                        // START_SEND_DRAWABLE arrives.
                        rgbDatas = ConvertUtils.bitmap2RGB565(temp);
                        // If the conversion yields null, nothing is sent and the button stays
                        // enabled.
                        if (rgbDatas != null) {
                            isMainSendDrawable = true;
                            tv_send.setText(getString(R.string.sending));
                            tv_send.setEnabled(false);
                            mManager.sendStartDrawableCommand(0, -1, 1);
                        }
                    }
                    break;
            }

        };
        iv_close.setOnClickListener(listener);
        tv_send.setOnClickListener(listener);

        dialog.setOnDismissListener(dialog1 -> {
            // Clearing the field lets later events see that no dialog is open.
            tv_send = null;
        });
        dialog.show();
    }


    private void showNumberPicker() {
        new NumberPickerBuilder(this).setNumberSelectListener((option, value) -> {
            // option is a list index, so option 2 gives 3 seconds, which is saved, shown and sent
            // to the device.
            screenLightTime = durations.get(option);
            tv_screen_light_time.setText(String.format("%dS", screenLightTime));
            SPUtils.putInt(MainActivity.this, SPUtils.SCREEN_LIGHT_TIME, screenLightTime);
            mManager.sendScreenLightCommand(screenLightTime);
        }).setTitleText(getString(R.string.screen_time)).setLabel("S").setItemsVisible(7).setTitleColor(getResources().getColor(R.color.textColor3)).setCancelColor(getResources().getColor(R.color.textColor6)).setSubmitColor(getResources().getColor(R.color.yellow)).setTextColorCenter(getResources().getColor(R.color.yellow)).setDatas(durations).setSelectedItem(durations.indexOf(screenLightTime)).setLineSpacingMultiplier(2.4f).isDialog(true).build().show();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from calling back into the destroyed activity's views.
        EventBus.getDefault().unregister(this);
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null) {
            // Only the listener from the last picture dialog opened is removed.
            bleService.removeDrawableTransmitListener(drawableTransmitListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An answer to the install request goes straight to installing the stored apk_file; all
        // other codes are handled by PermissionUtils.
        if (requestCode == REQUEST_INSTALL_PERMISSIONS) {
            AppUtils.installApp(this, apk_file);
        } else {
            PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }


    /**
     * Each call creates a new one-shot client that reports back to onLocationChanged. The client of
     * an earlier call is stopped and destroyed first, and onDestroy stops the last one.
     */
    public void startLocaion() {
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(true);
        //设置不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (null != location) {
            // Error code 0 means success; on any other code the address and coordinates saved
            // earlier are kept.
            if (location.getErrorCode() == 0) {
                String address = location.getAddress();
                Timber.i("address:" + address);
                SPUtils.putString(MainActivity.this, SPUtils.DEVICE_DISCONNECT_ADDRESS, address);
                // The coordinates are narrowed to float for storage, which keeps about seven
                // significant digits.
                SPUtils.putFloat(MainActivity.this, SPUtils.LONGITUDE_POSITION, (float) location.getLongitude());
                SPUtils.putFloat(MainActivity.this, SPUtils.LATITUDE_POSITION, (float) location.getLatitude());

            } else {
                Timber.e("ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo());
            }
        }

    }


}
