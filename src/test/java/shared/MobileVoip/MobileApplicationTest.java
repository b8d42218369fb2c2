/*
 * Checks the MobileApplication that Robolectric builds from the manifest: it is the static
 * instance, it is running, and a second start returns false. An engine callback fed through
 * CGarleLin changes the call handler's state, and after the user account handler shuts down, the
 * application reports that it is shutting down and refuses to start.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import GarleLin.CGarleLin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.comm.control.CallModel;

/** The Application from the manifest builds, wires and starts its handlers and registers them with the engine. */
@RunWith(RobolectricTestRunner.class)
public class MobileApplicationTest {

    @Test
    public void theApplicationStartsOnceFromTheManifest() {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MobileApplication.instance);
        assertTrue(app.isRunning());
        // start() returns false, rather than starting again, while the application is already
        // running.
        assertFalse("a second start is refused", app.start());
    }

    @Test
    public void anEngineCallbackReachesTheCallHandler() {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        assertEquals(CallModel.CallState.Idle, app.callEventsHandler.getCallState());

        // Ringing for call 7; the state is checked with no looper idle, so the callback reaches
        // the call handler synchronously.
        CGarleLin.getInstance().CallcontrolRinging(7);

        assertEquals(CallModel.CallState.Ringing, app.callEventsHandler.getCallState());
    }

    @Test
    public void aStoppedApplicationCannotStartAgain() {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        app.userAccountHandler.shutdown(); // what the exit dialog does before the process ends
        // Shutdown of the account handler alone is enough for the application to stop running and
        // to report that it is shutting down.
        assertFalse(app.isRunning());
        assertTrue(app.isShuttingDown());
        assertFalse(app.start());
    }
}
