/*
 * Checks that CLock is reentrant for its holder: the test thread locks twice, and a second thread
 * stays blocked after one unlock and gets the lock only after the second.
 */
package GarleLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class CLockTest {
    @Test(timeout = 10000)
    public void theHoldingThreadReentersAndOthersWaitUntilEveryLockIsReleased() throws Exception {
        final CLock lock = CLock.getInstance();
        final AtomicBoolean acquired = new AtomicBoolean();
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                lock.myLock();
                acquired.set(true);
                lock.myUnlock();
            }
        });

        lock.myLock();
        lock.myLock();
        other.start();
        // join only waits up to 200 ms here; the other thread is still blocked inside myLock, so
        // the flag must still be false.
        other.join(200);
        assertFalse(acquired.get());

        lock.myUnlock();
        other.join(200);
        assertFalse(acquired.get());

        lock.myUnlock();
        other.join(5000);
        assertTrue(acquired.get());
    }
}
