/*
 * Runs one pass of LAN upkeep for an NsdController. Mode 0 reads a JSON status from the embedded
 * Python engine and brings the controller's wake and Wi-Fi locks, NSD advertisement and NSD
 * discovery in line with it, handing the device's own addresses back to the engine. Any other mode
 * tears all of these down. State lives in the controller's fields, and each step checks them
 * first, so repeated passes do work only when something changed.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.chaquo.python.Python;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies the engine's LAN state (mode 0) or tears all LAN work down (any other mode). */
public final class LanTask implements Runnable {

    public LanTask(NsdController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    public final int mode;

    public final NsdController controller;

    public void run() {
        NsdController self = this.controller;
        switch (mode) {
        case 0: {
            final NsdManager manager = self.nsdManager;
            final Context context = self.context;
            JSONObject state;
            // Any read or parse failure, like Python not being started, yields an empty object,
            // which leaves listening and discover false, so the pass tears both sides down instead
            // of keeping their last state.
            try {
                final String text;
                if (!Python.isStarted()) {
                    text = "{}";
                } else {
                    text = Python.getInstance().getModule("engine_boot")
                            .callAttr("lan_status").toString();
                }
                state = new JSONObject(text);
            } catch (JSONException | RuntimeException exc) {
                android.util.Log.w("GalbevexEngine",
                        "LAN status could not be read", exc);
                state = new JSONObject();
            }

            // ---- Listen side ------------------------------------------------
            final boolean listening = state.optBoolean("listening", false);
            final int port = state.optInt("port", 0);
            final String serviceType =
                    state.optString("service_type", "");
            // All three must hold; a port of 0 or an empty service type counts as not listening
            // and falls to the teardown branch.
            if (listening && port > 0 && !serviceType.isEmpty()) {
                // Hold a wake lock and a Wi-Fi lock while the listener is up.
                try {
                    // The null checks make each lock get acquired once, and with reference
                    // counting off a single release frees it.
                    if (self.wakeLock == null) {
                        PowerManager power = context.getSystemService(PowerManager.class);
                        self.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "galbevex:lan");
                        self.wakeLock.setReferenceCounted(false);
                        self.wakeLock.acquire();
                    }
                    if (self.wifiLock == null) {
                        WifiManager wifi = context.getSystemService(WifiManager.class);
                        // Without a WifiManager only the wake lock is held.
                        if (wifi != null) {
                            self.wifiLock = wifi.createWifiLock(
                                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                    "galbevex:lan");
                            self.wifiLock.setReferenceCounted(false);
                            self.wifiLock.acquire();
                        }
                    }
                } catch (RuntimeException exc) {
                    android.util.Log.w("GalbevexEngine",
                            "a wake or Wi-Fi lock was refused", exc);
                }
                // The advertisement follows the port: re-register if it
                // moved.
                if (manager != null && (self.registration == null
                        || self.registeredPort != port)) {
                    // Runs before registration is overwritten, so the previous listener is still
                    // reachable when it is torn down.
                    self.unregister();
                    NsdServiceInfo info = new NsdServiceInfo();
                    info.setServiceName("Galbevex F&B");
                    info.setServiceType(serviceType);
                    info.setPort(port);
                    self.registration = new LanRegistrationListener(self);
                    // registeredPort keeps the advertised port for the comparison above; it is
                    // set before registerService, and a refused call clears registration so the
                    // next pass retries.
                    self.registeredPort = port;
                    try {
                        manager.registerService(info,
                                NsdManager.PROTOCOL_DNS_SD, self.registration);
                    } catch (RuntimeException exc) {
                        android.util.Log.w("GalbevexEngine",
                                "NSD registration refused", exc);
                        self.registration = null;
                    }
                }
                // The active network's addresses as ip/prefix text.
                final JSONArray networks = new JSONArray();
                try {
                    final ConnectivityManager connectivity =
                            context.getSystemService(ConnectivityManager.class);
                    Network network = connectivity == null ? null
                            : connectivity.getActiveNetwork();
                    LinkProperties link = network == null ? null
                            : connectivity.getLinkProperties(network);
                    if (link != null) {
                        for (LinkAddress address : link.getLinkAddresses()) {
                            // Each entry is the host address, a slash and the prefix length, so an
                            // address on a /24 network gives text ending in "/24".
                            networks.put(address.getAddress().getHostAddress()
                                    + "/" + address.getPrefixLength());
                        }
                    }
                } catch (RuntimeException exc) {
                    android.util.Log.w("GalbevexEngine",
                            "own network could not be read", exc);
                }
                final String encoded = networks.toString();
                // reportedNetworks holds the last array the engine accepted, so the engine is
                // called only when the list changes; it is updated only after the call succeeds,
                // so a failed hand-off is retried next pass.
                if (!encoded.equals(self.reportedNetworks)) {
                    try {
                        // Python is started here, since the not-started case yields an empty
                        // status that never reaches this branch.
                        Python.getInstance().getModule("engine_boot")
                                .callAttr("lan_set_networks", encoded);
                        self.reportedNetworks = encoded;
                    } catch (RuntimeException exc) {
                        android.util.Log.w("GalbevexEngine",
                                "own network could not be handed to the engine", exc);
                    }
                }
            } else {
                // Not listening: the advertisement and both locks are dropped on every such pass.
                self.unregister();
                self.releaseLocks();
            }

            // ---- Discovery side ---------------------------------------------
            final boolean discover = state.optBoolean("discover", false);
            // Discovery reuses the listen side's service type and is skipped when it is empty.
            if (discover && !serviceType.isEmpty()) {
                if (manager != null && self.discoveryListener == null) {
                    // Results are cleared only when a new discovery starts; while a listener
                    // exists, later passes keep the services already collected.
                    self.foundServices.clear();
                    self.discoveryListener = new NsdDiscoveryListener(self);
                    try {
                        manager.discoverServices(serviceType,
                                NsdManager.PROTOCOL_DNS_SD,
                                self.discoveryListener);
                    } catch (RuntimeException exc) {
                        android.util.Log.w("GalbevexEngine",
                                "NSD discovery refused", exc);
                        // Clearing the listener lets the next pass retry discovery.
                        self.discoveryListener = null;
                    }
                }
                // Runs on every discovering pass, even when discovery could not be started.
                self.reportFound();
            } else {
                self.stopDiscovery();
            }
        }; break;
        default: {
            // The nested finally blocks make stopDiscovery and releaseLocks run even if an earlier
            // step throws; the exception still leaves run afterwards.
            try {
                self.unregister();
            } finally {
                try {
                    self.stopDiscovery();
                } finally {
                    self.releaseLocks();
                }
            }
        }; break;
        }
    }
}
