/*
 * Hosts a full-screen WebView that loads an http(s) address from the launching intent and gives
 * the page native QR scanning, push, speech, image saving, downloads and receipt-printer control
 * through a JavaScript bridge. Page scripts call window.MCM, which stores a promise under a
 * generated id in one shared map and calls the matching MCMNative method. The native side does the
 * work, usually on the UI thread, then evaluates __pushResult, __scanResult, __scanItem or
 * __scanDone with that id to settle the promise. Permission prompts, the file chooser and the
 * scanner screen are told apart by request codes, and pending ids, sources and callbacks wait in
 * fields until the result arrives. A privacy-consent dialog may hold back the first load, and a
 * splash overlay covers the page until loading finishes.
 */
package com.calrirex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The single screen that owns the main WebView, the splash and privacy overlays, the printer test
 * page switch and every pending bridge callback; JavaScript calls arrive on a WebView worker
 * thread and are moved onto the UI thread before they touch this state.
 */
public class MainActivity extends Activity {

    /**
     * Request codes for startActivityForResult and runtime permission prompts; each selects one
     * branch in onActivityResult or onRequestPermissionsResult, so they must stay distinct.
     * REQUEST_CAMERA_PERMISSION serves camera and microphone requests made by the page, while
     * REQUEST_SCAN_PERMISSION serves only the native scanner.
     */
    private static final int REQUEST_PICK_FILE = 1001;
    private static final int REQUEST_CAMERA_PERMISSION = 2001;
    private static final int REQUEST_SCAN_PERMISSION = 2002;
    private static final int REQUEST_SCAN = 2003;
    private static final int REQUEST_POST_NOTIFICATIONS = 2004;
    private static final int REQUEST_STORAGE_SAVE = 2005;
    /** 注入到 H5 的 window.MCM Bridge。 */
    private static final String BRIDGE_JS =
        "(function(){" +
        "if(window.MCM&&window.MCM.__installed)return;" +
        "var cbs={},seq=0,pushHandlers=[];" +
        "function hasNative(){return !!(window.MCMNative&&typeof window.MCMNative.scanQRCode==='function');}" +
        "function hasPush(){return !!(window.MCMNative&&typeof window.MCMNative.initPush==='function');}" +
        "function hasPrinter(){return !!(window.MCMNative&&typeof window.MCMNative.initPrinter==='function'&&window.MCMNative.isPrinterConfigured&&window.MCMNative.isPrinterConfigured());}" +
        "window.MCM=window.MCM||{};" +
        "window.MCM.__installed=true;" +
        "window.MCM.isNativeApp=hasNative();" +
        "window.MCM.isPushAvailable=hasPush()&&!!(window.MCMNative.isPushConfigured&&window.MCMNative.isPushConfigured());" +
        "window.MCM.pushProvider=(window.MCMNative&&window.MCMNative.getPushProvider)?(window.MCMNative.getPushProvider()||''):'';" +
        "window.MCM.isPrinterAvailable=hasPrinter();" +
        "window.MCM.isPrinterConnected=function(){return !!(window.MCMNative&&window.MCMNative.isPrinterConnected&&window.MCMNative.isPrinterConnected());};" +
        "window.MCM.__scanResult=function(id,ok,text){var cb=cbs[id];if(!cb)return;delete cbs[id];if(ok)cb.resolve(text);else cb.reject(new Error(text||'cancelled'));};" +
        "window.MCM.__scanItem=function(id,text){var cb=cbs[id];if(cb&&cb.onResult){try{cb.onResult(text);}catch(e){}}};" +
        "window.MCM.__scanDone=function(id){var cb=cbs[id];if(!cb)return;delete cbs[id];cb.resolve();};" +
        "window.MCM.__pushResult=function(id,ok,text){var cb=cbs[id];if(!cb)return;delete cbs[id];if(ok)cb.resolve(text);else cb.reject(new Error(text||'failed'));};" +
        "window.MCM.__onPush=function(raw){var data=raw;try{if(typeof raw==='string')data=JSON.parse(raw);}catch(e){}for(var i=0;i<pushHandlers.length;i++){try{pushHandlers[i](data);}catch(e){}}};" +
        "window.MCM.scanQRCode=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasNative()){reject(new Error('当前环境不支持原生扫码，请在 App 内打开'));return;}" +
        "var id='scb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.scanQRCode(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.scanContinuously=function(opts){" +
        "opts=opts||{};" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasNative()){reject(new Error('当前环境不支持原生扫码，请在 App 内打开'));return;}" +
        "var id='scb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject,onResult:opts.onResult};" +
        "try{window.MCMNative.scanQRCodeContinuous(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.initPush=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPush()){reject(new Error('当前环境不支持推送，请在 App 内打开'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.initPush(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.getClientId=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPush()){reject(new Error('当前环境不支持推送，请在 App 内打开'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.getClientId(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.turnOnPush=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPush()){reject(new Error('当前环境不支持推送'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.turnOnPush(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.turnOffPush=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPush()){reject(new Error('当前环境不支持推送'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.turnOffPush(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.bindAlias=function(alias){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPush()){reject(new Error('当前环境不支持推送'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.bindAlias(String(alias||''),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.unBindAlias=function(alias){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPush()){reject(new Error('当前环境不支持推送'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.unBindAlias(String(alias||''),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.speak=function(text){" +
        "return new Promise(function(resolve,reject){" +
        "if(!window.MCMNative||typeof window.MCMNative.speak!=='function'){reject(new Error('当前环境不支持语音播报'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.speak(String(text||''),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.stopSpeak=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!window.MCMNative||typeof window.MCMNative.stopSpeak!=='function'){reject(new Error('当前环境不支持语音播报'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.stopSpeak(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.setPushSpeakEnabled=function(on){" +
        "return new Promise(function(resolve,reject){" +
        "if(!window.MCMNative||typeof window.MCMNative.setPushSpeakEnabled!=='function'){reject(new Error('不支持'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.setPushSpeakEnabled(!!on,id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.isPushSpeakEnabled=function(){return !!(window.MCMNative&&window.MCMNative.isPushSpeakEnabled&&window.MCMNative.isPushSpeakEnabled());};" +
        "window.MCM.saveImage=function(src){" +
        "return new Promise(function(resolve,reject){" +
        "if(!window.MCMNative||typeof window.MCMNative.saveImage!=='function'){reject(new Error('当前环境不支持保存图片'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.saveImage(String(src||''),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.onPush=function(handler){" +
        "if(typeof handler!=='function')return function(){};" +
        "pushHandlers.push(handler);" +
        "return function(){var i=pushHandlers.indexOf(handler);if(i>=0)pushHandlers.splice(i,1);};};" +
        "window.MCM.privacyUrl=(window.MCMNative&&window.MCMNative.getPrivacyUrl)?(window.MCMNative.getPrivacyUrl()||''):'';" +
        "window.MCM.openPrivacyPolicy=function(){" +
        "if(window.MCMNative&&typeof window.MCMNative.openPrivacyPolicy==='function'){window.MCMNative.openPrivacyPolicy();}};" +
        "window.MCM.initPrinter=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印，请打包时勾选 xprinter'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.initPrinter(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.listUsbPrinters=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "try{var raw=window.MCMNative.listUsbPrinters();var list=[];try{list=JSON.parse(raw||'[]');}catch(e){}resolve(list);}catch(e){reject(e);}});};" +
        "window.MCM.connectUsbPrinter=function(path){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.connectUsbPrinter(String(path||''),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.getSavedPrinter=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "try{var raw=window.MCMNative.getSavedPrinter();var o={};try{o=JSON.parse(raw||'{}');}catch(e){}resolve(o);}catch(e){reject(e);}});};" +
        "window.MCM.clearSavedPrinter=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "try{window.MCMNative.clearSavedPrinter();resolve();}catch(e){reject(e);}});};" +
        "window.MCM.reconnectSavedPrinter=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.reconnectSavedPrinter(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.disconnectPrinter=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.disconnectPrinter(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.printRaw=function(hex){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.printRaw(String(hex||''),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.printText=function(text,encoding){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.printText(String(text||''),String(encoding||'GB18030'),id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.cutPaper=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.cutPaper(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "window.MCM.openCashDrawer=function(){" +
        "return new Promise(function(resolve,reject){" +
        "if(!hasPrinter()){reject(new Error('当前 App 未启用芯烨打印'));return;}" +
        "var id='pcb_'+(++seq)+'_'+Date.now();cbs[id]={resolve:resolve,reject:reject};" +
        "try{window.MCMNative.openCashDrawer(id);}catch(e){delete cbs[id];reject(e);}});};" +
        "})();";

    /** 隐私政策页面地址。 */
    private static final String PRIVACY_URL = "http://build.example/mobileconfig/apps/0296/privacy.html";
    private static final String NO_DEFAULT_SPLASH = "1";
    /** 连点左上角透明热区 N 次打开打印测试页。 */
    private static final int PRINTER_SECRET_TAPS = 10;
    /**
     * The counter resets only when the gap between two consecutive counted touches is longer than
     * this, so ten touches spread over a minute still open the test page if no gap exceeds 8
     * seconds; touches at 0 s, 7 s and 16 s restart the count at the third one.
     */
    private static final long PRINTER_SECRET_TAP_WINDOW_MS = 8000L;
    private static final String SPLASH_URL = "APP_SPLASH_URL";
    /**
     * Stays null on the no-network path of onCreate and after onDestroy, so every callback that
     * evaluates script checks it first; a late result then is dropped rather than crashing.
     */
    private WebView webView;
    /**
     * The chooser callback handed over by the WebView; it has to receive exactly one value, a Uri
     * array or null, and is then cleared, both when the picker returns and when a new chooser
     * replaces it.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * The page's camera or microphone request that is waiting for the Android permission prompt;
     * granted or denied in onRequestPermissionsResult and then cleared.
     */
    private PermissionRequest pendingPermissionRequest;
    private FrameLayout contentLayout;
    /**
     * Built on first use by buildPrivacyPageOverlay and then reused; it stays in contentLayout and
     * is only shown or hidden.
     */
    private View privacyPageOverlay;
    private WebView privacyPageWeb;
    /**
     * The address the app returns to when the printer test page is closed; set when loading starts
     * in proceedAfterPrivacy and given a default by showPrinterDemo if still empty.
     */
    private String businessUrl = null;
    /**
     * True while the bundled printer test page is loaded in place of the business page;
     * onBackPressed checks it to return to businessUrl instead of walking WebView history.
     */
    private boolean printerDemoShowing = false;
    /**
     * Consecutive touches counted on the hidden hotspot and the time of the last one, used
     * together with the two constants above.
     */
    private int printerSecretTapCount = 0;
    private long printerSecretTapAt = 0L;

    /**
     * The promise id of the scan in progress; set before any permission prompt so the result
     * handlers can find it, and cleared on every way out of a scan.
     */
    private String scanCallbackId = null;
    /**
     * Image source and promise id held while the storage permission prompt is open, read and
     * cleared in the REQUEST_STORAGE_SAVE branch.
     */
    private String pendingSaveSrc = null;
    private String pendingSaveCbId = null;
    /**
     * A download waiting for the same storage prompt; when both this and an image source are
     * pending, the download runs and the image is skipped.
     */
    private Runnable pendingDownloadAction = null;
    /**
     * Whether the current scan delivers several codes through ScannerActivity.continuousCallback
     * instead of a single result in the returned intent.
     */
    private boolean scanContinuous = false;
    /**
     * The initPush promise id held while the notification permission prompt is open.
     */
    private String pushInitCallbackId = null;
    /**
     * Once true, later initPush calls answer with the current client id instead of initializing
     * again; it belongs to this activity instance and starts false after a recreate.
     */
    private boolean pushInitialized = false;
    /**
     * Back presses before this wall-clock time are ignored; set just after the scanner screen
     * returns.
     */
    private long ignoreBackUntilMs = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the window draw edge to edge with transparent bars before any content exists;
        // content views then pad themselves from window insets instead of relying on the system
        // fitting them.
        applySystemBars();

        // A missing or non-http(s) target_url, for example a file: or javascript: address, falls
        // back to the default start page.
        String loadUrl = getIntent().getStringExtra("target_url");
        if (!isWebUrl(loadUrl)) loadUrl = "https://app.example/";

        // Without a network the plain retry page replaces everything and onCreate stops here, so
        // webView, contentLayout and the overlays stay null; the retry button recreates the
        // activity, which runs onCreate again.
        if (!isNetworkAvailable()) {
            showNoNetworkPage();
            return;
        }

        // Two layers: contentLayout holds the page and gets padded for the system bars, while the
        // splash overlay is added straight to root without padding, so it covers the whole screen
        // including the area under the bars.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);

        contentLayout = new FrameLayout(this);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setBackgroundColor(Color.WHITE);
        root.addView(contentLayout);

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.WHITE);
        contentLayout.addView(webView);

        // The progress bar is added after the WebView so it draws on top; its height of 4 is raw
        // pixels, not dp.
        ProgressBar progressBar = new ProgressBar(
                this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 4);
        progressBar.setLayoutParams(progressLp);
        progressBar.setVisibility(View.GONE);
        contentLayout.addView(progressBar);

        // 首屏 splash：有远程开屏图则铺满显示，否则用 logo + loading。
        View splashOverlay;
        // A remote splash image is used only when SplashActivity left a bitmap that has not been
        // recycled; otherwise the logo-and-loading view from SplashActivity is shown.
        if (SplashActivity.sRemoteBitmap == null || SplashActivity.sRemoteBitmap.isRecycled()) {
            splashOverlay = SplashActivity.buildLogoLoadingView(this);
            splashOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            ImageView splashImage = new ImageView(this);
            splashImage.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            splashImage.setBackgroundColor(Color.WHITE);
            if (SplashActivity.sRemoteBitmap != null && !SplashActivity.sRemoteBitmap.isRecycled()) {
                splashImage.setImageBitmap(SplashActivity.sRemoteBitmap);
            } else {
                splashImage.setImageResource(R.drawable.splash_default);
            }
            splashOverlay = splashImage;
        }
        // Added last so it stays above contentLayout until onPageFinished fades it out.
        root.addView(splashOverlay);

        applyContentWindowInsets(contentLayout);

        // Both entries are added after the WebView so they sit above it; each returns early when
        // its feature is not configured.
        addPrivacyEntryButton(contentLayout);
        addPrinterSecretHotspot(contentLayout);

        // The bridge and clients are installed before setContentView and before any URL loads,
        // because loading only starts in proceedAfterPrivacy.
        setupWebView(webView, progressBar, splashOverlay);
        setContentView(root);
        // Paired with PushBridge.detach in onDestroy.
        PushBridge.attach(this);

        // When a privacy URL is configured and consent has not been stored, the first load waits
        // until the user taps agree; rejecting closes the app, so nothing loads without consent.
        if (needsPrivacyConsent()) {
            final String load = loadUrl;
            showPrivacyDialog(() -> proceedAfterPrivacy(savedInstanceState, load));
        } else {
            proceedAfterPrivacy(savedInstanceState, loadUrl);
        }
    }

    /**
     * Consent is needed only when both hold: a privacy URL is configured and the agreement flag is
     * not yet stored.
     */
    private boolean needsPrivacyConsent() {
        return McmApplication.isPrivacyConfigured(PRIVACY_URL)
            && !McmApplication.isPrivacyAgreed(this);
    }

    /**
     * Runs once consent is settled, in this order: push pre-init, remember the business address,
     * load or restore the page, maybe show the battery prompt, then forward any notification
     * payload from the launching intent.
     */
    private void proceedAfterPrivacy(Bundle savedInstanceState, String loadUrl) {
        McmApplication.ensurePushPreInit();
        this.businessUrl = loadUrl;

        // restoreState returns null when the bundle holds no usable WebView state; in that case,
        // and on a fresh launch, the address is loaded from scratch.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(loadUrl);
        }
        checkBatteryOptimization();
        handlePushPayloadIntent(getIntent());
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so its two buttons are the only
     * ways out: agree runs onAgreed, reject ends the app.
     */
    private void showPrivacyDialog(Runnable onAgreed) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final float density = getResources().getDisplayMetrics().density;
        final String privacyUrl = McmApplication.getPrivacyUrl(PRIVACY_URL);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFFFFFFF);
        card.setCornerRadius(18f * density);
        root.setBackground(card);
        // Card padding in pixels from dp; with density 3, p is 72 px and the top and bottom
        // paddings are 78 and 66 px.
        int p = (int) (24f * density);
        root.setPadding(p, (int) (26f * density), p, (int) (22f * density));

        TextView title = new TextView(this);
        title.setText("隐私政策");
        title.setTextColor(Color.parseColor("#18181b"));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView msg = new TextView(this);
        SpannableString ss = new SpannableString(
                "欢迎使用本应用。我们非常重视您的个人信息和隐私保护。"
                + "在使用前，请仔细阅读《隐私政策》。点击「同意」即表示您已阅读并同意上述内容；"
                + "若不同意，将无法继续使用本应用。"
        );
        // Characters 36 to 42 of the message act as a link that opens the privacy URL in an
        // external app; a failure such as no app able to handle the link is ignored and the dialog
        // stays open.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));
                } catch (Exception ignored) { }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#1e9bff"));
                ds.setUnderlineText(false);
            }
        }, 36, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msg.setText(ss);
        // LinkMovementMethod is what passes taps on to the ClickableSpan; the transparent
        // highlight avoids a coloured box over the link while it is pressed.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setHighlightColor(Color.TRANSPARENT);
        msg.setTextColor(Color.parseColor("#52525b"));
        msg.setTextSize(14);
        msg.setLineSpacing(2f * density, 1.45f);
        LinearLayout.LayoutParams msgLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = (int) (14f * density);
        msg.setLayoutParams(msgLp);
        root.addView(msg);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = p;
        row.setLayoutParams(rowLp);

        TextView btnReject = makeDialogButton(density, false, "不同意");
        TextView btnAgree = makeDialogButton(density, true, "同意");
        // Zero width with weight 1 splits the row into two equal buttons 46 dp high, and the agree
        // button's 12 dp left margin forms the gap.
        row.addView(btnReject, new LinearLayout.LayoutParams(0, (int) (46f * density), 1));
        LinearLayout.LayoutParams agreeLp =
                new LinearLayout.LayoutParams(0, (int) (46f * density), 1);
        agreeLp.leftMargin = (int) (12f * density);
        row.addView(btnAgree, agreeLp);
        root.addView(row);

        // Reject closes the dialog and finishes every activity in the task via exitApp, so the web
        // page is never loaded.
        btnReject.setOnClickListener(v -> {
            dialog.dismiss();
            exitApp();
        });
        // The agreement is stored before the deferred load runs, so needsPrivacyConsent is false
        // on the next launch and the dialog is not shown again.
        btnAgree.setOnClickListener(v -> {
            McmApplication.setPrivacyAgreed(this, true);
            dialog.dismiss();
            if (onAgreed != null) onAgreed.run();
        });

        dialog.setContentView(root);
        // A transparent window background lets the card's rounded corners show; the window dims
        // what is behind it by half and takes 86% of the screen width, for example 928 px on a
        // 1080 px wide screen.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.5f;
            int screenW = getResources().getDisplayMetrics().widthPixels;
            lp.width = (int) (screenW * 0.86f);
            w.setAttributes(lp);
        }
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Releases the push hookup made in onCreate, then destroys both WebViews and nulls them so
        // callbacks that arrive later see null and skip evaluating script.
        PushBridge.detach(this);
        if (privacyPageWeb != null) {
            privacyPageWeb.destroy();
            privacyPageWeb = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView wv, ProgressBar progressBar, View splashOverlay) {
        // JavaScript and DOM storage are required by the injected bridge; wide viewport with
        // overview mode fits desktop-width pages to the screen; file and content access and mixed
        // content let the page load local files and http resources inside an https page.
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        wv.setBackgroundColor(Color.WHITE);

        // Registers the native half of the bridge as window.MCMNative. Its methods run on a
        // WebView worker thread, so the asynchronous ones move onto the UI thread and answer later
        // through resolvePushCallback or the scan resolvers using the id they got; those that
        // return a value answer directly, because the injected script reads them inline.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void scanQRCode(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { startScan(cbId, false); }
                });
            }
            @JavascriptInterface
            public void scanQRCodeContinuous(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { startScan(cbId, true); }
                });
            }
            @JavascriptInterface
            public void initPush(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { startInitPush(cbId); }
                });
            }
            @JavascriptInterface
            public void getClientId(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { resolveGetClientId(cbId); }
                });
            }
            @JavascriptInterface
            public void turnOnPush(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            PushFacade.turnOn(MainActivity.this);
                            resolvePushCallback(cbId, true, "ok");
                        } catch (Exception e) {
                            resolvePushCallback(cbId, false, e.getMessage());
                        }
                    }
                });
            }
            @JavascriptInterface
            public void turnOffPush(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            PushFacade.turnOff(MainActivity.this);
                            resolvePushCallback(cbId, true, "ok");
                        } catch (Exception e) {
                            resolvePushCallback(cbId, false, e.getMessage());
                        }
                    }
                });
            }
            @JavascriptInterface
            public void bindAlias(final String alias, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            boolean ok = PushFacade.bindAlias(MainActivity.this, alias);
                            resolvePushCallback(cbId, ok, ok ? "ok" : "bindAlias failed");
                        } catch (Exception e) {
                            resolvePushCallback(cbId, false, e.getMessage());
                        }
                    }
                });
            }
            @JavascriptInterface
            public void unBindAlias(final String alias, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            boolean ok = PushFacade.unBindAlias(MainActivity.this, alias);
                            resolvePushCallback(cbId, ok, ok ? "ok" : "unBindAlias failed");
                        } catch (Exception e) {
                            resolvePushCallback(cbId, false, e.getMessage());
                        }
                    }
                });
            }
            @JavascriptInterface
            public boolean isPushConfigured() {
                return McmApplication.isPushConfigured();
            }
            @JavascriptInterface
            public String getPushProvider() {
                return McmApplication.getPushProvider();
            }
            @JavascriptInterface
            public void speak(final String text, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            TtsHelper.speak(MainActivity.this, text);
                            resolvePushCallback(cbId, true, "ok");
                        } catch (Exception e) {
                            resolvePushCallback(cbId, false, e.getMessage());
                        }
                    }
                });
            }
            @JavascriptInterface
            public void stopSpeak(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        TtsHelper.stop();
                        resolvePushCallback(cbId, true, "ok");
                    }
                });
            }
            @JavascriptInterface
            public void setPushSpeakEnabled(final boolean enabled, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        TtsHelper.setPushSpeakEnabled(MainActivity.this, enabled);
                        resolvePushCallback(cbId, true, enabled ? "on" : "off");
                    }
                });
            }
            @JavascriptInterface
            public boolean isPushSpeakEnabled() {
                return TtsHelper.isPushSpeakEnabled(MainActivity.this);
            }
            @JavascriptInterface
            public void saveImage(final String src, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { startSaveImage(src, cbId); }
                });
            }
            @JavascriptInterface
            public String getPrivacyUrl() {
                String u = McmApplication.getPrivacyUrl(PRIVACY_URL);
                return u == null ? "" : u;
            }
            @JavascriptInterface
            public void openPrivacyPolicy() {
                // Shows the in-app privacy overlay instead of leaving the app.
                runOnUiThread(new Runnable() {
                    @Override public void run() { showPrivacyPage(); }
                });
            }
            @JavascriptInterface
            public boolean isPrinterConfigured() {
                return XPrinterFacade.isAvailable();
            }
            @JavascriptInterface
            public boolean isPrinterConnected() {
                return XPrinterFacade.isConnected();
            }
            @JavascriptInterface
            public void initPrinter(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.init(MainActivity.this, new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public String listUsbPrinters() {
                return XPrinterFacade.listUsbPrintersJson(MainActivity.this);
            }
            @JavascriptInterface
            public void connectUsbPrinter(final String devicePath, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.connectUsb(MainActivity.this, devicePath,
                                new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public String getSavedPrinter() {
                return XPrinterFacade.getSavedPrinterJson(MainActivity.this);
            }
            @JavascriptInterface
            public void clearSavedPrinter() {
                XPrinterFacade.clearSavedPrinter(MainActivity.this);
            }
            @JavascriptInterface
            public void reconnectSavedPrinter(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.reconnectSaved(MainActivity.this,
                                new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public void disconnectPrinter(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.disconnect(new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public void printRaw(final String hex, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.writeHex(hex, new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public void printText(final String text, final String encoding, final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.printText(text, encoding, new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public void cutPaper(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.cutPaper(new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
            @JavascriptInterface
            public void openCashDrawer(final String cbId) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        XPrinterFacade.openCashDrawer(new XPrinterFacade.ResultCallback() {
                            @Override public void onResult(boolean ok, String message) {
                                resolvePushCallback(cbId, ok, message == null ? "" : message);
                            }
                        });
                    }
                });
            }
        }, "MCMNative");

        // Page lifecycle handling: re-inject the bridge on each finished load, fade the splash
        // once, and switch to the retry page when the main document fails.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Each new document starts without window.MCM, so the bridge script runs after
                // every finished load; inside one document its __installed flag makes repeated
                // runs return early, keeping registered push handlers and pending promises. Values
                // such as isNativeApp, isPushAvailable, pushProvider, isPrinterAvailable and
                // privacyUrl are read from MCMNative once, at install.
                view.evaluateJavascript(BRIDGE_JS, null);
                /* 页面加载完成后淡出 splash。 */
                if (splashOverlay.getVisibility() == View.VISIBLE) {
                    // The 250 ms fade runs only while the splash is still visible, so later page
                    // loads skip it; once faded, the static splash bitmap reference is dropped so
                    // the image is no longer held.
                    splashOverlay.animate().alpha(0f).setDuration(250).withEndAction(() -> {
                        splashOverlay.setVisibility(View.GONE);
                        if (SplashActivity.sRemoteBitmap != null
                                && !SplashActivity.sRemoteBitmap.isRecycled()) {
                            SplashActivity.sRemoteBitmap = null;
                        }
                    }).start();
                }
            }

            @Override
            public void onReceivedError(WebView view,
                                         WebResourceRequest request,
                                         WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the main document replaces the screen; failed images, scripts
                // or other subresources are left to the page.
                if (request.isForMainFrame()) {
                    splashOverlay.setVisibility(View.GONE);
                    showNoNetworkPage();
                }
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Moved to the UI thread because the flow stores pendingPermissionRequest and may
                // show the system permission prompt.
                runOnUiThread(() -> {
                    String[] resources = request.getResources();
                    List<String> androidPermissions = new ArrayList<>();
                    boolean needsAndroidPermission = false;

                    // Only video and audio capture map to Android permissions. For a request of
                    // video plus audio where camera is already granted but the microphone is not,
                    // only RECORD_AUDIO is asked for, and the whole request waits on that answer.
                    for (String resource : resources) {
                        if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                            if (isRuntimePermissionNeeded(Manifest.permission.CAMERA)) {
                                androidPermissions.add(Manifest.permission.CAMERA);
                            }
                            needsAndroidPermission = true;
                        } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            if (isRuntimePermissionNeeded(Manifest.permission.RECORD_AUDIO)) {
                                androidPermissions.add(Manifest.permission.RECORD_AUDIO);
                            }
                            needsAndroidPermission = true;
                        }
                    }

                    // Nothing in the request needs an Android permission, so every resource is
                    // granted at once.
                    if (!needsAndroidPermission) {
                        request.grant(request.getResources());
                        return;
                    }

                    // If no Android permission is missing, the request is granted straight away;
                    // otherwise it waits in pendingPermissionRequest for
                    // REQUEST_CAMERA_PERMISSION.
                    if (!androidPermissions.isEmpty()) {
                        pendingPermissionRequest = request;
                        ApiCompat.requestPermissions(MainActivity.this,
                                androidPermissions.toArray(new String[0]),
                                REQUEST_CAMERA_PERMISSION);
                    } else {
                        request.grant(request.getResources());
                    }
                });
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows while progress is below 100 and hides at 100; onPageFinished also
                // hides it in case the last progress event is missed.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A chooser still open from an earlier request is cancelled with null before the
                // new callback replaces it.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any file type is offered; the accept types in fileChooserParams are not used,
                // and only one file can come back.
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, REQUEST_PICK_FILE);
                } catch (Exception e) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                    return false;
                }
                return true;
            }
        });

        /* ---- 下载 ---- */
        wv.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // Three routes: blob addresses are read by the page and saved as images, image
                // types and data:image addresses go to the image saver, and everything else goes
                // to the system download manager.
                if (url == null || url.isEmpty()) return;
                /* blob: 地址：在页面内读成 data URL 后交给 saveImage；DownloadManager 不支持 blob */
                if (url.startsWith("blob:")) {
                    // A blob address exists only inside the page, so the page itself fetches it,
                    // reads it as a data URL and passes that to saveImage with an empty id;
                    // JSONObject.quote turns the address into a JavaScript string literal, and
                    // script errors are swallowed.
                    String js = "(function(u){try{fetch(u).then(function(r){return r.blob();})"
                        + ".then(function(b){var fr=new FileReader();"
                        + "fr.onload=function(){if(window.MCMNative&&MCMNative.saveImage)"
                        + "MCMNative.saveImage(String(fr.result),'');};"
                        + "fr.readAsDataURL(b);}).catch(function(){});}catch(e){}})("
                        + JSONObject.quote(url) + ");";
                    wv.evaluateJavascript(js, null);
                    return;
                }
                // An image MIME type or a data:image address saves to the gallery instead of
                // Downloads.
                if ((mimeType != null && mimeType.startsWith("image/"))
                        || url.startsWith("data:image")) {
                    startSaveImage(url, null);
                    return;
                }
                enqueueSystemDownload(url, userAgent, contentDisposition, mimeType);
            }
        });

        /* ---- 长按图片保存到相册 ---- */
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only long presses on an image, or an image inside a link, are handled; for
                // those, the hit test extra holds the image address, and returning true consumes
                // the long press.
                WebView.HitTestResult result = wv.getHitTestResult();
                if (result == null) return false;
                int type = result.getType();
                if (type != WebView.HitTestResult.IMAGE_TYPE
                    && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    return false;
                }
                final String src = result.getExtra();
                if (src == null || src.isEmpty()) return false;
                // A one-item menu; choosing its only entry, index 0, saves the image with no
                // promise to answer.
                new android.app.AlertDialog.Builder(MainActivity.this)
                    .setItems(new CharSequence[]{"保存图片到相册"},
                        (dlg, which) -> {
                            if (which == 0) startSaveImage(src, null);
                        })
                    .show();
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch first checks that something is actually pending, so a stale result for the
        // same code does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && pendingPermissionRequest != null) {
            // An empty results array, which happens when the prompt is interrupted, counts as
            // denied; one refused permission also denies.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // The grant covers every resource of the original request, including those that
                // needed no Android permission.
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        } else if (requestCode == REQUEST_SCAN_PERMISSION && scanCallbackId != null) {
            final String cb = scanCallbackId;
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
            }
            if (granted) {
                launchScanner(cb);
            } else {
                scanCallbackId = null;
                scanContinuous = false;
                ScannerActivity.continuousCallback = null;
                resolveScanCallback(cb, false, "相机权限被拒绝，无法扫码");
            }
        } else if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // Push initialization goes ahead whatever the user chose; the prompt only decides
            // whether notifications can be shown.
            final String cb = pushInitCallbackId;
            pushInitCallbackId = null;
            doInitializePush(cb);
        } else if (requestCode == REQUEST_STORAGE_SAVE) {
            // The pending values are read and cleared before the grant check, so a denial leaves
            // nothing waiting for the next prompt.
            final String cb = pendingSaveCbId;
            final String src = pendingSaveSrc;
            final Runnable dl = pendingDownloadAction;
            pendingSaveSrc = null;
            pendingSaveCbId = null;
            pendingDownloadAction = null;

            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
            }
            if (!granted) {
                Toast.makeText(this, "需要存储权限才能保存/下载", Toast.LENGTH_SHORT).show();
                // For downloads and long-press saves the id is null and resolvePushCallback does
                // nothing, leaving only the toast.
                resolvePushCallback(cb, false, "存储权限被拒绝");
                return;
            }
            // A pending download wins over a pending image source since both share this request
            // code.
            if (dl != null) {
                dl.run();
            } else if (src != null) {
                doSaveImage(src, cb);
            }
        }
    }

    /**
     * An empty or blank source is refused with a toast and a rejected promise; otherwise the save
     * may first wait for storage permission.
     */
    private void startSaveImage(final String src, final String cbId) {
        if (src == null || src.trim().isEmpty()) {
            Toast.makeText(this, "图片地址为空", Toast.LENGTH_SHORT).show();
            resolvePushCallback(cbId, false, "空图片地址");
            return;
        }
        /* API<=28 老机型写公共相册/应用外目录需要 WRITE_EXTERNAL_STORAGE */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && isRuntimePermissionNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingSaveSrc = src;
            pendingSaveCbId = cbId;
            ApiCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_SAVE);
            return;
        }
        doSaveImage(src, cbId);
    }

    /**
     * MediaSaveHelper reports through onDone, which is wrapped in runOnUiThread so the toast and
     * script run on the UI thread whatever thread calls it; a null message becomes a plain saved
     * or failed text.
     */
    private void doSaveImage(String src, final String cbId) {
        Toast.makeText(this, "正在保存…", Toast.LENGTH_SHORT).show();
        MediaSaveHelper.saveAsync(this, src, new MediaSaveHelper.Callback() {
            @Override
            public void onDone(final boolean ok, final String message) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(MainActivity.this,
                                message == null ? (ok ? "已保存" : "保存失败") : message,
                                Toast.LENGTH_SHORT).show();
                        // Only a real id is answered; the long-press, direct download and blob
                        // routes pass null or an empty string.
                        if (cbId != null && !cbId.isEmpty()) {
                            resolvePushCallback(cbId, ok, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * 系统下载器兜底：保存到公共目录 Downloads。
     */
    private void enqueueSystemDownload(final String url,
                                      final String userAgent,
                                      final String contentDisposition,
                                      final String mimeType) {
        // Same API 28 permission rule as image saving; the arguments are captured in a Runnable so
        // the download can resume after the prompt.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && isRuntimePermissionNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingDownloadAction = new Runnable() {
                @Override public void run() {
                    enqueueSystemDownloadNow(url, userAgent, contentDisposition, mimeType);
                }
            };
            ApiCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_SAVE);
            return;
        }
        enqueueSystemDownloadNow(url, userAgent, contentDisposition, mimeType);
    }

    private void enqueueSystemDownloadNow(String url,
                                         String userAgent,
                                         String contentDisposition,
                                         String mimeType) {
        try {
            // The file name is guessed from the URL, Content-Disposition and MIME type and written
            // to the public Downloads folder; the page's User-Agent is sent along, and a
            // completion notification is shown.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            if (userAgent != null && !userAgent.isEmpty()) {
                req.addRequestHeader("User-Agent", userAgent);
            }
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(req);
                Toast.makeText(this, "已开始下载", Toast.LENGTH_SHORT).show();
            } else {
                // A missing DownloadManager is thrown into the same catch as a bad URL so both end
                // with one failure toast.
                throw new Exception("DownloadManager 不可用");
            }
        } catch (Exception e) {
            Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty id is ignored without any reply. Mode and id are stored before the permission
     * prompt because the permission and activity result handlers read them from the fields.
     */
    private void startScan(String cbId, boolean continuous) {
        if (cbId == null || cbId.isEmpty()) return;
        scanContinuous = continuous;
        scanCallbackId = cbId;
        if (isRuntimePermissionNeeded(Manifest.permission.CAMERA)) {
            ApiCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_SCAN_PERMISSION);
        } else {
            launchScanner(cbId);
        }
    }

    /**
     * The mode travels to ScannerActivity as the mcm_continuous extra; in continuous mode each
     * code comes back through a static callback that reads scanCallbackId at call time, so codes
     * arriving after the scanner's result cleared the id are dropped.
     */
    private void launchScanner(String cbId) {
        scanCallbackId = cbId;
        try {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("mcm_continuous", scanContinuous);
            if (scanContinuous) {
                ScannerActivity.continuousCallback = new ScannerActivity.ContinuousCallback() {
                    @Override public void onResult(String text) {
                        resolveScanItem(scanCallbackId, text);
                    }
                };
            } else {
                ScannerActivity.continuousCallback = null;
            }
            startActivityForResult(intent, REQUEST_SCAN);
        } catch (Exception e) {
            // If the scanner cannot start, the state is reset and the promise rejects with the
            // exception message.
            scanCallbackId = null;
            scanContinuous = false;
            ScannerActivity.continuousCallback = null;
            resolveScanCallback(cbId, false, "扫码启动失败：" + e.getMessage());
        }
    }

    /**
     * May be called from the scanner's callback, so the script is posted to the UI thread; both id
     * and text are quoted as JavaScript string literals.
     */
    private void resolveScanItem(final String cbId, final String text) {
        if (cbId == null) return;
        final String js = "window.MCM && window.MCM.__scanItem("
                + JSONObject.quote(cbId) + ","
                + JSONObject.quote(text) + ");";
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Resolves a continuous scan's promise with no value; __scanDone deletes the entry so later
     * items for that id are ignored.
     */
    private void resolveScanDone(final String cbId) {
        if (cbId == null) return;
        final String js = "window.MCM && window.MCM.__scanDone("
                + JSONObject.quote(cbId) + ");";
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * A null payload is written as JavaScript null, which makes a rejection use the page's
     * 'cancelled' text. An example script: window.MCM &&
     * window.MCM.__scanResult("scb_2_123",true,"ABC").
     */
    private void resolveScanCallback(final String cbId, final boolean ok, final String payload) {
        if (cbId == null) return;
        final String js = "window.MCM && window.MCM.__scanResult("
                + JSONObject.quote(cbId) + ","
                + (ok ? "true," : "false,")
                + (payload == null ? "null" : JSONObject.quote(payload))
                + ");";
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /* -------------------- 推送 -------------------- */

    private void startInitPush(String cbId) {
        // An empty id is ignored. Without a configured push key the call rejects; after a
        // successful init it answers with the current client id, which may be empty.
        if (cbId == null || cbId.isEmpty()) return;
        if (!McmApplication.isPushConfigured()) {
            resolvePushCallback(cbId, false,
                "未配置推送，打包时请传入 getui_appid 或 jpush_appkey");
            return;
        }
        if (pushInitialized) {
            resolvePushCallback(cbId, true, currentPushClientId());
            return;
        }
        // Android 13 and later need POST_NOTIFICATIONS to show notifications; the id waits in
        // pushInitCallbackId while the prompt is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && isRuntimePermissionNeeded(Manifest.permission.POST_NOTIFICATIONS)) {
            pushInitCallbackId = cbId;
            ApiCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_POST_NOTIFICATIONS);
            return;
        }
        doInitializePush(cbId);
    }

    private void doInitializePush(String cbId) {
        try {
            // pushInitialized is set whether or not a client id came back; an empty or null id
            // still resolves successfully with an empty string and is not stored in PushBridge.
            String clientId = PushFacade.initialize(this);
            pushInitialized = true;
            if (clientId != null && !clientId.isEmpty()) {
                PushBridge.setClientId(clientId);
            }
            resolvePushCallback(cbId, true, clientId == null ? "" : clientId);
        } catch (Exception e) {
            resolvePushCallback(cbId, false, "推送初始化失败：" + e.getMessage());
        }
    }

    /**
     * Prefers the id cached in PushBridge, falls back to asking the push facade and ignores its
     * failures; never returns null.
     */
    private String currentPushClientId() {
        String id = PushBridge.getClientId();
        if (id == null || id.isEmpty()) {
            try { id = PushFacade.getClientId(this); } catch (Exception ignored) { }
        }
        return id == null ? "" : id;
    }

    /**
     * Does not initialize; a missing id rejects with a hint to call initPush first.
     */
    private void resolveGetClientId(String cbId) {
        if (!McmApplication.isPushConfigured()) {
            resolvePushCallback(cbId, false, "未配置推送 AppID/AppKey");
            return;
        }
        String id = currentPushClientId();
        if (id != null && !id.isEmpty()) {
            resolvePushCallback(cbId, true, id);
            return;
        }
        resolvePushCallback(cbId, false,
            "ClientID 尚未生成，请先调用 initPush 并等待联网");
    }

    /**
     * Settles any promise in the page's shared callback map, so push, speech, image saving and
     * printer calls all use it; a null id does nothing, and the window.MCM guard makes the script
     * a no-op when the bridge is not installed.
     */
    private void resolvePushCallback(final String cbId, final boolean ok, final String payload) {
        if (cbId == null) return;
        final String js = "window.MCM && window.MCM.__pushResult("
                + JSONObject.quote(cbId) + ","
                + (ok ? "true," : "false,")
                + (payload == null ? "null" : JSONObject.quote(payload))
                + ");";
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /** 把推送事件 JSON 转给 H5 的 window.MCM.__onPush。 */
    void dispatchPushToH5(final String json) {
        // The JSON text is sent as one quoted string; __onPush parses it back and calls each
        // registered handler, ignoring errors thrown by handlers.
        if (json == null) return;
        final String js = "window.MCM && window.MCM.__onPush("
                + JSONObject.quote(json) + ");";
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan state is copied and cleared before settling, so nothing refers to the finished
        // scan afterwards, including the static continuous callback.
        if (requestCode == REQUEST_SCAN) {
            final String cb = scanCallbackId;
            boolean wasContinuous = scanContinuous;
            scanCallbackId = null;
            scanContinuous = false;
            ScannerActivity.continuousCallback = null;
            /* 扫码页返回后短时间内忽略返回键 */
            ignoreBackUntilMs = System.currentTimeMillis() + 400L;
            // A continuous scan has already delivered its codes through __scanItem, so only the
            // pending promise is closed here.
            if (wasContinuous) {
                /* 连续扫码结束：只关闭 pending Promise，不重复 resolve 已回调过的码 */
                resolveScanDone(cb);
            } else if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra("SCAN_RESULT") != null) {
                resolveScanCallback(cb, true, data.getStringExtra("SCAN_RESULT"));
            } else {
                resolveScanCallback(cb, false, "cancelled");
            }
            return;
        }

        // Any other result with an open chooser settles it: only a successful REQUEST_PICK_FILE
        // with a data Uri gives a one-element array, every other case gives null.
        if (fileUploadCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_FILE
                && data != null && data.getData() != null) {
            results = new Uri[]{data.getData()};
        }
        fileUploadCallback.onReceiveValue(results);
        fileUploadCallback = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history so proceedAfterPrivacy can restore it after the activity is
        // recreated.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent; a new valid target_url is
        // loaded in the existing WebView, and a notification payload is forwarded either way.
        setIntent(intent);
        String newUrl = intent.getStringExtra("target_url");
        if (isWebUrl(newUrl) && webView != null) {
            webView.loadUrl(newUrl);
        }
        /* 热启动点通知：把 payload 转给 H5 */
        handlePushPayloadIntent(intent);
    }

    /**
     * True only for http and https addresses; null is rejected before the URLUtil checks.
     */
    private static boolean isWebUrl(String url) {
        return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /**
     * Wraps the payload string unparsed, giving for example
     * {"type":"notification","action":"clicked","payload":"abc"}; JSON errors are ignored.
     */
    private void handlePushPayloadIntent(Intent intent) {
        if (intent == null) return;
        String payload = intent.getStringExtra("push_payload");
        if (payload == null || payload.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("type", "notification");
            o.put("action", "clicked");
            o.put("payload", payload);
            dispatchPushToH5(o.toString());
        } catch (Exception e) {
        }
    }

    /* -------------------- 电池优化 -------------------- */

    private void checkBatteryOptimization() {
        /* 未配置推送时不提示 */
        if (!McmApplication.isPushConfigured()) return;
        // The battery optimization check exists from API 23. The prompt appears at most once in 24
        // hours, which is 86,400,000 ms, counted from the last "later" tap: if that tap was 10
        // hours ago nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            SharedPreferences sp = getSharedPreferences(McmApplication.PREF_NAME, MODE_PRIVATE);
            long lastShown = sp.getLong("battery_dialog_last", 0);
            if (System.currentTimeMillis() - lastShown < 24 * 60 * 60 * 1000L) return;
            showBatteryDialog();
        }
    }

    private void showBatteryDialog() {
        // Same card layout as the privacy dialog and likewise not cancelable, so one of its
        // buttons must be tapped.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFFFFFFF);
        card.setCornerRadius(18 * density);
        root.setBackground(card);
        int p = (int) (24 * density);
        root.setPadding(p, (int) (26 * density), p, (int) (22 * density));

        /* 标题 */
        TextView title = new TextView(this);
        title.setText("保持后台运行");
        title.setTextColor(Color.parseColor("#18181b"));
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        /* 正文 */
        TextView msg = new TextView(this);
        msg.setText("为防止 APP 被系统杀死，建议关闭电池优化。\n\n"
                + "点击「立即设置」→ 选择「所有应用」→ 找到本应用 → 选择「不优化」。");
        msg.setTextColor(Color.parseColor("#52525b"));
        msg.setTextSize(14);
        msg.setLineSpacing(2 * density, 1.45f);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = (int) (14 * density);
        msg.setLayoutParams(msgLp);
        root.addView(msg);

        /* 按钮行 */
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = (int) (24 * density);
        btnRow.setLayoutParams(rowLp);

        TextView btnCancel = makeDialogButton(density, false, "稍后提醒");
        TextView btnOk = makeDialogButton(density, true, "立即设置");
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(0, (int) (46 * density), 1));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, (int) (46 * density), 1);
        okLp.leftMargin = (int) (12 * density);
        btnRow.addView(btnOk, okLp);
        root.addView(btnRow);

        // Only "later" records the time; the settings button does not, so the prompt returns on
        // the next check while optimization is still on.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getSharedPreferences(McmApplication.PREF_NAME, MODE_PRIVATE).edit()
                        .putLong("battery_dialog_last", System.currentTimeMillis()).apply();
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Asks the system directly to exempt this package; if that intent cannot start,
                // the app details screen is opened instead, and the dialog closes in both cases.
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            /* 宽度为屏幕 86% */
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.5f;
            int screenW = getResources().getDisplayMetrics().widthPixels;
            lp.width = (int) (screenW * 0.86f);
            w.setAttributes(lp);
        }
        dialog.show();
    }

    /**
     * Primary buttons are dark with white text; secondary ones are white with a 1 dp grey border;
     * both have 10 dp corners.
     */
    private TextView makeDialogButton(float density, boolean primary, String text) {
        final TextView btn = new TextView(this);
        btn.setText(text);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(15);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setClickable(true);
        btn.setFocusable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * density);
        final int normal;
        final int pressed;
        if (primary) {
            normal = Color.parseColor("#18181b");
            pressed = Color.parseColor("#27272a");
            bg.setColor(normal);
            btn.setTextColor(Color.WHITE);
        } else {
            normal = Color.WHITE;
            pressed = Color.parseColor("#f4f4f5");
            bg.setColor(normal);
            bg.setStroke((int) (1 * density), Color.parseColor("#e4e4e7"));
            btn.setTextColor(Color.parseColor("#18181b"));
        }
        btn.setBackground(bg);
        // Swaps the background colour on down and back on up or cancel; returning false leaves the
        // event to the view, so its click listener still fires.
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) bg.setColor(pressed);
                else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) bg.setColor(normal);
                return false;
            }
        });
        return btn;
    }

    /* -------------------- 原生提示 -------------------- */

    private void showNoNetworkPage() {
        // Replaces the whole content view, so it works both before the page is built and after a
        // main-frame error; bars and insets are applied again for the new root. Margins and
        // padding here are raw pixels.
        applySystemBars();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.WHITE);
        layout.setGravity(Gravity.CENTER);
        applyContentWindowInsets(layout);

        TextView title = new TextView(this);
        title.setText("网络连接失败");
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#1d1d1f"));
        title.setGravity(Gravity.CENTER);

        TextView sub = new TextView(this);
        sub.setText("请检查网络连接后重试");
        sub.setTextSize(14);
        sub.setTextColor(Color.parseColor("#86868b"));
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = 8;
        sub.setLayoutParams(subLp);

        /* 重试按钮 */
        TextView btn = new TextView(this);
        btn.setText("重新加载");
        btn.setTextSize(15);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(48, 24, 48, 24);
        btn.setBackgroundColor(Color.parseColor("#0071E3"));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = 32;
        btn.setLayoutParams(btnLp);
        // Recreating reruns onCreate from the start; while still offline the tap does nothing.
        btn.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                recreate();
            }
        });

        layout.addView(title);
        layout.addView(sub);
        layout.addView(btn);
        setContentView(layout);
    }

    /** 退出 APP。 */
    private void exitApp() {
        // Finishes this activity and every activity below it in the task that shares its affinity.
        finishAffinity();
    }

    /**
     * Below API 23 permissions are granted at install, so this is always false there and no prompt
     * is shown.
     */
    private boolean isRuntimePermissionNeeded(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ApiCompat.checkPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * No connectivity service, no active network or any exception counts as offline.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private void applySystemBars() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        int uiOptions = decor.getSystemUiVisibility();
        uiOptions &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(uiOptions);
    }

    private void applyContentWindowInsets(View view) {
        // Pads the view by the system bar sizes and returns the insets unconsumed;
        // requestApplyInsets starts a new inset pass so the padding is also set when the view is
        // already laid out.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    private void addPrivacyEntryButton(FrameLayout root) {
        // Only shown when a privacy URL is configured; sits top right, 10 dp from the edges, on a
        // rounded, partly transparent dark background.
        if (!McmApplication.isPrivacyConfigured(PRIVACY_URL)) return;

        float density = getResources().getDisplayMetrics().density;
        TextView btn = new TextView(this);
        btn.setText("隐私政策");
        btn.setTextSize(12);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(
                Math.round(10f * density),
                Math.round(5f * density),
                Math.round(10f * density),
                Math.round(5f * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#B818181B"));
        bg.setCornerRadius(14f * density);
        btn.setBackground(bg);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = Math.round(10f * density);
        lp.rightMargin = Math.round(10f * density);
        root.addView(btn, lp);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyPage();
            }
        });
    }

    /** 隐藏打印测试入口（连点左上角）。 */
    private void addPrinterSecretHotspot(FrameLayout root) {
        // Added only when the printer is available: a 56 dp transparent square in the top-left
        // corner.
        if (!XPrinterFacade.isAvailable()) return;
        int size = Math.round(56f * getResources().getDisplayMetrics().density);
        View spot = new View(this);
        spot.setBackgroundColor(Color.TRANSPARENT);
        spot.setClickable(false);
        spot.setContentDescription("printer_secret");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.START;
        root.addView(spot, lp);
        spot.bringToFront();
        // The view is not clickable and its listener returns false, so it does not take the down
        // event; the gesture falls through to the WebView underneath, and the listener sees about
        // one down event per tap. The tenth counted touch within the gap rule opens the test page.
        spot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long now = System.currentTimeMillis();
                if (now - printerSecretTapAt > PRINTER_SECRET_TAP_WINDOW_MS) {
                    printerSecretTapCount = 0;
                }
                printerSecretTapAt = now;
                printerSecretTapCount++;
                if (printerSecretTapCount >= PRINTER_SECRET_TAPS) {
                    printerSecretTapCount = 0;
                    if (printerDemoShowing) {
                        Toast.makeText(MainActivity.this, "已在打印测试页",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "打开打印测试",
                                Toast.LENGTH_SHORT).show();
                        showPrinterDemo();
                    }
                }
                return false;
            }
        });
    }

    private void showPrinterDemo() {
        // Falls back to the default address if none was recorded, so hidePrinterDemo always has
        // somewhere to return; the bundled test page gets the bridge through the usual
        // onPageFinished injection.
        if (webView == null) return;
        if (businessUrl == null || businessUrl.isEmpty()) {
            businessUrl = "https://app.example/";
        }
        printerDemoShowing = true;
        webView.loadUrl("file:///android_asset/printer_demo.html");
    }

    private void hidePrinterDemo() {
        if (webView == null) return;
        printerDemoShowing = false;
        // Returns to the recorded business address, only when it is http(s).
        String u = businessUrl != null && !businessUrl.isEmpty()
                ? businessUrl : "https://app.example/";
        if (u.startsWith("http://") || u.startsWith("https://")) {
            webView.loadUrl(u);
        }
    }

    private void showPrivacyPage() {
        String url = McmApplication.getPrivacyUrl(PRIVACY_URL);
        // Only http(s) privacy addresses are opened.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) return;

        // On the no-network path contentLayout is null, so the address opens in an external app
        // instead of the overlay.
        if (contentLayout == null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) { }
            return;
        }

        if (privacyPageOverlay == null) {
            privacyPageOverlay = buildPrivacyPageOverlay();
            contentLayout.addView(privacyPageOverlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // privacyPageWeb is created inside buildPrivacyPageOverlay, so this runs after the overlay
        // exists; bringToFront keeps the overlay above the page and the entry button.
        if (privacyPageWeb != null) {
            privacyPageWeb.loadUrl(url);
        }
        privacyPageOverlay.setVisibility(View.VISIBLE);
        privacyPageOverlay.bringToFront();
    }

    /**
     * Hides the overlay and stops any load still running; the cleared history keeps the next visit
     * from carrying old pages.
     */
    private void hidePrivacyPage() {
        if (privacyPageOverlay != null) {
            privacyPageOverlay.setVisibility(View.GONE);
        }
        if (privacyPageWeb != null) {
            privacyPageWeb.stopLoading();
            privacyPageWeb.clearHistory();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View buildPrivacyPageOverlay() {
        final float density = getResources().getDisplayMetrics().density;

        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(Color.WHITE);
        overlay.setClickable(true);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(
                Math.round(8f * density),
                Math.round(10f * density),
                Math.round(12f * density),
                Math.round(10f * density));
        header.setBackgroundColor(Color.parseColor("#FAFAFA"));

        TextView back = new TextView(this);
        back.setText("返回");
        back.setTextSize(15);
        back.setTextColor(Color.parseColor("#18181b"));
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setPadding(
                Math.round(8f * density),
                Math.round(6f * density),
                Math.round(8f * density),
                Math.round(6f * density));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrivacyPage();
            }
        });
        header.addView(back);

        TextView title = new TextView(this);
        title.setText("隐私政策");
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#18181b"));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(tlp);
        title.setGravity(Gravity.CENTER);
        header.addView(title);

        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(Math.round(48f * density), 1));
        header.addView(spacer);

        overlay.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(this);
        line.setBackgroundColor(Color.parseColor("#E4E4E7"));
        overlay.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(density))));

        // Assigned to the field as a side effect; each finished load clears its history, so the
        // overlay never builds a back stack of its own.
        privacyPageWeb = new WebView(this);
        privacyPageWeb.getSettings().setJavaScriptEnabled(true);
        privacyPageWeb.getSettings().setDomStorageEnabled(true);
        privacyPageWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (view != null) {
                    view.clearHistory();
                }
            }
        });
        overlay.addView(privacyPageWeb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));

        return overlay;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: the short ignore window after scanning, the privacy
        // overlay, the printer test page, WebView history, and finally the default action, which
        // closes the activity.
        if (System.currentTimeMillis() < ignoreBackUntilMs) return;
        if (privacyPageOverlay != null && privacyPageOverlay.getVisibility() == View.VISIBLE) {
            hidePrivacyPage();
            return;
        }
        if (printerDemoShowing) {
            hidePrinterDemo();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
