package app.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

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

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipGain.R;

/**
 * The account controller as the app builds it: requests go to the engine facade (recorded by the
 * shadow below), answers come in as the engine gives them, through CGarleLin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUserControlTest.EngineUserAccount.class)
public class AppUserControlTest {

    /** The engine side of UserAccount: records each request; a logon starts (0). */
    @Implements(UserAccount.class)
    public static class EngineUserAccount {
        static final List<String> requests = new ArrayList<>();

        @Implementation
        protected int logOn(String userName, String password, String sipProvider, String sipServer, String proxyServer, int port) {
            requests.add("logOn " + userName + "/" + password);
            return 0;
        }

        @Implementation
        protected void logOff() {
            requests.add("logOff");
        }

        @Implementation
        protected int createAccount(int wxxProduct, int product, int brand, String userName, String password, String countryCode, String email, String phoneNumber) {
            requests.add("createAccount " + wxxProduct + " " + userName);
            return 0;
        }

        @Implementation
        protected int requestSmsVerification(String phoneNumber) {
            requests.add("sms " + phoneNumber);
            return 0;
        }

        @Implementation
        protected int validateVerificationCode(String phoneNumber, String code) {
            requests.add("validate " + phoneNumber + " " + code);
            return 0;
        }

        @Implementation
        protected int sendFeedback(String userName, int issueType, String text) {
            requests.add("feedback " + userName + " " + text);
            return 0;
        }
    }

    private MobileApplication app;
    private AppUserControl control;

    @Before
    public void setUp() {
        EngineUserAccount.requests.clear();
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        control = app.userAccountHandler;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    private Intent lastSent(String action) {
        List<Intent> found = sent(action);
        assertFalse("no " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    @Test
    public void loginReachesTheEngineAndItsAnswerSetsTheUserState() {
        assertTrue(control.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1));
        assertEquals("logOn alice/secret", EngineUserAccount.requests.get(0));

        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");

        assertEquals(IUserAccount.UserState.LoggedOn, control.getCurrentUserState());
        Intent state = lastSent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        assertEquals(IUserAccount.UserState.LoggedOn.getId(), state.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
        assertNull(state.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        assertFalse(sent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED").isEmpty());
        assertEquals("alice", control.getAccountInfo().sUserName);
    }

    @Test
    public void failedLoginCarriesTheTextsOfItsErrorDialog() {
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOnFailed.getId(), 2201, "");

        Intent state = lastSent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        assertEquals(IUserAccount.UserState.LoggedOnFailed.getId(), state.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
        assertEquals(app.getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword),
                state.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        assertTrue(control.isUserLoggedOff());
    }

    @Test
    public void engineAlertShowsAsDialogAndStatusAsToast() {
        Robolectric.buildActivity(MainActivity.class).setup();

        CGarleLin.getInstance().UserAlertAlert("Maintenance tonight");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains("Maintenance tonight"));

        CGarleLin.getInstance().UserAlertStatus("Reconnecting");
        assertEquals("Reconnecting", lastSent("solredor.MobileApplication.Value.POPUP_TOAST").getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT"));
    }

    @Test
    public void dialogConfigIsHandedOutOnce() {
        control.showDialog("Title", "Text", null, null);
        int id = lastSent("solredor.MobileApplication.Value.ALERTDIALOG").getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);

        assertEquals("Text", control.getDialogConfig(id).message);
        assertNull(control.getDialogConfig(id));
    }

    @Test
    public void signOutLogsOffAndForgetsTheBalance() {
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
        CGarleLin.getInstance().UserAccountUserBalanceInformationString(5f, "EUR");

        control.signOut();
        assertTrue(EngineUserAccount.requests.contains("logOff"));
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOff.getId(), 0, "");

        assertEquals(IUserAccount.UserState.LoggedOff, control.getCurrentUserState());
        assertEquals(IUserAccount.UserState.LoggedOn, control.getLastUserState());
        assertNull(control.getBalanceInfo().text);
    }

    @Test
    public void createAccountReportsTheEngineResult() {
        control.createMvUser(210, 1, 2, "bob", "pw", "44", "bob@example.org", "+447700900");
        assertEquals("createAccount 210 bob", EngineUserAccount.requests.get(0));
        assertTrue(control.getRegistrationResult().mCreating);
        assertEquals(210, control.getApplicationCode());

        CGarleLin.getInstance().UserAccountCreateAccountResult(0, false, 2013, 0);

        Intent result = lastSent("solredor.Scydo.BroadCastId.REGISTRATION");
        assertFalse(result.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", true));
        assertEquals(2013, result.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0));
        assertEquals(app.getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse),
                result.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        assertFalse(control.getRegistrationResult().mCreating);
    }

    @Test
    public void verifyingACallerIdByTextMarksTheNumberVerified() {
        String number = "+31600000001";
        control.setPhoneNumbers(new UserAccount.PhoneInfo[]{new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number)}, false);
        assertTrue(control.getCallerIdList().isEmpty());

        control.requestTextVerification(number);
        assertEquals("sms " + number, EngineUserAccount.requests.get(0));
        CGarleLin.getInstance().UserAccountSmsVerificationRequestSuccess(1, "");
        Intent request = lastSent("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE");
        assertEquals(number, request.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
        assertEquals(DialogFactory.Verification.Selection.Text.getValue(), request.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", -1));

        // A wrong code leaves the number unverified; the right one verifies it.
        control.validateCode(number, "0000");
        CGarleLin.getInstance().UserAccountVerificationValidationRequestFailed(2, DialogFactory.VerificationResult.VerificationResultCode.rcValidateInvalidCode.getValue());
        assertFalse(control.getValidationRequestResult().isSuccessful());
        assertEquals(DialogFactory.VerificationResult.VerificationResultCode.rcValidateInvalidCode, control.getValidationRequestResult().getResultCode());
        assertTrue(control.getCallerIdList().isEmpty());

        control.validateCode(number, "1234");
        assertEquals("validate " + number + " 1234", EngineUserAccount.requests.get(2));
        CGarleLin.getInstance().UserAccountVerificationValidationRequestSuccess(3);
        assertTrue(control.getValidationRequestResult().isSuccessful());
        assertTrue(control.getPhoneNumberInfo().phoneVerifyInfoList.get(0).verified);
        assertEquals(number, control.getCallerIdList().get(0));
        assertFalse(sent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE").isEmpty());
    }

    @Test
    public void balanceReachesTheScreensAndALowOneOffersCredit() {
        CGarleLin.getInstance().UserAccountUserBalanceInformationString(12.3f, "USD");

        assertEquals("$ 12.30", control.getBalanceInfo().text);
        Intent drawer = lastSent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        assertTrue(drawer.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false));
        assertEquals("$ 12.30", drawer.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
        assertTrue(control.checkBallance());

        CGarleLin.getInstance().UserAccountUserBalanceInformationString(0f, "USD");
        assertTrue(control.getBalanceInfo().low);
        int dialogs = sent("solredor.MobileApplication.Value.ALERTDIALOG").size();
        assertFalse(control.checkBallance());
        assertEquals(dialogs + 1, sent("solredor.MobileApplication.Value.ALERTDIALOG").size());
    }

    @Test
    public void buyingCreditInTheAppIsAnsweredUnpaid() {
        control.startInAppBilling();

        DialogFactory.BillingState billing = control.getBilling();
        assertEquals(DialogFactory.BillingState.State.PurchaseFailed, billing.getState());
        assertFalse(billing.isWebPurchase());
        assertEquals(app.getString(R.string.AppUserControl_InAppBillingUnavailable), billing.getMessage());
        assertFalse(sent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE").isEmpty());

        // An account the engine does not let buy in the app buys on the website.
        CGarleLin.getInstance().UserAccountAllowedInAppProductsResult(0, false, new String[0], new int[0]);
        control.startInAppBilling();
        assertTrue(control.getBilling().isWebPurchase());
    }

    @Test
    public void feedbackIsSubmittedAndACancelledOneIgnoresItsAnswer() {
        control.submitFeedback("alice", UserAccount.EIssueType.issueTypeNotListed, "No sound");
        assertEquals("feedback alice No sound", EngineUserAccount.requests.get(0));
        assertEquals(DialogFactory.FeedbackState.State.WaitResponse, control.getFeedbackState().getState());

        CGarleLin.getInstance().UserAccountSendFeedbackOk(1);
        assertEquals(DialogFactory.FeedbackState.State.Submitted, control.getFeedbackState().getState());
        assertFalse(control.getFeedbackState().isHandled());

        control.submitFeedback("alice", UserAccount.EIssueType.issueTypeNotListed, "Again");
        control.getFeedbackState().cancel();
        CGarleLin.getInstance().UserAccountSendFeedbackError(2, 1);
        assertEquals(DialogFactory.FeedbackState.State.Idle, control.getFeedbackState().getState());
    }

    @Test
    public void accountFeaturesNeedAnAccount() {
        DialogFactory.FeatureResult result = new DialogFactory.FeatureResult();
        assertFalse(control.isFeatureAllowed(DialogFactory.FeatureType.CallVoip, result));
        assertEquals(app.getString(R.string.AppUserControl_NotLoggedOn), result.message);
        assertTrue(control.isFeatureAllowed(DialogFactory.FeatureType.LogIn));

        control.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        assertTrue(control.isFeatureAllowed(DialogFactory.FeatureType.CallVoip));
    }
}
