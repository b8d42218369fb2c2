package GarleLin.CallControl;

import GarleLin.CLock;
import GarleLin.Media.Media;

/**
 * Java-side entry for VoIP call control. Each upper-case wrapper holds CLock around its native
 * call; the engine answers through ICallControl.
 */
public class CallControl {
    /**
     * Created on first use. Every wrapper goes through this one object.
     */
    private static CallControl instance = null;
    private native int startCall(int[] outReference, String number);
    private native int endCall(int reference);
    private native void sendDtmf(int reference, String dtmf);
    private native void audioDeviceStopped(int reference, String error);
    private native Media.TCodec getEnforcedCodec();
    private native void setEnforcedCodec(Media.TCodec codec);
    private native void resetEnforcedCodec();

    public static CallControl getInstance() {
        if (instance==null)  {
            instance = new CallControl();
        }
        return instance;
    }

    private CallControl() {
    }

    /**
     * Returns 0 when the call is accepted, with its reference in outReference[0]; any other value
     * is an ErrorCode number.
     */
    public int StartCall(int[] outReference, String number) {
        CLock.getInstance().myLock();
        // The try/finally lets the native result be returned after CLock has been released, even
        // when the native call throws.
        try {
            return startCall(outReference, number);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * reference is the one StartCall put in outReference[0].
     */
    public int EndCall(int reference) {
        CLock.getInstance().myLock();
        try {
            return endCall(reference);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void SendDtmf(int reference, String dtmf) {
        CLock.getInstance().myLock();
        sendDtmf(reference, dtmf);
        CLock.getInstance().myUnlock();
    }

    public void AudioDeviceStopped(int reference, String error) {
        CLock.getInstance().myLock();
        audioDeviceStopped(reference, error);
        CLock.getInstance().myUnlock();
    }

    /**
     * The codec every call is forced to use, or null when none is forced.
     */
    public Media.TCodec GetEnforcedCodec() {
        CLock.getInstance().myLock();
        try {
            return getEnforcedCodec();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void SetEnforcedCodec(Media.TCodec codec) {
        CLock.getInstance().myLock();
        // GetEnforcedCodec reads this codec back.
        setEnforcedCodec(codec);
        CLock.getInstance().myUnlock();
    }

    public void ResetEnforcedCodec() {
        CLock.getInstance().myLock();
        resetEnforcedCodec();
        CLock.getInstance().myUnlock();
    }
}
