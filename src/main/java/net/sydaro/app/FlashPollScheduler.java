/*
 * Arms a one-shot alarm that fires FlashPollReceiver about 45 seconds later; each receiver run
 * calls schedule again, which turns the single alarm into a repeating chain. schedule and cancel
 * build the same broadcast PendingIntent (same component, action and request code 9033), so cancel
 * removes whatever schedule armed. FLAG_UPDATE_CURRENT makes repeated schedule calls replace the
 * pending alarm rather than add another.
 */
package net.sydaro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class FlashPollScheduler {
    private static final long INTERVAL_MS = 45_000L;

    private FlashPollScheduler() {}

    static void schedule(Context context) {
        Context app = context.getApplicationContext();
        // Turning alerts off cancels the chain; a missing cookie only skips re-arming and leaves
        // any alarm that is already set in place.
        if (!AlertPrefs.isAlertsEnabled(app)) {
            cancel(app);
            return;
        }
        String cookie = SessionCookieStore.get(app);
        if (cookie == null || cookie.isEmpty()) {
            return;
        }

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(app, FlashPollReceiver.class);
        intent.setAction(FlashPollReceiver.ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(app, 9033, intent, flags);

        long at = SystemClock.elapsedRealtime() + INTERVAL_MS;
        try {
            // Tries an exact alarm first; if that throws, as when exact alarms are not permitted,
            // it falls back to an inexact one, and if both fail no further poll is scheduled.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        } catch (Exception ignored) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } catch (Exception ignored2) {
            }
        }
    }

    static void cancel(Context context) {
        Context app = context.getApplicationContext();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(app, FlashPollReceiver.class);
        intent.setAction(FlashPollReceiver.ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(app, 9033, intent, flags);
        am.cancel(pi);
    }
}
