/*
 * Gets the device's Firebase Cloud Messaging token and registers it with the server, recording
 * progress and errors in the sydaro_app preferences. syncDelayed runs on the main thread, saves
 * the WebView session cookies, asks Firebase for the token and stores it as pending. It then hands
 * the token to the current MainActivity for a WebView-side registration and starts upload on a new
 * thread. uploadSync posts the token with session cookies, mobile push credentials or both, and on
 * success records the token and clears the pending one. Failures are retried through the main
 * handler on fresh threads with growing delays, and a 401 with cookies first falls back to the
 * bootstrap endpoint.
 */
package net.sydaro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Registra o token FCM no servidor (sessão ou credenciais móveis, bootstrap e novas tentativas).
 */
final class FcmRegistrar {

    private static final String REGISTER_URL = "https://www.mediahub.example/api/sydaro/me/push/android-fcm";
    private static final String MOBILE_BOOTSTRAP_URL =
            "https://www.mediahub.example/api/sydaro/me/push/mobile-bootstrap";
    private static final String MOBILE_CREDENTIALS_URL =
            "https://www.mediahub.example/api/sydaro/me/push/mobile-credentials";
    /**
     * Main-thread handler used for the initial delay and for scheduling retries; each retry does
     * its network work on a new thread, not on this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FcmRegistrar() {
    }

    /** Busca token actual do FCM e sincroniza no servidor. */
    static void sync(Context context) {
        syncDelayed(context, 0);
    }

