/*
 * Coordinates a call's lifecycle from the app's screens: starting calls through the application's
 * call events handler, tearing them down, and keeping a count of active calls that is broadcast
 * after each change. All state lives in static fields, so every caller shares one activity
 * reference, one wake lock and one counter. The start methods record the calling activity in
 * currentActivity, and endCall and onCallEnded later use it for cleanup and for the count
 * broadcast. placeCall picks the system dialer, a VoIP call, a callback, local access, the message
 * tab or the top-up tab from the message string.
 */
package app.comm.control;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.AudioSession;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipGain.R;

import shared.MobileVoip.MobileApplication;

public class CallSessionManager {
    /**
     * Created lazily on the first getInstance call; the constructor is protected, so other
     * instances can exist too, and they share the same static state.
     */
    private static CallSessionManager instance;
    private static PowerManager powerManager;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Raised by onCallStarted and lowered by onCallEnded, never below zero.
     */
    private static int activeCallCount;
    /**
     * Set by startCall, startCallByType and placeCall. endCall cleans it up and onCallEnded
     * broadcasts through it.
     */
    private static BaseActivity currentActivity;

    protected CallSessionManager() {
        // nothing to do
    }

    public static CallSessionManager getInstance() {
        if (instance == null) {
            instance = new CallSessionManager();
        }
        return instance;
    }

    /**
     * Tears down one call in a fixed order under the shared CLock. It stops the call service's
     * foreground state while the service is still bound, then unbinds, then closes the screen if
     * it is a CallActivity, and last lowers the count. The finally block releases the lock even if
     * a step throws. With a null activity every step except onCallEnded is skipped.
     */
    private void cleanupCall(BaseActivity activity) {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            if (activity != null && activity.getMobileVoipApplication().isServiceBound()) {
                activity.getMobileVoipApplication().getCallService().stopForeground(true);
            }

            if (activity != null) {
                activity.getMobileVoipApplication().unbindCallService();
            }

            if (activity != null && activity instanceof CallActivity) {
                ((CallActivity) activity).stopCallActivity();
            }

            onCallEnded(activity);
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Holds a proximity screen-off wake lock while isForeground is true and releases it otherwise.
     * Each step is skipped when the lock is already in the wanted state, so repeated calls do not
     * stack. The PowerManager and the lock are made once and reused. Any failure is caught and
     * logged and leaves the lock unchanged, for example a failing level lookup or a null
     * isForeground throwing on unboxing.
     */
    public void acquireProximityLock(BaseActivity activity, Boolean isForeground) {
        try {
            // The wake lock level is looked up by reflection
            int field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);

            if (powerManager == null) {
                powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            }

            if (wakeLock == null && powerManager != null) {
                String tag = activity.getResources().getString(R.string.hello);
                // When the string resource is empty, the class name becomes the wake lock tag.
                if (tag == null || tag.isEmpty()) {
                    tag = getClass().getName();
                }
                wakeLock = powerManager.newWakeLock(field, tag);
            }

            //This function can lock / unlock the screen
            if (wakeLock != null && powerManager != null) {
                if (isForeground) {
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        } catch (Throwable ex) {
            Logger.error("MobileVoip", "", ex);
        }
    }

    public boolean startCall(String sip, String name, String phone, BaseActivity activity) {
        MobileApplication app = ((MobileVoipApplication) activity.getApplication());
        currentActivity = activity;
        return app.callEventsHandler.tryCallBack(activity, sip, name, phone);
    }

    public boolean startCallByType(String callType, String phoneNumber, BaseActivity activity) {
        MobileApplication app = ((MobileVoipApplication) activity.getApplication());
        currentActivity = activity;
        return app.callEventsHandler.startCall(callType, phoneNumber, activity);
    }

    /**
     * Cleans up the passed activity, if there is one, and then the activity recorded by the last
     * start, if there is one. Each cleanup runs onCallEnded once, so each lowers the count by one.
     */
    public void endCall(BaseActivity activity) {
        if (activity != null) {
            cleanupCall(activity);
        }

        if (currentActivity != null) {
            cleanupCall(currentActivity);
        }
    }

    public void onCallEnded(BaseActivity activity) {
        // Clamped at zero: with a count of 0, another end still broadcasts 0 rather than -1.
        if (activeCallCount > 0) {
            activeCallCount--;
        }

        Intent i = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        i.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);


        Logger.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");

        // The broadcast goes through the recorded activity, not the argument. It is skipped until
        // a start method has recorded one.
        if (currentActivity != null) {
            currentActivity.sendBroadcast(i);
        }
    }

    public int getActiveCallCount() {
        return activeCallCount;
    }

    public void onCallStarted(BaseActivity activity) {
        activeCallCount++;

        Intent i = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        i.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);

        Logger.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");

        activity.sendBroadcast(i);
    }

    /**
     * For a non-emergency empty number this does nothing. For an unrecognised message it only
     * applies the trace buffer size. Messages are compared ignoring case, so "voip call" picks the
     * VoIP branch, and each handled branch sends one analytics event with value 1 under sipId.
     */
    public void placeCall(String sipId, String message, String phone, String name, BaseActivity activity) {
        MobileApplication app = ((MobileVoipApplication) activity.getApplication());
        currentActivity = activity;
        // Emergency numbers are never routed over VoIP; the branch below opens the phone's dialer
        // with the number instead, as only the dialer may call them.
        boolean emergencyNumber = PhoneNumberUtils.isEmergencyNumber(phone);

        // Phone call
        if (emergencyNumber) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phone)));
        } else if (phone.length() > 0) {
            AudioSession.getInstance().applyTraceBufferSize();
            // VoIP call
            if (message.equalsIgnoreCase("VOIP Call")) {
                // The call starts here only when checkCallerIdBeforeCall returns false; the
                // analytics event below is sent either way.
                if (!app.callEventsHandler.checkCallerIdBeforeCall(message, phone, name)) {
                    activity.startCall(message, phone, name);
                }
                app.getVoipService().sendEventWithValue(sipId,
                        activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
            // Call Back
            else if (message.equalsIgnoreCase("Call Back")) {
                app.callEventsHandler.startCallBack(activity, phone, name);
                app.getVoipService().sendEventWithValue(sipId,
                        activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
            // Local Access
            else if (message.equalsIgnoreCase("Local Access")) {
                app.callEventsHandler.startLocalAccess(activity, phone, name);
                app.getVoipService().sendEventWithValue(sipId,
                        activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            } else if (message.equalsIgnoreCase("Message")) {
                Bundle data = new Bundle();
                data.putBoolean("new", true);
                data.putString("number", phone);
                // A null name is stored as an empty string, so the message tab always receives a
                // name entry.
                if (name == null) {
                    name = "";
                }
                data.putString("name", name);
                activity.goToTabWithArgs(TabFragmentType.Message, data);
                //SMS
                app.getVoipService().sendEventWithValue(sipId,
                        activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
            // Top-up
            else if (message.equalsIgnoreCase("Top Up")) {
                Bundle data = new Bundle();
                data.putString("phonenumber", phone);
                activity.goToTabWithArgs(TabFragmentType.MobileTopUp, data);
                app.getVoipService().sendEventWithValue(sipId,
                        activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        }
    }
}
