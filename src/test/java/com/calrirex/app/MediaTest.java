/*
 * Robolectric tests of how MainActivity stores media: MCMNative.saveImage from a data URI, an HTTP
 * URL or bare base64, downloads from the WebView, long-press saving, the file chooser and camera
 * or microphone requests from the page. Gallery is registered under the MediaStore authority, so
 * each insert is kept as a row whose index is its id and whose bytes land in a temp file, letting
 * tests check both. Saves finish on another thread, so tests poll with awaitJs or awaitSaved
 * before asserting.
 */
package com.calrirex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppHarness {

    /**
     * The eight-byte PNG file signature and the GIF89a header, short files that still carry their
     * format's leading bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a'};

    /** Android's media provider, which the host gives the app: keeps each row and its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Synchronized because the app inserts from background threads; static so the test reads
         * what the provider instance wrote.
         */
        static final List<ContentValues> rows = Collections.synchronizedList(new ArrayList<>());

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The row's list index becomes its id, which update and openFile turn back into the
            // row and its file.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // The app's update clears IS_PENDING after writing, which assertSaved and awaitSaved
            // check for 0.
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Truncates on open, so a reused id overwrites the earlier file.
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        }

        static File file(long id) {
            // The process id in the name keeps test processes running at once from sharing files.
            return new File(System.getProperty("java.io.tmpdir"), "gallery-" + ProcessHandle.current().pid() + "-" + id);
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void gallery() {
        // Rows are static and ids restart at 0 each test, so they are cleared first.
        Gallery.rows.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        startAgreed();
    }

    private void assertSaved(int row, String mime, String ext, byte[] bytes) throws Exception {
        ContentValues values = Gallery.rows.get(row);
        // Images go under Pictures/MCM.
        assertEquals(Environment.DIRECTORY_PICTURES + "/MCM", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(mime, values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(ext));
        assertEquals(0, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(bytes, Files.readAllBytes(Gallery.file(row).toPath()));
    }

    @Test
    public void saveImageWritesTheGalleryFromDataUriUrlOrBase64() throws Exception {
        // The data URI says webp but carries PNG bytes; webp and .webp are expected, so the
        // declared type decides.
        call("saveImage", "data:image/webp;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP), "i1");
        assertEquals(result("__pushResult", "i1", true, "已保存到相册"), awaitJs("\"i1\""));
        assertSaved(0, "image/webp", ".webp", PNG);

        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a/photo");
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? GIF.length : -1);
            if (found) exchange.getResponseBody().write(GIF);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The path has no extension, and image/gif is expected from the GIF bytes served.
            call("saveImage", base + "/a/photo", "i2");
            assertEquals(result("__pushResult", "i2", true, "已保存到相册"), awaitJs("\"i2\""));
            assertSaved(1, "image/gif", ".gif", GIF);
            call("saveImage", base + "/missing.png", "i3");
            // A 404 gives the failure message and adds no gallery row.
            assertEquals(result("__pushResult", "i3", false, "图片下载失败"), awaitJs("\"i3\""));
        } finally {
            server.stop(0);
        }

        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0};
        // Bare base64 with no data URI prefix; image/jpeg is expected from the leading 0xFF 0xD8
        // 0xFF bytes.
        call("saveImage", Base64.encodeToString(jpeg, Base64.NO_WRAP), "i4");
        assertEquals(result("__pushResult", "i4", true, "已保存到相册"), awaitJs("\"i4\""));
        assertSaved(2, "image/jpeg", ".jpg", jpeg);

        call("saveImage", " ", "i5");
        // A blank address is answered at once, so js() is read without waiting, and the row count
        // stays at 3.
        assertEquals(result("__pushResult", "i5", false, "空图片地址"), js());
        assertEquals(3, Gallery.rows.size());
    }

    @Test
    public void imageDownloadsAndLongPressSaveToTheGalleryAndOtherFilesGoToDownloadManager() throws Exception {
        // A non-image download goes to DownloadManager, saved under Downloads with the name from
        // Content-Disposition.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/get?id=7", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("https://files.example/get?id=7", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath()
                .endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));

        String blob = "blob:https://app.example/5d1f";
        shadowOf(web).getDownloadListener().onDownloadStart(blob, "UA/1", null, "image/png", 8);
        // A blob URL is fetched by a script in the page, which receives the quoted URL as its last
        // argument.
        assertTrue(js().contains("fetch(u)") && js().endsWith("(" + JSONObject.quote(blob) + ");"));

        shadowOf(web).getDownloadListener().onDownloadStart(
                "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP), "UA/1", null, "image/png", 8);
        // A data-URI image download is written to the gallery instead of DownloadManager.
        awaitSaved(0);
        assertSaved(0, "image/png", ".png", PNG);

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "data:image/gif;base64," + Base64.encodeToString(GIF, Base64.NO_WRAP)));
        // A long press on an image returns true and opens a menu whose first item saves it.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("保存图片到相册", menu.getItems()[0].toString());
        menu.clickOnItem(0);
        awaitSaved(1);
        assertSaved(1, "image/gif", ".gif", GIF);
        // Still one request: neither image save went through DownloadManager.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    private static void awaitSaved(int row) throws InterruptedException {
        // Waits up to five seconds for the row to exist and for IS_PENDING to be back at 0.
        for (int i = 0; i < 250 && (Gallery.rows.size() <= row
                || Gallery.rows.get(row).getAsInteger(MediaStore.Images.Media.IS_PENDING) != 0); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void fileChooserHandsBackThePickedFileOrNothing() {
        List<Uri[]> picked = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Returning true means the app handles the chooser and will answer through the callback.
        assertTrue(chrome.onShowFileChooser(web, picked::add, null));
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri file = Uri.parse("content://docs/doc/1");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get(0));

        chrome.onShowFileChooser(web, picked::add, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick hands back null, not an empty array.
        assertNull(picked.get(1));
    }

    /** A page's getUserMedia request, recording what the app answered. */
    private static class MediaRequest extends PermissionRequest {
        /**
         * Null until grant or deny is called.
         */
        String answer;
        @Override public Uri getOrigin() { return Uri.parse("https://app.example/"); }
        @Override public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void pageCameraAndMicrophoneRequestsFollowTheRuntimePermission() {
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        int granted = PackageManager.PERMISSION_GRANTED;
        MediaRequest refused = new MediaRequest();
        shadowOf(web).getWebChromeClient().onPermissionRequest(refused);
        idle();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(both, asked.requestedPermissions);
        // One denied permission out of two makes the whole page request denied.
        main.onRequestPermissionsResult(asked.requestCode, both, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertEquals("denied", refused.answer);

        // A fresh activity and WebView take the second request.
        startAgreed();
        MediaRequest allowed = new MediaRequest();
        shadowOf(web).getWebChromeClient().onPermissionRequest(allowed);
        idle();
        asked = shadowOf(main).getLastRequestedPermission();
        // Both permissions granted lets the page's request through.
        main.onRequestPermissionsResult(asked.requestCode, both, new int[] {granted, granted});
        assertEquals("granted", allowed.answer);
    }
}
