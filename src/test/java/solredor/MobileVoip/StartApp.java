package solredor.MobileVoip;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher and prints the screen that shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void startsFromTheLauncher() throws Exception {
        // This runs the whole launch chain. Only a non-null screen is asserted; the printed
        // description is the output to read.
        Activity shown = AppStart.launch();
        assertNotNull(shown);
        System.out.println(AppStart.describe(shown));
    }
}
