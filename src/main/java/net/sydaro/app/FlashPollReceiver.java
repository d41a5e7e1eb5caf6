/*
 * Runs one flash poll on a background thread when the alarm fires. Whether the poll runs, returns
 * early or throws, the finally block re-arms the next alarm and the alert service before releasing
 * the broadcast.
 */
package net.sydaro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlashPollReceiver extends BroadcastReceiver {
    static final String ACTION = "net.sydaro.app.FLASH_POLL";

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called in the
        // finally block.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                if (AlertPrefs.isAlertsEnabled(app)) {
                    String ua = app
                        .getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                        .getString("poll_user_agent", "SydaRoAndroid/1.4.21");
                    FlashDelivery.runPoll(app, ua);
                }
            } finally {
                FlashPollScheduler.schedule(app);
                SydaRoAlertService.ensureRunning(app);
                if (pending != null) pending.finish();
            }
        }).start();
    }
}
