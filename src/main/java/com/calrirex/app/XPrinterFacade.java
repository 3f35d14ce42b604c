/*
 * Entry for the USB printer calls. isAvailable() tells whether the printer SDK's service class
 * loads, checked once; every other call forwards to XPrinterHelper when it does and otherwise
 * fails, so a build without the SDK never touches XPrinterHelper or the SDK's classes.
 */
package com.calrirex.app;

import android.app.Activity;
import android.content.Context;

/** 芯烨打印入口，未集成 SDK 时降级为失败。 */
public final class XPrinterFacade {

    /**
     * Loaded by name through Class.forName, so this class holds no compile-time reference to the
     * SDK.
     */
    private static final String SERVICE_CLASS = "net.posprinter.service.PosprinterService";
    private static final String NOT_ENABLED = "当前 App 未启用芯烨打印";
    /**
     * Null means not yet checked; the synchronized isAvailable fills it once and later calls reuse
     * it.
     */
    private static Boolean available;

    public interface ResultCallback {
        void onResult(boolean ok, String message);
    }

    private XPrinterFacade() {}

    public static synchronized boolean isAvailable() {
        if (available == null) {
            try {
                Class.forName(SERVICE_CLASS);
                available = true;
            } catch (Throwable e) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Returns true when the caller must stop; the callback, if given, gets false with NOT_ENABLED,
     * and a null callback is just skipped.
     */
    private static boolean unavailable(ResultCallback cb) {
        if (isAvailable()) return false;
        if (cb != null) cb.onResult(false, NOT_ENABLED);
        return true;
    }

    public static boolean isConnected() {
        // The short-circuit keeps XPrinterHelper unloaded when the SDK is absent.
        return isAvailable() && XPrinterHelper.isConnected();
    }

    public static void init(Activity activity, ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.init(activity, cb);
    }

    public static String listUsbPrintersJson(Context context) {
        // Empty JSON array or object stand for no printers or none saved, so callers parse the
        // same form either way.
        return isAvailable() ? XPrinterHelper.listUsbPrintersJson(context) : "[]";
    }

    public static void connectUsb(Activity activity, String devicePath, ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.connectUsb(activity, devicePath, cb);
    }

    public static String getSavedPrinterJson(Context context) {
        return isAvailable() ? XPrinterHelper.getSavedPrinterJson(context) : "{}";
    }

    public static void clearSavedPrinter(Context context) {
        // Nothing happens without the SDK, and no callback reports it.
        if (isAvailable()) XPrinterHelper.clearSavedPrinter(context);
    }

    public static void reconnectSaved(Activity activity, ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.reconnectSaved(activity, cb);
    }

    public static void disconnect(ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.disconnect(cb);
    }

    public static void writeHex(String hex, ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.writeHex(hex, cb);
    }

    public static void printText(String text, String charset, ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.printText(text, charset, cb);
    }

    public static void cutPaper(ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.cutPaper(cb);
    }

    public static void openCashDrawer(ResultCallback cb) {
        if (!unavailable(cb)) XPrinterHelper.openCashDrawer(cb);
    }
}
