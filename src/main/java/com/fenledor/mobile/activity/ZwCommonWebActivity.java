/*
 * Shows one web page in a screen whose layout and views are looked up by name at run time. The
 * title and the address both come from the starting intent's extras, the back view closes the
 * screen, and the page loads with JavaScript turned on.
 */
package com.fenledor.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenledor.mobile.utils.ZwUtils;

/**
 * 显示服务协议、隐私政策等网页：extra "url" 为地址，"title_text" 为标题
 */
public class ZwCommonWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addRInfo resolves names through ZwBaseInfo.gContext, so ZwPlatform.init must have stored
        // the game activity before this screen is created.
        setContentView(ZwUtils.addRInfo("layout", "fenledor_activity_common_web"));
        TextView tvTitle = findViewById(ZwUtils.addRInfo("id", "fenledor_tv_login_title"));
        tvTitle.setText(getIntent().getStringExtra("title_text"));
        findViewById(ZwUtils.addRInfo("id", "fenledor_iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(ZwUtils.addRInfo("id", "fenledor_wv_common"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
