/*
 * Chooses one IPushBackend for the process and forwards every push call to it. The first get()
 * asks McmApplication for the provider and creates the matching vendor class by reflection through
 * its no-argument constructor. It falls back to NoOpPushBackend when no provider is set or loading
 * fails. The result is cached, so later provider changes have no effect.
 */
package com.calrirex.app;

import android.content.Context;
import android.util.Log;

/**
 * 按配置的推送厂商加载后端，类缺失时降级为 noop。
 */
public final class PushFacade {

    private static final String TAG = "MCM-Push";
    /**
     * Volatile, so the double-checked locking in get() publishes a fully built backend to other
     * threads.
     */
    private static volatile IPushBackend backend;

    private PushFacade() {
    }

    public static IPushBackend get() {
        if (backend == null) {
            synchronized (PushFacade.class) {
                if (backend == null) {
                    backend = create();
                }
            }
        }
        return backend;
    }

    private static IPushBackend create() {
        String provider = McmApplication.getPushProvider();
        if (McmApplication.PROVIDER_GETUI.equals(provider)) {
            IPushBackend impl = load("com.calrirex.app.GetuiPushBackend");
            if (impl != null) {
                return impl;
            }
        } else if (McmApplication.PROVIDER_JPUSH.equals(provider)) {
            IPushBackend impl = load("com.calrirex.app.JPushBackend");
            if (impl != null) {
                return impl;
            }
        }
        return new NoOpPushBackend();
    }

    /**
     * Catches Throwable so that a missing class, a linkage error or a constructor failure logs a
     * warning and yields null. A class that loads but is not an IPushBackend also yields null,
     * without a log entry.
     */
    private static IPushBackend load(String className) {
        try {
            Class<?> cls = Class.forName(className);
            Object obj = cls.getDeclaredConstructor().newInstance();
            if (obj instanceof IPushBackend) {
                return (IPushBackend) obj;
            }
        } catch (Throwable e) {
            Log.w(TAG, "push backend missing: " + className);
        }
        return null;
    }

    public static void preInit(Context context) {
        get().preInit(context);
    }

    public static String initialize(Context context) {
        return get().initialize(context);
    }

    public static String getClientId(Context context) {
        return get().getClientId(context);
    }

    public static void turnOn(Context context) {
        get().turnOn(context);
    }

    public static void turnOff(Context context) {
        get().turnOff(context);
    }

    public static boolean bindAlias(Context context, String alias) {
        return get().bindAlias(context, alias);
    }

    public static boolean unBindAlias(Context context, String alias) {
        return get().unBindAlias(context, alias);
    }
}
