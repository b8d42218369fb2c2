/*
 * Bridges native GarleLin code and the Java app. Native code calls these public methods, and each
 * one turns raw ints, arrays and date parts into Java values, then passes them to one of the
 * handler interfaces stored by Init, or reads Android build data and audio settings singletons.
 * Most methods wrap their work in a CLock myLock/myUnlock pair with DebugLog enter/leave, so calls
 * from different native threads run one at a time; the charge, trace and several media and
 * user-account calls skip the lock. Data the native side needs beyond a plain return value goes
 * back through private native set...Result methods, called before the Java method returns. Init
 * must run before any method that uses a handler field.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Crashlytics.CCrashlyticsInterface;
import GarleLin.Crypto.Crypto;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;

import android.annotation.TargetApi;
import android.os.Build;

import app.comm.control.DialogFactory;
import app.log.DebugLog;
import app.log.Logger;
import app.log.TraceManager;
import app.audio.mode.AudioController;
import app.audio.mode.AudioSettings;

import solredor.MobileVoip.services.ServiceLog;
import solredor.VoipGain.R;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class CGarleLin {
	/**
	 * Lazily created by getInstance. The constructor is private, so only getInstance ever assigns
	 * this field.
	 */
	private static CGarleLin Instance = null;
	
	static {
		// Runs once, when the class is initialized. It loads the GarleLin shared library, so the
		// native methods declared below (Init, Exit, TestFunction and the set...Result methods)
		// are linked before any instance exists.
		System.loadLibrary("GarleLin");
	}

	/**
	 * Read only through getFrameworkReference; no statement in this class assigns it.
	 */
	private int FrameworkReference;
	
	/**
	 * The handler fields from here down are null until Init stores them. Methods that call a
	 * handler without a null check throw NullPointerException if native code calls them before
	 * Init; LocalAccess, Sms and UserAccount (in UserAccountGetWxxProductNumber) are the only ones
	 * checked first.
	 */
	private ICallControl CallControl;
	private IConnections Connections;
	private IUserAlert UserAlert;
	private IMedia Media;
	private IUserAccount UserAccount;
	private IConfigurationStorage ConfigurationStorage;
	private IP2P P2P;
	private IChat Chat;
	/**
	 * Receives the storage requests (insert, get, delete, update status) that native code issues.
	 * The matching results come back through the Chat field's IChat callbacks further up.
	 */
	private IStorage Storage;
	private ICharge Charge;
	private IPhone2PhoneControl Phone2PhoneControl;
	private ISms Sms;
	private ILocalAccess LocalAccess;
	private ITest Test;
	/**
	 * This field has the same simple name as the imported NotiboxMessage class. In an expression
	 * such as NotiboxMessage.INotiboxMessagesResult(...), Java picks the variable over the type,
	 * so the call goes to this handler and not to a static method.
	 */
	private INotiboxMessage NotiboxMessage;

	/*********************************************************/
	/*** Private C-tor - class can only be initialized     ***/
	/*** through the static Getter function Instance       ***/
	/*********************************************************/ 
	private CGarleLin()
	{
		
	}
	
	/*********************************************************/
	/*** Static Getter function Instance                   ***/
	/*********************************************************/ 
	public static CGarleLin getInstance()
	{
		// First use creates the single instance and later calls return it. Every public entry
		// point is an instance method, so native code must reach this object through here.
		if (Instance == null) Instance = new CGarleLin();
		return Instance;
	}
	
	/*********************************************************/
	/*** Javametods are called from C-Part                 ***/
	/*** C-Part Thread has to wait until Java-Method is    ***/
	/*** ready and returns result before it can continue   ***/
	/*********************************************************/
	
	/*********************************************************/
	/*** ICallControl::Charge                              ***/
	/*********************************************************/
	public void CallControlCharge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)    
	{
		// The lock is taken before the try, so if myLock itself throws, the finally block never
		// calls myUnlock on a lock this thread does not hold. Most locked methods below follow the
		// same shape.
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
			// Passes the values through unchanged: the setup charge, tariff and tariff interval
			// reach the handler exactly as native code sent them.
			CallControl.Charge(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		}
		finally 
		{
			// Cleanup runs in the reverse order of setup, DebugLog.leave before myUnlock. The
			// log's enter/leave nesting therefore closes while the lock is still held, and an
			// exception from the handler still releases the lock.
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*********************************************************/
	/*** ICallControl::TotalCharge                         ***/
	/*********************************************************/
	public void CallControlTotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iDurationMS)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Booleans are turned into the literal text true/false because the log uses %s
			// placeholders. lTotalCharge goes to the handler as given, together with
			// bValidTotalCharge, which tells whether the total should be used.
			DebugLog.debug(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms", iSystemReference, bValidTotalCharge?"true":"false", lTotalCharge, iDurationMS);
			CallControl.TotalCharge(iSystemReference, bValidTotalCharge, lTotalCharge, iDurationMS);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** ICallControl::Connected *************************************************/
	/*********************************************************/
	public void CallcontrolConnected(int iSystemReference)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "CallcontrolConnected - iSystemReference=%d", iSystemReference);
			// Connected, End and Ringing share the CallControlCharge pattern. Only the handler
			// method and the logged fields change, and iSystemReference identifies the call to the
			// handler.
			CallControl.Connected(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** ICallControl::End *************************************************/
	/*********************************************************/
	public void CallcontrolEnd(int iSystemReference, int iEndCause)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
			// iEndCause is passed on as a raw int. Unlike the P2P and Phone2Phone callbacks,
			// nothing here turns it into an enum, so the handler does its own mapping.
			CallControl.End(iSystemReference, iEndCause);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** ICallControl::Ringing *************************************************/
	/*********************************************************/
	public void CallcontrolRinging(int iSystemReference)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "CallcontrolRinging - iSystemReference=%d", iSystemReference);
			CallControl.Ringing(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** ICharge::ChargeInfoFailed *************************************************/
	/*********************************************************/
	public void ChargeInfoFailed(int iSystemReference)    
	{
		// Charge callbacks take neither CLock nor DebugLog. They can run while another thread
		// holds the lock, and they throw NullPointerException if Init has not yet set Charge.
		Charge.IChargeInfoFailed(iSystemReference);
	}
	
	/*** ICharge::ChargeInfoSuccess *************************************************/
	/*********************************************************/
	public void ChargeInfoSuccess(int iSystemReference, long i64Charge, long i64Age, int iAction)    
	{
		Charge.IChargeInfoSuccess(iSystemReference, i64Charge, i64Age, iAction);
	}
	
	/*** IChat::ChatAllConversationsResult ***************************************************/
	/*********************************************************/
	public void ChatAllConversationsResult(int iUserReference, Conversation[] arrConversations)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatAllConversationsResult - UserReference=%d", iUserReference);
			// Logs each conversation before forwarding. arrConversations and each of its elements
			// must be non-null, because .length and ToString() are called on them. An empty array
			// logs nothing and is still forwarded.
			for(int indx = 0; indx < arrConversations.length; indx++)
			{
				DebugLog.debug(this, "Elem:%d ->%s", indx, arrConversations[indx].ToString());	
			}
			// The whole array goes to the Chat handler in one call, after the logging loop has
			// finished.
			Chat.IChatAllConversations(iUserReference, arrConversations);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatDeleteConversationResult ***************************************************/
	/*********************************************************/
	public void ChatDeleteConversationResult(int iUserReference, boolean bResult)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", iUserReference, bResult?"true":"false");
			// bResult is forwarded as given. This method logs nothing about which conversation was
			// deleted, because native code supplies only the user reference and the result.
			Chat.IChatDeleteConverationResult(iUserReference, bResult);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatDeleteMessageResult ***************************************************/
	/*********************************************************/
	public void ChatDeleteMessageResult(int iUserReference, boolean bResult)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", iUserReference, bResult?"true":"false");
			Chat.IChatDeleteMessageResult(iUserReference, bResult);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatGetUnreadMessageCountResult ***************************************************/
	/*********************************************************/
	public void ChatGetUnreadMessageCountResult(int iUserReference, boolean bResult, int iCount)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", iUserReference, bResult?"true":"false", iCount);
			// When bResult is true, iCount holds the unread count. The method forwards both values
			// and does not check either one.
			Chat.IChatGetUnreadMessageCountResult(iUserReference, bResult, iCount);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatMessage ***************************************************/
	/*********************************************************/
	public void ChatMessage(MessageInfo MesInfo, MessageData MessageData, boolean queued, boolean queuedFirst)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// MesInfo and MessageData must both be non-null, because ToString() is called on them
			// just to build the log line, before the handler sees them.
			DebugLog.debug(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", MesInfo.ToString(), MessageData.ToString(), queued?"true":"false", queuedFirst?"true":"false");
			// Here MessageData names the parameter, not the type, because the parameter hides the
			// class name inside this method.
			Chat.IChatMessage(MesInfo, MessageData, queued, queuedFirst);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatMessageDelivered ***************************************************/
	/*********************************************************/
	public void ChatMessageDelivered(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMinute, iSecond);
			// The six separate date fields from native code become one UtcDate; for example
			// 2024,1,2,3,4,5 logs as 2024/01/02 03:04:05. No range check is done here, so a bad
			// month or day goes on as is.
			Chat.IChatMessageDelivered(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatMessageDelivering ***************************************************/
	/*********************************************************/
	public void ChatMessageDelivering(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMinute, iSecond);
			// Same flow as ChatMessageDelivered; only the handler method differs, and it reports
			// the in-progress state.
			Chat.IChatMessageDelivering(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatMessageDeliveryFailed ***************************************************/
	/*********************************************************/
	public void ChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", i64UniqueReference, eError, sError);
			// eError and sError go to the handler unchanged. sError may be null; %s logs it as
			// null without throwing.
			Chat.IChatMessageDeliveryFailed(i64UniqueReference, eError, sError);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatMessageRead ***************************************************/
	/*********************************************************/
	public void ChatMessageRead(long[] i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Only the number of references is logged, not their values, because one read receipt
			// can cover many messages. The array must be non-null for .length to work.
			DebugLog.debug(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference.length, iYear, iMonth, iDay, iHour, iMinute, iSecond);
			// All references share the single UtcDate built from the six fields.
			Chat.IChatMessageRead(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IChat::ChatMessagesResult ***************************************************/
	/*********************************************************/
	public void ChatMessagesResult(int iUserReference, MessageInfo[] arrMesInfo, MessageData[] arrMessageData)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ChatAllConversations - UserReference=%d", iUserReference);
			// arrMesInfo and arrMessageData are parallel arrays: element i of each describes the
			// same message. The loop runs on arrMesInfo.length, so arrMessageData must be at least
			// as long or the log line throws ArrayIndexOutOfBoundsException.
			for(int indx = 0; indx < arrMesInfo.length; indx++)
			{
				DebugLog.debug(this, "Elem:%d ->%s - %s", indx, arrMesInfo[indx].ToString(), arrMessageData[indx].ToString());	
			}
			// Both arrays are forwarded as they are; nothing merges them into single objects here.
			Chat.IChatMessagesResult(iUserReference, arrMesInfo, arrMessageData);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConfigurationStorage::ConfigurationStorageGetAbsolutePathForResource **********/
	public String ConfigurationStorageGetAbsolutePathForResource(String sResourceName, String sFileExtension)
	{
        // Runs without CLock and without any handler, so it works even before Init. The path is
        // always built under the app's cache directory.
        File baseDir = MobileApplication.instance.getBaseContext().getCacheDir();
        // The name and extension are joined with a dot; for example "ring","wav" gives
        // <cacheDir>/ring.wav. No file is created or checked for existence.
        String result = new File(baseDir, sResourceName + "." + sFileExtension).getAbsolutePath();
        return result;
	}
	
	/*** IConfigurationStorage::IConfigurationStorageGetAppLanguage **********/
	public String ConfigurationStorageGetAppLanguage()
	{
		// Forwarded without locking. The handler's string, null included, is returned to native
		// code unchanged.
		return ConfigurationStorage.IConfigurationStorageGetAppLanguage();
	}
	
	/**IConfigurationStorage::IConfigurationStorageGetApplicationInfo **********/
	/*********************************************************/
	/*********************************************************/
	public void ConfigurationStorageGetApplicationInfo()    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Uses an out-parameter: an empty CApplicationInfo is filled by the storage handler,
			// then its fields are sent to native code through the native setter instead of being
			// returned.
			IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
			ConfigurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
			DebugLog.debug(this, "cApplicationInfo=%s", cApplicationInfo.toString());
			// The two enum fields are sent as their getId() integers, because the native setter
			// takes ints. eApplicationType and ePlatform must be set by the handler, or getId()
			// throws NullPointerException.
			setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(), cApplicationInfo.ePlatform.getId(), cApplicationInfo.iMajor, cApplicationInfo.iMinor, cApplicationInfo.iBuild, cApplicationInfo.sApplicationName);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Called only from ConfigurationStorageGetApplicationInfo, while CLock is still held, so
	 * native code has the values before the Java call returns.
	 */
	private native void setConfigurationStorageGetApplicationInfoResult(int iApplicationType, int iPlatform, int iMajor, int iMinor, int iBuild, String sApplicationName);

	public String ConfigurationStorageGetDeviceInfoCpuArch()
	{
        String sCpuArch = "";
        
        CLock.getInstance().myLock();
        DebugLog.enter();
        
        try
        {
        	// The JVM's os.arch property is read while CLock is held, and the value is returned
        	// after the lock is released.
        	sCpuArch = System.getProperty("os.arch");
        	  
        	DebugLog.debug(this, "Architecture = %s", sCpuArch);
        }
        finally
        {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
        return sCpuArch;
	}

	public String ConfigurationStorageGetDeviceInfoFirmware()
	{
		// These Build getters skip CLock and DebugLog. They read static android.os.Build fields,
		// need no handler, and work before Init.
		return Build.FINGERPRINT;
	}

	public String ConfigurationStorageGetDeviceInfoManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public String ConfigurationStorageGetDeviceInfoModel()
	{
		return Build.MODEL;
	}

	public String ConfigurationStorageGetDeviceInfoProcessortType()
	{
	        String sProcessorType = "";
	        
	        CLock.getInstance().myLock();
	        DebugLog.enter();
	        
	        try
	        {
	        	String sABI = "";
	        	// Build.SUPPORTED_ABIS exists from API 21 (Lollipop) on. Older devices fall back
	        	// to CPU_ABI and CPU_ABI2 through GetAbiStringLvL8.
	        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	        	{
	        		sABI    = GetAbiStringLvl21();
	        	} 
	        	else 
	        	{
	        		sABI    = GetAbiStringLvL8();
	        	}
	        	String sCpuArch = System.getProperty("os.arch");
	        	
	        	DebugLog.debug(this, "Architecture = %s", sCpuArch);
	        	DebugLog.debug(this, "ABI          = %s", sABI);
	        	
	        	// The value handed back to native code is the os.arch property, the same one
	        	// ConfigurationStorageGetDeviceInfoCpuArch returns.
	        	sProcessorType = sCpuArch; 
	        }
	        finally
	        {
	            DebugLog.leave();
	            CLock.getInstance().myUnlock();
	        }
	        
	        return sProcessorType;
	}

	public String ConfigurationStorageGetDeviceInfoProximitySensorName()
	{
		// Goes straight to the storage handler with no lock, so it needs Init to have run.
		return ConfigurationStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
	}

	public String ConfigurationStorageGetDeviceInfoVersion()
	{
		// Returns the Android release string from Build.VERSION.RELEASE.
		return Build.VERSION.RELEASE;
	}

	/*** IConfigurationStorage::IConfigurationStorageGetImeiNumber ********************/
	/*********************************************************/
	public String ConfigurationStorageGetImeiNumber()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConfigurationStorageGetImeiNumber");
			String sImeiNumber = ConfigurationStorage.IConfigurationStorageGetImeiNumber();
			// A null from the handler becomes an empty string, so native code always gets a
			// non-null String from this method.
			if (sImeiNumber == null)
			{
				sImeiNumber = "";
			}
			return sImeiNumber;
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public int ConfigurationStorageGetMsTimestamp()
	{
		// The timestamp is an int returned straight from the handler with no lock. Any wrap-around
		// or units are set by the handler.
		return ConfigurationStorage.IConfigurationStorageGetMsTimestamp();
	}

	public String ConfigurationStorageGetOsLanguage()
	{
		return ConfigurationStorage.IConfigurationStorageGetOsLanguage();
	}

	/*** IConfigurationStorage::IConfigurationStorageGetProjectId ********************/
	/*********************************************************/
	public String ConfigurationStorageGetProjectId()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConfigurationStorageGetProjectId");
			String sProjectId = ConfigurationStorage.IConfigurationStorageGetProjectId();
			// Same null-to-empty mapping as the IMEI getter, so native code never receives null
			// here.
			if (sProjectId == null)
			{
				sProjectId = "";
			}
			return sProjectId;
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/*** IConfigurationStorage::IConfigurationStorageGetUniqueNr **************/
	/*********************************************************/
	public void ConfigurationStorageGetUniqueNr()    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
			// The result is pushed to native code only when the handler returns true. On false the
			// method returns without any callback, and native code has to detect that nothing was
			// set.
			if (ConfigurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr))
			{
				DebugLog.debug(this, "uniqueNr.sNumber=" + uniqueNr.sNumber);
				setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);
			}
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Only ever called while CLock is held inside ConfigurationStorageGetUniqueNr.
	 */
	private native void setConfigurationStorageGetUniqueNrResult(String sNumber);

	/*** IConfigurationStorage::IConfigurationStorageGetUserAccount *************/
	/*********************************************************/
	public boolean ConfigurationStorageGetUserAccount(byte[] barrEncryptionKey)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Filled by the handler; barrEncryptionKey is passed through unchanged for the handler
			// to use when reading the stored account.
			IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
			if (ConfigurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, account))
			{
				// The password is replaced by *** so it never reaches the debug log; only the user
				// name is written.
				DebugLog.debug(this, "user=" + account.sUserName + ", pass= ***");
				// The credentials reach native code through the setter before true is returned. A
				// true return therefore means the values have already been delivered.
				setConfigurationStorageGetUserAccountResult(account.sUserName, account.sPassword);
				return true;
			}
			else
			{
				DebugLog.debug(this, "GetUserAccount failed!");
				return false;
			}
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Receives the plain user name and password from ConfigurationStorageGetUserAccount.
	 */
	private native void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword);

	/*** IConfigurationStorage::IConfigurationStorageLoadProxyIpAddressArray *********/
	/*********************************************************/
	public boolean ConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// An empty list that the handler fills; its order decides the index order in the
			// arrays below.
			List<IConfigurationStorage.CProxyAddress> Adresses = new ArrayList<IConfigurationStorage.CProxyAddress>();
			if (ConfigurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, Adresses))
			{
				int iCount = 0;
				// The list is flattened into three parallel arrays, because the native setter
				// takes primitive arrays and not objects. Index i in each array belongs to the
				// same proxy.
				String sSslServiceName[] = new String[Adresses.size()];
				String sIpAddress[] = new String[Adresses.size()];
				int  iPortNr[] = new int[Adresses.size()];
				for (IConfigurationStorage.CProxyAddress currentProxyAddress : Adresses)
				{
					sSslServiceName[iCount] = currentProxyAddress.sSslServiceName;
					sIpAddress[iCount]      = currentProxyAddress.sIpAddress;
					iPortNr[iCount]         = currentProxyAddress.iPortNr;
					// iCount moves forward once per list element; for two proxies the first goes
					// to index 0 and the second to index 1.
					iCount++;
					DebugLog.debug(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", currentProxyAddress.sSslServiceName, currentProxyAddress.sIpAddress, currentProxyAddress.iPortNr);
				}
				// The size is passed on its own as well as implied by the array lengths. A
				// successful load with no entries sends three empty arrays and a size of 0.
				setConfigurationStorageLoadProxyIpAddressArrayResult(sSslServiceName, sIpAddress, iPortNr, Adresses.size());
				return true;
			}
			else
			{
				DebugLog.debug(this, "LoadProxyIpAddressArray: failed!");
				return false;
			}
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	private native void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] sSslServiceName, String[] sIpAddress, int[] iPortNr, int iArraySize);

	/*** IConfigurationStorage::IConfigurationStorageLoadWellKnownIpAddressArray **********/
	/*********************************************************/
	public boolean ConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sWellKnownDomainName)
	{
		// Same flattening as the proxy version, but without CLock, DebugLog or per-entry logging,
		// and with only IP and port per entry.
		List<IConfigurationStorage.CWellKnownAddress> Adresses = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
		if (ConfigurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sWellKnownDomainName, Adresses))
		{
			int iCount = 0;
			String sIpAddress[] = new String[Adresses.size()];
			int  iPortNr[] = new int[Adresses.size()];
			for (IConfigurationStorage.CWellKnownAddress currentWellKnownAddress : Adresses)
			{
				sIpAddress[iCount]      = currentWellKnownAddress.sIpAddress;
				iPortNr[iCount]         = currentWellKnownAddress.iPortNr;
				iCount++;
			}
			
			// Sends the count with the arrays. On failure nothing is sent and false is returned.
			setConfigurationStorageLoadWellKnownIpAddressArrayResult(sIpAddress, iPortNr, Adresses.size());
			return true;
		}
		else
			return false;
	}
	/**
	 * Receives parallel IP and port arrays of length iArraySize.
	 */
	private native void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] sIpAddress, int[] iPortNr, int iArraySize);

	/*** IConfigurationStorage::IConfigurationStorageSettingGet ******************/
	/*********************************************************/
	public boolean ConfigurationStorageSettingGet(byte[] barrEncryptionKey, String sKey)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Passing the byte[] to %s logs its type-and-hash form, not the key bytes. .length
			// means barrEncryptionKey must not be null.
			DebugLog.debug(this, "barrEncryptionKey=%s(%d), sKey=%s", barrEncryptionKey, barrEncryptionKey.length, sKey);
			IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
			// sKey goes in on the CSetting; the handler writes the found value into sValue on the
			// same object.
			setting.sKey = sKey;
			if (ConfigurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, setting))
			{
				// The value reaches native code through the setter only when the key is found. A
				// missing key gives false and no callback.
				setConfigurationStorageSettingGetResult(setting.sValue);
				return true;
			}
			else
			{
				DebugLog.debug(this, "not found sKey=" + sKey);
				return false;
			}
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Called only from ConfigurationStorageSettingGet while CLock is held.
	 */
	private native void setConfigurationStorageSettingGetResult(String sValue);

	/*** IConfigurationStorage::IConfigurationStorageSettingSet *******************/
	/*********************************************************/
	public void ConfigurationStorageSettingSet(byte[] barrEncryptionKey, String sKey, String sValue)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", barrEncryptionKey, barrEncryptionKey.length, sKey, sValue);
			// Both key and value are packed into one CSetting. The handler's result is ignored, so
			// native code gets no success flag.
			IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
			setting.sKey   = sKey;
			setting.sValue = sValue;
			ConfigurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, setting);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
 		}
	}

	/*** IConfigurationStorage::IConfigurationStorageStoreClientSettings******/
	/*********************************************************/
	public void ConfigurationStorageStoreClientSettings(String[] sLocalCountry, int[] sCallbackInterval, String[] sCallbackPrefix)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// The three arrays go to the handler untouched; this method neither checks nor logs
			// them.
			ConfigurationStorage.IConfigurationStorageStoreClientSettings(sLocalCountry, sCallbackInterval, sCallbackPrefix);			
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
 		}
	}

	/*** IConfigurationStorage::IConfigurationStorageStoreProxyIpAddressArray******/
	/*********************************************************/
	public void ConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, String[] sSslServiceName, String[] sIpAddress, int[] iPortNr, int iArraySize)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// iArraySize decides how many entries are built. Each input array must hold at least
			// that many elements, or indexing throws; any extra elements are ignored.
			IConfigurationStorage.CProxyAddress proxyAddress[] = new IConfigurationStorage.CProxyAddress[iArraySize];
			for (int i=0; i<iArraySize; i++)
			{
				proxyAddress[i] = new IConfigurationStorage.CProxyAddress();
				// Each entry copies index i from all three parallel arrays, which is the reverse
				// of the load path above.
				proxyAddress[i].sIpAddress     = sIpAddress[i];
				proxyAddress[i].iPortNr        = iPortNr[i];
				proxyAddress[i].sSslServiceName= sSslServiceName[i];
				DebugLog.debug(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", proxyAddress[i].sSslServiceName, proxyAddress[i].sIpAddress, proxyAddress[i].iPortNr);
			}
			// barrEncryptionKey is passed through for the handler's use; this method does no
			// encryption itself.
			ConfigurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, proxyAddress);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
 		}
	}

	/*** IConfigurationStorage::IConfigurationStorageStoreUserAccount ********/
	/*********************************************************/
	public boolean ConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, String sUserName, String sPassword)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "StoreUserAccount: sUserName=" + sUserName + ", sPassword=***");
			// sPassword is placed on the account object but logged only as ***.
			IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
			account.sPassword = sPassword;
			account.sUserName = sUserName; 
			// The handler's boolean is returned to native code as is; only the failure case is
			// logged.
			if (ConfigurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, account))
			{
				return true;
			}
			else
			{
				DebugLog.debug(this, "StoreUserAccount failed!");
				return false;
			}
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/*** IConfigurationStorage::IConfigurationStorageStoreWellKnownIpAddressArray******/
	/*********************************************************/
	public void ConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sWellKnownDomainName, String[] sIpAddress, int[] iPortNr, int iArraySize)
	{
		// Builds from parallel arrays like the proxy store, but runs without CLock or DebugLog.
		IConfigurationStorage.CWellKnownAddress wellKnownAddress[] = new IConfigurationStorage.CWellKnownAddress[iArraySize];
		for (int i=0; i<iArraySize; i++)
		{
			wellKnownAddress[i] = new IConfigurationStorage.CWellKnownAddress();
			wellKnownAddress[i].sIpAddress     = sIpAddress[i];
			wellKnownAddress[i].iPortNr        = iPortNr[i];
		}
		// The domain name goes along with the entries, so the handler can store them per domain.
		ConfigurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sWellKnownDomainName, wellKnownAddress);
	}

	
	/*** IConnections::ConnectionsCancelConnection *************************************************/
	/*********************************************************/
	public boolean ConnectionsCancelConnection(int iSystemReference)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
			// The handler's boolean is returned inside the try; the finally block still runs, and
			// the lock is released before native code sees the value.
			return Connections.IConnectionsCancelConnection(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsCancelDnsQuery *************************************************/
	/*********************************************************/
	public void ConnectionsCancelDnsQuery(int iSystemReference)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
			// The cancel calls for DNS, mail and web requests forward only the reference and
			// return nothing to native code.
			Connections.IConnectionsCancelDnsQuery(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsCancelMail *************************************************/
	/*********************************************************/
	public void ConnectionsCancelMail(int iSystemReference)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsCancelMail - iSystemReference=%d", iSystemReference);
			Connections.IConnectionsCancelMail(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsCancelWebRequest *************************************************/
	/*********************************************************/
	public void ConnectionsCancelWebRequest(int iSystemReference)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsCancelWebRequest - iSystemReference=%d", iSystemReference);
			Connections.IConnectionsCancelWebRequest(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsDnsQuery *************************************************/
	/*********************************************************/
	public boolean ConnectionsDnsQuery(int iSystemReference, String sTargetName)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
			// iSystemReference links this query to whatever result callback the Connections
			// handler reports later. The return value only says whether the query was started.
			return Connections.IConnectionsDnsQuery(iSystemReference, sTargetName);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
    /*** ConnectionsDnsSystemGet(Ipv4/Ipv6Default)DnsServerIpAddress***/
   	/*********************************************************************/
    public String ConnectionsDnsSystemGetDnsServerIpAddresses()
    {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");
			// Returns one String from the handler, which holds the DNS server addresses.
			return Connections.IConnectionsDnsSystemGetDnsServerIpAddresses();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
    }

    /*** IConnections::IConnectionsGetCurrentInternetConnectionType **********************/
    /*********************************************************/
	public int ConnectionsGetCurrentInternetConnectionType()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsGetCurrentInternetConnectionType");
			// The connection type is an int taken from the handler; its coding is shared between
			// the handler and native code.
			return Connections.IConnectionsGetCurrentInternetConnectionType();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
    /*** IConnections::IConnectionsGetCurrentNativeCellularNetworkType ***************/
    /*********************************************************/
	public String ConnectionsGetCurrentNativeCellularNetworkType()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsGetCurrentNativeCellularNetworkType");
			// The cellular network type is returned as a String from the handler.
			return Connections.IConnectionsGetCurrentNativeCellularNetworkType();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public String ConnectionsGetCurrentNetworkCountryIso()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return Network Country ISO");
			// The network and SIM country getters below are identical locked pass-throughs; only
			// the handler method and the log text differ.
			return Connections.IConnectionsGetCurrentNetworkCountryIso();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public String ConnectionsGetCurrentNetworkCountryOperator()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return Network Country MCC & MNC");
			return Connections.IConnectionsGetCurrentNetworkCountryOperator();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public String ConnectionsGetCurrentSimCountryIso()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return Sim Country ISO");
			return Connections.IConnectionsGetCurrentSimCountryIso();
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public String ConnectionsGetCurrentSimCountryOperator()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return Sim Country MCC & MNC");
			return Connections.IConnectionsGetCurrentSimCountryOperator();
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

    /*** IConnections::ConnectionsGetCurrentWifiBssid ***************/
    /*********************************************************/
	public String ConnectionsGetCurrentWifiBssid()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return connected wifi bssid");
			// The Wi-Fi BSSID and SSID come straight from the Connections handler.
			return Connections.IConnectionsGetCurrentWifiBssid();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
    /*** IConnections::ConnectionsGetCurrentWifiSsid ***************/
    /*********************************************************/
	public String ConnectionsGetCurrentWifiSsid()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return connected wifi ssid");
			return Connections.IConnectionsGetCurrentWifiSsid();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}		
	}
    
    /*** IConnections::IConnectionsGetSignalStrength ********************************/
    /*********************************************************/
	public int ConnectionsGetSignalStrength()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsGetSignalStrength");
			// The signal strength int is passed on unchanged; any scaling is up to the handler.
			return Connections.IConnectionsGetSignalStrength();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

    /*** IConnections::IConnectionsIsAppInBackground *******************************/
    /*********************************************************/
	public boolean ConnectionsIsAppInBackground()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsIsAppInBackground");
			// Lets native code ask whether the app is in the background; the answer comes from the
			// handler.
			return Connections.IConnectionsIsAppInBackground();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
    /*** IConnections::ConnectionsIsDataConnectionAvailable *****************/
    /*********************************************************/
	public boolean ConnectionsIsDataConnectionAvailable()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// The branch exists only to log which way the answer went; the handler's boolean is
			// returned unchanged.
			if(Connections.IConnectionsIsDataConnectionAvailable())
			{
				DebugLog.debug(this, "Return data connection available");
				return true;
			}
			else
			{
				DebugLog.debug(this, "Return no data connection available");
				return false;
			}
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsIsRoaming ***************************/
	/*********************************************************/
	public boolean ConnectionsIsRoaming()
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Return if device is roaming");
			// Returns the handler's roaming flag.
			return Connections.IConnectionsIsRoaming();
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsSendData *******************************/
	/*********************************************************/
	public void ConnectionsSendData(int iSystemReference, byte[] data, int size)    
	{
			// Runs without CLock or DebugLog, so sending data does not wait on other locked
			// callbacks. size is passed separately, and the handler decides how much of data to
			// send.
			Connections.IConnectionsSendData(iSystemReference, data, size);
	}
	
	/*** IConnections::ConnectionsStartMail *******************************/
	/*********************************************************/
	public boolean ConnectionsStartMail(int iSystemReference, String sToAddress, String sTitle, String sBody)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Logs the full recipient, title and body before forwarding them.
			DebugLog.debug(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s", iSystemReference, sToAddress, sTitle, sBody);
			return Connections.IConnectionsStartMail(iSystemReference, sToAddress, sTitle, sBody);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsStartSslConnection ****************************/
	/*********************************************************/
	public boolean ConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
			// Starts an SSL connection to sTargetAddress:iPortNr and passes sSSlServiceName on.
			// The TCP and UDP versions below differ only by that parameter and the handler method.
			return Connections.IConnectionsStartSslConnection(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsStartTcpConnection ****************************/
	/*********************************************************/
	public boolean ConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			// Same pattern as the SSL start; the return value reports whether the handler started
			// the connection.
			return Connections.IConnectionsStartTcpConnection(iSystemReference, sTargetAddress, iPortNr);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsStartUdpConnection ****************************/
	/*********************************************************/
	public boolean ConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			return Connections.IConnectionsStartUdpConnection(iSystemReference, sTargetAddress, iPortNr);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsStartWebRequest ******************************/
	/*********************************************************/
	public boolean ConnectionsStartWebRequest(int iSystemReference, String sUrl)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);
			// Plain GET-style web request: only the URL and the reference are passed.
			return Connections.IConnectionsStartWebRequest(iSystemReference, sUrl);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsStartWebRequestDomainFrontPost ******************************/
	/*********************************************************/
	public boolean ConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean bUseServer, String[] arrhostUrl, String hostUrl, byte[] bybarrInputData)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// When isDomainFrontingSupported reports false, the method returns true without
			// calling the handler. The lock and DebugLog are still released by the finally block.
			if (!isDomainFrontingSupported()) return true;
			// Arrays.asList gives a fixed-size view, so it is copied into a real ArrayList before
			// the handler gets it. arrhostUrl must not be null.
			ArrayList<String> listhostUrl = new ArrayList<String>(Arrays.asList(arrhostUrl));
			DebugLog.debug(this, "ConnectionsStartWebRequestDomainFrontPost - iSystemReference=%d, sHostUrl=%s", iSystemReference, hostUrl);
			// bUseServer, the URL list, the host URL and the body bytes all go to the handler in
			// one call.
			return Connections.IConnectionsStartWebRequestDomainFrontPost(iSystemReference, bUseServer, listhostUrl, hostUrl, bybarrInputData);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IConnections::ConnectionsStartWebRequestPost ******************************/
	/*********************************************************/
	public boolean ConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] bybarrInputData)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "ConnectionsStartWebRequestPost - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);
			// Posts bybarrInputData to sUrl; the bytes are forwarded and not logged.
			return Connections.IConnectionsStartWebRequestPost(iSystemReference, sUrl, bybarrInputData);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/*** IInit::Init *********************************************/
	/*********************************************************/
	public void Init(ICallControl CallControl, IConnections Connections, IUserAlert UserAlert, IConfigurationStorage ConfigurationStorage, IMedia Media, IUserAccount UserAccount, IP2P P2P, IChat Chat, IStorage Storage, ICharge Charge, IPhone2PhoneControl Phone2Phone, ISms Sms, ILocalAccess LocalAccess, ITest Test, INotiboxMessage NotiboxMessage)
	{
		CLock.getInstance().myLock();
        DebugLog.enter();
        try
		{
        	// All fifteen handlers are stored before the native Init() call below, so any callback
        	// that arrives during native start-up finds them already set.
        	this.CallControl = CallControl;
        	this.Connections = Connections;
        	this.UserAlert = UserAlert;
        	this.ConfigurationStorage = ConfigurationStorage;
        	this.Media = Media;
        	this.UserAccount = UserAccount;
        	this.P2P = P2P;
        	this.Chat = Chat;
        	this.Storage = Storage;
        	this.Charge = Charge;
        	this.Phone2PhoneControl = Phone2Phone;
        	this.Sms = Sms;
        	this.LocalAccess = LocalAccess;
        	this.Test = Test;
        	this.NotiboxMessage = NotiboxMessage;
        	// This calls the native no-argument Init(), not this method; the int it returns is
        	// discarded.
        	Init();
        	// Crypto and crash reporting start after native Init, and all of it still happens
        	// while CLock is held.
        	Crypto.getInstance().Init();
        	CCrashlyticsInterface.getInstance().Init();
		}
        finally
        {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
	}
	/**
	 * Native start-up entry, called by the Java Init overload above after the handlers are stored.
	 */
	public native int Init();
	
	/*** IInit::Exit *********************************************/
	/*********************************************************/
	public native int Exit(); 
	
	/*** ILocalAccess::ILocalAccessResultError ***************************************************/
	/*********************************************************/
	public void LocalAccessResultError(int iSystemRef, int iLocalAccessResult, String sResultDescription)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s", iSystemRef, iLocalAccessResult, sResultDescription);
			// Unlike most handlers, LocalAccess is null-checked, so a result arriving before Init
			// is logged and then dropped. ELocalAccessResult.parse converts the raw int first.
			if(LocalAccess != null)
				LocalAccess.ILocalAccessResultError(iSystemRef, ILocalAccess.ELocalAccessResult.parse(iLocalAccessResult), sResultDescription);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** ILocalAccess::ILocalAccessResultOk ***************************************************/
	/*********************************************************/
	public void LocalAccessResultOk(int iSystemRef, String sLocalAccessNumberToUse)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s", iSystemRef, sLocalAccessNumberToUse);
			// Same null guard as the error path; the number to use is forwarded unchanged.
			if(LocalAccess != null)
				LocalAccess.ILocalAccessResultOk(iSystemRef, sLocalAccessNumberToUse);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** ILocalisation::ILocalizationFormatSaldo ***************************************************/
	/*********************************************************/
	public String LocalizationFormatSaldo(float fMicSaldo, String sMicCurrency)
	{
		// "####0.00" always prints at least one integer digit and exactly two decimals, with no
		// grouping separators.
		DecimalFormat myFormatter = new DecimalFormat("####0.00");
        // The three ifs run in order and match regardless of case. Once a code is replaced by its
        // symbol it cannot match a later check, and any other code, such as CHF, stays as given.
        // sMicCurrency must be non-null.
        if(sMicCurrency.compareToIgnoreCase("EUR") == 0)
        	sMicCurrency = "\u20AC";
        if(sMicCurrency.compareToIgnoreCase("GBP") == 0)
        	sMicCurrency = "\u00a3"; 
        if(sMicCurrency.compareToIgnoreCase("USD") == 0)
        	sMicCurrency = "$";  
        // The symbol comes first, then a space; for example 3.5f with "eur" gives "€ 3.50", and
        // 12f with "CHF" gives "CHF 12.00".
        return sMicCurrency + " " + myFormatter.format(fMicSaldo);
    }

	/*** IMedia::IMediaAudioMethodSwitched ***************************************************/
	/*********************************************************/
	public void MediaAudioMethodSwitched(int iAudioMethod)
	{
		// Media callbacks without CLock can run alongside locked callbacks; this one forwards the
		// new method number directly.
		Media.IMediaAudioMethodSwitched(iAudioMethod);
	}

	/*** CpuHasNeonSupport ********************************************/
	/*********************************************************/
	public boolean MediaCpuHasNeonSupport()
	{
		// Reads the CPU flag from CDeviceInfo and not from a handler, so it works before Init.
		return CDeviceInfo.getInstance().HasNeonSupport();
	}
	
	/*** CpuHasVfpSupport ********************************************/
	/*********************************************************/
	public boolean MediaCpuHasVfpSupport()
	{
		return CDeviceInfo.getInstance().HasVfpSupport();
	}
	
	/*** IMedia::IMediaEnable16kHzMicSampleRate ********/
	/*********************************************************/
	public boolean MediaEnable16KhzMicSampleRate()
	{
		// Most IMedia queries are answered from AudioSettings or AudioController singletons, not
		// from the Media handler, and take no lock.
		return AudioSettings.getInstance().is16kHzMicrophone();
	}
	
	/*** IMedia::IMediaEnableEchoCancelerAndroid ********/
	/*********************************************************/
	public boolean MediaEnableEchoCanceler()
	{
		// The echo-canceller answer comes from AudioController, not from AudioSettings.
		return AudioController.getInstance().shouldUseVccbEchoCanceller();
	}
	
	/*** IMedia::IMediaEnableMicRecording ********/
	/*********************************************************/
	public boolean MediaEnableMicRecording()
	{
        DebugLog.enter();
        try
        {
            // DebugLog enter/leave are paired with try/finally even without CLock, so the log
            // nesting stays balanced if the settings call throws.
            return AudioSettings.getInstance().isMicRecordingEnabled();
        }
        finally
        {
            DebugLog.leave();
        }
	}

	/*** IMedia::IMediaEnableMicrophoneBoost ********/
	/*********************************************************/
	public boolean MediaEnableMicrophoneBoost()
	{
		// The true argument is passed to AudioSettings unchanged; its meaning is defined there.
		return AudioSettings.getInstance().isBoostMicrophoneVolume(true); 
	}

	/*** IMedia::IMediaEnableSRTP ********/
	/*********************************************************/
	public boolean MediaEnableSRTP()
	{
		return AudioSettings.getInstance().isSrtpEnabled();
	}
	
	/*** IMedia::IMediaEnableSpeakerBoost ********************************************/
	/*********************************************************/
	public boolean MediaEnableSpeakerBoost()
	{
		return AudioSettings.getInstance().isBoostSpeakerVolume(true);
	}

	/*** IMedia::MediaUseSpeakerUpsampling ********************************************/
	/*********************************************************/
	public boolean MediaEnableSpeakerUpsampling()
	{
		boolean SpeakerUpsampling = false;
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Asks AudioController whether the speaker device supports a 16000 Hz sample rate;
			// that answer is the value returned.
			SpeakerUpsampling = AudioController.getInstance().isSampleRateSupported(16000, AudioController.AudioDevice.SPEAKER, 0);
			DebugLog.info("MediaEnableSpeakerUpsampling -> SpeakerUpsampling IsEnabled: " + SpeakerUpsampling);
		}
		finally
	    {
			DebugLog.leave();
		    CLock.getInstance().myUnlock();
	    }
		return SpeakerUpsampling;
	}

	/*** IMedia::IMediaGetMaxAudioMethodSwitches **********************************************/
	/*********************************************************/
	public int MediaGetMaxAudioMethodSwitches()
	{
		// This log line is written before the lock is taken, so it appears even if myLock blocks.
		Logger.info("JAVA_VCCB", "["+getClass().getName()+"] > MediaGetMaxAudioMethodSwitches");
		int value = 0;
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// The value is read under the lock and returned after the finally block, once the lock
			// is released.
			value = AudioSettings.getInstance().getAudioMethodSwitches();
			DebugLog.debug(this, "Retreived MaxAudioMethodSwitches: %d", value);
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
		return value;
	}

	/*** IMedia::IMediaGetPreferredAudioMethod ********************************************/
	/*********************************************************/
	public int MediaGetPreferredAudioMethod()
	{
		Logger.info("JAVA_VCCB", "["+getClass().getName()+"] > MediaGetPreferredAudioMethod");
		int value = 0;
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Returns the stored preferred audio method number; MediaSetAndroidAudioManager checks
			// the same setting.
			value = AudioSettings.getInstance().getPreferredAudioMethodSetting();
			DebugLog.debug(this, "Retreived AudioMethod: %d", value);
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
		return value;
	}
	

	/*** IMedia::IMediaGetMicrophoneVolumePercentageWanted ********************************************/
	/*********************************************************/
	public int MediaMicrophoneGainPercentageWanted()
	{
		// The true argument is passed through to getMicrophoneGain; the speaker volume getter
		// below does the same.
		return AudioSettings.getInstance().getMicrophoneGain(true);
	}
	
	/*** IMedia::IMediaSetAndroidAudioManager ********************************************/
	/*********************************************************/
	public void MediaSetAndroidAudioManager()
	{
		Logger.info("JAVA_VCCB", "["+getClass().getName()+"] > MediaSetAndroidAudioManager");
		// The audio manager is set up before the preferred-method check, so the stream-type call
		// below works on a set-up controller.
		AudioController.getInstance().initAudioManager();
		// audio method 1 is OpenSL ES
		if (AudioSettings.getInstance().getPreferredAudioMethodSetting() == 1)
		{
			Logger.info("JAVA_VCCB", "["+getClass().getName()+"]> AUDIO_METHOD_OPENSLES used < ");
			// With that method selected, output uses the voice-call stream and the echo canceller
			// mode is set to 0. Other methods leave both settings untouched.
			AudioController.getInstance().setAudioStreamType(android.media.AudioManager.STREAM_VOICE_CALL);
			AudioSettings.getInstance().setEchoCancellerMode(0);
		}
	}

	/*** IMedia::IMediaSetAudioFocus ********************************************/
	/*********************************************************/
	public void MediaSetAudioFocus(int iAudioStreamType, boolean bSet)
	{
		// bSet picks the action: true requests focus for the given stream type, false releases it
		// and ignores iAudioStreamType.
		if(bSet == true)
			AudioController.getInstance().requestAudioFocus(iAudioStreamType);
		else
			AudioController.getInstance().releaseAudioFocus();	
	}
	
	/*** IMedia::IMediaSetPreferredAudioMethod ********************************************/
	/*********************************************************/
	public void MediaSetPreferredAudioMethod(int iAudioMethod)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Set AudioMethod to: %d", iAudioMethod);
			// Stores the new preference; a later MediaGetPreferredAudioMethod or
			// MediaSetAndroidAudioManager reads it back.
			AudioSettings.getInstance().setPreferredAudioMethod(iAudioMethod);
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IMedia::IMediaSetThreadAudioPriority ********************************************/
	/*********************************************************/
	public boolean MediaSetThreadAudioPriority()
	{
		try
		{
			// Sets the priority of the calling thread, that is, the native thread that entered
			// this method, not a Java worker.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			return true;
		}
		catch(Exception e)
		{
			// Any exception, for example a SecurityException from setThreadPriority, is turned
			// into false for the native caller.
			return false;
		}
	}
	
	/*** IMedia::IMediaGetSpeakerVolumePercentageWanted ********************************************/
	/*********************************************************/
	public int MediaSpeakerVolumePercentageWanted()
	{
		return AudioSettings.getInstance().getSpeakerVolume(true);
	}
	
	/*** IMedia::IMediaStartAudioFailed ******************************************/
	/*********************************************************/
	public void MediaStartAudioFailed(boolean bShowAlert, String sFunction)
	{
        // Writes to ServiceLog and Logger first, so the failure is recorded even if a later step
        // throws.
        ServiceLog.log( getClass().getName() + ".MediaStartAudioFailed() > Failed to initialize the audio. You can not hear or speak to the other party. (Show Alert: " + bShowAlert + ")");
        Logger.info("JAVA_VCCB", "["+getClass().getName()+"] > MediaStartAudioFailed() -> showAlert: "+bShowAlert);
        // The analytics event is guarded against a null application instance, but the alert and
        // onAudioDeviceStopped below are not.
        if(MobileApplication.instance != null)
        	MobileApplication.instance.getVoipService().sendEventWithValue(
        		MobileApplication.instance.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
            	MobileApplication.instance.getResources().getString(R.string.AnalyticsEventAction_EndCauseSoundProblem), sFunction, 1L);
		// The dialog appears only when native code asks for it; its single Ok button has no action
		// attached.
		if (bShowAlert)
			MobileApplication.instance.userAccountHandler.showDialog("Audio failure", "Failed to initialize the audio device.\nThe call will be ended.", new DialogFactory.DialogConfig.DialogButton("Ok",null), null);
		// The call-events handler hears about the stop every time, whether or not the alert was
		// shown, and gets sFunction to tell where it failed.
		MobileApplication.instance.callEventsHandler.onAudioDeviceStopped(sFunction);
	}

	/*** IMedia::IMediaStartMicrophoneAndSpeaker *****************************************/
	/*********************************************************/
	public void MediaStartMicrophoneAndSpeaker(int iInputSamplingRate, int iOutputSamplingRate, boolean bUseSpeaker)
	{
			// Sample rates and the speaker flag are forwarded straight to the Media handler
			// without a lock.
			Media.IMediaStartMicrophoneAndSpeaker(iInputSamplingRate, iOutputSamplingRate, bUseSpeaker);
	}

	/*** IMedia::IMediaStopMicrophoneAndSpeaker ******************************************/
	/*********************************************************/
	public void MediaStopMicrophoneAndSpeaker()
	{
		Media.IMediaStopMicrophoneAndSpeaker();
	}
	
	/*** IMedia::IMediaStreamPlayoutQuality ******************************************/
	/*********************************************************/
	public void MediaStreamPlayoutQuality(int fQuality)
	{
		// The quality value is an int despite the f prefix on its name, and goes to the handler
		// unchanged.
		Media.IMediaStreamPlayoutQuality(fQuality);
	}	
	
	/*** INotiboxMessage::INotiboxMessagesResult***********************************/
	/*********************************************************/
	public void NotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "iNotiboxMessagesCount=%d,", iNotiboxMessagesCount);
			// This resolves to the NotiboxMessage field (the handler), not the imported class. The
			// count and the array go on separately, and nothing checks that they agree.
			NotiboxMessage.INotiboxMessagesResult(iNotiboxMessagesCount, arrNotiboxMessages);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
		
		// count the messages received
		int iTotalCount = 0;
		// The tally loop runs after the lock is released and counts the array elements, not the
		// reported count. arrNotiboxMessages must not be null, or the loop throws.
		for(NotiboxMessage notiboxMessage : arrNotiboxMessages)
		{
			iTotalCount++;
		}
		Logger.debug("NOTIBOX", "TOTAL Push message received: " + iTotalCount);
	}

	/*** IP2P::P2PAllowCpuIntenseCodec ***********************/
	/** CAN BE USED EVEN BEFORE ANY P2P CALL ****************/
	/*********************************************************/
	public boolean P2PAllowCpuIntenseCodec()
	{
		// Gives the same answer as MediaCpuHasNeonSupport; it needs no P2P handler, which is why
		// it can be called early.
		return CDeviceInfo.getInstance().HasNeonSupport();
	}
	
	/*** IP2P::IP2PCallStatistics ***************************/
	/*********************************************************/
	public void P2PCallStatistics(int iSessionType, String sOtherParty, String sOtherPartyName, int iSessionResult)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d", iSessionType, sOtherParty, sOtherPartyName, iSessionResult);
			// Both ints become IP2P enums inside the try, so a parse failure still releases the
			// lock in finally.
			P2P.IP2PCallStatistics(IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, IP2P.SessionResult.parse(iSessionResult));
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IP2P::IP2PEndSession ***************************/
	/*********************************************************/
	public void P2PEndSession(int iSystemReference, int iSessionType, String sOtherParty, int iResult, String sInformation)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s", iSystemReference, iSessionType, sOtherParty, iResult, sInformation);
			// Session type and result are parsed into enums; the reference, the other party and
			// the information string pass through unchanged.
			P2P.IP2PEndSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, IP2P.SessionResult.parse(iResult), sInformation);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/*** IP2P::IP2PIncommingSession *************************************************/
	/*********************************************************/
	public void P2PIncommingSession(int iSystemReference, int iSessionType, String sOtherParty, String sOtherPartyName, String sInformation)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", iSystemReference, iSessionType, sOtherParty, sOtherPartyName, sInformation);
			// Incoming sessions parse only the session type; the caller's name and information are
			// passed on as strings.
			P2P.IP2PIncommingSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, sInformation);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IP2P::IP2PSessionAccepted ***************************************************/
	/*********************************************************/
	public void P2PSessionAccepted(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
			// The accepted, alerting and server-information callbacks differ only in the handler
			// method and in which string comes last.
			P2P.IP2PSessionAccepted(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IP2P::IP2PSessionAlerting ***************************************************/
	/*********************************************************/
	public void P2PSessionAlerting(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
			P2P.IP2PSessionAlerting(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IP2P::P2PSessionError ***************************************************/
	/*********************************************************/
	public void P2PSessionError(int iSystemReference, int iSessionType, String sOtherParty, int iError, String sErrorString)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s", iSystemReference, iSessionType, sOtherParty, iError, sErrorString);
			// Unlike iSessionType, iError stays a raw int; only the session type is parsed.
			P2P.IP2PSessionError(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, iError, sErrorString);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IP2P::IP2PSessionServerInformation ***************************************************/
	/*********************************************************/
	public void P2PSessionServerInformation(int iSystemReference, int iSessionType, String sOtherParty, String sServerInformation)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", iSystemReference, iSessionType, sOtherParty, sServerInformation);
			P2P.IP2PSessionServerInformation(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sServerInformation);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IPhone2PhoneControl::IPhone2PhoneControlCallEnd ***************************************************/
	/*********************************************************/
	public void Phone2PhoneControlCallEnd(int iSystemReference, int iEndCause, int iEndLocation)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause, iEndLocation", iSystemReference, iEndCause, iEndLocation);
			// End cause and end location are each parsed into IPhone2PhoneControl enums before
			// forwarding.
			Phone2PhoneControl.IPhone2PhoneControlCallEnd(iSystemReference, IPhone2PhoneControl.EndCause.parse(iEndCause), IPhone2PhoneControl.EndLocation.parse(iEndLocation));
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}		
	}
	
	/*** IPhone2PhoneControl::IPhone2PhoneControlCallUpdate ***************************************************/
	/*********************************************************/
	public void Phone2PhoneControlCallUpdate(int iSystemReference, String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATarif, int iAInterval, String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTarif, int iBInterval)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d", iSystemReference, sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
			// Packs fourteen values into one CallInformation: the seven for the A leg (number,
			// state, connected seconds, charge-valid flag, setup, tariff, interval) followed by
			// the same seven for the B leg.
			IPhone2PhoneControl.CallInformation cCallInfo = new IPhone2PhoneControl.CallInformation(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval); 
			Phone2PhoneControl.IPhone2PhoneControlCallUpdate(iSystemReference, cCallInfo);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/*** ISms::ISmsResult ***************************************************/
	/*********************************************************/
	public void SmsResult(int iSystemReference, int iSmsResult, String sOptionsResultString)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s", iSystemReference, iSmsResult, sOptionsResultString);
			// Sms is null-checked, so results that arrive before Init are logged and dropped.
			if (Sms != null) Sms.ISmsResult(iSystemReference, ISms.SmsResult.parse(iSmsResult), sOptionsResultString);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/*** IStorage::IStorageCancel *******************************************/
	/*********************************************************/
	public void StorageCancel(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageCancel - SystemReference=%d", iSystemReference);
    		// Storage requests go to the IStorage handler; their results come back later through
    		// the Chat... callbacks above.
    		Storage.IStorageCancel(iSystemReference);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageDeleteConversation *******************************************/
	/*********************************************************/
	public void StorageDeleteConversation(String sUserName, String sOtherParty, int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
    		// The native call puts the system reference last, but the handler takes it first; each
    		// Storage method below moves it the same way.
    		Storage.IStorageDeleteConversation(iSystemReference, sUserName, sOtherParty);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageDeleteMessage ************************************************/
	/*********************************************************/
	public void StorageDeleteMessage(String sUserName, long i64MessageReference, int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, i64MessageReference, iSystemReference);
    		Storage.IStorageDeleteMessage(iSystemReference, sUserName, i64MessageReference);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageGetAllConversations ******************************************/
	/*********************************************************/
	public void StorageGetAllConversations(String sUserName, int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageGetAllConversations - UserName=%s SystemRef=%d", sUserName, iSystemReference);
    		// Requests every conversation of sUserName; the answer is expected through
    		// ChatAllConversationsResult.
    		Storage.IStorageGetAllConversations(iSystemReference, sUserName);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}

	/*** IStorage::IStorageGetMessage ***************************************************/
	/*********************************************************/
	public void StorageGetMessage(String sUserName, long i64MesRef, int iSystemRef)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, i64MesRef, iSystemRef);
    		Storage.IStorageGetMessage(iSystemRef, sUserName, i64MesRef);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageGetMessages **************************************************/
	/*********************************************************/
	public void StorageGetMessages(String sUserName, String sOtherParty, int iSystemRef)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemRef);
    		Storage.IStorageGetMessages(iSystemRef, sUserName, sOtherParty);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageGetUnreadMessageCount ****************************************/
	/*********************************************************/
	public void StorageGetUnreadMessageCount(String sUserName, int iSystemRef)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d", sUserName, iSystemRef);
    		Storage.IStorageGetUnreadMessageCount(iSystemRef, sUserName);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageInsertMessage ******************************************************/
	/*********************************************************/
	public void StorageInsertMessage(String sUserName, MessageInfo MessageInfo, MessageData MessageData, int iSystemRef)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// The log guards a null sUserName, but MessageInfo and MessageData must be non-null,
    		// because ToString() is called on both.
    		DebugLog.debug(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d", sUserName==null?"null":sUserName, MessageInfo.ToString(), MessageData.ToString(), iSystemRef);
    		Storage.IStorageInsertMessage(iSystemRef, sUserName, MessageInfo, MessageData);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IStorage::IStorageUpdateMessageStatus ****************************************/
	/*********************************************************/
	public void StorageUpdateMessageStatus(String sUserName, long[] i64UniqueReferences, int iStatus, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond, int iFailReason, String sFailText, int iSystemRef)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d", sUserName, i64UniqueReferences.length, iYear, iMonth, iDay, iHour, iMinute, iSecond, iFailReason, sFailText, iSystemRef);
    		// The six date fields become one UtcDate, as in the chat callbacks;
    		// i64UniqueReferences must be non-null because the log reads its length.
    		Storage.IStorageUpdateMessageStatus(iSystemRef, sUserName, i64UniqueReferences, iStatus, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond), iFailReason, sFailText);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** ITest::Test Method ********************************/
	/*********************************************************/
	public native void TestFunction(); 
	
	/*** ITest::ITestResultFailed ********************************/
	/*********************************************************/
	public void TestResultFailed(int iSystemRef, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s", iSystemRef, bConnectionPossible?"true":"false", bAudioPossible?"true":"false", sEmailAddress, sReportDataSubject, sReportDataBody);
    		// Both booleans are logged as text; the email and report strings are forwarded for the
    		// handler's use.
    		Test.ITestResultFailed(iSystemRef, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** ITest::ITestResultOk ********************************/
	/*********************************************************/
	public void TestResultOk(int iSystemRef)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "TestResultOk - iSystemRef=%d", iSystemRef);
    		Test.ITestResultOk(iSystemRef);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** ITest::ITestTestDataEachStep ********************************/
	/*********************************************************/
	public void TestTestDataEachStep(int iSystemRef, String sTest, String sResult)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", iSystemRef, sTest, sResult);
    		Test.ITestTestDataEachStep(iSystemRef, sTest, sResult);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** ITrace::TracePopIndent **********************************/
	/*********************************************************/
	public void TracePopIndent(int iIndent)
	{
		try
		{
			// Anything thrown by popIndent, including Errors, is logged and swallowed, so it never
			// reaches the native caller. Push and TraceTrace have no such guard.
			TraceManager.getInstance().popIndent(iIndent);
		}
		catch(Throwable ex) {
			Logger.error("BOEM", ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/*** ITrace::TracePushIndent **********************************/
	/*********************************************************/
	public void TracePushIndent(int iIndent)
	{
		// Trace methods take no lock, so trace output from native code is not serialized with
		// handler callbacks.
		TraceManager.getInstance().pushIndent(iIndent);
	}
	
	/*** ITrace::TraceTrace **********************************/
	/*********************************************************/
	public void TraceTrace(String sText)
	{
		// Writes one line of native trace text through TraceManager.
		TraceManager.getInstance().writeLine(sText);
	}
	
	/*** IUserAccount::IUserAccountAllowedInAppProductsResult ***/
	/*********************************************************/
	public void UserAccountAllowedInAppProductsResult(int iSystemReference, boolean bAllowed, String[] arrProductIds, int[] arrProductPrices)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d, arrProductIds.length=%d", iSystemReference, arrProductIds.length);
    		// arrProductIds must be non-null for the length in the log; the ids and prices arrays
    		// are forwarded as parallel arrays.
    		UserAccount.IUserAccountAllowedInAppProductsResult(iSystemReference, bAllowed, arrProductIds, arrProductPrices);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountAutoVerificationRequestFailed ********/
	/*********************************************************/
	public void UserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
    		UserAccount.IUserAccountAutoVerificationRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountAutoVerificationRequestSuccess ********/
	/*********************************************************/
	public void UserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d autoVerifyNumber=%s", iSystemReference, sAutoVerifyNumber);
    		UserAccount.IUserAccountAutoVerificationRequestSuccess(iSystemReference, sAutoVerifyNumber);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountUserBalanceInformationString ****************/
	/*********************************************************/
	public void UserAccountBalanceInformationString(float iTotalBalance, String sMicCurrency, String sDefaultBalanceString)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "sUserBalanceInfo=%s", sDefaultBalanceString);
    		UserAccount.IUserAccountUserBalanceInformationString(iTotalBalance, sMicCurrency, sDefaultBalanceString);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountBannerHide **********************************/
	/*********************************************************/
	public void UserAccountBannerHide()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// The banner calls forward without logging their arguments.
    		UserAccount.IUserAccountBannerHide();
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountBannerShowContent **********************************/
	/*********************************************************/
	public void UserAccountBannerShowContent(String sImageUrl, String sActionUrl)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// The image and action URLs go to the handler unchanged.
    		UserAccount.IUserAccountBannerShowContent(sImageUrl, sActionUrl);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountBannerThirdParty ***********************************/
	/*********************************************************/
	public void UserAccountBannerThirdParty(String[] arrImageUrl, String[] arrActionUrl)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// Only the image URL count is logged; arrImageUrl must be non-null, and arrActionUrl
    		// is not checked here.
    		DebugLog.debug(this, "names.length=%d", arrImageUrl.length);
    		UserAccount.IUserAccountBannerThirdParty(arrImageUrl, arrActionUrl);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCallEndAutoVerificationRequestFailed ********/
	/*********************************************************/
	public void UserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d sVerifiedPhonenumber=%s resultCode=%d", iSystemReference, sVerifiedPhonenumber, iResultCode);
    		UserAccount.IUserAccountCallEndAutoVerificationRequestFailed(iSystemReference, sVerifiedPhonenumber, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCallEndAutoVerificationRequestSuccess ********/
	/*********************************************************/
	public void UserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d sVerifiedPhonenumber=%s", iSystemReference, sVerifiedPhonenumber);
    		UserAccount.IUserAccountCallEndAutoVerificationRequestSuccess(iSystemReference, sVerifiedPhonenumber);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCallRegistrationUrl ********************************/
	/*********************************************************/
	public void UserAccountCallRegistrationUrl(String sUrl)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "sUrl=%s", sUrl);
    		UserAccount.IUserAccountCallRegistrationUrl(sUrl);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCancelAutoVerificationRequestFailed ********/
	/*********************************************************/
	public void UserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
    		UserAccount.IUserAccountCancelAutoVerificationRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCancelAutoVerificationRequestSuccess ********/
	/*********************************************************/
	public void UserAccountCancelAutoVerificationRequestSuccess(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d", iSystemReference);
    		UserAccount.IUserAccountCancelAutoVerificationRequestSuccess(iSystemReference);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCancelGetLocation ***********************************************/
	/*********************************************************/
	public void UserAccountCancelGetLocation(int iSystemReference)    
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "UserAccountCancelGetLocation - iSystemReference=%d", iSystemReference);
			UserAccount.IUserAccountCancelGetLocation(iSystemReference);
		}
		finally 
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountCreateAccountResult **************************/
	/*********************************************************/
	public void UserAccountCreateAccountResult(int iConnectType, boolean bSuccess, int iError, int iErrorCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectType, bSuccess?"true":"false", iError, iErrorCode);
    		// iConnectType is parsed into IUserAccount.ConnectionType; the other three values pass
    		// through unchanged.
    		UserAccount.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetAllowedAnonymousCallerIdRequestFailed ********/
	/*********************************************************/
	public void UserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
    		UserAccount.IUserAccountGetAllowedAnonymousCallerIdRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetAllowedAnonymousCallerIdRequestSuccess ********/
	/*********************************************************/
	public void UserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d bAllowed=%s", iSystemReference, bAllowed?"true":"false");
    		UserAccount.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(iSystemReference, bAllowed);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetAllowedVerificationTypesRequestFailed ********/
	/*********************************************************/
	public void UserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
    		UserAccount.IUserAccountGetAllowedVerificationTypesRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetAllowedVerificationTypesRequestSuccess ********/
	/*********************************************************/
	public void UserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrVerificationTypes)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d iAllowedTypesCount=%d", iSystemReference, iAllowedTypesCount);
    		UserAccount.IUserAccountGetAllowedVerificationTypesRequestSuccess(iSystemReference, iAllowedTypesCount, arrVerificationTypes);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountGetAutoLoginUrlResult *****************************/
	/*********************************************************/
	public void UserAccountGetAutoLoginUrlResult(int iSystemReference, int iResultCode, String sUrl)
	{
		// Runs without CLock or DebugLog, unlike the other user-account results.
		UserAccount.IUserAccountGetAutoLoginUrlResult(iSystemReference, iResultCode, sUrl);
	}
	
	/*** IUserAccount::IUserAccountGetConnectionType ********************************/
	/*********************************************************/
	public int UserAccountGetConnectionType()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// The connection type int comes from the handler and is returned after the lock is
    		// released in finally.
    		return UserAccount.IUserAccountGetConnectionType();
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetContactList ***********************************/
	/*********************************************************/
	public void UserAccountGetContactList()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		UserAccount.IUserAccountGetContactList();
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetDeviceIdentifier ****************************/
	/*********************************************************/
	public String UserAccountGetDeviceIdentifier()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		return UserAccount.IUserAccountGetDeviceIdentifier();
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/** IUserAccount::IUserAccountGetLocation **********************************************/
	/*********************************************************/
	public boolean UserAccountGetLocation(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
       		DebugLog.debug(this, "UserAccountGetLocation - iSystemReference=%d", iSystemReference);
    		// An empty LocationResult that the handler fills in.
    		IUserAccount.LocationResult locationResult = new IUserAccount.LocationResult();
    		if(UserAccount.IUserAccountGetLocation(iSystemReference, locationResult))
    			setUserAccountGetLocationSyncResult(locationResult.result.getId(), locationResult.latitude, locationResult.longitude);
    		else
    			return false;
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
    	// true is reached only after the coordinates and result id have been pushed through the
    	// native setter. The false path returns from inside the try, and the finally block still
    	// releases the lock.
    	return true;
	}
	/**
	 * Receives the result id plus latitude and longitude while CLock is still held.
	 */
	private native void setUserAccountGetLocationSyncResult(int iResult, double dLatitude, double dLongitude);
	
	/*** IUserAccount::IUserAccountGetNativeCellularNetworkType **********************/
	/*********************************************************/
	public String UserAccountGetNativeCellularNetworkType()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		return UserAccount.IUserAccountGetNativeCellularNetworkType();
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetPushToken ************************************/
	/*********************************************************/
	public void UserAccountGetPushToken()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		UserAccount.IUserAccountGetPushToken();
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountGetWxxProductNumber; ********************/
	/*********************************************************/
	public int UserAccountGetWxxProductNumber()
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		int iWxxProductNumber = 0;
    		// The null check means this call is valid before Init and returns 0 until a
    		// UserAccount handler is set.
    		if(UserAccount != null)
    			iWxxProductNumber = UserAccount.IUserAccountGetWxxProductNumber();
    		
    		return iWxxProductNumber;
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountNarratorVerificationRequestFailed ****/
	/*********************************************************/
	public void UserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d", iSystemReference);
    		UserAccount.IUserAccountNarratorVerificationRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountNarratorVerificationRequestSuccess *****/
	/*********************************************************/
	public void UserAccountNarratorVerificationRequestSuccess(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d", iSystemReference);
    		UserAccount.IUserAccountNarratorVerificationRequestSuccess(iSystemReference);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountNewVerificationCodeResult ********************/
	/*********************************************************/
	public void UserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
    		UserAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountNotificationConfirmation *********************/
	/*********************************************************/
	public void UserAccountNotificationConfirmation(String[] arrNotificationIds)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "notificationIds.length=%d", arrNotificationIds.length);
    		UserAccount.IUserAccountNotificationConfirmation(arrNotificationIds);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountPhoneNumberListUpdated ***********************/
	public void UserAccountPhoneNumberListUpdated() {
		// Forwards with no lock or logging; it throws NullPointerException if Init has not set
		// UserAccount.
		UserAccount.IUserAccountPhoneNumberListUpdated();
	}
	
	/*** IUserAccount::IUserAccountProviderListResult *****************************/
	/*********************************************************/
	public void UserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] iaProviderId, int[] iaType, int[] iaSignIn, String[] saName)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d, iProviderListCount=%d", iSystemReference, iProviderListCount);
    		UserAccount.IUserAccountProviderListResult(iSystemReference, iProviderListCount, iaProviderId, iaType, iaSignIn, saName);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountRegistrationFailed *****************************/
	/*********************************************************/
	public void UserAccountRegistrationFailed(int iError, int iErrorCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iError=%d iErrorCode=%d", iError, iErrorCode);
    		UserAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountSIPProviderListResult **********************************/
	/*********************************************************/
	public void UserAccountSIPProviderListResult(int iSystemReference, String[] sNames)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// sNames may be null; the log then shows 0, and the null array is still forwarded.
    		DebugLog.debug(this, "iSystemReference=%d, arrNames.length=%d", iSystemReference, (sNames==null)?0:sNames.length);
    		UserAccount.IUserAccountSIPProviderListResult(iSystemReference, sNames);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountSendFeedbackError **************************/
	/*********************************************************/
	public void UserAccountSendFeedbackError(int iSystemReference, int iError)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d, error=%d", iSystemReference, iError);
    		UserAccount.IUserAccountSendFeedbackError(iSystemReference, iError);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountSendFeedbackOk ****************************/
	/*********************************************************/
	public void UserAccountSendFeedbackOk(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d", iSystemReference);
    		UserAccount.IUserAccountSendFeedbackOk(iSystemReference);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountSmsVerificationRequestFailed ********/
	/*********************************************************/
	public void UserAccountSmsVerificationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
    		UserAccount.IUserAccountSmsVerificationRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountSmsVerificationRequestSuccess *******/
	/*********************************************************/
	public void UserAccountSmsVerificationRequestSuccess(int iSystemReference, String sParseExpression)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d parseExpression=%s", iSystemReference, sParseExpression);
    		UserAccount.IUserAccountSmsVerificationRequestSuccess(iSystemReference, sParseExpression);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountUserBalanceInformationString ******************/
	/*********************************************************/
	public void UserAccountUserBalanceInformationString(float iTotalBalance, String sMicCurrency)
	{
		// The formatter is created before the lock; it uses the same "####0.00" pattern as
		// LocalizationFormatSaldo.
		DecimalFormat myFormatter = new DecimalFormat("####0.00");
		
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		// EURO to Unicode Character Notation is "\u20AC"
    		// Pound to Unicode Character Notation is "00a3"
            String sCurrencySymbol = sMicCurrency;
            // The same order-dependent, case-insensitive mapping as LocalizationFormatSaldo, but
            // applied to a copy, so the original code stays available for the handler.
            if(sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
            	sCurrencySymbol = "\u20AC";
            if(sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
            	sCurrencySymbol = "£"; 
            if(sCurrencySymbol.compareToIgnoreCase("USD") == 0)
            	sCurrencySymbol = "$";  
            // The handler gets the raw amount, the original currency code and the formatted text;
            // for example 12.5f with "GBP" gives "£ 12.50".
            UserAccount.IUserAccountUserBalanceInformationString(iTotalBalance, sMicCurrency, sCurrencySymbol + " " + myFormatter.format(iTotalBalance));
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountUserLogonResult ***************************/
	/*********************************************************/
	public void UserAccountUserLogonResult(int iConnectType, int iUserState, int iError, String sError)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iConnectType=%d, iUserState=%d iError=%d sError=%s", iConnectType, iUserState, iError, sError);
    		// Both ints are parsed into enums before the handler is called.
    		IUserAccount.ConnectionType eConnectType = IUserAccount.ConnectionType.parse(iConnectType);
    		IUserAccount.UserState      eUserState   = IUserAccount.UserState.parse(iUserState);
    		UserAccount.IUserAccountUserLogonResult(eConnectType, eUserState, iError, sError);
    	}
    	catch (InvalidParameterException e)
    	{
    		// An InvalidParameterException from either parse or the handler is logged and
    		// swallowed, so the handler may not be told. Other exceptions still propagate after
    		// the finally block.
    		DebugLog.debug(this, "Exception caught: %s", e.toString());
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountValidatePhoneNrVerificationCode ***************************/
	/*********************************************************/
	public void UserAccountValidatePhoneNrVerificationCode(int iVerificationType, int iPhoneNrType, String sPhoneNr)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iPhoneNrType=%d, sPhoneNr=%s", iPhoneNrType, sPhoneNr);
    		UserAccount.IUserAccountValidatePhoneNrVerificationCode(iVerificationType, iPhoneNrType, sPhoneNr);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountValidatePhoneNrVerificationCodeResult *********/
	/*********************************************************/
	public void UserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sErrorText)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, bSuccess, iError, sErrorText);
    		UserAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sErrorText);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountValidatePhoneNrVerificationError ***************************/
	/*********************************************************/
	public void UserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sErrorText)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, iError, sErrorText);
    		UserAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sErrorText);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}    	
	}
	
	/*** IUserAccount::UserAccountValidateVerificationCode ***************************/
	/*********************************************************/
	public void UserAccountValidateVerificationCode(int iVerificationType)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "type=%d", iVerificationType);
    		// Forwards to IValidateVerificationCode, whose name breaks the IUserAccount... pattern
    		// that the other calls follow.
    		UserAccount.IValidateVerificationCode(iVerificationType);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}    	
	}
	
	/*** IUserAccount::UserAccountValidateVerificationCodeResult *********/
	/*********************************************************/
	public void UserAccountValidateVerificationCodeResult(int iConnectType, boolean bSuccess, int iError, int iErrorCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectType, bSuccess?"true":"false", iError, iErrorCode);
    		UserAccount.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}		
	}
	
	/*** IUserAccount::IUserAccountVerificationValidationRequestFailed ****************/
	/*********************************************************/
	public void UserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
    		UserAccount.IUserAccountVerificationValidationRequestFailed(iSystemReference, iResultCode);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::IUserAccountVerificationValidationRequestSuccess *****/
	/*********************************************************/
	public void UserAccountVerificationValidationRequestSuccess(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	DebugLog.enter();
    	try
    	{
    		DebugLog.debug(this, "iSystemReference=%d", iSystemReference);
    		UserAccount.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
    	}
    	finally 
    	{
			DebugLog.leave();
	    	CLock.getInstance().myUnlock();
		}
	}
	
	/*** IUserAccount::UserAccountVoipClientContact ************************/
	/*********************************************************/
	public void UserAccountVoipClientContact(String sName, String sFirst, String sSecond, String sDefaultNumber, int iFlags, String[] arrNumbers, int[] arrNumberFlags)
	{
		// Contact entries are forwarded without lock or logging; arrNumbers and arrNumberFlags
		// travel as parallel arrays.
		UserAccount.IUserAccountVoipClientContact(sName, sFirst, sSecond, sDefaultNumber, iFlags, arrNumbers, arrNumberFlags);
	}
	
	/*** IUserAlert::UserAlertAlert **************************************/
	/*********************************************************/
	public void UserAlertAlert(String sAlert)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// The alert text is forwarded without being logged.
			UserAlert.IUserAlertAlert(sAlert);
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*** UserAlert::UserAlertStatus **************************************/
	/*********************************************************/
	public void UserAlertStatus(String sStatus)
	{
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			UserAlert.IUserAlertStatus(sStatus);
		}
		finally
		{
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*********************************************************/
	/*** GETTERS AND SETTERS for class members             ***/
	/*********************************************************/
	public int getFrameworkReference()
	{
		// The only accessor this class provides for FrameworkReference.
		return FrameworkReference;
	}
	// END GETTERS AND SETTERS

	/*********************************************************/
	/*** Helper functions that calls android specific      ***/
	/*** functions.                                        ***/
	/*********************************************************/

    @TargetApi(8)
	public String GetAbiStringLvL8()
	{
		// Joins the primary and secondary ABI with one space, the format of the API 21 path below.
		return Build.CPU_ABI + " " + Build.CPU_ABI2;
	}

    @TargetApi(21)
    public String GetAbiStringLvl21()
    {
    	// Starts empty, so a device reporting no ABIs yields an empty string.
    	String sReturn = "";
    	String sABIs[] = Build.SUPPORTED_ABIS;
    	for(int indx = 0; indx < sABIs.length; indx++)
    	{
    		// The first entry goes in without a leading space and every later one with one; for
    		// example {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a armeabi-v7a".
    		if(indx == 0)
    			sReturn = sABIs[indx];
    		else
    			sReturn += " " + sABIs[indx];
    	}
    	return sReturn;
    }
    
    /**
     * Checked by ConnectionsStartWebRequestDomainFrontPost before it calls the handler; with false
     * returned here, that method reports true without starting a request.
     */
    boolean isDomainFrontingSupported() {
    	return false;
    }
	// END BUILD SPECIFIC FUNCTIONS
}
