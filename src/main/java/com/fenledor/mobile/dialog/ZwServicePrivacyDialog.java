/*
 * Shows the first consent dialog, asking the user to accept the service agreement and privacy
 * policy. Two clickable spans in the body open those pages in ZwCommonWebActivity. showDialog
 * stores the activity and listeners in static fields that the button listeners read later. Agree
 * only runs the callback and leaves this dialog open. Do-not-use cancels this dialog and opens
 * ZwNoAgreeServicePrivacyDialog with isGameExit true, forwarding that dialog's agree to this
 * class's callback.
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
import com.fenledor.mobile.utils.ZwUtils;

/**
 * The static fields are shared by the listeners below and by the agree callback built for the
 * decline dialog, which reads agreeCallBackListener at click time.
 */
public class ZwServicePrivacyDialog {
    private static Activity activity;
    private static AgreeCallBackListener agreeCallBackListener;

    private static ZwInitListener initListener;
    private static RotateAnimation rotateAnimation;
    private static Dialog mDialog;
    private Dialog mCustomLoadingDialog;

    /*
     * 创建dialog
     */
    public static Dialog showDialog(Activity activity, AgreeCallBackListener agreeCallBackListener, ZwInitListener initListener) {
        // These must be set before any button can be clicked, because the listeners read only
        // these static fields.
        ZwServicePrivacyDialog.activity = activity;
        ZwServicePrivacyDialog.agreeCallBackListener = agreeCallBackListener;
        ZwServicePrivacyDialog.initListener = initListener;

        // Built the same way as the decline dialog, but with its own layout, title and body
        // string.
        View dialogView = LayoutInflater.from(activity).inflate(ZwUtils.addRInfo("layout", "fenledor_dialog_privacy_service"), null);

        ImageView ivBack = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_iv_back"));

        TextView tvTitle = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_login_title"));
        TextView tvChange = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_change"));

        Button doNotUseButton = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_do_not_use"));
        Button agreeButton = dialogView.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_agree"));

        ivBack.setVisibility(View.GONE);
        tvTitle.setText(ZwUtils.addRInfo("string", "fenledor_service_privacy_title"));
        String text = activity.getResources().getString(ZwUtils.addRInfo("string", "fenledor_service_privacy"));
        SpannableString spannable = new SpannableString(text);
        // Offsets 27..33 and 34..40 (end exclusive, six characters each, one apart) index into
        // fenledor_service_privacy. The text must be at least 40 UTF-16 units or setSpan throws,
        // and any edit to the string must move these numbers.
        spannable.setSpan(new ServiceClickable(activity), 27, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//服务协议链接
        spannable.setSpan(new PrivacyClickable(activity), 34, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//隐私政策链接
        tvChange.setText(spannable);
        tvChange.setMovementMethod(LinkMovementMethod.getInstance());
        tvChange.setHighlightColor(Color.TRANSPARENT);

        // Listeners are static singletons, so every dialog shown by this class shares the same two
        // instances.
        agreeButton.setOnClickListener(agreeListener);
        doNotUseButton.setOnClickListener(doNotUseListener);

        // 使用自定义样式对话框
        mDialog = new Dialog(activity, ZwUtils.addRInfo("style", "fenledor_CustomDialog"));
        // Back key and outside touches cannot dismiss the dialog. Only cancelDialog closes it.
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
        // A repeated call does nothing once mDialog has been cleared.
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
            // This dialog is cancelled before the decline dialog appears, so only one is on
            // screen. Passing true makes the decline dialog's do-not-use button finish the
            // activity.
            cancelDialog();
            ZwNoAgreeServicePrivacyDialog.showDialog(activity, true, new ZwNoAgreeServicePrivacyDialog.AgreeCallBackListener() {

                @Override
                public void agree() {
                    // Reads this class's static field when clicked, so a later showDialog here
                    // changes which callback runs. The decline dialog then cancels itself.
                    if (agreeCallBackListener != null) {
                        agreeCallBackListener.agree();
                    }
                }
            }, initListener);
        }
    };

    private static View.OnClickListener agreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Agreeing does not cancel this dialog. It stays open until some caller invokes
            // cancelDialog.
            if (agreeCallBackListener != null) {
                agreeCallBackListener.agree();
            }
        }

    };

    public interface AgreeCallBackListener {
        void agree();
    }

    /**
     * These spans match the ones in ZwNoAgreeServicePrivacyDialog in page, extras and colour. The
     * two dialogs link to the same pages only while both copies stay alike.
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
            ds.setColor(Color.parseColor("#FE912A"));
        }
    }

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

        /**
         * Skipping super leaves the link without an underline or the default link colour, so only
         * this colour applies.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#FE912A"));
        }
    }

}
