/*
 * Resolves each audio and call setting in layers. The device default comes from AudioDeviceInfo. A
 * per-phone value in configStorage replaces it when stored. For methods taking useOverride, a user
 * override value replaces that again. Boolean settings are stored as ints, and only the value 1
 * reads as true. The apply methods turn resolved modes into AudioController calls, and the setters
 * write per-phone values that the matching getters read back. Almost every method takes the shared
 * CLock before its try block and releases it in finally, with DebugLog entry and exit logged
 * inside.
 */
package app.audio.mode;

import GarleLin.CLock;

import android.hardware.SensorEvent;
import android.view.Gravity;
import android.widget.Toast;

import app.comm.control.FeatureGate;
import app.log.DebugLog;

import solredor.MobileVoip.services.ServiceLog;
import solredor.VoipGain.R;

import java.util.Locale;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.MobileApplication;

/**
 * All settings whichcan be overruled should be centralized in this class.
 */
public class AudioSettings
{
    /**
     * Created on the first getInstance call; the private constructor makes that the only way to
     * get one.
     */
    private static AudioSettings _this;

    private AudioSettings()
    {
    }

    public static AudioSettings getInstance()
    {
        if (_this == null)
        {
            _this = new AudioSettings();
        }
        return _this;
    }

    /**
     * Default of 1 comes from AudioDeviceInfo; a stored AudioManagerForRinging value replaces it.
     */
    public int getRingingMode()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue = AudioDeviceInfo.getInstance().getDefaultRingingMode();
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForRinging", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void applySpeakerPhone(boolean isSpeakerphoneOn)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // Defaults to MODE_IN_COMMUNICATION unless AudioManagerForSpeakerPhone is stored.
            // getCallAudioMode takes CLock again while this method already holds it.
            int defaultValue = AudioDeviceInfo.getInstance().getCallAudioMode();
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForSpeakerPhone", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            // The mode is set first, then the speaker is switched and the microphone unmuted. This
            // passes true where applyCall passes false for the same parameter.
            AudioController.getInstance().setAudioManagerMode(defaultValue, true);
            AudioController.getInstance().setSpeakerphoneOn(isSpeakerphoneOn);
            AudioController.getInstance().setMicrophoneMute(false);
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void applyCall()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue = AudioDeviceInfo.getInstance().getCallAudioMode();
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForCall", defaultValue);
            // When isSamsungAudioFixEnabled resolves true, switchAudioManagerModeInCall runs
            // before the configured mode, so the configured mode is always applied last.
            if (isSamsungAudioFixEnabled())
            {
                // Fix for Samsung audiomanager.
                AudioController.getInstance().switchAudioManagerModeInCall();
            }
            AudioController.getInstance().setAudioManagerMode(defaultValue, false);
            // A call always starts with the speaker off and the microphone unmuted, whatever state
            // speakerphone use left.
            AudioController.getInstance().setSpeakerphoneOn(false);
            AudioController.getInstance().setMicrophoneMute(false);
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int getMicrophoneGain(boolean useOverride)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue = AudioDeviceInfo.getInstance().getDefaultMicGain();
            // The phone key DefaultMicrophoneGainPercentage differs from the override key
            // MicrophoneGainPercentage. With nothing stored the result is 100. With 80 stored for
            // the phone and 120 as the override, useOverride true gives 120 and false gives 80.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("DefaultMicrophoneGainPercentage", defaultValue);
            if (useOverride)
            {
                defaultValue = MobileApplication.instance.configStorage.getUserOverrideInt("MicrophoneGainPercentage", defaultValue);
            }
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int getSpeakerVolume(boolean useOverride)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        int resultValue;
        try
        {
            int defaultValue = AudioDeviceInfo.getInstance().getDefaultSpeakerVolume();
            // Same layering as getMicrophoneGain, but both layers use the key
            // SpeakerVolumePercentage, read from the phone store and then the user-override store.
            resultValue = MobileApplication.instance.configStorage.getPhoneInt("SpeakerVolumePercentage", defaultValue);
            if (useOverride)
            {
                resultValue = MobileApplication.instance.configStorage.getUserOverrideInt("SpeakerVolumePercentage", resultValue);
            }
            DebugLog.log(this, "defaultValue: %d", resultValue);
            return resultValue;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Default 0 from AudioDeviceInfo; setEchoCancellerMode writes the same EchoCancellerMode key
     * this reads.
     */
    public int getEchoCancellerMode()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue = AudioDeviceInfo.getInstance().getDefaultEchoCancellerMode();
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("EchoCancellerMode", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean is16kHzMicrophone()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue = 0;
            // The default is 1 on API 14 and later and 0 below. A stored 16kHzMicrophone value
            // replaces it, and a stored 2 reads as false because only 1 is true.
            if (AudioDeviceInfo.getInstance().isApiLevel14OrLater())
            {
                defaultValue = 1;
            } else
            {
                defaultValue = 0;
            }
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("16kHzMicrophone", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean isBoostMicrophoneVolume(boolean useOverride)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue;
            // isDefaultBoost always returns false, so the default is 0 and only stored phone or
            // user values can turn this on.
            if (AudioDeviceInfo.getInstance().isDefaultBoost())
            {
                defaultValue = 1;
            } else
            {
                defaultValue = 0;
            }
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("BoostMicrophoneVolume", defaultValue);
            if (useOverride)
            {
                defaultValue = MobileApplication.instance.configStorage.getUserOverrideInt("BoostMicrophoneVolume", defaultValue);
            }
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean isBoostSpeakerVolume(boolean useOverride)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue;
            // The default is 1 only for manufacturers matched by isHtcOrSc6820Device. The phone
            // value, and then with useOverride the user value, may replace it.
            if (AudioDeviceInfo.getInstance().isHtcOrSc6820Device())
            {
                defaultValue = 1;
            } else
            {
                defaultValue = 0;
            }
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("BoostSpeakerVolume", defaultValue);
            if (useOverride)
            {
                defaultValue = MobileApplication.instance.configStorage.getUserOverrideInt("BoostSpeakerVolume", defaultValue);
            }
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Off by default; only a stored EnableMicRecording of 1 turns it on.
     */
    public boolean isMicRecordingEnabled()
    {
        DebugLog.enter();
        try
        {
            int defaultValue = 0;
            // Uses getGeneralInt and not getPhoneInt, and takes no CLock, unlike its neighbors.
            defaultValue = MobileApplication.instance.configStorage.getGeneralInt("EnableMicRecording", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
        }
    }

    public boolean isSrtpEnabled()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue;
            // isAvailable always returns true, so the default here is 1. SRTP reads as enabled
            // unless EnableSRTP is stored as something other than 1.
            if (AudioDeviceInfo.getInstance().isAvailable())
            {
                defaultValue = 1;
            } else
            {
                defaultValue = 0;
            }
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("EnableSRTP", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int getAudioMethodSwitches()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        int defaultValue;
        try
        {
            defaultValue = AudioDeviceInfo.getInstance().getDefaultAudioMethodSwitches();
            // The stored key is spelled MAxAudioMethodSwitches; a renamed key would not find
            // values already stored. The default is 2.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("MAxAudioMethodSwitches", defaultValue);
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
        return defaultValue;
    }

    public int getPreferredAudioMethodSetting()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        int result;
        try
        {
            // The default comes from the os.arch check in AudioDeviceInfo.getPreferredAudioMethod.
            // A value written by setPreferredAudioMethod takes precedence.
            int defaultValue = AudioDeviceInfo.getInstance().getPreferredAudioMethod();
            result = MobileApplication.instance.configStorage.getPhoneInt("PreferredAudioMethod", defaultValue);
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    public int getAudioFocusRequest(int defaultValue)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // The caller supplies the fallback, so the result is either the stored
            // RequestAudioFocus value or exactly the argument.
            int resultValue = MobileApplication.instance.configStorage.getPhoneInt("RequestAudioFocus",
                    defaultValue);
            DebugLog.log(this, "defaultValue: %d", resultValue);
            return resultValue;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean isProximityInverted(SensorEvent event)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // The sensor name sets the default: 1 (inverted) only for a name exactly equal to one
            // of the two names tested in getProximitySensorType. A stored
            // InvertProximitySensorValues value replaces it.
            int defaultValue = AudioDeviceInfo.getInstance().getProximitySensorType(event.sensor.getName());
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("InvertProximitySensorValues", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean isProximitySensorEnabled()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // Enabled by default; setProximitySensorEnabled writes 1 or 0 to the same key.
            int defaultValue = 1;
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("EnableProximitySensor", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void setEchoCancellerMode(int mode)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // The mode is stored as given, and getEchoCancellerMode returns it unchanged.
            MobileApplication.instance.configStorage.setPhoneInt("EchoCancellerMode", mode);
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void setPreferredAudioMethod(int method)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            DebugLog.log(this, "setPreferredAudioMethod: %d", method);
            String useAudioMethod = "";
            // Maps -1, 0 and 1 to labels used only in the log lines and the toast. Any other value
            // gets no label but is still stored.
            switch (method)
            {
                case -1:
                    useAudioMethod = "UnKnown";
                    break;
                case 0:
                    useAudioMethod = "Java";
                    break;
                case 1:
                    useAudioMethod = "OpenSLES";
                    break;
            }
            ServiceLog.log(
                    this.getClass().getName() + ".setPreferredAudioMethod() > use AudioMethod: " + useAudioMethod);
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Phone,
                    String.format(Locale.US, "SetPreferredAudioMethod ref: %s", useAudioMethod));
            // The value is persisted before the toast is shown, so getPreferredAudioMethodSetting
            // already sees it when the toast runs.
            MobileApplication.instance.configStorage.setPhoneInt("PreferredAudioMethod", method);
            // The toast appears only when the display_custom_testscreen feature is enabled; its
            // text appends the label to a string resource.
            if (MobileApplication.instance.notificationHelper.isEnabled(FeatureGate.Feature.display_custom_testscreen))
            {
                MobileApplication.instance.userAccountHandler.showToast(MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched) + " to: " + useAudioMethod, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void setProximitySensorEnabled(boolean enabled)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // Writes 1 or 0, the values isProximitySensorEnabled compares against.
            MobileApplication.instance.configStorage.setPhoneInt("EnableProximitySensor", (enabled ? 1 : 0));
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean isSamsungAudioFixEnabled()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            int defaultValue;
            // The default is 1 when AudioDeviceInfo.isSpecialSamsungModel matches the model. A
            // stored UseSpecialSamsungAudioMangerFix value, with the key spelled as shown,
            // replaces it. applyCall calls this while it already holds CLock.
            if (AudioDeviceInfo.isSpecialSamsungModel())
            {
                defaultValue = 1;
            } else
            {
                defaultValue = 0;
            }
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("UseSpecialSamsungAudioMangerFix", defaultValue);
            DebugLog.log(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }
}
