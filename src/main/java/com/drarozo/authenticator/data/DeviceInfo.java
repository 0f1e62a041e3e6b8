/*
 * Collects device properties through setters and renders them in two forms: a short
 * comma-separated line and a multi-line labelled dump. Only screen size, model, manufacturer, IMEI
 * and SDK version have setters. The MAC, IMSI and battery fields therefore keep their defaults,
 * null or 0, and print that way in toString.
 */
package com.drarozo.authenticator.data;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceInfo {
    private int screenWidth;
    private int screenHeight;
    private String model;
    private String manufacturer;
    private String imei;
    private String mac;
    private String imsi;
    private int sdkVersion;
    private int batteryStatus;
    private int batteryLevel;
    private int batteryTemperature;

    public String getImei() {
        return imei;
    }

    /**
     * Builds versionCode,manufacturer,sdkVersion,imei. For example, versionCode 12, manufacturer
     * "Maker", SDK 30 and no IMEI set give "12,Maker,30,null". If the package lookup fails, the
     * version part is left out and the result starts with a comma.
     */
    public String getVersionInfo(Context ctx) {
        String ret = "";
        try {
            ret += ctx.getPackageManager().getPackageInfo("com.drarozo.authenticator", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ret += "," + manufacturer;
        ret += "," + sdkVersion;
        ret += "," + imei;
        return ret;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * Writes one labelled line per field, each ending in a newline. Fields that were never set
     * appear as null or 0.
     */
    @Override
    public String toString() {
        String result = "";
        result += ("宽度(widthPixels):" + screenWidth + "\n");
        result += ("高度(heightPixels):" + screenHeight + "\n");
        result += ("模型(model):" + model + "\n");
        result += ("系统版本(sdk):" + sdkVersion + "\n");
        result += ("出产商(manufacturer):" + manufacturer + "\n");
        result += ("IMEI(moblieIMEI):" + imei + "\n");
        result += ("IESI(moblieIESI):" + imsi + "\n");
        result += ("MAC(moblieMAC):" + mac + "\n");
        result += ("电池状态(status_Battery):" + batteryStatus + "\n");
        result += ("电池量(level_Battery):" + batteryLevel + "\n");
        result += ("电池温度(temper_Battery):" + batteryTemperature + "\n");
        return result;
    }
}
