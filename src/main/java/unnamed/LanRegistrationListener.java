/*
 * NSD registration callback for an NsdController. A failed registration is logged and answered by
 * submitting an EngineTask built with LAN_UNREGISTERED and this listener to the controller. A
 * failed unregistration is only logged, and the success callbacks do nothing.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Reports the fate of the advertisement back to the stack. */
public final class LanRegistrationListener implements NsdManager.RegistrationListener {
    public final NsdController controller;

    public LanRegistrationListener(NsdController controller) {
        this.controller = controller;
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo info, int error) {
        android.util.Log.w("GalbevexEngine",
                "NSD registration failed: " + error);
        final EngineTask task = new EngineTask(EngineTask.LAN_UNREGISTERED, this);
        controller.submit(task);
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo info) {
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo info) {
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo info, int error) {
        android.util.Log.w("GalbevexEngine",
                "NSD unregistration failed: " + error);
    }
}
