/*
 * Holds the app key, system name and app version that every uploaded event starts with; only the
 * constructor sets them, and EventManager builds one in init.
 */
package com.za.deviceinfo;

/**
 * 埋点公共信息：应用 key、系统、应用版本
 */
public class AutoPointInfo {

    private String app_key;
    private String os;
    private String app_version;

    public AutoPointInfo(String app_key, String os, String app_version) {
        this.app_key = app_key;
        this.os = os;
        this.app_version = app_version;
    }

    public String getApp_key() {
        return app_key;
    }

    public String getOs() {
        return os;
    }

    public String getApp_version() {
        return app_version;
    }
}
