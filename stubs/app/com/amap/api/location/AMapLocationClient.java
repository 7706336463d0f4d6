// Stand-in for the AMap location SDK's AMapLocationClient: gets the fix from Android's
// LocationManager (GPS and/or network per the option's mode) and, when the option asks for it, the
// address from android.location.Geocoder. Reports go to the listener on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    /** How long startLocation waits for a first fix before reporting error 4. */
    static final long TIMEOUT_MS = 30_000;
    private static final long INTERVAL_MS = 2_000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout =
            () -> fail(AMapLocation.ERROR_CODE_NO_FIX, "no location fix within " + TIMEOUT_MS / 1000 + " s");
    private final LocationListener updates = new LocationListener() {
        @Override public void onLocationChanged(Location l) { onFix(l); }
        @Override public void onStatusChanged(String p, int s, Bundle b) { }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
    };
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationManager manager;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener l) { listener = l; }
    public void setLocationOption(AMapLocationClientOption o) { option = o == null ? new AMapLocationClientOption() : o; }

    /**
     * The AMap SDK also locates by Wi-Fi and cell through its own service; this stub has only what
     * LocationManager's GPS and network providers give, so with both of them off it fails at once.
     */
    public void startLocation() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::startLocation); return; }
        stopLocation();
        started = true;
        if (denied(Manifest.permission.ACCESS_FINE_LOCATION) && denied(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            fail(AMapLocation.ERROR_CODE_NO_PERMISSION, "no location permission");
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (manager != null) {
            for (String p : wantedProviders()) if (manager.isProviderEnabled(p)) providers.add(p);
        }
        if (providers.isEmpty()) { fail(AMapLocation.ERROR_CODE_NO_PERMISSION, "location provider is off"); return; }
        try {
            Location best = null;
            for (String p : providers) {
                Location l = manager.getLastKnownLocation(p);
                if (usable(l) && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) {
                onFix(best);
                if (!started) return; // once-location is done
            }
            for (String p : providers) manager.requestLocationUpdates(p, INTERVAL_MS, 0f, updates, Looper.getMainLooper());
            if (best == null) main.postDelayed(timeout, TIMEOUT_MS);
        } catch (SecurityException e) {
            fail(AMapLocation.ERROR_CODE_NO_PERMISSION, "no location permission: " + e.getMessage());
        }
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(timeout);
        if (manager != null) {
            try { manager.removeUpdates(updates); } catch (RuntimeException ignored) { }
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private List<String> wantedProviders() {
        List<String> p = new ArrayList<>();
        if (option.mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) p.add(LocationManager.GPS_PROVIDER);
        if (option.mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) p.add(LocationManager.NETWORK_PROVIDER);
        return p;
    }

    private boolean denied(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private boolean usable(Location l) {
        return l != null && (option.mockEnable || !l.isFromMockProvider());
    }

    private void onFix(Location fix) {
        if (!started || !usable(fix)) return;
        main.removeCallbacks(timeout);
        AMapLocation result = new AMapLocation(fix);
        if (option.needAddress) result.setAddress(lookUpAddress(fix));
        report(result);
    }

    private void fail(int code, String info) {
        if (!started) return;
        AMapLocation result = new AMapLocation("");
        result.setError(code, info);
        report(result);
    }

    private void report(final AMapLocation result) {
        if (option.onceLocation) stopLocation();
        final AMapLocationListener l = listener;
        if (l != null) main.post(() -> l.onLocationChanged(result));
    }

    /** The geocoder's first answer as one line, or "" when it has none. */
    @SuppressWarnings("deprecation")
    private String lookUpAddress(Location fix) {
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found == null || found.isEmpty()) return "";
            Address a = found.get(0);
            if (a.getAddressLine(0) != null) return a.getAddressLine(0);
            StringBuilder sb = new StringBuilder();
            String[] parts = {a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare(), a.getFeatureName()};
            for (String part : parts) {
                if (part != null && sb.indexOf(part) < 0) sb.append(part);
            }
            return sb.toString();
        } catch (Exception e) { // IOException from the service, IllegalArgumentException for bad coordinates
            return "";
        }
    }
}
