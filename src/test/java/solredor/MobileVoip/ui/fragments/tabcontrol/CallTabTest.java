/*
 * Tests the Call tab of MainActivity against a fake contacts store. setUp binds the manifest's
 * services and grants contacts, audio and Bluetooth while denying call-log access. It puts
 * PhoneRowsProvider under the contacts authority with two phone rows, of which only Anna Berg is
 * starred. It marks the caller ID warning as seen and accepted, and starts the main screen past
 * its first run. Tests then tap dialer keys and list rows, use waitFor for lists that fill after a
 * tap, and check the intents the activity starts or the state of the application's call events
 * handler.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.comm.control.CallModel;
import app.comm.control.PhoneRowsProvider;
import shared.MobileVoip.CallLogManager;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipGain.R;

/** The Call tab of the main screen: the dialer, the contacts, the call history and calls from other apps. */
@RunWith(RobolectricTestRunner.class)
public class CallTabTest {
    private MobileApplication app;
    /**
     * Kept so a test can pause the same activity, send it a new intent and resume it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        // Binds the manifest's services before the activity starts, so its bindService calls get
        // the services' own binders.
        AppStart.bindableServices();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH);
        // The grants and denials are set before the activity starts, so its permission checks see
        // them from the first call.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // PhoneRowsProvider answers the ContactsContract authority, so the rows inserted next are
        // what the contacts pages query.
        Robolectric.setupContentProvider(PhoneRowsProvider.class, ContactsContract.AUTHORITY);
        addPhone("1", "Anna Berg", "0611111111", 1);
        addPhone("2", "Bert Cas", "0612222222", 0);
        // The user has seen the caller ID warning and allowed calling without one.
        app.getSharedPreferences("anonymous_callerid", 0).edit().putBoolean("Allowed", true).commit();
        app.getSharedPreferences(MainActivity.class.getName(), 0).edit().putBoolean("FirstTimeRun", false).commit();
        // With the warning already marked as given, no caller ID prompt comes between the call
        // button and the call.
        app.callEventsHandler.setCallerIdWarned(true);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    /**
     * Inserts one phone row through the provider: data1 and data2 are the columns Phone.NUMBER and
     * Phone.TYPE name, and starred 1 makes the contact a favourite.
     */
    private void addPhone(String id, String name, String number, int starred) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("raw_contact_id", id);
        v.put("display_name", name);
        v.put("data1", number);
        v.put("data2", Phone.TYPE_MOBILE);
        v.put("starred", starred);
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    private static void idle() {
        // Advances the main looper's clock by half a second, so delayed posts that fall due in
        // that time run as well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls up to 100 times, idling the looper and sleeping 20 ms between tries, which gives work
     * on other threads about 2 s of real time plus the idles; fails with "timed out" after that.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private void logOn() {
        app.userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
        idle();
    }

    /**
     * Fails with the screen's description if the view is not on the current screen, then clicks it
     * and idles.
     */
    private void tap(int id) {
        View view = main.findViewById(id);
        assertNotNull(AppStart.describe(main), view);
        view.performClick();
        idle();
    }

    private String dialedNumber() {
        return ((EditText) main.findViewById(R.id.dialpad_edittext)).getText().toString();
    }

    private ListView contactList() {
        return main.findViewById(R.id.ListViewMultipleContact);
    }

    /**
     * Joins the names of the list's Contact items with commas; the result is empty while the list
     * has no adapter.
     */
    private String contactNames() {
        StringBuilder names = new StringBuilder();
        ListView list = contactList();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.append(names.length() == 0 ? "" : ",").append(((contacts.model.Contact) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    @Test
    public void typedDigitsAreCalledOverVoipWhenLoggedOn() throws Exception {
        logOn();
        // Taps on 0, 2, 0 and 5 give 0205, a long press on 0 adds a plus, and 1 followed by delete
        // leaves 0205+; the second delete leaves 0205, the number that is called.
        tap(R.id.imagebutton0);
        tap(R.id.imagebutton2);
        tap(R.id.imagebutton0);
        tap(R.id.imagebutton5);
        main.findViewById(R.id.imagebutton0).performLongClick();
        tap(R.id.imagebutton1);
        tap(R.id.imagebuttondelete);
        assertEquals("0205+", dialedNumber());
        tap(R.id.imagebuttondelete);

        tap(R.id.imagebuttoncall);

        // The call button asks for CallActivity through the app, so follow is needed to start it
        // and let it settle.
        Activity top = AppStart.follow(main);
        assertTrue(AppStart.describe(top), top instanceof CallActivity);
        // Logged on, the number goes out as a VoIP call: the handler is Dialing with 0205.
        assertEquals(CallModel.CallState.Dialing, app.callEventsHandler.getCallState());
        assertEquals("0205", app.callEventsHandler.getCurrentNumber());
    }

    @Test
    public void anEmergencyNumberOpensThePhonesDialer() {
        logOn();
        // 112 is handed to the phone's own dialer as a tel: URI, and the VoIP call state stays
        // Idle.
        tap(R.id.imagebutton1);
        tap(R.id.imagebutton1);
        tap(R.id.imagebutton2);
        tap(R.id.imagebuttoncall);

        Intent dial = shadowOf(main).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        assertEquals(CallModel.CallState.Idle, app.callEventsHandler.getCallState());
    }

    @Test
    public void theCallButtonAsksToLogInWhenLoggedOff() {
        // The LoggedOff result comes before the taps, so the call button shows the not-logged-on
        // dialog and places no call.
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOff.getId(), 0, "");
        idle();
        tap(R.id.imagebutton7);
        tap(R.id.imagebuttoncall);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.AppUserControl_NotLoggedOn)));
        assertEquals(CallModel.CallState.Idle, app.callEventsHandler.getCallState());
    }

