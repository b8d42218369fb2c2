/*
 * Runs the screen for one outgoing call. It reads the call type, number, call-back number and name
 * from the launching Intent, or from the application's call events handler when a pending call is
 * adopted. It then shows the matching call fragment and asks CallSessionManager to start the call
 * no more than once per callStarted flag. A2DP connection broadcasts and the A2DP profile proxy
 * both feed updateBluetoothSco, which routes audio over Bluetooth SCO while a headset is
 * connected. stopCallActivity turns SCO off and finishes the screen, waiting for a showing alert
 * dialog to be dismissed first.
 */
package solredor.MobileVoip.ui.activities;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.control.CallModel;
import app.comm.control.CallSessionManager;
import app.log.Logger;

import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import shared.MobileVoip.MobileApplication;

public class CallActivity extends BaseActivity {
    // <editor-fold defaultstate="collapsed" desc="Members">

    public static CallActivity instance2 = null;
    
    /**
     * Call parameters come from the Intent extras in onCreate, or from the call events handler for
     * a pending call. startCall ends the session when the type or number is null or empty.
     */
    private String callType = null;
    private String phoneNumber = null;
    private String callBackNumber = null;
    private String callerName = null;
    /**
     * Becomes true once a call was handed to CallSessionManager or a pending call was adopted. It
     * is saved under "CallStarted" so that a recreated screen shows the fragment again without
     * starting a second call.
     */
    private boolean callStarted = false;
    public BaseFragment callFragment = null;
    
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothA2dp a2dpProxy = null;
    private AudioManager audioManager = null;
    /**
     * Only records the last requested state; SCO itself is queried from audioManager each time.
     */
    private boolean scoOn = false;
    private BluetoothStateReceiver bluetoothStateReceiver = null;
    
    // </editor-fold >

    public CallActivity() {
        // Created in the constructor so the same receiver object is registered in onCreate and
        // unregistered in onDestroy.
        bluetoothStateReceiver = new BluetoothStateReceiver();
    }
    
