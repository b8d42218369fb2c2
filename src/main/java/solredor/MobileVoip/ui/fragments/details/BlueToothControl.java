/*
 * Abstract fragment base that tracks whether a Bluetooth audio device is connected over A2DP and
 * moves call audio between that device and the phone. onCreate gets the AudioManager and default
 * adapter, sets the initial route and toggle state, and registers a receiver for A2DP connection
 * changes that onDestroy unregisters. The user toggle (toggleBluetooth2) and the receiver both go
 * through routeAudioToBluetooth and routeAudioToPhone, which update audioRouteState and send a
 * broadcast so UI listeners can read the getters. onResume resends that broadcast.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

/**
 * Class used by other activities that play with Bluetooth connections
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class BlueToothControl extends BaseFragment {

    /**
     * Set in onCreate; the routing methods use it without a null check, so they must not run
     * before onCreate.
     */
    private AudioManager audioManager;
    /**
     * Null when the device has no adapter or getDefaultAdapter threw; isBluetoothConnected then
     * reports false.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The user's on/off choice; the receiver only reroutes audio while it is BluetoothOn.
     */
    BluetoothState bluetoothState = BluetoothState.BluetoothOff;
    BluetoothConnectActivityReceiver bluetoothReceiver = null;
    /**
     * Hide until onCreate decides; stays Hide when there is no adapter or the platform is older
     * than API 14.
     */
    private AudioRouteState audioRouteState = AudioRouteState.Hide;

    /**
     * Enable audio route over bluetooth
     */
    private void routeAudioToBluetooth()
    {
        Logger.debug("AUDIO_CTRL_BT" ,"BluetoothControl::routeAudioBlueTooth()");
        // Only logs unless an A2DP device is connected, so state and broadcast stay unchanged in
        // that case.
        if(isBluetoothConnected() == true)
        {
            Logger.debug("AUDIO_CTRL_BT" ,"BluetoothControl::routeAudioBlueTooth() => ENABLE");
            // Mode is set to normal before SCO is turned on and started, then to in-call
            // afterwards; audioRouteState becomes Active before the broadcast so listeners read
            // the new value.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioRouteState = AudioRouteState.Active;
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            Logger.debug("AUDIO_CTRL_BT" ,"BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
            // Send an update
            sendBluetoothStateBroadcast();
        }
        else {
            Logger.warn("AUDIO_CTRL_BT", "Bluetooth NOT CONNECTED!!");
        }

    }

    public BluetoothState getBluetoothState()
    {
        return bluetoothState;
    }

    void sendBluetoothStateBroadcast()
    {
        // Notify about a change of the bluetooth button state.
        Intent sendIntent = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
        getActivity().sendBroadcast(sendIntent);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // GUI Updaters
    public AudioRouteState getAudioRouteState()
    {
        return audioRouteState;
    }

    public boolean isBluetoothConnected() {
        // Check if we have a bluetooth adapter
        if (this.bluetoothAdapter == null) {
            return false;
        }

        // Check bluetooth profile when the adapter is enabled
        boolean isConnected = false;
        // Only the A2DP profile is checked, so a device connected by the headset profile alone
        // counts as not connected. Any exception from the query is swallowed and reported as not
        // connected.
        if(this.bluetoothAdapter.isEnabled() == true)
        {
            try
            {
                if(this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
                    isConnected = true;
            }
            catch (Exception ex)
            {
            }
        }
        return isConnected;
    }

    /**
     * When bluetooth is connected, activate audio to bluetooth headset.
     * Otherwise open the bluetooth settings so a device can be connected.
     */

    public void requestBluetoothAudioRoute()
    {
        // A connected device gets audio routed at once; otherwise the system Bluetooth settings
        // are opened so the user can connect one, and a toast is shown if no activity handles that
        // intent or launching it throws.
        if (isBluetoothConnected() == true) {
            Logger.debug("AUDIO_CTRL_BT" ,"BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
            routeAudioToBluetooth();
        }
        // It is not connected: open up the settings to allow the user to connect bluetooth device
        else {
            Logger.debug("AUDIO_CTRL_BT" ,"BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");

            try {
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                // Check if intent exists
                if(BaseActivity.canHandleIntent(getBaseActivity(), intentBluetooth)) {
                    startActivity(intentBluetooth);
                }
                else {
                    getApp().userAccountHandler.showToast(
                            getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed),
                            1, 0);

                }
            } catch (Throwable e) {
                Logger.error("AUDIO_CTRL_BT", "", e);
                getApp().userAccountHandler.showToast(
                        getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed),
                        1, 0);
            }
        }
    }


    /**
     * Switch audio from bluetooth back to the phone.
     */
    public void routeAudioToPhone() {
            // Runs whether or not SCO was active: stops SCO, turns off the speakerphone, ends in
            // communication mode, marks the route Inactive and broadcasts.
            Logger.debug("AUDIO_CTRL_BT" ,"BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
            // Set mode
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Stop bluetooth
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            // speakerphone off
            audioManager.setSpeakerphoneOn(false);
            // communication mode again
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            audioRouteState = AudioRouteState.Inactive;
            // Send an update
            sendBluetoothStateBroadcast();
    }

    /**
     * Records the user's choice before routing so the receiver follows it; turning on with no
     * connected device leaves the route as is and opens the settings instead.
     */
    public void toggleBluetooth2(boolean isChecked)
    {
        if (isChecked) {
            Logger.warn("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => ON");
            bluetoothState = BluetoothState.BluetoothOn;
            requestBluetoothAudioRoute();
        } else {
            Logger.warn("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => OFF");
            bluetoothState = BluetoothState.BluetoothOff;
            routeAudioToPhone();
        }
    }

    public enum BluetoothState {
        BluetoothOn(0),
        BluetoothOff(1);

        BluetoothState(int value) {}
    }

    public enum AudioRouteState {
        Inactive(0),
        Active(1),
        NotClickable(2),
        Hide(3);

        AudioRouteState(int value) {}
    }

    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("AUDIO_CTRL_BT" ,"BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());

            // Only A2DP connection changes are acted on; any other action is logged and ignored.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {

                // A missing state extra reads as 0, which is BluetoothProfile.STATE_DISCONNECTED,
                // so with the toggle on it routes audio back to the phone; STATE_CONNECTING
                // changes nothing.
                int status = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);

                Logger.debug("AUDIO_CTRL_BT" ,"BluetoothConnectActivityReceiver::onReceive() -> status: " + status);

                if (bluetoothState == BluetoothState.BluetoothOn) {
                    if (status == BluetoothProfile.STATE_CONNECTED)
                        routeAudioToBluetooth();
                    if (status == BluetoothProfile.STATE_DISCONNECTED
                            || status == BluetoothProfile.STATE_DISCONNECTING )
                        routeAudioToPhone();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // OVERRIDES
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup audio manager
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Check if we have Bluetooth manager
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            Logger.error("AUDIO_CTRL_BT", "", e);
            bluetoothAdapter = null;
        }
        // Register broadcast only if smartphone has bluetooth & support it (Android 4.0 plus)
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Put some initial state
            if (isBluetoothConnected()) {
                audioRouteState = AudioRouteState.Active;
                bluetoothState = BluetoothState.BluetoothOn;
            } else {
                audioRouteState = AudioRouteState.Inactive;
                bluetoothState = BluetoothState.BluetoothOff;
            }

            bluetoothReceiver = new BluetoothConnectActivityReceiver();
            // Registered on the hosting activity, so it is unregistered from that activity in
            // onDestroy.
            getActivity().registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        }
        // Old android verson or no bluetooth
        else {
            // No receiver is registered on this path, so later connection changes are not tracked
            // and the state changes only through the toggle.
            audioRouteState = AudioRouteState.Hide;
            bluetoothState = BluetoothState.BluetoothOff;
            bluetoothReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release Bluetooth manager
        if (bluetoothReceiver != null) {
            // Only unregisters when onCreate registered a receiver; nulling the field keeps a
            // later call from unregistering twice.
            getActivity().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebroadcasts the current state on each resume so listeners that missed earlier
        // broadcasts pick it up.
        sendBluetoothStateBroadcast();
    }

}
