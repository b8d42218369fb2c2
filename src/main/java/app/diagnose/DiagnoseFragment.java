package app.diagnose;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.comm.control.CallSessionManager;
import app.comm.control.DialogFactory;
import app.comm.control.DiagnoseReport;
import app.comm.control.TestState;

import app.audio.mode.AudioDeviceInfo;
import app.audio.mode.AudioSettings;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.DrawerBaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipGain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class DiagnoseFragment extends BaseFragment
{
	/**
	 * Reference to the text view that contains the diagnose info.
	 */
	private TextView diagnoseText;

	/**
	 * This is set to the test info that has been build by the
	 * connection test while the fragment was running.
	 */
	private String testInfo;


	/**
	 * Reference to the send report button.
	 */
	private Button sendReportButton;

	/**
	 * Reference to the Ok button.
	 */
	private Button okButton;

	/**
	 * Reference to the Ok send anway button.
	 */
	private Button okSendAnywayButton;

	/**
	 * Reference to the progress dialog.
	 */
	private ProgressDialog progressDialog;


	/**
	 * The finished flag, indicates the test status.
	 */
	private boolean finished = false;

	/**
	 * Set once the RECORD_AUDIO permission has been requested in this process.
	 */
	private static boolean recordAudioRequested = false;


	/**
	 * The empty Bundle keeps getArguments() from returning null, so onPause and onResume can use
	 * it as their state store.
	 */
	public DiagnoseFragment()
	{
		// Creates the needed arguments.
		setArguments(new Bundle());
	}


	/**
	 * Build the recent events section of the report.
	 */
	private String buildEventsSection()
	{
		// Get a numer of events to include.
		int eventLimit = getResources().getInteger(R.integer.eventsLimit);
		ArrayList<AppLog.EventRecord> events = AppLog.DiagnosticsLog.getEvents(eventLimit);

		// The result.
		StringBuilder result = new StringBuilder();

		// Add the header and create a time format.
		result.append("\nLAST " + Integer.toString(eventLimit) + " EVENTS:\n\n");
		// The "s" field is not zero-padded, so 7 seconds prints as ":7", not ":07".
		SimpleDateFormat format = new SimpleDateFormat("d MMM. yyyy HH:mm:s");

		// Add them to the string builder.
		if(events != null)
		{
			for(AppLog.EventRecord r: events)
			{
				// A null event list produces only the header.
				result.append(format.format(r.time) + " " + r.message + "\n");
			}
		}

		// Return the result.
		return result.toString();
	}


	/**
	 * Build the permission information section.
	 */
	private String buildPermissionInfo()
	{
		StringBuilder result = new StringBuilder();

		// Check if we are on Android 6 (SDK 23) or greater. In that case we need to show the permission granted information.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// -----------------------------------------------
			// Add permission infos (if permission available).
			// -----------------------------------------------
			result.append("\nPERMISSION INFORMATION:\n\n");

			// Check if the READ_CONTACTS permission has been granted.
			if (ContextCompat.checkSelfPermission(getBaseActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			{
				result.append("Permission: READ_CONTACTS - GRANTED\n");
			} else
			{
				result.append("Permission: READ_CONTACTS - DENIED\n");
			}

			// Check if the RECORD_AUDIO permission has been granted.
			if (ContextCompat.checkSelfPermission(getBaseActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			{
				result.append("Permission: RECORD_AUDIO - GRANTED\n");
			} else
			{
				result.append("Permission: RECORD_AUDIO - DENIED\n");
			}

			// Check if the READ_PHONE_STATE permission has been granted.
			if (ContextCompat.checkSelfPermission(getBaseActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				result.append("Permission: READ_PHONE_STATE - GRANTED\n");
			} else
			{
				result.append("Permission: READ_PHONE_STATE - DENIED\n");
			}
		}

		return result.toString();
	}


	/**
	 * Build the phone settings.
	 */
	private String buildPhoneSettings()
	{
		// Get the proximity sensor name used for the information.
		String proximitySensorName = this.getApp().configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();

		// Build the phone settings section.
		String result = "\nPHONE DEFAULT SETTINGS\n\n";
		// Boolean device flags are written as "1" or "0".
		result += "  - UseSpecialSamsungAudioMangerFix : " + (AudioDeviceInfo.isSpecialSamsungModel() ? "1" : "0") + "\n";
		result += "  - OverruleVolumeControl : " + (AudioDeviceInfo.getInstance().isLegacyAudioRoute() ? "1" : "0") + "\n";
		result += "  - BoostSpeakerVolume : " + (AudioDeviceInfo.getInstance().isHtcOrSc6820Device() ? "1" : "0") + "\n";
		result += "  - BoostMicrophoneVolume : " + (AudioDeviceInfo.getInstance().isDefaultBoost() ? "1" : "0") + "\n";
		result += "  - AudioManagerForRinging : " + AudioDeviceInfo.getInstance().getDefaultRingingMode() + "\n";
		result += "  - 16kHzMicrophone : " + (AudioSettings.getInstance().is16kHzMicrophone() ? "1" : "0") + "\n";
		result += "  - MicrophoneGainPercentage : " + AudioSettings.getInstance().getMicrophoneGain(true) + "\n";
		result += "  - PreferredAudioMethod : " + AudioDeviceInfo.getInstance().getPreferredAudioMethod() + "\n";
		result += "  - InvertProximitySensorValues : " + AudioDeviceInfo.getInstance().getProximitySensorType(proximitySensorName) + "\n";
		result += "  - AudioManagerForSpeakerPhone : " + AudioDeviceInfo.getInstance().getAudioMode(true) + "\n";
		result += "  - RequestAudioFocus : " + AudioDeviceInfo.getInstance().getAudioStreamFlag() + "\n";
		result += "  - AudioManagerModeForCall : " + AudioDeviceInfo.getInstance().getCallAudioMode() + "\n";

		return result;
	}


	/**
	 * Build the display information section.
	 */
	private String buildDisplayInfo()
	{
		// Header of the section.
		String result = "\nDISPLAY INFORMATION:\n\n";

		// Get the displaymetrics that contain the window size in pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Add the screen resolution.
		result += this.getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels) + "\n";

		// Take the result label.
		final float factor = metrics.density;
		String label = "";
		// The density bounds are checked in order, so the first bound that is not exceeded names
		// the bucket. For example, a density of 2.625 gives XXHDPI and 0.5 gives LDPI.
		if(factor <= 0.75) { label = "LDPI"; } else if(factor <= 1.0) { label = "MDPI"; } else if(factor <= 1.5) { label = "HDPI"; } else if(factor <= 2.0) { label = "XHDPI"; } else if(factor <= 3.0) { label = "XXHDPI"; } else if(factor <= 4.0) { label = "XXXHDPI"; } else if(factor > 4.0) { label = "UNKNOWN"; }

		// Add the scaling factor.
		result += this.getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + label + ")\n";

		// Add the dpi value.
		result += this.getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + "\n";

		// Returns the result.
		return result;
	}


	/**
	 * Apply the orientation depending on the Boolean passed.
	 */
	private void applyOrientation(boolean state)
	{
		// Return if this is not a tablet.
		if(!getResources().getBoolean(R.bool.isTablet)) { return; }

		// If state is set, unlock the rotation. Else, lock the rotation to its current state.
		if(state)
		{
			// The sensor orientation undoes the lock applied when the test started. This path runs
			// only on tablets, because of the check above.
			getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			// Get the current rotation.
			final int currentRotation = getResources().getConfiguration().orientation;

			// Apply the orientation depending on the current orientation.
			switch(currentRotation)
			{
				case Configuration.ORIENTATION_LANDSCAPE :
				{
					// The rotation is fixed to the current landscape or portrait orientation so
					// the test is not restarted by a rotation while it runs.
					getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				}
				case Configuration.ORIENTATION_PORTRAIT :
				{
					getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				}
				// Undefined or square orientations leave the requested orientation unchanged.
				default:
					break;
			}
		}
	}


	/**
	 * Build the client server settings.
	 */
	private String buildServerSettings()
	{
		// Build the result.
		String result = "\nCLIENT SERVER SETTINGS\n\n";
		for(Map.Entry<String, Object> entry : this.getApp().configStorage.getPhoneSettingsMap().entrySet())
		{
			// Get the key and value.
			String key = entry.getKey();
			Object value = entry.getValue();
			// These keys are left out of the report even though they are part of the server
			// settings.
			if(key.compareTo("AllowDomainFronting") == 0 ||
					key.compareTo("DomainFrontingLogging") == 0 ||
					key.compareTo("NumberOfFingerprints") == 0 ||
					key.compareTo("ContactsPerFingerprint") == 0 ||
					key.compareTo("AllowOverlapWithOtherFingerprints") == 0)
				continue;

			// So, add the setting to the result.
			result += "  - " + key + " : " + value.toString() + "\n";
		}

		return result;
	}


	/**
	 * Build the user settings.
	 */
	private String buildUserSettings()
	{
		// Start the result with the header.
		String result = "\nUSER SETTINGS\n\n";

		// Iterate the user settings and add them to the result.
		for(Map.Entry<String, Object> entry : this.getApp().configStorage.getUserOverrideMap().entrySet())
		{
			// Get the key and value.
			String key = entry.getKey();
			Object value = entry.getValue();

			// So, add the setting to the result.
			result += "  - " + key + " : " + value.toString() + "\n";
		}

		return result;
	}




	/**
	 * Start the test.
	 */
	public void startTest()
	{
		// Check if there are currently calls active or the call host is running already.
		if (CallSessionManager.getInstance().getActiveCallCount() == 0 && !this.getApp().testHandler.isInStep())
		{
			// Add an event to the event log.
			AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Application, "-- start diagnose test --");

			// Start testing.
			this.diagnoseText.setText("\nStart testing, this can take serveral minutes ...\n");
			// The test is started while holding the same CLock that the broadcast receiver and the
			// lifecycle methods take. A TEST_CHANGED event therefore cannot update the views
			// halfway through the start.
			CLock.getInstance().myLock();
			// The test handler is only asked to start when no call is active and no test is already
			// running.
			this.getApp().testHandler.start("\nStart testing, this can take serveral minutes ...\n", this.getBaseActivity().getProximitySensorInfo());
			CLock.getInstance().myUnlock();
		}
	}




	/**
	 * Send the report.
	 */
	public void sendReport(boolean reportSuccess)
	{
		// Lock the diagnose.
		CLock.getInstance().myLock();
		// The lock and DebugLog.enter are paired with the finally block below. They are released
		// even if building the report or starting the intent throws.
		DebugLog.enter();
		try
		{
			// Get the needed data from the call control.
			DiagnoseReport diagnoseReport = this.getApp().testHandler.getResult();

			// Create a string builder.
			StringBuilder builder = new StringBuilder();
			if (reportSuccess) { builder.append("Diagnose OK"); }
			// Each section is built with "\n" and converted to the platform line separator. The
			// permission section is appended without this conversion.
			if (diagnoseReport != null) { builder.append(diagnoseReport.body.replace("\n", System.getProperty("line.separator"))); }

			// Add the user setting to the body text.
			builder.append(buildUserSettings().replace("\n", System.getProperty("line.separator")));

			// Add the server settings to the body text.
			builder.append(buildServerSettings().replace("\n", System.getProperty("line.separator")));

			// Add the phone settning to the report body.
			builder.append(buildPhoneSettings().replace("\n", System.getProperty("line.separator")));

			// Add the display info to the body text.
			builder.append(buildDisplayInfo().replace("\n", System.getProperty("line.separator")));

			// Add the permission granted for Android >= 6 (SDK 23).
			builder.append(buildPermissionInfo());

			// Add the event log to the report.
			builder.append(buildEventsSection().replace("\n", System.getProperty("line.separator")));

			ArrayList<String> attachments = new ArrayList<String>();

			// If we received a diagnose report, build the email using the data from the server.
			Intent emailIntent;
			if (diagnoseReport != null)
			{
				emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{diagnoseReport.recipient});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, diagnoseReport.subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
			}
			// So, we didn't receive the report from the server. Just send an
			// email report to the default email address.
			else
			{
				// Without a server report, the subject carries the device model and OS release so
				// the report can still be identified.
				final String subject = "TestReport: Android [" + Build.MODEL + " " + Build.VERSION.RELEASE + "]";
				emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"testreport@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
			}

			// First pop this fragment.
			this.getBaseActivity().popBackStackToAny(this.getFragmentTag());
			// This fragment is popped before the chooser starts, so returning from the mail client
			// does not land on the diagnose screen again.
			if (BaseActivity.canHandleIntent(this.getBaseActivity(), emailIntent))
			{
				// Just start the email intent.
				try
				{
					// Analytics tracking.
					mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

					// Start the intent.
					getBaseActivity().startActivityForResult(Intent.createChooser(emailIntent, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
				}
				catch (ActivityNotFoundException ex)
				{
					// We could not start the email intent, just show a toast
					// telling the user could not start an email client.
					this.getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), 1, 0);
				}
				catch (Exception ex)
				{
					Logger.write("Diagnose", "Exception occured: " + ex.getMessage());
				}
			} else
			{
				// We could not start the email intent, just show a toast
				// telling the user could not start an email client.
				this.getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), 1, 0);
			}

			// Save the application settings at this location.
			this.getApp().configStorage.save();
		}
		finally { DebugLog.exit(); CLock.getInstance().myUnlock(); }
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// If the RECORD_AUDIO permission has not been granted, ask for it
		// and do not start the test.
		boolean requestingPermission = false;

		// Check if we are on Android 6 (SDK 23) or greater. In that case the permission must be checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.getBaseActivity() != null)
		{
			// Check if the RECORD_AUDIO permission has been granted.
			if (ContextCompat.checkSelfPermission(this.getBaseActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
			{
				requestingPermission = true;
				Logger.write("PERMISSION", "[" + DiagnoseFragment.class.getName() + "] onActivityCreated() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

				// Ask for permission using a dialog with explanation to the user. If he presses OK, show the popup asking for permissions.
				this.getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
						new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Set the current context.
										final BaseActivity baseActivity = DiagnoseFragment.this.getBaseActivity();
										// After a first request, if no rationale should be shown,
										// the system may not show the permission prompt. The user
										// is sent to the app's settings page instead.
										if (baseActivity != null && (!recordAudioRequested || ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, android.Manifest.permission.RECORD_AUDIO)))
										{
											// Request the permission.
											recordAudioRequested = true;
											baseActivity.currentFragment = DiagnoseFragment.this;
											// Setting currentFragment first lets the activity
											// route the result of request code 6 back to this
											// fragment.
											ActivityCompat.requestPermissions(baseActivity,
													new String[]{android.Manifest.permission.RECORD_AUDIO},
													6);
										}
										else
										{
											try
											{
												//Open the specific App Info page:
												Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												// The "package:" URI opens the details page of this
												// app. If no activity handles it, the generic app
												// list opens.
												intent.setData(Uri.parse("package:" + DiagnoseFragment.this.getPackageName()));
												DiagnoseFragment.this.startActivity(intent);

											} catch (ActivityNotFoundException e)
											{
												//Open the generic Apps page:
												Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
												DiagnoseFragment.this.startActivity(intent);
											}
										}
									}
								}),
								new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
			}
		}

		// Do not continue the Activity functioning if we are requesting permissions.
		if (!requestingPermission)
		{
			// Lock the rotation.
			applyOrientation(false);

			// Get hold of the saved instance.
			if (savedInstanceState != null)
			{
				// Get the values of the finished flag.
				this.finished = savedInstanceState.getBoolean("Finished", true);
			}

			// Start the test.
			if (!this.finished)
			{
				// The test starts only when the fragment is new or the saved state says it had not
				// finished.
				this.startTest();
			}
		}

		// Let the base class do it's work.
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment.
		View fragmentView = inflater.inflate(getLayoutIds(), container, false);

		// -----------------------------------------------
		// Set references to the different views inside the layout.
		// Set the visibility on some elements.
		// Get some refereces.
		// -----------------------------------------------
		// Get a reference to the diagnostic text view.
		this.diagnoseText = (TextView)fragmentView.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);

		// Make the diagnostic text scrollable.
		this.diagnoseText.setMovementMethod(new ScrollingMovementMethod());

		// Get a reference to the send report button.
		this.sendReportButton = (Button)fragmentView.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);

		// Get a reference to the ok button.
		this.okButton = (Button)fragmentView.findViewById(R.id.LayoutDiagnoseButtonOk);

		// Get a reference to the ok send anyway button.
		this.okSendAnywayButton = (Button)fragmentView.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

		// Configure the click listener for the send report button.
		this.sendReportButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Apply the rotation lock depending on the finished flag.
				applyOrientation(DiagnoseFragment.this.finished);

				// Send the report back, indicating
				// diagnose was success or not.
				DiagnoseFragment.this.sendReport(false);
			}
		});

		// Configure the click listener for the ok button.
		this.okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Apply the rotation lock depending on the finished flag.
				applyOrientation(DiagnoseFragment.this.finished);

				// First check if we can pop this fragment.
				if (!DiagnoseFragment.this.getBaseActivity().popBackStackToAny(DiagnoseFragment.this.getFragmentTag()))
				{
					final BaseActivity baseActivity = DiagnoseFragment.this.getBaseActivity();
					if (baseActivity instanceof DrawerBaseActivity)
					{
						// Select the call screen (if currently not the callscreen).
						((DrawerBaseActivity) baseActivity).selectFragment(TabControlFragment.class);
					}
				}
			}
		});

		// Configure the click listener for the ok send anyway.
		this.okSendAnywayButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Apply the rotation lock depending on the finished flag.
				applyOrientation(DiagnoseFragment.this.finished);

				// Send the report back, indicating
				// diagnose was success.
				DiagnoseFragment.this.sendReport(true);
			}
		});

		// Set the buttons visibility to gone.
		this.sendReportButton.setVisibility(View.GONE);
		// All three buttons stay hidden until a finished test state arrives or onResume finds the
		// test stopped.
		this.okButton.setVisibility(View.GONE);
		this.okSendAnywayButton.setVisibility(View.GONE);

		// return the view.
		return fragmentView;
	}


	/**
	 * Rotation is unlocked here because applyOrientation(false) in onActivityCreated may have
	 * locked it.
	 */
	@Override
	public void onDestroy()
	{
		// Unlock the rotation.
		applyOrientation(true);

		// Call the base destroy.
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Call the base class.
		super.onPause();

		// Get hold of the state bundle.
		final Bundle state = this.getArguments();

		// Store the test info to the state.
		if (state != null)
		{
			// The arguments bundle stays with the fragment across pause and resume. onResume reads
			// TestInfo back from it once the test is no longer running.
			state.putString("TestInfo", this.testInfo);
			state.putBoolean("Finished", this.finished);
		}

		// Stop the test if it's running.
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Stop the test.
			this.getApp().testHandler.cancel();

			// Dismiss the progress bar.
			if (this.progressDialog != null)
			{
				// onPause has just stopped the test, so the progress dialog is cancelled too. The
				// next onResume then takes the not-running branch and shows the result buttons.
				this.progressDialog.cancel();
				this.progressDialog = null;
			}
		} finally { DebugLog.exit(); CLock.getInstance().myUnlock(); }
	}

	@Override
	public void onResume()
	{
		// Call the base class.
		super.onResume();

		// Lock the connect test.
		CLock.getInstance().myLock();
		DebugLog.enter();
		try
		{
			// Show the progress dialog if the test is running.
			if (this.getApp().testHandler.isInStep())
			{
				// Recreate the progress dialog.
				if (this.progressDialog == null)
				{
					// Create and show the progress dialog.
					progressDialog = ProgressDialog.show(getActivity(),
							getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle),
							getBaseResources().getString(R.string.Global_DialogTextPleaseWait), true, true, new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
									CLock.getInstance().myLock();
									DebugLog.enter();
									try
									{
										// Clearing the reference lets onResume create a new dialog
										// if the test is still running.
										DiagnoseFragment.this.progressDialog = null;
									} finally { DebugLog.exit(); CLock.getInstance().myUnlock(); }
								}
							});
				}
			}
			// So, the diagnose test is no longer running.
			else
			{
				// Get hold of the state bundle.
				final Bundle state = this.getArguments();
				// The stored test info is restored only when the test is no longer running. While
				// it runs, the dialog is shown instead.
				if (state != null) { this.testInfo = state.getString("TestInfo"); }

				// Check if we are on Android 6 (SDK 23) or greater. In that case a denied permission is explained.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.getBaseActivity() != null)
				{
					// Check if the RECORD_AUDIO permission has been granted.
					if (ContextCompat.checkSelfPermission(this.getBaseActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
					{
						// If RECORD_AUDIO is denied, the explanation text replaces any stored test
						// info.
						this.testInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
					}
				}

				// Set the text.
				this.diagnoseText.setText(buildPermissionInfo() + (this.testInfo != null ? testInfo : ""));

				// Set the buttons.
				this.sendReportButton.setVisibility(View.GONE);
				// A test that is not running shows the OK and send-anyway buttons, the same ones
				// shown after success.
				this.okButton.setVisibility(View.VISIBLE);
				this.okSendAnywayButton.setVisibility(View.VISIBLE);

				// Remove the progress bar if it's currently visible.
				if (this.progressDialog != null)
				{
					// Dismiss the dialog and reset the reference.
					this.progressDialog.cancel();
					this.progressDialog = null;
				}
			}
		} finally { DebugLog.exit(); CLock.getInstance().myUnlock(); }
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Store the current test info.
		outState.putString("TestInfo", this.testInfo);
		// The Finished flag saved here decides in onActivityCreated whether the test is started
		// again.
		outState.putBoolean("Finished", this.finished);

		// Let the base class do the default save.
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The permission section appears as soon as the view exists, before any test output.
		diagnoseText.setText(buildPermissionInfo());

		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Register the broadcast listeners for this fragment.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		// Let the base class register its receivers.
		super.registerBroadcastReceivers(broadcastSubscription);

		// Add the TEST_CHANGED broadcastsubscription.
		broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.TEST_CHANGED", new BroadcastEvents.BroadcastListener()
		{
			@Override public void receive(android.content.Intent intent)
			{
				CLock.getInstance().myLock();
				DebugLog.enter();
				try
				{
					// If the test is ready, mark this fragment, so the user
					// can leave the activity/application.
					DiagnoseFragment.this.finished = true;

					// Get the new test state.
					final int tmpState = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);
					// The flag was set to true just above, so a missing state extra (the -1
					// default) or any state other than inStep leaves the test counted as finished.
					if (tmpState != -1)
					{
						// Take the state.
						final TestState state = TestState.fromValue(tmpState);

						// Depending on the new state, get some info.
						switch (state)
						{
							case inStep:
							{
								// Get the new diagnose info.
								DiagnoseFragment.this.testInfo = getApp().testHandler.getStepText();
								// Only an inStep event sets finished back to false.
								// onActivityCreated restarts the test from a saved state only
								// while this flag is false.
								DiagnoseFragment.this.diagnoseText.setText(DiagnoseFragment.this.buildPermissionInfo() + DiagnoseFragment.this.testInfo);

								// Set the finished to false.
								DiagnoseFragment.this.finished = false;
								break;
							}

							case finished_failed:
							{
								// Add the result text.
								DiagnoseFragment.this.testInfo = getApp().testHandler.getStepText() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);

								// Set the new text.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									// Before Android 6 the permission section is empty, so only
									// the test info is shown.
									DiagnoseFragment.this.diagnoseText.setText(DiagnoseFragment.this.buildPermissionInfo() + "\n" + DiagnoseFragment.this.testInfo);
								} else
								{
									DiagnoseFragment.this.diagnoseText.setText(DiagnoseFragment.this.testInfo);
								}

								// Show the send report button.
								DiagnoseFragment.this.sendReportButton.setVisibility(View.VISIBLE);
								DiagnoseFragment.this.okButton.setVisibility(View.GONE);
								DiagnoseFragment.this.okSendAnywayButton.setVisibility(View.GONE);

								// Dismiss the dialog if it's currently showing.
								if (DiagnoseFragment.this.progressDialog != null)
								{
									// Dismiss the dialog and reset the reference.
									DiagnoseFragment.this.progressDialog.cancel();
									DiagnoseFragment.this.progressDialog = null;
								}
								break;
							}

							// testInfo is not refreshed for success. It keeps the text from the
							// last inStep event.
							case finished_success:
							{
								// Set the new text.
								DiagnoseFragment.this.diagnoseText.setText(DiagnoseFragment.this.buildPermissionInfo() + DiagnoseFragment.this.testInfo);

								// Show the ok buttons.
								DiagnoseFragment.this.sendReportButton.setVisibility(View.GONE);
								DiagnoseFragment.this.okButton.setVisibility(View.VISIBLE);
								DiagnoseFragment.this.okSendAnywayButton.setVisibility(View.VISIBLE);

								// Dismiss the dialog if it's currently showing.
								if (DiagnoseFragment.this.progressDialog != null)
								{
									// Dismiss the dialog and reset the reference.
									DiagnoseFragment.this.progressDialog.cancel();
									DiagnoseFragment.this.progressDialog = null;
								}
								break;
							}

							default:
								break;
						}
					}
				} catch (Throwable ex)
				{
					// Throwable is caught so that a failure while updating the views is only
					// logged. The finally block still releases the CLock.
					Logger.write("DIAGNOSE", "[" + getClass().getName() + "] receive() -> error: " + ex);
				} finally { DebugLog.exit(); CLock.getInstance().myUnlock(); }
			}
		});
	}


	/**
	 * Returns the layout id that is used by this fragment.
	 */
	public static int getLayoutIds() { return R.layout.fragment_diagnose; }

}
