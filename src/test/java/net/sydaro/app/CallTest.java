package net.sydaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.sydaro.standin.SiteStandIn;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The call screen, the call notification's Recusar action and the heads-up screen. */
public class CallTest extends AppTestBase {

    private ActivityController<IncomingCallActivity> callController(long callId, String url) {
        // The 7 passed here shows up as thread=7 in the URLs that the screen builds later.
        Intent intent = IncomingCallActivity.buildIntent(app, 7, callId, "voice", "Bia", "", url, "", false);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    private IncomingCallActivity callScreen(long callId, String url) {
        return callController(callId, url).get();
    }

    /**
     * Returns the text of the TextView with the given id.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Accepting stops the ring's vibration, swaps the ring buttons for the in-call buttons and
     * loads the call page into the screen's own WebView with the speaker on. Hangup finishes the
     * screen and the site records the call as ended by the callee.
     */
    @Test
    public void acceptConnectsTheHiddenCallPageOnTheSpeakerThenHangupEndsTheCall() {
        SiteStandIn.User ana = loggedIn("ana");
        long callId = site.placeCall(site.addUser("Bia"), ana, 7, false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<IncomingCallActivity> controller = callController(callId, "/sydaro/me/messages?thread=7");
        IncomingCallActivity screen = controller.get();
        // Before accepting, the subtitle shows the ringing state.
        assertEquals("Chamando…", text(screen, R.id.rfIncomingSubtitle));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Starts the ringer, so the accept click can be checked to stop the vibration.
        CallRingPlayer.start(app, (int) callId);
        screen.findViewById(R.id.rfIncomingAccept).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(View.GONE, screen.findViewById(R.id.rfIncomingRingActions).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rfIncomingInCallActions).getVisibility());
        android.webkit.WebView web = screen.findViewById(R.id.rfIncomingWeb);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The relative URL is resolved against the app-server host, and the call id and
        // rf_native_accept=1 are added after the existing thread query.
        assertEquals("https://www.app-server.example/sydaro/me/messages?thread=7&call=" + callId + "&rf_native_accept=1",
            shadowOf(web).getLastLoadedUrl());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("Alto-falante", text(screen, R.id.rfIncomingSpeakerLabel));
        screen.findViewById(R.id.rfIncomingSpeaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        // The toggle flips the speakerphone off and switches the label from "Alto-falante" to
        // "Fone".
        assertEquals("Fone", text(screen, R.id.rfIncomingSpeakerLabel));

        // A second call rings meanwhile; hangup still ends the call in progress.
        long second = site.placeCall(site.addUser("Caio"), ana, 8, false);
        // Delivers a second ringing call to the same screen while the first call is in progress.
        controller.newIntent(IncomingCallActivity.buildIntent(app, 8, second, "voice", "Caio", "", "", "", false));
        screen.findViewById(R.id.rfIncomingHangup).performClick();
        assertTrue(screen.isFinishing());
        await("call ended on the site", () -> "ended".equals(site.callState(callId)));
        // The site records who ended the call; it must be ana, the callee whose session is in the
        // WebView.
        assertEquals(ana.id, site.callStateUser(callId));
        assertFalse("ended".equals(site.callState(second)));
        // Tearing the screen down puts the audio mode back to normal and destroys the call
        // WebView.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /**
     * A call is declined from the screen button, then a second call is declined through the
     * notification's broadcast; both must reach the site.
     */
    @Test
    public void declineFromTheScreenAndFromTheNotification() {
        SiteStandIn.User ana = loggedIn("ana");
        SiteStandIn.User bia = site.addUser("Bia");
        long first = site.placeCall(bia, ana, 7, false);
        IncomingCallActivity screen = callScreen(first, "");
        screen.findViewById(R.id.rfIncomingDecline).performClick();
        assertTrue(screen.isFinishing());
        await("declined from the screen", () -> "declined".equals(site.callState(first)));

        long second = site.placeCall(bia, ana, 7, true);
        // The id is the call id modulo 20000 plus 15000; for example, call id 20003 gives 3 +
        // 15000 = 15003, the id that PushTest expects.
        int notificationId = (int) (second % 20000) + 15000;
        MessageNotificationCenter.onIncomingCall(app, 7, second, "video", "Bia", "", "/sydaro/me/messages", "");
        await("call notification", () -> notification(notificationId) != null);
        // The decline broadcast is built by hand and handed straight to onReceive, without going
        // through the system's dispatch.
        Intent decline = new Intent(app, CallActionReceiver.class)
            .setAction("net.sydaro.app.DECLINE_CALL").putExtra("rf_call_id", second);
        new CallActionReceiver().onReceive(app, decline);
        // Declining removes the call notification at once, before the site has answered.
        assertNull(notification(notificationId));
        await("declined from the notification", () -> "declined".equals(site.callState(second)));
    }

    /**
     * "Abrir app" launches MainActivity with the accept URL and the call id as an extra; with no
     * call and no URL it still opens the thread.
     */
    @Test
    public void openAppCarriesTheAcceptUrlAndTheCall() {
        IncomingCallActivity screen = callScreen(5, "https://www.app-server.example/sydaro/me/messages?call=5");
        // Drains earlier starts, so index 0 below is the launch made by the click.
        startedActivities();
        screen.findViewById(R.id.rfIncomingOpenApp).performClick();
        Intent open = startedActivities().get(0);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The existing call=5 query is kept, and thread=7 and rf_native_accept=1 are appended
        // after it.
        assertEquals("https://www.app-server.example/sydaro/me/messages?call=5&thread=7&rf_native_accept=1",
            open.getDataString());
        assertEquals(5L, open.getLongExtra(IncomingCallActivity.EXTRA_CALL_ID, 0));

        IncomingCallActivity noCall = callScreen(0, null);
        startedActivities();
        noCall.findViewById(R.id.rfIncomingOpenApp).performClick();
        // Call id 0 and a null URL give the default messages path with only the thread and accept
        // flag.
        assertEquals("https://www.app-server.example/sydaro/me/messages?thread=7&rf_native_accept=1",
            startedActivities().get(0).getDataString());
    }

    /**
     * The heads-up screen shows the sender and the text, and a tap finishes it and opens the
     * thread. A FINISH_HEADS_UP intent closes a second instance.
     */
    @Test
    public void headsUpShowsTheMessageAndOpensTheApp() {
        Intent intent = new Intent(app, HeadsUpActivity.class)
            .putExtra("title", "Bia").putExtra("body", "Oi").putExtra("url", "/sydaro/me/messages?thread=3")
            .putExtra("notification_id", 12003);
        HeadsUpActivity headsUp = Robolectric.buildActivity(HeadsUpActivity.class, intent).setup().get();
        ViewGroup root = headsUp.findViewById(android.R.id.content);
        // Reaches the card by child index (content, its first child, that child's first child, and
        // so on), so any change to the layout's nesting breaks this path.
        ViewGroup card = (ViewGroup) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(0);
        ViewGroup texts = (ViewGroup) card.getChildAt(1);
        // Inside the card's second child, index 1 holds the title and index 2 holds the body.
        assertEquals("Bia", ((TextView) texts.getChildAt(1)).getText().toString());
        assertEquals("Oi", ((TextView) texts.getChildAt(2)).getText().toString());
        startedActivities();
        card.performClick();
        assertTrue(headsUp.isFinishing());
        // The relative url extra is resolved against the alerts-host origin.
        assertEquals("https://www.alerts-host.example/sydaro/me/messages?thread=3",
            startedActivities().get(0).getDataString());

        ActivityController<HeadsUpActivity> second = Robolectric.buildActivity(HeadsUpActivity.class, intent).setup();
        // An intent with the FINISH_HEADS_UP action, delivered to the running instance, is enough
        // to finish it.
        second.newIntent(new Intent("net.sydaro.app.FINISH_HEADS_UP"));
        assertTrue(second.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
