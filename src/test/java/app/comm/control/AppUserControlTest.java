/*
 * Calls the application's account controller directly and feeds engine answers through CGarleLin
 * callbacks. It then reads the broadcasts the application has sent and the controller's result
 * objects. Broadcasts are found by action in Robolectric's record of sent intents, and the newest
 * match is taken as the answer. Counts taken before and after a step show whether a new broadcast
 * was sent.
 */
package app.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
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
import org.robolectric.shadows.ShadowDialog;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipGain.R;

/**
 * The rules of the account controller as the app builds it; the engine's answers come in as the
 * engine gives them, through CGarleLin. The screen tests follow each job from its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUserControlTest {

    private MobileApplication app;
    private AppUserControl control;

    @Before
    public void setUp() {
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        // Uses the application's own controller instance, because engine answers coming through
        // CGarleLin are checked on it.
        control = app.userAccountHandler;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast sent so far, in order, so counts taken before and
        // after a step show what that step sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    private Intent lastSent(String action) {
        List<Intent> found = sent(action);
        // Fails with the action in the message when nothing with that action has been sent.
        assertFalse("no " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    @Test
    public void engineAlertShowsAsDialogAndStatusAsToast() {
        Robolectric.buildActivity(MainActivity.class).setup();

        CGarleLin.getInstance().UserAlertAlert("Maintenance tonight");
        // Runs pending main-thread work so the alert dialog exists before the latest dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains("Maintenance tonight"));

        // A status does not open a dialog; it is sent as a toast broadcast carrying the text.
        CGarleLin.getInstance().UserAlertStatus("Reconnecting");
        assertEquals("Reconnecting", lastSent("solredor.MobileApplication.Value.POPUP_TOAST").getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT"));
    }

    @Test
    public void dialogConfigIsHandedOutOnce() {
        control.showDialog("Title", "Text", null, null);
        // The dialog's id travels in the ALERTDIALOG broadcast, with 0 used when the extra is
        // absent.
        int id = lastSent("solredor.MobileApplication.Value.ALERTDIALOG").getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);

        assertEquals("Text", control.getDialogConfig(id).message);
        // A config can be fetched only once; a second read of the same id gives null.
        assertNull(control.getDialogConfig(id));
    }

    @Test
    public void aFailedAccountCreationCarriesTheEngineError() {
        // mCreating is set as soon as the request is made, and the engine's answer must clear it.
        control.createMvUser(210, 1, 2, "bob", "pw", "44", "bob@example.org", "+447700900");
        assertTrue(control.getRegistrationResult().mCreating);

        // A failed creation answer whose error number must be mapped to the string resource
        // asserted below, with the result flag false.
        CGarleLin.getInstance().UserAccountCreateAccountResult(0, false, 2013, 0);

        Intent result = lastSent("solredor.Scydo.BroadCastId.REGISTRATION");
        assertFalse(result.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", true));
        assertEquals(app.getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse),
                result.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        assertFalse(control.getRegistrationResult().mCreating);
    }

    @Test
    public void aWrongCodeLeavesTheNumberUnverified() {
        String number = "+31600000001";
        // Registers one unverified mobile number first, so the failed check can be tested against
        // it.
        control.setPhoneNumbers(new UserAccount.PhoneInfo[]{new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number)}, false);

        control.validateCode(number, "0000");
        // The engine's failure answer carries the invalid-code result code, so the request counts
        // as completed but unsuccessful, the number stays unverified and no caller ID is added.
        CGarleLin.getInstance().UserAccountVerificationValidationRequestFailed(2, DialogFactory.VerificationResult.VerificationResultCode.rcValidateInvalidCode.getValue());

        assertTrue(control.getValidationRequestResult().isCompleted());
        assertFalse(control.getValidationRequestResult().isSuccessful());
        assertEquals(DialogFactory.VerificationResult.VerificationResultCode.rcValidateInvalidCode, control.getValidationRequestResult().getResultCode());
        assertFalse(control.getPhoneNumberInfo().phoneVerifyInfoList.get(0).verified);
        assertTrue(control.getCallerIdList().isEmpty());
        assertEquals(number, lastSent("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE")
                .getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
    }

    @Test
    public void onlyALowBalanceOffersCredit() {
        // A balance of 12.3 is not low, so the drawer broadcast flags a current balance and
        // checkBallance passes without sending a dialog.
        CGarleLin.getInstance().UserAccountUserBalanceInformationString(12.3f, "USD");
        assertTrue(lastSent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER")
                .getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false));
        // Counts the dialog broadcasts before the check, so the size change shows whether a new
        // dialog was sent.
        int dialogs = sent("solredor.MobileApplication.Value.ALERTDIALOG").size();
        assertTrue(control.checkBallance());
        assertEquals(dialogs, sent("solredor.MobileApplication.Value.ALERTDIALOG").size());

        // A zero balance is low, so checkBallance fails and sends exactly one more dialog
        // broadcast.
        CGarleLin.getInstance().UserAccountUserBalanceInformationString(0f, "USD");
        assertTrue(control.getBalanceInfo().low);
        assertFalse(control.checkBallance());
        assertEquals(dialogs + 1, sent("solredor.MobileApplication.Value.ALERTDIALOG").size());
    }

    @Test
    public void anAccountKeptFromBuyingInTheAppBuysOnTheWebsite() {
        // Before any answer from the engine, the purchase is not routed to the website.
        control.startInAppBilling();
        assertFalse(control.getBilling().isWebPurchase());

        // The engine refuses in-app products with empty lists, so the next start switches to web
        // purchase; two BUY_CREDIT_UPDATE broadcasts are expected in all.
        CGarleLin.getInstance().UserAccountAllowedInAppProductsResult(0, false, new String[0], new int[0]);
        control.startInAppBilling();
        assertTrue(control.getBilling().isWebPurchase());
        assertEquals(2, sent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE").size());
    }

    @Test
    public void aCancelledFeedbackIgnoresItsLateAnswer() {
        control.submitFeedback("alice", UserAccount.EIssueType.issueTypeNotListed, "No sound");
        assertEquals(DialogFactory.FeedbackState.State.WaitResponse, control.getFeedbackState().getState());
        // Cancelling while waiting means the late error answer must be ignored: the state returns
        // to Idle and counts as handled.
        control.getFeedbackState().cancel();

        CGarleLin.getInstance().UserAccountSendFeedbackError(1, 1);
        assertEquals(DialogFactory.FeedbackState.State.Idle, control.getFeedbackState().getState());
        assertTrue(control.getFeedbackState().isHandled());
    }

    @Test
    public void accountFeaturesNeedAnAccount() {
        DialogFactory.FeatureResult result = new DialogFactory.FeatureResult();
        // With no account, a VoIP call is refused and the result carries the not-logged-on
        // message, while logging in itself is allowed.
        assertFalse(control.isFeatureAllowed(DialogFactory.FeatureType.CallVoip, result));
        assertEquals(app.getString(R.string.AppUserControl_NotLoggedOn), result.message);
        assertTrue(control.isFeatureAllowed(DialogFactory.FeatureType.LogIn));

        // Starting a log-in is enough for the call check to pass, with no engine answer fed in.
        control.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        assertTrue(control.isFeatureAllowed(DialogFactory.FeatureType.CallVoip));
    }
}
