/*
 * Shows a feedback form with a username, an issue type picked from a spinner, and a message capped
 * at 250 characters with a live count of characters left. Submitting passes the fields to the
 * app's userAccountHandler. Progress and outcome come back through a shared feedback-state object,
 * which handleSubmitState reads on resume and on each submit-update broadcast. Each state is
 * marked handled so its dialog or toast appears only once. Submits, cancels and state reads hold
 * CLock's myLock/myUnlock in try/finally, and the spinner position is kept in the arguments bundle
 * across pause and resume.
 */
package app.diagnose;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount.EIssueType;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.comm.control.DialogFactory;
import app.log.Logger;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class FeedbackFragment extends BaseFragment {

	private EditText usernameInput, feedbackInput;
	private Button submitButton;
	private TextView counterView;
	private ProgressDialog progressDialog;
	private Spinner issueSpinner;
	private ArrayAdapter<IssueTypeItem> issueAdapter; //spinner adapter
	/**
	 * Filled in onViewCreated with one item per EIssueType in enum order, so a spinner position
	 * indexes the same item here as in the adapter.
	 */
	private ArrayList<IssueTypeItem> issueTypes;
	
	/**
	 * An empty arguments bundle is set up front so onPause and onResume always have a bundle to
	 * store and read the spinner position.
	 */
	public FeedbackFragment() {
		setArguments(new Bundle());
	}
	
	/**
	 * Creates the indeterminate, cancelable dialog on first use and reuses it while WaitResponse
	 * updates repeat; hideProgress clears the reference, so the next call builds a fresh one.
	 */
	private void showProgress() {

		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getBaseActivity(), getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle), getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage), true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Cancelling the dialog cancels the pending submission on the shared feedback
					// state, under the same lock that submit uses.
					CLock.getInstance().myLock();
					try {
						getApp().userAccountHandler.getFeedbackState().cancel();
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			});
		}

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

		progressDialog.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
	}

	private void handleSubmitState() {

		CLock.getInstance().myLock();
		try {
			// The state object lives in userAccountHandler, not in this fragment, so a result that
			// arrives while the fragment is paused is still seen on the next onResume.
			final DialogFactory.FeedbackState feedbacKState = getApp().userAccountHandler.getFeedbackState();
			// skip a state that has already been handled
			if (!feedbacKState.isHandled()) {

				switch (feedbacKState.getState()) {

				case Idle:
					hideProgress();
					break;
				case WaitResponse:
					showProgress();
					break;
				case Error:
					hideProgress();
					// On error, Retry resubmits the current field contents with the issue at the
					// spinner's position; Back has no listener and just closes the dialog.
					getApp().userAccountHandler.showDialog(
							getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle),
							getBaseResources().getString(R.string.FeedbackActivity_ProgressError),
							new DialogFactory.DialogConfig.DialogButton(getBaseResources().getString(R.string.FeedbackActivity_ProgressRetry), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									CLock.getInstance().myLock();
									try {
										// The issue type is looked up through issueTypes by
										// position, which matches the adapter order built in
										// onViewCreated.
										getApp().userAccountHandler.submitFeedback(usernameInput.getText().toString(), issueTypes.get(issueSpinner.getSelectedItemPosition()).getIssueType(), feedbackInput.getText().toString());
									} finally {
										CLock.getInstance().myUnlock();
									}
								}
							}), new DialogFactory.DialogConfig.DialogButton(getBaseResources().getString(R.string.FeedbackActivity_ProgressBack), null));
					break;
				case Submitted:
					hideProgress();
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG, 0);
					// After the thank-you toast, the back stack is popped using this fragment's
					// tag.
					getBaseActivity().popBackStackToAny(getFragmentTag());
				}

				// Marked after the switch, so a repeated broadcast or a later onResume with the
				// same state does not show the dialog or toast again.
				feedbacKState.setHandled();
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Remaining = limit minus current length; for example, a limit of 250 with 37 characters typed
	 * shows 213. Locale.US keeps the digits ASCII.
	 */
	private void updateCounter(int maxCharCount) {
		counterView.setText(String.format(Locale.US, "%d", maxCharCount - feedbackInput.getText().toString().length()));
	}
	
	private void hideProgress() {
		if (progressDialog != null) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			progressDialog = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		View view = inflater.inflate(getLayoutIds(), container, false);
		
		issueSpinner = view.findViewById(R.id.issue_spinner);
		
		// Tints the spinner's background drawable with the ContentImage color, using SRC_ATOP.
		Drawable background = issueSpinner.getBackground();
		int color = ContextCompat.getColor(getBaseActivity(), R.color.ContentImage);
		background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		
		issueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
						// A selection set before the spinner has laid out its row comes without a view.
						Logger.debug("FRAGMENT", "Height = " + (v != null ? Integer.toString(v.getHeight()) : "-"));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		
		usernameInput = view.findViewById(R.id.Input_Username);
		// Shows the soft keyboard when the username field gains focus and hides it when focus
		// leaves.
		usernameInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(usernameInput, InputMethodManager.SHOW_IMPLICIT);
				} else {
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
				}
			}
		});
		
		feedbackInput = view.findViewById(R.id.Input_Feedback);
		feedbackInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}

		});
		feedbackInput.addTextChangedListener(new TextWatcher() {

			@Override public void afterTextChanged(Editable s) {
				// 250 matches the LengthFilter set on this field in onResume; the counter
				// refreshes only after an edit.
				updateCounter(250);
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		
		submitButton = view.findViewById(R.id.Button_SubmitFeedback);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Submits only when both text fields are non-empty and an issue is selected.
				// Otherwise the first failing check decides the reaction: with a username but no
				// message, focus moves to the message field and the missing-fields toast shows.
				if (!usernameInput.getText().toString().equals("") && !feedbackInput.getText().toString().equals("") && issueSpinner.getSelectedItem() != null) {
					CLock.getInstance().myLock();
					try {
						// Both analytics events name the chosen issue type in brackets after the
						// send-feedback action; the first also carries a click count of 1.
						mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Feedback),
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback)
										+ " [ " + ((IssueTypeItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]",
								getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
								(long) 1);
						
						mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.FirebaseAnalyticsEvent_Customer_Service),
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback)
										+ " [ " + ((IssueTypeItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]");
						// The result is not returned here; it arrives later as state changes,
						// delivered through the broadcast registered below.
						getApp().userAccountHandler.submitFeedback(usernameInput.getText().toString(), ((IssueTypeItem) issueSpinner.getSelectedItem()).getIssueType(), feedbackInput.getText().toString());
					} finally {
						CLock.getInstance().myUnlock();
					}

				} else if (usernameInput.getText().toString().equals("")) {
					usernameInput.requestFocus();
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
				} else if (feedbackInput.getText().toString().equals("")) {
					feedbackInput.requestFocus();
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
				} else {
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.FeedbackActivity_Spinner_notSelected), Toast.LENGTH_LONG, 0);
				}

			}

		});
		
		counterView = view.findViewById(R.id.Feedback_counter);
		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Bundle arguments = getArguments();
		
		if (arguments != null) {
			// Stores the spinner position so onResume can restore it after the fragment returns.
			arguments.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs first so any result that arrived while paused is shown or cleared before the fields
		// are refilled.
		handleSubmitState();
		
		Bundle arguments = getArguments();

		// The issueTypeNotListed id is used as a spinner position until onPause has stored one,
		// which covers the first resume.
		int defaultIssueId = EIssueType.issueTypeNotListed.getId();

		if (arguments != null) {
			int pos = arguments.getInt("IssueTypePos", defaultIssueId);
			if (issueSpinner != null) {
				// The adapter is already set in onViewCreated, so this selection has items to
				// apply to.
				issueSpinner.setSelection(pos);
			}
		}
		
		CLock.getInstance().myLock();
		try {
			// A logged-on user's name is filled in and locked. Otherwise the field is cleared and
			// editable, so text typed before a pause is dropped on resume.
			if (getApp().userAccountHandler.getCurrentUserState() == UserState.LoggedOn) {
				String accountName = getApp().userAccountHandler.getUserName();
				usernameInput.setText(accountName != null ? accountName : "");
				usernameInput.setEnabled(false);
			} else {
				usernameInput.setText("");
				usernameInput.setEnabled(true);
			}
		} finally {
			CLock.getInstance().myUnlock();
		}

		// Caps the username at 40 characters and the feedback at 250; the 250 matches the limit
		// passed to updateCounter.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(40);
		usernameInput.setFilters(FilterArray);
		FilterArray[0] = new InputFilter.LengthFilter(250);
		feedbackInput.setFilters(FilterArray);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Writes the position under the same key used in the arguments bundle.
		state.putInt("IssueTypePos" ,issueSpinner.getSelectedItemPosition());
		super.onSaveInstanceState(state);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		issueTypes = new ArrayList<IssueTypeItem>();
		
		for (EIssueType issueType : EIssueType.values()) {
			// Each enum constant's label is looked up by name as a string resource
			// FeedbackActivity_Enum_<name> in the app package.
			IssueTypeItem item = new IssueTypeItem(issueType, getBaseResources().getIdentifier("FeedbackActivity_Enum_" + issueType.name(), "string", getPackageName()));
			issueTypes.add(item);
		}
		
		issueAdapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_item, issueTypes);
		issueSpinner.setAdapter(issueAdapter);
		// Tells the spinner to redraw its rows from the freshly built list.
		issueAdapter.notifyDataSetChanged();
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
		// Each submit-update broadcast re-reads the shared feedback state through
		// handleSubmitState.
		broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new BroadcastEvents.BroadcastListener() {

			@Override
			public void receive(Intent intent) {
				handleSubmitState();
			}

		});
	}
	
	public static int getLayoutIds(){
		return R.layout.fragment_feedback;
	}
	
	/**
	 * The spinner's ArrayAdapter shows each row via toString, which resolves the label through the
	 * enclosing fragment's resources each time it is called.
	 */
	public class IssueTypeItem{
		private int stringResId;
		private EIssueType issueType;
		
		public IssueTypeItem(EIssueType issueType, int stringResId) {
			this.stringResId = stringResId;
			this.issueType = issueType;
		}
		
		public EIssueType getIssueType(){
			return issueType;
		}
		
		@Override
		public String toString(){
			return FeedbackFragment.this.getBaseResources().getString(stringResId);
		}
	}
}
