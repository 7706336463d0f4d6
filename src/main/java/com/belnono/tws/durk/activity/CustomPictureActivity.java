/*
 * Lets the user pick or shoot a picture, crops it square, scales it to 240×240 and converts it to
 * RGB565 bytes for the device. Tapping send only sends a start command. The transfer runs when the
 * device's reply comes back as a START_SEND_DRAWABLE event, and sendDrawableCommand then pushes
 * rgbDatas. Progress and failure arrive through the BleService listener and EventBus and are
 * routed through handler, so the button is updated on the main thread. The static
 * CommandManager.isDrawableSending flag, shared with AppApplication, blocks leaving the screen
 * while a send is in progress.
 */
package com.belnono.tws.durk.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.belnono.tws.durk.AppApplication;
import com.belnono.tws.durk.R;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.util.BitmapUtils;
import com.belnono.tws.durk.util.ConvertUtils;
import com.belnono.tws.durk.util.PermissionUtils;
import com.belnono.tws.durk.util.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.GlideEngine;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomPictureActivity extends BaseActivity implements BleService.DrawableTransmitListener {

    /**
     * Handler codes; UPDATE_DRAWABLE_PROGRESS carries the percentage in arg1.
     */
    private static final int UPDATE_DRAWABLE_PROGRESS = 1;
    private static final int UPDATE_DRAWABLE_FAILED = 2;
    @BindView(R.id.iv_picture)
    ImageView iv_picture;
    @BindView(R.id.tv_send)
    TextView tv_send;
    /**
     * Requested together on create with request code 1.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_DRAWABLE_PROGRESS:
                    int progress = msg.arg1;
                    // At 100 the flag is cleared and the button re-enabled. Lower values update
                    // the text only while the flag is set, so a late progress report cannot
                    // overwrite the failure text. 42 shows as "发送中 42%", since %% prints a literal
                    // percent sign.
                    if (progress == 100) {
                        tv_send.setText(R.string.send_complete);
                        tv_send.setEnabled(true);
                        CommandManager.isDrawableSending = false;
                    } else {
                        if (CommandManager.isDrawableSending) {
                            tv_send.setText(String.format("发送中 %d%%", progress));
                        }
                    }
                    break;

                case UPDATE_DRAWABLE_FAILED:
                    CommandManager.isDrawableSending = false;
                    tv_send.setText(R.string.failed_to_send);
                    tv_send.setEnabled(true);
                    break;
            }
        }
    };
    private CommandManager mManager;
    /**
     * Null until a picture has been chosen; the send button checks it before starting.
     */
    private byte[] rgbDatas;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_picture);

        EventBus.getDefault().register(this);

        mManager = CommandManager.getInstance(this);

        initPermissions();

        // If the service is not bound yet, no listener is registered and progress callbacks never
        // reach this screen.
        BleService service = AppApplication.getInstance().getBleService();
        if (service != null) {
            service.setDrawableTransmitListener(this);
        }
    }

    private static final int LOCAL_PICTURE = 0x01;
    private static final int TAKE_PICTURE = 0x02;

    private void initPermissions() {
        PermissionUtils.requestPermissions(this, 1, permissions, null);
    }

    @OnClick({R.id.iv_back, R.id.rl_location_picture, R.id.rl_take_picture, R.id.tv_send})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Same guard as onKeyDown, so the screen cannot be left mid-transfer by the back
                // icon either.
                if (CommandManager.isDrawableSending) {
                    ToastUtils.showSingleToast(this, getString(R.string.sending_picture));
                    return;
                }
                finish();
                break;

            case R.id.rl_location_picture:
                pictureSelector(LOCAL_PICTURE);
                break;

            case R.id.rl_take_picture:
                pictureSelector(TAKE_PICTURE);
                break;

            case R.id.tv_send:
                if (!AppApplication.getInstance().isConnected) {
                    ToastUtils.showSingleToast(this, getString(R.string.no_device_connected));
                    return;
                }
                if (rgbDatas == null) {
                    ToastUtils.showSingleToast(this, getString(R.string.select_picture));
                    return;
                }
                // After a completed send the button closes the screen; that state is detected by
                // its text, which a newly picked picture sets back to send.
                if (getString(R.string.send_complete).equals(tv_send.getText().toString())) {
                    finish();
                    return;
                }
                tv_send.setText(R.string.sending);
                tv_send.setEnabled(false);
                // This only starts the handshake; the button stays disabled until a progress
                // report of 100 or a failure re-enables it.
                mManager.sendStartDrawableCommand(0x00, -1, 1);
                break;
        }
    }

    private void pictureSelector(int cmd) {
        switch (cmd) {
            case LOCAL_PICTURE:
                // CHOOSE_REQUEST is the request code that onActivityResult accepts; the crop is
                // fixed at 1:1, 240×240.
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                        .theme(R.style.picture_default_style)//主题
                        .maxSelectNum(1)////最大图片选择数量
                        .minSelectNum(1)////最小选择数量
                        .imageSpanCount(4)//everyRow count
                        .selectionMode(PictureConfig.SINGLE)//单选或者多选
                        .previewImage(true)//是否可预览图片
                        .previewVideo(false)//是否可预览视频
                        .enablePreviewAudio(false)//是否可播放音频
                        .isCamera(false)//是否显示拍照按钮
                        .isZoomAnim(true)//图片列表点击缩放效果
                        .enableCrop(true)//是否裁剪
                        .compress(true)//是否压缩
                        .synOrAsy(false)//同步true或异步false 压缩 默认同步
                        .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                        .withAspectRatio(1, 1)//裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                        .cropWH(240, 240)
                        .circleDimmedLayer(false)//圆形裁剪
                        .showCropFrame(true)//是否显示裁剪矩形边框 圆形裁剪时建议设为false
                        .showCropGrid(true)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                        .isDragFrame(false)//是否可拖动裁剪框(固定)
                        .minimumCompressSize(100)//小于100kb的图片不压缩
                        .loadImageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;

            case TAKE_PICTURE:
                // Camera variant with the same 1:1 240×240 crop and the same request code. Here
                // the crop frame and grid are hidden, and rotating and scaling are allowed.
                PictureSelector.create(this).openCamera(PictureMimeType.ofImage())
                        .theme(R.style.picture_default_style)//主题
                        .maxSelectNum(1)// 最大图片选择数量
                        .minSelectNum(1)// 最小选择数量
                        .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                        .previewImage(true)// 是否可预览图片
                        .isCamera(true)// 是否显示拍照按钮
                        .enableCrop(true)// 是否裁剪
                        .compress(true)// 是否压缩
                        .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                        .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                        .cropWH(240, 240)
                        .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                        .circleDimmedLayer(false)// 是否圆形裁剪
                        .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                        .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                        .previewEggs(false)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                        .minimumCompressSize(100)// 小于100kb的图片不压缩
                        .rotateEnabled(true) // 裁剪是否可旋转图片
                        .scaleEnabled(true)// 裁剪是否可放大缩小图片
                        .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
                break;
        }
    }

    /**
     * Delivered on the main thread by EventBus, so mManager calls and UI work are safe to do here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event) {
        switch (event.getEventType()) {
            case START_SEND_DRAWABLE:
                // With no picture data, the device is sent the end command straight away instead
                // of an empty image.
                if (rgbDatas == null || rgbDatas.length == 0) {
                    mManager.sendEndDrawableCommand();
                } else {
                    mManager.sendDrawableCommand(rgbDatas);
                }
                break;

            case SEND_DRAWABLE_FAILED:
                // Ends the transfer on the device and then resets the button through the same path
                // as a listener failure.
                mManager.sendEndDrawableCommand();
                handler.sendEmptyMessage(UPDATE_DRAWABLE_FAILED);
                break;

            case DEVICE_DISCONNECTED:
                // A disconnect counts as a failure only while a send is in progress.
                if (CommandManager.isDrawableSending) {
                    handler.sendEmptyMessage(UPDATE_DRAWABLE_FAILED);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages keeps queued progress or failure updates from touching views
        // after destroy.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null) {
            bleService.removeDrawableTransmitListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The test holds for every key event, so any key press is swallowed while a send is in
        // progress.
        if (keyCode == event.getKeyCode()) {
            if (CommandManager.isDrawableSending) {
                ToastUtils.showSingleToast(this, getString(R.string.sending_picture));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() != 0) {
                // Crop is enabled in both selectors, so the cut path holds the cropped file that
                // is decoded here.
                String path = selectList.get(0).getCutPath();
                Bitmap source = BitmapFactory.decodeFile(path);
                Bitmap bitmap = BitmapUtils.scaleImage(source, 240, 240);
                iv_picture.setImageBitmap(bitmap);
                rgbDatas = ConvertUtils.bitmap2RGB565(bitmap);
                // Setting the text back to send clears the completed state, so the next tap sends
                // instead of finishing.
                tv_send.setText(R.string.send);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void sendDrawableProgress(int progress) {
        // A new Message is built for each call and carries the percentage in arg1 for the handler.
        Message msg = new Message();
        msg.what = UPDATE_DRAWABLE_PROGRESS;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    @Override
    public void sendDrawableFailed() {
        // Resets the UI like SEND_DRAWABLE_FAILED, but without sending the end command.
        handler.sendEmptyMessage(UPDATE_DRAWABLE_FAILED);
    }
}
