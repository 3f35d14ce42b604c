/*
 * The app's start under Robolectric, which is Android's stand-in here: does the host's part only.
 * It launches the manifest's launcher activity, follows the intent it starts into MainActivity and
 * prints what the screen shows. It asserts nothing; run it with the README's start command.
 */
package com.calrirex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("starts: " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            TextView agree = print(dialog.getWindow().getDecorView(), "同意");
            agree.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("tapped 同意");
        }
        WebView web = AppHarness.find(main.getWindow().getDecorView(), WebView.class::isInstance);
        System.out.println("WebView loads: " + (web == null ? null : shadowOf(web).getLastLoadedUrl()));
    }

    /** Prints every text under view and returns the TextView whose text is wanted. */
    private static TextView print(View view, String wanted) {
        TextView found = null;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            System.out.println("  " + text);
            if (wanted.contentEquals(text)) found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = print(group.getChildAt(i), wanted);
                if (t != null) found = t;
            }
        }
        return found;
    }
}
