/*
 * Waits on its own daemon thread for the engine that MainActivity just started. It polls
 * EngineService.currentStatus while the phase is starting, for at most MAX_WAIT_MS, and gives up
 * quietly once a newer attempt has begun. A running engine becomes the app origin (the local
 * engine, or the LAN main that the status names, with its pin) and a local engine's port is kept
 * for the next start; then the ready callback is posted. Anything else posts the failure callback.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.galbevex.fnb.tablet.EngineService;
import com.galbevex.fnb.tablet.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnginePoller implements Runnable
{
    /** The longest the engine may take to come up. */
    static final long MAX_WAIT_MS = 60_000L;
    static final long POLL_INTERVAL_MS = 100L;

    public final MainActivity activity;
    public final int generation;
    public final MainActivityTask onReady;
    public final MainActivityTask onFailed;

    public EnginePoller(MainActivity activity, int generation, MainActivityTask onReady, MainActivityTask onFailed)
    {
        this.activity = activity;
        this.generation = generation;
        this.onReady = onReady;
        this.onFailed = onFailed;
    }

    @Override public final void run()
    {
        long deadline = System.nanoTime() + MAX_WAIT_MS * 1_000_000L;
        JSONObject status;
        try
        {
            while(true)
            {
                if(DownloadUtil.generation.get() != generation) return;
                status = new JSONObject(EngineService.currentStatus());
                if(!"starting".equals(status.optString("phase"))) break;
                if(System.nanoTime() - deadline > 0)  {  fail();  return;  }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        }
        catch(JSONException | InterruptedException e)
        {
            fail();
            return;
        }
        int port = status.optInt("port", 0);
        if(!"running".equals(status.optString("phase")) || port <= 0)  {  fail();  return;  }
        String host = status.optString("host", "");
        boolean local = host.isEmpty() || "127.0.0.1".equals(host);
        DownloadUtil.appUri = Uri.parse(local ? "http://127.0.0.1:" + port : "https://" + host + ":" + port);
        DownloadUtil.appPin = CertificatePin.fromHex(host, port, status.optString("pin", null));
        if(local)
            activity.getSharedPreferences("engine", Context.MODE_PRIVATE).edit().putInt("port", port).apply();
        DownloadUtil.mainHandler.post(new DispatchTask(activity, generation, onReady, 0));
    }

    private void fail()
    {
        DownloadUtil.mainHandler.post(new DispatchTask(activity, generation, onFailed, 1));
    }
}
