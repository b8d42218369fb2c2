/*
 * Singleton bridge between the Java side and the native engine's account functions. Each public
 * upper-case method takes CLock, calls the private native method of the same name, and releases
 * the lock; every wrapper that returns a value releases it in a finally block. An int return from
 * a request method is passed through unchanged, and the real answer comes later through the
 * matching IUserAccount callback. String getters turn a null from native code into "" through
 * textOf, and GetPhoneNumberInfo swaps a null for an empty PhoneNumberInfo. The nested types model
 * the number list: a PhoneNumberInfo holds PhoneVerifyInfo entries, and each entry wraps a
 * PhoneInfo with a PhoneNumberType.
 */
package GarleLin.UserAccount;

import GarleLin.CLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Java-side entry for the user account kept by the engine: logon, registration, phone number
 * verification, caller id, feedback and account values. Each upper-case wrapper holds CLock; the
 * answers to requests arrive through IUserAccount.
 */
public class UserAccount {
    /**
     * Created on the first getInstance call and shared by all callers after that.
     */
    private static UserAccount instance = null;
    /**
     * Implemented in native code. These are private, so code outside this class reaches the engine
     * only through the locked wrappers below.
     */
    private native int getWxxProductNr();
    private native void setPushToken(String token, String packageName, int flags);
    private native int getCurrentCountryCode();
    private native String getCurrency();
    private native String getCurrentUserName();
    private native int logOn(String userName, String password, String sipProvider, String sipServer, String proxyServer, int port);
    private native int getLogonState(String userName);
    private native void logOff();
    private native int requestSIPProviderList();
    private native int requestProviderList();
    private native int createAccount(int wxxProduct, int product, int brand, String userName, String password, String countryCode, String email, String phoneNumber);
    private native int requestAllowedVerificationTypes(String phoneNumber);
    private native int requestSmsVerification(String phoneNumber);
    private native int requestNarratorVerification(String phoneNumber);
    private native int requestAutoVerification();
    private native int completeAutoVerification(String phoneNumber);
    private native int cancelAutoVerification(String phoneNumber);
    private native int validateVerificationCode(String phoneNumber, String code);
    /**
     * May return null; GetPhoneNumberInfo replaces that with an empty object.
     */
    private native PhoneNumberInfo getPhoneNumberInfo();
    private native void setPhoneNumbers(PhoneInfo[] phoneNumbers);
    private native String getCallerId();
    private native void setCallerId(String phoneNumber, boolean anonymous);
    private native int getAutoLoginUrl(String url);
    private native int getMobileTopUpUrl(String phoneNumber);
    private native void cancelGetUrl(int reference);
    private native int sendFeedback(String userName, int issueType, String text);

    /**
     * Sets the outbox status of a notibox message on the server. Called without CLock.
     */
    public native void updateOutboxStatus(int messageStatusId, long createdTimestamp, IUserAccount.OutboxStatus status);

