package com.fenledor.game.sdk.verify;

/**
 * 登录结果，由ZwInitListener.onLoginResult回调给游戏
 */
public class ZwToken {
}
