/*
 * Follows the start chain with AppStart: launch starts the manifest's launcher, and follow starts
 * each activity the app asks for until a second passes with no new request. On a first run the
 * chain stops at GetStartedActivity and then at PermissionsActivity. The test does the clicks and
 * permission answers that let each screen move on. FirstTimePolicy and FirstTimePermission in
 * startup_prefs record the two steps. A later start, with both flags already false, lands straight
 * on MainActivity.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import solredor.MobileVoip.AppStart;
import solredor.VoipGain.R;

/** From the launcher through the splash and the first-run screens to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /**
     * The preferences file the start screens write; Robolectric clears preferences between tests,
     * so each test starts as a first run unless it writes the flags.
     */
    private static SharedPreferences startupPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void aFirstRunAsksForThePolicyAndThePermissionsBeforeTheMainScreen() throws Exception {
        Activity shown = AppStart.launch();
        assertTrue(AppStart.describe(shown), shown instanceof GetStartedActivity);

        // The policy opens in a browser.
        Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse(shown.getString(R.string.PolicyLink_Solredor)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "some.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(shown.getPackageManager()).addResolveInfoForIntent(policy, browser);
        shown.findViewById(R.id.view_privacy_policy).performClick();
        // The click is expected to start the browser with the policy URI; getNextStartedActivity
        // takes that intent off the queue, so the check below sees only later starts.
        assertEquals(policy.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        // The button does nothing until the policy box is ticked.
        shown.findViewById(R.id.permission_button).performClick();
        // peek leaves the queue as it is; null means the click with the box unticked started no
        // activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shown.findViewById(R.id.policy_checkbox).performClick();
        shown.findViewById(R.id.permission_button).performClick();
        // Ticking the box and clicking again stores FirstTimePolicy as false; follow then starts
        // the activity this click asked for.
        assertFalse(startupPrefs().getBoolean("FirstTimePolicy", true));

        shown = AppStart.follow(shown);
        assertTrue(AppStart.describe(shown), shown instanceof PermissionsActivity);
        shown.findViewById(R.id.permission_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.RECORD_AUDIO));
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not answer permission requests itself, so the test delivers the result,
        // with every requested permission granted, by calling onRequestPermissionsResult.
        shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertFalse(startupPrefs().getBoolean("FirstTimePermission", true));

        shown = AppStart.follow(shown);
        assertTrue(AppStart.describe(shown), shown instanceof MainActivity);
    }

    @Test
    public void aLaterStartGoesFromTheSplashStraightToTheMainScreen() throws Exception {
        // Both flags are false before launch, so the splash skips the two first-run screens.
        startupPrefs().edit().putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();

        Activity shown = AppStart.launch();

        assertEquals(MainActivity.class, shown.getClass());
    }
}
