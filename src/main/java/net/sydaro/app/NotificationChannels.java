/*
 * Registers the three notification channels whose ids MessageNotificationCenter posts to:
 * high-importance messages and calls, and a low-importance service channel. Returns at once below
 * Android 8, where channels do not exist, or when no NotificationManager is available.
 */
package net.sydaro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Canais de notificacao de mensagens, chamadas e servico.
 */
final class NotificationChannels {

    private NotificationChannels() {
    }

    /**
     * Safe to call on each start. For a channel id that already exists, createNotificationChannel
     * updates only its name and description; sound, vibration and importance stay as first created
     * or as the user changed them.
     */
    static void setup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getApplicationContext().getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }

        // High importance lets messages appear as heads-up alerts. Bubbles are allowed only on
        // Android 10+, where the setter exists.
        NotificationChannel msg = new NotificationChannel(
            MessageNotificationCenter.CHANNEL_MESSAGES,
            "Mensagens Nuvem",
            NotificationManager.IMPORTANCE_HIGH
        );
        msg.setDescription("Mensagens — no Poco/Xiaomi ative Notificacoes flutuantes neste canal.");
        msg.enableVibration(true);
        msg.setShowBadge(true);
        msg.enableLights(true);
        msg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            msg.setAllowBubbles(true);
        }
        nm.createNotificationChannel(msg);

        // The call channel bypasses Do Not Disturb and rings with the ringtone attributes set
        // below.
        NotificationChannel call = new NotificationChannel(
            MessageNotificationCenter.CHANNEL_CALLS,
            "Chamadas Nuvem",
            NotificationManager.IMPORTANCE_HIGH
        );
        call.setDescription("Ligacoes de voz e video no chat. Em Motorola/Xiaomi permita sem restricao de bateria.");
        call.enableVibration(true);
        call.setShowBadge(true);
        call.enableLights(true);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        call.setBypassDnd(true);

        // Falls back to the notification sound. If both are null, no sound is set and the channel
        // keeps the system default.
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (ring == null) {
            ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (ring != null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            call.setSound(ring, attrs);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            call.setAllowBubbles(true);
        }
        nm.createNotificationChannel(call);

        // Low importance and no badge, so this channel stays quiet.
        NotificationChannel service = new NotificationChannel(
            MessageNotificationCenter.CHANNEL_SERVICE,
            "Servico de alertas",
            NotificationManager.IMPORTANCE_LOW
        );
        service.setDescription("Fallback de mensagens quando o push Google esta ativo");
        service.setShowBadge(false);
        nm.createNotificationChannel(service);
    }
}
