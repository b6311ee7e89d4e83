/*
 * Reads game configuration from two places: a properties file in the app's assets, returned as a
 * map, and the application's manifest meta-data, returned as text. Nothing is cached, so each call
 * reads again; ZwPlatform.init uses getMetaData for the game id, game package and partner id.
 */
package com.fenledor.zwh5sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ZwSDKTools {

    /**
     * 读取assets下的properties文件，文件不存在时返回null
     */
    public static Map<String, String> getAssetPropConfig(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            Properties properties = new Properties();
            try {
                // A UTF-8 reader is used because Properties.load on a raw stream assumes
                // ISO-8859-1, which would garble Chinese values.
                properties.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                // Closes the stream even when parsing fails; that IOException then reaches the
                // outer catch, and the method returns null.
                in.close();
            }
            Map<String, String> map = new HashMap<>();
            for (String key : properties.stringPropertyNames()) {
                map.put(key, properties.getProperty(key));
            }
            return map;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 读取application的meta-data，以字符串返回（aapt把"false"存为布尔值、"211"存为整数），没有时返回""
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none, and a missing key gives null; both
            // fall through to "".
            Object value = metaData == null ? null : metaData.get(key);
            if (value != null) {
                // String.valueOf gives text for any stored type, e.g. Integer 211 becomes "211",
                // so callers always compare strings.
                return String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this path is not expected; it also
            // ends with "".
            e.printStackTrace();
        }
        return "";
    }
}
