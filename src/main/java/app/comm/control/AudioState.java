package app.comm.control;

/**
 * Speaker and microphone state of the current call. MediaAudioHandler keeps it and applies it again
 * after an audio restart; the call screen reads it to draw its buttons.
 */
public class AudioState {
    /**
     * Both flags start false, so a new state means speaker off and microphone live.
     */
    public boolean speakerOn;
    public boolean microphoneMuted;
}
