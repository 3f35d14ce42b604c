/*
 * Keeps one process-wide USB link to a receipt printer through the binder of the bound
 * PosprinterService, with all state in static fields shared by every caller. init binds the
 * service and registers a receiver for the USB permission broadcast. connectUsb picks a device,
 * preferring the one stored in SharedPreferences, and asks for permission when needed;
 * doConnectUsb then opens the port and, on success, stores that device as the saved printer. Text,
 * cut, drawer and hex calls all go through writeBytes, which reconnects to the saved printer first
 * when no port is open. Every outcome is reported to a ResultCallback as a success flag and a
 * message.
 */
package com.calrirex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class XPrinterHelper {
    private static final String TAG = "MCM-XPrinter";
    private static final String ACTION_USB_PERMISSION = "com.calrirex.app.USB_PERMISSION";
    private static final String PREFS = "mcm_xprinter";
    private static final String KEY_PATH = "saved_path";
    private static final String KEY_VID = "saved_vid";
    private static final String KEY_PID = "saved_pid";
    private static final String KEY_NAME = "saved_name";
    private static final int[] LIKELY_PRINTER_VIDS = {};

    /**
     * Set only when the service connects and cleared when it disconnects; while it is null, sends
     * fail and connectUsb goes back through init.
     */
    private static IMyBinder binder;
    private static boolean serviceBound;
    /**
     * True only after connectUsbPort reports success. Failure, disconnect and loss of the service
     * clear it, and isConnected also requires a non-null binder.
     */
    private static boolean connected;
    private static String connectedPath = "";
    /**
     * The last activity passed to init or connectUsb. writeBytes, auto-restore and the permission
     * receiver read it because they are not given an activity of their own.
     */
    private static Activity hostActivity;
    /**
     * Holds the caller's callback while the USB permission dialog is open. Only one is kept, so a
     * later request that also needs permission overwrites an earlier one.
     */
    private static XPrinterFacade.ResultCallback pendingConnectCb;
    private static String pendingConnectPath;
    private static BroadcastReceiver usbReceiver;
    /**
     * Limits maybeAutoRestore to one attempt. It is set when an attempt starts or a connect
     * succeeds, and reset by clearSavedPrinter.
     */
    private static boolean autoRestoreAttempted;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (IMyBinder) service;
            serviceBound = true;
            Log.i(TAG, "PosprinterService connected");
            // The binder can arrive before init's delayed check runs, so the saved printer is
            // restored from here as well.
            maybeAutoRestore();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            serviceBound = false;
            // Losing the service also loses the open port, so the connection flags are reset
            // together with the binder.
            connected = false;
            connectedPath = "";
            Log.i(TAG, "PosprinterService disconnected");
        }
    };

    private XPrinterHelper() {}

    public static void init(Activity activity, XPrinterFacade.ResultCallback cb) {
        if (activity == null) {
            if (cb != null) cb.onResult(false, "Activity 为空");
            return;
        }
        hostActivity = activity;
        // The receiver is registered first so that a permission grant can always reach
        // doConnectUsb.
        ensureUsbReceiver(activity);
        // Once the service is bound, init only retries auto-restore and reports success at once.
        if (serviceBound && binder != null) {
            maybeAutoRestore();
            if (cb != null) cb.onResult(true, "");
            return;
        }
        try {
            Intent intent = new Intent(activity, PosprinterService.class);
            // Binding uses the application context so it outlives this activity; BIND_AUTO_CREATE
            // starts the service if it is not running.
            boolean ok = activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!ok) {
                if (cb != null) cb.onResult(false, "");
                return;
            }
            // bindService returns before the binder arrives, so readiness is checked once, 400 ms
            // later, on the main thread. If the service connects after that check, the caller has
            // already been told it failed, although onServiceConnected still starts auto-restore.
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (serviceBound && binder != null) {
                        maybeAutoRestore();
                        if (cb != null) cb.onResult(true, "");
                    } else {
                        if (cb != null) cb.onResult(false, "打印服务尚未就绪，请稍后重试");
                    }
                }
            }, 400L);
        } catch (Exception e) {
            if (cb != null) cb.onResult(false, e.getMessage());
        }
    }

    public static String listUsbPrintersJson(Context context) {
        JSONArray arr = new JSONArray();
        if (context == null) return arr.toString();
        try {
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usb == null) return arr.toString();
            Map<String, UsbDevice> list = usb.getDeviceList();
            if (list == null) return arr.toString();

            // Resolved once before the loop; it is an attached device, or null when nothing is
            // saved or the saved printer is unplugged.
            UsbDevice saved = findSavedDevice(context);
            String savedPath = saved != null ? saved.getDeviceName() : null;
            JSONObject savedObj = null;
            List<JSONObject> likely = new ArrayList<JSONObject>();
            List<JSONObject> others = new ArrayList<JSONObject>();

            for (Map.Entry<String, UsbDevice> e : list.entrySet()) {
                UsbDevice dev = e.getValue();
                if (dev == null) continue;
                JSONObject obj = deviceToJson(dev, usb);
                // A device counts as saved if its path matches or its vendor and product IDs match
                // the saved device. Two identical printers are therefore both flagged isSaved.
                boolean isSaved = savedPath != null && savedPath.equals(dev.getDeviceName());
                if (saved != null
                        && dev.getVendorId() == saved.getVendorId()
                        && dev.getProductId() == saved.getProductId()) {
                    isSaved = true;
                }
                obj.put("isSaved", isSaved);
                // Only the first saved match moves to the front. A second identical printer keeps
                // isSaved true but is sorted with the likely or other devices.
                if (isSaved && savedObj == null) {
                    savedObj = obj;
                } else if (obj.optBoolean("likelyPrinter", false)) {
                    likely.add(obj);
                } else {
                    others.add(obj);
                }
            }

            // The result is ordered as the saved device, then likely printers, then the rest.
            // Because the array is filled only after the loop, an exception inside the loop
            // returns an empty array.
            if (savedObj != null) {
                arr.put(savedObj);
            }
            for (JSONObject o : likely) {
                arr.put(o);
            }
            for (JSONObject o : others) {
                arr.put(o);
            }
        } catch (Exception e) {
            Log.w(TAG, "listUsbPrinters: " + e.getMessage());
        }
        return arr.toString();
    }

    public static String getSavedPrinterJson(Context context) {
        JSONObject obj = new JSONObject();
        try {
            SharedPreferences sp = prefs(context);
            // The vendor ID key marks that a printer is saved; without it the result is an empty
            // object.
            if (sp == null || !sp.contains(KEY_VID)) {
                return "{}";
            }
            obj.put("path", sp.getString(KEY_PATH, ""));
            obj.put("vendorId", sp.getInt(KEY_VID, 0));
            obj.put("productId", sp.getInt(KEY_PID, 0));
            obj.put("name", sp.getString(KEY_NAME, ""));
            // Reports whether any port is open, not whether this saved device is the one
            // connected.
            obj.put("connected", isConnected());
        } catch (Exception e) {
            return "{}";
        }
        return obj.toString();
    }

    public static void clearSavedPrinter(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            // Removes every key in this preferences file; the open port is left as it is.
            sp.edit().clear().apply();
        }
        autoRestoreAttempted = false;
    }

    public static void connectUsb(final Activity activity, final String devicePath, final XPrinterFacade.ResultCallback cb) {
        if (activity == null) {
            if (cb != null) cb.onResult(false, "Activity 为空");
            return;
        }
        hostActivity = activity;
        ensureUsbReceiver(activity);
        // When the service is not ready, init runs first and this method is called again only
        // after init succeeds. An init failure passes its message straight to the caller.
        if (binder == null || !serviceBound) {
            init(activity, new XPrinterFacade.ResultCallback() {
                @Override
                public void onResult(boolean ok, String msg) {
                    if (!ok) {
                        if (cb != null) cb.onResult(false, msg);
                        return;
                    }
                    connectUsb(activity, devicePath, cb);
                }
            });
            return;
        }

        UsbDevice dev = null;
        SharedPreferences sp = prefs(activity);
        boolean hasSaved = sp != null && sp.contains(KEY_VID);
        if (hasSaved) {
            // 已保存默认打印机且已接入时以保存的为准，忽略调用方传入的 path
            dev = findSavedDevice(activity);
            if (dev != null) {
                Log.i(TAG, "connectUsb: use saved default printer, ignore path=" + devicePath);
            }
        }
        // The caller's path is used only when nothing is saved or the saved printer is not
        // attached. To switch printers while the saved one is plugged in, the saved entry must be
        // cleared first.
        if (dev == null) {
            if (devicePath == null || devicePath.trim().isEmpty()) {
                if (cb != null) {
                    cb.onResult(false, "");
                }
                return;
            }
            // The path must equal the device name exactly.
            dev = findDevice(activity, devicePath);
        }
        if (dev == null) {
            if (cb != null) cb.onResult(false, "" + devicePath);
            return;
        }
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb == null) {
            if (cb != null) cb.onResult(false, "");
            return;
        }
        // Without permission the callback is parked and a system dialog is shown. The answer comes
        // back through the receiver from ensureUsbReceiver, which continues with doConnectUsb.
        if (!usb.hasPermission(dev)) {
            pendingConnectCb = cb;
            pendingConnectPath = dev.getDeviceName();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the flag must be given explicitly. It is mutable because
                // the system adds the device and grant extras to this intent.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()), flags);
            usb.requestPermission(dev, pi);
            return;
        }
        doConnectUsb(activity, dev, cb);
    }

    /** 用已保存默认打印机直接连接 */
    public static void reconnectSaved(Activity activity, XPrinterFacade.ResultCallback cb) {
        // Needs an activity, a saved entry and that printer attached, then hands off to
        // connectUsb. connectUsb resolves the saved device again by itself, so the path passed
        // here is only its fallback.
        if (activity == null) {
            if (cb != null) cb.onResult(false, "Activity 为空");
            return;
        }
        SharedPreferences sp = prefs(activity);
        if (sp == null || !sp.contains(KEY_VID)) {
            if (cb != null) {
                cb.onResult(false, "");
            }
            return;
        }
        UsbDevice dev = findSavedDevice(activity);
        if (dev == null) {
            if (cb != null) {
                cb.onResult(false, "已保存的打印机未接入，请检查 USB");
            }
            return;
        }
        final String path = dev.getDeviceName();
        connectUsb(activity, path == null ? "" : path, cb);
    }

    private static void doConnectUsb(final Activity activity, final UsbDevice dev, final XPrinterFacade.ResultCallback cb) {
        if (binder == null) {
            if (cb != null) cb.onResult(false, "");
            return;
        }
        final String path = dev.getDeviceName();
        try {
            binder.connectUsbPort(activity.getApplicationContext(), path, new UiExecute() {
                @Override
                public void onsucess() {
                    connected = true;
                    connectedPath = path == null ? "" : path;
                    // Saving on every success makes the last printer that connected the default
                    // for later connects and auto-restore.
                    savePrinter(activity, dev);
                    // Marking restore as done stops a later service reconnect from reopening a
                    // port that is already open.
                    autoRestoreAttempted = true;
                    if (cb != null) cb.onResult(true, "");
                }

                @Override
                public void onfailed() {
                    connected = false;
                    connectedPath = "";
                    if (cb != null) cb.onResult(false, "");
                }
            });
        } catch (Throwable t) {
            if (cb != null) cb.onResult(false, t.getMessage());
        }
    }

    public static void disconnect(final XPrinterFacade.ResultCallback cb) {
        // With no binder there is no port to close, so the flags are cleared and success is
        // reported.
        if (binder == null) {
            connected = false;
            connectedPath = "";
            if (cb != null) cb.onResult(true, "");
            return;
        }
        UiExecute ui = new UiExecute() {
            @Override
            public void onsucess() {
                connected = false;
                connectedPath = "";
                if (cb != null) cb.onResult(true, "");
            }

            @Override
            public void onfailed() {
                // The state is cleared on failure as well, so isConnected is false after any
                // disconnect attempt.
                connected = false;
                connectedPath = "";
                if (cb != null) cb.onResult(false, "");
            }
        };
        try {
            binder.disconnectCurrentPort(ui);
        } catch (Throwable t) {
            connected = false;
            connectedPath = "";
            if (cb != null) cb.onResult(false, t.getMessage());
        }
    }

    public static boolean isConnected() {
        return connected && binder != null;
    }

    public static void writeHex(String hex, XPrinterFacade.ResultCallback cb) {
        // hexToBytes returns null for malformed input; both null and an empty result are rejected
        // without sending anything.
        byte[] data = hexToBytes(hex);
        if (data == null || data.length == 0) {
            if (cb != null) cb.onResult(false, "");
            return;
        }
        writeBytes(data, cb);
    }

    public static void printText(String text, String charset, XPrinterFacade.ResultCallback cb) {
        if (text == null) text = "";
        String cs = (charset == null || charset.trim().isEmpty()) ? "" : charset.trim();
        byte[] body;
        try {
            Charset c = Charset.forName(cs);
            body = text.getBytes(c);
        } catch (Exception e) {
            try {
                body = text.getBytes(Charset.forName(""));
            } catch (Exception e2) {
                body = text.getBytes();
            }
        }
        // ESC @ resets the printer's modes before the text, including any left by an earlier
        // writeHex. The trailing LF ends the line so it prints.
        byte[] init = new byte[] { 0x1B, 0x40 /* ESC @ */ };
        byte[] lf = new byte[] { 0x0A };
        writeBytes(concat(init, body, lf), cb);
    }

    public static void cutPaper(XPrinterFacade.ResultCallback cb) {
        byte[] data = new byte[] { 0x1D, 0x56, 0x01 /* GS V 1 */ };
        writeBytes(data, cb);
    }

    public static void openCashDrawer(XPrinterFacade.ResultCallback cb) {
        byte[] data = new byte[] { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA /* ESC p 0 */ };
        writeBytes(data, cb);
    }

    private static void writeBytes(final byte[] data, final XPrinterFacade.ResultCallback cb) {
        // When no port is open, one reconnect to the saved printer is tried before sending. It
        // needs a host activity and a saved entry, and it may wait on a permission dialog.
        if (!isConnected()) {
            Activity activity = hostActivity;
            if (activity == null) {
                if (cb != null) cb.onResult(false, "");
                return;
            }
            SharedPreferences sp = prefs(activity);
            if (sp == null || !sp.contains(KEY_VID)) {
                if (cb != null) cb.onResult(false, "");
                return;
            }
            reconnectSaved(activity, new XPrinterFacade.ResultCallback() {
                @Override
                public void onResult(boolean ok, String message) {
                    if (!ok) {
                        if (cb != null) {
                            // The default message is used only when the reconnect reports null; an
                            // empty message is passed through as it is.
                            cb.onResult(false, message != null ? message : "自动重连失败，请到调试页重新保存打印机");
                        }
                        return;
                    }
                    doWriteBytes(data, cb);
                }
            });
            return;
        }
        doWriteBytes(data, cb);
    }

    private static void doWriteBytes(final byte[] data, final XPrinterFacade.ResultCallback cb) {
        // Checked again because a reconnect callback or a disconnect may have changed the state
        // since writeBytes ran.
        if (binder == null || !connected) {
            if (cb != null) cb.onResult(false, "");
            return;
        }
        UiExecute ui = new UiExecute() {
            @Override
            public void onsucess() {
                if (cb != null) cb.onResult(true, "");
            }

            @Override
            public void onfailed() {
                if (cb != null) cb.onResult(false, "发送打印数据失败");
            }
        };
        // Sends the whole buffer as a single chunk, so the data is not split here.
        ProcessData pd = new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(data);
                return list;
            }
        };
        try {
            // If this call throws, the same data and callbacks are tried once through write. If
            // both throw, the first exception's message is reported.
            binder.writeDataByYouself(ui, pd);
        } catch (Throwable t) {
            try {
                binder.write(data, ui);
            } catch (Throwable t2) {
                if (cb != null) cb.onResult(false, t.getMessage());
            }
        }
    }

    private static void maybeAutoRestore() {
        // Auto-restore is silent: it runs once, needs an open service, a host activity, a saved
        // printer that is attached and permission already granted, so no dialog is ever shown.
        if (autoRestoreAttempted || isConnected() || hostActivity == null || binder == null) {
            return;
        }
        Activity activity = hostActivity;
        SharedPreferences sp = prefs(activity);
        if (sp == null || !sp.contains(KEY_VID)) {
            return;
        }
        UsbDevice dev = findSavedDevice(activity);
        if (dev == null) {
            return;
        }
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb == null || !usb.hasPermission(dev)) {
            return;
        }
        // Set before connecting so that onServiceConnected and init cannot both start a connect.
        // The result is only logged.
        autoRestoreAttempted = true;
        String path = dev.getDeviceName();
        connectUsb(activity, path == null ? "" : path, new XPrinterFacade.ResultCallback() {
            @Override
            public void onResult(boolean ok, String message) {
                Log.i(TAG, "autoRestore: " + ok + " " + message);
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        if (context == null) return null;
        // Uses the application context and a private file, so every activity shares the same saved
        // printer.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void savePrinter(Context context, UsbDevice dev) {
        if (context == null || dev == null) return;
        SharedPreferences sp = prefs(context);
        if (sp == null) return;
        String name = dev.getProductName();
        if (name == null || name.trim().isEmpty()) {
            // With no product name, the vendor and product IDs are used in hex; vendor 1155 and
            // product 22304 give "USB-483:5720".
            name = "USB-" + Integer.toHexString(dev.getVendorId()) + ":" + Integer.toHexString(dev.getProductId());
        }
        String path = dev.getDeviceName();
        sp.edit()
                .putString(KEY_PATH, path == null ? "" : path)
                .putInt(KEY_VID, dev.getVendorId())
                .putInt(KEY_PID, dev.getProductId())
                .putString(KEY_NAME, name)
                .apply();
    }

    private static boolean isLikelyPrinter(UsbDevice dev) {
        if (dev == null) return false;
        int vid = dev.getVendorId();
        // A vendor ID in the list settles it at once; otherwise only the lowercased product name
        // decides. A device with no product name counts only through a listed vendor ID.
        for (int known : LIKELY_PRINTER_VIDS) {
            if (vid == known) return true;
        }
        String pName = dev.getProductName();
        if (pName != null) {
            String lower = pName.toLowerCase();
            return lower.contains("print") || lower.contains("pos") || lower.contains("xprinter")
                    || lower.contains("") || lower.contains("");
        }
        return false;
    }

    /**
     * Produces the path, display name, IDs, current permission and likely-printer flag. Names use
     * the same hex fallback as savePrinter.
     */
    private static JSONObject deviceToJson(UsbDevice dev, UsbManager usb) throws Exception {
        JSONObject obj = new JSONObject();
        String path = dev.getDeviceName();
        obj.put("path", path == null ? "" : path);
        String pName = dev.getProductName();
        if (pName == null || pName.trim().isEmpty()) {
            pName = "USB-" + Integer.toHexString(dev.getVendorId())
                    + ":" + Integer.toHexString(dev.getProductId());
        }
        boolean likely = isLikelyPrinter(dev);
        obj.put("name", pName);
        obj.put("vendorId", dev.getVendorId());
        obj.put("productId", dev.getProductId());
        obj.put("hasPermission", usb != null && usb.hasPermission(dev));
        obj.put("likelyPrinter", likely);
        return obj;
    }

    private static UsbDevice findSavedDevice(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp == null || !sp.contains(KEY_VID)) {
            return null;
        }
        // Both IDs are written together in savePrinter, so the defaults matter only if the file
        // was changed another way.
        int vid = sp.getInt(KEY_VID, -1);
        int pid = sp.getInt(KEY_PID, -1);
        String savedPath = sp.getString(KEY_PATH, "");
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) return null;
        Map<String, UsbDevice> list = usb.getDeviceList();
        if (list == null || list.isEmpty()) {
            return null;
        }
        UsbDevice vidPidMatch = null;
        // An exact path plus ID match returns at once; otherwise the last device with matching IDs
        // seen in the iteration is kept. For example, with two identical printers and a saved path
        // that no longer exists, one of them is still returned.
        for (UsbDevice dev : list.values()) {
            if (dev == null) continue;
            if (dev.getVendorId() == vid && dev.getProductId() == pid) {
                if (savedPath != null && savedPath.equals(dev.getDeviceName())) {
                    return dev;
                }
                vidPidMatch = dev;
            }
        }
        if (vidPidMatch != null) {
            return vidPidMatch;
        }
        // The final fallback finds a device still at the saved path whose IDs differ from the
        // saved ones.
        if (savedPath != null && !savedPath.isEmpty()) {
            return findDevice(context, savedPath);
        }
        return null;
    }

    private static UsbDevice findDevice(Context context, String devicePath) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) return null;
        Map<String, UsbDevice> list = usb.getDeviceList();
        if (list == null || list.isEmpty()) return null;
        // A blank path matches nothing rather than the first device.
        if (devicePath == null || devicePath.trim().isEmpty()) {
            return null;
        }
        for (UsbDevice dev : list.values()) {
            if (dev != null && devicePath.equals(dev.getDeviceName())) {
                return dev;
            }
        }
        return null;
    }

    private static void ensureUsbReceiver(final Activity activity) {
        // Registered only once per process, on the application context, so later activities reuse
        // the same receiver.
        if (usbReceiver != null) return;
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    return;
                }
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean ok = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // The parked callback is taken and cleared before the result is checked, so it
                // fires at most once, whether permission is granted or refused.
                XPrinterFacade.ResultCallback cb = pendingConnectCb;
                pendingConnectCb = null;
                pendingConnectPath = null;
                if (!ok || dev == null) {
                    if (cb != null) cb.onResult(false, "用户拒绝 USB 权限");
                    return;
                }
                Activity a = hostActivity;
                if (a == null) {
                    if (cb != null) cb.onResult(false, "");
                    return;
                }
                // Connects the device named in the broadcast directly, without resolving the saved
                // printer again.
                doConnectUsb(a, dev, cb);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a dynamically registered receiver must declare its export state; not
            // exported keeps it to this app and the system.
            activity.getApplicationContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.getApplicationContext().registerReceiver(usbReceiver, filter);
        }
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        String s = hex.replaceAll("", "").replace("", "").replace("", "");
        // Each byte needs two hex digits, so an odd length is rejected whole.
        if (s.length() % 2 != 0) return null;
        int len = s.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            try {
                // Each pair is parsed base 16, so "1B40" becomes 0x1B, 0x40. Any pair that fails
                // to parse returns null rather than partial data.
                out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            } catch (Exception e) {
                return null;
            }
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        // The total length is summed first so the output is allocated once; null parts are skipped
        // in both passes.
        int n = 0;
        for (byte[] p : parts) {
            if (p != null) n += p.length;
        }
        byte[] out = new byte[n];
        int pos = 0;
        for (byte[] p : parts) {
            if (p == null) continue;
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }
}
