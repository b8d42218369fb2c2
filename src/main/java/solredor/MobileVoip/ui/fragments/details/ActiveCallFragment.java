/*
 * Drives the in-call screen: onCreateView builds the call controls, and the fragment keeps them in
 * step with audio-route, headset, call-state, charge and quality events, then ends the call after
 * a short delay once the call is over. Button handlers and broadcast listeners feed into
 * updateButtons and updateAudioButtons. Those read the shared AudioState from the application's
 * media handler plus the headsetInUse and headsetAndSpeakerInUse flags. One UI handler runs
 * durationTicker once a second while the call is Connected and the screen is shown; the proximity
 * listener, onPause and scheduleFinish all cancel it. onResume registers the headset receiver and
 * proximity listener that onPause removes, so the two must stay paired.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.audio.mode.AudioController;
import app.audio.mode.AudioSettings;
import app.comm.control.AppCommunicationControl;
import app.comm.control.AudioState;
import app.comm.control.CallModel;
import app.comm.control.CallSessionManager;
import app.comm.control.ContactSyncHandler;
import app.comm.control.FeatureGate;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.AudioRouteMonitor;
import solredor.MobileVoip.NonWidgets.AudioSession;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipGain.R;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ProximityClassifier;

/**
 * Also receives volume changes from AudioRouteMonitor, started in onStart with the controller's
 * stream type, and forwards them to AudioController.
 */
public class ActiveCallFragment extends BlueToothControl implements AudioRouteMonitor.VolumeChangeListener {
	/**
	 * Static, so the string resource is read only by the first fragment created in the process and
	 * reused by every later one.
	 */
	private static String greeting = null;
	
	private TextView stateText;
 
	private AudioRouteMonitor audioRouteMonitor;
	private RatingBar qualityBar;
	private	TextView qualityText;
	
	private ContactSyncHandler.ContactInfo contactInfo;
	private ImageView avatarImage;

	private LinearLayout bluetoothPanel;
	
	private TextView chargeText;
	private TextView connectionFeeText;

	private ImageButton button1;	
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button4;
	private ImageButton button5;
	private ImageButton button6;
	private ImageButton button7;
	private ImageButton button8;
	private ImageButton button9;
	private ImageButton button0;
	private ImageButton starButton;
	private ImageButton poundButton;
	private ImageButton microphoneButton;
	private ImageButton dialerButton;
	private ImageButton bluetoothButton;
	private ImageButton speakerButton;

	private Button disconnectButton;	
	private EditText numberEdit;
	private EditText numberOrNameEdit;
	private TextView durationText;
 
    /**
     * Filled in onResume with the device's proximity sensors; onPause checks it is non-empty
     * before unregistering.
     */
    List<Sensor> sensors;
    
    /**
     * Gates the proximity listener: set true only after registering it in onResume and false after
     * unregistering in onPause, so events delivered outside that window are ignored.
     */
    private boolean proximityActive = false;
    
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment; it schedules durationTicker and also serves as the lock around
	 * every post and remove of that runnable.
	 */
	private final Handler m_oUiHandler = new Handler();
	
	SensorManager sensorManager = null;

