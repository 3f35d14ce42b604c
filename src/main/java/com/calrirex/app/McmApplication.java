/*
 * Application entry that keeps a static reference to itself and holds third-party SDK start-up
 * until privacy consent, which is stored in shared preferences. onCreate and ensurePushPreInit
 * both check the push configuration and canInitSdks before running PushFacade.preInit and
 * TtsHelper.init. A static flag makes that pre-init happen at most once per process.
 */
package com.calrirex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class McmApplication extends Application {

    private static final String TAG = "MCM-Push";
    public static final String PREF_NAME = "app_prefs";
    public static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    private static McmApplication instance;
    private static volatile boolean pushPreInited;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before ensurePushPreInit runs, because that method reads instance and
        // returns early while it is null.
        instance = this;
        if (isPushConfigured() && canInitSdks(this)) {
            ensurePushPreInit();
        }
    }

    public static McmApplication get() {
        return instance;
    }

    // --- 隐私合规 ---
    public static final String PRIVACY_URL = "http://privacy.example/privacy.html";

    public static boolean isPrivacyConfigured() {
        return PRIVACY_URL != null && (PRIVACY_URL.startsWith("http://") || PRIVACY_URL.startsWith("https://"));
    }

    /** 内置隐私地址或自定义地址任一为 http(s) 即视为已配置 */
    public static boolean isPrivacyConfigured(String customUrl) {
        // The built-in URL wins; customUrl counts only when the constant is not an http(s) URL.
        if (isPrivacyConfigured()) {
            return true;
        }
        return customUrl != null && (customUrl.startsWith("http://") || customUrl.startsWith("https://"));
    }

    /**
     * Returns the built-in URL whenever it is valid. Otherwise it returns a non-null customUrl as
     * given, without a scheme check, and finally falls back to the built-in constant.
     */
    public static String getPrivacyUrl(String customUrl) {
        if (isPrivacyConfigured()) {
            return PRIVACY_URL;
        }
        if (customUrl != null) {
            return customUrl;
        }
        return PRIVACY_URL;
    }

    public static boolean isPrivacyAgreed(Context c) {
        if (c == null) {
            return false;
        }
        return prefs(c).getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public static void setPrivacyAgreed(Context c, boolean agreed) {
        if (c == null) {
            return;
        }
        prefs(c).edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /** 是否允许初始化 Push / TTS 等 SDK */
    public static boolean canInitSdks(Context c) {
        // With no privacy URL there is no consent step, so SDKs may start at once; otherwise the
        // stored agreement decides.
        if (!isPrivacyConfigured()) {
            return true;
        }
        return isPrivacyAgreed(c);
    }

    /** 用户同意隐私后预初始化推送（不绑定 alias） */
    public static void ensurePushPreInit() {
        if (!isPushConfigured() || pushPreInited) {
            return;
        }
        McmApplication app = instance;
        if (app == null) {
            return;
        }
        if (!canInitSdks(app)) {
            return;
        }
        // A preInit failure is only logged. TTS init still runs and the flag is still set, so
        // later calls do not retry.
        try {
            PushFacade.preInit(app);
            Log.i(TAG, "push preInit ok provider=" + getPushProvider());
        } catch (Throwable e) {
            Log.e(TAG, "push preInit failed", e);
        }
        TtsHelper.init(app);
        pushPreInited = true;
    }

    // --- 推送 ---
    public static final String GETUI_APPID = "";
    public static final String JPUSH_APPKEY = "";
    public static final String PROVIDER_GETUI = "getui";
    public static final String PROVIDER_JPUSH = "jpush";

    public static boolean isPushConfigured() {
        return isGetuiConfigured() || isJPushConfigured();
    }

    /**
     * Getui takes precedence when both are configured. An empty string means no provider, which
     * makes PushFacade pick the no-op backend.
     */
    public static String getPushProvider() {
        if (isGetuiConfigured()) {
            return PROVIDER_GETUI;
        }
        if (isJPushConfigured()) {
            return PROVIDER_JPUSH;
        }
        return "";
    }

    public static boolean isGetuiConfigured() {
        return false;
    }

    public static boolean isJPushConfigured() {
        return false;
    }
}
