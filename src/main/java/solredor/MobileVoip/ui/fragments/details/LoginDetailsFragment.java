/*
 * Drives the login screen of the VoIP app: it collects credentials (plus a SIP provider or custom
 * server for the `ApplicationType.SipGo` build), starts the login through the app's
 * `userAccountHandler`, and keeps the form, a "logging in" overlay and a frame-by-frame loader
 * image in step with the account state. Each state change arrives as an intent carrying a
 * user-state id, either from the two broadcast subscriptions or built by `onResume`, and all of
 * them go through `updateLoginState`. That method chooses between the form and the overlay, shows
 * login error dialogs through `showLoginResult`, and leaves the screen once the user is logged on.
 * The fields `loginInProgress`, `closedByUser` and `frameRunnable` are shared between these paths
 * and set which of these steps run. Most account calls are bracketed by
 * `CLock.getInstance().myLock()` and `myUnlock()`.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;
import app.log.DebugLog;
import app.log.Logger;
import app.diagnose.DiagnoseFragment;
import app.diagnose.FeedbackFragment;
import app.diagnose.RegistrationFragment;

import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.DrawerBaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Login fragment whose view is built in onCreateView; every other method assumes those view fields
 * are already bound.
 */
public class LoginDetailsFragment extends BaseFragment {

    private LinearLayout loginHolder;
    private LinearLayout loginLayout;
    private ImageView  logoImage;
    private ImageView  secondaryLogo;
    private EditText   usernameField;
    private EditText   passwordField;
    private Button loginButton;
    private NoDefaultSpinner   sipProviderSpinner;
    private RelativeLayout customServerLayout;
    private LinearLayout customServerMoreLayout;
    private EditText           sipServerField;
    private EditText           proxyField;
    private EditText           portField;
    private ToggleButton  morePushToggle;
    private Button newUserButton;
    private Button forgotUsernameButton;
    private Button forgotPasswordButton;
    private LinearLayout loggingInOverlay;
    private ImageView loaderImage;
    private TextView loggingInText;
    private Button diagnoseButton;
    private Button feedbackButton;
    private Button closeButton;
    private String appName;
    /**
     * Set in updateLoginState when the state id falls to the switch's default branch; it keeps the
     * login form shown just as a logged-off state does.
     */
    private boolean stateUnknown;
    /**
     * True after the close button hides the overlay; it stops onResume from refreshing the screen
     * and is cleared only when a LoggedOff or LoggedOn state reaches updateLoginState.
     */
    private Boolean closedByUser = false;

    /**
     * True from showLoggingInOverlay until showLoginResult sees a final outcome; showLoginResult
     * does nothing while it is false, so error dialogs appear only for a login started from this
     * screen.
     */
    private boolean loginInProgress = false;

    /**
     * Index into frames of the loader image now shown; advanceLoaderFrame moves it from 0 up to
     * frameCount and then wraps to 0.
     */
    private int frameIndex = 0;
    /**
     * Highest frame index used rather than a number of frames: 16 cycles through all 17 entries of
     * frames, and onCreateView may lower it to 9 so that only entries 0 to 9 are shown.
     */
    private int frameCount = 16;
    /**
     * Drawable ids of the loader frames, filled in onCreateView.
     */
    private int[] frames = new int[17];

    /**
     * Runs the loader steps; frameRunnable is posted here with a 100 ms delay.
     */
    private Handler handler = new Handler();
    /**
     * The loader step waiting on the handler, or null when none is queued; isAnimating tests only
     * this field.
     */
    private Runnable frameRunnable = null;

    /**
     * Credentials of the last login this screen started; attemptLogin compares the typed values
     * with them to decide whether to start a new login, and performSipGoLogin sends them instead
     * of reading the text fields.
     */
    private String savedUsername = "";
    private String savedPassword = "";

