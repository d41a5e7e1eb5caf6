/*
 * Builds and posts the app's chat notifications: incoming calls as ongoing call alerts with a
 * full-screen intent, and direct messages as one MessagingStyle notification per thread plus a
 * grouped summary. Each public entry point checks NotificationGate first, does avatar loading on a
 * new background thread, and posts to the notification manager through the main-thread handler
 * MAIN, checking the gate again just before each post. Message history for every thread is kept in
 * one JSON string in SharedPreferences. onMessage appends to it under LOCK, trims it, saves it and
 * then posts from a copy. Notification ids are derived from call and thread ids, so the cancel
 * methods can find the same notification again.
 */
package net.sydaro.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notificacoes de mensagens e chamadas: MessagingStyle, avatar da conversa, auto-cancelavel.
 */
public final class MessageNotificationCenter {

    /**
     * Channel ids used by every builder here. NotificationChannels.setup creates channels under
     * these same ids, and on Android 8+ a notification posted to a channel that does not exist is
     * not shown.
     */
    public static final String CHANNEL_MESSAGES = "sydaro_messages_v5";
    public static final String CHANNEL_CALLS = "sydaro_calls_v4";
    public static final String CHANNEL_SERVICE = "sydaro_service";

    /**
     * SharedPreferences file holding the single "threads_json" entry with every stored
     * conversation.
     */
    private static final String PREFS = "sydaro_notif_threads";
    /**
     * Shared by every thread notification and by the summary, so the system bundles them together.
     */
    private static final String GROUP_KEY = "sydaro_dm_group";
    /**
     * Fixed id of the group summary, also used as its PendingIntent request code.
     */
    private static final int SUMMARY_ID = 9100;
    /**
     * History cap per thread; onMessage drops the oldest entries beyond this count.
     */
    private static final int MAX_MESSAGES_PER_THREAD = 12;
    /**
     * Guards the load-append-save sequence in onMessage, so two messages handled at the same time
     * cannot overwrite each other's save.
     */
    private static final Object LOCK = new Object();
    /**
     * Each notify call and the IncomingCallActivity launch are posted through this main-looper
     * handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MessageNotificationCenter() {
    }

    public static void onIncomingCall(
        Context context,
        long threadId,
        long callId,
        String mediaType,
        String callerName,
        String callText,
        String openUrl,
        String iconUrl
    ) {
        // Cheap early exit before any string work or thread is started.
        if (!NotificationGate.shouldShowIncomingCallNotification()) {
            return;
        }
        Context app = context.getApplicationContext();
        final String title = (callerName != null && !callerName.isEmpty()) ? callerName : "Chamada Nuvem";
        // kind is "Video" when mediaType contains "video" in any case, otherwise "Voz"; for
        // example "VIDEO_CALL" gives "Video".
        final String kind = (mediaType != null && mediaType.toLowerCase().contains("video")) ? "Video" : "Voz";
        final String text = (callText != null && !callText.isEmpty()) ? callText : "Chamada de " + kind.toLowerCase();
        final String url = (openUrl != null && !openUrl.isEmpty()) ? openUrl : "/nuvem/me/messages";

        // The first post has no avatar, so the call appears without waiting on the network. The
        // gate is checked again because its state can change before the runnable runs.
        MAIN.post(() -> {
            if (!NotificationGate.shouldShowIncomingCallNotification()) {
                return;
            }
            postIncomingCallNotification(app, threadId, callId, kind, title, text, url, iconUrl, null);
            IncomingCallActivity.launch(app, threadId, callId, mediaType, title, text, url, iconUrl);
        });

        // The avatar is fetched off the main thread. On success, the same notification id is
        // posted again with the large icon, which replaces the first post. On a null bitmap, the
        // first post stands.
        new Thread(() -> {
            Bitmap avatar = BannerIconLoader.loadBitmapSync(app, absIconUrl(iconUrl));
            if (avatar == null) {
                return;
            }
            MAIN.post(() -> {
                if (!NotificationGate.shouldShowIncomingCallNotification()) {
                    return;
                }
                postIncomingCallNotification(app, threadId, callId, kind, title, text, url, iconUrl, avatar);
            });
        }).start();
    }

    private static void postIncomingCallNotification(
        Context context,
        long threadId,
        long callId,
        String kind,
        String title,
        String text,
        String url,
        String iconUrl,
        Bitmap avatar
    ) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return;
        }

        // Example: callId 35123 gives 35123 % 20000 = 15123, plus 15000 = 30123. A callId of 0 or
        // below gives 15001. cancelIncomingCall repeats this formula, so both must change
        // together.
        int notifId = callId > 0 ? (int) (callId % 20000) + 15000 : 15001;

        // A relative url becomes absolute against the site base: "/a" and "a" both become base +
        // "/a". Anything starting with "http" is kept as it is.
        String fullUrl = url.startsWith("http")
            ? url
            : "https://www.nuvem.example" + (url.startsWith("/") ? url : "/" + url);

        // kind arrives as "Video" or "Voz" from onIncomingCall, so this maps to "video" or "voice"
        // for the activity intent.
        String type = kind != null && kind.toLowerCase().contains("video") ? "video" : "voice";

        // The same activity intent serves the tap and the full-screen launch. The final flag,
        // false here and true for answerIntent, separates simply opening from answering.
        Intent fullIntent = IncomingCallActivity.buildIntent(
            context, threadId, callId, type, title, text, fullUrl, iconUrl, false
        );
        // Request codes notifId, notifId + 1 and notifId + 2 keep the three PendingIntents apart.
        // Intents that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would
        // merge them.
        PendingIntent fullPi = PendingIntent.getActivity(
            context,
            notifId,
            fullIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent answerIntent = IncomingCallActivity.buildIntent(
            context, threadId, callId, type, title, text, fullUrl, iconUrl, true
        );
        PendingIntent answerPi = PendingIntent.getActivity(
            context,
            notifId + 1,
            answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Decline goes as a broadcast to CallActionReceiver and carries only the call id.
        Intent declineIntent = new Intent(context, CallActionReceiver.class);
        declineIntent.setAction(CallActionReceiver.ACTION_DECLINE);
        declineIntent.putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId);
        PendingIntent declinePi = PendingIntent.getBroadcast(
            context,
            notifId + 2,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        final String subText = "Nuvem · chamada de " + kind.toLowerCase();
        // Uses the default notification sound when no default ringtone is set; if both are null,
        // no sound is set on the builder.
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (ringUri == null) {
            ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // The caller Person is used only by CallStyle below.
        Person.Builder callerBuilder = new Person.Builder()
            .setName(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            callerBuilder.setImportant(true);
        }
        Person caller = callerBuilder.build();

        // Ongoing, so the user cannot swipe it away, but setTimeoutAfter has the system remove it
        // after 60 seconds if nothing cancels it sooner.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(subText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(fullPi)
            .setFullScreenIntent(fullPi, true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(new long[]{0, 400, 200, 400, 200, 600})
            .setColor(0xFFFF174D)
            .setTimeoutAfter(60_000L)
            .setOngoing(true)
            .addAction(0, "Recusar", declinePi)
            .addAction(0, "Atender", answerPi);

        // CallStyle is applied only on Android 12+. Any exception leaves the notification with its
        // two plain actions.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, answerPi));
            }
        } catch (Exception ignored) {
        }

        if (ringUri != null) {
            builder.setSound(ringUri);
        }
        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }

        // Any exception from notify is swallowed, so the caller never fails.
        try {
            manager.notify(notifId, builder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the ring service and player before removing the notification. A null context is a
     * no-op, and any exception is swallowed.
     */
    public static void cancelIncomingCall(Context context, long callId) {
        if (context == null) {
            return;
        }
        try {
            IncomingCallRingService.stop(context);
            CallRingPlayer.stop(context, (int) callId);
            int notifId = callId > 0 ? (int) (callId % 20000) + 15000 : 15001;
            NotificationManagerCompat.from(context.getApplicationContext()).cancel(notifId);
        } catch (Exception ignored) {
        }
    }

