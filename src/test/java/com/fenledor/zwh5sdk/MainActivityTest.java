/*
 * Checks MainActivity after consent is saved and both permissions are granted, so init succeeds at
 * once and the game page loads on launch. The tests cover the signed play address and its
 * parameters, the persistent device id, the path chosen from meta-data, handling of app links and
 * certificate errors, the back-key exit dialog, and teardown of the web view.
 */
package com.fenledor.zwh5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenledor.mobile.utils.ZwUtils;
import com.lyjxyxkxbbtf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    /**
     * Runs before each test so that, on launch, checkPermissions finds nothing missing and passes
     * at once, with no consent screen.
     */
    @Before
    public void consentGiven() {
        app = RuntimeEnvironment.getApplication();
        ZwUtils.setSharePreferences(app, "isAgreeServiceAndPrivacy", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView web(MainActivity main) {
        return (WebView) ((ViewGroup) main.findViewById(R.id.cl_add_web)).getChildAt(0);
    }

    private static Uri playUrl(MainActivity main) {
        // Parsed into a Uri so tests can read single decoded query parameters.
        return Uri.parse(shadowOf(web(main)).getLastLoadedUrl());
    }

    private Bundle metaData() {
        // The internal mutable package info exposes the live meta-data bundle, so a value put here
        // is what getMetaData reads on the next launch.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void startLoadsSignedPlayUrl() throws Exception {
        MainActivity main = launch();
        // The game page must never load insecure content inside a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(main).getSettings().getMixedContentMode());
        Uri url = playUrl(main);
        assertEquals("https://sdk.gameplatform.example/v3/app/play", url.buildUpon().clearQuery().build().toString());
        assertEquals("1001", url.getQueryParameter("game_id"));
        assertEquals("lyjxyxkxbbtf", url.getQueryParameter("game_pkg"));
        assertEquals("1", url.getQueryParameter("partner_id"));
        assertEquals("test_ad", url.getQueryParameter("ad_mark"));
        assertEquals("1", url.getQueryParameter("game_version"));

        // Rebuilds the signature the way Md5Utils.sgin does: the TreeMap orders names, and sign is
        // removed before hashing.
        TreeMap<String, String> signed = new TreeMap<>();
        for (String name : url.getQueryParameterNames()) {
            signed.put(name, url.getQueryParameter(name));
        }
        String sign = signed.remove("sign");
        // TreeMap.toString gives "{a=1, b=2}"; replacing ", " with "&" and cutting the braces
        // gives "a=1&b=2".
        String joined = signed.toString().replace(", ", "&");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(joined.substring(1, joined.length() - 1).getBytes("UTF-8"));
        // %032x on a positive BigInteger keeps leading zeros, matching sgin's 32 lowercase hex
        // digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
    }

    @Test
    public void uuidIsTheSameOnEveryLaunch() {
        // The same value on two launches shows that the id is kept between launches, not generated
        // each time.
        String uuid = playUrl(launch()).getQueryParameter("uuid");
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, playUrl(launch()).getQueryParameter("uuid"));
    }

    @Test
    public void playPathFollowsPartnerAndRedFlag() {
        // The bundle is live, so "true" here switches the path on the next launch.
        metaData().putString("zw_is_red", "true");
        assertEquals("/v3/app/redpacket", playUrl(launch()).getPath());

        // getMetaData turns the int into "211"; with the red flag still set, partner 211 wins and
        // selects /v3/h5/play, and the uuid then carries a fixed value instead of the generated
        // id.
        metaData().putInt("zw_partner_id", 211);
        Uri url = playUrl(launch());
        assertEquals("/v3/h5/play", url.getPath());
        assertEquals("market-openid-1", url.getQueryParameter("uuid"));
    }

    @Test
    public void gameLinksGoToInstalledApps() {
        MainActivity main = launch();
        WebViewClient client = shadowOf(web(main)).getWebViewClient();
        // With WeChat absent, the weixin link is consumed (true) and a toast asks the player to
        // install it.
        assertTrue(client.shouldOverrideUrlLoading(web(main), "weixin://wap/pay?prepay_id=1"));
        assertEquals("请安装微信后再尝试支付", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(web(main), "alipays://platformapi/startApp");
        // With Alipay absent, the alipays link starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Installing both packages in the shadow package manager makes the install checks pass;
        // the relaunch gives a fresh page and client.
        for (String pkg : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        main = launch();
        WebView web = web(main);
        client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepay_id=1");
        // The WeChat link is started for a result, while the Alipay link uses a plain start.
        assertEquals("weixin://wap/pay?prepay_id=1", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        client.shouldOverrideUrlLoading(web, "alipays://platformapi/startApp");
        assertEquals("alipays://platformapi/startApp", shadowOf(main).getNextStartedActivity().getDataString());

        // From here on, starting an intent that no activity resolves throws, so the mqqwpa link
        // takes the branch that shows the QQ-not-installed toast.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "mqqwpa://im/chat?uin=1");
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());

        // An ordinary https link loads in the same view and carries a Referer header.
        client.shouldOverrideUrlLoading(web, "https://sdk.gameplatform.example/v3/next");
        assertEquals("https://sdk.gameplatform.example/v3/next", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://partner.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void certificateErrorCancelsTheLoad() {
        MainActivity main = launch();
        final boolean[] cancelled = {false};
        // The handler records cancel and fails the test on proceed; no SslError is passed.
        shadowOf(web(main)).getWebViewClient().onReceivedSslError(web(main), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                fail("proceeded on a certificate error");
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void backAsksBeforeQuitting() {
        MainActivity main = launch();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出游戏吗？", shadowOf(dialog).getTitle().toString());
        // The positive button only closes the dialog; the game keeps running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        final int[] exitStatus = {-1};
        // checkExit records the status and throws, so System.exit cannot stop the JVM; the empty
        // checkPermission allows everything else, including removing the manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit trapped");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Idles in case the exit runs as posted work rather than inside the click.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
            // System.exit(0) reached
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void leavingDetachesAndDestroysTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        // Destroying the activity must take the WebView out of its container and call destroy on
        // it.
        controller.destroy();
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.cl_add_web)).getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
