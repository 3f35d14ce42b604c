/*
 * Exercises the page's scan calls through the camera permission dialog, ScannerActivity and the
 * result it hands back to MainActivity. scan() answers the permission request, openScanner()
 * builds the scanner from the intent MainActivity started, decode() feeds text into BarcodeView's
 * callback, and leave() returns the scanner's result to MainActivity. Single scans resolve
 * __scanResult, while continuous scans send each code through __scanItem and end with __scanDone.
 * The album button decodes a PNG made by image().
 */
package com.calrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppHarness {

    /**
     * Kept so leave() can answer MainActivity with the same intent it started, tying the result to
     * its request.
     */
    private IntentForResult scannerIntent;

    /** The page's scan call, answered by the camera permission dialog. */
    private void scan(String method, String cbId, boolean allow) throws Exception {
        call(method, cbId);
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Granting in the shadow as well makes later permission checks pass, so a second scan
        // opens the scanner without asking again.
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    private ScannerActivity openScanner() {
        scannerIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scannerIntent.intent.getComponent().getClassName());
        // Built from the started intent so the scanner sees the extras MainActivity put on it,
        // such as the callback id and the mode.
        return Robolectric.buildActivity(ScannerActivity.class, scannerIntent.intent).setup().get();
    }

    /** What the camera's decoder hands BarcodeView when it reads a code. */
    private static void decode(ScannerActivity scanner, String text) {
        // The private callback BarcodeView holds while decoding; calling it directly is how a read
        // code arrives.
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.findViewById(R.id.barcode_view), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        idle();
    }

    private void leave(Activity scanner) {
        // The scanner must have finished itself before its result code and intent are handed to
        // MainActivity's result handling.
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(scannerIntent.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scanOnceResolvesTheDecodedTextAndBackRejectsCancelled() throws Exception {
        startAgreed();
        scan("scanQRCode", "c1", true);
        ScannerActivity scanner = openScanner();
        decode(scanner, "HELLO-1");
        leave(scanner);
        assertEquals(result("__scanResult", "c1", true, "HELLO-1"), js());

        // Camera permission was granted in the first scan, so no dialog is answered here.
        call("scanQRCode", "c2");
        scanner = openScanner();
        // Back with no code rejects the call with "cancelled".
        scanner.onBackPressed();
        leave(scanner);
        assertEquals(result("__scanResult", "c2", false, "cancelled"), js());
    }

    @Test
    public void refusedCameraPermissionRejectsTheScan() throws Exception {
        startAgreed();
        scan("scanQRCode", "c3", false);
        assertEquals(result("__scanResult", "c3", false, "相机权限被拒绝，无法扫码"), js());
    }

    @Test
    public void continuousScanSendsEachNewCodeAndResolvesOnLeaving() throws Exception {
        startAgreed();
        scan("scanQRCodeContinuous", "k1", true);
        ScannerActivity scanner = openScanner();
        TextView count = scanner.findViewById(R.id.tv_count);
        decode(scanner, "A");
        assertEquals("window.MCM && window.MCM.__scanItem(\"k1\",\"A\");", js());
        // A repeat of "A" right away is skipped, so the count shows 2 after A, A and B.
        decode(scanner, "A");
        decode(scanner, "B");
        assertEquals("window.MCM && window.MCM.__scanItem(\"k1\",\"B\");", js());
        assertEquals("已扫描 2 个", count.getText().toString());
        // After 2100 ms the same text counts again, taking the count to 3, so repeats are skipped
        // only within that time; the scanner stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        decode(scanner, "B");
        assertEquals("已扫描 3 个", count.getText().toString());
        assertFalse(scanner.isFinishing());

        // Leaving a continuous scan ends it with __scanDone rather than a __scanResult.
        scanner.findViewById(R.id.btn_back).performClick();
        leave(scanner);
        assertEquals("window.MCM && window.MCM.__scanDone(\"k1\");", js());
    }

    @Test
    public void torchSwitchesAndAnAlbumImageIsDecodedToItsCode() throws Exception {
        startAgreed();
        scan("scanQRCode", "c4", true);
        ScannerActivity scanner = openScanner();
        TextView torchText = scanner.findViewById(R.id.torch_text);
        // The torch toggles with each click, switching the label text and the icon's selected
        // state.
        scanner.findViewById(R.id.btn_torch).performClick();
        assertEquals("关闭手电筒", torchText.getText().toString());
        assertTrue(scanner.findViewById(R.id.torch_icon).isSelected());
        scanner.findViewById(R.id.btn_torch).performClick();
        assertEquals("打开手电筒", torchText.getText().toString());

        scanner.findViewById(R.id.btn_album).performClick();
        IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A picture without a code shows a toast and keeps the scanner open for another try.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(image(null)));
        assertEquals("图片中未识别到二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        scanner.findViewById(R.id.btn_album).performClick();
        pick = shadowOf(scanner).getNextStartedActivityForResult();
        // A picture holding a code finishes the scanner and resolves the call with its text, as a
        // camera read would.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(image("https://qr.example/order/42")));
        leave(scanner);
        assertEquals(result("__scanResult", "c4", true, "https://qr.example/order/42"), js());
    }

    /** A PNG in the album: the QR code of text, or a blank picture when text is null. */
    private Uri image(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // Encoded at the bitmap's own 240 by 240 size, so each matrix cell maps to one pixel.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        // Written to the cache folder as a PNG and handed over as a file Uri, as a picker would
        // return.
        File file = File.createTempFile("album", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
