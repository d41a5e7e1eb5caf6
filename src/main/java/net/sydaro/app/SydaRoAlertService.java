/*
 * Runs as a foreground service that polls for flash alerts from a main-looper Handler. Each tick
 * hands one poll to a background thread through FlashDelivery.runPoll and then reschedules itself:
 * every 9 s while NotificationGate reports the app in the foreground, and every 3 s otherwise.
 * Create and every start command rearm ServiceWatchdog and FlashPollScheduler. The user agent
 * arrives as an intent extra and is carried into each poll and into self-restarts, which happen
 * only while the alerts preference is on.
 */
package net.sydaro.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SydaRoAlertService extends Service {
  public static final String ACTION_ALERT = "net.sydaro.app.ALERT";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_BODY = "body";
  public static final String EXTRA_URL = "url";
  public static final String EXTRA_ICON = "icon";

  private static final String FLASH_API = "https://www.feedsite.example/api/sydaro/me/push/flash";
  private static final long POLL_MS = 3000L;
  private static final long DEDUPE_MS = 45_000L;

  /**
   * Poll ticks and posted notification work run on the UI thread, which is why pollOnce moves the
   * network work onto its own thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * This is the server timestamp of the last handled flash. It is restored at create and persisted
   * as a string under flash_ts.
   */
  private volatile double lastFlashTs = 0;
  private volatile String userAgent = "SydaRoAndroid/1.4.18";
  private final Map<String, Long> recentDeliveries = new HashMap<>();
  /**
   * This flag is true while a poll thread runs, so overlapping ticks skip instead of stacking
   * requests.
   */
  private volatile boolean polling = false;

  private final Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      pollOnce();
      // The delay counts from when pollOnce returns, not from when its thread ends. In the
      // background a tick fires every 3000 ms, so a 5 s poll makes the next tick find polling
      // still true and do nothing.
      handler.postDelayed(this, NotificationGate.isAppInForeground() ? 9000L : POLL_MS);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    lastFlashTs = readLastFlashTs();
    // A service started with startForegroundService must call startForeground promptly, so it
    // happens here, before the poll loop begins.
    startForeground(9001, buildForegroundNotification());
    handler.post(pollRunnable);
    ServiceWatchdog.schedule(this);
    FlashPollScheduler.schedule(this);
  }

  /**
   * The service starts only if alerts are enabled and a non-empty session cookie is stored. On O
   * and later it uses startForegroundService, which obliges onCreate to enter the foreground.
   * Exceptions from the start call are swallowed, so callers get no signal.
   */
  public static void ensureRunning(Context context) {
    if (context == null) return;
    Context app = context.getApplicationContext();
    if (!AlertPrefs.isAlertsEnabled(app)) return;
    String cookie = SessionCookieStore.get(app);
    if (cookie == null || cookie.isEmpty()) return;
    try {
      Intent intent = new Intent(app, SydaRoAlertService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        app.startForegroundService(intent);
      } else {
        app.startService(intent);
      }
    } catch (Exception ignored) {}
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only an intent carrying user_agent updates the agent and turns alerts on. A null intent from
    // a sticky restart keeps the current agent.
    if (intent != null && intent.hasExtra("user_agent")) {
      userAgent = intent.getStringExtra("user_agent");
      AlertPrefs.setAlertsEnabled(this, true);
    }
    // Every start refreshes the stored cookie and rearms both schedulers. START_STICKY asks the
    // system to recreate the service after it is killed.
    SessionCookieStore.save(this);
    ServiceWatchdog.schedule(this);
    FlashPollScheduler.schedule(this);
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // The service restarts itself only while alerts are on, so alerts turned off stay off.
    if (AlertPrefs.isAlertsEnabled(this)) {
      Intent restart = new Intent(getApplicationContext(), SydaRoAlertService.class);
      restart.putExtra("user_agent", userAgent);
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(restart);
        } else {
          startService(restart);
        }
      } catch (Exception ignored) {}
    }
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // The poll loop stops before the restart below. The restarted instance begins its own loop in
    // onCreate.
    handler.removeCallbacks(pollRunnable);
    try {
      if (AlertPrefs.isAlertsEnabled(this)) {
        Intent restart = new Intent(getApplicationContext(), SydaRoAlertService.class);
        restart.putExtra("user_agent", userAgent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(restart);
        } else {
          startService(restart);
        }
      }
    } catch (Exception ignored) {}
    super.onDestroy();
  }

  private double readLastFlashTs() {
    try {
      SharedPreferences prefs = getSharedPreferences("sydaro_app", MODE_PRIVATE);
      // A missing value, an unparsable value or any failure reading the preference yields 0.
      return Double.parseDouble(prefs.getString("flash_ts", "0"));
    } catch (Exception e) {
      return 0;
    }
  }

  private void writeLastFlashTs(double ts) {
    lastFlashTs = ts;
    SharedPreferences prefs = getSharedPreferences("sydaro_app", MODE_PRIVATE);
    // Memory and preferences change together. apply writes to disk in the background.
    prefs.edit().putString("flash_ts", String.valueOf(ts)).apply();
  }

  /**
   * The flag is set on the handler thread and cleared in finally on the worker, so even a throwing
   * poll lets a later tick run. The agent is captured first, so a change made by onStartCommand
   * during the poll doesn't affect it.
   */
  private void pollOnce() {
    if (polling) return;
    polling = true;
    String ua = userAgent;
    new Thread(() -> {
      try {
        getSharedPreferences("sydaro_app", MODE_PRIVATE)
            .edit().putString("poll_user_agent", ua).apply();
        FlashDelivery.runPoll(this, ua);
      } finally {
        polling = false;
      }
    }).start();
  }

  /**
   * Sets 10 s connect and read timeouts, the session cookie and the client headers. Nothing is
   * sent until the caller reads from the connection.
   */
  private HttpURLConnection open(String url, String cookie, String userAgent) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);
    conn.setRequestProperty("Cookie", cookie);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("User-Agent", userAgent);
    conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
    return conn;
  }

  private String read(HttpURLConnection conn) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    StringBuilder builder = new StringBuilder();
    String line;
    // readLine strips line breaks, so the body comes back as one joined string.
    while ((line = reader.readLine()) != null) {
      builder.append(line);
    }
    reader.close();
    return builder.toString();
  }

  private boolean shouldDeliver(String flashId) {
    if (flashId == null || flashId.isEmpty()) {
      // An empty or null id gets a key built from the current time, so it is never treated as a
      // repeat.
      flashId = "g:" + System.currentTimeMillis();
    }
    long now = System.currentTimeMillis();
    Long lastDelivery = recentDeliveries.get(flashId);
    // A repeat of the same id within 45 s is dropped. For example, delivered at 10000 ms and seen
    // again at 40000 ms gives 30000 < 45000, so false. Seen at 60000 ms it passes and the stored
    // time is refreshed.
    if (lastDelivery != null && now - lastDelivery < DEDUPE_MS) {
      return false;
    }
    recentDeliveries.put(flashId, now);
    // Pruning starts only past 60 entries and iterates over a copy, so removal doesn't disturb the
    // loop. For example, at now=200000 an entry from 50000 (150 s old) is removed, while one from
    // 150000 stays.
    if (recentDeliveries.size() > 60) {
      Map<String, Long> copy = new HashMap<>(recentDeliveries);
      for (String key : copy.keySet()) {
        if (now - recentDeliveries.get(key) > 120_000L) {
          recentDeliveries.remove(key);
        }
      }
    }
    return true;
  }

  private void deliver(String title, String body, String url, String icon, long threadId) {
    // The gate is checked before posting and again on the main thread, because the app's state can
    // change between the two.
    if (!NotificationGate.shouldShowIncomingNotification()) return;
    handler.post(() -> {
      if (!NotificationGate.shouldShowIncomingNotification()) return;
      FloatingBannerManager.hideImmediate(getApplicationContext());
      SydaRoNotifier.show(this, threadId, title, body, url, icon);
    });
  }

  /**
   * Builds the low-priority, silent, ongoing notification that foreground mode shows. Tapping it
   * opens MainActivity.
   */
  private Notification buildForegroundNotification() {
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, SydaRoNotifier.CHANNEL_SERVICE)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("SydaRo")
        .setContentText("Alertas de mensagem ativos")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentIntent(pending)
        .setOngoing(true)
        .setSilent(true)
        .build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
