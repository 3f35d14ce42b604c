/*
 * Shared steps of the tests: starts MainActivity as SplashActivity hands it on, makes the page's
 * calls on the MCMNative object the WebView was given, and reads what MainActivity sends back.
 */
package com.calrirex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * start sets controller, main and web afresh, so each later start replaces what the helpers below
 * act on.
 */
abstract class AppHarness {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;
    WebView web;

    MainActivity start(Intent intent) {
        // setup runs the whole create, start and resume sequence before returning.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // web is null when MainActivity builds no WebView, as on its offline screen.
        web = find(main.getWindow().getDecorView(), WebView.class::isInstance);
        idle();
        return main;
    }

    /** A start after privacy consent was given on an earlier one. */
    MainActivity startAgreed() {
        // Stored before the launch so MainActivity shows no consent dialog and loads at once.
        McmApplication.setPrivacyAgreed(app, true);
        return start(new Intent(app, MainActivity.class));
    }

    /** Calls window.MCMNative.name(args) as the page's script would. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("MCMNative");
        // Matches by name and argument count only, taking the first such method getMethods lists.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Runs work the call posted to the main looper before its result is returned.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    String js() {
        idle();
        // Only the last evaluated script is kept, so a later evaluation hides earlier ones.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Waits up to five seconds for work on another thread to reach the page. */
    String awaitJs(String part) throws InterruptedException {
        // 250 rounds of 20 ms gives the five seconds; each js() call idles the looper, so scripts
        // posted from another thread get run, and String.valueOf covers no script yet.
        for (int i = 0; i < 250 && !String.valueOf(js()).contains(part); i++) {
            Thread.sleep(20);
        }
        return js();
    }

    /**
     * Builds the exact script the app is expected to evaluate, with JSONObject.quote escaping id
     * and text as the app must.
     */
    static String result(String fn, String id, boolean ok, String text) {
        return "window.MCM && window.MCM." + fn + "(" + JSONObject.quote(id) + "," + ok + ","
                + JSONObject.quote(text) + ");";
    }

    static String onPush(String json) {
        return "window.MCM && window.MCM.__onPush(" + JSONObject.quote(json) + ");";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View decor() {
        return main.getWindow().getDecorView();
    }

    static TextView text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> wanted) {
        // Depth-first, the node before its children; the first match wins and null means none,
        // with the cast left to the caller's type.
        if (wanted.test(view)) return (T) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
