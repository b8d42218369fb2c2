/*
 * Exercises the first-run login pane and the logged-on main screen with the engine's user account
 * replaced. The EngineUserAccount shadow records each logOn and logOff call as text in a static
 * list and returns 0. The test plays the engine's side by calling CGarleLin's logon and balance
 * callbacks directly. Each test clears the list and starts a fresh MainActivity, so request
 * indexes start at 0. The helpers look up views in whatever fragment is in the main pane and idle
 * the main looper, so the UI changes are in place before the assertions.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.diagnose.DiagnoseFragment;
import app.diagnose.FeedbackFragment;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.drawer.model.HamburgerMenuItem;
import solredor.VoipGain.R;

/**
 * The login screen of a first run, the account's balance and buying credit on the main screen: requests
 * reach the engine facade (recorded below), its answers come through CGarleLin as the engine gives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginDetailsFragmentTest.EngineUserAccount.class)
public class LoginDetailsFragmentTest {

    /**
     * Robolectric runs these methods in place of UserAccount's logOn and logOff for this test
     * class, so those calls never reach the engine.
     */
    @Implements(UserAccount.class)
    public static class EngineUserAccount {
        /**
         * Static so the tests can read what the shadow recorded; startFirstRun clears it, so the
         * contents and indexes reflect only the current test.
         */
        static final List<String> requests = new ArrayList<>();

        @Implementation
        protected int logOn(String userName, String password, String sipProvider, String sipServer, String proxyServer, int port) {
            // Records only the name and password, as "logOn name/password"; the other arguments
            // are ignored.
            requests.add("logOn " + userName + "/" + password);
            return 0;
        }

        @Implementation
        protected void logOff() {
            requests.add("logOff");
        }
    }

    private MainActivity main;

    /**
     * No FirstTimeRun flag is written, so MainActivity starts as a first run with
     * LoginDetailsFragment in the main pane.
     */
    @Before
    public void startFirstRun() {
        EngineUserAccount.requests.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment mainPane() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /**
     * Looks the field up in the current main-pane fragment at each call, because the pane's
     * fragment changes during a test.
     */
    private void type(int id, String text) {
        ((EditText) mainPane().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        mainPane().getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the message view of the latest toast's custom view, so the app's toasts must carry a
     * TextView with the id message.
     */
    private static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return AppStart.texts(dialog.getWindow().getDecorView());
    }

    /**
     * Feeds a logon result with the given state and error code into CGarleLin, then idles so the
     * fragment's reaction runs.
     */
    private static void engineAnswers(IUserAccount.UserState state, int error) {
        CGarleLin.getInstance().UserAccountUserLogonResult(0, state.getId(), error, "");
        idle();
    }

    private void logOn() {
        type(R.id.EditTextSettingsName, "alice");
        type(R.id.EditTextSettingsPassword, "secret");
        click(R.id.ButtonSettingsLogin);
        engineAnswers(IUserAccount.UserState.LoggedOn, 0);
    }

    private static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.other.app";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void loginShowsTheEngineErrorsThenMovesOnToTheTabs() {
        assertTrue(mainPane() instanceof LoginDetailsFragment);

        click(R.id.ButtonSettingsLogin);
        // An empty name gives the credentials toast and a name with no password gives the password
        // toast; neither reaches the engine, so requests stays empty.
        assertEquals(main.getString(R.string.LogOn_CheckParametersAskForCredentials), lastToast());
        type(R.id.EditTextSettingsName, "alice");
        click(R.id.ButtonSettingsLogin);
        assertEquals(main.getString(R.string.LogOn_CheckParametersAskForPassword), lastToast());
        assertTrue(EngineUserAccount.requests.isEmpty());

        // The keyboard's Done logs in, and the overlay shows while the engine works.
        type(R.id.EditTextSettingsPassword, "wrong");
        ((EditText) mainPane().getView().findViewById(R.id.EditTextSettingsPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on the password field starts the same login as the button: the request is recorded
        // at once, and the overlay stays visible until a result arrives.
        idle();
        assertEquals("[logOn alice/wrong]", EngineUserAccount.requests.toString());
        assertEquals(View.VISIBLE, mainPane().getView().findViewById(R.id.LoggingInOverlay).getVisibility());

        // A LoggedOnFailed result with this error code is expected to show the invalid username or
        // password text in a dialog and bring the login form back.
        engineAnswers(IUserAccount.UserState.LoggedOnFailed, 2201);
        assertTrue(dialogTexts().contains(main.getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword)));
        assertEquals(View.VISIBLE, mainPane().getView().findViewById(R.id.LinearLayoutLoginHolder).getVisibility());

        type(R.id.EditTextSettingsPassword, "secret");
        click(R.id.ButtonSettingsLogin);
        // Index 1 because the failed attempt was recorded at index 0.
        assertEquals("logOn alice/secret", EngineUserAccount.requests.get(1));
        engineAnswers(IUserAccount.UserState.LoggedOn, 0);
        // The pane switches to the tabs only once the LoggedOn result arrives.
        assertTrue(mainPane() instanceof TabControlFragment);
    }

    @Test
    public void withoutInternetTheOverlayOffersCloseFeedbackAndDiagnose() {
        // The arrays pair by index: clicking buttons[i] should leave opens[i] in the main pane,
        // and Close keeps the login fragment.
        int[] buttons = {R.id.LayoutSettings_Close, R.id.LayoutSettings_Feedback, R.id.LayoutSettings_Diagnose};
        Class<?>[] opens = {LoginDetailsFragment.class, FeedbackFragment.class, DiagnoseFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // NoInternet is sent at the start of each round, because the previous round's click
            // took the overlay away.
            engineAnswers(IUserAccount.UserState.NoInternet, 0);
            assertFalse(mainPane().getView().findViewById(R.id.LinearLayoutLoginHolder).isShown());
            for (int button : buttons)
                assertTrue(mainPane().getView().findViewById(button).isShown());

            click(buttons[i]);
            assertTrue(opens[i].isInstance(mainPane()));
            if (i == 0)
                assertTrue(mainPane().getView().findViewById(R.id.LinearLayoutLoginHolder).isShown());
            else
                main.onBackPressed();
            idle();
        }
    }

    @Test
    public void forgottenNameAndPasswordOpenTheirWebPage() {
        // Both forgot buttons are expected to open this same page; the registered handler lets its
        // VIEW intent resolve.
        Intent page = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.main-brand.example/mobile/forgotpassword/index.php"));
        installAppFor(page);

        click(R.id.ButtonForgotUserName);
        assertEquals(page.getData(), shadowOf(main).getNextStartedActivity().getData());
        click(R.id.ButtonForgotPassword);
        assertEquals(page.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void signingOutLogsOffAndTheDrawerOffersLogIn() {
        logOn();

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ListView list = main.findViewById(R.id.list_slidermenu);
        ListAdapter adapter = list.getAdapter();
        // Scans the adapter for the HamburgerMenuItem titled Log out; items of other types are
        // skipped.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof HamburgerMenuItem && ((HamburgerMenuItem) item).getTitle().equals("Log out")) position = i;
        }
        list.performItemClick(adapter.getView(position, null, list), position, position);
        idle();
        // The drawer row only asks the engine to log off; the drawer changes after the LoggedOff
        // result fed next.
        assertTrue(EngineUserAccount.requests.contains("logOff"));

        engineAnswers(IUserAccount.UserState.LoggedOff, 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HamburgerMenuItem) rows.add(((HamburgerMenuItem) item).getTitle());
        }
        assertTrue(rows.toString(), rows.contains("Log in"));
    }

    @Test
    public void theBalanceTheEngineReportsShowsInTheActionBar() {
        logOn();

        // A balance of 12.3 in USD is expected to show as "$ 12.30": the symbol, a space and two
        // decimals.
        CGarleLin.getInstance().UserAccountUserBalanceInformationString(12.3f, "USD");
        idle();

        TextView balance = main.findViewById(R.id.actionbar_balance);
        assertEquals("$ 12.30", balance.getText().toString());
    }

    @Test
    public void buyingCreditIsAnsweredUnpaidAndOffersTheWebsite() {
        logOn();
        // A zero balance is reported first; the balance text's parent view is the one that takes
        // the tap.
        CGarleLin.getInstance().UserAccountUserBalanceInformationString(0f, "USD");
        idle();

        ((View) main.findViewById(R.id.actionbar_balance).getParent()).performClick();
        idle();

        List<String> texts = dialogTexts();
        // The expected dialog has the failure title and the billing-unavailable text joined by one
        // space to the buy-credit text.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure)));
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.AppUserControl_InAppBillingUnavailable)
                + " " + main.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit)));
    }
}
