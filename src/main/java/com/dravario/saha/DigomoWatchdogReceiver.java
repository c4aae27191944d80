/*
 * Handles a watchdog broadcast by clearing the stored should_listen flag and cancelling the alarm
 * that delivered it. The static helpers let other code set that flag and cancel the same alarm.
 */
package com.dravario.saha;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DigomoWatchdogReceiver extends BroadcastReceiver {
  private static final String ACTION_WATCHDOG = "com.dravario.saha.DIGOMO_WATCHDOG";
  private static final String PREFS = "digomo_wake_prefs";
  private static final String KEY_SHOULD_LISTEN = "should_listen";

  @Override
  public void onReceive(Context context, Intent intent) {
    setShouldListen(context, false);
    cancel(context);
  }

  public static void setShouldListen(Context context, boolean value) {
    context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_SHOULD_LISTEN, value)
        .apply();
  }

  /**
   * Same component, action and request code every time, so this PendingIntent equals one used to
   * schedule an alarm and cancel can match it.
   */
  private static PendingIntent pendingIntent(Context context) {
    Intent i = new Intent(context, DigomoWatchdogReceiver.class);
    i.setAction(ACTION_WATCHDOG);
    return PendingIntent.getBroadcast(
        context,
        0,
        i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void cancel(Context context) {
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Alarm service failures are swallowed, so cancel never throws.
      if (am != null) am.cancel(pendingIntent(context));
    } catch (Throwable ignored) {}
  }
}
