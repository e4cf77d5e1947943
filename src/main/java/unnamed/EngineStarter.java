/*
 * Runs one of three jobs, chosen by a code, with an untyped subject and payload. START boots
 * Python if needed, starts the engine and always releases one pending start. ADD_RESOLVED records
 * a resolved LAN service and then lets the controller's resolve queue continue. SHOW_ERROR_TOAST
 * displays a message.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;
import android.widget.Toast;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.galbevex.fnb.tablet.EngineService;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngineStarter implements Runnable
{
    public static final int START = 0;
    public static final int ADD_RESOLVED = 1;
    public static final int SHOW_ERROR_TOAST = 2;

    public final int kind;
    public final Object subject;
    public final Object payload;

    public EngineStarter(Object subject, Object payload, int kind)
    {
        this.kind = kind;
        this.subject = subject;
        this.payload = payload;
    }

    @Override public final void run()
    {
        switch(kind)
        {
        case START:
            {
            Context ctx = (Context) subject;
            File base = (File) payload;
            String error = "";
            try
            {
                // Python is started at most once per process; later runs reuse it.
                if(!Python.isStarted()) Python.start(new AndroidPlatform(ctx));
                // The persisted preferred port; 0 lets the engine pick one.
                Python.getInstance().getModule("engine_boot").callAttr("start", base.getAbsolutePath(),
                    ctx.getSharedPreferences("engine", Context.MODE_PRIVATE).getInt("port", 0),
                    null, EngineService.deviceId(ctx),
                    "11e27cb76e24335c073c69e8b7c950801bb8183dbc0b5c45e262734f98446cd2", "", "");
            }
            catch(RuntimeException e)
            {
                Log.e("GalbevexEngine", "the engine could not be started", e);
                // A null exception message is stored as the text "null", so a failure never leaves
                // an empty error.
                error = String.valueOf(e.getMessage());
            }
            finally
            {
                // The pending start is released whatever happened; only a caught failure leaves a message.
                synchronized(EngineService.class)
                {
                    // Clamping at zero keeps an extra release from driving the counter negative.
                    // An empty error marks a successful start.
                    EngineService.startCount = Math.max(0, EngineService.startCount - 1);
                    EngineService.lastError = error;
                }
            }
            break;
            }

        case ADD_RESOLVED:
            {
            NsdResolveListener l = (NsdResolveListener) subject;
            NsdServiceInfo info = (NsdServiceInfo) payload;
            NsdController m = l.controller;
            // The flag is cleared first, so the drain at the end can dispatch the next resolve.
            m.resolving = false;
            Map found = m.foundServices;
            InetAddress resolved = info.getHost();
            // A result that arrives after discovery stopped, or that has no address, is ignored.
            if(m.discoveryListener != null && resolved != null)
            {
                String host = resolved.getHostAddress();
                if(LanAddresses.isAllowedHost(host))
                {
                    String name = info.getServiceName();
                    int port = info.getPort();
                    String key = name + "@" + host + ":" + port;
                    // At most 16 entries; an already known service may still be updated.
                    if(found.size() < 16 || found.containsKey(key))
                    {
                        try { found.put(key, new JSONObject().put("name", name).put("host", host).put("port", port)); }
                        catch(JSONException e) { NsdController.drainQueue(m); return; }
                        m.reportFound();
                    }
                }
            }
            NsdController.drainQueue(m);
            break;
            }

        default:  // SHOW_ERROR_TOAST
            // The subject must be a Context and the payload the message text.
            Toast.makeText((Context) subject, (String) payload, Toast.LENGTH_LONG).show();
    }
    }
}
