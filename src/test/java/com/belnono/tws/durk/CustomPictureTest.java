/*
 * Robolectric tests that pick a custom picture twice and send it to a saved band. The helper png
 * writes a PNG in one colour, and pick hands that file back as PictureSelector's crop result, then
 * reads the screen's preview. The test first taps Send with no picture. It then picks red from the
 * gallery and blue from the camera, sends the picture and checks that back is held while the
 * transfer runs. At the end the band must hold one picture equal to the RGB565 bytes of the last
 * preview.
 */
package com.belnono.tws.durk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnono.tws.durk.activity.CustomPictureActivity;
import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.util.ConvertUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.belnono.tws.durk.BandJobsTest.savedBand;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A custom picture from the gallery or the camera, cropped to 240×240, to the band. */
@RunWith(HostRunner.class)
public class CustomPictureTest {

    /** A PNG file in one colour, as the gallery or the cropper writes it. */
    static File png(int width, int height, int color) throws IOException {
        // ARGB_8888 keeps full alpha and 8 bits per channel, so every pixel reads back as exactly
        // the colour passed in.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picture", ".png");
        // The temporary file is deleted when the test JVM exits, so repeated runs leave no
        // pictures behind.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour survives the write and the later decode unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the entry; PictureSelector's screen starts and returns its 240×240 crop. */
    private Bitmap pick(CustomPictureActivity screen, int entry, String selector, int color) throws Exception {
        Thread.sleep(900); // PictureSelector ignores a tap within 800 ms of the last one, by the wall clock
        // Runs the main looper's pending work, so the click below lands on a screen that has
        // settled.
        Host.idle();
        screen.findViewById(entry).performClick();
        // The click must have started an activity for a result, and its class name tells the
        // gallery screen apart from the camera screen.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(selector, started.intent.getComponent().getClassName());
        LocalMedia media = new LocalMedia();
        // The cut path is the file the screen loads as the cropped picture, so a 240×240 file
        // matches the crop size.
        media.setCutPath(png(240, 240, color).getPath());
        // putIntentResult packs the one-item media list into the result Intent, and receiveResult
        // delivers it to the screen as RESULT_OK.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(List.of(media))));
        Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_picture)).getDrawable()).getBitmap();
        // Pixel (120, 120) is the centre of the 240×240 preview, so the preview must show the
        // colour that was just picked.
        assertEquals(color, preview.getPixel(120, 120));
        return preview;
    }

    @Test
    public void galleryThenCameraPictureReachesTheBandAndBackWaits() throws Exception {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        // Advances host time by 2.5 s before the picture screen is opened.
        Host.idleFor(2500);
        CustomPictureActivity screen = (CustomPictureActivity) AppStartTest.open(main, R.id.tv_custom, CustomPictureActivity.class);
        TextView send = screen.findViewById(R.id.tv_send);
        send.performClick();
        // With no picture chosen, Send only shows the select_picture toast.
        assertEquals(screen.getString(R.string.select_picture), ShadowToast.getTextOfLatestToast());

        pick(screen, R.id.rl_location_picture, "com.luck.picture.lib.PictureSelectorActivity", 0xFFFF0000);
        // The camera pick comes after the gallery pick, so the blue bitmap is the one the band
        // must receive.
        Bitmap picture = pick(screen, R.id.rl_take_picture, "com.luck.picture.lib.PictureSelectorCameraEmptyActivity", 0xFF0000FF);
        Host.idle();
        send.performClick();
        Host.idleFor(1000);
        // Clears the toasts so the count below covers only the two back attempts.
        ShadowToast.reset();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.findViewById(R.id.iv_back).performClick();
        assertFalse(screen.isFinishing());
        // Both the back key and the back button are refused while sending, and each one shows the
        // sending_picture toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.sending_picture), ShadowToast.getTextOfLatestToast());

        // Gives the transfer 120 s of host time to finish.
        Host.idleFor(120000);
        assertEquals(1, band.pictures.size());
        // The band must hold exactly the RGB565 conversion of the preview bitmap, so the crop
        // reaches the band unscaled.
        assertArrayEquals(ConvertUtils.bitmap2RGB565(picture), band.pictures.get(0));
        assertEquals(screen.getString(R.string.send_complete), send.getText().toString());
    }
}
