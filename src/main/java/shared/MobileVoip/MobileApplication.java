/*
 * Acts as the process-wide Android application object that receives the native engine's callbacks
 * and passes nearly every one to a handler object it builds. onCreate publishes the instance in a
 * static field and runs the subclass's initializeApp. It then constructs the handlers, wires them
 * to each other through their init calls and calls start, which registers this object with the
 * event dispatcher. The handler fields stay null until onCreate has run, so every forwarding
 * method needs that setup first. start and stop share the running and shuttingDown flags: start
 * succeeds once, and after stop it always refuses. The class also tracks whether the process is in
 * the foreground, reads the install referrer and the advertising id, and keeps small shared state
 * for the dialer and debug screens.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import app.audio.mode.AudioController;
import app.audio.mode.AudioDeviceInfo;
import app.comm.control.AppCommunicationControl;
import app.comm.control.AppConnectivityControl;
import app.comm.control.AppInitializer;
import app.comm.control.AppUserControl;
import app.comm.control.ChatHandler;
import app.comm.control.DiagnosticTest;
import app.comm.control.EventDispatcher;
import app.comm.control.FeatureGate;
import app.comm.control.MediaAudioHandler;
import app.comm.control.NetworkState;
import app.comm.control.NetworkStateMonitor;
import app.comm.control.PhoneDataControl;
import app.comm.control.VoipConfigStorage;
import app.comm.control.WakeUpHandler;
import app.comm.diagnostics.TestListener;
import app.log.DebugLog;
import app.log.Logger;
import app.log.TraceManager;
import app.diagnose.NotiboxFragment;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import solredor.MobileVoip.NonWidgets.NotificationRegistration;
import solredor.MobileVoip.services.AdvertisingIdProvider;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.DrawerBaseActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract: a subclass has to supply initializeApp, which onCreate calls before any handler is
 * constructed. The engine interfaces listed here are almost all thin forwards to the handler
 * fields declared further down.
 */
