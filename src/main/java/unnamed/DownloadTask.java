/*
 * Fetches one app download on the download thread and saves it to the public Downloads: through
 * MediaStore from Android 10, into the Downloads folder before. The page's cookie goes along. An
 * https download from the engine's own host and port with a pin trusts exactly the certificate
 * that the pin accepts, as the WebView does. Any failure removes what was begun and toasts.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.galbevex.fnb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Runs on the single download thread. Every field is final and set once, so the task reads no
 * shared state while it runs.
 */
public final class DownloadTask implements Runnable
{
    public final Context context;
    public final String url;
    /**
     * Host and port of the origin the pin belongs to. The pin is used only when the download URL
     * names this host, ignoring case, and this port.
     */
    public final String host;
    public final int port;
    /**
     * May be null, and then the connection keeps the platform's default certificate checks.
     */
    public final CertificatePin pin;
    public final String fileName;
    public final String mime;
    /**
     * Sent as the Cookie header when not null; a null cookie sends no such header.
     */
    public final String cookie;

    public DownloadTask(Context context, String url, String host, int port, CertificatePin pin,
                        String fileName, String mime, String cookie)
    {
        this.context = context;
        this.url = url;
        this.host = host;
        this.port = port;
        this.pin = pin;
        this.fileName = fileName;
        this.mime = mime;
        this.cookie = cookie;
    }

    @Override public final void run()
    {
        HttpURLConnection connection = null;
        try
        {
            URL source = new URL(url);
            connection = (HttpURLConnection) source.openConnection();
            int sourcePort = source.getPort() == -1 ? source.getDefaultPort() : source.getPort();
            if(connection instanceof HttpsURLConnection && pin != null
                    && host.equalsIgnoreCase(source.getHost()) && port == sourcePort)
            {
                // The pinned certificate stands for the host, so the name check is not asked again.
                HttpsURLConnection https = (HttpsURLConnection) connection;
                SSLContext tls = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and the only trust
                // manager is the pin.
                tls.init(null, new TrustManager[] { new PinnedTrust(pin) }, null);
                https.setSSLSocketFactory(tls.getSocketFactory());
                https.setHostnameVerifier((name, session) -> true);
            }
            if(cookie != null) connection.setRequestProperty("Cookie", cookie);
            // Reading the response code also makes the connection and the TLS handshake. A
            // certificate the pin rejects therefore ends here as an IOException, before any body
            // is read.
            int status = connection.getResponseCode();
            // Only a 2xx answer is saved. A 404 throws IOException with the message HTTP 404, save
            // is never called, and no Downloads entry is made.
            if(status < 200 || status > 299) throw new IOException("HTTP " + status);
            try(InputStream body = connection.getInputStream())  {  save(body);  }
        }
        catch(IOException | GeneralSecurityException | RuntimeException failure)
        {
            android.util.Log.w("GalbevexEngine", "download failed: " + url, failure);
            String message = context.getString(R.string.download_failed);
            // The toast is posted to the main handler because this runs on the download thread,
            // and its text is read from resources here.
            DownloadUtil.mainHandler.post(new EngineStarter(context, message, EngineStarter.SHOW_ERROR_TOAST));
        }
        finally
        {
            // The connection is null only when the URL or openConnection threw; otherwise it is
            // dropped on success and failure alike.
            if(connection != null) connection.disconnect();
        }
    }

    /** Writes the body to Downloads; a failed write leaves no entry behind. */
    public final void save(InputStream body) throws IOException
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            // The entry is inserted as pending, so it is not shown as a finished file while bytes
            // are still being written.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri entry = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if(entry == null) throw new IOException("no Downloads entry");
            try(OutputStream out = resolver.openOutputStream(entry))
            {
                // A null stream from openOutputStream is treated as a failure, so the catch below
                // removes the entry.
                if(out == null) throw new IOException("Downloads entry not writable");
                body.transferTo(out);
            }
            catch(IOException | RuntimeException failure)
            {
                // The half-written entry is deleted before the failure goes on to run, which logs
                // it and toasts.
                resolver.delete(entry, null, null);
                throw failure;
            }
            // Cleared so that the update changes only IS_PENDING and leaves the name and type
            // alone.
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(entry, values, null, null);
        }
        else
        {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A folder that neither exists nor can be made fails before any file is opened.
            if(!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no Downloads folder");
            File target = new File(folder, fileName);
            try(OutputStream out = new FileOutputStream(target))  {  body.transferTo(out);  }
            catch(IOException | RuntimeException failure)
            {
                target.delete();
                throw failure;
            }
        }
    }

    /** Trusts a server whose certificate the pin accepts, and no other. */
    public static final class PinnedTrust implements X509TrustManager
    {
        public final CertificatePin pin;

        public PinnedTrust(CertificatePin pin)  {  this.pin = pin;  }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            // Only the leaf certificate, chain[0], is checked against the pin at the current time,
            // and a null or empty chain is refused outright.
            if(chain == null || chain.length == 0 || !pin.matches(chain[0], new Date()))
                throw new CertificateException("certificate does not match the pin");
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            // Client certificates are refused, because this trust manager only checks the server
            // of an outgoing connection.
            throw new CertificateException("no client certificates");
        }

        @Override public X509Certificate[] getAcceptedIssuers()  {  return new X509Certificate[0];  }
    }
}
