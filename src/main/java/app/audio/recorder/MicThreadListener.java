package app.audio.recorder;

/**
 * Told by MicrophoneRecorder once its recording thread has stopped.
 */
public interface MicThreadListener {
    /**
     * Called after the thread has stopped, whether or not an error ended it.
     */
    void onMicThreadStopped(boolean errorOccurred, String errorMessage);
}
