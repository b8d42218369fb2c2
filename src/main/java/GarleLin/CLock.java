package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one process-wide lock held around calls into the engine and around the callbacks that come
 * out of it. A thread that holds it may take it again, so a locked caller can call a locked
 * wrapper; every myLock needs its own myUnlock on the same thread.
 */
public class CLock {
    /**
     * Created when the class loads, so every caller shares this one lock from the start.
     */
    private static CLock instance = new CLock();
    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    private CLock() {
    }

    public void myLock() {
        lock.lock();
    }

    /**
     * Throws IllegalMonitorStateException when called on a thread that does not hold the lock.
     */
    public void myUnlock() {
        lock.unlock();
    }
}
