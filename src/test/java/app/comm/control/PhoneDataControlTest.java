/*
 * Checks the phone data behind the contacts, dialer and message screens against a fake contacts
 * provider holding three phone rows: two numbers for one starred contact and one number for an
 * unstarred contact. Contact loads are asynchronous. Each test starts a request, waits for the
 * broadcast that names the view it asked for, then polls the control's results while idling the
 * main looper. Call history is read back the same way, by polling and refreshing until the newest
 * row has the expected number. SMS tests go through the same control's insert, update, read and
 * remove calls.
 */
package app.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import contacts.model.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.CallLogManager;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.SmsRef;

/**
 * The phone data of the contacts, dialer and messages screens as the application builds it: phone
 * contacts from the contacts provider, VoIP contacts from the chat handler, calls written through
 * the call log writer (the own call log database, as the call log permissions are not granted),
 * and SMS kept by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataControlTest {
    private MobileApplication app;

    @Before
    public void setUp() {
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // Registers PhoneRowsProvider under the contacts authority so that Phone.CONTENT_URI
        // queries reach its SQLite table.
        Robolectric.setupContentProvider(PhoneRowsProvider.class, ContactsContract.AUTHORITY);
        // Contact 1 gets two rows, mobile then home, both starred; contact 2 gets one unstarred
        // mobile row.
        addPhone("1", "Anna Berg", "+31 6 1111 1111", Phone.TYPE_MOBILE, 1);
        addPhone("1", "Anna Berg", "020 555 0101", Phone.TYPE_HOME, 1);
        addPhone("2", "Bert Cas", "0612222222", Phone.TYPE_MOBILE, 0);
    }

    @Test
    public void eachContactViewListsItsContacts() throws Exception {
        // The user and domain arguments come back joined as the first number, user@domain, ahead
        // of the extra number, as the VoIP view assertions below show.
        app.chatHandler.addVoipContact("c1", "carl", "voip.example", "Carl", 1, new String[] { "0613333333" }, null);
        PhoneDataControl contacts = app.contactsHandler;

        // The Phone view lists only the two provider contacts, in this order; the VoIP contact is
        // not among them.
        assertEquals(Arrays.asList("Anna Berg", "Bert Cas"), names(load(contacts, "CONTACTS_CHANGED", CallHistoryData.ContactFilter.Phone)));
        Contact[] favorites = load(contacts, "CONTACTS_CHANGED", CallHistoryData.ContactFilter.Favorites);
        assertEquals(Arrays.asList("Anna Berg"), names(favorites));
        assertTrue(favorites[0].isFavorite());
        Contact[] voip = load(contacts, "CONTACTS_CHANGED", CallHistoryData.ContactFilter.Voip);
        assertEquals(1, voip.length);
        assertEquals(Contact.ContactType.Voip, voip[0].getType());
        assertEquals(Arrays.asList("carl@voip.example", "0613333333"), voip[0].getNumberList());
        // With no search text the All view shows the favorites first, then every contact.
        assertEquals(4, load(contacts, "CONTACTS_CHANGED", CallHistoryData.ContactFilter.All).length);
    }

    @Test
    public void aSearchByNameNarrowsTheContactList() throws Exception {
        final PhoneDataControl contacts = app.contactsHandler;
        // Loads the Phone view first so there is a list for the search to narrow.
        load(contacts, "CONTACTS_CHANGED", CallHistoryData.ContactFilter.Phone);

        contacts.setSearchText("ber");
        // The filter-changed event for the Phone view marks the end of the reload that the request
        // starts.
        await(contacts, "CONTACTS_CONTACT_FILTER_CHANGED", CallHistoryData.ContactFilter.Phone, new Runnable() {
            public void run() { contacts.reloadContacts(); }
        });

        // Both names contain 'ber' once case is ignored, so neither drops out; reloadContacts is
        // called again only to read the list.
        assertEquals(Arrays.asList("Anna Berg", "Bert Cas"), names(contacts.reloadContacts()));
        contacts.setSearchText("cas");
        await(contacts, "CONTACTS_CONTACT_FILTER_CHANGED", CallHistoryData.ContactFilter.Phone, new Runnable() {
            public void run() { contacts.reloadContacts(); }
        });
        // 'cas' is found only in the second contact's name.
        assertEquals(Arrays.asList("Bert Cas"), names(contacts.reloadContacts()));
    }

    @Test
    public void theDialerFindsContactsByTheKeypadDigitsOfTheirName() throws Exception {
        final PhoneDataControl dialer = app.dialerHandler;
        // With filtering by number on, the search text is matched as keypad digits against the
        // letters of names.
        dialer.setFilterByNumber(true);
        dialer.setSearchText("227", true);   // C-A-S on the keypad
        // Dialer loads report under their own event name and under the All view.
        await(dialer, "DIALER_CONTACT_FILTER_CHANGED", CallHistoryData.ContactFilter.All, new Runnable() {
            public void run() { dialer.startSearch(); }
        });

        assertTrue(dialer.hasResults());
        assertEquals(Arrays.asList("Bert Cas"), names(dialer.getContacts()));
        // The match's outgoing number is its single provider number, unchanged.
        assertEquals("0612222222", dialer.getContacts()[0].getOutgoingNumber());
    }

    @Test
    public void aContactIsFoundByIdWithAllItsLabelledNumbers() {
        // Looks up by the provider's contact id, which gathers both phone rows of contact 1 into
        // one contact.
        Contact anna = app.contactsHandler.findContactById("1");

        assertNotNull(anna);
        // Numbers keep the insertion order of the rows, and each row's phone type becomes a label:
        // TYPE_MOBILE gives Mobile and TYPE_HOME gives Home.
        assertEquals(Arrays.asList("+31 6 1111 1111", "020 555 0101"), anna.getNumberList());
        assertEquals("Mobile", anna.getNumbers()[0].label);
        assertEquals("Home", anna.getNumbers()[1].label);
        // The lookup text is spaced differently from the stored number, so the match ignores the
        // spaces.
        assertEquals("0612222222", app.contactsHandler.findContactByNumber("06 1222 2222").getNumberList().get(0));
    }

    @Test
    public void aWrittenCallIsReadBackInTheCallHistory() throws Exception {
        long now = System.currentTimeMillis();
        // insertCallLog returns true once the row is written; the date is set one minute back so
        // that the row is the newest in the history.
        assertTrue(CallLogManager.instance.insertCallLog(new Date(now - 60000), CallLog.Calls.OUTGOING_TYPE, "VoipGain", "0612222222", "Bert Cas", 250L, 42L));

        // history waits until this number heads the list, so entry 0 is the call just written.
        ArrayList<CallHistoryData.CallEntry> history = history("0612222222");
        CallHistoryData.CallEntry call = history.get(0);
        assertEquals("Bert Cas", call.name);
        assertEquals("Bert Cas", call.label);
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) call.callTypes.get(0));
        ArrayList<CallLogManager.CallLogEntry> calls = app.contactsHandler.getCallHistory("Bert Cas", "0612222222");
        assertEquals(1, calls.size());
        // The stored date reads back to the millisecond.
        assertEquals(now - 60000, calls.get(0).date.getTimeInMillis());
    }

    @Test
    public void consecutiveCallsOfOneNumberFormOneRowAndHiddenNumbersArePrivate() throws Exception {
        long now = System.currentTimeMillis();
        // Three calls one second apart: an incoming call and a missed call from the same number,
        // then an incoming call whose number is '-1'.
        CallLogManager.instance.insertCallLog(new Date(now - 3000), CallLog.Calls.INCOMING_TYPE, "VoipGain", "0614444444", "", null, null);
        CallLogManager.instance.insertCallLog(new Date(now - 2000), CallLog.Calls.MISSED_TYPE, "VoipGain", "0614444444", "", null, null);
        CallLogManager.instance.insertCallLog(new Date(now - 1000), CallLog.Calls.INCOMING_TYPE, "VoipGain", "-1", "", null, null);

        // An empty number at the head is how the '-1' call shows, so that is what the wait looks
        // for.
        ArrayList<CallHistoryData.CallEntry> history = history("");
        assertEquals("Private", history.get(0).name);
        assertEquals("", history.get(0).number);
        CallHistoryData.CallEntry repeated = history.get(1);
        // With no stored name, the number stands in as the name and the label is empty.
        assertEquals("0614444444", repeated.name);
        assertEquals("", repeated.label);
        assertEquals(1, repeated.count);
        // callTypes run newest first: the missed call at index 0, the earlier incoming call at
        // index 1.
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) repeated.callTypes.get(0));
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) repeated.callTypes.get(1));
    }

    @Test
    public void aStoredSmsIsReadBackInItsConversation() {
        PhoneDataControl messages = app.contactsHandler;
        // Stored with one status, then updated, so the read-back shows that updateSms replaced the
        // stored status.
        SmsStorage.SmsMessage sms = new SmsStorage.SmsMessage(new SmsRef("0615555555"), new Date(), "See you at 8",
                SmsStorage.SmsMessage.SendStatus.sendRequestSuccess, SmsStorage.SmsMessage.Direction.outgoing);
        messages.insertSms(sms);
        sms.status = SmsStorage.SmsMessage.SendStatus.sendResponseSuccess;
        messages.updateSms(sms);

        ArrayList<SmsThreads.Conversation2> conversations = messages.getSmsConversations();
        assertEquals(1, conversations.size());
        // No provider contact has this number, so the conversation is named by the number itself.
        assertEquals("0615555555", conversations.get(0).getDisplayName());
        SmsStorage.SmsMessage stored = conversations.get(0).getLastMessage();
        assertEquals("See you at 8", stored.text);
        assertEquals(SmsStorage.SmsMessage.SendStatus.sendResponseSuccess, stored.status);

        // Removal by the message's ref is checked through getConversations rather than
        // getSmsConversations.
        messages.removeConversation(stored.ref);
        assertEquals(0, messages.getConversations().size());
    }

    /**
     * A contact with several numbers is several rows that share CONTACT_ID; 'starred' is written
     * on every row.
     */
    private void addPhone(String id, String name, String number, int type, int starred) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, id);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put("starred", starred);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    private static ArrayList<String> names(Contact[] contacts) {
        ArrayList<String> result = new ArrayList<>();
        for (Contact contact : contacts)
            result.add(contact.getName());
        return result;
    }

    /** Shows the view and waits until its contacts are loaded. */
    private Contact[] load(final PhoneDataControl control, String event, final CallHistoryData.ContactFilter view) throws Exception {
        // Setting the filter starts the load; the broadcast for that view is awaited before any
        // results are read.
        await(control, event, view, new Runnable() {
            public void run() { control.setContactFilter(view); }
        });
        // One-element array so that the anonymous Callable can hand the loaded contacts back out.
        final Contact[][] result = { null };
        waitFor(new Callable<Boolean>() {
            // A null result means the load is not visible yet, so polling goes on.
            public Boolean call() { return (result[0] = control.getContacts()) != null; }
        });
        return result[0];
    }

    /** Runs the request and waits for the broadcast that a load of the given view has finished. */
    private void await(PhoneDataControl control, String event, final CallHistoryData.ContactFilter view, Runnable request) throws Exception {
        // Atomic because the receiver sets it while waitFor reads it on the test thread.
        final AtomicBoolean done = new AtomicBoolean(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other views are ignored, so a late event from an earlier load
                // cannot end this wait; the enum values are compared by identity.
                if (intent.getSerializableExtra("SelectedFilterView") == view)
                    done.set(true);
            }
        };
        // The action is the fixed prefix plus the event name, so this receiver hears only that
        // event.
        app.registerReceiver(receiver, new IntentFilter("solredor.MobileVoip.BroadCastId." + event));
        // Runs only after registration, so a broadcast sent straight away is not missed.
        request.run();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return done.get(); }
        });
        app.unregisterReceiver(receiver);
    }

    /** The call history once its newest row has the number; a stale history is fetched again. */
    private ArrayList<CallHistoryData.CallEntry> history(final String newestNumber) throws Exception {
        final ArrayList<CallHistoryData.CallEntry> result = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<CallHistoryData.CallEntry> calls = app.contactsHandler.getHistorySequenceCalls();
                // Needs a non-empty list whose first entry has the number; anything else calls
                // refreshCallLog and lets the poll try again.
                if (calls != null && !calls.isEmpty() && newestNumber.equals(calls.get(0).number)) {
                    result.addAll(calls);
                    return true;
                }
                app.contactsHandler.refreshCallLog();
                return false;
            }
        });
        return result;
    }

    /**
     * Up to 250 tries, 20 ms apart, about five seconds; the main looper is idled between tries so
     * that posted work and broadcasts are delivered.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (condition.call())
                return;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached only when none of the tries succeeded.
        fail("timed out");
    }
}
