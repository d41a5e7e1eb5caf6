/*
 * Shows a one-time dialog asking the user to let the app run without battery restrictions and to
 * start automatically, so alerts can arrive while the app is closed. The dialog is skipped when
 * the activity is gone, when the "sydaro_app" prefs already record that it was shown, or when the
 * system reports the app as exempt from battery optimizations. The two action buttons hand off to
 * MiuiHelper.
 */
package net.sydaro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.appcompat.app.AlertDialog;

/**
 * Uma vez so: explica por que liberar a bateria e o inicio automatico para receber alertas com o
 * app fechado.
 */
final class PushOnboarding {
    /**
     * Boolean flag in the "sydaro_app" prefs file that records that the dialog was shown.
     */
    private static final String KEY_SHOWN = "push_onboarding_shown";

    private PushOnboarding() {}

    static void maybeStart(Activity activity) {
        // A null or finishing activity can no longer host a dialog, so nothing is shown or
        // recorded.
        if (activity == null || activity.isFinishing()) return;
        SharedPreferences prefs = activity.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SHOWN, false)) return;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Returning here leaves the flag unset, so the dialog can still appear on a later call if
        // the exemption is withdrawn.
        if (pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
        // The flag is written before show(), so the dialog counts as shown even if the user picks
        // "Agora nao" or the activity closes while it is open.
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
            .setTitle("Alertas com o app fechado")
            .setMessage("Para receber mensagens e chamadas com o SydaRo fechado, permita o uso de "
                + "bateria sem restricao e o inicio automatico do app.")
            .setPositiveButton("Liberar bateria",
                (d, w) -> MiuiHelper.requestIgnoreBatteryOptimizations(activity))
            .setNeutralButton("Inicio automatico",
                (d, w) -> MiuiHelper.openAutostartSettings(activity))
            .setNegativeButton("Agora nao", null)
            .show();
    }
}
