/*
 * Robolectric tests for the custom text screen opened from the main screen. They enter the text,
 * pick a style and colour on two wheels, choose an icon from a list or the photo album, and send
 * the result to a saved band. The helper open waits until the saved style has loaded. drag moves a
 * wheel by whole items, and tap clicks an entry and returns the latest dialog. Other cases cover a
 * failure reply, a disconnect during a transfer, a cancelled style dialog, and taps made before
 * the saved style loads.
 */
package com.belnono.tws.durk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnono.tws.durk.activity.CustomTextActivity;
import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.util.SPUtils;
import com.contrarywind.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.belnono.tws.durk.AppStartTest.text;
import static com.belnono.tws.durk.BandJobsTest.savedBand;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Custom text with its style, colour and icon, drawn and sent to the band. */
@RunWith(HostRunner.class)
public class CustomTextTest {

    /**
     * The screen counts as ready only once tv_text_style has text, which means the saved style has
     * been read.
     */
    private static CustomTextActivity open(MainActivity main) {
        CustomTextActivity screen = (CustomTextActivity) AppStartTest.open(main, R.id.rl_screen_content, CustomTextActivity.class);
        Host.waitFor(() -> text(screen, R.id.tv_text_style).length() > 0);
        return screen;
    }

    /** Drags the wheel up by some items (18sp text, line spacing 2) and lifts the finger. */
    private static void drag(View wheel, int items) {
        // Each wheel item is 18sp × 2 = 36sp tall, and scaledDensity turns sp into pixels. With
        // items = 2 and scaledDensity 1, the finger moves from y = 200 to y = 128, which is 72 px
        // up, or two items.
        float y = 200 - items * 36 * wheel.getResources().getDisplayMetrics().scaledDensity;
        // Down, move and up all share the event time 0, so the wheel sees a single drag and lift
        // at the final position.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /**
     * Idles before the click so pending work has run, and after it so any dialog has been shown.
     * The result is whatever ShadowDialog last recorded.
     */
    private static Dialog tap(Activity screen, int entry) {
        Host.idle();
        screen.findViewById(entry).performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void editStyleColourIconThenSend() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        CustomTextActivity screen = open(main);

        Dialog input = tap(screen, R.id.rl_edit_text);
        EditText name = input.findViewById(R.id.et_name);
        // Text made only of spaces counts as empty: the confirm shows enter_text and leaves the
        // dialog open.
        name.setText("  ");
        input.findViewById(R.id.tv_confirm).performClick();
        assertEquals(screen.getString(R.string.enter_text), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        name.setText("Hi band");
        input.findViewById(R.id.tv_confirm).performClick();
        // The confirmed text appears on the main screen's preview, not only on this screen.
        assertEquals("Hi band", text(main, R.id.tv_screen_content));

        Dialog style = tap(screen, R.id.rl_text_style);
        drag(style.findViewById(R.id.wh_text_style), 2);
        drag(style.findViewById(R.id.wh_color), 3);
        style.findViewById(R.id.tv_confirm).performClick();
        // Dragging two items down the style wheel lands on "Heiti", and three items down the
        // colour wheel gives 0xFFF5DF19. Confirm saves both positions as 2 and 3.
        assertEquals("Heiti", text(screen, R.id.tv_text_style));
        assertEquals(2, SPUtils.getInt(screen, SPUtils.TEXT_STYLE_POSITION, 0));
        assertEquals(3, SPUtils.getInt(screen, SPUtils.TEXT_COLOR_POSITION, 0));
        assertEquals(0xFFF5DF19, ((TextView) main.findViewById(R.id.tv_screen_content)).getCurrentTextColor());

        RecyclerView icons = tap(screen, R.id.rl_add_icon).findViewById(R.id.recycler);
        // Chooses the icon at adapter position 3. The icon then shows on this screen and as the
        // left compound drawable of the main preview.
        icons.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertNotNull(((ImageView) screen.findViewById(R.id.iv_icon)).getDrawable());
        assertNotNull(((TextView) main.findViewById(R.id.tv_screen_content)).getCompoundDrawables()[0]);

        tap(screen, R.id.tv_send);
        // Gives the text transfer 30 s of host time, after which the band must hold exactly one
        // text.
        Host.idleFor(30000);
        assertEquals(1, band.texts.size());
        assertEquals(screen.getString(R.string.send_complete), text(screen, R.id.tv_send));
    }

    @Test
    public void albumImageBecomesTheIcon() throws Exception {
        // This test needs no saved band, only the screen and the package manager.
        Host.phone();
        CustomTextActivity screen = open(Host.launch().get());
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        tap(screen, R.id.rl_add_icon).findViewById(R.id.tv_photo_album).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // A 64×48 green PNG stands for the photo the gallery returns as the result Uri.
        Uri picked = Uri.fromFile(CustomPictureTest.png(64, 48, 0xFF00FF00));
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView icon = screen.findViewById(R.id.iv_icon);
        // The picked image is loaded asynchronously, so the test waits until the icon holds a
        // bitmap 64 px wide, the width of the picked file.
        Host.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals(0xFF00FF00, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void aFailureReplyOrADisconnectEndsTheTransferAndFreesBack() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        CustomTextActivity screen = open(main);
        // Makes the band answer the next transfer with a failure reply, carrying the value 0xAB.
        band.failNextTransfer = 0xAB;
        tap(screen, R.id.tv_send);
        Host.idleFor(500);
        assertEquals(screen.getString(R.string.failed_to_send), text(screen, R.id.tv_send));
        // The last command the band received starts with the bytes 0x2B 0x00.
        assertArrayEquals(new byte[]{0x2B, 0x00}, Arrays.copyOf(band.lastCommand(), 2));

        // Starts a second transfer and gives it 0.5 s of host time to begin.
        tap(screen, R.id.tv_send);
        Host.idleFor(500);
        screen.findViewById(R.id.iv_back).performClick();
        // Back does not finish the screen while this transfer runs.
        assertFalse(screen.isFinishing());
        Host.idleFor(1500);
        // A disconnect in the middle of the transfer also ends it with failed_to_send. The band
        // has received no text, and back now finishes the screen.
        band.goOutOfRange();
        Host.idleFor(500);
        assertEquals(screen.getString(R.string.failed_to_send), text(screen, R.id.tv_send));
        assertTrue(band.texts.isEmpty());
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelledStyleAndColourAreNotKept() {
        Host.phone();
        CustomTextActivity screen = open(Host.launch().get());
        Dialog style = tap(screen, R.id.rl_text_style);
        drag(style.findViewById(R.id.wh_text_style), 2);
        drag(style.findViewById(R.id.wh_color), 3);
        // Cancel leaves the dialog without saving the positions the wheels were dragged to.
        style.findViewById(R.id.tv_cancel).performClick();
        // The wheels open at the style and colour that Send draws with.
        Dialog again = tap(screen, R.id.rl_text_style);
        // Both wheels reopen at position 0, the saved default, not at the cancelled positions 2
        // and 3.
        assertEquals(0, ((WheelView) again.findViewById(R.id.wh_text_style)).getCurrentItem());
        assertEquals(0, ((WheelView) again.findViewById(R.id.wh_color)).getCurrentItem());
    }

    @Test
    public void tapsBeforeTheSavedStyleLoadsAreIgnored() {
        Band band = savedBand();
        // Style position 2 is saved before launch, so the screen has to load it.
        SPUtils.putInt(RuntimeEnvironment.getApplication(), SPUtils.TEXT_STYLE_POSITION, 2);
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        List<Runnable> load = new ArrayList<>();
        // AsyncTasks are queued in the list instead of run, which holds back the load of the saved
        // style.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        Activity screen = AppStartTest.open(main, R.id.rl_screen_content, CustomTextActivity.class);
        Dialog input = tap(screen, R.id.rl_edit_text);
        ((EditText) input.findViewById(R.id.et_name)).setText("Hi band");
        input.findViewById(R.id.tv_confirm).performClick();
        // Send is tapped while the style has not loaded yet.
        screen.findViewById(R.id.tv_send).performClick();
        // Runs the held tasks and idles, so the saved style now shows as "Heiti".
        load.forEach(Runnable::run);
        Host.idle();
        assertEquals("Heiti", text(screen, R.id.tv_text_style));
        tap(screen, R.id.tv_send);
        Host.idleFor(30000);
        // One text after two Send taps shows that the tap made before loading sent nothing.
        assertEquals(1, band.texts.size());
    }
}
