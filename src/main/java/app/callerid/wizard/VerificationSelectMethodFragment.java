/*
 * Builds the wizard step where the user picks a phone-verification method: text message, phone
 * call, entering a code already received, or SIM. In onResume and on each
 * PHONE_VERIFICATION_UPDATE broadcast it reads the allowed types from the "allowed_types" shared
 * preferences and adds the SIM and have-code entries. It then shows or hides one row per method. A
 * row click needs a phone number from the parent wizard fragment. It asks userAccountHandler,
 * inside the CLock lock, to start that verification, sends an analytics event and reports the
 * choice to the parent. Every choice except SIM also moves the wizard on to the enter-code step.
 */
package app.callerid.wizard;

import GarleLin.CLock;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.comm.control.DialogFactory;
import app.log.Logger;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.HashMap;

/**
 * Wizard step in which the user chooses how the phone number gets verified
 * (text message, phone call, an already received code or the SIM card).
 */
public class VerificationSelectMethodFragment extends BaseFragment
{
    /**
     * Set from getParentFragment() in onAttach and cleared in onDetach; every click handler and
     * onResume read the phone number and report the choice through it, so they only work while
     * attached.
     */
    private VerificationWizardDetailFragment parentFragment = null;

    private RelativeLayout textLayout;
    private RelativeLayout phoneCallLayout;
    private RelativeLayout haveCodeLayout;
    private RelativeLayout simLayout;
    /**
     * Opened with mode 0 (private) at the end of onCreateView, so it is still null if
     * loadStoredResults runs before the view exists.
     */
    private SharedPreferences allowedTypesPrefs;
    /**
     * Set only by loadStoredResults once the preferences are open; updateVisibility shows rows
     * only after this is true.
     */
    private Boolean resultsLoaded;
    /**
     * Map from verification-type name to "allowed". It is static, so every instance of this
     * fragment reads and overwrites the same map.
     */
    private static HashMap<String, Boolean> storedResults;

    private TextView smsText;
    private TextView phoneCallText;
    private TextView haveCodeText;
    private TextView simText;
    private TextView phoneNumberText;

    private ImageView textButton;
    private ImageView phoneCallButton;
    private ImageView haveCodeButton;

    /**
     * Records the choice without moving on; only the SIM row uses it, so the wizard stays on this
     * step while auto-verification runs.
     */
    private void dispatchSelection(DialogFactory.Verification.Selection selection)
    {
        parentFragment.setVerificationType(selection);
    }

    /**
     * Records the choice, then asks the parent to show the enter-code step; the type must be set
     * before that step is shown.
     */
    private void dispatchSelectionAndFinish(DialogFactory.Verification.Selection selection)
    {
        parentFragment.setVerificationType(selection);
        parentFragment.showEnterCodeStep();
    }

    /**
     * Rebuilds storedResults from every entry in the preferences, then forces the have-code entry
     * to true, and the SIM entry too when isSimSupported is true. When the preferences are still
     * null, nothing changes, including resultsLoaded.
     */
    private void loadStoredResults()
    {
        if (allowedTypesPrefs != null)
        {
            resultsLoaded = true;
            // getAll returns keys typed as Object; a preference stored as anything other than a
            // Boolean is only found later, when updateVisibility unboxes it.
            storedResults = (HashMap<String, Boolean>)allowedTypesPrefs.getAll();

            // Only adds the SIM entry; a SIM entry already stored as true stays in the map even
            // when this check fails.
            if (isSimSupported(getContext()))
            {
                storedResults.put(VerificationType.VerifyType.tpAutoVerify.toString(), true);
            }

            // Always offer the "I have a code" option
            storedResults.put(VerificationType.VerifyType.tpHaveCode.toString(), true);

            // isSimSupported is called a second time here just for the log text.
            Logger.debug("VERIFYFRAGM","[VerificationSelectMethodFragment:getStoredResult] " +
                    "total types: "+storedResults.size() +
                    ", SIM supported: " +isSimSupported(this.getContext()));
        }
    }

