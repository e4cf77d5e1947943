/*
 * Exposes print and stop actions to JavaScript. Each action captures the current origin at call
 * time, checks that it is an app URL, and posts the real work to the UI thread.
 */
package unnamed;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.galbevex.fnb.tablet.MainActivity;

// JavaScript bridge; its actions are only open to pages served by the app.
public final class WebBridge
{
    public final MainActivity activity;

    public WebBridge(MainActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean canStopTillServer()
    {
        // Tells the page whether it may stop: its current origin must be an app URL served by
        // the local engine, as the stop action requires.
        String origin = activity.currentOrigin;
        return MainActivity.isAppUrlString(activity, origin) && "127.0.0.1".equals(Uri.parse(origin).getHost());
    }

    @JavascriptInterface
    public void printPage()
    {
        // Bridge calls arrive off the UI thread. The origin captured here is checked again when
        // the task runs.
        String origin = activity.currentOrigin;
        if(!MainActivity.isAppUrlString(activity, origin)) return;
        activity.runOnUiThread(new JsActionTask(this, origin, JsActionTask.PRINT));
    }

    @JavascriptInterface
    public void stopTillServer()
    {
        String origin = activity.currentOrigin;
        if(!MainActivity.isAppUrlString(activity, origin)) return;
        activity.runOnUiThread(new JsActionTask(this, origin, JsActionTask.STOP));
    }
}
