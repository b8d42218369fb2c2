/*
 * Drives the new-account registration screen: a provider list in one pane and a form for user
 * name, password, email, country and phone in another, with portrait mode showing one pane at a
 * time. Provider lists come either from userAccountHandler in onResume or through the
 * PROVIDER_LIST_STATE broadcast. A chosen entry sets brand, product, wxxProduct and label, which
 * the register button passes to createMvUser once validateInput passes. The outcome comes back as
 * a REGISTRATION broadcast handled by onRegistrationResult. State lives in the fragment's
 * arguments bundle: saveState writes it on pause and on instance save, and onCreate reads it back
 * through restoreState.
 */
package app.diagnose;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.comm.control.AppUserControl;
import app.comm.control.ConfigStorage;
import app.comm.control.DialogFactory;
import app.comm.plans.PlanRegistry;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.AppLog;
import shared.MobileVoip.MobileApplication;

public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigStorage.CountryInfo>
{
	private EditText userNameField;
	private EditText passwordField;
	private EditText repeatPasswordField;
	private EditText emailField;
	private CountryTextView countryView;
	private CheckBox termsCheckBox;
	private TextView termsTextView;
	private TextView policyTextView;
	private EditText phonePrefixField;
	private EditText phoneNumberField;
	private Button registerButton;
	private Button ratesButton;
	private Button labelsButton;
	private ProviderAdapter providerAdapter;
	private ListView providerList;
	/**
	 * Provider list from userAccountHandler. It is null until one arrives and is then kept, so
	 * later onResume calls don't ask the handler again.
	 */
	private ArrayList<DialogFactory.ProviderEntry> providers = null;
	/**
	 * Set in onResume when the fixed default product id is taken. It makes the form the first
	 * pane, and it changes back handling, hint display and the labels button's visibility.
	 */
	private boolean defaultWxxSet = false;
	/**
	 * Set when a list arrives while a default product is in use, so the help hint is shown later,
	 * when the user goes back to the list.
	 */
	private boolean displayProviderHint = false;
	/**
	 * True from a Receiving state, or from onResume starting the wait, until stopWaiting. It stays
	 * set when onBackPressed closes the loading dialog, so the labels button can reopen it.
	 */
	private boolean waitingForProviders = false;
	private TextView headerText;
	private View mainPane;
	private View detailPane;
	private ProgressDialog progressDialog;
	private ConfigStorage.CountryInfo selectedCountry = null;
	/**
	 * brand, product and wxxProduct identify the chosen provider and go to createMvUser. -1 means
	 * nothing is chosen. wxxProduct is the key matched against provider and plan entries.
	 */
	private int brand = -1;
	private int product = -1;
	private int wxxProduct = -1;
	/**
	 * Provider display name. It is shown in the header, used in the success message and used to
	 * build the legal and rates page addresses.
	 */
	private String label = null;
	/**
	 * Hold restored values only; onResume copies them into their fields when they are non-empty.
	 */
	private String userName = null;
	private String phoneNumber = null;
	/**
	 * Which pane is in front in portrait: true for the form, false for the provider list.
	 */
	private Boolean detailVisible = false;

	public RegistrationFragment()
	{
		mTitle = "Registration";
		// An empty arguments bundle is set up front because saveState writes its state into the
		// arguments and onCreate reads it from there.
		setArguments(new Bundle());
	}

	/**
	 * UI checks before sending the registration request
	 * 
	 * @return true = fields and values seems to be valid and correct
	 */
	private boolean validateInput()
	{
		// First check if the user selected a provider label
		if (label == null || label.length() == 0)
		{
			// Checks run in a fixed order and stop at the first failure, so the user sees one
			// warning at a time. Each warning uses the shared userAccountHandler dialog with a
			// single OK button that has no action.
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (userNameField.getText().toString().length() == 0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAskForUsername), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (userNameField.getText().toString().length() < 4)
		{
			// Names shorter than 4 characters land here. With the next branch the accepted length
			// is 4 to 39 inclusive, so "abc" is refused, a 39-character name passes and a
			// 40-character one is refused.
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (userNameField.getText().toString().length() > 39)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (passwordField.getText().toString().length() == 0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAskForPassword), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0)
		{
			// The passwords must match exactly, case included, because compareTo returns 0 only
			// for identical strings. passwordWatcher applies the same test live by recoloring the
			// repeat field.
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (emailField.getText().toString().length() == 0)
		{
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAskForEmail), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if ((emailField.getText().toString().contains("@") == false) || (emailField.getText().toString().contains(".") == false))
		{
			// This is only a loose shape test: the text needs an '@' and a '.' anywhere, so "a@b"
			// fails while "a.b@c" passes.
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersInvalidEmail), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if ((selectedCountry == null) || (selectedCountry.dialingCode == null))
		{
			// A country counts as selected only when it has a dialing code, because the register
			// button passes selectedCountry.dialingCode to createMvUser.
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_SelectYourCountryToast), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else if (termsCheckBox != null && termsCheckBox.isChecked() == false)
		{
			// The terms check is skipped when the checkbox is absent from the layout.
			getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
			     .getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Ends either kind of wait. The progress dialog is closed and discarded, and the flag read by
	 * the labels button and by onBackPressed is cleared.
	 */
	private void stopWaiting()
	{
		this.dismissProgressDialog();
		this.waitingForProviders = false;
	}

	private void showProviders(ArrayList<DialogFactory.ProviderEntry> p_Providers, int p_SelectedId)
	{
		if (p_Providers != null)
		{
			// A fresh adapter is built on every call, which recomputes its letter headers.
			// p_SelectedId decides which entry gets the '*' header. A null list empties the
			// ListView instead.
			providerAdapter = new ProviderAdapter(getApp(), R.layout.listview_row_provider_item, p_Providers, p_SelectedId);

			providerList.setAdapter(providerAdapter);
			this.providerAdapter.notifyDataSetChanged();
		}
		else
		{
			providerList.setAdapter(null);
		}
	}

	private String getProviderUrl(String p_label)
	{
		// Maps a provider label to a web base that always ends in '/'. A few labels, compared
		// ignoring case, have fixed addresses or other domains. Any other label becomes a host
		// name with spaces removed, so "My Voip" yields a .com host built from "MyVoip".
		return p_label.compareToIgnoreCase("discountvoip uk") == 0 ? "https://www.provider-one.example/" :
		       p_label.compareToIgnoreCase("voipcheapcom") == 0 ? "https://www.provider-two.example/" :
		       p_label.compareToIgnoreCase("voipcheapuk") == 0 ? "https://www.provider-three.example/" :
		       p_label.compareToIgnoreCase("sparvoip") == 0 ? String.format(Locale.US, "https://www.%s.de/", p_label.replace(" ", "")) :
		       p_label.compareToIgnoreCase("nonoh") == 0 ? String.format(Locale.US, "https://www.%s.net/", p_label.replace(" ", "")) :
		       String.format(Locale.US, "https://www.%s.com/", p_label.replace(" ", ""));
	}

	private void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			// The field is nulled after dismissing, so the next showLoadingDialog or
			// setRegistrationWaiting call creates a new dialog instead of reusing this one.
			progressDialog = null;
		}
	}

	private void openLegalPage(String p_label, boolean p_openPrivacyPolicy)
	{
		if (p_label == null || (p_label != null && p_label.isEmpty()))
		{
			p_label = "exampleprovider"; // fallback to enable Terms+Policy Links on registration on first start of app (before any selection was made)
		}

		Uri uri;
		if (p_openPrivacyPolicy)
		{
			// The page path is appended straight to the base from getProviderUrl, which already
			// ends with '/'.
			uri = Uri.parse(getProviderUrl(p_label) + "privacy");
			mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy), p_label, 1);
		}
		else
		{
			uri = Uri.parse(getProviderUrl(p_label) + "terms_of_use");
			mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationTermOfUse), p_label, 1);
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// canHandleIntent is checked first, and the launch still catches
		// ActivityNotFoundException. Both failures show the same toast, centered horizontally near
		// the top of the screen at a 100-pixel vertical offset.
		if (BaseActivity.canHandleIntent(getBaseActivity(), intent) == false)
		{
			Toast cCustomToast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
			cCustomToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
			cCustomToast.show();
		}
		else
		{
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException exception)
			{
				Toast cCustomToast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
				cCustomToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
				cCustomToast.show();
			}
		}
	}

	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			this.detailVisible = savedInstanceState.getBoolean("DetailVisible", false);
			// Brand and Product fall back to 0 when missing. WxxProduct falls back to -1, the
			// value onResume treats as "no selection" and replaces with its default.
			this.brand = savedInstanceState.getInt("Brand");
			this.product = savedInstanceState.getInt("Product");
			this.wxxProduct = savedInstanceState.getInt("WxxProduct", -1);
			this.label = savedInstanceState.getString("Label");
			this.userName = savedInstanceState.getString("UserName");
			this.phoneNumber = savedInstanceState.getString("PhoneNumber");
			// The country is restored through Java serialization, so ConfigStorage.CountryInfo
			// must stay Serializable for putSerializable and this cast to work.
			this.selectedCountry = (ConfigStorage.CountryInfo) savedInstanceState.getSerializable("Country");
			this.defaultWxxSet = savedInstanceState.getBoolean("DefaultWxxSet");
			this.displayProviderHint = savedInstanceState.getBoolean("DisplayProviderHint");
		}
	}

	private void saveState()
	{
		// Writes into the fragment's own arguments bundle rather than the system's saved-state
		// bundle, which is why onCreate reads the arguments back.
		Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			// If the header or any form field holds focus, the form pane was in use. detailVisible
			// is then forced true so the form shows again after restore.
			if (headerText.hasFocus() ||
			     userNameField.hasFocus() ||
			     passwordField.hasFocus() ||
			     repeatPasswordField.hasFocus() ||
			     phonePrefixField.hasFocus() ||
			     emailField.hasFocus() ||
			     phoneNumberField.hasFocus() ||
			     countryView.hasFocus())
			{
				this.detailVisible = true;
			}

			bundle.putBoolean("DetailVisible", this.detailVisible);
			bundle.putInt("Brand", this.brand);
			bundle.putInt("Product", this.product);
			bundle.putInt("WxxProduct", this.wxxProduct);
			bundle.putString("Label", this.label);
			// The user name and phone number are taken from what is typed in the fields, not from
			// the userName and phoneNumber members, so onResume can put back what the user
			// entered.
			bundle.putString("UserName", userNameField.getText().toString());
			bundle.putString("PhoneNumber", phoneNumberField.getText().toString());
			bundle.putSerializable("Country", selectedCountry);
			bundle.putBoolean("DefaultWxxSet", this.defaultWxxSet);
			bundle.putBoolean("DisplayProviderHint", this.displayProviderHint);
		}
	}

	private void applyProviderSelection()
	{
		// Resolves wxxProduct into brand, product and label. It looks first in the received
		// provider list, stopping at the first match. Only if that fails does it look in
		// PlanRegistry's plans, where the last match wins because that loop has no break. If
		// neither list has the id, the old brand, product and label stay.
		boolean useDefault = true;
		if (providers != null)
		{
			for (DialogFactory.ProviderEntry cProviderEntry : providers)
			{
				if (cProviderEntry.wxxProduct == wxxProduct)
				{
					useDefault = false;
					brand = cProviderEntry.brand;
					product = cProviderEntry.product;
					wxxProduct = cProviderEntry.wxxProduct;
					label = cProviderEntry.label;
					break;
				}
			}
		}

		if (useDefault)
		{
			List<DialogFactory.ProviderEntry> cPlanList = PlanRegistry.getInstance().getPlans();
			for (DialogFactory.ProviderEntry cPlanEntry : cPlanList)
			{
				if (cPlanEntry.wxxProduct == wxxProduct)
				{
					brand = cPlanEntry.brand;
					product = cPlanEntry.product;
					wxxProduct = cPlanEntry.wxxProduct;
					label = cPlanEntry.label;
				}
			}
		}

		// The header title is refreshed only for a non-empty label; a null or empty label leaves
		// the previous title.
		if (label != null && label.compareToIgnoreCase("") != 0)
		{
			headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
		}
	}

	private void updatePaneVisibility()
	{
		// Does nothing when either pane is missing from the layout. The labels button is toggled
		// only when a default product was set: it is shown with the form and hidden with the list.
		if ((mainPane != null) && (detailPane != null))
		{
			if (this.detailVisible == false)
			{
				this.mainPane.setVisibility(View.VISIBLE);
				this.detailPane.setVisibility(View.GONE);

				if (this.defaultWxxSet == true)
				{
					if (this.labelsButton != null)
					{
						this.labelsButton.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				this.mainPane.setVisibility(View.GONE);
				this.detailPane.setVisibility(View.VISIBLE);

				if (this.defaultWxxSet == true)
				{
					if (this.labelsButton != null)
					{
						this.labelsButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void setRegistrationWaiting(boolean asyncCall)
	{
		// true means waiting for the provider list: the flag is set, and the loading dialog
		// appears only when no default product was chosen. false means a registration request is
		// running, so the registration progress dialog is shown instead.
		if (asyncCall)
		{
			this.waitingForProviders = true;

			if (!this.defaultWxxSet)
			{
				showLoadingDialog();
			}
		}
		else
		{
			// An existing dialog, such as the provider loading one, is reused and only its message
			// is replaced, so the field tracks a single dialog.
			if (progressDialog == null)
			{
				// Both flags are true, so the dialog is indeterminate and the user can cancel it.
				progressDialog = ProgressDialog.show(this.getActivity(), getResources().getString(R.string.hello), getResources()
				     .getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage), true, true);
			}

			if (!progressDialog.isShowing())
			{
				progressDialog.show();
			}

			progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
		}
	}

	private void showLoadingDialog()
	{
		// Uses the same reuse pattern as the registration dialog but with the provider loading
		// message. The labels button calls this again when the list is reopened while the wait is
		// still on.
		if (progressDialog == null)
		{
			progressDialog = ProgressDialog.show(this.getActivity(), getResources().getString(R.string.hello), getResources()
			     .getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage), true, true);
		}

		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}

		progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
	}

	private void showProviderHelp()
	{
		String message, header, ok;
		header = getResources().getString(R.string.RegistrationActivity_Hint);
		// The help text is a format string filled with the application's name.
		message = String.format(getResources().getString(R.string.RegistrationActivity_ProviderHelp), getApp().getAppName());
		ok = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);

		getApp().userAccountHandler.showDialog(header, message, null, new DialogFactory.DialogConfig.DialogButton(ok, null));
	}

	void onRegistrationResult(boolean success, int errorCode, String errorString, String errorHeader)
	{
		// Any running wait ends first. The current activity, or BaseActivity.instance when none is
		// current, supplies resources for analytics. If both are null, analytics are skipped.
		this.stopWaiting();

		BaseActivity lCurrent = BaseActivity.currentActivity;
		if (lCurrent == null)
		{
			lCurrent = BaseActivity.instance;
		}

		if (success)
		{
			// On success the host activity reports RESULT_OK and calls are unblocked before the
			// success dialog appears.
			this.getActivity().setResult(Activity.RESULT_OK);

			getApp().callEventsHandler.setCallBlocked(false);
			/*** start analytics ***/
			final BaseActivity finalCurrent3 = lCurrent;
			final AppUserControl userAccount = this.getApp().userAccountHandler;

			if (finalCurrent3 != null)
			{
				mTracker.sendEventWithValue(finalCurrent3.getResources().getString(R.string.AnalyticsCategories_NewUser), finalCurrent3.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk), finalCurrent3.getResources()
				     .getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

				mTracker.sendEvent(finalCurrent3.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration), finalCurrent3.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk));
			}
			/*** end analytics ***/

			final DialogInterface.OnClickListener userAccountCallback = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The buy-credit button starts in-app billing only once the account has
					// reached LoggedOn; in any other state the click does nothing here.
					if (userAccount.getCurrentUserState() == IUserAccount.UserState.LoggedOn)
					{
						if (finalCurrent3 != null)
						{
							mTracker.sendEventWithValue(finalCurrent3.getResources().getString(R.string.AnalyticsCategories_Registration), finalCurrent3.getResources().getString(R.string.AnalyticsEventAction_BuyCredit), finalCurrent3
							     .getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
						}

						// startInAppBilling runs while the shared CLock is held, the same lock
						// taken by onResume and onProviderListState.
						CLock.getInstance().myLock();
						userAccount.startInAppBilling();
						CLock.getInstance().myUnlock();
					}
				}
			};

			// The message is filled with the user name still in the field and the chosen label. It
			// is shown before popBackStackToAny removes this fragment.
			getApp().userAccountHandler.showDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameField.getText(), this.label),
			     new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), userAccountCallback),
			     new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.close), null));

			getBaseActivity().popBackStackToAny(getFragmentTag());
		}
		else
		{
			// Failures go to the diagnostics log with text and code, for example "Create result:
			// <text> (5)" for error code 5.
			AppLog.DiagnosticsLog.log(AppLog.DiagnosticCategory.Creation, String.format(Locale.US, "Create result: %s (%d)", errorString, errorCode));
			/*** start analytics ***/

			if (lCurrent != null)
			{
				mTracker.sendEventWithValue(lCurrent.getResources().getString(R.string.AnalyticsCategories_NewUser), lCurrent.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk), lCurrent.getResources()
				     .getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

				mTracker.sendEvent(lCurrent.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration), lCurrent.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk));
			}
			/*** end analytics ***/

			// Inform the user that registration failed
			getApp().userAccountHandler.showDialog(errorHeader, errorString, new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
		}
	}

	/**
	 * Callback from the TokenCompleteTextView Country for adding selected token
	 * to the Country list
	 */
	@Override
	public void onTokenAdded(ConfigStorage.CountryInfo token)
	{
		selectedCountry = token;
		// A token without a dialing code is dropped by clearing selectedCountry, which makes
		// validateInput ask for a country. Otherwise the prefix field gets a plus sign and the
		// code, so code "44" shows as "+44".
		if (selectedCountry.dialingCode != null)
		{
			phonePrefixField.setText("+" + selectedCountry.dialingCode);
		}
		else
		{
			selectedCountry = null;
		}
	}

	/**
	 * Callback from the TokenCompleteTextView Country for removing a token from
	 * the list
	 */
	@Override
	public void onTokenRemoved(ConfigStorage.CountryInfo token)
	{
		/** clear selected country token */
		selectedCountry = null;
		// Clearing the prefix keeps the prefix field in step with the now-empty country selection.
		phonePrefixField.setText("");
	}

	public void onProviderListState(Intent intent)
	{
		CLock.getInstance().myLock();
		// Runs for each PROVIDER_LIST_STATE broadcast while the shared CLock is held. The int
		// extra is read with -1 when absent and mapped to a state by ProviderListState.fromValue.
		DialogFactory.ProviderListState state = DialogFactory.ProviderListState.fromValue(intent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1));
		switch (state)
		{
			case Receiving:
				setRegistrationWaiting(true);
				break;

			case Received:
				stopWaiting();
				// The wait ends and the list is fetched from the handler. With a default product,
				// the hint is deferred by setting the flag and the default is resolved against the
				// new list. Without one, the help dialog appears right away.
				providers = getApp().userAccountHandler.getReceivedProviders(false);
				if (providers != null)
				{
					showProviders(providers, getApp().userAccountHandler.getApplicationCode());

					if (this.defaultWxxSet == true)
					{
						this.displayProviderHint = true;
						this.applyProviderSelection();
					}
					else
					{
						showProviderHelp();
					}
				}
				break;

			case Idle:
				stopWaiting();
				break;
		}
		CLock.getInstance().myUnlock();
	}

	/**
	 * framework method when fragment leaves with back button
	 * 
	 * @return true if the back press was handled
	 */
	@Override
	public boolean onBackPressed()
	{
		Boolean handled = false;
		int orientation = this.getResources().getConfiguration().orientation;

		// Back is handled only in portrait, where the panes replace each other; in other
		// orientations false is returned.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// With a default product the form is the first pane, so back from the list goes to the
			// form, while back from the form is left unhandled. Without one, back from the form
			// returns to the list and repeats the provider hint when flagged.
			if (defaultWxxSet == true)
			{
				if (this.detailVisible == false)
				{
					if (this.waitingForProviders)
					{
						// The loading dialog is closed but waitingForProviders stays set, so the
						// labels button can show it again.
						this.dismissProgressDialog();
					}

					this.mainPane.setVisibility(View.GONE);
					this.detailPane.setVisibility(View.VISIBLE);
					handled = true;
					this.detailVisible = true;
				}
			}
			else
			{
				if (this.detailVisible == true)
				{
					this.mainPane.setVisibility(View.VISIBLE);
					this.detailPane.setVisibility(View.GONE);
					this.detailVisible = false;
					if (this.displayProviderHint == true)
					{
						showProviderHelp();
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// the state is kept in the arguments (see saveState)
		Bundle bundle = savedInstanceState;
		// When the system passes saved state, the arguments bundle filled by saveState is restored
		// instead of the saved-state bundle. On a first creation with no saved state, nothing is
		// restored.
		if (bundle != null)
			bundle = this.getArguments();

		if (bundle != null)
		{
			this.restoreState(bundle);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		DebugLog.debug(this, "onCreateView - Start");
		mTitle = this.getResources().getString(R.string.register_fragment_title);

		View rootView = inflater.inflate(getLayoutIds(), container, false);

		providerList = ((ListView) rootView.findViewById(R.id.ListViewSelectLabel));

		mainPane = rootView.findViewById(R.id.main_pane);
		detailPane = rootView.findViewById(R.id.detail_pane);

		providerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// Selecting a row copies the entry's ids and label, which the register button and
				// the rates and legal links read later. In portrait the form pane then replaces
				// the list.
				DialogFactory.ProviderEntry cData = providerAdapter.getItem(position);
				brand = cData.brand;
				product = cData.product;
				wxxProduct = cData.wxxProduct;
				label = cData.label;

				if (label != null && label.compareToIgnoreCase("") != 0)
				{
					headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
					// send label selected event to analytics
					mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources()
					     .getString(R.string.AnalyticsEventAction_RegistrationLabelSelected), label, 1);
				}

				int orientation = getResources().getConfiguration().orientation;

				if (orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					mainPane.setVisibility(View.GONE);
					detailPane.setVisibility(View.VISIBLE);
					detailVisible = true;
				}
			}

		});

		headerText = ((TextView) rootView.findViewById(R.id.RegistrationTextViewHeader));
		userNameField = ((EditText) rootView.findViewById(R.id.RegistrationEditTextUserName));
		passwordField = ((EditText) rootView.findViewById(R.id.RegistrationEditTextPassword));
		repeatPasswordField = ((EditText) rootView.findViewById(R.id.RegistrationEditTextRepeatPassword));
		// The same watcher is attached to both password fields, so editing either one rechecks the
		// match.
		passwordField.addTextChangedListener(passwordWatcher);
		repeatPasswordField.addTextChangedListener(passwordWatcher);
		emailField = ((EditText) rootView.findViewById(R.id.RegistrationEditTextEmail));
		countryView = ((CountryTextView) rootView.findViewById(R.id.textview_registration_country));
		// set email from Google Account
		AccountManager accountManager = AccountManager.get(this.getApp());
		// Matches names made of word characters, dots or dashes, then '@', dotted host parts and a
		// 2 to 4 letter ending, in any case. The first Google account that matches fills the email
		// field; without a match the field stays empty.
		Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Account[] accounts = accountManager.getAccountsByType("com.google");

		for (Account account : accounts)
		{
			if (emailPattern.matcher(account.name).matches())
			{
				emailField.setText(account.name, TextView.BufferType.EDITABLE);
				break;
			}
		}
		// country
		countryView.allowCollapse(true);
		// At most one country token is allowed, with no duplicates and suggestions after the first
		// typed character. The token listener routes adds and removes to onTokenAdded and
		// onTokenRemoved.
		countryView.allowDuplicates(false);
		countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		countryView.setTokenLimit(1);
		countryView.setTokenListener(this);
		countryView.setThreshold(1);
		countryView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each edit sends COUNTRY_CHANGED. The subscription in registerBroadcastReceivers
				// answers it by telling countryView that its adapter changed.
				Intent i = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
				getBaseActivity().sendBroadcast(i);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		phonePrefixField = ((EditText) rootView.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix));
		phoneNumberField = ((EditText) rootView.findViewById(R.id.RegistrationEditTextPhoneNumber));

		// terms checkbox: commit or cancel the autofill request and enable the register button
		termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxTermsPolicy);
		termsCheckBox.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// On API 26 and later, the autofill manager is fetched so a pending save-password
				// request can be committed when terms are ticked or cancelled when unticked. A
				// failure while fetching services or hiding the keyboard is caught and leaves
				// manager as it was.
				AutofillManager manager = null;
				try
				{ // cancel or commit save password request of passwordmanager or
				  // google autofill
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					{
						manager = requireContext().getSystemService(AutofillManager.class);
					}
					// close keyboard
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
				catch (Exception e)
				{
				}

				if (termsCheckBox.isChecked())
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					{
						if (manager != null)
						{
							manager.commit();
						}
					}
					// The register button is enabled only while the terms box is ticked.
					registerButton.setEnabled(true);
				}
				else
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					{
						if (manager != null)
						{
							manager.cancel();
						}
					}
					registerButton.setEnabled(false);
				}
			}
		});
		// terms of use
		termsTextView = (TextView) rootView.findViewById(R.id.textViewTerms);
		termsTextView.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The label is read at click time, so the link follows the latest provider
				// selection.
				openLegalPage(label, false);
			}
		});
		// privacy policy
		policyTextView = (TextView) rootView.findViewById(R.id.textViewPolicy);
		policyTextView.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openLegalPage(label, true);
			}
		});

		registerButton = ((Button) rootView.findViewById(R.id.RegistrationButtonRegister));
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (validateInput())
				{
					// Builds the phone number. An empty field sends an empty string. A number that
					// already starts with the prefix text is sent as typed. Otherwise prefix and
					// number are joined, so "+44" with "7000" gives "+447000". An empty prefix
					// matches every number.
					String phoneNumber = "";
					if (!phoneNumberField.getText().toString().contentEquals(""))
					{
						if (phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString()))
						{
							phoneNumber = phoneNumberField.getText().toString();
						}
						else
						{
							phoneNumber = phonePrefixField.getText().toString() + phoneNumberField.getText().toString();
						}
					}
					getApp().userAccountHandler.createMvUser(wxxProduct, product, brand, userNameField.getText().toString(), passwordField.getText().toString(), selectedCountry.dialingCode, emailField.getText().toString(),
					     phoneNumber);
					// The progress dialog appears after createMvUser returns; the result arrives
					// later through the REGISTRATION broadcast, which closes it.
					setRegistrationWaiting(false);
				}
			}
		});

		this.ratesButton = ((Button) rootView.findViewById(R.id.RegistrationButtonRates));
		this.ratesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (label != null)
				{
					// Rates pages use the same case-insensitive label matching as getProviderUrl
					// but with their own paths. Any other label gets a mobile_info page on a host
					// built from the label with spaces removed.
					Uri uri = label.compareToIgnoreCase("discountvoip uk") == 0 ? Uri.parse("https://www.provider-one.example/rates") :
					          label.compareToIgnoreCase("voipcheapcom") == 0 ? Uri.parse("http://www.provider-two.example/mobile_info/") :
					          label.compareToIgnoreCase("voipcheapuk") == 0 ? Uri.parse("http://www.provider-three.example/mobile_info/") :
					          label.compareToIgnoreCase("sparvoip") == 0 ? Uri.parse(String.format(Locale.US, "http://www.%s.de/mobile_info/", label.replace(" ", ""))) :
					          label.compareToIgnoreCase("nonoh") == 0 ? Uri.parse(String.format(Locale.US, "http://www.%s.net/mobile_info/", label.replace(" ", ""))) :
					          Uri.parse(String.format(Locale.US, "http://www.%s.com/mobile_info/", label.replace(" ", "")));

					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					if (BaseActivity.canHandleIntent(getBaseActivity(), intent) == false)
					{
						getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
						     new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
					}
					else
					{
						try
						{
							// The analytics event is sent only after the viewer check passes, just
							// before the launch.
							mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationRates), label,
							     1);
							getBaseActivity().startActivity(intent);
						}
						catch (ActivityNotFoundException exception)
						{
							getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
							     .getString(R.string.AppUserControl_OpenWebsiteFailed), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
						}
					}
				}
				else
				{
					getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources()
					     .getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
				}
			}
		});

		this.labelsButton = ((Button) rootView.findViewById(R.id.RegistrationButtonLabels));
		// The labels button is optional in the layout. When present, it returns to the provider
		// list and reopens the loading dialog if providers are still awaited, or else shows the
		// help hint if flagged.
		if (this.labelsButton != null)
		{
			this.labelsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mainPane.setVisibility(View.VISIBLE);
					detailPane.setVisibility(View.GONE);
					detailVisible = false;
					if (waitingForProviders)
					{
						showLoadingDialog();
					}
					else
					{
						if (displayProviderHint)
						{
							showProviderHelp();
						}
					}
				}
			});
		}

		DebugLog.debug(this, "onCreateView - End");
		return rootView;
	}

	/**
	 * Textwatcher to check for matching password, password confirmation
	 */
	private TextWatcher passwordWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Only the repeat field is recolored, whichever field was edited: ContentTextIncorrect
			// on a mismatch, ContentText on a match.
			if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0)
				repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentTextIncorrect));
			else
				repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentText));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();

		// The provider list request is stopped on every pause; onResume asks again only if no list
		// is held.
		getApp().userAccountHandler.stopProviderList();

		// save state
		this.saveState();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// New User
		CLock.getInstance().myLock();

		// default scenario selection
		if (this.wxxProduct == -1)
		{
			// With no product chosen, a fixed default id is assigned. That sets defaultWxxSet and
			// puts the form pane in front.
			this.wxxProduct = 210;
			if (this.wxxProduct > -1)
			{
				this.defaultWxxSet = true;
				this.detailVisible = true;
			}
		}

		// If UserControl received the new provider list in time, it gets it,
		// otherwise the receiver
		// for ProviderListReceivedEvent (was) registered in registerReceiver
		if (this.providers == null)
		{
			this.providers = getApp().userAccountHandler.getReceivedProviders(true);
		}

		if (this.providers != null)
		{
			showProviders(this.providers, getApp().userAccountHandler.getApplicationCode());
		}
		else
		{
			if (this.detailVisible == false)
			{
				// The loading wait is registered only while the list pane is in front; with the
				// form in front, no loading state is set.
				this.setRegistrationWaiting(true);
			}
		}

		// Runs even without a list, so PlanRegistry can still supply the label and ids for the
		// default product.
		this.applyProviderSelection();

		if (getApp().userAccountHandler.getRegistrationResult().mCreating)
		{
			// If the handler reports a registration still being created, its progress dialog is
			// shown again.
			this.setRegistrationWaiting(false);
		}

		CLock.getInstance().myUnlock();

		try
		{
			TelephonyManager tMgr = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr != null)
			{
				// A saved phone number wins over the SIM line number. The SIM number is read only
				// when READ_PHONE_STATE is granted, and the permission counts as granted below API
				// 23.
				if (phoneNumber != null && phoneNumber.isEmpty() == false)
				{
					phoneNumberField.setText(phoneNumber);
				}
				else
				{
					boolean isReadPhoneState = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						if (this.getBaseActivity() != null)
						{
							if (ContextCompat.checkSelfPermission(this.getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
							{
								Logger.info("PERMISSION", "[" + this.getClass().getName() + "] Start() -> We've not been granted the READ_PHONE_STATE");
								isReadPhoneState = false;
							}
						}
					}
					if (isReadPhoneState)
					{
						String phoneNumber = tMgr.getLine1Number();
						if (phoneNumber != null && phoneNumber.isEmpty() == false)
						{
							phoneNumberField.setText(phoneNumber);
						}
					}
				}
				// remove number if prefix is matching (check if the number is complete and not only prefix)
				if (phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString()))
				{
					// Strips a leading prefix so the field holds only the local part: "+44" with
					// "+447000" leaves "7000". With an empty prefix, substring(0) keeps the whole
					// number.
					phoneNumberField.setText(phoneNumberField.getText().toString().substring(phonePrefixField.getText().toString().length()));
				}

				// take country iso code as default if nothing was selected by user
				if (this.selectedCountry == null)
				{
					// With no country chosen, the SIM's two-letter country code picks one from
					// configStorage. It is added as a token and passed through onTokenAdded to
					// fill the prefix. This happens after the prefix strip above, so a SIM-derived
					// prefix does not strip the number on this pass.
					String simCountryIso = tMgr.getSimCountryIso();
					if (simCountryIso != null && !simCountryIso.contentEquals(""))
					{
						ConfigStorage.CountryInfo cInfo = getApp().configStorage.getCountryByTwoCharCode(simCountryIso);
						if (cInfo != null)
						{
							selectedCountry = cInfo;
							countryView.addObject(selectedCountry);
							onTokenAdded(selectedCountry);
						}
					}
				}
			}
			if (userName != null && userName.isEmpty() == false)
			{
				// restore userName
				userNameField.setText(userName);
			}
			if (label != null && label.isEmpty() == false)
			{
				// show label (provider) name
				headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
			}
			int orientation = getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// Pane visibility from the saved state is applied only in portrait.
				this.updatePaneVisibility();
			}
		}
		catch (Throwable t)
		{
			// Any throwable in this block is logged and ignored, so the steps after the failing
			// one are skipped for this resume.
			Logger.debug("mobilevoip", "onCreate - Exception caught", t);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves into the arguments bundle, as onPause does; the bundle passed in only gets what
		// the superclass writes.
		super.onSaveInstanceState(savedInstanceState);

		// save state
		this.saveState();
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription)
	{
		// Three broadcasts are handled: provider list states, the registration outcome and country
		// text changes from countryView.
		subscription.subscribe("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new BroadcastEvents.BroadcastListener()
		{
			@Override
			public void receive(Intent intent)
			{
				onProviderListState(intent);
			}
		});

		subscription.subscribe("solredor.Scydo.BroadCastId.REGISTRATION", new BroadcastEvents.BroadcastListener()
		{
			@Override
			public void receive(Intent intent)
			{
				// Missing extras default to failure with error code 0. The error text and header
				// may be null and are passed to the failure dialog unchanged.
				boolean result = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
				int reason = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
				String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
				String warningString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");

				onRegistrationResult(result, reason, errorString, warningString);
			}
		});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastEvents.BroadcastListener()
		{
			@Override
			public void receive(Intent intent)
			{
				countryView.notifyAdapterChanged();
			}
		});
	}

	public static int getLayoutIds()
	{
		// Static, so the layout id is available without an instance; onCreateView inflates it.
		return R.layout.fragment_register_label;
	}

	public class ProviderAdapter extends ArrayAdapter<DialogFactory.ProviderEntry>
	{
		private int layoutId;
		private List<DialogFactory.ProviderEntry> providerItems;
		private String previousLetter = null;
		private String currentLetter = null;
		/**
		 * Counts only entries that pass the null checks below; it is the position key into
		 * letterHeaders.
		 */
		int letterIndex = 0;

		@SuppressLint("UseSparseArrays")
		HashMap<Integer, String> letterHeaders = new HashMap<Integer, String>();

		public ProviderAdapter(Context context, int textViewResourceId, List<DialogFactory.ProviderEntry> objects, int p_SelectedId)
		{
			super(context, textViewResourceId, objects);
			layoutId = textViewResourceId;
			providerItems = objects;

			// add usefull headers for each provider
			for (DialogFactory.ProviderEntry providerName : objects)
			{
				if (providerName != null && providerName.toString() != null)
				{
					// Entries whose wxxProduct equals p_SelectedId get '*'. All others use the
					// first character of toString(), while rows display label.
					if (providerName.wxxProduct == p_SelectedId)
					{
						// mark the selected provider with a special char
						currentLetter = "*";
					}
					else
					{
						currentLetter = providerName.toString().substring(0, 1);
					}

					// A header is recorded whenever the letter differs from the previous one,
					// ignoring case. For example, "Alpha", "apex", "Beta" with none selected give
					// {0: "A", 2: "B"}. If "apex" is selected, it gets "*" at 1 and "Beta" still
					// starts a run at 2.
					if (previousLetter == null || previousLetter.compareToIgnoreCase(currentLetter) != 0)
					{
						// we found a new starting letter in our list
						letterHeaders.put(letterIndex, currentLetter);
						previousLetter = currentLetter;
					}
					letterIndex++;
				}
			}
		}

		@Override
		public DialogFactory.ProviderEntry getItem(int i)
		{
			// Reads from the list passed to the constructor, so headers and items share the same
			// positions.
			return providerItems.get(i);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// assign the view we are converting to a local variable
			View view = convertView;

			// first check to see if the view is null. if so, we have to inflate
			// it.
			if (view == null)
			{
				// Recycled rows are reused; only a null convertView inflates the row layout.
				LayoutInflater inflator = getLayoutInflater(null);
				view = inflator.inflate(layoutId, null);
			}

			View divider = view.findViewById(R.id.ProviderLine);
			TextView cBackgroundView = (TextView) view.findViewById(R.id.TextViewProviderName);
			TextView cIndexText = (TextView) view.findViewById(R.id.TextViewIndexLetter);
			DialogFactory.ProviderEntry eventItem = getItem(position);
			if (eventItem != null)
			{
				cBackgroundView.setText(eventItem.label);

				// The header letter and divider show only on rows recorded in letterHeaders,
				// upper-cased so "a" displays as "A". Other rows hide both, which also clears a
				// header left on a recycled row.
				if (letterHeaders.containsKey(position) && letterHeaders.get(position) != null)
				{
					cIndexText.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);
					cIndexText.setText(((String) letterHeaders.get(position)).toUpperCase());

				}
				else
				{
					cIndexText.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}
}
