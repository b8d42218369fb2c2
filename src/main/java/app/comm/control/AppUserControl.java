package app.comm.control;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.comm.billing.InAppBilling;
import app.comm.plans.PlanRegistry;
import app.log.DebugLog;
import app.log.Logger;
import shared.MobileVoip.AppLog;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import solredor.VoipGain.R;

/**
 * The account controller. It asks the engine (the UserAccount facade) to log on, create accounts,
 * verify phone numbers, fetch URLs and send feedback, turns the engine's IUserAccount answers into
 * its own state, and tells the screens through broadcasts. It is also the app's dialog and toast
 * service: a toast or dialog becomes a POPUP_TOAST or ALERTDIALOG broadcast that the screen in
 * front (BaseActivity) shows.
 */
public class AppUserControl implements DialogFactory, IUserAccount, IUserAlert {

    private final MobileApplication app;
    /**
     * The product number reported while no product has been chosen (wxxProduct -1).
     */
    private final int appId;

    private CallModel callModel;
    private ConfigStorage configStorage;
    private ConnectionsCallback connections;
    private ChatHandler chatHandler;
    private CallHistoryData callHistory;

    private IUserAccount.UserState currentUserState = IUserAccount.UserState.Unknown;
    /**
     * Updated at every logon result, even when the state is unchanged.
     */
    private IUserAccount.UserState lastUserState = IUserAccount.UserState.Unknown;
    private String userName = null;
    /**
     * The credentials from the last logon or registration; getAccountInfo hands them out.
     */
    private String password = null;
    /** The product chosen at login or registration; -1 means the app's own (appId). */
    private int wxxProduct = -1;

    private final BalanceInfo balanceInfo = new BalanceInfo();
    private BillingState billing = null;
    /**
     * Stays false until the engine reports the in-app products; until then a purchase goes to the
     * store.
     */
    private boolean inAppProductsKnown = false;
    private boolean inAppAllowed = false;
    private String[] inAppProducts = new String[0];

    /**
     * Null means no list has come yet, as distinct from an empty list.
     */
    private String[] sipProviders = null;
    private ArrayList<ProviderEntry> providers = null;
    private ProviderListState providerListState = ProviderListState.Idle;
    private final RegistrationResult registrationResult = new RegistrationResult();

    /**
     * Null before the first request; a request sets an rcUnknown placeholder until its answer
     * arrives.
     */
    private VerificationResult verificationRequestResult = null;
    private VerificationResult validationRequestResult = null;
    private Verification.Selection pendingSelection = Verification.Selection.Unspecified;
    /**
     * Many engine answers carry no number, so the broadcasts use this one: the number last asked
     * about.
     */
    private String verifyingNumber = null;
    /** True from the auto-verify call until the engine has judged it (completeAutoVerification). */
    private boolean autoVerifyCompleting = false;
    private UserAccount.PhoneNumberInfo phoneNumberInfo = null;
    /**
     * Numbers verified in this process. The set is only added to, so their flags survive
     * setPhoneNumbers.
     */
    private final HashSet<String> verifiedNumbers = new HashSet<>();
    /**
     * Null means the caller ID is read from the engine again on the next call.
     */
    private String callerId = null;

    private final FeedbackState feedbackState = new FeedbackState();

    /**
     * Top-up references map to their callbacks; auto-login page references are in websiteRequests.
     * Both are answered by IUserAccountGetAutoLoginUrlResult.
     */
    private final HashMap<Integer, UrlCallback> urlCallbacks = new HashMap<>();
    private final HashSet<Integer> websiteRequests = new HashSet<>();

    /**
     * Both the map and nextDialogId change only while synchronized on the map.
     */
    private final HashMap<Integer, DialogConfig> dialogConfigs = new HashMap<>();
    private int nextDialogId = 0;
    /**
     * Once set, this is never cleared: no toast or dialog is sent after shutdown.
     */
    private boolean shutDown = false;

    public AppUserControl(MobileApplication app, int appId) {
        this.app = app;
        this.appId = appId;
    }

    /** The session cache is handed on as null (MobileApplication.onCreate); nothing is cached. */
    public void init(CallModel callModel, ConfigStorage configStorage, ConnectionsCallback connections, WakeUpHandler sessionCache,
                     ChatHandler chatHandler, CallHistoryData callHistory) {
        this.callModel = callModel;
        this.configStorage = configStorage;
        this.connections = connections;
        this.chatHandler = chatHandler;
        this.callHistory = callHistory;
    }

    private void send(Intent intent) {
        // The package restriction keeps every broadcast inside the app.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private String text(int resId) {
        return app.getResources().getString(resId);
    }

    // ******************************************************************************************
    // User state and identity
    // ******************************************************************************************

    @Override
    public IUserAccount.UserState getCurrentUserState() {
        return currentUserState;
    }

    /** The state before the last change. */
    public IUserAccount.UserState getLastUserState() {
        return lastUserState;
    }

