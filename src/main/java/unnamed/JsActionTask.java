/*
 * Carries out a print or stop request from the JavaScript bridge on the UI thread. It first checks
 * that the page origin captured at call time is still the current origin. Printing names the job
 * after the page title. Stopping sends a stop action to the engine service and then closes the
 * task.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;

import com.galbevex.fnb.R;
import com.galbevex.fnb.tablet.EngineService;
import com.galbevex.fnb.tablet.MainActivity;

public final class JsActionTask implements Runnable
{
    static final int PRINT = 0;
    static final int STOP = 1;

    public final int kind;
    public final WebBridge target;
    public final String origin;

    public JsActionTask(WebBridge target, String origin, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.origin = origin;
    }

    @Override
    public final void run()
    {
        switch(kind)
        {
        case PRINT:
            // Re-check the page at dispatch: it may have changed since the bridge call.
            if(origin.equals(target.activity.currentOrigin) && MainActivity.isAppUrlString(target.activity, origin))
            {
                MainActivity activity = target.activity;
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                // The job is named after the page title, or the app name when the title is blank.
                String title = activity.webView.getTitle();
                // A title is blank when it is null or made only of whitespace code points. For
                // example, " \t" counts as blank.
                boolean blank = true;
                if(title != null)
                {
                    int length = title.length();
                    for(int i = 0; i < length; )
                    {
                        int cp = title.codePointAt(i);
                        if(!Character.isWhitespace(cp)) { blank = false; break; }
                        i += Character.charCount(cp);
                    }
                }
                // The blank title is replaced by the app name before it is used for both the job
                // name and the adapter.
                if(blank)  title = activity.getString(R.string.app_name);
                printManager.print(title, activity.webView.createPrintDocumentAdapter(title), new PrintAttributes.Builder().build());
            }
            break;
        default:  // STOP
            // A stop captured on a page that has since been navigated away from is dropped.
            if(origin.equals(target.activity.currentOrigin))
            {
                Uri uri = Uri.parse(origin);
                // Only a page served by the local engine may stop it.
                if(uri != null && "127.0.0.1".equals(uri.getHost()))
                {
                    Context app = target.activity.getApplicationContext();
                    try
                    {
                        // The stop goes to the service first. If delivery throws, the activity
                        // stays open.
                        app.startService(new Intent(app, EngineService.class).setAction("com.galbevex.fnb.tablet.STOP_TILL_SERVER"));
                    }
                    catch(RuntimeException e) { Log.w("GalbevexEngine", "the stop request could not be delivered", e);  return; }
                    // The activity is closed only after the stop request was delivered.
                    target.activity.finishAndRemoveTask();
                }
            }
    }
    }
}
