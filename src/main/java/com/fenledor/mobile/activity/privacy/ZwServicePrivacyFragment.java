/*
 * Shows the first service and privacy consent screen inside ZwSelectLoginActivity, with two linked
 * terms and agree and decline buttons. Agreeing follows the same version and permission check as
 * ZwNoServicePrivacyFragment, but this screen reads the permission result. If storage write is
 * granted, it saves the flag, starts the SDK and finishes. Otherwise it shows
 * ZwNoServicePrivacyFragment in "permissions" mode. Declining shows that same fragment in
 * "privacy" mode. The host must be a ZwSelectLoginActivity, because every path to the decline
 * screen casts getActivity() to it.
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
import com.fenledor.mobile.activity.login.ZwSelectLoginActivity;
import com.fenledor.mobile.platform.ZwPlatform;
import com.fenledor.mobile.utils.ZwUtils;

public class ZwServicePrivacyFragment extends Fragment {
    /**
     * Created by whichever refusal comes first and reused afterwards, so one instance serves both
     * the "privacy" and "permissions" modes.
     */
    private ZwNoServicePrivacyFragment noServicePrivacyFragment;
    /**
     * Matched against requestCode in onRequestPermissionsResult to pick out the result of the
     * request made by agreeListener.
     */
    private int mRequestCode = 100;
    /**
     * Index order matters: onRequestPermissionsResult reads grantResults[1] as
     * WRITE_EXTERNAL_STORAGE, so reordering this array changes which permission decides the
     * outcome.
     */
    private String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ZwUtils.addRInfo("layout", "fenledor_dialog_privacy_service"), container, false);
        // The root is clickable, so touches stop here instead of reaching views behind it in the
        // same activity.
        view.setClickable(true);
        ImageView iv_back = view.findViewById(ZwUtils.addRInfo("id", "fenledor_iv_back"));
        TextView tv_title = view.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_login_title"));
        TextView tv_change = view.findViewById(ZwUtils.addRInfo("id", "fenledor_tv_change"));
        Button bt_do_not_use = view.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_do_not_use"));
        Button bt_agree = view.findViewById(ZwUtils.addRInfo("id", "fenledor_bt_agree"));
        iv_back.setVisibility(View.GONE);
        tv_title.setText(ZwUtils.addRInfo("string", "fenledor_service_privacy_title"));

        String s = getActivity().getResources().getString(ZwUtils.addRInfo("string", "fenledor_service_privacy"));
        SpannableString spannableString = new SpannableString(s);
        // Offsets 27..33 and 34..40 are character positions in fenledor_service_privacy, end
        // exclusive. They must follow any change to that text.
        spannableString.setSpan(new ServiceClickable(getActivity()),27,33,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new PrivacyClickable(getActivity()),34,40,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_change.setText(spannableString);
        // Without LinkMovementMethod, taps on the spans would not reach their onClick.
        tv_change.setMovementMethod(LinkMovementMethod.getInstance());
        tv_change.setHighlightColor(Color.TRANSPARENT);

        bt_agree.setOnClickListener(agreeListener);
        bt_do_not_use.setOnClickListener(doNotUseListener);
        return view;
    }

    /**
     * 不同意
     */
    private View.OnClickListener doNotUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On the first decline, the fragment is created, given its mode and added through the
            // host, which is then told to hide the others with true. Later declines reuse the
            // instance and pass false.
            if (noServicePrivacyFragment == null) {
                noServicePrivacyFragment = new ZwNoServicePrivacyFragment();
                noServicePrivacyFragment.setWhereTo("privacy");
                ((ZwSelectLoginActivity)(getActivity())).addFragment(noServicePrivacyFragment);
                ((ZwSelectLoginActivity)(getActivity())).hideOthersFragment(noServicePrivacyFragment,true);
            } else {
                // The mode is set again because a permission denial may have switched the shared
                // instance to "permissions". The decline screen's buttons read it at click time.
                noServicePrivacyFragment.setWhereTo("privacy");
                ((ZwSelectLoginActivity)(getActivity())).hideOthersFragment(noServicePrivacyFragment,false);
            }
        }
    };
    /**
     * 同意
     */
    private View.OnClickListener agreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Below Android 6.0, agreement completes at once, with no permission prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The outcome is handled in onRequestPermissionsResult, which either finishes
                    // or shows the decline screen.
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
        if (mRequestCode == requestCode) {
            // grantResults follows the order of the permissions array, so index 1 is
            // WRITE_EXTERNAL_STORAGE, the permission that agree checks. An empty array, which
            // Android sends when the request is interrupted, counts as denial.
            if (grantResults.length >1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                ZwUtils.setSharePreferences(getActivity(), "isAgreeServiceAndPrivacy", true);
                ZwPlatform.getInstance().initGameSdk();
                getActivity().finish();
            } else {
                // Denied storage access leads to the decline screen in "permissions" mode.
                // Declining there still saves the flag and starts the SDK.
                if (noServicePrivacyFragment == null) {
                    noServicePrivacyFragment = new ZwNoServicePrivacyFragment();
                    noServicePrivacyFragment.setWhereTo("permissions");
                    ((ZwSelectLoginActivity)(getActivity())).addFragment(noServicePrivacyFragment);
                    ((ZwSelectLoginActivity)(getActivity())).hideOthersFragment(noServicePrivacyFragment,true);
                } else {
                    // The instance may have been opened by a terms refusal, so its mode is reset
                    // before it is shown again.
                    noServicePrivacyFragment.setWhereTo("permissions");
                    ((ZwSelectLoginActivity)(getActivity())).hideOthersFragment(noServicePrivacyFragment,false);
                }
            }
        }
    }

    /**
     * These spans send the same URLs and extras as the ones in ZwNoServicePrivacyFragment and draw
     * the same color, so a change to one pair usually needs the same change in the other.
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
            // super.updateDrawState is not called, so the link gets this color but no underline.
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
            // No title_text extra is sent for the privacy page, unlike the agreement link above.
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
