/*
 * Exposes native functions to the page in the app's WebView through @JavascriptInterface methods,
 * which the WebView calls on a background thread. Methods that touch the activity, services or
 * settings screens hop to the UI thread with runOnUiThread. Getters, gallery queries and the
 * media-save calls run directly and return their results synchronously to JavaScript. The alert
 * and push-token calls share one sequence: store the session cookie, turn alerts on, then hand off
 * to FcmRegistrar. The remaining calls route to gallery, media-cache, call-ring, update and
 * settings helpers.
 */
package net.sydaro.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class SydaRoBridge {
  private final MainActivity activity;

  public SydaRoBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public boolean isNativeApp() {
    return true;
  }

  @JavascriptInterface
  public void enableAlerts() {
    activity.runOnUiThread(() -> {
      // ensureRunning skips starting while alerts are off or no cookie is stored, so both are set
      // before the service is started.
      SessionCookieStore.save(activity);
      AlertPrefs.setAlertsEnabled(activity, true);
      activity.startAlertService();
      FcmRegistrar.sync(activity);
    });
  }

  @JavascriptInterface
  public void enableAlertsWithBatteryHint() {
    activity.runOnUiThread(() -> {
      // This block already runs on the UI thread, so the runOnUiThread inside enableAlerts
      // executes immediately. Alerts are therefore enabled before onboarding starts.
      enableAlerts();
      PushOnboarding.maybeStart(activity);
    });
  }

  @JavascriptInterface
  public String getNotificationDiagnostics() {
    // Runs on the bridge thread and returns the snapshot string straight to the page.
    return NotificationDiagnostics.snapshot(activity);
  }

  /** No-op. */
  @JavascriptInterface
  public void showHeadsUp(String title, String body, String url) {
  }

  /** No-op. */
  @JavascriptInterface
  public void showHeadsUpWithIcon(String title, String body, String url, String icon) {
  }

  @JavascriptInterface
  public void openNotificationSettings() {
    activity.runOnUiThread(() -> MiuiHelper.openNotificationSettings(activity));
  }

  @JavascriptInterface
  public void openAutostartSettings() {
    activity.runOnUiThread(() -> MiuiHelper.openAutostartSettings(activity));
  }

  @JavascriptInterface
  public void openBatterySettings() {
    activity.runOnUiThread(() -> MiuiHelper.requestIgnoreBatteryOptimizations(activity));
  }

  @JavascriptInterface
  public void openGoogleAuth(String path) {
    activity.runOnUiThread(() -> activity.openGoogleAuth(path));
  }

  @JavascriptInterface
  public void clearWebStaticCache() {
    activity.runOnUiThread(() -> WebStaticCache.get(activity).clearWebStaticCacheForWebBundleUpgrade());
  }

  @JavascriptInterface
  public void cancelCallNotification(int callId) {
    activity.runOnUiThread(() -> {
      // The system call notification and the device ringtone are stopped together for the same
      // call id.
      MessageNotificationCenter.cancelIncomingCall(activity, callId);
      CallRingPlayer.stop(activity, callId);
    });
  }

  /** WebView renderiza UI da chamada; só toca toque no aparelho. */
  @JavascriptInterface
  public void startIncomingCallRing(int callId) {
    activity.runOnUiThread(() -> CallRingPlayer.start(activity, callId));
  }

  @JavascriptInterface
  public void stopIncomingCallRing(int callId) {
    activity.runOnUiThread(() -> CallRingPlayer.stop(activity, callId));
  }

  @JavascriptInterface
  public void webShellReady() {
    activity.runOnUiThread(() -> activity.onWebShellReady());
  }

  @JavascriptInterface
  public int getVersionCode() {
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // getLongVersionCode exists from API 28 and is narrowed to int. Older releases use
      // versionCode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return (int) info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // When the package lookup fails, the page receives 0 here and an empty string from
      // getVersionName.
      return 0;
    }
  }

  @JavascriptInterface
  public String getVersionName() {
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      return info.versionName != null ? info.versionName : "";
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  @JavascriptInterface
  public void installApkUpdate(String url) {
    activity.runOnUiThread(() -> AppUpdateHelper.installApkFromUrl(activity, url));
  }

  @JavascriptInterface
  public void openAppDetails() {
    activity.runOnUiThread(() -> MiuiHelper.openAppDetails(activity));
  }

  @JavascriptInterface
  public void setAppRoute(String path) {
    // Null counts as being off the Messages screen.
    if (path == null) {
      NotificationGate.setOnMessagesScreen(false);
      return;
    }
    // The match is a case-insensitive substring check, so "/SydaRo/me/messages/42" also counts as
    // Messages.
    NotificationGate.setOnMessagesScreen(path.toLowerCase().contains("/sydaro/me/messages"));
  }

  @JavascriptInterface
  public void syncPushToken() {
    activity.runOnUiThread(() -> {
      SessionCookieStore.save(activity);
      AlertPrefs.setAlertsEnabled(activity, true);
      // Unlike requestFcmServerRegister, which syncs at once, this sync runs after an 800 ms
      // delay.
      FcmRegistrar.syncDelayed(activity, 800);
    });
  }

  @JavascriptInterface
  public void showTestNotification() {
    // Sends a fixed thread id of 99999 and the messages URL straight to MessageNotificationCenter,
    // not through SydaRoNotifier.
    activity.runOnUiThread(() -> MessageNotificationCenter.onMessage(
        activity,
        99999,
        "SydaRo — teste",
        "Notificacao do sistema OK neste aparelho.",
        "/sydaro/me/messages",
        "https://www.feedsite.example/pwa-icon-192.png"));
  }

  @JavascriptInterface
  public String getPendingFcmToken() {
    try {
      // Returns an empty string when no token is stored or the read throws. clearPendingFcmToken
      // empties the same key.
      return activity.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
          .getString("fcm_pending_token", "");
    } catch (Exception e) {
      return "";
    }
  }

  @JavascriptInterface
  public void clearPendingFcmToken() {
    try {
      activity.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
          .edit().putString("fcm_pending_token", "").apply();
    } catch (Exception ignored) {
    }
  }

  @JavascriptInterface
  public void requestFcmServerRegister() {
    activity.runOnUiThread(() -> {
      SessionCookieStore.save(activity);
      AlertPrefs.setAlertsEnabled(activity, true);
      FcmRegistrar.sync(activity);
    });
  }

  @JavascriptInterface
  public void setMobilePushCredentials(int userId, String key) {
    // Calls with a user id of 0 or below, or a key under 24 characters, are ignored. The length is
    // checked before trimming. commit finishes the write before the 400 ms delayed sync is
    // scheduled.
    if (userId <= 0 || key == null || key.length() < 24) return;
    activity.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
        .edit()
        .putInt("mobile_push_user_id", userId)
        .putString("mobile_push_key", key.trim())
        .commit();
    FcmRegistrar.syncDelayed(activity, 400);
  }

  @JavascriptInterface
  public int getMobilePushUserId() {
    return activity.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE).getInt("mobile_push_user_id", 0);
  }

  @JavascriptInterface
  public String getMobilePushKey() {
    return activity.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE).getString("mobile_push_key", "");
  }

  @JavascriptInterface
  public void showPushDiagnosticDialog() {
    activity.runOnUiThread(activity::showPushDiagnosticDialog);
  }

  @JavascriptInterface
  public void saveMediaBegin(String id, String mime, String filename) {
    // On the bridge thread, like append and finish, so the session exists before the first chunk.
    MediaSaveHelper.begin(activity, id, filename, mime);
  }

  @JavascriptInterface
  public boolean saveMediaAppend(String id, String base64Chunk) {
    try {
      MediaSaveHelper.append(id, base64Chunk);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @JavascriptInterface
  public String saveMediaFinish(String id) {
    // Runs on the bridge thread and then starts an asynchronous cache trim. The toast is posted to
    // the UI thread only on success, and the JSON result is returned either way.
    MediaSaveHelper.SaveResult result = MediaSaveHelper.finish(activity, id);
    DmMediaCache.get(activity).trimIfNeededAsync();
    if (result.ok) {
      activity.runOnUiThread(() -> activity.showMediaSavedToast(result.folder, result.filename));
    }
    return result.toJson();
  }

  @JavascriptInterface
  public void setSpeakerphoneOn(boolean on) {
    activity.runOnUiThread(() -> activity.setSpeakerphoneOn(on));
  }

  @JavascriptInterface
  public String getDmCacheDiagnostics() {
    return DmMediaCache.get(activity).diagnosticsJson();
  }

  @JavascriptInterface
  public void clearDmChatCache() {
    activity.runOnUiThread(() -> DmMediaCache.get(activity).clearAllAsync());
  }

  @JavascriptInterface
  public boolean hasDeviceGalleryPermission() {
    return DeviceMediaGallery.get(activity).hasPermission(activity);
  }

  @JavascriptInterface
  public void requestDeviceGalleryPermission() {
    activity.runOnUiThread(() -> activity.requestDeviceGalleryPermission());
  }

  @JavascriptInterface
  public String listDeviceGalleryFolders() {
    try {
      // Without gallery permission this returns the same empty array as on any exception.
      if (!DeviceMediaGallery.get(activity).hasPermission(activity)) return "[]";
      return DeviceMediaGallery.get(activity).listFoldersJson();
    } catch (Exception e) {
      return "[]";
    }
  }

  @JavascriptInterface
  public String scanDeviceGallery(String filter, int offset, int limit) {
    try {
      // Without permission, or on an exception, the page gets an empty first page: no items,
      // hasMore false, nextOffset 0.
      if (!DeviceMediaGallery.get(activity).hasPermission(activity)) {
        return "{\"items\":[],\"hasMore\":false,\"nextOffset\":0}";
      }
      return DeviceMediaGallery.get(activity).scanMediaJson(filter, offset, limit);
    } catch (Exception e) {
      return "{\"items\":[],\"hasMore\":false,\"nextOffset\":0}";
    }
  }

  @JavascriptInterface
  public String prepareDeviceMediaPick(String contentUri) {
    try {
      String path = DeviceMediaGallery.get(activity).preparePickUrl(contentUri);
      // A non-empty relative path is prefixed with the site origin. A null or empty path yields an
      // empty string.
      return path != null && !path.isEmpty() ? "https://www.feedsite.example" + path : "";
    } catch (Exception e) {
      return "";
    }
  }

  @JavascriptInterface
  public void openCreateGalleryPicker() {
    activity.runOnUiThread(() -> activity.openCreateGalleryPicker());
  }

  @JavascriptInterface
  public boolean hasLocationPermission() {
    return activity.hasLocationPermission();
  }

  @JavascriptInterface
  public void requestLocationPermission() {
    activity.runOnUiThread(() -> activity.requestLocationPermission());
  }

  @JavascriptInterface
  public void openLocationSettings() {
    activity.runOnUiThread(() -> activity.openLocationSettings());
  }
}
