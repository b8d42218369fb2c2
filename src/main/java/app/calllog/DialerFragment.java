/*
 * Runs a phone dialpad screen. Twelve key buttons edit a number field, play a key tone and refresh
 * a list under the field, which shows contacts matching the typed digits or recent calls when the
 * field is empty. The call button, or a tap on a list item, places a call through the shared call
 * session manager, but only after the runtime permission for the chosen call type is granted and
 * the user is logged on. A static call-type adapter is rebuilt whenever the user state changes,
 * and the spinner's choice is saved to activity preferences on selection and pause and restored on
 * resume. Broadcast subscriptions keep the spinner, the adapter and the list in step with events
 * raised elsewhere. onCreateView must run first, because every handler and lifecycle callback uses
 * the views it looks up.
 */
package app.calllog;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.CallTypeAdapter;
import app.adapters.ContactsAdapter;
import app.comm.control.CallHistoryData;
import app.comm.control.CallSessionManager;
import app.comm.control.DialogFactory;
import app.comm.control.DtmfTonePlayer;
import app.comm.control.FeatureGate;
import app.log.Logger;

import contacts.model.Contact;

import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.NonWidgets.CallTypeListBuilder;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipGain.R;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import shared.MobileVoip.BroadcastEvents.BroadcastListener;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Works as the Dialer body of the Call tab. The static instance field points at the most recent
 * instance whose view was created, so the fragment can be reached without a reference.
 */
public class DialerFragment extends BaseFragment {

    /**
     * Plays the key tones. It is created in onCreateView with the fragment's context and used only
     * through sendDtmfTone.
     */
    private DtmfTonePlayer contactHelper = null;

    /**
     * Digit keys. Each is looked up in onCreateView and gets a click handler that inserts its
     * character at the cursor and plays its own tone.
     */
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
    /**
     * Star and pound keys. Besides a tone and a character, their long presses drive the
     * debug-screen sequence kept in debugUnlockPending and debugLockPending.
     */
    private ImageButton buttonStar;
    private ImageButton buttonPound;
    /**
     * Delete key. A tap removes the selection or the character left of the cursor, and a long
     * press clears the whole field.
     */
    private ImageButton buttonDelete;
    private Button buttonCall;

    /**
     * List below the dialpad. Whether it is used depends on the inflated layout: the click and
     * scroll handlers are set only if it starts VISIBLE, and updateContent3 skips it entirely when
     * it is GONE.
     */
    private ListView predictiveContacts;
    /**
     * Holds the call type names that choose how a number is dialled. Its selected item is read on
     * every call attempt, and a null selection cancels the attempt.
     */
    private Spinner callTypeSpinner;

    /**
     * Static because the static onUserStateChanged replaces it. It is attached to the spinner only
     * by refreshCallTypeSpinner, and it is set to null in onDestroy so that the next onCreateView
     * builds it again.
     */
    private static CallTypeAdapter callTypeAdapter;
    /**
     * Call type name restored from preferences in onResume. refreshCallTypeSpinner matches it,
     * ignoring case, to pick the position to select after reattaching the adapter.
     */
    private String selectedCallType = null;
    /**
     * Each flag is false until the first permission request of its kind is sent. After that, a tap
     * on OK requests again only when the system reports that a rationale should be shown;
     * otherwise it opens the app info page.
     */
    private boolean audioPermissionRequested;
    private boolean phonePermissionRequested;

    public static DialerFragment instance;

    /**
     * Two-step long-press sequence. A long press on star sets debugUnlockPending, or only clears
     * debugLockPending if that was set. A following long press on pound opens the debug settings
     * tab when the feature gate allows it; otherwise it sets debugLockPending, so the next star
     * long press just clears that flag.
     */
    private boolean debugUnlockPending;
    private boolean debugLockPending;

    /**
     * Number entry field. All dialpad edits go through appendDigits and deleteLastDigit, which
     * rebuild the text and set the cursor explicitly.
     */
    private EditText dialpadEditText;

    /**
     * Tags this fragment with the Call tab and Dialer body types that the base fragment uses. It
     * also sets an empty arguments bundle, so getArguments returns a bundle rather than null.
     */
    public DialerFragment() {
        super();
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Dialer;

        setArguments(new Bundle());
    }

    /// Configures soft keyboard for the specified EditText control
    private void configureSoftKeyboard(EditText editText) {
        // On API 21 and later the public setter stops the keyboard from opening when the field
        // gains focus, and nothing else is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5 and above - it's easy.
            editText.setShowSoftInputOnFocus(false);
        } else {
            // Don't open automatically unless the user
            // intentionally taps the control.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // For Android 4.0 - 4.4 we try to use the real API from 5.0
            // or a hidden API
            String methodName = null;
            // API 16 to 20 look up the same setter by name through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                methodName = "setShowSoftInputOnFocus";
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // API 14 and 15 look up a differently named method through reflection.
                methodName = "setSoftInputShownOnFocus";
            }

