/*
 * Connects the VoIP engine singletons (CallControl, P2P, Phone2PhoneControl, LocalAccess, Sms) to
 * the Android UI. It starts and ends outgoing VoIP calls, call-back calls, P2P sessions and
 * local-access requests, and turns each engine callback into state changes, tones, dialogs,
 * notifications, call-log rows and broadcasts that the screens listen for. Shared state lives in
 * callState, p2pState, phone2PhoneReference, pendingCallLog and currentNumber/currentName, and
 * most changes are published as intents rather than returned. The constructor subscribes the
 * broadcast handlers, but init must run before any handler or method that touches dialogHelper,
 * dataStore, callLogWriter or sessionMonitor, because those stay null until then. Calls into
 * engine singletons are bracketed by CLock myLock/myUnlock.
 */
package app.comm.control;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.audio.mode.AudioController;
import app.comm.control.DialogFactory.DialogConfig;
import app.comm.control.DialogFactory.FeatureType;
import app.diagnose.CallerIdFragment;
import app.diagnose.DiagnoseFragment;
import app.diagnose.FeedbackFragment;
import app.diagnose.LocalAccessFragment;
import app.diagnose.NotiboxFragment;
import app.diagnose.RegistrationFragment;
import app.log.DebugLog;
import app.log.EnrichmentLimiter;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.VerificationIdGenerator;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogWriter;
import shared.MobileVoip.EnrichmentController;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.SmsRef;

public class AppCommunicationControl implements CallModel, ConnectionsHost {
    
    /**
     * Only startCall writes this static field. Every other method here reads
     * BaseActivity.currentActivity or BaseActivity.instance instead, so this field can point at a
     * different activity than the one used for dialogs and notifications.
     */
    static BaseActivity currentActivity;
    /**
     * Snapshot of an outgoing call kept until its call-log row is written. date is the connect
     * time when the call connected, otherwise the moment the call ended, so unanswered calls still
     * get a timestamp.
     */
    private static class CallLogEntry {
        public Date date;
        public String number;
        public String name;
        
        public CallLogEntry(Date date, String number, String name) {
            this.date = date;
            this.number = number;
            this.name = name;
        }
    }

    /**
     * This and the other collaborators below are set only by init. Until init runs they are null,
     * and any broadcast handler that reaches them would dereference null.
     */
    private DialogFactory dialogHelper;
    /**
     * Outgoing SMS waiting for their engine result, keyed by the system reference that Sms.SendSms
     * filled in. ISmsResult removes the entry to record the final status, so each reference is
     * used once.
     */
    private Hashtable<Integer, SmsStorage.SmsMessage> pendingSms = new Hashtable<>();
    private CallHistoryData dataStore;
    private EnrichmentController appSettings;
    private ConfigStorage preferenceStore;
    /**
     * Null unless setUdpDisruptionTimers was given two non-zero timeouts. updateCallState feeds
     * call transitions into it only when it is present.
     */
    UdpDisruptionMonitor udpDisruption = null;
    private CallAudioPlayer audioController;
    private ConnectionsCallback sessionMonitor;
    private CallLogWriter callLogWriter;
    /**
     * Non-null exactly while a call-back call started by startCallBackCall is running. It blocks a
     * second call-back, counts as a call in progress, and is cleared by endPhone2PhoneCall and
     * IPhone2PhoneControlCallEnd.
     */
    Integer phone2PhoneReference = null;
    /**
     * Reference of the outstanding LocalAccess number request. startLocalAccessCall cancels an
     * older request before issuing a new one, and both result callbacks clear it.
     */
    Integer localAccessReference = null;
    /**
     * Every P2P callback overwrites this with its system reference, so endP2PSession always ends
     * the session that reported last.
     */
    private int p2pSessionReference;
    /**
     * Set by a successful startCall and reused by stopCall, sendDtmf and onAudioDeviceStopped. It
     * keeps the old value after a call ends.
     */
    private int callReference;
    private String currentNumber = "";
    private String currentName = "";
    private Context context;
    private int stateCode = 0;
    /**
     * Lazily resolved by getCurrencySymbol. An empty result is not treated as cached, so it is
     * looked up again on the next use.
     */
    private String currencySymbol = null;
    private String chargeText = "";
    private String autoVerifyNumber = "";
    private Date connectedAt;
    private boolean phoneListenerRegistered = false;
    private boolean phoneBusy = false;
    /**
     * These two flags make the missing caller-id prompts appear once. They are persisted through
     * preferenceStore and reloaded in init, so the once-only rule survives restarts.
     */
    private boolean smsWarned = false;
    private boolean callerIdWarned = false;
    /**
     * Set just before the dialler is launched for a local-access number. The next CALL_STATE_IDLE
     * consumes it and reports the end of the call to dataStore.
     */
    private boolean callConnectPending = false;
    /**
     * Set by startAutoVerify. The next CALL_STATE_IDLE consumes it unless callConnectPending is
     * also set, because that case is checked first.
     */
    private boolean autoVerifyPending = false;
    /**
     * Re-entry guard for the two call-log writers, so one pending entry cannot be inserted twice
     * while an insert is running.
     */
    private boolean callLogBusy = false;
    private String appIdentifier;
    private BroadcastEvents broadcastSubscription;
    /**
     * VoIP-out call state. Only updateCallState assigns it, after comparing the old value, and
     * every change is broadcast.
     */
    private CallModel.CallState callState = CallModel.CallState.Idle;
    private CallModel.CallType callType = CallModel.CallType.None;
    /**
     * Guards p2pState in onP2PEvent and getP2PState. isCallInProgress and onUserStateChanged read
     * p2pState without it.
     */
    private final Object stateLock = new Object();
    private CallModel.P2PState p2pState = CallModel.P2PState.idle;
    String setupCharge = "";
    boolean callBlocked;
    SharedPreferences anonymousCallerIdPrefs;
    /**
     * The one outgoing call waiting to be written to the call log. savePendingCallLog fills it;
     * processCallLog and processPostponedCallLog consume it, whichever runs first.
     */
    private CallLogEntry pendingCallLog = null;

    @Override
    public void onUserStateChanged() {
        // A reset event moves every non-idle P2P state back to idle in onP2PEvent, releasing the
        // Wi-Fi lock, the foreground notification and any ringtone. This check skips the event and
        // its broadcast when nothing is running.
        if (p2pState != CallModel.P2PState.idle) {
            onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
        }
    }
    
    /**
     * Handlers are subscribed before register() so that none is missing once delivery starts. The
     * collaborators are still null here, so the handlers depend on init having run before matching
     * broadcasts arrive.
     */
    public AppCommunicationControl(Context context, String appIdentifier) {
        new Timer();
        this.context = context;
        this.appIdentifier = appIdentifier;
        this.broadcastSubscription = new BroadcastEvents(context);
        registerBroadcasts(broadcastSubscription);
        broadcastSubscription.register();
        // Mode 0 is Context.MODE_PRIVATE. checkCallerIdBeforeCall reads the "Allowed" flag from
        // this file, and a missing flag counts as not allowed.
        anonymousCallerIdPrefs = context.getSharedPreferences("anonymous_callerid", 0);
    }

    private String getCurrencySymbol() {
        if (currencySymbol == null || currencySymbol.length()==0) {
            String currency = UserAccount.getInstance().GetCurrency();
            DebugLog.trace(this, "GetCurrency = %s", currency);
            if (currency.compareToIgnoreCase("EUR") == 0)
                currencySymbol = "\u20AC";
            else if (currency.compareToIgnoreCase("GBP") == 0)
                currencySymbol = "\u00A3";
            else if (currency.compareToIgnoreCase("USD") == 0)
                currencySymbol = "$";
            else
                currencySymbol = "";
        }
        return currencySymbol;
    }

    /**
     * Pushes the SIM network code held by dataStore into LocalAccess. startLocalAccessCall calls
     * this when dataStore still reports -1, then reads the value again.
     */
    private void updateSimOperatorCode() {
        int code = dataStore.getSimMobileNetworkCodeValue();
        LocalAccess.getInstance().SetSIMImsiOperatorCode(code);
    }
    
    public void setOwnNumber(String number) {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetOwnNumber(number);
        CLock.getInstance().myUnlock();
    }

    /**
     * Callback for showCallerIdChoiceDialog. That dialog always passes temporary as false.
     */
    private interface NumberChoiceListener {
        void onNumberChosen(String number, boolean temporary);
    }

