/*
 * Shows one message banner in its own activity, over the lock screen, using the title, body, url,
 * icon and notification_id extras of the launching intent. The close glyph, a banner tap, the
 * banner's auto-hide, the 8-second timer and a FINISH_HEADS_UP intent all lead to
 * dismissAndFinish, which cancels the matching notification and finishes. A tap also opens
 * MainActivity on the banner's url.
 */
package net.sydaro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

/** Heads-up / locked-screen message popup. */
public class HeadsUpActivity extends AppCompatActivity {
    private int notificationId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finish request that creates a fresh instance closes it before any banner is built.
        if (getIntent() != null && "net.sydaro.app.FINISH_HEADS_UP".equals(getIntent().getAction())) {
            finish();
            return;
        }
        // The API 27 calls and the window flags below are both applied, so devices on either side
        // of that level wake and show over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Heads-up activity should never show the app's ActionBar/Title bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);

        FrameLayout root = new FrameLayout(this);
        setContentView(root);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String url = intent.getStringExtra("url");
        String iconUrl = intent.getStringExtra("icon");
        // -1 means there is no notification to cancel.
        notificationId = intent.getIntExtra("notification_id", -1);

        HeadsUpBannerView banner = new HeadsUpBannerView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.TOP
        );
        root.addView(banner, lp);

        banner.setOnCloseListener(this::dismissAndFinish);
        // Relative paths get the site origin prepended and anything starting with "http" is used
        // as is. The banner calls this before its own dismiss, whose close listener runs
        // dismissAndFinish again.
        banner.setOnOpenListener(targetUrl -> {
            dismissAndFinish();
            Intent open = new Intent(this, MainActivity.class);
            String fullUrl = targetUrl != null && targetUrl.startsWith("http")
                ? targetUrl
                : "https://www.alerts-host.example" + (targetUrl != null ? targetUrl : "/");
            open.setData(Uri.parse(fullUrl));
            // SINGLE_TOP sends the url to an existing top MainActivity through onNewIntent instead
            // of stacking a new one.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(open);
        });

        banner.show(title, body, url, iconUrl);
        // The banner's 5.5-second auto-hide reaches dismissAndFinish through the close listener
        // before this 8-second timer fires.
        new Handler(Looper.getMainLooper()).postDelayed(this::dismissAndFinish, 8000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A finish request delivered to the running instance closes it.
        if (intent != null && "net.sydaro.app.FINISH_HEADS_UP".equals(intent.getAction())) {
            dismissAndFinish();
        }
    }

    private void dismissAndFinish() {
        // Only a non-negative id from the launching intent is cancelled.
        if (notificationId >= 0) {
            try {
                NotificationManagerCompat.from(this).cancel(notificationId);
            } catch (Exception ignored) {
            }
        }
        finish();
    }
}
