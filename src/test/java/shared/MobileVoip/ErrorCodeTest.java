/*
 * Checks ErrorCode's mapping between engine numbers and constants, and the texts it picks for
 * error messages and headers. A plain Application replaces the manifest one, so only the resources
 * are needed and the app's startup does not run.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solredor.VoipGain.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorCodeTest {
    @Test
    public void everyEngineNumberComesBackAsItsConstant() {
        for (ErrorCode code : ErrorCode.values()) {
            // Round trip: each constant's code maps back to that same constant.
            assertSame(code, ErrorCode.fromCode(code.getCode()));
        }
        // The number 2050 maps to eUnknownError.
        assertSame(ErrorCode.eUnknownError, ErrorCode.fromCode(2050));
    }

    @Test
    public void withoutAServerTextTheAppsOwnTextIsShown() {
        Context context = RuntimeEnvironment.getApplication();
        // sessionUserOffline has its own text, chatStorageError falls back to the default text,
        // and an invalid password gets the login-failed title as header.
        assertEquals(context.getString(R.string.VCCBError_sessionUserOffline),
                ErrorCode.getErrorMessage(ErrorCode.sessionUserOffline, context));
        assertEquals(context.getString(R.string.VCCBError_default),
                ErrorCode.getErrorMessage(ErrorCode.chatStorageError, context));
        assertEquals(context.getString(R.string.SettingsActivity_LoginFailedDialogTitle),
                ErrorCode.getErrorHeader(ErrorCode.userAccountInvalidPassword, context));
        // eNoError gives an empty message even with a null context.
        assertEquals("", ErrorCode.getErrorMessage(ErrorCode.eNoError, null));
    }
}
