package net.sydaro.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * Cache HTTP da WebView (arquivos estaticos do bundle web). Cookies, prefs e o cache de midia DM
 * ficam.
 */
final class WebStaticCache {
    private static volatile WebStaticCache instance;

    private final Context appContext;

    private WebStaticCache(Context context) {
        appContext = context.getApplicationContext();
    }

    static WebStaticCache get(Context context) {
        if (instance == null) {
            synchronized (WebStaticCache.class) {
                if (instance == null) {
                    instance = new WebStaticCache(context);
                }
            }
        }
        return instance;
    }

    /** Must run on the UI thread. The WebView cache is shared by the app, so any WebView clears it. */
    void clearWebStaticCacheForWebBundleUpgrade() {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null && activity.webView != null) {
            activity.webView.clearCache(true);
            return;
        }
        WebView temp = new WebView(appContext);
        temp.clearCache(true);
        temp.destroy();
    }
}
