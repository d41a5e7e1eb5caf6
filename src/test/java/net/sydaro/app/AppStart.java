/*
 * Smoke test that starts MainActivity from the package's launcher intent under Robolectric and
 * prints what the app set up: the activity's component, the last URL loaded into its WebView, the
 * class registered as the JavaScript interface, the user agent and each notification channel. It
 * makes no assertions, so it fails only if a step throws.
 */
package net.sydaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as the host: the launcher's intent starts MainActivity.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void launch() {
        // Resolves the launcher activity declared in the manifest for this package.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("net.sydaro.app");
        // setup() drives the activity through create, start and resume, so everything done at
        // startup has run by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Activity:   " + activity.getComponentName().flattenToShortString());
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        // If no object is registered under JS_INTERFACE, getClass() is called on null and the test
        // fails.
        System.out.println("JavaScript interfaces: "
            + shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE).getClass().getSimpleName()
            + " as window." + MainActivity.JS_INTERFACE);
        System.out.println("User agent: " + activity.webView.getSettings().getUserAgentString());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Lists only the channels that exist once startup has finished, so an empty loop means
        // none were created.
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            System.out.println("Channel:    " + channel.getId() + " (" + channel.getName() + ", importance "
                + channel.getImportance() + ")");
        }
    }
}
