/*
 * Static holders that ZwPlatform.init fills from the game activity and its manifest meta-data;
 * they stay null until then.
 */
package com.fenledor.mobile.base;

import android.content.Context;

/**
 * SDK全局信息，由ZwPlatform.init设置
 */
public class ZwBaseInfo {
    /**
     * 游戏Activity，ZwUtils.addRInfo从它查找资源
     */
    public static Context gContext;
    public static String gGame_id;
    public static String gGame_pkg;
    public static String gPartner_id;
}
