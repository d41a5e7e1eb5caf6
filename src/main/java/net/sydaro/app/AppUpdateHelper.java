/*
 * Fetches an update package over HTTP into the app cache and hands it to the system installer. On
 * Android 8 and later, installApkFromUrl first checks that the app may request installs; if it may
 * not, it opens the unknown-sources settings screen and returns. Otherwise download runs on a new
 * thread. When that returns a file, the file is exposed through a FileProvider content URI and the
 * install intent is started on the UI thread. Every download writes the same cache file, replacing
 * the previous one.
 */
package net.sydaro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Baixa o APK de uma atualizacao e o entrega ao instalador do sistema.
 */
final class AppUpdateHelper {
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private AppUpdateHelper() {}

    static void installApkFromUrl(Activity activity, String url) {
        if (activity == null || url == null || url.trim().isEmpty()) return;
        Context app = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !app.getPackageManager().canRequestPackageInstalls()) {
            // The user has to allow this app to install packages first.
            try {
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + app.getPackageName())));
            } catch (Exception ignored) {
            }
            // Returns without downloading; the caller must invoke this again once the permission
            // has been granted.
            return;
        }
        String source = url.trim();
        new Thread(() -> {
            File apk = download(app, source);
            if (apk == null) return;
            // getUriForFile needs a provider with this authority, the package name plus
            // ".fileprovider", that covers the cache "updates" path.
            Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_MIME);
            // The read grant lets the installer open this app's private content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(install);
                } catch (Exception ignored) {
                }
            });
        }).start();
    }

    /** Returns null, leaving no file, when the download fails. */
    private static File download(Context app, String url) {
        File dir = new File(app.getCacheDir(), "updates");
        File apk = new File(dir, "sydaro-update.apk");
        try {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
            // Any status other than 200 returns null before anything is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            }
            conn.disconnect();
            // A zero-length body counts as a failure.
            return apk.length() > 0 ? apk : null;
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            apk.delete();
            return null;
        }
    }
}
