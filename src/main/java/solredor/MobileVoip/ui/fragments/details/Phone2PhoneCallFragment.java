/*
 * Shows the two legs of a phone-to-phone call, the A side and the B side, each with number, state,
 * connected time and charges, and lets the user hang up. updateCallInfo reads the current call
 * info from the application's callEventsHandler under the shared CLock and fills the views. It
 * runs on resume and on the UPDATE and END broadcasts. When no call info is left, or after the
 * disconnect button, scheduleNotificationCancel removes notification 2 and, 1.5 s later, resetTask
 * ends the call session and clears the flags.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.comm.control.CallSessionManager;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastEvents.BroadcastListener;

/**
 * This fragment is displayed when a phone to phone call is started.
 *
 */
public class Phone2PhoneCallFragment extends BaseFragment {

    private Button disconnectButton;
    private TextView aSideNumberText;
    private TextView aSideStateText;
    private TextView aSideDurationText;
    private TextView aSideChargeText;
    private TextView aSideSetupChargeText;
    private TextView bSideNumberText;
    private TextView bSideStateText;
    private TextView bSideDurationText;
    private TextView bSideChargeText;
    private TextView bSideSetupChargeText;
    private TextView callNumberText;
    /**
     * Set by the disconnect button and cleared by resetTask, so repeated taps before the reset end
     * the call only once.
     */
    private boolean disconnecting = false;
    /**
     * Keeps resetTask from being posted more than once while a reset is pending.
     */
    private boolean cancelScheduled = false;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructed
     * the fragment.
     */
    private Handler handler = new Handler();
    private Runnable resetTask = new Runnable() {
        public void run() {

            // Runs after the 1500 ms delay; casts the host activity to BaseActivity, so the
            // fragment must be hosted by one.
            CallSessionManager.getInstance().endCall((BaseActivity) getActivity());

            disconnecting = false;
            cancelScheduled = false;
        }
    };

    /**
     * Format a call duration in seconds to a string.
     *
     * @param durationSeconds
     * @return
     */
    private String formatDuration(int durationSeconds) {
        // Zero seconds gives an empty string, so a leg that has not connected shows no duration.
        if (durationSeconds == 0) {
            return "";
        }

        // Int arithmetic, so inputs above 2,147,483 seconds wrap when multiplied by 1000. Example
        // 3725 s: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3600 - 120 = 5, giving 1:02:05;
        // hours are not padded, while minutes and seconds get a leading zero below 10, so 59 s
        // gives 0:00:59.
        int totalMillis = (int) (durationSeconds * 1000);
        int hours = totalMillis / (1000 * 60 * 60);
        int minutes = totalMillis / (1000 * 60) - hours * 60;
        int seconds = totalMillis / 1000 - hours * 60 * 60 - minutes * 60;
        StringBuilder durationBuilder = new StringBuilder(10);

        durationBuilder.append(hours);
        durationBuilder.append(':');

        if (minutes < 10) {
            durationBuilder.append('0');
        }
        durationBuilder.append(minutes);
        durationBuilder.append(':');

        if (seconds < 10) {
            durationBuilder.append('0');
        }
        durationBuilder.append(seconds);

        return durationBuilder.toString();
    }

    /**
     * Describes a call state.
     *
     * @param state
     * @return description
     */
    private String describePhoneState(IPhone2PhoneControl.CallInformation.PhoneState state) {
        // States other than connected, dialing and ringing fall through to an empty description.
        switch (state) {
            case psConnected:
                return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
            case psDialing:
                return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
            case psRinging:
                return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);

        }

