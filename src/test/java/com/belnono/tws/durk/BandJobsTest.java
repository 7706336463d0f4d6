/*
 * Robolectric tests of what MainActivity does with a band from Host: unbinding, factory reset, the
 * screen-on time picker, the band's name report, and reacting when Bluetooth goes off and on or
 * the band is unpaired. savedBand stores the band's address before launch so that the app
 * reconnects it at start. confirm presses the positive button of the latest AlertDialog.
 * adapterTurns sets the shadow adapter and broadcasts the state change the way the system would.
 */
package com.belnono.tws.durk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.util.SPUtils;
import com.contrarywind.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belnono.tws.durk.AppStartTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the main screen does with the connected band, and without it. */
@RunWith(HostRunner.class)
public class BandJobsTest {

    /** The band in range and saved, so that the app reconnects it when it starts. */
    static Band savedBand() {
        Band band = Host.phone();
        // The address is stored under DEVICE_ADDRESS before launch, since that key is what the app
        // reconnects from at start.
        SPUtils.putString(RuntimeEnvironment.getApplication(), SPUtils.DEVICE_ADDRESS, Host.BAND_ADDRESS);
        return band;
    }

    /**
     * The latest dialog must be an AlertDialog, whose positive button is pressed before the
     * resulting work is run.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void unbindForgetsTheBandAndDisconnects() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        assertTrue(band.isConnected());
        // With a band bound, tapping the name asks whether to unbind instead of opening the scan.
        main.findViewById(R.id.tv_device_name).performClick();
        confirm();
        // One second is allowed for the disconnect to finish before the band's link is checked.
        Host.idleFor(1000);

        assertFalse(band.isConnected());
        assertEquals("", SPUtils.getString(main, SPUtils.DEVICE_ADDRESS));
        assertEquals(main.getString(R.string.unbind_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.search_for_devices), text(main, R.id.tv_device_name));
        assertEquals("--", text(main, R.id.tv_address));
    }

    @Test
    public void unbindAfterTheLinkDroppedResetsThePanel() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.tv_device_name).performClick();
        // The link drops while the confirmation is open, so confirming meets a band that is no
        // longer connected; the app toasts not_connected and still resets the address to --.
        band.goOutOfRange();
        Host.idle();
        confirm();

        assertEquals(main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("--", text(main, R.id.tv_address));
    }

    @Test
    public void factoryResetReachesTheBandOnlyWhenConnected() {
        Band band = Host.phone();
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.rl_recover).performClick();
        // Without a connected band, the tap only toasts connect_device and shows no dialog.
        assertEquals(main.getString(R.string.connect_device), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        SPUtils.putString(main, SPUtils.DEVICE_ADDRESS, Host.BAND_ADDRESS);
        AppApplication.getInstance().getBleService().connect(Host.BAND_ADDRESS, true);
        Host.idle();
        main.findViewById(R.id.rl_recover).performClick();
        confirm();
        assertEquals(1, band.resets);
        // A reset command starts with 0x0E 0x02, and only those two bytes are compared because the
        // command is longer; BandPacketTest sends one of 24 bytes.
        assertArrayEquals(new byte[]{0x0E, 0x02}, java.util.Arrays.copyOf(band.lastCommand(), 2));
    }

    @Test
    public void screenOnTimeIsPickedShownSavedAndSent() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        // Waiting 2.5 seconds lets the sync commands sent after connecting go out before the
        // picker is used.
        Host.idleFor(2500);
        main.findViewById(R.id.rl_screen_light).performClick();
        // Setting index 4 on the wheel picks 5 seconds, which must be shown as 5S, saved as 5 and
        // sent to the band as 5.
        android.view.View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((WheelView) picker.findViewWithTag("wheel")).setCurrentItem(4);
        picker.findViewWithTag("submit").performClick();
        Host.idle();

        assertEquals("5S", text(main, R.id.tv_screen_light_time));
        // Here 3 is only the fallback for an unsaved key, and the picked value must have replaced
        // it.
        assertEquals(5, SPUtils.getInt(main, SPUtils.SCREEN_LIGHT_TIME, 3));
        assertEquals(5, band.screenLightTime);
    }

    @Test
    public void theBandsNameReportIsSavedAndShown() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        // A new name reaches the app only through the band's report, which the app must both save
        // and show.
        band.name = "Nova";
        band.reportName();
        Host.idle();

        assertEquals("Nova", text(main, R.id.tv_device_name));
        assertEquals("Nova", SPUtils.getString(main, SPUtils.DEVICE_NAME));
    }

    @Test
    public void bluetoothOffDropsTheLinkOnReconnectsAndUnpairingIsADisconnect() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        assertTrue(AppApplication.getInstance().isConnected);

        // Turning Bluetooth off marks the app disconnected at once and resets the signal strength
        // to --.
        adapterTurns(false);
        assertFalse(AppApplication.getInstance().isConnected);
        assertEquals("--", text(main, R.id.tv_rssi));

        // When Bluetooth comes back on, the saved band must reconnect within a second.
        adapterTurns(true);
        Host.idleFor(1000);
        assertTrue(AppApplication.getInstance().isConnected);
        assertTrue(band.isConnected());

        // The time is cleared to 0 so that the check below passes only if unpairing wrote a new
        // disconnect time.
        SPUtils.putLong(main, SPUtils.DEVICE_DISCONNECT_TIME, 0);
        // Unpairing is simulated by setting the bond state to none and sending the bond-change
        // broadcast with the band as its device.
        shadowOf(band.device).setBondState(BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, band.device));
        Host.idle();
        assertTrue(SPUtils.getLong(main, SPUtils.DEVICE_DISCONNECT_TIME, 0) > 0);
    }

    @Test
    public void bluetoothOffMidTransferStopsItsPackets() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        // A whole picture of Band.PICTURE_BYTES zeros is sent, so the transfer is still running
        // when Bluetooth goes off 100 ms later.
        CommandManager.getInstance(main).sendDrawableCommand(new byte[Band.PICTURE_BYTES]);
        Host.idleFor(100);
        adapterTurns(false);
        // This counts what the band had received when Bluetooth went off, and the next 100 ms must
        // add nothing.
        int sent = band.commands.size();
        Host.idleFor(100);
        assertEquals(sent, band.commands.size());
    }

    static void adapterTurns(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // The broadcast's EXTRA_STATE matches the adapter state just set, as when the system
        // toggles Bluetooth, and the app then handles it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Host.idle();
    }
}