    /**
     * Builds the single instance the first time it is called and returns the same object on every
     * later call.
     */
    public static UserAccount getInstance() {
        if (instance==null)  {
            instance = new UserAccount();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private UserAccount() {
    }

    /**
     * The result goes into the caller's WxxProduct object instead of being returned, so the caller
     * must pass a non-null holder.
     */
    public void GetWxxProductNr(IUserAccount.WxxProduct product) {
        CLock.getInstance().myLock();
        try {
            product.wxxProductNr = getWxxProductNr();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Passes the token, package name and flags to the engine unchanged.
     */
    public void SetPushToken(String token, String packageName, int flags) {
        CLock.getInstance().myLock();
        setPushToken(token, packageName, flags);
        CLock.getInstance().myUnlock();
    }

    /**
     * The ISO 3166 numeric code of the account's country.
     */
    public int GetCurrentCountryCode() {
        CLock.getInstance().myLock();
        try {
            return getCurrentCountryCode();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The account's currency code such as "EUR", "" when unknown.
     */
    public String GetCurrency() {
        CLock.getInstance().myLock();
        try {
            // A null currency from the engine becomes "".
            return textOf(getCurrency());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public String GetCurrentUserName() {
        CLock.getInstance().myLock();
        try {
            // Gives "" when the engine knows no name; AppUserControl.getUserName then falls back
            // to the name it last logged on with.
            return textOf(getCurrentUserName());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Starts a logon: 0 when it is under way, else an ErrorCode number. The result arrives through
     * IUserAccountUserLogonResult.
     */
    public int LogOn(String userName, String password, String sipProvider, String sipServer, String proxyServer, int port) {
        CLock.getInstance().myLock();
        try {
            return logOn(userName, password, sipProvider, sipServer, proxyServer, port);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns the engine's state number unchanged; AppUserControl reads 0 as a logon of that user
     * still running.
     */
    public int GetLogonState(String userName) {
        CLock.getInstance().myLock();
        try {
            return getLogonState(userName);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void LogOff() {
        CLock.getInstance().myLock();
        logOff();
        CLock.getInstance().myUnlock();
    }

    /**
     * The list arrives later through IUserAccountSIPProviderListResult.
     */
    public int RequestSIPProviderList() {
        CLock.getInstance().myLock();
        try {
            return requestSIPProviderList();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The list arrives later through IUserAccountProviderListResult.
     */
    public int RequestProviderList() {
        CLock.getInstance().myLock();
        try {
            return requestProviderList();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The outcome arrives through IUserAccountCreateAccountResult or
     * IUserAccountRegistrationFailed.
     */
    public int CreateAccount(int wxxProduct, int product, int brand, String userName, String password, String countryCode, String email, String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return createAccount(wxxProduct, product, brand, userName, password, countryCode, email, phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The allowed types arrive through the IUserAccountGetAllowedVerificationTypesRequest success
     * or failure callback.
     */
    public int RequestAllowedVerificationTypes(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return requestAllowedVerificationTypes(phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The answer arrives through IUserAccountSmsVerificationRequestSuccess or Failed.
     */
    public int RequestSmsVerification(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return requestSmsVerification(phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The answer arrives through IUserAccountNarratorVerificationRequestSuccess or Failed.
     */
    public int RequestNarratorVerification(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return requestNarratorVerification(phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * First stage of auto-verify. It takes no number, because the engine answers with the number
     * to call.
     */
    public int RequestAutoVerification() {
        CLock.getInstance().myLock();
        try {
            return requestAutoVerification();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Second stage of auto-verify. The engine answers through the same AutoVerificationRequest
     * callbacks as the first stage.
     */
    public int CompleteAutoVerification(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return completeAutoVerification(phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public int CancelAutoVerification(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return cancelAutoVerification(phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Code and number go to the engine as given. The verdict comes back through the validation
     * callbacks.
     */
    public int ValidateVerificationCode(String phoneNumber, String code) {
        CLock.getInstance().myLock();
        try {
            return validateVerificationCode(phoneNumber, code);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The account's phone numbers with their verified flags; empty when the engine has none.
     */
    public PhoneNumberInfo GetPhoneNumberInfo() {
        CLock.getInstance().myLock();
        try {
            PhoneNumberInfo info = getPhoneNumberInfo();
            // A fresh PhoneNumberInfo has an empty list and VoipInNr "", so callers can iterate
            // over the result without a null check.
            return info == null ? new PhoneNumberInfo() : info;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Sends only the numbers and their types. Verified flags are not part of PhoneInfo.
     */
    public void SetPhoneNumbers(PhoneInfo[] phoneNumbers) {
        CLock.getInstance().myLock();
        setPhoneNumbers(phoneNumbers);
        CLock.getInstance().myUnlock();
    }

    /**
     * The number shown to called parties, "" when none is set.
     */
    public String GetCallerId() {
        CLock.getInstance().myLock();
        try {
            // A null from the engine becomes "".
            return textOf(getCallerId());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void SetCallerId(String phoneNumber, boolean anonymous) {
        CLock.getInstance().myLock();
        setCallerId(phoneNumber, anonymous);
        CLock.getInstance().myUnlock();
    }

    /**
     * The returned int is the request reference. IUserAccountGetAutoLoginUrlResult carries the
     * same reference, so callers use it as a key.
     */
    public int GetAutoLoginUrl(String url) {
        CLock.getInstance().myLock();
        try {
            return getAutoLoginUrl(url);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Also answered through IUserAccountGetAutoLoginUrlResult, under the reference returned here.
     */
    public int GetMobileTopUpUrl(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            return getMobileTopUpUrl(phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Takes a reference returned by GetAutoLoginUrl or GetMobileTopUpUrl.
     */
    public void CancelGetUrl(int reference) {
        CLock.getInstance().myLock();
        cancelGetUrl(reference);
        CLock.getInstance().myUnlock();
    }

    /**
     * issueType is an EIssueType id. The answer arrives through IUserAccountSendFeedbackOk or
     * Error.
     */
    public int SendFeedback(String userName, int issueType, String text) {
        CLock.getInstance().myLock();
        try {
            return sendFeedback(userName, issueType, text);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps null to "" and returns any other string as it is.
     */
    private static String textOf(String text) {
        return text == null ? "" : text;
    }

    /**
     * A number and its type, as handed to SetPhoneNumbers.
     */
    public static class PhoneInfo {
        public PhoneNumberType phoneNrType;
        public String phoneNr;

        public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr) {
            this.phoneNrType = phoneNrType;
            this.phoneNr = phoneNr;
        }
    }

    /**
     * verified is public and mutable; AppUserControl sets it to true in place when a code is
     * accepted.
     */
    public static class PhoneVerifyInfo {
        public PhoneInfo phoneInfo;
        public boolean verified;

        public PhoneVerifyInfo(PhoneInfo phoneInfo, boolean verified) {
            this.phoneInfo = phoneInfo;
            this.verified = verified;
        }
    }

    public static class PhoneNumberInfo {
        /**
         * Initialized, so an empty object always has a usable empty list.
         */
        public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<>();
        public String VoipInNr = "";
    }

    public enum PhoneNumberType {
        /**
         * The ids are the numbers that travel in broadcasts and preferences: Unspecified is 0,
         * Mobile 1 and VOIPIn 2.
         */
        Unspecified(0), Mobile(1), VOIPIn(2);

        private final int id;

        PhoneNumberType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An id with no type, such as the -1 of a missing extra, comes back as Unspecified.
         */
        public static PhoneNumberType parse(int id) {
            // Linear search over the three constants. For example, parse(2) gives VOIPIn and
            // parse(7) matches nothing, so it falls through to Unspecified.
            for (PhoneNumberType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Unspecified;
        }
    }

    /**
     * The kinds of feedback a user can send; the id is the constant's position.
     */
    public enum EIssueType {
        /**
         * The id comes from ordinal, so this constant's id is 0. Inserting a constant before it
         * would change the id sent to the engine.
         */
        issueTypeNotListed;

        public int getId() {
            return ordinal();
        }
    }
}
