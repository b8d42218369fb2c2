/*
 * Holds one lazily made instance whose Init runs the engine's native crash-reporting setup while
 * holding CLock.
 */
package GarleLin.Crashlytics;

import GarleLin.CLock;

/**
 * Installs the engine's crash reporting once the engine is initialised.
 */
public class CCrashlyticsInterface {
    private static CCrashlyticsInterface instance = null;
    private native void init();

    public static CCrashlyticsInterface getInstance() {
        if (instance==null)  {
            instance = new CCrashlyticsInterface();
        }
        return instance;
    }

    private CCrashlyticsInterface() {
    }

    /**
     * Each call reaches the native init; the lock is released when it returns.
     */
    public void Init() {
        CLock.getInstance().myLock();
        init();
        CLock.getInstance().myUnlock();
    }
}
