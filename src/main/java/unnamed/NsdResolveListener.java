/*
 * Receives resolve results for the service that NsdController.drainQueue started, and passes them
 * back to the controller's executor. A successful resolve becomes an EngineStarter of kind ADD_RESOLVED and a
 * failure becomes an EngineTask of kind 3.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * mDNS resolve: turn resolved services into EngineStarter work. */
public final class NsdResolveListener implements NsdManager.ResolveListener {
    public final NsdController controller;

    public NsdResolveListener(NsdController controller) {
        this.controller = controller;
    }

    @Override // android.net.nsd.NsdManager.ResolveListener
    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        EngineTask task = new EngineTask(3, this);
        if(!controller.submit(task)) {
            // The task will never run, so the resolve flag is cleared here; otherwise drainQueue
            // would treat a resolve as still running and never start another one.
            controller.resolving = false;
        }
    }

    @Override // android.net.nsd.NsdManager.ResolveListener
    public final void onServiceResolved(NsdServiceInfo info) {
        EngineStarter starter = new EngineStarter(this, info, EngineStarter.ADD_RESOLVED);
        if(!controller.submit(starter)) {
            controller.resolving = false;
        }
    }
}
