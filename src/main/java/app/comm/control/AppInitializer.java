package app.comm.control;

import shared.MobileVoip.MobileApplication;

/**
 * The call-progress tone player MobileApplication builds and hands to AppCommunicationControl as
 * its CallAudioPlayer.
 */
public class AppInitializer extends CallAudioPlayer {

    /**
     * All behaviour comes from CallAudioPlayer; this constructor only passes the application on.
     */
    public AppInitializer(MobileApplication application) {
        super(application);
    }
}
