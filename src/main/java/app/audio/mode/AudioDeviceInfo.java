/*
 * Answers device and OS questions for the audio code: API-level checks, model and manufacturer
 * matches, and fixed default values. AudioSettings uses these as fallbacks before stored
 * configuration replaces them. One lazily created instance is shared through getInstance. init
 * must run with a Context before getAudioMode, getCallVolume and getMusicVolume can use the system
 * AudioManager; until then they return MODE_NORMAL or 100. Several getters take the shared CLock
 * before their try block and release it in finally, so an exception cannot leave the lock held.
 */
package app.audio.mode;

import GarleLin.CLock;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import app.log.DebugLog;
import app.log.Logger;

import shared.MobileVoip.MobileApplication;

/**
 * All settings and OS.version / Model specific items, that can be
 * overruled should be centralized in this class.
 */
public class AudioDeviceInfo
{
    /**
     * Created on the first getInstance call; the constructor is public, so other instances can
     * exist beside it.
     */
    private static AudioDeviceInfo _this;
    /**
     * Set by init and only passed to DebugLog.log; null until init runs.
     */
    private Context context = null;
    /**
     * Set by init. getAudioMode, getCallVolume and getMusicVolume test it for null to choose their
     * fallback.
     */
    private AudioManager audioManager = null;
    private String manufacturer;

    public AudioDeviceInfo()
    {
        String modelName = Build.MODEL.toUpperCase();
        // Upper-cased once here so isHtcOrSc6820Device can match without regard to case.
        manufacturer = Build.MANUFACTURER.toUpperCase();
    }

    public static AudioDeviceInfo getInstance()
    {
        if (_this == null)
        {
            _this = new AudioDeviceInfo();
        }
        return _this;
    }

    /**
     * Static, so it works before getInstance or init. It upper-cases Build.MODEL and tests it
     * against a list of substrings. Because contains is used, "GT-P75" also matches a longer model
     * name such as "GT-P7510". Returns false when nothing matches.
     */
    public static boolean isSpecialSamsungModel()
    {
        boolean result = false;

        DebugLog.enter();
        try
        {
            /* Check the model name */
            String modelName = Build.MODEL;
            if ((modelName.toUpperCase().contains("GT-I9100"))
                    || (modelName.toUpperCase().contains("SPH-D700"))
                    || (modelName.toUpperCase().contains("SGH-I897"))
                    || (modelName.toUpperCase().contains("SGH-T959"))
                    || (modelName.toUpperCase().contains("SCH-I500"))
                    || (modelName.toUpperCase().contains("SCH-I400"))
                    || (modelName.toUpperCase().contains("NEXUS S"))
                    || (modelName.toUpperCase().contains("GALAXY NEXUS"))
                    || (modelName.toUpperCase().contains("GT-P1000"))
                    || (modelName.toUpperCase().contains("GT-S5300"))
                    || (modelName.toUpperCase().contains("GT-I5800"))
                    || (modelName.toUpperCase().contains("GT-P75"))
                    )
            {
                result = true;
            }
        }
        finally
        {
            DebugLog.exit();
        }
        return result;
    }

    public boolean isLegacyAudioRoute()
    {
        // Reads SCO state through the application's base context, not the field set by init, so
        // this works before init runs.
        boolean isBluetoothOn = (((AudioManager) MobileApplication.instance.getBaseContext().getSystemService(android.content.Context.AUDIO_SERVICE)).isBluetoothScoOn());
        // With SCO on, false is returned so audio can take the headset path. Otherwise only API 14
        // (ICE_CREAM_SANDWICH) and below count as legacy: API 14 gives true, API 15 gives false.
        if (isBluetoothOn)
        {
            // a BluetoothHeadset is connected
            return false; // use bluetooth compatible audiopath to use bluetooth
        } else
        {
            // no BluetoothHeadset is connected
            return (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? true : false);
        }
    }

