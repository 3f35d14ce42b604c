/*
 * Robolectric tests of MainActivity's start-up path: the splash handoff, privacy consent, the
 * privacy page, the offline screen, main-frame load errors, new intents and back handling. Each
 * test starts the activity through AppHarness, drives the WebView client callbacks by hand through
 * the shadows, then checks the last loaded URL, dialogs and view visibility. Privacy consent
 * persists in the application preferences, which is why a second start in the same test skips the
 * dialog.
 */
package com.calrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHarness {

    @Test
    public void launcherHandsExtrasToMainWhoseSplashFadesOnceThePageHasLoaded() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("target_url", "https://shop.example/a");
        // setup runs onCreate, which starts MainActivity and finishes at once, so the splash view
        // is already built and the next intent recorded.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(find(splash.getWindow().getDecorView(), ProgressBar.class::isInstance));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        McmApplication.setPrivacyAgreed(app, true);
        start(next);
        // The target_url extra handed on by the splash is what the WebView loads.
        assertEquals("https://shop.example/a", shadowOf(web).getLastLoadedUrl());
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The splash overlay is taken as the second child of the content root, so this check
        // depends on that view order.
        View splashOverlay = root.getChildAt(1);
        assertEquals(View.VISIBLE, splashOverlay.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/a");
        // Advances the main looper clock a second so the delayed hiding of the overlay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splashOverlay.getVisibility());
        // After the page finishes, the script that installs window.MCM has been evaluated.
        assertTrue(js().contains("window.MCM.__installed=true"));
    }

    @Test
    public void privacyConsentGatesTheFirstLoadAndIsAskedOnce() {
        // A non-web target; after consent the default address loads instead, so such targets are
        // not followed.
        start(new Intent(app, MainActivity.class).putExtra("target_url", "ftp://not.web/"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing loads while the consent dialog is open.
        assertNull(shadowOf(web).getLastLoadedUrl());

        TextView message = find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText() instanceof Spanned);
        Spanned text = (Spanned) message.getText();
        // The first clickable span in the message is the policy link, and clicking it starts an
        // activity whose data is PRIVACY_URL.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(message);
        assertEquals(McmApplication.PRIVACY_URL, shadowOf(main).getNextStartedActivity().getDataString());

        text(dialog.getWindow().getDecorView(), "同意").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(McmApplication.isPrivacyAgreed(app));
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());

        int dialogs = ShadowDialog.getShownDialogs().size();
        start(new Intent(app, MainActivity.class));
        // No new dialog is counted on the second start because consent was stored by the first.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refusingPrivacyClosesTheApp() {
        start(new Intent(app, MainActivity.class));
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "不同意").performClick();
        assertTrue(main.isFinishing());
        // Refusal stores no consent, so the next start asks again.
        assertFalse(McmApplication.isPrivacyAgreed(app));
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void privacyPageOpensFromThePageAndTheEntryButtonAndCloses() throws Exception {
        startAgreed();
        assertEquals(McmApplication.PRIVACY_URL, call("getPrivacyUrl"));
        call("openPrivacyPolicy");
        TextView back = text(decor(), "返回");
        // The overlay is the back button's grandparent in the layout the app builds.
        View overlay = (View) back.getParent().getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        WebView policy = find(overlay, WebView.class::isInstance);
        assertEquals(McmApplication.PRIVACY_URL, shadowOf(policy).getLastLoadedUrl());
        back.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        View entry = find(decor(), v -> v instanceof TextView && v.hasOnClickListeners()
                && "隐私政策".contentEquals(((TextView) v).getText()));
        entry.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Back closes the policy overlay first and leaves the activity running.
        main.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void noNetworkShowsRetryWhichRecreatesOnceOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network means offline; the saved info is put back later to come online.
        shadowOf(cm).setActiveNetworkInfo(null);
        McmApplication.setPrivacyAgreed(app, true);
        start(new Intent(app, MainActivity.class));
        assertNull(web);
        TextView retry = text(decor(), "重新加载");
        assertNotNull(text(decor(), "网络连接失败"));
        retry.performClick();
        // Retrying while still offline keeps the same activity instance.
        assertEquals(main, controller.get());

        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        idle();
        // Once online, retry recreates the activity, so the controller now holds a new instance.
        assertNotSame(main, controller.get());
        View recreated = controller.get().getWindow().getDecorView();
        assertNull(text(recreated, "网络连接失败"));
        WebView page = find(recreated, WebView.class::isInstance);
        assertEquals("https://app.example/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void mainFrameLoadErrorShowsTheNoNetworkPage() {
        startAgreed();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A load error in a subframe leaves the page as it is; only the main-frame error below
        // switches to the offline screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), error);
        assertNull(text(decor(), "网络连接失败"));
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), error);
        assertNotNull(text(decor(), "网络连接失败"));
        text(decor(), "重新加载").performClick();
        idle();
        // Retry from the error screen destroys the old WebView.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy answers isForMainFrame and getUrl; every other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? (Object) mainFrame
                                : method.getName().equals("getUrl") ? Uri.parse("https://app.example/") : null);
    }

    @Test
    public void newIntentLoadsItsTargetAndBackWalksThePageHistoryBeforeLeaving() {
        startAgreed();
        // A new intent to the running activity loads its target in the same WebView.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("target_url", "https://app.example/next"));
        assertEquals("https://app.example/next", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        // While the page has history, back goes back once and the activity stays.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
