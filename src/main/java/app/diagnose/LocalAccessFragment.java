/*
 * Runs a multi-screen wizard for setting up local access calls, with the screens held in a
 * ViewFlipper that the nested static WizardFlipper switches between. onCreateView inflates the
 * layout, registers the flipper with WizardFlipper and wires each screen's buttons to move between
 * steps. onResume fills in the optional receiver from the "phonenumber" argument and the SIM and
 * network country names, and hides the start button when the feature is not allowed. The number
 * step checks the input and copies it to the last screen, and finishWizard saves it to the account
 * before it may dial the receiver. WizardFlipper keeps its flipper in a static field, so
 * setFlipper in onCreateView must run before any showStep call.
 */
package app.diagnose;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.comm.control.ConfigStorage;
import app.comm.control.DialogFactory;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

public class LocalAccessFragment extends BaseFragment {

    View rootView;
    /**
     * The F1 to F6 suffixes follow the layout ids. By the navigation wired in onCreateView, F3
     * controls sit on the step-1 (number) screen, F4 on step 2, F5 on step 3 and F6 on step 4.
     */
    Button getStartedButton;
    Button backButton;
    Button previousButtonF3;
    Button nextButtonF3;
    Button previousButtonF4;
    Button nextButtonF4;
    Button previousButtonF5;
    Button nextButtonF5;
    Button previousButtonF6;
    Button finishButton;
    TextView moreInfoText;
    TextView howDescriptionText;
    TextView moreInfoDescription;
    /**
     * receiverValue, phoneNumberValue, simCountryValue and callCountryValue are the summary values
     * on the last screen; receiverValue and phoneNumberValue are read back when the wizard
     * finishes.
     */
    TextView receiverValue;
    TextView receiverLabel;
    TextView phoneNumberValue;
    TextView simCountryValue;
    TextView simCountryText;
    TextView callCountryValue;
    TextView callingCountryText;
    RelativeLayout layoutHeaderF1;
    RelativeLayout layoutHeaderF2;
    RelativeLayout layoutHeaderF3;
    RelativeLayout layoutHeaderF4;
    RelativeLayout layoutHeaderF5;
    RelativeLayout layoutHeaderF6;
    ImageView callImage;
    ImageView explainedImage;
    ViewFlipper viewFlipper;
    EditText phoneNumberEdit;
    /**
     * Boxed flag that stays null until the first onResume sets it to false; prefillPhoneNumber
     * sets it to true so the SIM number dialog appears at most once per resume.
     */
    Boolean simNumberPrompted;

