/*
 * Shows the till's web interface in a full-screen WebView and starts the engine it talks to.
 * onCreate builds the view tree in code (WebView, a thin progress bar along the top, and a hidden
 * offline panel with a retry button), configures the WebView, then calls startEngineAndLoad. That
 * method counts a start attempt, starts EngineService and hands a fresh generation number with
 * ready and failure callbacks to a daemon waiting thread. Navigation is filtered by
 * shouldOverrideUrl against the app origin held in DownloadUtil.appUri, and file choosing,
 * camera capture, downloads and back handling keep their pending state in public fields shared
 * with helper classes.
 */
package com.galbevex.fnb.tablet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galbevex.fnb.R;

import java.io.File;
import java.io.IOException;

import unnamed.BackCallbacks;
import unnamed.CertificatePin;
import unnamed.DispatchTask;
import unnamed.DownloadRequest;
import unnamed.DownloadStartListener;
import unnamed.DownloadUtil;
import unnamed.EnginePoller;
import unnamed.InsetsPadder;
import unnamed.MainActivityTask;
import unnamed.MainBackCallback;
import unnamed.MainChromeClient;
import unnamed.MainClickListener;
import unnamed.MainWebViewClient;
import unnamed.WebBridge;
import unnamed.WindowDecor;

public final class MainActivity extends Activity {
    /**
     * Request code matched in onActivityResult to pick out the file chooser result.
     */
    public static final int FILE_REQUEST_CODE = 4101;
    public static final int DEFAULT_CODE = 0;

    public WebView webView;
    public FrameLayout root;
    public ProgressBar progressBar;
    public LinearLayout offlinePanel;
    public TextView offlineTitle;
    public TextView offlineMessage;
    public Bundle savedState;
    public int sslErrorCount;
    public long lastAttemptTime;
    public boolean pageLoaded;
    /** Set when an engine restart was refused by the 5-second limit; the next page finish shows the offline panel. */
    public boolean engineWaiting;
    public volatile String currentOrigin;
    public CertificatePin certificatePin;

    /**
     * Pending WebView file chooser callback; onActivityResult and onDestroy both answer it and
     * then clear it, so it is answered once.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Photo file and content URI prepared by createChooserWithCamera; onActivityResult clears both
     * when the result arrives.
     */
    public File cameraFile;
    public Uri cameraUri;
    /** Download waiting for the storage permission. */
    public DownloadRequest pendingDownload;

