/*
 * Defines the numeric error codes of the VoIP client as enum constants and turns them into
 * user-facing text. Each constant carries a fixed int, readable through getCode, and fromCode maps
 * an int back to its constant. getErrorHeader and getErrorMessage each first store the caller's
 * Context in a shared static field. They then pick an Android string resource for the code and
 * return whatever ErrorServerInfo.getInstance() gives back for that string, through GetHeader for
 * titles and GetMediumText for bodies. Both methods return an empty string for eNoError, and each
 * has a default branch, so every other constant gets some text.
 */
package shared.MobileVoip;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import android.content.Context;

import solredor.VoipGain.R;

/**
 * Codes are grouped by thousands: 1xxx call control, 2xxx user account, 3xxx connections, 4xxx
 * media, 5xxx session, 6xxx charge, 7xxx chat. A group's catch-all is usually its x999 value,
 * except chat, which uses 7000.
 */
public enum ErrorCode
{
	/**
	 * 0 and 1 sit outside every group; fromCode uses eUnknownError as its result for any int it
	 * has no case for.
	 */
	eNoError(0),
	eUnknownError(1),
	
	/**
	 * 1998 and 1999 sit after 1013 in declaration order but keep their own numbers, so ordinal()
	 * and getCode() are unrelated and only getCode() should be sent or stored.
	 */
	callControlUserNotLoggedOn(1001),
	callControlWrongState(1002),
	callControlCorruptCallControlMessage(1003),
	callControlCallControlMessageMissingIE(1004),
	callControlCorruptSimpleCallControlMessage(1005),
	callControlSimpleCallControlMessageMissingIE(1006),
	callControlInvalidSimpleCallControlMessage(1007),
	callControlRingingStateError(1008),
	callControlConnectedStateError(1009),
	callControlCorruptBearerMessage(1010),
	callControlUnsupportedCodec(1011),
	callControlMissingMediaAddressInboundCall(1012),
	callControlCorruptAdditionalCallControlVoipBearerMessage(1013),
	callControlSwitchingCS(1998),
	callControlUnknownError(1999),
	/**
	 * In getErrorMessage, only the login and signup constants of this group have their own
	 * resource string; the others, such as 2003 or 2014, fall to the default message.
	 */
	userAccountCorruptUserAccountMessage(2001),
	userAccountMessageMissingIE(2002),
	userAccountNoUserAccount(2003),
	userAccountStoreUserAccountFailed(2004),
	userAccountStoreNewUserAccountFailed(2005),
	userAccountRegistrationFailedConnectionDown(2006),
	userAccountCheckVerificationCodeConnectionDown(2007),
	userAccountInvalidCreateUserData(2008),
	userAccountCheckVerificationCodeCodeTooShort(2009),
	userAccountCheckVerificationCodeCodeInvalid(2010),
	userAccountRegistrationFailedDiffPasswords(2011),
	userAccountRegistrationFailedUsernameFormatInvalid(2012),
	userAccountRegistrationFailedUsernameInUse(2013),
	userAccountRegistrationFailedRegistrationInProgress(2014),
	userAccountRegistrationFailedPasswordTooWeak(2015),
	userAccountCheckVerificationCodeTooManyAttempts(2016),
	userAccountRegistrationWebsiteUnavailable(2017),
	userAccountCheckVerificationCodePhoneBusy(2018),
	userAccountCheckVerificationCodePhoneNotAnswered(2019),
	userAccountCheckVerificationCodeDailingFailed(2020),
	userAccountNewVerificationCodeConnectionDown(2021),
	userAccountCheckVerificationCodeNotMobileNumber(2022),
	userAccountCheckVerificationCodeSendSmsFailed(2023),
	userAccountCheckVerificationCodeHangupBeforeAnnouncedCode(2024),
	userAccountHttpRequestError(2025),
	userAccountHttpRequestFailed(2026),
	userAccountRegistrationVTPStopped(2027),
	userAccountRegistrationVTPNoHTTPResult(2028),
	userAccountRegistrationVTPDecodeError(2029),
	userAccountRegistrationVTPConnectFailed(2030),
	userAccountRegistrationVTPConnectRefused(2031),
	/**
	 * The 2100 block covers password-rule failures and 2200 covers logon failures, leaving a gap
	 * after 2108 that fromCode does not fill.
	 */
	userAccountRegistrationInvalidPasswordTooShort(2100),
	userAccountRegistrationInvalidPasswordTooLong(2101),
	userAccountRegistrationInvalidPasswordInvalidCharacter(2102),
	userAccountRegistrationInvalidPasswordSameAsAccountName(2103),
	userAccountRegistrationInvalidPasswordAllTheSameCharacters(2104),
	userAccountRegistrationInvalidPasswordIncreasingOrDecreasing(2105),
	userAccountRegistrationInvalidPasswordReservedWord(2106),
	userAccountConnectionDown(2107),
	userAccountInvalidPassword(2108),
	userAccountLogonInvalidClientVersion(2200),
	userAccountLogonInvalidUsernamePassword(2201),
	userAccountUnknownError(2999),
	/**
	 * Within getErrorHeader and getErrorMessage, connectionLostError (3029) is the only connection
	 * code with dedicated text; every other 3xxx code takes the default branch.
	 */
	connectionsNoProxyIpAddressInList(3001),
	connectionsGetProxyIpAddressListFailed(3002),
	connectionsNoPasIpAddressInList(3003),
	connectionsGetPasIpAddressListFailed(3004),
	connectionsStartConnectionFailed(3005),
	connectionsConnectingFailed(3006),
	connectionsNoProxyAddress(3007),
	connectionsNoPasAddress(3008),
	connectionsNoConnectionAdmin(3009),
	connectionsInvalidDataSize(3010),
	connectionsVTPDecodeError(3011),
	connectionsNoPasAddressFromServer(3012),
	connectionsNoPasAddressFromServerTimeout(3013),
	connectionsCorruptPasMessage(3014),
	connectionsNoCSIpAddressInList(3015),
	connectionsGetCSIpAddressListFailed(3016),
	connectionsNoCSAddress(3017),
	connectionsCorruptCSMessage(3018),
	connectionsInvalidSignalingConnection(3019),
	connectionsConnectionPointerCorrupt(3020),
	connectionsTx_VtpTcpSessionStartFailed(3021),
	connectionsUnsupportedType(3022),
	connectionsTx_UdpRtpSessionStartFailed(3023),
	connectionsInvalidPasConnection(3024),
	connectionsStateError(3025),
	connectionsVtpError(3026),
	connectionAlreadyClosing(3027),
	connectionStateError(3028),
	connectionLostError(3029),
	connectionsUnknownError(3999),
	/**
	 * No media code has its own case in either text method, so all of them fall through to the
	 * generic title and default message.
	 */
	mediaCodecError(4001),
	mediaInWrongSession(4002),
	mediaReferenceError(4003),
	mediaUnknownError(4999),
	/**
	 * 5006 through 5009 are the session codes with their own message strings; the rest use the
	 * defaults.
	 */
	sessionNotFound(5001),
	sessionConnectionDown(5002),
	sessionCorruptMessage(5003),
	sessionHandleMessageNotFound(5004),
	sessionUnknownMessage(5005),
	sessionUserNotFound(5006),
	sessionUserOffline(5007),
	sessionWakingDeviceFailed(5008),
	sessionCodecError(5009),
	sessionUnknownError(5999),
	/**
	 * Charge and chat codes are only mapped by fromCode; their header and message both come from
	 * the default branches.
	 */
	chargeCorruptMessage(6001),
	chargeReferenceNotFound(6002),
	chargeUnknownError(6999),
	chatUnknownError(7000),
	chatMessageToYourself(7001),
	chatStorageError(7002);

