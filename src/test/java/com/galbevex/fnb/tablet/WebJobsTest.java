/*
 * Checks how MainActivity drives its WebView under Robolectric. It covers navigation and request
 * filtering, page and load-error events, certificate pinning for a LAN main, printing, the file
 * chooser with a camera option, back handling and window setup. setUp builds the activity, points
 * DownloadUtil.appUri at a fixed local origin and loads the page through MainActivityTask. The
 * tests then call the WebView client, chrome client and bridge callbacks directly, as the WebView
 * would. Two shadows supply platform pieces the host lacks, and Till.reset in tearDown clears the
 * static DownloadUtil and service state that tests change.
 */
package com.galbevex.fnb.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.galbevex.fnb.R;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import unnamed.CertificatePin;
import unnamed.DownloadUtil;
import unnamed.MainActivityTask;
import unnamed.MainBackCallback;
import unnamed.MainChromeClient;
import unnamed.MainWebViewClient;
import unnamed.WebBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebJobsTest.Printing.class, WebJobsTest.ChooserResult.class})
public class WebJobsTest
{
    /** The host has no print service: this one records the job's name. */
    @Implements(PrintManager.class)
    public static class Printing
    {
        /**
         * Static and shared across tests, so the printing test sets it to null before relying on
         * it; the shadow returns null because no real job exists.
         */
        static String lastJob;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes)
        {  lastJob = name;  return null;  }
    }

    /** The host's WebView has no chooser result parser: this one reads the picked URI as the platform does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult
    {
        /**
         * Any result other than RESULT_OK, a missing intent or an intent with no data gives null;
         * otherwise a one-element array with the data URI.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data)
        {  return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};  }
    }

    // Origin the tests treat as the app's own pages; it has no trailing slash, so paths are
    // appended straight after it.
    static final String APP = "http://127.0.0.1:8080";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainWebViewClient client;
    WebView view;

    @Before public void setUp()
    {
        // Cleared before the activity is built so it requests notification permission again, which
        // windowStateAndPermissions checks.
        DownloadUtil.notificationPermissionAsked = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.webView;
        client = (MainWebViewClient) shadowOf(view).getWebViewClient();
        DownloadUtil.appUri = Uri.parse(APP);
        // Pops the activity start recorded during setup, so later checks see only launches caused
        // by the test itself.
        shadowOf(activity).getNextStartedActivity();
        // Runs the page load synchronously after appUri is set, so the WebView starts on the app
        // origin.
        new MainActivityTask(activity, MainActivityTask.LOAD_PAGE).run();
    }

    @After public void tearDown()  {  Till.reset();  }

    /** A WebView request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean redirect, boolean gesture)
    {
        // All four flags come from the arguments; the method is fixed at GET and the headers are
        // empty.
        return new WebResourceRequest()
        {
            public Uri getUrl()  {  return Uri.parse(url);  }
            public boolean isForMainFrame()  {  return mainFrame;  }
            public boolean isRedirect()  {  return redirect;  }
            public boolean hasGesture()  {  return gesture;  }
            public String getMethod()  {  return "GET";  }
            public Map<String, String> getRequestHeaders()  {  return Map.of();  }
        };
    }

    // Records whether the client chose proceed or cancel instead of acting on a connection.
    static final class Handler extends SslErrorHandler
    {
        String answer;
        @Override public void proceed()  {  answer = "proceed";  }
        @Override public void cancel()  {  answer = "cancel";  }
    }

    @Test public void navigationRules()
    {
        // Main-frame loads on the app origin, about:blank and blob URLs stay inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, request(APP + "/orders", true, false, false)));
        assertFalse(activity.shouldOverrideUrl(Uri.parse("about:blank"), false));
        assertFalse(activity.shouldOverrideUrl(Uri.parse("blob:" + APP + "/1"), false));
        // The file, content, javascript and intent schemes, and a bare relative "orders", are all
        // blocked.
        for(String blocked : new String[]{"file:///sdcard/a", "content://x/y", "javascript:alert(1)", "intent://x#Intent;end", "orders"})
            assertTrue(blocked, activity.shouldOverrideUrl(Uri.parse(blocked), true));
        // An external https link without a gesture is swallowed and starts nothing; the same link
        // with a gesture opens through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true, false, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true, false, true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // checkActivities(true) makes starting an intent with no resolving activity fail, so the
        // link now ends in the no_handler toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(activity.shouldOverrideUrl(Uri.parse("https://example.com/"), true));
        assertEquals(activity.getString(R.string.no_handler), ShadowToast.getTextOfLatestToast());

        // A plain-http redirect is overridden even when a gesture is present.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://example.com/", true, true, true)));
        // Subresources from another host get a 403 response, while app-origin ones return null and
        // the WebView fetches them itself.
        WebResourceResponse refused = client.shouldInterceptRequest(view, request("http://10.0.0.5/a.js", false, false, false));
        assertEquals(403, refused.getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request(APP + "/a.js", false, false, false)));
    }

    @Test public void pageEvents()
    {
        // currentOrigin keeps only scheme, host and port: the app's /orders page gives APP, and
        // https without a port is stored with an explicit :443.
        client.onPageStarted(view, APP + "/orders", null);
        assertEquals(APP, activity.currentOrigin);
        assertTrue(activity.progressBar.isShown());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        chrome.onProgressChanged(view, 40);
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(view, 100);
        assertFalse(activity.progressBar.isShown());
        client.doUpdateVisitedHistory(view, "https://example.com/x", false);
        assertEquals("https://example.com:443", activity.currentOrigin);

        // The print hook script is injected only when an app page finishes; an external page
        // leaves nothing evaluated.
        client.onPageFinished(view, "https://example.com/x");
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        client.onPageFinished(view, APP + "/orders");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("GalbevexNative.printPage()"));

        // While engineWaiting is set, finishing a page shows the offline panel; after the panel is
        // hidden by hand, the next finish does not bring it back.
        activity.engineWaiting = true;
        client.onPageFinished(view, APP + "/orders");
        assertTrue(activity.offlinePanel.isShown());
        activity.offlinePanel.setVisibility(View.GONE);
        client.onPageFinished(view, APP + "/orders");
        assertFalse(activity.offlinePanel.isShown());
    }

    @Test public void loadErrors() throws Exception
    {
        // A 404 on the main frame leaves the panel hidden, while a 502 shows it.
        client.onReceivedHttpError(view, request(APP + "/", true, false, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertFalse(activity.offlinePanel.isShown());
        client.onReceivedHttpError(view, request(APP + "/", true, false, false), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));
        assertTrue(activity.offlinePanel.isShown());

        // The clock moves 10 seconds first, so the local-marked 403 triggers exactly one retry:
        // generation rises by one and lastAttemptTime becomes now. The same error at the same
        // clock time leaves generation unchanged and engineWaiting set.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        int attempt = DownloadUtil.generation.get();
        WebResourceResponse local = new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", Map.of("X-Galbevex-Local", "1"), null);
        client.onReceivedHttpError(view, request(APP + "/", true, false, false), local);
        assertEquals(attempt + 1, DownloadUtil.generation.get());
        assertEquals(SystemClock.elapsedRealtime(), activity.lastAttemptTime);
        client.onReceivedHttpError(view, request(APP + "/", true, false, false), local);
        assertEquals(attempt + 1, DownloadUtil.generation.get());
        assertTrue(activity.engineWaiting);

        // pages from a LAN main: a main-frame error reports the main gone to the engine
        Till.startEngine();
        String engine = "http://127.0.0.1:" + Till.port();
        // Seeds the engine with one discovered main at the host that appUri then points to.
        com.chaquo.python.Python.getInstance().getModule("engine_boot").callAttr("lan_set_discovered", "[{\"host\":\"192.168.1.20\"}]");
        DownloadUtil.appUri = Uri.parse("https://192.168.1.20:8443");
        activity.offlinePanel.setVisibility(View.GONE);
        // A main-frame network error on the LAN main's page shows the offline panel and reports
        // the main gone; drain waits for that report before the page is read.
        client.onReceivedError(view, request("https://192.168.1.20:8443/", true, false, false), null);
        assertTrue(activity.offlinePanel.isShown());
        Till.drain();
        assertTrue(Till.fetch(engine + "/lan").contains("\"mains\":[]"));
    }

    @Test public void certificateErrorsPassOnlyForThePin() throws Exception
    {
        X509Certificate certificate = (X509Certificate) Till.mainKeys().getCertificate("till");
        String main = "https://192.168.1.20:8443";
        DownloadUtil.appUri = Uri.parse(main);
        DownloadUtil.appPin = CertificatePin.fromHex("192.168.1.20", 8443, Till.mainPin());
        new MainActivityTask(activity, MainActivityTask.LOAD_PAGE).run();
        assertEquals(main + "/", view.getUrl());
        SslCertificate ssl = new SslCertificate(certificate);

        // Starts the count above zero so the test sees a pinned pass reset it to 0.
        activity.sslErrorCount = 2;
        Handler pinned = new Handler();
        client.onReceivedSslError(view, pinned, new SslError(SslError.SSL_UNTRUSTED, ssl, main + "/orders"));
        assertEquals("proceed", pinned.answer);
        assertEquals(0, activity.sslErrorCount);

        // Refused cases: the pinned certificate on another port, the pinned certificate on another
        // host, and the pinned origin with a different certificate. Each is cancelled, after which
        // the count is 1 and the offline panel is shown.
        for(String other : new String[]{"https://192.168.1.20:9443/", "https://192.168.1.21:8443/", main + "/"})
        {
            Handler refused = new Handler();
            SslCertificate presented = other.startsWith(main) ? new SslCertificate("x", "y", "2000-01-01", "2001-01-01") : ssl;
            client.onReceivedSslError(view, refused, new SslError(SslError.SSL_UNTRUSTED, presented, other));
            assertEquals(other, "cancel", refused.answer);
        }
        assertEquals(1, activity.sslErrorCount);
        assertTrue(activity.offlinePanel.isShown());
    }

    @Test public void printsAppPagesNamedAfterTheirTitleOrTheApp()
    {
        // A page off the app origin cannot print; idle() runs the main-looper work the bridge call
        // leaves behind before lastJob is checked.
        Printing.lastJob = null;
        activity.currentOrigin = "https://example.com:443";
        new WebBridge(activity).printPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Printing.lastJob);
        MainActivity.setCurrentOrigin(activity, APP + "/");
        new WebBridge(activity).printPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(view.getTitle(), Printing.lastJob);
        // A fresh activity whose WebView has no title gives a job named after app_name.
        MainActivity untitled = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.setCurrentOrigin(untitled, APP + "/");
        new WebBridge(untitled).printPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_name), Printing.lastJob);
    }

    @Test public void fileChooserWithCameraResultCancelAndNoApp() throws Exception
    {
        // Collects every value sent to the callback in order, including the nulls from a cancel or
        // from having no app.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams()
        {
            public int getMode()  {  return MODE_OPEN;  }
            public String[] getAcceptTypes()  {  return new String[]{"image/*"};  }
            public boolean isCaptureEnabled()  {  return false;  }
            public CharSequence getTitle()  {  return null;  }
            public String getFilenameHint()  {  return null;  }
            public Intent createIntent()  {  return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");  }
        };
        // Registering a camera app makes the chooser offer a capture intent among its initial
        // intents.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), new android.content.pm.ResolveInfo()
        {{ activityInfo = new android.content.pm.ActivityInfo(); activityInfo.packageName = "cam"; activityInfo.name = "Cam"; }});
        // The file is backdated two days; opening the chooser is expected to delete it from the
        // camera cache.
        File old = new File(activity.getCacheDir(), "camera/old.jpg");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);

        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(view, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.galbevex.fnb.cameraprovider", photo.getAuthority());
        assertFalse(old.exists());
        // With no data intent, an OK result answers with the camera URI once cameraFile has
        // content.
        Files.write(activity.cameraFile.toPath(), new byte[]{9, 9});
        activity.onActivityResult(4101, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // An OK result that carries data answers with the picked URI instead.
        chrome.onShowFileChooser(view, callback, params);
        Uri picked = Uri.parse("content://docs/1");
        activity.onActivityResult(4101, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));

        // A cancel answers null and deletes the camera file made for that attempt.
        chrome.onShowFileChooser(view, callback, params);
        File unused = activity.cameraFile;
        activity.onActivityResult(4101, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        assertFalse(unused.exists());

        // With no resolvable activity, onShowFileChooser returns false, answers null at once,
        // clears filePathCallback and shows the no_handler toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(view, callback, params));
        assertNull(answers.get(3));
        assertNull(activity.filePathCallback);
        assertEquals(activity.getString(R.string.no_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test public void backClosesPanelThenWalksHistoryThenFinishes()
    {
        // the manifest's enableOnBackInvokedCallback, which the host's manifest reader drops
        RuntimeEnvironment.getApplication().getApplicationInfo().privateFlagsExt |= ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
        // Rebuilt after the flag is set, so the new activity registers its back callback with the
        // dispatcher.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.webView;
        // from Android 13 back reaches the callback the activity registered
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        assertTrue(back instanceof MainBackCallback);
        // Back is handled in this order: close the offline panel, then go back in history, then
        // finish when there is no history left.
        activity.showOfflineState();
        shadowOf(view).setCanGoBack(true);
        back.onBackInvoked();
        assertFalse(activity.offlinePanel.isShown());
        back.onBackInvoked();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(false);
        back.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test public void windowStateAndPermissions()
    {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity.getColor(R.color.galbevex_green_deep), activity.getWindow().getStatusBarColor());
        // System-bar insets of 24 at the top and 48 at the bottom are applied to root as padding.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        activity.root.dispatchApplyWindowInsets(insets);
        assertEquals(24, activity.root.getPaddingTop());
        assertEquals(48, activity.root.getPaddingBottom());

        boolean[] geolocation = {true};
        // Geolocation is denied even for the app origin.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP, (origin, allow, retain) -> geolocation[0] = allow);
        assertFalse(geolocation[0]);

        // The first activity asked for POST_NOTIFICATIONS, and a second activity in the same run
        // does not ask again.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());

        // A saved app page in history is restored and LOAD_PAGE keeps /orders instead of replacing
        // it with the engine root.
        shadowOf(view).pushEntryToHistory(APP + "/orders");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        new MainActivityTask(again, MainActivityTask.LOAD_PAGE).run();
        // the restored app page stays instead of the engine root
        assertEquals(APP + "/orders", again.webView.getUrl());
    }
}
