package GarleLin.Phone2PhoneControl;

import GarleLin.CLock;

/**
 * Java-side entry for phone-to-phone calls. Each wrapper holds CLock; the engine reports through
 * IPhone2PhoneControl.
 */
public class Phone2PhoneControl {
    private static Phone2PhoneControl instance = null;
    /**
     * The reference comes back through a one-element array, since Java has no out parameters.
     */
    private native int startCall(int[] outReference, String number, String name);
    private native void endCall(int reference);
    private native IPhone2PhoneControl.CallInformation getInformation(int reference);

    public static Phone2PhoneControl getInstance() {
        if (instance==null)  {
            instance = new Phone2PhoneControl();
        }
        return instance;
    }

    private Phone2PhoneControl() {
    }

    /**
     * Returns 0 when the call is started, with its reference in outReference[0]; other values
     * are error codes.
     */
    public int StartCall(int[] outReference, String number, String name) {
        CLock.getInstance().myLock();
        try {
            // outReference needs at least one element. Its value means nothing unless 0 is
            // returned.
            return startCall(outReference, number, name);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void EndCall(int reference) {
        CLock.getInstance().myLock();
        endCall(reference);
        CLock.getInstance().myUnlock();
    }

    /**
     * The current state of both legs, or null when the engine has no such call.
     */
    public IPhone2PhoneControl.CallInformation GetInformation(int reference) {
        CLock.getInstance().myLock();
        try {
            // Check for null before using ASideInfo or BSideInfo.
            return getInformation(reference);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
