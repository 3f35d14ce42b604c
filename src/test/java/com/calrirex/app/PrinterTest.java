/*
 * Drives the app's printer calls end to end against a USB printer that the UsbManager lists and
 * PosprinterService's binder, which appends every write to printer-out.bin. The @Before step
 * resets XPrinterHelper's static state, makes bindService hand out that binder, plugs in a device
 * without permission, and captures the permission PendingIntent the app asks the system for. Tests
 * then play the system's side through answerUsbPermission and read the printed bytes back through
 * printed(). The last test taps a hidden corner to reach the printer demo page.
 */
package com.calrirex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;

import net.posprinter.service.PosprinterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest extends AppHarness {

    /**
     * Used both as the UsbDevice's mName and as the key the binder looks up in getDeviceList(), so
     * connectUsbPort finds the device only when the two match.
     */
    private static final String PATH = "/dev/bus/usb/001/004";
    private UsbManager usb;
    private UsbDevice printer;
    /**
     * Set by the IUsbManager proxy when the app requests permission; answerUsbPermission sends it,
     * so it must be captured before that call.
     */
    private PendingIntent permissionRequest;

    /** A new process for each test, with the printer plugged in and the SDK's service bindable. */
    @Before
    public void plugInPrinter() {
        // XPrinterHelper keeps its binding and connection in statics that outlive one test's
        // application, so each is cleared to start from a fresh process.
        for (String field : new String[] {"binder", "hostActivity", "usbReceiver", "pendingConnectCb"}) {
            ReflectionHelpers.setStaticField(XPrinterHelper.class, field, null);
        }
        for (String field : new String[] {"serviceBound", "connected", "autoRestoreAttempted"}) {
            ReflectionHelpers.setStaticField(XPrinterHelper.class, field, false);
        }
        // Without this registration bindService would find no service; the app gets the binder
        // from PosprinterService.onBind for this intent.
        Intent bind = new Intent(app, PosprinterService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PosprinterService.class),
                Robolectric.setupService(PosprinterService.class).onBind(bind));
        printer = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(printer, "mName", PATH);
        ReflectionHelpers.setField(printer, "mVendorId", 0x1fc9);
        ReflectionHelpers.setField(printer, "mProductId", 0x2016);
        ReflectionHelpers.setField(printer, "mProductName", "POS-80 Printer");
        usb = app.getSystemService(UsbManager.class);
        // Listed without permission, so listUsbPrinters reports hasPermission false until
        // answerUsbPermission(true).
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        // Every IUsbManager call returns null; only requestDevicePermission is looked at, and its
        // third argument is the PendingIntent the app wants answered.
        ReflectionHelpers.setField(usb, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.hardware.usb.IUsbManager")},
                (proxy, method, args) -> {
                    if (method.getName().equals("requestDevicePermission")) permissionRequest = (PendingIntent) args[2];
                    return null;
                }));
        // Starts the app only after the service and device are in place, so startup already sees
        // the printer.
        startAgreed();
    }

    /** The system's answer to the USB permission dialog, filled into the app's PendingIntent. */
    private void answerUsbPermission(boolean granted) throws Exception {
        // The binder's connectUsbPort checks hasPermission itself, so the grant must be recorded
        // before the broadcast reaches the app, or the connect fails despite the granted extra.
        if (granted) shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        permissionRequest.send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /**
     * Holds every byte the binder wrote; no file means nothing was ever written, giving an empty
     * array.
     */
    private byte[] printed() throws Exception {
        File out = new File(app.getFilesDir(), "printer-out.bin");
        return out.exists() ? Files.readAllBytes(out.toPath()) : new byte[0];
    }

    @Test
    public void printerConnectsAfterUsbPermissionIsSavedAndPrints() throws Exception {
        assertEquals(true, call("isPrinterConfigured"));
        call("initPrinter", "p1");
        // Lets delayed main-thread work run so the init callback p1 can resolve.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(result("__pushResult", "p1", true, ""), js());
        JSONObject listed = new JSONArray((String) call("listUsbPrinters")).getJSONObject(0);
        assertEquals(PATH, listed.getString("path"));
        assertFalse(listed.getBoolean("hasPermission"));
        assertTrue(listed.getBoolean("likelyPrinter"));

        call("connectUsbPrinter", PATH, "p2");
        answerUsbPermission(true);
        assertEquals(result("__pushResult", "p2", true, ""), js());
        assertEquals(true, call("isPrinterConnected"));
        JSONObject saved = new JSONObject((String) call("getSavedPrinter"));
        assertEquals(PATH, saved.getString("path"));
        assertEquals("POS-80 Printer", saved.getString("name"));
        assertTrue(new JSONArray((String) call("listUsbPrinters")).getJSONObject(0).getBoolean("isSaved"));

        // The expected stream pins both the bytes of each call and their order: printText,
        // printRaw, cutPaper, then openCashDrawer.
        call("printText", "小票", "GB18030", "p3");
        call("printRaw", "1b40", "p4");
        call("cutPaper", "p5");
        call("openCashDrawer", "p6");
        assertEquals(result("__pushResult", "p6", true, ""), js());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {0x1B, 0x40});
        expected.write("小票".getBytes(Charset.forName("GB18030")));
        expected.write(new byte[] {0x0A, 0x1B, 0x40, 0x1D, 0x56, 0x01, 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
        assertArrayEquals(expected.toByteArray(), printed());

        // After disconnecting, printRaw still succeeds and leaves the printer connected, so the
        // saved printer is reconnected for the write; the single byte from hex "0a" makes the file
        // one byte longer.
        call("disconnectPrinter", "p7");
        assertEquals(false, call("isPrinterConnected"));
        call("printRaw", "0a", "p8");
        assertEquals(result("__pushResult", "p8", true, ""), js());
        assertEquals(true, call("isPrinterConnected"));
        assertEquals(expected.size() + 1, printed().length);

        call("clearSavedPrinter");
        // With nothing saved, getSavedPrinter answers an empty JSON object.
        assertEquals("{}", call("getSavedPrinter"));
    }

    @Test
    public void refusedUsbPermissionFailsTheConnectAndNothingPrints() throws Exception {
        call("connectUsbPrinter", PATH, "p1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        answerUsbPermission(false);
        assertEquals(result("__pushResult", "p1", false, "用户拒绝 USB 权限"), js());
        // With no connection and no saved printer, the print fails with an empty message.
        call("printRaw", "1b40", "p2");
        assertEquals(result("__pushResult", "p2", false, ""), js());
        // A path with no listed device fails, and the failure message carries that path.
        call("connectUsbPrinter", "/dev/bus/usb/009/009", "p3");
        assertEquals(result("__pushResult", "p3", false, "/dev/bus/usb/009/009"), js());
        assertEquals(0, printed().length);
    }

    @Test
    public void tenQuickTapsOpenThePrinterTestPageAndBackReturns() throws Exception {
        // Finds the hidden tap target by its content description.
        View corner = find(decor(), v -> "printer_secret".contentEquals(String.valueOf(v.getContentDescription())));
        // Each touch counts and, as the corner keeps none, goes on to the page beneath it.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Nine taps leave the page where it was; only the tenth loads the demo.
        for (int i = 0; i < 9; i++) assertFalse(corner.dispatchTouchEvent(touch));
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        assertFalse(corner.dispatchTouchEvent(touch));
        assertEquals("file:///android_asset/printer_demo.html", shadowOf(web).getLastLoadedUrl());
        // Checks that the demo page really calls the bridge's printText.
        try (InputStream page = app.getAssets().open("printer_demo.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("MCM.printText"));
        }
        // Back from the demo page reloads the app's URL rather than finishing the activity.
        main.onBackPressed();
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }
}
