/*
 * Plays a looping ringtone and a repeating vibration for at most one call at a time, with all
 * state static and guarded by one lock. start replaces any other call's ring. stop ends the ring
 * only when the id matches the current call, and stopAll ends whatever is playing. Each of these
 * goes through stopLocked, which releases the player, cancels vibration and clears the current id.
 */
package net.sydaro.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Toque e vibracao de uma chamada por vez.
 */
final class CallRingPlayer {
    /**
     * Waveform in milliseconds: no delay, 800 on, 600 off; the repeat index 0 loops the whole
     * pattern.
     */
    private static final long[] VIBRATION = {0, 800, 600};
    private static final Object LOCK = new Object();

    private static MediaPlayer player;
    private static Vibrator vibrator;
    private static boolean ringing;
    private static int ringingCallId;

    private CallRingPlayer() {}

    /** Does nothing for the call already ringing; another call's ring is replaced. */
    static void start(Context context, int callId) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            // A repeated start for the ringing id returns early, so the sound does not restart
            // from the beginning.
            if (ringing && ringingCallId == callId) return;
            stopLocked();
            ringing = true;
            ringingCallId = callId;
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound when no ringtone is set; with neither,
            // the call only vibrates.
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (uri != null) {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                    mp.setDataSource(app, uri);
                    mp.setLooping(true);
                    mp.prepare();
                    mp.start();
                    player = mp;
                } catch (Exception e) {
                    mp.release();
                }
            }
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0));
                } else {
                    vibrator.vibrate(VIBRATION, 0);
                }
            }
        }
    }

    /** Only stops the ring of that call. */
    static void stop(Context context, int callId) {
        synchronized (LOCK) {
            if (ringing && ringingCallId == callId) stopLocked();
        }
    }

    static void stopAll(Context context) {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    private static void stopLocked() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        // Resetting ringing is what lets the next start proceed for any id, including the one just
        // stopped.
        ringing = false;
        ringingCallId = 0;
    }
}