    /**
     * A negative delay is clamped to zero. Only the application context is captured, so the posted
     * task keeps no Activity alive.
     */
    static void syncDelayed(Context context, long delayMs) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        MAIN.postDelayed(() -> {
            // Runs on the main thread before Firebase is asked for the token; uploadSync saves the
            // cookies again on its own thread before reading them.
            SessionCookieStore.save(app);
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            // On failure only the error text is recorded; nothing is sent, and
                            // this path does not retry.
                            if (!task.isSuccessful()) {
                                Exception ex = task.getException();
                                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("fcm_get_token_error",
                                                ex != null ? ex.getMessage() : "getToken failed")
                                        .apply();
                                return;
                            }
                            String token = task.getResult();
                            if (token != null && !token.isEmpty()) {
                                // commit writes synchronously, so the pending token is on disk
                                // before the upload thread starts; fcm_token_local keeps only the
                                // first 24 characters followed by an ellipsis.
                                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("fcm_pending_token", token)
                                        .putString("fcm_token_local", token.substring(0, 24) + "...")
                                        .putString("fcm_get_token_error", "")
                                        .commit();
                                // The WebView registration and the direct upload both start here,
                                // and neither waits for the other.
                                MainActivity act = MainActivity.getInstance();
                                if (act != null) {
                                    act.registerFcmOnServerViaWebView(token);
                                }
                                upload(app, token);
                            }
                        });
            } catch (Exception e) {
                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_get_token_error", e.getMessage())
                        .apply();
            }
        }, Math.max(0, delayMs));
    }

    static void upload(Context context, String token) {
        if (context == null || token == null || token.isEmpty()) return;
        final Context app = context.getApplicationContext();
        // Each upload, like every retry, runs on its own new thread because it blocks on network
        // I/O.
        new Thread(() -> uploadSync(app, token, 0)).start();
    }

    /**
     * Ready means a positive user id and a key of at least 24 characters; the defaults, 0 and an
     * empty key, both fail this test.
     */
    private static boolean mobileAuthReady(SharedPreferences prefs) {
        int uid = prefs.getInt("mobile_push_user_id", 0);
        String key = prefs.getString("mobile_push_key", "");
        return uid > 0 && key != null && key.length() >= 24;
    }

    /**
     * Asks the server for mobile push credentials using the session cookies, but only when no
     * usable pair is stored yet. It returns quietly on missing cookies, a non-2xx reply, ok false
     * or any exception, leaving uploadSync to rely on cookies.
     */
    private static void ensureMobileCredentialsFromServer(Context app) {
        SharedPreferences prefs = app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE);
        if (mobileAuthReady(prefs)) return;
        try {
            SessionCookieStore.save(app);
            String cookies = SessionCookieStore.get(app);
            if (cookies == null || cookies.isEmpty()) return;
            String ua = prefs.getString("poll_user_agent", "SydaRoAndroid/1.4.34");
            HttpURLConnection conn = (HttpURLConnection) new URL(MOBILE_CREDENTIALS_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
            int code = conn.getResponseCode();
            String body = readResponse(conn, code);
            conn.disconnect();
            if (code < 200 || code >= 300 || body.isEmpty()) return;
            JSONObject json = new JSONObject(body);
            if (!json.optBoolean("ok", false)) return;
            int uid = json.optInt("user_id", 0);
            String key = json.optString("mobile_push_key", "");
            // Saved only when they pass the same test as mobileAuthReady, so a stored pair always
            // counts as ready.
            if (uid > 0 && key.length() >= 24) {
                prefs.edit()
                        .putInt("mobile_push_user_id", uid)
                        .putString("mobile_push_key", key)
                        .commit();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Codes of 400 and up are read from the error stream, others from the input stream. Lines are
     * joined without separators, and any failure, including a null error stream, gives an empty
     * string.
     */
    private static String readResponse(HttpURLConnection conn, int code) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    code >= 400 ? conn.getErrorStream() : conn.getInputStream()));
            StringBuilder resp = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                resp.append(line);
            }
            reader.close();
            return resp.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fallback after a 401 from the register endpoint: it sends only the token with session
     * cookies and succeeds only when a 2xx JSON reply has fcm_registered true. On success it
     * records the token as uploadSync does and also stores any valid user_id and key returned, so
     * later uploads can use mobile credentials.
     */
    private static boolean registerViaBootstrap(Context app, String token, String cookies, String ua) {
        try {
            String body = "{\"token\":\"" + escapeJson(token) + "\"}";
            HttpURLConnection conn = (HttpURLConnection) new URL(MOBILE_BOOTSTRAP_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String resp = readResponse(conn, code);
            conn.disconnect();
            // Status, time and the first 200 characters of the reply are recorded for every
            // response, successful or not.
            app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("fcm_upload_code", code)
                    .putLong("fcm_upload_at", System.currentTimeMillis())
                    .putString("fcm_upload_body", resp.length() > 200 ? resp.substring(0, 200) : resp)
                    .apply();
            if (code >= 200 && code < 300 && !resp.isEmpty()) {
                JSONObject json = new JSONObject(resp);
                if (json.optBoolean("fcm_registered", false)) {
                    app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                            .edit()
                            .putString("fcm_token", token)
                            .putLong("fcm_token_at", System.currentTimeMillis())
                            .putString("fcm_upload_error", "")
                            .putString("fcm_pending_token", "")
                            .commit();
                    String mobileKey = json.optString("mobile_push_key", "");
                    int uid = json.optInt("user_id", 0);
                    if (uid > 0 && mobileKey.length() >= 24) {
                        app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("mobile_push_user_id", uid)
                                .putString("mobile_push_key", mobileKey)
                                .commit();
                    }
                    return true;
                }
            }
            // Only a 401 leaves a specific error here; other non-registering replies return false
            // without changing fcm_upload_error.
            if (code == 401) {
                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_upload_error", "bootstrap_401_login")
                        .apply();
            }
        } catch (Exception e) {
            app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fcm_upload_error", e.getMessage())
                    .apply();
        }
        return false;
    }

    private static String escapeJson(String s) {
        // Only backslashes and double quotes are escaped before the value is placed inside a
        // hand-built JSON string literal.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * attempt counts retries for this token. Each failure branch checks it against its own limit,
     * so the total number of tries depends on which failure keeps repeating.
     */
    private static void uploadSync(Context app, String token, int attempt) {
        try {
            SessionCookieStore.save(app);
            ensureMobileCredentialsFromServer(app);
            String cookies = SessionCookieStore.get(app);
            SharedPreferences prefs = app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE);
            boolean mobileAuth = mobileAuthReady(prefs);
            // With neither cookies nor mobile credentials no request is made. Up to 8 retries
            // follow, waiting 2 s, 4 s and so on up to 16 s, 72 s in all.
            if ((cookies == null || cookies.isEmpty()) && !mobileAuth) {
                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_upload_error", "sem_cookies_sessao")
                        .apply();
                if (attempt < 8) {
                    MAIN.postDelayed(() -> new Thread(() -> uploadSync(app, token, attempt + 1)).start(),
                            2000L * (attempt + 1));
                }
                return;
            }
            String ua = prefs.getString("poll_user_agent", "SydaRoAndroid/1.4.35");
            // The body always carries the token, and also user_id and mobile_push_key when
            // credentials are ready, for example
            // {"token":"abc","user_id":7,"mobile_push_key":"<key>"}.
            String body = "{\"token\":\"" + escapeJson(token) + "\"";
            if (mobileAuth) {
                int uid = prefs.getInt("mobile_push_user_id", 0);
                String mobileKey = prefs.getString("mobile_push_key", "");
                body += ",\"user_id\":" + uid + ",\"mobile_push_key\":\"" + escapeJson(mobileKey) + "\"";
            }
            body += "}";
            HttpURLConnection conn = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Cookies are sent only when present, so a request carrying mobile credentials can go
            // out without them.
            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String resp = readResponse(conn, code);
            app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("fcm_upload_code", code)
                    .putLong("fcm_upload_at", System.currentTimeMillis())
                    .putString("fcm_upload_body", resp.length() > 200 ? resp.substring(0, 200) : resp)
                    .apply();
            // Any 2xx counts as registered; the pending token is cleared with a synchronous
            // commit.
            if (code >= 200 && code < 300) {
                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_token", token)
                        .putLong("fcm_token_at", System.currentTimeMillis())
                        .putString("fcm_upload_error", "")
                        .putString("fcm_pending_token", "")
                        .commit();
            } else if (code == 401 && cookies != null && !cookies.isEmpty()) {
                // A 401 with cookies first tries the bootstrap endpoint. If that also fails, the
                // whole upload is retried up to 5 times after 2.5 s, 5 s and so on up to 12.5 s.
                if (registerViaBootstrap(app, token, cookies, ua)) {
                    // The early return skips the shared disconnect below, so the connection is
                    // closed here.
                    conn.disconnect();
                    return;
                }
                if (attempt < 5) {
                    MAIN.postDelayed(() -> new Thread(() -> uploadSync(app, token, attempt + 1)).start(),
                            2500L * (attempt + 1));
                }
            } else if (code == 401 && attempt < 4 && !mobileAuth) {
                MAIN.postDelayed(() -> new Thread(() -> uploadSync(app, token, attempt + 1)).start(),
                        2500L * (attempt + 1));
            } else {
                // Other codes, including a 401 sent with mobile credentials but no cookies, record
                // http_<code> and stop without retrying.
                app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_upload_error", "http_" + code)
                        .apply();
            }
            conn.disconnect();
        } catch (Exception e) {
            // An exception records its message and ends this attempt with no retry.
            app.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fcm_upload_error", e.getMessage())
                    .apply();
        }
    }
}