    /**
     * With true, SCO is restarted: if it is already on it is switched off and stopped, then
     * switched on and started, so a newly connected headset gets a fresh link. With false, only
     * scoOn changes; SCO stays as it is until stopCallActivity turns it off.
     */
    private void updateBluetoothSco(boolean connected) {
        scoOn = connected;

        boolean sco = audioManager.isBluetoothScoOn();
        if (scoOn) {
            if (sco) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
    }
    
    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            Logger.debug("CALL_ACTIVITY", "[" + BluetoothStateReceiver.class.getName() + ".onReceive] receive intent for action : " + action);

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra reads as 0. Intermediate states such as connecting or
                // disconnecting fall through both branches and are ignored.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                    updateBluetoothSco(true);
                }
                else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    updateBluetoothSco(false);
                }
            }
            else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // SCO audio updates are only logged. A missing extra reads as -1, which
                // scoStateName turns into an empty name.
                int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Logger.debug("CALL_ACTIVITY", "[" + BluetoothStateReceiver.class.getName() + ".onReceive] ACTION_SCO_AUDIO_STATE_UPDATED -> previous state: " + scoStateName(prevState) + ", current state: " + scoStateName(state));
            }
        }
    }

    /**
     * Receives the A2DP proxy requested in onCreate and keeps it for closeProfileProxy in
     * onDestroy. If A2DP audio is already on when the proxy arrives, SCO is started at once, which
     * covers a headset connected before this screen opened.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] a2dp service connected. profile = " + profile);

            if (profile == BluetoothProfile.A2DP) {
                a2dpProxy = (BluetoothA2dp) proxy;
                if (audioManager.isBluetoothA2dpOn()) {
                    updateBluetoothSco(true);
                }
                else {
                    Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] bluetooth a2dp is not on while service connected");
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Passing false only clears scoOn; it does not stop SCO.
            updateBluetoothSco(false);
        }
    };

    /**
     * Maps the four known SCO audio states to their constant names and returns an empty string for
     * any other value, such as the -1 default.
     */
    private static String scoStateName(int state) {
        String stateStr = "";
        
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                stateStr = "SCO_AUDIO_STATE_CONNECTED";
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                stateStr = "SCO_AUDIO_STATE_CONNECTING";
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                stateStr = "SCO_AUDIO_STATE_DISCONNECTED";
                break;
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                stateStr = "SCO_AUDIO_STATE_ERROR";
                break;
        }
        
        return stateStr;
    }    

    // <editor-fold defaultstate="collapsed" desc="Methods">

    public void startCall() {
        // Sets the call layout, shows the fragment chosen by callType, and starts the call only
        // while callStarted is false. On every failure path it calls endCall on the session
        // manager instead of finishing directly.
        Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] >>> StartCall() <<< -> number: " + phoneNumber);
        
        // Without a type and a number there is nothing to dial, so the session is ended before any
        // layout is set.
        if ((callType == null) || (callType.isEmpty()) || 
                (phoneNumber == null) || (phoneNumber.isEmpty()) ) {
            Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StartCall() > Invalid calltype: " + callType + ", or invalid number: " + phoneNumber + " -> StopCallActivity");
            CallSessionManager.getInstance().endCall(this);
            return;
        }

        setContentView(R.layout.activity_call);
        
        FragmentManager fm = getSupportFragmentManager();

        // The type is matched case-insensitively against the two literal strings that onCreate
        // also produces for pending calls. A fragment already registered under its class-name tag
        // is reused, for example after recreation. For any other type no fragment is picked here.
        if(callType.equalsIgnoreCase("VOIP Call")) {
            callFragment = (BaseFragment)fm.findFragmentByTag(ActiveCallFragment.class.getName());        
            if(callFragment == null) callFragment = new ActiveCallFragment();
        }
        else if (callType.equalsIgnoreCase("Call Back")) {
            callFragment = (BaseFragment)fm.findFragmentByTag(Phone2PhoneCallFragment.class.getName());        
            if(callFragment == null) callFragment = new Phone2PhoneCallFragment();
        }

        FragmentTransaction t = fm.beginTransaction();
        if (callFragment != null) {
            try{
                // A new fragment is added and an attached one is replaced, both under their
                // class-name tag so findFragmentByTag finds them later. A failing commit is only
                // logged, and the call start below still runs.
                if(!callFragment.isAdded()) {
                    t.add(R.id.main_pane, callFragment, callFragment.getClass().getName());
                }
                else t.replace(R.id.main_pane, callFragment, callFragment.getClass().getName());
                t.addToBackStack(callFragment.getClass().getName());
                t.commit();
            } catch (Throwable ex) {
                Logger.info("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StartCall() -> Exception: " + ex.getMessage());
            }

            if (!callStarted) {
                // Set before the session call so a re-entry cannot start the call again, even when
                // this start fails.
                callStarted = true;

                // The start path is picked by the fragment's class name. VOIP fragments start with
                // the number and name, while call-back fragments also need a non-empty
                // callBackNumber. On success, MainActivity.current is passed to onCallStarted.
                if (callFragment.getClass().getName() == ActiveCallFragment.class.getName()) {
                    if(CallSessionManager.getInstance().startCallByType(phoneNumber, callerName, this)) {
                        CallSessionManager.getInstance().onCallStarted(MainActivity.current);
                    }
                    else {
                        Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StartCall() > Could not start VOIP call! -> StopCallActivity");
                        CallSessionManager.getInstance().endCall(this);
                    }
                }
                else if (callFragment.getClass().getName() == Phone2PhoneCallFragment.class.getName()) {
                    // A pending call adopted in onCreate sets callBackNumber to an empty string,
                    // but it also sets callStarted first, so it never reaches this check.
                    if (callBackNumber != null && !callBackNumber.isEmpty()) {
                            if(CallSessionManager.getInstance().startCall(phoneNumber, callerName, callBackNumber, this)) {
                            CallSessionManager.getInstance().onCallStarted(MainActivity.current);
                            }
                            else {
                                setVisible(returnToCall);
                                CallSessionManager.getInstance().endCall(this);
                            }
                    }
                    else {
                            setVisible(returnToCall);
                            CallSessionManager.getInstance().endCall(this);
                    }
                }
                else {
                    Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StartCall() > Invalid fragment: " + callFragment.getClass().getName() + " -> StopCallActivity");
                    CallSessionManager.getInstance().endCall(this);                    
                }                        
            }
            else {
                    Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StartCall() > Call already started!");
            }
        }
        else {
                Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StartCall() > NO fragment found!! -> StopCallActivity");
                CallSessionManager.getInstance().endCall(this);
        }
    }

    /**
     * The call service is bound (MobileVoipApplication): the call of this screen starts now, so its
     * ongoing-call notification can be shown from the first state on.
     */
    public void onCallServiceConnected() {
        // Reaching startCall here is what starts a fresh call, since onCreate only calls it when
        // callStarted is already true.
        startCall();
    }

    public void stopCallActivity() {
        // SCO is switched off here rather than on Bluetooth disconnect. audioManager is assigned
        // in onCreate, so this must not run earlier.
        Logger.debug("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] StopCallActivity() > mAlertDialog: " + alertDialog + ", Is bluetooth on: " + audioManager.isBluetoothScoOn());
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // With no dialog showing the screen finishes now. Otherwise finish is deferred to the
        // dialog's dismissal so the dialog stays visible until the user closes it.
        if ((alertDialog == null) || (!alertDialog.isShowing())) {
            finish();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }
    
    // </editor-fold>

    @Override
    public void onBackPressed() {
        // Back does not finish the call screen; it calls openMainActivity instead.
        openMainActivity();
    }

    @Override    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
            // Restoring the flag here lets the callStarted branch below redisplay the call instead
            // of adopting or starting one.
            callStarted = savedInstanceState.getBoolean("CallStarted", false);
        }        
        instance2 = this;
        
        // The screen may rotate with the sensor only while a network is available; otherwise it is
        // locked to portrait.
        if (MobileApplication.instance.isNetworkAvailable()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        Intent intent = this.getIntent();
        if(intent != null) {
            // The extra keys are used exactly as spelled; a missing extra leaves the field null,
            // which startCall rejects.
            callType = intent.getStringExtra("MobibleVoipCallActivity_Call_Type");
            phoneNumber = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
            callBackNumber = intent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
            callerName = intent.getStringExtra("MobibleVoipCallActivity_Name");  
        }

        // Assigned before the profile proxy is requested and the receiver registered, because their
        // callbacks use it.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Registered for both actions handled by BluetoothStateReceiver, and unregistered in
        // onDestroy.
        registerReceiver(bluetoothStateReceiver, bluetoothFilter);

        // The default adapter is null on a device without Bluetooth; then no proxy is requested
        // and onDestroy skips closing it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.A2DP);
        }
        
        // This covers three cases: a restored screen redisplays its call; a pending call is
        // adopted; otherwise the application handles the missing call. A new call is started later
        // through onCallServiceConnected.
        if(callStarted) {
            startCall();
        }
        else {
            if(hasPendingCall()) {
                // The call type string is derived from the handler: CallModel.CallType.VoIPOut
                // gives "VOIP Call" and every other type gives "Call Back". callStarted is set
                // first, so startCall only shows the fragment.
                callType = (getMobileVoipApplication().callEventsHandler.getCallType() == CallModel.CallType.VoIPOut)?"VOIP Call":"Call Back";
                phoneNumber = getMobileVoipApplication().callEventsHandler.getCurrentNumber();
                callBackNumber = "";
                callerName = getMobileVoipApplication().callEventsHandler.getCurrentName();
                callStarted = true;
                startCall();
            }
            else getMobileVoipApplication().handleNoPendingCall();                
        }
    }
    
    @Override    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This reads the same key onCreate already read; it runs after onStart.
        callStarted = savedInstanceState.getBoolean("CallStarted", false);
    }

    @Override    
    protected void onResume() {
        Logger.verbose("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        
        setVisible(returnToCall);
        // currentActivity points at this screen only while it is resumed; onPause clears it.
        currentActivity = this;
        super.onResume();
    }

    @Override    
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The flag is written before super so it is stored with the rest of the saved state.
        savedInstanceState.putBoolean("CallStarted", callStarted);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override    
    protected void onPause() {
        Logger.verbose("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        
        currentActivity = null;
        // While paused, the inherited instance field refers to this screen.
        instance = this;
        super.onPause();
    }

    @Override    
    protected void onDestroy(){
        Logger.verbose("CALL_ACTIVITY", "[" + CallActivity.class.getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        
        // Releases what onCreate set up: the broadcast receiver and the A2DP profile proxy.
        unregisterReceiver(bluetoothStateReceiver);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProxy);
        }
        
        super.onDestroy();
        
        // Dropped after super.onDestroy so the finished screen holds no fragment reference.
        callFragment = null;
    }
    
    public boolean hasPendingCall() {
        return getMobileVoipApplication().hasPendingCall();
    }
}
