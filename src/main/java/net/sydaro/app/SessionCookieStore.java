package net.sydaro.app;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Copia dos cookies de sessao da WebView, para as chamadas HTTP nativas e para restaurar a sessao
 * numa WebView nova.
 */
final class SessionCookieStore {
    private static final String SITE_URL = MainActivity.SITE_URL;
    private static final String KEY_COOKIES = "session_cookies";

    private SessionCookieStore() {}

    /** Keeps the stored value when the WebView has no cookies for the site. */
    static void save(Context context) {
        try {
            String cookies = CookieManager.getInstance().getCookie(SITE_URL);
            if (cookies == null || cookies.isEmpty()) return;
            context.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_COOKIES, cookies)
                .apply();
        } catch (Exception ignored) {
        }
    }

    static String get(Context context) {
        return context.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
            .getString(KEY_COOKIES, "");
    }

    static void restoreIntoWebView(Context context) {
        String stored = get(context);
        if (stored == null || stored.isEmpty()) return;
        CookieManager manager = CookieManager.getInstance();
        for (String part : stored.split(";")) {
            String cookie = part.trim();
            if (cookie.contains("=")) {
                manager.setCookie(SITE_URL, cookie);
            }
        }
        manager.flush();
    }
}
