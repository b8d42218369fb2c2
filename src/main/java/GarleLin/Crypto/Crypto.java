package GarleLin.Crypto;

import GarleLin.CLock;

/**
 * Sets up the engine's cryptography once the engine is initialised.
 */
public class Crypto {
    private static Crypto instance = null;
    private native void init();

    public static Crypto getInstance() {
        if (instance==null)  {
            instance = new Crypto();
        }
        return instance;
    }

    private Crypto() {
    }

    /**
     * Runs under CLock like every other engine call.
     */
    public void Init() {
        CLock.getInstance().myLock();
        init();
        CLock.getInstance().myUnlock();
    }
}
