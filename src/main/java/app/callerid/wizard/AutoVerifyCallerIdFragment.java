/*
 * Shows the number that automatic caller-ID verification will check and lets the user start that
 * check or switch to entering another number by hand. A verification outcome is read from the
 * "autoverify_prefs" preferences on each resume, handed on as a Verification_Done broadcast and
 * then wiped, so each stored outcome is acted on once. A success adds the number to the account's
 * phone list before broadcasting. A failure may first rewind the parent wizard's child back stack
 * to the number entry step. The fragment relies on its parent VerificationWizardDetailFragment,
 * which is held only between onAttach and onDetach, and on setVerifyNumber being called before the
 * view is built.
 */
package app.callerid.wizard;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.control.DialogFactory.DialogConfig.DialogButton;
import app.comm.control.DialogFactory.VerificationResult;
import app.comm.control.DialogFactory.VerificationResult.VerificationResultCode;
import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastEvents.BroadcastListener;

public class AutoVerifyCallerIdFragment extends BaseFragment
{

    public AutoVerifyCallerIdFragment()
    {
        parentFragment = null;
    }

    // Appends the verified number to the account's existing phone numbers
    private void addPhoneNumber()
    {
        // The CLock is held while the current list is read and the longer one is written back, and
        // the finally block releases it even when one of these calls throws.
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            UserAccount.PhoneNumberInfo phonenumberinfo = getApp().userAccountHandler.getPhoneNumberInfo();
            // The new list has one slot more than the numbers already stored. With two stored, i
            // is 3: slots 0 and 1 copy the existing PhoneInfo entries, and slot 2 gets the stored
            // number and type. Because i is at least 1, aphoneinfo[0] in the log line below always
            // exists.
            int i = 1 + phonenumberinfo.phoneVerifyInfoList.size();
            UserAccount.PhoneInfo aphoneinfo[] = new UserAccount.PhoneInfo[i];
            for (int j = 0; j < i; j++)
                if (j == i - 1)
                    aphoneinfo[j] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(phoneNumberType), phoneNumber);
                else
                    aphoneinfo[j] = phonenumberinfo.phoneVerifyInfoList.get(j).phoneInfo;

