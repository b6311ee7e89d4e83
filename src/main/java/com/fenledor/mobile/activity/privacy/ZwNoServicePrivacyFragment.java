/*
 * Shows a follow-up screen once the user has refused either the service and privacy terms or the
 * permission request. It offers linked terms text and two buttons whose effect depends on whereTo.
 * The caller must set whereTo before the view is built, since onCreateView picks the apology text
 * from it and both click handlers branch on it. Agreeing saves isAgreeServiceAndPrivacy in shared
 * preferences, starts the game SDK through ZwPlatform and finishes the host activity. On Android
 * 6.0 and above it first asks for permissions when storage write access is missing. The two inner
 * ClickableSpan classes open ZwCommonWebActivity on the agreement and privacy pages.
 */
package com.fenledor.mobile.activity.privacy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenledor.mobile.activity.ZwCommonWebActivity;
import com.fenledor.mobile.base.ZwBaseInfo;
import com.fenledor.mobile.platform.ZwPlatform;
import com.fenledor.mobile.utils.ZwUtils;

public class ZwNoServicePrivacyFragment extends Fragment {
    /**
     * Matched against requestCode in onRequestPermissionsResult; results with any other code are
     * ignored there.
     */
    private int mRequestCode = 100;
    /**
     * Both are requested together. Only WRITE_EXTERNAL_STORAGE is checked before asking, so the
     * request is skipped once storage is granted, even if phone state is not.
     */
    private String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Either "privacy" or "permissions", set by ZwServicePrivacyFragment each time this screen is
     * added or shown again. Any other value leaves the buttons doing nothing.
     */
    private String whereTo;

    public String getWhereTo() {
        return whereTo;
    }

    public void setWhereTo(String whereTo) {
        this.whereTo = whereTo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ZwUtils.addRInfo("layout", "fenledor_dialog_not_privacy_service"), container, false);
        // A clickable root consumes touches, so taps here do not fall through to views behind this
        // fragment.
        view.setClickable(true);
        ImageView iv_back = view.findViewById(ZwUtils.addRInfo("id", "fenledor_iv_back"));
        TextView tv_title = view.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_login_title"));
        TextView tv_change = view.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_change"));
        TextView tv_sorry = view.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_sorry"));
        Button bt_do_not_use = view.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_do_not_use"));
        Button bt_agree = view.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_agree"));
        iv_back.setVisibility(View.GONE);
        tv_title.setText(ZwUtils.addRInfo("string", "fenledor_system_reminder"));

        String s = getActivity().getResources().getString(ZwUtils.addRInfo("string", "fenledor_read_carefully"));
        SpannableString spannableString = new SpannableString(s);
        // These are character offsets into fenledor_read_carefully: 6..12 and 13..19, end
        // exclusive. If that text changes in any locale they must be updated, or the links land on
        // the wrong words.
        spannableString.setSpan(new ServiceClickable(getActivity()), 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new PrivacyClickable(getActivity()), 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_change.setText(spannableString);
        // LinkMovementMethod is what sends taps on the spans to their onClick; without it the
        // links are drawn but inert.
        tv_change.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops a colored box from flashing over a link while it is
        // pressed.
        tv_change.setHighlightColor(Color.TRANSPARENT);

        bt_agree.setOnClickListener(agreeListener);
        bt_do_not_use.setOnClickListener(doNotUseListener);
        // If whereTo matches neither case, tv_sorry keeps whatever text the layout gives it.
        if (getWhereTo().equals("privacy")) {
            tv_sorry.setText("如您不同意，很遗憾我们将无法为您提供服务。");
        } else
        if (getWhereTo().equals("permissions")) {
            tv_sorry.setText("如您不同意，可能会影响您相关游戏体验。");
        }
        return view;
    }
    /**
     * 不同意
     */
    private View.OnClickListener doNotUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Refusing the terms finishes both this activity and the activity held in
            // ZwBaseInfo.gContext, without saving the flag or starting the SDK.
            if (getWhereTo().equals("privacy")) {
                getActivity().finish();
                ((Activity)ZwBaseInfo.gContext).finish();
            } else
            if (getWhereTo().equals("permissions")) {
                // Refusing permissions still counts as accepting the terms: the flag is saved and
                // the SDK starts, just without the permissions.
                ZwUtils.setSharePreferences(getActivity(), "isAgreeServiceAndPrivacy", true);
                ZwPlatform.getInstance().initGameSdk();
                getActivity().finish();
            }
        }
    };
    /**
     * 同意
     */
    private View.OnClickListener agreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Below Android 6.0, permissions are granted at install time, so agreement completes
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Agreement is completed in onRequestPermissionsResult, not here.
                    requestPermissions(permissions, mRequestCode);
                } else {
                    ZwUtils.setSharePreferences(getActivity(), "isAgreeServiceAndPrivacy", true);
                    ZwPlatform.getInstance().initGameSdk();
                    getActivity().finish();
                }
            } else {
                ZwUtils.setSharePreferences(getActivity(), "isAgreeServiceAndPrivacy", true);
                ZwPlatform.getInstance().initGameSdk();
                getActivity().finish();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("fenledor","onRequestPermissionsResult: ");
        // Every result for this request code completes agreement, granted or not. grantResults is
        // never read on this screen.
        if (mRequestCode == requestCode) {
            ZwUtils.setSharePreferences(getActivity(), "isAgreeServiceAndPrivacy", true);
            ZwPlatform.getInstance().initGameSdk();
            getActivity().finish();
        }
    }


    /**
     * Each span keeps the activity it was built with in onCreateView and starts the web page from
     * it.
     */
    class ServiceClickable extends ClickableSpan{
        private Activity activity;
        public ServiceClickable(Activity activity){
            this.activity = activity;
        }
        @Override
        public void onClick(View widget) {
            Intent mIntent = new Intent(activity,ZwCommonWebActivity.class);
            mIntent.putExtra("url", "https://cdn.example/privacy/agreement.html");
            mIntent.putExtra("title_text", "服务协议");
            activity.startActivity(mIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the color is set. Because super.updateDrawState is skipped, the link is not
            // underlined.
            ds.setColor(Color.parseColor("#FE912A"));
        }
    }
    class PrivacyClickable extends ClickableSpan{
        private Activity activity;
        public PrivacyClickable(Activity activity){
            this.activity = activity;
        }
        @Override
        public void onClick(View widget) {
            // Unlike ServiceClickable, no title_text extra is passed for the privacy page.
            Intent mIntent = new Intent(activity,ZwCommonWebActivity.class);
            mIntent.putExtra("url", "https://cdn.example/privacy/index.html");
            activity.startActivity(mIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#FE912A"));
        }
    }

}
