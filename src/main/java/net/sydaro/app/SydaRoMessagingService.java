/*
 * Handles Firebase Cloud Messaging for the app. A new token goes to the server through the live
 * activity, when there is one, and always through FcmRegistrar. Each incoming message becomes
 * either an incoming-call alert or a message notification. Fields come from the data map. The
 * notification payload fills a missing title, body or image, and title and URL fall back to
 * defaults before the call-or-message branch is chosen.
 */
package net.sydaro.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SydaRoMessagingService extends FirebaseMessagingService {

  private static final String TAG = "SydaRoFCM";

  @Override
  public void onNewToken(String token) {
    // getInstance can return null when no activity is alive. The FcmRegistrar upload below runs
    // either way.
    MainActivity activity = MainActivity.getInstance();
    if (activity != null) {
      activity.postFcmTokenToServer(token);
    }
    FcmRegistrar.upload(getApplicationContext(), token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String title = data.get("title");
    String body = data.get("body");
    String url = data.get("url");
    String icon = data.get("icon");
    String tipo = data.get("tipo");
    String kind = data.get("kind");
    long threadId = 0;
    long callId = 0;
    try {
      // A missing thread_id or call_id stays 0. A non-numeric value also leaves 0, because the
      // parse error is ignored.
      threadId = Long.parseLong(data.getOrDefault("thread_id", "0"));
    } catch (Exception ignored) {
    }
    try {
      callId = Long.parseLong(data.getOrDefault("call_id", "0"));
    } catch (Exception ignored) {
    }
    if (message.getNotification() != null) {
      if (title == null || title.isEmpty()) title = message.getNotification().getTitle();
      if (body == null || body.isEmpty()) body = message.getNotification().getBody();
      // The image fills icon only when the data map has no icon value at all. An empty data icon
      // is kept.
      if (message.getNotification().getImageUrl() != null && icon == null) {
        icon = message.getNotification().getImageUrl().toString();
      }
    }
    if (title == null || title.isEmpty()) title = "SydaRo";
    if (url == null || url.isEmpty()) url = "/sydaro/me/messages";

    // Any of these values in tipo or kind, compared ignoring case, marks a call. For example,
    // kind=INCOMING_CALL qualifies, and so does tipo=call.
    boolean incomingCall = "dm_call".equalsIgnoreCase(tipo)
        || "dm_call".equalsIgnoreCase(kind)
        || "incoming_call".equalsIgnoreCase(kind)
        || "incoming_call".equalsIgnoreCase(tipo)
        || "call".equalsIgnoreCase(tipo);

    if (incomingCall) {
      FloatingBannerManager.hideImmediate(getApplicationContext());
      String type = data.get("call_type");
      // Without call_type, a body containing "video" in any case picks video and anything else
      // picks voice. For example, "Video call" gives video.
      if (type == null || type.isEmpty()) {
        type = body != null && body.toLowerCase().contains("video") ? "video" : "voice";
      }
      // When the gate refuses, no native ring or notification is shown, and the call is left to
      // the WebView.
      if (NotificationGate.shouldShowIncomingCallNotification()) {
        IncomingCallRingService.start(
            getApplicationContext(), callId, threadId, title, body != null ? body : "", url,
            icon != null ? icon : "", type);
        MessageNotificationCenter.onIncomingCall(
            getApplicationContext(), threadId, callId, type, title, body != null ? body : "", url,
            icon != null ? icon : "");
      } else {
        Log.d(TAG, "chamada com app aberto — UI WebView");
      }
      // Call messages return here and never reach the message notification path.
      return;
    }

    if (!NotificationGate.shouldShowIncomingNotification()) {
      Log.d(TAG, "suppressed (usuario no app fora de Mensagens)");
      return;
    }

    FloatingBannerManager.hideImmediate(getApplicationContext());
    SydaRoNotifier.show(
        getApplicationContext(),
        threadId,
        title,
        body != null ? body : "",
        url,
        icon != null ? icon : ""
    );
  }
}
