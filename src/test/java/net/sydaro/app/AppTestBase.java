package net.sydaro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.sydaro.standin.SiteStandIn;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric is the host; the stand-in site answers the app's own https URLs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SiteStandIn site;
    protected Application app;

    /**
     * Runs before every test. NotificationGate keeps its flags in static fields that outlive one
     * test in the same JVM, so they are reset to "app in background" here, which lets tests see
     * notifications unless they change the flags.
     */
    @Before
    public void startHost() {
        site = SiteStandIn.start();
        site.reset();
        app = RuntimeEnvironment.getApplication();
        NotificationGate.setAppInForeground(false);
        NotificationGate.setOnMessagesScreen(false);
    }

    /** The session that the page's login leaves in the WebView. */
    protected SiteStandIn.User loggedIn(String name) {
        SiteStandIn.User user = site.addUser(name);
        // Sets the cookie for every host in HOSTS, so a request to any of the app's host names
        // carries the same session.
        for (String host : SiteStandIn.HOSTS) {
            CookieManager.getInstance().setCookie("https://" + host, user.sessionCookie);
        }
        return user;
    }

    protected MainActivity launch(String url) {
        Intent intent = new Intent(app, MainActivity.class);
        // With a null url the intent has no data, and MainActivity opens whatever it loads by
        // default.
        if (url != null) intent.setData(Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the app's background work makes cond true. */
    protected void await(String what, BooleanSupplier cond) {
        // Deadline of 15 seconds; once it passes, the assertion fails with the waited-for
        // description.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idle() runs the tasks already posted to the main looper; the 15 ms sleep then gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle drains anything posted by the same work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Drains what the host recorded, oldest first. */
    protected List<Intent> startedActivities() {
        List<Intent> out = new ArrayList<>();
        // The host hands back the newest intent first, so inserting at index 0 restores the start
        // order. Each call consumes the record, which is why tests also call it just to clear
        // earlier starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) out.add(0, i);
        return out;
    }

    protected List<Intent> startedServices() {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) out.add(0, i);
        return out;
    }

    /**
     * An 8x8 ARGB bitmap encoded as PNG; for PNG the quality argument has no effect.
     */
    protected static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A main-frame GET with a user gesture and no headers, enough for calling
     * shouldInterceptRequest directly.
     */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
