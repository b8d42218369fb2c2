package app.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import app.log.Logger;

/**
 * Plays the key tone of a dialpad key. Digits 0-9 are the number keys, 10 is '*' and 11 is '#'.
 */
public class DtmfTonePlayer {
    /**
     * Each tone sounds for this long in milliseconds and then stops by itself, so no stop call is
     * needed.
     */
    private static final int TONE_LENGTH_MS = 150;
    /**
     * Indexed by the key number, so the order must stay 0-9, '*', '#'. A digit outside 0-11 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P
    };

    private ToneGenerator toneGenerator;

    public DtmfTonePlayer(Context context) {
        try {
            // Multiplying before dividing keeps the integer math from truncating to 0: with
            // MAX_VOLUME 100 this gives 100 * 80 / 100 = 80.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME * 80 / 100);
        } catch (RuntimeException e) {
            // No tone generator on this device: the keys stay silent.
            Logger.warn("DTMF", "Unable to create the tone generator: " + e);
        }
    }

    public void playTone(int digit) {
        // Null when the constructor could not create the generator; the key then plays nothing.
        if (toneGenerator == null) {
            return;
        }
        toneGenerator.startTone(TONES[digit], TONE_LENGTH_MS);
    }
}
