/*
 * Receives the media engine's IMedia callbacks and turns them into Android actions: starting and
 * stopping the audio thread, applying speaker and mute choices, setting the echo canceller, and
 * broadcasting routing and quality intents. The user's speaker and mute choices live in
 * audioState. setSpeakerOn and setMuted write them there and to the audio layer, and the callbacks
 * apply them again when the audio path changes. The started flag links the callbacks:
 * IMediaAudioMethodSwitched sets it, IMediaStopMicrophoneAndSpeaker clears it, and only while it
 * is set does starting the microphone and speaker re-send the routing request and reapply the
 * stored choices.
 */
package app.comm.control;

import GarleLin.CLock;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.audio.mode.AudioSettings;
import app.audio.mode.AudioThreadController;
import app.log.DebugLog;
import app.log.Logger;

import solredor.VoipGain.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class MediaAudioHandler implements IMedia {
    private Context context;
    private ConnectionsCallback connectionInfo;

    private AudioState audioState;
    private boolean started;

    /**
     * The context argument is stored here and used by callbacks that broadcast or read resources;
     * setContext can replace it later.
     */
    public MediaAudioHandler(Context context) {
        this.context = context;
        // Building the measurement list reads configStorage from MobileApplication.instance, so
        // that instance must exist before this constructor runs.
        new RecentMeasurements();
        this.audioState = new AudioState();
        started = false;
    }

    @Override
    public void IMediaAudioMethodSwitched(int iMethod) {
        DebugLog.enter();
        try {
            DebugLog.trace(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

            started = true;
            setSpeakerOn(audioState.speakerOn);
            setMuted(audioState.microphoneMuted);

            // Method 1 sets echo canceller mode 0; every other method, such as 0 or 2, sets mode
            // 1.
            if (iMethod != 1) {
                AudioSettings.getInstance().setEchoCancellerMode(1);
            } else {
                AudioSettings.getInstance().setEchoCancellerMode(0);
            }

            Intent i = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(i);
        } finally {
            DebugLog.exit();
        }
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRate, int iSpeakerSampleRate, boolean bInCallingMode) {
        DebugLog.trace(this, "IMediaStartMicrophoneAndSpeaker api: " + Build.VERSION.SDK_INT + ", max api: 23");

        // From API level M on, the audio thread is not started while RECORD_AUDIO is denied. With
        // a null context the permission check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                Logger.warn("PERMISSION", "[" + MediaAudioHandler.class.getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission");
                return;
            }
        }

        AudioThreadController.getInstance().start(
                iMicrophoneSampleRate,
                iSpeakerSampleRate,
                context
        );

        // Before any method switch, started is false and the stored choices wait for
        // IMediaAudioMethodSwitched to apply them.
        if (started) {
            Intent i = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(i);

            setSpeakerOn(audioState.speakerOn);
            setMuted(audioState.microphoneMuted);
        }
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        DebugLog.trace(this, "IMediaStopMicrophoneAndSpeaker");
        AudioThreadController.getInstance().stop();
        // After this, the next start skips the reapply until another method switch sets started
        // again.
        started = false;
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality) {
        DebugLog.trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

        String networkQualityStr = "";
        String callQualityStr = "";

        // 0 is the lowest entry, 10 the highest; anything else is reported as unknown
        switch (iQuality) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                networkQualityStr = context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);
                // Only the 0 to 4 band reads connectionInfo, so setConnectionInfo must have been
                // called before such a value arrives. For example, quality 3 on a cellular
                // connection gives the poor network text and the prompt to switch to Wi-Fi. On any
                // other connection type it gives the poor call quality text.
                switch (connectionInfo.getInternetConnectionType()) {
                    case connectionTypeCellular:
                        callQualityStr = context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;
                    default:
                        callQualityStr = context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                }
                break;
            case 5:
            case 6:
                networkQualityStr = context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                callQualityStr = context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;
            case 7:
            case 8:
            case 9:
                networkQualityStr = context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                callQualityStr = context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;
            case 10:
                networkQualityStr = context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                callQualityStr = context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;
            default:
                networkQualityStr = context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                callQualityStr = "";
        }

        Intent i = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        i.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", networkQualityStr);
        i.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", callQualityStr);
        // The raw number is sent along with both texts. For an out-of-range value such as 12, the
        // call quality text is empty.
        i.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);

        context.sendBroadcast(i);
    }

    public AudioState getAudioState() {
        return audioState;
    }

    public void setConnectionInfo(ConnectionsCallback connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void toggleMute() {
        // The flip runs under the shared CLock, the same lock that call cleanup in
        // CallSessionManager holds.
        CLock.getInstance().myLock();
        setMuted(!audioState.microphoneMuted);
        CLock.getInstance().myUnlock();
    }

    public void toggleSpeaker() {
        setSpeakerOn(!audioState.speakerOn);
    }

    public void setMuted(boolean muted) {
        // The choice is stored first, so a later method switch or start can apply it again.
        audioState.microphoneMuted = muted;
        Media.getInstance().MuteMicrophone(muted);
    }

    public void setSpeakerOn(boolean speakerOn) {
        audioState.speakerOn = speakerOn;
        AudioSettings.getInstance().applySpeakerPhone(speakerOn);
    }

    public void release() {
    }

    // ----------------------------------------------------------------------
    // Simple list of recent mic measurements

    private class RecentMeasurements extends ArrayList<String> {
        public RecentMeasurements() {
            final MobileApplication app = MobileApplication.instance;
            add(app.configStorage.getConfigString("LastMicrophoneMeasurementResult", ""));
        }

        /*
        * Creates a FIFO queue of 10 values for the current session.
        *
        * @see java.util.ArrayList#add(java.lang.Object)
        */
        @Override
        public boolean add(String measurement) {
            // Holds at most 10 entries. With 10 stored, adding an 11th removes index 0, the
            // oldest, and then appends the new one. The constructor's seed value also goes through
            // this override.
            if (size() < 10)
                return super.add(measurement);
            remove(0);
            return super.add(measurement);
        }
    }
}
