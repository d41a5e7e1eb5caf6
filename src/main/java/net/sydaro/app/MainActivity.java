/*
 * Hosts the web app in a single full-screen WebView and connects it to native code. A JavaScript
 * bridge object is exposed to the page. A client serves picked device media and cached DM media
 * before the network, sends matching auth URLs outside the WebView and saves the session cookie
 * after each page load. A chrome client answers page permission prompts. The live activity sits in
 * a static field for other classes, and resume and pause report foreground state to
 * NotificationGate.
 */
package net.sydaro.app;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Casca WebView do app web SydaRo, com a ponte nativa {@link SydaRoBridge}.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Its host is the only one granted camera and microphone by the chrome client and the only one
     * served device-media picks.
     */
    static final String SITE_URL = "https://www.feedsite.example";
    static final String JS_INTERFACE = "SydaRoAndroid";

    private static final int REQ_NOTIFICATIONS = 81;
    private static final int REQ_GALLERY = 82;
    private static final int REQ_LOCATION = 83;
    private static final int REQ_PICK_MEDIA = 84;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance's teardown does not wipe a newer one.
     */
    private static volatile MainActivity instance;

    WebView webView;
    private SydaRoBridge bridge;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        NotificationChannels.setup(this);

        webView = new WebView(this);
        setContentView(webView);
        setUpWebView(webView);
        bridge = new SydaRoBridge(this);
        // The bridge is registered before the first loadUrl, so the page sees it on its first
        // load.
        webView.addJavascriptInterface(bridge, JS_INTERFACE);
        webView.setWebViewClient(new ShellClient());
        webView.setWebChromeClient(new ShellChromeClient());
        // An intent carrying a URI opens that page; otherwise the site root loads.
        webView.loadUrl(urlFrom(getIntent(), SITE_URL + "/"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. An intent without data leaves the current page
        // loaded.
        setIntent(intent);
        String url = urlFrom(intent, null);
        if (url != null) webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationGate.setAppInForeground(true);
    }

    @Override
    protected void onPause() {
        NotificationGate.setAppInForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        webView.destroy();
        super.onDestroy();
    }

    private static String urlFrom(Intent intent, String fallback) {
        Uri data = intent != null ? intent.getData() : null;
        return data != null ? data.toString() : fallback;
    }

    /** The app's WebViews: session cookies, JavaScript, DOM storage, autoplay, the app's user agent. */
    static void setUpWebView(WebView web) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Appends IncomingCallActivity.nativeUa to the default user agent instead of replacing it,
        // giving the default string, a space, then the native part.
        s.setUserAgentString(s.getUserAgentString() + " " + IncomingCallActivity.nativeUa(web.getContext()));
    }

    private class ShellClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs off the UI thread. Device-media picks are tried first, and DmMediaCache only
            // gets the request when that returns null; null from both lets the WebView use the
            // network.
            WebResourceResponse pick = DeviceMediaGallery.get(MainActivity.this).servePick(request.getUrl());
            if (pick != null) return pick;
            return DmMediaCache.get(MainActivity.this).maybeIntercept(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (GoogleAuthHelper.shouldOpenExternally(request.getUrl())) {
                GoogleAuthHelper.open(MainActivity.this, request.getUrl().toString());
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SessionCookieStore.save(MainActivity.this);
        }
    }

    private class ShellChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Decides on the UI thread by comparing hosts only, so a page from the site's host
            // receives every resource it asked for.
            runOnUiThread(() -> {
                // The page renders calls: camera and microphone only for the app's own origin.
                Uri origin = request.getOrigin();
                if (origin != null && Uri.parse(SITE_URL).getHost().equalsIgnoreCase(origin.getHost())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            });
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation follows the app's location permission, and retain false means the answer
            // is not remembered.
            callback.invoke(origin, hasLocationPermission(), false);
        }
    }

    void startAlertService() {
        // The permission request is asynchronous, so the service starts right away whatever the
        // user later answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
        }
        Intent intent = new Intent(this, SydaRoAlertService.class);
        // Passes the WebView's full user agent, native suffix included, to the service.
        intent.putExtra("user_agent", webView.getSettings().getUserAgentString());
        ContextCompat.startForegroundService(this, intent);
    }

    void openGoogleAuth(String path) {
        if (path == null || path.isEmpty()) return;
        // Relative paths are joined to SITE_URL with one slash: "auth/x" and "/auth/x" both become
        // SITE_URL plus "/auth/x".
        String url = path.startsWith("http")
            ? path
            : SITE_URL + (path.startsWith("/") ? path : "/" + path);
        GoogleAuthHelper.open(this, url);
    }

    void onWebShellReady() {
        // A token saved by postFcmTokenToServer and not yet cleared by the page is handed over
        // again once the page reports ready.
        String pending = getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
            .getString("fcm_pending_token", "");
        if (pending != null && !pending.isEmpty()) {
            registerFcmOnServerViaWebView(pending);
        }
    }

    /** UI thread. The page registers the token and then calls clearPendingFcmToken. */
    void registerFcmOnServerViaWebView(String token) {
        if (token == null || token.isEmpty()) return;
        // quote yields an escaped, double-quoted literal, so the token is embedded only as a
        // string. Storing it on window also covers a page that defines the register function
        // later.
        String quoted = JSONObject.quote(token);
        webView.evaluateJavascript("(function(){try{"
            + "window.__rfNativeFcmToken=" + quoted + ";"
            + "if(window.rfRegisterNativeFcmToken){window.rfRegisterNativeFcmToken(" + quoted + ");}"
            + "}catch(e){}})();", null);
    }

    /** Any thread. */
    void postFcmTokenToServer(String token) {
        if (token == null || token.isEmpty()) return;
        getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_pending_token", token)
            .commit();
        // evaluateJavascript must run on the UI thread, so this method hops there from any caller.
        runOnUiThread(() -> registerFcmOnServerViaWebView(token));
    }

    void showPushDiagnosticDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Diagnostico de notificacoes")
            .setMessage(NotificationDiagnostics.snapshot(this))
            .setPositiveButton("OK", null)
            .show();
    }

    void showMediaSavedToast(String folder, String filename) {
        Toast.makeText(this, "Salvo em " + folder + "/" + filename, Toast.LENGTH_LONG).show();
    }

    void setSpeakerphoneOn(boolean on) {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Communication mode is set before the speaker is toggled and is left in place
                // when the speaker is turned off.
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(on);
            }
        } catch (Exception ignored) {
        }
    }

    void requestDeviceGalleryPermission() {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, REQ_GALLERY);
    }

    void openCreateGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result arrives in onActivityResult under REQ_PICK_MEDIA.
        startActivityForResult(intent, REQ_PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_MEDIA) return;
        JSONArray urls = new JSONArray();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A multiple selection arrives as ClipData; a single pick may arrive only as getData
            // and counts as one item; no result gives zero.
            int count = clip != null ? clip.getItemCount() : (data.getData() != null ? 1 : 0);
            for (int i = 0; i < count; i++) {
                Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
                // Each content URI becomes a same-origin pick path; other URIs come back as an
                // empty string and are skipped.
                String url = bridge.prepareDeviceMediaPick(uri.toString());
                if (!url.isEmpty()) urls.put(url);
            }
        }
        // The page callback runs even on cancel, with an empty array; the JSONArray's string form
        // is inlined as a JavaScript array literal.
        webView.evaluateJavascript("(function(){try{"
            + "if(window.rfOnNativeGalleryPicked){window.rfOnNativeGalleryPicked(" + urls + ");}"
            + "}catch(e){}})();", null);
    }

    boolean hasLocationPermission() {
        // Either fine or coarse location counts as granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
    }

    void openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
