/*
 * Plays keys 5 and 11 through DtmfTonePlayer on the test application. It then checks, in play
 * order, which ToneGenerator tones the shadow recorded: key 5 gives the digit-5 DTMF tone and key
 * 11 gives TONE_DTMF_P.
 */
package app.comm.control;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** A dialpad key plays its DTMF tone. */
@RunWith(RobolectricTestRunner.class)
public class DtmfTonePlayerTest {

    @Test
    public void aDialpadKeyPlaysItsTone() {
        DtmfTonePlayer player = new DtmfTonePlayer(RuntimeEnvironment.getApplication());
        player.playTone(5);
        player.playTone(11);

        // getPlayedTones is read by index, so tones must be recorded in the same order as the
        // playTone calls.
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("11 is the '#' key", ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(1).type());
    }
}