    @Test
    public void contactsAreListedFilteredSearchedAndOpened() throws Exception {
        tap(R.id.imagebuttoncontacts);
        // The contacts page opens on the favourites.
        waitFor(() -> "Anna Berg".equals(contactNames()));
        pickFilter(1);   // Phone
        // Picking filter row 1 widens the list from the favourite to both phone contacts.
        waitFor(() -> "Anna Berg,Bert Cas".equals(contactNames()));

        tap(R.id.imagebuttonsearch);
        ((EditText) main.findViewById(R.id.edittextsearchinput)).setText("cas");
        waitFor(() -> "Bert Cas".equals(contactNames()));

        // A null view is passed, so the item click listener gets only position 0, now Bert Cas,
        // and opens the contact's details.
        contactList().performItemClick(null, 0, 0);
        idle();
        assertEquals("Bert Cas", ((TextView) main.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
        assertTrue(AppStart.texts(main.findViewById(R.id.ListViewPhoneList)).contains("0612222222"));
    }

    /** Opens the filter sheet and picks the row at the position. */
    private void pickFilter(int position) {
        tap(R.id.imagebuttoncontactfilter);
        // The filter sheet is a dialog, so its list is looked up in the latest dialog, which must
        // be the sheet just opened.
        ListView filters = ShadowDialog.getLatestDialog().findViewById(R.id.contact_filter_list);
        filters.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void theHistoryListsTheCallLog() throws Exception {
        long now = System.currentTimeMillis();
        // One outgoing call to Bert Cas's number, a minute before now, is written through
        // CallLogManager before the history page opens.
        CallLogManager.instance.insertCallLog(new Date(now - 60000), CallLog.Calls.OUTGOING_TYPE, "VoipGain", "0612222222", "Bert Cas", 250L, 42L);

        tap(R.id.imagebuttonhistory);
        // The history list may fill some time after the tap, so the test waits until its adapter
        // holds exactly that one entry.
        waitFor(() -> {
            ListView list = main.findViewById(R.id.ListViewHistoryCalls);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });

        ListView list = main.findViewById(R.id.ListViewHistoryCalls);
        assertTrue(AppStart.texts(list).contains("Bert Cas"));
        // Tapping the entry opens the contact details for its name.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Bert Cas", ((TextView) main.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
    }

    @Test
    public void aTelLinkIsCalledAtOnceWhenLoggedOnAndAfterTheLoginOtherwise() {
        // While the login runs, the call waits in a dialog for it.
        app.userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggingOn.getId(), 0, "");
        idle();
        // Robolectric delivers the new intent between pause and resume, the way a running activity
        // receives a link from another app.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0207654321")));
        controller.resume();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While the login is pending the link starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Once the LoggedOn result arrives, the waiting link is called with no further tap.
        logOn();
        assertCallStarted("0207654321");

        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0201234567")));
        // Checked straight after newIntent, before any resume, so the call starts from the new
        // intent's handling itself.
        assertCallStarted("0201234567");

        // A plus that the link leaves unescaped stays the international prefix.
        controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31201234567")));
        assertCallStarted("+31201234567");
    }

    /**
     * Takes the next started intent off the queue and checks that it targets CallActivity as a
     * VOIP Call with the given number in its extras.
     */
    private void assertCallStarted(String number) {
        Intent call = shadowOf(main).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("VOIP Call", call.getStringExtra("MobibleVoipCallActivity_Call_Type"));
        assertEquals(number, call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    @Test
    public void theLastCalledContactIsCalledFromTheDialer() throws Exception {
        // A call logged just now makes Bert Cas the only predictive row once the account is logged
        // on.
        CallLogManager.instance.insertCallLog(new Date(), CallLog.Calls.OUTGOING_TYPE, "VoipGain", "0612222222", "Bert Cas", 250L, 42L);
        logOn();
        ListView predictive = main.findViewById(R.id.predictive_contacts);
        waitFor(() -> predictive.getAdapter() != null && predictive.getAdapter().getCount() == 1);

        // Tapping that row calls its number directly, with no call-type dialog in between.
        predictive.performItemClick(predictive.getAdapter().getView(0, null, predictive), 0, 0);
        idle();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0612222222", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    @Test
    public void aNumberOfAContactIsCalledWithThePickedCallType() throws Exception {
        logOn();
        tap(R.id.imagebuttoncontacts);
        waitFor(() -> "Anna Berg".equals(contactNames()));
        // Row 0 of the favourites is Anna Berg; tapping her first number opens a call-type list
        // whose row 0 is VOIP Call, which carries her name and number into the call.
        contactList().performItemClick(null, 0, 0);
        idle();

        ListView numbers = main.findViewById(R.id.ListViewPhoneList);
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        idle();
        ListView callTypes = ShadowDialog.getLatestDialog().findViewById(R.id.actionlist);
        assertTrue(AppStart.texts(callTypes).contains("VOIP Call"));
        callTypes.performItemClick(null, 0, 0);
        idle();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0611111111", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("Anna Berg", call.getStringExtra("MobibleVoipCallActivity_Name"));
    }

    @Test
    public void longStarThenLongPoundOpensTheDebugSettings() {
        main.findViewById(R.id.imagebuttonstar).performLongClick();
        main.findViewById(R.id.imagebuttonpound).performLongClick();
        idle();
        // A long press on star and then on pound opens the debug settings, recognised by the codec
        // spinner.
        assertNotNull(main.findViewById(R.id.Codec_spinner));

        main.onBackPressed();
        idle();
        // Back closes the debug settings and shows the dialer again.
        assertNotNull(main.findViewById(R.id.dialpad_edittext));
    }
}