    public boolean isUserLoggedOff() {
        // Every state except LoggedOn counts as logged off, including Unknown.
        return currentUserState != IUserAccount.UserState.LoggedOn;
    }

    /** The engine's logon state for that user; 0 while a logon of it is running. */
    public int getLoginState(String userName) {
        return UserAccount.getInstance().GetLogonState(userName);
    }

    /** The engine's account name, else the name last logged on with; null when none is known. */
    public String getUserName() {
        // GetCurrentUserName returns "" rather than null, so an empty name falls back to the
        // stored one.
        String name = UserAccount.getInstance().GetCurrentUserName();
        if (name != null && !name.isEmpty())
            return name;
        return userName;
    }

    @Override
    public IUserAccount.UserAccountInfo getAccountInfo() {
        String name = getUserName();
        if (name == null)
            return null;
        // The password is "" when none was kept.
        return new IUserAccount.UserAccountInfo(name, password != null ? password : "");
    }

    /** The label of the account's product, as the provider lists named it; null when not known. */
    public String getLabelName() {
        // The first plan with this product wins; before any provider list has arrived, nothing
        // matches.
        int product = IUserAccountGetWxxProductNumber();
        for (ProviderEntry plan : PlanRegistry.getInstance().getPlans()) {
            if (plan.wxxProduct == product)
                return plan.label;
        }
        return null;
    }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return app.getApplicationType();
    }

    // ******************************************************************************************
    // Log on and off
    // ******************************************************************************************

    /**
     * Hands the credentials to the engine and starts a logon. A wxxProduct of -1 keeps the current
     * product. Returns false when the engine refuses to start it.
     */
    public boolean triggerLogInWithUserNameAndPasswordAndLogIn(String userName, String password, String sipProvider, String sipServer, int port,
                                                                String proxyServer, int wxxProduct) {
        this.userName = userName;
        this.password = password;
        // A negative product keeps the earlier choice.
        if (wxxProduct >= 0)
            this.wxxProduct = wxxProduct;
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.User, "Log on " + userName);
        // 0 means the logon started; the outcome comes through IUserAccountUserLogonResult.
        return UserAccount.getInstance().LogOn(userName, password, sipProvider, sipServer, proxyServer, port) == 0;
    }

    /** The SipGo logon: through a listed SIP provider, or through a server the user typed in. */
    public boolean triggerLogInWithTokenAndLogInForSipGoInstance(String userName, String password, String sipProvider, String sipServer,
                                                                  String proxyServer, int port) {
        // Passing -1 leaves the product unchanged. The two methods take port and proxyServer in
        // different orders.
        return triggerLogInWithUserNameAndPasswordAndLogIn(userName, password, sipProvider, sipServer, port, proxyServer, -1);
    }

    /** The SIP providers the engine listed; empty (and asked for) until the list has come. */
    public String[] GetSipGoProviders() {
        if (sipProviders == null) {
            // A new request goes out on every call until the list arrives.
            UserAccount.getInstance().RequestSIPProviderList();
            return new String[0];
        }
        return sipProviders;
    }

    public void signOut() {
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.User, "Log off");
        UserAccount.getInstance().LogOff();
    }

    @Override
    public void IUserAccountUserLogonResult(ConnectionType eConnectType, UserState eUserState, int iError, String sError) {
        DebugLog.debug(this, "UserLogonResult - state=%s, error=%d", eUserState, iError);
        // After a repeated result the last and current states are equal, so the "changed" steps
        // below are skipped.
        lastUserState = currentUserState;
        currentUserState = eUserState;

        Intent state = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        state.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eUserState.getId());
        state.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", lastUserState.getId());
        // A failed logon carries the engine's texts for it; the login screen shows them.
        if (iError != 0) {
            ErrorCode code = ErrorCode.fromCode(iError);
            String message = ErrorCode.getErrorMessage(code, app);
            if (sError != null && !sError.isEmpty())
                message = message + " " + sError;
            // These are the same error keys the registration broadcast uses.
            state.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", message);
            state.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", ErrorCode.getErrorHeader(code, app));
        }

        // Side effects happen only on a real change of state.
        if (lastUserState != currentUserState) {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.User, "User state " + eUserState.toUserFriendlyString());
            if (currentUserState != IUserAccount.UserState.LoggedOn) {
                // The balance is cleared, so checkBallance after logging on again waits for a
                // fresh balance.
                balanceInfo.text = null;
                balanceInfo.low = false;
            }
            // Calls need a logged-on account.
            if (callModel != null) {
                callModel.setCallBlocked(currentUserState != IUserAccount.UserState.LoggedOn);
                callModel.onUserStateChanged();
            }
        }
        // CURRENT_USER_STATE goes out for every result; CURRENT_USER_STATE_CHANGED carries the
        // same extras, only on a change.
        send(state);
        if (lastUserState != currentUserState) {
            Intent changed = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
            changed.putExtras(state);
            send(changed);
        }
    }

    // ******************************************************************************************
    // Registration (create an account)
    // ******************************************************************************************

    public void createMvUser(int wxxProduct, int product, int brand, String userName, String password, String countryCode, String email, String phoneNumber) {
        // This flag stays true until sendRegistrationResult.
        registrationResult.mCreating = true;
        this.wxxProduct = wxxProduct;
        this.userName = userName;
        this.password = password;
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Creation, "Create account " + userName + " for product " + wxxProduct);
        UserAccount.getInstance().CreateAccount(wxxProduct, product, brand, userName, password, countryCode, email, phoneNumber);
    }

    public RegistrationResult getRegistrationResult() {
        return registrationResult;
    }

    /**
     * The provider list received from the engine, or null while there is none. With
     * requestIfMissing the list is asked for, and PROVIDER_LIST_STATE tells when it has come.
     */
    public ArrayList<ProviderEntry> getReceivedProviders(boolean requestIfMissing) {
        // The Receiving state stops duplicate requests; stopProviderList resets it, so the next
        // call asks again.
        if (providers == null && requestIfMissing && providerListState != ProviderListState.Receiving) {
            setProviderListState(ProviderListState.Receiving);
            UserAccount.getInstance().RequestProviderList();
        }
        return providers;
    }

    /** The product marked as selected in the provider list. */
    public int getApplicationCode() {
        return IUserAccountGetWxxProductNumber();
    }

    /** Stops waiting for the provider list; a list that still comes is kept. */
    public void stopProviderList() {
        // No broadcast is sent here; screens keep the last PROVIDER_LIST_STATE they got.
        if (providerListState == ProviderListState.Receiving)
            providerListState = ProviderListState.Idle;
    }

    private void setProviderListState(ProviderListState state) {
        providerListState = state;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        intent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", state.getValue());
        send(intent);
    }

    @Override
    public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] iaProviderId, int[] iaType, int[] iaSignIn, String[] saName) {
        ArrayList<ProviderEntry> list = new ArrayList<>();
        // Each array must hold at least iProviderListCount entries.
        for (int i = 0; i < iProviderListCount; i++)
            list.add(new ProviderEntry(iaProviderId[i], iaType[i], iaSignIn[i], saName[i]));
        providers = list;
        // PlanRegistry gets the same list, which getLabelName searches.
        PlanRegistry.getInstance().setPlans(list);
        setProviderListState(ProviderListState.Received);
    }

    @Override
    public void IUserAccountCreateAccountResult(ConnectionType eConnectType, boolean bSuccess, int iError, int iErrorCode) {
        // Both callbacks end the registration through sendRegistrationResult.
        sendRegistrationResult(bSuccess, iError);
    }

    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        sendRegistrationResult(false, iError);
    }

    private void sendRegistrationResult(boolean success, int error) {
        registrationResult.mCreating = false;
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Creation, "Create account result " + success + " (" + error + ")");
        Intent intent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", success);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);
        if (!success) {
            ErrorCode code = ErrorCode.fromCode(error);
            intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", ErrorCode.getErrorMessage(code, app));
            intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", ErrorCode.getErrorHeader(code, app));
        }
        send(intent);
    }

    @Override
    public void IUserAccountSIPProviderListResult(int iSystemReference, String[] sNames) {
        // A null answer becomes empty, so GetSipGoProviders stops asking.
        sipProviders = sNames != null ? sNames : new String[0];
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        // Example: with wxxProduct -1 and appId 7, the answer is 7.
        return wxxProduct >= 0 ? wxxProduct : appId;
    }

    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        openUrl(sUrl);
    }

    // ******************************************************************************************
    // Caller ID and phone number verification
    // ******************************************************************************************

    /** The account's phone numbers with their verified flags. */
    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        // GetPhoneNumberInfo never returns null, so the first answer stays cached.
        if (phoneNumberInfo == null)
            phoneNumberInfo = UserAccount.getInstance().GetPhoneNumberInfo();
        return phoneNumberInfo;
    }

    /**
     * Stores the whole number list. A number keeps its verified flag, and a number the engine has
     * verified meanwhile gets it. With notify, PHONE_VERIFICATION_UPDATE tells the screens.
     */
    public void setPhoneNumbers(UserAccount.PhoneInfo[] numbers, boolean notify) {
        UserAccount.PhoneNumberInfo old = getPhoneNumberInfo();
        UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
        // The VoIP-in number is carried over; only the listed numbers change.
        info.VoipInNr = old.VoipInNr;
        for (UserAccount.PhoneInfo number : numbers) {
            // A number counts as verified if it was marked in this process or verified in the old
            // list.
            boolean verified = verifiedNumbers.contains(number.phoneNr);
            for (UserAccount.PhoneVerifyInfo known : old.phoneVerifyInfoList) {
                if (known.verified && known.phoneInfo.phoneNr.equals(number.phoneNr))
                    verified = true;
            }
            info.phoneVerifyInfoList.add(new UserAccount.PhoneVerifyInfo(number, verified));
        }
        // The local list is replaced before the engine gets the numbers, which carry no flags.
        phoneNumberInfo = info;
        UserAccount.getInstance().SetPhoneNumbers(numbers);
        if (notify)
            send("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
    }

    @Override
    public String getCallerId() {
        // GetCallerId gives "" rather than null, so an empty caller ID is cached as well.
        if (callerId == null)
            callerId = UserAccount.getInstance().GetCallerId();
        return callerId;
    }

    /** Sets the number called parties see; "" with anonymous set calls without a caller ID. */
    public void setCallerId(String phoneNumber, boolean anonymous) {
        // The cache is set at once, without waiting for the engine.
        callerId = phoneNumber;
        UserAccount.getInstance().SetCallerId(phoneNumber, anonymous);
    }

    /** The verified numbers a call can show as caller ID. */
    @Override
    public ArrayList<String> getCallerIdList() {
        ArrayList<String> list = new ArrayList<>();
        for (UserAccount.PhoneVerifyInfo entry : getPhoneNumberInfo().phoneVerifyInfoList) {
            if (entry.verified)
                list.add(entry.phoneInfo.phoneNr);
        }
        return list;
    }

    /**
     * Asks which ways of verifying the number the account allows ("allowed_types"). The answer for
     * an earlier number is dropped first.
     */
    public void PrepareVerification(String phoneNumber) {
        verifyingNumber = phoneNumber;
        // Clearing "allowed_types" means the method screen sees no types until the new answer is
        // stored.
        app.getSharedPreferences("allowed_types", 0).edit().clear().commit();
        UserAccount.getInstance().RequestAllowedVerificationTypes(phoneNumber);
    }

    public void requestTextVerification(String phoneNumber) {
        startVerificationRequest(Verification.Selection.Text, phoneNumber);
        UserAccount.getInstance().RequestSmsVerification(phoneNumber);
    }

    public void requestCallVerification(String phoneNumber) {
        startVerificationRequest(Verification.Selection.PhoneCall, phoneNumber);
        UserAccount.getInstance().RequestNarratorVerification(phoneNumber);
    }

    /** Asks the engine for a number to call from this phone; the call verifies its SIM number. */
    public void requestAutoVerify() {
        // The flag is reset so the next answer is taken as stage one: the number to call.
        autoVerifyCompleting = false;
        // Null leaves verifyingNumber as it is; stage one's answer supplies the number.
        startVerificationRequest(Verification.Selection.AutoVerify, null);
        UserAccount.getInstance().RequestAutoVerification();
    }

    public void cancelAutoVerify(String phoneNumber) {
        autoVerifyCompleting = false;
        UserAccount.getInstance().CancelAutoVerification(phoneNumber);
    }

    /** The auto-verify call has ended; the engine judges whether it verified the number. */
    @Override
    public void completeAutoVerification(String phoneNumber) {
        // The flag makes the next auto-verification answer count as stage two.
        autoVerifyCompleting = true;
        UserAccount.getInstance().CompleteAutoVerification(phoneNumber);
    }

    public void validateCode(String phoneNumber, String code) {
        verifyingNumber = phoneNumber;
        // The rcUnknown placeholder lets the screen see a pending validation rather than the old
        // result.
        validationRequestResult = new VerificationResult(false, false, VerificationResult.VerificationResultCode.rcUnknown, null);
        UserAccount.getInstance().ValidateVerificationCode(phoneNumber, code);
    }

    public VerificationResult getVerificationRequestResult() {
        return verificationRequestResult;
    }

    public VerificationResult getValidationRequestResult() {
        return validationRequestResult;
    }

    private void startVerificationRequest(Verification.Selection selection, String phoneNumber) {
        pendingSelection = selection;
        if (phoneNumber != null)
            verifyingNumber = phoneNumber;
        verificationRequestResult = new VerificationResult(false, false, VerificationResult.VerificationResultCode.rcUnknown, null);
    }

    /**
     * The request is done but failed: the engine's result code, with a general error text.
     */
    private VerificationResult failure(int resultCode) {
        return new VerificationResult(true, false, VerificationResult.VerificationResultCode.fromValue(resultCode),
                ErrorServerInfo.getInstance().GetMediumText(text(R.string.VCCBError_default)));
    }

    private void sendVerificationUpdate(String action, String phoneNumber, int resultCode) {
        Intent intent = new Intent(action);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        // A number not in the list, or null, is sent as Unspecified.
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", numberType(phoneNumber).getId());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", pendingSelection.getValue());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode);
        send(intent);
    }

    private UserAccount.PhoneNumberType numberType(String phoneNumber) {
        for (UserAccount.PhoneVerifyInfo entry : getPhoneNumberInfo().phoneVerifyInfoList) {
            if (entry.phoneInfo.phoneNr.equals(phoneNumber))
                return entry.phoneInfo.phoneNrType;
        }
        return UserAccount.PhoneNumberType.Unspecified;
    }

    private void requestAnswered(VerificationResult result) {
        verificationRequestResult = result;
        sendVerificationUpdate("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", verifyingNumber, result.getResultCode().getValue());
    }

    /** A code was judged: a valid one marks the number verified in the list. */
    private void validationAnswered(String phoneNumber, VerificationResult result) {
        validationRequestResult = result;
        if (result.isSuccessful() && phoneNumber != null)
            markVerified(phoneNumber);
        sendVerificationUpdate("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", phoneNumber, result.getResultCode().getValue());
    }

    private void markVerified(String phoneNumber) {
        // The number goes into the set first, so its flag survives a later setPhoneNumbers.
        verifiedNumbers.add(phoneNumber);
        // Every list entry with this number is marked, not only the first.
        for (UserAccount.PhoneVerifyInfo entry : getPhoneNumberInfo().phoneVerifyInfoList) {
            if (entry.phoneInfo.phoneNr.equals(phoneNumber))
                entry.verified = true;
        }
        send("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
    }

    /** A new object each time: the code screen tells a new result from one it handled by identity. */
    private static VerificationResult success() {
        return new VerificationResult(true, true, VerificationResult.VerificationResultCode.rcSuccess, null);
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sParseExpression) {
        requestAnswered(success());
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int iResultCode) {
        requestAnswered(failure(iResultCode));
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
        requestAnswered(success());
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode) {
        requestAnswered(failure(iResultCode));
    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
        // An iError of 0 means the new code was sent.
        requestAnswered(iError == 0 ? success() : failure(iErrorCode));
    }

    /**
     * Both stages of auto-verify answer here: first the number to call, then (after
     * completeAutoVerification) the verified number. The second is stored in "autoverify_prefs" for
     * the auto-verify screen, which reads it when the user comes back from the call.
     */
    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber) {
        // Stage two: the number the engine reports as verified.
        if (autoVerifyCompleting) {
            autoVerifyCompleting = false;
            verificationRequestResult = success();
            markVerified(sAutoVerifyNumber);
            // No request broadcast is sent here; the screen reads the stored result when it comes
            // back.
            storeAutoVerifyResult(true, VerificationResult.VerificationResultCode.rcSuccess, sAutoVerifyNumber);
        } else {
            // Stage one: the broadcast carries the number to call.
            verifyingNumber = sAutoVerifyNumber;
            requestAnswered(success());
        }
    }

    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
        if (autoVerifyCompleting) {
            autoVerifyCompleting = false;
            verificationRequestResult = failure(iResultCode);
            storeAutoVerifyResult(false, verificationRequestResult.getResultCode(), verifyingNumber);
        } else {
            requestAnswered(failure(iResultCode));
        }
    }

    private void storeAutoVerifyResult(boolean success, VerificationResult.VerificationResultCode code, String phoneNumber) {
        SharedPreferences.Editor editor = app.getSharedPreferences("autoverify_prefs", 0).edit();
        // "Available" tells the screen that a result is waiting.
        editor.putBoolean("Available", true);
        editor.putBoolean("Success", success);
        editor.putInt("ResultCode", code.getValue());
        editor.putString("AutoVerifyNumber", phoneNumber != null ? phoneNumber : "");
        // Always Mobile, because auto-verify proves the phone's own number.
        editor.putInt("PhoneType", UserAccount.PhoneNumberType.Mobile.getId());
        editor.putString("Alert", success ? "" : ErrorServerInfo.getInstance().GetMediumText(text(R.string.VCCBError_default)));
        editor.putString("Title", success ? "" : ErrorServerInfo.getInstance().GetHeader(text(R.string.VCCBError_title)));
        // commit writes at once, so the screen can read the result right away.
        editor.commit();
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        DebugLog.debug(this, "Auto verify cancelled");
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
        DebugLog.debug(this, "Auto verify cancel failed (%d)", iResultCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        // These answers carry no number, so the number from the last request is used.
        validationAnswered(verifyingNumber, success());
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode) {
        validationAnswered(verifyingNumber, failure(iResultCode));
    }

    @Override
    public void IUserAccountValidateVerificationCodeResult(ConnectionType eConnectType, boolean bSuccess, int iError, int iErrorCode) {
        // A null text makes codeFailure use the ErrorCode message.
        validationAnswered(verifyingNumber, bSuccess ? success() : codeFailure(iError, null));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sErrorText) {
        validationAnswered(sPhoneNr, bSuccess ? success() : codeFailure(iError, sErrorText));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sErrorText) {
        validationAnswered(sPhoneNr, codeFailure(iError, sErrorText));
    }

    /** A code the engine refused; its ErrorCode says whether the code itself was wrong. */
    private VerificationResult codeFailure(int error, String errorText) {
        ErrorCode code = ErrorCode.fromCode(error);
        // Only these two codes count as a wrong code; every other error is rcUnknown.
        boolean invalidCode = code == ErrorCode.userAccountCheckVerificationCodeCodeInvalid || code == ErrorCode.userAccountCheckVerificationCodeCodeTooShort;
        return new VerificationResult(true, false,
                invalidCode ? VerificationResult.VerificationResultCode.rcValidateInvalidCode : VerificationResult.VerificationResultCode.rcUnknown,
                errorText != null && !errorText.isEmpty() ? errorText : ErrorCode.getErrorMessage(code, app));
    }

    /** The engine asks for a code to be entered: the screens move to code entry. */
    @Override
    public void IValidateVerificationCode(int iVerificationType) {
        pendingSelection = Verification.Selection.Validate;
        // rcUnknown, because nothing has been judged yet.
        sendVerificationUpdate("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", verifyingNumber, VerificationResult.VerificationResultCode.rcUnknown.getValue());
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iVerificationType, int iPhoneNrType, String sPhoneNr) {
        // The number is set first, so the broadcast carries it.
        verifyingNumber = sPhoneNr;
        IValidateVerificationCode(iVerificationType);
    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        // The engine's list replaces the local one, and the caller ID is read again on next use.
        phoneNumberInfo = UserAccount.getInstance().GetPhoneNumberInfo();
        callerId = null;
        send("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
    }

    /** Stored as one flag per verification type; PHONE_VERIFICATION_UPDATE tells the method choice screen. */
    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrVerificationTypes) {
        SharedPreferences.Editor editor = app.getSharedPreferences("allowed_types", 0).edit();
        // Every type is stored as false first, so a type missing from the answer reads false
        // rather than absent.
        editor.clear();
        for (VerificationType.VerifyType type : VerificationType.VerifyType.values())
            editor.putBoolean(type.toString(), false);
        // arrVerificationTypes must hold at least iAllowedTypesCount entries.
        for (int i = 0; i < iAllowedTypesCount; i++)
            editor.putBoolean(arrVerificationTypes[i].type.toString(), true);
        editor.commit();
        send("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode) {
        DebugLog.debug(this, "Allowed verification types not received (%d)", iResultCode);
    }

    /** Whether calls without a caller ID are allowed; the call controller reads it before a call. */
    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed) {
        app.getSharedPreferences("anonymous_callerid", 0).edit().putBoolean("Allowed", bAllowed).commit();
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode) {
        DebugLog.debug(this, "Anonymous caller ID permission not received (%d)", iResultCode);
    }

    // ******************************************************************************************
    // Feature permission
    // ******************************************************************************************

    @Override
    public boolean isFeatureAllowed(FeatureType featureType) {
        return isFeatureAllowed(featureType, new FeatureResult());
    }

    /**
     * Logging on and the forgotten-name pages are for everyone. Everything else needs an account,
     * and local access also the country of the phone's SIM. A refusal fills result.
     */
    public boolean isFeatureAllowed(FeatureType featureType, FeatureResult result) {
        switch (featureType) {
            case LogIn:
            case ForgotUsername:
            case ForgotPassword:
                return true;
            default:
                break;
        }
        // Only a known name is checked, not the logon state; a name from an earlier logon passes.
        if (getUserName() == null) {
            result.message = text(R.string.AppUserControl_NotLoggedOn);
            result.reason = result.message;
            return false;
        }
        // A SIM country code of 0 or below counts as none.
        if (featureType == FeatureType.LocalAccess && (callHistory == null || callHistory.getSimMobileCountryCodeValue() <= 0)) {
            result.reason = text(R.string.AppUserControl_PermissionNoPhoneCountryReason);
            result.message = result.reason;
            return false;
        }
        return true;
    }

    public void ShowNoFeatureDialog() {
        showDialog(text(R.string.AppUserControl_PermissionDialogTitle), text(R.string.AppUserControl_NotLoggedOn),
                new DialogConfig.DialogButton(text(R.string.Global_ButtonTextOk), null), null);
    }

    // ******************************************************************************************
    // Balance, buying credit and web pages
    // ******************************************************************************************

    public BalanceInfo getBalanceInfo() {
        return balanceInfo;
    }

    @Override
    public void IUserAccountUserBalanceInformationString(float fTotalBalance, String sMicCurrency, String sBalanceString) {
        balanceInfo.text = sBalanceString;
        // A zero balance counts as low.
        balanceInfo.low = fTotalBalance <= 0;
        // The main screen and the drawer each get a broadcast with the same extras.
        for (String action : new String[]{"solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN", "solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER"}) {
            Intent intent = new Intent(action);
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
            intent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sBalanceString);
            // The login screen also brings itself up to date from this broadcast.
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", currentUserState.getId());
            send(intent);
        }
    }

    /**
     * True when the last reported balance is not low. A low balance offers to buy credit.
     */
    @Override
    public boolean checkBallance() {
        if (balanceInfo.text != null && !balanceInfo.low)
            return true;
        // An unknown balance (no text yet) also leads here.
        showDialog(text(R.string.Global_DialogTitleWarning), text(R.string.AppUserControl_ShowBuyCreditDialogTitle),
                new DialogConfig.DialogButton(text(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startInAppBilling();
                    }
                }),
                new DialogConfig.DialogButton(text(R.string.Global_ButtonTextCancel), null));
        return false;
    }

    public BillingState getBilling() {
        return billing;
    }

    @Override
    public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean bAllowed, String[] arrProductIds, int[] arrProductPrices) {
        inAppProductsKnown = true;
        inAppAllowed = bAllowed;
        inAppProducts = arrProductIds != null ? arrProductIds : new String[0];
    }

    /**
     * Buys credit. When the engine said the account may not buy in the app, the purchase is a web
     * purchase; otherwise the store is asked. Either way BUY_CREDIT_UPDATE tells the screen to
     * read getBilling().
     */
    @Override
    public void startInAppBilling() {
        // Only a known refusal makes this a web purchase; before the engine answers, the store is
        // tried.
        if (inAppProductsKnown && !inAppAllowed) {
            billing = new BillingState(BillingState.State.PurchaseFailed, true, null);
            send("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
            return;
        }
        billing = new BillingState(BillingState.State.Pending, false, null);
        // The first listed product is used, or null when none is listed.
        InAppBilling.purchase(inAppProducts.length > 0 ? inAppProducts[0] : null, new InAppBilling.PurchaseListener() {
            @Override
            public void onPurchaseResult(String productId, boolean paid) {
                AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.User, "In-app purchase of " + productId + ", paid: " + paid);
                if (paid)
                    billing.setResult(BillingState.State.PurchaseOk, null);
                else
                    billing.setResult(BillingState.State.PurchaseFailed, text(R.string.AppUserControl_InAppBillingUnavailable));
                send("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
            }
        });
    }

    /** Opens the buy-credit page of the app's own site. */
    public void openWebsite() {
        // Example: a name of "My App" gives "myapp" in the page address.
        String site = text(R.string.hello).toLowerCase(Locale.US).replace(" ", "");
        openUrl(String.format(Locale.US, text(R.string.AppUserControl_OpenWebsiteMessage_buycredit), site));
    }

    /** Opens the page logged on as the account: the engine turns the URL into one that logs on. */
    public void openAutoLoginWebsite(String url) {
        if (currentUserState != IUserAccount.UserState.LoggedOn) {
            // When logged off, the page opens as given, without auto login.
            openUrl(url);
            return;
        }
        // The reference is kept so its answer opens a browser.
        websiteRequests.add(UserAccount.getInstance().GetAutoLoginUrl(url));
    }

    /** Asks for the mobile top-up page of a number; the callback gets the answer. */
    public int getMobileTopUpUrl(UrlCallback callback, String phoneNumber) {
        int reference = UserAccount.getInstance().GetMobileTopUpUrl(phoneNumber);
        urlCallbacks.put(reference, callback);
        return reference;
    }

    public void cancelGetUrl(int reference) {
        // The callback is removed first, so a late answer to this reference is dropped.
        urlCallbacks.remove(reference);
        UserAccount.getInstance().CancelGetUrl(reference);
    }

    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResultCode, String sUrl) {
        // Success needs result code 0 and a non-empty URL.
        boolean ok = iResultCode == 0 && sUrl != null && !sUrl.isEmpty();
        UrlCallback callback = urlCallbacks.remove(iSystemReference);
        // A top-up callback is checked first; an unknown reference is ignored.
        if (callback != null) {
            if (ok)
                callback.onUrlReceived(sUrl);
            else
                callback.onUrlFailed();
        } else if (websiteRequests.remove(iSystemReference)) {
            if (ok)
                openUrl(sUrl);
            else
                showToast(text(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(text(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
        }
    }

    // ******************************************************************************************
    // Feedback and notification box
    // ******************************************************************************************

    public void submitFeedback(String userName, UserAccount.EIssueType issueType, String text) {
        // WaitResponse is set before sending, so feedbackAnswered accepts the answer.
        feedbackState.setState(FeedbackState.State.WaitResponse);
        send("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
        UserAccount.getInstance().SendFeedback(userName, issueType.getId(), text);
    }

    public FeedbackState getFeedbackState() {
        return feedbackState;
    }

    @Override
    public void IUserAccountSendFeedbackOk(int iSystemReference) {
        feedbackAnswered(FeedbackState.State.Submitted);
    }

    @Override
    public void IUserAccountSendFeedbackError(int iSystemReference, int iError) {
        feedbackAnswered(FeedbackState.State.Error);
    }

    /** An answer to a submission that was cancelled meanwhile is dropped. */
    private void feedbackAnswered(FeedbackState.State state) {
        // Only a submission still waiting takes the answer.
        if (feedbackState.getState() != FeedbackState.State.WaitResponse)
            return;
        feedbackState.setState(state);
        send("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
    }

    public void setNotiboxMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        UserAccount.getInstance().updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp, status);
    }

    // ******************************************************************************************
    // What the engine asks about the device and the app
    // ******************************************************************************************

    @Override
    public int IUserAccountGetConnectionType() {
        // init must have run before the engine asks.
        return connections.IConnectionsGetCurrentInternetConnectionType();
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        return connections.IConnectionsGetCurrentNativeCellularNetworkType();
    }

    /** The app identity the call controller generated and stored ("VerificationAppIdentity"). */
    @Override
    public String IUserAccountGetDeviceIdentifier() {
        // "" when no identity is stored.
        return configStorage.getConfigString("VerificationAppIdentity", "");
    }

    /** Hands the push token the app registered with ("PushToken") to the engine. */
    @Override
    public void IUserAccountGetPushToken() {
        String token = configStorage.getConfigString("PushToken", "");
        // An empty token is not passed to the engine.
        if (!token.isEmpty())
            UserAccount.getInstance().SetPushToken(token, app.getPackageName(), 0);
    }

    /** Answers at once with the last known position; without location permission there is none. */
    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, LocationResult locationResult) {
        Location best = null;
        // Either the fine or the coarse location permission is enough.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked; the newest fix wins.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        }
        if (best == null) {
            locationResult.result = LocationResultCode.NotAvailable;
        } else {
            locationResult.result = LocationResultCode.Ok;
            locationResult.latitude = best.getLatitude();
            locationResult.longitude = best.getLongitude();
        }
        // Always true, because the answer is filled in before returning.
        return true;
    }

    /** Locations are answered at once, so there is nothing to cancel. */
    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {
    }

    /** The engine starts sending the account's VoIP contacts: the old list is dropped. */
    @Override
    public void IUserAccountGetContactList() {
        chatHandler.clearVoipContacts();
    }

    @Override
    public void IUserAccountVoipClientContact(String sName, String sFirst, String sSecond, String sDefaultNumber, int iFlags, String[] arrNumbers, int[] arrNumberFlags) {
        chatHandler.addVoipContact(sName, sFirst, sSecond, sDefaultNumber, iFlags, arrNumbers, arrNumberFlags);
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] arrNotificationIds) {
        DebugLog.debug(this, "Notifications confirmed: %d", arrNotificationIds != null ? arrNotificationIds.length : 0);
    }

    /** No screen shows banners; they are only logged. */
    @Override
    public void IUserAccountBannerShowContent(String sImageUrl, String sActionUrl) {
        DebugLog.debug(this, "Banner %s -> %s", sImageUrl, sActionUrl);
    }

    @Override
    public void IUserAccountBannerHide() {
        DebugLog.debug(this, "Banner hidden");
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] arrImageUrl, String[] arrActionUrl) {
        DebugLog.debug(this, "Third-party banners: %d", arrImageUrl != null ? arrImageUrl.length : 0);
    }

    // ******************************************************************************************
    // Dialogs and toasts
    // ******************************************************************************************

    @Override
    public void IUserAlertStatus(String sStatus) {
        showToast(sStatus, Toast.LENGTH_LONG, 0);
    }

    @Override
    public void IUserAlertAlert(String sAlert) {
        showDialog(text(R.string.Global_DialogTitleWarning), sAlert, new DialogConfig.DialogButton(text(R.string.Global_ButtonTextOk), null), null);
    }

    @Override
    public void showToast(String text, int duration, int gravity) {
        // After shutdown, toasts are dropped.
        if (shutDown)
            return;
        Intent intent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", text);
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", duration);
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", gravity);
        send(intent);
    }

    /** Keeps the dialog until the screen in front fetches it by the id the broadcast carries. */
    @Override
    public void showDialog(String title, String message, DialogConfig.DialogButton positiveButton, DialogConfig.DialogButton negativeButton) {
        if (shutDown)
            return;
        int dialogId;
        synchronized (dialogConfigs) {
            // Ids start at 1 and only increase.
            dialogId = ++nextDialogId;
            dialogConfigs.put(dialogId, new DialogConfig(title, message, positiveButton, negativeButton));
        }
        Intent intent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        intent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", dialogId);
        send(intent);
    }

    /** An error with one button to close it; the dialog has no icon or gravity of its own. */
    @Override
    public void showErrorDialog(String title, String message, int icon, int gravity) {
        showDialog(title, message, new DialogConfig.DialogButton(text(R.string.Global_ButtonTextOk), null), null);
    }

    /** Each dialog is handed out once, so a second screen receiving the broadcast shows nothing. */
    @Override
    public DialogConfig getDialogConfig(int dialogId) {
        synchronized (dialogConfigs) {
            // The config is removed on fetch, so an unknown or already fetched id gives null.
            return dialogConfigs.remove(dialogId);
        }
    }

    /** The app is exiting: calls are ended, dialogs not shown yet are dropped and no new ones are sent. */
    @Override
    public void shutdown() {
        shutDown = true;
        // Calls are ended before the app stops.
        if (callModel != null)
            callModel.abortAllCalls();
        // The app exits after this: its handlers stop and it leaves the engine.
        app.stop();
        // Dialogs not fetched yet are dropped after the app has stopped.
        synchronized (dialogConfigs) {
            dialogConfigs.clear();
        }
        urlCallbacks.clear();
        websiteRequests.clear();
    }
}
