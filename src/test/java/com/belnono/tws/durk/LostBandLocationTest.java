/*
 * Robolectric tests for recording where the band was lost. Each test connects a saved band,
 * launches the main screen and takes the shadow LocationManager. On disconnect, a location fix is
 * turned by HostGeocoder into an address. The address, coordinates and time are saved in SPUtils
 * and shown on the main screen and in ShowLocationActivity. With GPS off or no fix, only an error
 * is logged and nothing is saved.
 */
package com.belnono.tws.durk;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.activity.ShowLocationActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostGeocoder;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

import static com.belnono.tws.durk.AppStartTest.open;
import static com.belnono.tws.durk.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Where the band was lost. */
@RunWith(HostRunner.class)
public class LostBandLocationTest {

    private Band band;
    private MainActivity main;
    private ShadowLocationManager location;

    @Before
    public void connectTheSavedBand() {
        band = BandJobsTest.savedBand();
        main = Host.launch().get();
        Host.idle();
        location = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void disconnectSavesWhereTheBandWasLostAndShowsIt() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Quay Street, Leeds");
        // HostGeocoder turns the next fix into this one-line address.
        HostGeocoder.addresses.add(address);
        band.goOutOfRange();
        Host.idle();
        // The fix arrives after the disconnect, and the lookup of its address is what gets saved.
        location.simulateLocation(fix());
        Host.idle();
        assertEquals("12 Quay Street, Leeds", SPUtils.getString(main, SPUtils.DEVICE_DISCONNECT_ADDRESS));

        band.comeBack();
        // Gives the band 2 s of host time to reconnect.
        Host.idleFor(2000);
        assertTrue(band.isConnected());
        assertEquals("12 Quay Street, Leeds", text(main, R.id.tv_location));
        ShowLocationActivity screen = (ShowLocationActivity) open(main, R.id.rl_location, ShowLocationActivity.class);
        long lostAt = SPUtils.getLong(main, SPUtils.DEVICE_DISCONNECT_TIME, 0L);
        // The screen shows the saved disconnect time in the yyyy-MM-dd HH:mm:ss pattern of the
        // default locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(lostAt)), text(screen, R.id.tv_time));
        assertEquals("12 Quay Street, Leeds", text(screen, R.id.tv_address));
        // The coordinate lists longitude first, then latitude, each to six decimals: -1.5 and
        // 53.75.
        assertEquals("-1.500000, 53.750000", text(screen, R.id.tv_coordinate));
    }

    @Test
    public void withNoFixTheErrorIsLoggedAndNothingIsSaved() {
        Timber.plant(new Timber.DebugTree()); // a debug build's log
        try {
            ShowLocationActivity empty = (ShowLocationActivity) open(main, R.id.rl_location, ShowLocationActivity.class);
            // Before any loss is recorded, the empty view is shown instead of the record.
            assertTrue(empty.findViewById(R.id.tv_empty).isShown());
            assertFalse(empty.findViewById(R.id.ll_record).isShown());

            // With GPS turned off, a disconnect logs a message starting ErrCode:12.
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            band.goOutOfRange();
            Host.idle();
            assertTrue(logged("ErrCode:12"));

            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            band.comeBack();
            Host.idleFor(2000);
            band.goOutOfRange();
            Host.idle();
            // With GPS on but no fix given, 30 s of host time pass before a message starting
            // ErrCode:4 is logged.
            Host.idleFor(30000);
            assertTrue(logged("ErrCode:4"));

            // Neither failure saved an address or a latitude, and the screen shows "--" as the
            // address.
            assertNull(SPUtils.getString(main, SPUtils.DEVICE_DISCONNECT_ADDRESS, null));
            assertEquals(-1f, SPUtils.getFloat(main, SPUtils.LATITUDE_POSITION, -1f), 0f);
            assertEquals("--", text(open(main, R.id.rl_location, ShowLocationActivity.class), R.id.tv_address));
        } finally {
            // Removes the planted tree so its logging does not carry into later tests.
            Timber.uprootAll();
        }
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.75);
        fix.setLongitude(-1.5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static boolean logged(String start) {
        // Only the start of each log message is matched, so any text after the code is ignored.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(start));
    }
}
