/*
 * Exposes the engine's native audio functions through one lazily created instance. Every public
 * method brackets its private native counterpart with CLock.myLock and myUnlock, so audio threads
 * and other engine callers take the same lock before entering native code. Samples move both ways
 * through caller-owned short arrays. MicrophoneData passes recorded samples in,
 * GetSamplesForPlayer has the engine write playback samples into the given array, and
 * GetEchoCancellerTraceFrame fills a left and a right array for each traced frame. TCodec is an
 * immutable description of one codec, as returned by GetSupportedCodecs.
 */
package GarleLin.Media;

import GarleLin.CLock;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Java-side entry for the media engine: microphone samples go in, speaker samples come out, and
 * the gain, volume, mute and echo-canceller trace are set here. Each wrapper holds CLock.
 */
public class Media {
    /**
     * Set by the first getInstance call and never reset in this class.
     */
    private static Media instance = null;
    /**
     * Implemented in native code; being private, they are reached only through the locking
     * wrappers below.
     */
    private native TCodec[] getSupportedCodecs();
    private native int microphoneData(short[] samples, int count);
    private native void getSamplesForPlayer(int samplesPerFrame, short[] samples);
    private native void speakerBufferPlayedEmptyDetected();
    private native void javaAudioStopped(boolean errorOccurred, String errorMessage);
    private native void setMicrophoneGainPercentage(int percentage);
    private native void setSpeakerVolumePercentage(int percentage);
    private native void muteMicrophone(boolean mute);
    private native int getEchoCancellerSamplesPerFrame();
    private native boolean getEchoCancellerTraceFrame(short[] left, short[] right);
    private native void setEchoCancellerTraceMaxBufferSize(int size);

    public static Media getInstance() {
        if (instance==null)  {
            instance = new Media();
        }
        return instance;
    }

    private Media() {
    }

    /**
     * The codecs the engine can use; empty when it reports none.
     */
    public ArrayList<TCodec> GetSupportedCodecs() {
        // The lock is taken before the try, so the finally unlocks only a lock this call holds,
        // whether the native call returns or throws.
        CLock.getInstance().myLock();
        try {
            TCodec[] codecs = getSupportedCodecs();
            // A null array from the engine becomes an empty list. Otherwise the elements are
            // copied into a new ArrayList, so callers may add or remove entries without touching
            // the engine's array.
            return codecs == null ? new ArrayList<TCodec>() : new ArrayList<>(Arrays.asList(codecs));
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Hands count recorded samples to the engine. Returns 0 or an ErrorCode number.
     */
    public int MicrophoneData(short[] samples, int count) {
        CLock.getInstance().myLock();
        try {
            return microphoneData(samples, count);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Fills samples with the next samplesPerFrame samples to play.
     */
    public void GetSamplesForPlayer(int samplesPerFrame, short[] samples) {
        CLock.getInstance().myLock();
        // The engine writes into the caller's array in place; nothing is returned.
        getSamplesForPlayer(samplesPerFrame, samples);
        CLock.getInstance().myUnlock();
    }

    public void SpeakerBufferPlayedEmptyDetected() {
        CLock.getInstance().myLock();
        speakerBufferPlayedEmptyDetected();
        CLock.getInstance().myUnlock();
    }

    public void JavaAudioStopped(boolean errorOccurred, String errorMessage) {
        CLock.getInstance().myLock();
        javaAudioStopped(errorOccurred, errorMessage);
        CLock.getInstance().myUnlock();
    }

    /**
     * The percentage is forwarded as given; no range is enforced on the Java side.
     */
    public void SetMicrophoneGainPercentage(int percentage) {
        CLock.getInstance().myLock();
        setMicrophoneGainPercentage(percentage);
        CLock.getInstance().myUnlock();
    }

    public void SetSpeakerVolumePercentage(int percentage) {
        CLock.getInstance().myLock();
        setSpeakerVolumePercentage(percentage);
        CLock.getInstance().myUnlock();
    }

    public void MuteMicrophone(boolean mute) {
        CLock.getInstance().myLock();
        muteMicrophone(mute);
        CLock.getInstance().myUnlock();
    }

    public int GetEchoCancellerSamplesPerFrame() {
        CLock.getInstance().myLock();
        try {
            return getEchoCancellerSamplesPerFrame();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Copies the next traced frame into left and right; false when no frame is left.
     */
    public boolean GetEchoCancellerTraceFrame(short[] left, short[] right) {
        CLock.getInstance().myLock();
        try {
            return getEchoCancellerTraceFrame(left, right);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The size is forwarded unchecked; its effect is decided by the engine.
     */
    public void SetEchoCancellerTraceMaxBufferSize(int size) {
        CLock.getInstance().myLock();
        setEchoCancellerTraceMaxBufferSize(size);
        CLock.getInstance().myUnlock();
    }

    /**
     * A codec with the data rate, frame time and sample rate it runs at.
     */
    public static class TCodec {
        /**
         * Every field is final and set only by the constructor, so a TCodec never changes after
         * creation.
         */
        private final int codec;
        private final int dataRate;
        private final int frameTime;
        private final int sampleRate;
        private final String description;

        public TCodec(int codec, int dataRate, int frameTime, int sampleRate, String description) {
            this.codec = codec;
            this.dataRate = dataRate;
            this.frameTime = frameTime;
            this.sampleRate = sampleRate;
            this.description = description;
        }

        public int getCodec() {
            return codec;
        }

        public int getDataRate() {
            return dataRate;
        }

        public int getFrameTime() {
            return frameTime;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public String getDescription() {
            return description;
        }
    }
}
