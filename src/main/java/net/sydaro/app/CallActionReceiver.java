/*
 * Handles the decline action of an incoming-call notification. The ringing service and the
 * notification are stopped at once, and the server is then told on a background thread.
 */
package net.sydaro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acao "Recusar" da notificacao de chamada.
 */
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE = "net.sydaro.app.DECLINE_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_DECLINE.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        // A missing extra gives call id 0, and that id is still used in the cancel and in the
        // decline path.
        long callId = intent.getLongExtra(IncomingCallActivity.EXTRA_CALL_ID, 0);
        IncomingCallRingService.stop(app);
        MessageNotificationCenter.cancelIncomingCall(app, callId);
        // goAsync keeps the receiver alive until finish() runs in the finally block, after the
        // network post.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                IncomingCallActivity.postJson(app, "/api/sydaro/me/dm/call/" + callId + "/decline");
            } finally {
                if (pending != null) pending.finish();
            }
        }).start();
    }
}
