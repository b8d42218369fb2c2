/*
 * Shows the account's phone numbers as a single-choice caller-ID list and lets the user pick, add,
 * verify or remove numbers. refreshPhoneList rebuilds phoneEntries from the account handler and
 * rebinds the adapter; choices and removals are written back through the handler (setCallerId,
 * setPhoneNumbers) and then re-read by another refresh. Verification runs in a detail fragment
 * opened through the host's listener, and its results come back as broadcasts. pendingPhoneNr
 * holds a just-verified number until a verification update shows it as verified, and then selects
 * it. The host must implement both listener interfaces, and the list state is read and written
 * under the CLock lock.
 */
package app.diagnose;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.comm.control.DialogFactory;
import app.log.Logger;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class CallerIdFragment extends BaseFragment {

    /**
     * Shared sentinel rows compared by identity throughout the fragment; they carry no real number
     * and are never written back: savePhoneNumbers skips them, and they are added after the stored
     * list on every refresh.
     */
    private static final UserAccount.PhoneVerifyInfo noCallerIdEntry = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "No CallerId"), false);
    private static final UserAccount.PhoneVerifyInfo addCallerIdEntry = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "Add CallerId"), false);

    /**
     * Bound in onCreateView; refreshPhoneList and the broadcast receivers use it, so they expect
     * the view to exist.
     */
    private ListView phoneListView;
    /**
     * Backing list of the adapter and the only list the click, context-menu and getView code index
     * into. refreshPhoneList rebuilds it in the order VoIP-in number, stored numbers, No CallerId,
     * Add CallerId, so a list position matches a row.
     */
    private ArrayList<UserAccount.PhoneVerifyInfo> phoneEntries = new ArrayList<UserAccount.PhoneVerifyInfo>(6);
    /**
     * Row whose number equals the account's caller ID after the last refresh; null means the No
     * CallerId row is shown as checked.
     */
    private UserAccount.PhoneVerifyInfo selectedEntry;

    /**
     * Number that has just finished verification (or was already verified) and waits for a
     * PHONE_VERIFICATION_UPDATE to show it as verified before it is selected.
     */
    private String pendingPhoneNr;


    public static int getLayoutIds() {
        return R.layout.fragment_callerid;
    }

    private void populateList(ArrayList<UserAccount.PhoneVerifyInfo> data) {
        ArrayAdapter<UserAccount.PhoneVerifyInfo> arrayAdapter = new PhoneListAdapter(getActivity(), R.layout.listview_row_callerid_item, data, false);
        phoneListView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first row whose number matches phoneNr ignoring case, and, when checkType is
     * set, also matches nrType exactly; returns null when no row matches. Rows without phoneInfo
     * are skipped.
     */
    private UserAccount.PhoneVerifyInfo findPhoneEntry(String phoneNr, UserAccount.PhoneNumberType nrType, boolean checkType) {
        CLock.getInstance().myLock();
        try {
            for (UserAccount.PhoneVerifyInfo entry : phoneEntries) {
                if (entry.phoneInfo != null) {
                    if (entry.phoneInfo.phoneNr.equalsIgnoreCase(phoneNr) && (!checkType || entry.phoneInfo.phoneNrType == nrType)) {
                        return entry;
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return null;
    }

    /**
     * Treats every SIM state other than SIM_STATE_ABSENT as a SIM being present, so unknown or
     * locked states also count.
     */
    public static boolean hasSimCard(Context appContext) {
        TelephonyManager telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));

        return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Reads the account numbers under the lock, looks for the pending number and stops at its
     * first match. A verified match is made the caller ID and the pending number is cleared; an
     * unverified match leaves it pending for a later update. The list is refreshed in every case.
     */
    private void onVerificationUpdated() {
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo data = getApp().userAccountHandler.getPhoneNumberInfo();
        CLock.getInstance().myUnlock();

        for (Iterator<UserAccount.PhoneVerifyInfo> iterator = data.phoneVerifyInfoList.iterator(); iterator.hasNext(); ) {
            UserAccount.PhoneVerifyInfo verifydata = iterator.next();
            if (verifydata.phoneInfo.phoneNr.equals(pendingPhoneNr)) {
                if (verifydata.verified) {
                    selectPhoneEntry(verifydata);
                    pendingPhoneNr = "";
                }
                break;
            }
        }

        refreshPhoneList();
    }

    /**
     * Pops back to the first child back-stack entry by its name, including that entry, so the
     * verification wizard opened as a child is removed. Failures are logged rather than thrown,
     * and nothing happens when the child back stack is empty.
     */
    private void popChildFragment() {
        try {
            FragmentManager fragManager = getChildFragmentManager();

            if (fragManager.getBackStackEntryCount() > 0) {

                fragManager.popBackStackImmediate(fragManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception exception) {
            Logger.error("VERIFY", "Error: " + exception.getMessage());
        }
    }

    /**
     * Writes the current rows back to the account as its phone numbers, then clears the caller ID
     * if no remaining row matches it. The caller must remove rows from phoneEntries before this
     * runs, because the saved list is built from phoneEntries.
     */
    private void savePhoneNumbers() {
        CLock.getInstance().myLock();
        try {
            Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            String callerId = getApp().userAccountHandler.getCallerId();
            Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> use callerid: " + callerId);
            boolean hasSelectedEntry = false;

            ArrayList<UserAccount.PhoneInfo> toSave = new ArrayList<UserAccount.PhoneInfo>();
            for (UserAccount.PhoneVerifyInfo entry : phoneEntries) {
                // The VoIP-in number is rebuilt from the account data on each refresh and is
                // not saved here so it is not stored as an ordinary phone number, though it still
                // counts as a caller ID match; the sentinel rows, which are no numbers, are skipped.
                if (entry.phoneInfo != null && entry != noCallerIdEntry && entry != addCallerIdEntry) {
                    if (entry.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                        toSave.add(entry.phoneInfo);
                    }

                    if (callerId != null && callerId.compareToIgnoreCase(entry.phoneInfo.phoneNr) == 0) {
                        hasSelectedEntry = true;
                    }
                }
            }

            // An empty array is still saved, so removing the last stored number clears the
            // account's list.
            UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[toSave.size()];
            toSave.toArray(phoneInfos);

            if (toSave.size() > 0) {
                Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + phoneInfos[0].phoneNr);
            }

            getApp().userAccountHandler.setPhoneNumbers(phoneInfos, false);

            // Example: with the caller ID "123", removing the row for 123 leaves hasSelectedEntry
            // false, so the caller ID is reset to an empty string. A null or empty caller ID is
            // left as it is.
            if (callerId != null && callerId.compareTo("") != 0) {
                if (!hasSelectedEntry) {
                    getApp().userAccountHandler.setCallerId("", false);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The No CallerId row clears the caller ID. A verified row sets its number as the caller ID,
     * and an unverified row changes nothing. The refresh afterwards recomputes selectedEntry from
     * the caller ID the account reports, so the checked row always follows the stored value.
     */
    private void selectPhoneEntry(UserAccount.PhoneVerifyInfo phoneentry) {
        CLock.getInstance().myLock();
        try {
            if (phoneentry == noCallerIdEntry) {
                selectedEntry = null;
                getApp().userAccountHandler.setCallerId("", true);

            } else {
                if (phoneentry.verified) {
                    selectedEntry = phoneentry;
                    getApp().userAccountHandler.setCallerId(phoneentry.phoneInfo.phoneNr, false);
                }
            }

            refreshPhoneList();

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Opens the verification wizard at its select-method step for an existing number, passing the
     * number and its type id in the bundle keys the wizard reads, and counts one verify click for
     * analytics.
     */
    private void showVerificationDetails(UserAccount.PhoneVerifyInfo phoneentry) {
        Bundle args = new Bundle();
        args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
        args.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneentry.phoneInfo.phoneNr);
        args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneentry.phoneInfo.phoneNrType.getId());

        mTracker.sendEventWithValue(
            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify),
            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
            1L
        );

        m_onItemSelectedListener.onDisplayDetailFragment(args, this, new VerificationWizardDetailFragment(), null, true);
    }

    /**
     * Rebuilds the whole list from the account data. The VoIP-in number, when present, comes first
     * and is marked verified. The stored numbers follow, then the No CallerId row, and the Add
     * CallerId row only for application types other than Callmi. The host listener then receives
     * the same account data.
     */
    private void refreshPhoneList() {

        CLock.getInstance().myLock();
        try {
            // Selection is reset first and then set only by an exact match with the caller ID, so
            // a caller ID with no matching row leaves No CallerId checked.
            selectedEntry = null;
            phoneEntries.clear();

            String callerId = getApp().userAccountHandler.getCallerId();

            UserAccount.PhoneNumberInfo data = getApp().userAccountHandler.getPhoneNumberInfo();

            if (data.VoipInNr != null && data.VoipInNr.length() > 0) {
                UserAccount.PhoneVerifyInfo entry = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.VOIPIn, data.VoipInNr), true);
                if (entry.phoneInfo.phoneNr.equals(callerId)) {
                    selectedEntry = entry;
                }
                phoneEntries.add(entry);
            }

            // Every stored row is compared with the caller ID, so if the same number appears twice
            // the last one becomes selected.
            for (Iterator<UserAccount.PhoneVerifyInfo> iterator = data.phoneVerifyInfoList.iterator(); iterator.hasNext(); ) {
                UserAccount.PhoneVerifyInfo entry = iterator.next();

                if (entry.phoneInfo.phoneNr.equals(callerId)) {
                    selectedEntry = entry;
                }
            }

            phoneEntries.addAll(data.phoneVerifyInfoList);
            phoneEntries.add(noCallerIdEntry);

            if (this.getBaseActivity().getMobileVoipApplication().userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
                phoneEntries.add(addCallerIdEntry);
            }

            populateList(phoneEntries);

            m_onUpdatVerifiedNumberListener.onUpdateVerifiedNumber(this, data);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        if (savedInstanceState == null) {
            getArguments();
        }

        phoneListView = view.findViewById(R.id.pnListViewPhoneList);
        phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Positions index phoneEntries directly, which is the adapter's own list. Verified
                // rows and the two sentinel rows are handled here; an unverified number goes to
                // verification instead.
                UserAccount.PhoneVerifyInfo phoneentry = phoneEntries.get(pos);
                if (phoneentry.verified || phoneentry == addCallerIdEntry || phoneentry == noCallerIdEntry) {
                    if (phoneentry == addCallerIdEntry) {
                        // The count includes the sentinel rows. Example: with no VoIP-in number,
                        // five stored numbers plus No CallerId and Add CallerId give 7, so a toast
                        // is shown instead of the wizard.
                        if (arg0.getCount() >= 7) {
                            getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), 1, 0);
                        } else {
                            Bundle args = new Bundle();
                            // With a SIM present the wizard starts in automatic verification;
                            // otherwise it starts at manual caller-ID entry.
                            if (hasSimCard(getContext())) {
                                args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationAutoVerify.getValue());
                            }
                            else {
                                args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
                            }

                            mTracker.sendEventWithValue(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L
                            );

                            m_onItemSelectedListener.onDisplayDetailFragment(args, CallerIdFragment.this, new VerificationWizardDetailFragment(), null, true);
                        }
                    } else {
                        selectPhoneEntry(phoneentry);
                    }
                } else {
                    // The handler is prepared for this number before the wizard opens for it.
                    getApp().userAccountHandler.PrepareVerification(phoneentry.phoneInfo.phoneNr);
                    showVerificationDetails(phoneentry);
                }
            }
        });

        phoneListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The row object comes from the tag set in getView. No remove item is offered for
                // the sentinel rows, the VoIP-in number (which is never saved) or a row without a
                // tag.
                final UserAccount.PhoneVerifyInfo entry = (UserAccount.PhoneVerifyInfo) info.targetView.getTag();

                if (entry != noCallerIdEntry && entry != addCallerIdEntry &&
                    entry != null && entry.phoneInfo.phoneNrType!= UserAccount.PhoneNumberType.VOIPIn) {
                    menu.add(0, 1, 1, R.string.context_menu_remove).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                CLock.getInstance().myLock();
                                try {
                                    // Removal order matters: the row leaves phoneEntries first so
                                    // savePhoneNumbers no longer writes it and can clear a caller
                                    // ID that pointed to it, and the refresh afterwards rebuilds
                                    // the rows from the saved account data.
                                    if (entry == selectedEntry) {
                                        selectedEntry = null;
                                    }
                                    phoneEntries.remove(entry);

                                    mTracker.sendEventWithValue(
                                        getResources().getString(R.string.AnalyticsCategories_CallerID),
                                        getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove),
                                        getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                        1L
                                    );

                                    Logger.info("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                                    savePhoneNumbers();
                                    refreshPhoneList();
                                } finally {
                                    CLock.getInstance().myUnlock();
                                }

                                return true;
                            }
                        });
                }
            }
        });

        // The first build of the list happens here, so onAttach must already have set the update
        // listener that refreshPhoneList calls.
        refreshPhoneList();
        return view;
    }

    /**
     * Both listener interfaces are required of the host; a host missing either fails at attach
     * time with ClassCastException rather than later on first use.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        if (ctx instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) ctx;
        } else {
            throw new ClassCastException(ctx.toString()
                + " must implement " + CallerIdFragment.class.getName()
                + ".OnItemSelectedListener");
        }

        if (ctx instanceof OnUpdateVerifiedNumberListener) {
            m_onUpdatVerifiedNumberListener = (OnUpdateVerifiedNumberListener) ctx;
        } else {
            throw new ClassCastException(ctx.toString()
                + " must implement " + CallerIdFragment.class.getName()
                + ".OnUpdateVerifiedNumberListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only portrait hides the main pane; in other orientations it stays visible.
     */
    @Override
    public void hideMainPane() {
        Configuration configuration = getResources().getConfiguration();
        int currentOrientation = configuration.orientation;

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            View view = getView();
            if (view != null) {
                view = view.findViewById(R.id.main_pane);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the main pane in any orientation; nothing happens when the view or pane is missing.
     */
    @Override
    public void showMainPane() {
        View view = getView();
        if (view != null) {
            view = view.findViewById(R.id.main_pane);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listeners are dropped so the detached fragment keeps no reference to the host activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        m_onItemSelectedListener = null;
        m_onUpdatVerifiedNumberListener = null;
    }

    /**
     * Only acts when the child back stack has entries; otherwise it returns false so the back
     * press goes on to the caller. The last non-null fragment in the child list gets the press
     * first and must be a BaseFragment. If it does not consume the press, one back-stack entry is
     * popped and the press counts as handled.
     */
    @Override
    public boolean onBackPressed() {
        Boolean result = false;

        FragmentManager fragManager = getChildFragmentManager();

        if (fragManager.getBackStackEntryCount() > 0) {
            List<Fragment> fragmentList = fragManager.getFragments();
            Fragment childfragment = null;

            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    if (fragment != null) {
                        childfragment = fragment;
                    }
                }
            }
            if (childfragment != null) {
                result = ((BaseFragment)childfragment).onBackPressed();
            }
            if (!result) {
                try {
                    fragManager.popBackStack();
                    result = true;
                } catch (Exception exception) {
                    Logger.error("VERIFY", "onBackPressed() Failed -> error: " + exception.getMessage());
                }
            }
        }

        return result;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription r) {
        super.registerBroadcastReceivers(r);

        // A verification update from the account side re-checks the pending number and refreshes
        // the list.
        r.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                onVerificationUpdated();
            }
        });

        // Handles the wizard's final result. Missing extras fall back to success false, clean back
        // stack false, remove number true and result code rcUnknown.
        r.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                int i;

                PhoneListAdapter phoneListAdapter = (PhoneListAdapter) phoneListView.getAdapter();
                String phoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
                boolean success = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
                boolean cleanbackstack = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false);
                boolean remove_number = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true);
                DialogFactory.VerificationResult.VerificationResultCode resultcode = DialogFactory.VerificationResult.VerificationResultCode.fromValue(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", DialogFactory.VerificationResult.VerificationResultCode.rcUnknown.getValue()));
                String message = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert");
                String title = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title");

                // counts the listed numbers; the count is not used further
                i = 0;
                for (int position = 0; position < phoneListAdapter.getCount() && (phoneListAdapter.getItem(position).phoneInfo == null || ++i < 5); position++) {
                }

                // On failure the number's row is removed when asked, matching number and exact
                // type. When removal is not asked for, removed stays true, so the numbers are
                // still saved and the list still refreshed.
                if (!success && phoneNumber != null) {
                    boolean removed = true;

                    // find the number in the list and remove it
                    if (remove_number) {
                        UserAccount.PhoneVerifyInfo info = findPhoneEntry(phoneNumber, phoneNumberType, true);
                        removed = info != null && phoneEntries.remove(info);
                    }

                    if (removed) {
                        Logger.info("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                        savePhoneNumbers();
                        refreshPhoneList();
                    }
                    else {
                        Logger.warning("FRAGMENT", "[" + getClass().getName() + "] number: " + phoneNumber + " not removed!");
                    }
                }

                // The wizard is closed on success, or on failure when the sender asks for the back
                // stack to be cleared.
                if (success || cleanbackstack) {
                    popChildFragment();
                }

                // An already-verified number is treated like a success here: it becomes pending so
                // the next verification update selects it. The dialog is shown only when both
                // title and message are non-empty.
                if (success || resultcode == DialogFactory.VerificationResult.VerificationResultCode.rcAlreadyVerified) {
                    pendingPhoneNr = phoneNumber;

                    if (message != null && !message.isEmpty() && title != null && !title.isEmpty()) {
                        getApp().userAccountHandler.showDialog(
                            title,
                            message,
                            new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                            null);
                    }
                }
            }
        });
    }

    /**
     * Renders rows by identity: the two sentinel rows get fixed labels and the list background
     * colour, and real numbers show type, number, status label and a radio icon.
     */
    private class PhoneListAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> {

        /**
         * Only hides the not-verified label; populateList always passes false.
         */
        private boolean hideUnverifiedStatus;

        public PhoneListAdapter(Context context, int resource, ArrayList<UserAccount.PhoneVerifyInfo> objects, boolean hideuverifystatus) {
            super(context, resource, objects);
            hideUnverifiedStatus = hideuverifystatus;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.listview_row_callerid_item, parent, false);
            }

            // Reads phoneEntries rather than the adapter's item, which is the same list because
            // populateList passes phoneEntries in.
            UserAccount.PhoneVerifyInfo phoneentry = phoneEntries.get(position);
            convertView.setTag(phoneentry);

            TextView txtPhoneType = (TextView) convertView.findViewById(R.id.phone_type);
            TextView txtPhoneNr = (TextView) convertView.findViewById(R.id.phone_number);
            TextView txtPhoneVerified = (TextView) convertView.findViewById(R.id.phone_verified);
            TextView txtPhoneNotVerified = (TextView) convertView.findViewById(R.id.phone_notverified);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.notification_icon);
            RelativeLayout phoneRowLayout = (RelativeLayout) convertView.findViewById(R.id.phonerowlayout);

            if (phoneentry == addCallerIdEntry) {
                txtPhoneNr.setVisibility(View.GONE);
                txtPhoneVerified.setVisibility(View.GONE);
                txtPhoneNotVerified.setVisibility(View.GONE);
                txtPhoneType.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                imageView.setImageResource(R.drawable.ic_add_white_48dp);
                phoneRowLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
            }
            else if (phoneentry == noCallerIdEntry) {
                txtPhoneNr.setVisibility(View.GONE);
                txtPhoneVerified.setVisibility(View.GONE);
                txtPhoneNotVerified.setVisibility(View.GONE);
                txtPhoneType.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
                phoneRowLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
                // No CallerId is checked exactly when no row matched the caller ID in the last
                // refresh.
                if (selectedEntry == null) {
                    imageView.setImageResource(R.drawable.btn_radio_checked_24dp);
                } else {
                    imageView.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                }
            }
            else {
                txtPhoneNr.setVisibility(View.VISIBLE);
                txtPhoneType.setText(phoneentry.phoneInfo.phoneNrType.toString());
                txtPhoneNr.setText(phoneentry.phoneInfo.phoneNr);

                if (phoneentry.verified) {
                    txtPhoneNotVerified.setVisibility(View.GONE);
                    txtPhoneVerified.setVisibility(View.VISIBLE);
                    // Only a verified row can show as checked; unverified rows get the disabled
                    // radio icon and cannot be chosen from here.
                    if (phoneentry == selectedEntry) {
                        imageView.setImageResource(R.drawable.btn_radio_checked_24dp);
                    } else {
                        imageView.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                    }
                } else {
                    txtPhoneNotVerified.setVisibility(View.VISIBLE);
                    txtPhoneVerified.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }

                // The VoIP-in number shows neither status label, although it is marked verified
                // and can still be selected.
                if (phoneentry.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn) {
                    txtPhoneVerified.setVisibility(View.GONE);
                    txtPhoneNotVerified.setVisibility(View.GONE);
                }
            }

            if (hideUnverifiedStatus)
            {
                txtPhoneNotVerified.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