abstract public class MobileApplication
        extends MultiDexApplication
        implements ICallControl, IConfigurationStorage, IConnections, IMedia, IUserAlert, IUserAccount, IP2P, IChat, IStorage, ICharge,
        IPhone2PhoneControl, ISms, ILocalAccess, ITest, IVtpProxies, LifecycleObserver, INotiboxMessage
{
    /**
     * Assigned at the very start of onCreate and never cleared, so it is null only before the
     * platform has created the application; logAnalyticsEvent reaches the tracker through this
     * field instead of through this.
     */
    static public MobileApplication instance;

    /**
     * Counts reconnects of the install-referrer client after the service disconnects. It is a
     * field, not a listener local, so the count survives each reconnect; since it is never reset,
     * a process reconnects at most three times.
     */
    private int installReferrerAttempts = 0;

    // ************************************************************************************************
    // *
    // * Constructor
    // *
    // ************************************************************************************************

    public MobileApplication()
    {
        // Runs before onCreate, while the base Context is not yet attached, so it only logs; the
        // runtime class name shows which subclass the platform created.
        Logger.info("MOBILEAPPLICATION", "[" + this.getClass().getName() + "] Constructing MobileApplication");
    }

    /**
     * Opens an asynchronous connection to the Play Store install-referrer service and gathers all
     * that the callbacks learn into one StringBuilder, which is written to the debug log at the
     * end of each callback. Every callback shares the builder, retries included, so each later log
     * entry repeats the text of the earlier ones and then adds its own.
     */
    private void startInstallReferrerConnection() {
        final StringBuilder log = new StringBuilder();
        Logger.debug("INSTALLREFERRER", "--== StartInstallReferrerClient ==--");
        // The client is built from the application context, so its lifetime is not bound to any
        // activity.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();

        try
        {
            // startConnection returns at once; the outcome arrives later in one of the two
            // callbacks of this listener.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    log.append("\nonInstallReferrerSetupFinished");
                    // Each listed response code appends its own description and the client's ready
                    // state. Only code 0 goes on to read referrer data, and every case ends at the
                    // common endConnection step after the switch.
                    switch (responseCode)
                    {
                        case 3: {
                            log.append("\nonInstallReferrerSetupFinished. General errors caused by incorrect usage.");
                            log.append("\nisReady == " + referrerClient.isReady());
                            break;
                        }
                        case 2: {
                            log.append("\nonInstallReferrerSetupFinished. Install Referrer API not supported by the installed Play Store app.");
                            log.append("\nisReady == " + referrerClient.isReady());
                            break;
                        }
                        case 1: {
                            log.append("\nonInstallReferrerSetupFinished. Could not initiate connection to the Install Referrer service.");
                            log.append("\nisReady == " + referrerClient.isReady());
                            break;
                        }
                        case 0: {
                            log.append("\nonInstallReferrerSetupFinished. InstallReferrer conneceted. Success");
                            log.append("\nisReady == " + referrerClient.isReady());
                            // Connection established.
                            try
                            {
                                // getInstallReferrer declares RemoteException. The catch writes
                                // the text gathered so far to the log at once, and the case then
                                // breaks to the shared close step like the others.
                                ReferrerDetails installReferrerDetails = referrerClient.getInstallReferrer();
                                if ( installReferrerDetails == null)
                                {
                                    log.append("\ninstallReferrerDetails == NULL");
                                }
                                // The referrer string and the two timestamps, in seconds, are only
                                // appended to the log; nothing here stores them or sends them on.
                                if ( installReferrerDetails != null)
                                {
                                    log.append("\ngetInstallReferrer = " + installReferrerDetails.getInstallReferrer());
                                    log.append("\ngetInstallBeginTimestampSeconds = " + installReferrerDetails.getInstallBeginTimestampSeconds());
                                    log.append("\ngetReferrerClickTimestampSeconds = " + installReferrerDetails.getReferrerClickTimestampSeconds());
                                }
                            }
                            catch(RemoteException e)
                            {
                                log.append("\nonInstallReferrerSetupFinished. exception: " + e.getMessage());
                                Logger.debug("INSTALLREFERRER", log.toString());
                                e.printStackTrace();
                            }

                            break;
                        }
                        case -1: {
                            log.append("\nonInstallReferrerSetupFinished. Play Store service is not connected now - potentially transient state");
                            log.append("\nisReady == " + referrerClient.isReady());
                            break;
                        }
                        // Any code outside -1 to 3 is logged with its raw value, and the
                        // connection is still closed below.
                        default: {
                            // Response code does not exist.
                            log.append("\nonInstallReferrerSetupFinished. responseCode not found. code = " + responseCode);
                            log.append("\nisReady == " + referrerClient.isReady());
                        }
                    }

                    log.append("\nisReady == " + referrerClient.isReady());
                    // The connection is closed after every setup result, success or failure, so a
                    // later referrer read needs a new startConnection call.
                    referrerClient.endConnection();
                    log.append("\nendConnection");
                    log.append("\nisReady == " + referrerClient.isReady());

                    Logger.debug("INSTALLREFERRER", log.toString());
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    //Connection to Install Referrer disconnect.
                    log.append("\nonInstallReferrerServiceDisconnected. attemptCount = " + installReferrerAttempts);
                    log.append("\nisReady == " + referrerClient.isReady());
                    // Reconnect budget: with the counter starting at 0, the first, second and
                    // third disconnects each reconnect and raise it to 1, 2 and 3. The fourth
                    // disconnect sees 3, so it ends the connection instead.
                    if ( installReferrerAttempts < 3 )
                    {
                        ++installReferrerAttempts;
                        log.append("\nonInstallReferrerServiceDisconnected. RE-startConnection");
                        // Passing this registers the same listener again, so the retried
                        // connection reports to these callbacks and keeps adding to the same log
                        // text.
                        referrerClient.startConnection(this);
                    }
                    else
                    {
                        log.append("\nonInstallReferrerServiceDisconnected. endConnection");
                        log.append("\nisReady == " + referrerClient.isReady());
                        referrerClient.endConnection();
                        log.append("\nendConnection");
                        log.append("\nisReady == " + referrerClient.isReady());
                    }

                    Logger.debug("INSTALLREFERRER", log.toString());
                }
            });
        }
        catch (SecurityException e)
        {
            // Only a SecurityException thrown by startConnection itself is caught here; the
            // listener callbacks run later, outside this try.
            ServiceLog.error("Unable to start Referrer connection, Exception: " + e.getMessage());
        }
    }

    /**
     * Sends one analytics event with a fixed value of 1 through the shared tracker. It does
     * nothing while the static instance is still null, and getVoipService creates the tracker on
     * first use.
     */
    private void logAnalyticsEvent(String category, String action, String labelWithValue)
    {
        MobileApplication application = MobileApplication.instance;
        if (application != null)
        {
            application.getVoipService().sendEventWithValue(category, action, labelWithValue, 1L);
        }
    }

    /**
     * Static so that code holding no application reference can read it; configure fills it from
     * its _mainClass argument.
     */
    static public Class<?> mainClass;


    // IChat
    @Override
    public void IChatMessage(MessageInfo messageInfo, MessageData messageData, boolean isRead, boolean isDelivered) {

    }

    @Override
    public void IChatAllConversations(int requestId, Conversation[] list) {

    }

    @Override
    public void IChatGetUnreadMessageCountResult(int requestId, boolean result, int unreadCount) {

    }

    @Override
    public void IChatDeleteMessageResult(int requestId, boolean id) {

    }

    @Override
    public void IChatDeleteConverationResult(int requestId, boolean id) {

    }

    @Override
    public void IChatMessagesResult(int requestId, MessageInfo[] messageInfo, MessageData[] messageData) {

    }

    @Override
    public void IChatMessageDelivered(Long messageId, UtcDate UtcTimestamp) {

    }

    @Override
    public void IChatMessageRead(long[] longs, UtcDate Timestamp) {

    }

    @Override
    public void IChatMessageDelivering(Long messageId, UtcDate UtcTimestamp) {

    }

    @Override
    public void IChatMessageDeliveryFailed(Long messageId, int errorCode, String statusMessage) {

    }

    // IStorage
    @Override
    public void IStorageGetUnreadMessageCount(int requestId, String conversationId) {

    }

    @Override
    public void IStorageDeleteMessage(int requestId, String serverName, long messageId) {

    }

    @Override
    public void IStorageDeleteConversation(int requestId, String userId, String serverName) {

    }

    @Override
    public void IStorageGetAllConversations(int requestId, String serverName) {

    }

    @Override
    public void IStorageGetMessage(int requestId, String serverName, long messageId) {

    }

    @Override
    public void IStorageInsertMessage(int requestId, String serverName, MessageInfo messageInfo, MessageData messageData) {

    }

    @Override
    public void IStorageUpdateMessageStatus(int requestId, String serverName, long[] messageIds, int messageStatus, UtcDate timestamp, int flags, String statusMessage) {

    }

    @Override
    public void IStorageCancel(int requestId) {

    }

    @Override
    public void IStorageGetMessages(int requestId, String userId, String serverName ) {

    }

    // ********* ICHARGE begin *********
    @Override
    public void Charge(int sessionId, long steps, long balance, int totalSteps) {
        // The charge callbacks go straight to callEventsHandler with their arguments unchanged. As
        // with every forward in this class, a call that arrives before onCreate has built the
        // handler throws NullPointerException.
        callEventsHandler.Charge( sessionId, steps, balance, totalSteps);
    }

    @Override
    public void TotalCharge(int sessionId, boolean complete, long totalCost, int totalSteps) {
        callEventsHandler.TotalCharge( sessionId, complete, totalCost, totalSteps);
    }

    @Override
    public void IChargeInfoSuccess(int requestId, long rate, long balance, int currency) {
        callEventsHandler.IChargeInfoSuccess( requestId, rate, balance, currency);
    }

    @Override
    public void IChargeInfoFailed(int requestId) {
        callEventsHandler.IChargeInfoFailed( requestId);
    }


    // ********* ICHARGE end *********

    //********** IPhone2PhoneControl begin ********
    @Override
    public void IPhone2PhoneControlCallUpdate(int connectionId, CallInformation callInformation) {
        // Phone-to-phone call updates and call ends go to the same callEventsHandler that also
        // receives the charge, call-control and P2P callbacks.
        callEventsHandler.IPhone2PhoneControlCallUpdate( connectionId, callInformation);
    }

    @Override
    public void IPhone2PhoneControlCallEnd(int connectionId, EndCause endCause, EndLocation endLocation) {
        callEventsHandler.IPhone2PhoneControlCallEnd( connectionId, endCause, endLocation);
    }

    //********** IPhone2PhoneControl end ********

    // ********* ISMS begin *********
    @Override
    public void ISmsResult(int requestId, SmsResult result, String verificationCode) {
        // The SMS result and its verification code are passed on unchanged.
        callEventsHandler.ISmsResult( requestId, result, verificationCode);
    }
    // ********* ISMS end *********

    // ********* ILOCALACCESS begin *********

    @Override
    public void ILocalAccessResultOk(int requestId, String encryptedData) {
        // The success and the error result of a local-access request both go to callEventsHandler,
        // keyed by the same requestId.
        callEventsHandler.ILocalAccessResultOk(requestId, encryptedData);
    }

    @Override
    public void ILocalAccessResultError(int requestId, ELocalAccessResult eLocalAccessResult, String encryptedUsername) {
        callEventsHandler.ILocalAccessResultError(requestId, eLocalAccessResult, encryptedUsername);
    }
    // ********* ILOCALACCESS end *********

    // ********* ICALLCONTROL begin *********

    @Override
    public void Ringing(int sessionId) {
        // Call progress is identified only by the engine's session id. The reason code of End is
        // passed on without translation.
        callEventsHandler.Ringing(sessionId);
    }

    @Override
    public void Connected(int sessionId) {
        callEventsHandler.Connected(sessionId);
    }

    @Override
    public void End(int sessionId, int reason) {
        callEventsHandler.End(sessionId, reason);
    }


    // ********* ICALLCONTROL end *********


    // *********** IUserAccount handler begin **************
    public AppUserControl userAccountHandler;
    /**
     * The user-account block forwards every logon, verification, contact, banner and feedback
     * callback to userAccountHandler. onCreate constructs that handler with the appId that
     * configure sets.
     */
    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState userState, int error, String errorMsgAddendum)
    {
        userAccountHandler.IUserAccountUserLogonResult( connectionType, userState, error, errorMsgAddendum);
    }

    @Override
    public void IUserAccountRegistrationFailed(int iSipLoginResult, int iAddendum ) {
        userAccountHandler.IUserAccountRegistrationFailed( iSipLoginResult, iAddendum);
    }

    @Override
    public void IUserAccountUserBalanceInformationString(float credit, String currency, String activeCreditString) {
        userAccountHandler.IUserAccountUserBalanceInformationString( credit, currency, activeCreditString);
    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        userAccountHandler.IUserAccountPhoneNumberListUpdated();
    }

    @Override
    public void IUserAccountVoipClientContact(String contactId, String userId, String userDomain, String internalName, int isVerified, String[] pPhoneNumbers, int[] pPhoneKeys)
    {
        userAccountHandler.IUserAccountVoipClientContact( contactId, userId, userDomain, internalName, isVerified, pPhoneNumbers, pPhoneKeys);
    }

    @Override
    public void IUserAccountGetContactList() {
        userAccountHandler.IUserAccountGetContactList();
    }

    @Override
    public void IUserAccountGetPushToken()
    {
        userAccountHandler.IUserAccountGetPushToken();
    }


    /**
     * This getter and the two that follow return the handler's answer directly to the engine's
     * caller, instead of reporting it through a later callback.
     */
    @Override
    public int IUserAccountGetConnectionType ()
    {
        return userAccountHandler.IUserAccountGetConnectionType();
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType()
    {
        return userAccountHandler.IUserAccountGetNativeCellularNetworkType();
    }

    @Override
    public String IUserAccountGetDeviceIdentifier()
    {
        return userAccountHandler.IUserAccountGetDeviceIdentifier();
    }

    @Override
    public void IUserAccountGetAutoLoginUrlResult(int requestKey, int error, String pStorageURL) {
        userAccountHandler.IUserAccountGetAutoLoginUrlResult( requestKey, error, pStorageURL);
    }

    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int requestKey, String pLocalizedCallingId) {
        userAccountHandler.IUserAccountAutoVerificationRequestSuccess( requestKey, pLocalizedCallingId);
    }

    @Override
    public void IUserAccountAutoVerificationRequestFailed(int requestKey, int errorCode)
    {
        userAccountHandler.IUserAccountAutoVerificationRequestFailed( requestKey, errorCode);
    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int requestKey, int count, VerificationType[] all) {
        userAccountHandler.IUserAccountGetAllowedVerificationTypesRequestSuccess( requestKey, count, all);
    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int requestKey, int errorCode) {
        userAccountHandler.IUserAccountGetAllowedVerificationTypesRequestFailed( requestKey, errorCode);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int requestKey)
    {
        userAccountHandler.IUserAccountNarratorVerificationRequestSuccess( requestKey);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int requestKey, int errorCode) {
        userAccountHandler.IUserAccountNarratorVerificationRequestFailed( requestKey, errorCode);
    }

    /**
     * Loads the stored proxies through configStorage into a temporary list of storage records. It
     * then converts each record into a Proxy holding address, SSL service name and port, and
     * appends it to the caller's list. The flag it returns is the storage call's own result, and
     * the conversion never changes it.
     */
    @Override
    public boolean LoadProxies(List<Proxy> list)
    {
        List<IConfigurationStorage.CProxyAddress> l = new ArrayList<IConfigurationStorage.CProxyAddress>();

        byte[] buf = new byte[] {};
        boolean result = configStorage.IConfigurationStorageLoadProxyIpAddressArray(buf, l);

        if(list == null)
            list = new ArrayList<Proxy>();

        // Example: two stored records become two Proxy objects, added in stored order after any
        // entries the list already held.
        for (IConfigurationStorage.CProxyAddress p : l)
            list.add(new Proxy(p.sIpAddress, p.sSslServiceName, p.iPortNr));

        return result;
    }

    /**
     * Copies each Proxy's address, service name and port into a storage record, keeping input
     * order, and writes the whole set in one call. An empty input array stores an empty array.
     */
    @Override
    public void SaveProxies(Proxy[] proxies) {

        byte[] buf = new byte[] {};
        List<IConfigurationStorage.CProxyAddress> l = new ArrayList<IConfigurationStorage.CProxyAddress>();

        for(Proxy p : proxies)
        {
            IConfigurationStorage.CProxyAddress proxy = new IConfigurationStorage.CProxyAddress();
            proxy.sIpAddress = p.getIPAddress();
            proxy.sSslServiceName = p.getServiceName();
            proxy.iPortNr = p.getPort();
            l.add(proxy);
        }

        // toArray with an array sized to the list returns exactly that many records, in list
        // order.
        configStorage.IConfigurationStorageStoreProxyIpAddressArray(buf, l.toArray(new IConfigurationStorage.CProxyAddress[l.size()]));
    }

    @Override
    public void SetClientSetting(Setting s) {
        IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
        setting.sKey = s.getKey();
        setting.sValue = s.getValue();
        byte[] buf = new byte[] {};
        configStorage.IConfigurationStorageSettingSet(buf, setting);
    }

    /**
     * Builds one storage record per destination at the same index, copying only address and port,
     * and stores the array under the given type name. An empty destination array yields an empty
     * stored array.
     */
    @Override
    public void SetWellKnownServerAddressList(String type, Destination[] addresses) {

        // create string addresses
        IConfigurationStorage.CWellKnownAddress[] a = new IConfigurationStorage.CWellKnownAddress[addresses.length];
        for(int i=0; i < addresses.length; i++)
        {
            IConfigurationStorage.CWellKnownAddress ie = new IConfigurationStorage.CWellKnownAddress();
            ie.sIpAddress = addresses[i].getIpAddress();
            ie.iPortNr = addresses[i].getPort();
            a[i] = ie;
        }
        byte[] buf =  new byte[] {};
        configStorage.IConfigurationStorageStoreWellKnownIpAddressArray(buf, type, a);
    }

    /**
     * Verification-code validation requests and their results are passed to userAccountHandler;
     * the retry and fail counts are the engine's own values, not recomputed here.
     */
    @Override
    public void IValidateVerificationCode(int requestKey)
    {
        userAccountHandler.IValidateVerificationCode( requestKey);
    }

    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean success, int errorCode, int retryCount)
    {
        userAccountHandler.IUserAccountValidateVerificationCodeResult( connectionType, success, errorCode, retryCount);
    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int sendVerificationByMobileId, int errorCode, int failCount)
    {
        userAccountHandler.IUserAccountNewVerificationCodeResult( sendVerificationByMobileId, errorCode, failCount);
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int requestId, boolean isAllowed)
    {
        userAccountHandler.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess( requestId, isAllowed);
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int requestId, int errorCode)
    {
        userAccountHandler.IUserAccountGetAllowedAnonymousCallerIdRequestFailed( requestId, errorCode);
    }

    /**
     * Returns the handler's product number. getWxxProductNumber further down asks UserAccount for
     * its value instead.
     */
    @Override
    public int IUserAccountGetWxxProductNumber()
    {
        return userAccountHandler.IUserAccountGetWxxProductNumber();
    }

    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean success, int errorCode, int retryCount)
    {
        userAccountHandler.IUserAccountCreateAccountResult( connectionType, success, errorCode, retryCount);
    }

    @Override
    public void IUserAccountAllowedInAppProductsResult(int currentaccountLevel, boolean errorSendVerificationByMobileId, String[] productNames, int[] productKeys)
    {
        userAccountHandler.IUserAccountAllowedInAppProductsResult( currentaccountLevel, errorSendVerificationByMobileId, productNames, productKeys);
    }

    @Override
    public void IUserAccountSIPProviderListResult(int errorCode, String[] sipProviderNameList)
    {
        userAccountHandler.IUserAccountSIPProviderListResult( errorCode, sipProviderNameList);
    }

    @Override
    public void IUserAccountProviderListResult(int verificationByMobileId, int errorCode, int[] providerIdList, int[] countryCodeList, int[] prefixLengthList, String[] providerNameList)
    {
        userAccountHandler.IUserAccountProviderListResult( verificationByMobileId, errorCode, providerIdList, countryCodeList, prefixLengthList, providerNameList);
    }

    @Override
    public void IUserAccountCallRegistrationUrl(String registrationUrl)
    {
        userAccountHandler.IUserAccountCallRegistrationUrl( registrationUrl);
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] notificatons)
    {
        userAccountHandler.IUserAccountNotificationConfirmation( notificatons);
    }

    @Override
    public void IUserAccountBannerShowContent(String bannerFollowUpUrl, String bannerContent)
    {
        userAccountHandler.IUserAccountBannerShowContent( bannerFollowUpUrl, bannerContent);
    }

    @Override
    public void IUserAccountBannerHide()
    {
        userAccountHandler.IUserAccountBannerHide();
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] providerIdList, String[] providerNameList)
    {
        userAccountHandler.IUserAccountBannerThirdParty( providerIdList, providerNameList);
    }

    @Override
    public void IUserAccountSendFeedbackOk(int SendFeedbackId)
    {
        userAccountHandler.IUserAccountSendFeedbackOk( SendFeedbackId);
    }

    @Override
    public void IUserAccountSendFeedbackError(int errorCode, int eSendFeedbackError)
    {
        userAccountHandler.IUserAccountSendFeedbackError( errorCode, eSendFeedbackError);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int requestId, String pLocalizedNumber, boolean success, int errorCode, String pPhoneNumberInE164Format)
    {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationCodeResult( requestId, pLocalizedNumber, success, errorCode, pPhoneNumberInE164Format);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int requestId, int eNnumberId, String pNumbertToValidate)
    {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationCode( requestId, eNnumberId, pNumbertToValidate);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int requestId, String pNumber, int errorCode, String pPhoneNumberInE164Format)
    {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationError( requestId, pNumber, errorCode, pPhoneNumberInE164Format);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int requestId)
    {
        userAccountHandler.IUserAccountVerificationValidationRequestSuccess( requestId);
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int requestId, int errorCode)
    {
        userAccountHandler.IUserAccountVerificationValidationRequestFailed( requestId, errorCode);
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int requestId, String pLocalizedCallingId)
    {
        userAccountHandler.IUserAccountSmsVerificationRequestSuccess( requestId, pLocalizedCallingId);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int requestId, int errorCode)
    {
        userAccountHandler.IUserAccountSmsVerificationRequestFailed( requestId, errorCode);
    }

    /**
     * The only user-account forward that returns a boolean; the handler's answer goes back to the
     * engine unchanged.
     */
    @Override public boolean IUserAccountGetLocation(int requestId, LocationResult result) {
        return userAccountHandler.IUserAccountGetLocation( requestId, result);
    }

    @Override
    public void IUserAccountCancelGetLocation(int requestId)
    {
        userAccountHandler.IUserAccountCancelGetLocation( requestId);
    }

    @Override public void IUserAccountCancelAutoVerificationRequestSuccess(int requestId) {
        userAccountHandler.IUserAccountCancelAutoVerificationRequestSuccess(requestId);
    }

    @Override public void IUserAccountCancelAutoVerificationRequestFailed(int requestId, int errorCode) {
        userAccountHandler.IUserAccountCancelAutoVerificationRequestFailed(requestId, errorCode);
    }

    // ********* IMediaHandler begin *********
    public MediaAudioHandler mediaHandler;
    /**
     * Media callbacks start and stop audio capture and playout through mediaHandler. The sample
     * rate and the echo-compensation flag are passed exactly as the engine chose them.
     */
    @Override
    public void IMediaStartMicrophoneAndSpeaker(int _connectionId, int _samplesPerSecond, boolean _echoCompensation)
    {
        mediaHandler.IMediaStartMicrophoneAndSpeaker( _connectionId, _samplesPerSecond, _echoCompensation);
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker()
    {
        mediaHandler.IMediaStopMicrophoneAndSpeaker();
    }

    @Override
    public void IMediaAudioMethodSwitched(int _method)
    {
        mediaHandler.IMediaAudioMethodSwitched( _method);
    }

    /**
     * The quality value is forwarded unchanged; this class does not interpret it.
     */
    @Override
    public void IMediaStreamPlayoutQuality(int _mos)
    {
        mediaHandler.IMediaStreamPlayoutQuality( _mos);
    }

    // ********* IMediaHandler end *********

    // ********* IConnections begin *********
    public AppConnectivityControl connectionsHandler;
    /**
     * The connections block answers the engine's network queries and starts or cancels sockets,
     * DNS queries, mail and web requests, all through connectionsHandler, which start puts into
     * monitoring mode.
     */
    @Override
    public int IConnectionsGetCurrentInternetConnectionType()
    {
        return connectionsHandler.IConnectionsGetCurrentInternetConnectionType();
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid()
    {
        return connectionsHandler.IConnectionsGetCurrentWifiSsid();
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid()
    {
        return connectionsHandler.IConnectionsGetCurrentWifiBssid();
    }

    @Override
    public boolean IConnectionsIsRoaming()
    {
        return connectionsHandler.IConnectionsIsRoaming();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        return connectionsHandler.IConnectionsGetCurrentNetworkCountryOperator();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        return connectionsHandler.IConnectionsGetCurrentNetworkCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        return connectionsHandler.IConnectionsGetCurrentSimCountryOperator();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        return connectionsHandler.IConnectionsGetCurrentSimCountryIso();
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        return connectionsHandler.IConnectionsDnsSystemGetDnsServerIpAddresses();
    }

    @Override
    public int IConnectionsGetSignalStrength() {
        return connectionsHandler.IConnectionsGetSignalStrength();
    }

    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        return connectionsHandler.IConnectionsGetCurrentNativeCellularNetworkType();
    }

    /**
     * The byte count and the array are passed separately, so how length relates to data.length is
     * left to the handler.
     */
    @Override
    public void IConnectionsSendData( int connectionId, byte[] data, int length) {
        connectionsHandler.IConnectionsSendData( connectionId, data, length);
    }

    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        return connectionsHandler.IConnectionsIsDataConnectionAvailable();
    }

    @Override
    public boolean IConnectionsDnsQuery( int connectionId, String pUrlToQuery) {
        return connectionsHandler.IConnectionsDnsQuery( connectionId, pUrlToQuery);
    }

    @Override
    public void IConnectionsCancelDnsQuery( int connectionId) {
        connectionsHandler.IConnectionsCancelDnsQuery( connectionId);
    }

    @Override
    public boolean IConnectionsStartMail( int connectionId, String userName, String pPassword, String pEmailServerNameOrIp)
    {
        return connectionsHandler.IConnectionsStartMail( connectionId, userName, pPassword, pEmailServerNameOrIp);
    }

    @Override
    public boolean IConnectionsStartSslConnection( int socketKey, String pServerNameOrIp, int portNr, String serviceName)
    {
        return connectionsHandler.IConnectionsStartSslConnection( socketKey, pServerNameOrIp, portNr, serviceName);
    }

    @Override
    public boolean IConnectionsCancelConnection( int socketKey)
    {
        // enter and leave bracket the forward in try/finally, so the debug trace stays balanced
        // even when the handler throws.
        DebugLog.enter();
        try
        {
            return connectionsHandler.IConnectionsCancelConnection( socketKey);
        }
        finally
        {
            DebugLog.leave();
        }
    }

    @Override
    public void IConnectionsCancelMail( int connectionId) {
        connectionsHandler.IConnectionsCancelMail( connectionId);
    }

    @Override
    public void IConnectionsCancelWebRequest( int connectionId) {
        connectionsHandler.IConnectionsCancelWebRequest( connectionId);
    }

    /**
     * The status is kept in a local so that DebugLog.leave runs in finally before the value is
     * returned. If the handler throws, the exception propagates and the trace is still closed.
     */
    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int connectionId, boolean allowConnectionReuse, List<String> domainNames, String pFullUrl, byte[] pPostData) {
        boolean status;
        DebugLog.enter();
        try
        {
            status = connectionsHandler.IConnectionsStartWebRequestDomainFrontPost( connectionId, allowConnectionReuse, domainNames, pFullUrl, pPostData);
        }
        finally
        {
            DebugLog.leave();
        }

        return status;
    }

    @Override
    public boolean IConnectionsStartWebRequest( int connectionId, String pFullUrl)
    {
        boolean status;
        DebugLog.enter();
        try
        {
            status = connectionsHandler.IConnectionsStartWebRequest( connectionId, pFullUrl);
        }
        finally
        {
            DebugLog.leave();
        }

        return status;
    }

    @Override
    public boolean IConnectionsStartWebRequestPost( int connectionId, String pFullUrl, byte[] pPostData)
    {
        boolean status;
        DebugLog.enter();
        try
        {
            status = connectionsHandler.IConnectionsStartWebRequestPost( connectionId, pFullUrl, pPostData);
        }
        finally
        {
            DebugLog.leave();
        }

        return status;
    }

    @Override
    public boolean IConnectionsStartTcpConnection( int socketKey, String pServerNameOrIp, int portNr)
    {
        return connectionsHandler.IConnectionsStartTcpConnection( socketKey, pServerNameOrIp, portNr);
    }

    @Override
    public boolean IConnectionsStartUdpConnection( int socketKey, String pServerNameOrIp, int portNr)
    {
        return connectionsHandler.IConnectionsStartUdpConnection( socketKey, pServerNameOrIp, portNr);
    }

    /**
     * Answers from the lifecycle flag kept by started and stopped, not from connectionsHandler.
     */
    @Override
    public boolean IConnectionsIsAppInBackground()
    {
        boolean isBackground = isAppInBackground();
        return isBackground;
    }
    // ********* IConnections end *********

    // *********** IUserAccount handler end **************


    // ********* IUserAlert begin *********
    @Override
    public void IUserAlertStatus(String pStatusMessage) {
        // User-facing status and alert texts go to userAccountHandler; the class has no separate
        // alert handler.
        userAccountHandler.IUserAlertStatus( pStatusMessage);
    }

    @Override
    public void IUserAlertAlert(String pAlertMessage)
    {
        userAccountHandler.IUserAlertAlert( pAlertMessage);
    }
    // ********* IUserAlert end *********

    // ********* IConfigurationStorage begin *********
    public VoipConfigStorage configStorage;

    /**
     * Configuration reads and writes pass straight through to configStorage. onCreate builds it
     * from the application type, platform and product name that configure sets.
     */
    @Override
    public String IConfigurationStorageGetOsLanguage () {
        String x = configStorage.IConfigurationStorageGetOsLanguage();
        return x;
    }

    @Override
    public String IConfigurationStorageGetProjectId () {
        return configStorage.IConfigurationStorageGetProjectId();
    }

    /**
     * The buffer argument is passed through untouched; this class never reads or writes it.
     */
    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] bufWrite, String name, IConfigurationStorage.CWellKnownAddress[] array) {
        configStorage.IConfigurationStorageStoreWellKnownIpAddressArray( bufWrite, name, array);
    }

    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] bufWrite, String name, List<IConfigurationStorage.CWellKnownAddress> result) {
        boolean res = configStorage.IConfigurationStorageLoadWellKnownIpAddressArray( bufWrite, name, result);
        return res;
    }

    @Override
    public String IConfigurationStorageGetAppLanguage () {
        return configStorage.IConfigurationStorageGetAppLanguage();
    }

    @Override
    public boolean IConfigurationStorageStoreUserAccount(byte[] bufWrite, IConfigurationStorage.CAccount account) {
        return configStorage.IConfigurationStorageStoreUserAccount( bufWrite, account);
    }

    @Override
    public boolean IConfigurationStorageGetUserAccount (byte[] bufWrite, IConfigurationStorage.CAccount account) {
        return configStorage.IConfigurationStorageGetUserAccount( bufWrite, account);
    }

    @Override
    public void IConfigurationStorageSettingSet(byte[] bufWrite, IConfigurationStorage.CSetting setting) {
        configStorage.IConfigurationStorageSettingSet( bufWrite, setting);
    }

    @Override
    public boolean IConfigurationStorageSettingGet(byte[] bufWrite, IConfigurationStorage.CSetting setting ) {
        return configStorage.IConfigurationStorageSettingGet( bufWrite, setting);
    }

    @Override
    public void IConfigurationStorageStoreClientSettings(String[] pKeys, int[] pKeyHandles, String[] pValues) {
        configStorage.IConfigurationStorageStoreClientSettings( pKeys, pKeyHandles, pValues);
    }

    @Override
    public String IConfigurationStorageGetImeiNumber () {
        return configStorage.IConfigurationStorageGetImeiNumber();
    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName () {
        return configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }

    /**
     * The record object is handed to configStorage and the storage call's result is returned as
     * is.
     */
    @Override
    public boolean IConfigurationStorageGetUniqueNr( CUniqueNr account ) {
        return configStorage.IConfigurationStorageGetUniqueNr( account);
    }

    @Override
    public void IConfigurationStorageGetApplicationInfo( CApplicationInfo info ) {
        configStorage.IConfigurationStorageGetApplicationInfo( info);
    }

    @Override
    public int IConfigurationStorageGetMsTimestamp() {
        return configStorage.IConfigurationStorageGetMsTimestamp();
    }

    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] bufWrite, IConfigurationStorage.CProxyAddress[] array) {
        configStorage.IConfigurationStorageStoreProxyIpAddressArray( bufWrite, array);
    }

    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] bufWrite, List<IConfigurationStorage.CProxyAddress> result) {
        boolean res = configStorage.IConfigurationStorageLoadProxyIpAddressArray( bufWrite, result);
        return res;
    }

    // ********* IConfigurationStorage end *********

    // ********* TESTHANDLER begin *********
    public DiagnosticTest testHandler;
    /**
     * Progress, success and failure reports of diagnostic tests go to testHandler with every
     * argument unchanged.
     */
    @Override public void ITestTestDataEachStep(int testNr, String stepName, String details)
    {
        testHandler.ITestTestDataEachStep( testNr, stepName, details);
    }

    @Override public void ITestResultOk(int testNr) {
        testHandler.ITestResultOk( testNr);
    }

    @Override public void ITestResultFailed(int testNr, boolean linkNeedFound, boolean userMustResolve, String stepThatFailed, String detailedMessage, String generalMessage) {
        testHandler.ITestResultFailed( testNr, linkNeedFound, userMustResolve, stepThatFailed, detailedMessage, generalMessage);
    }
    // ********* TESTHANDLER end *********

    public synchronized void resetState() {
    }

    // ********* IP2P begin *********

    @Override
    public void IP2PIncommingSession( int sessionId, IP2P.SessionType sessionType, String inSIP, String outSIP, String peerName) {
        // Each P2P event carries both the integer session id and a session ID string, and both
        // reach callEventsHandler untouched.
        callEventsHandler.IP2PIncommingSession( sessionId, sessionType, inSIP, outSIP, peerName);
    }

    @Override
    public void IP2PSessionServerInformation( int sessionId, IP2P.SessionType sessionType, String sessionID, String data) {
        callEventsHandler.IP2PSessionServerInformation( sessionId, sessionType, sessionID, data);
    }

    @Override
    public void IP2PSessionError( int sessionId, IP2P.SessionType sessionType, String sessionID, int error, String errorMessage) {
        callEventsHandler.IP2PSessionError( sessionId, sessionType, sessionID, error, errorMessage);
    }

    @Override
    public void IP2PSessionAccepted( int sessionId, IP2P.SessionType sessionType, String sessionID, String peerName) {
        callEventsHandler.IP2PSessionAccepted( sessionId, sessionType, sessionID, peerName);
    }

    @Override
    public void IP2PEndSession( int sessionId, IP2P.SessionType sessionType, String sessionID, IP2P.SessionResult result, String errorText) {
        callEventsHandler.IP2PEndSession( sessionId, sessionType, sessionID, result, errorText);
    }

    @Override
    public void IP2PSessionAlerting(int sessionId, IP2P.SessionType sessionType, String sessionID, String peerName) {
        callEventsHandler.IP2PSessionAlerting( sessionId, sessionType, sessionID, peerName);
    }

    @Override
    public void IP2PCallStatistics(IP2P.SessionType sessionType, String sessionID, String pPeerAddress, IP2P.SessionResult result) {
        callEventsHandler.IP2PCallStatistics( sessionType, sessionID, pPeerAddress, result);
    }



    // ********* IP2P end *********

    private String advertisingId;

    /**
     * Null until the advertising-id request started in onCreate completes; after an error it holds
     * an empty string.
     */
    public String getAdvertisingId() {
        return this.advertisingId;
    }

    // ************************************************************************************************
    // *
    // * abstract initializeApp
    // *
    // * initializes any application specific data
    // *
    // ************************************************************************************************
    protected abstract void initializeApp();

    /**
     * Stores each message whose outbox status is not Removed through contactsHandler, then passes
     * the whole batch to updateBadgeCount. Removed messages are therefore skipped for storage but
     * still counted by status there.
     */
    @Override
    public void INotiboxMessagesResult(int requestId, NotiboxMessage[] messages)
    {
        BaseActivity activity = BaseActivity.currentActivity;
        for (NotiboxMessage message : messages)
        {
            // The comparison uses the numeric id of the Removed status, because m_OutboxStatus
            // holds an int, not the enum.
            if (message.m_OutboxStatus != IUserAccount.OutboxStatus.Removed.getId())
            {
                contactsHandler.insertPushMessage(message);
            }
        }
        updateBadgeCount(messages);
    }

    // ************************************************************************************************
    // *
    // * updateBadgeCount
    // *
    // * This function updates the badge count. The badge shows the number of noti-box messages
    // * with inbox or outbox status.
    // * ************************************************************************************************
    public void updateBadgeCount(NotiboxMessage[] informations)
    {
        //
        // DEFS and INIT
        //

        // Only show a badge when notifications are enabled
        //
        Activity activity = BaseActivity.currentActivity;
        // When the notifications feature is off, the method returns before counting, so the badge
        // keeps its previous value instead of being reset to zero.
        if ( !this.notificationHelper.isEnabled(FeatureGate.Feature.notifications))
        {
            return;
        }
        int inbox = 0;
        int outbox = 0;
        int nonDelivery = 0;
        int delivered = 0;
        int deleted = 0;
        int messages = 0;

        // Codes 0 to 4 raise inbox, outbox, nonDelivery, delivered and deleted in that order. Any
        // other value raises no status counter but still adds to messages.
        for (int i = 0
             ; i < informations.length
             ; i++)
        {
            switch (informations[i].m_OutboxStatus)
            {
                case 0:
                {
                    inbox++;
                    break;
                }
                case 1:
                {
                    outbox++;
                    break;
                }
                case 2:
                {
                    nonDelivery++;
                    break;
                }
                case 3:
                {
                    delivered++;
                    break;
                }
                case 4:
                {
                    deleted++;
                    break;
                }
            }
            messages++;
        }

        // Only a current DrawerBaseActivity shows the badge, and the badge is inbox plus outbox.
        // Example: statuses 0, 0, 1, 3 give inbox 2 and outbox 1, so the badge shows 3. With no
        // current activity or another activity type, the counts are discarded.
        if ( activity != null && activity instanceof DrawerBaseActivity)
        {
            final int badgeCount = inbox + outbox;
            // The count and the activity are held in final locals so that the anonymous Runnable
            // can capture them.
            final Activity activityLink = activity;
            // runOnUiThread posts the view update to the main thread, since Android views may only
            // be changed on that thread.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Logger.debug("MOBILEAPPLICATION", "[MobileApplication::UpdateBadgeCount] Update the Badge -> count: " + badgeCount);
                    ((DrawerBaseActivity) activityLink).updateBadgeCount(badgeCount);
                    String fragmentTag = ((BaseActivity) activityLink).getCurrentFragmentTag();
                    if ( fragmentTag != null)
                    {
                        if ( fragmentTag.contentEquals(NotiboxFragment.class.getName()))
                        {
                        }
                    }
                }
            });

        }
    }

    public void cancelAllNotifications()
    {
        // cancelAll removes every notification this application has posted; both start and stop
        // call this method.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Starts the push-registration service once Play Services are confirmed present.
     * playServicesStarted becomes true only when startService returns a component, so a failed
     * attempt runs again on the next call, while a success turns later calls into no-ops.
     */
    public void startGooglePlayServices() {

        if(playServicesStarted)
            return;

        DebugLog.log(this, "StartGooglePlayServices");

        // Check for google play library presents on device
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The availability code picks the branch. SUCCESS starts the registration service, the
        // four listed failure codes are only logged, and any other code leaves the switch with no
        // action.
        int available = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        Logger.debug("MOBILEAPPLICATION", "--> GOOGLE PLAY SERVICE AVAILABLE ? -> Result: "+(available == ConnectionResult.SUCCESS) + ", (Code: " + available + ")");

        switch(available) {
            case ConnectionResult.SUCCESS:
                // Google Play Services are Available
                try {
                    Intent regIntent = new Intent(getApplicationContext(), NotificationRegistration.class);
                    // startService returns null when the service cannot be found. An exception,
                    // such as the background-start restriction on newer Android versions, is
                    // caught below and leaves the flag false.
                    ComponentName regService = getApplicationContext().startService(regIntent);

                    if(regService != null) {
                        Logger.info("MOBILEAPPLICATION", "--> START GOOGLE PLAY SERVICE <--");
                        playServicesStarted = true;
                    } else
                        Logger.error("MOBILEAPPLICATION", "--> GOOGLE PLAY SERVICE NOT STARTED <--");

                } catch (Exception e) {
                    Logger.error("MOBILEAPPLICATION", "Exception occured: " + e.getMessage());
                }
                break;

            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                // Google Play Services are not Available or Updatable
                if (googleAPI.isUserResolvableError(available)) {
                    Logger.info("MOBILEAPPLICATION", "User should update Google Play Services.");
                } else {
                    Logger.info("MOBILEAPPLICATION", "This device is not supported.");
                }
                break;
        }
    }

    // ********* Lifecycle Observer begin *********
    private boolean inBackground;
    /**
     * Guards initializeApp so that it runs at most once on this object.
     */
    private boolean initialized = false;
    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP shortly
     * after the last one stops, so the flag follows the whole app rather than a single screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        // App in foreground
        Logger.debug("LifecycleObserver", "########## On Foreground ######### Event.ON_START");
        inBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        // App in background
        Logger.debug("LifecycleObserver", "########## On Background ######### Event.ON_STOP");
        inBackground = true;
    }
    // ********* Lifecycle Observer end *********

    public boolean isAppInBackground()
    {
        // False until the first ON_STOP; configure also resets it to false.
        return inBackground;
    }

    /**
     * True only from the end of a completed start until stop.
     */
    public boolean isRunning() {
        return running;
    }

    public boolean isNetworkAvailable() {
        // Delegates to the monitor that onCreate builds, so it must not be called earlier.
        return networkMonitor.isAvailable();
    }

    public boolean hasContactPermission()
    {
        // Starts as true because before API 23 permissions are granted at install time, so only
        // newer versions need the runtime check.
        boolean result = true;

        // Check if we have the right permissions
        // From API 23 on: Check if the following permissions are granted
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Only READ_CONTACTS is checked; a denial is also logged as an error.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            {
                // We've not been granted at least one permissions
                result = false;
                Logger.error("PERMISSION", "[" + this.getClass().getName() + "] getContactPermission() -> We've not been granted the READ_CONTACTS permission");
            }
        }

        return result;
    }

    // Flags
    private boolean running = false;
    /**
     * Set only inside startGooglePlayServices after the service has started, and never cleared.
     */
    private boolean playServicesStarted = false;
    /**
     * Once stop sets it, start returns false at its first check for the rest of the process.
     */
    private boolean shuttingDown = false;

    // Analytics support
    AnalyticsTracker voipService;
    /**
     * Creates the tracker on first use. Because the method is synchronized, threads that ask at
     * the same time still share one tracker.
     */
    public synchronized AnalyticsTracker getVoipService()
    {
        if (voipService == null)
        {
            voipService = new AnalyticsTracker(this);
        }
        return voipService;
    }

    /**
     * Lists device accounts as name/type pairs, with the first account of type com.google moved to
     * the front and every other account following in AccountManager order. Example: accounts a
     * (another type), b (com.google) and c (com.google) come back as b, a, c. With no Google
     * account, nothing moves and the order stays as returned.
     */
    public ArrayList<Pair<String,String>> getGoogleAccounts() {
        ArrayList<Pair<String, String>> accountNames = new ArrayList<>();

        AccountManager aM = (AccountManager) getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = aM.getAccounts();

        if(accounts != null)
        {
            Account main = null;
            for (Account account : accounts) {
                Logger.debug("GOOGLE", ">>> found first Google account-> name: " + account.name + ", type: " + account.type);
                if (account.type.contentEquals("com.google")) {
                    accountNames.add(new Pair<String, String>(account.name, account.type));
                    main = account;
                    // break keeps only the first Google account at the front; any later ones are
                    // added by the second loop in their normal place.
                    break;
                }
            }

            for (Account account : accounts) {

                // Skips the front entry so it is not listed twice. When no Google account was
                // found, the reference is null and equals(null) is false for every account, so all
                // of them are added.
                if (account.equals(main))
                    continue;

                Logger.debug("GOOGLE", ">>> found account-> name: " + account.name + ", type: " + account.type);

                accountNames.add(new Pair<String, String>(account.name, account.type));
            }

        }

        return accountNames;
    }

    /**
     * Static network and polling settings that configure copies in, so other classes can read them
     * without going through the instance.
     */
    static public int connectTimeout;
    static public int readTimeout;

    static public int retryCount;

    static public int pollInterval;

    static public int keepAlive;

    /**
     * Set only by configure. onCreate reads these fields when it builds configStorage,
     * callEventsHandler and userAccountHandler.
     */
    private IConfigurationStorage.ApplicationType applicationType;
    private String projectKey;
    private int appId;
    private String productName;
    private IConfigurationStorage.Platform platform;

    /**
     * Gives UserAccount a fresh holder object to fill and returns the product number field it ends
     * up holding.
     */
    public int getWxxProductNumber()
    {
        IUserAccount.WxxProduct wp = new IUserAccount.WxxProduct();
        UserAccount.getInstance().GetWxxProductNr(wp);

        return wp.wxxProductNr;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        return this.applicationType;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    /**
     * Stores the identity, network-timing and main-class values supplied by the subclass. It has
     * to have run by the time onCreate builds the handlers, because their constructors read appId,
     * projectKey, applicationType, platform and productName.
     */
    protected void configure(int _appId, IConfigurationStorage.ApplicationType _applicationType, IConfigurationStorage.Platform _platform, String _productName, String _projectKey,
                             Class<?> _mainClass,
                             int _connectTimeout, int _readTimeout, int _retryCount, int _pollInterval, int _keepAlive,
                             int _poppyKey, int _coachId, int _language, int _labelColor,
                             int _logoHeight, Class<?> _mainActivityClass)
    {
        mainClass = _mainClass;
        // IMPORTANT INIT !
        appId = _appId;
        platform = _platform;
        applicationType = _applicationType;
        productName = _productName;
        projectKey = _projectKey;

        connectTimeout = _connectTimeout;
        readTimeout = _readTimeout;
        retryCount = _retryCount;
        pollInterval = _pollInterval;

        keepAlive = _keepAlive;

        // Flags
        testRunning = false;
        // Each configuration starts with no test running and the app treated as in the foreground.
        inBackground = false;
    }

    private boolean testRunning; // To prevent dynamic test to start when already running

    // ************************************************************************************************
    // *
    // * onCreate
    // *
    // * Creates the handlers and wires them together.
    // *
    // ************************************************************************************************

    public AppCommunicationControl callEventsHandler;

    /**
     * Set to null in onCreate and passed to userAccountHandler.init as null.
     */
    public WakeUpHandler sessionCache;
    /**
     * Three separate PhoneDataControl objects, one per screen: start hands them Contacts, Dialer
     * and Messages respectively.
     */
    public PhoneDataControl contactsHandler;
    public PhoneDataControl dialerHandler;
    public PhoneDataControl messagesHandler;

    /**
     * Obtained through EnrichmentController.getInstance, unlike the other handlers, which are
     * constructed directly.
     */
    public EnrichmentController pushManager;
    public EventDispatcher eventDispatcher;
    public ChatHandler chatHandler;
    public AppInitializer appInitializer;

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public NetworkState networkMonitor;
    public FeatureGate notificationHelper;

    /**
     * Final, so screens can keep the reference while being rebuilt; the contents change only
     * through the synchronized accessors.
     */
    public final DialerState mDialerState = new DialerState();
    public final DebugState debugState = new DebugState();

    /**
     * The number on the dialer and its cursor position, kept while the dialer screen is rebuilt. A
     * null number leaves the dialer's text as it is.
     */
    public static class DialerState
    {
        private String number;
        /**
         * Zero until setCursorIndex is called.
         */
        private int cursorIndex;

        /**
         * The contact number is not kept: the dialer finds the contact again from the number when
         * it resumes.
         */
        public synchronized void setNumber(String number, String contactNumber)
        {
            this.number = number;
        }

        public synchronized String getNumber()
        {
            return number;
        }

        public synchronized void setCursorIndex(int cursorIndex)
        {
            this.cursorIndex = cursorIndex;
        }

        public synchronized int getCursorIndex()
        {
            return cursorIndex;
        }
    }

    /** Whether the debug screen's test timer is running. */
    public static class DebugState
    {
        /**
         * volatile, so a write on one thread becomes visible to reads on other threads without
         * locking.
         */
        private volatile boolean timerActive;

        public void setTimerActive(boolean active)
        {
            timerActive = active;
        }
    }

    /**
     * Setup order matters here: instance first, then logging, Play Services, lifecycle
     * observation, the tracker and the referrer query, then initializeApp, the handlers, their
     * wiring, and finally start.
     */
    @Override
    public void onCreate()
    {
        // Our instance ! - This should be the application's only instance !!
        instance = this;

        // Logging is set up first so that every later step can report through it.
        ServiceLog.init(this);
        // Start Google Play Services
        startGooglePlayServices();
        // From here on, started and stopped below keep inBackground in step with the process
        // lifecycle.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // getVoipService creates the tracker on demand; calling it here makes it exist before any
        // handler is built.
        if (voipService == null)
        {
            voipService = getVoipService();
        }
        // The referrer query needs only the referrer client and this object's counter, so it can
        // start before the handlers exist.
        startInstallReferrerConnection();

        // initializeApp runs before the handler constructors below because they read the fields
        // that configure sets.
        if(!initialized){
            initializeApp();
            initialized = true;
        }

        DebugLog.log(this, "onCreate - ************** MobileApplication **************");
        // super.onCreate runs after the subclass setup and before any handler is created.
        super.onCreate();
        sessionCache = null;
        // The constructors only create the objects; the init calls further down supply the
        // cross-references, so every handler must exist before any init runs.
        contactsHandler = new PhoneDataControl(this, this);
        dialerHandler = new PhoneDataControl(this, this);
        messagesHandler = new PhoneDataControl(this, this);
        chatHandler = new ChatHandler(this, this);

        eventDispatcher = new EventDispatcher(this);

        // The call-event handler gets the projectKey set by configure.
        callEventsHandler = new AppCommunicationControl(this, projectKey);

        userAccountHandler = new AppUserControl(this, appId);
        connectionsHandler = new AppConnectivityControl(this);

        configStorage = new VoipConfigStorage(this, applicationType, platform, productName);
        mediaHandler = new MediaAudioHandler(this);

        appInitializer = new AppInitializer(this);
        testHandler = new DiagnosticTest(this);
        notificationHelper = new FeatureGate(this);

        networkMonitor = new NetworkStateMonitor(this);
        pushManager = EnrichmentController.getInstance(this);


        // callEventsHandler receives the most collaborators, among them CallLogManager's static
        // instance, which start later initializes with the application context.
        callEventsHandler.init(
                appInitializer,
                userAccountHandler,
                connectionsHandler,
                CallLogManager.instance,
                configStorage,
                contactsHandler,
                dialerHandler,
                messagesHandler,
                pushManager,
                notificationHelper);

        // sessionCache is still null at this point, so the account handler receives null for it.
        userAccountHandler.init(callEventsHandler, configStorage, connectionsHandler, sessionCache, chatHandler, contactsHandler);
        contactsHandler.init( userAccountHandler, configStorage, chatHandler, pushManager);
        dialerHandler.init( userAccountHandler, configStorage, chatHandler, pushManager);
        messagesHandler.init( userAccountHandler, configStorage, chatHandler, pushManager);

        // connectionsHandler reports to both the call and the account handler, mediaHandler reads
        // connection info from connectionsHandler, and configStorage sends its config events to
        // userAccountHandler.
        connectionsHandler.setUiNotifier( callEventsHandler, userAccountHandler);
        mediaHandler.setConnectionInfo(connectionsHandler);
        configStorage.onConfigEvent(userAccountHandler);

        // File tracing is switched off in configuration before the trace manager refreshes and
        // activates its observers.
        configStorage.setGeneralBool("FileTraces_enabled", false);
        TraceManager.getInstance().updateAll(); TraceManager.getInstance().activateObservers();

        // The advertising id arrives asynchronously, so advertisingId can still be null while
        // start and later code run. On success it is also saved under AdvId in configuration.
        AdvertisingIdProvider.requestAdvertisingId(this, new AdvertisingIdProvider.Listener() {
            @Override
            public void onSuccess(AdvertisingIdProvider.AdInfo adInfo) {
                advertisingId = adInfo.getId();
                configStorage.setConfigString("AdvId", advertisingId);
                Logger.debug("MOBILEAPPLICATION", "AdvertisingId retreived: " + advertisingId);
            }

            @Override
            public void onError(Exception exception) {
                // On failure the id becomes an empty string and nothing is written to
                // configuration.
                advertisingId = "";
                Logger.error("MOBILEAPPLICATION", "Error getting AID: " + exception.getMessage());
            }
        });

        // Every handler is built and wired, so the application starts them and registers with the
        // engine, once for the process.
        start();
    }

    /**
     * Synchronized on the application, like getVoipService and resetState. The first check returns
     * false without logging a reason. Otherwise a reason is chosen and sent as the label of a
     * dynamic-test-ignored analytics event, and false is returned.
     */
    public synchronized boolean startDynamicTestRun(String testNumber, TestListener listener, boolean autorun)
    {
        Context context = this.getApplicationContext();

        if (!this.isShuttingDown() && !BaseActivity.isAppStarted() && !this.testRunning)
        {
            Logger.debug("APPCOMM", ">>> [AppCommunicationControl:StartDynamicTestRun -> DISABLED");
            return false;
        }

        Logger.debug("APPCOMM", ">>> [AppCommunicationControl:StartDynamicTestRun -> SKIPPED, shutting down or call active.");

        // The reason is taken from the first matching condition, in the order shutting down, app
        // started, test running. Example: with the app started and a test running, the label is
        // "Call is active".
        String reason = "";
        if (this.isShuttingDown())
        {
            reason = "App is shutting down";
        }
        else if (BaseActivity.isAppStarted())
        {
            reason = "Call is active";
        }
        else if (this.testRunning)
        {
            reason = "Test is allready running";
        }
        // Without a context no string resources can be read, so the analytics event is skipped.
        if (context != null)
        {
            this.logAnalyticsEvent(
                    context.getResources().getString(R.string.AnalyticsCategories_DynamicTest),
                    context.getResources().getString(R.string.AnalyticsEventAction_DynamicTestIgnored),
                    reason
            );
        }
        return false;
    }

    /**
     * Does its teardown only while running, so later calls do nothing; unlike start, it takes no
     * lock. running is cleared and shuttingDown set before any teardown step, so start, which
     * checks both flags, refuses from then on.
     */
    public void stop(){
        if(running) {
            running = false;
            shuttingDown = true;
            DebugLog.log( this, "Stop - ************** APPLICATION IS STOPPING **************");
            pushManager.cancel();
            ServiceHolder.instance.release();
            CallLogManager.instance.shutdown();

            eventDispatcher.unregister();
            AppLog.DiagnosticsLog.stop();
            connectionsHandler.stopMonitoring();
            contactsHandler.stop();
            dialerHandler.stop();
            messagesHandler.stop();
            mediaHandler.release();

            cancelAllNotifications();

            DebugLog.log( this, "Stop - ************** APPLICATION WAS STOPPED **************");
            // The debug log is closed last, right after the final stop message, so no later step
            // in stop can write to it.
            DebugLog.close();
        }
    }

    /**
     * Runs under the global CLock, so two concurrent calls cannot both pass the flag check. It
     * returns false when already running or after stop, and true once every step has completed.
     */
    public boolean start()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            // This early return still goes through finally, so the trace is closed and the lock
            // released.
            if (running || shuttingDown)
            {
                return false;
            }

            shuttingDown = false;
            DebugLog.log(this, "Start - ************** APPLICATION IS STARTING **************");

            // Notifications left from an earlier run are cleared before this run can post new
            // ones.
            cancelAllNotifications();

            AppLog.DiagnosticsLog.start( this.getApplicationContext());
            CallLogManager.instance.initialize(this.getApplicationContext());

            connectionsHandler.startMonitoring();
            contactsHandler.start(PhoneDataControl.Screen.Contacts);
            dialerHandler.start(PhoneDataControl.Screen.Dialer);
            messagesHandler.start(PhoneDataControl.Screen.Messages);

            // The call log is refreshed through contactsHandler only after all three screen
            // handlers have started.
            contactsHandler.refreshCallLog();

            AudioController.getInstance().init(this.getApplicationContext());
            AudioDeviceInfo.getInstance().init(this.getApplicationContext());

            // this is passed for each of the fifteen listener slots, because this one object
            // implements the engine callback interfaces and forwards each call to its handler.
            this.eventDispatcher.register(
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this,
                    this
            );

            this.mediaHandler.setContext(this.getApplicationContext());
            this.pushManager.start(this);

            // Locale.US keeps the log entry's format independent of the device language.
            AppLog.DiagnosticsLog.log( AppLog.DiagnosticCategory.Application, String.format(Locale.US, "Started: %s", this.productName));
            running = true;
            DebugLog.log( this, "Start - ************** APPLICATION WAS STARTED **************");
        }
        finally
        {
            DebugLog.leave();
            // Unlocking comes after DebugLog.leave inside finally, so the lock is released even
            // when a step throws; running then stays false.
            CLock.getInstance().myUnlock();
        }
        return true;
    }
}
