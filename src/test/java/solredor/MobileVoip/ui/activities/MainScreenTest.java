/*
 * Drives MainActivity in Robolectric as a user would. start optionally writes the FirstTimeRun
 * preference, builds the activity and drains the main looper. The helpers read drawer titles from
 * the drawer list's adapter, tap rows by title and read tab titles from the tab strip. An account
 * change comes in two steps: a login request to the user account handler, then a logon result fed
 * into CGarleLin. Each step idles the main looper so the screen's updates are in place before the
 * assertions. installAppFor registers a handler for an intent before a row that opens a link or a
 * share is tapped.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.IUserAccount;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.drawer.model.HamburgerMenuItem;
import solredor.VoipGain.R;

/** The main screen: its drawer rows, the push badge, the tabs by account state, the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With firstRun false, FirstTimeRun is stored as false under MainActivity's class name before
     * the activity is built. With true nothing is written, so the activity sees the preference
     * unset.
     */
    private static MainActivity start(boolean firstRun) {
        if (!firstRun) {
            // The login screen stores this once the user first logged on.
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.class.getName(), 0)
                    .edit().putBoolean("FirstTimeRun", false).commit();
        }
        // setup() runs create, start and resume; the idle that follows lets work the activity
        // posted to the main looper run before views are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Collects the titles of the non-null adapter items; tapRow's index arithmetic holds only
     * while no null item comes before the row it taps.
     */
    private static List<String> rows(MainActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.list_slidermenu)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null) titles.add(((HamburgerMenuItem) item).getTitle());
        }
        return titles;
    }

    /** Opens the drawer and taps the row with that title, as a user does. */
    private static void tapRow(MainActivity main, String title) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ListView list = main.findViewById(R.id.list_slidermenu);
        // ListView positions count header views first: with one header, the title at index 2 in
        // rows() sits at position 3.
        int position = list.getHeaderViewsCount() + rows(main).indexOf(title);
        // A fresh row view is built by the adapter and handed to performItemClick, which calls the
        // list's item click listener with the position also used as the id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    private static Fragment mainPane(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /** A browser or a share target on the device. */
    private static void installAppFor(Intent intent) {
        // Registers a made-up activity for the intent with the shadow package manager, so a lookup
        // for that intent finds one handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.other.app";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static void logOn() {
        // The handler is asked to log in, then the engine's answer is fed in as a LoggedOn result
        // with error 0; the idle lets the screen react to that answer.
        MobileApplication.instance.userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
        idle();
    }

    @Test
    public void theDrawerRowsOpenTheirScreens() {
        MainActivity main = start(true);
        // On a first run the drawer offers Log in and the two forgot rows; after a logon the same
        // list holds Log out, as a later test checks.
        assertEquals(
                "[Home, Log in, Forgot username, Forgot password, Notifications, Diagnose, Feedback, Privacy policy, Exit]",
                rows(main).toString());

        tapRow(main, "Home");
        assertTrue(mainPane(main) instanceof TabControlFragment);

        // The link is the privacy policy string resource; the assertions below expect a VIEW
        // intent carrying exactly that URI.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.PolicyLink_Solredor))));
        tapRow(main, "Privacy policy");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.PolicyLink_Solredor), browser.getDataString());

        tapRow(main, "Exit");
        // getLatestDialog returns the last dialog created, so it must be the exit dialog just
        // opened by the tap; it has to be showing and carry a Yes text.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // describe(main) is only the failure message, printing the screen's texts if Yes is
        // missing.
        assertTrue(AppStart.describe(main), AppStart.texts(exit.getWindow().getDecorView()).contains("Yes"));
    }

    @Test
    public void theBadgeShowsTheUnreadPushMessages() {
        MainActivity main = start(true);

        // The badge is read from a new row view built by the adapter, so the count must live where
        // getView reads it and not only on a row already on screen.
        main.updateBadgeCount(3);

        ListView list = main.findViewById(R.id.list_slidermenu);
        int position = list.getHeaderViewsCount() + rows(main).indexOf("Notifications");
        TextView badge = list.getAdapter().getView(position, null, list).findViewById(R.id.hamburger_item_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void loggedOnTheDrawerAndTheTabsFollowTheAccount() {
        MainActivity main = start(false);
        // After a logged-off later start the strip shows Call and Messages; logOn adds Top up as a
        // third tab.
        assertEquals("[Call, Messages]", tabs(main).toString());

        logOn();

        assertTrue(rows(main).toString(), rows(main).contains("Log out"));
        assertEquals("[Call, Messages, Top up]", tabs(main).toString());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        installAppFor(share);
        tapRow(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the invite text is that intent's
        // EXTRA_TEXT.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Call cheaply with me over the internet. Get the app at www."));

        // A push message's "top up" view opens the Top-up tab (it carries no number).
        main.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Switch_to_View").putExtra("ViewType", "14"));
        idle();
        // Index 2 is Top up in [Call, Messages, Top up], so view type 14 switched the pager to it.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void withoutSmsTheOpenTopUpTabGoesAtTheLogOff() {
        // The account's settings leave SMS out, so Top up is the second tab.
        MobileApplication.instance.configStorage.setPhoneInt("sms", 0);
        // sms is set to 0 before the activity starts, so the tab set is built without Messages.
        MainActivity main = start(false);
        logOn();
        assertEquals("[Call, Top up]", tabs(main).toString());
        main.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Switch_to_View").putExtra("ViewType", "14"));
        idle();

        // A LoggedOff result while Top up is open removes that tab; the pager must then show index
        // 0, Call, and not keep an index past the last tab.
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOff.getId(), 0, "");
        idle();

        assertEquals("[Call]", tabs(main).toString());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Reads the visible tab titles in layout order from the sliding tab strip, failing at once if
     * the strip is absent.
     */
    private static List<String> tabs(MainActivity main) {
        View strip = main.findViewById(R.id.sliding_tabs);
        assertNotNull(strip);
        return AppStart.texts(strip);
    }

    @Test
    public void backOnTheFirstScreenAsksWhetherToExit() {
        MainActivity main = start(false);

        // Back on the first screen opens an exit dialog with a No choice instead of closing the
        // activity.
        main.onBackPressed();

        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertTrue(AppStart.texts(exit.getWindow().getDecorView()).contains("No"));
    }
}
