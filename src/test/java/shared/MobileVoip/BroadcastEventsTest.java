/*
 * Checks that BroadcastEvents hands a broadcast sent from a second thread to its subscribed
 * listener on the main looper, and stops after unregister. The listener records the looper it runs
 * on; the test joins the sender thread and idles the main looper before each check.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A broadcast sent from any thread reaches its subscribed listener on the main thread, and none after unregister. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastEventsTest {

    @Test
    public void aSentBroadcastReachesTheListenerOnTheMainThreadUntilUnregister() throws Exception {
        final Application context = RuntimeEnvironment.getApplication();
        // One entry per delivery, holding Looper.myLooper(), so the count and the thread are
        // checked together.
        final List<Looper> deliveredOn = new ArrayList<Looper>();
        BroadcastEvents events = new BroadcastEvents(context);
        events.subscribe("test.BROADCAST", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                deliveredOn.add(Looper.myLooper());
            }
        });
        // Subscribed before register, so the action is known when the receiver is registered.
        events.register();

        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("test.BROADCAST"));
            }
        });
        sender.start();
        // join makes sure the broadcast was sent, and the idle below runs the delivery queued on
        // the main looper.
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deliveredOn.size());
        assertSame(Looper.getMainLooper(), deliveredOn.get(0));

        events.unregister();
        // The same broadcast after unregister must leave the count at 1.
        context.sendBroadcast(new Intent("test.BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deliveredOn.size());
    }
}
