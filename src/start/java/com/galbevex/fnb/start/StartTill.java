/*
 * Starts the app here, with Robolectric as the Android host and the stand-in engine: MainActivity
 * is created, the EngineService it starts is run, and the main looper turns until the page is
 * loaded. It prints what the screen shows and the engine's status, then serves the engine for the
 * given number of seconds (first argument, default 0) so that its pages can be fetched meanwhile.
 * Run: mvn -q test-compile exec:java -Dexec.args=SECONDS
 */
package com.galbevex.fnb.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galbevex.fnb.tablet.EngineService;
import com.galbevex.fnb.tablet.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class StartTill
{
    public static void main(String[] args)
    {
        System.setProperty("till.seconds", args.length > 0 ? args[0] : "0");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's main thread is no daemon, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run
    {
        @Test public void start() throws Exception
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Android would now run the service that the activity asked for; here the host does.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ServiceController<EngineService> service =
                    Robolectric.buildService(EngineService.class, started).create().startCommand(0, 1);
            long until = System.currentTimeMillis() + 60_000L;
            while(activity.webView.getUrl() == null && activity.offlinePanel.getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < until)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("page: " + activity.webView.getUrl());
            System.out.println("offline panel: " + (activity.offlinePanel.getVisibility() == View.VISIBLE
                    ? "shown: " + activity.offlineTitle.getText() : "hidden"));
            System.out.println("engine: " + EngineService.currentStatus());
            long seconds = Long.parseLong(System.getProperty("till.seconds"));
            System.out.println("serving for " + seconds + " s");
            System.out.flush();
            for(long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; )
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            service.destroy();
            // the stop is queued on the engine executor; waiting for it lets the engine close before the exit
            EngineService.executor.submit(() -> { }).get();
        }
    }
}
