/*
 * Opens system settings screens for this app through start, which reports whether startActivity
 * threw, so a missing screen can fall back to another. Notification settings use the per-app
 * notification screen on Android 8 and later, and the app-details screen on older versions or when
 * that screen fails to open.
 */
package net.sydaro.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Atalhos para as telas de ajustes do sistema deste app (notificacoes, inicio automatico no
 * Xiaomi/MIUI, bateria, detalhes do app).
 */
final class MiuiHelper {
    private MiuiHelper() {}

    static void openNotificationSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            if (start(activity, intent)) return;
        }
        openAppDetails(activity);
    }

    /** The MIUI autostart screen where it resolves, else the app-details screen. */
    static void openAutostartSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        // The component is first probed with resolveActivity, so on devices without this screen
        // the app-details screen opens instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null && start(activity, intent)) {
            return;
        }
        openAppDetails(activity);
    }

    static void requestIgnoreBatteryOptimizations(Activity activity) {
        Intent intent = new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + activity.getPackageName()));
        // If the direct exemption request cannot start, the general battery-optimization list is
        // shown, and a failure there is ignored.
        if (!start(activity, intent)) {
            start(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    static void openAppDetails(Activity activity) {
        start(activity, new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Catches any exception, such as no activity to handle the intent, and returns false instead.
     */
    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
