/*
 * Runs the main activity and walks the account, feedback, caller ID verification and local access
 * screens by typing into views and clicking them. Two shadows stand in for the engine's user
 * account and local access classes. Each request they receive is added as a short text to one
 * shared list that the tests check, and the engine's answers are fed back by calling CGarleLin's
 * result methods directly. After each click or answer the main looper is idled so that posted
 * fragment changes take effect before the next check. setUp resets the shared state and sets the
 * SIM country to nl, which is why numbers typed without a prefix come back with +31.
 */
package app.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.callerid.wizard.AutoVerifyCallerIdFragment;
import app.callerid.wizard.CallerIdInfoFragment;
import app.callerid.wizard.EnterCodeFragment;
import app.callerid.wizard.VerificationSelectMethodFragment;
import app.comm.control.AppUserControl;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.VoipGain.R;

/**
 * Creating an account, feedback, the caller ID and its verification wizard, and local access, from the
 * main screen as the app opens it. Requests reach the engine facades (recorded below); the engine's
 * answers come through CGarleLin as the engine gives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountScreensTest.EngineUserAccount.class, AccountScreensTest.EngineLocalAccess.class})
public class AccountScreensTest {

    @Implements(UserAccount.class)
    public static class EngineUserAccount {
        /**
         * Local access requests are added to this list too, so one list holds every recorded
         * engine call in order.
         */
        static final List<String> requests = new ArrayList<>();
        /**
         * Handed out as the engine's phone number info; tests fill its list before the screens
         * read it.
         */
        static UserAccount.PhoneNumberInfo numbers;

        @Implementation protected int logOn(String u, String p, String sp, String ss, String px, int port) { requests.add("logOn " + u); return 0; }
        @Implementation protected int requestProviderList() { requests.add("providerList"); return 0; }
        @Implementation protected int createAccount(int wxx, int product, int brand, String u, String p, String country, String email, String phone) {
            requests.add("createAccount " + wxx + " " + u + " " + country + " " + email + " " + phone); return 0; }
        @Implementation protected int sendFeedback(String u, int issueType, String text) { requests.add("feedback " + u + " " + issueType + " " + text); return 0; }
        @Implementation protected UserAccount.PhoneNumberInfo getPhoneNumberInfo() { return numbers; }
        /**
         * Records only the numbers, in list order, as a bracketed list such as '[+31612345678]',
         * or '[]' once the list is empty.
         */
        @Implementation protected void setPhoneNumbers(UserAccount.PhoneInfo[] list) {
            List<String> nrs = new ArrayList<>();
            for (UserAccount.PhoneInfo p : list) nrs.add(p.phoneNr);
            requests.add("setPhoneNumbers " + nrs); }
        @Implementation protected void setCallerId(String nr, boolean anonymous) { requests.add("setCallerId " + nr); }
        @Implementation protected int requestAllowedVerificationTypes(String nr) { requests.add("allowedTypes " + nr); return 0; }
        @Implementation protected int requestSmsVerification(String nr) { requests.add("sms " + nr); return 0; }
        @Implementation protected int requestNarratorVerification(String nr) { requests.add("call " + nr); return 0; }
        @Implementation protected int requestAutoVerification() { requests.add("autoVerify"); return 0; }
        @Implementation protected int completeAutoVerification(String nr) { requests.add("completeAutoVerify " + nr); return 0; }
        @Implementation protected int validateVerificationCode(String nr, String code) { requests.add("validate " + nr + " " + code); return 0; }
    }

    @Implements(LocalAccess.class)
    public static class EngineLocalAccess {
        /**
         * Set by setWizardCompleted and reset to false before each test.
         */
        static boolean wizardCompleted;

        @Implementation protected boolean getWizardCompleted() { return wizardCompleted; }
        @Implementation protected void setWizardCompleted() { wizardCompleted = true; }
        @Implementation protected int requestLocalAccessNumber(int[] outReference, String number, int countryIsoCode, int simOperatorCode) {
            EngineUserAccount.requests.add("localAccess " + number);
            // Hands back 7 as the reference, the same value the test later passes to
            // LocalAccessResultOk.
            outReference[0] = 7;
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private AppUserControl account;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        // Static state outlives a test, so it is cleared here.
        EngineUserAccount.requests.clear();
        EngineUserAccount.numbers = new UserAccount.PhoneNumberInfo();
        EngineLocalAccess.wizardCompleted = false;
        telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the +31 prefix seen in every number the tests assert.
        shadowOf(telephony).setSimCountryIso("nl");
        account = MobileApplication.instance.userAccountHandler;
    }

    private void start(boolean firstRun) {
        // Writing FirstTimeRun as false before the activity is built makes it start as on a later
        // run; only the account creation test leaves it unset.
        if (!firstRun) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.class.getName(), 0)
                    .edit().putBoolean("FirstTimeRun", false).commit();
        }
        // setup() takes the activity through creation to a resumed, visible state.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private void startLoggedOn() {
        start(false);
        // Asks the app to log on, then answers as the engine with the LoggedOn state, so screens
        // that need an account can be reached.
        account.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment mainPane() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /** The wizard step on show, inside the caller ID screen's detail pane. */
    private Fragment wizardStep() {
        // The wizard sits two levels down: the main pane's child manager holds it in the detail
        // pane, and the wizard's own child manager holds the current step.
        Fragment wizard = mainPane().getChildFragmentManager().findFragmentById(R.id.detail_pane);
        // Gives null when the detail pane shows something else, so an instanceof check on the
        // result simply fails.
        if (!(wizard instanceof VerificationWizardDetailFragment)) return null;
        return wizard.getChildFragmentManager().findFragmentById(R.id.verification_wizard);
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    private static String lastToast() {
        // The toast uses its own view, so the text is read from its message view by id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return AppStart.texts(dialog.getWindow().getDecorView());
    }

    private static void addNumber(String nr, boolean verified) {
        // Adds a mobile number with its verified flag to the info that the shadow hands out.
        EngineUserAccount.numbers.phoneVerifyInfoList.add(
                new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, nr), verified));
    }

    private static void engineAllows(VerificationType.VerifyType type) {
        // The answer lists exactly one verification type, the given one.
        CGarleLin.getInstance().UserAccountGetAllowedVerificationTypesRequestSuccess(1, 1, new VerificationType[]{new VerificationType(type)});
    }

    private ListView phoneList() {
        return mainPane().getView().findViewById(R.id.pnListViewPhoneList);
    }

    /** Taps the caller ID row showing that text ("Add CallerId" for the add row). */
    private View tapRow(String text) {
        // Walks adapter items rather than laid-out children, and builds the row view from the
        // adapter to pass to performItemClick.
        ListView list = phoneList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UserAccount.PhoneVerifyInfo row = (UserAccount.PhoneVerifyInfo) list.getAdapter().getItem(i);
            // The add row is matched the same way, by the text in its number field.
            if (row.phoneInfo.phoneNr.equals(text)) {
                View view = list.getAdapter().getView(i, null, list);
                list.performItemClick(view, i, i);
                return view;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Code entry: the engine refuses a wrong code (the step stays) and takes the right one. */
    private void enterCodes(String nr) {
        assertTrue(wizardStep() instanceof EnterCodeFragment);
        type(wizardStep(), R.id.Input_VerifyCode, "0000");
        click(wizardStep(), R.id.Button_SubmitVerifyCode);
        // Sent between the two entries, this failure answer is why the step must still be code
        // entry afterwards.
        CGarleLin.getInstance().UserAccountVerificationValidationRequestFailed(2, 3);
        idle();
        assertTrue(wizardStep() instanceof EnterCodeFragment);

        type(wizardStep(), R.id.Input_VerifyCode, "1234");
        click(wizardStep(), R.id.Button_SubmitVerifyCode);
        // The last request must be the validation carrying the second code.
        assertEquals("validate " + nr + " 1234", EngineUserAccount.requests.get(EngineUserAccount.requests.size() - 1));
        CGarleLin.getInstance().UserAccountVerificationValidationRequestSuccess(3);
        idle();
        // An empty child back stack shows that the wizard closed after the success.
        assertEquals(0, mainPane().getChildFragmentManager().getBackStackEntryCount());
        assertTrue(account.getCallerIdList().contains(nr));
    }

    @Test
    public void creatingAnAccountReachesTheEngineAndItsAnswerClosesTheScreen() {
        // First run, so the main pane offers the new-user button.
        start(true);
        click(mainPane(), R.id.ButtonNewUser);
        idle();
        assertTrue(mainPane() instanceof RegistrationFragment);
        // Opening registration has already asked the engine for its provider list.
        assertTrue(EngineUserAccount.requests.contains("providerList"));

        // Parallel arrays describing two entries; the first value, 210, is the one createAccount
        // later receives.
        CGarleLin.getInstance().UserAccountProviderListResult(1, 2, new int[]{210, 300}, new int[]{7, 8}, new int[]{1, 1}, new String[]{"VoipGain", "Other"});
        idle();
        Fragment form = mainPane();
        type(form, R.id.RegistrationEditTextUserName, "bobby");
        type(form, R.id.RegistrationEditTextPassword, "pw1234");
        type(form, R.id.RegistrationEditTextRepeatPassword, "pw1234");
        type(form, R.id.RegistrationEditTextEmail, "bob@example.org");
        // Typed without a country code; the request carries it as +31612345678 and the country as
        // 31, both from the SIM country.
        type(form, R.id.RegistrationEditTextPhoneNumber, "612345678");
        click(form, R.id.checkBoxTermsPolicy);
        click(form, R.id.RegistrationButtonRegister);
        // The last request holds 210 from the provider answer, the user name, the country code,
        // the email and the full number.
        assertEquals("createAccount 210 bobby 31 bob@example.org +31612345678", EngineUserAccount.requests.get(EngineUserAccount.requests.size() - 1));

        // The success answer brings up the success dialog and leaves the login screen in the main
        // pane.
        CGarleLin.getInstance().UserAccountCreateAccountResult(0, true, 0, 0);
        idle();
        assertTrue(dialogTexts().contains(main.getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle)));
        assertTrue(mainPane() instanceof LoginDetailsFragment);
    }

    @Test
    public void feedbackReachesTheEngineAndItsAnswerClosesTheScreen() {
        start(false);
        main.selectFragment(FeedbackFragment.class);
        idle();
        Fragment feedback = mainPane();
        assertTrue(feedback instanceof FeedbackFragment);

        type(feedback, R.id.Input_Username, "alice");
        type(feedback, R.id.Input_Feedback, "No sound");
        click(feedback, R.id.Button_SubmitFeedback);
        // It is the first request of this test, so it is read at index 0.
        assertEquals("feedback alice 0 No sound", EngineUserAccount.requests.get(0));

        CGarleLin.getInstance().UserAccountSendFeedbackOk(1);
        idle();
        assertEquals(main.getString(R.string.FeedbackActivity_ThankYou), lastToast());
        assertFalse(mainPane() instanceof FeedbackFragment);
    }

    @Test
    public void choosingAVerifiedNumberMakesItTheCallerId() {
        // A verified number in the shadow's list makes its row selectable as caller ID.
        addNumber("+31600000001", true);
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();

        // Tapping a verified row sets it as caller ID straight away, with no wizard step.
        tapRow("+31600000001");
        assertTrue(EngineUserAccount.requests.contains("setCallerId +31600000001"));
        assertEquals("+31600000001", account.getCallerId());
    }

    @Test
    public void aNewNumberIsVerifiedByText() {
        // With no SIM, adding a number opens manual entry; with a SIM present, adding starts
        // automatic verification instead.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();

        tapRow("Add CallerId");
        idle();
        assertTrue(wizardStep() instanceof CallerIdInfoFragment);
        type(wizardStep(), R.id.phone_number, "612345678");
        click(wizardStep(), R.id.button_verify);
        // Verify first stores the new number with the engine, then asks which verification types
        // it allows.
        assertTrue(EngineUserAccount.requests.contains("setPhoneNumbers [+31612345678]"));
        assertTrue(EngineUserAccount.requests.contains("allowedTypes +31612345678"));
        // Only SMS is allowed, so the text option is the one tapped.
        engineAllows(VerificationType.VerifyType.tpSms);
        idle();

        assertTrue(wizardStep() instanceof VerificationSelectMethodFragment);
        click(wizardStep(), R.id.RelLayoutVerificationTypeSelectionText);
        idle();
        assertTrue(EngineUserAccount.requests.contains("sms +31612345678"));
        // The SMS success answer moves the wizard on to code entry.
        CGarleLin.getInstance().UserAccountSmsVerificationRequestSuccess(1, "");
        idle();
        enterCodes("+31612345678");
    }

    private boolean offered(int row) {
        // Counts as offered only when the row is VISIBLE.
        return wizardStep().getView().findViewById(row).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theMethodPageOffersWhatTheEngineAllowsForEachNewNumber() {
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();
        String[] numbers = {"612345678", "687654321"};
        // Each new number gets a different allowed type, so an option left showing from the first
        // round would fail the second round.
        VerificationType.VerifyType[] allowed = {VerificationType.VerifyType.tpSms, VerificationType.VerifyType.tpNarrator};
        for (int i = 0; i < 2; i++) {
            tapRow("Add CallerId");
            idle();
            type(wizardStep(), R.id.phone_number, numbers[i]);
            click(wizardStep(), R.id.button_verify);
            idle();
            assertTrue(wizardStep() instanceof VerificationSelectMethodFragment);
            // Before the engine answers, neither the text option nor the call option is shown.
            assertFalse(offered(R.id.RelLayoutVerificationTypeSelectionText) || offered(R.id.RelLayoutVerificationTypeSelectionPhonecall));

            engineAllows(allowed[i]);
            idle();
            assertEquals(i == 0, offered(R.id.RelLayoutVerificationTypeSelectionText));
            assertEquals(i == 1, offered(R.id.RelLayoutVerificationTypeSelectionPhonecall));
            // The have-code option is shown for either allowed type.
            assertTrue(offered(R.id.RelLayoutVerificationTypeSelectionHavecode));
            // Reselecting the caller ID screen returns to the list for the next round.
            main.selectFragment(CallerIdFragment.class);
            idle();
        }
    }

    @Test
    public void aListedNumberIsVerifiedByCall() {
        addNumber("+31600000002", false);
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();

        // Tapping an unverified listed number asks for its allowed types at once, with no number
        // entry step.
        tapRow("+31600000002");
        assertTrue(EngineUserAccount.requests.contains("allowedTypes +31600000002"));
        engineAllows(VerificationType.VerifyType.tpNarrator);
        idle();
        click(wizardStep(), R.id.RelLayoutVerificationTypeSelectionPhonecall);
        idle();
        assertTrue(EngineUserAccount.requests.contains("call +31600000002"));
        CGarleLin.getInstance().UserAccountNarratorVerificationRequestSuccess(1);
        idle();
        enterCodes("+31600000002");
    }

    @Test
    public void aListedNumberIsVerifiedWithACodeTheUserHas() {
        addNumber("+31600000003", false);
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();

        tapRow("+31600000003");
        idle();
        // Choosing have-code goes straight to code entry without any engine request.
        click(wizardStep(), R.id.RelLayoutVerificationTypeSelectionHavecode);
        idle();
        enterCodes("+31600000003");
    }

    @Test
    public void theSimNumberIsVerifiedAutomatically() {
        // The permission and a resolvable phone app are both set up so that the proceed step can
        // start an ACTION_CALL intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        aDialerTakes("tel:+31851111111");
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();

        tapRow("Add CallerId");
        idle();
        assertTrue(EngineUserAccount.requests.contains("autoVerify"));
        // The first answer carries the number to call, which the step shows.
        CGarleLin.getInstance().UserAccountAutoVerificationRequestSuccess(1, "+31851111111");
        idle();
        assertTrue(wizardStep() instanceof AutoVerifyCallerIdFragment);
        assertTrue(AppStart.texts(wizardStep().getView()).toString().contains("+31851111111"));

        // Proceed dials the engine's number; that call rings and ends, the engine judges it, the user comes back.
        click(wizardStep(), R.id.button_proceed);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31851111111", call.getDataString());
        // Off-hook then idle marks the call as placed and ended, after which the app asks the
        // engine to complete verification for the called number.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(EngineUserAccount.requests.contains("completeAutoVerify +31851111111"));
        // The second answer names the number that was verified; the pause and resume then let the
        // screen act on it.
        CGarleLin.getInstance().UserAccountAutoVerificationRequestSuccess(2, "+31611111111");
        controller.pause().resume();
        idle();

        assertEquals(0, mainPane().getChildFragmentManager().getBackStackEntryCount());
        // The number from the second answer, not the called number, is stored and becomes a caller
        // ID.
        assertTrue(EngineUserAccount.requests.contains("setPhoneNumbers [+31611111111]"));
        assertTrue(account.getCallerIdList().contains("+31611111111"));
    }

    @Test
    public void aNumberIsRemovedFromItsRowMenu() {
        addNumber("+31600000004", true);
        startLoggedOn();
        main.selectFragment(CallerIdFragment.class);
        idle();

        ListView list = phoneList();
        // Opens the context menu of the first and only row.
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first menu item removes the number.
        shadowOf(menu).clickOnItem(0);
        idle();

        // The engine receives an empty number list, and the app's own copy is empty as well.
        assertTrue(EngineUserAccount.requests.contains("setPhoneNumbers []"));
        assertTrue(account.getPhoneNumberInfo().phoneVerifyInfoList.isEmpty());
    }

    /** A phone app that takes calls to that tel: address. */
    private static void aDialerTakes(String tel) {
        // Registers an activity for the ACTION_CALL intent so that the app finds a phone app for
        // that tel: uri.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "some.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse(tel)), dialer);
    }

    @Test
    public void localAccessIsSetUpAndDialsTheAccessNumberTheEngineGives() {
        shadowOf(telephony).setSimOperator("20404");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        aDialerTakes("tel:+31201234567");
        startLoggedOn();

        // The dialer's "Local Access" call type, before the set-up was ever done.
        MobileApplication.instance.callEventsHandler.startLocalAccess(main, "+441234567890", "Bob");
        idle();
        Fragment wizard = mainPane();
        assertTrue(wizard instanceof LocalAccessFragment);
        // Pages are the ViewFlipper's children, counted from 0.
        ViewFlipper pages = wizard.getView().findViewById(R.id.layout_local_access_view_flipper);

        click(wizard, R.id.layout_local_access_button_get_started_f1);
        // Get started jumps to child 2, passing over child 1.
        assertEquals(2, pages.getDisplayedChild());
        type(wizard, R.id.layout_local_access_edit_text_phonenumber_f3, "+31612345678");
        click(wizard, R.id.layout_local_access_button_next_f3);
        click(wizard, R.id.layout_local_access_button_next_f4);
        click(wizard, R.id.layout_local_access_button_next_f5);
        // Three next clicks after the number entry page move from child 2 to child 5, which holds
        // the finish button.
        assertEquals(5, pages.getDisplayedChild());
        click(wizard, R.id.layout_local_access_button_finish_f5);
        idle();

        // Finishing marks the wizard complete and requests an access number for the number being
        // called, not the one typed into the wizard.
        assertTrue(EngineLocalAccess.wizardCompleted);
        assertTrue(EngineUserAccount.requests.contains("localAccess +441234567890"));
        // The answer carries the shadow's reference 7 and the access number, which the app dials
        // at once.
        CGarleLin.getInstance().LocalAccessResultOk(7, "+31201234567");
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31201234567", call.getDataString());
    }
}
