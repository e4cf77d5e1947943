/*
 * Holds the process-wide engine address, certificate pin and navigation counter, and hands a
 * download off to the download executor. Each volatile field is written elsewhere and read once
 * per call. The counter lets delayed work find out whether it still belongs to the latest
 * navigation attempt.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galbevex.fnb.R;
import com.galbevex.fnb.tablet.MainActivity;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DownloadUtil
{
    // Address of the running engine; downloads are fetched from its host and port.
    public static volatile Uri appUri;
    public static volatile CertificatePin appPin;

    public static boolean notificationPermissionAsked;
    // Bumped once per navigation attempt; work queued for an older attempt is dropped.
    public static final AtomicInteger generation = new AtomicInteger();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The action runs only if the attempt is still current and the activity is still alive. Work
     * captured with attempt 3 is dropped silently once the counter has moved to 4.
     */
    public static void runIfCurrent(Activity activity, int attempt, Runnable action)
    {
        if(generation.get() != attempt || activity.isDestroyed()) return;
        action.run();
    }

    public static void startDownload(MainActivity activity, String url, String target,
                                     String mime, String cookie)
    {
        // Each volatile is read once into a local so the task gets a single value. With no engine
        // address, the host is empty and the port is -1.
        Uri uri = appUri;
        String host = uri == null ? "" : uri.getHost();
        int port = uri == null ? -1 : uri.getPort();
        CertificatePin pin = appPin;
        Context context = activity.getApplicationContext();
        // Only the last path element of the target is passed on, so "/storage/x/report.csv"
        // becomes "report.csv".
        String fileName = new File(target).getName();
        try
        {
            DownloadClient.executor.execute(new DownloadTask(context, url, host, port,
                    pin, fileName, mime, cookie));
        }
        catch(RejectedExecutionException e)
        {
            // An executor that is full or shut down rejects the task. The user then gets a toast
            // posted to the main thread, and no exception is thrown.
            String message = context.getString(R.string.download_failed);
            DownloadUtil.mainHandler.post(new EngineStarter(context, message, EngineStarter.SHOW_ERROR_TOAST));
        }
    }

}