    /**
     * Must run before the AudioManager-backed getters; calling it again replaces both fields.
     */
    public void init(Context context)
    {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isApiLevel14OrLater()
    {
        DebugLog.enter();
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                return true;
            } else
            {
                return false;
            }
        } finally
        {
            DebugLog.exit();
        }
    }

    /**
     * Always returns true; AudioSettings.isSrtpEnabled turns that into a default of 1.
     */
    public boolean isAvailable()
    {
        boolean ret = false;
        DebugLog.enter();
        try
        {
            ret = true;
        } finally
        {
            DebugLog.exit();
        }
        return ret;
    }

    public int getAudioMode(boolean isSpeakerPhoneOn)
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        int audioMode = AudioManager.MODE_NORMAL;
        try
        {
            // Only devices below API 8 (FROYO) whose brand passes this case-insensitive check get
            // a chosen mode: speaker on gives MODE_IN_CALL, speaker off gives MODE_NORMAL. Every
            // other device reports the AudioManager's current mode, or MODE_NORMAL if init has not
            // run.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) && (Build.BRAND.equalsIgnoreCase("Samsung")))
            {
                if (isSpeakerPhoneOn)
                {
                    audioMode = AudioManager.MODE_IN_CALL;
                } else
                {
                    audioMode = AudioManager.MODE_NORMAL;
                }
                DebugLog.log(context, "getAudioManagerForSpeakerPhone() New AudioMode{AudioManager.MODE_IN_CALL}");
            } else if (audioManager != null)
            {
                audioMode = audioManager.getMode();
            }
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
        return audioMode;
    }

    /**
     * Returns MODE_IN_COMMUNICATION on every call. AudioSettings uses it as the default for both
     * the call mode and the speakerphone mode.
     */
    public int getCallAudioMode()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        int audioMode = AudioManager.MODE_NORMAL;
        try
        {
            audioMode = AudioManager.MODE_IN_COMMUNICATION;
            DebugLog.log(context, "getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
        return audioMode;
    }

    /**
     * Returns 1 above API 8 (FROYO) and 0 at or below it, so API 9 gives 1 and API 8 gives 0.
     */
    public int getAudioStreamFlag()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Reads the stored percentage only once init has set the AudioManager; before that the result
     * is 100 whatever is configured. getMusicVolume follows the same rule with its own key.
     */
    public int getCallVolume()
    {
        return ((audioManager != null) ? (MobileApplication.instance.configStorage.getGeneralInt("AppStreamCallVolume", 100)) : 100);
    }

    public int getMusicVolume()
    {
        return ((audioManager != null) ? (MobileApplication.instance.configStorage.getGeneralInt("AppStreamMusicVolume", 100)) : 100);
    }

    /**
     * Fixed default of 100. AudioSettings.getMicrophoneGain replaces it with stored phone or user
     * values.
     */
    public int getDefaultMicGain()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            return 100;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int getDefaultSpeakerVolume()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            return 100;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public int getDefaultEchoCancellerMode()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            return 0;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean isDefaultBoost()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            return false;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Matches the upper-cased manufacturer captured in the constructor; any manufacturer
     * containing either substring counts. The result sets the default of
     * AudioSettings.isBoostSpeakerVolume.
     */
    public boolean isHtcOrSc6820Device()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            boolean ret = false;
            if ((manufacturer.toUpperCase().contains("HTC") || manufacturer.toUpperCase().contains("SC6820")))
            {
                ret = true;
            }

            return ret;
        } finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Fixed default of 2, used by AudioSettings.getAudioMethodSwitches when nothing is stored.
     */
    public int getDefaultAudioMethodSwitches()
    {
        DebugLog.enter();
        try
        {
            return (2);
        } finally
        {
            DebugLog.exit();
        }
    }

    public int getPreferredAudioMethod()
    {
        DebugLog.enter();
        try
        {
            boolean isFpuValid = false;

            // Only an os.arch containing I686 after upper-casing gives 1: "i686" gives 1,
            // "aarch64" gives 0. AudioSettings.getPreferredAudioMethodSetting lets a stored value
            // replace this.
            String str = System.getProperty("os.arch").toUpperCase();
            isFpuValid = (str.contains("I686"));

            // OpenSLES (1) when the FPU is valid, otherwise Java (0).
            int method = (isFpuValid ? 1 : 0);
            Logger.log("DEVICE_DEF", "> getPreferredAudioMethod: " + method);

            return method;
        } finally
        {
            DebugLog.exit();
        }
    }

    public int getProximitySensorType(String sensorName)
    {
        DebugLog.enter();
        int ret = 0;
        try
        {
            // String.matches needs the whole name to match the pattern, so only a name exactly
            // equal to one of these strings gives 1. A longer name such as "GP2AP002 proximity"
            // gives 0.
            if ((sensorName.matches("GP2AP")) ||
                    (sensorName.matches("APDS9900")))
            {
                ret = 1;
            }
        } finally
        {
            DebugLog.exit();
        }
        return ret;
    }

    /**
     * Fixed default of 1. AudioSettings.getRingingMode returns it unless AudioManagerForRinging is
     * stored.
     */
    public int getDefaultRingingMode()
    {
        int ret = 1;
        return ret;
    }

}
