/*
 * Owns NSD discovery and resolution for the engine service, and serializes that work on one
 * scheduled thread. Discovery results pass through pendingQueue, one resolve at a time guarded by
 * resolving, and end up in foundServices. Each change is pushed in full to the Python engine
 * through reportFound. stopDiscovery and unregister undo discovery and registration and keep going
 * even if NsdManager refuses, and releaseLocks gives up the wifi and wake locks.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.chaquo.python.Python;
import com.galbevex.fnb.tablet.EngineService;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NSD (mDNS) controller of the engine service: discovers and resolves LAN services, hands the
 * found set to the engine, and releases its wifi and wake locks.
 */
public final class NsdController {
    public final Context context;
    public final NsdManager nsdManager;
    /**
     * A single thread, so tasks sent through submit run one after another and touch the queue, map
     * and flags below without locking.
     */
    public final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new EngineThreadFactory(EngineThreadFactory.LAN_WATCH));
    /**
     * The active discovery's listener, or null when none is running. ServiceTask compares against
     * it to drop stale results.
     */
    public NsdDiscoveryListener discoveryListener;
    public LanRegistrationListener registration;
    public int registeredPort;
    public final ArrayDeque<NsdServiceInfo> pendingQueue = new ArrayDeque<>();
    /**
     * Insertion-ordered, so reportFound sends services in the order they were added.
     */
    public final LinkedHashMap<String, JSONObject> foundServices = new LinkedHashMap<>();
    /**
     * True while one resolveService call is outstanding; drainQueue starts no other resolve until
     * it is cleared.
     */
    public boolean resolving;
    public String reportedNetworks = "";
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;

    public NsdController(EngineService service) {
        this.context = service.getApplicationContext();
        this.nsdManager = context.getSystemService(NsdManager.class);
    }

    /** Run {@code task} on the executor. Returns false when the executor is gone. */
    public final boolean submit(Runnable task) {
        // Checking first avoids the exception in the common case after shutdown. The catch still
        // covers a shutdown that happens between the check and execute.
        if (executor.isShutdown()) return false;
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException gone) {
            return false;
        }
    }

    /** Start resolving the next queued service unless a resolve is already running. */
    public static void drainQueue(NsdController nsd) {
        ArrayDeque<NsdServiceInfo> queue = nsd.pendingQueue;
        if (nsd.resolving || queue.isEmpty() || nsd.discoveryListener == null) return;
        // The flag is set before resolveService is called, so a second drainQueue cannot start a
        // parallel resolve.
        nsd.resolving = true;
        NsdServiceInfo next = queue.poll();
        try {
            nsd.nsdManager.resolveService(next, new NsdResolveListener(nsd));
        } catch (RuntimeException refused) {
            // A refused resolve has already removed its service from the queue, so that service is
            // dropped. Clearing the flag lets the next drainQueue try the following one.
            nsd.resolving = false;
            Log.w(TAG, "NSD resolve refused", refused);
        }
    }

    private static final String TAG = "GalbevexEngine";

    /**
     * Hand the whole found set to the engine (lan_set_discovered) in one shot.
     */
    public final void reportFound() {
        // Nothing is sent before the Python runtime has started; a later change will send the full
        // set again.
        if (!Python.isStarted()) return;
        JSONArray mains = new JSONArray();
        for (JSONObject main : foundServices.values()) mains.put(main);
        String found = mains.toString();
        try {
            Python.getInstance().getModule("engine_boot")
                    .callAttr("lan_set_discovered", found);
        } catch (RuntimeException engineDead) {
            Log.w(TAG, "found mains could not be handed to the engine", engineDead);
        }
    }

    /** Release the wake lock and wifi lock. */
    public final void releaseLocks() {
        // The fields are cleared before release, so a second call finds nothing to release.
        WifiManager.WifiLock wifi = this.wifiLock;
        this.wifiLock = null;
        PowerManager.WakeLock wake = this.wakeLock;
        this.wakeLock = null;
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } finally {
            // In a finally block, so the wake lock is released even if releasing the wifi lock
            // throws.
            if (wake != null && wake.isHeld()) wake.release();
        }
    }

    /** Stop discovery if it is running, drop anything this discovery found. */
    public final void stopDiscovery() {
        // The queue and flag are reset even when no discovery is active.
        this.pendingQueue.clear();
        this.resolving = false;
        NsdDiscoveryListener listener = this.discoveryListener;
        if (listener == null) return;
        try {
            this.nsdManager.stopServiceDiscovery(listener);
        } catch (RuntimeException gone) {
            Log.w("GalbevexEngine", "NSD discovery was not running", gone);
        }
        // The listener is cleared even if stopping failed, which makes ServiceTask ignore any
        // later results from it.
        this.discoveryListener = null;
        this.foundServices.clear();
    }

    /** Unregister the service if it is registered. */
    public final void unregister() {
        LanRegistrationListener current = this.registration;
        if (current == null) return;
        try {
            this.nsdManager.unregisterService(current);
        } catch (RuntimeException gone) {
            Log.w("GalbevexEngine", "NSD service was not registered", gone);
        }
        this.registration = null;
        // registeredPort goes back to 0 together with the registration.
        this.registeredPort = 0;
    }

}
