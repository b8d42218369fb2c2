/*
 * Wraps the platform AudioManager in a lazily created singleton that runs call audio. It probes
 * which sample rates the microphone and speaker accept, requests and releases audio focus, and
 * switches the audio mode for a call and back. It also stores gain, volume and boost settings
 * through configStorage and passes gain and volume on to Media. init must run first because it
 * supplies the AudioManager; until then the mode, focus, mute and speaker calls leave the device
 * untouched. Many public methods hold the shared CLock for their whole body, and the focus
 * listener calls releaseAudioFocus when focus is lost.
 */
package app.audio.mode;

import GarleLin.CLock;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.Media.Media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

public class AudioController
{
    /**
     * Selects which side isSampleRateSupported probes: MICROPHONE builds a temporary AudioRecord
     * and SPEAKER builds a temporary AudioTrack.
     */
    public enum AudioDevice
    {
        MICROPHONE,
        SPEAKER
    };

    private static AudioController instance = null;
    /**
     * Creates the controller on the first call and returns that same instance afterwards, so the
     * state set by init is shared by every caller.
     */
    public static AudioController getInstance()
    {
        if (instance == null)
        {
            instance = new AudioController();
        }
        return instance;
    }

    private AudioController()
    {

        Logger.info("AUDIO_CTRL", "AudioController -> mAfChangeListener: " + mAfChangeListener + " created.");
    }

    /**
     * Set by init and used only as the tag passed to DebugLog.log.
     */
    private Context context     = null;
    /**
     * Null until init runs. Each method that touches the device checks it first, so such calls
     * made before init are skipped without error.
     */
    private AudioManager audioManager   = null;
    /**
     * Mode saved by setCallAudioMode so that resetAudioMode can restore it; it is -1, which is
     * AudioManager.MODE_CURRENT, until then.
     */
    private int previousMode    = -1;
    /**
     * Stream chosen by setAudioStreamType and 0 until then; volumeChanged scales against this
     * stream's maximum.
     */
    private int streamType              = 0;


    /**
     * The same listener object is used by both focus-request paths and by abandonAudioFocus,
     * because the platform matches the focus it abandons by listener.
     */
    private OnAudioFocusChangeListener mAfChangeListener = new OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            Logger.info("AUDIO_CTRL", "onAudioFocusChange -> AUDIOFOCUS CHANGED");

