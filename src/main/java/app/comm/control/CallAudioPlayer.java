/*
 * Plays call tones through one lazily created ToneGenerator on the voice-call stream, and the
 * ringtone through one lazily fetched default Ringtone. The synchronized methods share these two
 * objects. Runtime errors while starting a tone or the ringtone are logged, not thrown.
 */
package app.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import app.log.Logger;

/**
 * Plays the call-progress tones (busy, end, error, ringback) and the ringtone of an incoming call.
 */
public class CallAudioPlayer {
    /**
     * Integer arithmetic gives 80 percent of the generator's maximum volume.
     */
    private static final int TONE_VOLUME = ToneGenerator.MAX_VOLUME * 80 / 100;

    private final Context context;
    private ToneGenerator toneGenerator;
    private Ringtone ringtone;

    public CallAudioPlayer(Context context) {
        this.context = context;
    }

    public void playBusyTone() {
        playTone(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    public void playEndTone() {
        playTone(ToneGenerator.TONE_PROP_PROMPT, 200);
    }

    public void playErrorTone() {
        playTone(ToneGenerator.TONE_SUP_ERROR, 1000);
    }

    /** Plays until stopRingback(). */
    public void startRingback() {
        // A negative duration makes startTone play until stopTone is called.
        playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    /**
     * This stops whatever tone the shared generator is playing, so a busy or error tone stops too.
     */
    public synchronized void stopRingback() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }

    public synchronized void startRingtone() {
        try {
            // The ringtone is looked up once and then reused. getRingtone may return null, hence
            // the check below.
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            // Skipping play while it is already playing keeps repeated calls from restarting the
            // ringtone.
            if (ringtone != null && !ringtone.isPlaying()) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            Logger.warn("CALL_TONES", "Unable to play the ringtone: " + e);
        }
    }

    public synchronized void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    private synchronized void playTone(int tone, int durationMs) {
        try {
            // The generator is created on the first tone and kept for every later tone.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
            }
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            Logger.warn("CALL_TONES", "Unable to play tone " + tone + ": " + e);
        }
    }
}
