/*
 * Robolectric tests of finding the band and keeping it connected. They cover scanning and tapping
 * it in ScanDeviceActivity, reconnecting a saved band at start and after it goes out of range, and
 * retrying after a failed service discovery. They also check that an explicit disconnect stays
 * down, that a second connect closes the first GATT attempt, and how the scan behaves with
 * Bluetooth off. State is read both from the band's side and from AppApplication.isConnected.
 */
package com.belnono.tws.durk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.ListView;

import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.activity.ScanDeviceActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.belnono.tws.durk.AppStartTest.open;
import static com.belnono.tws.durk.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find the band, connect it and keep it in sync. */
@RunWith(HostRunner.class)
public class ConnectBandTest {

    @Test
    public void scanTapConnectAndSync() throws InterruptedException {
        Band band = Host.phone();
        MainActivity main = Host.launch().get();
        ScanDeviceActivity scan = (ScanDeviceActivity) open(main, R.id.tv_device_name, ScanDeviceActivity.class);
        // The band is listed only once it advertises, which puts exactly one row in the device
        // list.
        band.advertise();
        Host.idle();
        ListView list = scan.findViewById(R.id.lv_device);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        Host.idle();

        // Tapping the row closes the scan, saves the address and fills the main panel with the
        // band's name and address.
        assertTrue(scan.isFinishing());
        assertEquals(Host.BAND_ADDRESS, SPUtils.getString(main, SPUtils.DEVICE_ADDRESS));
        assertEquals(Host.BAND_NAME, text(main, R.id.tv_device_name));
        assertEquals(Host.BAND_ADDRESS, text(main, R.id.tv_address));

        Host.idleFor(2000);
        // Within 2 seconds of connecting, the band must have received each sync command type:
        // 0x01, 0x0C, 0x0B and 0x2A.
        assertTrue(band.received(0x01) && band.received(0x0C) && band.received(0x0B) && band.received(0x2A, 3));
        assertTrue(text(main, R.id.tv_firmware_version).endsWith("V26.10"));
        // Real time passes here, not only idle time, before the signal strength of -60 is expected
        // on screen.
        Thread.sleep(300);
        Host.idle();
        assertEquals("-60", text(main, R.id.tv_rssi));
    }

    @Test
    public void theSavedBandReconnectsAtStartAndAfterADrop() {
        Band band = BandJobsTest.savedBand();
        MainActivity main = Host.launch().get();
        assertTrue(band.isConnected());
        assertEquals(Host.BAND_ADDRESS, text(main, R.id.tv_address));

        band.goOutOfRange();
        // After the drop the app must report itself disconnected, and the following 31 seconds
        // must be enough for it to reconnect once the band is back.
        Host.idleFor(1000);
        assertFalse(AppApplication.getInstance().isConnected);
        band.comeBack();
        Host.idleFor(31000);
        assertTrue(AppApplication.getInstance().isConnected);
        assertTrue(band.isConnected());
    }

    @Test
    public void aFailedDiscoveryDropsTheLinkAndRetries() {
        Band band = BandJobsTest.savedBand();
        // The first service discovery fails, so the launch leaves the band unconnected, and within
        // a second the app must have retried and connected.
        band.failNextDiscovery = true;
        Host.launch();
        assertFalse(band.isConnected());
        Host.idleFor(1000);
        assertTrue(AppApplication.getInstance().isConnected);
    }

    @Test
    public void disconnectIsNotUndoneByARetry() {
        Band band = BandJobsTest.savedBand();
        Host.launch();
        // A disconnect the app asks for itself must not be followed by an automatic reconnect
        // within the next second.
        AppApplication.getInstance().getBleService().disconnect();
        Host.idleFor(1000);
        assertFalse(band.isConnected());
    }

    @Test
    public void aConnectWhileConnectingClosesTheEarlierAttempt() {
        Band band = BandJobsTest.savedBand();
        // The band is out of range at launch, so the first attempt stays pending; a second connect
        // after it returns must close the first GATT and connect through the second.
        band.goOutOfRange();
        Host.launch();
        band.comeBack();
        AppApplication.getInstance().getBleService().connect(Host.BAND_ADDRESS, true);
        Host.idle();
        List<BluetoothGatt> gatts = shadowOf(band.device).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertTrue(band.isConnected());
    }

    @Test
    public void withBluetoothOffTheScanSaysSo() {
        Host.phone();
        // With Bluetooth off before launch, opening the scan must toast bluetooth_not_open and
        // register no LE scan callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Host.launch().get();
        open(main, R.id.tv_device_name, ScanDeviceActivity.class);
        assertEquals(main.getString(R.string.bluetooth_not_open), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
