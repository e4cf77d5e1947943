/*
 * Exercises the LAN jobs of NsdController under Robolectric. Each test opens the app through Till
 * and switches listening and discovery through the engine's "lan" page. It then runs LanTask
 * passes on the controller's executor and checks the shadow NsdManager, the wake and Wi-Fi locks
 * and the page's JSON. NSD callbacks are fed by hand, and onLan is used as a barrier so whatever
 * those callbacks queued has run before anything is asserted.
 */
package com.galbevex.fnb.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.PowerManager;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import unnamed.LanAddresses;
import unnamed.LanTask;
import unnamed.NsdController;
import unnamed.NsdDiscoveryListener;

@RunWith(RobolectricTestRunner.class)
public class LanJobsTest
{
    MainActivity activity;
    NsdController lan;
    ShadowNsdManager nsd;
    /**
     * Page URL the WebView loaded from the engine; lanPage appends "lan" to it directly, so
     * requests go to the engine's own LAN page.
     */
    String engine;

    @Before public void setUp() throws Exception
    {
        activity = Till.open();
        engine = activity.webView.getUrl();
        lan = Till.service.get().nsdController;
        nsd = shadowOf(activity.getSystemService(NsdManager.class));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.1.5/24"));
        // Gives the active network a known address; the first test expects exactly this text back
        // as the first entry of "networks".
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    }

    @After public void tearDown()  {  Till.reset();  }

    /** Runs on the controller's executor, after what the listeners queued. */
    void onLan(Runnable task) throws Exception
    {
        // Blocks on the Future until the task has run, so anything the task throws surfaces here
        // wrapped in an ExecutionException.
        lan.executor.submit(task).get();
    }

    JSONObject lanPage(String query) throws Exception
    {
        return new JSONObject(Till.fetch(engine + "lan" + query));
    }

    static NsdServiceInfo service(String name, String host, int port) throws Exception
    {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_galbevex._tcp");
        if(host != null) info.setHost(InetAddress.getByName(host));
        info.setPort(port);
        return info;
    }

    /** Finds, then resolves a service as NsdManager would. */
    void discover(NsdServiceInfo resolved) throws Exception
    {
        // The found record has only the name, no host and port 0, like an unresolved discovery
        // result; the full record is handed to the resolve listener afterwards.
        NsdServiceInfo found = service(resolved.getServiceName(), null, 0);
        lan.discoveryListener.onServiceFound(found);
        // This barrier lets the controller handle the find and start a resolve, so a resolve
        // listener exists before get(0) reads it.
        onLan(() -> { });
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        onLan(() -> { });
    }

    @Test public void upkeepAdvertisesHoldsLocksAndHandsOverNetworks() throws Exception
    {
        // Turning listening on only asks the engine; the LanTask pass that follows is what
        // registers the service and takes the locks.
        lanPage("?listen=1");
        onLan(new LanTask(lan, 0));
        NsdServiceInfo advertised = nsd.getRegisteredServiceInfo(lan.registration);
        // The advertised port must match the port read straight from the engine, not any count the
        // app keeps.
        assertEquals(Till.port(), advertised.getPort());
        assertEquals("_galbevex._tcp", advertised.getServiceType());
        PowerManager.WakeLock wake = lan.wakeLock;
        assertTrue(wake.isHeld());
        assertTrue(lan.wifiLock.isHeld());
        assertEquals("192.168.1.5/24", lanPage("").getJSONArray("networks").getString(0));

        // the port moved: advertised again
        Object first = lan.registration;
        // A wrong registeredPort makes the next pass see a mismatch, so it registers again with a
        // new listener and the old one has no service info left in the shadow.
        lan.registeredPort = 1;
        onLan(new LanTask(lan, 0));
        assertNotSame(first, lan.registration);
        assertNull(nsd.getRegisteredServiceInfo((NsdManager.RegistrationListener) first));

        // The wake lock is checked through the reference saved earlier, while the wifiLock field
        // itself is expected to be cleared to null.
        lanPage("?listen=0");
        onLan(new LanTask(lan, 0));
        assertNull(lan.registration);
        assertFalse(wake.isHeld());
        assertNull(lan.wifiLock);
    }