    /**
     * Set only after a non-empty provider list has been placed in the spinner, so a call that
     * found no providers can be retried later.
     */
    boolean sipProvidersLoaded = false;

    public static int getLayoutIds() {
        return R.layout.fragment_login;
    }

    /**
     * Reacts to the outcome of a login while loginInProgress is true: NoInternet and
     * LoggedOnFailed show an error dialog, and these two plus LoggedOn end the login and stop the
     * loader; any other state leaves loginInProgress set.
     */
    private void showLoginResult(IUserAccount.UserState state, Intent intent){

        if(loginInProgress)
        {

            // The broadcast may carry its own error text and title; when they are missing or empty
            // the code falls back to resource strings below.
            String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
            String errorTitle = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");

            // Example: with no header extra the title becomes the generic login-failed title,
            // while a non-empty header extra is used unchanged.
            if(errorTitle == null || errorTitle.isEmpty()){
                errorTitle = this.getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
            }


            // Only these three states are handled; the switch has no default, so any other state
            // passes through without a dialog or change.
            switch(state)
            {
                case NoInternet:{
                    if(errorString == null || errorString.isEmpty()){
                        errorString = this.getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet);
                    }
                    getApp().userAccountHandler.showErrorDialog(errorTitle, errorString,  1, Gravity.CENTER);
                    loginInProgress=false;
                    stopLoaderAnimation();
                }
                break;
                case LoggedOnFailed:{
                    if(errorString == null || errorString.isEmpty()){
                        errorString = this.getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed);
                    }
                    getApp().userAccountHandler.showErrorDialog(errorTitle , errorString,  1, Gravity.CENTER);
                    loginInProgress=false;
                    stopLoaderAnimation();
                }
                break;
                case LoggedOn:{
                    loginInProgress=false;
                    stopLoaderAnimation();
                }
                break;
            }
        }
    }

    /**
     * Redraws the screen for the user-state id in the intent extra (-1 when absent) and runs under
     * CLock, since it reads the account handler; it is called by both broadcast listeners and by
     * onResume.
     */
    private void updateLoginState(Intent intent) {

        CLock.getInstance().myLock();

        try
        {
            IUserAccount.UserAccountInfo accountInfo = getApp().userAccountHandler.getAccountInfo();
            // Cleared on every call so an earlier unknown state does not keep the form visible;
            // the default branch below sets it again.
            stateUnknown = false;

            int currentStateId = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
            DebugLog.debug(this, "[LoginFragment] update - userState: %s(%d)", (IUserAccount.UserState.parse(currentStateId)).toUserFriendlyString(), currentStateId);
            // A state that parses as Unknown is only logged in the else branch; no view is
            // changed.
            if(IUserAccount.UserState.parse(currentStateId) != IUserAccount.UserState.Unknown)
            {
                switch (IUserAccount.UserState.parse(currentStateId))
                {
                    // LoggedOff and LoggedOn reset closedByUser and then fall through into the
                    // LoggedOnFailed branch, so showLoginResult is called a second time there,
                    // after the overlay has been hidden.
                    case LoggedOff:
                    case LoggedOn:
                        closedByUser=false;
                        showLoginResult(IUserAccount.UserState.parse(currentStateId), intent);
                    // Final states: the form comes back, the overlay hides and the loader stops.
                    case LoggedOnFailed:
                        if(loginHolder!=null)
                            loginHolder.setVisibility(View.VISIBLE);
                        loggingInOverlay.setVisibility(View.GONE);
                        showLoginResult(IUserAccount.UserState.parse(currentStateId), intent);
                        stopLoaderAnimation();
                        break;
                    // States still in progress, NoInternet included, show the overlay and move the
                    // loader on one frame; stepLoaderAnimation queues the next step only when none
                    // is pending.
                    case Disconnected:
                    case Connecting:
                    case LoggingOn:
                    case LogonRequest:
                    case NoInternet:
                    case StartCalibrating:
                    case ReadyCalibrating:
                        if(loginHolder!=null)
                            loginHolder.setVisibility(View.GONE);
                        loggingInOverlay.setVisibility(View.VISIBLE);
                        stepLoaderAnimation();    // just keep going...
                        showLoginResult(IUserAccount.UserState.parse(currentStateId), intent);
                        break;
                    // Any other parsed state marks the screen as unknown, which keeps the login
                    // form visible further down.
                    default:
                        stateUnknown=true;
                        break;
                }

                // The diagnose, feedback and close buttons on the overlay are shown only in the
                // NoInternet state and hidden in every other known state.
                if(IUserAccount.UserState.parse(currentStateId) == IUserAccount.UserState.NoInternet)
                {
                    diagnoseButton.setVisibility(View.VISIBLE);
                    feedbackButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    diagnoseButton.setVisibility(View.GONE);
                    feedbackButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                }


                // Sets the overlay caption for four of the states; for the rest the previous
                // caption stays.
                switch (IUserAccount.UserState.parse(currentStateId)) {
                    case Connecting:
                        loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
                        break;
                    case LoggingOn:
                        loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
                        break;
                    case Disconnected:
                        loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
                        break;
                    // NoInternet stops the loader here even when no login was started from this
                    // screen.
                    case NoInternet:
                        loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
                        stopLoaderAnimation();
                        break;
                }

                // The sign-up button is updated only while the form can be shown; once logged in
                // it keeps its last visibility.
                if ((getApp().userAccountHandler.isUserLoggedOff()) || (loginInProgress) || (stateUnknown))
                {
                    if (getApp().notificationHelper.isEnabled(FeatureGate.Feature.sign_up))
                        newUserButton.setVisibility(View.VISIBLE);
                    else
                        newUserButton.setVisibility(View.GONE);
                }

                if (getApp().notificationHelper.isEnabled(FeatureGate.Feature.forgot_username))
                    forgotUsernameButton.setVisibility(View.VISIBLE);
                else
                    forgotUsernameButton.setVisibility(View.GONE);

                if (getApp().notificationHelper.isEnabled(FeatureGate.Feature.forgot_password))
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                else
                    forgotPasswordButton.setVisibility(View.GONE);


                // Form branch: logged off, a login still running, or an unknown state keep the
                // form visible and refill it from the stored account info; otherwise the user is
                // treated as logged in and the fragment moves away.
                if ((getApp().userAccountHandler.isUserLoggedOff()) || (loginInProgress) || (stateUnknown)) {
                    loginLayout.setVisibility(View.VISIBLE);
                    if (secondaryLogo != null)
                        secondaryLogo.setVisibility(View.VISIBLE);

                    //restore credentials
                    if (accountInfo != null)
                        fillCredentials(accountInfo.sUserName, accountInfo.sPassword);
                } else {
                    // Hides the keyboard from both text fields before the form disappears.
                    InputMethodManager imm = (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                    loginLayout.setVisibility(View.GONE);
                    if (secondaryLogo != null)
                        secondaryLogo.setVisibility(View.GONE);
                    // FirstTimeRun is kept in the activity's private preferences and defaults to
                    // true, so the first LoggedOn seen in MainActivity opens the main tab screen
                    // and commit() stores false at once.
                    SharedPreferences mPrefs = getBaseActivity().getPreferences(Context.MODE_PRIVATE);
                    boolean firstStart = mPrefs.getBoolean("FirstTimeRun", true);
                    if ((getBaseActivity().getClass().getName() == MainActivity.class.getName()) &&
                            (IUserAccount.UserState.parse(currentStateId) == IUserAccount.UserState.LoggedOn) && (firstStart)) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putBoolean("FirstTimeRun", false);
                        editor.commit();
                        Logger.log("FRAGMENT", "[" + this.getClass().getName() + "] > update() > displayMainFragment -> TabControlFragment!!");
                        ((MainActivity) getBaseActivity()).displayMainFragment(TabControlFragment.class);
                    } else {
                        // On any later or non-MainActivity case the back stack is popped to this
                        // fragment's tag instead.
                        Logger.log("FRAGMENT", String.format(Locale.US, "Removing LoginDetailsFragment with tag %s", getFragmentTag()));
                        (this.getBaseActivity()).popBackStackToAny(this.getFragmentTag());
                    }
                }
            }
            else
            {
                DebugLog.error("[LoginFragment] update - Unknown UserState. Do nothing");
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Cancels the pending loader step and sets frameIndex to frameCount, so the next advance wraps
     * to frame 0; for example with frameCount 16, 16 becomes 17, which is past 16 and resets to 0.
     */
    private void stopLoaderAnimation() {
        handler.removeCallbacks(frameRunnable);
        frameIndex = frameCount;
        frameRunnable = null;
    }

    /**
     * Queues one loader step 100 ms ahead unless one is already queued, which keeps at most one
     * runnable in the handler.
     */
    private void startLoaderAnimation() {
        if (frameRunnable == null) {
            frameRunnable = new Runnable() {

                @Override
                public void run() {
                    // Cleared before stepping so that startLoaderAnimation, called from
                    // stepLoaderAnimation, can queue the next step; this is what makes the loader
                    // repeat every 100 ms until stopLoaderAnimation removes it.
                    frameRunnable = null;
                    stepLoaderAnimation();
                }
            };

            handler.postDelayed(frameRunnable, 100);
        }
    }

    /**
     * True only while a step is queued on the handler.
     */
    private boolean isAnimating() {
        return frameRunnable != null;
    }

    /**
     * Shows the next frame right away and then makes sure a follow-up step is queued.
     */
    private void stepLoaderAnimation() {
        advanceLoaderFrame();
        startLoaderAnimation();
    }

    /**
     * Handles the login button: checks that login is allowed, trims and validates the typed
     * credentials, starts a login only when they differ from the last ones used, and shows the
     * overlay when the account handler reports login state 0.
     */
    private void attemptLogin() {
        if (getApp().userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.LogIn)) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            // Line breaks and tabs are removed everywhere and outer whitespace is trimmed, so
            // "bob\t " becomes "bob".
            username = username.replaceAll("\n", "").replaceAll("\t", "").trim();
            password = password.replaceAll("\n", "").replaceAll("\t", "").trim();

            // Empty checks run from both empty, to username only, to password only, so each case
            // gets its own toast and nothing is sent.
            if ((username == null || username.equalsIgnoreCase("")) && (password == null || password.equalsIgnoreCase(""))) {
                getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.LogOn_CheckParametersAskForCredentials), 0, Gravity.CENTER);
                return;
            }
            if (username == null || username.equalsIgnoreCase("")) {
                getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.LogOn_CheckParametersAskForUsername), 0, Gravity.CENTER);
                return;
            }

            if (password == null || password.equalsIgnoreCase("")) {
                getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.LogOn_CheckParametersAskForPassword), 0, Gravity.CENTER);
                return;
            }


            // Usernames are compared without case, so saved "Alice" and typed "alice" count as the
            // same user and fall to the password test, which is case-sensitive.
            if ((savedUsername != null) && !savedUsername.equalsIgnoreCase(username)) {
                savedUsername = username;
                savedPassword = password;
                if(getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo){
                    performSipGoLogin();
                }
                else {
                    // A false return from the account handler ends the attempt without showing the
                    // overlay.
                    if (!getApp().userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn(username, password, "", "", -1, "", -1))
                        return;
                    CLock.getInstance().myLock();
                    // The overlay is shown only when getLoginState returns 0 for this username.
                    int loginState = getApp().userAccountHandler.getLoginState(username);
                    if (loginState == 0)
                        showLoggingInOverlay();
                    CLock.getInstance().myUnlock();
                }
                return;
            } else if ((savedPassword != null) && (savedPassword.compareTo(password) != 0)) {
                savedPassword = password;
                savedUsername = username;
                if(getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo){
                    performSipGoLogin();
                }
                else {
                    if (!getApp().userAccountHandler.triggerLogInWithUserNameAndPasswordAndLogIn(username, password, "", "", -1, "", -1))
                        return;
                    CLock.getInstance().myLock();
                    int loginState = getApp().userAccountHandler.getLoginState(username);
                    if (loginState == 0)
                        showLoggingInOverlay();
                    CLock.getInstance().myUnlock();
                }
                return;
            }

            // Credentials equal to the saved ones start no new non-SipGo login; the code only
            // checks the login state, while the SipGo type always calls performSipGoLogin again.
            if(getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo){
                performSipGoLogin();
            }
            else {
                CLock.getInstance().myLock();
                int loginState = getApp().userAccountHandler.getLoginState(username);
                if (loginState == 0)
                    showLoggingInOverlay();
                CLock.getInstance().myUnlock();
            }

        } else {
            getApp().userAccountHandler.ShowNoFeatureDialog();
        }
    }

    /**
     * Puts the screen into login mode once: hides the form, shows the overlay, starts the loader
     * and sets loginInProgress; a second call while a login is running changes nothing.
     */
    private void showLoggingInOverlay() {
        if (loginInProgress == false) {
            if (loginHolder != null) {
                loginHolder.setVisibility(View.GONE);
            }
            loggingInOverlay.setVisibility(View.VISIBLE);
            stepLoaderAnimation();
            loginInProgress = true;
        }
    }

    /**
     * Starts a SipGo login with savedUsername and savedPassword, so attemptLogin must set those
     * first; it sends either the selected provider name or, for the custom entry, the server,
     * proxy and port typed by the user.
     */
    private void performSipGoLogin() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state instead of only hiding it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // With nothing selected in the spinner the call returns and no login is sent.
        String selectedSipProvider = (String) sipProviderSpinner.getSelectedItem();

        if (selectedSipProvider == null) {
            return;
        }

        // if the custom server option is selected, we don't use the sipProvider spinner value
        if (selectedSipProvider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {

            String customServerString = sipServerField.getText().toString();
            String proxyServerString = proxyField.getText().toString();

            // A port that is empty or not a number is sent as 0.
            int portNumber = 0;
            try {
                portNumber = Integer.parseInt(portField.getText().toString());
            } catch (NumberFormatException ignore) {
                // leave it at zero
            }

            // The custom path sends a null provider name, and the provider path below sends null
            // servers and port -1.
            CLock.getInstance().myLock();
            getApp().userAccountHandler.triggerLogInWithTokenAndLogInForSipGoInstance(savedUsername, savedPassword, null, customServerString, proxyServerString, portNumber);
            CLock.getInstance().myUnlock();

        } else {

            CLock.getInstance().myLock();
            getApp().userAccountHandler.triggerLogInWithTokenAndLogInForSipGoInstance(savedUsername, savedPassword, selectedSipProvider, null, null, -1);
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Moves to the next frame and wraps after frameCount: with frameCount 9, index 9 becomes 10
     * and is reset to 0.
     */
    private void advanceLoaderFrame() {
        frameIndex++;
        if (frameIndex > frameCount) {
            frameIndex = 0;
        }
        showLoaderFrame();
    }

    /**
     * Shows the drawable in frames at frameIndex on the loader image.
     */
    private void showLoaderFrame() {
        loaderImage.setImageResource(frames[frameIndex]);
    }

    /**
     * Fills the SipGo provider spinner from the account handler and always adds the custom server
     * entry last, so providers {A, B} give A, B, custom.
     */
    public void fillSipProviderSpinner() {
        Logger.log("FRAGMENT", "[" + LoginDetailsFragment.class.getName() + "] > fillSipProviderSpinner()");
        // Once a real list has been loaded later calls return at once, so the adapter is not
        // rebuilt.
        if (sipProvidersLoaded)
            return;
        String[] sipProviderSet = getApp().userAccountHandler.GetSipGoProviders();
        // With no providers the spinner gets a single empty entry plus the custom entry, and
        // sipProvidersLoaded stays false so a later call tries again.
        if((sipProviderSet==null) || (sipProviderSet.length==0)){
            sipProviderSet = new String[]{""};
        } else{
            sipProvidersLoaded = true;
        }
        ArrayList<String> myList = new ArrayList<>(sipProviderSet.length+1);
        for (String providerName : sipProviderSet) {
            myList.add(providerName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_item, myList);

        // add the custom server option
        adapter.add(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));

        // Replacing the adapter resets the spinner's current selection to the new list.
        sipProviderSpinner.setAdapter(adapter);
    }

    /**
     * Puts stored credentials into the text fields; it is called from updateLoginState with the
     * account info whenever the form is shown.
     */
    public void fillCredentials(String username, String password) {

        savedUsername = username;
        // savedPassword is set to empty when either value is null or empty, so an empty stored
        // username or password leaves the password field blank.
        if(savedUsername == null || (savedUsername.compareTo("") == 0) || password == null || (password.compareTo("") == 0))
            savedPassword ="";

        usernameField.setText(savedUsername);
        passwordField.setText(savedPassword);

    }

    /**
     * Subscribes to two broadcasts, each of which refreshes the screen through updateLoginState
     * only while the fragment is visible; updates that arrive while hidden are dropped and caught
     * up by onResume.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscriptions) {

        // The balance broadcast is passed on unchanged, so the state shown comes from whatever
        // CURRENT_USER_STATE extra it carries.
        subscriptions.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER",  new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
            if (isVisible()) {
                updateLoginState(intent);
                    }
            }
        });

        // The user-state broadcast is the main source of updates and is handled under CLock.
        subscriptions.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",  new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                CLock.getInstance().myLock();

                try
                {
                    // The state id is read with -1 as default and then logged along with its
                    // readable name.
                    int currentStateId = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                    DebugLog.debug(this, "[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)", IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1)).toUserFriendlyString(), currentStateId);

                    // A hidden fragment only logs that the update was skipped.
                    if (isVisible())
                    {
                        updateLoginState(intent);
                    }
                    else
                    {
                        DebugLog.error("SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
                    }
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Binds every view field, wires the listeners, loads the loader frames and shows frame 0; for
     * the SipGo type it also fills the provider spinner and makes it visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view.
        View contentView = inflater.inflate(getLayoutIds(), container, false);

        appName    = getResources().getString(R.string.hello);
        loginHolder          = (LinearLayout)contentView.findViewById(R.id.LinearLayoutLoginHolder);
        loginLayout          = (LinearLayout)contentView.findViewById(R.id.LinearLayoutLogin);
        diagnoseButton       = (Button)contentView.findViewById(R.id.LayoutSettings_Diagnose);
        feedbackButton       = (Button)contentView.findViewById(R.id.LayoutSettings_Feedback);
        closeButton          = (Button)contentView.findViewById(R.id.LayoutSettings_Close);
        passwordField        = (EditText)contentView.findViewById(R.id.EditTextSettingsPassword);
        loginButton          = (Button)contentView.findViewById(R.id.ButtonSettingsLogin);
        sipProviderSpinner   = (NoDefaultSpinner)contentView.findViewById(R.id.SipProviderSpinner);
        customServerLayout   = (RelativeLayout)contentView.findViewById(R.id.sip_login_custom_server);
        customServerMoreLayout = (LinearLayout)contentView.findViewById(R.id.sip_login_custom_server_more);
        sipServerField       = (EditText)contentView.findViewById(R.id.sip_login_sip_server);
        proxyField           = (EditText)contentView.findViewById(R.id.sip_login_proxy);
        portField            = (EditText)contentView.findViewById(R.id.sip_login_port);
        morePushToggle       = (ToggleButton)contentView.findViewById(R.id.sip_login_more_push);

        // The toggle shows or hides the extra custom-server fields (proxy and port).
        morePushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customServerMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerMoreLayout.setVisibility(View.GONE);
                }
            }
        });

        // Choosing the custom entry shows the server fields; any other entry hides them, clears
        // server and proxy, unchecks the toggle and resets the port to the default port string.
        sipProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String stringValue = (String) sipProviderSpinner.getSelectedItem();
                // The selection is matched against the custom entry's resource text without case,
                // the same test performSipGoLogin uses.
                if (stringValue.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
                    // if user presses custom server, initialize the port field with the default value
                    if (portField.getText().toString().isEmpty()) {
                        portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                    }
                    customServerLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerLayout.setVisibility(View.GONE);
                    customServerMoreLayout.setVisibility(View.GONE);
                    morePushToggle.setChecked(false);
                    sipServerField.setText("");
                    proxyField.setText("");
                    portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        newUserButton         = (Button)contentView.findViewById(R.id.ButtonNewUser);
        // Each button icon is tinted with the ContentImage colour using SRC_IN, which keeps the
        // icon's shape and replaces its colour.
        Drawable newUserButtonDrawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_person_add_white_36dp);
        newUserButtonDrawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        forgotUsernameButton         = (Button)contentView.findViewById(R.id.ButtonForgotUserName);
        Drawable forgotUsernameButtonDrawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_username_white_36dp);
        forgotUsernameButtonDrawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        forgotPasswordButton         = (Button)contentView.findViewById(R.id.ButtonForgotPassword);
        Drawable forgotPasswordButtonDrawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_password_white_36dp);
        forgotPasswordButtonDrawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        usernameField        = (EditText)contentView.findViewById(R.id.EditTextSettingsName);
        loggingInOverlay     = (LinearLayout)contentView.findViewById(R.id.LoggingInOverlay);
        loggingInText        = (TextView)contentView.findViewById(R.id.LoggingInText);

        // The login logo is looked up and shown only for the Callmi application type, so logoImage
        // stays null for other types.
        if(getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            logoImage = (ImageView) contentView.findViewById(R.id.imageLoginLogo);
            logoImage.setVisibility(View.VISIBLE);
        }
        // Starts the diagnostics run under CLock with debug logging bracketed by begin and end,
        // then opens the diagnose screen.
        diagnoseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                DebugLog.begin();
                try
                {
                    BaseActivity activity = getBaseActivity();
                    if (activity instanceof BaseActivity) {
                        // The test handler is started before the fragment change, with the
                        // activity's proximity sensor info.
                        getApp().testHandler
                                .start("\nStart testing, this can take serveral minutes ...\n",
                                        getBaseActivity().getProximitySensorInfo()
                                );

                        activity.replaceFragment(DiagnoseFragment.class);
                    }
                }
                finally
                {
                    DebugLog.end();
                    CLock.getInstance().myUnlock();
                }

            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof BaseActivity)
                {
                    activity.replaceFragment(FeedbackFragment.class);
                }
            }
        });

        // Sign-up needs a network: with one it opens the registration screen and records an
        // analytics click, without one it shows a no-connection dialog with a single OK button.
        newUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(NetworkInfoUtils.isNetworkAvailable(getContext()))
               {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof BaseActivity)
                    {
                        activity.replaceFragment(RegistrationFragment.class);
                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser),
                                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                            1L);
                    }
                }
                else{
                    getApp().userAccountHandler.showDialog(getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                            getString(R.string.SettingsActivity_CreateUserNoConnection),
                            new DialogFactory.DialogConfig.DialogButton(getString(R.string.Global_ButtonTextOk),null),
                            null);
                }
            }
        });

        // The forgot-password and forgot-username buttons act only inside a DrawerBaseActivity; in
        // other activities a click does nothing and is not tracked.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof DrawerBaseActivity)
                {
                    ((DrawerBaseActivity)activity).openForgotPassword();
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                }
            }
        });

        forgotUsernameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseActivity();
                if (activity instanceof DrawerBaseActivity)
                {
                    ((DrawerBaseActivity)activity).openForgotUsername();
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                }
            }
        });

        // Lets the user leave the overlay without waiting: stops the loader and brings the form
        // back.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopLoaderAnimation();
                // Stops onResume from redrawing the screen until a LoggedOff or LoggedOn state
                // clears the flag.
                closedByUser = true;
                loggingInOverlay.setVisibility(View.GONE);
                loginHolder.setVisibility(View.VISIBLE);
            }
        });

        // Every click is tracked, whether or not attemptLogin sent a login.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        });

        // Enter on a hardware key or the IME Done action on the password field presses the login
        // button.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    loginButton.performClick();
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the click.
                return false;
            }
        });

        // Entries 0 to 16 hold the 17 loader drawables in display order.
        frames[0] = R.drawable.loader_frame_1;
        frames[1] = R.drawable.loader_frame_2;
        frames[2] = R.drawable.loader_frame_3;
        frames[3] = R.drawable.loader_frame_4;
        frames[4] = R.drawable.loader_frame_5;
        frames[5] = R.drawable.loader_frame_6;
        frames[6] = R.drawable.loader_frame_7;
        frames[7] = R.drawable.loader_frame_8;
        frames[8] = R.drawable.loader_frame_9;
        frames[9] = R.drawable.loader_frame_10;
        frames[10] = R.drawable.loader_frame_11;
        frames[11] = R.drawable.loader_frame_12;
        frames[12] = R.drawable.loader_frame_13;
        frames[13] = R.drawable.loader_frame_14;
        frames[14] = R.drawable.loader_frame_15;
        frames[15] = R.drawable.loader_frame_16;
        frames[16] = R.drawable.loader_frame_17;

        loaderImage = (ImageView)contentView.findViewById(R.id.LoggingInLoader);

        // For this app name only frames 0 to 9 are cycled.
        if (appName.equalsIgnoreCase("mobicalls"))
            frameCount = 9;

        // Starts on the first frame so the overlay shows a picture before any step runs.
        frameIndex = 0;
        showLoaderFrame();

        if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
            fillSipProviderSpinner();
            sipProviderSpinner.setVisibility(View.VISIBLE);
        }

        // Logs the end of view creation under CLock.
        CLock.getInstance().myLock();
        try {
            DebugLog.debug(this, "onCreate - End");
        } finally {
            CLock.getInstance().myUnlock();
        }

        return contentView;
    }
    /**
     * Drops field focus and stops a running loader; loginInProgress is kept, so onResume can
     * restart the animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        usernameField.clearFocus();
        passwordField.clearFocus();
        // stopLoaderAnimation also resets frameIndex, so a restarted loader begins again at frame
        // 0.
        if (isAnimating()) {
            stopLoaderAnimation();
        }
    }

    /**
     * Unless the user closed the overlay, restarts the loader for a running login and redraws the
     * screen from the current account state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(closedByUser == false)
        {
            if (loginInProgress) {
                //keep logging in etc
                if (!isAnimating()) {
                    startLoaderAnimation();
                }
            }

            // The current state comes straight from the account handler, because broadcasts that
            // arrived while the fragment was hidden were skipped.
            int currentStateId = getApp().userAccountHandler.getCurrentUserState().getId();

            // A new intent carrying only the state id takes the same path as a broadcast; with no
            // error extras, showLoginResult uses the default messages.
            Intent intent = new Intent();
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", currentStateId);
            updateLoginState(intent);
        }
    }
}
