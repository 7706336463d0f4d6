/*
 * Robolectric tests under HostRunner that launch MainActivity on a phone set up by Host. They
 * check what the app does at start and that each entry on the main screen opens its screen. The
 * static helpers open and text are shared with the other test classes. open taps a view, checks
 * which activity the click asked to start, and then builds and sets up that activity from the same
 * intent.
 */
package com.belnono.tws.durk;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnono.tws.durk.activity.AboutActivity;
import com.belnono.tws.durk.activity.CustomPictureActivity;
import com.belnono.tws.durk.activity.CustomTextActivity;
import com.belnono.tws.durk.activity.FirmwareUpdateActivity;
import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.activity.PrivacyPolicyActivity;
import com.belnono.tws.durk.activity.ScanDeviceActivity;
import com.belnono.tws.durk.activity.ShowLocationActivity;
import com.belnono.tws.durk.activity.UserAgreementActivity;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.service.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher starts the app as the manifest joins it. */
@RunWith(HostRunner.class)
public class AppStartTest {

    @Test
    public void startBindsTheServiceAndShowsTheDefaults() {
        Host.phone();
        MainActivity main = Host.launch().get();

        // Start-up must already have bound the BLE service and started the foreground service.
        assertNotNull(AppApplication.getInstance().getBleService());
        assertTrue(ForegroundService.serviceIsLive);
        // The permission request made at start uses request code 1, which AppUpdateTest answers
        // again later.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // With no band saved, the panel shows the scan prompt and placeholders, and the screen
        // settings show their defaults, such as 3 seconds of screen-on time.
        assertEquals("search for devices", text(main, R.id.tv_device_name));
        assertEquals("--", text(main, R.id.tv_address));
        assertEquals("--", text(main, R.id.tv_firmware_version));
        assertEquals("lumio!", text(main, R.id.tv_screen_content));
        assertEquals("3S", text(main, R.id.tv_screen_light_time));
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void everyScreenOpensFromItsEntry() {
        Host.phone();
        MainActivity main = Host.launch().get();
        // The two arrays are matched by index, so entry i must open screen i and both arrays must
        // be edited together.
        int[] entries = {R.id.tv_about, R.id.tv_custom, R.id.rl_screen_content, R.id.rl_ota, R.id.tv_device_name, R.id.rl_location};
        Class<?>[] screens = {AboutActivity.class, CustomPictureActivity.class, CustomTextActivity.class, FirmwareUpdateActivity.class, ScanDeviceActivity.class, ShowLocationActivity.class};
        for (int i = 0; i < entries.length; i++) {
            Activity screen = open(main, entries[i], screens[i]);
            // About has two entries of its own, the user agreement and the privacy policy, and
            // each must show its content.
            if (screen instanceof AboutActivity) {
                assertTrue(open(screen, R.id.rl_user_agreement, UserAgreementActivity.class).findViewById(R.id.tv_content).isShown());
                assertTrue(open(screen, R.id.rl_privacy_policy, PrivacyPolicyActivity.class).findViewById(R.id.tv_content).isShown());
            }
        }
    }

    /** Taps the entry and opens the screen that it asks for, as the system does. */
    static Activity open(Activity from, int entry, Class<?> screen) {
        from.findViewById(entry).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Class names are compared so that a wrong target fails here with both names in the
        // message.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity opened = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        Host.idle();
        return opened;
    }

    /**
     * The view with this id must be a TextView, or the cast fails.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
