package GarleLin.Media;

/**
 * Audio requests of the media engine. CGarleLin calls these without CLock.
 */
public interface IMedia {
    /**
     * Input and output rates are passed separately, so recording and playout may run at different
     * rates.
     */
    void IMediaStartMicrophoneAndSpeaker(int iInputSamplingRate, int iOutputSamplingRate, boolean bUseSpeaker);
    void IMediaStopMicrophoneAndSpeaker();
    void IMediaAudioMethodSwitched(int iAudioMethod);
    void IMediaStreamPlayoutQuality(int iQuality);
}