    public static void onMessage(
        Context context,
        long threadId,
        String title,
        String body,
        String openUrl,
        String iconUrl
    ) {
        if (!NotificationGate.shouldShowIncomingNotification()) {
            return;
        }

        Context app = context.getApplicationContext();
        // Example: threadId 42 gives "t42". Every threadId of 0 or below shares "general".
        final String threadKey = threadKey(threadId);

        // Storage and avatar downloads run on this background thread; only the notify step goes
        // back to MAIN.
        new Thread(() -> {
            if (!NotificationGate.shouldShowIncomingNotification()) {
                return;
            }
            final Conversation conv;
            // Title and url are replaced on each message. iconUrl is replaced only when a
            // non-empty one arrives, so an earlier avatar survives messages that carry no icon.
            synchronized (LOCK) {
                Conversation c = loadConversation(app, threadKey);
                c.title = title != null && !title.isEmpty() ? title : "Nuvem";
                c.url = openUrl != null && !openUrl.isEmpty() ? openUrl : "/nuvem/me/messages";
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    c.iconUrl = absIconUrl(iconUrl);
                }
                c.messages.add(new Msg(body != null ? body : "", System.currentTimeMillis()));
                // Example: with 12 stored, the 13th message makes the size 13, so index 0 (the
                // oldest) is removed.
                while (c.messages.size() > MAX_MESSAGES_PER_THREAD) {
                    c.messages.remove(0);
                }
                saveConversation(app, threadKey, c);
                // The copy is taken inside the lock, so the main-thread post and shortcut
                // publishing read a list that no other thread changes.
                conv = copyConversation(c);
            }

            // Avatar fallback order: the conversation icon, then the site's default icon, then the
            // launcher mipmap. It stays null only if all three fail.
            Bitmap avatar = BannerIconLoader.loadBitmapSync(app, absIconUrl(conv.iconUrl));
            if (avatar == null) {
                avatar = BannerIconLoader.loadBitmapSync(app, "https://www.nuvem.example/pwa-icon-192.png");
            }
            if (avatar == null) {
                try {
                    avatar = BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher);
                } catch (Exception ignored) {
                }
            }
            final Bitmap finalAvatar = avatar;

            // The gate is checked again on the main thread because the download may have taken a
            // while.
            MAIN.post(() -> {
                if (!NotificationGate.shouldShowIncomingNotification()) {
                    return;
                }
                postThreadNotification(app, threadKey, threadId, conv, finalAvatar, false);
            });
            // A shortcut is published only with an avatar and a positive thread id. Its id comes
            // from ConversationShortcuts.shortcutId(threadId), the same value
            // postThreadNotification sets.
            if (finalAvatar != null && threadId > 0) {
                try {
                    ConversationShortcuts.publish(
                        app, threadId, conv.title, conv.url, finalAvatar
                    );
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Examples: "//host/x.png" gets "https:" in front; "img/a.png" and "/img/a.png" both become
     * base + "/img/a.png"; null or blank gives the site's default icon.
     */
    private static String absIconUrl(String iconUrl) {
        if (iconUrl == null || iconUrl.trim().isEmpty()) {
            return "https://www.nuvem.example/pwa-icon-192.png";
        }
        String u = iconUrl.trim();
        if (u.startsWith("//")) {
            return "https:" + u;
        }
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            if (u.startsWith("/")) {
                return "https://www.nuvem.example" + u;
            }
            return "https://www.nuvem.example/" + u;
        }
        return u;
    }

    /**
     * Removes only the notification. The stored history is kept, so the next message for this
     * thread shows the earlier messages again.
     */
    public static void cancelThread(Context context, long threadId) {
        try {
            NotificationManagerCompat.from(context)
                .cancel(notificationIdForThread(threadId));
        } catch (Exception ignored) {
        }
    }

    /**
     * The list is new, but the Msg objects are shared. This works because Msg is immutable.
     */
    private static Conversation copyConversation(Conversation src) {
        Conversation c = new Conversation();
        c.title = src.title;
        c.url = src.url;
        c.iconUrl = src.iconUrl;
        c.messages = new ArrayList<>(src.messages);
        return c;
    }

    /**
     * isSummaryPass false alerts with the full defaults; true posts silently.
     */
    private static void postThreadNotification(
        Context context, String threadKey, long threadId,
        Conversation conv, Bitmap avatar, boolean isSummaryPass
    ) {
        if (!NotificationGate.shouldShowIncomingNotification()) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return;
        }

        int notifId = notificationIdForThread(threadId);
        String shortcutId = ConversationShortcuts.shortcutId(threadId);
        String fullUrl = conv.url.startsWith("http")
            ? conv.url
            : "https://www.nuvem.example" + (conv.url.startsWith("/") ? conv.url : "/" + conv.url);

        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking another.
        // The url travels as the intent data.
        Intent open = new Intent(context, MainActivity.class);
        open.setData(Uri.parse(fullUrl));
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(
            context,
            notifId,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Every stored message is attributed to this one sender. The stable key "person_<id>" lets
        // the system treat updates as the same person.
        Person.Builder senderBuilder = new Person.Builder()
            .setName(conv.title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            senderBuilder.setImportant(true);
        }
        if (threadId > 0) {
            senderBuilder.setKey("person_" + threadId);
        }
        if (avatar != null) {
            senderBuilder.setIcon(IconCompat.createWithBitmap(avatar));
        }
        Person sender = senderBuilder.build();

        // MessagingStyle requires a Person for the user even though all shown messages come from
        // the sender.
        Person me = new Person.Builder()
            .setName("Voce")
            .setKey("self")
            .build();

        NotificationCompat.MessagingStyle style =
            new NotificationCompat.MessagingStyle(me)
                .setGroupConversation(false)
                .setConversationTitle(conv.title);

        // All stored messages, up to MAX_MESSAGES_PER_THREAD, are re-added each time, so the
        // expanded view shows the recent history.
        for (Msg m : conv.messages) {
            style.addMessage(m.body, m.at, sender);
        }

        // Sort key example: lastAt 1000 gives Long.MAX_VALUE − 1000, zero-padded to 20 digits.
        // Newer timestamps give smaller strings, so the newest thread sorts first, and the padding
        // makes string order match numeric order.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(conv.title)
            .setContentText(lastPreview(conv))
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentPi)
            .setGroup(GROUP_KEY)
            .setOnlyAlertOnce(true)
            .setSortKey(String.format(Locale.US, "%020d", Long.MAX_VALUE - conv.lastAt()))
            .setAutoCancel(true);

        if (!isSummaryPass) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            builder.setSilent(true);
        }

        // Links the notification to the conversation shortcut that onMessage publishes; only
        // positive thread ids have one.
        if (threadId > 0) {
            try {
                builder.setShortcutId(shortcutId);
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
        }
        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }
        builder.setColor(0xFFFF174D);

        // The summary is refreshed after each thread post, so its lines follow the stored state.
        try {
            manager.notify(notifId, builder.build());
            postGroupSummary(context, manager);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads all stored conversations, not only those still shown, so a thread cancelled through
     * cancelThread still counts here.
     */
    private static void postGroupSummary(Context context, NotificationManagerCompat manager) {
        Map<String, Conversation> all = loadAllConversations(context);
        // With zero or one stored conversation, a summary adds nothing, so any existing one is
        // removed.
        if (all.size() <= 1) {
            try {
                manager.cancel(SUMMARY_ID);
            } catch (Exception ignored) {
            }
            return;
        }

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        inbox.setBigContentTitle("Nuvem");
        inbox.setSummaryText("Mensagens");

        List<Conversation> list = new ArrayList<>(all.values());
        // Sorts newest first by last message time, and only the top five become lines. The content
        // text counts lines shown, so 7 conversations read as 5.
        list.sort((a, b) -> Long.compare(b.lastAt(), a.lastAt()));
        int shown = 0;
        for (Conversation c : list) {
            if (shown >= 5) {
                break;
            }
            inbox.addLine(c.title + ": " + lastPreview(c));
            shown++;
        }

        Intent open = new Intent(context, MainActivity.class);
        open.setData(Uri.parse("https://www.nuvem.example/nuvem/me/messages"));
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            context, SUMMARY_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Nuvem")
            .setContentText(shown + " conversa(s) com novas mensagens")
            .setStyle(inbox)
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true);
        summary.setColor(0xFFFF174D);

        try {
            manager.notify(SUMMARY_ID, summary.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty string for a conversation with no messages; otherwise the last body.
     */
    private static String lastPreview(Conversation conv) {
        if (conv.messages.isEmpty()) {
            return "";
        }
        Msg last = conv.messages.get(conv.messages.size() - 1);
        return last.body;
    }

    /**
     * Example: threadId 45007 gives 45007 % 40000 = 5007, plus 12000 = 17007. A threadId of 0 or
     * below gives 12001.
     */
    private static int notificationIdForThread(long threadId) {
        if (threadId > 0) {
            return 12000 + (int) (threadId % 40000);
        }
        return 12001;
    }

    private static String threadKey(long threadId) {
        return threadId > 0 ? "t" + threadId : "general";
    }

    /**
     * Returns a fresh object parsed from storage each call, or a default Conversation when the key
     * is absent.
     */
    private static Conversation loadConversation(Context ctx, String key) {
        Map<String, Conversation> all = loadAllConversations(ctx);
        Conversation c = all.get(key);
        return c != null ? c : new Conversation();
    }

    /**
     * Stored shape: a root object keyed by threadKey, each value holding title, url, icon and a
     * messages array of {body, at}. An empty or missing entry gives an empty map. A parse error
     * returns the conversations read before it.
     */
    private static Map<String, Conversation> loadAllConversations(Context ctx) {
        Map<String, Conversation> out = new LinkedHashMap<>();
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String json = sp.getString("threads_json", "");
            if (json == null || json.isEmpty()) {
                return out;
            }
            JSONObject root = new JSONObject(json);
            JSONArray keys = root.names();
            if (keys == null) {
                return out;
            }
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                JSONObject node = root.getJSONObject(key);
                Conversation c = new Conversation();
                c.title = node.optString("title", "Nuvem");
                c.url = node.optString("url", "/nuvem/me/messages");
                c.iconUrl = node.optString("icon", "");
                JSONArray msgs = node.optJSONArray("messages");
                if (msgs != null) {
                    for (int j = 0; j < msgs.length(); j++) {
                        JSONObject m = msgs.getJSONObject(j);
                        c.messages.add(new Msg(m.optString("body", ""), m.optLong("at", 0)));
                    }
                }
                out.put(key, c);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Rewrites the whole stored map with this key replaced. The only shown caller holds LOCK,
     * which keeps concurrent saves from losing updates. apply updates the in-memory preferences at
     * once, so the next load sees the change. On any exception, nothing is written.
     */
    private static void saveConversation(Context ctx, String key, Conversation conv) {
        try {
            Map<String, Conversation> all = loadAllConversations(ctx);
            all.put(key, conv);
            JSONObject root = new JSONObject();
            for (Map.Entry<String, Conversation> e : all.entrySet()) {
                JSONObject node = new JSONObject();
                node.put("title", e.getValue().title);
                node.put("url", e.getValue().url);
                node.put("icon", e.getValue().iconUrl);
                JSONArray msgs = new JSONArray();
                for (Msg m : e.getValue().messages) {
                    JSONObject mo = new JSONObject();
                    mo.put("body", m.body);
                    mo.put("at", m.at);
                    msgs.put(mo);
                }
                node.put("messages", msgs);
                root.put(e.getKey(), node);
            }
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("threads_json", root.toString())
                .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The field defaults match the fallbacks used in onMessage and loadAllConversations. lastAt
     * returns 0 for an empty list, which sorts it last.
     */
    static final class Conversation {
        String title = "Nuvem";
        String url = "/nuvem/me/messages";
        String iconUrl = "";
        List<Msg> messages = new ArrayList<>();

        long lastAt() {
            if (messages.isEmpty()) {
                return 0;
            }
            return messages.get(messages.size() - 1).at;
        }
    }

    /**
     * Immutable message entry: body text and its time in epoch milliseconds from
     * System.currentTimeMillis.
     */
    static final class Msg {
        final String body;
        final long at;

        Msg(String body, long at) {
            this.body = body;
            this.at = at;
        }
    }
}
