/*
 * Robolectric tests at the packet level. They cover the order of the sync commands the app writes
 * after connecting, and a long raw command sent through BleService's local broadcast followed by a
 * queued command. They also check how AppApplication reads version, band type and battery from the
 * band's reports, and how short or zero-terminated name packets are handled. Commands are told
 * apart by their first byte.
 */
package com.belnono.tws.durk;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static com.belnono.tws.durk.AppStartTest.text;
import static org.junit.Assert.assertEquals;

/** The band's packets as AppApplication reads them, and the order BleService writes the app's. */
@RunWith(HostRunner.class)
public class BandPacketTest {

    @Test
    public void syncCommandsQueueBehindTheWriteInFlightInOrder() {
        Band band = BandJobsTest.savedBand();
        Host.launch();
        Host.idleFor(2500);
        List<Integer> types = new ArrayList<>();
        for (byte[] command : band.commands) {
            // The type byte is masked to 0 to 255 so that types from 0x80 up still compare as
            // positive ints.
            types.add(command[0] & 0xFF);
        }
        // Exactly these four sync commands go out, in this order, each waiting for the write
        // before it to finish.
        assertEquals(List.of(0x01, 0x0C, 0x0B, 0x2A), types);
    }

    @Test
    public void aLongCommandGoesOutWholeAndTheQueueMovesOn() {
        Band band = BandJobsTest.savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        // A 24-byte command starting 0x0E 0x02, which the band counts as a reset, is sent raw, and
        // the screen-light command queued after it must still reach the band.
        byte[] reset = new byte[24];
        reset[0] = 0x0E;
        reset[1] = 0x02;
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(BleService.ACTION_SEND_DATA_TO_BLE).putExtra("send_data", reset));
        CommandManager.getInstance(main).sendScreenLightCommand(5);
        Host.idle();
        assertEquals(1, band.resets);
        assertEquals(5, band.screenLightTime);
    }

    @Test
    public void versionIsLittleEndianAndBandTypeBigEndian() {
        Band band = BandJobsTest.savedBand();
        // Both values must be read back unchanged although the band sends them in opposite byte
        // orders.
        band.version = 0x0203;
        band.bandType = 0x0102;
        band.battery = 42;
        Host.launch();
        Host.idleFor(2500);
        AppApplication app = AppApplication.getInstance();
        assertEquals(0x0203, app.otaVersion);
        assertEquals(0x0102, app.bandType);
        assertEquals(42, app.batteryPercent);
    }

    @Test
    public void shortPacketsAreIgnoredAndNamesEndAtTheirZero() {
        Band band = BandJobsTest.savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        AppApplication app = AppApplication.getInstance();
        // The app must ignore these three packets, so the version 0x0105, battery 86 and name from
        // the earlier sync stay in place.
        band.send(0x0C, 9, 9, 0, 0, 0, 0, 0, 0, 0);
        band.send(0x0B);
        band.send(0x2C, 0, 'X');
        Host.idle();
        assertEquals(0x0105, app.otaVersion);
        assertEquals(86, app.batteryPercent);
        assertEquals(Host.BAND_NAME, text(main, R.id.tv_device_name));

        // In this name packet the name ends at the zero byte, so only AB is shown and C is
        // dropped.
        band.send(0x2C, 4, 'A', 'B', 0, 'C');
        Host.idle();
        assertEquals("AB", text(main, R.id.tv_device_name));
    }
}
