/*
 * Small helpers shared by the SDK: resource lookup by name through the game activity, boolean
 * flags kept in the "fenledor_sdk" preferences file, and checks for installed packages. The flag
 * helpers are how consent ("isAgreeServiceAndPrivacy") and the permission choice persist across
 * launches; a flag that was never saved reads as false.
 */
package com.fenledor.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.fenledor.mobile.base.ZwBaseInfo;

public class ZwUtils {
    private static final String SP_NAME = "fenledor_sdk";

    /**
     * 按名称查找应用包内的资源id，如 addRInfo("layout", "activity_main")
     */
    public static int addRInfo(String type, String name) {
        // Reads the activity stored by ZwPlatform.init; getIdentifier returns 0 when no resource
        // of that type and name exists in the package, and callers then fail when they use the id.
        Context context = ZwBaseInfo.gContext;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void setSharePreferences(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply returns before the disk write, but a following getSharePreferences in the same
        // process already sees the value.
        sp.edit().putBoolean(key, value).apply();
    }

    public static boolean getSharePreferences(Context context, String key) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static boolean isWxInstall(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean checkAliPayInstalled(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException when the package is not installed, which is turned into
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getGameVersionCode(Context context) {
        try {
            // versionCode is the manifest integer rendered as text, e.g. 1 becomes "1", which the
            // play address sends as game_version.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