    /**
     * Starts the engine service and waits for it on a background thread; the
     * ready or failure callback runs when the wait ends.
     */
    public final void startEngineAndLoad() {
        // Any earlier failure panel is hidden and an indeterminate bar shows while the engine
        // comes up.
        offlinePanel.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        MainActivityTask onEngineReady = new MainActivityTask(this, MainActivityTask.LOAD_PAGE);
        MainActivityTask onEngineFailed = new MainActivityTask(this, MainActivityTask.SHOW_OFFLINE);
        // Each call takes a new generation number, passed to the failure dispatch and to the
        // waiting thread together with the callbacks.
        final int currentGeneration = DownloadUtil.generation.incrementAndGet();
        // THE NOTIFICATION PERMISSION IS ASKED FOR ONLY ONCE
        if (!DownloadUtil.notificationPermissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // notificationPermissionAsked is a static field set before the permission check, so
            // even a denied request is not asked again on later retries in this process.
            DownloadUtil.notificationPermissionAsked = true;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        4104);
            }
        }
        Context serviceContext = getApplicationContext();
        // The attempt is counted before startService so currentStatus reports starting from here
        // on; EngineService counts only intentless restarts, so this start is not counted twice.
        synchronized (EngineService.class) {
            EngineService.startCount++;
            EngineService.lastError = "";
        }
        try {
            serviceContext.startService(new Intent(serviceContext, EngineService.class));
        } catch (RuntimeException refused) {
            Log.w("GalbevexEngine", "the engine service could not be started", refused);
            // The count is taken back and an error recorded, so currentStatus moves from starting
            // to failed.
            synchronized (EngineService.class) {
                EngineService.startCount--;
                EngineService.lastError = "service start refused";
            }
            // The failure callback is posted to the main handler rather than run directly, so it
            // runs after this method has returned.
            DownloadUtil.mainHandler.post(new DispatchTask(this, currentGeneration, onEngineFailed, 0));
            return;
        }
        // The waiting thread is a daemon, so a wait still in progress does not keep the JVM from
        // exiting.
        Thread wait = new Thread(new EnginePoller(this, currentGeneration, onEngineReady, onEngineFailed), "galbevex-engine-wait");
        wait.setDaemon(true);
        wait.start();
    }

    /** Shows the panel for a failed engine start. */
    public final void showOfflineState() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        // The offline panel is reused for engine failures by swapping in the failure texts over
        // the offline texts set in onCreate.
        offlineTitle.setText(R.string.engine_failed_title);
        offlineMessage.setText(R.string.engine_failed_message);
        offlinePanel.setVisibility(View.VISIBLE);
        // bringToFront puts the panel above the WebView and progress bar in the FrameLayout.
        offlinePanel.bringToFront();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(getColor(R.color.galbevex_green_deep));
        getWindow().setNavigationBarColor(getColor(R.color.galbevex_cream));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.galbevex_cream));
        webView = new WebView(this);
        // Children stack in the FrameLayout in add order: WebView at the bottom, then the progress
        // bar, then the offline panel on top.
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar spans the width and is 3 dp tall; at density 2.0, dp(3) gives 6 pixels.
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
        progressParams.gravity = Gravity.TOP;
        root.addView(progressBar, progressParams);

        offlinePanel = new LinearLayout(this);
        offlinePanel.setOrientation(LinearLayout.VERTICAL);
        offlinePanel.setGravity(Gravity.CENTER);
        offlinePanel.setPadding(dp(32), dp(32), dp(32), dp(32));
        offlinePanel.setBackgroundColor(getColor(R.color.galbevex_cream));

        TextView logo = new TextView(this);
        logo.setText("\u25cf");
        logo.setTextSize(42);
        logo.setTextColor(getColor(R.color.galbevex_gold));
        logo.setGravity(Gravity.CENTER);
        offlinePanel.addView(logo);

        offlineTitle = new TextView(this);
        offlineTitle.setText(R.string.offline_title);
        offlineTitle.setTextSize(24);
        offlineTitle.setTextColor(getColor(R.color.galbevex_ink));
        offlineTitle.setGravity(Gravity.CENTER);
        offlineTitle.setPadding(0, dp(12), 0, dp(8));
        offlinePanel.addView(offlineTitle);

        offlineMessage = new TextView(this);
        offlineMessage.setText(R.string.offline_message);
        offlineMessage.setTextSize(16);
        offlineMessage.setTextColor(Color.rgb(83, 96, 89));
        offlineMessage.setGravity(Gravity.CENTER);
        offlineMessage.setMaxWidth(dp(430));
        offlineMessage.setPadding(0, 0, 0, dp(22));
        offlinePanel.addView(offlineMessage);

        Button retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(16);
        retryButton.setAllCaps(false);
        retryButton.setPadding(dp(28), dp(10), dp(28), dp(10));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(getColor(R.color.galbevex_green));
        buttonBackground.setCornerRadius(dp(14));
        retryButton.setBackground(buttonBackground);
        retryButton.setOnClickListener(new MainClickListener(this));
        offlinePanel.addView(retryButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        offlinePanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams offlineParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        offlineParams.gravity = Gravity.CENTER;
        root.addView(offlinePanel, offlineParams);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // R = 11
            WindowDecor.disableDecorFit(getWindow());
            root.setOnApplyWindowInsetsListener(new InsetsPadder());
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File URLs are refused, and mixed content is never allowed, so an HTTPS page cannot pull
        // in HTTP resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The app tag is appended to the WebView's default user agent instead of replacing it.
        settings.setUserAgentString(
                settings.getUserAgentString() + " GalbevexFNBTablet/1.3.1");
        settings.setSafeBrowsingEnabled(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused; startDownload reads the WebView's cookies for the
        // download URL.
        cookies.setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Pages in the WebView can call WebBridge through the global GalbevexNative; onDestroy
        // removes it by the same name.
        webView.addJavascriptInterface(new WebBridge(this), "GalbevexNative");
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        // The bundle from onCreate is kept so onSaveInstanceState can pass it on.
        savedState = savedInstanceState;
        startEngineAndLoad();
        // From Android 13 back gestures go to MainBackCallback; onBackPressed covers older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbacks.registerBackCallback(
                    getOnBackInvokedDispatcher(),
                    new MainBackCallback(this));
        }
    }

    /**
     * Back first closes a visible offline panel, then walks WebView history, and finishes the
     * activity only when neither applies.
     */
    public final void handleBack() {
        if (offlinePanel.getVisibility() == View.VISIBLE) {
            offlinePanel.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // FROM TIRAMISU ON THE REGISTERED BACK CALLBACK HANDLES BACK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            handleBack();
            return;
        }
        // On Android 13 and later, default back handling runs if this method is reached.
        super.onBackPressed();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or arriving when no chooser is waiting, are ignored.
        if (requestCode != FILE_REQUEST_CODE || filePathCallback == null) return;
        // parseResult gives null when the user cancelled or returned no data.
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        File capturedFile = cameraFile;
        Uri capturedUri = cameraUri;
        // The camera fields are cleared before use, so the next chooser starts fresh whatever
        // happens below.
        cameraFile = null;
        cameraUri = null;
        // A CAMERA PHOTO IS ONLY USED WHEN NOTHING ELSE WAS PICKED; OTHERWISE IT IS DELETED
        if (capturedFile != null) {
            // Example: the user chose the camera, the picker returned no URIs, the result is
            // RESULT_OK and the file has bytes, so the photo URI is sent; a zero-length file means
            // the camera wrote nothing and it is deleted.
            if (result == null && resultCode == RESULT_OK && capturedFile.length() > 0) {
                result = new Uri[]{capturedUri};
            } else {
                capturedFile.delete();
            }
        }
        // A null result tells the WebView the choice was cancelled; the callback is then dropped
        // because it is answered only once.
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4103 is handled here; the waiting download is taken and cleared
        // whatever the outcome.
        if (requestCode != 4103) return;
        DownloadRequest request = pendingDownload;
        pendingDownload = null;
        for (int index = 0; index < permissions.length; index++) {
            // The download starts only if WRITE_EXTERNAL_STORAGE was granted; the index check
            // covers a grantResults array shorter than permissions.
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[index])
                    && index < grantResults.length
                    && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                if (request != null) startDownload(request);
                return;
            }
        }
        if (request != null) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    public final void startDownload(DownloadRequest request) {
        try {
            // A runtime failure while handing the download on ends in the failure toast below.
            String url = request.url;
            String mimeType = request.mimeType;
            // guessFileName derives the name from the URL, the Content-Disposition value and the
            // MIME type.
            String fileName = URLUtil.guessFileName(
                    url, request.contentDisposition, mimeType);
            // The WebView's cookies for the URL are passed on, so the download sends the same
            // cookies as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            DownloadUtil.startDownload(
                    this, url, fileName, mimeType, cookie);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException failure) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    public final int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel; 14 dp at density 1.5 gives 21.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override public final void onResume() { super.onResume(); webView.onResume(); }

    @Override public final void onPause() {
        // Cookies are flushed to storage on pause so they persist if the process is killed
        // afterwards.
        CookieManager.getInstance().flush();
        webView.onPause();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Once onCreate received a saved bundle, that bundle is passed on instead of the WebView's
        // current state.
        if (savedState != null) {
            outState.putAll(savedState);
        } else {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // A file chooser still waiting is cancelled before the WebView goes away.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (webView != null) {
            // The WebView is detached from root before destroy, and its clients and bridge are
            // removed so no further callbacks reach this activity.
            root.removeView(webView);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeJavascriptInterface("GalbevexNative");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns false to let the WebView load the URL itself and true to block it; app-origin, about
     * and blob URLs load in place, other URLs open in an external app only after a user gesture,
     * and file, content, javascript, intent or scheme-less URLs are always blocked, as is a null
     * URI.
     */
    public final boolean shouldOverrideUrl(Uri uri, boolean fromGesture) {
        if (isAppUri(uri)) return false;
        String scheme = uri == null ? null : uri.getScheme();
        if ("about".equalsIgnoreCase(scheme) || "blob".equalsIgnoreCase(scheme)) return false;
        if (!fromGesture
                || scheme == null
                || "file".equalsIgnoreCase(scheme)
                || "content".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme)
                || "intent".equalsIgnoreCase(scheme)) {
            return true;
        }
        try {
            // true is returned even when no app handles the URL, so the WebView never loads it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException missingApplication) {
            Toast.makeText(this, R.string.no_handler, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Compares scheme, host and effective port with DownloadUtil.appUri, ignoring case; false
     * when either URI lacks a scheme or host or no app URI is set.
     */
    public static boolean isAppUri(Uri value) {
        Uri appUri = DownloadUtil.appUri;
        return value != null
                && appUri != null
                && value.getScheme() != null
                && value.getHost() != null
                && appUri.getScheme().equalsIgnoreCase(value.getScheme())
                && appUri.getHost().equalsIgnoreCase(value.getHost())
                && portOf(value) == portOf(appUri);
    }

    public static int portOf(Uri value) {
        if (value.getPort() != -1) return value.getPort();
        return "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
    }

    public static boolean isAppUrlString(MainActivity activity, String value) {
        // A null string is never an app URL.
        return value != null && isAppUri(Uri.parse(value));
    }

    public static void setCurrentOrigin(MainActivity activity, String originUrl) {
        Uri uri = (originUrl == null) ? null : Uri.parse(originUrl);
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            activity.currentOrigin = null;
        } else {
            activity.currentOrigin = uri.getScheme()
                    + "://" + uri.getHost() + ":" + portOf(uri);
        }
    }

    /**
     * Offers the camera next to the file picker when the accepted types allow
     * images; otherwise the picker intent is returned unchanged.
     */
    public static Intent createChooserWithCamera(
            MainActivity activity,
            Intent baseIntent,
            String[] directMimeTypes) {
        // Earlier camera fields are cleared first, so returning the plain picker leaves none
        // behind.
        activity.cameraFile = null;
        activity.cameraUri = null;
        boolean acceptsImages = directMimeTypes == null || directMimeTypes.length == 0;
        if (!acceptsImages) {
            for (String mime : directMimeTypes) {
                if (mime == null || mime.isEmpty()
                        || mime.startsWith("image/") || mime.equals("*/*")) {
                    acceptsImages = true;
                    break;
                }
            }
        }
        if (!acceptsImages) {
            return baseIntent;
        }
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles image capture, the plain picker is returned.
        if (camera.resolveActivity(activity.getPackageManager()) == null) {
            return baseIntent;
        }
        File photo;
        try {
            File cameraDirectory = new File(activity.getCacheDir(), "camera");
            if (!cameraDirectory.isDirectory() && !cameraDirectory.mkdirs()) {
                return baseIntent;
            }
            // PHOTOS OLDER THAN A DAY ARE DELETED
            long yesterday = System.currentTimeMillis() - 86_400_000L;
            // listFiles returns null on an I/O error, and cleanup is then skipped.
            File[] leftovers = cameraDirectory.listFiles();
            if (leftovers != null) {
                for (File leftover : leftovers) {
                    if (leftover.lastModified() < yesterday) leftover.delete();
                }
            }
            photo = File.createTempFile("photo-", ".jpg", cameraDirectory);
            // The authority is the package name plus .cameraprovider; an authority or path the
            // provider does not know throws IllegalArgumentException, caught below.
            Uri photoUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".cameraprovider",
                    photo);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The URI is also set as ClipData so the read and write grant flags apply to it in the
            // camera app.
            camera.setClipData(ClipData.newRawUri("", photoUri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.cameraFile = photo;
            activity.cameraUri = photoUri;
        } catch (IOException | IllegalArgumentException cameraFileFailure) {
            // Any failure while preparing the photo returns the plain picker.
            return baseIntent;
        }
        Intent chooser = Intent.createChooser(baseIntent, null);
        // The camera intent appears as an extra choice next to the picker in the system chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }
}
