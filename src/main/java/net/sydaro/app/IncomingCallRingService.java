/*
 * Plays the call ringtone as a foreground service with an ongoing call notification, and opens the
 * incoming-call screen. start sends the call details as extras, and stop sends ACTION_STOP, which
 * onStartCommand handles by stopping the player and the service. Sound comes from CallRingPlayer.
 * start falls back to the player directly when the service cannot be started, and stop,
 * ACTION_STOP and onDestroy all silence it.
 */
package net.sydaro.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that plays the call ringtone and launches {@link IncomingCallActivity}.
 */
public class IncomingCallRingService extends Service {

    public static final String ACTION_STOP = "net.sydaro.app.STOP_CALL_RING";
    private static final int FG_ID = 15099;

    public static void start(Context ctx, long callId, String title) {
        // Short form for a voice call with no thread, body, URL or icon.
        start(ctx, callId, 0, title, "", "", "", "voice");
    }

    public static void start(Context ctx, long callId, long threadId, String title,
                             String body, String url, String iconUrl, String callType) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, IncomingCallRingService.class);
        i.putExtra("call_id", callId);
        i.putExtra("thread_id", threadId);
        i.putExtra("title", title != null ? title : "Chamada SydaRo");
        i.putExtra("body", body != null ? body : "");
        i.putExtra("url", url != null ? url : "");
        i.putExtra("icon", iconUrl != null ? iconUrl : "");
        i.putExtra("call_type", callType != null ? callType : "voice");
        try {
            ContextCompat.startForegroundService(app, i);
        } catch (Exception e) {
            // If the foreground start throws, the ringtone still plays, without the service or its
            // notification. The cast keeps only the low 32 bits of the id.
            CallRingPlayer.start(app, (int) callId);
        }
    }

    public static void stop(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        try {
            Intent i = new Intent(app, IncomingCallRingService.class);
            i.setAction(ACTION_STOP);
            app.startService(i);
        } catch (Exception ignored) {}
        // The player is also stopped directly, so sound ends even when the stop intent cannot be
        // delivered.
        CallRingPlayer.stopAll(app);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            CallRingPlayer.stopAll(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as on a sticky restart, gives id 0 and the default title; extras missing
        // from a non-null intent come back as null.
        long callId = intent != null ? intent.getLongExtra("call_id", 0) : 0;
        long threadId = intent != null ? intent.getLongExtra("thread_id", 0) : 0;
        String title = intent != null && intent.getStringExtra("title") != null
                ? intent.getStringExtra("title") : "Chamada SydaRo";
        String body = intent != null ? intent.getStringExtra("body") : "";
        String url = intent != null ? intent.getStringExtra("url") : "";
        String iconUrl = intent != null ? intent.getStringExtra("icon") : "";
        String callType = intent != null ? intent.getStringExtra("call_type") : "voice";

        NotificationCompat.Builder nb = new NotificationCompat.Builder(
                this, MessageNotificationCenter.CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText("Chamada recebida")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // From API 29 the foreground start declares the media-playback type for the ringtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_ID, nb.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(FG_ID, nb.build());
        }

        CallRingPlayer.start(this, (int) callId);

        try {
            // launch without auto-accept still goes through NotificationGate, so the screen may
            // stay closed while the ringtone keeps playing.
            IncomingCallActivity.launch(this, threadId, callId, callType, title, body, url, iconUrl);
        } catch (Exception ignored) {}

        // START_STICKY has the system recreate a killed service, which runs this method again with
        // a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        CallRingPlayer.stopAll(this);
        super.onDestroy();
    }
}
