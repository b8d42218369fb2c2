package app.diagnose;

import static org.junit.Assert.assertNotEquals;

import android.content.res.Resources;

import GarleLin.UserAccount.UserAccount.EIssueType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resources the code looks up by name at run time (getIdentifier), which no compiler checks: a
 * missing one gives id 0, and FeedbackFragment's issue list then throws when it is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceNamesTest {

    @Test
    public void namesLookedUpAtRunTimeExist() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();

        // FeedbackFragment: one label per issue type.
        for (EIssueType type : EIssueType.values()) {
            // getIdentifier returns 0 for a missing name; the type name is the failure message, so
            // the missing label is named.
            assertNotEquals(type.name(), 0, res.getIdentifier("FeedbackActivity_Enum_" + type.name(), "string", pkg));
        }
        // ActiveCallFragment, ContactDetailsFragment, PhoneRowAdapter, CallHistoryAdapter.
        for (String id : new String[] {"textviewCallingState", "ContactDetailsLargePhoto", "phone_row_image", "history_calls_row_textview_number"}) {
            // Each id is named in its own failure message.
            assertNotEquals(id, 0, res.getIdentifier(id, "id", pkg));
        }
    }
}
