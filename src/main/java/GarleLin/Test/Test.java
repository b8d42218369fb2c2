package GarleLin.Test;

import GarleLin.CLock;

/**
 * Java-side entry for the engine's diagnostic tests. Each wrapper holds CLock; steps and results
 * arrive through ITest.
 */
public class Test {
    private static Test instance = null;
    private native void start(int[] outTestId, String testType);
    private native void cancel(int testId);

    public static Test getInstance() {
        if (instance==null)  {
            instance = new Test();
        }
        return instance;
    }

    private Test() {
    }

    /**
     * Starts a test of the given type; its id is put in outTestId[0].
     */
    public void Start(int[] outTestId, String testType) {
        CLock.getInstance().myLock();
        // outTestId needs at least one element; keep the id it receives to pass to Cancel.
        start(outTestId, testType);
        CLock.getInstance().myUnlock();
    }

    public void Cancel(int testId) {
        CLock.getInstance().myLock();
        cancel(testId);
        CLock.getInstance().myUnlock();
    }
}
