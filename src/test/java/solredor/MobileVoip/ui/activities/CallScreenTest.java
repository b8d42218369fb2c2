/*
 * Robolectric tests that drive the main screen through call flows while shadows stand in for the
 * engine's call, media, call-back and account facades. The shadows write what the app asked for
 * into one shared list, and engine events are fired by calling CGarleLin's callbacks directly with
 * the references the shadows handed out. Every test starts logged on: setUp resets the facades,
 * binds the call service's binder and simulates the engine's log-on answer before any call is
 * placed. Posted work only runs when the test advances the main looper.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CGarleLin;
import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.audio.mode.AudioSettings;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.AppStart;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.VoipGain.R;

/**
 * The call screens as the main screen opens them: a VoIP call followed through the engine's callbacks
 * (made on CGarleLin as the engine makes them), mute, DTMF and hang-up reaching the engine facades, the
 * ongoing-call notification of the bound call service, the volume screen and a call-back call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallScreenTest.Engine.class, CallScreenTest.EngineMedia.class, CallScreenTest.EnginePhone2Phone.class, CallScreenTest.EngineUserAccount.class})
public class CallScreenTest {

    /** The engine side of the call facades: what the app asked for. */
    @Implements(CallControl.class)
    public static class Engine {
        /**
         * Shared by all three recording shadows in call order; static, so it outlives facade
         * recreation, and cleared in setUp so each test sees only its own requests.
         */
        static final List<String> requests = new ArrayList<>();

        /**
         * Writes reference 11 into the out array and returns 0 as the result code; the tests fire
         * CallcontrolRinging, Connected and End with that same 11.
         */
        @Implementation protected int startCall(int[] outReference, String number) { outReference[0] = 11; requests.add("start " + number); return 0; }
        @Implementation protected int endCall(int reference) { requests.add("end " + reference); return 0; }
        /**
         * Records only the digit, not the reference, so the expected entries are "dtmf 5" and
         * "dtmf #".
         */
        @Implementation protected void sendDtmf(int reference, String dtmf) { requests.add("dtmf " + dtmf); }
    }

    @Implements(Media.class)
    public static class EngineMedia {
        /**
         * Recorded in the same list as the call requests, as "mute true" or "mute false".
         */
        @Implementation protected void muteMicrophone(boolean mute) { Engine.requests.add("mute " + mute); }
    }

    @Implements(Phone2PhoneControl.class)
    public static class EnginePhone2Phone {
        /**
         * Returned for any reference; null until a test fills it, and reset to null in setUp.
         */
        static IPhone2PhoneControl.CallInformation information;

        /**
         * Hands out reference 21. The call-back tests expect the first argument to be the caller
         * ID and the second the number called, for example "callback 0687654321 0612345678".
         */
        @Implementation protected int startCall(int[] outReference, String number, String name) { outReference[0] = 21; Engine.requests.add("callback " + number + " " + name); return 0; }
        @Implementation protected void endCall(int reference) { Engine.requests.add("end callback " + reference); }
        @Implementation protected IPhone2PhoneControl.CallInformation getInformation(int reference) { return information; }
    }

    /** The account's one verified number, the caller ID a call back starts from. */
    @Implements(UserAccount.class)
    public static class EngineUserAccount {
        /**
         * Builds a fresh list on each call holding a single mobile entry flagged true; its number
         * is the caller ID that shows up first in every call-back request.
         */
        @Implementation protected UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
            UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
            info.phoneVerifyInfoList.add(new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, "0687654321"), true));
            return info;
        }
    }

    private MobileApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    // Created by Robolectric and registered as the binder for ActiveCallService, so the activity's
    // bindService reaches this instance and tests can read its foreground notification.
    private ActiveCallService callService;

    /** The engine facades are singletons: they are made afresh so that they take this test's shadows, and dropped after. */
    @After
    public void newFacades() {
        // Clears the static instance field of each facade so the next getInstance builds a new
        // object under the current test's shadows.
        for (Class<?> facade : new Class<?>[] { CallControl.class, Media.class, Phone2PhoneControl.class })
            ReflectionHelpers.setStaticField(facade, "instance", null);
    }

    @Before
    public void setUp() {
        // Resets state before anything is built, because the activity and the log-on below may
        // already use the facades.
        newFacades();
        Engine.requests.clear();
        EnginePhone2Phone.information = null;
        app = (MobileApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH);
        // Stores FirstTimeRun as false in the preferences file named after MainActivity, which the
        // activity reads when it starts.
        app.getSharedPreferences(MainActivity.class.getName(), 0).edit().putBoolean("FirstTimeRun", false).commit();
        // The system binds the manifest's call service; Robolectric hands its binder over when told to.
        callService = Robolectric.setupService(ActiveCallService.class);
        // Has to be registered before setup(), which runs the activity's creation and with it any
        // binding it makes.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), callService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        app.userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn("alice", "secret", "", "", -1, "", -1);
        // Simulates the engine's answer to the log-on request with the LoggedOn state id; idle(0)
        // then runs the work it posted.
        CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due. idle(0)
        // runs only work already posted, and idle(2000) lets delayed closes finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CallActivity openCall() throws Exception {
        // Follows from the main screen to the activity it started. The assertion message is
        // AppStart.describe's text for whatever came up in its place.
        Activity top = AppStart.follow(main);
        assertTrue(AppStart.describe(top), top instanceof CallActivity);
        return (CallActivity) top;
    }

    @Test
    public void aVoipCallFollowsTheEngineFromRingingToItsEnd() throws Exception {
        // The debug settings' UDP disruption timers are on.
        app.callEventsHandler.setUdpDisruptionTimers(60000, 60000);
        // The call type is picked by its label. The shadow records the number and hands out
        // reference 11.
        main.startCall("VOIP Call", "0612345678", "Anna Berg");
        CallActivity call = openCall();

        assertTrue(call.callFragment instanceof ActiveCallFragment);
        assertTrue(Engine.requests.contains("start 0612345678"));
        assertEquals("Anna Berg", text(call, R.id.number_or_name));
        assertNotNull("ongoing-call notification", shadowOf(callService).getLastForegroundNotification());
        // A Bluetooth headset connects during the call: its SCO audio is started.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        idle(0);
        // Checked on the system AudioManager, which Robolectric tracks.
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());

        CGarleLin.getInstance().CallcontrolRinging(11);
        idle(0);
        assertEquals("Ringing", text(call, R.id.textviewCallingState));

        CGarleLin.getInstance().CallcontrolConnected(11);
        // The expected texts come from formatCharge and formatSetupCharge with the same numbers,
        // so the test checks which values are shown, not their format.
        CGarleLin.getInstance().CallControlCharge(11, 250000, 100000, 60);
        // The duration counts from the connect time on the wall clock and ticks every second.
        Thread.sleep(1100);
        // The sleep moves the wall clock the duration is counted from, and idleFor moves the
        // looper clock that drives the one-second tick. The pattern accepts 0:00:01 to 0:00:09 to
        // allow for slack.
        idle(1100);
        assertEquals("Connected", text(call, R.id.textviewCallingState));
        assertTrue(text(call, R.id.textviewduration), text(call, R.id.textviewduration).matches("0:00:0[1-9]"));
        assertEquals(app.callEventsHandler.formatCharge(100000, 60), text(call, R.id.textviewCallingCharge));
        assertEquals(app.callEventsHandler.formatSetupCharge(250000), text(call, R.id.textviewConnectionFee));

        // End cause 1 for reference 11; the screen closes only after the 2000 ms idle.
        CGarleLin.getInstance().CallcontrolEnd(11, 1);
        idle(2000);
        assertTrue("the call screen closes", call.isFinishing());
        assertTrue(shadowOf(callService).isForegroundStopped());

        // A second call once the first has ended, with a null name, must again reach startCall.
        main.startCall("VOIP Call", "0687654321", null);
        openCall();
        assertTrue(Engine.requests.contains("start 0687654321"));
    }

    @Test
    public void muteDtmfAndHangUpReachTheEngine() throws Exception {
        main.startCall("VOIP Call", "0612345678", null);
        CallActivity call = openCall();
        CGarleLin.getInstance().CallcontrolConnected(11);
        idle(0);

        // The mute state is checked in the app's media handler here and in the engine's request
        // list at the end.
        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        assertTrue(app.mediaHandler.getAudioState().microphoneMuted);
        call.findViewById(R.id.imagebuttondialer2).performClick();
        call.findViewById(R.id.imagebutton5).performClick();
        call.findViewById(R.id.imagebuttonpound).performClick();
        call.findViewById(R.id.imagebuttondisconnect).performClick();
        idle(2000);

        // containsAll ignores order; the message prints the whole list if a request is missing.
        assertTrue(Engine.requests.toString(), Engine.requests.containsAll(java.util.Arrays.asList("mute true", "dtmf 5", "dtmf #", "end 11")));
        assertTrue(call.isFinishing());
    }

    @Test
    public void theVolumeSlidersStoreTheirValues() {
        main.showFragment(VolumeControlFragment.class, null, null, null);
        idle(0);
        ((SeekBar) main.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(150);
        // The slider's 150 must be stored as the value read with getMicrophoneGain(true).
        assertEquals(150, AudioSettings.getInstance().getMicrophoneGain(true));

        main.findViewById(R.id.Btn_MicrophoneVolumeDefault).performClick();
        // After the default button, the value read with true must equal the one read with false.
        assertEquals(AudioSettings.getInstance().getMicrophoneGain(false), AudioSettings.getInstance().getMicrophoneGain(true));
    }

    @Test
    public void aCallBackShowsBothLegsUntilTheEngineEndsIt() throws Exception {
        main.startCallWithCallBack("Call Back", "0612345678", "Anna Berg", "0687654321");
        CallActivity call = openCall();
        assertTrue(call.callFragment instanceof Phone2PhoneCallFragment);
        assertTrue(Engine.requests.toString(), Engine.requests.contains("callback 0687654321 0612345678"));

        // Set before the update is fired so that getInformation returns the same values as the
        // callback arguments, whichever of the two the screen reads. The asserted texts show leg A
        // connected at 0:00:05 and leg B ringing.
        EnginePhone2Phone.information = new IPhone2PhoneControl.CallInformation("0687654321", 3, 5, true, 100000, 200000, 60,
                "0612345678", 2, 0, false, 0, 0, 0);
        CGarleLin.getInstance().Phone2PhoneControlCallUpdate(21, "0687654321", 3, 5, true, 100000, 200000, 60, "0612345678", 2, 0, false, 0, 0, 0);
        idle(0);
        assertEquals("0687654321", text(call, R.id.textviewtelephonenumberPh2PhA));
        assertEquals(call.getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected), text(call, R.id.textviewcallstatePh2PhA));
        assertEquals("0:00:05", text(call, R.id.textviewdurationPh2PhA));
        assertEquals(call.getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging), text(call, R.id.textviewcallstatePh2PhB));

        // Hanging up only asks the engine to end the call; the screen stays until the engine's
        // Phone2PhoneControlCallEnd arrives.
        call.findViewById(R.id.imagebuttondisconnect).performClick();
        assertTrue(Engine.requests.contains("end callback 21"));
        CGarleLin.getInstance().Phone2PhoneControlCallEnd(21, IPhone2PhoneControl.EndCause.Normal.getId(), IPhone2PhoneControl.EndLocation.ASide.getId());
        idle(2000);
        assertTrue("the call screen closes", call.isFinishing());
        assertFalse(app.callEventsHandler.isCallInProgress());
    }

    @Test
    public void aTelLinkWithCallBackSavedStartsTheCallBackLoggedOnAndAfterTheLogin() throws Exception {
        Spinner callTypes = main.findViewById(R.id.call_type);
        // Selects the spinner entry labelled "Call Back"; if several matched, the last one would
        // win.
        for (int i = 0; i < callTypes.getCount(); i++)
            if (callTypes.getItemAtPosition(i).toString().equals("Call Back")) callTypes.setSelection(i);
        String[] numbers = {"0611111111", "0622222222"};
        // On the first pass the user is logged on. On the second, the engine reports LoggedOff
        // before the link arrives and LoggedOn after it, so the call back has to start only after
        // the new log-on.
        for (int i = 0; i < numbers.length; i++) {
            if (i == 1)
                CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOff.getId(), 0, "");
            // Pausing, delivering the intent and resuming is how a tel link reaches an activity
            // that is already running.
            controller.pause();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + numbers[i])));
            controller.resume();
            idle(0);
            if (i == 1)
                CGarleLin.getInstance().UserAccountUserLogonResult(0, IUserAccount.UserState.LoggedOn.getId(), 0, "");
            idle(0);

            // The caller ID to be called back on.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            CallActivity call = openCall();
            assertTrue(Engine.requests.toString(), Engine.requests.contains("callback 0687654321 " + numbers[i]));
            // Ending reference 21 closes this call so that the next pass starts without one in
            // progress.
            CGarleLin.getInstance().Phone2PhoneControlCallEnd(21, IPhone2PhoneControl.EndCause.Normal.getId(), IPhone2PhoneControl.EndLocation.ASide.getId());
            idle(2000);
            assertTrue(call.isFinishing());
        }
    }
}
