/*
 * Runs UI-thread work for the main activity: it either loads a page or shows the offline state. A
 * page load first drops remembered SSL choices if the pin changed. It then prefers a restored app
 * page, then the WebView's current app URL, and finally the engine root.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.galbevex.fnb.tablet.MainActivity;

import java.util.Objects;

public final class MainActivityTask implements Runnable
{
    public static final int LOAD_PAGE = 0;
    public static final int SHOW_OFFLINE = 1;

    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void run()
    {
        switch(action)
        {
        case LOAD_PAGE:
            {
            // A changed certificate pin invalidates the SSL decisions the WebView remembered.
            CertificatePin pin = DownloadUtil.appPin;
            // certificatePin holds the pin last applied to this WebView, and Objects.equals treats two
            // nulls as unchanged.
            if(!Objects.equals(activity.certificatePin, pin))
            {
                    activity.certificatePin = pin;
                    activity.webView.clearSslPreferences();
            }
            activity.progressBar.setIndeterminate(false);
            Bundle saved = activity.savedState;
            // The saved state is consumed here, so a later load never restores it a second time.
            activity.savedState = null;
            if(saved != null)
            {  WebBackForwardList history = activity.webView.restoreState(saved);
                WebHistoryItem item = history != null ? history.getCurrentItem() : null;
                // A restored page that belongs to the app stays as it is, and nothing is loaded
                // over it.
                if(item != null && MainActivity.isAppUri(Uri.parse(item.getUrl()))) return;
            }
            String current = activity.webView.getUrl();
            // No restorable app page: load the engine's root, or a blank page while no engine address is known.
            if(current == null || !MainActivity.isAppUri(Uri.parse(current)))
            {
                Uri uri = DownloadUtil.appUri;
                current = uri == null ? "about:blank" : uri + "/";
            }
            activity.webView.loadUrl(current);
            break;
        }
        default:  // SHOW_OFFLINE
            activity.showOfflineState();
            break;
        }
    }
}
