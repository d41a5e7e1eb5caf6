package net.sydaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sydaro.standin.SiteStandIn;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity as the launcher starts it, and the bridge that the page calls. */
public class ShellTest extends AppTestBase {

    private static SydaRoBridge bridge(MainActivity activity) {
        return (SydaRoBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
    }

    @Test
    public void launcherStartsTheSiteWithTheBridgeAndChannels() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals("https://www.feedsite.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" SydaRoAndroid/1.4.60"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge(activity).isNativeApp());
        assertEquals(1460, bridge(activity).getVersionCode());
        assertEquals("1.4.60", bridge(activity).getVersionName());
        assertEquals(activity, MainActivity.getInstance());
        List<String> ids = new ArrayList<>();
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            ids.add(c.getId());
        }
        ids.sort(null);
        assertEquals(Arrays.asList("sydaro_calls_v4", "sydaro_messages_v5", "sydaro_service"), ids);
    }

    @Test
    public void urlIntentsOpenThatUrlInTheSameWebView() {
        Intent first = new Intent(app, MainActivity.class)
            .setData(android.net.Uri.parse("https://www.nuvem.example/sydaro/me/messages?thread=4"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals("https://www.nuvem.example/sydaro/me/messages?thread=4",
            shadowOf(controller.get().webView).getLastLoadedUrl());
        controller.newIntent(new Intent(app, MainActivity.class)
            .setData(android.net.Uri.parse("https://www.alerts-host.example/sydaro/me/messages?thread=9")));
        assertEquals("https://www.alerts-host.example/sydaro/me/messages?thread=9",
            shadowOf(controller.get().webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
        assertNull(MainActivity.getInstance());
    }

    @Test
    public void enableAlertsSavesTheSessionAndStartsTheAlertService() {
        loggedIn("ana");
        MainActivity activity = launch(null);
        startedServices();
        bridge(activity).enableAlerts();
        assertTrue(AlertPrefs.isAlertsEnabled(app));
        assertTrue(SessionCookieStore.get(app).contains("sydaro_session="));
        Intent service = startedServices().get(0);
        assertEquals(SydaRoAlertService.class.getName(), service.getComponent().getClassName());
        assertEquals(activity.webView.getSettings().getUserAgentString(), service.getStringExtra("user_agent"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void mobileCredentialsAndPendingToken() {
        SydaRoBridge bridge = bridge(launch(null));
        bridge.setMobilePushCredentials(7, "short-key");
        assertEquals(0, bridge.getMobilePushUserId());
        bridge.setMobilePushCredentials(7, "k123456789012345678901234567890");
        assertEquals(7, bridge.getMobilePushUserId());
        assertEquals("k123456789012345678901234567890", bridge.getMobilePushKey());

        MainActivity.getInstance().postFcmTokenToServer("tok-pending");
        assertEquals("tok-pending", bridge.getPendingFcmToken());
        bridge.webShellReady();
        assertTrue(shadowOf(MainActivity.getInstance().webView).getLastEvaluatedJavascript().contains("\"tok-pending\""));
        bridge.clearPendingFcmToken();
        assertEquals("", bridge.getPendingFcmToken());
    }

    @Test
    public void syncPushTokenPutsTheIssuedTokenOnTheSite() {
        SiteStandIn.User ana = loggedIn("ana");
        MainActivity activity = launch(null);
        bridge(activity).syncPushToken();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        await("token on the site", () -> site.tokenOf(ana) != null);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"" + site.tokenOf(ana) + "\""));
        assertEquals("", prefs().getString("fcm_get_token_error", "unset"));
    }

    @Test
    public void diagnosticsShowWhatTheRegistrarStored() throws Exception {
        SiteStandIn.User ana = loggedIn("ana");
        MainActivity activity = launch(null);
        FcmRegistrar.upload(app, "tok-diagnostics");
        await("token upload", () -> prefs().getInt("fcm_upload_code", 0) == 200);
        JSONObject json = new JSONObject(bridge(activity).getNotificationDiagnostics());
        assertTrue(json.getBoolean("fcm_token"));
        assertEquals(200, json.getInt("fcm_upload_code"));
        assertEquals(ana.id, json.getInt("mobile_push_user_id"));
        assertEquals(4, json.getJSONObject("channels").getInt("sydaro_calls_v4"));
        bridge(activity).showPushDiagnosticDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
            .contains("\"fcm_upload_code\":200"));
    }

    @Test
    public void settingsShortcutsStartTheirScreens() {
        MainActivity activity = launch(null);
        startedActivities();
        SydaRoBridge bridge = bridge(activity);
        bridge.openNotificationSettings();
        bridge.openAutostartSettings();
        bridge.openBatterySettings();
        bridge.openAppDetails();
        List<Intent> started = startedActivities();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.get(0).getAction());
        assertEquals("net.sydaro.app", started.get(0).getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("com.miui.securitycenter", started.get(1).getComponent().getPackageName());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.get(2).getAction());
        assertEquals("package:net.sydaro.app", started.get(2).getDataString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.get(3).getAction());
    }

    @Test
    public void batteryHintIsShownOnceAndOpensTheBatteryScreen() {
        SydaRoBridge bridge = bridge(launch(null));
        bridge.enableAlertsWithBatteryHint();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        startedActivities();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            .performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, startedActivities().get(0).getAction());
        bridge.enableAlertsWithBatteryHint();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void googleSignInOpensOutsideTheWebView() {
        MainActivity activity = launch(null);
        startedActivities();
        bridge(activity).openGoogleAuth("/auth/google/start");
        assertEquals("https://www.feedsite.example/auth/google/start", startedActivities().get(0).getDataString());
        android.webkit.WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
            request("https://accounts.google.com/o/oauth2/auth?client_id=1")));
        assertEquals("accounts.google.com", startedActivities().get(0).getData().getHost());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
            request("https://www.feedsite.example/sydaro/me/feed")));
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void clearWebStaticCacheKeepsTheDmMediaCache() {
        SiteStandIn.User ana = loggedIn("ana");
        site.putFile("/sydaro/dm-media/1/keep.jpg", "image/jpeg", png(), ana);
        MainActivity activity = launch(null);
        DmMediaCache cache = DmMediaCache.get(activity);
        cache.maybeIntercept(android.net.Uri.parse("https://www.mediahub.example/sydaro/dm-media/1/keep.jpg"));
        await("media cached", () -> cache.diagnosticsJson().contains("\"files\":1"));
        bridge(activity).clearWebStaticCache();
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(activity.webView).didClearCacheIncludeDiskFiles());
        assertTrue(cache.diagnosticsJson().contains("\"files\":1"));
        cache.clearAllAsync();
        await("cache cleared", () -> cache.diagnosticsJson().contains("\"files\":0"));
    }

    @Test
    public void pageControlsTheRingAndTheSpeaker() {
        MessageNotificationCenter.onIncomingCall(app, 3, 5, "voice", "Ana", "", "/sydaro/me/messages", "");
        await("call notification", () -> notification(15005) != null);
        SydaRoBridge bridge = bridge(launch(null));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        bridge.startIncomingCallRing(5);
        assertTrue(shadowOf(vibrator).isVibrating());
        bridge.stopIncomingCallRing(6);
        assertTrue(shadowOf(vibrator).isVibrating());
        bridge.stopIncomingCallRing(5);
        assertFalse(shadowOf(vibrator).isVibrating());
        bridge.startIncomingCallRing(5);
        bridge.cancelCallNotification(5);
        assertNull(notification(15005));
        assertFalse(shadowOf(vibrator).isVibrating());

        bridge.setSpeakerphoneOn(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void appRouteDecidesWhetherMessagesNotifyInTheForeground() {
        SydaRoBridge bridge = bridge(launch(null));
        bridge.setAppRoute("/sydaro/me/feed");
        bridge.showTestNotification();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(notification(31999));
        bridge.setAppRoute("/Sydaro/me/messages?thread=2");
        bridge.showTestNotification();
        await("test notification", () -> notification(31999) != null);
        assertEquals("Notificacao do sistema OK neste aparelho.", androidx.core.app.NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(notification(31999)).getMessages().get(0).getText());
    }

    @Test
    public void locationPermissionAndSettings() {
        MainActivity activity = launch(null);
        SydaRoBridge bridge = bridge(activity);
        assertFalse(bridge.hasLocationPermission());
        bridge.requestLocationPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(bridge.hasLocationPermission());
        boolean[] allowed = {false};
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(
            "https://www.feedsite.example", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        startedActivities();
        bridge.openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedActivities().get(0).getAction());
    }
}
