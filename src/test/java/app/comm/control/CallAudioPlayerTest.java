package app.comm.control;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import GarleLin.CGarleLin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** A call ended by the engine plays the busy tone for a busy party and the end tone otherwise. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioPlayerTest {

    @Test
    public void theEndCausePicksTheTone() {
        // End cause 2 must play the busy tone and cause 1 the prompt tone. Tones are recorded in
        // the order they are played.
        CGarleLin.getInstance().CallcontrolEnd(7, 2);
        CGarleLin.getInstance().CallcontrolEnd(8, 1);

        assertEquals(ToneGenerator.TONE_SUP_BUSY, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().get(1).type());
    }
}
