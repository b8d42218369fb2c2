/*
 * Drives the engine's start and stop audio calls through CGarleLin and watches their effect
 * through a shadow of Media. That shadow counts the microphone samples, player frames and stop
 * reports the audio threads hand it. A second shadow makes AudioTrack's 16-bit write report every
 * sample as written, so the playback thread keeps fetching frames. Media is a singleton, so its
 * static instance is cleared before and after each test; a fresh one is then built while this
 * test's shadow is active. The counters are atomic or volatile because the audio threads update
 * them while the test thread polls them.
 */
package app.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;

import GarleLin.CGarleLin;
import GarleLin.Media.Media;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The engine's start-audio callback records and plays through Media; its stop callback stops both and reports back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaAudioHandlerTest.EngineMedia.class, MediaAudioHandlerTest.PlayingAudioTrack.class})
public class MediaAudioHandlerTest {

    /** The engine side of Media: counts what the audio threads hand it. */
    @Implements(Media.class)
    public static class EngineMedia {
        /**
         * Summed over every microphoneData call, so it counts samples, not calls.
         */
        static final AtomicInteger microphoneSamples = new AtomicInteger();
        static final AtomicInteger playerFrames = new AtomicInteger();
        static final AtomicInteger stopReports = new AtomicInteger();
        static volatile boolean stopError;

        @Implementation
        protected int microphoneData(short[] samples, int count) {
            microphoneSamples.addAndGet(count);
            return 0;
        }

        @Implementation
        protected void getSamplesForPlayer(int samplesPerFrame, short[] samples) {
            playerFrames.incrementAndGet();
        }

        @Implementation
        protected void javaAudioStopped(boolean errorOccurred, String errorMessage) {
            // Only the flag of the latest report is kept; the test reads it after checking that
            // exactly one report came.
            stopError = errorOccurred;
            stopReports.incrementAndGet();
        }
    }

    /** Robolectric's AudioTrack accepts 16-bit writes as a device does. */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Returning size says the whole buffer was written, so the writing thread moves on to
            // the next frame instead of seeing a short write.
            return size;
        }
    }

    /** Media is a singleton: it is made afresh so that it takes this test's shadow, and dropped after. */
    @Before
    @After
    public void newMedia() {
        ReflectionHelpers.setStaticField(Media.class, "instance", null);
    }

    // Polls every 10 ms for up to 500 tries, about five seconds, then asserts the condition so
    // that a timeout fails the test instead of returning quietly.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theEngineStartsAndStopsTheMicrophoneAndSpeaker() throws InterruptedException {
        // Granted before the engine is asked to start, since the start call opens the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        CGarleLin.getInstance().MediaStartMicrophoneAndSpeaker(16000, 16000, false);
        // Waits for at least 960 samples (three blocks of 320) and more than eight player frames,
        // so both threads are shown running before the stop.
        waitFor(() -> EngineMedia.microphoneSamples.get() >= 3 * 320 && EngineMedia.playerFrames.get() > 8);
        assertEquals(0, EngineMedia.stopReports.get());

        CGarleLin.getInstance().MediaStopMicrophoneAndSpeaker();
        waitFor(() -> EngineMedia.stopReports.get() > 0);
        // Snapshot taken once the stop is reported; 200 ms later the count must be unchanged,
        // which shows that recording ended and that no second stop report came.
        int recorded = EngineMedia.microphoneSamples.get();
        Thread.sleep(200);
        assertEquals("both threads stopped, reported once", 1, EngineMedia.stopReports.get());
        assertFalse(EngineMedia.stopError);
        assertEquals("no more samples after the stop", recorded, EngineMedia.microphoneSamples.get());
    }
}
