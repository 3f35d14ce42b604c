/*
 * Thin wrappers for platform calls that need newer API levels: the permission check and request on
 * MainActivity, and ScannerActivity's back dispatcher. None of them check SDK_INT, so callers
 * must.
 */
package com.calrirex.app;

import android.window.OnBackInvokedDispatcher;

/**
 * 高版本 API 调用集中在此类，版本判断由调用方负责。
 */
final class ApiCompat {

    private ApiCompat() {}

    static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    static OnBackInvokedDispatcher getDispatcher(ScannerActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