    /**
     * Its synchronized(this) block locks the listener object itself, the same monitor onPause and
     * onResume take through proximityListener, so an event is not handled while registration is
     * changing.
     */
    final SensorEventListener proximityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {	
			synchronized (this) {
				if(!proximityActive)
					return;
				switch(ProximityClassifier.classify(event))
				{
				// Screen back on: release the proximity lock and, if the call is Connected,
				// restart the duration display at once, since ticks were stopped while the screen
				// was hidden.
				case Show:					
					DebugLog.debug(this, "ProximityEventListener - ************* SHOW SCREEN");
					CallSessionManager.getInstance().acquireProximityLock(getBaseActivity(), Boolean.FALSE);
					// UI will need to be updated when it shown again.
					synchronized (m_oUiHandler) {
						if (getApp().callEventsHandler.getCallState() == CallModel.CallState.Connected) {
							m_oUiHandler.postDelayed(durationTicker, 0);
						}
					}
					break;
				// Near the face: stop the ticker first so no text updates run while the screen is
				// off, then take the proximity lock.
				case Hide:
					DebugLog.debug(this, "ProximityEventListener - ************* HIDE SCREEN");
					synchronized (m_oUiHandler) {
						m_oUiHandler.removeCallbacks(durationTicker);
					}
					CallSessionManager.getInstance().acquireProximityLock(getBaseActivity(), Boolean.TRUE);
					break;
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
    };
	 
	/**
	 * Set by endCall so a second tap on disconnect does nothing while the stop request is in
	 * flight; reset to false each time onCreateView rebuilds the view.
	 */
	private boolean endingCall = false;
	/**
	 * Runs 1500 ms after scheduleFinish. It clears speaker and mute in the shared AudioState so
	 * the next call starts from defaults, passes the activity to CallSessionManager.endCall, and
	 * clears finishScheduled so a later finish can be scheduled again.
	 */
	private Runnable endCallTask = new Runnable() {
        public void run() {
        	if (getApp() != null && getApp().mediaHandler != null) {
				getApp().mediaHandler.getAudioState().speakerOn = false;
				getApp().mediaHandler.getAudioState().microphoneMuted = false;
			} else {
        		Logger.error("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
			}

			AudioSession.getInstance().dumpEchoTrace();
        	CallSessionManager.getInstance().endCall((BaseActivity) getActivity());
        	finishScheduled = false;
        }
    };

	/**
	 * Records that the speaker was on while a headset was plugged in, so plugging the headset back
	 * in restores the speaker; saved across recreation together with headsetInUse.
	 */
	boolean headsetAndSpeakerInUse = false;
	boolean headsetInUse = false;
	 
	/**
	 * Checked by scheduleFinish and onResume so at most one endCallTask is pending at a time.
	 */
	private boolean finishScheduled = false;
	
	/**
	 * Reused buffer for the duration text, emptied with setLength(0) on each tick instead of
	 * allocating a new builder.
	 */
	private StringBuilder durationBuilder = new StringBuilder();
	 
	
	/**
	 * Keeps the selected state and the tint in step: selected buttons get ActiveCallImageSelected,
	 * others ActiveCallImage. The dialer handler reads isSelected back as its toggle state.
	 */
	private void setButtonActive(ImageButton p_oButton, Boolean p_bIsActivated) {
		p_oButton.setSelected(p_bIsActivated);
		if (p_bIsActivated) {
			p_oButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
		} else {
			p_oButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		}
	}
	
	/**
	 * Swaps the call info pane for the DTMF keypad or back; if either view is missing from the
	 * current layout, nothing changes.
	 */
	private void toggleDtmfPane(boolean m_bShowDtmfPane) {
		View m_oCallInfoPane = getView().findViewById(R.id.callinfo);
	    View m_oDtmfPane = getView().findViewById(R.id.dtmf_pane);
		if(m_bShowDtmfPane) {
			if (m_oCallInfoPane != null && m_oDtmfPane != null) {
	    		m_oCallInfoPane.setVisibility(View.GONE);	                     	
	    		m_oDtmfPane.setVisibility(View.VISIBLE);                    		
			}
		} else {
			if (m_oCallInfoPane != null && m_oDtmfPane != null) {
				m_oCallInfoPane.setVisibility(View.VISIBLE);
				m_oDtmfPane.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only asks the call handler to stop; the screen is torn down later, when the end-call
	 * broadcast triggers scheduleFinish. Speaker and mute are reset first so the shared AudioState
	 * is clean.
	 */
	private void endCall() {	
		Logger.debug("APPCOM","[" + ActiveCallFragment.class.getName() + "] EndCall()"); 

		endingCall = true;
		
		getApp().mediaHandler.getAudioState().speakerOn = false;
		getApp().mediaHandler.getAudioState().microphoneMuted = false;
		AudioSession.getInstance().dumpEchoTrace();

		getApp().callEventsHandler.stopCall();
	}
 
	/**
	 * Elapsed time is now minus the handler's connect time; with no app, no handler or no connect
	 * time yet it falls back to 0:00:00.
	 */
	private void updateDuration() {
		boolean success = false;
		
		long startTimeInMillis = 0;
		
		MobileVoipApplication app = getApp();

		if (app != null) {
			AppCommunicationControl acc = getApp().callEventsHandler;
			if (acc != null) {
				if (acc.getConnectTime() != null) {
					startTimeInMillis = acc.getConnectTime().getTime();
					success = true;
				}
			} else {
				Logger.error("FRAGMENT", "Unable to get AppCommunicationControl");
			}
		} else {
			Logger.error("FRAGMENT", "Unable to get MobileVoipApplication");
		}
		
		if (success) {
			long currentTimeMillis = System.currentTimeMillis();
			// Example: 3,725,000 ms gives hours 1, minutes 62 minus 60 = 2, seconds 3725 minus
			// 3600 minus 120 = 5, shown as 1:02:05. Hours are not padded.
			int miliDiff = (int) (currentTimeMillis - startTimeInMillis);
			
			int hours = (int) (miliDiff / (1000 * 60 * 60));
			int minutes = (int) (miliDiff / (60*1000));
			minutes = minutes - (hours*60);
			int seconds = (int) (miliDiff / (1000));
			seconds = seconds - (hours*60*60) - (minutes*60);

			durationBuilder.setLength(0);
			//Update the text
			durationBuilder.append(hours);
			durationBuilder.append(':');
			// Minutes and seconds are zero-padded to two digits so the text keeps the H:MM:SS
			// shape.
			if (minutes<10)
				durationBuilder.append('0');
			durationBuilder.append(minutes);
			
			durationBuilder.append(':');
			if (seconds<10)
				durationBuilder.append('0');
			durationBuilder.append(seconds);
			if (durationText != null) {
				durationText.setText(durationBuilder.toString());
			}
		} else {
			durationText.setText("0:00:00");
		}
	}			
	
	/**
	 * Writes a pressed key into whichever field is visible: numberEdit when it shows the number
	 * under a contact name, otherwise numberOrNameEdit.
	 */
	private void insertDigit(String digit) {
		EditText editText;
		if(numberEdit.getVisibility() == View.VISIBLE) {
			editText = numberEdit;
		} else {
			editText = numberOrNameEdit;
		}

		if (digit != null && !digit.isEmpty()) {
			// Without focus the caret could be anywhere, so it is moved to the end and the digit
			// is appended.
			if (!editText.hasFocus()) {
				editText.setSelection(editText.length());
			}
			
			int start = editText.getSelectionStart();
			int end	  = editText.getSelectionEnd();
			
			// Collapsed selection: insert at the caret. Example: text "12", caret 2, digit "3"
			// gives "123" with the caret at 3. The caret moves by one because every keypad handler
			// passes a single character.
			if(start == end) {
				StringBuilder sb = new StringBuilder(editText.getText().toString());
				sb.insert(start, digit);
				editText.setText(sb);
				editText.setSelection(start + 1);
				getApp().contactsHandler.updateDialedNumber(editText.getText().toString());
			} else if (start>=0 && end>=0){
				StringBuilder sb = new StringBuilder(editText.getText().toString());
				if(sb.length() > 0 && start < sb.length() && end <= sb.length()) {
					sb.replace(start, end, digit);	
					editText.setText(sb);
					editText.setSelection(start + 1);
					getApp().contactsHandler.updateDialedNumber(editText.getText().toString());
				}
			}		
		}				
	}
	
	/**
	 * Shows each charge label only when its string is non-empty; null or "" hides that view.
	 * Called from onCreateView under CLock and from the CHARGE broadcast.
	 */
	void showCharge(String p_oSetupCharge, String p_oCharge) {

		if (p_oSetupCharge != null && p_oSetupCharge.compareTo("") != 0) {
			connectionFeeText.setText(p_oSetupCharge);
			connectionFeeText.setVisibility(View.VISIBLE);
		} else {
			connectionFeeText.setVisibility(View.GONE);
		}
		
		if (p_oCharge != null && p_oCharge.compareTo("") != 0) {
			chargeText.setText(p_oCharge);
			chargeText.setVisibility(View.VISIBLE);
		} else {
			chargeText.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Both strings write the same qualityText view, so a non-empty call-quality string replaces
	 * the network-quality one. An empty call-quality string hides the view even when a network
	 * string was given.
	 */
	void showCallQuality(String p_oNetworkQualityString, String p_oCallQualityString, int p_iCallQualityValue) {
		if (qualityText != null) {
			
			if (p_oNetworkQualityString != null && p_oNetworkQualityString.compareTo("") != 0) {
				qualityText.setText(p_oNetworkQualityString);
				qualityText.setVisibility(View.VISIBLE);
				
			} else {
				qualityText.setVisibility(View.GONE);
			}
			
			if (p_oCallQualityString != null && p_oCallQualityString.compareTo("") != 0) {
				qualityText.setText(p_oCallQualityString);
				qualityText.setVisibility(View.VISIBLE);
			} else {
				qualityText.setVisibility(View.GONE);
			}
		}
		
		if (qualityBar != null) {
			// Maps a 0 to 10 score onto 1 to 5 stars. For example, 6 gives 3 stars and 10 gives 5;
			// values outside 0 to 10 leave the current rating unchanged.
			switch(p_iCallQualityValue) {
			case 0:
			case 1:
				qualityBar.setRating(1);
				break;
			case 2:
			case 3:
			case 4:
				qualityBar.setRating(2);
				break;
			case 5:
			case 6:
				qualityBar.setRating(3);
				break;
			case 7:
			case 8:
			case 9:
				qualityBar.setRating(4);
				break;
			case 10:
				qualityBar.setRating(5);
				break;
			default: 
				break;
			}
		}
	}
	
	/**
	 * Sets the bluetooth panel and button from the audio route state, then refreshes the mute,
	 * speaker and bluetooth tints. Called on bluetooth taps, on the button-state broadcast and
	 * once during onCreateView.
	 */
	void updateButtons() {
		switch(getAudioRouteState()) {
		case Hide:
			bluetoothPanel.setVisibility(View.GONE);
			break;
		case Active:
			bluetoothPanel.setVisibility(View.VISIBLE);
			bluetoothButton.setEnabled(true);
			// toggleSpeaker flips the state, so it is called only while the speaker is on, which
			// leaves it off.
			if(getApp().mediaHandler.getAudioState().speakerOn) {
				//Turn the speaker off while bluetooth is active
				getApp().mediaHandler.toggleSpeaker();
			}
			break;
		case Inactive:
			bluetoothPanel.setVisibility(View.VISIBLE);
			bluetoothButton.setEnabled(true);
			break;
		case NotClickable:
			bluetoothPanel.setVisibility(View.VISIBLE);
			bluetoothButton.setEnabled(false);
			break;
		}
		
		updateAudioButtons(getApp().mediaHandler.getAudioState());
	}

	/**
	 * Logs the change and passes only the volume to AudioController; the stream type is used for
	 * logging only.
	 */
	@Override
	public void onVolumeChanged(int p_iAudioStreamType, int p_iVolume) {
		Logger.info("CALL", "audioStreamType: " + p_iAudioStreamType + ", volume: " + p_iVolume);
		AudioController.getInstance().volumeChanged(p_iVolume);
	}
	
	private CallModel.CallState callState = null;
	 
	/**
	 * Returns true only when the state changed to something other than Connected. Connected,
	 * whether new or repeated, instead restarts durationTicker with a one-second delay, removing
	 * any pending tick first so only one chain runs.
	 */
	public boolean setCallState(CallModel.CallState state) {
		boolean stateChange = false;
	    
		if(callState != state) {
			if(stateText != null) {
				// The label shows the call handler's current state rather than the argument, and
				// becomes visible the first time a change arrives.
				stateText.setText(getApp().callEventsHandler.getCallState().toString());
				if(!stateText.isShown()) {
					stateText.setVisibility(View.VISIBLE);					
				}
			}
			callState = state;
			
		    switch(state) {
	    	case Connected:
				//Update duration only when connected
				synchronized (m_oUiHandler) {
					m_oUiHandler.removeCallbacks(durationTicker);
					m_oUiHandler.postDelayed(durationTicker, 1000);
				}
				break;
	    	default:
	    		stateChange = true;
			}			
		} else {
			if (state == CallModel.CallState.Connected) {
				//Update duration only when connected
				synchronized (m_oUiHandler) {
					m_oUiHandler.removeCallbacks(durationTicker);
					m_oUiHandler.postDelayed(durationTicker, 1000);
				}				
			}
		}
		
		return stateChange;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Logger.info("VIEW", "Creating ActiveCall Fragment");
		
		if(greeting == null) {
			greeting = getResources().getString(R.string.hello);
		}

		View view = inflater.inflate(getLayoutIds(), container, false);

		// After a configuration change the saved state carries the charge texts and headset flags;
		// on first creation the same keys are read from the fragment arguments.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		String setupCharge = null;
		String charge = null;
		if(savedInstanceState != null) {
			setupCharge = savedInstanceState.getString("setupcharge");
			charge = savedInstanceState.getString("charge");
			headsetInUse = savedInstanceState.getBoolean("headsetInUse");
			headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
		}
		
		//Bring views to instance variables
		microphoneButton = (ImageButton)view.findViewById(R.id.imagebuttonmicrophone);
		microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		microphoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a microphone gain of 0, the tap opens the volume screen instead of toggling
				// mute.
				if(AudioSettings.getInstance().getMicrophoneGain(true) == 0) {
					getBaseActivity().showFragment(VolumeControlFragment.class, null, null, null);
					return;
				}
				getApp().mediaHandler.toggleMute();
				AudioState current = getApp().mediaHandler.getAudioState();
				if(current.microphoneMuted) {
					mTracker.sendEventWithValue(
				            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
				            1);
				} else {
					mTracker.sendEventWithValue(
				            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
				            1);
				}
				updateAudioButtons(current);
			}
		});

		dialerButton = (ImageButton)view.findViewById(R.id.imagebuttondialer2);
		if(dialerButton != null) {
			dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
			dialerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialer toggle works only in portrait; in landscape, taps are ignored.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						mTracker.sendEventWithValue(
			            		getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
			            		getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
			            		getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
			            		1);

						setButtonActive(dialerButton, !dialerButton.isSelected());						
						toggleDtmfPane(dialerButton.isSelected());
					}
				}
			});
		}	
		
		bluetoothButton = (ImageButton)view.findViewById(R.id.imagebuttonbluetooth);
		bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		bluetoothButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTracker.sendEventWithValue(
	            		getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
	            		getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
	            		getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
	            		1);
				// Inactive means a bluetooth route exists but is not in use, so the tap turns it
				// on; from any other state the tap turns it off.
				boolean bluetoothState = getAudioRouteState() == AudioRouteState.Inactive ? true:false;
				toggleBluetooth2(bluetoothState);
				updateButtons();
			}
		});
		
		speakerButton = (ImageButton)view.findViewById(R.id.imagebuttonspeaker);
		speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		speakerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both cannot be active at the same time.
				if (getAudioRouteState() == AudioRouteState.Active) {
					toggleBluetooth2(false);
				}
				// The AudioState is read after toggling so the analytics event and the tints
				// reflect the new speaker state.
				getApp().mediaHandler.toggleSpeaker();
				AudioState speakerState = getApp().mediaHandler.getAudioState();
				if(speakerState.speakerOn) {
					mTracker.sendEventWithValue(
				            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
				            1);
				} else {
					mTracker.sendEventWithValue(
				            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
				            1);
				}
				updateAudioButtons(speakerState);
			}
		});
				
		disconnectButton = (Button)view.findViewById(R.id.imagebuttondisconnect);
		
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {						
				if (!endingCall) {
					mTracker.sendEventWithValue(
				            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
				            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
				            1);

					endCall();		
				}		
			}
		});
		// Cleared here so a rebuilt view can end the call again; endCall sets it once more.
		endingCall = false;

		numberEdit = 	 (EditText)view.findViewById(R.id.number);
		numberOrNameEdit = (EditText)view.findViewById(R.id.number_or_name);
		Logger.info("FRAGMENT","[" + ActiveCallFragment.class.getName() + "]" + 
				"onCreateView > textviewPhoneNumber: " + numberEdit);
		durationText = (TextView) view.findViewById(R.id.textviewduration);
		CallModel.CallState currentCallState = getApp().callEventsHandler.getCallState();
		// Connected, Ended and Idle show the real elapsed time. During setup the timer reads
		// 0:00:00, and a microphone gain from 0 up to 59 triggers a toast.
		if (currentCallState == CallModel.CallState.Connected || 
			currentCallState == CallModel.CallState.Ended ||
			currentCallState == CallModel.CallState.Idle) {
			updateDuration();
		} else {
			durationText.setText("0:00:00");
			
			// to inform earpiece users to increase their volume
			int microphoneGain = AudioSettings.getInstance().getMicrophoneGain(true);
			 
			if (microphoneGain >= 0 && microphoneGain < 60) { 
				getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
			}			
		}
		 
		qualityText = (TextView) view.findViewById(R.id.call_quality_text);
		if (qualityText != null) {
			qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
			qualityText.setVisibility(View.VISIBLE);
		}

		qualityBar = (RatingBar) view.findViewById(R.id.call_quality_value);
		if (qualityBar != null) {
			qualityBar.setRating(0.0f);
		}

		connectionFeeText = (TextView)view.findViewById(R.id.textviewConnectionFee);
		// A saved setup charge replaces the layout text only when it is non-empty; showCharge
		// later sets the visibility.
		if(!(setupCharge == null || setupCharge.isEmpty())) {
			if(connectionFeeText != null) {
				connectionFeeText.setText(setupCharge);																			
			}
		}
		
		chargeText = (TextView)view.findViewById(R.id.textviewCallingCharge);
		if(chargeText != null) {
			if (charge != null && !charge.isEmpty()) {
				chargeText.setText(charge);
			}
			else {
				chargeText.setVisibility(View.GONE);
			}
		}
		
		// Looked up by resource name at runtime rather than through R.id. The label starts hidden
		// and appears only once setCallState sees a change.
		stateText = (TextView)view.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));
		if(stateText != null) {
			stateText.setVisibility(View.GONE);
		}
		
		// Seeds callState from the handler, so later broadcasts repeating the same state only
		// restart the ticker.
		setCallState(getApp().callEventsHandler.getCallState());	
		
		bluetoothPanel = (LinearLayout)view.findViewById(R.id.linearLayoutBluetooth);
		avatarImage = (ImageView)view.findViewById(R.id.imageviewAvatar);
		
		// Each keypad button sends its DTMF tone through the call handler and then echoes the
		// character into the visible number field; system click sounds are turned off.
		button1 = (ImageButton)view.findViewById(R.id.imagebutton1);		
		button1.setSoundEffectsEnabled(false);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("1");
				insertDigit("1");
			}
		});				
		button2 = (ImageButton)view.findViewById(R.id.imagebutton2);		
		button2.setSoundEffectsEnabled(false);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("2");					
				insertDigit("2");
			}
		});						
		button3 = (ImageButton)view.findViewById(R.id.imagebutton3);		
		button3.setSoundEffectsEnabled(false);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("3");
				insertDigit("3");
			}
		});						
		button4 = (ImageButton)view.findViewById(R.id.imagebutton4);		
		button4.setSoundEffectsEnabled(false);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("4");			
				insertDigit("4");
			}
		});						
		button5 = (ImageButton)view.findViewById(R.id.imagebutton5);		
		button5.setSoundEffectsEnabled(false);
		button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("5");
				insertDigit("5");
			}
		});						
		button6 = (ImageButton)view.findViewById(R.id.imagebutton6);		
		button6.setSoundEffectsEnabled(false);
		button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("6");
				insertDigit("6");
			}
		});						
		button7 = (ImageButton)view.findViewById(R.id.imagebutton7);		
		button7.setSoundEffectsEnabled(false);
		button7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("7");			
				insertDigit("7");
			}
		});						
		button8 = (ImageButton)view.findViewById(R.id.imagebutton8);		
		button8.setSoundEffectsEnabled(false);
		button8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("8");
				insertDigit("8");
			}
		});						
		button9 = (ImageButton)view.findViewById(R.id.imagebutton9);		
		button9.setSoundEffectsEnabled(false);
		button9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("9");
				insertDigit("9");
			}
		});						
		button0 = (ImageButton)view.findViewById(R.id.imagebutton0);		
		button0.setSoundEffectsEnabled(false);
		button0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("0");
				insertDigit("0");
			}
		});						
		poundButton = (ImageButton)view.findViewById(R.id.imagebuttonpound);		
		poundButton.setSoundEffectsEnabled(false);
		poundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("#");
				insertDigit("#");
			}
		});						
		starButton = (ImageButton)view.findViewById(R.id.imagebuttonstar);		
		starButton.setSoundEffectsEnabled(false);
		starButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().callEventsHandler.sendDtmf("*");
				insertDigit("*");
			}
		});						
		// When a contact name differs from the number, ignoring case, the name goes in
		// numberOrNameEdit and the number in numberEdit. Otherwise the number alone goes in
		// numberOrNameEdit and numberEdit is hidden, so insertDigit writes into numberOrNameEdit.
		String number = getApp().callEventsHandler.getCurrentNumber();
		String contactName = getApp().callEventsHandler.getCurrentName();
		if (contactName != null && numberOrNameEdit != null && contactName.compareToIgnoreCase(number) != 0) {
			Logger.info("ACTIVECALL", " -----====== SET Name: " + contactName + " AS PHONE NUMBER ======-----");
			numberOrNameEdit.setText(contactName);
			numberOrNameEdit.setTextIsSelectable(false);
			numberEdit.setText(number);
			numberEdit.setVisibility(View.VISIBLE);
		} else if(numberOrNameEdit != null){
			Logger.info("ACTIVECALL", " -----====== SET PhoneNumber: " + number + " AS PHONE NUMBER ======-----");
			numberOrNameEdit.setText(number);
			numberOrNameEdit.setTextIsSelectable(true);
			numberEdit.setText("");
			numberEdit.setVisibility(View.INVISIBLE);
		} else {
			numberEdit.setText(number);
			numberEdit.setVisibility(View.VISIBLE);
		}

		// The call type is hidden for SipGo and Callmi
		TextView callTypeText = (TextView)view.findViewById(R.id.call_type);
		if(callTypeText != null && (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo || getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)) {
			callTypeText.setVisibility(View.GONE);
		}

		// initially update buttons according to existing audio route state
		updateButtons();

		// Created here, started in onStart and stopped in onDestroy.
		audioRouteMonitor = new AudioRouteMonitor(getContext());
		
		// CLock is held while the charge and the avatar are read from the application handlers,
		// and released in finally even if loading throws.
		CLock.getInstance().myLock();
		try {
			showCharge(getApp().callEventsHandler.getSetupCharge(), getApp().callEventsHandler.getChargeText());
			
			contactInfo = getApp().contactsHandler.loadAvatar(getApp().callEventsHandler.getCurrentNumber());
			if (contactInfo != null) {
				// When both avatar features are enabled, the large avatar is set last and wins.
				if (getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_SmallContactAvatars)) {
			        if(contactInfo.smallAvatar != null) {
			        	avatarImage.setImageBitmap(contactInfo.smallAvatar);
			        }
				}
				if (getApp().notificationHelper.isEnabled(FeatureGate.Feature.show_LargeContactAvatars)) {
			        if(contactInfo.largeAvatar != null) {
			        	avatarImage.setImageBitmap(contactInfo.largeAvatar);
			        }
				}
			}
		}  finally {
			CLock.getInstance().myUnlock();
		}
		
		return view;
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		// Returns the volume keys to the default stream once the call screen is gone.
		getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		// Make sure lock is released in any case -> reset to false
		CallSessionManager.getInstance().acquireProximityLock(getBaseActivity(), Boolean.FALSE);
		// Stops the monitor started in onStart, ending the volume callbacks.
		if (audioRouteMonitor != null) {
			audioRouteMonitor.stop();
		}
	}
	
	@Override
	public void onDestroyView() {
		
		Logger.debug("APPCOM","[" + ActiveCallFragment.class.getName() + "] onDestroyView() > m_bEndingCall: " + endingCall);
		
		super.onDestroyView();
	}	

	@Override
	public void onDetach() {
		super.onDetach();		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Undoes what onResume did. It drops keep-screen-on and unregisters the headset receiver
		// from the application context it was registered on. It also stops the ticker and
		// unregisters the proximity listener.
		getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);		

		synchronized(m_oUiHandler) {
			m_oUiHandler.removeCallbacks(durationTicker);
		}
		
		synchronized (proximityListener) {
			// Uses the same condition as registration in onResume, so unregistering matches a
			// registration.
			if(AudioSettings.getInstance().isProximitySensorEnabled() && sensors != null && sensors.size() > 0) {
				DebugLog.debug(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
		        sensorManager.unregisterListener(proximityListener);
		        proximityActive = false;
			}
		} 
			
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		
		// A new receiver is created on each resume and unregistered in onPause.
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
		// right after registration and the tints are refreshed at once.
		headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetPlugReceiver();
		getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);
		
		CallModel.CallState currentState = getApp().callEventsHandler.getCallState();
		switch(currentState) {
		// An Idle or Ended call means the screen should close: scheduleFinish is posted to the
		// call activity's UI thread for the fragment found by tag. The rest of setup,
		// keep-screen-on and proximity, is skipped.
		case Idle:
		case Ended:
			if(!finishScheduled) {
				//Ensure finishing is done properly
				CallActivity.instance2.runOnUiThread(new Runnable() { 
					public void run() {
						ActiveCallFragment activeCall = (ActiveCallFragment) CallActivity.instance2.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
						if (activeCall != null) {
							activeCall.scheduleFinish();
						}
					}});
			}
			return;
		default:
		}
		
		// Headset flags from the arguments override whatever values the fragment held.
		Bundle args = getArguments();		
		if(args != null) {
			headsetInUse = args.getBoolean("headsetInUse");
			headsetAndSpeakerInUse = args.getBoolean("headsetAndSpeakerInUse");
		}		
		
		AudioState audioState = getApp().mediaHandler.getAudioState();
		updateAudioButtons(audioState);
	
		getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Only the first proximity sensor is used. The listener registers only when the setting
		// enables it and the device has at least one such sensor.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		synchronized (proximityListener) {
			if(AudioSettings.getInstance().isProximitySensorEnabled() && sensors != null && sensors.size() > 0) {
				DebugLog.debug(this, "onResume - REGISTER PROXIMITY LISTENER **************");
				sensorManager.registerListener(proximityListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				proximityActive = true;
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the keys onCreateView reads back. The charge texts are taken from the views, so
		// whatever the last CHARGE broadcast showed survives recreation.
		outState.putString("setupcharge", connectionFeeText.getText().toString());
		outState.putString("charge", chargeText.getText().toString());
		outState.putBoolean("headsetInUse", headsetInUse);
		outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {		
		super.onStart();
		// The monitor reports changes for the stream type AudioController currently uses, with
		// this fragment as the listener.
		if (audioRouteMonitor != null) {
			audioRouteMonitor.start(AudioController.getInstance().getStreamType(), this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Separate handler for the delayed endCallTask, so removing durationTicker from m_oUiHandler
	 * never cancels a pending finish.
	 */
	private Handler delayedHandler = new Handler();
 
	/**
	 * Stops the duration display and, unless a finish is already pending, posts endCallTask after
	 * 1500 ms; repeated calls before it runs are ignored.
	 */
	public void scheduleFinish() {
		m_oUiHandler.removeCallbacks(durationTicker);
		
		if(!finishScheduled) {						
			delayedHandler.postDelayed(endCallTask, 1500);		
			finishScheduled = true;
		} 							
	}
	
	/**
	 * Tints follow the shared AudioState, and an active bluetooth route takes priority. On a
	 * tablet with no wired headset, the speaker always shows as active. The middle branch records
	 * that speaker and headset are both in use, which the headset receiver reads on plug-in. Only
	 * the last branch clears the bluetooth tint and that flag.
	 */
	public void updateAudioButtons(AudioState speakerState) {
		setButtonActive(microphoneButton, speakerState.microphoneMuted);
		boolean tabletsSpeakers = ActiveCallFragment.this.getResources().getBoolean(R.bool.isTablet);

		if (getAudioRouteState() == AudioRouteState.Active) {
			setButtonActive(speakerButton, false);
			setButtonActive(bluetoothButton, true);
		} else {
			
			if (tabletsSpeakers && !AudioController.getInstance().isWiredHeadsetOn()) {
				setButtonActive(speakerButton, true);
			} else if(headsetInUse && speakerState.speakerOn) {
				headsetAndSpeakerInUse = true;
				setButtonActive(speakerButton, true);
			} else {
				setButtonActive(speakerButton, speakerState.speakerOn);
				setButtonActive(bluetoothButton, false);
				headsetAndSpeakerInUse = false;
			}
		}
	}

	/**
	 * Updates the text, then reposts itself every second; removing before posting keeps at most
	 * one tick queued. The chain stops only when another path removes it.
	 */
	private Runnable durationTicker = new Runnable()
	{
		public void run() {
			//Update the text
			updateDuration();
			//Repost every second
			synchronized (m_oUiHandler)
			{
				m_oUiHandler.removeCallbacks(durationTicker);
				m_oUiHandler.postDelayed(durationTicker, 1000);
			}
		}
	};
	
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

		// Bluetooth audio is requested only while this screen is visible and bluetooth is on.
		subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent data) {
				if (isVisible() && (getBluetoothState() == BlueToothControl.BluetoothState.BluetoothOn)) {
					requestBluetoothAudioRoute();
				}
			}
		});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent data) {
				// -1 marks a missing extra, which is ignored; any other integer is mapped back to
				// a CallState.
				int stateInt = data.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
				if (stateInt != -1) {
					CallModel.CallState stateString = CallModel.CallState.fromValue(stateInt);
					setCallState(stateString);
				}
			}
		});
		
		subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent data) {
				String setupCharge = data.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE");
				String charge = data.getStringExtra("solredor.MobileVoip.Value.CHARGE");
				showCharge(setupCharge, charge);
			}
		});
				
		subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent data) {
				String networkQualityString = data.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
				String callQualityString = data.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
				// A missing quality score defaults to 0, which shows one star.
				int qualityValueInt = data.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0);
				showCallQuality(networkQualityString, callQualityString, qualityValueInt);
			}
		});
		
		// This end-of-call broadcast is what tears the screen down, through the delayed
		// endCallTask that scheduleFinish posts.
		subscription.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent data) {
				Logger.info("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));
				scheduleFinish();
			}
		});
		
		subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastEvents.BroadcastListener() {
			@Override
			public void receive(Intent data) {
				updateButtons();									
			}
		});
		
		// The superclass subscriptions are added after this class's own.
		super.registerBroadcastReceivers(subscription);		
	}

	/**
	 * Also used by onCreateView to inflate the view.
	 */
	public static int getLayoutIds() {
		int layout = R.layout.detail_fragment_activecall;
		return layout;
	}

	IntentFilter headsetFilter;
	 HeadsetPlugReceiver headsetReceiver;

	    /**
	     * Follows the headset plug state. Unplugging on a tablet forces the speaker on and keeps
	     * headsetInUse true; on a phone it clears headsetInUse. Every case ends by refreshing the
	     * tints through updateAudioButtons.
	     */
	    private class HeadsetPlugReceiver extends BroadcastReceiver {

			@Override
	        public void onReceive(Context context, Intent intent) {   	
				
				boolean isTablet = getResources().getBoolean(R.bool.isTablet);
				AudioState s = getApp().mediaHandler.getAudioState();

	    		// The standard "state" extra is 0 for unplugged and 1 for plugged in; -1 means it
	    		// was absent, and then only the tints are refreshed.
	    		int iState = intent.getIntExtra("state", -1); 
	    		switch (iState)
	    		{
	    		case 0:
					Logger.debug("onreceive", "off");
					if(isTablet) {
						s.speakerOn = true;
						getApp().mediaHandler.setSpeakerOn(true);
						headsetInUse = true;
					} else {
						headsetInUse = false;
					}
					// Cleared on unplug, so a later plug-in starts with the speaker off unless the
					// user turns it on again.
					headsetAndSpeakerInUse = false;

	    			break;
	    		case 1:
					Logger.debug("onreceive", "on");
	    			// Restores the speaker only if it was on together with the headset before; the
	    			// AudioState flag is updated in step with the media handler.
	    			if(headsetAndSpeakerInUse) {
	    				getApp().mediaHandler.setSpeakerOn(true);
	    				s.speakerOn = true;
	    			} else {
	    				getApp().mediaHandler.setSpeakerOn(false);
	    				s.speakerOn = false;
	    			}
	    			headsetInUse = true;
	    			break;
	    		default:
	    		}
	    		
	    		updateAudioButtons(s);
	        }
	    }
	    	    
}
