/*
 * Keeps the till engine running inside a foreground service and shares its state with the rest of
 * the app through static fields. A start attempt raises startCount and clears lastError under the
 * class lock. While the count is above zero, currentStatus reports starting; after a failure it
 * reports lastError; otherwise it asks the Python module engine_boot for its status.
 * onStartCommand posts the ongoing notification and then queues an EngineStarter on the shared
 * single-thread executor, so starts and the stop queued by onDestroy run one at a time in
 * submission order. deviceId gives a stable identifier even when the platform has no Android ID.
 */
package com.galbevex.fnb.tablet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.chaquo.python.Python;
import com.galbevex.fnb.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EngineStarter;
import unnamed.EngineStopTask;
import unnamed.EngineTask;
import unnamed.EngineThreadFactory;
import unnamed.ForegroundNotifier;
import unnamed.LanTask;
import unnamed.NsdController;

/**
 * Foreground service that keeps the Python till engine running. The status
 * JSON it reports has the shape {phase, port, token, error}.
 */
public final class EngineService extends Service {
    /**
     * Intent action that onStartCommand treats as a stop request instead of a start.
     */
    private static final String ACTION_STOP = "com.galbevex.fnb.tablet.STOP_TILL_SERVER";
    private static final String NOTIFICATION_CHANNEL_ID = "engine";

    /**
     * Number of start attempts that have not completed yet.
     */
    public static int startCount = 0;
    /**
     * Error of the last failed start attempt, reported in the status JSON
     * until the next attempt begins.
     */
    public static String lastError = "";

    /**
     * Returns the Android ID, or else a random 32-digit hex id kept in the
     * no-backup files directory.
     */
    public static String deviceId(Context context) {
        // ANDROID_ID may be null or blank, so only a value with non-space characters is used, and
        // it is returned trimmed.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.trim().isEmpty()) {
            return androidId.trim();
        }
        File idFile = new File(context.getNoBackupFilesDir(), "device-id");
        try {
            if (idFile.isFile()) {
                String saved = new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.US_ASCII).trim();
                // The saved id is accepted only if it is exactly 32 lowercase hex digits; any
                // other content falls through and is overwritten by a new id.
                if (saved.matches("[0-9a-f]{32}")) {
                    return saved;
                }
            }
        } catch (IOException unreadable) {
            // an unreadable file is replaced by a new id
        }
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        StringBuilder hex = new StringBuilder(32);
        for (int index = 0; index < 16; index++) {
            // Each of the 16 bytes becomes two lowercase hex digits, giving the 32 characters the
            // check above expects; a byte of -1 is written as ff, because %02x prints a Byte as
            // its unsigned value.
            hex.append(String.format(Locale.ROOT, "%02x", randomBytes[index]));
        }
        String generated = hex.toString();
        // write to a temporary file first so the id file is replaced atomically
        File tempFile = new File(idFile.getPath() + ".tmp");
        try {
            Files.write(tempFile.toPath(), generated.getBytes(StandardCharsets.US_ASCII));
            Files.move(tempFile.toPath(), idFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            // The new id is still returned when saving fails, so a later call on a device without
            // an Android ID may produce a different one.
            Log.w("GalbevexEngine", "the fallback device id could not be saved");
            tempFile.delete();
        }
        return generated;
    }

    /**
     * Builds a status JSON with the given phase and error, port 0 and an empty token.
     */
    public static String buildStatusJson(String phase, String error) {
        try {
            return new JSONObject()
                    .put("phase", phase)
                    .put("port", 0)
                    .put("token", "")
                    .put("error", error)
                    .toString();
        } catch (JSONException impossible) {
            // Fallback if building the object throws; the fixed text keeps the same four keys, so
            // readers always see the same shape.
            return "{\"phase\":\"failed\",\"port\":0,\"token\":\"\",\"error\":\"\"}";
        }
    }

    /**
     * "starting" while a start attempt is pending, "failed" after a failed
     * start, "stopped" before Python runs, otherwise the status JSON of the
     * running engine.
     */
    public static String currentStatus() {
        // Both static fields are read under the class lock that every writer uses, so the count
        // and the error are seen as one consistent pair.
        synchronized (EngineService.class) {
            if (startCount > 0) return buildStatusJson("starting", "");
            if (!lastError.isEmpty()) return buildStatusJson("failed", lastError);
        }
        // getInstance is only reached once Python has been started, so asking for the status never
        // depends on a running engine.
        if (!Python.isStarted()) return buildStatusJson("stopped", "");
        try {
            // The string from the Python status() call is returned as it stands, so its shape is
            // whatever engine_boot produces.
            return Python.getInstance().getModule("engine_boot").callAttr("status").toString();
        } catch (RuntimeException failure) {
            // String.valueOf turns a null exception message into the text null instead of leaving
            // the error value out.
            return buildStatusJson("failed", String.valueOf(failure.getMessage()));
        }
    }

    /**
     * One worker thread shared by this service and MainActivity; every start and stop task runs on
     * it in the order submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new EngineThreadFactory(EngineThreadFactory.CONTROL));

    /**
     * Set in onCreate and cleared in onDestroy, so it is null outside that span.
     */
    public NsdController nsdController;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        String channelName = getString(R.string.engine_channel);
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        nsdController = new NsdController(this);
        // A LanTask runs first after one second and then five seconds after each run ends, on the
        // controller's own executor.
        nsdController.executor.scheduleWithFixedDelay(new LanTask(nsdController, 0), 1, 5, TimeUnit.SECONDS);
    }

    @Override
    public final void onDestroy() {
        if (nsdController != null) {
            // The last LanTask is submitted before shutdown, which still lets already submitted
            // tasks finish.
            nsdController.submit(new LanTask(nsdController, 1));
            nsdController.executor.shutdown();
            nsdController = null;
        }
        // The stop is queued behind any EngineStarter still waiting on the shared executor, so a
        // pending start runs before it.
        executor.execute(new EngineStopTask(EngineStopTask.STOP));
        super.onDestroy();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        executor.execute(new EngineTask(EngineTask.STOP_IF_IDLE, this));
    }

    @Override
    public final int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null && ACTION_STOP.equals(startIntent.getAction())) {
            // EXPLICIT STOP REQUEST: END THE FOREGROUND STATE AND ACCEPT NO RESTART
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Tapping the ongoing notification opens MainActivity; recent Android versions require a
        // mutability flag on a PendingIntent.
        PendingIntent openActivityIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.engine_running_title))
                .setContentText(getString(R.string.engine_running_text))
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentIntent(openActivityIntent)
                .setOngoing(true)
                .build();
        // If the system refuses the foreground state, the failure is only logged and the engine
        // start below still goes ahead.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundNotifier.startForegroundNotification(this, notification); // UPSIDE_DOWN_CAKE = API LEVEL 34
            } else {
                startForeground(1, notification);
            }
        } catch (RuntimeException strict) {
            Log.w("GalbevexEngine", "foreground state refused", strict);
        }

        // A RESTART BY THE SYSTEM (NULL INTENT) COUNTS AS A NEW START ATTEMPT
        if (startIntent == null) {
            // MainActivity counts its own attempt before calling startService, so only the
            // intentless restart is counted here and each attempt is counted once.
            synchronized (EngineService.class) {
                startCount++;
                lastError = "";
            }
        }
        Context appContext = getApplicationContext();
        File dataDirectory = new File(getFilesDir(), "data");
        executor.execute(new EngineStarter(appContext, dataDirectory, EngineStarter.START));
        // START_STICKY asks the system to recreate the service after it is killed, which arrives
        // as the null intent handled above.
        return Service.START_STICKY;
    }
}
