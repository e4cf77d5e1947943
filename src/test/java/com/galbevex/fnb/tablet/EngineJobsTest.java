/*
 * Robolectric tests of the engine lifecycle as MainActivity and EngineService see it. They cover
 * the first load of the local root page and the reuse of its port, the failure panel and retry,
 * and the foreground service with its status phases. They also cover stops by intent, by destroy
 * and by swipe-away, the page bridge's stop rule, EnginePoller's handling of a failed start and of
 * an old attempt, and the saved device id. Engine state is read as JSON through Till.status.
 * EngineService keeps static state, so every test ends with Till.reset.
 */
package com.galbevex.fnb.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galbevex.fnb.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DownloadUtil;
import unnamed.EnginePoller;
import unnamed.MainActivityTask;
import unnamed.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest
{
    @After public void tearDown()  {  Till.reset();  }

    @Test public void opensTheRootPageAndAsksForTheSamePortNextTime() throws Exception
    {
        MainActivity first = Till.open();
        int port = Till.status().getInt("port");
        assertEquals("http://127.0.0.1:" + port + "/", first.webView.getUrl());
        assertFalse(first.offlinePanel.isShown());
        // The poller stores a local engine's port in the engine preferences, and 0 is the default
        // when nothing was saved.
        assertEquals(port, first.getSharedPreferences("engine", 0).getInt("port", 0));
        assertTrue(Till.fetch(first.webView.getUrl()).contains("<h1>Till</h1>"));

        Till.reset();
        MainActivity second = Till.open();
        // After a reset the same URL means the saved port was asked for and granted again.
        assertEquals(first.webView.getUrl(), second.webView.getUrl());
    }

    @Test public void failedStartShowsTheFailurePanelAndRetryLoads() throws Exception
    {
        // a file where the data folder belongs: the engine cannot create it
        File blocker = Till.dataDir();
        // The parent is made first, so the write below leaves a plain file exactly where the
        // folder would go.
        blocker.getParentFile().mkdirs();
        Files.write(blocker.toPath(), new byte[]{1});
        MainActivity activity = Till.open();
        assertTrue(activity.offlinePanel.isShown());
        assertEquals(activity.getString(R.string.engine_failed_title), activity.offlineTitle.getText().toString());
        assertEquals("failed", Till.status().getString("phase"));

        blocker.delete();
        // The fourth child of the panel is clicked as the retry control. The panel hides at once,
        // before any engine work.
        activity.offlinePanel.getChildAt(3).performClick();
        assertFalse(activity.offlinePanel.isShown());
        // The start that the retry asked for runs only when the test runs the service itself.
        Till.runService();
        Till.pumpUntil(() -> activity.webView.getUrl() != null);
        assertEquals("http://127.0.0.1:" + Till.status().getInt("port") + "/", activity.webView.getUrl());
    }

    @Test public void serviceIsForegroundAndReportsItsPhases() throws Exception
    {
        // One pending start, set under the EngineService class monitor, makes the status report
        // starting before any service exists.
        synchronized(EngineService.class)  {  EngineService.startCount = 1;  }
        assertEquals("starting", Till.status().getString("phase"));
        Till.service = Robolectric.buildService(EngineService.class, new Intent()).create().startCommand(0, 1);
        Till.drain();
        EngineService service = Till.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("running", Till.status().getString("phase"));
        assertEquals(0, EngineService.startCount);
        Till.fetch("http://127.0.0.1:" + Till.status().getInt("port") + "/");
    }

    @Test public void stopIntentAndDestroyStopTheEngine() throws Exception
    {
        Till.open();
        int port = Till.status().getInt("port");
        // The stop action, sent as a later start command with id 3, makes the service stop itself
        // and leave the foreground.
        EngineService service = Till.service.withIntent(new Intent("com.galbevex.fnb.tablet.STOP_TILL_SERVER"))
                .startCommand(0, 3).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        Till.service.destroy();
        Till.service = null;
        // After destroy and drained engine work the phase is stopped and the old port refuses
        // connections, so fetch has to throw.
        Till.drain();
        assertEquals("stopped", Till.status().getString("phase"));
        try  {  Till.fetch("http://127.0.0.1:" + port + "/");  fail("engine still answers");  }
        catch(IOException expected)  {  }
    }

    @Test public void pageStopsTheTillOnlyFromTheLocalEngine()
    {
        MainActivity activity = Till.open();
        WebBridge bridge = new WebBridge(activity);
        // With a LAN origin as the current page, the bridge reports that it cannot stop and sends
        // no stop intent.
        activity.currentOrigin = "https://192.168.1.20:8443";
        assertFalse(bridge.canStopTillServer());
        bridge.stopTillServer();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(activity.isFinishing());
        Uri local = DownloadUtil.appUri;
        DownloadUtil.appUri = Uri.parse(activity.currentOrigin);
        assertFalse("a LAN main's page may not stop the local engine", bridge.canStopTillServer());

        DownloadUtil.appUri = local;
        // Back on the local page's origin the bridge may stop. The idle runs what it posted, which
        // sends the stop action and finishes the activity.
        MainActivity.setCurrentOrigin(activity, activity.webView.getUrl());
        assertTrue(bridge.canStopTillServer());
        bridge.stopTillServer();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.galbevex.fnb.tablet.STOP_TILL_SERVER", stop.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test public void swipedAwayStopsUnlessLanModeIsOn() throws Exception
    {
        MainActivity activity = Till.open();
        String origin = activity.webView.getUrl();
        EngineService service = Till.service.get();
        // LAN listening is switched on through the engine's own page, and while it is on, a
        // swipe-away leaves the service running.
        Till.fetch(origin + "lan?listen=1");
        service.onTaskRemoved(null);
        Till.drain();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // With listening and discovery both off, the same swipe-away makes the service stop
        // itself.
        Till.fetch(origin + "lan?listen=0&discover=0");
        service.onTaskRemoved(null);
        Till.drain();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void pollerFailsOnAFailedStartAndDropsAnOldAttempt()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int current = DownloadUtil.generation.get();
        // No pending start plus a recorded error is expected to make the status read as a failed
        // start.
        synchronized(EngineService.class)  {  EngineService.startCount = 0;  EngineService.lastError = "boom";  }
        // An older generation returns at the first check and posts nothing, so the panel stays
        // hidden.
        new EnginePoller(activity, current - 1, new MainActivityTask(activity, MainActivityTask.LOAD_PAGE), new MainActivityTask(activity, MainActivityTask.SHOW_OFFLINE)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.offlinePanel.isShown());
        // The current generation reads the failed status and posts the failure task, which shows
        // the panel once the looper idles, and no page is loaded.
        new EnginePoller(activity, current, new MainActivityTask(activity, MainActivityTask.LOAD_PAGE), new MainActivityTask(activity, MainActivityTask.SHOW_OFFLINE)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.offlinePanel.isShown());
        assertNull(activity.webView.getUrl());
    }

    @Test public void deviceIdKeepsASavedIdAndReplacesABadOne() throws Exception
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File saved = new File(context.getNoBackupFilesDir(), "device-id");
        Files.writeString(saved.toPath(), "0123456789abcdef0123456789abcdef\n");
        // A saved 32-digit hex id is returned without its trailing newline.
        assertEquals("0123456789abcdef0123456789abcdef", EngineService.deviceId(context));
        Files.writeString(saved.toPath(), "not an id");
        String fresh = EngineService.deviceId(context);
        assertTrue(fresh.matches("[0-9a-f]{32}"));
        // A bad file is replaced by a fresh 32-digit lowercase hex id, which later calls return
        // unchanged.
        assertEquals(fresh, EngineService.deviceId(context));
        assertNotEquals("not an id", Files.readString(saved.toPath()));
    }
}
