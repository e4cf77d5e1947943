/*
 * Runs one of several deferred callbacks, chosen by a code, against a target object. For the
 * engine service, it asks the Python engine whether to stay alive after the task is removed. For
 * the LAN listeners, it clears the controller's reference and lets the resolve queue move on.
 */
package unnamed;

import android.app.Service;
import android.util.Log;

import com.chaquo.python.Python;
import com.galbevex.fnb.tablet.EngineService;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngineTask implements Runnable
{
    public static final int STOP_IF_IDLE = 0;
    public static final int LAN_UNREGISTERED = 1;
    public static final int DISCOVERY_STOPPED = 2;

    public final int what;
    public final Object target;

    public EngineTask(int what, Object target)
    {
        this.what = what;
        this.target = target;
    }

    @Override public final void run()
    {
        // Stays false when Python never started, so an engine that never ran is always stopped.
        boolean keep = false;
        switch(what)
        {
        case STOP_IF_IDLE:
            {
            Service service = (EngineService) target;
            // The engine decides whether it has to outlive the removed task; on any doubt it stays up.
            if(Python.isStarted())
            {
                try
                {
                    String reply = Python.getInstance().getModule("engine_boot").callAttr("keep_alive").toString();
                    // If the reply lacks the "keep" key, optBoolean falls back to true.
                    keep = new JSONObject(reply).optBoolean("keep", true);
                }
                catch(RuntimeException | JSONException e)
                {
                    Log.w("GalbevexEngine", "keep-alive check failed; keeping the engine running", e);
                    keep = true;
                }
            }
            if(keep)
                Log.i("GalbevexEngine", "app swiped away: a day is open or LAN mode is on; engine kept running");
            else
                service.stopSelf();
            break;
            }
        // The reference is cleared only if it still points to this listener, so a newer
        // registration that replaced it survives.
        case LAN_UNREGISTERED:
            {  LanRegistrationListener l = (LanRegistrationListener) target;  NsdController m = l.controller;  if(m.registration == l) m.registration = null;  break;  }
        case DISCOVERY_STOPPED:
            {  NsdDiscoveryListener l = (NsdDiscoveryListener) target;  NsdController m = l.controller;  if(m.discoveryListener == l) m.discoveryListener = null;  break;  }
        // Clearing the resolving flag before draining lets the next queued resolve start.
        default:  // resolve finished
            {  NsdController m = ((NsdResolveListener) target).controller;  m.resolving = false;  NsdController.drainQueue(m);  break;  }
        }
    }
}
