/*
 * Shows a ringing-call screen that can appear over the lock screen and, once the call is accepted,
 * runs it inside a WebView page on the app's server. Callers go through launch, which builds the
 * intent. onCreate copies the intent extras into fields that every other method reads, starts the
 * ring service, and accepts at once for auto-accept. Accepting stops the ringing, swaps the
 * buttons, routes audio to the speaker and checks the microphone. It then loads the call page and
 * injects script until the page reports that it took the accept. Hang-up and decline post to the
 * server on a background thread and close the screen.
 */
package net.sydaro.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Full-screen incoming call UI shown over the lock screen.
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared by buildIntent, bindFromIntent and openMainApp; the call type
     * travels under the separate literal key "rf_call_type".
     */
    public static final String EXTRA_CALL_ID = "rf_call_id";
    public static final String EXTRA_THREAD_ID = "rf_thread_id";
    public static final String EXTRA_TITLE = "rf_call_title";
    public static final String EXTRA_BODY = "rf_call_body";
    public static final String EXTRA_ICON = "rf_call_icon";
    public static final String EXTRA_AUTO_ACCEPT = "rf_auto_accept";

    private long callId;
    private long threadId;
    private String callUrl;
    private String callType = "voice";
    private String peerTitle = "SydaRo";
    /**
     * Set by showInCallUi and never cleared. It blocks a second accept, keeps other calls' intents
     * out, skips the stale timeout and decides in onDestroy whether to stop ringing or restore
     * audio.
     */
    private boolean inCall;
    private boolean speakerOn = true;
    /**
     * Turns true once the page answers "link" or "pend" to the injected script; after that
     * injectAccept does nothing.
     */
    private boolean acceptInjected;
    private WebView webView;
    /**
     * Id of the call most recently bound by any instance. onDestroy clears it only if it still
     * holds this screen's id, so a newer binding is kept.
     */
    private static volatile long sVisibleCallId;
    /**
     * Main-thread handler for the posted accept, the injection retries and the timeout; onDestroy
     * clears all of its messages.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void launch(Context ctx, long threadId, long callId, String callType,
                              String title, String body, String url, String iconUrl) {
        launch(ctx, threadId, callId, callType, title, body, url, iconUrl, false);
    }

    /**
     * With autoAccept false the screen opens only if NotificationGate allows it, while an
     * auto-accept skips that check. The application context is used, which is why buildIntent adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void launch(Context ctx, long threadId, long callId, String callType,
                              String title, String body, String url, String iconUrl, boolean autoAccept) {
        if (ctx == null) return;
        if (!autoAccept && !NotificationGate.shouldShowIncomingCallNotification()) return;
        Context app = ctx.getApplicationContext();
        Intent i = buildIntent(app, threadId, callId, callType, title, body, url, iconUrl, autoAccept);
        app.startActivity(i);
    }

    static Intent buildIntent(Context app, long threadId, long callId, String callType,
                              String title, String body, String url, String iconUrl, boolean autoAccept) {
        // A null or empty URL falls back to the messages path. Anything not starting with "http"
        // is treated as a server path: it is prefixed with the server origin, and a leading slash
        // is added if missing, so "sydaro/x" becomes the origin plus "/sydaro/x".
        String usable = url;
        if (usable == null || usable.isEmpty()) {
            usable = "/sydaro/me/messages";
        }
        if (!usable.startsWith("http")) {
            usable = "https://www.app-server.example" + (usable.startsWith("/") ? usable : "/" + usable);
        }
        Intent i = new Intent(app, IncomingCallActivity.class);
        i.setData(Uri.parse(usable));
        i.putExtra(EXTRA_CALL_ID, callId);
        i.putExtra(EXTRA_THREAD_ID, threadId);
        i.putExtra(EXTRA_TITLE, title != null ? title : "Chamada SydaRo");
        i.putExtra(EXTRA_BODY, body != null ? body : "");
        i.putExtra(EXTRA_ICON, iconUrl != null ? iconUrl : "");
        i.putExtra("rf_call_type", callType != null ? callType : "voice");
        i.putExtra(EXTRA_AUTO_ACCEPT, autoAccept);
        // SINGLE_TOP with CLEAR_TOP delivers a launch to a running instance through onNewIntent
        // instead of stacking a second screen. NO_USER_ACTION keeps the current foreground
        // activity from treating the switch as the user leaving it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock-screen flags are applied first so the window can show over the keyguard and wake
        // the display.
        applyLockScreenFlags();
        setContentView(R.layout.activity_incoming_call);
        webView = findViewById(R.id.rfIncomingWeb);
        bindFromIntent(getIntent());
        // Ringing starts from the bound fields. The service in turn calls launch, and when this
        // screen is on top the resulting intent reaches it through onNewIntent.
        IncomingCallRingService.start(this, callId, threadId, peerTitle, "", callUrl, "", callType);
        if (getIntent().getBooleanExtra(EXTRA_AUTO_ACCEPT, false)) {
            // Posted rather than called, so acceptCall runs after onCreate has returned.
            main.post(this::acceptCall);
        }
        // An unanswered screen closes after 62 seconds; the timer is set once here and onNewIntent
        // does not reset it.
        main.postDelayed(this::finishIfStale, 62_000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another call's intent leaves a running call's id and URL in place, so hangup still ends
        // that call.
        if (inCall && intent.getLongExtra(EXTRA_CALL_ID, 0) != callId) return;
        // Keeps getIntent in step with the call being bound.
        setIntent(intent);
        bindFromIntent(intent);
        if (intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, false) && !inCall) {
            acceptCall();
        }
    }

    @Override
    protected void onDestroy() {
        if (sVisibleCallId == callId) sVisibleCallId = 0;
        // A screen closed before answering ends the ringing; during a call, acceptCall has already
        // stopped it.
        if (!inCall) {
            IncomingCallRingService.stop(this);
        } else {
            // The call set communication mode and the speaker; the device gets its normal audio
            // routing back.
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setSpeakerphoneOn(false);
                    am.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (Exception ignored) {}
        }
        // The call page (and its microphone) and the pending retries and timeout end with the
        // screen.
        main.removeCallbacksAndMessages(null);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    private void applyLockScreenFlags() {
        // On API 27 and above the activity methods are used, and the window flags below are added
        // on every version as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = getSystemService(KeyguardManager.class);
                // Asks the system to dismiss the keyguard without a result callback; any exception
                // is swallowed.
                if (km != null) km.requestDismissKeyguard(this, null);
            }
        } catch (Exception ignored) {}
    }

    private void bindFromIntent(Intent intent) {
        // A null intent falls back to the one the screen was started with.
        if (intent == null) intent = getIntent();
        callId = intent.getLongExtra(EXTRA_CALL_ID, 0);
        threadId = intent.getLongExtra(EXTRA_THREAD_ID, 0);
        sVisibleCallId = callId;
        callUrl = intent.getData() != null ? intent.getData().toString() : null;
        // Same default as buildIntent, for intents that carry no data.
        if (callUrl == null || callUrl.isEmpty()) {
            callUrl = "https://www.app-server.example/sydaro/me/messages";
        }
        peerTitle = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        callType = intent.getStringExtra("rf_call_type");
        if (callType == null || callType.isEmpty()) callType = "voice";
        String iconUrl = intent.getStringExtra(EXTRA_ICON);

        TextView kind = findViewById(R.id.rfIncomingKind);
        TextView title = findViewById(R.id.rfIncomingTitle);
        TextView subtitle = findViewById(R.id.rfIncomingSubtitle);
        ImageView avatar = findViewById(R.id.rfIncomingAvatar);
        // Any call type containing "video", in any letter case, selects the video label;
        // "VideoCall" counts.
        boolean video = callType.toLowerCase().contains("video");

        if (kind != null) {
            kind.setText(video ? "Videochamada SydaRo" : "Chamada de voz SydaRo");
        }
        if (title != null) {
            title.setText(peerTitle != null && !peerTitle.isEmpty() ? peerTitle : "SydaRo");
        }
        // Once in a call, the subtitle keeps the in-progress text set by showInCallUi.
        if (subtitle != null && !inCall) {
            subtitle.setText(body != null && !body.isEmpty() ? body : getString(R.string.rf_incoming_call_ringing));
        }

        // Listeners are set again on each bind, each replacing the previous listener on the same
        // view.
        findViewById(R.id.rfIncomingAccept).setOnClickListener(v -> acceptCall());
        findViewById(R.id.rfIncomingDecline).setOnClickListener(v -> declineCall());
        findViewById(R.id.rfIncomingHangup).setOnClickListener(v -> hangupCall());
        findViewById(R.id.rfIncomingSpeaker).setOnClickListener(v -> toggleSpeaker());
        findViewById(R.id.rfIncomingOpenApp).setOnClickListener(v -> openMainApp());

        if (avatar != null && iconUrl != null && !iconUrl.isEmpty()) {
            // The avatar is fetched off the main thread and set back through the handler; a null
            // bitmap leaves the current image in place.
            new Thread(() -> {
                Bitmap bmp = BannerIconLoader.loadBitmapSync(getApplicationContext(), iconUrl);
                if (bmp == null) return;
                main.post(() -> avatar.setImageBitmap(bmp));
            }).start();
        }
    }

    /**
     * Marks the call as live and swaps the ringing buttons for the in-call buttons and the
     * open-app button.
     */
    private void showInCallUi() {
        inCall = true;
        View ring = findViewById(R.id.rfIncomingRingActions);
        View live = findViewById(R.id.rfIncomingInCallActions);
        View openApp = findViewById(R.id.rfIncomingOpenApp);
        TextView subtitle = findViewById(R.id.rfIncomingSubtitle);
        if (ring != null) ring.setVisibility(View.GONE);
        if (live != null) live.setVisibility(View.VISIBLE);
        if (openApp != null) openApp.setVisibility(View.VISIBLE);
        if (subtitle != null) subtitle.setText("Ligação em andamento");
    }

    private void acceptCall() {
        // Makes repeated accepts from the button, auto-accept or onNewIntent harmless. Ringing and
        // the notification end before the UI switches, and the microphone check comes last because
        // the page load follows from it.
        if (inCall) return;
        IncomingCallRingService.stop(this);
        MessageNotificationCenter.cancelIncomingCall(this, callId);
        showInCallUi();
        setSpeakerphone(true);
        ensureMicThenConnect();
    }

    private void ensureMicThenConnect() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Code 71 ties the answer to onRequestPermissionsResult; when permission is missing,
            // the page loads only from there.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 71);
            return;
        }
        startHiddenCallWeb();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call page loads once the code-71 request returns.
        if (requestCode == 71) {
            startHiddenCallWeb();
        }
    }

    private void startHiddenCallWeb() {
        if (webView == null) return;
        webView.setVisibility(View.VISIBLE);
        // Session cookies are restored before the WebView is set up and the first page is loaded.
        SessionCookieStore.restoreIntoWebView(this);
        MainActivity.setUpWebView(webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // The page's media requests are granted in full only for the app server's
                    // scheme and host; any other origin is denied.
                    if (isAppOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Injection runs after every page load until one succeeds, and the delayed retries
                // below cover a page whose handlers are not defined yet ("wait").
                injectAccept();
            }
        });
        webView.loadUrl(callAcceptUrl(), clientHeaders());
        // Retries 1.8 and 4.2 seconds after the load starts, for page handlers that appear only
        // after onPageFinished.
        main.postDelayed(this::injectAccept, 1800);
        main.postDelayed(this::injectAccept, 4200);
    }

    /**
     * Only scheme and host are compared, ignoring case; port and path play no part.
     */
    private static boolean isAppOrigin(Uri origin) {
        if (origin == null) return false;
        Uri app = Uri.parse("https://www.app-server.example");
        return app.getScheme().equalsIgnoreCase(origin.getScheme())
                && app.getHost().equalsIgnoreCase(origin.getHost());
    }

    /**
     * Adds each missing parameter with "?" or "&" as needed, so ids 42 and 7 on a URL without a
     * query give "?call=42&thread=7&rf_native_accept=1". A zero or negative id is left out, and an
     * existing "call=" substring, even inside another parameter name, stops that parameter from
     * being added.
     */
    private String callAcceptUrl() {
        String base = callUrl;
        if (base == null || base.isEmpty()) {
            base = "https://www.app-server.example/sydaro/me/messages";
        }
        if (base.indexOf("call=") < 0 && callId > 0) {
            base += (base.indexOf('?') >= 0 ? "&" : "?") + "call=" + callId;
        }
        if (base.indexOf("thread=") < 0 && threadId > 0) {
            base += (base.indexOf('?') >= 0 ? "&" : "?") + "thread=" + threadId;
        }
        if (base.indexOf("rf_native_accept=") < 0) {
            base += (base.indexOf('?') >= 0 ? "&" : "?") + "rf_native_accept=1";
        }
        return base;
    }

    private void injectAccept() {
        // Without a positive call id there is nothing to accept, and an accepted call is not
        // accepted again.
        if (webView == null || callId <= 0 || acceptInjected) return;
        // The URL is quoted as a JavaScript string literal for the deep-link call.
        String loadJson = JSONObject.quote(callAcceptUrl());
        // Sets the pending-call globals, then prefers the deep-link handler over the pending-call
        // processor, and returns a word saying which one ran.
        String js = "(function(){"
                + "try{"
                + "window.__rfDmPendingCallId=" + callId + ";"
                + "window.__rfDmPendingAcceptCallId=" + callId + ";"
                + "window.__rfDmAcceptFromNotification=true;"
                + "if(window.rfHandleAppDeepLink){window.rfHandleAppDeepLink(" + loadJson + ");return 'link';}"
                + "if(window.rfDmProcessPendingCall){window.rfDmProcessPendingCall();return 'pend';}"
                + "return 'wait';"
                + "}catch(e){return 'err';}})();";
        webView.evaluateJavascript(js, r -> {
            // evaluateJavascript hands back the result JSON-encoded, so "link" arrives as a quoted
            // string, hence contains rather than equals. "wait", "err" or null leave injection
            // pending for the next try.
            if (r != null && (r.contains("link") || r.contains("pend"))) {
                acceptInjected = true;
            }
        });
    }

    private void hangupCall() {
        IncomingCallRingService.stop(this);
        MessageNotificationCenter.cancelIncomingCall(this, callId);
        if (webView != null) {
            // Ends the call in the page through its hangup hook, or by clicking its end button
            // when the hook is absent.
            webView.evaluateJavascript(
                    "(function(){try{if(window.rfDmNativeHangup){window.rfDmNativeHangup();return 1;}var b=document.getElementById('rfDmCallEndBtn');if(b)b.click();}catch(e){}})();",
                    null);
        }
        // The id is captured before finish. The end request runs on its own thread because
        // postJson blocks on the network.
        final long cid = callId;
        new Thread(() -> postJson(this, "/api/sydaro/me/dm/call/" + cid + "/end")).start();
        finish();
    }

    private void declineCall() {
        IncomingCallRingService.stop(this);
        MessageNotificationCenter.cancelIncomingCall(this, callId);
        final long cid = callId;
        // Declining posts to the decline endpoint and leaves the page alone, since the page is
        // loaded only after accepting.
        new Thread(() -> postJson(this, "/api/sydaro/me/dm/call/" + cid + "/decline")).start();
        finish();
    }

    private void toggleSpeaker() {
        setSpeakerphone(!speakerOn);
    }

    private void setSpeakerphone(boolean on) {
        // Communication mode is set on every change, including the first speaker switch in
        // acceptCall; onDestroy restores normal mode only after a call.
        speakerOn = on;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(on);
            }
        } catch (Exception ignored) {}
        TextView label = findViewById(R.id.rfIncomingSpeakerLabel);
        if (label != null) {
            label.setText(getString(on ? R.string.rf_incoming_speaker : R.string.rf_incoming_earpiece));
        }
    }

    /**
     * Hands the call to the main app with the same accept URL and ids; this screen stays open.
     */
    private void openMainApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setData(Uri.parse(callAcceptUrl()));
        i.putExtra(EXTRA_CALL_ID, callId);
        i.putExtra(EXTRA_THREAD_ID, threadId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Sent with the call page load; postJson sets the same header on its requests.
     */
    private Map<String, String> clientHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("X-SydaRo-Client", "sfw-app");
        return h;
    }

    static String nativeUa(Context context) {
        // Fallback used when the package lookup fails or has no version name.
        String ver = "1.4.60";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi.versionName != null) ver = pi.versionName;
        } catch (Exception ignored) {}
        return "SydaRoAndroid/" + ver;
    }

    /**
     * Blocks on the network, so it runs off the main thread, as hangupCall and declineCall do.
     * Cookies are saved and then read, and with no session cookie nothing is sent. The body is an
     * empty JSON object, the response code is read only to complete the request, and every error
     * is swallowed.
     */
    static void postJson(Context context, String path) {
        try {
            SessionCookieStore.save(context);
            String cookie = SessionCookieStore.get(context);
            if (cookie == null || cookie.isEmpty()) return;
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://www.app-server.example" + path).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(12000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", nativeUa(context));
            c.setRequestProperty("X-SydaRo-Client", "sfw-app");
            OutputStream os = c.getOutputStream();
            os.write("{}".getBytes("UTF-8"));
            os.close();
            c.getResponseCode();
            c.disconnect();
        } catch (Exception ignored) {}
    }

    /**
     * Timeout target from onCreate; it leaves an accepted call or an already closing screen alone.
     */
    private void finishIfStale() {
        if (inCall || isFinishing()) return;
        finish();
    }
}