    public LocalAccessFragment() {
        super();

        // A new fragment has no arguments, so an empty Bundle is attached here. onResume can then
        // read the optional "phonenumber" key, and callers can add to the Bundle without a null
        // check.
        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }
    }

    /**
     * Appends the number shown on the summary screen to the account's phone list as a Mobile
     * entry, keeping the existing entries in order. The summary text is filled only by
     * saveEnteredPhoneNumber, so an empty value means nothing was accepted and nothing is saved.
     */
    private void addPhoneNumber() {
        String newNumber = phoneNumberValue.getText().toString();
        if (newNumber.isEmpty()) {
            return;
        }

        // The lock is taken before the try, and finally releases it on every exit, including the
        // early return for a duplicate and any exception.
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            UserAccount.PhoneNumberInfo numberInfo = getApp().userAccountHandler.getPhoneNumberInfo();
            // One extra slot is kept for the new number. For example, two stored numbers give an
            // array of length 3: slots 0 and 1 are copied and slot 2 gets the new number.
            int numberOfPhoneNumbers = numberInfo.phoneVerifyInfoList.size() + 1;
            UserAccount.PhoneInfo numbers[] = new UserAccount.PhoneInfo[numberOfPhoneNumbers];
            for(int i=0; i<numberOfPhoneNumbers; i++) {
                if(i==(numberOfPhoneNumbers-1)) {
                    numbers[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, newNumber);
                } else {
                    // Exact string comparison, so the same number written with different spacing
                    // or prefix counts as new. On a match, the partly filled array is dropped and
                    // the account is left unchanged.
                    if(newNumber.equals(numberInfo.phoneVerifyInfoList.get(i).phoneInfo.phoneNr)) {
                        // Phone number already exists in the list, do nothing and break out of function
                        return;
                    }
                    numbers[i] = numberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }
            Logger.info("LOCALACCESS", "[LocalAccessFragment::addPhoneNumber]  getApp().mUserControl.SetPhoneNumbers()[" + numberOfPhoneNumbers + "], number[" + (numberOfPhoneNumbers-1) + "]: " + numbers[numberOfPhoneNumbers-1].phoneNr);
            getApp().userAccountHandler.setPhoneNumbers(numbers, false);
        } finally {
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Accepts the entry only when it has more than two characters, so "123" passes and "12" does
     * not. On success it stores the number as the user's own number and copies it to the summary
     * screen, where addPhoneNumber reads it later. On failure it shows a toast and returns false,
     * so the Next button stays on this step.
     */
    private boolean saveEnteredPhoneNumber() {
        if (phoneNumberEdit.getText().length() > 2) {
            getApp().callEventsHandler.setOwnNumber(phoneNumberEdit.getText().toString());
            phoneNumberValue.setText(phoneNumberEdit.getText());

            return true;
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();

            return false;
        }
    }

    /**
     * Clean up wizard. Hide soft input keyboard, save changes and pop Fragment from stack.
     * Optionally call the receiver.
     * @param withCall When this parameter is true, we will call the receiver's number after finishing the wizard
     */
    private void finishWizard(boolean withCall) {
        // Hide soft input keyboard if it's shown
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the number field's window token so the keyboard opened for that field is closed
        // before the fragment goes away.
        inputManager.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);

        // Save changes
        addPhoneNumber();
        getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), 1, 0);

        // The wizard is marked complete before the permission check below, so it counts as done
        // even when the call has to wait for a permission grant.
        getApp().callEventsHandler.setWizardCompleted();

        // Track completion of wizard (if possible ;-) )
        mTracker.sendEventWithValue(    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                       getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                       getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                       1);
        

        // A call is made only when a receiver was passed in through the arguments; onResume clears
        // receiverValue to "" otherwise. Both callers in this class pass true.
        if (withCall && receiverValue.getText().toString().isEmpty() == false) {
            BaseActivity activity = getBaseActivity();
            // When CALL_PHONE is denied on Android M or later, this branch returns before popping
            // the fragment, so the wizard stays on screen. dialReceiver places the call without
            // repeating these steps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                Logger.error("PERMISSION", "[" + LocalAccessFragment.class.getName() + "] " + "wizardFinished()" + " -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");

                // Set ourselves so we receive the callback (result of our permission request)
                activity.currentFragment = this;

                // Has not been granted! Ask again :)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);

                // Return to upper core and wait for permission grant callback (onRequestPermissionsResult)
                return;
            }
            getApp().callEventsHandler.startLocalAccess(getBaseActivity(), receiverValue.getText().toString(), "");
        }

        // Finish the wizard fragment
        Logger.debug("FRAGMENT", String.format(Locale.US, "Removing LocalAccessFragment with tag %s", getFragmentTag()));

        // Reached when there is no call to make, or when the call was started right away; the
        // permission-request path never gets here.
        getBaseActivity().popBackStackToAny(getFragmentTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager attaches the returned view to the
        // container itself.
        rootView =  inflater.inflate(LocalAccessFragment.getLayoutIds(),
                                     container,
                                     false);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.layout_local_access_view_flipper);

        // Each new view replaces the flipper held by WizardFlipper, so later showStep calls act on
        // this fragment's current layout.
        WizardFlipper.setFlipper(viewFlipper);

        Drawable backArrow = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        backArrow.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);
        Drawable nextArrow = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp);
        nextArrow.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        moreInfoDescription = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_what_description_f2);
        String localAccessBrandName = getApp().getAppName();
        // The app name is put into the placeholder of the more-info text, so the explanation
        // screen shows the running app's brand.
        String what2Text =  String.format(getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained), localAccessBrandName);

        moreInfoDescription.setText(what2Text);
        explainedImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        explainedImage.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        layoutHeaderF1 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        layoutHeaderF2 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        layoutHeaderF3 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        layoutHeaderF4 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        layoutHeaderF5 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        layoutHeaderF6 = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        getStartedButton = (Button) rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check for feature permission
                if (getApp().userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.LocalAccess) ) {
                    // Track start of wizard
                    mTracker.sendEventWithValue(    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                                   getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart),
                                   getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                   1);
                    // The number field is prefilled before its screen is shown, so the user sees
                    // the stored or SIM number at once.
                    prefillPhoneNumber();
                    WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep1);
                }
            }
        });

        moreInfoText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Track that the user requested to see more info
                mTracker.sendEventWithValue(    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                               getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                               getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                               1);
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessExplained);
            }
        });

        backButton = (Button) rootView.findViewById(R.id.layout_local_access_button_back_f2);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns from the explanation screen to the intro screen.
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupIntro);
            }
        });

        previousButtonF3 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        previousButtonF3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupIntro);
            }
        });

        nextButtonF3 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f3);
        nextButtonF3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves on only when saveEnteredPhoneNumber accepts the entry; a too-short number
                // keeps the user on this screen.
                if (saveEnteredPhoneNumber()) {
                    WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep2);
                }
            }
        });

        phoneNumberEdit = (EditText) rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        // On focus, the window pans instead of resizing and the keyboard is requested. On focus
        // loss, the soft input mode is reset and the keyboard is hidden.
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                }
            }
        });

        previousButtonF4 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        previousButtonF4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going back re-runs the prefill, which writes the stored own number into the
                // field again. Because simNumberPrompted is already set, the SIM dialog is not
                // shown a second time during this resume.
                prefillPhoneNumber();
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep1);
            }
        });

        nextButtonF4 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f4);
        nextButtonF4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep3);
            }
        });

        simCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        previousButtonF5 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        previousButtonF5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep2);
            }
        });

        nextButtonF5 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f5);
        nextButtonF5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep4);
            }
        });

        callingCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);

        previousButtonF6 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        previousButtonF6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WizardFlipper.showStep(WizardFlipper.Step.LocalAccessSetupStep3);
            }
        });

        // The finish button, whose id carries the f5 suffix, and the call image on the last screen
        // both finish the wizard and try to call the receiver.
        finishButton = (Button) rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWizard(true);
            }
        });

        callImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        callImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWizard(true);
            }
        });

        receiverValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        receiverLabel = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        phoneNumberValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        simCountryValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        callCountryValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);
                howDescriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        return rootView;
    }

    /**
     * When the fragment resumes, set the receiver value and the country info
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resetting the flag here allows the SIM number dialog to appear once again after each
        // resume.
        simNumberPrompted = false;

        Bundle args = this.getArguments();
        // With a "phonenumber" argument, the receiver, its label and the call image are shown.
        // Without it they are hidden and the receiver text is cleared, which makes finishWizard
        // skip the call.
        if (args != null && args.getString("phonenumber") != null) {
            receiverValue.setText(args.getString("phonenumber"));
            receiverValue.setVisibility(View.VISIBLE);
            callImage.setVisibility(View.VISIBLE);
            receiverLabel.setVisibility(View.VISIBLE);
        } else {
            receiverValue.setText("");
            receiverValue.setVisibility(View.GONE);
            callImage.setVisibility(View.GONE);
            receiverLabel.setVisibility(View.GONE);
        }

        // Get country info for the sim card from telephony manager
        TelephonyManager manager;
        manager = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // Get source info
        ConfigStorage.CountryInfo country = getApp().configStorage.getCountryByTwoCharCode(manager.getSimCountryIso());
        if (country != null) {
            simCountryText.setText(country.name);
            simCountryValue.setText(country.name);
        }
        else {
            simCountryText.setText(getApp().callEventsHandler.getSimCountryName());
            simCountryValue.setText(getApp().callEventsHandler.getSimCountryName());
        }

        // Get destination info
        country = getApp().configStorage.getCountryByTwoCharCode(manager.getNetworkCountryIso());
        if (country != null) {
            callingCountryText.setText(country.name);
            callCountryValue.setText(country.name);
        }
        else {
            callingCountryText.setText(getApp().callEventsHandler.getCallCountryName());
            callCountryValue.setText(getApp().callEventsHandler.getCallCountryName());
        }

        // Set-text of the description text on the first screen of the wizard.
        //
        // When no sim card has been found, we give a reason and a SUGGESTION for how to test if local access works.
        DialogFactory.FeatureResult result = new DialogFactory.FeatureResult();
        if(getApp().userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.LocalAccess, result)){
            // Normal (success) text
            howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessage);
        }
        else{
            // The refusal reason is matched by plain string equality against the no-phone-country
            // resource text; any other reason falls through to the general message.
            if(getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(result.reason)){
                // There's no SIM card, use good input text containing suggestion...
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            }
            else
            {
                // Any other reason, use text not containing suggestion.
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageSorry);
            }

            // Hide the get started button so that the user can't actually go through the setup
            getStartedButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets the saved phone number or extract it from telephony manager
     */
    protected void prefillPhoneNumber() {
        // Read sim card number
        String simPhoneNumber = "";
        try {
            // Read sim card number
            simPhoneNumber = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                simPhoneNumber = ((TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            }

            // Read/prefill phone number
            if (getApp().callEventsHandler.getOwnNumber().length() > 1) {
                // Set in EditText
                phoneNumberEdit.setText(getApp().callEventsHandler.getOwnNumber());

                // The following code is only used to check whether the entered phone number matches
                // with the one from sim card, so prompt user to set sim card phone number if different.
                if (simPhoneNumber != null && (simPhoneNumber.length() > 0)) {
                    // And show dialog only once.
                    if ((getApp().callEventsHandler.getOwnNumber().compareTo(simPhoneNumber) != 0) && !simNumberPrompted) {
                        simNumberPrompted = true;

                        // A final copy is needed so the anonymous Yes listener can use the SIM
                        // number.
                        final String simNumber = simPhoneNumber;
                        getApp().userAccountHandler.showDialog(getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                                String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), simPhoneNumber),
                                new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes only replaces the field's text; the number is saved
                                        // only when the user presses Next.
                                        phoneNumberEdit.setText(simNumber);
                                    }
                                }),
                                new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextNo), null));
                    }
                }
            } else {
                if (simPhoneNumber != null && (simPhoneNumber.length() > 0)) {
                    // The flag is set here too, so returning to this step later in the same resume
                    // with a different saved number does not raise the dialog.
                    simNumberPrompted = true;
                    phoneNumberEdit.setText(simPhoneNumber);
                }
            }
        } catch (Throwable e) {
            Logger.error("FRAGMENT", "Unable to get phone number, error: " + e.toString());
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Adds no receivers of its own and only logs before it delegates to the base class.
        Logger.trace("FRAGMENT",  "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");

        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Calls the stored receiver number through local access
     */
    public void dialReceiver() {
        // Starts the local access call straight to the current receiver text, with no permission
        // check and without closing the wizard.
        getApp().callEventsHandler.startLocalAccess(getBaseActivity(), receiverValue.getText().toString(), "");
    }

    /**
     * Returns the layout ID of the wizard
     *
     * @return layout ID
     */
    public static int getLayoutIds() {
        // Static so the layout id is available without an instance; onCreateView inflates this
        // layout.
        return R.layout.fragment_localaccess_wizard;
    }


    /**
     * Holds the wizard's flipper in a static field and moves it to a named step one screen at a
     * time. setFlipper must be called before showStep, or showStep will dereference a null
     * flipper.
     */
    public static class WizardFlipper {

        /**
         * Each constant's index is the flipper child position of its screen, from the intro at 0
         * to the overview at 6.
         */
        private enum  Step {
            LocalAccessSetupIntro   (0),
            LocalAccessExplained    (1),
            LocalAccessSetupStep1   (2),
            LocalAccessSetupStep2   (3),
            LocalAccessSetupStep3   (4),
            LocalAccessSetupStep4   (5),
            LocalAccessOverview     (6);

            private final int index;

            Step(int index) {
                this.index = index;
            }

            /**
             * Reverse of getIndex. Any value outside 0 to 6 throws InvalidParameterException, for
             * example if the displayed child index is 7.
             */
            public static Step fromIndex(int currentIndex) {
                switch (currentIndex) {
                    case 0:
                        return LocalAccessSetupIntro;
                    case 1:
                        return LocalAccessExplained;
                    case 2:
                        return LocalAccessSetupStep1;
                    case 3:
                        return LocalAccessSetupStep2;
                    case 4:
                        return LocalAccessSetupStep3;
                    case 5:
                        return LocalAccessSetupStep4;
                    case 6:
                        return LocalAccessOverview;
                    default:
                        throw new InvalidParameterException();
                }
            }

            public int getIndex() {
                return this.index;
            }
        }

        static ViewFlipper flipper;

        static void setFlipper(ViewFlipper viewFlipper) {
            flipper = viewFlipper;
        }

        public static void showStep(Step newStep) {
            // Ignore steps the flipper has no view for
            if (newStep.getIndex() >= flipper.getChildCount()) {
                return;
            }

            // Calculate the delta indexes between the current (old) position and the new one.
            Step currentStep = Step.fromIndex(flipper.getDisplayedChild());
            // A signed number of single flips. From Step1 (2) to Step4 (5) the delta is 3, giving
            // three showNext calls. From Step3 (4) to the intro (0) it is -4, giving four
            // showPrevious calls. A delta of 0 leaves the view unchanged.
            int newPosition = newStep.index - currentStep.index;

            // Animate the views into the new state
            if (newPosition < 0) {
                // Flip back to the previous screens
                for (int i = 0; i > newPosition; i--) {
                    // Flipping one screen at a time passes through each screen in between. Because
                    // the target is below the child count and the delta is exact, the flipper
                    // never wraps past either end.
                    flipper.showPrevious();
                }
            } else if (newPosition > 0) {
                // Flip to the next screens
                for (int i = 0; i < newPosition; i++) {
                    flipper.showNext();
                }
            }
        }
    }


}
