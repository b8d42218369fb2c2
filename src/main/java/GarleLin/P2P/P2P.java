package GarleLin.P2P;

import GarleLin.CLock;

/**
 * Java-side entry for app-to-app sessions. Each wrapper holds CLock.
 */
public class P2P {
    private static P2P instance = null;
    /**
     * Overloaded natives need JNI names that carry the argument signature, so the native side must
     * export both overloads.
     */
    private native int endSession(int reference, int callResult, String information);
    private native int endSession(int reference, String information);

    public static P2P getInstance() {
        if (instance==null)  {
            instance = new P2P();
        }
        return instance;
    }

    private P2P() {
    }

    /**
     * Ends an incoming session with the given result, such as busy.
     */
    public int EndSession(int reference, IP2P.CallResult callResult, String information) {
        CLock.getInstance().myLock();
        try {
            // callResult must not be null, since getId is called on it before the engine is
            // reached.
            return endSession(reference, callResult.getId(), information);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns 0 when the engine accepts the end.
     */
    public int EndSession(int reference, String information) {
        CLock.getInstance().myLock();
        try {
            // The session is ended without a call result.
            return endSession(reference, information);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
