/*
 * Shows a full-screen reminder dialog after the user declines the service and privacy terms. The
 * body text carries two clickable spans that open web pages in ZwCommonWebActivity. showDialog
 * stores its arguments in static fields, and the button listeners read them later, so it must run
 * before any click, and a second call replaces the first call's values. Agree runs the callback
 * and then dismisses the dialog. Do-not-use dismisses it and then either finishes the activity or
 * records a preference and starts platform init, depending on isGameExit.
 */
package com.fenledor.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenledor.mobile.activity.ZwCommonWebActivity;
import com.fenledor.mobile.platform.ZwInitListener;
import com.fenledor.mobile.platform.ZwPlatform;
import com.fenledor.mobile.utils.ZwUtils;

/**
 * All state is static, so the class tracks one such dialog at a time and is used only through its
 * static methods.
 */
public class ZwNoAgreeServicePrivacyDialog {

    /**
     * Set by showDialog and read by the listeners. It stays referenced after the dialog is
     * cancelled, until the next showDialog call replaces it.
     */
    private static Activity activity;
    private static AgreeCallBackListener agreeCallBackListener;

    private static ZwInitListener initListener;
    private static RotateAnimation rotateAnimation;
    private static Dialog mDialog;
    private Dialog mCustomLoadingDialog;
    /**
     * Chooses the decline path: true finishes the host activity, false saves a flag and starts
     * platform init.
     */
    private static boolean isGameExit;

    /*
     * 创建dialog
     */
    public static Dialog showDialog(Activity activity, boolean isGameExit, AgreeCallBackListener agreeCallBackListener, ZwInitListener initListener) {
        ZwNoAgreeServicePrivacyDialog.activity = activity;
        ZwNoAgreeServicePrivacyDialog.agreeCallBackListener = agreeCallBackListener;
        ZwNoAgreeServicePrivacyDialog.initListener = initListener;
        ZwNoAgreeServicePrivacyDialog.isGameExit = isGameExit;

        // The layout, ids, strings and style are all resolved by name through ZwUtils.addRInfo
        // rather than generated R fields. The returned ints are used directly as resource ids.
        View dialogView = LayoutInflater.from(activity).inflate(ZwUtils.addRInfo("layout", "fenledor_dialog_not_privacy_service"), null);

        ImageView ivBack = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_iv_back"));

        TextView tvTitle = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_login_title"));
        TextView tvChange = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_change"));

        Button doNotUseButton = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_do_not_use"));
        Button agreeButton = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_agree"));

        // The back arrow is hidden, so the two buttons are the only way out of the dialog.
        ivBack.setVisibility(View.GONE);
        tvTitle.setText(ZwUtils.addRInfo("string", "fenledor_system_reminder"));
        String text = activity.getResources().getString(ZwUtils.addRInfo("string", "fenledor_read_carefully"));
        SpannableString spannable = new SpannableString(text);
        // Offsets are UTF-16 indices into fenledor_read_carefully, end exclusive: 6..12 spans six
        // characters, one is skipped, then 13..19. They must follow the string text; a string
        // shorter than 19 units makes setSpan throw.
        spannable.setSpan(new ServiceClickable(activity), 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//服务协议链接
        spannable.setSpan(new PrivacyClickable(activity), 13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//隐私政策链接
        tvChange.setText(spannable);
        // LinkMovementMethod is what sends taps to the spans' onClick methods. The transparent
        // highlight hides the selection background a tapped link would otherwise show.
        tvChange.setMovementMethod(LinkMovementMethod.getInstance());
        tvChange.setHighlightColor(Color.TRANSPARENT);

        agreeButton.setOnClickListener(agreeListener);
        doNotUseButton.setOnClickListener(doNotUseListener);

        // 使用自定义样式对话框
        mDialog = new Dialog(activity, ZwUtils.addRInfo("style", "fenledor_CustomDialog"));
        // With both flags off, neither the back key nor an outside touch dismisses the dialog. It
        // closes only through cancelDialog.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // 设置布局文件内容
        mDialog.setContentView(dialogView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mDialog.show();
        return mDialog;
    }

    /**
     * 取消弹框提示
     */
    public static void cancelDialog() {
        // The null check makes a second call do nothing. Clearing mDialog lets the next showDialog
        // start fresh.
        if (mDialog != null) {
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
                rotateAnimation = null;
            }
            mDialog.cancel();
            mDialog = null;
        }
    }

    private static View.OnClickListener doNotUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both branches cancel the dialog first. With isGameExit false, the
            // userIsFiledPermissions preference is set to true and ZwPlatform init runs with the
            // listener stored by showDialog.
            if (isGameExit) {
                cancelDialog();
                activity.finish();
            } else {
                cancelDialog();
                ZwUtils.setSharePreferences(activity, "userIsFiledPermissions", true);
                ZwPlatform.getInstance().init(activity, initListener);
            }
        }
    };

    private static View.OnClickListener agreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback runs while mDialog is still set, and the dialog is cancelled after it.
            // A null callback just dismisses.
            if (agreeCallBackListener != null) {
                agreeCallBackListener.agree();
            }
            cancelDialog();
        }
    };

    public interface AgreeCallBackListener {
        void agree();
    }

    /**
     * Holds its own activity so that onClick can start ZwCommonWebActivity, passing the page
     * address in the url extra and a title in title_text.
     */
    static class ServiceClickable extends ClickableSpan {

        private Activity activity;//用于启动网页页面

        public ServiceClickable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(activity, ZwCommonWebActivity.class);
            intent.putExtra("url", "https://cdn.sdk-vendor.example/privacy/agreement.html");
            intent.putExtra("title_text", "服务协议");

            activity.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Because super is not called, the default link styling is skipped: only the text
            // colour changes and no underline is drawn.
            ds.setColor(Color.parseColor("#FE912A"));
        }
    }

    /**
     * Same as ServiceClickable except for the page it opens, and it passes no title_text extra.
     */
    static class PrivacyClickable extends ClickableSpan {

        private Activity activity;//用于启动网页页面

        public PrivacyClickable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(activity, ZwCommonWebActivity.class);
            intent.putExtra("url", "https://cdn.sdk-vendor.example/privacy/index.html");

            activity.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#FE912A"));
        }
    }
}
