/*
 * Declares the engine's account callbacks together with the enums and holder classes they pass.
 * Most methods are notifications, but several return a value to their caller: the connection type,
 * device identifier, native cellular network type, product number, and a boolean from
 * IUserAccountGetLocation, which also fills the given LocationResult. Every enum stores explicit
 * ids. UserState and ConnectionType map unknown ids to Unknown, OutboxStatus throws
 * InvalidParameterException, and LocationResultCode has no parse at all. The two default methods
 * route call-end auto verification onto the ordinary auto verification callbacks.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

/**
 * Account events and requests of the engine: logon, registration, verification, banners,
 * feedback and location.
 */
public interface IUserAccount {
    void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean bAllowed, String[] arrProductIds, int[] arrProductPrices);
    void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber);
    void IUserAccountBannerHide();
    void IUserAccountBannerShowContent(String sImageUrl, String sActionUrl);
    void IUserAccountBannerThirdParty(String[] arrImageUrl, String[] arrActionUrl);
    void IUserAccountCallRegistrationUrl(String sUrl);
    void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference);
    void IUserAccountCancelGetLocation(int iSystemReference);
    void IUserAccountCreateAccountResult(ConnectionType eConnectType, boolean bSuccess, int iError, int iErrorCode);
    void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed);
    void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrVerificationTypes);
    void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResultCode, String sUrl);
    int IUserAccountGetConnectionType();
    void IUserAccountGetContactList();
    String IUserAccountGetDeviceIdentifier();
    boolean IUserAccountGetLocation(int iSystemReference, LocationResult locationResult);
    String IUserAccountGetNativeCellularNetworkType();
    void IUserAccountGetPushToken();
    int IUserAccountGetWxxProductNumber();
    void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);
    void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);
    void IUserAccountNotificationConfirmation(String[] arrNotificationIds);
    void IUserAccountPhoneNumberListUpdated();
    void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] iaProviderId, int[] iaType, int[] iaSignIn, String[] saName);
    void IUserAccountRegistrationFailed(int iError, int iErrorCode);
    void IUserAccountSIPProviderListResult(int iSystemReference, String[] sNames);
    void IUserAccountSendFeedbackError(int iSystemReference, int iError);
    void IUserAccountSendFeedbackOk(int iSystemReference);
    void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sParseExpression);
    void IUserAccountUserBalanceInformationString(float fTotalBalance, String sMicCurrency, String sBalanceString);
    void IUserAccountUserLogonResult(ConnectionType eConnectType, UserState eUserState, int iError, String sError);
    void IUserAccountValidatePhoneNrVerificationCode(int iVerificationType, int iPhoneNrType, String sPhoneNr);
    void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sErrorText);
    void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sErrorText);
    void IUserAccountValidateVerificationCodeResult(ConnectionType eConnectType, boolean bSuccess, int iError, int iErrorCode);
    void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode);
    void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);
    void IUserAccountVoipClientContact(String sName, String sFirst, String sSecond, String sDefaultNumber, int iFlags, String[] arrNumbers, int[] arrNumberFlags);
    void IValidateVerificationCode(int iVerificationType);

    /**
     * An auto verification that completes when the verifying call ends reports like any other
     * auto verification; the verified number stands in for the number to call.
     */
    default void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode) {
        IUserAccountAutoVerificationRequestFailed(iSystemReference, iResultCode);
    }

    default void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        // An implementation that overrides only IUserAccountAutoVerificationRequestSuccess also
        // receives this event, since the default forwards to it. Override this method to handle
        // the two cases apart.
        IUserAccountAutoVerificationRequestSuccess(iSystemReference, sVerifiedPhonenumber);
    }

    enum UserState {
        /**
         * Ids run from 0 to 10 without gaps, matching declaration order, but parse compares the
         * stored id, not the ordinal.
         */
        Unknown(0), LoggedOff(1), LoggedOn(2), LoggedOnFailed(3), NoInternet(4), Disconnected(5), Connecting(6),
        LoggingOn(7), LogonRequest(8), StartCalibrating(9), ReadyCalibrating(10);

        private final int id;

        UserState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An id with no state, such as the -1 of a missing intent extra, comes back as Unknown.
         */
        public static UserState parse(int id) {
            for (UserState state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return Unknown;
        }

        /**
         * The constant's name in words: LoggedOnFailed gives "Logged on failed".
         */
        public String toUserFriendlyString() {
            // Walks the constant name one character at a time, putting a space before each
            // upper-case letter after the first and lowering it: NoInternet gives "No internet"
            // and StartCalibrating gives "Start calibrating".
            String name = name();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // The i > 0 test keeps the first letter upper case and avoids a leading space;
                // Unknown has no later capitals and stays "Unknown".
                if (i > 0 && Character.isUpperCase(c)) {
                    text.append(' ').append(Character.toLowerCase(c));
                } else {
                    text.append(c);
                }
            }
            return text.toString();
        }
    }

    enum ConnectionType {
        Unknown(0), Manual(1), Automatic(2);

        private final int id;

        ConnectionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Ids other than 0, 1 or 2 map to Unknown and never throw.
         */
        public static ConnectionType parse(int id) {
            for (ConnectionType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    /**
     * These ids are the values kept in NotiboxMessage.m_OutboxStatus.
     */
    enum OutboxStatus {
        New(0), Unread(1), Read(2), Removed(3), Opened(4);

        private final int id;

        OutboxStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static OutboxStatus parse(int id) {
            for (OutboxStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            // Unlike UserState and ConnectionType, an id outside 0 to 4 throws, so callers parsing
            // a stored status must expect the exception.
            throw new InvalidParameterException("OutboxStatus " + id);
        }
    }

    enum LocationResultCode {
        /**
         * No parse method: the codes are only turned into ids through getId.
         */
        Ok(0), NotAvailable(1);

        private final int id;

        LocationResultCode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Filled by IUserAccountGetLocation; result stays NotAvailable unless the handler sets it.
     */
    class LocationResult {
        public LocationResultCode result = LocationResultCode.NotAvailable;
        /**
         * Left at 0.0 unless the handler sets them, so they carry a position only when result is
         * Ok.
         */
        public double latitude;
        public double longitude;
    }

    class WxxProduct {
        public int wxxProductNr;
    }

    /**
     * A mutable pair of strings; the constructor stores both as given, with no check for null or
     * empty values.
     */
    class UserAccountInfo {
        public String sUserName;
        public String sPassword;

        public UserAccountInfo(String sUserName, String sPassword) {
            this.sUserName = sUserName;
            this.sPassword = sPassword;
        }
    }
}
