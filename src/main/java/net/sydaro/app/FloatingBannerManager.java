/*
 * Holds one static overlay view reference and removes that view from the window manager on
 * request. hide and hideImmediate both clear the reference before removing, so a second call finds
 * null and returns at once, and isOverlayActive reports whether a reference is held.
 */
package net.sydaro.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Remove o overlay flutuante de banners, se houver.
 */
public final class FloatingBannerManager {
    public static final int REQ_OVERLAY = 52;

    /**
     * Volatile, so a read on any thread sees the latest reference.
     */
    private static volatile View overlayRoot;

    private FloatingBannerManager() {}

    public static boolean canDraw(Context context) {
        return false;
    }

    public static void requestPermission(Activity activity) {
        /* no-op */
    }

    /** Sem efeito. */
    public static void show(Context context, String title, String body, String relativeUrl) {
    }

    public static void show(
        Context context,
        String title,
        String body,
        String relativeUrl,
        String iconUrl
    ) {
    }

    public static void hide(Context context) {
        hideImmediate(context);
    }

    public static void hideImmediate(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        View v = overlayRoot;
        // Cleared before removal, so a failed removeView is swallowed and not retried.
        overlayRoot = null;
        if (v == null) return;
        try {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) wm.removeView(v);
        } catch (Exception ignored) {
        }
    }

    public static boolean isOverlayActive() {
        return overlayRoot != null;
    }
}
