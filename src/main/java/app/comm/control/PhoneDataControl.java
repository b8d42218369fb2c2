/*
 * Serves the dialer, contacts and messages screens with phone data: it loads address-book and VoIP
 * contacts into a cache chosen by a view and a search text, rebuilds a collapsed recent-call list
 * from call log manager results, resolves call avatars one number at a time, and passes SMS and
 * push-message work to storage objects whose results come back through the listener callbacks
 * below. Every change is reported to the screens by a broadcast intent rather than a return value.
 * init must run before start, because start, stop and the loaders use the config storage, sync
 * handler and enrichment controller it stores. start registers the content observers and this
 * listener and restarts the throttler; observer and sync notifications then schedule delayed
 * reloads that end in loadContacts on the throttler's timer thread. stop unregisters them and
 * saves the current view. The call list follows an Idle, Resolving, Resolved state machine guarded
 * by callLogLock.
 */
package app.comm.control;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.log.DebugLog;
import app.log.Logger;

import contacts.model.Contact;
import contacts.model.ContactsCallback;

import solredor.MobileVoip.NonWidgets.AvatarLoader;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.MobileVoip.AvatarRequestQueue;
import shared.MobileVoip.CallLogManager;
import shared.MobileVoip.EnrichmentController;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneDataListener;
import shared.MobileVoip.SmsRef;

/**
 * Implements several listener interfaces so that the sync handler, SMS and push storage, call log
 * manager and avatar queue can report results back into the same object that owns the caches.
 * State is touched from caller threads, the throttler's timer thread and those callbacks, so
 * separate monitors guard separate parts: contactsLock for the contact cache and throttler
 * lifecycle, callLogLock for call entries and avatars, pushLock for push messages, and the
 * smsStorage object for pending SMS updates.
 */
public class PhoneDataControl implements CallHistoryData, ContactSyncHandler.ContactsListener, PhoneDataListener, ContactSyncHandler.AvatarListener, ContactsCallback
{
    /**
     * Set by start; loadContacts uses it to pick which broadcast to send after a load, and Unknown
     * sends none.
     */
    public static enum Screen { Unknown, Dialer, Contacts, Messages }

    /**
     * Only stores the three collaborators; the config-change argument is not kept. Call this
     * before start, because start calls resolveHomeCountryCode (which reads configStorage),
     * registers with contactSyncHandler and calls enrichmentController.update.
     */
    public void init(ConfigEvent InformConfigHasChanged, ConfigStorage config,
    		           ContactSyncHandler contactSyncHandler, EnrichmentController enrichmentController)
    {
    	this.configStorage = config;
		this.contactSyncHandler = contactSyncHandler;
		this.enrichmentController = enrichmentController;
    }

    /**
     * Reads the address book synchronously on the calling thread and returns one Contact per
     * contact row, with the name and only the first phone number found, or "" when the contact has
     * none. With READ_CONTACTS denied on API 23 or later it returns an empty list at once; an
     * exception stops the walk and returns the contacts read so far.
     */
    public ArrayList<Contact> loadContactsHeadless()
    {
        ArrayList<Contact> result = new ArrayList<>();
        // Runtime permission checks only exist from API 23; on earlier releases the permission is
        // granted at install time, so the query is attempted directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if ((context != null) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)) {
                Logger.warn("PERMISSION", "[" + getClass().getName() + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
                return result;
            }
        }

