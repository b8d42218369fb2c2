package app.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.ToneGenerator;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** A dialpad key plays its DTMF tone, unless the system's dial pad tones are off. */
@RunWith(RobolectricTestRunner.class)
public class DtmfTonePlayerTest {

    @Test
    public void aDialpadKeyPlaysItsTone() {
        DtmfTonePlayer player = new DtmfTonePlayer(RuntimeEnvironment.getApplication());
        player.playTone(5);
        player.playTone(11);

        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("11 is the '#' key", ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(1).type());
    }

    @Test
    public void keyTonesFollowTheSystemSetting() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);

        new DtmfTonePlayer(context).playTone(1);

        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