    /**
     * The call-back call ended. The order matters: the log entry is built from currentNumber and
     * currentName before setCurrentCaller clears them, the reference is dropped so a new call-back
     * is allowed, the end is broadcast, a dialog is chosen by cause, analytics are sent, and
     * finally the call screen is closed.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(final int iSystemReference, final IPhone2PhoneControl.EndCause eEndCause, final IPhone2PhoneControl.EndLocation eEndLocation) {
        DebugLog.trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, eEndCause, eEndLocation);

        // The entry is written right away as an outgoing call (type 2) with no charge or duration.
        // pendingCallLog itself is left set here.
        savePendingCallLog();
        // 2: outgoing call
        callLogWriter.insertCallLog(pendingCallLog.date, 2, appIdentifier, pendingCallLog.number, pendingCallLog.name, null, null);

        sessionMonitor.releaseWifiLock();
        phone2PhoneReference = null;
        String endCause = "Unknown (" + eEndCause.getId() + ")";

        setCurrentCaller("", null);
        setStateCode(0);

        // Receivers get the numeric ids of the cause and the location rather than enum names, so
        // they must decode the same getId values.
        Intent i = new Intent("solredor.MobileVoip.Phone2Phone.END");
        i.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", eEndCause.getId());
        i.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", eEndLocation.getId());
        context.sendBroadcast(i);

        // Passed to showErrorDialog as icon kind 1 with centred text.
        final int errorIcon = 1;
        final int gravity = 17; // Gravity.CENTER
        String errorHeader = null;
        String errorText = null;
        boolean isCheckBallance = false;

        // BalanceTooLow shows the balance check instead of an error dialog. Normal still gets a
        // "call ended" dialog. Any cause not listed leaves errorText null, so no dialog appears.
        // Each header and text goes through ErrorServerInfo, which receives the local string as
        // its argument.
        if (eEndCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
            isCheckBallance = true;
        else if (eEndCause == IPhone2PhoneControl.EndCause.Busy) {
            errorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
            errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
        } else if (eEndCause == IPhone2PhoneControl.EndCause.NoAnswer) {
            errorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
            errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
        } else if (eEndCause == IPhone2PhoneControl.EndCause.InvalidNumber) {
            errorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
            errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
        } else if (eEndCause == IPhone2PhoneControl.EndCause.ServiceNotAllowdForThisLabel) {
            errorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
            errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
        } else if (eEndCause == IPhone2PhoneControl.EndCause.ExternalProtocolCause ||
                eEndCause == IPhone2PhoneControl.EndCause.SystemFailure ||
                eEndCause == IPhone2PhoneControl.EndCause.Unknown ||
                eEndCause == IPhone2PhoneControl.EndCause.NotFound) {
            errorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
            errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
        } else if (eEndCause == IPhone2PhoneControl.EndCause.Normal) {
            errorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
            errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
        }

        if (isCheckBallance)
            dialogHelper.checkBallance();
        else if (errorText != null)
            dialogHelper.showErrorDialog(errorHeader, errorText, errorIcon, gravity);

        // Analytics label such as "Busy(n)", built from the enum name and its id.
        endCause = eEndCause.toString() + "(" + eEndCause.getId() + ")";
        // Analytics are skipped when the application singleton is not yet available.
        MobileApplication application = MobileApplication.instance;
        if (application != null) {
            application.getVoipService().
                    sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCause,
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
            MobileApplication.instance.getVoipService().
                    sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCause);
        }

        // Uses the same close-screen path as VoIP calls. The tag is only logged by stopActiveCall.
        stopActiveCall(Phone2PhoneCallFragment.class.getName());
    }

    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation information) {
        // Flattens both sides of the call-back into one intent. Charge fields are added only when
        // that side has a Charge, and the *CHARGEVALID flag tells receivers whether to read
        // ASETUP/ATARIF/AINTERVAL or BSETUP/BTARIF/BINTERVAL.
        Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", information.ASideInfo.Nr);
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", information.ASideInfo.State.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", information.ASideInfo.ConnectedSecs);
        if (information.ASideInfo.Charge != null) {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", information.ASideInfo.Charge.SetupCharge);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", information.ASideInfo.Charge.Tariff);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", information.ASideInfo.Charge.Interval);
        } else {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
        }
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", information.BSideInfo.Nr);
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", information.BSideInfo.State.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", information.BSideInfo.ConnectedSecs);
        if (information.BSideInfo.Charge != null) {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", information.BSideInfo.Charge.SetupCharge);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", information.BSideInfo.Charge.Tariff);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", information.BSideInfo.Charge.Interval);
        } else {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Before the local-access wizard is completed this opens LocalAccessFragment in main_pane with
     * the number and name as arguments. Once the wizard is done it remembers the number and
     * requests a local-access number directly.
     */
    private void showLocalAccessFragment(Context context, String phoneNumber, String contactName) {
        if (!LocalAccess.getInstance().GetWizardCompleted()) {
            try {
                // The context must be a FragmentActivity to reach its fragment manager. Otherwise
                // the cast fails, the message is logged, and nothing is shown.
                FragmentActivity activity = (FragmentActivity) context;
                Fragment newFragment = new LocalAccessFragment();
                Bundle args = new Bundle();
                args.putString("phonenumber", phoneNumber);
    			args.putString("name", contactName);
                newFragment.setArguments(args);
                
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_pane, newFragment, newFragment.getClass().getName());
                // The class name serves as both fragment tag and back-stack name, so Back returns
                // to the screen that started local access.
                transaction.addToBackStack(newFragment.getClass().getName());
                transaction.commit();
            } catch (ClassCastException ce) {
                Logger.info("CONTROL", "Can't get the fragment manager with this");
            }
        } else {
            storeActiveLocalAccess(phoneNumber, contactName);
            startLocalAccessCall(phoneNumber);
        }
    }
    
    /**
     * Registers the call-state listener only once, guarded by phoneListenerRegistered. Any
     * Throwable, for example a missing telephony service, is logged and leaves the flag false, so
     * a later call can try again.
     */
    private void registerPhoneListener() {
        try {
            if (!phoneListenerRegistered) {
                TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                phoneListenerRegistered = true;
            }
        }
        catch (Throwable t) {
            Logger.error("MobileVoip", "", t);
        }
    }

    /**
     * Saves the number being dialled through local access in the activity's private preferences.
     * Activity.getPreferences is scoped to that activity's class, so readers must use the same
     * activity. With no current activity and no instance nothing is stored.
     */
    private void storeActiveLocalAccess(String phoneNumber, String contactName) {
    	Activity act = BaseActivity.currentActivity;
        if (act == null)
            act = BaseActivity.instance;
		if (act == null)
			return;

    	SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
			Logger.info("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + phoneNumber + ", name: " + contactName);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ActiveLocalAccessNumber", phoneNumber);
			editor.putString("ActiveLocalAccessName", contactName);
			// commit writes synchronously, so the value is on disk before the call request is
			// sent.
			editor.commit();
    	}
    }

    /**
     * Persists the flag so the missing caller-id warning for SMS is shown at most once across
     * restarts.
     */
    private void markSmsWarned() {
        smsWarned = true;
        preferenceStore.setGeneralBool("smswarned", true);
    }

    /**
     * Passes the current pendingCallLog, so the identity check in processCallLog succeeds whenever
     * an entry exists. It runs when the Wait_For_Charge broadcast arrives, from End and from
     * onAudioDeviceStopped.
     */
    private void processWaitingCallLog(){
        Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog: " + pendingCallLog);

        if (pendingCallLog != null) {
            CLock.getInstance().myLock();
            try {
                processCallLog(pendingCallLog);
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Closes or winds down the call screen, and does so only while CallActivity.instance2 exists.
     * fragmentTag is only logged. The work runs on the chosen activity's UI thread because it
     * touches fragments.
     */
    private void stopActiveCall(final String fragmentTag) {

        Logger.info("CONTROL", "StopActiveCall -> FragmentTag: " + fragmentTag);
        if (CallActivity.instance2 != null) {

            // When both activity references are null, the runOnUiThread call below throws, and the
            // catch logs it.
            final BaseActivity target = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;

            try {
                Logger.info("CONTROL", "App is beeing shown");

                target.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean applicationShown = isAppInForeground(target);
                        BaseFragment currentFragment = null;
                        Class<?> fragmentClass = null;

                        // In the foreground the call screen is opened if needed, and the fragment
                        // is looked up by the name of the class of the top back-stack entry. The
                        // cast assumes whatever is found under that tag is a BaseFragment.
                        if (applicationShown) {
                            Logger.info("CONTROL", "App is on foreground, show call activity");

                            if (!(target instanceof CallActivity)) {
                                target.openCallScreen();

                            }
                            FragmentManager fragmentManager = CallActivity.instance2.getSupportFragmentManager();

                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                fragmentClass = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getClass();
                                currentFragment = (BaseFragment) fragmentManager.findFragmentByTag(fragmentClass.getName());
                            }
                        }
                        else {
                            Logger.info("CONTROL", "App is on background, show call activity");
                        }

                        // If the lookup found nothing, or the app is in the background, the
                        // activity's callFragment is used instead.
                        if (currentFragment == null && CallActivity.instance2.callFragment != null) {
                            currentFragment = CallActivity.instance2.callFragment;
                            fragmentClass = currentFragment.getClass();
                        }

                        // ActiveCallFragment is told to finish and Phone2PhoneCallFragment to
                        // cancel its notification. If no fragment is found while in the
                        // background, the session manager ends the call directly.
                        if (currentFragment != null) {
                            if (fragmentClass == ActiveCallFragment.class) {
                                ((ActiveCallFragment) currentFragment).scheduleFinish();
                            }
                            else if (fragmentClass == Phone2PhoneCallFragment.class ){
                                ((Phone2PhoneCallFragment) currentFragment).scheduleNotificationCancel();
                            }
                        }
                        else if (!applicationShown) {
                            Logger.info("CONTROL", "App is not beeing shown, just stop the call");
                            CallSessionManager.getInstance().endCall(target);
                        }
                    }
                });
            } catch (Throwable e) {
                Logger.error("MobileVoip", "", e);
            }
        }
    }

    /**
     * Replaces any earlier entry, so only the most recent call waits for its log row.
     */
    private void setPendingCallLog(Date date, String number, String name) {
        pendingCallLog = new CallLogEntry(date, number, name);
    }
    
    /**
     * Removes the foreground notification with stopForeground(true). It only does so when an
     * activity exists and the call service is bound.
     */
    private void stopForegroundNotification() {
        BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;
        if (act != null && act.getMobileVoipApplication().isServiceBound()) {
            act.getMobileVoipApplication().getCallService().stopForeground(true);
        }
    }

    /**
     * Builds the ongoing notification for a call-back call and starts the call service in the
     * foreground with id 2, separate from id 1 for VoIP calls. Its end action broadcasts
     * End_CallBack, which leads to onCallBackEnded.
     */
    private void showCallBackNotification(Context context, String nr, String contactName, Date contactConnectTime) {
        Intent finishIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
        Intent phonecallIntent = new Intent(context, CallActivity.class);
        phonecallIntent.putExtra("activecall", true);
        phonecallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT is shared with showActiveCallNotification, so
        // the newer notification's extras replace the pending intent's.
        PendingIntent piPhonecall = PendingIntent.getActivity(context, 0, phonecallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "";

        // Channels exist only from Android O. On older versions NotificationCompat ignores the
        // empty channel id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        builder.setContentText(nr + " - " + contactName);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        // Request code 1 with FLAG_ONE_SHOT makes the end button's pending intent usable once.
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, finishIntent, PendingIntent.FLAG_ONE_SHOT)));

        builder.setContentIntent(piPhonecall);
        // 2 is NotificationCompat.PRIORITY_MAX. A when of 0 is kept unless a connect time is
        // given, and then the chronometer counts from that time. The shown caller passes null.
        builder.setPriority(2);
        builder.setWhen(0L);
        if (contactConnectTime != null) {
            builder.setWhen(contactConnectTime.getTime());
            builder.setUsesChronometer(true);
        }

        Notification notification = builder.build();

        BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;

        if (act != null && act.getMobileVoipApplication().isServiceBound())
            act.getMobileVoipApplication().getCallService().startForeground(2, notification);

    }
    
    /**
     * Timestamps the entry with connectedAt when the call connected, otherwise with the current
     * time. It reads currentNumber and currentName, so callers must run it before
     * setCurrentCaller("", null).
     */
    private void savePendingCallLog() {

        if (connectedAt != null) {
            setPendingCallLog(connectedAt, getCurrentNumber(), getCurrentName());
        }
        else {
            setPendingCallLog(new Date(),  getCurrentNumber(), getCurrentName());
        }

    }

    private void generateVerificationAppId() {
        // Only the first generated identity is stored, under "VerificationAppIdentity". An empty
        // list leaves any earlier stored value in place.
        VerificationIdGenerator generator = new VerificationIdGenerator(context);

        ArrayList<String> list = generator.generate();
        // A package without a signing certificate (an unsigned test host) has no identity.
        if (list.isEmpty()) return;
        Logger.info("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + list.get(0));
        preferenceStore.setConfigString("VerificationAppIdentity", list.get(0));
    }

    /**
     * Ongoing notification for a VoIP call, started in the foreground with id 1. startCall passes
     * no connect time, and Connected calls it again with connectedAt so the same notification id
     * gains a running chronometer. The end action broadcasts End_Call, which runs stopCall.
     */
    private void showActiveCallNotification(Context context, String nr, Date connectTime)
    {
        {
            Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");

            Intent finishIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");
            Intent phonecallIntent = new Intent(context, CallActivity.class);
            phonecallIntent.putExtra("activecall", true);
            phonecallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent piPhonecall = PendingIntent.getActivity(context, 0, phonecallIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = "";

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createNotificationChannel();
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
            builder.setContentTitle(context.getResources().getString(R.string.hello));
            builder.setContentText(nr);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setOnlyAlertOnce(true);
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, finishIntent, PendingIntent.FLAG_ONE_SHOT)));

            builder.setContentIntent(piPhonecall);
            builder.setPriority(2);
            builder.setWhen(0L);
            if (connectTime != null) {
                builder.setWhen(connectTime .getTime());
                builder.setUsesChronometer(true);
            }

            // Failures while building the notification or starting the foreground service are
            // logged and do not reach the caller.
            try
            {
                Notification notification = builder.build();
                BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;

                if (act != null && act.getMobileVoipApplication().isServiceBound())
                    act.getMobileVoipApplication().getCallService().startForeground(1, notification);
                else
                    Logger.warn("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (act == null ? "NULL" : act) + " or Service is not bound!");
            }
            catch (Throwable t) {
                Logger.error("MobileVoip", "", t);
            }
        }
    }

    /**
     * Creates or refreshes the "call_service" channel each time a call notification is built.
     * Android keeps an existing channel's importance, so repeated calls do not change it.
     * Lock-screen visibility is set to private.
     */
    private String createNotificationChannel() {
        NotificationManager channelManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "call_service";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channelManager.createNotificationChannel(chan);

        return channelId;
    }

    /**
     * Lets the user pick a caller id for a call-back. A null or empty list shows a hint dialog
     * whose Add-now button broadcasts CALLERID_REQUESTED. Otherwise a list dialog is shown, built
     * with the context argument, which must be an activity context. String resources come from the
     * field context.
     */
    void showCallerIdChoiceDialog(ArrayList<String> callerIds, final NumberChoiceListener listener, final String noCallerIdDialogMessage, String noCallerIdDialogTitle,
                                          final Context context, String missingRequiredCallerIdText) {
        if (callerIds != null && callerIds.size() > 0) {
            
            if (callerIds.size() == 0) {
                dialogHelper.showDialog(
                        this.context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
                        missingRequiredCallerIdText,
                        new DialogConfig.DialogButton(
                                this.context.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent goToCallerId = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                AppCommunicationControl.this.context.sendBroadcast(goToCallerId);
                            }
                        }
                        ),
                        new DialogConfig.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextLater), null)
                );
            } else {
                // This adds to the caller's own list. For example ["A", "B"] becomes ["A", "B",
                // "Not listed"], so the list grows by one entry per call.
                callerIds.add("Not listed");
    
                final String[] choices = new String[callerIds.size()];
                callerIds.toArray(choices);
    
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(noCallerIdDialogTitle);
                dialog.setItems(choices, new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In that example, index 0 or 1 hands "A" or "B" to the listener, and
                        // index 2 ("Not listed") shows the hint dialog instead.
                        if (which < choices.length-1) {
                            if (listener != null) {
                                listener.onNumberChosen(choices[which], false);
                            }
                        }
                        else {
                            AppCommunicationControl.this.dialogHelper.showDialog(
                                    AppCommunicationControl.this.context.getResources().getString(R.string.Global_DialogTitleHint),
                                    noCallerIdDialogMessage,
                                    new DialogConfig.DialogButton(
                                            AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    Intent goToCallerId = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                                    AppCommunicationControl.this.context.sendBroadcast(goToCallerId);
                                                }
                                            }
                                    ),
                            new DialogConfig.DialogButton(AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextLater), null)
                            );
                        }
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        } else {
            dialogHelper.showDialog(
                    this.context.getResources().getString(R.string.Global_DialogTitleHint),
                    noCallerIdDialogMessage,
                    new DialogConfig.DialogButton(
                            this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent goToCallerId = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    AppCommunicationControl.this.context.sendBroadcast(goToCallerId);
                                }
                            }
                    ),
            new DialogConfig.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextLater), null)
            );
        }
    }

    /**
     * Checks if the app is currently in foreground
     */
    private boolean isAppInForeground(Context context) {

        // Counts as foreground only when a running process whose name equals the package name has
        // IMPORTANCE_FOREGROUND. A null process list returns false. A process with a ":suffix"
        // name does not match.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =  am.getRunningAppProcesses();

        if(appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Writes the call-log row for a P2P call reported by call statistics. Missing call-log
     * permissions are logged and, from Android M on, requested with code 9, but the insert is
     * still attempted at once.
     */
    private void insertCallLog2(IP2P.SessionType sessionType, String otherParty, String otherPartyName, IP2P.SessionResult sessionResult) {
        BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;
        
        if (context != null
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
            Logger.warn("PERMISSION",
                    "[" + AppCommunicationControl.class.getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
            
            if (act != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(act, new String[]{ Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG }, 9);
        }

        // Only call sessions are logged. Accepted and AcceptedOtherDevice become type 1; Missed
        // and Reject become type 3; other results write nothing. Each row is stamped with the
        // current time.
        if (sessionType == IP2P.SessionType.sessionTypeCall) {
            switch (sessionResult) {
                case Accepted:
                case AcceptedOtherDevice:
                    // 1: accepted incoming call
                    callLogWriter.insertCallLog(new Date(), 1, appIdentifier, otherParty, otherPartyName, null, null);
                    break;
                case Missed:
                    // 3: not answered
                    callLogWriter.insertCallLog(new Date(), 3, appIdentifier, otherParty, otherPartyName, null, null);
                    break;
                case Reject:
                    callLogWriter.insertCallLog(new Date(), 3, appIdentifier, otherParty, otherPartyName, null, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts micro-units to a currency string. For example 1,234,500 gives 1.2345, printed as
     * "1.2345" by "0.000####" (at least three and at most seven decimals), and 50,000 gives
     * "0.050". DecimalFormat uses the default locale's decimal separator; Locale.US affects only
     * String.format.
     */
    public String formatCharge(long chargeMicroDollaresEuros, int tariffInterval) {
        String currency = getCurrencySymbol();
        DecimalFormat df = new DecimalFormat("0.000####");
        double dcharge = (double)chargeMicroDollaresEuros / 1000000; // mikro
        return String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), currency, df.format(dcharge));
    }

    /**
     * Records the flag and broadcasts PHONE_BUSY. The phone-state listener calls this after every
     * call-state change, even when the value is unchanged.
     */
    private void setPhoneBusy(boolean mobicallIsBusy) {
        DebugLog.trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(mobicallIsBusy));
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Phone, mobicallIsBusy?"Phone is busy":"Phone is not busy");
        phoneBusy = mobicallIsBusy;
        Intent i = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        i.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", mobicallIsBusy);
        context.sendBroadcast(i);
    }
    
    /**
     * Sets the number and name that notifications, call-state broadcasts and savePendingCallLog
     * read. Ending paths pass "" and null.
     */
    @Override
    public void setCurrentCaller(String number, String name) {
        this.currentNumber = number;
        this.currentName = name;
    }
    
    /**
     * Reads the call country code from LocalAccess under CLock, then resolves the name outside the
     * lock. An unknown code gives "Unknown".
     */
    public String getCallCountryName() {
        CLock.getInstance().myLock();
        int countryIsoCode = LocalAccess.getInstance().GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();
        ConfigStorage.CountryInfo countryInfo = preferenceStore.getCountryByCode(countryIsoCode);
        return countryInfo == null ? "Unknown" : countryInfo.name;
    }

    /**
     * Tracks cellular call state. Android delivers the current state as soon as the listener
     * registers, which is why init calls registerPhoneListener last.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            Logger.info("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
            switch (state) {
                // Ringing only marks the phone busy, so an incoming P2P session is rejected as
                // busy in IP2PIncommingSession.
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneBusy = true;
                    break;
                // Off-hook means a cellular call is active, so any VoIP or P2P call is stopped.
                // Call-back calls are not touched here.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneBusy = true;
                    stopAnyCalls();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneBusy = false;
                    // Idle finishes at most one pending action. A local-access call end is
                    // reported first; otherwise a pending auto-verification completes under CLock
                    // with the stored number.
                    dataStore.resetCallLogState(true);
                    if (callConnectPending) {
                        dataStore.onLocalAccessCallEnded();
                        callConnectPending = false;
                    }
                    else if (autoVerifyPending) {
                        Logger.info("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
                        CLock.getInstance().myLock();
                        try {
                            dialogHelper.completeAutoVerification(autoVerifyNumber);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                        autoVerifyPending = false;
                    }
                    break;
            }
            // Broadcasts the busy flag after each state, including the first delivery on
            // registration.
            setPhoneBusy(phoneBusy);
            DebugLog.trace(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));

        }
    };

    /**
     * Writes the pending outgoing call as type 2 without charge and then clears it and
     * connectedAt. The identity check and callLogBusy ensure a given entry is written once. When
     * TotalCharge has already consumed it, only a trace is left.
     */
    private void processCallLog(CallLogEntry callLog) {
        Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] processCallLog");

        if (pendingCallLog == callLog && !callLogBusy) {
            callLogBusy = true;
            callLogWriter.insertCallLog(pendingCallLog.date, 2, appIdentifier, pendingCallLog.number, pendingCallLog.name, null, null);
            pendingCallLog = null;
            connectedAt = null;
            callLogBusy = false;
        }
        else {
            DebugLog.trace(this, "processCallLog - No Call log to insert");
        }
    }

    /**
     * Writes the pending entry with the total charge and duration from TotalCharge. Whichever of
     * this method and processCallLog runs first after savePendingCallLog wins, and the other finds
     * nothing. Unlike processCallLog, this leaves connectedAt in place.
     */
    private void processPostponedCallLog(long totalCharge, long duration) {

        if (pendingCallLog != null && !callLogBusy) {
            callLogBusy = true;
            callLogWriter.insertCallLog(pendingCallLog.date, 2, appIdentifier, pendingCallLog.number, pendingCallLog.name, totalCharge, duration);
            pendingCallLog = null;
            callLogBusy = false;
        }
        else {
            DebugLog.trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", totalCharge, duration);
        }
    }


    /**
     * Silent push with ViewType 50 hands any non-empty proxy, DNS and settings lists to
     * VtpProxies. Any other number is ignored.
     */
    public void handleSilentPush(Intent intent){
        String viewTypeText = intent.getStringExtra("ViewType");
        try {
            int viewType = Integer.parseInt(viewTypeText);
            if (viewType == 50) {
                ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
                ArrayList<Dns> dns = intent.getParcelableArrayListExtra("dns");
                ArrayList<Setting> settingsPush = intent.getParcelableArrayListExtra("settings");

                if (proxies != null && proxies.size() > 0)
                    VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));

                if (dns != null && dns.size() > 0)
                    VtpProxies.getInstance().AddWellKnownHosts(dns.toArray(new Dns[dns.size()]));

                if (settingsPush != null && settingsPush.size() > 0)
                    VtpProxies.getInstance().SetClientSettings(settingsPush.toArray(new Setting[settingsPush.size()]));
            }

        } catch(Exception e){
            Logger.warn("SILENT_PUSH",  "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + viewTypeText);
            ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");

            if (proxies != null) {
                for (Proxy p : proxies) {
                    Logger.warn("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + p.getIPAddress() +
                            ", name: " + p.getServiceName() + ", port: " + p.getPort());
                }
            }
        }
    }

    /**
     * Subscribes one listener per action string. Several of these actions are sent by this same
     * class: the notification end buttons, the push dialog button and stopCall.
     */
    public void registerBroadcasts(BroadcastSubscription broadcastSubscription) {

        // Sent by the Later button in checkCallerIdBeforeCall. It places the call through the
        // session manager with the call type, number and name carried in the extras.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                String srcUri = intent.getStringExtra("CallType");
                String contactNumber = intent.getStringExtra("PhoneNumber");
                String contactName = intent.getStringExtra("ContactName");
                CallSessionManager.getInstance().placeCall("Dialer", srcUri, contactNumber, contactName, BaseActivity.currentActivity);
            }
        });

        // Sent by the end button on the VoIP-call notification.
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");

                stopCall();
            }
        });

        // Sent by the end button on the call-back notification.
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                onCallBackEnded();
            }
        });

        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
                showPushNotificationDialog(intent);
            }
        });

        // Analytics are sent only when the application singleton exists. The push is then applied
        // as in handleSilentPush.
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
                MobileApplication application = MobileApplication.instance;
                if (application != null)
                    application.getVoipService().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_PushRequest), context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                            context.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 1L);

                handleSilentPush(intent);
            }
        });

        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
                MobileApplication application = MobileApplication.instance;
                if (application != null)
                    application.getVoipService().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_PushRequest), context.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest),
                            context.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 1L);
                MobileApplication.instance.startDynamicTestRun("Push Request", null, true);
            }
        });


        // Sent when the user taps the push dialog's button, carrying the push's extras. A missing
        // ViewType falls through to the default case and opens the notification box. Each case
        // returns once it has navigated.
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {

                String url = intent.getStringExtra("Url");
                String s = intent.getStringExtra("ViewType");
                PushNotificationViewType viewType = PushNotificationViewType.Unknown;

                if (s != null)
                    viewType = PushNotificationViewType.fromInt(Integer.parseInt(s));

                switch (viewType) {

                    case Login:
                        BaseActivity.currentActivity.showFragment(LoginDetailsFragment.class, null, null, "Log In");
                        return;

                    case Register:
                        BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register");
                        return;

                    // Top-up and buy-credit require a logged-on user; otherwise the login screen
                    // is shown instead.
                    case TopUp:

                        if (dialogHelper.getCurrentUserState() != IUserAccount.UserState.LoggedOn) {
                            BaseActivity.currentActivity.showFragment(LoginDetailsFragment.class, null, null, "Log In");
                            return;
                        }
                        BaseActivity.currentActivity.goToTab2(TabFragmentType.MobileTopUp);
                        return;

                    case Feedback:
                        BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Feedback");
                        return;

                    case Diagnose:
                        BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose");
                        return;

                    case CallerId:
                        BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "CallerID");
                        return;

                    case Notibox:
                        BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications");
                        return;

                    case Contacts:
                        BaseActivity.currentActivity.goToSubTab(TabFragmentType.Call, BodyFragmentType.Contacts, null);
                        return;

                    case Dialpad:
                        BaseActivity.currentActivity.goToSubTab(TabFragmentType.Call, BodyFragmentType.Dialer, null);
                        return;

                    case History:
                        BaseActivity.currentActivity.goToSubTab(TabFragmentType.Call, BodyFragmentType.History, null);
                        return;

                    case BuyCredit:

                        if (dialogHelper.getCurrentUserState() != IUserAccount.UserState.LoggedOn) {
                            BaseActivity.currentActivity.showFragment(LoginDetailsFragment.class, null, null, "Log In");
                            return;
                        }

                        // In-app billing starts only when the buy_credit feature is enabled. It
                        // runs under CLock inside a DebugLog scope, and the finally block closes
                        // both even if billing throws.
                        boolean isBuyCreditAllowed = MobileApplication.instance.notificationHelper.isEnabled(FeatureGate.Feature.buy_credit);
                        if (isBuyCreditAllowed) {
                            CLock.getInstance().myLock();
                            DebugLog.enterScope();
                            try {
                                dialogHelper.startInAppBilling();
                            } finally {
                                DebugLog.exitScope();
                                CLock.getInstance().myUnlock();
                            }
                        }
                        return;

                    // Opens the pushed URL in a viewer. When no activity can handle it, or
                    // starting it fails, a toast is shown instead.
                    case Url:
                        Uri uri = Uri.parse(url);
                        if (uri == null)
                            return;
                        Intent open = new Intent("android.intent.action.VIEW", uri);
                        if (BaseActivity.canHandleIntent(BaseActivity.currentActivity, open)) {
                            try {
                                BaseActivity.currentActivity.startActivity(open);
                            } catch (ActivityNotFoundException e) {
                                dialogHelper.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
                            }
                        } else {
                            dialogHelper.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
                        }
                        return;

                    default:
                        Logger.info("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + viewType + ")");
                        BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications");
                        return;
                }
            }
        });

        // Sent by stopCall, so the waiting call-log entry is written after the stop, through the
        // subscription.
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                processWaitingCallLog();
            }
        });
    }

    /**
     * Returns true when a dialog was shown and the caller should not dial now, false to go ahead.
     * Callmi apps skip every check and just mark the warning as shown. With a caller id set, the
     * result is false.
     */
    public boolean checkCallerIdBeforeCall(String callType, String contactNumber, String contactName) {

        CLock.getInstance().myLock();
        String callerId = dialogHelper.getCallerId();
        CLock.getInstance().myUnlock();

        if (dialogHelper.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            setCallerIdWarned(true);
            return false;
        }
        else if (callerId == null || callerId.equals("")) {

            // Missing preferences count as not blocked. With the file present but "Allowed" unset,
            // anonymous calls are blocked, and this dialog returns true on every attempt, unlike
            // the once-only prompt below.
            boolean anonymousCallerIdBlocked = anonymousCallerIdPrefs != null ? !anonymousCallerIdPrefs.getBoolean("Allowed", false) : false;

            if (anonymousCallerIdBlocked) {
                dialogHelper.showDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
                        new DialogConfig.DialogButton(
                                context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Intent goToCallerId = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(goToCallerId);
                                    }
                                }
                        ),
                        new DialogConfig.DialogButton(
                                context.getResources().getString(R.string.Global_ButtonTextCancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                }
                        ));
                return true;
            }
            else if (MobileApplication.instance.notificationHelper.isEnabled(FeatureGate.Feature.caller_id) &&
                    (callerId == null || callerId.contentEquals("")) && !callerIdWarned) {

                setCallerIdWarned(true);

                CLock.getInstance().myLock();
                try {
                    dialogHelper.showDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                            context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                            new DialogConfig.DialogButton(
                                    context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Intent goToCallerId = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                            context.sendBroadcast(goToCallerId);
                                        }
                                    }
                            ),
                            new DialogConfig.DialogButton(
                                    context.getResources().getString(R.string.Global_ButtonTextLater),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Intent startCall = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                            startCall.putExtra("CallType", callType);
                                            startCall.putExtra("PhoneNumber", contactNumber);
                                            startCall.putExtra("ContactName", contactName);
                                            context.sendBroadcast(startCall);
                                        }
                                    }
                            ));
                } finally {
                    CLock.getInstance().myUnlock();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Persists under "calleridwarned", the key init reads back.
     */
    public void setCallerIdWarned(boolean callerIdWarned) {
        this.callerIdWarned = callerIdWarned;
        preferenceStore.setGeneralBool("calleridwarned", callerIdWarned);
    }

    /**
     * Asks for a caller id and then starts the call-back from the current activity with the chosen
     * id. The last string is passed as missingRequiredCallerIdText.
     */
    public void startCallBack(final Context context, final String contactNumber, final String contactName) {

        showCallerIdChoiceDialog(dialogHelper.getCallerIdList(),
                new NumberChoiceListener() {
                    @Override
                    public void onNumberChosen(String callerId, boolean temporary) {
                        final BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;
                        
                        if (act != null)
                            act.startCallWithCallBack("Call Back", contactNumber, contactName, callerId);
                    }
                },
                context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
                context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
                context,
                context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber)
        );
    }
    
    /**
     * Does nothing unless the LocalAccess feature is allowed.
     */
    public void startLocalAccess(Context context, String contactNumber, String contactName) {

        if (dialogHelper.isFeatureAllowed(FeatureType.LocalAccess)) {
            showLocalAccessFragment(context, contactNumber, contactName);
        }

    }
    
    @Override
    public void IChargeInfoFailed(int systemRefNo) {

    }

    @Override
    public void IChargeInfoSuccess(int systemRefNo, long setupCharge, long tariff, int tariffInterval) {

    }

    @Override
    public void Charge(int systemRefNo, final long lSetupCharge, final long lTariff, final int iTariffInterval) {
        DebugLog.trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d",
                        systemRefNo, lSetupCharge, lTariff, iTariffInterval);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d",
                                                                                   lSetupCharge, lTariff, iTariffInterval));
        chargeText = formatCharge(lTariff, iTariffInterval);
        setupCharge = formatSetupCharge(lSetupCharge);
        
        Intent i = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        i.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
        i.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupCharge);
        context.sendBroadcast(i);
    }

    public String formatSetupCharge(long lSetupCharge) {
        String currency = getCurrencySymbol();
        DecimalFormat df = new DecimalFormat("0.000####");
        double dcharge = (double)lSetupCharge/1000000;
        return currency + " " + df.format(dcharge);
    }

    @Override
    public void TotalCharge(int systemRefNo, boolean bValidTotalCharge,  final long lChargeMicroCents, final int iDurationMs) {
        DebugLog.trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d",
                        systemRefNo, bValidTotalCharge?"true":"false", lChargeMicroCents, iDurationMs);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

        if (bValidTotalCharge) {
            processPostponedCallLog(lChargeMicroCents, iDurationMs);
        }
    }

    @Override
    public void Ringing(int systemRefNo) {
        DebugLog.trace(this, "Ringing - iSystemReference=%d", systemRefNo);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"Call ringing");
        setCallState(CallModel.CallState.Ringing);
    }

    @Override
    public void Connected(int systemRefNo) {
        DebugLog.trace(this, "Connected - iSystemReference=%d", systemRefNo);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"Call connected");
        connectedAt = new Date();
        setCallState(CallModel.CallState.Connected);
        showActiveCallNotification(context, currentNumber, connectedAt);
    }

    @Override
    public void End(int systemRefNo, final int iEndCause) {
        DebugLog.trace(this, "End - iSystemReference=%d, iEndCause=%d", systemRefNo, iEndCause);

        savePendingCallLog();
        setCurrentCaller("", null);
        setStateCode(0);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"Call end, cause=" + iEndCause);

        chargeText = "";

        // Cause 2 gets the busy tone; every other cause gets the end tone.
        if (iEndCause == 2)
            audioController.playBusyTone();
        else
            audioController.playEndTone();

        String endCause = "Unknown (" + iEndCause + ")";
        String errorText = null;

        // Cause 1 and unlisted codes get a label but no dialog. For 7, a dialog appears only when
        // checkBallance returns false. Codes 8 and 9 share the invalid-number text.
        switch (iEndCause) {
            case 1:
                endCause = "Normal (" + iEndCause + ")";
                break;
            case 2:
                endCause = "Busy (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3:
                endCause = "NoAnswer (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 4:
                endCause = "SystemFailure (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 5:
                endCause = "ExternalProtocolCause (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 7:
                endCause = "BalanceTooLow (" + iEndCause + ")";

                boolean validBallance = dialogHelper.checkBallance();
                if (!validBallance) {
                    errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                }
                break;
            case 8:
            case 9:
                endCause = "InvalidNumber (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                endCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                endCause = "SIP_Unauthorized (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                endCause = "SIP_PaymentRequired (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                endCause = "SIP_Unspecified_Error (" + iEndCause + ")";
                errorText = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;
            default:
                break;
        }
        
        if (errorText != null) {
            final int errorIcon = 1;
            final int gravity = 17; // Gravity.CENTER
            
            dialogHelper.showErrorDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)),
                    errorText,
                    errorIcon, gravity);
        }

        if (MobileApplication.instance != null) {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String sEventLabel;

            // For cause 4 the analytics label names the device maker in upper case and the model,
            // for example "Device: MAKER Model"; other causes use the total-clicks label.
            if (iEndCause == 4) {
                sEventLabel = "Device: " + manufacturer.toUpperCase() + " " + model;
            }
            else
                sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);

            MobileApplication.instance.getVoipService().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall), context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCause,
                    sEventLabel, 1L);
            MobileApplication.instance.getVoipService().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCause);
            DebugLog.trace(this, "End -> sEndCause = %s, sEventLabel = %s", endCause, sEventLabel);
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", endCause.toString(), sEventLabel.toString()));
        }

        ServiceLog.log("CallEnded", "[End] Call ended -> sEndCause: " + endCause + ", Reason: " + errorText);
        // Passes the cause to updateCallState, which logs it, and, when the previous state was
        // active, closes the call screen and unblocks enrichment.
        updateCallState(CallModel.CallState.Ended, iEndCause);
        sessionMonitor.releaseWifiLock();
        processWaitingCallLog();
        // Causes 4 and 5 also start a dynamic test run, labelled with the cause.
        if (iEndCause == 4) {
            MobileApplication.instance.startDynamicTestRun("EndCause: SystemFailure (4)", null, false);
        }
        else if (iEndCause == 5) {
            MobileApplication.instance.startDynamicTestRun("EndCause: ExternalProtocolCause (5)", null, false);
        }
    }

    @Override
    public void IP2PSessionAlerting(int systemRefNo, IP2P.SessionType eSessionType, String sOtherParty, final String sInformation) {
        DebugLog.trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", systemRefNo, eSessionType.toString(), sOtherParty, sInformation);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PSessionAlerting");
        // Each P2P callback stores its reference first, so endP2PSession targets this session.
        p2pSessionReference = systemRefNo;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventKind.alterting));
    }

    @Override
    public void IP2PSessionAccepted(int systemRefNo, IP2P.SessionType eSessionType, final String sOtherParty, final String sInformation) {
        DebugLog.trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", systemRefNo, eSessionType.toString(), sOtherParty, sInformation);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PSessionAccepted");
        p2pSessionReference = systemRefNo;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventKind.accepted));
        // An accepted session is logged at once as an outgoing call (type 2) with no name.
        callLogWriter.insertCallLog(new Date(), 2, appIdentifier, sOtherParty, null, null, null);
    }

    @Override
    public void IP2PSessionError(int systemRefNo, IP2P.SessionType eSessionType, final String sOtherParty, final int iError, final String sErrorString) {
        DebugLog.trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", systemRefNo, eSessionType.toString(), sOtherParty, iError, sErrorString);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PSessionError");
        // The error tone plays before the event. Only sErrorString is forwarded as event info;
        // iError is only traced.
        audioController.playErrorTone();
        p2pSessionReference = systemRefNo;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventKind.error));
    }

    @Override
    public void IP2PSessionServerInformation(int systemRefNo, IP2P.SessionType eSessionType, final String sOtherParty, final String sInformation) {

        DebugLog.trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", systemRefNo, eSessionType.toString(), sOtherParty, sInformation);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PSessionServerInformation");
        p2pSessionReference = systemRefNo;

        // "wakingupdevices", in any case, moves a dialling session into wakingupdevice. Other
        // information becomes an info event, which no state reacts to but which is still
        // broadcast.
        if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
            onP2PEvent(new WakeupEvent(eSessionType, sOtherParty));
        else
            onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventKind.info));
    }

    @Override
    public void IP2PCallStatistics(IP2P.SessionType eSessionType_in, String sOtherParty_in, String sOtherPartyName_in, IP2P.SessionResult eSessionResult_in) {
        DebugLog.trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType_in.toString(), sOtherParty_in, sOtherPartyName_in, eSessionResult_in.toString());
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PCallStatistics");

        insertCallLog2(eSessionType_in, sOtherParty_in, sOtherPartyName_in, eSessionResult_in);
    }

    @Override
    public void IP2PEndSession(int systemRefNo, IP2P.SessionType eSessionType, final String sOtherParty, final IP2P.SessionResult eSessionResult, final String sInformation) {
        DebugLog.trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", systemRefNo, eSessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PEndSession");
        // Any non-empty end text is toasted centred (gravity 17). The text "busy", in any case,
        // selects the busy tone.
        if (sInformation.compareTo("") != 0) {
            dialogHelper.showToast(sInformation, 1, 17);
        }

        if (sInformation.equalsIgnoreCase("busy")) {
            audioController.playBusyTone();
        }
        else {
            audioController.playEndTone();
        }
        p2pSessionReference = systemRefNo;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventKind.ended));
    }

    @Override
    public void IP2PIncommingSession(final int systemRefNo, IP2P.SessionType eSessionType, final String sOtherParty, String sOtherPartyName, final String sInformation) {
        DebugLog.trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", systemRefNo, eSessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"IP2PIncommingSession");

        // While a cellular call rings or is active, the incoming session is refused as busy. No
        // event is raised and p2pState is unchanged.
        if (phoneBusy) {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"EndSession because Busy");
            DebugLog.trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            CLock.getInstance().myLock();
            P2P.getInstance().EndSession(systemRefNo, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
        }
        else {
            setCallType(CallModel.CallType.P2PIncoming);
            p2pSessionReference = systemRefNo;
            onP2PEvent(new IncomingSessionEvent(eSessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventKind.incomming));
        }
    }

    @Override
    public void ILocalAccessResultOk(int systemRefNo, String sLocalAccessNumberToUse) {
        // The engine returned the number to dial. The request reference is cleared and the number
        // is dialled with ACTION_CALL.
        DebugLog.trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", systemRefNo, sLocalAccessNumberToUse);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));
        localAccessReference = null;

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));

        if (BaseActivity.canHandleIntent(context, intent)) {
            try {
                // Without CALL_PHONE on Android M or later, the permission is requested with code
                // 7 and nothing is dialled. The cast assumes context is an Activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                    ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CALL_PHONE}, 7);
                    return;
                }

                // Set just before the dialler starts, so the next idle state reports the end of
                // this call to dataStore.
                callConnectPending = true;
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                dialogHelper.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), 1, 0);
            }
        } else {
            dialogHelper.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), 0, 0);
        }
    }

    @Override
    public void ILocalAccessResultError(int systemRefNo, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription) {
        DebugLog.trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", 
                systemRefNo, eLocalAccessResult.toString(), sLocalAccessResultDescription);
        // The request is finished either way. Each failure group maps to one message. LowBalance
        // opens the balance check instead of a toast, and unlisted results show nothing.
        localAccessReference = null;

        String message = null;
        switch (eLocalAccessResult) {
            case LowBalance:
                dialogHelper.checkBallance();
                break;
            case DestinationNotSupported:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;
            case GeoNumberNotRecognized:
            case InvalidNumber:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case ServiceNotAllowdForThisLabel:
                message = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;
            case AllGeoNumbersInUseForThisSource:
                message = context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;
            case MaxFreeCallsReached:
            case MaxTariffReached:
            case NotFree:
            case Blocked:
            case ConditionRed:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case Unknown:
            case GeoCallServerNotAvailable:
            case GeoCallServerRespTimeout:
            case DecodeError:
            case DecodeErrorFromQs:
            case EncodeErrorToQs:
            case MissingIE:
            case MissingMessageType:
            case NoQueryServerAvailable:
            case LoginFailed:
            case QueryServerTimeout:
            case Unspecified:
            case UnsupportedMessageType:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case NoGeoNumberForThisArea:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;
            default:
                break;
        }

        if (message != null) {
            dialogHelper.showToast(message, 1, 17);
        }
    }

    @Override
    public void ISmsResult(int systemRefNo, ISms.SmsResult eSmsResult, String sOptionsResultString) {
        DebugLog.trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", systemRefNo, eSmsResult.toString(), sOptionsResultString);
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, String.format(Locale.US, "Sms result: %s", eSmsResult.toString()));
        // Takes the SMS that sendSms2 queued under this reference, records success or failure in
        // dataStore, and on failure either opens the balance check or shows a generic error
        // dialog.
        SmsStorage.SmsMessage sms = pendingSms.remove(systemRefNo);

        if (eSmsResult == ISms.SmsResult.Success) {
            sms.status = SmsStorage.SmsMessage.SendStatus.sendResponseSuccess;
            dataStore.updateSms(sms);
        }
        else {
            sms.status = SmsStorage.SmsMessage.SendStatus.sendResponseFailed;
            dataStore.updateSms(sms);

            if (eSmsResult == ISms.SmsResult.BalanceTooLow)
                dialogHelper.checkBallance();
            else
                dialogHelper.showDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title)),
                        ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default)),
                        new DialogConfig.DialogButton(
                                context.getResources().getString(R.string.close), null),
                        null);
        }
    }

    public String getOwnNumber() {
        CLock.getInstance().myLock();
        String result = LocalAccess.getInstance().GetOwnNumber();
        CLock.getInstance().myUnlock();
        return result;
    }

    /**
     * Sends the digits on callReference, the last call started by startCall.
     */
    public void sendDtmf(String dtmf) {
        DebugLog.trace(this, "SendDTMF - sDtmf=%s", dtmf);
        CLock.getInstance().myLock();
        CallControl.getInstance().SendDtmf(callReference, dtmf);
        CLock.getInstance().myUnlock();
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    @Override
    public void abortAllCalls() {
        Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] AbortAllCalls() > state: " + callState);

        CLock.getInstance().myLock();

        try {
            if (p2pState != CallModel.P2PState.idle)
                endP2PSession("Exit");

            if (callState != CallModel.CallState.Idle && callState != CallModel.CallState.Ended)
                stopCall();

            if (phone2PhoneReference != null) {
                endPhone2PhoneCall();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Used when a cellular call goes off-hook. It stops the VoIP call for any state but Idle,
     * Ended included, and ends a P2P session with "Phone off hook". Call-back calls keep running.
     */
    protected void stopAnyCalls() {
        Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] stopAnyCalls() > state: " + getCallState());

        if (getCallState() != CallModel.CallState.Idle) {
            stopCall();
        }

        if (getP2PState() != CallModel.P2PState.idle) {
            endP2PSession("Phone off hook");
        }
    }

    public void setWizardCompleted() {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetWizardCompleted();
        CLock.getInstance().myUnlock();
    }

    /**
     * Returns eUnknownError without sending when SMS is not allowed, when the list is empty, or
     * when the first missing caller-id prompt is shown. Otherwise it returns the code of the last
     * recipient only. For example, with three recipients where the second fails and the third
     * succeeds, the result is eNoError.
     */
    public ErrorCode sendSms2(final ArrayList<CallModel.Recipient> contacts, String sms,final BaseActivity currentActivity) {
        DebugLog.trace(this, "SendSms - Number of recipients[%d] text[%s] ", contacts.size(), sms);
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > SendSms() ->  - Number of recipients: " + contacts.size() + " text: " + sms);

        if (!dialogHelper.isFeatureAllowed(FeatureType.SendMessage)) {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB,"Sms not permitted");
            return ErrorCode.eUnknownError;
        }
        ErrorCode error = ErrorCode.eUnknownError;

        CLock.getInstance().myLock();
        try {

            String callerIdNumber = dialogHelper.getCallerId();

            // The prompt appears once. Its Later button opens a second dialog naming the account's
            // user; that dialog's OK broadcasts SEND_SMS_NO_CALLERID so the send can be retried.
            if ((callerIdNumber == null || callerIdNumber.contentEquals("")) && !smsWarned) {

                markSmsWarned();

                dialogHelper.showDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                        new DialogConfig.DialogButton(
                                context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Intent goToCallerId = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(goToCallerId);
                                    }
                                }
                        ),
                        new DialogConfig.DialogButton(
                                context.getResources().getString(R.string.Global_ButtonTextLater),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        CLock.getInstance().myLock();

                                        try {
                                            dialogHelper.showDialog(context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                                                    String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), dialogHelper.getAccountInfo().sUserName),
                                                    new DialogConfig.DialogButton(
                                                            context.getResources().getString(R.string.Global_ButtonTextOk),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface arg0, int arg1) {
                                                                    Intent sendSmsNoCallerId = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                                                    context.sendBroadcast(sendSmsNoCallerId);
                                                                }
                                                            }
                                                    ),
                                                    null);
                                        } finally {
                                            CLock.getInstance().myUnlock();
                                        }
                                    }
                                }
                        ));
                return ErrorCode.eUnknownError;
            }
            for ( CallModel.Recipient recipient : contacts)
            {
                DebugLog.trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s",
                        recipient.number, recipient.name, sms);
                AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.User, String.format(Locale.US, "SendSms to %s (%s): %s",
                        recipient.number, recipient.name, sms));
                int[] systemRef = { 0 };
                Logger.debug("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + recipient.number  + " text: " + sms);
                int result = Sms.getInstance().SendSms(systemRef, recipient.number, sms);
                error =  ErrorCode.fromCode(result);
                // Each message is stored whatever the outcome, with request-success or
                // request-failed status. Only accepted ones wait in pendingSms for ISmsResult.
                SmsStorage.SmsMessage queuedSms = new SmsStorage.SmsMessage(new SmsRef(recipient.number), new Date(), sms, error == ErrorCode.eNoError ? SmsStorage.SmsMessage.SendStatus.sendRequestSuccess : SmsStorage.SmsMessage.SendStatus.sendRequestFailed, SmsStorage.SmsMessage.Direction.outgoing);
                dataStore.insertSms(queuedSms);
                if (error == ErrorCode.eNoError)
                    pendingSms.put(systemRef[0], queuedSms);
                else
                    AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VCCB, String.format(Locale.US,"Sms send error %s", error.toString()));
            }

        } finally {
            CLock.getInstance().myUnlock();
        }
        return error;
    }

    /**
     * Sms.SmsInfo returns its four counts through one-element arrays, which are copied into the
     * counter.
     */
    public void readSmsInfo(String text, int mms, CallModel.SmsCounter counter) {
        int[] segments = new int[1];
        int[] characters = new int[1];
        int[] charsperSegment = new int[1];
        int[] remaining = new int[1];

        Sms.getInstance().SmsInfo(text, segments, characters, charsperSegment, remaining);
        counter.segments = segments[0];
        counter.characters = characters[0];
        counter.charsPerSegment = charsperSegment[0];
        counter.remaining = remaining[0];
    }

    /**
     * Starts a call-back call after the feature, blocked-state and already-running checks. On
     * result 0 it keeps the reference, takes the Wi-Fi lock and shows notification 2; otherwise it
     * shows a toast with the result code. Early returns still unlock through finally.
     */
    public void startCallBackCall(final String sContactNumber, final String sContactName) {

        MobileApplication.instance.resetState();
        CLock.getInstance().myLock();
        try {

            if (!dialogHelper.isFeatureAllowed(FeatureType.CallBack))
                return;

            if (this.callBlocked) {
                dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
                return;
            }

            if (phone2PhoneReference != null) {
                dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
                return;
            }

            int[] systemRefNo = new int[1];

            int result = Phone2PhoneControl.getInstance().StartCall(systemRefNo, sContactNumber, sContactName);

            if (result == 0) {
                phone2PhoneReference = systemRefNo[0];
                sessionMonitor.enableWifiLock();
                showCallBackNotification(context , sContactNumber, sContactName, null);
            }
            else {
                dialogHelper.showToast(String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), result), 1, 17);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Sets the current caller, then starts a call-back only when both numbers are non-empty. The
     * return value reports the feature permission, not whether a call started.
     */
    public boolean tryCallBack(Context context, String sNumber, String sName, String sCallerNumber) {
        boolean isCallbackAllowed = dialogHelper.isFeatureAllowed(FeatureType.CallBack);

        if (isCallbackAllowed){
            setCurrentCaller(sNumber, sName);
            callBackIfNumberChanged(context, sNumber, sCallerNumber);
        }

        return isCallbackAllowed;
    }

    /**
     * Places a VoIP call. It returns false only for the three guard refusals. An engine error from
     * StartCall shows a toast and still returns true.
     */
    public boolean startCall(String number, String name, final BaseActivity activity) {
        MobileApplication.instance.resetState();
        CLock.getInstance().myLock();
        currentActivity = activity;
        try {
            if (!dialogHelper.isFeatureAllowed(FeatureType.CallVoip))
                return false;
            
            if (this.callBlocked) {
                dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
                return false;
            }

            if (isCallInProgress()) {
                dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), 1, 17);
                AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.P2P, "Call block - already calling");
                return false;
            }

            setCurrentCaller(number, name);
            int[] systemRefNo = new int[1];
            int result = CallControl.getInstance().StartCall(systemRefNo, number);

            // On success the reference is kept and the call type is set before the state, because
            // updateCallState broadcasts getCallType with the new state.
            if (result == 0) {
                this.callReference = systemRefNo[0];
                setCallType(CallModel.CallType.VoIPOut);
                setCallState(CallModel.CallState.Dialing);
                sessionMonitor.enableWifiLock();

                showActiveCallNotification(context, currentNumber, null);
                Logger.debug("MobileVOIP", "Notification sent!");
            }
            else {
                dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
                String text = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", result);
                DebugLog.trace(this, text);
                Logger.warn("VPO", text);
            }

        } finally {
            CLock.getInstance().myUnlock();
        }

        return true;
    }

    /**
     * Moves to Ended before asking the engine, so updateCallState sees the old active state and
     * runs its end-of-call cleanup. On success it then moves on to Idle. Wait_For_Charge is
     * broadcast whatever the result, so the log entry is written later through the subscription.
     */
    public void stopCall() {
        Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > StopCall()");
        CLock.getInstance().myLock();
        try {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VoipOut, "User ends call");
            setCallState(CallModel.CallState.Ended);
            int result = CallControl.getInstance().EndCall(callReference);
            chargeText = "";
            savePendingCallLog();

            if (result == 0) {
                setCurrentCaller("", null);
                setStateCode(0);
                setCallState(CallModel.CallState.Idle);
                sessionMonitor.releaseWifiLock();
                audioController.playEndTone();
                MobileApplication.instance.getVoipService().
                        sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                                context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
            }
            else {
                Logger.warn("VPO", "StopCall failed, result=" + result);
            }

            Intent waitForCharge = new Intent("MobibleVoipApplication_Broadcast_Wait_For_Charge");
            context.sendBroadcast(waitForCharge);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the call-back in the engine, then winds down its call screen.
     */
    public void onCallBackEnded() {
        endPhone2PhoneCall();
        stopActiveCall(Phone2PhoneCallFragment.class.getName());
    }

    /**
     * Reports the audio failure to the engine and clears the call locally without waiting for End.
     * The waiting log entry is written now, without charge.
     */
    public void onAudioDeviceStopped(String error) {
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > AudioDeviceStopped() -> error: " + error);
        CLock.getInstance().myLock();
        try {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VoipOut, "Audio Device stoppped, error: " + error);
            CallControl.getInstance().AudioDeviceStopped(callReference, error);
            chargeText = "";
            setCurrentCaller("", null);
            setStateCode(0);
            setCallState(CallModel.CallState.Idle);
            sessionMonitor.releaseWifiLock();
            audioController.playEndTone();
            processWaitingCallLog();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Does nothing when no call-back is running. The return inside try still releases CLock
     * through finally.
     */
    public void endPhone2PhoneCall() {
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneReference == null)
                return;

            setCurrentCaller("", null);
            setStateCode(0);
            Phone2PhoneControl.getInstance().EndCall(phone2PhoneReference);
            sessionMonitor.releaseWifiLock();
            phone2PhoneReference = null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the session named by p2pSessionReference. Only when the engine accepts does it play the
     * end tone and raise an end event. In the incomming state an end event has no transition, so
     * that state stays until an ended, reject, error or reset event.
     */
    public int endP2PSession(String sInformation) {
        AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.P2P, "EndSession");
        CLock.getInstance().myLock();
        int result = P2P.getInstance().EndSession(p2pSessionReference, sInformation);
        CLock.getInstance().myUnlock();
        DebugLog.trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionReference, sInformation, result);

        if (result == 0) {
            audioController.playEndTone();
            onP2PEvent(new EndEvent(sInformation));
        }
        else {
            Logger.warn("P2P", "EndSession failed, result=" + result);
        }
        return result;
    }

    public CallModel.P2PState getP2PState() {

        CallModel.P2PState result;
        synchronized(stateLock) {
            result = p2pState;
        }
        return result;
    }

     /**
      * Returns null when no call-back call is running.
      */
     public IPhone2PhoneControl.CallInformation getPhone2PhoneInfo() {
        CLock.getInstance().myLock();

        try {

            return phone2PhoneReference == null ? null: Phone2PhoneControl.getInstance().GetInformation(phone2PhoneReference);

        } finally {

            CLock.getInstance().myUnlock();
        }
    }

    public int getStateCode() {
        return stateCode;
    }

    /**
     * Same lookup as getCallCountryName, but for the SIM country code.
     */
    public String getSimCountryName() {
        CLock.getInstance().myLock();
        int countryIsoCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();
        ConfigStorage.CountryInfo countryInfo = preferenceStore.getCountryByCode(countryIsoCode);
        return countryInfo == null ? "Unknown" : countryInfo.name;
    }

    /**
     * State machine for P2P sessions. Incoming: idle -incomming-> incomming (Wi-Fi lock, ringtone)
     * -accept-> connected. Outgoing: idle -start-> dialing -wakeup-> wakingupdevice -alterting->
     * ringing (ringback) -accepted-> connected. End, ended, error or reset return to idle; for
     * incomming, reject replaces end. Other kinds leave the state unchanged.
     */
    public synchronized void onP2PEvent(P2PEvent event) {

        // synchronize fetching and updating state
        synchronized(stateLock) {

            DebugLog.trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", event, p2pState);

            CallModel.P2PState oldState = p2pState;

            switch (p2pState) {

                case idle:
                    switch (event.getEventKind()) {
                        case incomming:
                            sessionMonitor.enableWifiLock();
                            audioController.startRingtone();
                            p2pState = CallModel.P2PState.incomming;
                            break;

                        case start:
                            sessionMonitor.enableWifiLock();
                            p2pState = CallModel.P2PState.dialing;
                            break;

                        default:
                            break;
                    }
                    break;

                case incomming:
                    switch (event.getEventKind()) {
                        case accept:
                            audioController.stopRingtone();
                            p2pState = CallModel.P2PState.connected;
                            break;

                        case reject:
                        case ended:
                        case error:
                        case reset:
                            // Leaving for idle always releases the Wi-Fi lock and the foreground
                            // notification, and stops whichever tone the previous state started.
                            sessionMonitor.releaseWifiLock();
                            stopForegroundNotification();
                            audioController.stopRingtone();
                            p2pState = CallModel.P2PState.idle;
                            break;

                        default:
                            break;
                    }
                    break;

                case dialing:
                case wakingupdevice:
                    switch (event.getEventKind()) {
                        case alterting:
                            audioController.startRingback();
                            p2pState = CallModel.P2PState.ringing;
                            break;

                        case end:
                        case ended:
                        case error:
                        case reset:
                            sessionMonitor.releaseWifiLock();
                            stopForegroundNotification();
                            p2pState = CallModel.P2PState.idle;
                            break;

                        case wakeup:
                            p2pState = CallModel.P2PState.wakingupdevice;
                            break;

                        default:
                            break;
                    }
                    break;

                case ringing:
                    switch (event.getEventKind()) {
                        case accepted:
                            audioController.stopRingback();
                            p2pState = CallModel.P2PState.connected;
                            break;

                        case end:
                        case ended:
                        case error:
                        case reset:
                            sessionMonitor.releaseWifiLock();
                            audioController.stopRingback();
                            stopForegroundNotification();
                            p2pState = CallModel.P2PState.idle;
                            break;

                        default:
                            break;
                    }
                    break;

                case connected:
                    switch (event.getEventKind()) {
                        case end:
                        case error:
                        case ended:
                        case reset:
                            sessionMonitor.releaseWifiLock();
                            stopForegroundNotification();
                            p2pState = CallModel.P2PState.idle;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            DebugLog.trace(this, "onP2PEvent - transition from %s to %s", oldState, p2pState);
            {

                AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.P2P, "P2P is " + p2pState.toString());
                Logger.debug("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));
            }

            // Broadcast for every event, including ignored ones, with both states and the current
            // call type, so receivers can tell a transition from a repeat.
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());

            // Adds the event kind plus the fields of each subclass level.
            event.putEventExtras(intent);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Each handler returns the next state. Calls that make no sense in a state throw
     * IllegalStateException, so events must arrive in the order the states expect.
     */
    private interface DisruptionState {
        DisruptionState onReset();
        DisruptionState onCallEnd();
        DisruptionState onCallStart();
        DisruptionState onUdpDisrupted();
    }

    /**
     * Tracks UDP disruption after a call through a small state machine with two timeouts.
     */
    private class UdpDisruptionMonitor implements UdpDisruptionSettings {

        /**
         * Idle baseline. Only endCall is accepted, and it arms the first timeout.
         */
        private class StableState implements DisruptionState {
            @Override
            public DisruptionState onReset() {
                return this;
            }

            @Override
            public DisruptionState onCallEnd() {
                UdpDisruptionMonitor.this.scheduleStateTimeout(UdpDisruptionMonitor.this.firstTimeout);
                return new UdpDisruptionMonitor.RecoveringState();
            }

            @Override
            public DisruptionState onCallStart() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onUdpDisrupted() {
                throw new IllegalStateException();
            }
        }

        /**
         * Waiting for the first timeout. A reset or startCall cancels the timer and returns to
         * Stable without touching suppression.
         */
        private class RecoveringState implements DisruptionState {
            @Override
            public DisruptionState onReset() {
                UdpDisruptionMonitor.this.cancelStateTimer();
                return new UdpDisruptionMonitor.StableState();
            }

            @Override
            public DisruptionState onCallEnd() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onCallStart() {
                UdpDisruptionMonitor.this.cancelStateTimer();
                return new UdpDisruptionMonitor.StableState();
            }

            @Override
            public DisruptionState onUdpDisrupted() {
                // First timeout elapsed: suppress UDP data and arm the second timeout.
                UdpDisruptionMonitor.this.onDisruptionStarted();
                UdpDisruptionMonitor.this.scheduleStateTimeout(UdpDisruptionMonitor.this.secondTimeout);
                return new UdpDisruptionMonitor.DisruptedState();
            }
        }

        /**
         * UDP data is suppressed here, so every way out lifts the suppression.
         */
        private class DisruptedState implements DisruptionState {
            @Override
            public DisruptionState onReset() {
                UdpDisruptionMonitor.this.onDisruptionStopped();
                UdpDisruptionMonitor.this.cancelStateTimer();
                return new UdpDisruptionMonitor.StableState();
            }

            @Override
            public DisruptionState onCallEnd() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onCallStart() {
                UdpDisruptionMonitor.this.onDisruptionStopped();
                UdpDisruptionMonitor.this.cancelStateTimer();
                return new UdpDisruptionMonitor.StableState();
            }

            @Override
            public DisruptionState onUdpDisrupted() {
                // Second timeout elapsed: suppression is lifted and no timer stays armed.
                UdpDisruptionMonitor.this.onDisruptionStopped();
                return new UdpDisruptionMonitor.ReadyState();
            }
        }

        /**
         * Both timeouts have passed. The next startCall returns to Stable; a reset leaves it here.
         */
        private class ReadyState implements DisruptionState {
            @Override
            public DisruptionState onReset() {
                return this;
            }

            @Override
            public DisruptionState onCallEnd() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onCallStart() {
                return new UdpDisruptionMonitor.StableState();
            }

            @Override
            public DisruptionState onUdpDisrupted() {
                throw new IllegalStateException();
            }
        }

        /**
         * Read and replaced only while holding the timer's monitor, which is the one lock for
         * state and timeoutTask.
         */
        DisruptionState state = new UdpDisruptionMonitor.StableState();

        /**
         * One Timer, and so one timer thread, per monitor instance.
         */
        private final Timer timer = new Timer();
        /**
         * The only task allowed to advance the state. Tasks that are cancelled or replaced see a
         * different value and do nothing.
         */
        private TimerTask timeoutTask = null;

        private int firstTimeout;
        private int secondTimeout;

        /**
         * Used when the monitor is replaced. From Disrupted it lifts suppression and cancels the
         * timer; from Recovering it cancels the timer.
         */
        public void reset2() {
            synchronized(timer) {
                state = state.onReset();
            }
        }

        UdpDisruptionMonitor(int firstTimeout, int secondTimeout) {
            this.firstTimeout = firstTimeout;
            this.secondTimeout = secondTimeout;
        }

        @Override
        public int getFirstTimeout() {
            return firstTimeout;
        }

        @Override
        public int getSecondTimeout() {
            return secondTimeout;
        }

        /**
         * Called only from a timer task that already holds the timer's monitor.
         */
        private void advanceStateOnTimeout() {
            state = state.onUdpDisrupted();
        }

        /**
         * Records the new task as current before scheduling it, so the check inside run accepts
         * only this task.
         */
        private void scheduleStateTimeout(int timeoutMsecs) {
            synchronized(timer) {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized(timer) {
                            if (timeoutTask == this) {
                                advanceStateOnTimeout();
                            }
                        }
                    }
                };

                timeoutTask = timerTask;
                timer.schedule(timerTask, timeoutMsecs);
            }
        }

        /**
         * Suppression is applied through sessionMonitor. onDisruptionStopped undoes it.
         */
        private void onDisruptionStarted() {
            Logger.debug("MV", "** UDP DISRUPTION STARTED **");
            AppCommunicationControl.this.sessionMonitor.setUdpDataSuppressed(true);
        }

        private void onDisruptionStopped() {
            Logger.debug("MV", "## UDP DISRUPTION STOPPED ##");
            AppCommunicationControl.this.sessionMonitor.setUdpDataSuppressed(false);
        }

        private void cancelStateTimer() {
            synchronized(timer) {
                // TimerTask.cancel discards the scheduled task, and clearing timeoutTask also turns
                // any task already running into a no-op.
                if (timeoutTask != null)
                    timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        /**
         * Releases audio focus first, then applies the transition. updateCallState calls this when
         * an active call reaches Ended or Idle.
         */
        public void startCall() {
            AudioController.getInstance().releaseAudioFocus();

            synchronized (timer) {
                state = state.onCallStart();
            }
        }

        /**
         * updateCallState calls this when a call enters Dialing.
         */
        public void endCall() {
            synchronized (timer) {
                state = state.onCallEnd();
            }
        }
    }

    /**
     * Starts a call-back only when both strings are non-null and non-empty, passing callerNumber
     * first and number second to startCallBackCall.
     */
    private void callBackIfNumberChanged(Context context, String number, String callerNumber) {
    	
    	if (callerNumber != null && number != null && callerNumber.length() != 0 && number.length() != 0 &&
    			callerNumber != number)
    	{
            startCallBackCall(callerNumber, number);
    	}
    }

    /**
     * Requests a local-access number. Any outstanding request is cancelled first. The answer
     * arrives later through ILocalAccessResultOk or ILocalAccessResultError, which clear the
     * reference.
     */
    public void startLocalAccessCall(final String contactNumber)
    {
    	MobileApplication.instance.resetState();
        CLock.getInstance().myLock();
        try {

            if (localAccessReference != null) {
                LocalAccess.getInstance().CancelRequest(localAccessReference);
                localAccessReference = null;
            }

            if (!dialogHelper.isFeatureAllowed(FeatureType.LocalAccess))
                return;

            int simOperatorCode = dataStore.getSimMobileNetworkCodeValue();
            // -1 means dataStore has no SIM network code yet, so LocalAccess is updated and the
            // value read again.
            if (simOperatorCode == -1) {
                updateSimOperatorCode();
                simOperatorCode = dataStore.getSimMobileNetworkCodeValue();
            }
            int lastCountryIsoCode = dataStore.getSimMobileCountryCodeValue();
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.User, String.format(Locale.US,"LocalAccess to %s (%d)", contactNumber, lastCountryIsoCode));

            int[] systemRef = new int[1];
            int result = LocalAccess.getInstance().RequestLocalAccessNumber(systemRef, contactNumber, lastCountryIsoCode, simOperatorCode);

            // Result 0 stores the reference. 9001 shows a dialog naming the number, while 9000 and
            // any other code show the same failure toast.
            switch (result) {
                case 0:
                    localAccessReference = systemRef[0];
                    break;
                case 9000:
                    dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 1, 17);
                    break;
                case 9001:
                    dialogHelper.showDialog(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
                            String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), contactNumber),
                            new DialogConfig.DialogButton(
                                    context.getResources().getString(R.string.Global_ButtonTextOk), null),
                            null
                    );
                    break;
                default:
                    dialogHelper.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 1, 17);
                    break;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Read without locking. getCallStateCopy returns the same enum constant.
     */
    public CallModel.CallState getCallState() {
        return callState;
    }

    public CallModel.CallState getCallStateCopy() {
        return getCallState();
    }

    public String getCurrentNumber() {
        return currentNumber;
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getChargeText() {
        return chargeText;
    }

    /**
     * Reads the monitor reference under CLock, the same lock setUdpDisruptionTimers uses when
     * replacing it.
     */
    public CallModel.UdpDisruptionSettings getUdpDisruption() {
        CallModel.UdpDisruptionSettings result;

        CLock.getInstance().myLock();

        try {
            result = udpDisruption;

        } finally {
            CLock.getInstance().myUnlock();
        }

        return result;
    }

    public CallModel.CallType getCallType() { return  this.callType; }

    public Date getConnectTime() { return connectedAt; }

    public String getSetupCharge() { return setupCharge; }

    /**
     * No call is in progress only when P2P is idle, the VoIP state is Idle or Ended, and no
     * call-back is running. For example, a Ringing VoIP call or a set phone2PhoneReference alone
     * makes this true.
     */
    public boolean isCallInProgress() {
        boolean inProgress = true;

        if (p2pState == CallModel.P2PState.idle
                && (callState == CallModel.CallState.Idle || callState == CallModel.CallState.Ended) && phone2PhoneReference == null) {
            inProgress = false;
        }

        return inProgress;
    }

    /** Setup an <code>UdpDisruptionMonitor</code> for this control.
     *
     * @param firstTimeout  timeout #1 in milliseconds
     * @param secondTimeout timeout #2 in milliseconds
     */
    public void setUdpDisruptionTimers(int firstTimeout, int secondTimeout) {
        // Any old monitor is reset, which cancels its timer and lifts suppression if it was
        // Disrupted, before it is dropped. A zero for either timeout leaves no monitor.
        CLock.getInstance().myLock();

        try {
            if (this.udpDisruption != null) {
                this.udpDisruption.reset2();
                this.udpDisruption = null;
            }

            if ((firstTimeout != 0) && (secondTimeout != 0)) {
                this.udpDisruption = new UdpDisruptionMonitor(firstTimeout, secondTimeout);
            }

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * -1 marks that no end cause applies.
     */
    public void setCallState(CallModel.CallState eCurrentCallState) {
        updateCallState(eCurrentCallState, -1);
    }
    
    /**
     * Every comparison here uses the previous callState, so the assignment must stay after them.
     * Dialing, Ringing and Connected mark the app as started; any other state clears that mark.
     */
    public void updateCallState(CallModel.CallState eCurrentCallState, int iEndCause)
    {
        DebugLog.trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, " +
                "endCause=%d *********", callState, eCurrentCallState, iEndCause);
        Logger.debug("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, iEndCause));
        {
            AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.VoipOut,"Call is "+eCurrentCallState.toString());
        }

        if (eCurrentCallState == CallModel.CallState.Dialing || eCurrentCallState == CallModel.CallState.Ringing || eCurrentCallState == CallModel.CallState.Connected)
            BaseActivity.setAppStarted(true);
        else
            BaseActivity.setAppStarted(false);

        if ((eCurrentCallState == CallModel.CallState.Ended) || (eCurrentCallState == CallModel.CallState.Idle)) {

            // Cleanup runs only on the step from an active state to a terminal one. stopCall's
            // Connected -> Ended triggers it, and its following Ended -> Idle does not repeat it.
            if ((this.callState != CallModel.CallState.Ended) && (this.callState != CallModel.CallState.Idle)) {
                EnrichmentLimiter.getInstance().unblock();
                {
                    AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "Unblock Contact Enrichment ");
                }
                appSettings.unblock();

                if (this.udpDisruption != null)
                    this.udpDisruption.startCall();

                Logger.debug("CONTROLER", "[" + AppCommunicationControl.class.getName() + "] > setCurrentCallState() > state: " + eCurrentCallState + " -> Stop active call");

                stopActiveCall(ActiveCallFragment.class.getName());
            }
        }

        // Entering Dialing from any other state blocks contact enrichment and starts
        // UDP-disruption tracking.
        if ((this.callState != CallModel.CallState.Dialing) && (eCurrentCallState == CallModel.CallState.Dialing)) {
            EnrichmentLimiter.getInstance().block(5);
            {
                AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Connectivity, "Block Contact Enrichment ");
            }
            appSettings.block();

            if (this.udpDisruption != null)
                this.udpDisruption.endCall();
        }
        
        this.callState = eCurrentCallState;

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getValue());
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", this.currentNumber);
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
        DebugLog.trace(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Places the verification call to the engine's number from this phone, as ILocalAccessResultOk
     * dials. Once the dialler is started, the phone's next return to idle ends the call and the
     * account handler completes the verification.
     */
    public void startAutoVerify(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike ILocalAccessResultOk, a missing CALL_PHONE permission is not requested here; it
        // just shows a failure toast.
        if (!BaseActivity.canHandleIntent(context, intent) || ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            dialogHelper.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), 1, 0);
            return;
        }
        // Number and flag are set before the dialler starts, so the idle state that follows finds
        // them.
        autoVerifyNumber = number;
        autoVerifyPending = true;
        context.startActivity(intent);
    }

    public void setCallType(CallModel.CallType value) {
        this.callType = value;
    }

    /**
     * Stores the collaborators, loads both warned flags, then generates the verification id, which
     * writes through preferenceStore, so that must already be set.
     */
    public void init(   final CallAudioPlayer audioController,
                        final DialogFactory dialogHelper,
                        final ConnectionsCallback sessionMonitor,
                        final CallLogWriter callLogWriter,
                        final ConfigStorage preferenceStore,
                        final CallHistoryData dataStore,
                        final CallHistoryData callHistory,
                        final CallHistoryData sms,
                        final EnrichmentController limiter,
                        final FeatureGate notificationHelper)
    {
        this.audioController = audioController;
        this.dialogHelper = dialogHelper;
        this.sessionMonitor = sessionMonitor;
        this.callLogWriter = callLogWriter;
        this.preferenceStore = preferenceStore;
        this.dataStore = dataStore;
        this.appSettings = limiter;
        smsWarned = preferenceStore.getConfigBool("smswarned", false);
        callerIdWarned = this.preferenceStore.getConfigBool("calleridwarned", false);
        generateVerificationAppId();
        // The phone listener is told the call state as soon as it registers, which reads dataStore.
        registerPhoneListener();
    }

    /**
     * Shows a push message as a dialog. It falls back to "Subject" for the title and "OK" for the
     * button, and parses ViewType, which throws when it is present but not numeric.
     */
    public void showPushNotificationDialog(final Intent intent) {
        String title = intent.getStringExtra("Title");
        String content = intent.getStringExtra("Content");
        String buttonText = intent.getStringExtra("Button");
        String viewTypeText = intent.getStringExtra("ViewType");
        PushNotificationViewType viewType = PushNotificationViewType.Unknown;
        String messageStatusIdText = intent.getStringExtra("MessageStatusId");
        String messageStatusCreatedText = intent.getStringExtra("MessageStatusCreated");

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(112);

        if (title == null || title.isEmpty())
            title = intent.getStringExtra("Subject");

        if (buttonText == null || buttonText.isEmpty())
            buttonText = "OK";

        if (viewTypeText != null)
            viewType = PushNotificationViewType.fromInt(Integer.parseInt(viewTypeText));

        int statusId = 0;
        long statusCreated;
        // When the id fails to parse, statusId stays 0 and the tap marks nothing. For example, id
        // "42" with no created value keeps 42 and uses 0 for created.
        try {
            statusId = Integer.parseInt(messageStatusIdText);
            statusCreated = Long.parseLong(messageStatusCreatedText);
        } catch (Throwable t) {
            Logger.error("APPCOM", "Failed to convert message status info, error: ", t);
            statusCreated = 0L;
        }
        final int messageStatusId = statusId;
        final long messageStatusCreated = statusCreated;

        switch (viewType) {
            // Login and register pushes are dropped for a logged-on user; top-up pushes are
            // dropped when top-up is disabled.
            case Login:
            case Register:
                if (dialogHelper.getCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                    Logger.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;

            case TopUp:
                boolean isTopUpAllowed = MobileApplication.instance.notificationHelper.isEnabled(FeatureGate.Feature.show_mobile_top_up);
                if (!isTopUpAllowed) {
                    Logger.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
                    return;
                }
                break;

            default:
                break;
        }

        BaseActivity act = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.instance;

        Logger.info("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + title + ", sButtonText: " + buttonText + ", sContent: "
                + content + ", eViewType: " + viewType + " <<<");

        if (act != null && MobileApplication.instance != null) {
            try {
                String currentFragmentName = act.getCurrentFragmentTag();
                Logger.info("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + currentFragmentName);

                // When the notification box is already showing, the message is not shown as a
                // dialog. A hide-empty-list broadcast is sent instead.
                if (currentFragmentName.contentEquals(NotiboxFragment.class.getName())) {
                    Intent hideEmptyList = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
                    // "Hide" is set on the push intent itself, and then all its extras are copied
                    // into the broadcast.
                    intent.putExtra("Hide", true);
                    hideEmptyList.putExtras(intent);
                    context.sendBroadcast(hideEmptyList);
                    return;
                }
            } catch (Exception e) {
                Logger.warn("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
            }
        }

        // The button marks the message Opened when it has an id, sends analytics, then broadcasts
        // Switch_to_View with every push extra so the matching screen opens. Cancel only records
        // analytics.
        dialogHelper.showDialog(title, content,
                new DialogConfig.DialogButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (MobileApplication.instance != null) {
                            if (messageStatusId > 0) {
                                NotiboxMessage message = new NotiboxMessage(messageStatusCreated, messageStatusId, "", System.currentTimeMillis(),
                                        IUserAccount.OutboxStatus.New.getId(), "");
                                MobileApplication.instance.userAccountHandler.setNotiboxMessageStatus(message, IUserAccount.OutboxStatus.Opened);
                            }
                            MobileApplication.instance.getVoipService().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            MobileApplication.instance.getVoipService().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
                        }
                        Intent goToView = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                        goToView.putExtras(intent);
                        context.sendBroadcast(goToView);
                    }
                }),
                new DialogConfig.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        MobileApplication application = MobileApplication.instance;
                        if (application != null) {
                            application.getVoipService().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            MobileApplication.instance.getVoipService().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
                        }
                    }
                }));
    }

    @Override
    public void setCallBlocked(boolean blocked) {
        this.callBlocked = blocked;
    }

    /**
     * Hierarchy of P2P events: P2PEvent carries the kind, InfoEvent adds text, SessionEvent adds
     * party and session type, IncomingSessionEvent adds the name. Each addExtras calls super
     * first, so every level's extras land in the broadcast.
     */
    private class ResetEvent extends InfoEvent {
        public ResetEvent(String info) {
            super(info, P2PEventKind.reset);
        }
    }

    private class EndEvent extends InfoEvent {
        public EndEvent(String info) {
            super(info, P2PEventKind.end);
        }
    }

    private class IncomingSessionEvent extends SessionEvent {
        public String otherPartyName;

        public IncomingSessionEvent(IP2P.SessionType sessionType, String otherParty, String otherPartyName, String info, P2PEventKind kind) {
            super(sessionType, otherParty, info, kind);
            this.otherPartyName = otherPartyName;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }

    private class SessionEvent extends InfoEvent {
        public String otherParty;
        public IP2P.SessionType sessionType;

        public SessionEvent(IP2P.SessionType sessionType, String otherParty, String info, P2PEventKind kind) {
            super(info, kind);
            this.otherParty = otherParty;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherParty);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    private class InfoEvent extends P2PEvent {
        public String info;

        public InfoEvent(String info, P2PEventKind kind) {
            super(kind);
            this.info = info;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", info);
        }
    }

    /**
     * Carries party and session type without info text, matching what IP2PSessionServerInformation
     * has for a wake-up.
     */
    private class WakeupEvent extends P2PEvent {
        public String otherParty;
        public IP2P.SessionType sessionType;

        public WakeupEvent(IP2P.SessionType sessionType, String otherParty) {
            super(P2PEventKind.wakeup);
            this.otherParty = otherParty;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherParty);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * putEventExtras writes the kind and then calls the subclass hook, so subclasses override
     * addExtras, not putEventExtras.
     */
    private class P2PEvent {
        private P2PEventKind kind;

        public P2PEvent(P2PEventKind kind) {
            this.kind = kind;
        }

        public P2PEventKind getEventKind() {
            return kind;
        }

        public void putEventExtras(Intent intent) {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", kind.getValue());
            addExtras(intent);
        }

        protected void addExtras(Intent intent) {}
    }

    /**
     * The numbers are what broadcasts carry as P2P_EVENT_TYPE, so receivers decode these values;
     * changing one changes what they read.
     */
    enum P2PEventKind {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        private final int value;

        P2PEventKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
