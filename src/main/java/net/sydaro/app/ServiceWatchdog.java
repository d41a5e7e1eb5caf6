/*
 * Keeps the alert service coming back by arming a one-shot wakeup alarm that broadcasts to this
 * receiver about a minute later. Each time the broadcast arrives, the receiver rearms the alarm
 * before asking the alert service to start, so the cycle keeps going without a repeating alarm.
 */
package net.sydaro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ServiceWatchdog extends BroadcastReceiver {
  static final String ACTION = "net.sydaro.app.SERVICE_WATCHDOG";
  private static final long INTERVAL_MS = 60_000L;

  @Override
  public void onReceive(Context context, Intent intent) {
    Context app = context.getApplicationContext();
    // Rearming comes first, so the next check stays scheduled even when ensureRunning skips the
    // start or the start fails.
    schedule(app);
    SydaRoAlertService.ensureRunning(app);
  }

  static void schedule(Context context) {
    Context app = context.getApplicationContext();
    AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    if (alarm == null) return;
    Intent intent = new Intent(app, ServiceWatchdog.class);
    intent.setAction(ACTION);
    // Request code 9021 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent, so a new
    // schedule replaces the pending alarm instead of adding another one.
    PendingIntent pending = PendingIntent.getBroadcast(
        app, 9021, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    long at = SystemClock.elapsedRealtime() + INTERVAL_MS;
    try {
      // The exact idle-allowed alarm can throw. The inexact variant is the fallback, and if it
      // also throws, nothing is scheduled.
      alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending);
    } catch (Exception e) {
      try {
        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending);
      } catch (Exception ignored) {
      }
    }
  }
}
