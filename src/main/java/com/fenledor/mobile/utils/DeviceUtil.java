/*
 * Reads device identifiers, build properties and the current network state from Android system
 * services, and returns each as a string. The methods are independent static lookups. Apart from
 * one stored UUID they share no state, so they can be called in any order. Most lookups that can
 * find nothing return an empty string instead of null.
 */
package com.fenledor.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息，用于登录参数
 */
public class DeviceUtil {

    /**
     * 首次生成一个UUID并保存，之后一直返回同一个
     */
    public static String getCachedDeviceId(Context context) {
        // The id is stored under device_id in a private preferences file, so it survives restarts
        // and changes only when the app's data is cleared.
        SharedPreferences sp = context.getSharedPreferences("fenledor_device", Context.MODE_PRIVATE);
        String deviceId = sp.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * 安卓id
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * 由硬件信息生成的id，同一机型固定不变
     */
    public static String getUniquePseudoID() {
        // The fields are joined without separators and fed to a name-based MD5 (version 3) UUID,
        // so equal build strings always give equal ids.
        String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(hardware.getBytes()).toString();
    }

    /**
     * 手机不提供时返回""
     */
    public static String getMeid(Context context) {
        try {
            // Any exception from the lookup, such as a SecurityException when the phone-state
            // permission is missing, yields an empty string.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String meid = tm.getMeid();
            return meid == null ? "" : meid;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 手机型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Either a null connection info or a null address gives an empty string.
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    /**
     * 当前网络类型，如WIFI、MOBILE，无网络时返回""
     */
    public static String NetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || info.getTypeName() == null ? "" : info.getTypeName();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