            // Permanent and transient loss both give up focus and restore normal routing through
            // releaseAudioFocus, which takes CLock. Ducking and regaining focus are only logged,
            // so regaining focus does not re-route audio.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                Logger.info("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS");
                releaseAudioFocus();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                Logger.info("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                releaseAudioFocus();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
                Logger.info("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                Logger.info("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_GAIN");
            }

            Logger.info("AUDIO_CTRL", "onAudioFocusChange -> focusChange: " + focusChange );
        }
    };


    /**
     * VCCB is chosen when the echo-canceller mode is 0, or when the platform is older than
     * Honeycomb and the mode is anything but -1, and in either case only if the device reports VFP
     * support. For example, mode 2 on API 10 passes the first test, while mode 2 on API 11 or
     * later gives false.
     */
    public boolean shouldUseVccbEchoCanceller()
    {				// true means use the VCCB echo canceller
        CLock.getInstance().myLock();

        DebugLog.lockAcquired();
        try
        {
            if (( AudioSettings.getInstance().getEchoCancellerMode() == 0 ) ||
                    ( (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB )  &&  ( AudioSettings.getInstance().getEchoCancellerMode() != -1) ) )

            {
                if (CDeviceInfo.getInstance().HasVfpSupport())
                {
                    DebugLog.log(this, "Using VCCB Echo canceller");
                    Logger.info("AUDIO_CTRL", "Using VCCB Echo Canceller");
                    return true;
                }
            }
            DebugLog.log(this, "NOT using VCCB Echo canceller");
            Logger.info("AUDIO_CTRL", "NOT using VCCB Echo Canceller");
            return false;
        }
        finally
        {
            // Runs after either return, so the lock is released on both paths.
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the context and fetches the AudioManager. A stored gain of -99, the fallback when no
     * value is saved, marks a first run, and only then are gain, volume and both boost flags
     * seeded from AudioSettings. Because setMicrophoneGain writes the gain key, later runs skip
     * the seeding.
     */
    public void init(Context context)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            this.context = context;

            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            int gain = MobileApplication.instance.configStorage.getUserOverrideInt("MicrophoneGainPercentage", -99);
            if (gain == -99)  // no audio settings set yet, init...
            {
                int speakerVolume	= AudioSettings.getInstance().getSpeakerVolume(true);
                this.setMicrophoneGain(AudioSettings.getInstance().getMicrophoneGain(true));
                this.setSpeakerVolume(speakerVolume);
                this.setBoostSpeakerVolume(AudioSettings.getInstance().isBoostSpeakerVolume(true));
                this.setBoostMicrophoneVolume(AudioSettings.getInstance().isBoostMicrophoneVolume(true));
            }
        }
        catch(Throwable e)
        {
            // Any failure, including one thrown by a setter, is logged and swallowed, so init
            // never throws; audioManager may already have been assigned by then.
            Logger.error("AUDIO_CTRL", "Init Failed, unable to set stream volume");
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Undoes a call's routing: abandons focus for the shared listener, turns Bluetooth SCO and the
     * speakerphone off, and returns to MODE_NORMAL. It does nothing before init.
     */
    public void releaseAudioFocus()
    {
        CLock.getInstance().myLock();

        DebugLog.lockAcquired();

        try
        {
            if (audioManager != null && mAfChangeListener != null)
            {
                audioManager.abandonAudioFocus(mAfChangeListener);

                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(false);

                // setAudioManagerMode takes no lock of its own, so here it runs under the CLock
                // already held.
                setAudioManagerMode(AudioManager.MODE_NORMAL, false);
            }
        }
        catch(Throwable e)
        {
            Logger.exception("AUDIO_CTRL","Failed, unable to abandon audio focus", e);
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }


    public int getStreamType()
    {
        return streamType;
    }

    public int	getSpeakerVolume()
    {
        // Reads the stored percentage through getPhoneInt and gives 100 when nothing is stored.
        return MobileApplication.instance.configStorage.getPhoneInt("SpeakerVolumePercentage", 100);
    }

    public void initAudioManager()
    {
        Logger.info("AUDIO_CTRL", ">>>>>>>>>>>>>>>>>>> initAudioManager() <<<<<<< using m_iAudioStreamType: " + streamType + " <<<<<<<<<<< ");

        // Does not touch audioManager; it only logs the stream and hands the call settings to
        // AudioSettings.applyCall.
        AudioSettings.getInstance().applyCall();
    }

    /**
     * Tests a rate by actually building a mono 16-bit AudioRecord on the VOICE_COMMUNICATION
     * source, or a streaming AudioTrack on the given stream, with the platform's minimum buffer
     * size. It then checks that the object reached STATE_INITIALIZED. The streamType parameter
     * hides the field and is used only for SPEAKER. For example, 8000 Hz on the microphone gives a
     * positive minimum buffer, a recorder is built, and the result is true only if its state is
     * initialized.
     */
    public boolean isSampleRateSupported(int sampleRate, final AudioDevice device, int streamType)
    {
        CLock.getInstance().myLock();

        DebugLog.lockAcquired();
        boolean isValid = false;
        try
        {
            DebugLog.log(this.context, "Indexing " + sampleRate + "Hz Sample Rate, device: " + device + ", streamType: " + streamType);

            switch (device)
            {
                case MICROPHONE:
                {
                    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT);

                    // ERROR_BAD_VALUE means the platform rejects this rate and format outright, so
                    // no recorder is built.
                    if (bufferSize != android.media.AudioRecord.ERROR_BAD_VALUE)
                    {
                        AudioRecord tempAR = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                        if (tempAR.getState() == AudioRecord.STATE_INITIALIZED)
                        {	                 // check if we can instantiate and have a success
                            isValid = true;
                            String sTemp = "isSampleRateSupported() has found settings supported by the device:\n" +
                                    "Source     = MICROPHONE\n" +
                                    "sRate      = " + sampleRate +	"Hz\nBufferSize = " + bufferSize + "\nChannel    = MONO\nEncoding   = 16BIT";
                            DebugLog.log(this.context, sTemp);
                        }
                        else
                        {
                            isValid = false;
                        }
                        // Released whether or not it initialized, so the probe keeps no recorder
                        // open and the microphone stays available for the real one.
                        tempAR.release();
                    }
                    else
                    {
                        isValid = false;
                        DebugLog.log(this.context, "Incorrect buffer size detected.");
                    }
                    break;
                }
                case SPEAKER:
                {
                    int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    if (bufferSize != android.media.AudioTrack.ERROR_BAD_VALUE)
                    {
                        AudioTrack tempAT = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

                        if (tempAT.getState() == AudioTrack.STATE_INITIALIZED)
                        {
                            isValid = true;
                            String sTemp ="isSampleRateSupported() has found settings supported by the device:\n" +
                                    "Source     = SPEAKER\n" +
                                    "StreamType = " + streamType + "\n" +
                                    "sRate      = " + sampleRate +	"Hz\nBufferSize = " + bufferSize + "\nChannel    = MONO\nEncoding   = 16BIT" ;
                            DebugLog.log(this.context, sTemp);
                        }
                        else
                        {
                            isValid = false;
                        }

                        tempAT.release();
                    }
                    else
                    {
                        isValid = false;
                        DebugLog.log(this.context, "Incorrect buffer size detected.");
                    }
                    break;
                }
                // Neither enum value reaches this branch; it yields false.
                default:
                {
                    DebugLog.log(this.context, "Not supported Device used.");
                    isValid = false;
                    break;
                }
            }
        }
        catch(IllegalArgumentException e)
        {
            // a failure while releasing keeps the result already found
            DebugLog.log(this.context, "Exception caught, error: " + e.toString());
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }

        // Checked after the lock is dropped. This is also reached when a constructor threw
        // IllegalArgumentException before isValid was set, leaving it false.
        if (!isValid)		// log this fail
        {
            DebugLog.log(this.context, "The " +  sampleRate + "Hz Sampling Rate is not supported on this device" );
        }

        return isValid;
    }
    public boolean isSpeakerphoneOn()
    {
        return audioManager != null ? audioManager.isSpeakerphoneOn() : false;
    }

    public boolean isWiredHeadsetOn()
    {
        return audioManager != null ? audioManager.isWiredHeadsetOn() : false;
    }



    /**
     * Requests transient focus only when AudioSettings maps the device's stream flag to a request
     * value of 1; otherwise it returns at once. On API 26 and later the request carries
     * voice-communication attributes and accepts a delayed gain, while older releases use the
     * stream-based call. The method returns default_result, which is 1, on every path, and the
     * platform's answer is only logged.
     */
    public int requestAudioFocus(final int streamType)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            DebugLog.log(this.context, "streamType: " + streamType);

            int default_result = 1; // AudioManager.AUDIOFOCUS_GAIN

            int audioStreamFlag = AudioDeviceInfo.getInstance().getAudioStreamFlag();
            int audioFocusRequest = AudioSettings.getInstance().getAudioFocusRequest(audioStreamFlag);

            if(!(audioFocusRequest == 1)) { return default_result; }

            // A label for the logs only: any stream other than STREAM_VOICE_CALL is named
            // STREAM_MUSIC.
            String activeStreamType = (streamType == AudioManager.STREAM_VOICE_CALL) ? "STREAM_VOICE_CALL" : "STREAM_MUSIC";

            // Starts equal to AUDIOFOCUS_REQUEST_GRANTED, so with no AudioManager the request is
            // logged as granted.
            int result = default_result;

            if (audioManager != null)
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();

                    AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(mAfChangeListener).build();

                    result = audioManager.requestAudioFocus(focusRequest);
                }
                else   // for SDK_INT <= android.os.Build.VERSION_CODES.N_MR1
                {
                    result = audioManager.requestAudioFocus(mAfChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }

            // A delayed grant is not equal to AUDIOFOCUS_REQUEST_GRANTED and is therefore logged
            // as not granted.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                DebugLog.log(null, "requestAudioFocus => GRANTED!! (result = " + activeStreamType + ")");
                Logger.info("AUDIO_CTRL",  "AudioFocus granted for" + activeStreamType +", mAfChangeListener: " + mAfChangeListener);
            }
            else
            {
                DebugLog.log(null, "requestAudioFocus => NOT GRANTED!! (result = " + activeStreamType + ")");
                Logger.error("AUDIO_CTRL", "AudioFocus NOT granted for" + activeStreamType);

                ServiceLog.log(getClass().getName() + ".requestAudioFocus() > AudioFocus NOT granted for" + activeStreamType);
            }

            return default_result;
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Restores the mode saved by the most recent setCallAudioMode; before any such call the saved
     * value is -1.
     */
    public void resetAudioMode(Context context)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            if(audioManager != null)
            {
                setAudioManagerMode(previousMode, false);
            }
        }
        catch(Throwable e)
        {
            Logger.error("AUDIO_CTRL","Failed, unable to reset audio mode");
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }
    /**
     * Saves the current mode, then applies the ringing mode from AudioSettings. Calling it twice
     * without resetAudioMode in between overwrites the saved mode with the ringing mode, so the
     * later reset restores that mode instead of the one in force before the call.
     */
    public void setCallAudioMode(Context context)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            if (audioManager != null)
            {
                previousMode = audioManager.getMode();
                setAudioManagerMode(AudioSettings.getInstance().getRingingMode(), false);
            }
        }
        catch(Throwable e)
        {
            Logger.error("AUDIO_CTRL","Failed, unable to set audio mode");
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Takes no lock. useSpeaker appears only in the log, so speakerphone routing is left
     * unchanged. Modes outside the four named ones, such as -1, are logged as MODE_UNKNOWN but are
     * still passed to setMode.
     */
    public void setAudioManagerMode(int mode, boolean useSpeaker)
    {
        String sMode = "MODE_UNKNOWN";
        switch(mode)
        {
            case AudioManager.MODE_NORMAL        : sMode = "MODE_NORMAL";            break;
            case AudioManager.MODE_RINGTONE      : sMode = "MODE_RINGTONE";          break;
            case AudioManager.MODE_IN_CALL       : sMode = "MODE_IN_CALL";           break;
            case AudioManager.MODE_IN_COMMUNICATION : sMode = "MODE_IN_COMMUNICATION";  break;
            default:   break;
        }

        Logger.info("AUDIO_CTRL", "AudioController > setAudioManagerMode: " + sMode + " (" + mode + "), SpeakerOn: " + useSpeaker + "(" + isSpeakerphoneOn() + ")");

        try
        {
            if(audioManager != null)
            {
                audioManager.setMode(mode);
            }
        }
        catch(Throwable e)
        {
            Logger.exception("AUDIO_CTRL", "Failed, unable to set audio mode", e);
        }
    }

    /**
     * Records the stream for getStreamType and volumeChanged and points the volume keys of the
     * current activity, or of BaseActivity.instance when there is none, at that stream. With
     * neither activity present, only the field changes.
     */
    public void setAudioStreamType(final int type)
    {
        Logger.info("AUDIO_CTRL", "setAudioStreamType() -> type: " + type);

        streamType = type;  // STREAM_VOICE_CALL,      STREAM_MUSIC

        Activity activity = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;
        if (activity != null)
        {
            Logger.info("AUDIO_CTRL", "setAudioStreamType() -> setVolumeControlStream: " + streamType + ", activity: " + activity);
            activity.setVolumeControlStream(streamType);  // important to correctly change volume of audio for call / music / ringing
        }
    }

    /**
     * Applies mute through AudioManager, separately from the gain held by Media; nothing is
     * written to configStorage.
     */
    public void setMicrophoneMute(boolean on)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            DebugLog.log(this.context, "Mute Microphone: " + on);
            if (audioManager != null)
            {
                audioManager.setMicrophoneMute(on);
            }
        }
        catch(Throwable e)
        {
            Logger.exception("AUDIO_CTRL", "Failed, unable to set microphone mute", e);
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }
    public void setSpeakerphoneOn(boolean on)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            DebugLog.log(this.context, "Switch to Speaker: " + on);
            if (audioManager != null)
            {
                audioManager.setSpeakerphoneOn(on);
            }
        }
        catch(Throwable e)
        {
            Logger.exception("AUDIO_CTRL", "Failed, unable to set speakerphone on", e);
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Persists the percentage first, then passes it to Media. There is no catch, so a failure
     * reaches the caller after finally releases the lock.
     */
    public void setMicrophoneGain(int value)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();

        try
        {
            MobileApplication.instance.configStorage.setUserOverrideInt("MicrophoneGainPercentage", value);

            Media.getInstance().SetMicrophoneGainPercentage(value);
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Follows the same pattern as setMicrophoneGain; volumeChanged feeds it percentages computed
     * from the stream's maximum.
     */
    public void setSpeakerVolume(int value)
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            MobileApplication.instance.configStorage.setUserOverrideInt("SpeakerVolumePercentage", value);

            Media.getInstance().SetSpeakerVolumePercentage(value);
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Writes the flag twice, as a general boolean and as a user-override 1 or 0, and takes no
     * lock.
     */
    public void setBoostMicrophoneVolume(boolean value)
    {
        MobileApplication.instance.configStorage.setGeneralBool("BoostMicrophoneVolume", value);

        MobileApplication.instance.configStorage.setUserOverrideInt("BoostMicrophoneVolume", value ? 1 : 0);
    }

    public void setBoostSpeakerVolume(boolean value)
    {
        MobileApplication.instance.configStorage.setGeneralBool("BoostSpeakerVolume", value);

        MobileApplication.instance.configStorage.setUserOverrideInt("BoostSpeakerVolume", value ? 1 : 0);
    }

    /**
     * Forces MODE_IN_CALL and then sleeps 200 ms while still holding CLock, so every other CLock
     * user waits out the pause too. The sleep runs even when audioManager is null.
     */
    public void switchAudioManagerModeInCall()
    {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try
        {
            DebugLog.log(this.context,"switchAudioManagerModeInCall() Samsung mode");
            if(audioManager != null)
            {
                setAudioManagerMode(AudioManager.MODE_IN_CALL, false);
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // Catching the interruption clears the thread's interrupted flag; the method then
                // goes on and unlocks normally.
                e.printStackTrace();
            }
        }
        catch(SecurityException e)
        {
            // setMode failures are already caught inside setAudioManagerMode, so this catch covers
            // only a SecurityException raised elsewhere in the block.
            ServiceLog.log(getClass().getName() + ".switchAudioManagerModeInCall() > Exception:" + e.toString());
        }
        finally
        {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    // Stores the given stream volume as a percentage of the stream's maximum volume
    public void volumeChanged(int volume)
    {
        if (audioManager != null)
        {
            // For example, a maximum of 15 and a volume of 7 give 46.67 percent, which the cast
            // truncates to 46 before it is stored.
            int maxStreamVolume = audioManager.getStreamMaxVolume(getInstance().getStreamType());
            double percentageVolume = (double) volume / (double) maxStreamVolume * 100.0;
            Logger.debug("AUDIO_CTRL", "AudioController -> volumeChanged(), maxVolume: " + maxStreamVolume + ", volume: " + volume + " (" + percentageVolume + "%)" );
            getInstance().setSpeakerVolume((int)percentageVolume);
        }
    }
}
