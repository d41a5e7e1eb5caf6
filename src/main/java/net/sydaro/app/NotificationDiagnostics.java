/*
 * Builds a JSON object describing push readiness on this device. It draws on system services,
 * AlertPrefs, SessionCookieStore and values stored in the "sydaro_app" preferences. Token and
 * cookie entries are reported only as present or absent, never with their contents. An exception
 * stops the filling of fields, but the JSON built up to that point is still returned.
 */
package net.sydaro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

/**
 * Estado do push neste aparelho, em JSON para a pagina: permissoes, canais, sessao, bateria e o
 * que o FcmRegistrar gravou.
 */
final class NotificationDiagnostics {
    private NotificationDiagnostics() {}

    static String snapshot(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE);
        JSONObject out = new JSONObject();
        try {
            out.put("notifications_enabled", NotificationManagerCompat.from(app).areNotificationsEnabled());
            JSONObject channels = new JSONObject();
            // Channels exist only on Android 8 and later; earlier versions report an empty object.
            // Each channel id maps to the importance number the system reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = app.getSystemService(NotificationManager.class);
                for (NotificationChannel channel : nm.getNotificationChannels()) {
                    channels.put(channel.getId(), channel.getImportance());
                }
            }
            out.put("channels", channels);
            out.put("alerts_enabled", AlertPrefs.isAlertsEnabled(app));
            out.put("session_cookie", !SessionCookieStore.get(app).isEmpty());
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // A missing power service reports false rather than failing.
            out.put("battery_unrestricted", pm != null && pm.isIgnoringBatteryOptimizations(app.getPackageName()));
            out.put("fcm_token", !prefs.getString("fcm_token", "").isEmpty());
            // Timestamps and codes read 0, and error strings read empty, when they were never
            // stored.
            out.put("fcm_token_at", prefs.getLong("fcm_token_at", 0));
            out.put("fcm_upload_code", prefs.getInt("fcm_upload_code", 0));
            out.put("fcm_upload_at", prefs.getLong("fcm_upload_at", 0));
            out.put("fcm_upload_error", prefs.getString("fcm_upload_error", ""));
            out.put("fcm_get_token_error", prefs.getString("fcm_get_token_error", ""));
            out.put("fcm_pending_token", !prefs.getString("fcm_pending_token", "").isEmpty());
            out.put("mobile_push_user_id", prefs.getInt("mobile_push_user_id", 0));
        } catch (Exception ignored) {
        }
        return out.toString();
    }
}
