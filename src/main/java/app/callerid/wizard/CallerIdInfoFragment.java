/*
 * Collects the country, local number and number type for a new caller ID and hands them to the
 * parent wizard fragment. The country is a single token in a country field, and its dialing code
 * fills the prefix field. On resume, the country and number may be prefilled from the parent's
 * number when autoSelectCountry is set. If no country is selected yet, the SIM country, or else
 * the account's current country, is used. The verify button checks country, number and type in
 * turn, then stores prefix plus number and the type on the details fragment, moves it to the
 * method-selection step and asks the account handler to prepare verification.
 */
package app.callerid.wizard;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import app.comm.control.ConfigStorage.CountryInfo;
import app.comm.control.DialogFactory.DialogConfig.DialogButton;
import app.log.Logger;

import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipGain.R;

import java.util.Iterator;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.BroadcastEvents.BroadcastListener;

public class CallerIdInfoFragment extends BaseFragment
    implements TokenCompleteTextView.TokenListener<CountryInfo>
{

    public CallerIdInfoFragment()
    {
        detailsFragment = null;
        prefixRemainder = null;
        matchedCountry = null;
        autoSelectCountry = false;
    }

    // Splits the number from the details fragment into the longest matching dialing code and the rest
    private void prefillFromDetails()
    {
        if (detailsFragment != null && detailsFragment.getPhoneNumber() != null && !detailsFragment.getPhoneNumber().isEmpty())
        {
            // normalizeNumber keeps a leading '+', so it is stripped first. Otherwise no bare
            // dialing code could match the start of the digits.
            String s = PhoneNumberUtils.normalizeNumber(detailsFragment.getPhoneNumber().replace("+", ""));
            CountryInfo countryinfo = null;
            for (Iterator iterator = getApp().configStorage.getCountries().iterator(); iterator.hasNext();)
            {
                CountryInfo countryinfo2 = (CountryInfo)iterator.next();
                // Keeps the longest dialing code that prefixes the digits. With codes "1" and
                // "123" both matching "1235550100", "123" wins and prefixRemainder becomes
                // "5550100". When two codes have equal length, the first country found is kept.
                // With no match, both fields keep their earlier values.
                if (s.startsWith(countryinfo2.dialingCode) && (countryinfo == null || countryinfo.dialingCode.length() < countryinfo2.dialingCode.length()))
                    countryinfo = countryinfo2;
            }

            if (countryinfo != null)
            {
                prefixRemainder = s.substring(countryinfo.dialingCode.length());
                matchedCountry = countryinfo;
            }
        }
    }

    public static int getLayoutIds()
    {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A details fragment given earlier through setDetailsFragment is kept. Only without one
        // does the fragment fall back to its parent, which must then be a
        // VerificationWizardDetailFragment.
        if (detailsFragment == null)
            detailsFragment = (VerificationWizardDetailFragment)getParentFragment();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(getLayoutIds(), viewgroup, false);
        phoneNumberField = (EditText)view.findViewById(R.id.phone_number);
        prefixField = (EditText)view.findViewById(R.id.CallerIDPhoneNumberPrefix);
        verifyButton = (Button)view.findViewById(R.id.button_verify);
        moreInfoButton = (Button)view.findViewById(R.id.button_moreinfo);
        typeSpinner = (Spinner)view.findViewById(R.id.spinner_callerid_type);
        countryView = (CountryTextView)view.findViewById(R.id.textview_callerid_country);
        // 6 is EditorInfo.IME_ACTION_DONE, and the country field below uses 5, which is
        // IME_ACTION_NEXT.
        phoneNumberField.setImeOptions(6);
        typeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_array, R.layout.dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
        countryView.allowCollapse(true);
        countryView.allowDuplicates(false);
        countryView.setImeOptions(5);
        // A limit of one token means the field holds a single country, which onTokenAdded and
        // onTokenRemoved mirror into selectedCountry. Suggestions appear from the first typed
        // character.
        countryView.setTokenLimit(1);
        countryView.setTokenListener(this);
        countryView.setThreshold(1);
        countryView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                // Each text change in the country field sends COUNTRY_CHANGED. This fragment's own
                // subscription turns that broadcast into notifyAdapterChanged on the same view.
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(intent);
            }
        }
);
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view1)
            {
                // The checks run in order: country, then number, then type. The first one that
                // fails shows its toast and ends the click.
                if (selectedCountry == null)
                {
                    getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), 1, 17);
                } else
                {
                    String s = phoneNumberField.getText().toString();
                    if (s == null || s.isEmpty())
                    {
                        getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), 1, 17);
                    } else
                    {
                        // The stored number is the prefix text followed by the typed digits, so
                        // "+44" and "7700900123" give "+447700900123". The prefix is also passed
                        // on separately.
                        String s1 = prefixField.getText().toString() + s;
                        UserAccount.PhoneNumberType phonenumbertype = UserAccount.PhoneNumberType.Unspecified;
                        if (typeSpinner.getSelectedItem() == null)
                        {
                            getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), 1, 17);
                        } else
                        {
                            // Enum.valueOf requires the spinner text to equal a PhoneNumberType
                            // constant name exactly, and any other entry throws
                            // IllegalArgumentException.
                            phonenumbertype = UserAccount.PhoneNumberType.valueOf(typeSpinner.getSelectedItem().toString());
                            mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            detailsFragment.setPhoneNumberAndPrefix(s1, prefixField.getText().toString());
                            detailsFragment.setPhoneNumberType(phonenumbertype);
                            detailsFragment.showSelectMethodStep();
                            // The ways the account allows to verify the new number, asked for as a
                            // tap on an unverified number asks for them (CallerIdFragment).
                            getApp().userAccountHandler.PrepareVerification(s1);
                        }
                    }
                }
            }
        }
);
        moreInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view1)
            {
                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                // The username is read and the dialog is shown while the CLock is held, and the
                // finally block releases the lock even if either step throws.
                CLock.getInstance().myLock();
                try
                {
                    getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.RegistrationActivity_Moreinfo), String.format(Locale.US, getBaseResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong), new Object[] {
                        getApp().userAccountHandler.getAccountInfo().sUserName
                    }), new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    }
), null);
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        }
);
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        detailsFragment = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The prefill applies only when the split found a country and a non-empty remainder and
        // the details fragment already has a type. The spinner then selects that type's text, the
        // digits after the dialing code go into the number field, and the country is added as the
        // token.
        if (autoSelectCountry)
        {
            prefillFromDetails();
            if (prefixRemainder != null && !prefixRemainder.isEmpty() && matchedCountry != null && detailsFragment.getPhoneNumberType() != null)
            {
                typeSpinner.setSelection(getSpinnerItemIndex(typeSpinner, detailsFragment.getPhoneNumberType().toString()));
                phoneNumberField.setText(prefixRemainder);
                countryView.addObject(matchedCountry);
            }
        }
        try
        {
            // "phone" is Context.TELEPHONY_SERVICE. The SIM's ISO country is tried first; if it is
            // empty, the account's current country code is read under the CLock. onTokenAdded is
            // then called directly so that the prefix field follows the chosen country. Any
            // throwable from these lookups is only logged.
            TelephonyManager telephonymanager = (TelephonyManager)MobileApplication.instance.getApplicationContext().getSystemService("phone");
            if (telephonymanager != null && selectedCountry == null)
            {
                String s = telephonymanager.getSimCountryIso();
                if (s != null && !s.contentEquals(""))
                {
                    selectedCountry = getApp().configStorage.getCountryByTwoCharCode(s);
                } else
                {
                    CLock.getInstance().myLock();
                    int i = UserAccount.getInstance().GetCurrentCountryCode();
                    CLock.getInstance().myUnlock();
                    selectedCountry = getApp().configStorage.getCountryByCode(i);
                }
                if (selectedCountry != null)
                {
                    countryView.addObject(selectedCountry);
                    onTokenAdded(selectedCountry);
                }
            }
        }
        catch (Throwable throwable)
        {
            Logger.logException("mobilevoip", "onCreate - Exception caught", throwable);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastsubscription)
    {
        super.registerBroadcastReceivers(broadcastsubscription);
        broadcastsubscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastListener() {

            @Override
            public void receive(Intent intent)
            {
                countryView.notifyAdapterChanged();
            }
        }
);
    }

    /**
     * A country without a dialing code is not kept as selected, so the verify button still asks
     * for a country, and the prefix field keeps its previous text.
     */
    @Override
    public void onTokenAdded(CountryInfo countryinfo)
    {
        selectedCountry = countryinfo;
        if (countryinfo.dialingCode != null)
        {
            prefixField.setText("+" + selectedCountry.dialingCode);
            countryView.clearFocus();
        } else
        {
            selectedCountry = null;
        }
    }

    /**
     * Removing the token clears both the selection and the prefix, so verify asks for a country
     * again.
     */
    @Override
    public void onTokenRemoved(CountryInfo countryinfo)
    {
        selectedCountry = null;
        prefixField.setText("");
    }

    /**
     * onResume reads this flag, and AutoVerifyCallerIdFragment.showCallerIdWizard passes its own
     * flag here.
     */
    public void setAutoSelectCountry(boolean flag)
    {
        autoSelectCountry = flag;
    }

    /**
     * Set before the fragment is attached; onAttach then keeps this value instead of looking up
     * the parent.
     */
    public void setDetailsFragment(VerificationWizardDetailFragment verificationwizarddetailfragment)
    {
        detailsFragment = verificationwizarddetailfragment;
    }

    private Spinner typeSpinner;
    private ArrayAdapter<CharSequence> typeAdapter;
    private EditText phoneNumberField;
    private Button verifyButton;
    private Button moreInfoButton;
    private EditText prefixField;
    /**
     * The country that the verify button requires. It is set by onTokenAdded and by the defaults
     * chosen in onResume, and cleared when the token is removed.
     */
    private CountryInfo selectedCountry;
    private CountryTextView countryView;
    private VerificationWizardDetailFragment detailsFragment;
    /**
     * Results of prefillFromDetails: the digits after the matched dialing code, and the country
     * that matched. Both are null until a match is found.
     */
    private String prefixRemainder;
    private CountryInfo matchedCountry;
    private boolean autoSelectCountry;
}
