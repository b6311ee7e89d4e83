/*
 * Runs a full-screen activity that hosts an H5 game in a WebView. initView configures the WebView
 * and its link handling but does not attach it. The WebView is added to the layout only when the
 * platform SDK's init callback reports code 1. loginJS then builds a signed set of game and device
 * parameters and loads one of three play endpoints with them. Payment and QQ links are handed to
 * outside apps, and the back key always asks before quitting.
 */
package com.fenledor.zwh5sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lyjxyxkxbbtf.R;
import com.fenledor.game.sdk.verify.ZwToken;
import com.fenledor.mobile.base.ZwBaseInfo;
import com.fenledor.mobile.net.utils.ToastUtil;
import com.fenledor.mobile.platform.ZwInitListener;
import com.fenledor.mobile.platform.ZwPlatform;
import com.fenledor.mobile.utils.DeviceUtil;
import com.fenledor.mobile.utils.Md5Utils;
import com.fenledor.mobile.utils.PermissionsUtils;
import com.fenledor.mobile.utils.ZwUtils;
import com.fenledor.zwh5sdk.utils.Utils;
import com.fenledor.zwh5sdk.utils.ZwSDKTools;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * Built in code rather than inflated so it can be attached late. It is added to addWeb only
     * after a successful SDK init and destroyed in onDestroy.
     */
    private WebView mWebView;
    /**
     * Both install flags are read once in initView, so installing WeChat or Alipay while the
     * activity is alive does not change how payment links are handled.
     */
    private boolean isWeixin;
    private boolean isAliPay;
    private LinearLayout addWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏设置，代码需在setContentView前面
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // initView must run before initSDK, because the init callback adds mWebView to addWeb and
        // both fields are assigned in initView.
        initView();
        initSDK();
    }

    private void initView() {
        addWeb = findViewById(R.id.cl_add_web);

        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);          //不支持缩放
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(false);//将ViewPort属性设置为false
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);//使用localStorage则必须打开
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Only the last plugin-state call takes effect, so the final state is ON_DEMAND.
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // This setting is replaced by the LOAD_DEFAULT call a few lines below, which is the one in
        // force.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 根据cache-control决定是否从网络上取数据
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //Web去掉滚动条或者去掉白边或者消除滚动阴影
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 判断是否安装微信
        isWeixin = ZwUtils.isWxInstall(this);// true 安装微信
        isAliPay = ZwUtils.checkAliPayInstalled(this);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("h5game", "拦截url: " + url);
                // 页面中得有微信调用标签跳转不到微信
                // 微信使用的标签是 <a href="weixin://wap/pay?= 后面的参数取决于统一下单的返回>微信支付</a>
                if (url.startsWith("weixin:")) {//微信的标签 weixin://wap/pay?
                    // With WeChat missing, the link is dropped and only a toast is shown.
                    if (isWeixin) {
                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 123);
                    } else {
                        ToastUtil.showShort(MainActivity.this, "请安装微信后再尝试支付");
                    }
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        // When isAliPay is false, nothing is started and no toast appears. The
                        // toast only shows if startActivity throws, for example when no app
                        // accepts the intent.
                        if (isAliPay) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShort(MainActivity.this, "请安装支付宝进行支付！");
                    }
                } else if (url.startsWith("mqqwpa:")) {// 跳转qq
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showShort(MainActivity.this, "未安装QQ");
                    }
                } else {
                    // Every other URL, http and https included, is loaded again in this same
                    // WebView with a Referer header added.
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "http://partner.example");
                    view.loadUrl(url, extraHeaders);
                }
                // Returning true for every URL stops the WebView from loading the original request
                // itself. The explicit loadUrl above is the only load for ordinary links.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes every certificate error abort that load instead of continuing
                // past it.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("onPageFinished", "url: " + url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content blocking is set only on API 21 and above. Older versions keep the
            // WebView's default.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * 初始化SDK，成功后加载Webview
     */
    private void initSDK() {
        // Init reports its result through this listener. Only onInitResult has a body, and the
        // other four callbacks are empty.
        ZwPlatform.getInstance().init(this, new ZwInitListener() {
            @Override
            public void onInitResult(int code, String msg) {
                Log.d("h5game", "init code " + code + "msg: " + msg);
                // Only code 1 counts as success. Any other code leaves the container empty and
                // loads nothing.
                if (code == 1) {
                    addWeb.addView(mWebView);
                    // The layout params are changed after addView, because a freshly created view
                    // has no LayoutParams until it is added to a parent.
                    mWebView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mWebView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    loginJS();
                }
            }

            @Override
            public void onLoginResult(int code, ZwToken result) {

            }

            @Override
            public void onPayResult(int code, String result) {

            }

            @Override
            public void onExitSDK(int code, String msg) {

            }

            @Override
            public void onLogout() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key never moves through WebView history; it always opens the exit dialog.
        exitGame();
    }

    /**
     * 退出游戏确认对话框
     */
    private void exitGame() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定退出游戏吗？");
        builder.setCancelable(true);
        // The listener is empty, so "continue" just closes the dialog. Cancelling with back or an
        // outside tap does the same, since setCancelable is true.
        builder.setPositiveButton("继续游戏",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNeutralButton("退出游戏",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        // System.exit ends the whole process right after finish is requested,
                        // instead of waiting for the normal teardown.
                        System.exit(0);
                    }
                });
        builder.show();
    }

    /**
     * 组装登录参数，拼接到H5地址后加载
     */
    private void loginJS() {
        Map<String, String> loginInfo = new HashMap<>();

        loginInfo.put("game_id", ZwBaseInfo.gGame_id);
        // 游戏包名
        loginInfo.put("game_pkg", ZwBaseInfo.gGame_pkg);
        // 渠道id
        loginInfo.put("partner_id", ZwBaseInfo.gPartner_id);
        // UUID
        if (ZwBaseInfo.gPartner_id.equals("211")) {
            // Partner "211" takes its uuid from the bundled properties file through getMarkParams.
            // Every other partner uses the cached device id directly.
            loginInfo.put("uuid", getMarkParams(this));
        } else {
            loginInfo.put("uuid", DeviceUtil.getCachedDeviceId(this));
        }
        // 广告商id
        Map<String, String> map = ZwSDKTools.getAssetPropConfig(this, "market_channel.properties");

        // ad_mark is always present in the map. It is an empty string when the properties file
        // cannot be read or has no ad_mark key.
        if (map != null) {
            if (map.containsKey("ad_mark")) {
                loginInfo.put("ad_mark", map.get("ad_mark"));
            } else {
                loginInfo.put("ad_mark", "");
            }
        } else {
            loginInfo.put("ad_mark", "");
        }
        // 安卓id
        loginInfo.put("android_id", DeviceUtil.getAndroidId(this));
        // 唯一id
        loginInfo.put("udid", DeviceUtil.getUniquePseudoID());
        // 手机信息
        loginInfo.put("meid", DeviceUtil.getMeid(this));
        // 手机型号
        loginInfo.put("phone_brand", (DeviceUtil.getBrand() + "_" + DeviceUtil.getModel()).replace(" ", "_"));
        // MAC
        loginInfo.put("mac", DeviceUtil.getMacAddress(this));
        // 网络类型
        loginInfo.put("network_type", DeviceUtil.NetworkType(this));
        // 手机操作系统版本
        loginInfo.put("os_version", DeviceUtil.getSystemVersion());
        // SDK
        loginInfo.put("sdk_version", "3.0.0");
        // 游戏版本号
        loginInfo.put("game_version", ZwUtils.getGameVersionCode(this));
        // 平台ID
        loginInfo.put("platform_id", "0");
        // time
        loginInfo.put("time", System.currentTimeMillis() / 1000 + "");
        // h5
        loginInfo.put("ish5", "1");
        // keep_login
        loginInfo.put("keep_login", "1");
        // pcdatacheck
        loginInfo.put("pcdatacheck", "1");

        // The signature is computed after every other field is in the map and before sign itself
        // is added. Any field put after this line would not be covered by it.
        loginInfo.put("sign", Md5Utils.sign(loginInfo));

        // 拼接URL参数
        String params = null;
        try {
            // The whole map, sign included, becomes the query string that is appended after "?" in
            // the loads below.
            params = Utils.urlParamsFormat(loginInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("h5game", "json: " + params);

        // Endpoint choice works like this. Partner "211" uses the h5 play path. Otherwise,
        // meta-data zw_is_red equal to "false" uses the app play path. Any other value uses the
        // third path.
        if (ZwBaseInfo.gPartner_id.equals("211")) {
            mWebView.loadUrl("https://sdk.gameplatform.example/v3/h5/play?" + params);
            Log.d("h5game", "url：https://sdk.gameplatform.example/v3/h5/play?" + params);
        } else if (ZwSDKTools.getMetaData(this, "zw_is_red").equals("false")) {
            mWebView.loadUrl("https://sdk.gameplatform.example/v3/app/play?" + params);
            Log.d("h5game", "url：https://sdk.gameplatform.example/v3/app/play?" + params);
        } else {
            mWebView.loadUrl("https://sdk.gameplatform.example/v3/app/redpacket?" + params);
            Log.d("h5game", "url：https://sdk.gameplatform.example/v3/app/redpacket?" + params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the PermissionsUtils singleton after the framework handling.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent and cleared of children before destroy is called
        // on it.
        addWeb.removeAllViews();
        mWebView.removeAllViews();
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * 从market_openid.properties读取uuid，为空则使用缓存的设备id
     *
     * @param context MainActivity
     * @return UUID
     */
    public String getMarkParams(Context context) {
        // Returns the non-empty uuid from market_openid.properties. It falls back to the cached
        // device id when the file cannot be read, the key is absent, or its value is empty. The
        // fallback uses this activity rather than the passed context.
        String uuid;
        Map<String, String> markMap = ZwSDKTools.getAssetPropConfig(context, "market_openid.properties");
        if (markMap != null && markMap.containsKey("uuid")) {
            if (TextUtils.isEmpty(markMap.get("uuid"))) {
                // 存储的UUID已经被清除，给他获取一个
                uuid = DeviceUtil.getCachedDeviceId(this);
            } else {
                uuid = markMap.get("uuid");
            }
        } else {
            uuid = DeviceUtil.getCachedDeviceId(this);
        }
        return uuid;
    }

}
