/*
 * Drives the first-launch consent flow end to end under Robolectric. MainActivity is built, the
 * consent screen it starts is built from the captured intent, buttons are clicked on whichever
 * fragment is visible, and permission requests are answered the way the system would answer them.
 * Each test then checks where the flow ended: the game page loaded in MainActivity's web
 * container, one or both activities finishing, or the saved consent flag. The helpers idle the
 * main looper after each step because fragment switches and dispatched results run as posted work.
 */
package com.fenledor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenledor.mobile.activity.ZwCommonWebActivity;
import com.fenledor.mobile.activity.login.ZwSelectLoginActivity;
import com.fenledor.mobile.dialog.ZwServicePrivacyDialog;
import com.fenledor.mobile.utils.ZwUtils;
import com.fenledor.zwh5sdk.MainActivity;
import com.lyjxyxkxbbtf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    /**
     * Robolectric gives each test a fresh application with empty preferences, so every test starts
     * from a first launch unless it saves flags itself.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String playUrl(MainActivity main) {
        // The game page is the first child of cl_add_web; when there is no child this returns
        // null, meaning the game has not started.
        WebView web = (WebView) ((ViewGroup) main.findViewById(R.id.cl_add_web)).getChildAt(0);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    private static ZwSelectLoginActivity openConsent(MainActivity main) {
        // Pops the intent MainActivity started from its init call; setup runs the consent activity
        // through create, start and resume, so its onCreate adds the privacy fragment.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ZwSelectLoginActivity.class, intent).setup().get();
    }

    /** The view of the fragment that the consent screen shows now. */
    private static View screen(ZwSelectLoginActivity login) {
        // Idles first so the fragment transaction committed by hideOthersFragment has run, then
        // returns the first visible fragment, the one the player sees.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idles so the work posted by the click, such as a fragment switch or a permission
        // request, is finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the last permission request made on the activity, granting or denying all of it, the
     * way the system hands the answer back, so that the activity may ask again.
     */
    private ShadowActivity.PermissionsRequest answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granted permissions are also recorded on the application so later checkSelfPermission
        // calls see them as held and checkPermissions does not ask again.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The hidden framework method is reached by reflection; it delivers the result through the
        // activity's own onRequestPermissionsResult, the route PermissionsUtils expects its
        // answers to take.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static String[] linkTexts(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Collects every clickable span in the text so the test can compare what each link reads
        // and click each one.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        String[] links = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            // Each link's text is the range its span covers, e.g. "《服务协议》".
            links[i] = text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString();
        }
        return links;
    }

    @Test
    public void firstRunAgreeAndGrantStartsTheGame() {
        // With nothing saved, init opens the consent screen instead of the game, so no page is
        // loaded yet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(playUrl(main));
        ZwSelectLoginActivity login = openConsent(main);
        View screen = screen(login);
        assertEquals("服务协议和隐私政策", text(screen, R.id.fenledor_tv_login_title));
        // Agreeing leads to a permission request made from the consent activity itself, which is
        // why the answer goes to login.
        click(screen, R.id.fenledor_bt_agree);
        answer(login, true);
        // Granting everything closes the consent screen and starts the game in MainActivity with
        // the play address.
        assertTrue(login.isFinishing());
        assertTrue(playUrl(main).startsWith("https://sdk.gameplatform.example/v3/app/play?"));
    }

    @Test
    public void decliningTwiceClosesConsentAndGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZwSelectLoginActivity login = openConsent(main);
        // The first refusal does not close anything; the consent screen switches to its apology
        // fragment.
        click(screen(login), R.id.fenledor_bt_do_not_use);
        View sorry = screen(login);
        assertEquals("如您不同意，很遗憾我们将无法为您提供服务。", text(sorry, R.id.fenledor_tv_sorry));
        // Refusing again on the apology fragment finishes both activities, and the game never
        // loads.
        click(sorry, R.id.fenledor_bt_do_not_use);
        assertTrue(login.isFinishing());
        assertTrue(main.isFinishing());
        assertNull(playUrl(main));
    }

    @Test
    public void deniedPermissionsStillStartTheGameEitherWay() {
        // Two passes in one test: false refuses on the apology screen, true agrees there and is
        // denied a second time; the game must start either way.
        for (boolean askAgain : new boolean[]{false, true}) {
            // Reset because the first pass saves consent as true, which would make the second
            // launch skip the consent screen.
            ZwUtils.setSharePreferences(app, "isAgreeServiceAndPrivacy", false);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ZwSelectLoginActivity login = openConsent(main);
            click(screen(login), R.id.fenledor_bt_agree);
            answer(login, false);
            View sorry = screen(login);
            // A permission denial shows the apology fragment with a text different from the one
            // for refused consent, under the same view id.
            assertEquals("如您不同意，可能会影响您相关游戏体验。", text(sorry, R.id.fenledor_tv_sorry));
            if (askAgain) {
                click(sorry, R.id.fenledor_bt_agree);
                answer(login, false);
            } else {
                click(sorry, R.id.fenledor_bt_do_not_use);
            }
            assertTrue(login.isFinishing());
            // Consent stays saved even though the permissions were refused.
            assertTrue(ZwUtils.getSharePreferences(app, "isAgreeServiceAndPrivacy"));
            assertNotNull(playUrl(main));
        }
    }

    @Test
    public void laterLaunchAsksForPermissionsUntilRefused() {
        // Consent is saved but no permission is granted, so init asks for permissions straight
        // from MainActivity.
        ZwUtils.setSharePreferences(app, "isAgreeServiceAndPrivacy", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = answer(main, false);
        // A denial makes forbidPermissions show ZwNoAgreeServicePrivacyDialog.
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        // Agreeing closes the dialog, and requestPermissions asks again, which assertNotSame
        // confirms by checking the request is a new object.
        refusal.findViewById(R.id.fenledor_bt_agree).performClick();
        assertFalse(refusal.isShowing());
        assertNotSame(first, answer(main, false));
        assertNull(playUrl(main));

        // Refusing on the second dialog still starts the game.
        ShadowDialog.getLatestDialog().findViewById(R.id.fenledor_bt_do_not_use).performClick();
        assertNotNull(playUrl(main));
        // A later launch makes no request and loads the game straight away, so init now takes its
        // branch for a saved permission choice.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertNotNull(playUrl(later));
    }

    @Test
    public void consentDialogCallsBackOrClosesTheGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final int[] agreed = {0};
        ZwServicePrivacyDialog.AgreeCallBackListener callback = new ZwServicePrivacyDialog.AgreeCallBackListener() {
            @Override
            public void agree() {
                agreed[0]++;
            }
        };
        // ZwServicePrivacyDialog used on its own with a null listener; the count records how often
        // the agree callback runs.
        Dialog dialog = ZwServicePrivacyDialog.showDialog(main, callback, null);
        dialog.findViewById(R.id.fenledor_bt_agree).performClick();
        assertEquals(1, agreed[0]);
        // Declining closes the consent dialog and opens a refusal dialog whose agree runs the same
        // callback, bringing the count to 2, without finishing the game.
        dialog.findViewById(R.id.fenledor_bt_do_not_use).performClick();
        assertFalse(dialog.isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        refusal.findViewById(R.id.fenledor_bt_agree).performClick();
        assertEquals(2, agreed[0]);
        assertFalse(refusal.isShowing());
        assertFalse(main.isFinishing());

        // Declining on both dialogs finishes MainActivity without running the callback, so the
        // count stays at 2.
        ZwServicePrivacyDialog.showDialog(main, callback, null).findViewById(R.id.fenledor_bt_do_not_use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fenledor_bt_do_not_use).performClick();
        assertTrue(main.isFinishing());
        assertEquals(2, agreed[0]);
    }

    @Test
    public void linksOpenTheWebPageScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZwSelectLoginActivity login = openConsent(main);
        // fenledor_tv_change carries both link spans, in the order the test expects.
        TextView links = screen(login).findViewById(R.id.fenledor_tv_change);
        assertEquals(Arrays.asList("《服务协议》", "《隐私政策》"), Arrays.asList(linkTexts(links)));

        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        // Clicking the first span starts ZwCommonWebActivity; building it from the captured intent
        // checks that the title and url extras reach the page.
        spans[0].onClick(links);
        ZwCommonWebActivity page = Robolectric.buildActivity(ZwCommonWebActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("服务协议", text(page.getWindow().getDecorView(), R.id.fenledor_tv_login_title));
        WebView web = page.findViewById(R.id.fenledor_wv_common);
        assertEquals("https://cdn.example/privacy/agreement.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.fenledor_iv_back).performClick();
        assertTrue(page.isFinishing());

        // For the second link only the url extra of the started intent is checked.
        spans[1].onClick(links);
        assertEquals("https://cdn.example/privacy/index.html", shadowOf(login).getNextStartedActivity().getStringExtra("url"));

        // The apology fragment shows the same two links.
        click(screen(login), R.id.fenledor_bt_do_not_use);
        TextView sorryLinks = screen(login).findViewById(R.id.fenledor_tv_change);
        assertEquals(Arrays.asList("《服务协议》", "《隐私政策》"), Arrays.asList(linkTexts(sorryLinks)));
    }
}
