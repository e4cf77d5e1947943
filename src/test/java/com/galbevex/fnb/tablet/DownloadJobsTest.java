/*
 * Robolectric tests of app downloads. A download reported through the WebView's DownloadListener,
 * or started with DownloadUtil.startDownload, runs on the single download thread. It is checked in
 * the shadow content resolver, or in the public Downloads folder on Android 9. setUp writes
 * report.csv into the till data folder, opens the app and routes the first MediaStore Downloads
 * entry into an in-memory buffer. finish drains the download thread and the main looper, so saved
 * bytes, inserts, deletes and toasts can then be asserted. The cases cover a good save, a missing
 * file, a failed write, pinned HTTPS, a foreign URL and the storage permission path.
 */
package com.galbevex.fnb.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.DownloadListener;

import com.galbevex.fnb.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CertificatePin;
import unnamed.DownloadClient;
import unnamed.DownloadUtil;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest
{
    MainActivity activity;
    DownloadListener listener;
    ShadowContentResolver resolver;
    /**
     * Receives the bytes written to the first Downloads entry, because setUp routes that entry's
     * output stream here.
     */
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    /**
     * The file contents written into the data folder, expected back byte for byte wherever the
     * download is saved.
     */
    byte[] report = "table,total\n4,12.50\n".getBytes(StandardCharsets.UTF_8);

    @Before public void setUp() throws Exception
    {
        Till.dataDir().mkdirs();
        Files.write(new File(Till.dataDir(), "report.csv").toPath(), report);
        activity = Till.open();
        listener = shadowOf(activity.webView).getDownloadListener();
        resolver = shadowOf(activity.getApplicationContext().getContentResolver());
        // The test expects the first insert to get id 1, so the output of that entry goes to
        // saved.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
    }

    @After public void tearDown()  {  Till.reset();  }

    void finish() throws Exception
    {
        // An empty task on the single download thread finishes only after every download queued
        // before it. The main looper is then idled, so any failure toast that the task posted has
        // been shown.
        DownloadClient.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void appDownloadIsSavedToDownloads() throws Exception
    {
        // The page URL ends in a slash, so this asks the engine for the report.csv written in
        // setUp. The started toast is checked at once, before the download thread has run.
        listener.onDownloadStart(activity.webView.getUrl() + "report.csv", "ua", "attachment", "text/csv", report.length);
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        finish();
        assertArrayEquals(report, saved.toByteArray());
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("report.csv", entry.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/csv", entry.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The first update is the one that clears IS_PENDING after the bytes are written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test public void missingFileToastsAndLeavesNoEntry() throws Exception
    {
        // A file that does not exist is expected to get a non-2xx answer, so DownloadTask throws
        // before save and nothing is inserted.
        listener.onDownloadStart(activity.webView.getUrl() + "gone.csv", "ua", null, "text/csv", 0);
        finish();
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test public void failedWriteRemovesTheEntry() throws Exception
    {
        // Every write throws, so transferTo fails inside save. save deletes the entry it inserted
        // and lets the failure reach the toast.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), new java.io.OutputStream()
        {
            @Override public void write(int b) throws java.io.IOException  {  throw new java.io.IOException("disk full");  }
        });
        listener.onDownloadStart(activity.webView.getUrl() + "report.csv", "ua", null, "text/csv", report.length);
        finish();
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), resolver.getDeletedUris().get(0));
    }

    @Test public void pinnedMainDownloadTrustsOnlyThePinnedCertificate() throws Exception
    {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key store from Till.mainKeys is unlocked with the test password and supplies the
        // local HTTPS server's certificate.
        keys.init(Till.mainKeys(), "till-test".toCharArray());
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpsServer main = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        main.setHttpsConfigurator(new HttpsConfigurator(tls));
        main.createContext("/report.csv", exchange -> {
            exchange.sendResponseHeaders(200, report.length);
            try(java.io.OutputStream out = exchange.getResponseBody())  {  out.write(report);  }
        });
        main.start();
        try
        {
            String origin = "https://127.0.0.1:" + main.getAddress().getPort();
            DownloadUtil.appUri = Uri.parse(origin);
            // The pin names the same host and port as the download URL, so DownloadTask uses the
            // pin instead of the default trust.
            DownloadUtil.appPin = CertificatePin.fromHex("127.0.0.1", main.getAddress().getPort(), Till.mainPin());
            DownloadUtil.startDownload(activity, origin + "/report.csv", "report.csv", "text/csv", null);
            finish();
            assertArrayEquals(report, saved.toByteArray());

            // An altered pin hex that is expected no longer to match the server's certificate, so
            // the handshake fails.
            DownloadUtil.appPin = CertificatePin.fromHex("127.0.0.1", main.getAddress().getPort(), Till.mainPin().replace('a', 'b').replace('0', '1'));
            DownloadUtil.startDownload(activity, origin + "/report.csv", "report.csv", "text/csv", null);
            finish();
            assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
            // There is still one insert, because the rejected handshake fails at the response code
            // before save runs.
            assertEquals(1, resolver.getInsertStatements().size());
        }
        finally
        {
            main.stop(0);
        }
    }

    @Test public void foreignDownloadIsALink() throws Exception
    {
        listener.onDownloadStart("https://example.com/file.zip", "ua", null, "application/zip", 10);
        finish();
        assertTrue(resolver.getInsertStatements().isEmpty());
        // The foreign URL is neither saved nor handed to another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void upToAndroid9StoragePermissionComesFirst() throws Exception
    {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 9, so the storage permission request and the pre-Q file branch
        // of save run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try
        {
            listener.onDownloadStart(activity.webView.getUrl() + "report.csv", "ua", null, "text/csv", report.length);
            assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // Granting the request with this code lets the waiting download go ahead, and it lands
            // as a plain file in public Downloads.
            activity.onRequestPermissionsResult(4103, storage, new int[]{PackageManager.PERMISSION_GRANTED});
            finish();
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.csv");
            assertArrayEquals(report, Files.readAllBytes(saved.toPath()));

            listener.onDownloadStart(activity.webView.getUrl() + "report.csv", "ua", null, "text/csv", report.length);
            // A denial drops the waiting download and toasts the failure, with no work on the
            // download thread.
            activity.onRequestPermissionsResult(4103, storage, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
            assertNull(activity.pendingDownload);
        }
        finally
        {
            // SDK_INT is restored so the change does not outlive this test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
