/*
 * Decides how to bring the app forward when its wake word is heard while the phone is dark or
 * locked. lockedOrDark and the permission checks let a caller choose between two paths. openNow
 * starts MainActivity directly when drawing over other apps is allowed. show posts a silent,
 * call-category notification whose full-screen and tap intents open the same activity. Both launch
 * intents carry EXTRA so the activity can tell how it was opened, and cancel removes the
 * notification that show posted under the shared NOTIF_ID.
 */
package com.dravario.saha;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

final class DigomoWakeAlert {

    private static final String TAG = "DigomoWakeAlert";
    private static final String CHANNEL = "digomo_wake_alert";
    private static final int NOTIF_ID = 7302;
    /**
     * Package-visible extra key, set to true on every MainActivity intent built in this class.
     */
    static final String EXTRA = "digomo_wake";

    private DigomoWakeAlert() {}

    /**
     * True when the screen is non-interactive or the keyguard is locked. A missing service counts
     * as neither, and any exception yields false, so a failure reads as awake and unlocked.
     */
    static boolean lockedOrDark(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean screenOff = pm != null && !pm.isInteractive();
            boolean locked = km != null && km.isKeyguardLocked();
            return screenOff || locked;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Any exception from the overlay check is reported as no permission, which also makes openNow
     * decline to launch.
     */
    static boolean canOverlay(Context context) {
        try {
            return Settings.canDrawOverlays(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The package: URI scopes the settings page to this app, and NEW_TASK lets it start from a
     * non-activity context.
     */
    static Intent overlaySettingsIntent(Context context) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns false without trying when the overlay permission is absent, and false when
     * startActivity throws, so true means the activity start was issued.
     */
    static boolean openNow(Context context) {
        if (!canOverlay(context)) return false;
        try {
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra(EXTRA, true);
            // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward instead of
            // stacking a second instance.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "openNow", t);
            return false;
        }
    }

    static boolean canFullScreen(Context context) {
        // Full-screen intents have no per-app grant to check below API 34, so true is returned; an
        // exception is also treated as allowed.
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            return nm != null && nm.canUseFullScreenIntent();
        } catch (Throwable t) {
            return true;
        }
    }

    static Intent fullScreenSettingsIntent(Context context) {
        if (Build.VERSION.SDK_INT < 34) return null;
        // The action is given as a literal string; below API 34 null is returned instead, so
        // callers must check for null.
        Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from Android O; recreating an existing id does not reset its
        // importance or sound, so this can run before every post.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Digomo uyandırma", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Ekran kapalıyken \"Digomo\" deyince ekranı açıp cevap verir");
        // The channel makes no sound or vibration and shows its content on the lock screen.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static void show(Context context) {
        show(context, "Cevap için açılıyor — açılmazsa dokunun");
    }

    static void show(Context context, String text) {
        try {
            ensureChannel(context);
            Intent open = new Intent(context, MainActivity.class);
            open.putExtra(EXTRA, true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Reusing request code NOTIF_ID with UPDATE_CURRENT keeps one PendingIntent slot whose
            // extras refresh on each call; IMMUTABLE is required on newer Android.
            PendingIntent pi = PendingIntent.getActivity(
                    context, NOTIF_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // CATEGORY_CALL, maximum priority and setFullScreenIntent(pi, true) let the system
            // launch pi over the lock screen when allowed, otherwise it appears as a heads-up;
            // auto-cancel and the 45000 ms timeout remove it after a tap or 45 seconds.
            Notification n = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle("Digomo sizi duydu")
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setTimeoutAfter(45000)
                    .build();
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "show", t);
        }
    }

    /**
     * Any exception while cancelling is ignored.
     */
    static void cancel(Context context) {
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable t) { }
    }
}