    /**
     * Returns true for every SIM state except SIM_STATE_ABSENT, so a locked SIM or an unknown
     * state still counts as supported.
     */
    public static boolean isSimSupported(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Assumes getSystemService returns a TelephonyManager for this context.
        return telMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Sets each of the four rows plus its caption text from storedResults. Before any load it
     * hides only the four rows and leaves the captions as they are.
     */
    private void updateVisibility()
    {
        if (resultsLoaded)
        {
            // Check (and update) the visibility of each allowed verification type

            try {
                // A missing key makes get return null, and unboxing it in the if throws; the catch
                // below turns that into a hidden row. A key that is missing or false therefore
                // hides the option. The same pattern repeats for the call, have-code and SIM rows.
                if (storedResults.get(VerificationType.VerifyType.tpSms.toString()))
                {
                    textLayout.setVisibility(View.VISIBLE);
                    smsText.setVisibility(View.VISIBLE);
                }
                else
                {
                    textLayout.setVisibility(View.GONE);
                    smsText.setVisibility(View.GONE);
                }
            }
            catch (Throwable e)
            {
                textLayout.setVisibility(View.GONE);
                smsText.setVisibility(View.GONE);
            }

            try {
                if (storedResults.get(VerificationType.VerifyType.tpNarrator.toString()))
                {
                    phoneCallLayout.setVisibility(View.VISIBLE);
                    phoneCallText.setVisibility(View.VISIBLE);
                }
                else
                {
                    phoneCallLayout.setVisibility(View.GONE);
                    phoneCallText.setVisibility(View.GONE);
                }
            }
            catch (Throwable e)
            {
                phoneCallLayout.setVisibility(View.GONE);
                phoneCallText.setVisibility(View.GONE);
            }

            try {
                if (storedResults.get(VerificationType.VerifyType.tpHaveCode.toString()))
                {
                    haveCodeLayout.setVisibility(View.VISIBLE);
                    haveCodeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    haveCodeLayout.setVisibility(View.GONE);
                    haveCodeText.setVisibility(View.GONE);
                }
            }
            catch (Throwable e)
            {
                haveCodeLayout.setVisibility(View.GONE);
                haveCodeText.setVisibility(View.GONE);
            }

            try {
                if (storedResults.get(VerificationType.VerifyType.tpAutoVerify.toString()))
                {
                    simLayout.setVisibility(View.VISIBLE);
                    simText.setVisibility(View.VISIBLE);
                }
                else
                {
                    simLayout.setVisibility(View.GONE);
                    simText.setVisibility(View.GONE);
                }
            }
            catch (Throwable e)
            {
                simLayout.setVisibility(View.GONE);
                simText.setVisibility(View.GONE);
            }
        }
        else
        {
            // Nothing loaded yet, so no method is offered.
            textLayout.setVisibility(View.GONE);
            phoneCallLayout.setVisibility(View.GONE);
            haveCodeLayout.setVisibility(View.GONE);
            simLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The null check lets this be called before onCreateView has found the text view; in that case
     * the number is dropped, not kept for later.
     */
    public void setPhoneNumber(String phoneNumber)
    {
        if (phoneNumberText != null)
        {
            phoneNumberText.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + phoneNumber);
        }
    }

    /**
     * The parent fragment is expected to be a VerificationWizardDetailFragment; any other parent
     * makes the cast throw.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Parent fragment
        parentFragment = (VerificationWizardDetailFragment)getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the static getLayoutIds so the layout id is defined in one place.
        View v = inflater.inflate(getLayoutIds(), container, false);

        textLayout = v.findViewById(R.id.RelLayoutVerificationTypeSelectionText);
        phoneCallLayout = v.findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        haveCodeLayout = v.findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
        simLayout = v.findViewById(R.id.RelLayoutVerificationTypeSelectionSIM);
        smsText = v.findViewById(R.id.txtSMS);
        phoneCallText = v.findViewById(R.id.txtPhonecall);
        haveCodeText = v.findViewById(R.id.txtHaveCode);
        simText = v.findViewById(R.id.txtSIM);
        phoneNumberText = v.findViewById(R.id.TextViewPhoneNumberToVerify);

        //Buttons
        textButton = v.findViewById(R.id.ButtonVerificationTypeSelectionText);
        // Tints each button icon with the ContentImage color resolved from the hosting activity.
        textButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        phoneCallButton = v.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
        phoneCallButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        haveCodeButton = v.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
        haveCodeButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        // Setup the layouts onClickEvents
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until the parent has a phone number; an empty string still
                // passes this check, unlike in onResume.
                if (parentFragment.getPhoneNumber() != null)
                {
                    // The request runs while holding the CLock lock, and finally releases it even
                    // if the request throws; the phone-call and SIM handlers do the same.
                    CLock.getInstance().myLock();
                    try
                    {
                        getApp().userAccountHandler.requestTextVerification(parentFragment.getPhoneNumber());
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }

                    // Send information about the verification type with Analytics tracker
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyText),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    // Runs only after the request call returns without throwing, since the
                    // exception would leave onClick first.
                    dispatchSelectionAndFinish(DialogFactory.Verification.Selection.Text);
                }
            }
        });
        phoneCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment.getPhoneNumber() != null)
                {
                    CLock.getInstance().myLock();
                    try
                    {
                        getApp().userAccountHandler.requestCallVerification(parentFragment.getPhoneNumber());
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }

                    // Send information about the verification type with Analytics tracker
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    dispatchSelectionAndFinish(DialogFactory.Verification.Selection.PhoneCall);
                }
            }
        });
        haveCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the text and call rows, no request is sent and no lock is taken, because
                // the user already holds a code; the wizard goes straight to entering it.
                if(parentFragment.getPhoneNumber() != null)
                {
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    dispatchSelectionAndFinish(DialogFactory.Verification.Selection.Validate);
                }
            }
        });
        simLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto-verification is started for the current device and takes no phone number,
                // but the row still requires one to be present.
                if (parentFragment.getPhoneNumber() != null)
                {
                    CLock.getInstance().myLock();
                    try {
                        // Start the automatic verification by SIM
                        getApp().userAccountHandler.requestAutoVerify();
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                    // Send information about the verification type with Analytics tracker
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifySIM),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);

                    // Does not call showEnterCodeStep, so the step stays visible after the SIM
                    // request.
                    dispatchSelection(DialogFactory.Verification.Selection.AutoVerify);
                }
            }
        });

        // Shared prefs holding the allowed verification types
        allowedTypesPrefs = getContext().getSharedPreferences("allowed_types", 0);

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the reference means onResume or a click arriving after detach would find no
        // parent.
        parentFragment = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Set up the UI
        String phoneNumber = parentFragment.getPhoneNumber();
        // Empty or null numbers leave the previous label text unchanged.
        if (phoneNumber != null && !phoneNumber.isEmpty())
        {
            phoneNumberText.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + phoneNumber);
        }

        // Load must come before updateVisibility, which depends on resultsLoaded and storedResults
        // set by the load.
        loadStoredResults();
        updateVisibility();
    }

    /** The engine's answer to PrepareVerification comes after the page is shown. */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        super.registerBroadcastReceivers(subscription);
        // Each update re-reads the preferences, so types written after the page is shown appear
        // without leaving the screen.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent)
            {
                loadStoredResults();
                updateVisibility();
            }
        });
    }

    /**
     * Static so the layout id can be read without creating the fragment.
     */
    public static int getLayoutIds()
    {
        return(R.layout.wizard_fragment_verification_selectmethod);
    }
}
