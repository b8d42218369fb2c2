package GarleLin.Sms;

import GarleLin.CLock;

/**
 * Java-side entry for SMS sent through the service. Each wrapper holds CLock; the outcome of a
 * send arrives through ISms.
 */
public class Sms {
    private static Sms instance = null;
    /**
     * The reference comes back through a one-element array, since Java has no out parameters.
     */
    private native int sendSms(int[] outReference, String number, String text);
    private native void smsInfo(String text, int[] segments, int[] characters, int[] charactersPerSegment, int[] remaining);

    public static Sms getInstance() {
        if (instance==null)  {
            instance = new Sms();
        }
        return instance;
    }

    private Sms() {
    }

    /**
     * Returns an ErrorCode number; on eNoError the send's reference is in outReference[0].
     */
    public int SendSms(int[] outReference, String number, String text) {
        CLock.getInstance().myLock();
        try {
            // outReference needs at least one element. Read outReference[0] only after checking
            // for eNoError.
            return sendSms(outReference, number, text);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Fills element 0 of each array with how the text splits into SMS segments.
     */
    public void SmsInfo(String text, int[] segments, int[] characters, int[] charactersPerSegment, int[] remaining) {
        CLock.getInstance().myLock();
        // Each of the four arrays needs at least one element, since the engine writes its result
        // into element 0.
        smsInfo(text, segments, characters, charactersPerSegment, remaining);
        CLock.getInstance().myUnlock();
    }
}