            // Below API 14 no method name is chosen. TYPE_NULL keeps the cursor but never brings
            // up the keyboard.
            if (methodName == null) {
                // If we couldn't find an appropriate method, don't display
                // keyboard on focus at all, just show "cursor" when
                // in the EditText.
                editText.setInputType(InputType.TYPE_NULL);
            } else {
                // Otherwise use the API found above with hard-coded parameter.
                try {
                    // The method is found by name with one boolean parameter and invoked with
                    // false. A failed lookup falls back to TYPE_NULL. Any other exception is only
                    // printed, which leaves the input type unchanged, and the window-level
                    // ALWAYS_HIDDEN mode set above still applies.
                    Method setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                    setShowSoftInputOnFocus.setAccessible(true);
                    setShowSoftInputOnFocus.invoke(editText, false);
                }
                catch (NoSuchMethodException e) {
                    editText.setInputType(InputType.TYPE_NULL);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /// Removes duplicate entries (entries with the same number) from the specified array
    private ArrayList<CallHistoryData.CallEntry> removeDuplicateEntries(ArrayList<CallHistoryData.CallEntry> original)
    {
        // Keeps the first entry for each number and preserves the original order; the map records
        // numbers already seen. For example, numbers [A, B, A, C] give [A, B, C]. A null number is
        // allowed as a map key, so only the first entry with no number survives.
        ArrayList<CallHistoryData.CallEntry> cleaned = new ArrayList<CallHistoryData.CallEntry>();
        Map<String, CallHistoryData.CallEntry> _m = new HashMap<String, CallHistoryData.CallEntry>();
        for (CallHistoryData.CallEntry historyItem : original){
            if (!_m.containsKey(historyItem.number)) {
                _m.put(historyItem.number, historyItem);
                cleaned.add(historyItem);
            }
        }

        return cleaned;
    }

    // Save selected call type
    private void saveCallTypeSelection() {
        // Saves the spinner choice under the calltype key in this activity's private preferences,
        // which onResume reads back.
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        // saving
        SharedPreferences.Editor editor = settings.edit();
        if (callTypeSpinner.getSelectedItem() != null) {
            CallType calltype = (CallType) callTypeSpinner.getSelectedItem();
            // The placeholder entry added by onUserStateChanged when no call types are available
            // is never saved, so an earlier real choice is kept until the user is logged in again.
            if (!calltype.getName().equalsIgnoreCase(getBaseResources().getString(R.string.not_loggedin_possible_call_types))) {
                editor.putString("calltype", calltype.getName());
            }
        } else if (callTypeSpinner.getCount() == 1) {
            editor.putString("calltype", ((CallType) callTypeSpinner.getItemAtPosition(0)).getName());
        }
        // commit writes synchronously, so the value is already stored when onPause goes on to
        // super.onPause.
        editor.commit();
    }

    // Deletes one character to the left of the cursor
    private void deleteLastDigit() {
        // Works on the current selection when the field has focus. Otherwise it works at the end
        // of the text, matching appendDigits, which also moves an unfocused cursor to the end.
        int selectionStart;
        int selectionEnd;
        if (dialpadEditText.hasFocus()) {
            selectionStart = dialpadEditText.getSelectionStart();
            selectionEnd = dialpadEditText.getSelectionEnd();
        }
        else {
            selectionStart = dialpadEditText.getText().length();
            selectionEnd = dialpadEditText.getText().length();
        }
        // A collapsed cursor widens the range one character to the left. For example, "123" with
        // the cursor at 3 becomes range 2..3, giving "12" with the cursor at 2. A selection 1..3
        // in "12345" gives "145" with the cursor at 1.
        if (selectionStart == selectionEnd) {
            // If there is no text highlighted, then just delete one character (the one to the left of the cursor)
            selectionStart = selectionStart - 1;
        }
        // A cursor at position 0 gives a start of -1, so nothing is deleted.
        if ((selectionStart >= 0) && (selectionEnd >= 0)) {
            StringBuilder sb = new StringBuilder(dialpadEditText.getText().toString());
            // Rejects empty text and ranges past the end. Without this check,
            // StringBuilder.replace would throw when the stored selection is out of step with the
            // text.
            if ((sb.length() > 0) && (selectionStart < sb.length()) && (selectionEnd <= sb.length())) {
                sb.replace(selectionStart, selectionEnd, "");
                dialpadEditText.setText(sb);
                dialpadEditText.setSelection(selectionStart);
                if (predictiveContacts != null && predictiveContacts.getVisibility() == View.VISIBLE ) {
                    // The search text keeps only digits, commas and plus signs. The search runs
                    // only while the list is visible; otherwise there is nothing to show its
                    // results.
                    getApp().dialerHandler.setSearchText(dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    getApp().dialerHandler.startSearch();
                }
            }
        }
    }

    /**
     * Runs only when the two states differ, so a repeated broadcast does not rebuild the list.
     * onCreateView passes Unknown against null to force a rebuild. It only replaces the shared
     * adapter; the spinner shows the new list once refreshCallTypeSpinner attaches it.
     */
    public static void onUserStateChanged(BaseActivity baseActivity, IUserAccount.UserState currentState, IUserAccount.UserState previousState) {
        if(previousState != currentState) {
            ArrayList<CallType> tCallTypes = CallTypeListBuilder.getInstance().buildCallTypeList(baseActivity, true);
            // An empty list gets one placeholder entry with the not-logged-in text. This keeps the
            // spinner from being empty, and saveCallTypeSelection refuses to save this entry as a
            // choice.
            if (tCallTypes.size() <= 0) {
                tCallTypes.add(new CallType(null, baseActivity.getString(R.string.not_loggedin_possible_call_types), null, null));
            }

            callTypeAdapter = new CallTypeAdapter(baseActivity, android.R.layout.simple_spinner_item, tCallTypes);
        }
    }

    // Appends button's digits to the current number
    private void appendDigits(String value) {
        // Null or empty values are ignored.
        if (value != null && !value.isEmpty()) {
            // If the field has no focus, place cursor at the last position
            if (!dialpadEditText.hasFocus()) dialpadEditText.setSelection(dialpadEditText.length());
            int selectionStart = dialpadEditText.getSelectionStart();
            int selectionEnd = dialpadEditText.getSelectionEnd();
            // With no selection the value is inserted at the cursor. The cursor moves forward by
            // one, which matches the single-character values the buttons pass. For example, "12"
            // with the cursor at 1 and value "5" gives "152" with the cursor at 2.
            if (selectionStart == selectionEnd) {
                StringBuilder sb = new StringBuilder(dialpadEditText.getText().toString());
                sb.insert(selectionStart, value);
                dialpadEditText.setText(sb);
                dialpadEditText.setSelection(selectionStart+1);
                if (predictiveContacts != null && predictiveContacts.getVisibility() == View.VISIBLE ) {
                    getApp().dialerHandler.setSearchText(dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    getApp().dialerHandler.startSearch();
                }
            }
            else if ((selectionStart >= 0) && (selectionEnd >= 0)) {
                StringBuilder sb = new StringBuilder(dialpadEditText.getText().toString());
                if ((sb.length() > 0) && (selectionStart < sb.length()) && (selectionEnd <= sb.length())) {
                     sb.replace(selectionStart, selectionEnd, value);
                     dialpadEditText.setText(sb);
                    dialpadEditText.setSelection(selectionStart+1);
                    // This branch sets the search text and redraws the list from the handler's
                    // current results; it starts no new search and does not check list visibility.
                    getApp().dialerHandler.setSearchText(dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    updateContactView2(false);
                }
            }
        }
    }

    /**
     * predictiveNumber is the outgoing number of a matched contact, or null. The number actually
     * dialled is always read from the field here.
     */
    private void startCall2(String predictiveNumber){
        // If there is a predictive contact selected, use its number when initiating the call
        Logger.info("DIALER", "[" + DialerFragment.class.getName() + "] > ########## startCall() -> " + predictiveNumber);
        {
            IUserAccount.UserState currentState = ((MobileVoipApplication)this.getBaseActivity().getApplication()).userAccountHandler.getCurrentUserState();
            // Only a logged-on user can call; any other state shows the login popup and places
            // nothing.
            if (currentState == IUserAccount.UserState.LoggedOn){
                CallType calltype = (CallType)(callTypeSpinner.getSelectedItem());
                Editable number = dialpadEditText.getText();

                // A missing call type or text ends the attempt silently, with no popup.
                if(calltype == null || number == null) {
                    return;
                }
                CallSessionManager.getInstance().placeCall("Dialer", calltype.getName(), number.toString(), predictiveNumber,this.getBaseActivity());
                // After a call of one of these three named types, the saved dialer state and the
                // field are cleared. For every other type the number stays in the field for a
                // redial.
                if (calltype.getName().equalsIgnoreCase("Local Access")){
                    this.getApp().mDialerState.setNumber("", null);
                    this.getApp().mDialerState.setCursorIndex(0);
                    dialpadEditText.setText("");
                }
                else if (calltype.getName().equalsIgnoreCase("Message")){
                    this.getApp().mDialerState.setNumber("", null);
                    this.getApp().mDialerState.setCursorIndex(0);
                    dialpadEditText.setText("");
                }
                else if (calltype.getName().equalsIgnoreCase("Top Up")){
                    this.getApp().mDialerState.setNumber("", null);
                    this.getApp().mDialerState.setCursorIndex(0);
                    dialpadEditText.setText("");
                }
            }
            else {
                this.showLoginPopup();
            }
        }
    }

    /**
     * Does nothing until both the spinner view and the shared adapter exist. This can happen when
     * a user-state broadcast arrives before onCreateView or after onDestroy.
     */
    private void refreshCallTypeSpinner(){

        if(callTypeSpinner == null || callTypeAdapter == null) {
            return;
        }

        IUserAccount.UserState currentState = ((MobileVoipApplication) getBaseActivity().getApplication()).userAccountHandler.getCurrentUserState();
        Integer index = 0;

        // Reattaches and reselects only when the handler's last user state differs from the
        // current one; otherwise the spinner keeps its adapter and selection.
        if (((MobileVoipApplication) getBaseActivity().getApplication()).userAccountHandler.getLastUserState() != currentState){
            if (callTypeAdapter.getCount() > 0) {
                // Finds the saved call type by name, ignoring case. For example, a saved name
                // found at position 2 selects 2; if the name is not found, or none was saved,
                // position 0 is selected.
                if (selectedCallType != null) {
                    //REMEMBER THE SELECTED CALL TYPE
                    for (int i = 0; i < callTypeAdapter.getCount(); i++) {
                        if (callTypeAdapter.getItem(i).getName().equalsIgnoreCase(selectedCallType)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            callTypeSpinner.setAdapter(callTypeAdapter);
            callTypeAdapter.notifyDataSetChanged();
            callTypeSpinner.setSelection(index);
        }
    }

    /**
     * Holds the shared lock while the filter is read and the list is rebuilt, so these steps do
     * not interleave with other holders of the same lock. Unlocking in finally releases the lock
     * even when the rebuild throws.
     */
    private void updateContactView2(boolean clearContacts){

        Logger.debug("DIALER", "[" + DialerFragment.class.getName() + "] > updateContactView() -> clearList: " + clearContacts);

        CLock.getInstance().myLock();
        try
        {
            CallHistoryData.ContactFilter filter = getApp().dialerHandler.getContactFilter();
            updateContent3(filter, clearContacts);

        } finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private void updateContent3(CallHistoryData.ContactFilter currentContentView, boolean clearContacts)
    {
        Logger.debug("DIALER", "[" + DialerFragment.class.getName() + "] > updateContent() -> contentView: " + currentContentView+", clearList: "+clearContacts);
        Contact[] cos = null;
        // Passing true drops the list's adapter, which empties the list, and skips everything
        // below.
        if (clearContacts)
        {
            predictiveContacts.setAdapter(null);
            return;
        }
        // VISIBLE and INVISIBLE lists are both rebuilt; only GONE skips the work.
        if (predictiveContacts.getVisibility()!= View.GONE)
        {
            ArrayList<Contact> matchingContacts2 = new ArrayList<Contact>();
            // With typed text, the list shows the dialer handler's search results. If there are
            // none yet, the result array stays null and the empty list built below is shown
            // instead.
            if (dialpadEditText.getText().toString() != null && !dialpadEditText.getText().toString().isEmpty()){
                if (getApp().dialerHandler.hasResults()){
                    cos = getApp().dialerHandler.getContacts();
                }
            }
            else
            {
                Logger.debug("DIALER", "[" + DialerFragment.class.getName() + "] > updateContent() -> getApp().mPhoneDataControl.GetHistorySequenceCalls()");
                // With an empty field, the list shows recent calls, each number kept once. Only
                // entries with a label become contacts, marked as last called and given their call
                // time formatted as a medium date and a short time.
                ArrayList<CallHistoryData.CallEntry> history = getApp().contactsHandler.getHistorySequenceCalls();
                if (history != null && history.size()>0) {
                    ArrayList<CallHistoryData.CallEntry> cleanedHistory = removeDuplicateEntries(history);
                    final int n = cleanedHistory.size();
                    for (int i = 0; i < n; i++) {
                        if (cleanedHistory.get(i).label != null && !cleanedHistory.get(i).label.isEmpty()) {
                            Contact contact = new Contact();
                            contact.setNumber(cleanedHistory.get(i).number);
                            contact.setName(cleanedHistory.get(i).label);
                            contact.setLastCalled(true);
                            contact.setLastCallTime(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(cleanedHistory.get(i).date.getTime()));
                            contact.setType(cleanedHistory.get(i).type);
                            matchingContacts2.add(contact);
                            // Tablets keep every labelled entry; phones stop after the first one.
                            if(getResources().getBoolean(R.bool.isTablet)) {
                                continue;//in tablet view we are showing all the last numbeers
                            }
                            break;
                        }
                    }
                }

            }
            if (cos != null)
            {

                // The final flag is true for search results and false for the recent-calls list,
                // so the adapter can tell the two sources apart.
                BaseAdapter adapter = new ContactsAdapter(currentContentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item , Arrays.asList(cos) , true);
                predictiveContacts.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            else
            {
                BaseAdapter adapter = new ContactsAdapter(currentContentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item , matchingContacts2, false);
                predictiveContacts.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            //CHECK IF WE HAVE TO CLEAR FOCUS ON THE EDITEXT AS USER IS NO LONGER TYPING
            if ((dialpadEditText.getSelectionStart() == dialpadEditText.getSelectionEnd())&&
                    (dialpadEditText.getText().length() == dialpadEditText.getSelectionStart())) {
                // Focus is cleared only when the cursor sits collapsed at the end of the text. The
                // next key press then still appends at the end, because unfocused edits go there.
                dialpadEditText.clearFocus();
            }
        }
    }

    /**
     * Public entry point that redraws the list from current data without clearing it.
     */
    public void refreshContacts(){
        updateContactView2(false);
    }

    // Plays the key tone for the pressed dialpad key
    void sendDtmfTone(int digit){
        {
            contactHelper.playTone(digit);
        }
    }

    /**
     * Looks up the typed text as a contact. If a contact is found, its outgoing number goes to
     * startCall2 with the call. Unlike the call button's handler, it asks for no runtime
     * permissions, but startCall2 still requires a logged-on user and a selected call type.
     */
    public void dialEnteredNumber(){
        // if the user manually entered a number, make sure to search
        // matching contact, before initiating the call
        Editable number = dialpadEditText.getText();
        if (number != null && !number.toString().isEmpty()) {
            Contact contact = getApp().contactsHandler.findContactByNumber(number.toString());
            String outgoingNumberToUse = null;
            if (contact != null) {
                outgoingNumberToUse = contact.getOutgoingNumber();
            }
            startCall2(outgoingNumberToUse);
        }
    }

    /**
     * Adds nothing to the base class; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating Dialer Fragment");

        // The layout comes from the static getLayoutIds, so the inflated resource can be read
        // without an instance.
        View dialertab = inflater.inflate(getLayoutIds(), container, false);

        //SAVING INSTANCE OS FRAGMENT
        instance = this;

        // instance is set just above, before any view is looked up, so code using it during
        // creation finds this fragment.
        predictiveContacts = dialertab.findViewById(R.id.predictive_contacts);

        // Sets up searching and the list handlers only when the layout shows the list. Searching
        // is by number and starts from an empty search text.
        if (predictiveContacts.getVisibility() == View.VISIBLE) {

            getApp().dialerHandler.setFilterByNumber(true);
            getApp().dialerHandler.setSearchText("", true);

            predictiveContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping an entry puts its first number into the field and then goes through
                    // the same permission and call path as the call button.
                    Contact contact = (Contact) parent.getItemAtPosition(position);
                    CallType calltype = (CallType) (callTypeSpinner.getSelectedItem());

                    if (calltype == null) {
                        return;
                    }

                    if (contact != null)
                    {
                        ArrayList<String> numbers = contact.getNumberList();
                        if (numbers.size() > 0)
                        {
                            if (numbers.get(0) != null && !numbers.get(0).isEmpty() && dialpadEditText != null) {
                                dialpadEditText.setText(numbers.get(0));

                                //Permissions related time bombs happen starting from API >= 23
                                boolean shouldExitHandler = false;
                                // Runtime permissions apply from API 23. Two call types, chosen by
                                // name, each need one permission. When it is denied, a dialog
                                // explains why, and the handler stops without calling. The user
                                // must then tap the item again after granting.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
                                    // Check if we have RECORD_AUDIO permission
                                    if (calltype.getName().equalsIgnoreCase("VOIP Call")) {
                                        // We determine if we've been denied any of the required permissions
                                        if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                                            Logger.warn("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
                                            // Only OK in the dialog acts; Cancel has no listener
                                            // and just closes it. OK records this fragment as the
                                            // activity's current fragment and requests the
                                            // permission with its own request code. If a request
                                            // was already sent and no rationale is due, it opens
                                            // the app info page instead.
                                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_RecordAudio), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    BaseActivity activity = getBaseActivity();
                                                    if (activity != null && (!audioPermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))) {
                                                        audioPermissionRequested = true;
                                                        // We ask if the user agrees to give us access
                                                        activity.currentFragment = DialerFragment.this;
                                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                    } else {
                                                        // Otherwise user previously chose "don't ask me again", we send the user to App Info page
                                                        openAppInfoPage();
                                                    }
                                                }
                                            }), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                                            shouldExitHandler = true;
                                        }
                                    }
                                    if (calltype.getName().equalsIgnoreCase("Local Access")) {
                                        // We determine if we've been denied any of the required permissions
                                        if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                                            Logger.warn("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");
                                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_PhoneCall), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    BaseActivity activity = getBaseActivity();
                                                    if (activity != null && (!phonePermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE))) {
                                                        phonePermissionRequested = true;
                                                        // We ask if the user agrees to give us access
                                                        activity.currentFragment = DialerFragment.this;
                                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                                    } else {
                                                        // Otherwise user previously chose "don't ask me again", we send the user to App Info page
                                                        openAppInfoPage();
                                                    }
                                                }
                                            }), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                                            shouldExitHandler = true;
                                        }
                                    }
                                }

                                if (!shouldExitHandler) {
                                    // Last-called entries and search matches are counted under
                                    // separate analytics actions, each adding a value of 1.
                                    if (contact.isLastCalled()) {
                                        //THIS IS A LAST CALLED ITEM, TRACK IT IN IT'S OWN EVENT ACTION
                                        mTracker.sendEventWithValue(
                                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LastCalledContact),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                1);
                                    } else {
                                        mTracker.sendEventWithValue(
                                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_PredictiveContact),
                                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                1);
                                    }

                                    // The call dials the field, which was just set to the
                                    // contact's first number, and passes the contact's outgoing
                                    // number along with it.
                                    startCall2(contact.getOutgoingNumber());
                                }
                            }
                        }
                    }
                }
            });

            // Snaps the list to whole rows when scrolling stops. The work is posted to run after
            // layout, so child positions reflect the final scroll.
            predictiveContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (view == null) {
                            return;
                        }
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                View item = predictiveContacts.getChildAt(0);
                                int p = predictiveContacts.getFirstVisiblePosition();
                                // If more than half of the top row is scrolled above the list's
                                // top edge, the next row is the target. For example, a row of
                                // height 100 with top -60 gives 60 > 50, so the target moves down
                                // one row.
                                if (item != null && -item.getTop() > item.getHeight() / 2) {
                                    p++;
                                }
                                predictiveContacts.smoothScrollToPosition(p);
                                // If a row is taller than two-thirds of the list (height times 15
                                // greater than list height times 10; for example a 210 row in a
                                // 300 list gives 3150 > 3000), the smooth scroll is stopped after
                                // 20 ms and the list jumps straight to the target.
                                if (item != null && item.getHeight() * 15 > predictiveContacts.getHeight() * 10) {
                                    final int b = p;
                                    predictiveContacts.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            predictiveContacts.smoothScrollBy(0, 0); // Cancel scroll and jump to position
                                            predictiveContacts.setSelection(b);
                                        }}, 20); // Alter this for correct snap delay
                                }
                            }
                        });
                    }
                }
            });
        }

        // Set the call type spinner
        callTypeSpinner = dialertab.findViewById(R.id.call_type);
        // Tints the spinner background with the ContentImage colour.
        callTypeSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
        callTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Every change of call type is saved at once, so the choice survives even when onPause
            // is not reached.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // save call type selection
                saveCallTypeSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //HIDE CALL TYPE SPINNER IF SIPGO
        if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo)
        {
            // For one application type the spinner is hidden. It still holds a selection, and the
            // call paths require one.
            callTypeSpinner.setVisibility(View.GONE);
        }

        /// set up the dialpad edit text
        dialpadEditText = dialertab.findViewById(R.id.dialpad_edittext);
        // Stops the system keyboard from opening, because all entry comes from the dialpad
        // buttons.
        configureSoftKeyboard(dialpadEditText);

        // Hook up button presses to the appropriate event handler.
        contactHelper = new DtmfTonePlayer(this.getContext());

        button1 = dialertab.findViewById(R.id.imagebutton1);
        // System click sounds are turned off on the keys, because each key plays its own tone
        // instead.
        button1.setSoundEffectsEnabled(false);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("1");
                sendDtmfTone(1);
            }
        });

        button2 = dialertab.findViewById(R.id.imagebutton2);
        button2.setSoundEffectsEnabled(false);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("2");
                sendDtmfTone(2);
            }
        });

        button3 = dialertab.findViewById(R.id.imagebutton3);
        button3.setSoundEffectsEnabled(false);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("3");
                sendDtmfTone(3);
            }
        });

        button4 = dialertab.findViewById(R.id.imagebutton4);
        button4.setSoundEffectsEnabled(false);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("4");
                sendDtmfTone(4);
            }
        });

        button5 = dialertab.findViewById(R.id.imagebutton5);
        button5.setSoundEffectsEnabled(false);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("5");
                sendDtmfTone(5);
            }
        });

        button6 = dialertab.findViewById(R.id.imagebutton6);
        button6.setSoundEffectsEnabled(false);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("6");
                sendDtmfTone(6);
            }
        });

        button7 = dialertab.findViewById(R.id.imagebutton7);
        button7.setSoundEffectsEnabled(false);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("7");
                sendDtmfTone(7);
            }
        });

        button8 = dialertab.findViewById(R.id.imagebutton8);
        button8.setSoundEffectsEnabled(false);
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("8");
                sendDtmfTone(8);
            }
        });

        button9 = dialertab.findViewById(R.id.imagebutton9);
        button9.setSoundEffectsEnabled(false);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("9");
                sendDtmfTone(9);
            }
        });

        button0 = dialertab.findViewById(R.id.imagebutton0);
        button0.setSoundEffectsEnabled(false);
        // Long-pressing 0 enters a plus sign. Returning true consumes the press, so the click
        // handler does not also add a 0.
        button0.setLongClickable(true);
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("0");
                sendDtmfTone(0);
            }
        });
        button0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                appendDigits("+");
                return true;
            }
        });

        buttonPound = dialertab.findViewById(R.id.imagebuttonpound);
        buttonPound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("#");
                sendDtmfTone(11);//#
            }
        });
        // Second step of the debug sequence. When star armed it and the feature gate is on, this
        // opens the debug settings tab and logs any failure. Otherwise it arms the lock flag.
        buttonPound.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View array) {
                if (debugUnlockPending && getApp().notificationHelper.isEnabled(FeatureGate.Feature.display_custom_testscreen)) {
                    debugUnlockPending = false;
                    try {
                        TabBarController.getInstance().goToTab(DialerFragment.this, BodyFragmentType.DebugSettings);
                    } catch (Throwable t) {
                        Logger.error("MobileVoip", "", t);
                    }
                }
                else {
                    debugLockPending = true;
                }
                return true;
            }
        });

        buttonStar = dialertab.findViewById(R.id.imagebuttonstar);
        buttonStar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigits("*");
                sendDtmfTone(10);//*
            }
        });
        // First step of the debug sequence. It clears a pending lock if there is one; otherwise it
        // arms the unlock flag that the pound long press checks.
        buttonStar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View array) {
                if (debugLockPending) {
                    debugLockPending = false;
                }
                else {
                    debugUnlockPending = true;
                }
                return true;
            }
        });

        buttonCall = dialertab.findViewById(R.id.imagebuttoncall);
        buttonCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a selected call type, nothing happens.
                CallType calltype = (CallType) (callTypeSpinner.getSelectedItem());

                if (calltype == null) {
                    return;
                }

                //Permissions related time bombs happen starting from API >= 23
                boolean shouldExitHandler = false;
                // Same permission checks as the list click: one permission per named call type,
                // with a dialog shown and the handler stopping when it is denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
                    // Check if we have RECORD_AUDIO permission
                    if (calltype.getName().equalsIgnoreCase("VOIP Call")) {
                        // We determine if we've been denied any of the required permissions
                        if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                            Logger.warn("PERMISSION", "[" + getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_RecordAudio), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    BaseActivity activity = getBaseActivity();
                                    if (activity != null && (!audioPermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))) {
                                        audioPermissionRequested = true;
                                        // We ask if the user agrees to give us access
                                        activity.currentFragment = DialerFragment.this;
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                    } else {
                                        // Otherwise user previously chose "don't ask me again", we send the user to App Info page
                                        openAppInfoPage();
                                    }
                                }
                            }), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            shouldExitHandler = true;
                        }
                    }
                    if (calltype.getName().equalsIgnoreCase("Local Access")) {
                        if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                            // We determine if we've been denied any of the required permissions
                            Logger.warn("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");
                            getApp().userAccountHandler.showDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_PhoneCall), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    BaseActivity activity = getBaseActivity();
                                    if (activity != null && (!phonePermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE))) {
                                        phonePermissionRequested = true;
                                        // We ask if the user agrees to give us access
                                        activity.currentFragment = DialerFragment.this;
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                    } else {
                                        // Otherwise user previously chose "don't ask me again", we send the user to App Info page
                                        openAppInfoPage();
                                    }
                                }
                            }), new DialogFactory.DialogConfig.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            shouldExitHandler = true;
                        }
                    }
                }

                // With permissions in place and a non-empty field, the typed number is looked up
                // as a contact. If one is found, its outgoing number is passed to startCall2.
                if (!shouldExitHandler) {
                    Editable number = dialpadEditText.getText();

                    if (number != null && !number.toString().isEmpty()) {
                        Contact contact = getApp().contactsHandler.findContactByNumber(number.toString());
                        String outgoingNumberToUse = null;
                        if (contact != null) {
                            outgoingNumberToUse = contact.getOutgoingNumber();
                        }

                        startCall2(outgoingNumberToUse);
                    }
                }
            }
        });

        // clear button event handlers
        View.OnClickListener deleteOnClickListener  = new View.OnClickListener() {
            // One tap removes the selection or the character before the cursor.
            public void onClick(View v) {
                deleteLastDigit();
            }
        };

        View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press empties the field. Resetting the search text to empty and redrawing
                // makes the list switch to recent calls.
                dialpadEditText.setText("");

                // reset the contact filter for the now empty number
                getApp().dialerHandler.setSearchText(dialpadEditText.getText().toString().replaceAll("[^0-9,+]", ""), true);
                updateContactView2(false);
                return true;
            }
        };

        buttonDelete = dialertab.findViewById(R.id.imagebuttondelete);
        buttonDelete.setOnClickListener(deleteOnClickListener);
        buttonDelete.setOnLongClickListener(deleteLongClickListener);
        // Tints the delete icon with the ButtonBackspace colour.
        buttonDelete.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.ButtonBackspace));

        // The shared adapter is null on first creation and after onDestroy cleared it. Passing
        // Unknown against null forces onUserStateChanged to build a new one.
        if(callTypeAdapter == null) {
            DialerFragment.onUserStateChanged(getBaseActivity(), IUserAccount.UserState.Unknown, null);
        }

        return dialertab;
    }

    @Override
    public void onDestroy() {
        // Clears the static fields only if this is still the registered instance. An older
        // instance destroyed after a newer one was created therefore leaves the newer one's state
        // alone.
        if (instance == this) {
            instance = null;
            callTypeAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Gives the window back its default keyboard mode, because the dialer forced it to always
        // hidden in onResume.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // save call type selection
        saveCallTypeSelection();
        // no digits in focus on USER_LEAVE_HINT
        dialpadEditText.clearFocus();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The saved call type is read before refreshCallTypeSpinner, which needs it to pick the
        // position to select.
        super.onResume();
        // restore last selected call type, if any
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        String ct = settings.getString("calltype", null);
        if (ct != null) {
            // remember the selected call type
            selectedCallType = ct;
        }
        refreshCallTypeSpinner();
        // fill the phone edittext with the number that is passed to us
        final String number = getApp().mDialerState.getNumber();
        final int cursorIndex = getApp().mDialerState.getCursorIndex();
        // A passed number replaces the field text, sets the search text to its digits and redraws
        // the list. With no passed number, the list is still redrawn from current data.
        if (number != null) {
            dialpadEditText.setText(number);
            // update the contact filter for the passed number
            getApp().dialerHandler.setSearchText(number.replaceAll("[^0-9,+]", ""), true);
            Logger.debug("DIALER", "[" + DialerFragment.class.getName() + "] > onResume() -> updateContactView() clearList: " + (number.length()==0));
            updateContactView2(false);
            // set cursor position
            if (cursorIndex > 0) {
                int c = cursorIndex;
                if (cursorIndex > dialpadEditText.getText().length()) {
                    c = dialpadEditText.getText().length();
                }
                dialpadEditText.setSelection(c);
            }
        }
        else {
            updateContactView2(false);
        }
        refreshPage(true);
        // keep the soft keyboard hidden
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Binds the shared tab bar controller to this fragment.
        TabBarController.getInstance().bind(this);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription bs) {
        // The base class subscriptions are kept, and four more are added for this fragment.
        super.registerBroadcastReceivers(bs);

        Logger.verbose("FRAGMENT", "[DailerFragment] - registerBroadcastReceivers: Register receivers");

        BroadcastListener listener = new BroadcastListener() {
            @Override
            public void receive(Intent intent) {

                // The local variable hides the field of the same name, which this listener does
                // not change.
                String selectedCallType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE");

                // Selects the first spinner item whose text equals the broadcast value, ignoring
                // case. When nothing matches, the selection stays as it was.
                for (int i = 0; i < callTypeSpinner.getCount(); i++) {

                    if (callTypeSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(selectedCallType)) {
                        // Update calltype spinner
                        callTypeSpinner.setSelection(i);
                        break;
                    }
                }
            }
        };
        // Add the listener to the subscription.
        bs.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", listener);

        // Missing state extras default to Unknown. The adapter is rebuilt for the new state and
        // then attached, because rebuilding alone does not change the spinner.
        BroadcastListener receivers = new BroadcastListener() {
            public void receive(Intent intent) {
                IUserAccount.UserState currentState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", IUserAccount.UserState.Unknown.getId()));
                IUserAccount.UserState previousState  = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", IUserAccount.UserState.Unknown.getId()));

                DialerFragment.onUserStateChanged(getBaseActivity(), currentState, previousState);
                refreshCallTypeSpinner();
            }
        };
        bs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", receivers);

        // Redraws the list when the contact filter changes, but only while the list is visible.
        // The page is refreshed only while the field has focus, meaning the user is typing.
        BroadcastListener listener2 = new BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("DIALER", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_DIALER_CONTACT_FILTER_CHANGED -> call updateContactView()");

                if (predictiveContacts != null && predictiveContacts.getVisibility() == View.VISIBLE) {
                    updateContactView2(false);
                    // only refresh the page while the user is entering a number
                    if (dialpadEditText.hasFocus()) {
                        refreshPage(true);
                    }
                }
            }
        };
        bs.subscribe("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", listener2);

        // A changed call log is redrawn into the list, so the recent-calls view reflects the
        // latest calls.
        BroadcastListener listener3 = new BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("CALLLOG", "DIALER -> Call Log Changed");

                getBaseActivity();
                updateContactView2(false);
            }
        };

        bs.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", listener3);
    }

    /**
     * Static so the layout resource can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_dialer;
    }

}
