/*
 * Camera scanner on zxing-android-embedded's BarcodeView. MainActivity starts it for one result,
 * returned as the SCAN_RESULT extra, or with the "mcm_continuous" extra for a stream of codes
 * handed to continuousCallback until the user leaves. The torch button switches the camera light;
 * the album button decodes a picked image with zxing core and treats its text as a camera result.
 */
package com.calrirex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeView;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps only per-screen state: the torch flag drives the button, and lastText, lastTextAt and
 * count are touched only in continuous mode, where the screen stays open across many codes.
 */
public class ScannerActivity extends Activity {

    /** 连续扫码的结果回调，由 MainActivity 在启动前设置、返回后清空。 */
    public interface ContinuousCallback {
        void onResult(String text);
    }

    /**
     * Static so the caller can set it before this activity exists; onCode copies it to a local
     * first, so the null check and the call see the same value.
     */
    static ContinuousCallback continuousCallback;

    /**
     * Only results carrying this request code are handled in onActivityResult; any other code is
     * ignored.
     */
    private static final int REQUEST_ALBUM = 3001;
    /** 摄像头每秒会多次识别同一个码，此时间内不重复回调。 */
    private static final long REPEAT_WINDOW_MS = 2000L;

    private BarcodeView barcodeView;
    private ImageView torchIcon;
    private TextView torchText;
    private TextView countText;
    private boolean continuous;
    private boolean torchOn;
    private int count;
    /**
     * Last code passed on in continuous mode, stamped with elapsedRealtime in lastTextAt so clock
     * changes cannot widen or shrink the repeat window.
     */
    private String lastText;
    private long lastTextAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        // Read once at creation; without the extra it is false and the first code ends the screen.
        continuous = getIntent().getBooleanExtra("mcm_continuous", false);
        barcodeView = findViewById(R.id.barcode_view);
        torchIcon = findViewById(R.id.torch_icon);
        torchText = findViewById(R.id.torch_text);
        countText = findViewById(R.id.tv_count);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_torch).setOnClickListener(v -> setTorch(!torchOn));
        findViewById(R.id.btn_album).setOnClickListener(v -> pickImage());
        // Decoding keeps running after each hit, so single-result mode depends on onCode calling
        // finish.
        barcodeView.decodeContinuous(result -> onCode(result.getText()));
        // From API 33 the system back gesture goes through the dispatcher; it finishes with no
        // result set, so the caller sees a cancel.
        if (Build.VERSION.SDK_INT >= 33) {
            ApiCompat.getDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only between onResume and onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    private void onCode(String text) {
        // In single mode the decoder can deliver another code before the activity is gone;
        // isFinishing drops it so the first result is not replaced.
        if (text == null || text.isEmpty() || isFinishing()) return;
        if (!continuous) {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The window counts from the last accepted code, since a dropped repeat leaves lastTextAt
        // alone: the same text at 1000 ms and 2500 ms is dropped (1500 < 2000), at 3100 ms it is
        // passed on. A different text always passes.
        if (text.equals(lastText) && now - lastTextAt < REPEAT_WINDOW_MS) return;
        lastText = text;
        lastTextAt = now;
        count++;
        countText.setText("已扫描 " + count + " 个");
        countText.setVisibility(View.VISIBLE);
        ContinuousCallback cb = continuousCallback;
        if (cb != null) cb.onResult(text);
    }

    private void setTorch(boolean on) {
        // torchOn records what was asked for, not what the camera reports, and the button flips
        // it.
        torchOn = on;
        barcodeView.setTorch(on);
        torchIcon.setSelected(on);
        torchText.setText(on ? "关闭手电筒" : "打开手电筒");
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_ALBUM);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI ends quietly.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        // Decoding runs synchronously on the UI thread inside this callback.
        String text = decodeImage(data.getData());
        if (text == null) {
            Toast.makeText(this, "图片中未识别到二维码", Toast.LENGTH_SHORT).show();
        } else {
            // The album text goes through onCode like a camera hit, so single mode returns it and
            // finishes, and continuous mode counts it and applies the repeat window.
            onCode(text);
        }
    }

    private String decodeImage(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return null;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // One ARGB int per pixel at full image size, which RGBLuminanceSource turns into grey
            // levels before HybridBinarizer thresholds them.
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap binary = new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // decode throws when no code is found; that and any other exception become null, which
            // the caller shows as a toast.
            return new MultiFormatReader().decode(binary, hints).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
