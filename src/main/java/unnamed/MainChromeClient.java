/*
 * Passes WebView chrome events to MainActivity. Load progress drives the activity's progress bar,
 * and geolocation prompts are always refused. File chooser requests open a chooser activity under
 * request code MainActivity.FILE_REQUEST_CODE. The WebView's ValueCallback is kept in the activity field filePathCallback so
 * it can be completed later.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.galbevex.fnb.R;
import com.galbevex.fnb.tablet.MainActivity;

public final class MainChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar is hidden once loading reaches 100. For example, 100 gives GONE and 40 keeps it
        // VISIBLE.
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Always deny location
        callback.invoke(origin, false, false);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser can be pending at a time. An earlier callback is completed with null
        // first, so the WebView is not left waiting on it.
        if(activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;

        try {
            Intent intent = fileChooserParams.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(MainActivity.createChooserWithCamera(
                    activity, intent, fileChooserParams.getAcceptTypes()), MainActivity.FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the stored callback is completed with null and
            // cleared. Returning false then reports the request as not handled.
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
            Toast.makeText(activity, R.string.no_handler, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