        return "";
    }

    /**
     * Update the call UI elements.
     */
    private void updateCallInfo() {
        // Takes the global CLock, then marks the debug log; the finally block undoes both in
        // reverse order even if a view update throws.
        CLock.getInstance().myLock();
        DebugLog.onLock();
        try {
            IPhone2PhoneControl.CallInformation callInformation = getApp().callEventsHandler.getPhone2PhoneInfo();
            if (callInformation != null) {
                aSideNumberText.setText(callInformation.ASideInfo.Nr);
                aSideStateText.setText(describePhoneState(callInformation.ASideInfo.State));
                aSideDurationText.setText(formatDuration(callInformation.ASideInfo.ConnectedSecs));
                // A null Charge hides both charge views for that side; otherwise both are shown
                // with the tariff/interval text and setup charge formatted by callEventsHandler.
                if (callInformation.ASideInfo.Charge == null) {
                    aSideChargeText.setVisibility(View.GONE);
                    aSideSetupChargeText.setVisibility(View.GONE);
                } else {
                    aSideChargeText.setVisibility(View.VISIBLE);
                    aSideSetupChargeText.setVisibility(View.VISIBLE);
                    aSideChargeText.setText(getApp().callEventsHandler.formatCharge(callInformation.ASideInfo.Charge.Tariff,
                            callInformation.ASideInfo.Charge.Interval));
                    aSideSetupChargeText.setText(getApp().callEventsHandler.formatSetupCharge(callInformation.ASideInfo.Charge.SetupCharge));
                }

                // callNumberText is optional in the layout, hence the null check; the other views
                // are used directly and must exist.
                if (callNumberText != null) {
                    callNumberText.setText(callInformation.BSideInfo.Nr);
                }

                bSideNumberText.setText(callInformation.BSideInfo.Nr);
                bSideStateText.setText(describePhoneState(callInformation.BSideInfo.State));
                bSideDurationText.setText(formatDuration(callInformation.BSideInfo.ConnectedSecs));
                if (callInformation.BSideInfo.Charge == null) {
                    bSideChargeText.setVisibility(View.GONE);
                    bSideSetupChargeText.setVisibility(View.GONE);
                } else {
                    bSideChargeText.setVisibility(View.VISIBLE);
                    bSideSetupChargeText.setVisibility(View.VISIBLE);
                    bSideChargeText.setText(getApp().callEventsHandler.formatCharge(callInformation.BSideInfo.Charge.Tariff,
                            callInformation.BSideInfo.Charge.Interval));
                    bSideSetupChargeText.setText(getApp().callEventsHandler.formatSetupCharge(callInformation.BSideInfo.Charge.SetupCharge));
                }
            } else {
                // No call info means the call is gone, so the notification removal and session
                // reset are scheduled; cancelScheduled keeps repeated refreshes from posting
                // again.
                scheduleNotificationCancel();
            }
        } finally {
            DebugLog.onUnlock();
            CLock.getInstance().myUnlock();
        }
    }

    public void scheduleNotificationCancel() {
        NotificationManager mNotificationManager = (NotificationManager) getBaseActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 is cancelled on every call; only the delayed reset is guarded.
        mNotificationManager.cancel(2);
        if (!cancelScheduled) {
            handler.postDelayed(resetTask, 1500);
            cancelScheduled = true;
        }
    }

    /** Called when the fragment view is created. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.verbose("FRAGMENT", "onCreateView ActiveCallBack");
        final LayoutInflater layoutInflater = inflater;
        // Inflates without attaching; the container only supplies layout parameters.
        View phoneCallLayout = layoutInflater.inflate(getLayoutIds(), container, false);

        disconnectButton = (Button) phoneCallLayout.findViewById(R.id.imagebuttondisconnect);
        callNumberText = (TextView) phoneCallLayout.findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
        if (callNumberText != null ) {
            callNumberText.setText("");
        }
        aSideNumberText = (TextView) phoneCallLayout.findViewById(R.id.textviewtelephonenumberPh2PhA);
        aSideStateText = (TextView) phoneCallLayout.findViewById(R.id.textviewcallstatePh2PhA);
        aSideDurationText = (TextView) phoneCallLayout.findViewById(R.id.textviewdurationPh2PhA);
        aSideChargeText = (TextView) phoneCallLayout.findViewById(R.id.textviewCallingChargePh2PhA);
        aSideSetupChargeText = (TextView) phoneCallLayout.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
        // Charge views start hidden and every text empty until updateCallInfo fills them from live
        // call info.
        aSideChargeText.setVisibility(View.GONE);
        aSideSetupChargeText.setVisibility(View.GONE);
        aSideNumberText.setText("");
        aSideStateText.setText("");
        aSideDurationText.setText("");
        aSideChargeText.setText("");
        aSideSetupChargeText.setText("");

        bSideNumberText = (TextView) phoneCallLayout.findViewById(R.id.textviewtelephonenumberPh2PhB);
        bSideStateText = (TextView) phoneCallLayout.findViewById(R.id.textviewcallstatePh2PhB);
        bSideDurationText = (TextView) phoneCallLayout.findViewById(R.id.textviewdurationPh2PhB);
        bSideChargeText = (TextView) phoneCallLayout.findViewById(R.id.textviewCallingChargePh2PhB);
        bSideSetupChargeText = (TextView) phoneCallLayout.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        bSideChargeText.setVisibility(View.GONE);
        bSideSetupChargeText.setVisibility(View.GONE);
        bSideNumberText.setText("");
        bSideStateText.setText("");
        bSideDurationText.setText("");
        bSideChargeText.setText("");
        bSideSetupChargeText.setText("");
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Taps are ignored while a disconnect is in progress.
                if (!disconnecting) {
                    disconnecting = true;
                    CLock.getInstance().myLock();
                    DebugLog.onLock();
                    try {
                        // Ends the call, refreshes the views and asks the activity to remove the
                        // active-call view, all under CLock; updateCallInfo takes the same lock
                        // again inside this block. The notification cancel is scheduled after the
                        // lock is released.
                        getApp().callEventsHandler.endPhone2PhoneCall();
                        updateCallInfo();

                        getBaseActivity().sendRemoveActiveCallView();

                    } finally {
                        DebugLog.onUnlock();
                        CLock.getInstance().myUnlock();
                    }
                    scheduleNotificationCancel();
                }
            }
        });
        return phoneCallLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so the views catch up on changes made while the fragment was
        // not showing.
        updateCallInfo();
    }

    // region Broadcast Events

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        super.registerBroadcastReceivers(subscription);

        // UPDATE and END are handled the same way; if the call info is gone by then,
        // updateCallInfo schedules the reset.
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", new BroadcastListener() {

            @Override
            public void receive(Intent intent) {
                updateCallInfo();
            }
        });

        subscription.subscribe("solredor.MobileVoip.Phone2Phone.END", new BroadcastListener() {

            @Override
            public void receive(Intent intent) {
                updateCallInfo();
            }
        });
    }

    // endregion

    /**
     * Layout resource of this fragment.
     */
    public static int getLayoutIds() {
        // Static so onCreateView can inflate it; this layout must contain the views looked up
        // there, except the optional call-number text.
        return R.layout.detail_fragment_callback;
    }
}
