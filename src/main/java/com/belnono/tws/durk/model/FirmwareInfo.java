/*
 * Firmware record carried as the data of get_firmware_info replies and filled by Gson.
 */
package com.belnono.tws.durk.model;

public class FirmwareInfo {
    public String url;
    public int version;
}
