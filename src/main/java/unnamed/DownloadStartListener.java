/*
 * Handles downloads that start in the WebView. Links outside the app go through the activity's
 * normal URL handling. App downloads are wrapped in a request, and on older Android versions they
 * may wait for the storage permission.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import com.galbevex.fnb.tablet.MainActivity;

public final class DownloadStartListener implements DownloadListener
{
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String ua, String disposition, String mime,
                                long length)
    {
        // Downloads from outside the app are handed on like any other foreign link.
        Uri u = Uri.parse(url);
        // The second argument of shouldOverrideUrl is passed as false here.
        if(!MainActivity.isAppUri(u))
        {  activity.shouldOverrideUrl(u, false);  return;  }
        DownloadRequest request = new DownloadRequest(url, ua, disposition, mime);
        // Up to Android 9 writing to shared storage needs the runtime permission first.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The request is kept on the activity while the permission dialog is open, and it is
            // not started here.
            activity.pendingDownload = request;
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4103);
            return;
        }
        activity.startDownload(request);
    }
}
