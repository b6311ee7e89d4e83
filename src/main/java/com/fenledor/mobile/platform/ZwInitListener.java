/*
 * Callbacks the game implements to receive SDK results; ZwPlatform reports init success here with
 * code 1 and "init success".
 */
package com.fenledor.mobile.platform;

import com.fenledor.game.sdk.verify.ZwToken;

/**
 * SDK回调：初始化、登录、支付、退出、注销
 */
public interface ZwInitListener {

    void onInitResult(int code, String msg);

    void onLoginResult(int code, ZwToken result);

    void onPayResult(int code, String result);

    void onExitSDK(int code, String msg);

    void onLogout();
}
