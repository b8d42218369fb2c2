/*
 * Drives the main activity under Robolectric through the diagnose screen, the hidden debug
 * settings, the notification box and the advertising id check. Five shadow classes replace methods
 * of the engine facades, and the ones that take a request append a short string to the shared
 * requests list, which the tests then check with contains. Each test starts from setUp, which
 * resets the facade singletons, clears the list, prepares the application and builds the activity.
 * Engine answers are fed in by calling CGarleLin callbacks directly, and idle() runs the main
 * looper afterwards so the screens show them. The helpers tapRow, openDebugSettings and
 * openNotifications reach each screen with the same gestures a user makes.
 */
package app.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.CallControl.CallControl;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;
import GarleLin.Test.Test;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.NonWidgets.NotificationGcmListener;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewFragment;
import solredor.MobileVoip.ui.widgets.drawer.model.HamburgerMenuItem;
import solredor.VoipGain.R;

/**
 * The diagnose test and its report, the hidden debug settings with the overview and the event lists,
 * push messages in the notification box, and the advertising id, from the main screen as the app opens
 * them. Requests reach the engine facades (recorded below); the engine's answers come through CGarleLin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DiagnoseScreensTest.EngineTest.class, DiagnoseScreensTest.EngineConnections.class,
        DiagnoseScreensTest.EngineMedia.class, DiagnoseScreensTest.EngineCallControl.class, DiagnoseScreensTest.EngineUserAccount.class})
public class DiagnoseScreensTest {

    // Static so that the shadow methods, which run on facade instances, and the test methods write
    // and read the same list; setUp clears it, so a test sees only its own requests.
    static final List<String> requests = new ArrayList<>();

    @Implements(Test.class)
    public static class EngineTest {
        /**
         * Fills the out-parameter with id 4, and the diagnose test passes that same id to the
         * CGarleLin step and result callbacks that follow.
         */
        @Implementation protected void start(int[] outTestId, String testType) { outTestId[0] = 4; requests.add("test"); }
    }

    @Implements(Connections.class)
    public static class EngineConnections {
        @Implementation protected void setTestConnectionServer(boolean useCustomSettings, String address, boolean overruleAddress, int port, boolean overrulePort,
                                                               String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
            // Only the custom-settings flag, the address and its overrule flag are recorded; port,
            // proxy and SSL arguments are ignored, so the test's expected string does not depend
            // on how the port text is parsed.
            requests.add("server " + useCustomSettings + " " + address + " " + overruleAddress);
        }
    }

    @Implements(Media.class)
    public static class EngineMedia {
        @Implementation protected Media.TCodec[] getSupportedCodecs() {
            // Two codecs in this order: the debug-settings test selects spinner position 1 and
            // expects "codec Opus", the second entry here.
            return new Media.TCodec[] { new Media.TCodec(1, 64000, 20, 8000, "G711"), new Media.TCodec(2, 16000, 20, 16000, "Opus") };
        }
    }

    @Implements(CallControl.class)
    public static class EngineCallControl {
        /**
         * Recorded by description, so choosing the second codec above gives "codec Opus".
         */
        @Implementation protected void setEnforcedCodec(Media.TCodec codec) { requests.add("codec " + codec.getDescription()); }
    }

    @Implements(UserAccount.class)
    public static class EngineUserAccount {
        /**
         * Records the id and the status name, e.g. message 77 marked read gives "outbox 77 Read";
         * the created time is not recorded.
         */
        @Implementation public void updateOutboxStatus(int id, long created, IUserAccount.OutboxStatus status) { requests.add("outbox " + id + " " + status); }
    }

    private MobileApplication app;
    // Kept beside the activity so the push test can pause and resume it.
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The engine facades are singletons: they are made afresh so that they take this test's shadows, and dropped after. */
    @After
    public void newFacades() {
        for (Class<?> facade : new Class<?>[] { Test.class, Connections.class, Media.class, CallControl.class, UserAccount.class })
            ReflectionHelpers.setStaticField(facade, "instance", null);
    }

    @Before
    public void setUp() {
        // Cleared before each test as well as after, so no facade instance made before this test
        // survives into it.
        newFacades();
        requests.clear();
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permission is already held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Written to the preferences named after MainActivity before setup(), so the activity
        // reads the flag as false when it starts.
        app.getSharedPreferences(MainActivity.class.getName(), 0).edit().putBoolean("FirstTimeRun", false).commit();
        // setup() runs create, start, post-create, resume and visible, so views can be looked up
        // at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs the tasks due in that window; each
        // UI action is followed by this so work the app posted has run before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Fragment mainPane() {
        // The fragment now in the main_pane container; tests check its type to see which screen a
        // tap or button opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    private String text(int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is not found.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens the drawer and taps the row with that title, as a user does. */
    private void tapRow(String title) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ListView list = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not HamburgerMenuItem are skipped, so only rows with a title are
            // compared.
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HamburgerMenuItem && title.equals(((HamburgerMenuItem) item).getTitle())) {
                // performItemClick needs a row view, so one is built from the adapter; the
                // position is passed as both position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails at once rather than leaving the test on the wrong screen.
        throw new AssertionError("no drawer row " + title);
    }

    @org.junit.Test
    public void theDiagnoseTestShowsTheEngineStepsAndMailsItsReport() {
        tapRow("Diagnose");
        assertTrue(mainPane() instanceof DiagnoseFragment);
        // Opening the screen starts the engine test, which the Test shadow records as "test".
        assertTrue(requests.contains("test"));

        // One step of test 4 reported by the engine; the screen shows it as the step name followed
        // by " ...OK".
        CGarleLin.getInstance().TestTestDataEachStep(4, "Connect to server", "OK");
        idle();
        // The screen text is the failure message, so a failed check shows what was displayed.
        assertTrue(text(R.id.LayoutDiagnoseTextViewDiagnose), text(R.id.LayoutDiagnoseTextViewDiagnose).contains("Connect to server ...OK"));

        // A failed result for test 4 carrying a support address, subject and body; the send button
        // becomes visible after it.
        CGarleLin.getInstance().TestResultFailed(4, true, false, "support@example.net", "Test failed", "Audio blocked");
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility());

        Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("plain/text");
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "some.mail.app";
        client.activityInfo.name = "Compose";
        // Registers one handler for a SEND_MULTIPLE intent of type plain/text, so a
        // package-manager query for such an intent returns it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, client);
        main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The button starts a chooser, and the mail intent is its EXTRA_INTENT; recipient, subject
        // and body carry the three strings from the failed result.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.net", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Test failed", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Audio blocked"));
    }

    private DebugSettingsFragment openDebugSettings() {
        // A long press on the star key and then on the pound key opens the hidden debug settings;
        // the codec spinner being present confirms the screen is shown.
        main.findViewById(R.id.imagebuttonstar).performLongClick();
        main.findViewById(R.id.imagebuttonpound).performLongClick();
        idle();
        assertNotNull(main.findViewById(R.id.Codec_spinner));
        // The settings fragment can sit inside another fragment's child manager, so the search
        // descends through those.
        return findDebugSettings(main.getSupportFragmentManager().getFragments());
    }

    // Depth-first: the first DebugSettingsFragment found wins, and null comes back when none
    // exists at any depth.
    private static DebugSettingsFragment findDebugSettings(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof DebugSettingsFragment) return (DebugSettingsFragment) f;
            DebugSettingsFragment inner = findDebugSettings(f.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
        }
        return null;
    }

    @org.junit.Test
    public void aTestServerAndACodecChosenInTheDebugSettingsReachTheEngine() {
        // The values below only fill the form; the engine has nothing until the screen is left.
        openDebugSettings();
        ((CheckBox) main.findViewById(R.id.use_custom_settings_checkbox)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.Input_Address_checkbox)).setChecked(true);
        ((EditText) main.findViewById(R.id.Input_Address)).setText("test.example.net");
        ((EditText) main.findViewById(R.id.Input_Port)).setText("7000");
        ((CheckBox) main.findViewById(R.id.Codec_checkbox)).setChecked(true);
        ((android.widget.Spinner) main.findViewById(R.id.Codec_spinner)).setSelection(1);

        // Leaving with back sends the choices: "server true test.example.net true" holds the
        // custom flag, the address and its overrule flag, and "codec Opus" the second codec.
        main.onBackPressed();
        idle();
        assertTrue(requests.toString(), requests.contains("server true test.example.net true"));
        assertTrue(requests.toString(), requests.contains("codec Opus"));
    }

    @org.junit.Test
    public void theOverviewShowsTheStateGroupsAndTheListsShowChangesAndEvents() {
        DebugSettingsFragment debug = openDebugSettings();
        main.findViewById(R.id.ButtonShowOverview).performClick();
        idle();
        // The overview opens in the debug fragment's own detail_pane, so it is found through that
        // fragment's child manager, not the activity's.
        Fragment overview = debug.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertTrue(overview instanceof OverviewFragment);
        ListView groups = main.findViewById(R.id.ListViewOverviewGroups);
        List<String> names = new ArrayList<>();
        // Each item is an engine StateView.Group; only its name is compared.
        for (int i = 0; i < groups.getAdapter().getCount(); i++) names.add(((GarleLin.Overview.StateView.Group) groups.getAdapter().getItem(i)).name);
        assertTrue(names.toString(), names.contains("Phone"));

        main.findViewById(R.id.ButtonOverviewChanges).performClick();
        idle();
        ListView changes = main.findViewById(R.id.ListViewEventRows);
        // The changes list replaces the overview in the same detail pane, and its first row
        // belongs to the "Phone" group.
        assertTrue(debug.getChildFragmentManager().findFragmentById(R.id.detail_pane) instanceof EventListFragment);
        assertEquals("Phone", ((GarleLin.Overview.StateView.StateChange) changes.getAdapter().getItem(0)).groupName);

        main.onBackPressed();
        main.onBackPressed();
        idle();
        // After two back presses the event list is opened by calling the fragment directly rather
        // than through a button.
        debug.showEventList();
        idle();
        ListView events = main.findViewById(R.id.ListViewEventRows);
        // Only a non-empty list is required, since the event contents depend on what the app
        // logged while starting.
        assertTrue("the event log lists the app's events", events.getAdapter().getCount() > 0);
    }

    /** The drawer's Notifications row: the box and the push fetch in the background. */
    private ExpandableListView openNotifications() throws InterruptedException {
        tapRow("Notifications");
        ExpandableListView list = null;
        // Up to 50 rounds of 20 ms real sleep plus 500 ms of looper time each, ending once the
        // list exists and has a group; the list is returned even if still empty, and the callers'
        // assertions catch that.
        for (int i = 0; i < 50 && (list == null || list.getExpandableListAdapter().getGroupCount() == 0); i++) {
            Thread.sleep(20);
            idle();
            list = main.findViewById(R.id.pnListViewNotiboxList);
        }
        assertTrue(mainPane() instanceof NotiboxFragment);
        return list;
    }

    @org.junit.Test
    public void aPushMessageLandsInTheNotificationBoxWhereItIsReadFollowedAndRemoved() throws Exception {
        // The app is in the background: the message is stored and shown as a system notification.
        controller.pause();
        // setupService creates and starts the listener service, and onMessageReceived is then
        // called directly, as Firebase would call it.
        NotificationGcmListener listener = Robolectric.setupService(NotificationGcmListener.class);
        // The data carries message id 77 and its created time; the id comes back in every later
        // outbox request.
        listener.onMessageReceived(new RemoteMessage.Builder("push@example.net")
                .addData("messagestatusid", "77").addData("messagestatuscreated", "1700000000000")
                .addData("title", "Cheaper calls").addData("content", "Calls to Spain now 1 cent")
                .addData("viewtype", "13").addData("buttontext", "Tell us").build());
        idle();
        // 112 is the notification id the listener posts under; its title is the push title.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(112);
        assertEquals("Cheaper calls", shadowOf(shown).getContentTitle().toString());
        // Back in the foreground before the box is opened from the drawer.
        controller.resume();
        idle();

        ExpandableListView list = openNotifications();
        // One group per stored message, and the group row shows the push title.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Cheaper calls", ((TextView) row.findViewById(R.id.push_message_title)).getText().toString());

        list.expandGroup(0);
        // Expanding the message is what reports it as read to the engine.
        assertTrue(requests.toString(), requests.contains("outbox 77 Read"));

        View detail = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // The child row holds the action button; clicking it reports Opened, and for this message
        // the main pane then shows FeedbackFragment.
        detail.findViewById(R.id.btAction).performClick();
        idle();
        assertTrue(requests.contains("outbox 77 Opened"));
        assertTrue(mainPane() instanceof FeedbackFragment);

        list = openNotifications();
        // The box is reopened, then a long press on the first row and the remove-all button report
        // Removed and leave the list empty.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, list.getItemIdAtPosition(0));
        main.findViewById(R.id.imagebuttonremoveall).performClick();
        idle();
        assertTrue(requests.contains("outbox 77 Removed"));
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @org.junit.Test
    public void withoutPlayServicesTheAdvertisingIdIsEmpty() throws Exception {
        // Up to 100 checks 20 ms apart while the id is still null, as it is filled in later;
        // without Play Services the final value is "" rather than null.
        for (int i = 0; i < 100 && app.getAdvertisingId() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("", app.getAdvertisingId());
    }
}
