// Stand-in for the AMap location SDK's AMapLocationClientOption: the settings the client reads.
package com.amap.api.location;

public class AMapLocationClientOption {
    /** Hight_Accuracy uses GPS and network, Device_Sensors GPS only, Battery_Saving network only. */
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    boolean needAddress = true;
    boolean onceLocation;
    boolean mockEnable = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode m) {
        mode = m == null ? AMapLocationMode.Hight_Accuracy : m;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean b) { needAddress = b; return this; }
    /** true: stop after the first report (fix or error). */
    public AMapLocationClientOption setOnceLocation(boolean b) { onceLocation = b; return this; }
    /** false: fixes marked as mock (Location.isFromMockProvider) are ignored. */
    public AMapLocationClientOption setMockEnable(boolean b) { mockEnable = b; return this; }
    public AMapLocationMode getLocationMode() { return mode; }
    public boolean isNeedAddress() { return needAddress; }
    public boolean isOnceLocation() { return onceLocation; }
    public boolean isMockEnable() { return mockEnable; }
}
