/*
 * Polls a server endpoint for flash items newer than a stored timestamp cursor, drops repeats
 * through an in-memory dedupe map, and hands each remaining item to either the incoming-call path
 * or the regular notifier. runPoll drives it all: it reads the cursor from shared preferences,
 * sends one GET with the session cookie, and walks the returned items twice, first to find the
 * newest created_at and then to deliver. It saves the new cursor only after the delivery loop.
 * RECENT is static and guarded by LOCK, so polls in the same process suppress each other's repeats
 * for 45 seconds. Any exception ends the poll silently before the cursor is written.
 */
package net.sydaro.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entrega notificações flash com deduplicação.
 */
final class FlashDelivery {
    private static final String FLASH_API =
        "https://www.alerts-host.example/api/sydaro/me/push/flash";

    /**
     * Window in which a repeated key is refused; it equals the 45-second alarm interval in
     * FlashPollScheduler.
     */
    private static final long DEDUPE_MS = 45_000L;
    private static final Object LOCK = new Object();
    /**
     * Maps each dedupe key to the millisecond time of its last delivery; read and written only
     * while holding LOCK.
     */
    private static final Map<String, Long> RECENT = new HashMap<>();

    private FlashDelivery() {}

    /**
     * Returns without any network call unless the context is non-null, alerts are enabled and a
     * non-empty session cookie is stored. Network I/O blocks the calling thread; FlashPollReceiver
     * calls this from a worker thread.
     */
    static void runPoll(Context context, String userAgent) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        if (!AlertPrefs.isAlertsEnabled(app)) return;

        String cookie = SessionCookieStore.get(app);
        if (cookie == null || cookie.isEmpty()) return;

        String ua = userAgent;
        if (ua == null || ua.isEmpty()) {
            ua = "SydaRoAndroid/1.4.21";
        }

        // Newest created_at already handled; 0 when unset or unparsable, so a first poll asks from
        // the beginning.
        double lastTs = readLastFlashTs(app);
        // The double is appended with Java's default formatting, so a cursor such as 1700000000.5
        // is sent as 1.7000000005E9.
        String url = FLASH_API + "?since_ts=" + lastTs + "&v=androidpoll";

        try {
            HttpURLConnection conn = open(url, cookie, ua);
            // A non-200 status ends the poll with the cursor unchanged.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return;
            }
            JSONObject data = new JSONObject(read(conn));
            conn.disconnect();
            // A body without ok set to true is treated like an empty result.
            if (!data.optBoolean("ok", false)) return;

            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) return;

            // The first pass only finds the newest timestamp, so the cursor moves past every
            // returned item, including ones the dedupe check later skips.
            double maxTs = lastTs;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                double ts = item.optDouble("created_at", 0);
                if (ts > maxTs) maxTs = ts;
            }

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                double ts = item.optDouble("created_at", 0);
                // A missing created_at reads as 0, so with the default cursor of 0 such an item is
                // skipped as well.
                if (ts <= lastTs) continue;

                long id = item.optLong("id", 0);
                long threadId = item.optLong("thread_id", 0);
                // Prefers the item id; without one, thread and timestamp form the key, e.g. id 0,
                // thread 7, ts 12.5 gives "t:7:12.5".
                String key = id > 0 ? "f:" + id : "t:" + threadId + ":" + ts;
                if (!shouldDeliver(key)) continue;

                // icon_abs wins over icon; a missing title or url falls back to a fixed default.
                deliver(
                    app,
                    item.optString("tipo", ""),
                    item.optString("title", "SydaRo"),
                    item.optString("body", ""),
                    item.optString("url", "/sydaro/me/messages"),
                    item.optString("icon_abs", item.optString("icon", "")),
                    threadId
                );
            }

            // Written only when some item was newer, and only after every item has been handled
            // without an exception.
            if (maxTs > lastTs) {
                writeLastFlashTs(app, maxTs);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Call-type items start the ringing service and a call notification; every other type goes to
     * SydaRoNotifier. Each path has its own NotificationGate check and hides any floating banner
     * first.
     */
    private static void deliver(
        Context app,
        String notificationType,
        String title,
        String body,
        String url,
        String iconUrl,
        long threadId
    ) {
        // The type comparison ignores case, so "CALL" also takes the call path.
        if ("dm_call".equalsIgnoreCase(notificationType) ||
            "incoming_call".equalsIgnoreCase(notificationType) ||
            "call".equalsIgnoreCase(notificationType)) {
            if (!NotificationGate.shouldShowIncomingCallNotification()) return;
            FloatingBannerManager.hideImmediate(app);
            long callId = parseCallId(url);
            // Any url containing call_type=video, in any letter case, marks a video call;
            // everything else, including a null url, is voice.
            String callType = url != null &&
                url.toLowerCase().contains("call_type=video") ? "video" : "voice";
            IncomingCallRingService.start(
                app,
                callId,
                threadId,
                title,
                body,
                url,
                iconUrl != null ? iconUrl : "",
                callType
            );
            MessageNotificationCenter.onIncomingCall(
                app,
                threadId,
                callId,
                callType,
                title,
                body,
                url,
                iconUrl != null ? iconUrl : ""
            );
            return;
        }

        if (!NotificationGate.shouldShowIncomingNotification()) return;
        FloatingBannerManager.hideImmediate(app);
        SydaRoNotifier.show(app, threadId, title, body, url, iconUrl);
    }

    /**
     * Returns the digits of the first call= query parameter, e.g. "/x?a=1&call=42" gives 42, and 0
     * when the parameter is absent or the number does not fit in a long.
     */
    private static long parseCallId(String url) {
        if (url == null || url.isEmpty()) return 0;
        try {
            Matcher m = Pattern
                .compile("[?&]call=(\\d+)")
                .matcher(url);
            if (m.find()) {
                return Long.parseLong(m.group(1));
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * The cursor is kept as a string preference and parsed back; a missing or unparsable value
     * yields 0.
     */
    private static double readLastFlashTs(Context app) {
        try {
            String raw = app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                .getString("flash_ts", "0");
            return Double.parseDouble(raw);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next poll in this process sees the new cursor.
     */
    private static void writeLastFlashTs(Context app, double ts) {
        app
            .getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
            .edit()
            .putString("flash_ts", String.valueOf(ts))
            .apply();
    }

    /**
     * Returns true and records now when the key was not delivered within DEDUPE_MS; e.g. a key
     * delivered at t=0 is refused at t=30000 and accepted again at t=46000.
     */
    private static boolean shouldDeliver(String key) {
        // A null or empty key is replaced by one built from the current time.
        if (key == null || key.isEmpty()) {
            key = "g:" + System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            Long prev = RECENT.get(key);
            if (prev != null && now - prev < DEDUPE_MS) {
                return false;
            }
            RECENT.put(key, now);
            // Pruning starts only past 80 entries and removes those older than two minutes, so the
            // map can stay above 80 when all entries are recent.
            if (RECENT.size() > 80) {
                // Iterating a copy lets entries be removed from RECENT without a
                // ConcurrentModificationException.
                for (String k : new HashMap<>(RECENT).keySet()) {
                    Long t = RECENT.get(k);
                    if (t != null && now - t > 120000L) {
                        RECENT.remove(k);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Only configures the request; it is sent when runPoll calls getResponseCode. Connect and read
     * each time out after 12 seconds.
     */
    private static HttpURLConnection open(String url, String cookie, String userAgent)
        throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
        return conn;
    }

    /**
     * Joins lines without their line breaks, which leaves JSON intact; decoding uses the platform
     * default charset, UTF-8 on Android.
     */
    private static String read(HttpURLConnection conn) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
