/*
 * Saves an image given as a data URI, an http(s) URL or bare Base64 into the gallery. saveAsync
 * checks its input, then on one shared worker thread loads the bytes, picks a MIME type from the
 * data URI header, the file signature or the URL name, and writes a timestamped file through
 * MediaStore. The callback gets a success flag and a user-facing message on that worker thread.
 * Only the empty-input rejection is reported synchronously on the caller's thread.
 */
package com.calrirex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 保存图片到系统相册。
 */
public final class MediaSaveHelper {

    private static final String TAG = "MCM-Save";
    /**
     * One worker serves all saves, so they run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private MediaSaveHelper() {}

    public interface Callback {
        void onDone(boolean success, String message);
    }

    public static void saveAsync(final Context context, final String src, final Callback cb) {
        if (context == null || src == null || src.trim().isEmpty()) {
            if (cb != null) {
                cb.onDone(false, "空图片地址");
            }
            return;
        }
        // Only the application context is captured, because the task outlives this call and may
        // outlive the activity.
        final Context app = context.getApplicationContext();
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = loadBytes(src.trim());
                    if (data == null || data.length == 0) {
                        invokeCallback(cb, false, "图片下载失败");
                        return;
                    }
                    String mime = guessMime(src, data);
                    String name = "mcm_" + System.currentTimeMillis() + extForMime(mime);
                    Uri uri = writeToGallery(app, data, name, mime);
                    if (uri != null) {
                        invokeCallback(cb, true, "已保存到相册");
                    } else {
                        invokeCallback(cb, false, "保存失败");
                    }
                } catch (Exception e) {
                    // Any exception, such as malformed Base64 in a data URI or a network error,
                    // becomes a failure callback that carries its message.
                    Log.e(TAG, "save failed", e);
                    invokeCallback(cb, false, e.getMessage() != null ? e.getMessage() : "保存失败");
                }
            }
        });
    }

    private static void invokeCallback(Callback cb, boolean ok, String msg) {
        if (cb == null) {
            return;
        }
        cb.onDone(ok, msg);
    }

    private static byte[] loadBytes(String src) throws Exception {
        if (src.startsWith("data:image")) {
            // Everything after the first comma is decoded; for example, data:image/png;base64,AAAA
            // decodes AAAA. With no comma, the null result is reported as a download failure.
            int idx = src.indexOf(',');
            if (idx < 0) {
                return null;
            }
            String b64 = src.substring(idx + 1);
            return Base64.decode(b64, Base64.DEFAULT);
        }
        if (src.startsWith("http://") || src.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            // Any non-2xx status returns null, which is reported as a download failure.
            if (code < 200 || code >= 300) {
                conn.disconnect();
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                int total = 0;
                // 25 MiB is 26,214,400 bytes. The total is checked before each chunk is buffered,
                // and the thrown message reaches the callback.
                final int max = 25 * 1024 * 1024;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    if (total > max) {
                        throw new Exception("图片过大");
                    }
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
                conn.disconnect();
            }
        }
        // Other input is tried as raw Base64; a decode error returns null instead of throwing.
        try {
            return Base64.decode(src, Base64.DEFAULT);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Uri writeToGallery(Context ctx, byte[] data, String fileName, String mime) {
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // From Android 10 the file goes under Pictures/MCM and stays pending, hidden from other
        // apps, until the bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/MCM");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            OutputStream os = resolver.openOutputStream(uri);
            if (os == null) {
                resolver.delete(uri, null, null);
                return null;
            }
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // values is reused so the update changes only IS_PENDING, which publishes the
                // finished file.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            return uri;
        } catch (Exception e) {
            // Deletes the half-written row; a failed delete is ignored so that the write error is
            // what gets logged.
            try {
                resolver.delete(uri, null, null);
            } catch (Exception ignored) {
            }
            Log.e(TAG, "write gallery failed", e);
            return null;
        }
    }

    private static String guessMime(String src, byte[] data) {
        if (src != null && src.startsWith("data:image/")) {
            int semi = src.indexOf(';');
            // 11 is the length of data:image/. For example, data:image/png;base64,... has its
            // semicolon at 14, and substring(5, 14) is image/png.
            if (semi > 11) {
                return src.substring(5, semi);
            }
        }
        // Only the first two bytes are compared, in order, and the first match wins.
        if (data != null && data.length >= 3) {
            if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
                return "image/jpeg";
            }
            if ((data[0] & 0xff) == 0x89 && data[1] == 0x50) {
                return "image/png";
            }
            if ((data[0] & 0xff) == 0x47 && data[1] == 0x49) {
                return "image/gif";
            }
            if ((data[0] & 0xff) == 0x52 && data[1] == 0x49) {
                return "image/webp";
            }
        }
        // The last resort is the extension of the file name guessed from src; anything
        // unrecognised becomes image/jpeg.
        String guess = URLUtil.guessFileName(src, null, null);
        if (guess != null) {
            String lower = guess.toLowerCase(Locale.US);
            if (lower.endsWith(".png")) {
                return "image/png";
            }
            if (lower.endsWith(".gif")) {
                return "image/gif";
            }
            if (lower.endsWith(".webp")) {
                return "image/webp";
            }
        }
        return "image/jpeg";
    }

    /**
     * Matched by substring, so image/png gives .png; null or unknown types give .jpg.
     */
    private static String extForMime(String mime) {
        if (mime == null) {
            return ".jpg";
        }
        if (mime.contains("png")) {
            return ".png";
        }
        if (mime.contains("gif")) {
            return ".gif";
        }
        if (mime.contains("webp")) {
            return ".webp";
        }
        return ".jpg";
    }

    /** 解码预览图 */
    public static Bitmap decodePreview(byte[] data) {
        if (data == null) {
            return null;
        }
        // BitmapFactory returns null for undecodable bytes, and the catch also maps exceptions to
        // null.
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ignored) {
            return null;
        }
    }
}
