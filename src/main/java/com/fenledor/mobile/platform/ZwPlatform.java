/*
 * Starts the SDK for a game. init stores the activity and the listener, copies three meta-data
 * values into ZwBaseInfo, then chooses a path from saved flags. Without saved consent it opens the
 * consent screen; with consent and the saved permission flag it reports success at once; otherwise
 * it asks for phone-state and storage permissions, reporting success once they are granted or
 * showing the refusal dialog if they are denied. init must run before anything else, because
 * resource lookups read the stored activity and success is reported through the stored listener.
 */
package com.fenledor.mobile.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.fenledor.mobile.activity.login.ZwSelectLoginActivity;
import com.fenledor.mobile.base.ZwBaseInfo;
import com.fenledor.mobile.dialog.ZwNoAgreeServicePrivacyDialog;
import com.fenledor.mobile.utils.PermissionsUtils;
import com.fenledor.mobile.utils.ZwUtils;
import com.fenledor.zwh5sdk.utils.ZwSDKTools;

/**
 * SDK入口：读取游戏配置，未同意协议时打开协议页面，否则申请权限后完成初始化
 */
public class ZwPlatform {
    /**
     * Created on the first getInstance call; the listener from init lives on this one instance and
     * is what initGameSdk reports to.
     */
    private static ZwPlatform instance;
    private ZwInitListener initListener;
    private String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static ZwPlatform getInstance() {
        if (instance == null) {
            instance = new ZwPlatform();
        }
        return instance;
    }

    public void init(Activity activity, ZwInitListener initListener) {
        ZwBaseInfo.gContext = activity;
        this.initListener = initListener;
        ZwBaseInfo.gGame_id = ZwSDKTools.getMetaData(activity, "zw_game_id");
        ZwBaseInfo.gGame_pkg = ZwSDKTools.getMetaData(activity, "zw_game_pkg");
        ZwBaseInfo.gPartner_id = ZwSDKTools.getMetaData(activity, "zw_partner_id");

        // A flag that was never saved reads as false, so a first launch always takes the consent
        // branch.
        if (!ZwUtils.getSharePreferences(activity, "isAgreeServiceAndPrivacy")) {
            // 协议页面同意后调用initGameSdk
            activity.startActivity(new Intent(activity, ZwSelectLoginActivity.class));
        } else if (ZwUtils.getSharePreferences(activity, "userIsFiledPermissions")) {
            initGameSdk();
        } else {
            requestPermissions(activity);
        }
    }

    private void requestPermissions(final Activity activity) {
        // PermissionsUtils keeps this callback until the activity forwards its permission result,
        // so the callback fires only if that forwarding happens.
        PermissionsUtils.getInstance().checkPermissions(activity, permissions, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissions() {
                initGameSdk();
            }

            @Override
            public void forbidPermissions() {
                // 拒绝时：同意则再次申请，不同意则记录拒绝并重新init
                ZwNoAgreeServicePrivacyDialog.showDialog(activity, false, new ZwNoAgreeServicePrivacyDialog.AgreeCallBackListener() {
                    @Override
                    public void agree() {
                        // Asking again goes back through checkPermissions, which requests only the
                        // permissions still missing.
                        requestPermissions(activity);
                    }
                }, initListener);
            }
        });
    }

    /**
     * Reports code 1 to the listener stored by init; before init, or with a null listener, it does
     * nothing.
     */
    public void initGameSdk() {
        if (initListener != null) {
            initListener.onInitResult(1, "init success");
        }
    }
}
