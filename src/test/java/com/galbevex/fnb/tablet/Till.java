package com.galbevex.fnb.tablet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.DownloadUtil;
import unnamed.EngineStarter;
import unnamed.EngineStopTask;

/** Test helper: plays Android's part (runs the service the app starts) and resets shared state. */
public final class Till
{
    public static ServiceController<EngineService> service;

    /** Creates MainActivity, runs the service it starts and waits for the page or the offline panel. */
    public static MainActivity open()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runService();
        pumpUntil(() -> activity.webView.getUrl() != null || activity.offlinePanel.isShown());
        return activity;
    }

    /** Runs the service for the start intent that the app sent last. */
    public static EngineService runService()
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = service == null ? Robolectric.buildService(EngineService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
        drain();
        return service.get();
    }

    /** Starts the engine as the service does. */
    public static void startEngine()
    {
        new EngineStarter(RuntimeEnvironment.getApplication(), new File(dataDir(), ""), EngineStarter.START).run();
    }

    public static File dataDir()
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
    }

    public static JSONObject status() throws Exception
    {
        return new JSONObject(EngineService.currentStatus());
    }

    /** The engine's own port, whatever the app's start count says. */
    public static int port() throws Exception
    {
        return new JSONObject(com.chaquo.python.Python.getInstance().getModule("engine_boot").callAttr("status").toString()).getInt("port");
    }

    /** The key pair of a test main, in src/test/resources/pin.p12. */
    public static KeyStore mainKeys() throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try(InputStream in = Till.class.getResourceAsStream("/pin.p12"))  {  keys.load(in, "till-test".toCharArray());  }
        return keys;
    }

    /** The hex SHA-256 of the test main's certificate, as the engine gives a pin. */
    public static String mainPin() throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for(byte b : MessageDigest.getInstance("SHA-256").digest(mainKeys().getCertificate("till").getEncoded())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Waits until the engine executor has run what was queued before. */
    public static void drain()
    {
        try  {  EngineService.executor.submit(() -> { }).get();  }
        catch(Exception e)  {  throw new AssertionError(e);  }
    }

    public static void pumpUntil(BooleanSupplier condition)
    {
        long until = System.currentTimeMillis() + 20_000L;
        while(!condition.getAsBoolean() && System.currentTimeMillis() < until)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try  {  Thread.sleep(10);  }  catch(InterruptedException e)  {  throw new AssertionError(e);  }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static String fetch(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try(InputStream in = connection.getInputStream())  {  return new String(in.readAllBytes(), StandardCharsets.UTF_8);  }
    }

    public static void reset()
    {
        if(service != null) service.destroy();
        service = null;
        new EngineStopTask(EngineStopTask.STOP).run();
        drain();
        DownloadUtil.generation.incrementAndGet();
        DownloadUtil.appUri = null;
        DownloadUtil.appPin = null;
        synchronized(EngineService.class)  {  EngineService.startCount = 0;  EngineService.lastError = "";  }
    }
}
