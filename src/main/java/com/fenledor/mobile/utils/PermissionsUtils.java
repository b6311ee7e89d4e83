/*
 * Runs one runtime permission request and reports the outcome through an IPermissionsResult.
 * checkPermissions stores the callback and then either reports a pass immediately or asks the
 * system only for the missing permissions under request code 100. onRequestPermissionsResult,
 * which the activity must call from its own override, turns the system's answer into a pass or a
 * forbid. The callback lives on the singleton, so a newer check replaces one that is still
 * waiting.
 */
package com.fenledor.mobile.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请，结果由Activity的onRequestPermissionsResult转交回来
 */
public class PermissionsUtils {
    private static PermissionsUtils instance;
    /**
     * The tag that lets onRequestPermissionsResult ignore answers to requests it did not make, so
     * an activity can forward every result here.
     */
    private final int mRequestCode = 100;
    private IPermissionsResult permissionsResult;

    public static PermissionsUtils getInstance() {
        if (instance == null) {
            instance = new PermissionsUtils();
        }
        return instance;
    }

    /**
     * 只申请尚未授予的权限，全部已授予时直接回调通过
     */
    public void checkPermissions(Activity activity, String[] permissions, IPermissionsResult permissionsResult) {
        // Stored before the system is asked, replacing any callback from an earlier unanswered
        // check; it is not cleared after reporting, so forwarding the same result twice reports
        // twice.
        this.permissionsResult = permissionsResult;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permission array also lands here and passes at once.
        if (missing.isEmpty()) {
            permissionsResult.passPermissions();
        } else {
            // The answer arrives later on the activity; nothing is reported until the activity
            // forwards it to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), mRequestCode);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Also returns when no check has been started yet.
        if (requestCode != mRequestCode || permissionsResult == null) {
            return;
        }
        // 请求被打断时grantResults为空，按拒绝处理
        boolean granted = grantResults.length > 0;
        // One denial among several makes the whole request fail, e.g. [GRANTED, DENIED] calls
        // forbidPermissions.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            permissionsResult.passPermissions();
        } else {
            permissionsResult.forbidPermissions();
        }
    }

    public interface IPermissionsResult {
        void passPermissions();

        void forbidPermissions();
    }
}
