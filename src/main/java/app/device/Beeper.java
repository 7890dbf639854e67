/*
 * Plays a short beep from a raw resource and can also vibrate. The constructor points the
 * activity's volume keys at the music stream and keeps only the application context.
 * beepAndVibrate checks the two flags and, for sound, calls playBeep, which builds a fresh
 * MediaPlayer on each call that stops and releases itself when playback ends or fails.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public final class Beeper {

    private static final String TAG = "b";

    private final Context appContext;
    private boolean soundEnabled = true;
    private boolean vibrateEnabled = false;

    /**
     * Volume keys now adjust STREAM_MUSIC, the same stream playBeep sets on each player, so the
     * user can change the beep's loudness.
     */
    public Beeper(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        appContext = activity.getApplicationContext();
    }

    /**
     * Returns the already started player, or null if setting the data source or preparing throws
     * IOException; the listeners below own it afterwards and stop and release it at completion or
     * on error.
     */
    public MediaPlayer playBeep() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // invoked as well.
                Log.w(TAG, "Failed to beep " + what + ", " + extra);
                mp.stop();
                mp.release();
                return true;
            }
        });
        try {
            AssetFileDescriptor file = appContext.getResources().openRawResourceFd(BeepRawResIds.BEEP_SOUND);
            // The descriptor is closed as soon as the player has taken its data source, whether or
            // not setDataSource succeeds.
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            // Both channels play at one tenth of full volume.
            mediaPlayer.setVolume(0.1F, 0.1F);
            mediaPlayer.prepare();
            mediaPlayer.start();
            return mediaPlayer;
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * synchronized keeps concurrent calls from interleaving their flag reads with the beep and the
     * vibration.
     */
    @SuppressLint("MissingPermission")
    public synchronized void beepAndVibrate() {
        if (soundEnabled) {
            playBeep();
        }
        if (vibrateEnabled) {
            // Vibrates for 200 ms when the vibrator service exists; if getSystemService returns
            // null nothing happens.
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }
}
