/*
 * Foreground service that keeps listening alive under a low-importance ongoing notification with a
 * Stop action. onStartCommand either handles ACTION_STOP, which tells the engine to stop, clears
 * the static state and removes the notification, or promotes itself to the foreground with the
 * microphone type and reports success or failure to DigomoWakeEngine through engine.post. sRunning
 * and sExtraText are static state shared with other classes. refresh reposts the notification text
 * only while sRunning is set, and markStopping and onDestroy clear that flag. Tapping the
 * notification opens the app, or the overlay permission page when that permission is missing.
 */
package com.dravario.saha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class DigomoWakeFgService extends Service {

    public static final String CHANNEL_ID = "digomo_wake";
    public static final int NOTIF_ID = 59421;
    public static final String ACTION_STOP = "com.dravario.saha.DIGOMO_WAKE_STOP";

    /**
     * Set only after startForeground succeeds, cleared on stop, start failure or destroy; volatile
     * so callers of refresh on other threads see the latest value.
     */
    static volatile boolean sRunning = false;

    /**
     * Custom notification text; null selects the default text in buildNotification.
     */
    private static volatile String sExtraText = null;

    static void refresh(Context context, String extra) {
        String prev = sExtraText;
        // Unchanged text, including null to null, returns early so the notification is not
        // reposted for nothing.
        if (prev == null ? extra == null : prev.equals(extra)) return;
        sExtraText = extra;
        // The text is stored even while not running, so the next onStartCommand builds its
        // notification with it.
        if (!sRunning) return;
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same NOTIF_ID replaces the foreground notification in place, and
            // setOnlyAlertOnce keeps the update quiet.
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(context, extra));
        } catch (Throwable ignored) { }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel(this);
        // Each service creation first restores any stream volumes a previous session left muted.
        DigomoWakePlugin.restoreStaleMuteIfAny(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DigomoWakeEngine engine = DigomoWakeEngine.get(this);
        // A null intent falls through to the normal start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            engine.post(engine::stopFromNotification);
            // Foreground is dropped and the static state cleared before stopSelf, so a refresh
            // arriving meanwhile sees sRunning false and does not repost the notification.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) { }
            markStopping();
            try {
                NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(NOTIF_ID);
            } catch (Throwable ignored) { }
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Notification n = buildNotification(this, sExtraText);
            // From Q the service type is passed explicitly; the microphone type is what allows
            // audio capture while the app is in the background on newer Android.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) {
            // startForeground can throw, for example when a foreground start is not allowed from
            // the background; the engine is given the error and the service stops itself.
            Log.e("DigomoWakeFg", "startForeground", t);
            sRunning = false;
            engine.post(() -> engine.onServiceStartFailed(t));
            stopSelf();
            return START_NOT_STICKY;
        }
        // sRunning becomes true only after a successful startForeground; START_NOT_STICKY in every
        // branch means the system will not recreate the service after killing it.
        sRunning = true;
        engine.post(engine::onServiceStarted);
        return START_NOT_STICKY;
    }

    static void markStopping() {
        sRunning = false;
        sExtraText = null;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        // Uses peek, and skips the destroy callback when it returns null.
        DigomoWakeEngine engine = DigomoWakeEngine.peek();
        if (engine != null) engine.post(engine::onServiceDestroyed);
        super.onDestroy();
    }

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Digomo dinleme", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Sürekli dinleme açıkken Digomo arka planda çalışır");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private static Notification buildNotification(Context context, String extra) {
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // An empty intent stands in when the package has no launch entry, so setFlags and
        // getActivity still receive an intent.
        if (launch == null) launch = new Intent();
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0, 2 and 1 keep the launch, permission and stop PendingIntents in separate
        // slots.
        PendingIntent pi = PendingIntent.getActivity(
                context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without the overlay permission, tapping the notification leads to its settings page
        if (!DigomoWakeAlert.canOverlay(context)) {
            Intent perm = DigomoWakeAlert.overlaySettingsIntent(context);
            if (perm != null) {
                pi = PendingIntent.getActivity(
                        context, 2, perm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
        }

        Intent stop = new Intent(context, DigomoWakeFgService.class);
        stop.setAction(ACTION_STOP);
        // The Stop button targets this same service with ACTION_STOP, which the first branch of
        // onStartCommand handles.
        PendingIntent stopPi = PendingIntent.getService(
                context, 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String text = extra == null
                ? "\"Digomo\" deyin — durdurmak için aşağıdaki Durdur'a dokunun"
                : extra;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Digomo dinliyor")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(pi)
                .addAction(0, "Durdur", stopPi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
