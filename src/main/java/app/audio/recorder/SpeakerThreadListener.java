package app.audio.recorder;

/**
 * Told by SpeakerThread once its playback thread has stopped.
 */
public interface SpeakerThreadListener {
    /**
     * Called after the thread has stopped, whether or not an error ended it.
     */
    void onSpeakerThreadStopped(boolean errorOccurred, String errorMessage);
}
