package net.sydaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import net.sydaro.standin.SiteStandIn;
import org.junit.Test;
import org.robolectric.Robolectric;

/** FCM messages and tokens, the flash poll, and the notifications they lead to. */
public class PushTest extends AppTestBase {

    /**
     * Arguments alternate key and value; an odd count throws when it reads past the end.
     */
    private void fcm(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        Robolectric.setupService(SydaRoMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static List<NotificationCompat.MessagingStyle.Message> messages(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    }

    /**
     * Returns the text of the newest message in the notification's messaging style.
     */
    private static CharSequence last(Notification n) {
        List<NotificationCompat.MessagingStyle.Message> all = messages(n);
        return all.get(all.size() - 1).getText();
    }

    /** Alerts on with the WebView's session, as enableAlerts leaves them. */
    private SiteStandIn.User alertsOn(String name) {
        SiteStandIn.User user = loggedIn(name);
        SessionCookieStore.save(app);
        AlertPrefs.setAlertsEnabled(app, true);
        return user;
    }

    /**
     * Messages for one thread stack into a single conversation notification with the sender's
     * icon, a shortcut and a deep link. A group summary appears only once a second thread arrives.
     */
    @Test
    public void fcmMessagesBecomeConversationNotifications() {
        site.putFile("/avatars/bia.png", "image/png", png(), null);
        fcm("title", "Bia", "body", "Oi", "thread_id", "7", "url", "/sydaro/me/messages?thread=7",
            "icon", "/avatars/bia.png");
        // In these tests thread 7 posts under notification id 12007, and thread 3 under 12003.
        await("thread notification", () -> notification(12007) != null);
        fcm("title", "Bia", "body", "Tudo bem?", "thread_id", "7", "url", "/sydaro/me/messages?thread=7");
        await("second line", () -> messages(notification(12007)).size() == 2);
        Notification n = notification(12007);
        assertEquals("Tudo bem?", messages(n).get(1).getText());
        assertNotNull(n.getLargeIcon());
        assertTrue(site.fetchCount("/avatars/bia.png") > 0);
        assertEquals("thread_7", n.getShortcutId());
        // The relative url is resolved against the nuvem host in the content intent.
        assertEquals("https://www.nuvem.example/sydaro/me/messages?thread=7",
            shadowOf(n.contentIntent).getSavedIntent().getDataString());
        await("shortcut", () -> !ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty());
        assertEquals("thread_7", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());
        // With one thread there is no summary yet; a message for thread 8 below brings summary id
        // 9100.
        assertNull(notification(9100));
        fcm("title", "Caio", "body", "E ai", "thread_id", "8");
        await("group summary", () -> notification(9100) != null);
    }

    @Test
    public void aThreadKeepsItsLastTwelveMessages() {
        // Posts 13 messages one at a time, waiting for each so the order is fixed; only the last
        // 12 (m2 to m13) are kept.
        for (int i = 1; i <= 13; i++) {
            String body = "m" + i;
            MessageNotificationCenter.onMessage(app, 3, "Bia", body, "/sydaro/me/messages", "");
            await(body, () -> notification(12003) != null && body.equals(last(notification(12003))));
        }
        List<NotificationCompat.MessagingStyle.Message> kept = messages(notification(12003));
        assertEquals(12, kept.size());
        assertEquals("m2", kept.get(0).getText());
    }

    @Test
    public void fcmCallRingsAndShowsTheCallScreenOnlyWithTheAppInTheBackground() {
        // With the app in the foreground a dm_call push starts no ring service and posts no
        // notification.
        NotificationGate.setAppInForeground(true);
        fcm("tipo", "dm_call", "title", "Bia", "call_id", "20003", "thread_id", "7");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(startedServices().isEmpty());
        assertNull(notification(15003));

        NotificationGate.setAppInForeground(false);
        // In the background, call id 20003 maps to notification 15003 (20003 % 20000 + 15000).
        // This push's body "Videochamada" goes with the call type "video" that the ring service
        // receives.
        fcm("tipo", "dm_call", "title", "Bia", "body", "Videochamada", "call_id", "20003", "thread_id", "7");
        await("call notification", () -> notification(15003) != null);
        Intent ring = startedServices().get(0);
        assertEquals(IncomingCallRingService.class.getName(), ring.getComponent().getClassName());
        assertEquals(20003L, ring.getLongExtra("call_id", 0));
        assertEquals("video", ring.getStringExtra("call_type"));
        Notification call = notification(15003);
        // Recusar must target CallActionReceiver, and Atender must open the call screen with
        // auto-accept set.
        for (Notification.Action action : call.actions) {
            Intent target = shadowOf(action.actionIntent).getSavedIntent();
            if ("Recusar".contentEquals(action.title)) {
                assertEquals(CallActionReceiver.class.getName(), target.getComponent().getClassName());
            } else if ("Atender".contentEquals(action.title)) {
                assertTrue(target.getBooleanExtra(IncomingCallActivity.EXTRA_AUTO_ACCEPT, false));
            }
        }
        Intent screen = startedActivities().get(0);
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(20003L, screen.getLongExtra(IncomingCallActivity.EXTRA_CALL_ID, 0));
    }

    @Test
    public void newTokenIsUploadedByCookieAndThenByMobileCredentials() {
        SiteStandIn.User ana = loggedIn("ana");
        SydaRoMessagingService service = Robolectric.setupService(SydaRoMessagingService.class);
        service.onNewToken("tok-1");
        await("token by cookie", () -> "tok-1".equals(site.tokenOf(ana)));
        assertEquals(ana.mobilePushKey, prefs().getString("mobile_push_key", ""));
        await("upload recorded", () -> "tok-1".equals(prefs().getString("fcm_token", "")));

        site.expireSession(ana);
        service.onNewToken("tok-2");
        await("token by mobile credentials", () -> "tok-2".equals(site.tokenOf(ana)));
    }

    @Test
    public void registrarErrorPaths() {
        FcmRegistrar.upload(app, "tok-none");
        await("no session", () -> "sem_cookies_sessao".equals(prefs().getString("fcm_upload_error", "")));
        // With no session cookies nothing is sent to the site.
        assertTrue(site.requests().isEmpty());

        SiteStandIn.User ana = loggedIn("ana");
        FcmRegistrar.upload(app, "   ");
        await("bad token", () -> "http_400".equals(prefs().getString("fcm_upload_error", "")));

        site.expireSession(ana);
        // Removing the stored mobile credentials makes the upload go through mobile-bootstrap,
        // which the site refuses.
        prefs().edit().remove("mobile_push_user_id").remove("mobile_push_key").commit();
        FcmRegistrar.upload(app, "tok-stale");
        await("bootstrap refused", () -> "bootstrap_401_login".equals(prefs().getString("fcm_upload_error", "")));
        assertTrue(site.requests().contains("POST /api/sydaro/me/push/mobile-bootstrap"));
    }

    @Test
    public void pollsDeliverFlashItemsOnceAndKeepTheAlarmsArmed() {
        SiteStandIn.User ana = alertsOn("ana");
        SiteStandIn.User bia = site.addUser("Bia");
        site.sendMessage(bia, ana, 7, "Oi pelo flash");
        SydaRoAlertService service = Robolectric.setupService(SydaRoAlertService.class);
        await("flash message", () -> notification(12007) != null);
        // flash_ts is stored as a decimal string and must be set once the first item arrives.
        double ts = Double.parseDouble(prefs().getString("flash_ts", "0"));
        assertTrue(ts > 0);

        long callId = site.placeCall(bia, ana, 7, false);
        startedServices();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // getNextScheduledAlarm removes each alarm it returns, so this loop empties the schedule
        // before checking what gets re-armed.
        while (shadowOf(alarms).getNextScheduledAlarm() != null) { }
        new FlashPollReceiver().onReceive(app, new Intent(FlashPollReceiver.ACTION));
        int callNotification = (int) (callId % 20000) + 15000;
        await("flash call", () -> notification(callNotification) != null);
        assertEquals(callId, startedServices().stream()
            .filter(i -> i.getComponent().getClassName().endsWith("IncomingCallRingService"))
            .findFirst().get().getLongExtra("call_id", 0));
        // Delivering the call moves flash_ts past its earlier value.
        assertTrue(Double.parseDouble(prefs().getString("flash_ts", "0")) > ts);

        // The same item again (flash_ts rewound) is not delivered twice.
        prefs().edit().putString("flash_ts", "0").commit();
        FlashDelivery.runPoll(app, "test");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With flash_ts reset to 0 the same message comes back, but the thread still shows one
        // line.
        assertEquals(1, messages(notification(12007)).size());

        await("poll re-armed", () -> armed(alarms, FlashPollReceiver.class));
        while (shadowOf(alarms).getNextScheduledAlarm() != null) { }
        startedServices();
        new ServiceWatchdog().onReceive(app, new Intent(ServiceWatchdog.ACTION));
        assertTrue(armed(alarms, ServiceWatchdog.class));
        assertTrue(startedServices().stream()
            .anyMatch(i -> i.getComponent().getClassName().endsWith("SydaRoAlertService")));

        // Alerts turned off stay off: a sticky restart keeps them off, and a stopped service stays stopped.
        AlertPrefs.setAlertsEnabled(app, false);
        // A null intent with start id 2 is what a sticky restart delivers; it must not switch
        // alerts back on.
        service.onStartCommand(null, 0, 2);
        assertFalse(AlertPrefs.isAlertsEnabled(app));
        service.onDestroy();
        // With alerts off, onDestroy starts no service again.
        assertTrue(startedServices().isEmpty());
    }

    /**
     * True if any scheduled alarm's PendingIntent targets the given receiver class.
     */
    private static boolean armed(AlarmManager alarms, Class<?> receiver) {
        return shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a ->
            receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
    }

    @Test
    public void flashPollNeedsAlertsAndASession() {
        loggedIn("ana");
        SessionCookieStore.save(app);
        FlashDelivery.runPoll(app, "test");
        AlertPrefs.setAlertsEnabled(app, true);
        prefs().edit().remove("session_cookies").commit();
        FlashDelivery.runPoll(app, "test");
        assertTrue(site.requests().isEmpty());
    }

    @Test
    public void gateRules() {
        NotificationGate.setAppInForeground(false);
        assertTrue(NotificationGate.shouldShowIncomingCallNotification());
        assertTrue(NotificationGate.shouldShowIncomingNotification());
        NotificationGate.setAppInForeground(true);
        assertFalse(NotificationGate.shouldShowIncomingCallNotification());
        assertFalse(NotificationGate.shouldShowIncomingNotification());
        NotificationGate.setOnMessagesScreen(true);
        assertTrue(NotificationGate.shouldShowIncomingNotification());
        assertFalse(NotificationGate.shouldShowIncomingCallNotification());
    }
}
