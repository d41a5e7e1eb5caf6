/*
 * shouldOpenExternally is the test and open is the action. open never throws: it falls back from a
 * Custom Tab to a plain ACTION_VIEW intent and gives up silently if both fail, and a null activity
 * or an empty url does nothing.
 */
package net.sydaro.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens Google sign-in pages in a Custom Tab / browser instead of the WebView.
 */
final class GoogleAuthHelper {
    private GoogleAuthHelper() {}

    static boolean shouldOpenExternally(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
        // Substring match on the lowercased host, so the sign-in host and any subdomain of it
        // match; other google.com hosts qualify only with /oauth somewhere in the path.
        if (host.contains("accounts.google.com")) return true;
        if (host.contains("google.com") && path.contains("/oauth")) return true;
        return false;
    }

    static void open(Activity activity, String url) {
        if (activity == null || url == null || url.isEmpty()) return;
        try {
            CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build();
            // NEW_TASK is added to both intents so the page starts in its own task.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.launchUrl(activity, Uri.parse(url));
        } catch (Exception ignored) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ignored2) {
            }
        }
    }
}
