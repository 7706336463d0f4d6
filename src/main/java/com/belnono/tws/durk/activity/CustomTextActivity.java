/*
 * Builds a one-line text image with an optional icon, font and colour, previews it, and sends it
 * to a connected BLE device as pixel data. onCreate registers with EventBus and the BLE service,
 * then ReadDataTask loads font and icon resources off the main thread and applies the saved
 * choices to the views. The dialogs change the text, the style and colour, or the icon; each saves
 * its choice to SPUtils and posts a BaseEvent. The send tap renders and converts the image into
 * rgbDatas and asks CommandManager to start a transfer. A later START_SEND_DRAWABLE event hands
 * rgbDatas over, and progress or failure callbacks reach tv_send through the handler.
 */
package com.belnono.tws.durk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.belnono.tws.durk.AppApplication;
import com.belnono.tws.durk.R;
import com.belnono.tws.durk.adapter.IconListAdapter;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.util.BitmapUtils;
import com.belnono.tws.durk.util.ConvertUtils;
import com.belnono.tws.durk.util.SPUtils;
import com.belnono.tws.durk.util.ToastUtils;
import com.belnono.tws.durk.widget.dialog.CommDialog;
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CustomTextActivity extends BaseActivity implements BleService.DrawableTransmitListener {
    @BindView(R.id.tv_text)
    TextView tv_text;
    @BindView(R.id.tv_text_style)
    TextView tv_text_style;
    @BindView(R.id.tv_screen_content)
    TextView tv_screen_content;
    @BindView(R.id.tv_send)
    TextView tv_send;
    @BindView(R.id.iv_icon)
    ImageView iv_icon;
    private String displayText;
    /**
     * Index into iconExpresses; 0 means no icon, so bitmapIcon is null.
     */
    private int selectedIconPosition;
    /**
     * Index into textStyleNameList; 0 is the default typeface and any k above 0 uses tfs[k - 1].
     */
    private int selectedTextStylePosition;
    private int selectedTextColorPosition;
    private List<Integer> colorList;
    private List<String> textStyleNameList;
    private int[] iconExpresses;
    private Bitmap bitmapIcon;
    private CommandManager mManager;
    /**
     * Filled by the send tap and read only when START_SEND_DRAWABLE arrives, so it must outlive
     * the click that made it.
     */
    private byte[] rgbDatas;
    /**
     * Holds one entry fewer than textStyleNameList, because style 0 needs no loaded font; tfs[i]
     * is loaded from fontPaths[i].
     */
    private Typeface[] tfs;
    private boolean isDataLoaded;
    /**
     * ReadDataTask reads entries 0 to textStyleNames.length - 2, so the names array may have at
     * most one more entry than this array, six in all.
     */
    private String[] fontPaths = new String[]{"kaiti.ttf", "heiti.ttf", "youyuan.ttf", "songti.ttc", "fangzheng.ttf"};

    private static final int UPDATE_DRAWABLE_PROGRESS = 1;
    private static final int UPDATE_DRAWABLE_FAILED = 2;
    /**
     * Created as an activity field with no Looper argument, so it is bound to the main thread;
     * callbacks post here to touch the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A progress of 100 finishes the transfer: the button shows the send-complete
                // label and is enabled again. Any other value, say 40, shows the sending label
                // followed by 40.
                case UPDATE_DRAWABLE_PROGRESS:
                    int progress = msg.arg1;
                    if (progress == 100) {
                        tv_send.setText(getString(R.string.send_complete));
                        tv_send.setEnabled(true);
                    } else {
                        tv_send.setText(getString(R.string.sending) + progress);
                    }
                    break;
                case UPDATE_DRAWABLE_FAILED:
                    // Clears the shared sending flag, so the back button and key work again.
                    CommandManager.isDrawableSending = false;
                    tv_send.setText(getString(R.string.failed_to_send));
                    tv_send.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_text);
        // Registered before any dialog or send can post or await events; onDestroy undoes this and
        // the listener registration below.
        EventBus.getDefault().register(this);
        mManager = CommandManager.getInstance(this);
        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null) {
            bleService.setDrawableTransmitListener(this);
        }
        initDatas();
    }

    private void initDatas() {
        // These are ARGB colour ints.
        // TEXT_COLOR_POSITION is saved as an index into this list, so the order must stay stable.
        int[] colors = new int[]{0xffe2e0e1, 0xffa2a4a7, 0xfffea400, 0xfff5df19, 0xffef3a3a, 0xff50cfe9, 0xff43db4d, 0xff9e41ef};
        colorList = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            colorList.add(colors[i]);
        }
        displayText = SPUtils.getString(this, SPUtils.SCREEN_DISPLAY_TEXT, "Nordvik!");
        selectedTextStylePosition = SPUtils.getInt(this, SPUtils.TEXT_STYLE_POSITION, 0);
        selectedTextColorPosition = SPUtils.getInt(this, SPUtils.TEXT_COLOR_POSITION, 0);
        selectedIconPosition = SPUtils.getInt(this, SPUtils.SELECTED_ICON_POSITION, 0);
        // Until doInBackground finishes, textStyleNameList, iconExpresses, tfs and bitmapIcon stay
        // null. The dialogs and the send path all read them, so onClick ignores those taps until
        // onPostExecute sets isDataLoaded.
        new ReadDataTask().execute();
    }

    @OnClick({R.id.iv_back, R.id.rl_text_style, R.id.rl_edit_text, R.id.rl_add_icon, R.id.tv_send})
    public void onClick(View v) {
        // Only the back button and the text dialog work before the background load ends; the text
        // dialog reads only displayText, which initDatas has already set.
        if (!isDataLoaded && (v.getId() == R.id.rl_text_style || v.getId() == R.id.rl_add_icon || v.getId() == R.id.tv_send)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_back:
                // Leaving is blocked while CommandManager reports a transfer in progress.
                if (CommandManager.isDrawableSending) {
                    ToastUtils.showSingleToast(this, getString(R.string.sending_picture));
                    return;
                }
                finish();
                break;
            case R.id.rl_text_style:
                showTextStyleDialog(this);
                break;
            case R.id.rl_edit_text:
                showInputDialog();
                break;
            case R.id.rl_add_icon:
                showIconsDialog(this);
                break;
            case R.id.tv_send:
                if (!AppApplication.getInstance().isConnected) {
                    ToastUtils.showSingleToast(this, getString(R.string.no_device_connected));
                    return;
                }
                // Reads the preview view rather than the field, and this local shadows the
                // displayText field for the rest of this case.
                String displayText = tv_screen_content.getText().toString().trim();
                // Text alone, an icon alone, or both are accepted; only when both are missing is
                // the user told to add one.
                if (TextUtils.isEmpty(displayText) && bitmapIcon == null) {
                    ToastUtils.showSingleToast(this, getString(R.string.text_or_icon));
                    return;
                }
                // Draws at 480 by 84 with style 0 mapped to a null typeface, then halves both
                // sides. RGB565 packs each pixel in 16 bits, so the 240 by 42 result holds 10080
                // pixels.
                Bitmap drawableBitmap = BitmapUtils.createBitmap(bitmapIcon, displayText, selectedTextStylePosition == 0 ? null : tfs[selectedTextStylePosition - 1], colorList.get(selectedTextColorPosition), 480, 84);
                drawableBitmap = BitmapUtils.scaleImage(drawableBitmap, 240, 42);
                rgbDatas = ConvertUtils.bitmap2RGB565(drawableBitmap);
                // A failed or empty conversion ends the tap silently, with the button unchanged.
                if (rgbDatas == null || rgbDatas.length == 0) {
                    return;
                }
                // After a finished transfer the button shows the send-complete label, and tapping
                // it again closes the screen instead of sending once more.
                if (getString(R.string.send_complete).equals(tv_send.getText().toString())) {
                    finish();
                    return;
                }
                tv_send.setText(getString(R.string.sending));
                // Disabled until the handler reports 100 or a failure, so a second tap cannot
                // start an overlapping transfer.
                tv_send.setEnabled(false);
                // Only opens the transfer; the pixel data goes out when START_SEND_DRAWABLE is
                // received in onEventMainThread.
                mManager.sendStartTextDrawableCommand();
                break;
        }
    }

    /**
     * 输入自定义文本
     */
    private void showInputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_layout, null);
        EditText editText = view.findViewById(R.id.et_name);
        editText.setText(displayText);
        Log.d("mingzi", "showInputDialog: " + editText.getText().toString());
        displayText.length();
        if (!TextUtils.isEmpty(displayText)) {
            // Puts the cursor after the existing text; skipped when it is empty.
            editText.setSelection(displayText.length());
        }
        final CommDialog dialog = new CommDialog.Builder(this)
                .setContentView(view)
                .setDialogGravity(Gravity.CENTER)
                .setCancelable(true)
                .create();

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    dialog.dismiss();
                    break;
                case R.id.tv_confirm:
                    String nameInput = editText.getText().toString().trim();
                    // Input is trimmed, so only spaces counts as empty; the dialog stays open
                    // after the toast.
                    if (TextUtils.isEmpty(nameInput)) {
                        ToastUtils.showSingleToast(CustomTextActivity.this, getString(R.string.enter_text));
                        break;
                    }
                    displayText = nameInput;
                    tv_screen_content.setText(displayText);
                    tv_text.setText(displayText);
                    // Re-applies the current icon to the left of the updated text so the preview
                    // shows both.
                    if (bitmapIcon != null) {
                        Drawable drawableLeft = new BitmapDrawable(bitmapIcon);
                        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getIntrinsicHeight());
                        tv_text.setCompoundDrawables(drawableLeft, null, null, null);
                    }
                    SPUtils.putString(CustomTextActivity.this, SPUtils.SCREEN_DISPLAY_TEXT, nameInput);
                    // Other subscribers learn the new text through this event; the value is also
                    // saved so the next visit starts from it.
                    BaseEvent baseEvent = new BaseEvent(BaseEvent.EventType.UPDATE_SCREEN_DIAPLAY_TEXT);
                    baseEvent.setmObject(nameInput);
                    EventBus.getDefault().post(baseEvent);
                    dialog.dismiss();
                    break;
            }
        };
        view.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        view.findViewById(R.id.tv_confirm).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * 选择文字风格
     */
    private void showTextStyleDialog(Context mContext) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_text_style_color, null);
        // 获取控件
        final WheelView wv_style = contentView.findViewById(R.id.wh_text_style);
        wv_style.setAdapter(new ArrayWheelAdapter<String>(textStyleNameList));
        wv_style.setCyclic(false);
        wv_style.setItemsVisible(7);
        // Gets the same tfs array the preview uses, so the wheel can draw entries in their own
        // fonts.
        wv_style.setTypefaces(tfs);
        wv_style.setCurrentItem(selectedTextStylePosition);
        wv_style.setLineSpacingMultiplier(2);
        wv_style.setTextColorCenter(getResources().getColor(R.color.yellow));
        wv_style.setDividerColor(Color.parseColor("#FFFFFF"));
        // The wheels' picks are kept here as they scroll. Only Confirm copies them to the fields,
        // applies them to the views and saves them, so Cancel leaves the fields as they were.
        final int[] picked = {selectedTextStylePosition, selectedTextColorPosition};
        wv_style.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                picked[0] = index;
            }
        });
        final WheelView wv_color = contentView.findViewById(R.id.wh_color);
        wv_color.setAdapter(new ArrayWheelAdapter<Integer>(colorList));
        wv_color.setCyclic(false);
        wv_color.setItemsVisible(7);
        wv_color.setDrawRectColorView(true);
        wv_color.setCurrentItem(selectedTextColorPosition);
        wv_color.setLineSpacingMultiplier(2);
        wv_color.setDividerColor(Color.parseColor("#FFFFFF"));
        wv_color.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                picked[1] = index;
            }
        });
        final CommDialog dialog = new CommDialog.Builder(this)
                .setContentView(contentView)
                .setDialogGravity(Gravity.CENTER)
                .setCancelable(true)
                .create();

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    dialog.dismiss();
                    break;
                case R.id.tv_confirm:
                    selectedTextStylePosition = picked[0];
                    selectedTextColorPosition = picked[1];
                    // Same style mapping as onPostExecute: 0 clears the typeface, any other index
                    // k takes tfs[k - 1], e.g. 2 takes the font from fontPaths[1].
                    if (selectedTextStylePosition == 0) {
                        tv_screen_content.setTypeface(null);
                        tv_text.setTypeface(null);
                    } else {
                        tv_screen_content.setTypeface(tfs[selectedTextStylePosition - 1]);
                        tv_text.setTypeface(tfs[selectedTextStylePosition - 1]);
                    }
                    tv_text_style.setText(textStyleNameList.get(selectedTextStylePosition));
                    tv_screen_content.setTextColor(colorList.get(selectedTextColorPosition));
                    tv_text.setTextColor(colorList.get(selectedTextColorPosition));
                    SPUtils.putInt(mContext, SPUtils.TEXT_STYLE_POSITION, selectedTextStylePosition);
                    SPUtils.putInt(mContext, SPUtils.TEXT_COLOR_POSITION, selectedTextColorPosition);
                    // Carries the style index as the first object and the colour index as the
                    // second.
                    BaseEvent baseEvent = new BaseEvent(BaseEvent.EventType.UPDATE_TEXT_STYLE_COLOR);
                    baseEvent.setmObject(selectedTextStylePosition);
                    baseEvent.setmObject2(selectedTextColorPosition);
                    EventBus.getDefault().post(baseEvent);
                    dialog.dismiss();
                    break;
            }
        };
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * 选择icon表情
     */
    private void showIconsDialog(Context mContext) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_icon_list, null);
        final CommDialog iconsDialog = new CommDialog.Builder(this)
                .setContentView(contentView)
                .setDialogGravity(Gravity.CENTER)
                .setCancelable(true)
                .create();
        RecyclerView recyclerView = contentView.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Lays the icons out twelve per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 12);
        recyclerView.setLayoutManager(gridLayoutManager);
        IconListAdapter iconListAdapter = new IconListAdapter();
        recyclerView.setAdapter(iconListAdapter);
        iconListAdapter.setDatas(iconExpresses);
        iconListAdapter.setOnItemClickListener(new IconListAdapter.OnItemClickListener() {
            @Override
            public void onAdapterViewClick(int pisition) {
                selectedIconPosition = pisition;
                // Position 0 is the no-icon entry: the bitmap is dropped and the preview loses its
                // left drawable.
                if (selectedIconPosition == 0) {
                    bitmapIcon = null;
                    tv_text.setCompoundDrawables(null, null, null, null);
                } else {
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), iconExpresses[pisition]);
                    Drawable drawableLeft = new BitmapDrawable(bitmapIcon);
                    drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                    tv_text.setCompoundDrawables(drawableLeft, null, null, null);
                }
                iv_icon.setImageBitmap(bitmapIcon);
                SPUtils.putInt(mContext, SPUtils.SELECTED_ICON_POSITION, selectedIconPosition);
                // The drawable id is saved even for position 0, so it then holds iconExpresses[0].
                SPUtils.putInt(mContext, SPUtils.SELECTED_ICON_DRAWABLE_ID, iconExpresses[selectedIconPosition]);
                BaseEvent baseEvent = new BaseEvent(BaseEvent.EventType.UPDATE_EXPRESSE_ICON);
                // Subscribers receive a Drawable loaded from the same resource id, not the decoded
                // bitmap.
                baseEvent.setmObject(getResources().getDrawable(iconExpresses[selectedIconPosition]));
                EventBus.getDefault().post(baseEvent);
                iconsDialog.dismiss();
            }
        });
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.tv_photo_album:
                    // 选择本地图片
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    PackageManager manager = getPackageManager();
                    // Launches the picker only if some activity can handle the intent; the dialog
                    // closes whether or not one was found.
                    if (manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            startActivityForResult(intent, LOCAL_PICTURE_CODE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    iconsDialog.dismiss();
                    break;
            }
        };
        contentView.findViewById(R.id.tv_photo_album).setOnClickListener(listener);
        iconsDialog.show();
    }

    /**
     * Request code that onActivityResult matches to recognise the gallery result.
     */
    private static final int LOCAL_PICTURE_CODE = 0x03;

    /**
     * Runs the resource and asset loading off the main thread; onPostExecute then applies the
     * results on the main thread.
     */
    private class ReadDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String[] textStyleNames = getResources().getStringArray(R.array.textStyleNames);
            textStyleNameList = new ArrayList<>();
            for (int i = 0; i < textStyleNames.length; i++) {
                textStyleNameList.add(textStyleNames[i]);
            }
            //获取表情列表
            TypedArray typedArray = getResources().obtainTypedArray(R.array.iconExpresses);
            iconExpresses = new int[typedArray.length()];
            for (int i = 0; i < typedArray.length(); i++) {
                // An entry that is not a resource reference falls back to the icon_s_0 drawable.
                iconExpresses[i] = typedArray.getResourceId(i, R.drawable.icon_s_0);
            }
            // Releases the TypedArray once all ids are copied out.
            typedArray.recycle();
            if (selectedIconPosition == 0) {
                bitmapIcon = null;
            } else {
                // Uses the position saved in SPUtils, so a chosen icon survives leaving and
                // reopening the screen.
                bitmapIcon = BitmapFactory.decodeResource(getResources(), iconExpresses[selectedIconPosition]);
            }
            // Font k is paired with style name k + 1; e.g. six style names give five typefaces,
            // one for each entry of fontPaths.
            tfs = new Typeface[textStyleNames.length - 1];
            for (int i = 1; i < textStyleNames.length; i++) {
                tfs[i - 1] = Typeface.createFromAsset(getAssets(), "fonts/" + fontPaths[i - 1]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            tv_text.setText(displayText);
            tv_screen_content.setText(displayText);
            if (selectedTextStylePosition == 0) {
                tv_screen_content.setTypeface(null);
                tv_text.setTypeface(null);
            } else {
                tv_screen_content.setTypeface(tfs[selectedTextStylePosition - 1]);
                tv_text.setTypeface(tfs[selectedTextStylePosition - 1]);
            }
            // Assumes the saved indexes still fit textStyleNameList and colorList.
            tv_text_style.setText(textStyleNameList.get(selectedTextStylePosition));
            tv_screen_content.setTextColor(colorList.get(selectedTextColorPosition));
            tv_text.setTextColor(colorList.get(selectedTextColorPosition));
            if (bitmapIcon != null) {
                Drawable drawableLeft = new BitmapDrawable(bitmapIcon);
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
                tv_text.setCompoundDrawables(drawableLeft, null, null, null);
                iv_icon.setImageBitmap(bitmapIcon);
            }
            // Set last, so the taps that onClick holds back open only once every field and view
            // above is ready.
            isDataLoaded = true;
        }
    }

    @Subscribe
    public void onEventMainThread(BaseEvent baseEvent) {
        switch (baseEvent.getEventType()) {
            // The device side is ready, so the data prepared at the send tap goes out.
            case START_SEND_DRAWABLE:
                mManager.sendTextDrawableCommand(rgbDatas);
                break;
            case SEND_DRAWABLE_FAILED:
                // Closes the transfer before the failed state is shown.
                mManager.sendEndTextDrawableCommand();
                handler.sendEmptyMessage(UPDATE_DRAWABLE_FAILED);
                break;
            case DEVICE_DISCONNECTED:
                // A disconnect is reported as a failed send only while a transfer is running;
                // otherwise it is ignored here.
                if (CommandManager.isDrawableSending) {
                    handler.sendEmptyMessage(UPDATE_DRAWABLE_FAILED);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful gallery pick that carries data.
        if (requestCode == LOCAL_PICTURE_CODE && resultCode == RESULT_OK && null != data) {
            // 获取本地相册图片
            Uri selectedImage = data.getData();
            if (null != selectedImage) {
                // Glide decodes the picked image asynchronously and delivers the bitmap in
                // onResourceReady.
                Glide.with(this).asBitmap().load(selectedImage).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Replaces any icon from the list; the choice is shown in iv_icon but not
                        // saved to SPUtils.
                        bitmapIcon = resource;
                        iv_icon.setImageBitmap(bitmapIcon);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops queued progress and failure messages so none touch the views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        BleService bleService = AppApplication.getInstance().getBleService();
        if (bleService != null) {
            // Stops the BLE service from calling back into this activity after it is gone.
            bleService.removeDrawableTransmitListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == event.getKeyCode()) {
            // While a transfer runs the key is consumed and a toast shown, so the back key cannot
            // leave mid-transfer, as the back button cannot.
            if (CommandManager.isDrawableSending) {
                ToastUtils.showSingleToast(this, getString(R.string.sending_picture));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by the BLE service; the value is only packed into a message, and the handler updates
     * the button.
     */
    @Override
    public void sendDrawableProgress(int progress) {
        Message message = new Message();
        message.what = UPDATE_DRAWABLE_PROGRESS;
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    @Override
    public void sendDrawableFailed() {
        // Handled by the same path as a SEND_DRAWABLE_FAILED event, minus the end command.
        handler.sendEmptyMessage(UPDATE_DRAWABLE_FAILED);
    }
}
