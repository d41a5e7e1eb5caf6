/*
 * Fetches remote images as bitmaps, either blocking for callers already off the main thread or on
 * a background thread that posts the result into an ImageView. Both paths go through
 * loadBitmapSync. It sends the app client header and the user agent saved under "poll_user_agent",
 * falling back to a fixed string when none is saved.
 */
package net.sydaro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Baixa icones e avatares para banners, notificacoes e a tela de chamada.
 */
final class BannerIconLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BannerIconLoader() {}

    /** An empty URL or a failed load keeps the view's current image. */
    static void loadInto(ImageView view, String url) {
        if (view == null || url == null || url.trim().isEmpty()) return;
        Context app = view.getContext().getApplicationContext();
        new Thread(() -> {
            Bitmap bitmap = loadBitmapSync(app, url);
            // Only a decoded bitmap is posted, through the shared main-looper handler, because
            // views may only be touched on the UI thread.
            if (bitmap != null) MAIN.post(() -> view.setImageBitmap(bitmap));
        }).start();
    }

    /** Blocking; null on any failure. */
    static Bitmap loadBitmapSync(Context context, String url) {
        if (url == null || url.trim().isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
            conn.setRequestProperty("User-Agent", context.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                .getString("poll_user_agent", "SydaRoAndroid"));
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                // decodeStream returns null for data it cannot decode, so a body that is not an
                // image also ends as null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every return path, including success after the stream is closed.
            if (conn != null) conn.disconnect();
        }
    }
}
