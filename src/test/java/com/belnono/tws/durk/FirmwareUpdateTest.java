/*
 * Robolectric tests for updating a saved band's firmware from an update server that reads
 * stubs/releases. A new server starts before each test and stops after it. openConnected launches
 * the app, connects the band and opens the update screen once the newest version is shown. The
 * cases are a full update, refusals for an unknown version, an up-to-date band or no connection, a
 * failed GATT write, and a download with no length. CommandManager.isOtaUpdating is the shared
 * flag the tests use to tell whether an update is running.
 */
package com.belnono.tws.durk;

import android.view.KeyEvent;

import com.belnono.tws.durk.activity.FirmwareUpdateActivity;
import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.host.UpdateServer;
import com.belnono.tws.durk.manager.CommandManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.belnono.tws.durk.AppStartTest.open;
import static com.belnono.tws.durk.AppStartTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The band's firmware is updated over Telink OTA from the update server's newest image. */
@RunWith(HostRunner.class)
public class FirmwareUpdateTest {

    private UpdateServer server;
    private Band band;

    @Before
    public void startServer() throws Exception {
        server = UpdateServer.start(new File("stubs/releases"), 0);
        band = BandJobsTest.savedBand();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test lets the next test start a fresh one.
        server.stop();
    }

    /** Connects the saved band, lets the sync bring its version and opens the update screen. */
    private FirmwareUpdateActivity openConnected() {
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        FirmwareUpdateActivity screen = (FirmwareUpdateActivity) open(main, R.id.rl_ota, FirmwareUpdateActivity.class);
        // The newest version text appears only after the band's version has arrived and been
        // checked against the server.
        Host.waitFor(() -> !text(screen, R.id.tv_lastest_version).isEmpty());
        return screen;
    }

    @Test
    public void updateSendsTheNewestImageAndTheBandTakesItsVersion() throws Exception {
        FirmwareUpdateActivity screen = openConnected();
        assertEquals("V0.261", text(screen, R.id.tv_current_version));
        // The band reports 0.261 and the server's newest image is 0.262, so an update is offered.
        assertEquals("Latest firmware: 0.262", text(screen, R.id.tv_lastest_version));

        screen.findViewById(R.id.tv_update).performClick();
        Host.waitFor(() -> CommandManager.isOtaUpdating);
        // Advances host time by 3500 ms so every OTA packet is written.
        Host.idleFor(3000 + 100 * 5);

        byte[] image = Files.readAllBytes(new File("stubs/releases/firmware/2-262.bin").toPath());
        assertEquals(0, band.otaErrors);
        assertEquals(1, band.firmwares.size());
        // The band may receive more bytes than the file holds, so only the first image.length
        // bytes are compared with it.
        assertArrayEquals(image, Arrays.copyOf(band.firmwares.get(0), image.length));
        // 0x0106 is 262 in decimal, so the band now reports the 0.262 image.
        assertEquals(0x0106, band.version);
        assertEquals("Update succeeded", text(screen, R.id.tv_update));
        assertFalse(CommandManager.isOtaUpdating);
    }

    @Test
    public void updateIsRefusedWithoutVersionWhenUpToDateAndWhenNotConnected() {
        // Connected, but the band's answer to the screen's own version request is not in yet.
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.rl_ota).performClick();
        Host.idle();
        // The screen is built from the started Intent and resumed without idling, so Update is
        // tapped before the band's version answer comes in.
        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, shadowOf(main).getNextStartedActivity()).create().start().resume().get();
        screen.findViewById(R.id.tv_update).performClick();
        assertEquals("The firmware version has not been obtained yet", ShadowToast.getTextOfLatestToast());

        // The answer then brings a version equal to the server's newest.
        band.version = 0x0106;
        Host.waitFor(() -> !text(screen, R.id.tv_lastest_version).isEmpty());
        screen.findViewById(R.id.tv_update).performClick();
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
        // Refusing the update does not set the updating flag.
        assertFalse(CommandManager.isOtaUpdating);

        // Once the band is out of range, the refusal message changes to No device connected.
        band.goOutOfRange();
        Host.idle();
        screen.findViewById(R.id.tv_update).performClick();
        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteShowsUnsuccessfulAndBackIsRefusedWhileUpdating() {
        FirmwareUpdateActivity screen = openConnected();
        screen.findViewById(R.id.tv_update).performClick();
        Host.waitFor(() -> CommandManager.isOtaUpdating);

        // onKeyDown returning true means the back key is consumed during the update.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        screen.findViewById(R.id.iv_back).performClick();
        assertFalse(screen.isFinishing());
        assertEquals("The firmware is being updated, please wait", ShadowToast.getTextOfLatestToast());

        // 257 is BluetoothGatt.GATT_FAILURE, so every later write on the band's first GATT
        // connection fails.
        shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).setWriteCharacteristicResult(257);
        Host.idleFor(3000);
        assertEquals("Upgrade unsuccessful", text(screen, R.id.tv_update));
        assertFalse(CommandManager.isOtaUpdating);
        assertTrue(band.firmwares.isEmpty());
    }

    @Test
    public void aDownloadWithoutLengthShowsUnsuccessful() {
        FirmwareUpdateActivity screen = openConnected();
        // The server now sends the image chunked, with no Content-Length.
        server.chunked = true;
        screen.findViewById(R.id.tv_update).performClick();
        // tv_update becomes enabled again once the failed update has ended.
        Host.waitFor(() -> screen.findViewById(R.id.tv_update).isEnabled());
        assertEquals("Upgrade unsuccessful", text(screen, R.id.tv_update));
        assertFalse(CommandManager.isOtaUpdating);
    }
}