	/**
	 * Set once per constant by the constructor and never changed; this is the value fromCode
	 * matches against.
	 */
	private final int code;
	
	/**
	 * Enum constructors run once per constant when the class loads, so each number is bound
	 * permanently to its constant.
	 */
	ErrorCode(int code)
	{
		this.code = code;
	}

	/** The context will only be accessible from the two get methods */
	private static Context resourceContext;
	
	/**
	 * Get the error header for an errorCode 
	 * @param errorCode the error to describe
	 * @param context context used to look up the string resources
	 * @return The error title
	 */
	public static String getErrorHeader(ErrorCode errorCode, Context context)
	{			
		// Overwritten on every call, so the field always holds the Context from the latest call to
		// either text method, not one kept per caller.
		resourceContext = context;		
		
		// Switching on a null errorCode throws NullPointerException before any case is reached.
		switch (errorCode)
		{
		// Returns before any resource lookup, so a null context is harmless here; for every other
		// case resourceContext.getResources() would throw on a null context.
		case eNoError							: return "";
		
		// Errors loggining in
		case userAccountConnectionDown			:
		case userAccountInvalidPassword			:
		case userAccountLogonInvalidClientVersion       :
		// All four login failures share the login-failed dialog title, read from the stored
		// context and passed through GetHeader.
		case userAccountLogonInvalidUsernamePassword	: return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
		
		// Errors at signup	
		case userAccountRegistrationFailedUsernameFormatInvalid	:
		case userAccountRegistrationFailedDiffPasswords			:					
		case userAccountRegistrationFailedUsernameInUse			:
		
		case userAccountRegistrationInvalidPasswordTooShort:
		case userAccountRegistrationInvalidPasswordTooLong:			
		case userAccountRegistrationInvalidPasswordInvalidCharacter:
		case userAccountRegistrationInvalidPasswordSameAsAccountName:
		case userAccountRegistrationInvalidPasswordReservedWord:
		
		case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
		case userAccountRegistrationFailedPasswordTooWeak:
		case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
		
				
		
		// The registration and password-rule cases above all fall through to this one return and
		// share one title. userAccountRegistrationFailedRegistrationInProgress (2014) is not
		// listed, so it reaches the default and gets VCCBError_title instead.
		return ErrorServerInfo.getInstance().GetHeader(
				resourceContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
		
		// These five cases and the default all resolve to the same VCCBError_title resource.
		// Removing any of them leaves the header unchanged, since the default covers them.
		case connectionLostError : return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
		case sessionUserNotFound : return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
		case sessionUserOffline : return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
		case sessionWakingDeviceFailed : return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
		case sessionCodecError : return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
		// Catches every constant not listed above, including eUnknownError and all call-control,
		// media, charge and chat codes, so the method never falls off the switch without a value.
		default:
			return ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
		}
	}	
		
	/**
	 * Get error message for an error code
	 * @param errorCode the error to describe
	 * @param context context used to look up the string resources
	 * @return The error message
	 */
	public static String getErrorMessage(ErrorCode errorCode, Context context)
	{	
		// Same shared-field assignment as in getErrorHeader; a call here replaces whatever Context
		// the header method stored.
		resourceContext = context;
		switch (errorCode)
		{
		// Mirrors getErrorHeader: no resources or ErrorServerInfo are touched for eNoError, which
		// keeps "no error" as an empty string in both title and body.
		case eNoError							: return "";
		
		// Errors loggining in
		case userAccountConnectionDown			:
			// Unlike the header, where the login codes share one title, each login failure has its
			// own body text run through GetMediumText.
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown));
		case userAccountInvalidPassword			:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountInvalidPassword));
		case userAccountLogonInvalidClientVersion       :
		    return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidClientVersion));
		case userAccountLogonInvalidUsernamePassword	:
		   return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword));
		// Errors at signup
		case userAccountRegistrationFailedDiffPasswords			: 
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedDiffPasswords));
		case userAccountRegistrationFailedUsernameFormatInvalid	:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid));
		case userAccountRegistrationFailedUsernameInUse			:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse));
		
		case userAccountRegistrationInvalidPasswordTooShort:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort));
		case userAccountRegistrationInvalidPasswordTooLong:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong));	
		case userAccountRegistrationInvalidPasswordInvalidCharacter:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter));
		case userAccountRegistrationInvalidPasswordSameAsAccountName:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName));
		case userAccountRegistrationInvalidPasswordReservedWord:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord));
		// Three password-strength failures share one message. For example,
		// userAccountRegistrationInvalidPasswordAllTheSameCharacters (2104) shows the same text as
		// userAccountRegistrationFailedPasswordTooWeak (2015). The other password rules, such as
		// too short or reserved word, each have a distinct string.
		case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
		case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
		case userAccountRegistrationFailedPasswordTooWeak:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak));
		case connectionLostError : 
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_connectionLostError));
		case sessionUserNotFound : 
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionUserNotFound));
		case sessionUserOffline : 
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionUserOffline));
		case sessionWakingDeviceFailed : 
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionWakingDeviceFailed));
		case sessionCodecError : 
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionCodecError));		
		// VCCBError_default is used for every code without its own case here, for example
		// connectionsVtpError (3026) or chatStorageError (7002).
		default:
			return ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_default));
		}	
	}
	
	/**
	 * Get ErrorCode from an int
	 * @param intValue the numeric error code
	 * @return the corresponding errorCode 
	 */
	public static ErrorCode fromCode(int intValue)
	{
	
		// Each constant except eUnknownError has exactly one case whose number equals its
		// constructor argument, so fromCode(c.getCode()) returns c for every constant.
		// eUnknownError also round-trips, because 1 has no case and reaches the default. A new
		// constant needs a case added here, or its number will come back as eUnknownError.
		switch (intValue)
		{
			case 1001: return callControlUserNotLoggedOn;
			case 1002: return callControlWrongState;
			case 1003: return callControlCorruptCallControlMessage;
			case 1004: return callControlCallControlMessageMissingIE;
			case 1005: return callControlCorruptSimpleCallControlMessage;
			case 1006: return callControlSimpleCallControlMessageMissingIE;
			case 1007: return callControlInvalidSimpleCallControlMessage;
			case 1008: return callControlRingingStateError;
			case 1009: return callControlConnectedStateError;
			case 1010: return callControlCorruptBearerMessage;
			case 1011: return callControlUnsupportedCodec;
			case 1012: return callControlMissingMediaAddressInboundCall;
			case 1013: return callControlCorruptAdditionalCallControlVoipBearerMessage;
			
			case 2001: return userAccountCorruptUserAccountMessage;
			case 2002: return userAccountMessageMissingIE;
			case 2003: return userAccountNoUserAccount;
			case 2004: return userAccountStoreUserAccountFailed;
			case 2005: return userAccountStoreNewUserAccountFailed;
			case 2006: return userAccountRegistrationFailedConnectionDown;
			case 2007: return userAccountCheckVerificationCodeConnectionDown;
			case 2008: return userAccountInvalidCreateUserData;
			case 2009: return userAccountCheckVerificationCodeCodeTooShort;
			case 2010: return userAccountCheckVerificationCodeCodeInvalid;
			case 2011: return userAccountRegistrationFailedDiffPasswords;
			case 2012: return userAccountRegistrationFailedUsernameFormatInvalid;
			case 2013: return userAccountRegistrationFailedUsernameInUse;
			case 2014: return userAccountRegistrationFailedRegistrationInProgress;
			case 2015: return userAccountRegistrationFailedPasswordTooWeak;
			case 2016: return userAccountCheckVerificationCodeTooManyAttempts;
			case 2017: return userAccountRegistrationWebsiteUnavailable;
			case 2018: return userAccountCheckVerificationCodePhoneBusy;
			case 2019: return userAccountCheckVerificationCodePhoneNotAnswered;
			case 2020: return userAccountCheckVerificationCodeDailingFailed;
			case 2021: return userAccountNewVerificationCodeConnectionDown;
			case 2022: return userAccountCheckVerificationCodeNotMobileNumber;
			case 2023: return userAccountCheckVerificationCodeSendSmsFailed;
			case 2024: return userAccountCheckVerificationCodeHangupBeforeAnnouncedCode;
			case 2025: return userAccountHttpRequestError;
			case 2026: return userAccountHttpRequestFailed;
			case 2027: return userAccountRegistrationVTPStopped;
			case 2028: return userAccountRegistrationVTPNoHTTPResult;
			case 2029: return userAccountRegistrationVTPDecodeError;
			case 2030: return userAccountRegistrationVTPConnectFailed;
			case 2031: return userAccountRegistrationVTPConnectRefused;
			case 2100: return userAccountRegistrationInvalidPasswordTooShort;
			case 2101: return userAccountRegistrationInvalidPasswordTooLong;
			case 2102: return userAccountRegistrationInvalidPasswordInvalidCharacter;
			case 2103: return userAccountRegistrationInvalidPasswordSameAsAccountName;
			case 2104: return userAccountRegistrationInvalidPasswordAllTheSameCharacters;
			case 2105: return userAccountRegistrationInvalidPasswordIncreasingOrDecreasing;
			case 2106: return userAccountRegistrationInvalidPasswordReservedWord;
			case 2107: return userAccountConnectionDown;
			case 2108: return userAccountInvalidPassword;
			case 2200: return userAccountLogonInvalidClientVersion;
			case 2201: return userAccountLogonInvalidUsernamePassword;
			case 2999: return userAccountUnknownError;
			
			case 3001: return connectionsNoProxyIpAddressInList;
			case 3002: return connectionsGetProxyIpAddressListFailed;
			case 3003: return connectionsNoPasIpAddressInList;
			case 3004: return connectionsGetPasIpAddressListFailed;
			case 3005: return connectionsStartConnectionFailed;
			case 3006: return connectionsConnectingFailed;
			case 3007: return connectionsNoProxyAddress;
			case 3008: return connectionsNoPasAddress;
			case 3009: return connectionsNoConnectionAdmin;
			case 3010: return connectionsInvalidDataSize;
			case 3011: return connectionsVTPDecodeError;
			case 3012: return connectionsNoPasAddressFromServer;
			case 3013: return connectionsNoPasAddressFromServerTimeout;
			case 3014: return connectionsCorruptPasMessage;
			case 3015: return connectionsNoCSIpAddressInList;
			case 3016: return connectionsGetCSIpAddressListFailed;
			case 3017: return connectionsNoCSAddress;
			case 3018: return connectionsCorruptCSMessage;
			case 3019: return connectionsInvalidSignalingConnection;
			case 3020: return connectionsConnectionPointerCorrupt;
			case 3021: return connectionsTx_VtpTcpSessionStartFailed;
			case 3022: return connectionsUnsupportedType;
			case 3023: return connectionsTx_UdpRtpSessionStartFailed;
			case 3024: return connectionsInvalidPasConnection;
			case 3025: return connectionsStateError;
			case 3026: return connectionsVtpError;
			case 3027: return connectionAlreadyClosing;
			case 3028: return connectionStateError;
			case 3029: return connectionLostError;
			case 3999: return connectionsUnknownError;
			
			case 4001: return mediaCodecError;
			case 4002: return mediaInWrongSession;
			case 4003: return mediaReferenceError;
			case 4999: return mediaUnknownError;
			
			case 5001: return sessionNotFound;
			case 5002: return sessionConnectionDown;
			case 5003: return sessionCorruptMessage;
			case 5004: return sessionHandleMessageNotFound;
			case 5005: return sessionUnknownMessage;
			case 5006: return sessionUserNotFound;
			case 5007: return sessionUserOffline;
			case 5008: return sessionWakingDeviceFailed;
			case 5009: return sessionCodecError;
			case 5999: return sessionUnknownError;
			
			case 6001: return chargeCorruptMessage;
			case 6002: return chargeReferenceNotFound;
			case 6999: return chargeUnknownError;
			
			case 7000: return chatUnknownError;
			case 7001: return chatMessageToYourself;
			case 7002: return chatStorageError;
			
			// 0 is checked after the grouped cases, but switch order does not affect matching, so
			// fromCode(0) returns eNoError.
			case 0	: return eNoError;
			
			// These two call-control values are listed apart from 1001–1013 yet still resolve
			// normally, for example fromCode(1999) returns callControlUnknownError.
			case 1998: return callControlSwitchingCS;
			case 1999: return callControlUnknownError;
						
			// Any unlisted int becomes eUnknownError. For example, 1014, 2032, 8000 and negative
			// values all map to it, as does 1 itself, which has no explicit case.
			default:
				return eUnknownError;
		}
	
	}	
	
	/**
	 * Returns the numeric value given in the constant's declaration, for example 3029 for
	 * connectionLostError, which fromCode maps back to the same constant.
	 */
	public int getCode()
	{
		return code;
	}

}