        try
        {
            ContentResolver cr = context.getContentResolver();
            // Sorted by display name with NOCASE collation, so "anna" and "Anna" sort together and
            // the result arrives in alphabetical order without a later sort.
            Cursor curContacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (curContacts != null)
            {
                if (curContacts.moveToFirst())
                {
                    do
                    {
                        String contactId = curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = curContacts.getString(curContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Issues a second query for every contact, bound by CONTACT_ID as a
                        // selection argument, so an address book of 200 contacts costs 201
                        // queries; this is why the method is meant for background use.
                        Cursor curPhones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                        String phoneNumber = "";
                        if (curPhones != null)
                        {
                            // Only the first phone row is read; any other numbers of the same
                            // contact are ignored here, unlike loadPhoneContacts, which adds every
                            // number.
                            if (curPhones.moveToFirst())
                            {
                                String numb = curPhones.getString(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (numb != null)
                                    phoneNumber = numb;
                            }
                            curPhones.close();
                        }

                        Contact contact = new Contact();
                        contact.setName(name);
                        contact.setNumber(phoneNumber);
                        result.add(contact);
                    }
                    while (curContacts.moveToNext());
                }
                curContacts.close();
            }
        }
        catch(Exception ex)
        {
            // The failure is only reported as an analytics event with the exception message; when
            // no application instance exists it is dropped silently and the partial list is still
            // returned.
            MobileApplication app = MobileApplication.instance;
            if(app != null)
            {
                app.getVoipService().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_Contacts),
                        context.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless),
                        ex.getMessage(),
                        1L);
            }
        }
        return result;
    }

    /**
     * Switches phone mode off as well, so later loads use the SQL-filtered loaders rather than the
     * row-by-row substring matchers.
     */
    public void setSearchText(String InFilter)
    {
        setSearchText(InFilter, false);
    }

    /**
     * Calls cacheContacts even when the view is unchanged; a reload is scheduled only if the cache
     * is empty or the loaded view or filter differs from the current ones.
     */
    public void setContactFilter(ContactFilter contactView)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] setContactView() -> " +
                "mCurrentContactView: " + mCurrentContactView.toString() + ", contactView: " + contactView.toString());
        if (contactView != mCurrentContactView) {
            mCurrentContactView = contactView;
        }
        cacheContacts(contactView);
    }

    /**
     * Used for content queries, resources and every broadcast; the loaders skip the query when it
     * is null instead of failing.
     */
    private Context context;
    private CallLogObserver callLogObserver;
    /**
     * Raw entries from the latest call log result, kept in their original order for
     * getCallHistory; rebuilt under callLogLock by onRecentCalls.
     */
    private ArrayList<CallLogManager.CallLogEntry> callLogs = new ArrayList<>();
    private Object smsLock = new Object();
    /**
     * SMS updates that arrived before their insert returned a database id; guarded by the
     * smsStorage monitor and replayed by onSmsInsertResult.
     */
    private ArrayList<SmsStorage.SmsMessage> pendingSmsInserts = new ArrayList<>();
    /**
     * Call log entries with consecutive calls to the same number collapsed into one CallEntry;
     * handed out as a copy by getHistorySequenceCalls.
     */
    private ArrayList<CallEntry> callLogEntries = new ArrayList<>();
    /**
     * Last conversation list delivered by any SMS threads listener; replaced wholesale, never
     * merged.
     */
    private ArrayList<SmsThreads.Conversation2> smsConversations = new ArrayList<>();
    private ArrayList<NotiboxMessage> pushMessages = new ArrayList<>();
    private ConfigStorage configStorage;
    /**
     * When true, matchesFilter compares the filter with the contact number instead of its name.
     */
    private boolean filterByNumber = false;
    /**
     * When true, loads go through loadPhoneContactsFiltered and loadVoipContactsByNumber, which
     * scan every row and match substrings in Java, instead of the SQL-filtered loaders.
     */
    private Boolean phoneMode;
    /**
     * Null both before the first load and after a load that found nothing, so hasResults cannot
     * tell those two cases apart.
     */
    private Contact[] cachedContacts = null;
    private ContactsObserver contactsObserver;
    /**
     * The view the screen asked for, compared with mLoadedContactView to decide whether the cache
     * still fits.
     */
    private ContactFilter mCurrentContactView = ContactFilter.All;
    /**
     * The view the current cache was built for; set together with mLoadedFilter under contactsLock
     * at the end of each load.
     */
    private ContactFilter mLoadedContactView;
    private EnrichmentController enrichmentController;
    /**
     * Holds the number and name read back from activity preferences for a call placed through a
     * local access number.
     */
    private class LocalAccessEntry
    {
        String number;
        String name;

        public LocalAccessEntry(String number, String name)
        {
            this.number = number;
            this.name = name;
        }

        public String getName2() { return name; }
        public String getNumber() {
            return number;
        }
    }

    /**
     * Idle means no fetch is running and none has finished since the last reset, Resolving means a
     * fetch is in flight, and Resolved means callLogs and callLogEntries hold the last result.
     */
    private CallLogResolveState mCallLogResolveState = CallLogResolveState.Idle;
    private MobileApplication application = null;
    /**
     * Delays and collapses reload requests per group so a burst of notifications produces one
     * load.
     */
    private Throttler throttler = new Throttler();
    /**
     * Index into callLogEntries of the entry whose avatar is being resolved; only valid while an
     * avatar chain is running.
     */
    private int callLogIndex;
    /**
     * Number whose avatar result moves the chain to the next call entry, while avatarKey is the
     * last number requested through loadAvatar, whose result triggers an AVATAR_LOADED broadcast.
     */
    private String avatarNumber = null;
    private String avatarKey = "";
    private ContactSyncHandler contactSyncHandler;
    /**
     * Maps a number to the first contact info returned for it; read and written under callLogLock.
     */
    private HashMap<String, ContactSyncHandler.ContactInfo> avatars;
    private final Object callLogLock = new Object();
    private final Object contactsLock = new Object();
    private final Object pushLock = new Object();
    private String filter;
    /**
     * Filter string the cache was built for; compared with != elsewhere, which in Java compares
     * String references, so an equal but separately created filter counts as a change.
     */
    private String mLoadedFilter = "";
    private String homeCountryCode = null;
    private Screen mType = Screen.Unknown;
    /**
     * Also serves as the monitor that keeps pending SMS updates and insert results in order.
     */
    private final SmsStorage smsStorage;
    private PushStorage pushStorage;
    private SmsThreads smsThreads;
    /**
     * The one runnable posted under the "CL" group; it runs on the throttler's timer thread, so
     * contact queries never run on the caller's thread.
     */
    private final Runnable refreshTask = new Runnable()
    {
      @Override
      public void run()
      {
          loadContacts();
      }
    };

    /**
     * Creates the SMS storage, SMS threads and push storage with this object as their listener and
     * prepares the shared avatar loader. The non-forced reset leaves the call log state Idle, so
     * the first history request starts a fetch.
     */
    public PhoneDataControl(Context context, MobileApplication application)
    {
        this.context = context;
        this.application = application;
        smsStorage = new SmsStorage(context, this);
        smsThreads = new SmsThreads(this);
        pushStorage = new PushStorage(context, this);
        AvatarLoader.getInstance().initialize(context);
        avatars = new HashMap();
        phoneMode = false;
        filter = "";
        resetCallLogState(false);
    }

    /**
     * Copies the view and filter into locals first, so a setSearchText or setContactFilter during
     * the load cannot mix two requests, and records exactly those values as the loaded ones.
     */
    private void loadContacts()
    {
        ContactFilter newView = mCurrentContactView;
        String filter = this.filter;
        Logger.info("APPPHONEDATACTRL",
                "[" + this.getClass().getName() + " - " + mType.toString() + "] loadContacts() -> loadView: "
                        + newView.toString()
                        + " filter: " + filter);

        ArrayList<Contact> contacts = new ArrayList<>();
        switch (newView)
        {
            // With an empty filter the favorites are added ahead of the full list, so in the SQL
            // mode a starred phone contact appears once in each part; VoIP favorites add nothing
            // because loadVoipContacts returns early for them. A null filter skips the favorites
            // part and loads everything.
            case All:
                if (filter != null)
                {
                    if (filter.isEmpty())
                    {
                        loadPhoneContactsForFilter(contacts, filter,true); // favorites
                        loadVoipContactsForFilter(contacts, filter,true);  // voip only favorites
                    }
                }
                loadPhoneContactsForFilter(contacts, filter,false);
                loadVoipContactsForFilter(contacts, filter, false); // voip all
                break;
            // Favorites view: starred phone contacts, plus VoIP favorites, which loadVoipContacts
            // leaves empty.
            case Favorites:
                loadPhoneContactsForFilter(contacts, filter, true);
                loadVoipContactsForFilter(contacts, filter, true); // voip fav
                break;
            case Phone:
                loadPhoneContactsForFilter(contacts, filter, false);
                break;
            case Voip:
                loadVoipContactsForFilter(contacts, filter, false); // voip all
                break;
        }
        // An empty result is cached as null, so hasResults() reports false and getters schedule a
        // reload.
        synchronized (contactsLock)
        {
            // contactsLock makes the cache swap and the loaded view and filter change together, so
            // cacheContacts never compares against a half-updated pair.
            if(contacts.size() > 0) {
                cachedContacts = new Contact[contacts.size()];
                contacts.toArray(cachedContacts);
            }
            else
            {
                cachedContacts = null;
            }

            mLoadedContactView = newView;
            mLoadedFilter = filter;
        }

        // The Contacts screen tells a filtered result from a full one by the broadcast action; the
        // Messages and Dialer screens always get their filter-changed action, and Unknown gets no
        // broadcast.
        switch(mType) {
            case Contacts:
                if(filter != null && !filter.isEmpty())
                {
                    broadcastContactsChanged(
                            "solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED",
                            newView);
                }
                else
                {
                    broadcastContactsChanged(
                            "solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED",
                            newView);
                }
                break;
            case Messages:
                broadcastContactsChanged(
                        "solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED",
                        newView);
                break;
            case Dialer:
                broadcastContactsChanged(
                        "solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED",
                        newView);
                break;
        }
    }

    /**
     * Phone-mode search: reads every row of the avatar loader's content URI without a selection
     * and keeps a row when the name matches, the number without spaces contains the filter, or the
     * type label contains the normalized filter. Each matching row becomes its own Contact, so a
     * person with two matching numbers appears twice. A null or empty filter adds nothing.
     */
    private void loadPhoneContactsFiltered(ArrayList<Contact> contactList, String filter)
    {
        CLock.getInstance().myLock();
        try {
            DebugLog.log(this, "loadPhoneContactsV2 -> filter=%s ", filter);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Same runtime permission gate as the other loaders; a denial leaves contactList
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((context != null) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)) {
                Logger.warn("PERMISSION", "[" + getClass().getName() + " - " + mType.toString() + "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        Cursor cursor = null;
        AvatarLoader avatarLoader = AvatarLoader.getInstance();
        // The label column is not projected here, so getContactTypeLabel finds no custom label
        // column and always falls back to the type label.
        String[] columns = new String[]{
                avatarLoader.getIdColumn(),
                avatarLoader.getNameColumn(),
                avatarLoader.getNumberColumn(),
                avatarLoader.getTypeColumn()
        };

        String normalizedFilter = Contact.normalizeNumber(filter, true);
        if(filter == null || filter.isEmpty()) {
            // Forget the search because filter is empty
        }
        else {
            try {
                if (context != null)
                {
                    String sortOrder = avatarLoader.getNameColumn() + "," + avatarLoader.getNumberColumn() + " ASC";
                    cursor = context.getContentResolver().query(avatarLoader.getContentUri(), columns, null, null, sortOrder);
                }

                if (cursor != null
                        && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(avatarLoader.getNameColumn()));
                        String id = cursor.getString(cursor.getColumnIndex(avatarLoader.getIdColumn()));
                        String number;
                        String normalizedName;
                        String label = getContactTypeLabel(cursor);

                        number = cursor.getString(cursor.getColumnIndex(avatarLoader.getNumberColumn()));

                        Contact contact = new Contact();
                        contact.setName(name);
                        // Maps letters to keypad digits and keeps only digits as the contact
                        // number, so number matching also works on names typed on a dial pad; for
                        // example "Anna B" becomes "2662 2" and then "26622", which a filter of
                        // "266" matches when filterByNumber is on.
                        normalizedName = PhoneNumberUtils.convertKeypadLettersToDigits(name);
                        if(normalizedName != null && !normalizedName.isEmpty())
                        {
                            contact.setNumber(normalizedName.replaceAll("[^0-9]", ""));
                        }
                        contact.setId(id);

                        // Every row gets its own Contact, so the dialable flag reflects exactly
                        // this row's number.
                        contact.setDialable(isDialableNumber(number));
                        Contact.ContactNumber contactNumber = contact.addNumber(number, label);
                        // Check match by number for name or for phone number
                        if(!matchesFilter(contact.getName(), contact.getNumber(), filter)
                                && !contactNumber.number.replaceAll(" ", "").contains(filter)
                                && (contactNumber.label.isEmpty()
                                || !contactNumber.label.contains(normalizedFilter))) {
                            continue;
                        }

                        contact.setType(Contact.ContactType.Phone);
                        addContact(contactList, contact);
                    }
                }
            } catch (Throwable exception) {
                CLock.getInstance().myLock();
                try {
                    DebugLog.log(this, "%s", exception);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                Logger.error("MobileVoip", "", exception);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Non-phone-mode VoIP loader. Returns nothing for favorites, matches the filter
     * case-insensitively against name, alias and number, and, when phoneNumber is given, keeps
     * only contacts and addresses whose number contains it. The display name joins the parts with
     * spaces, for example name "Ann", number "123" and alias "a1" give "Ann 123 a1", or "Ann a1"
     * when the number is empty.
     */
    private void loadVoipContacts(ArrayList<Contact> contactList, String filter, boolean onlyFavorites, String phoneNumber)
    {
        // No VOIP favorites are loaded
        if(onlyFavorites) return;

        CLock.getInstance().myLock();
        ContactSyncHandler.VoipContact[] voipContactArray = null;
        try {
            // The VoIP contact array is fetched while CLock is held and then iterated after it is
            // released.
            voipContactArray = contactSyncHandler.getVoipContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Upper-cased once outside the loop; null stays null, which the filter check below treats
        // as no filter.
        String filterUpper = filter == null ? null : filter.toUpperCase();
        for (ContactSyncHandler.VoipContact voipContact : voipContactArray) {
            if (filter != null && filter.compareTo("") != 0) {
                if (!voipContact.name.toUpperCase().contains(filterUpper) &&
                        !voipContact.alias.toUpperCase().contains(filterUpper) &&
                        !voipContact.number.toUpperCase().contains(filterUpper))
                    continue;
            }
            // Check that there is a number for this user
            boolean hasNumber = true;
            // A null or empty phoneNumber means every contact qualifies; the callers in this class
            // always pass null.
            if (phoneNumber != null && !phoneNumber.contentEquals("")) {
                hasNumber = false;
                for (ContactSyncHandler.VoipContact.Address address : voipContact.addresses) {
                    if (address.number.contains(phoneNumber)) {
                        hasNumber = true;
                    }
                }
            }
            if (hasNumber) {
                Contact contact = new Contact();
                if (voipContact.number != null && voipContact.number.compareTo("") != 0) {
                    contact.setName(voipContact.name + " " + voipContact.number + " " + voipContact.alias);
                } else {
                    contact.setName(voipContact.name + " " + voipContact.alias);
                }
                for (ContactSyncHandler.VoipContact.Address address : voipContact.addresses) {
                    if (phoneNumber == null || phoneNumber.contentEquals("") || address.number.contains(phoneNumber)) {
                        contact.addNumber(address.number, address.type.name());
                    }
                }
                contact.setType(Contact.ContactType.Voip);
                addContact(contactList, contact);
            }
        }
    }

    /**
     * Phone-mode VoIP search: creates one Contact per matching address instead of one per VoIP
     * contact, so a contact with two matching addresses appears twice. An address matches by the
     * contact's name or number through matchesFilter, by its raw number without spaces, or by its
     * normalized digits containing the normalized filter. A null or empty filter adds nothing.
     */
    private void loadVoipContactsByNumber(ArrayList<Contact> contactList, String filter)
    {
        CLock.getInstance().myLock();
        ContactSyncHandler.VoipContact[] voipContactArray = null;
        try {
            voipContactArray = contactSyncHandler.getVoipContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }

        String normalizedFilter = Contact.normalizeNumber(filter, true);
        for (ContactSyncHandler.VoipContact voipContact : voipContactArray) {
            if (filter != null && !filter.contentEquals("")) {
                for (ContactSyncHandler.VoipContact.Address address : voipContact.addresses) {
                    String normalizedNumber = Contact.normalizeDigits(address.number);
                    if (!matchesFilter(voipContact.getName(),
                            voipContact.getNumber(), filter)
                            && !address.number.replaceAll(" ", "").contains(filter)
                            && (normalizedNumber.isEmpty() || !normalizedNumber.contains(normalizedFilter))) {
                        continue;
                    }

                    address.number.replaceAll(" ", "");
                    Contact contact = new Contact();
                    contact.setName(voipContact.getName());
                    contact.setNumber(voipContact.getNumber());
                    contact.addNumber(address.number, address.type.name());
                    contact.setType(Contact.ContactType.Voip);
                    addContact(contactList, contact);
                }
            }
        }
    }

    /**
     * Moves the avatar chain one step: skips entries whose number is null or shorter than three
     * characters, requests the avatar of the next usable number and returns; onAvatarLoaded calls
     * back here when that number's result arrives. Numbers "12", "5550100", null give: skip index
     * 0, request index 1, later skip index 2 and finish. Callers hold callLogLock.
     */
    private void resolveNextAvatar()
    {
        callLogIndex++;
        while (callLogIndex < callLogEntries.size()) {
            avatarNumber = callLogEntries.get(callLogIndex).number;
            if (avatarNumber == null || avatarNumber.length() < 3)
                callLogIndex++;
            else {
                loadAvatar(avatarNumber);
                break;
            }
        }

        // Reached at once for an empty list, or after the last request; copies cached display
        // names into every entry that has an avatar and tells the screens the call list changed.
        if (callLogIndex == callLogEntries.size()) {
            for (CallEntry call : callLogEntries) {
                ContactSyncHandler.ContactInfo contact = getAvatar(call.number);
                if (contact == null)
                    continue;
                call.name = call.label = contact.displayName;
            }
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(intent);
        }
    }

    // Runs only the last task posted per group, after the given delay
    private static class Throttler
    {
        /**
         * Latest task per group id; guarded by its own monitor because ThrottleTask removes
         * entries from the timer thread.
         */
        private final HashMap<String, TimerTask> groupTasks = new HashMap<>();
        /**
         * Null after stop; schedule then still records the task but never runs it, until restart
         * creates a new timer.
         */
        private Timer timer = new Timer();

        /**
         * Callers check this under contactsLock, the same monitor start and stop hold while
         * restarting or stopping.
         */
        public boolean isStopped()
        {
            return timer == null;
        }

        public void schedule(String groupId, Runnable task, long temperTime)
        {
            CLock.getInstance().myLock();
            try {
                DebugLog.log(this, "post - groupId=%s,temperTime=%d", groupId, temperTime);
            } finally {
                CLock.getInstance().myUnlock();
            }

            synchronized (groupTasks)
            {
                TimerTask prevTask = groupTasks.get(groupId);
                if(prevTask != null)
                {
                    // Cancel prev task
                    CLock.getInstance().myLock();
                    try {
                        DebugLog.log(this, "Cancel last waiting task %s for groupId=%s", prevTask, groupId);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                    // cancel() returns false when the previous task already ran or is running; the
                    // new post is then still scheduled, so a change made during a run is loaded
                    // afterwards.
                    boolean cancelSuccess = prevTask.cancel();
                    if(cancelSuccess == false) {
                        CLock.getInstance().myLock();
                        try {
                            DebugLog.log(this, "Task %s with groupId=%s is running NOW so schedule this post after it", prevTask, groupId);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }

                    // Cancelled tasks stay in the timer queue until purged; purging keeps the
                    // queue from growing with every replaced post.
                    if(timer != null) {
                        timer.purge();
                    }
                }

                // The task removes its own group entry after running, unless a newer task has
                // replaced it, so a later post with the same group schedules freshly.
                ThrottleTask newTask = new ThrottleTask(task, groupId);
                groupTasks.put(groupId, newTask);

                CLock.getInstance().myLock();
                try {
                    DebugLog.log(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", newTask, groupId, temperTime);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                if(timer != null) {
                    timer.schedule(newTask, temperTime);
                }
            }
        }

        /**
         * A Timer that has been cancelled cannot accept new tasks, so start creates a fresh one
         * before anything is scheduled again.
         */
        public void restart()
        {
            timer = new Timer();
        }

        /**
         * cancel drops all scheduled tasks; a task already running finishes, and RefreshTask then
         * sees the stopped flag on its next check.
         */
        public void stop()
        {
            Timer temTimer = timer;
            if(temTimer != null) {
                temTimer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Wraps the posted runnable with its group id so it can remove its own entry after
         * running.
         */
        private class ThrottleTask extends TimerTask
        {
            private Runnable task;
            private String groupId;

            public ThrottleTask(Runnable task, String groupId)
            {
                this.task = task;
                this.groupId = groupId;
            }

            @Override
            public void run() {
                // Runs on the timer's single background thread, so tasks of all groups run one
                // after another and never in parallel.
                task.run();
                synchronized (groupTasks) {
                    if (groupTasks.get(groupId) == this) {
                        groupTasks.remove(groupId);
                    }
                }
            }
        }
    }

    /**
     * A 5 ms delay under one group id: several callers asking for a reload at nearly the same time
     * share one loadContacts run.
     */
    private void scheduleContactsRefresh()
    {
        throttler.schedule("CL", refreshTask, 5L);
    }

    /**
     * Address-book changes wait 2 s, folding a series of content notifications into one reload
     * under the "TPCU" group.
     */
    private void scheduleAllContactsRefresh()
    {
        throttler.schedule("TPCU",new RefreshTask(ContactFilter.All), 2000L);
    }

    /**
     * VoIP sync changes wait 2 s under the separate "TVCU" group, so they do not cancel a pending
     * address-book refresh.
     */
    private void scheduleVoipContactsRefresh()
    {
        throttler.schedule("TVCU",new RefreshTask(ContactFilter.Voip), 2000L);
    }

    /**
     * Decides what an observer or sync notification reloads: it clears the cache and schedules
     * loadContacts only when the screen shows All or the view that changed, so a VoIP change while
     * the Phone view is shown reloads nothing. An address-book change also refreshes the
     * enrichment controller.
     */
    private class RefreshTask implements Runnable
    {
        private ContactFilter contactView;
        public RefreshTask(ContactFilter contactView)
        {
            this.contactView = contactView;
        }

        @Override
        public void run() {
            synchronized (contactsLock)
            {
                if (throttler.isStopped())
                    return;
            }
            if(mCurrentContactView == ContactFilter.All || mCurrentContactView == contactView) {
                // Clearing the cache makes hasResults false and getters request a reload until the
                // new load lands; this write is not made under contactsLock.
                cachedContacts = null;
                CLock.getInstance().myLock();
                try {
                    DebugLog.log(this, "AppPhoneDataControl - %s -> run()", mType.toString());
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactsRefresh();
            }

            if(contactView == ContactFilter.All) {
                enrichmentController.update();
            }
        }
    }

    /**
     * Single point where loaders append a contact; the list is the caller's own and is not shared.
     */
    private void addContact(ArrayList<Contact> contactList, Contact contact)
    {
        contactList.add(contact);
    }

    /**
     * The chosen ContactFilter travels as an enum extra, which Android stores as a Serializable,
     * under "SelectedFilterView".
     */
    private void broadcastContactsChanged(String broadCastEvent, ContactFilter eSelectedFilter)
    {
        Intent intent = new Intent(broadCastEvent);
        intent.putExtra("SelectedFilterView", eSelectedFilter);
        Logger.info("APPPHONEDATACTRL",
                "[" + getClass().getName() + " - " + mType.toString() + "] broadcastContactsChanged() -> broadCastEvent: <" +
                broadCastEvent + "> eSelectedFilter: " + eSelectedFilter);
        context.sendBroadcast(intent);
    }

    /**
     * Schedules a reload when nothing is cached or the cache was built for another view or filter;
     * under contactsLock the comparison sees the loaded pair as one unit.
     */
    private void cacheContacts(ContactFilter newContactView)
    {
        synchronized (contactsLock)
        {
            if (cachedContacts == null || (newContactView != mLoadedContactView || mLoadedFilter != filter)) {
                CLock.getInstance().myLock();
                try {
                    DebugLog.log(this, "AppPhoneDataControl - cacheContacts()");
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactsRefresh();
            }
        }
    }

    private void requestFirstAvatar()
    {
        // Starts just before the first entry so numbers too short to look up are skipped there too.
        callLogIndex = -1;
        resolveNextAvatar();
    }

    /**
     * Takes the first three characters of the network operator code, MCC plus MNC, so "123456"
     * gives "123"; null, empty or shorter codes give null, meaning no mobile network.
     */
    private String getNetworkMobileCountryCode()
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String mobileNetworkOperator = telephonyManager.getNetworkOperator(); //  MCC + MNC
        // Check invalid state
        if ( mobileNetworkOperator == null || mobileNetworkOperator.compareTo("") == 0 || mobileNetworkOperator.length() < 3 )
        {
            return null;
        }

        return mobileNetworkOperator.substring(0, 3); // MCC = Mobile country code
    }

    private String getSimMobileCountryCode()
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The raw SIM operator is recorded in the state register before validation, so an empty or
        // short value is recorded too.
        String simOperator = telephonyManager.getSimOperator(); //  MCC + MNC home operator code
        StateRegister.instance.Set("Phone", "Operator", simOperator);
        // Check invalid state
        if ( simOperator == null || simOperator.compareTo("") == 0 || simOperator.length() < 3 )
        {
            return null;
        }

        return simOperator.substring(0, 3); // MCC = Mobile country code
    }

    /**
     * Everything after the first three characters, so "12345" gives "45"; a code of three
     * characters or fewer gives null because it has no network part.
     */
    private String getSimMobileNetworkCode()
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperator(); //  MCC + MNC home operator code

        if ( simOperator == null || simOperator.compareTo("") == 0 || simOperator.length() <= 3 )
        {
            // sim operator is not available
            return null;
        }

        return simOperator.substring(3, simOperator.length()); // MNC = Mobile network code
    }

    /**
     * Starts from the unspecified label string, uses the row's custom label when the type is
     * custom and a label column is present, and otherwise asks the avatar loader for the type's
     * label. Any failure is logged and the default label returned.
     */
    private String getContactTypeLabel(Cursor cursor)
    {
        String label = context.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        try {
            AvatarLoader avatarLoader = AvatarLoader.getInstance();
            int typeOrdinal = cursor.getInt(cursor.getColumnIndex(avatarLoader.getTypeColumn()));
            int customLabelIndex = cursor.getColumnIndex(avatarLoader.getLabelColumn());

            label = !avatarLoader.isCustomType(typeOrdinal) || customLabelIndex < 0
                    ? avatarLoader.getTypeLabel(typeOrdinal, context)
                    : cursor.getString(customLabelIndex);
        } catch (Throwable exception) {
            CLock.getInstance().myLock();
            try {
                DebugLog.log(this, "%s", exception);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Logger.error("MobileVoip", "", exception);
        }
        return label;
    }

    /**
     * The message is passed as both the item and the sender tag; onSmsInsertResult casts that tag
     * back to assign the new id.
     */
    @Override
    public void insertSms(SmsStorage.SmsMessage sms)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] insertSms() -> sms: " + sms.toString());
        smsStorage.insertSms(sms, sms);
    }

    /**
     * A negative id means the insert has not reported back yet, so the update is queued and
     * onSmsInsertResult replays it. Holding the smsStorage monitor here and there keeps an update
     * from slipping in between the id assignment and the pending check; a failed insert leaves the
     * id negative, so its replayed update is queued again.
     */
    @Override
    public void updateSms(SmsStorage.SmsMessage sms)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] updateSmsResult() -> sms id: " + sms.id);
        synchronized (smsStorage)
        {
            if(sms.id < 0)
            {
                // Still waiting for insert completion
                pendingSmsInserts.add(sms);
            }
            else
            {
                smsStorage.updateSms(sms, sms, new SmsStorage.UpdateFlag[]{ SmsStorage.UpdateFlag.result });
            }
        }
    }

    // Mobile country code of the SIM operator, or -1
    @Override
    public int getSimMobileCountryCodeValue()
    {
        try
        {
            // The code is looked up twice; a non-numeric code throws into the empty catch and
            // yields -1.
            if(getSimMobileCountryCode() != null)
                return Integer.parseInt(getSimMobileCountryCode());
        }
        catch(Throwable exception)
        {
        }
        return -1;
    }

    /**
     * -1 when the SIM operator is missing, too short or its network part is not numeric; parse
     * failures are logged.
     */
    @Override
    public int getSimMobileNetworkCodeValue()
    {
        try
        {
            String simMobileNetworkCode = getSimMobileNetworkCode();
            if(simMobileNetworkCode != null)
                return Integer.parseInt(simMobileNetworkCode);
        }
        catch(Throwable exception)
        {
            Logger.error("mobilevoip", "getMobileOperatorCode", exception);
        }
        return -1;
    }

    /**
     * -1 when there is no network operator or its country part is not numeric; getRoamingState
     * reads -1 as no mobile network.
     */
    public int getNetworkMobileCountryCodeValue()
    {
        try
        {
            String mobileNetworkOperatorCode = getNetworkMobileCountryCode();
            if(mobileNetworkOperatorCode != null)
                return Integer.parseInt(mobileNetworkOperatorCode);
        }
        catch(Throwable exception)
        {
            Logger.error("mobilevoip", "getMobileCountryCodeOperator", exception);
        }
        return -1;
    }

    /**
     * Checks in order: no network code gives no_mobile_network; a SIM country code other than the
     * network's gives roaming, which includes a SIM code of -1; equal codes with no SIM network
     * code give no_valid_Operator; otherwise not_roaming. SIM "12345" on network "12399" is
     * not_roaming.
     */
    @Override
    public RoamingState getRoamingState()
    {
        if(getNetworkMobileCountryCodeValue() == -1)
        {
            // No mobile network
            return RoamingState.no_mobile_network;
        }

        if(getSimMobileCountryCodeValue() != getNetworkMobileCountryCodeValue())
        {
            // Mobile  country code is different from home country code - roaming in another country
            return RoamingState.roaming;
        }
        else
        {
            // Mobile country code is identical with home country code
            if(getSimMobileNetworkCodeValue() == -1)
            {
                // SIM operator is not available
                return RoamingState.no_valid_Operator;
            }

            return RoamingState.not_roaming;
        }
    }

    /**
     * Looks up the SIM's two-letter ISO country in the configured country list and returns that
     * country's mobileCountryCode field; a missing ISO code, an unknown country or any exception
     * gives -1.
     */
    public int getSimCountryDialCode()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String dialCode = telephonyManager.getSimCountryIso();
            if(dialCode != null && dialCode.contentEquals("") == false )
            {
                ConfigStorage.CountryInfo country = configStorage.getCountryByTwoCharCode(dialCode);
                if(country != null)
                {
                    return country.mobileCountryCode;
                }
            }
        }
        catch(Throwable exception)
        {
        }
        return -1;
    }

    /**
     * Switches matchesFilter between name matching and number matching; it does not reload
     * anything by itself.
     */
    public void setFilterByNumber(boolean enabled)
    {
        filterByNumber = enabled;
    }

    // Screen state kept for the screens that set it; no load depends on it.
    private boolean contactSelected = false;
    private boolean syncEnabled = true;
    private String dialedNumber = "";

    public void setContactSelected(boolean selected)
    {
        contactSelected = selected;
    }

    public void setSyncEnabled(boolean enabled)
    {
        syncEnabled = enabled;
    }

    public void updateDialedNumber(String number)
    {
        dialedNumber = number;
    }

    /**
     * Reads the cache without contactsLock; null means either not loaded or loaded with no
     * results.
     */
    public boolean hasResults()
    {
        return cachedContacts != null;
    }

    /**
     * Returns the cache when it was built for the current view, even if that cache is null because
     * the load found nothing, or when a cache exists for the same filter reference; otherwise
     * schedules a reload and returns null, and the screen waits for the contacts broadcast.
     */
    public Contact[] getContacts()
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] getContacts() -> " +
                "mCurrentContactView: " + mCurrentContactView + ", mLoadedContactView: " + mLoadedContactView);

        if(mLoadedContactView   == mCurrentContactView ||
            (cachedContacts != null && mLoadedFilter == filter)) {
            return cachedContacts;
        }

        CLock.getInstance().myLock();
        try {
            DebugLog.log(this, "AppPhoneDataControl - getContacts()");
        } finally {
            CLock.getInstance().myUnlock();
        }
        scheduleContactsRefresh();
        return null;
    }

    public Contact[] reloadContacts()
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] getForcedContacts() -> " +
                "mCurrentContactView: " + mCurrentContactView + ", mLoadedContactView: " + mLoadedContactView);
        // Unlike getContacts, the view is ignored here; only a cached, same-filter result is
        // returned.
        if(cachedContacts != null && mLoadedFilter == filter) {
            return cachedContacts;
        }

        CLock.getInstance().myLock();
        try {
            DebugLog.log(this, "AppPhoneDataControl - getForcedContacts()");
        } finally {
            CLock.getInstance().myUnlock();
        }
        scheduleContactsRefresh();
        return null;
    }

    /**
     * Schedules a reload only when the filter reference differs from the one the cache was built
     * for; the result arrives by broadcast.
     */
    public void startSearch()
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] findContacts() -> " +
                "mCurrentContactView: " + mCurrentContactView + ", mLoadedContactView: " + mLoadedContactView);
        if(mLoadedFilter != filter) {
            CLock.getInstance().myLock();
            try {
                DebugLog.log(this, "AppPhoneDataControl - findContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }
            scheduleContactsRefresh();
        }
    }

    /**
     * Runs a synchronous query restricted to one id and returns a contact only when exactly one
     * came back. In phone mode the ids are ignored and the empty filter makes the phone-mode
     * loader add nothing, so the result is null.
     */
    public Contact findContactById(String contactId)
    {
        ArrayList<Contact> contacts = new ArrayList<>();
        loadPhoneContactsForIds(contacts, "", false, new String[] { contactId });
        if(contacts.size() == 1) {
            return contacts.get(0);
        }
        return null;
    }

    public Contact findContactByNumber(String number)
    {
        // Keeps only digits, commas and plus signs, so "+1 (555) 010" becomes "+1555010"; each
        // stored number is stripped the same way before the comparison.
        String phoneNumberToSearch = number.replaceAll("[^0-9,+]", "");  // Strip all other chars like spaces or brackets
        ArrayList<Contact> contacts = new ArrayList<>();
        ArrayList<Contact> phoneContacts = new ArrayList<>();
        ArrayList<Contact> voipCterms = new ArrayList<>();
        // Loads the whole address book, and VoIP contacts unless the application type is Callmi,
        // synchronously on the calling thread, then sorts them with Contact's natural order before
        // searching.
        loadPhoneContactsForFilter(phoneContacts, "", false);
        contacts.addAll(phoneContacts);
        if(application.userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi)
        {
            loadVoipContactsForFilter(voipCterms, "", false);
            contacts.addAll(voipCterms);
        }
        Collections.sort(contacts);

        if( contacts.size() == 1 )
        {
            return contacts.get(0);
        }

        // Exact search required
        if( contacts.size() > 1)
        {
            // The first contact in sorted order that has a matching number wins, even if later
            // contacts share it.
            for (Contact contact : contacts)
            {
                // Check number
                for (String number1 : contact.getNumberList())
                {
                    String numberItem = number1.replaceAll("[^0-9,+]", "");  // Strip all other chars like spaces or brackets
                    if ( numberItem.compareToIgnoreCase(phoneNumberToSearch) == 0)
                    {
                        return contact; // Return the contact from this result
                    }
                }
            }
        }

        return null;
    }

    /**
     * Loads phone and VoIP contacts synchronously and returns the first exact, case-insensitive
     * name match, phone contacts first because this list is not sorted. VoIP names built by
     * loadVoipContacts include the number and alias, so they match only that full combined string.
     */
    public Contact findContactByName(String name)
    {
        ArrayList<Contact> contacts = new ArrayList<>();
        ArrayList<Contact> phoneContacts = new ArrayList<>();
        ArrayList<Contact> voipCterms = new ArrayList<>();
        loadPhoneContactsForFilter(phoneContacts, "", false);
        loadVoipContactsForFilter(voipCterms, "", false);
        contacts.addAll(phoneContacts);
        contacts.addAll(voipCterms);

        if( contacts.size() == 1 )
        {
            return contacts.get(0);
        }

        // Exact search required
        if( contacts.size() > 1)
        {
            for (Contact contact : contacts)
            {
                // Check name
                if (contact.getName().compareToIgnoreCase(name) == 0)
                {
                    return contact;
                }
            }
        }

        return null;
    }

    /**
     * The outcome arrives in onPushMessageInserted, which adds the message to the cached list only
     * on success.
     */
    public void insertPushMessage(NotiboxMessage message)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] insertPushMessage() -> message: " + message.toString());
        pushStorage.insertMessage(message);
    }

    /**
     * The account's outbox status is updated before the local store; the store's result arrives in
     * onPushMessageUpdated, which only logs it.
     */
    public void setMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] updatePushMessage() -> message: " + message.toString());
        UserAccount.getInstance().updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp, status);
        pushStorage.updateOutbox(message, status);
    }

    /**
     * Deletes locally first and then marks the message Removed in the account outbox;
     * onPushMessageDeleted broadcasts the removal.
     */
    public void removeMessage(NotiboxMessage message)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] deletePushMessage() -> message id: " + message.m_MessageSatusID);
        pushStorage.deleteMessage(message);
        UserAccount.getInstance().updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp, IUserAccount.OutboxStatus.Removed);
    }

    /**
     * Requests the current user's messages; they arrive in onPushMessagesFetched, which replaces
     * the cached list and broadcasts.
     */
    public void loadMessages()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] requestPushMessages() ");
        pushStorage.requestMessages(UserAccount.getInstance().GetCurrentUserName());
    }

    /**
     * The count arrives in onUnreadPushCount, which updates the main activity's badge.
     */
    public void requestUnreadPushMessages(boolean forCurrentAccount)
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getNrOfUnreadPushMessages()");
        String userName = forCurrentAccount ? UserAccount.getInstance().GetCurrentUserName() : "";
        pushStorage.requestUnread(userName);
    }

    /**
     * Returns the live list, not a copy; onPushMessagesFetched replaces it with a new list object.
     */
    public ArrayList<NotiboxMessage> getAllCachedMessages()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getAllCachedPushMessages() -> size: " + pushMessages.size());
        return pushMessages;
    }

    /**
     * Returns what loadConversationsFor gives back at once, or null when that is empty; the
     * listener later stores the resolved threads and broadcasts SMSBNR_LOADED, so a null here can
     * still be followed by data.
     */
    public ArrayList<SmsThreads.Conversation2> loadSmsThreads(ArrayList<SmsRef> refs)
    {
        Logger.info("APPPHONEDATACTRL","[" + getClass().getName() + "] getSmsConversation() -> " +
                "call mSmsThreads.GetConversations (3)");

        ArrayList<SmsThreads.Conversation2> threads = smsThreads.loadConversationsFor(null, new SmsThreads.ThreadsListener() {
            @Override
            public void onThreadsResolved(Object nothing, boolean result, ArrayList<SmsThreads.Conversation2> threads)
            {
                Logger.info("APPPHONEDATACTRL","[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");
                smsConversations = threads;
                // [ Update the UI after SMS DB loaded ]
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                context.sendBroadcast(intent);
            }
        }, refs);

        if( threads != null && threads.size() > 0 )
        {
            return threads;
        }

        return null;
    }

    /**
     * Whatever a threads listener stored last; empty until the first result arrives.
     */
    public ArrayList<SmsThreads.Conversation2> getConversations() {
        return smsConversations;
    }

    public Bitmap getAvatarBitmap(String number) {
        return AvatarLoader.getInstance().loadAvatarBitmap(number);
    }

    /**
     * The ref is the sender tag, so onSmsDeleteResult can cast it back for the refresh.
     */
    public void removeConversation(SmsRef sms) {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + sms.getBnr());
        smsStorage.deleteSms(sms, sms);
    }

    public void deleteSmsAt(SmsRef sms, long id) {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + sms.getBnr());
        smsStorage.deleteSmsAt(sms, id);
    }

    private void onSmsRemoved(SmsRef ref) {  }

    /**
     * Passes the number and date range to the call log manager's asynchronous delete;
     * onDeleteComplete then forces a fresh fetch of recent calls.
     */
    public void requestCallLogs(String number, Date start, Date end)
    {
        CallLogManager.instance.deleteCallLogsAsync(this, number, start, end);
    }

    /**
     * Chooses the VoIP loader by the current phone mode; the favorites flag only matters in the
     * non-phone-mode loader.
     */
    void loadVoipContactsForFilter(ArrayList<Contact> contacts, String filter, boolean fav)
    {
        if(phoneMode)
        {
            loadVoipContactsByNumber(contacts, filter);
        }
        else
        {
            loadVoipContacts(contacts, filter, fav, null);
        }
    }

    /**
     * Chooses the phone loader by the current phone mode; phone mode ignores onlyFavorites and
     * returns nothing for an empty filter.
     */
    public void loadPhoneContactsForFilter(ArrayList<Contact> contactList, String filter, boolean onlyFavorites)
    {
        if(phoneMode)
        {
            loadPhoneContactsFiltered(contactList, filter);
        }
        else
        {
            loadPhoneContacts(contactList, filter, onlyFavorites, null, null);
        }
    }

    /**
     * Only stores the values; a later startSearch, getContacts or cacheContacts schedules the
     * matching reload.
     */
    public void setSearchText(String InFilter, boolean InPhoneMode)
    {
        filter = InFilter;
        phoneMode = InPhoneMode;
    }

    /**
     * In phone mode the ids and favorites flag are ignored and the filter alone decides the
     * result.
     */
    public void loadPhoneContactsForIds(ArrayList<Contact> contactList, String filter, boolean onlyFavorites, String[] ids)
    {
        if(phoneMode)
            loadPhoneContactsFiltered(contactList, filter);
        else
            loadPhoneContacts(contactList, filter, onlyFavorites, ids, null);
    }

    /**
     * Must run after init and before any reload is expected. The throttler restart and listener
     * registration happen under contactsLock so onContactsChanged and RefreshTask, which check the
     * stopped flag under the same lock, see a consistent state. The Contacts screen restores the
     * saved view, defaulting to Favorites; every other screen uses All.
     */
    public void start(Screen type)
    {
        this.mType = type;
        resolveHomeCountryCode();

        synchronized (contactsLock)
        {
            throttler.restart();
            contactSyncHandler.addListener(this);
        }

        // The no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread with a Looper, and observer callbacks are delivered there.
        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());

        // Without READ_CALL_LOG no observer is registered, so call log changes are picked up only
        // by explicit refreshes.
        if ( (context != null) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        else
            Logger.warn("PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");

        boolean permitted = false;
        if ( (context != null) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) permitted = true;
        else Logger.warn("PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");

        if (permitted)
           AvatarLoader.getInstance().registerObserver(contactsObserver);

        if (mType == Screen.Contacts)
        {
            try {
                // An unrecognised saved value leaves the current view unchanged; stop writes this
                // key back on every stop.
                String contactView = configStorage.getConfigString("contactsView", ContactFilter.Favorites.toString());
                if (contactView != null && contactView.compareTo("") != 0) {
                    if (contactView.compareTo(ContactFilter.All.toString()) == 0) {
                        mCurrentContactView = ContactFilter.All;
                    } else if (contactView.compareTo(ContactFilter.Favorites.toString()) == 0) {
                        mCurrentContactView = ContactFilter.Favorites;
                    } else if (contactView.compareTo(ContactFilter.Voip.toString()) == 0) {
                        mCurrentContactView = ContactFilter.Voip;
                    } else if (contactView.compareTo(ContactFilter.Phone.toString()) == 0) {
                        mCurrentContactView = ContactFilter.Phone;
                    }
                }
            }
            catch(Throwable exception) {
                Logger.error("mobilevoip", "", exception);
            }
        }
        else {
            mCurrentContactView = ContactFilter.All;
        }

        enrichmentController.update();
    }

    /**
     * If the ids parameter is null then no filter on the contact id is set
     */
    public void loadPhoneContacts(ArrayList<Contact> contactList, String filter, boolean onlyFavorites, String[] ids, String phoneNumber)
    {
        CLock.getInstance().myLock();
        try {
            DebugLog.log(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", filter, onlyFavorites, ids);
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( (context != null) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Logger.warn("PERMISSION", "[" + getClass().getName() + " - " + mType.toString() + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        // Builds the WHERE clause from parts that each end in "and", so every filter is optional
        // and the clause always ends with the number check.
        AvatarLoader avatarLoader = AvatarLoader.getInstance();
        // Filter values are bound as selection arguments
        ArrayList<String> selectionArgs = new ArrayList<>();
        String contactsFilter = "";
        // The filter is bound as a selection argument wrapped in %, so "an" becomes "%an%" and
        // matches anywhere in the name; % and _ inside the filter still act as LIKE wildcards.
        if (filter != null && filter.compareTo("") != 0) {
            contactsFilter = avatarLoader.getNameColumn() + " like ?  and ";
            selectionArgs.add("%" + filter + "%");
        }
        String callsFilter = "";
        if (phoneNumber != null && phoneNumber.contentEquals("") == false) {
            callsFilter = avatarLoader.getNumberColumn() + " like ? and ";
            selectionArgs.add("%" + phoneNumber + "%");
        }
        String favorites = onlyFavorites ? avatarLoader.getStarredColumn() + " = 1 and " : "";

        // Selection is the WHERE clause
        String where = avatarLoader.getNameColumn() + " != '' and "+ contactsFilter + favorites + callsFilter + avatarLoader.getNumberColumn() + " != '' ";
        // One placeholder per id, each bound in order, so ids "7" and "9" add " and id in (?, ?)".
        if(ids != null)
        {
            String idsFilter = " and " + avatarLoader.getIdColumn() + " in (";
            int i = 0;
            for(String id : ids)
            {
                if(i > 0)
                {
                    idsFilter += ", ";
                }
                idsFilter += "?";
                selectionArgs.add(id);
                i++;
            }
            idsFilter += ")";
            where += idsFilter;
        }

        String[] columns = new String[] {
                avatarLoader.getIdColumn(),
                avatarLoader.getNameColumn() ,
                avatarLoader.getNumberColumn(),
                avatarLoader.getTypeColumn(),
                avatarLoader.getLabelColumn()
        };

        Cursor cursor = null;

        try {
            if (context != null)
            {
                // Sorting by name, then number, puts rows of one contact next to each other and a
                // number's duplicates side by side, which the grouping loop below relies on.
                String sortOrder = avatarLoader.getNameColumn() + "," + avatarLoader.getNumberColumn() + " ASC";
                cursor = context.getContentResolver().query(avatarLoader.getContentUri(), columns, where,
                        selectionArgs.toArray(new String[0]), sortOrder);
            }
            if (cursor != null
                    && cursor.getCount() > 0) {
                Contact contact = null;
                String lastCompare = null;
                String lastNumber = null;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(avatarLoader.getNameColumn()));
                    String id = cursor.getString(cursor.getColumnIndex(avatarLoader.getIdColumn()));
                    String label = getContactTypeLabel(cursor);
                    String compare = avatarLoader.isGroupByIdColumn() ? id: name;
                    // Consecutive rows with the same key, the id or the name as the avatar loader
                    // chooses, become one Contact; a new key first appends the previous contact.
                    // Rows (1, Ann, 555), (1, Ann, 777), (2, Bob, 888) give Ann with two numbers
                    // and Bob with one.
                    if (lastCompare == null || compare.compareTo(lastCompare) != 0) {
                        if (contact != null)
                        {
                            contact.setType(Contact.ContactType.Phone);
                            addContact(contactList, contact);
                        }
                        contact = new Contact();
                        contact.setName(name);
                        contact.setId(id);
                        // The favorite flag follows the query mode, not the row, so contacts from
                        // a full load are never marked favorite.
                        contact.setFavorite(onlyFavorites);
                        lastCompare = compare;
                        lastNumber = null;
                    }

                    String number = cursor.getString(cursor.getColumnIndex(avatarLoader.getNumberColumn()));
                    // A number repeated in consecutive rows of the same contact is added once; the
                    // dialable flag is rewritten for each new number, so the last number decides
                    // it.
                    if (lastNumber != null && lastNumber.compareTo(number) == 0)
                        continue;

                    if(contact != null) {
                        contact.setDialable(isDialableNumber(number));
                        contact.addNumber(number, label);
                    }
                    lastNumber = number;
                }

                // The last contact has no following key change, so it is appended after the loop.
                if (contact != null)
                {
                    contact.setType(Contact.ContactType.Phone);
                    addContact(contactList, contact);
                }
            }
        } catch (Throwable exception) {
            CLock.getInstance().myLock();
            try {
                DebugLog.log(this, "%s", exception);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Logger.error("MobileVoip", "", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unregisters both observers, then under contactsLock stops the throttler, saves the current
     * view under "contactsView" for the next start and removes this listener, so no queued refresh
     * runs against a stopped controller.
     */
    public void stop() {
        if (callLogObserver != null)
           context.getContentResolver().unregisterContentObserver(callLogObserver);

        if(contactsObserver != null)
            context.getContentResolver().unregisterContentObserver(contactsObserver);

        synchronized (contactsLock)
        {
            throttler.stop();
            configStorage.setConfigString("contactsView", mCurrentContactView.toString());
            contactSyncHandler.removeListener(this);
        }
    }

    /**
     * Ignored after stop; otherwise schedules a VoIP refresh after the 2 s throttle.
     */
    @Override
    public void onContactsChanged(ContactSyncHandler sender)
    {
        synchronized (contactsLock)
        {
            if (throttler.isStopped())
                return;
        }
        scheduleVoipContactsRefresh();
    }

    @Override
    public void onPushMessagesFetched(ArrayList<NotiboxMessage> pushMessages)
    {
        synchronized (pushLock)
        {
            // The old list object is emptied before it is replaced, so a caller still holding it
            // from getAllCachedMessages sees it empty.
            this.pushMessages.clear();
            this.pushMessages = pushMessages;
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageFetchPushMessagesResult() -> success, total: " + this.pushMessages.size() + " messages stored");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * The badge update is posted to the main activity's UI thread; when no main activity exists
     * the count is dropped.
     */
    @Override
    public void onUnreadPushCount(final int nrOfUnreadPushMesssages)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: " + nrOfUnreadPushMesssages);
            if(MainActivity.current != null) {
                MainActivity.current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("APPPHONECONTROL", "[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + nrOfUnreadPushMesssages);
                        MainActivity.current.updateBadgeCount(nrOfUnreadPushMesssages);
                    }
                });
            }
        }
    }

    /**
     * Only successful inserts join the cached list; failures are only logged.
     */
    @Override
    public void onPushMessageInserted(NotiboxMessage sender, boolean result)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + result);
            if(result) {
                pushMessages.add(sender);
            }
        }
    }

    @Override
    public void onPushMessageUpdated(boolean result)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + result);
        }
    }

    /**
     * Broadcasts the removal whatever the deleted count is.
     */
    @Override
    public void onPushMessageDeleted(int result)
    {
        synchronized (pushLock)
        {
            Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + result);
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * The fetched messages are not kept; the broadcast prompts the screens to read the
     * conversations again.
     */
    @Override
    public void onSmsFetchResult(Object sender, ArrayList<SmsStorage.SmsMessage> sms)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");
        synchronized (smsLock)
        {
            // Do nothing so far
        }

        // [ Update the UI after SMS DB loaded ]
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
        context.sendBroadcast(intent);
    }

    /**
     * On success the new id is written into the message, the SMS history is refreshed, and a
     * queued update is replayed now that the id exists. Runs under the smsStorage monitor,
     * matching updateSms.
     */
    @Override
    public void onSmsInsertResult(Object sender, boolean result, long id)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageInsertSmsResult() -> success: " + result);
        synchronized (smsStorage)
        {
            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage) sender;
            // remove returns true only when an update for this message was queued while the insert
            // was in flight.
            boolean wasPendingUpdate = pendingSmsInserts.remove(sms);
            if(result) {
                sms.id = (int) id;
                refreshSmsHistory();
                onSmsRemoved(sms.ref);
            }
            if( wasPendingUpdate )
            {
                //Now update this sms
                updateSms(sms);
            }
        }
    }

    /**
     * A successful update triggers a history refresh, which broadcasts the new conversations.
     */
    @Override
    public void onSmsUpdateResult(Object sender, boolean success)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageUpdateSmsResult() -> success: " + success );
        if(success) {
            refreshSmsHistory();
            SmsStorage.SmsMessage message = (SmsStorage.SmsMessage) sender;
            if(message != null && !message.ref.isPending())
                onSmsRemoved(message.ref);
        }
    }

    /**
     * A positive count refreshes the history; zero or less shows a long, centred toast from a
     * string resource instead.
     */
    @Override
    public void onSmsDeleteResult(Object sender, int ruce)
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + ruce );
        if(ruce > 0)
        {
            refreshSmsHistory();
            onSmsRemoved((SmsRef) sender);
        }
        else
        {
            application.userAccountHandler.showToast(context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp),
                    Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * In number mode an empty filter matches nothing; in name mode it matches everything. Both
     * compare case-insensitively, so name filter "an" matches "Anna".
     */
    private boolean matchesFilter(String name, String number, String filter)
    {
        if(filterByNumber)
        {
            if(filter == null  || filter.isEmpty())
                return false;
            return number.toUpperCase().contains(filter.toUpperCase());
        }
        else
        {
            if(filter == null || filter.isEmpty()) {
                return true;
            }
            return name.toUpperCase().contains(filter.toUpperCase());
        }
    }

    public ContactFilter getContactFilter()
    {
        return mCurrentContactView;
    }

    /**
     * Treats numbers shorter than two characters, or with fewer than two digits or plus signs, as
     * dialable. For a number starting with 00 or +, it removes the first "00" and the first "+"
     * and requires the rest to start with the home country code: with code "12", "+12 555" becomes
     * "12555" and is dialable, while "0034 555" becomes "34555" and is not. Numbers without an
     * international prefix are always dialable.
     */
    boolean isDialableNumber(String number)
    {
        // Check number length
        if(number.length() < 2)
        {
            return true;
        }

        // Strip all but digits and the plus sign
        String numberItemDigits = number.replaceAll(Pattern.compile("[^0-9\\+]").toString(), "");

        // Check additional number length
        if(numberItemDigits.length() < 2)
        {
            return true;
        }

        // If starts with + or 00  sign then check if it has the home sim country code inside
        if(numberItemDigits.substring(0, 2).compareTo("00") == 0
                || numberItemDigits.substring(0, 1).compareTo("+") == 0)
        {
            // Check country code
            String countryCode = numberItemDigits.replaceFirst(Pattern.compile("00").toString(), "");
            String numberItemWithoutPrefix = countryCode.replaceFirst(Pattern.compile("\\+").toString(), "");
            return numberItemWithoutPrefix.startsWith(getHomeCountryCode());
        }

        // If no country code then this number is dialable
        return true;
    }

    /**
     * Resolved lazily on first use; start also resolves it eagerly.
     */
    String getHomeCountryCode()
    {
        if(homeCountryCode == null)
        {
            resolveHomeCountryCode();
        }
        return homeCountryCode;
    }

    /**
     * Finds the configured country whose mobileCountryCode equals the SIM's and takes its dialing
     * code; every non-matching country before it sets "", and the loop stops at the first match.
     * With the SIM code 234 and countries 100 and 234, the result is the second country's dialing
     * code.
     */
    void resolveHomeCountryCode()
    {
        int simCountryDialCode = getSimCountryDialCode();
        if(simCountryDialCode == -1) {
            homeCountryCode = "";
        }

        for(ConfigStorage.CountryInfo countryInfo: configStorage.getCountries())
        {
            if(countryInfo.mobileCountryCode == simCountryDialCode)
            {
                homeCountryCode = countryInfo.dialingCode;
                break;
            }
            homeCountryCode = "";
        }
    }

    /**
     * Caches the first returned contact under the request key, broadcasts AVATAR_LOADED when the
     * key is the last one requested, and continues the call-log chain when it is the number being
     * resolved. Holds callLogLock, the same lock held when the chain starts in onRecentCalls.
     */
    @Override
    public void onAvatarLoaded(ContactSyncHandler.AvatarRequest request, ContactSyncHandler.ContactInfo[] contacts) {
        synchronized (callLogLock) {
            if (contacts != null && contacts.length > 0) {
                avatars.put(request.getKey(), contacts[0]);
            }
            if (request.getKey() != null) {
                if (request.getKey().contentEquals(avatarKey)) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    context.sendBroadcast(intent);
                }
                if (avatarNumber != null && request.getKey().contentEquals(avatarNumber)) {
                    resolveNextAvatar();
                }
            }
        }
    }

    /**
     * Called from the call log observer: reads and clears the stored local-access number and name,
     * then records an outgoing call for that number with the current time. Because the keys are
     * cleared, a later call finds an empty number and inserts nothing, so each stored entry is
     * logged at most once.
     */
    @Override
    public void onLocalAccessCallEnded()
    {
        LocalAccessEntry localAccessEntry = takeLocalAccessEntry();
        if(localAccessEntry != null)
        {
            String number = localAccessEntry.getNumber();
            String name = localAccessEntry.getName2();

            if(number != null && !number.isEmpty())
            {
                Logger.debug("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + number + ", name: " + name);
                CallLogManager.instance.insertCallLog(new Date(), CallLog.Calls.OUTGOING_TYPE, application.getProjectKey(), number, name, null, null);
            }
        }
    }

    /**
     * Uses the current activity, or the base activity instance when none is current;
     * getPreferences is per activity, so values must have been saved through the same activity.
     * commit writes synchronously before the entry is returned.
     */
    public LocalAccessEntry takeLocalAccessEntry()
    {
        LocalAccessEntry result = null;
        Activity activity = BaseActivity.currentActivity;
        if(activity == null)
            activity = BaseActivity.instance;
        Logger.debug("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity);
        if(activity != null) {
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            if(pref != null)
            {
                result = new LocalAccessEntry(
                        pref.getString("ActiveLocalAccessNumber", null),
                        pref.getString("ActiveLocalAccessName", null));

                SharedPreferences.Editor edit = pref.edit();
                edit.putString("ActiveLocalAccessNumber", "");
                edit.putString("ActiveLocalAccessName", "");
                edit.commit();
            }
        }

        return result;
    }

    /**
     * A forced reset always returns to Idle; a normal reset only abandons a fetch in flight and
     * keeps a Resolved list.
     */
    @Override
    public void resetCallLogState(boolean force)
    {
        if( force == true )
        {
            Logger.debug("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
            mCallLogResolveState = CallLogResolveState.Idle;
        }
        else if(mCallLogResolveState == CallLogResolveState.Resolving)
        {
            mCallLogResolveState = CallLogResolveState.Idle;
        }
    }

    /**
     * Forcing Idle before refreshCallLog makes sure a new fetch starts even if one was still
     * Resolving.
     */
    @Override
    public void onDeleteComplete(CallLogManager.DeleteCallLogTask delete, int deletedRows)
    {
        CLock.getInstance().myLock();
        try {
            DebugLog.log(this, "Deleted %d records from callog", deletedRows);
        } finally {
            CLock.getInstance().myUnlock();
        }

        resetCallLogState(true);
        refreshCallLog();
    }

    /**
     * Call log state, entries and avatars are guarded by callLogLock; onRecentCalls rebuilds both
     * lists under it so readers never see a half-built list. CLock is taken before callLogLock,
     * never inside it: readers come in holding CLock.
     */
    @Override
    public void onRecentCalls(CallLogManager.RecentCallsTask task, CallLogManager.CallLogEntry[] calls)
    {
        // Call log state, entries and avatars are guarded by callLogLock; onRecentCalls rebuilds
        // both lists under it so readers never see a half-built list. CLock is taken before
        // callLogLock, never inside it: readers come in holding CLock.
        CLock.getInstance().myLock();
        try {
            DebugLog.log(this, "(%s) CallLogResolved - calls.size=%d", mType.name(), calls == null ? 0 : calls.length);
        } finally {
            CLock.getInstance().myUnlock();
        }
        synchronized (callLogLock)
        {
            callLogs.clear();
            callLogEntries.clear();
            mCallLogResolveState = CallLogResolveState.Resolved;

            String lastNumber = null;
            if(calls != null) {
                for (CallLogManager.CallLogEntry entry : calls) {
                    callLogs.add(entry);

                    String number = entry.number;
                    // An empty cached name falls back to the number; an empty value or the markers
                    // "-1" and "-2" become "Private" with an empty number.
                    String name = entry.name == null || entry.name.length() == 0 ? entry.number : entry.name;
                    if ( name.length() == 0
                            || name.contentEquals("-1")
                            || name.contentEquals("-2"))
                    {
                        number = "";
                        name = "Private";
                    }

                    // Consecutive entries with the same number collapse into one CallEntry; the
                    // newer date is kept and each extra call type is stored under the incremented
                    // count, so three calls in a row give count 2 with keys 1 and 2 added.
                    if (lastNumber != null && lastNumber.compareTo(entry.number) == 0) {
                        CallEntry call = callLogEntries.get(callLogEntries.size() - 1);
                        call.date = entry.date;
                        call.callTypes.put(++call.count, entry.callType);
                    } else {
                        CallEntry call = new CallEntry(name, number, entry.date, entry.callType, entry.photo);
                        // A cached name from the call log marks a known contact.
                        if (number.length() > 0 && entry.name != null && entry.name.length() > 0)
                            call.label = entry.name;
                        callLogEntries.add(call);
                        lastNumber = entry.number;
                    }
                }
            }

            // Restarts the avatar chain for the rebuilt list under the same lock, so
            // onAvatarLoaded cannot step through a list that is being cleared.
            requestFirstAvatar();
        }

        // Sent after the lock is released; the avatar chain sends the same broadcast again once
        // every name is filled in.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        context.sendBroadcast(intent);
    }

    /**
     * Idle starts a fetch of at most 50 recent calls and returns null, Resolving returns null, and
     * Resolved returns a shallow copy, so the CallEntry objects are shared and later name updates
     * from avatars show up in it.
     */
    public ArrayList<CallEntry> getHistorySequenceCalls()
    {
        synchronized (callLogLock)
        {
            CLock.getInstance().myLock();
            try {
                DebugLog.log(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", mType.name(), mCallLogResolveState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            ArrayList<CallEntry> result = null;

            switch (mCallLogResolveState)
            {
                case Idle:
                    mCallLogResolveState = CallLogResolveState.Resolving;
                    CallLogManager.instance.fetchRecentCallsLimited(this, 50);
                    break;

                case Resolved:
                    result = (ArrayList<CallEntry>) callLogEntries.clone();
                    break;
            }

            return result;
        }
    }

    public SmsStorage getSmsStorage()
    {
        Logger.info("APPPHONECONTROL","[" + getClass().getName() + "] getSmsStorage()");
        return smsStorage;
    }

    /**
     * Returns null for no refs or no conversations. Otherwise it orders every message by date
     * through a TreeMap, keeping messages with equal dates in arrival order, and with a date given
     * keeps only messages at or after it; messages at 10:00 and 11:00 with date 10:30 return only
     * the 11:00 message.
     */
    public ArrayList<SmsStorage.SmsMessage> getSmsHistory(Date date, ArrayList<SmsRef> refs)
    {
        if( refs == null || refs.size() == 0 )
            return null;

        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsHistory() -> using date: " +
                ((date != null) ? date.toString() : "?") + ", nr(s): " + refs.size() + " -> getSmsConversation()");
        ArrayList<SmsThreads.Conversation2> result = loadSmsThreads(refs);

        SortedMap<Date, ArrayList<SmsStorage.SmsMessage>> sorted = new TreeMap<Date, ArrayList<SmsStorage.SmsMessage>>();

        if( result != null && result.size() > 0 )
        {
            // sort the entries from the conversation
            ArrayList<SmsStorage.SmsMessage> messages;

            for( SmsThreads.Conversation2 conversation2 : result )
            {
                messages = conversation2.getMessages();
                //put the message on date order in sorted treemap
                for( SmsStorage.SmsMessage message : messages )
                {
                    ArrayList<SmsStorage.SmsMessage> list = sorted.get(message.date);
                    if(list == null) {
                        list = new ArrayList<>();
                        sorted.put(message.date, list);
                    }
                    list.add(message);
                }
            }

            ArrayList<SmsStorage.SmsMessage> returnedList = new ArrayList<>();
            // tailMap includes its key, so a message exactly at the given date is returned.
            Collection<ArrayList<SmsStorage.SmsMessage>> values = date == null ? sorted.values() : sorted.tailMap(date).values();
            for (ArrayList<SmsStorage.SmsMessage> smsList : values) {
                for(SmsStorage.SmsMessage sms: smsList) {
                    returnedList.add(sms);
                }
            }
            return returnedList;
        }

        return null;
    }

    /**
     * With the list Resolved, an entry is returned when its cached name equals number and its
     * number equals phoneNumber, when its number equals number, when number is "Private" and the
     * entry has a blank or marker name and number, or finally when its number equals phoneNumber.
     * An entry whose name equals number is never tested against the later rules. Idle starts a
     * fetch and returns null; Resolving returns null.
     */
    public ArrayList<CallLogManager.CallLogEntry> getCallHistory(String number, String phoneNumber)
    {
        // A denied permission is only logged; the cached list is still searched and a fetch may
        // still be started.
        if ((context != null) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + getClass().getName() + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
        }

        ArrayList<CallLogManager.CallLogEntry> result = null;
        synchronized (callLogLock)
        {
            CLock.getInstance().myLock();
            try {
                DebugLog.log(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", number, mCallLogResolveState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            switch (mCallLogResolveState) {
                case Idle:
                    CallLogManager.instance.fetchRecentCallsLimited(this, 50);
                    mCallLogResolveState = CallLogResolveState.Resolving;
                    break;
                case Resolved:
                    result = new ArrayList<>();
                    for (CallLogManager.CallLogEntry entry : callLogs) {
                        if (entry.name != null && number != null && entry.name.compareTo(number) == 0) {
                            if(entry.number != null && phoneNumber != null && entry.number.compareTo(phoneNumber) == 0)
                            {
                                result.add(entry);
                            }
                            continue;
                        }
                        else if(entry.number != null && number != null && entry.number.compareTo(number) == 0) {
                            result.add(entry);
                            continue;
                        }
                        else if(number != null && number.compareTo("Private") == 0)
                        {
                            if((entry.name == null || entry.name.length() == 0 || (entry.name != null &&
                                    (entry.name.contentEquals("-1") || entry.name.contentEquals("-2")))))
                            {
                                if((entry.number == null || entry.number.length() == 0 || (entry.number != null &&
                                        (entry.number.contentEquals("-1") || entry.number.contentEquals("-2")))))
                                {
                                    result.add(entry);
                                    continue;
                                }
                            }
                        }

                        if (phoneNumber != null && entry.number != null && entry.number.compareTo(phoneNumber) == 0) {
                            result.add(entry);
                        }
                    }

                    break;
            }
        }

        return result;
    }

    public void refreshCallLog()
    {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshCallLog()");

        // Denial is only logged; the fetch is still requested and its failure is left to the call
        // log manager.
        if ( (context != null) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + getClass().getName() + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
        }

        synchronized (callLogLock)
        {
            Logger.debug("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + mCallLogResolveState);
            // Unlike getHistorySequenceCalls, a Resolved state also starts a new fetch; a fetch already
            // Resolving is not repeated.
            switch (mCallLogResolveState) {
                case Idle:
                    CallLogManager.instance.fetchRecentCallsLimited(this, 50);
                    mCallLogResolveState = CallLogResolveState.Resolving;
                    break;
                case Resolved:
                    CallLogManager.instance.fetchRecentCallsLimited(this, 50);
                    mCallLogResolveState = CallLogResolveState.Resolving;
                    break;
            }
        }
    }

    /**
     * Re-reads the conversations and, once resolved, stores them and sends both SMS broadcasts so
     * list and number screens refresh together.
     */
    public void refreshSmsHistory()
    {
        Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory()");
        smsThreads.refreshConversations(null, new SmsThreads.ThreadsListener() {
            @Override
            public void onThreadsResolved(Object nothing, boolean result, ArrayList<SmsThreads.Conversation2> threads) {
                Logger.info("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory() -> result: " + result + ", sendBroadcast: " +
                "<BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: " + threads.size() + " messages");
                smsConversations = threads;
                // [ Update the UI after SMS DB loaded ]
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                Intent intent2 = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                context.sendBroadcast(intent);
                context.sendBroadcast(intent2);
            }
        });
    }

    /**
     * Returns the immediate value from loadConversations; the listener later stores the resolved
     * threads and sends only SMS_LOADED.
     */
    public ArrayList<SmsThreads.Conversation2> getSmsConversations()
    {
        Logger.info("APPPHONEDATACTRL","[" + getClass().getName() + "] getSmsConversations() -> " +
                "call mSmsThreads.GetConversations (1)");

        ArrayList<SmsThreads.Conversation2> threads = smsThreads.loadConversations(null, new SmsThreads.ThreadsListener() {
            @Override
            public void onThreadsResolved(Object nothing, boolean result, ArrayList<SmsThreads.Conversation2> threads) {
                Logger.info("APPPHONEDATACTRL","[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");
                smsConversations = threads;
                // [ Update the UI after SMS DB loaded ]
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                context.sendBroadcast(intent);
            }
        });
        return threads;
    }

    /**
     * Cache lookup only; a miss returns null without requesting anything.
     */
    public ContactSyncHandler.ContactInfo getAvatar(String number)
    {
        synchronized (callLogLock)
        {
            return avatars.get(number);
        }
    }

    /**
     * Numbers shorter than three characters return null without a request; a null number passes
     * this check. Otherwise it marks the number as the last requested key, queues a request and
     * returns any previously cached contact, while the new result arrives through onAvatarLoaded.
     */
    public ContactSyncHandler.ContactInfo loadAvatar(String number)
    {
        if (number != null && number.length() < 3)
            return null;

        synchronized (callLogLock)
        {
            avatarKey = number;
            AvatarRequestQueue.queue.requestAvatar(this, number);
            return avatars.get(number);
        }
    }

    /**
     * Reacts to call log changes made outside this observer: forces Idle so a fetch already in
     * flight does not block a new one, logs any pending local-access call, then refetches.
     */
    private class CallLogObserver extends ContentObserver
    {
        public CallLogObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean self)
        {
            // Changes flagged as this observer's own are ignored.
            if (!self)
            {
                resetCallLogState(true);
                onLocalAccessCallEnded();
                refreshCallLog();
            }
        }
    }

    /**
     * Any address-book change schedules the 2 s throttled All refresh, which also updates the
     * enrichment controller.
     */
    private class ContactsObserver extends ContentObserver
    {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean self)
        {
            scheduleAllContactsRefresh();
        }
    }
}
