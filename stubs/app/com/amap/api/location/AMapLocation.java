// Stand-in for the AMap location SDK's AMapLocation: an android.location.Location with an error
// code, error text and address. Error codes used by this stand-in:
//   0  = success (the address may still be "" when the geocoder has no answer),
//   4  = no fix arrived within the client's timeout,
//   12 = no location permission, or no suitable location provider is enabled.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_NO_FIX = 4;
    public static final int ERROR_CODE_NO_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String address = "";

    public AMapLocation(String provider) { super(provider); }
    public AMapLocation(Location fix) { super(fix); }
    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public String getAddress() { return address; }

    void setError(int code, String info) { errorCode = code; errorInfo = info; }

    void setAddress(String a) { address = a == null ? "" : a; }
}
