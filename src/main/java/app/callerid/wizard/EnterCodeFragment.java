/*
 * Drives the code-entry step of a caller ID verification wizard and must be hosted inside a
 * VerificationWizardDetailFragment parent. onCreateView sets up an SMS, phone-call or plain-entry
 * state from the parent's verification type. It restores the remaining countdown and starts a
 * one-second CountDownTimer that keeps the resend or redial button disabled until it finishes.
 * Button clicks send requests to the app's userAccountHandler, whose update broadcasts call
 * refreshState; that method turns each completed validation result into one success or failure
 * broadcast. Callback work runs between CLock myLock and myUnlock calls, and remaining timer
 * values are saved to the arguments on pause and to outState on save.
 */
package app.callerid.wizard;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.comm.control.DialogFactory.VerificationResult;
import app.comm.control.DialogFactory.VerificationResult.VerificationResultCode;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class EnterCodeFragment extends BaseFragment {

	/* Verification timings */
	private final static long PHONE_TIMER_DEFAULT_MS = 30000;
	/**
	 * Default SMS resend wait; with the 30000 ms phone value above, these are the getLong
	 * fallbacks used when no saved value exists.
	 */
	private final static long SMS_TIMER_DEFAULT_MS = 20000;
	/**
	 * Tick interval for both timers, so the info text updates once per second.
	 */
	private final static long ONE_SECOND_MS = 1000;
	
	/* UI Elements */
	private TextView topInfo;
	private TextView extraInfo;
	private EditText codeInput;
	private Button resendButton;
	private Button redialButton;
	private Button submitButton;

	private ProgressDialog progressDialog;
	private VerificationWizardDetailFragment detailsFragment = null;
	/**
	 * Remaining milliseconds of the active countdown, updated on every tick; 0 means the timer
	 * finished and the button may be enabled at once.
	 */
	private long smsTimerMillis = 0;
	private long phoneTimerMillis = 0;
	private CountDownTimer countDownTimer; 
	private VerificationResult pendingResult; // used to detect changes in verification result
	
	/**
	 * Guarantees an arguments bundle exists, so onPause has somewhere to save timer values and
	 * onCreateView has a bundle to fall back on; an empty bundle makes onCreateView use the
	 * default durations.
	 */
	public EnterCodeFragment() {
		if (this.getArguments() == null)
			this.setArguments(new Bundle());
	}

	public static int getLayoutIds() {
		return R.layout.wizard_fragment_verification_entercode;
	}

	/**
	 * Nulls the field after dismissing so the next showProgress builds a fresh dialog, and
	 * repeated calls do nothing.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	/**
	 * A null bundle is ignored; the keys written here are the ones onCreateView reads back.
	 */
	private void saveTimers(Bundle outState) {
		if (outState == null)
			return;
		
		/* We store off the last known timer durations, so we can restore them on re-display */
		outState.putLong("SmsTimerValue", smsTimerMillis);
		outState.putLong("PhoneTimerValue", phoneTimerMillis);
	}
	
	private void showProgress() {
		if (progressDialog == null) {
			// Creates an indeterminate, cancelable dialog whose message has the parent's phone
			// number formatted into it; this depends on detailsFragment being set by onAttach.
			progressDialog = ProgressDialog.show(getActivity(),
					getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle),
					String.format(
							java.util.Locale.US,
							getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), detailsFragment.getPhoneNumber()), true, true);
		}
		// Reuses an existing dialog and shows it again if it was hidden.
		if (progressDialog != null) {
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
	}

	/**
	 * Assigns the single countDownTimer field, which startSmsTimer also uses, so only the most
	 * recently started timer can be cancelled through it.
	 */
	private void startPhoneTimer(long millis) {
		countDownTimer = new CountDownTimer(millis, ONE_SECOND_MS) {
			
			@Override
			public void onTick(long millis) {
				phoneTimerMillis = millis; // we store off each remaining timer tick to preserve it over  activity re-creation i.e.: by screen rotation
				String infoText = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
				
				try {
					infoText = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
				}
				catch (Exception e) {
					Logger.error("VERIFY", "Error: " + e.getMessage());
				}
				
				// The format gets whole seconds by integer division, e.g. 14500 ms remaining gives
				// 14500/1000 = 14.
				extraInfo.setText(String.format(
						java.util.Locale.US,
						infoText, (millis/1000)));		
			}
			
			@Override
			public void onFinish() {
				// The lock covers clearing the timer field and resetting the remaining time, and
				// the finally block always releases it.
				CLock.getInstance().myLock();
				String infoText = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
				
				try {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					redialButton.setEnabled(true);
					// Zeroing means a later restore in onCreateView skips the countdown and
					// enables the button directly.
					phoneTimerMillis = 0;
					infoText = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);					
				}
				catch (Exception e) {
					Logger.error("VERIFY", "Error: " + e.getMessage());
				}				
				finally{
					// Runs even if a step above threw, so the info text is always reset; after a
					// normal finish %d is filled with the zeroed remaining time.
					extraInfo.setText(String.format(
							java.util.Locale.US,
							infoText, phoneTimerMillis));
							
					CLock.getInstance().myUnlock();
				}	
			}
		};
		countDownTimer.start();		
	}
	
	
	private void startSmsTimer(long millis) {
		// Same pattern as the phone timer, but it also drives the progress dialog shown while
		// waiting for the SMS.
		countDownTimer = new CountDownTimer(millis, ONE_SECOND_MS) {
			
			@Override
			public void onTick(long millis) {
				smsTimerMillis = millis; // we store off each remaining timer tick to preserve it over  activity re-creation i.e.: by screen rotation
				String infoText = "Still no text message (SMS)? Please use the \\‘resend\\’ button after %d seconds to request another verification code by text message (SMS).";
				
				try {
					infoText = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
				}
				catch (Exception e) {
					Logger.error("VERIFY", "Error: " + e.getMessage());
				}
				
				extraInfo.setText(String.format(
						java.util.Locale.US,
						infoText, (millis/1000)));	
			}
			
			@Override
			public void onFinish() {
				CLock.getInstance().myLock();
				String infoText = "Still no text message (SMS)? Please use the \\‘resend\\’ button after %d seconds to request another verification code by text message (SMS).";

				try {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					resendButton.setEnabled(true);
					smsTimerMillis = 0;
					infoText = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
					// Dismisses the progress dialog shown by the resend click or by onCreateView
					// once the wait ends.
					dismissProgress();
				} catch (Exception e) {
					Logger.error("VERIFY", "Error: " + e.getMessage());
				} finally {
					extraInfo.setText(String.format(java.util.Locale.US, infoText, smsTimerMillis));
					CLock.getInstance().myUnlock();
				}
				// The second dismiss does nothing if the first one ran, because dismissProgress
				// nulls the dialog.
				dismissProgress();
			}
		};
		
		countDownTimer.start();		
	}
	
	private void submitCode() {
		// An empty code or a missing phone number shows a toast and puts focus back on the input;
		// otherwise the soft keyboard is hidden before validating.
		if (codeInput.getText().toString().length() != 0 && detailsFragment.getPhoneNumber() != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
			
			CLock.getInstance().myLock();
			try {
				// Clearing the marker makes refreshState accept the next completed validation
				// result, even if it is the same object it handled before.
				pendingResult = null;
				getApp().userAccountHandler.validateCode(detailsFragment.getPhoneNumber(), codeInput.getText().toString());
			}
			finally {
				CLock.getInstance().myUnlock();
			}
		}
		else {
			/* appropriate error message */
			getApp().userAccountHandler.showToast(getBaseResources().getString(
					R.string.EnterVerificationCodeActivity_MissingFields), 1, Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			
			codeInput.requestFocus();
		}
	}
	
	/**
	 * Called from both update broadcasts and reads the handler's current verification and
	 * validation results under the lock.
	 */
	private void refreshState() {
		CLock.getInstance().myLock();
		DebugLog.begin();
		try {
			
			VerificationResult verificationRequestResult = getApp().userAccountHandler.getVerificationRequestResult();
			VerificationResult validationRequestResult = getApp().userAccountHandler.getValidationRequestResult();
					
			/* Ignore so far already processed results */
			if (validationRequestResult != null && (pendingResult == null || pendingResult != validationRequestResult)) {
				if (validationRequestResult.isCompleted())
				{
					pendingResult = validationRequestResult;
					dismissProgress();
	
					if (validationRequestResult.isSuccessful()) {
						broadcastSuccess(validationRequestResult.getResultCode());
					}
					else {
						broadcastFailure(validationRequestResult.getResultCode(), validationRequestResult.getErrorInfo());
					}
				}
			}
		    // A failed verification request, such as an SMS or call that could not be sent, is
		    // routed through the same failure path as a rejected code.
		    if (verificationRequestResult != null && verificationRequestResult.isCompleted()) {
		    	if (!verificationRequestResult.isSuccessful()) {
		    		broadcastFailure(verificationRequestResult.getResultCode(), verificationRequestResult.getErrorInfo());
		    	}
		    }			
		}
		finally {
			DebugLog.end();
			CLock.getInstance().myUnlock();
		}
	}
	
	private void broadcastFailure(final VerificationResultCode code, String errorInfoText) {
		// An invalid code or an account-lock velocity code returns without broadcasting, so the
		// user stays on this screen and can retry.
		if (code == VerificationResultCode.rcValidateInvalidCode || code == VerificationResultCode.rcAccountLockVelocityExceeded) 
			return;
		else {
			boolean cleanBackStack, remove;
			
			cleanBackStack = false;
			remove = false;
			
			
			// These three codes ask receivers to clean the back stack while keeping the number,
			// and no navigation happens here.
			if (code == VerificationResultCode.rcAlreadyVerified || code == VerificationResultCode.rcAccountUsernameVelocityExceeded || code == VerificationResultCode.rcAccountCliVelocityExceeded) { 
				cleanBackStack = true;
				remove = false;
			}
			else {
				cleanBackStack = false; 
				// Any other failure asks receivers to remove the number, then this fragment
				// navigates back inside the parent's child fragment manager.
				remove = true;
				
				try {
					/* Navigate back to main Caller ID screen */
					FragmentManager childFragmentManager = detailsFragment.getChildFragmentManager();
					
					if (childFragmentManager.findFragmentByTag(CallerIdInfoFragment.class.getName()) != null) {
						// Flag 0 pops down to the CallerIdInfoFragment entry and leaves it on top.
						childFragmentManager.popBackStack(CallerIdInfoFragment.class.getName(), 0);
					}
					else if (childFragmentManager.findFragmentByTag(VerificationSelectMethodFragment.class.getName()) != null) {
						// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the select-method
						// entry is removed as well and the Caller ID fragment is then added again.
						childFragmentManager.popBackStack(VerificationSelectMethodFragment.class.getName(), 1);
						/*Add the Caller ID default info fragment too*/
						detailsFragment.addCallerIdFragment(true);
					}
				}
				catch (Exception e) {
					// A navigation error is only logged, and the failure broadcast below is still
					// sent.
					Logger.error("VERIFY", "Error: " + e.getMessage());
				}				
			}
			
			// Receivers get the success flag, the two back-stack flags, the number, its type id
			// and the numeric result code.
			Intent i = new Intent ("MobibleVoipApplication_Broadcast_Verification_Done");
			i.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
			i.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", cleanBackStack);
			i.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", remove);
			i.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", detailsFragment.getPhoneNumber());
			i.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", detailsFragment.getPhoneNumberType().getId());
			i.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getValue());
			getBaseActivity().sendBroadcast(i);
		}
	}
	
	
	/** Broadcast success to fragments */
	public void broadcastSuccess(final VerificationResultCode code) {
		
		// Rebuilds the account's phone list under the lock before the success broadcast is sent.
		CLock.getInstance().myLock();
		try {
			
			UserAccount.PhoneNumberInfo info = getApp().userAccountHandler.getPhoneNumberInfo();
			// Copies each entry's phoneInfo in order and gives only the last one the wizard's
			// number type; with three entries, index 2 is retyped and an empty list leaves nothing
			// to retype.
			int phoneListSize = info.phoneVerifyInfoList.size();
			UserAccount.PhoneInfo[] contactNumbers = new UserAccount.PhoneInfo[phoneListSize];
			
			for (int i = 0; i < phoneListSize; ++i) {
				contactNumbers[i] = info.phoneVerifyInfoList.get(i).phoneInfo;
				if (i == phoneListSize-1)
					contactNumbers[i].phoneNrType = detailsFragment.getPhoneNumberType();
			}
			
			// Stores the rebuilt array back on the handler, passing true as the second argument.
			getApp().userAccountHandler.setPhoneNumbers(contactNumbers, true);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		
		Intent i = new Intent ("MobibleVoipApplication_Broadcast_Verification_Done");
		i.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
		i.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", detailsFragment.getPhoneNumber());
		i.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", detailsFragment.getPhoneNumberType().getId());
		i.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getValue());

		getBaseActivity().sendBroadcast(i);		
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// The cast fails if the parent is not a VerificationWizardDetailFragment; most methods
		// here rely on this reference.
		detailsFragment = (VerificationWizardDetailFragment) this.getParentFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutIds(), container, false);
		
		// A new view starts with no handled result, so any completed result can be processed.
		pendingResult = null;
		topInfo = (TextView)view.findViewById(R.id.TextView_TopInfo);
		extraInfo = (TextView)view.findViewById(R.id.TextView_ExtraInfo);
		codeInput = (EditText)view.findViewById(R.id.Input_VerifyCode);
		resendButton = (Button)view.findViewById(R.id.Button_Resend);
		redialButton = (Button)view.findViewById(R.id.Button_Redial);
		submitButton = (Button)view.findViewById(R.id.Button_SubmitVerifyCode);
		
		// Only recreation provides a saved state; otherwise the arguments are used, and they hold
		// what onPause saved, e.g. 12000 ms left on the SMS timer.
		if (savedInstanceState == null)
			savedInstanceState = getArguments();
		
		if (savedInstanceState != null) {
			smsTimerMillis = savedInstanceState.getLong("SmsTimerValue", SMS_TIMER_DEFAULT_MS);
			phoneTimerMillis = savedInstanceState.getLong("PhoneTimerValue", PHONE_TIMER_DEFAULT_MS);
		}
		
		switch (detailsFragment.getVerificationType()) {
		
			case Text : {
				topInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
				extraInfo.setVisibility(View.VISIBLE);
								
				resendButton.setEnabled(false);
				resendButton.setVisibility(View.VISIBLE);
				// A positive remaining time resumes the wait with the progress dialog; zero means
				// it already ran out, so resend is enabled immediately.
				if (smsTimerMillis > 0) {
					showProgress();
					startSmsTimer(smsTimerMillis);
				}
				else {
					resendButton.setEnabled(true);
				}		
				
				// The timer's ticks later overwrite this text with the remaining seconds.
				extraInfo.setText(String.format(
						java.util.Locale.US,
						getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimerMillis));

				break;
			}
			
			case PhoneCall : {
				topInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
				extraInfo.setVisibility(View.VISIBLE);
				
				redialButton.setVisibility(View.VISIBLE);
				redialButton.setEnabled(false);

				if (smsTimerMillis > 0) {
					startPhoneTimer(phoneTimerMillis);
				}
				else {
					resendButton.setEnabled(true);
				}
				
				extraInfo.setText(String.format(
						java.util.Locale.US,
						getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimerMillis));	
				
				// Marks any existing validation result as handled so a stale result does not fire
				// a broadcast as soon as this screen appears.
				CLock.getInstance().myLock();
				/* register a current verification result as pendingResult so it gets ignored during immediate processing */
				pendingResult = getApp().userAccountHandler.getValidationRequestResult();
				CLock.getInstance().myUnlock();
				
				break;
			}
			case Validate : {
				// The plain-entry case starts no timer and shows no resend or redial button.
				topInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));
				
				CLock.getInstance().myLock();
				/* register a current verification result as pendingResult so it gets ignored during immediate processing */
				pendingResult = getApp().userAccountHandler.getValidationRequestResult();
				CLock.getInstance().myUnlock();
				
				break;
			}
		}
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Logs one analytics click and submits, both while holding the lock.
				CLock.getInstance().myLock();

				try {
					
					mTracker.sendEventWithValue(
							getBaseActivity()
									.getResources()
									.getString(
											R.string.AnalyticsCategories_CallerID),
							getBaseActivity()
									.getResources()
									.getString(
											R.string.AnalyticsEventAction_CallerIdActCode),
							getBaseActivity()
								.getResources()
								.getString(
										R.string.AnalyticsEventLabel_TotalClicks),
							(long) 1);
					submitCode();
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
		});

		
		redialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CLock.getInstance().myLock();
				
				try {
					
				mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),(long) 1); 
				
				// Asks for a new verification call and locks the redial button for a full 30
				// seconds.
				getApp().userAccountHandler.requestCallVerification(detailsFragment.getPhoneNumber());
				redialButton.setEnabled(false);
				startPhoneTimer(PHONE_TIMER_DEFAULT_MS);								
				}
 		        finally {
		            CLock.getInstance().myUnlock();
		        }
			}
		});

		resendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CLock.getInstance().myLock();
				
				try {
				
				mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),(long) 1); 
				
				// Asks for a new SMS, shows the waiting dialog and locks the resend button for 20
				// seconds.
				getApp().userAccountHandler.requestTextVerification(detailsFragment.getPhoneNumber());
				resendButton.setEnabled(false);
				showProgress();
				startSmsTimer(SMS_TIMER_DEFAULT_MS);
				}
				finally {
			         CLock.getInstance().myUnlock();
			    }
			}
		});
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		/* We make sure any outstanding timers are cancelled */
		CLock.getInstance().myLock();
		try {
			// Stops the current timer so its callbacks no longer touch views that have been
			// destroyed; any Throwable here is ignored, including when no timer was ever started.
			countDownTimer.cancel();
		}
		catch (Throwable t) {
			
		}
		finally {
			 CLock.getInstance().myUnlock();
		}				
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Releases the parent reference, which onAttach sets again on the next attach.
		detailsFragment = null;
	}
	
	@Override
	public void onPause() {
		// Saves the remaining times into the arguments so a return from the back stack resumes the
		// countdown instead of restarting it, and dismisses the dialog while the screen is not
		// visible.
		saveTimers(getArguments());
		
		dismissProgress();
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)  {
		super.onSaveInstanceState(outState);
		// Covers recreation, such as rotation, where onCreateView receives this bundle directly.
		saveTimers(outState);
	}
	
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		// Both update broadcasts funnel into refreshState, which decides whether the new state
		// needs handling.
		subscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE",
				new BroadcastEvents.BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						refreshState();
					}
				});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE",
				new BroadcastEvents.BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						refreshState();
					}
				});
		super.registerBroadcastReceivers(subscription);
	}
}
