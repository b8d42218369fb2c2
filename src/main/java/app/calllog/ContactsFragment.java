/*
 * Shows the device and VoIP contact list for the currently selected filter, with a search header
 * and an optional detail pane for the selected contact. Search queries, broadcasts, lifecycle
 * callbacks and permission checks all call updateContacts, which holds the CLock lock and runs
 * updateContent2 to rebuild the adapter, toggle the empty text, list and error views, and keep
 * each filter's scroll position in lastPositions. Tapping a row builds an argument bundle and
 * hands a ContactDetailsFragment to the listener that onAttach stores. The mainPaneHidden flag
 * lets a later refresh hide the list again after hideMainPane has hidden it.
 */
package app.calllog;

import GarleLin.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.ContactsAdapter;
import app.comm.control.CallHistoryData;
import app.comm.control.DialogFactory;
import app.log.DebugLog;
import app.log.Logger;

import contacts.model.Contact;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipGain.R;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * A list fragment that also listens to the search header's query events, so typing reloads the
 * list through the shared contacts handler.
 */
public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * Tags this fragment as the Contacts body inside the Call tab, so the base class and tab
     * machinery can tell it apart from other bodies.
     */
    public ContactsFragment() {

        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Contacts;
    }

    /**
     * The last query pushed to the contacts handler, kept so that an empty query is only applied
     * when it actually clears an earlier non-empty one.
     */
    private String searchText = "";
    private View emptyContactList;
    private View emptyDetailPane;
    private TextView errorMessageView;
    private ListView contactListView;
    /**
     * First visible row per filter, saved before the adapter is swapped and restored after, so
     * each filter returns to its own scroll position; guarded by CLock.
     */
    private HashMap<CallHistoryData.ContactFilter, Integer> lastPositions = new HashMap<>();
    /**
     * Search header child fragment, found by tag or created in onCreateView; updateContent2 casts
     * it to ContainerHeaderFragment to ask whether a search is active.
     */
    private BaseFragment headerFragment = null;
    /**
     * Set by hideMainPane and cleared by showMainPane; updateContent2 checks it because it makes
     * the list visible again and must re-hide it afterwards.
     */
    private boolean mainPaneHidden = false;

    public static int getLayoutIds() {
        return R.layout.fragment_contacts;
    }

    /**
     * Runs only while the page is visible, and reloads the list unless the READ_CONTACTS runtime
     * permission has been found denied.
     */
    private void checkContactsPermission(boolean bVisible) {

        boolean bPermissionGranted = true;
        BaseActivity parentActivity = getBaseActivity();

        Logger.info("FRAGMENT", "[" + ContactsFragment.class.getName() + "] Check History Permission -> visible: " + bVisible);

        // An invisible page neither requests the permission nor reloads, so nothing is prompted
        // while the user is on another tab.
        if (!bVisible) {

            return;
        }

        /* Handle Android permissions for Marshmallow and onward */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if we have READ_CONTACTS permission
            if ((parentActivity != null) && (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)) {

                bPermissionGranted = false;

                Logger.error("PERMISSION", "[" + ContactsFragment.class.getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");

                // The activity is given this fragment as currentFragment before the request is
                // made, and no reload happens now while the permission is denied.
                parentActivity.currentFragment = this;
                ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.READ_CONTACTS}, 4);
            }
        }

        // getApp() must be non-null because updateContacts goes through its contactsHandler.
        if ((bPermissionGranted) && (getApp() != null)) {

            updateContacts(null);
        }
    }

    /**
     * Reads the filter from the adapter that is currently attached, not from the handler; callers
     * must first check that contactListView has an adapter, or the cast fails.
     */
    private CallHistoryData.ContactFilter getCurrentFilter() {

        return (((ContactsAdapter) contactListView.getAdapter()).getMode());
    }

    /**
     * Returns the saved first visible row for the filter, or -1 when none has been stored; callers
     * treat -1 as "do not scroll".
     */
    private int getLastPosition(CallHistoryData.ContactFilter view) {

        int result = -1;

        CLock.getInstance().myLock();

        try {

            DebugLog.debug(this, "getLastPosition - view=%s, position=%d", view, result);

            if (lastPositions.containsKey(view))
                result = lastPositions.get(view);

        } finally {

            CLock.getInstance().myUnlock();
        }

        return result;
    }

    /**
     * Builds the detail arguments from the tapped row and asks the activity-level listener to show
     * a ContactDetailsFragment in the detail pane.
     */
    private void openContactDetail(AdapterView<?> adapterView, View view, int i, long l) {

        Contact contactData = null;

        CLock.getInstance().myLock();

        try {

            // The item is read under CLock so it is taken from the adapter while no list update
            // holds the lock.
            contactData = (Contact) adapterView.getItemAtPosition(i);

        } finally {

            CLock.getInstance().myUnlock();
        }

        Bundle arguments = new Bundle();
        if (contactData != null) {

            // Phone contacts are identified by id and VoIP contacts by name; any other type, or a
            // null item, sends only ContactDetailType with no contact keys.
            switch (contactData.getType()) {
                case Phone: {

                    arguments.putInt("ContactType", Contact.ContactType.Phone.getValue());
                    arguments.putString("ContactId", contactData.getId());
                    break;
                }
                case Voip: {

                    arguments.putInt("ContactType", Contact.ContactType.Voip.getValue());
                    arguments.putString("ContactName", contactData.getName());
                    break;
                }
                default:
                    break;
            }
        }

        // The placeholder exists only in layouts that have a detail pane; it is hidden because a
        // detail fragment is about to fill that space.
        if (emptyDetailPane != null) {

            emptyDetailPane.setVisibility(View.GONE);
        }

        arguments.putInt("ContactDetailType", ContactDetailType.Contact.getValue());
        // m_onItemSelectedListener is set in onAttach and cleared in onDetach, so a tap must
        // arrive while the fragment is attached.
        m_onItemSelectedListener.onDisplayDetailFragment(arguments, this, new ContactDetailsFragment(), null, true);
    }

    /**
     * Negative positions are ignored, so a -1 from a list with no visible rows does not overwrite
     * an earlier saved position.
     */
    private void setLastPosition(CallHistoryData.ContactFilter view, int position) {

        CLock.getInstance().myLock();

        try {

            DebugLog.debug(this, "setLastPosition - view=%s, position=%d", view, position);

            if (position >= 0) {

                lastPositions.put(view, position);
            }

        } finally {

            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Picks the contact array (reloaded when forced, the given array when passed, otherwise the
     * handler's cached list), builds an adapter only when it holds at least one contact, then
     * updates the views for the chosen filter and restores that filter's scroll position.
     */
    private void updateContent2(CallHistoryData.ContactFilter view, Contact[] contacts, boolean force) {

        ContactsAdapter adapter = null;

        Logger.info("FRAGMENT", "[" + ContactsFragment.class.getName() + "] updateContent() -> contentView: " + view.toString() + ", contacts: " + contacts + ", forced: " + force);

        // force wins over a passed array: forceRefresh always rereads from the handler, while
        // updateContacts passes force false and may pass a fresh array.
        if (force) {
            contacts = getApp().contactsHandler.reloadContacts();
        } else if (contacts == null) contacts = getApp().contactsHandler.getContacts();

        // An empty or null array leaves adapter null, which the filter branches below use to
        // choose the empty message instead of the list.
        if ((contacts != null) && (contacts.length > 0)) {

            adapter = new ContactsAdapter(view, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);
            if (emptyContactList != null) {
                emptyContactList.setVisibility(View.GONE);
            }

        } else if ((emptyContactList != null) && ((ContainerHeaderFragment)headerFragment).hasSearchText()) {

            ((TextView) emptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
            emptyContactList.setVisibility(View.VISIBLE);
        }

        // The position is saved under the filter of the adapter still attached, before a new
        // adapter replaces it, so switching from Phone to All keeps Phone's scroll row.
        if ((contactListView != null) && (contactListView.getAdapter() != null)) {

            setLastPosition(getCurrentFilter(), contactListView.getFirstVisiblePosition());
        }

        switch (view) {

            case Favorites:
            case Phone:
            // The three device-contact filters share the same handling: list visible with data,
            // otherwise the list is made invisible and the empty text shown.
            case All: {

                Boolean hasData = false;


                if (adapter != null) {

                    hasData = true;
                    contactListView.setAdapter(adapter);
                    ((BaseAdapter) contactListView.getAdapter()).notifyDataSetChanged();

                } else if (emptyContactList != null) {

                    ((TextView) emptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
                    emptyContactList.setVisibility(View.VISIBLE);
                }

                if (contactListView != null) {

                    if (hasData) {
                        contactListView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the list's layout space while the empty
                        // text is displayed.
                        contactListView.setVisibility(View.INVISIBLE);
                    }
                }

                if (errorMessageView != null) {
                    errorMessageView.setVisibility(View.GONE);
                }

                break;
            }

            // VoIP contacts are gated on the account's ViewVOIPContacts feature; when it is
            // refused, the list is removed and result.message is appended to the unavailable text.
            case Voip: {

                DialogFactory.FeatureResult result = new DialogFactory.FeatureResult();

                // The data branch mirrors the device-contact case; only the feature check differs.
                if (getApp().userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.ViewVOIPContacts, result)) {

                    Boolean hasData = false;

                    if (adapter != null) {

                        hasData = true;
                        contactListView.setAdapter(adapter);
                        ((BaseAdapter) contactListView.getAdapter()).notifyDataSetChanged();

                    } else if (emptyContactList != null) {

                        ((TextView) emptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
                        emptyContactList.setVisibility(View.VISIBLE);
                    }

                    if (contactListView != null) {

                        if (hasData) {
                            contactListView.setVisibility(View.VISIBLE);
                        } else {
                            contactListView.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (errorMessageView != null) {
                        errorMessageView.setVisibility(View.GONE);
                    }

                } else if (contactListView != null && errorMessageView != null) {
                    contactListView.setVisibility(View.GONE);
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + result.message);
                }
                break;
            }
            default:
                break;
        }

        // Restoring only while the list is visible skips the VoIP error case and the empty case.
        if (contactListView != null && contactListView.getVisibility() == View.VISIBLE) {
            int position = getLastPosition(view);

            // The saved row must be within the new adapter's count: for example, a saved row 12
            // with 20 contacts scrolls to 12, but with 10 contacts it is left at the top.
            if (position != -1 &&
                    contactListView.getAdapter() != null &&
                    contactListView.getAdapter().getCount() > position) {
                contactListView.setSelection(position);
            }
        }

        // The visibility changes above can make the list visible, so a hidden main pane is hidden
        // again here.
        if (mainPaneHidden) {
            hideMainPane();
        }
    }

    // region SearchView.OnQueryTextListener

    @Override
    public boolean onQueryTextChange(String s) {

        // Both callbacks skip the reload when the new query and the stored one are both empty; for
        // example, clearing "ab" to "" still reloads the full list, but "" to "" does nothing.
        if (s != null) {
            if (!s.isEmpty() || !searchText.isEmpty()) {
                getApp().contactsHandler.setSearchText(s);
                searchText = s;
                updateContacts(null);
            }
        }

        // Returning false lets the SearchView carry on with its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        if (s != null) {
            if (!s.isEmpty() || !searchText.isEmpty()) {
                getApp().contactsHandler.setSearchText(s);
                searchText = s;
                updateContacts(null);
            }
        }

        return false;
    }

    // endregion

    @Override
    public void hideMainPane() {

        // Hiding only happens in portrait with a view present; in landscape the list and detail
        // pane stay side by side and the flag is left unchanged.
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (getView() != null)) {
            View view;
            view = getView().findViewById(R.id.header_pane);
            if (view != null) view.setVisibility(View.GONE);

            view = getView().findViewById(R.id.ListViewMultipleContact);
            if (view != null) view.setVisibility(View.GONE);

            if (emptyContactList != null) {
                emptyContactList.setVisibility(View.GONE);
            }

            mainPaneHidden = true;
        }
    }

    /**
     * Bypasses any cached or passed array by asking updateContent2 to reload contacts from the
     * handler.
     */
    public void forceRefresh() {

        CLock.getInstance().myLock();
        try {
            updateContent2(getApp().contactsHandler.getContactFilter(), null, true);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Writes the handler's current filter back to it before the first load, then loads the
        // list through the permission check ahead of the base class setup.
        getApp().contactsHandler.setContactFilter(getApp().contactsHandler.getContactFilter());

        // Reload and update UI with contacts list
        checkContactsPermission(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for this request code is read, and the picked contact URI is
        // only logged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1983212)) {

            Uri contactData = data.getData();

            DebugLog.debug(this, "contactData = %s", contactData);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The hosting activity must implement OnDisplayDetailFragmentListener; openContactDetail
        // relies on it, so any other host fails fast here.
        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {

            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;

        } else {

            throw new ClassCastException(context.toString()
                    + " must implement " + ContactsFragment.class.getName() + ".OnItemSelectedListener");
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returns true only when a child back stack entry was popped, so the activity handles Back
        // itself when the stack is empty.
        Boolean result = false;
        int iBackStackCount;
        iBackStackCount = getChildFragmentManager().getBackStackEntryCount();

        // Popping the last entry leaves the detail pane empty, so the placeholder is shown again
        // before the pop.
        if ((emptyDetailPane != null) && (iBackStackCount == 1)) {
            emptyDetailPane.setVisibility(View.VISIBLE);
        }

        if (iBackStackCount > 0) {

            try {

                // popBackStack only queues the pop; a failure is logged and reported as not
                // handled.
                getChildFragmentManager().popBackStack();
                result = true;

            } catch (Exception e) {

                Logger.error("CONTACTS", "onBackPressed() Failed -> error: " + e.getMessage());

            }
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("VIEW", "Creating Contacts Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        // Each new view starts with no selected contact and an empty search filter, so a recreated
        // fragment does not keep an old query.
        getApp().contactsHandler.setContactSelected(false);

        // Clear Filter
        getApp().contactsHandler.setSearchText("");

        emptyContactList = view.findViewById(R.id.empty_contact_list);

        errorMessageView = view.findViewById(R.id.MultipleContactsErrorMessage);

        contactListView = view.findViewById(R.id.ListViewMultipleContact);
        // Fast scrolling with an always-visible thumb helps move through long contact lists.
        contactListView.setFastScrollEnabled(true);
        contactListView.setFastScrollAlwaysVisible(true);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Logger.info("FRAGMENT", "contacts.onclick");
                openContactDetail(parent, view, position, id);
            }
        });

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The header is looked up by tag first, so a child fragment restored by the
        // FragmentManager is reused instead of a second header being added.
        headerFragment = (BaseFragment) fragmentManager.findFragmentByTag(ContainerHeaderFragment.class.getName());

        if (headerFragment == null) {

            headerFragment = ContainerHeaderFragment.newInstance();
            fragmentTransaction.replace(R.id.header_pane, headerFragment, ContainerHeaderFragment.class.getName());
            fragmentTransaction.commit();
        }

        emptyDetailPane = view.findViewById(R.id.empty_detail_pane_text);

        // The placeholder is shown only when the detail pane holds no fragment yet.
        if (emptyDetailPane != null) {

            Fragment fragmentDetail = getChildFragmentManager().findFragmentById(R.id.detail_pane);

            if (fragmentDetail == null) {

                // The contact icon drawable is loaded and tinted with the watermark colour using
                // SRC_IN.
                Drawable icon = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
                icon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so openContactDetail cannot reach the detached activity.
        m_onItemSelectedListener = null;
    }

    @Override
    public boolean onKeyboardVisibilityChanged(boolean keyboardVisible) {

        if (headerFragment != null) {

            // The display height in pixels is compared against the small_screen_height dimension
            // divided by density; for example 960 px at density 2.0 gives a threshold of 480.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (size.y <= (int) (getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {

                View view = getView();

                if (view != null) {

                    // Hide footer pane view only on small screens
                    View footerPane = view.findViewById(R.id.footer_pane);

                    if (keyboardVisible) {

                        // On small screens the footer is removed while the keyboard is up to leave
                        // room for the list and search header.
                        footerPane.setVisibility(View.GONE);

                    } else {

                        footerPane.setVisibility(View.VISIBLE);
                    }
                }
            }

            // With a header present the header's answer is returned; the base class is consulted
            // only when there is no header.
            return headerFragment.onKeyboardVisibilityChanged(keyboardVisible);
        }

        return super.onKeyboardVisibilityChanged(keyboardVisible);
    }

    @Override
    public void onResume() {

        super.onResume();

        Logger.info("FRAGMENT", "[" + ContactsFragment.class.getName() + "] onResume()");

        // Each resume reloads from the handler's cached list, then binds the tab bar to this
        // fragment.
        updateContacts(null);

        TabBarController.getInstance().bind(this);
    }

    /**
     * Maps one of four display labels, ignoring case, to a filter on the handler; an unknown label
     * leaves the filter unchanged but the toast still shows it.
     */
    public void setContactFilter(String filter) {

        // Set change of filter to manager
        if (filter.equalsIgnoreCase("Favorites")) {

            getApp().contactsHandler.setContactFilter(CallHistoryData.ContactFilter.Favorites);

        } else if (filter.equalsIgnoreCase("Phone")) {

            getApp().contactsHandler.setContactFilter(CallHistoryData.ContactFilter.Phone);

        } else if (filter.equalsIgnoreCase("VOIP Users")) {

            getApp().contactsHandler.setContactFilter(CallHistoryData.ContactFilter.Voip);

        } else if (filter.equalsIgnoreCase("ALL Contacts")) {

            getApp().contactsHandler.setContactFilter(CallHistoryData.ContactFilter.All);
        }

        // Show toast to indicate filter change
        getApp().userAccountHandler.showToast(getResources().getString(R.string.toast_contact_filter_set) + "\n" + filter, Toast.LENGTH_SHORT, 0);
    }

    /**
     * Entry point for most refreshes: a null array means use the handler's cached contacts, and
     * the whole update runs while holding CLock.
     */
    public void updateContacts(Contact[] contacts) {

        CLock.getInstance().myLock();
        try {

            updateContent2(getApp().contactsHandler.getContactFilter(), contacts, false);

        } finally {

            CLock.getInstance().myUnlock();
        }
    }

    // region [override] BaseFragment

    @Override
    public void refreshPage(boolean bVisible) {

        Logger.debug("FRAGMENT", "[" + ContactsFragment.class.getName() + "] Refresh Contacts -> bVisible: " + bVisible);

        // An invisible page skips everything, including the base class and header refresh.
        if (!bVisible) {

            return;
        }

        // Reloads the list, or requests the permission, before the base class and the header
        // refresh.
        checkContactsPermission(bVisible);

        super.refreshPage(bVisible);

        if (headerFragment != null) {

            headerFragment.refreshPage(bVisible);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        Logger.debug("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");

        // A change of the current user state triggers a reload of the cached list.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.BroadcastListener() {

            @Override
            public void receive(Intent intent) {
                updateContacts(null);
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new BroadcastEvents.BroadcastListener() {

            @Override
            public void receive(Intent intent) {

                Logger.info("CONTACTS", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

                CallHistoryData.ContactFilter selectedContactFilterView = (CallHistoryData.ContactFilter) intent.getSerializableExtra("SelectedFilterView");

                BaseActivity activity = getBaseActivity();

                // Device-contact filters need READ_CONTACTS from API 23; the VoIP filter and a
                // missing extra skip the check, and while it is denied the reload is skipped and
                // the permission requested.
                if ((selectedContactFilterView != null) && (selectedContactFilterView != CallHistoryData.ContactFilter.Voip) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

                    if ((activity != null) && (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)) {

                        Logger.error("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");

                        activity.currentFragment = ContactsFragment.this;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 4);

                        return;
                    }
                }

                updateContacts(null);
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new BroadcastEvents.BroadcastListener() {

            @Override
            public void receive(Intent intent) {

                Logger.info("CONTACTS", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

                // When UpdateContacts is true the search text from the intent (empty if absent) is
                // applied and contacts are reloaded, and that fresh array is passed on; otherwise
                // null makes updateContent2 use the cached list.
                boolean update = intent.getBooleanExtra("UpdateContacts", false);
                Contact[] result = null;

                if (update) {
                    String searchText = intent.getStringExtra("SearchText");
                    if (searchText != null) {
                        getApp().contactsHandler.setSearchText(searchText);
                    } else {
                        getApp().contactsHandler.setSearchText("");
                    }

                    result = getApp().contactsHandler.reloadContacts();
                }

                updateContacts(result);
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new BroadcastEvents.BroadcastListener() {

            @Override
            public void receive(Intent intent) {

                // The selector sends a display label, which setContactFilter maps to a filter; a
                // missing extra is ignored.
                String filter = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");

                // Set filter
                if (filter != null) setContactFilter(filter);
            }
        });

        // The base class subscriptions are added after this fragment's own.
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Makes the header and list visible again and clears the flag so later updates stop hiding
     * them; the empty-list text is left unchanged.
     */
    @Override
    public void showMainPane() {

        if (getView() == null) {

            return;
        }

        View view;
        view = getView().findViewById(R.id.header_pane);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        view = getView().findViewById(R.id.ListViewMultipleContact);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        mainPaneHidden = false;
    }

    // endregion
}