            Logger.trace("PHONENUMBERS", (new StringBuilder()).append("[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[").append(i).append("]").append(", number[0]: ").append(aphoneinfo[0].phoneNr).toString());
            getApp().userAccountHandler.setPhoneNumbers(aphoneinfo, false);
        }
        finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    private void clearStoredResult()
    {
        // Removes every key that loadStoredResult reads and resets the matching fields, though
        // alertText and titleText keep their values. commit() writes synchronously, so the next
        // onResume finds "Available" missing, which reads as false.
        SharedPreferences.Editor editor = prefs.edit();
        String aobj[] = new String[7];
        aobj[0] = "Available";
        aobj[1] = "Success";
        aobj[2] = "ResultCode";
        aobj[3] = "AutoVerifyNumber";
        aobj[4] = "PhoneType";
        aobj[5] = "Alert";
        aobj[6] = "Title";
        for (int i = 0; i < 7; i++)
            editor.remove(aobj[i]);

        editor.commit();
        verifySuccess = Boolean.valueOf(false);
        verificationAvailable = Boolean.valueOf(false);
        verifyResultCode = VerificationResultCode.rcUnknown;
        phoneNumber = "";
        phoneNumberType = 0;
    }

    public static int getLayoutIds()
    {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    /**
     * Acts only once the account handler's own request result exists and is completed, so a stored
     * success does nothing while that result is missing or pending. A successful result goes to
     * broadcastVerified and any other result goes to broadcastResult with its code.
     */
    private void handleVerificationResult()
    {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try
        {
            VerificationResult verificationresult = getApp().userAccountHandler.getVerificationRequestResult();
            if (verificationresult != null && verificationresult.isCompleted())
            {
                if (verificationresult.isSuccessful())
                    broadcastVerified();
                else
                    broadcastResult(verificationresult.getResultCode(), verificationresult.getErrorInfo());
            }
        }
        finally
        {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    private void loadStoredResult()
    {
        verificationAvailable = Boolean.valueOf(prefs.getBoolean("Available", false));
        verifySuccess = Boolean.valueOf(prefs.getBoolean("Success", false));
        verifyResultCode = VerificationResultCode.fromValue(prefs.getInt("ResultCode", 0));
        phoneNumber = prefs.getString("AutoVerifyNumber", "");
        phoneNumberType = prefs.getInt("PhoneType", 0);
        alertText = prefs.getString("Alert", "");
        titleText = prefs.getString("Title", "");
    }

    /**
     * rcValidateInvalidCode and rcAccountLockVelocityExceeded send no broadcast. rcAlreadyVerified
     * and the username and CLI velocity codes keep the number (Remove_Number false) and set
     * Clean_Backstack true. Every other code first rewinds the wizard, then sends Remove_Number
     * true with Clean_Backstack false.
     */
    private void broadcastResult(VerificationResultCode verificationresultcode, String s)
    {
        if (verificationresultcode == VerificationResultCode.rcValidateInvalidCode || verificationresultcode == VerificationResultCode.rcAccountLockVelocityExceeded)
            return;
        boolean flag;
        boolean flag1 = true;
        if (verificationresultcode == VerificationResultCode.rcAlreadyVerified || verificationresultcode == VerificationResultCode.rcAccountUsernameVelocityExceeded || verificationresultcode == VerificationResultCode.rcAccountCliVelocityExceeded)
        {
            flag = false;
        } else
        {
            // Return to the number entry step of the wizard
            try
            {
                // Flag 0 pops down to the CallerIdInfoFragment entry and leaves it showing. When
                // only the select-method entry is found, flag 1 (POP_BACK_STACK_INCLUSIVE) removes
                // that entry as well, and the parent adds a fresh entry step. If neither tag is
                // found, the stack is left as it is. Any exception here, including one from a null
                // parentFragment after onDetach, is only logged, and the broadcast below is still
                // sent.
                FragmentManager fragmentmanager = parentFragment.getChildFragmentManager();
                if (fragmentmanager.findFragmentByTag(CallerIdInfoFragment.class.getName()) != null)
                {
                    fragmentmanager.popBackStack(CallerIdInfoFragment.class.getName(), 0);
                } else
                if (fragmentmanager.findFragmentByTag(VerificationSelectMethodFragment.class.getName()) != null)
                {
                    fragmentmanager.popBackStack(VerificationSelectMethodFragment.class.getName(), 1);
                    parentFragment.addCallerIdFragment(true);
                }
            }
            catch (Exception exception)
            {
                Logger.error("VERIFY", (new StringBuilder()).append("Error: ").append(exception.getMessage()).toString());
            }
            flag = true;
            flag1 = false;
        }
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", flag1);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", flag);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verificationresultcode.getValue());
        getBaseActivity().sendBroadcast(intent);
    }

    /**
     * addPhoneNumber has already run when the success broadcast goes out. Unlike the failure
     * broadcast, this one carries the alert and title texts and the stored result code rather than
     * the account handler's code.
     */
    public void broadcastVerified()
    {
        addPhoneNumber();
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResultCode.getValue());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", alertText);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", titleText);
        getBaseActivity().sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast requires the parent to be a VerificationWizardDetailFragment, and any other
        // parent throws ClassCastException here.
        parentFragment = (VerificationWizardDetailFragment)getParentFragment();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        if (getArguments() != null)
        {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // Mode 0 is Context.MODE_PRIVATE. onResume reads the stored result from this file and
        // clearStoredResult empties it.
        prefs = getContext().getSharedPreferences("autoverify_prefs", 0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(getLayoutIds(), viewgroup, false);
        infoText = (TextView)view.findViewById(R.id.textView);
        // Masking drops the alpha byte so the colour fits an HTML #RRGGBB value: 0xFF336699
        // becomes 0x336699 and formats as "#336699".
        int i = 0xffffff & getResources().getColor(R.color.COLOR16);
        String s = String.format(Locale.US, "#%06X", new Object[] {
            Integer.valueOf(i)
        });
        // The arguments are the colour four times with verifyNumber in the third position. If
        // setVerifyNumber has not been called yet, String.format renders the number as "null".
        String s1 = String.format(Locale.US, getResources().getString(R.string.LayoutCurphone_InfoText1), new Object[] {
            s, s, verifyNumber, s, s
        });
        infoText.setText(Html.fromHtml(s1));
        proceedButton = (Button)view.findViewById(R.id.button_proceed);
        otherNumberButton = (Button)view.findViewById(R.id.button_other_number);
        proceedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view1)
            {
                requestVerification();
            }
        }
);
        otherNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view1)
            {
                // Passing false leaves autoSelectCountry off, so the entry step does not prefill
                // its country and number from the parent's number.
                showCallerIdWizard(false);
            }
        }
);
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // broadcastResult and showCallerIdWizard dereference parentFragment, so they only work
        // while the fragment is attached.
        parentFragment = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A stored result counts only when "Available" is true. rcSuccess and rcAlreadyVerified go
        // to handleVerificationResult, which rechecks the account handler's result. Of the other
        // codes, only rcAccountUsernameVelocityExceeded is acted on: it shows a dialog with the
        // stored title and alert, and the dialog's OK button sends the failure broadcast. The rest
        // are only logged.
        loadStoredResult();
        if (verificationAvailable.booleanValue())
        {
            Logger.debug("AUTOVERIFY", (new StringBuilder()).append("New Verified number available: ").append(phoneNumber).append(", success: ").append(verifySuccess).append(" , mVerifyResultCode: ").append(verifyResultCode).toString());
            if (verifyResultCode == VerificationResultCode.rcSuccess || verifyResultCode == VerificationResultCode.rcAlreadyVerified)
            {
                handleVerificationResult();
            } else
            {
                Logger.debug("AUTOVERIFY", (new StringBuilder()).append("Verification FAILED, success: ").append(verifySuccess).append("\n").append(" , mVerifyResultCode: ").append(verifyResultCode).append("\n").append(" , mVerificationAvailable: ").append(verificationAvailable).toString());
                // Copies, since the stored result is cleared before the dialog is answered
                final VerificationResultCode code = verifyResultCode;
                if (code == VerificationResultCode.rcAccountUsernameVelocityExceeded)
                {
                    final String number = phoneNumber;
                    final int type = phoneNumberType;
                    getApp().userAccountHandler.showDialog(titleText, alertText, new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            // clearStoredResult empties the fields right after the dialog is
                            // shown. They are restored here because broadcastResult puts
                            // phoneNumber and phoneNumberType into its intent rather than taking
                            // them from its arguments.
                            phoneNumber = number;
                            phoneNumberType = type;
                            AutoVerifyCallerIdFragment.this.broadcastResult(code, number);
                        }
                    }
), null);
                }
            }
            clearStoredResult();
        } else
        {
            Logger.debug("AUTOVERIFY", (new StringBuilder()).append("NO Verified number available, success: ").append(verifySuccess).append("\n").append(" , mVerifyResultCode: ").append(verifyResultCode).append("\n").append(" , mVerificationAvailable: ").append(verificationAvailable).toString());
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastsubscription)
    {
        // Any update restarts auto-verify for verifyNumber. The number and type in the extras (the
        // type is -1 when missing) are only logged and are never compared with verifyNumber.
        broadcastsubscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastListener() {

            @Override
            public void receive(Intent intent)
            {
                String s = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int i = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
                Logger.debug("AUTOVERIFY", (new StringBuilder()).append("[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE, mAutoVerifyNumber: ").append(verifyNumber).append(" (sAutoVerifyNumber: ").append(s).append(", type: ").append(i).append(")").toString());
                requestVerification();
            }
        }
);
        super.registerBroadcastReceivers(broadcastsubscription);
    }

    public void requestVerification()
    {
        getApp().callEventsHandler.startAutoVerify(verifyNumber);
    }

    public void setVerifyNumber(String s)
    {
        verifyNumber = s;
    }

    /**
     * The flag goes to setAutoSelectCountry: true lets the new step split the parent's number into
     * country and digits on resume, and false skips that step.
     */
    public void showCallerIdWizard(boolean flag)
    {
        CallerIdInfoFragment calleridinfofragment = new CallerIdInfoFragment();
        parentFragment.setState(VerificationState.addCallerId);
        calleridinfofragment.setDetailsFragment(parentFragment);
        calleridinfofragment.setAutoSelectCountry(flag);
        FragmentManager fragmentmanager = parentFragment.getChildFragmentManager();
        fragmentmanager.getFragments();
        FragmentTransaction fragmenttransaction = fragmentmanager.beginTransaction();
        // The tag is the class name, and getTag() on the next line reads back the tag that replace
        // set. The back-stack entry therefore has the name that broadcastResult searches for and
        // pops to.
        fragmenttransaction.replace(R.id.verification_wizard, calleridinfofragment, CallerIdInfoFragment.class.getName());
        fragmenttransaction.addToBackStack(calleridinfofragment.getTag());
        fragmenttransaction.commit();
    }

    private Button proceedButton;
    private Button otherNumberButton;
    private TextView infoText;
    /**
     * The number shown in the text and passed to startAutoVerify. It is set from outside through
     * setVerifyNumber.
     */
    private String verifyNumber;
    SharedPreferences prefs;
    /**
     * Working copy of the stored result. loadStoredResult fills these fields and clearStoredResult
     * resets them, and both broadcast methods read phoneNumber and phoneNumberType from here.
     */
    Boolean verifySuccess;
    Boolean verificationAvailable;
    VerificationResultCode verifyResultCode;
    String phoneNumber;
    int phoneNumberType;
    String alertText;
    String titleText;
    private VerificationWizardDetailFragment parentFragment;
}
