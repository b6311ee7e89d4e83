/*
 * Prints what a player sees at start. It launches MainActivity; if MainActivity started another
 * activity, the test builds it as the consent screen and prints the text of its visible views, and
 * otherwise it prints the address the game page loaded. Setting the consent property pre-saves
 * consent and grants both permissions, which decides the path.
 */
package com.fenledor.zwh5sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fenledor.mobile.activity.login.ZwSelectLoginActivity;
import com.fenledor.mobile.utils.ZwUtils;
import com.lyjxyxkxbbtf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host (README): MainActivity launched under Robolectric on the app's own
 * manifest and resources, printing what it shows. With -Dconsent=given the player has agreed
 * before and granted the permissions. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the property, preferences start empty, so init opens the consent screen.
        if ("given".equals(System.getProperty("consent"))) {
            ZwUtils.setSharePreferences(app, "isAgreeServiceAndPrivacy", true);
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // null means init started no activity, as happens when consent is saved and both
        // permissions are already held.
        if (next != null) {
            ZwSelectLoginActivity consent = Robolectric.buildActivity(ZwSelectLoginActivity.class, next).setup().get();
            // Idles so the fragment transaction is committed before the views are printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Shown: " + next.getComponent().getShortClassName());
            print(consent.getWindow().getDecorView());
        } else {
            WebView game = (WebView) ((ViewGroup) main.findViewById(R.id.cl_add_web)).getChildAt(0);
            System.out.println("Shown: the game page, loading " + shadowOf(game).getLastLoadedUrl());
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children, so the hidden
        // fragment's text is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing; Buttons, which are TextViews, print in brackets so they
        // stand out from plain text.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
        }
        if (view instanceof ViewGroup) {
            // Recurses depth-first in child order, so the printed lines follow the order of the
            // layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
