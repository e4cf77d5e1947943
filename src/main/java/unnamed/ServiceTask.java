/*
 * Runs on the controller's executor after a discovery callback. A found service joins the resolve
 * queue and a lost service leaves the found set. A found service is queued only if its listener is
 * still the controller's current discovery, and only while fewer than 16 services wait; drainQueue
 * then starts a resolve if none is running. A lost service removes its name@address:port entry
 * from foundServices, or every entry that starts with name@ when no host is known. In both cases
 * reportFound then sends the whole remaining set to the engine.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Handles a found (kind 0) or lost (other kinds) NSD service on the controller's executor. */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final NsdDiscoveryListener listener;
    public final NsdServiceInfo info;

    public ServiceTask(NsdDiscoveryListener listener, NsdServiceInfo info, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                NsdController controller = listener.controller;
                ArrayDeque<NsdServiceInfo> pending = controller.pendingQueue;
                // Comparing with the current listener drops results from a discovery that
                // stopDiscovery already ended.
                if (controller.discoveryListener == listener && pending.size() < 16) {
                    pending.add(info);
                    NsdController.drainQueue(controller);
                }
                return;
            }
            default: {
                NsdController controller = listener.controller;
                LinkedHashMap<String, JSONObject> found = controller.foundServices;
                InetAddress host = info.getHost();
                if (host != null) {
                    found.remove(info.getServiceName() + "@" + host.getHostAddress() + ":" + info.getPort());
                } else {
                    String prefix = info.getServiceName() + "@";
                    // Without a host the exact key cannot be built, so every entry for that
                    // service name is dropped.
                    found.keySet().removeIf(new StartsWithPredicate(prefix));
                }
                controller.reportFound();
            }
        }
    }
}
