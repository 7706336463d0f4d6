/*
 * Plain holder for the app version record returned by get_app_info; Gson fills each field from the
 * JSON key of the same name.
 */
package com.belnono.tws.durk.model;

public class AppInfo {
    public int version_code;
    public String download_url;
    public String update_content;
}
