/*
 * Keeps the native-alerts switch as one boolean in the private "sydaro_app" preferences. It reads
 * as off until something sets it.
 */
package net.sydaro.app;

import android.content.Context;

/**
 * Liga/desliga os alertas nativos (servico de alertas, poll flash e registro FCM).
 */
final class AlertPrefs {
    private static final String KEY_ALERTS = "alerts_enabled";

    private AlertPrefs() {}

    static boolean isAlertsEnabled(Context context) {
        return context.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
            .getBoolean(KEY_ALERTS, false);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so the
     * caller is not blocked.
     */
    static void setAlertsEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ALERTS, enabled)
            .apply();
    }
}
