/*
 * Turns on the file-trace setting in the application's config storage, applies it through
 * TraceManager, logs one info line and polls the file named by FileTraceWriter until that line
 * appears. The setting is switched off and applied again in finally, so later tests run without
 * file tracing.
 */
package app.log;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;

/** With the file-trace setting switched on (as the debug settings screen does), log lines reach the trace file. */
@RunWith(RobolectricTestRunner.class)
public class FileTraceTest {

    @Test
    public void aLogLineReachesTheSwitchedOnTraceFile() throws Exception {
        // The path is taken from a fresh writer first, so the test knows which file to read.
        File file = new File(new FileTraceWriter().getFileName());
        MobileApplication.instance.configStorage.setGeneralBool("FileTraces_enabled", true);
        TraceManager.getInstance().updateFileTrace();
        try {
            Logger.info("TEST", "line for the trace file");
            boolean found = false;
            // Up to 100 checks 50 ms apart, about 5 s, since the line need not be written at once;
            // the expected form is level letter, "/", tag, ": ", message.
            for (int i = 0; i < 100 && !found; i++) {
                Thread.sleep(50);
                found = file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .contains("I/TEST: line for the trace file");
            }
            assertTrue(found);
        } finally {
            // Undoes both steps, the stored setting and its application.
            MobileApplication.instance.configStorage.setGeneralBool("FileTraces_enabled", false);
            TraceManager.getInstance().updateFileTrace();
        }
    }
}
