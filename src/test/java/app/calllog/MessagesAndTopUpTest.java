/*
 * Drives the main screen under Robolectric with a logged-on account and one stored incoming SMS.
 * It checks opening a conversation and replying, writing to a newly typed number, removing a
 * conversation by long press, and loading the Top-up page. Engine answers are fed in through
 * CGarleLin callbacks. After each UI step the main looper is run, so that posted work and dialogs
 * exist before the next lookup or assertion.
 */
package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.Sms.ISms;
import GarleLin.UserAccount.IUserAccount;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.comm.control.SmsStorage;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.SmsRef;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipGain.R;

/** The Messages tab (conversations, composing and sending an SMS) and the Top-up tab. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndTopUpTest {
    private MobileApplication app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        // Clears the FirstTimeRun flag in the activity's preferences before the activity is built;
        // commit writes it at once so the activity reads the new value.
        app.getSharedPreferences(MainActivity.class.getName(), 0).edit().putBoolean("FirstTimeRun", false).commit();
        // Seeds one incoming, already delivered message, so the conversation list has exactly one
        // entry to open or remove.
        app.contactsHandler.insertSms(new SmsStorage.SmsMessage(new SmsRef("0612222222"), new Date(), "See you at eight",
                SmsStorage.SmsMessage.SendStatus.sendResponseSuccess, SmsStorage.SmsMessage.Direction.incoming));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Starts a log-in, and the next line feeds the engine's answer with the LoggedOn state id,
        // so the tabs act for a logged-on user.
        app.userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
        idle();
    }

    private static void idle() {
        // Advances simulated time by 500 ms and runs the main-looper tasks due in that span, so
        // delayed posts run as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the tab with the title in the tab strip. */
    private void goToTab(int title) {
        // Clicks every touchable TextView in the strip whose text equals the title string, so tabs
        // are found by their text, not by position.
        for (View tab : main.findViewById(R.id.sliding_tabs).getTouchables())
            if (tab instanceof TextView && ((TextView) tab).getText().toString().equals(main.getString(title)))
                tab.performClick();
        idle();
    }

    /** No caller ID yet: the warning, "Later", then "OK" sends the message anyway. */
    private static void sendWithoutCallerId() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The second dialog appears only after the looper runs, so this idle is needed before the
        // latest dialog is fetched again.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aConversationIsOpenedAndATextToItIsSentAndMarkedSent() {
        goToTab(R.string.tab_title_message);
        ListView conversations = main.findViewById(R.id.ListViewHistory);
        assertEquals(1, conversations.getAdapter().getCount());
        assertTrue(AppStart.texts(conversations).contains("See you at eight"));

        // Opens the seeded conversation at position 0, where the reply is composed.
        conversations.performItemClick(null, 0, 0);
        idle();
        ((EditText) main.findViewById(R.id.compose_message_text)).setText("On my way");
        main.findViewById(R.id.compose_send_button).performClick();
        idle();

        sendWithoutCallerId();

        // Before the engine answers, the newest stored message for the number carries only the
        // request-success status.
        SmsStorage.SmsMessage sent = last();
        assertEquals("On my way", sent.text);
        assertEquals(SmsStorage.SmsMessage.SendStatus.sendRequestSuccess, sent.status);

        // The engine reports a successful send, which must move the stored status to
        // sendResponseSuccess and show the text in the message list.
        CGarleLin.getInstance().SmsResult(0, ISms.SmsResult.Success.getId(), "");
        idle();

        assertEquals(SmsStorage.SmsMessage.SendStatus.sendResponseSuccess, last().status);
        assertTrue(AppStart.texts(main.findViewById(R.id.ListViewMessages)).contains("On my way"));
    }

    private SmsStorage.SmsMessage last() {
        return last("0612222222");
    }

    private SmsStorage.SmsMessage last(String number) {
        // Reads the stored history for one number through a single-element SmsRef list; the last
        // entry is taken as the newest.
        ArrayList<SmsStorage.SmsMessage> all = app.contactsHandler.getSmsHistory(null, new ArrayList<>(Arrays.asList(new SmsRef(number))));
        assertNotNull(all);
        return all.get(all.size() - 1);
    }

    @Test
    public void aNewMessageGoesToATypedNumber() {
        goToTab(R.string.tab_title_message);
        main.findViewById(R.id.imageButtonNewMessage).performClick();
        idle();

        // Typed into the token field, as the keyboard does.
        ((EditText) main.findViewById(R.id.compose_recipient)).getText().append("0613333333");
        ((EditText) main.findViewById(R.id.compose_message_text)).setText("Hello");
        main.findViewById(R.id.compose_send_button).performClick();
        idle();
        sendWithoutCallerId();

        assertEquals("Hello", last("0613333333").text);
    }

    @Test
    public void aLongPressRemovesAConversation() {
        goToTab(R.string.tab_title_message);
        ListView conversations = main.findViewById(R.id.ListViewHistory);

        // The long press opens a list dialog of actions, and item 0 is expected to remove the
        // conversation.
        conversations.getChildAt(0).performLongClick();
        idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view comes from the dialog's own adapter, so the click is made on a real item of
        // the menu.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();

        // A removed conversation leaves no history, and the store reports that as null, not as an
        // empty list.
        assertEquals(null, app.contactsHandler.getSmsHistory(null, new ArrayList<>(Arrays.asList(new SmsRef("0612222222")))));
        assertEquals(0, conversations.getAdapter().getCount());
    }

    @Test
    public void theTopUpTabLoadsTheUrlOfTheAccountAnswer() {
        goToTab(R.string.tab_title_topup);

        // Feeds the account's auto-login URL answer; the tab must make the WebView visible and
        // load exactly that URL.
        CGarleLin.getInstance().UserAccountGetAutoLoginUrlResult(0, 0, "https://topup.example/alice");
        idle();

        WebView page = main.findViewById(R.id.WebView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://topup.example/alice", shadowOf(page).getLastLoadedUrl());
    }
}
