/*
 * Receives NSD discovery callbacks and passes each found, lost or start-failed event to
 * NsdController.submit. Controller state then changes only on the controller's own executor
 * thread, never on the callback thread. The submit result is ignored, so events that arrive after
 * the executor shut down are dropped.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * mDNS discovery: shuttle every service found or lost to the controller's executor. */
public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdController controller;

    public NsdDiscoveryListener(NsdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onDiscoveryStarted(String tag) {
    }

    @Override
    public final void onDiscoveryStopped(String tag) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        controller.submit(new ServiceTask(this, info, 0));
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        controller.submit(new ServiceTask(this, info, 1));
    }

    @Override
    public final void onStartDiscoveryFailed(String tag, int code) {
        Log.w("GalbevexEngine", "NSD discovery failed: " + code);
        // Hands the failure to an EngineTask of kind DISCOVERY_STOPPED on the controller's executor.
        controller.submit(new EngineTask(EngineTask.DISCOVERY_STOPPED, this));
    }

    @Override
    public final void onStopDiscoveryFailed(String tag, int code) {
    }
}
