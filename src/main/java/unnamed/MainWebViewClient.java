/*
 * Handles WebView navigation and loading events for MainActivity. It tracks the current origin,
 * toggles the progress bar and offline panel, and turns main-frame failures into the activity's
 * offline state. A 403 response carrying either of two custom headers starts the engine and
 * reloads, at most once per 5 seconds via lastAttemptTime. When a start is refused by that limit,
 * engineWaiting defers the offline view to the next page finish. TLS errors are accepted only when
 * the certificate matches the activity's CertificatePin for the same https host and port. Plain
 * http is refused everywhere except 127.0.0.1.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbevex.fnb.tablet.EngineService;
import com.galbevex.fnb.tablet.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The origin is recorded as soon as a page starts; doUpdateVisitedHistory records it again
        // for history changes that do not start a new page.
        MainActivity.setCurrentOrigin(activity, url);

        activity.offlinePanel.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);

        // engineWaiting is set when an engine start was refused by the 5-second limit. The
        // finished page is then replaced by the offline state, and the flag is cleared so this
        // happens once.
        if(activity.engineWaiting) {
            activity.engineWaiting = false;
            activity.showOfflineState();
        }

        Uri uri = Uri.parse(url);
        if(MainActivity.isAppUri(uri)) {
            // Only app pages get this script. It reroutes window.print to the printPage method of
            // a JavaScript interface object and adds a marker class to the root element.
            view.evaluateJavascript("window.print=function(){GalbevexNative.printPage();};document.documentElement.classList.add('galbevex-native-android');", null);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if(request.isForMainFrame()) {
            Uri baseUri = DownloadUtil.appUri;
            if(baseUri != null && !"127.0.0.1".equals(baseUri.getHost())) {
                EngineService.executor.execute(new EngineStopTask(EngineStopTask.REPORT_MAIN_GONE));
            }
            this.activity.showOfflineState();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if(request.isForMainFrame()) {
            // Server errors, status 500 and above, go straight to the offline state.
            if(errorResponse.getStatusCode() >= 500) {
                this.activity.showOfflineState();
                return;
            }

            Map<String, String> headers = errorResponse.getResponseHeaders();
            // Any other status, or a 403 without headers, is left for the page itself to render.
            if(errorResponse.getStatusCode() != 403 || headers == null) {
                return;
            }

            for(String key : headers.keySet()) {
                // Header names are compared case-insensitively, as HTTP header names are
                // case-insensitive.
                if("x-galbevex-local".equalsIgnoreCase(key) || "x-galbevex-lan".equalsIgnoreCase(key)) {
                    long time = SystemClock.elapsedRealtime();
                    // Starts are limited by elapsed real time. A 403 at 12000 ms after an attempt
                    // at 10000 ms is 2000 ms apart and only sets engineWaiting. One at 16000 ms is
                    // 6000 ms apart and starts the engine again.
                    if(time - activity.lastAttemptTime > 5000L) {
                        activity.lastAttemptTime = time;
                        activity.startEngineAndLoad();
                    } else {
                        activity.engineWaiting = true;
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The pin comes from the activity field certificatePin. When it is null, no TLS error is ever
        // accepted.
        CertificatePin pin = activity.certificatePin;

        String urlString = error == null ? null : error.getUrl();
        Uri uri = urlString == null ? null : Uri.parse(urlString);

        SslCertificate sslCertificate = error == null ? null : error.getCertificate();
        X509Certificate certificate = null;
        if(sslCertificate != null) {
            // From API 29 the X509Certificate is available directly. Earlier releases expose it
            // only through the saved-state Bundle, whose DER bytes are parsed here. A parsing
            // failure leaves certificate null, which matches rejects.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                certificate = sslCertificate.getX509Certificate();
            } else {
                Bundle state = SslCertificate.saveState(sslCertificate);
                byte[] certificateBytes = (state == null) ? null : state.getByteArray("x509-certificate");
                if(certificateBytes != null && certificateBytes.length != 0) {
                    try (ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificateBytes)) {
                        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
                    } catch (IOException ignored) {
                    } catch (CertificateException ignored) {
                    }
                }
            }
        }

        if(pin != null && uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = MainActivity.portOf(uri);
            // All four conditions must hold: an https scheme, the same normalized host, the port
            // given by MainActivity.portOf, and a currently valid certificate whose SHA-256 digest
            // equals the pin.
            if("https".equalsIgnoreCase(scheme) && pin.host.equals(CertificatePin.normalizeHost(host)) && pin.port == port && pin.matches(certificate, new Date())) {
                // Reset the counter of consecutive SSL errors
                activity.sslErrorCount = 0;
                handler.proceed();
                return;
            }
        }

        // Every other case cancels the load. For app pages, sslErrorCount counts consecutive TLS
        // failures, and from the third one on the same engine stop task as for network errors is
        // queued. For example, three mismatched certificates in a row reach 3, while an accepted
        // pin in between resets the count to 0.
        handler.cancel();
        if(uri != null && MainActivity.isAppUri(uri)) {
            if(++activity.sslErrorCount >= 3) {
                Uri baseUri = DownloadUtil.appUri;
                if(baseUri != null && !"127.0.0.1".equals(baseUri.getHost())) {
                    EngineService.executor.execute(new EngineStopTask(EngineStopTask.REPORT_MAIN_GONE));
                }
            }
            activity.showOfflineState();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Block redirects to plain http hosts other than the local engine
        if(request.isRedirect() && uri != null && "http".equalsIgnoreCase(uri.getScheme()) && !"127.0.0.1".equals(uri.getHost())) {
            return true;
        }
        // Returning true above cancels that redirect. Every other navigation is decided by
        // activity.shouldOverrideUrl, using whether the request came from a user gesture.
        return this.activity.shouldOverrideUrl(request.getUrl(), request.hasGesture());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This String overload carries no gesture information, so false is passed.
        return this.activity.shouldOverrideUrl(Uri.parse(url), false);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        MainActivity.setCurrentOrigin(this.activity, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Plain http is only allowed towards the local engine
        if(uri != null && "http".equalsIgnoreCase(uri.getScheme()) && !"127.0.0.1".equals(uri.getHost())) {
            // An empty 403 response replaces the request so it never reaches the network.
            // Returning null lets the WebView load normally.
            return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null, new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }
}