    @Test public void discoveredMainsReachTheEngineAndLostOnesLeave() throws Exception
    {
        lanPage("?listen=1&discover=1");
        onLan(new LanTask(lan, 0));
        assertTrue(nsd.getDiscoveryListeners("_galbevex._tcp").contains(lan.discoveryListener));
        discover(service("Till 2", "192.168.1.7", 9100));
        discover(service("Outside", "8.8.8.8", 9100));
        assertEquals("192.168.1.7", lanPage("").getJSONArray("mains").getJSONObject(0).getString("host"));
        assertEquals(1, lanPage("").getJSONArray("mains").length());

        // The lost record carries only the name, so losing a main is matched by service name
        // alone.
        lan.discoveryListener.onServiceLost(service("Till 2", null, 0));
        onLan(() -> { });
        assertEquals(0, lanPage("").getJSONArray("mains").length());

        // the service goes away: everything is torn down
        PowerManager.WakeLock wake = lan.wakeLock;
        // Destroying the service must stop the executor and clear registration, discovery and the
        // wake lock; nulling Till.service keeps tearDown from destroying it again.
        Till.service.destroy();
        Till.service = null;
        assertTrue(lan.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertNull(lan.registration);
        assertNull(lan.discoveryListener);
        assertFalse(wake.isHeld());
    }

    @Test public void failuresLetTheNextPassRetry() throws Exception
    {
        lanPage("?listen=1&discover=1");
        onLan(new LanTask(lan, 0));
        // The registration field is itself the RegistrationListener, so the failure is delivered
        // to it directly.
        lan.registration.onRegistrationFailed(null, NsdManager.FAILURE_INTERNAL_ERROR);
        NsdDiscoveryListener discovery = lan.discoveryListener;
        discovery.onStartDiscoveryFailed("_galbevex._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        // After both failures the two fields are cleared, and the following LanTask pass creates
        // them again.
        onLan(() -> { });
        assertNull(lan.registration);
        assertNull(lan.discoveryListener);
        onLan(new LanTask(lan, 0));
        assertNotNull(lan.registration);
        assertNotNull(lan.discoveryListener);

        // Resolves run one at a time: while A is in flight B has no resolve listener, and A's
        // failed resolve moves the queue on to B.
        NsdServiceInfo first = service("A", null, 0), second = service("B", null, 0);
        lan.discoveryListener.onServiceFound(first);
        lan.discoveryListener.onServiceFound(second);
        onLan(() -> { });
        assertNull(nsd.getResolveListeners(second));
        nsd.getResolveListeners(first).get(0).onResolveFailed(first, NsdManager.FAILURE_INTERNAL_ERROR);
        onLan(() -> { });
        assertEquals(1, nsd.getResolveListeners(second).size());
    }

    @Test public void queueAndMainsStopAtSixteenAndStaleResultsAreDropped() throws Exception
    {
        lanPage("?listen=1&discover=1");
        onLan(new LanTask(lan, 0));
        // A second NsdDiscoveryListener that is not lan.discoveryListener; its finds are ignored,
        // so no resolve starts.
        NsdDiscoveryListener stale = new NsdDiscoveryListener(lan);
        stale.onServiceFound(service("Stale", null, 0));
        onLan(() -> { });
        assertFalse(lan.resolving);

        // With a resolve marked busy, every find waits in pendingQueue; 20 finds leave it at 16.
        onLan(() -> lan.resolving = true);
        for(int i = 0; i < 20; i++) lan.discoveryListener.onServiceFound(service("Q" + i, null, 0));
        onLan(() -> { });
        assertEquals(16, lan.pendingQueue.size());
        // The reset runs on the executor so it is ordered with the controller's own work on these
        // fields.
        onLan(() -> { lan.pendingQueue.clear(); lan.resolving = false; });

        // 17 distinct mains resolve, but foundServices keeps 16; resolving M0 again with the same
        // host still leaves 16 in "mains".
        for(int i = 0; i < 17; i++) discover(service("M" + i, "192.168.1." + (10 + i), 9100));
        assertEquals(16, lan.foundServices.size());
        discover(service("M0", "192.168.1.10", 9100));
        assertEquals(16, lanPage("").getJSONArray("mains").length());
    }

    @Test public void onlyLanHostsAreAllowed()
    {
        // Accepted: private IPv4 ranges, IPv4 and IPv6 link-local (including one with a scope
        // suffix), and an IPv6 unique-local address.
        for(String host : new String[]{"192.168.1.7", "10.0.0.2", "172.16.4.1", "169.254.3.3", "fe80::1%wlan0", "fd12::5"})
            assertTrue(host, LanAddresses.isAllowedHost(host));
        for(String host : new String[]{"127.0.0.1", "::1", "8.8.8.8", "172.32.0.1", "2001:db8::1", "300.1.1.1", "till.local", "", null})
            assertFalse(host, LanAddresses.isAllowedHost(host));
    }
}
