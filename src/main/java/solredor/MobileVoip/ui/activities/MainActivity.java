/*
 * Runs the main screen. It fills the main pane with either the login flow on first run or the tab
 * control. It places detail fragments into the right child fragment manager when BaseFragment
 * callbacks ask for them. It also refreshes the action-bar active-call and balance items whenever
 * broadcasts report changes. Dial intents arriving through onCreate or onNewIntent are routed by
 * user state: they are dispatched at once when logged on, or otherwise parked in
 * postponedPhoneNumber behind a cancellable progress dialog until a user-state broadcast reports
 * LoggedOn. Many handlers take the CLock lock and release it in a finally block, so every exit
 * path unlocks.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.control.AppUserControl;
import app.comm.control.CallSessionManager;
import app.comm.control.ConnectionsHost;
import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;
import app.log.DebugLog;
import app.log.Logger;
import app.calllog.ContainerFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipGain.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class MainActivity extends MobileApplicationTabActivity implements BaseFragment.OnDisplayDetailFragmentListener, BaseFragment.OnDetailChangeListener, BaseFragment.OnContainerItemChangedListener, BaseFragment.OnFooterVisibilityListener, BaseFragment.OnUpdateVerifiedNumberListener
{
    /**
     * Static, so it outlives any one MainActivity instance: displayMainFragment hands back the
     * same fragment object for a class on every later call, including after the activity is
     * recreated.
     */
    private static final HashMap<Class<?>, BaseFragment> fragmentCache = new HashMap<Class<?>, BaseFragment>();
    /**
     * Assigned at the start of onCreate and not cleared anywhere in this class.
     */
    public static MainActivity current;
    /**
     * Non-null means a call is waiting for the user to log on. postponeCall sets it, and
     * resumePostponedCall or cancelling the postpone dialog clears it.
     */
    private String postponedPhoneNumber = null;
    /**
     * Only read and cleared by the postpone dialog's cancel listener here, where it picks which
     * cancel toast is shown.
     */
    private ConnectionsHost.PendingSms pendingSms = null;
    /**
     * Created lazily by showPostponeDialog and set back to null on dismiss or cancel, so the next
     * postponement builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Survives activity recreation through the "PermissionsChecked" key written in
     * onSaveInstanceState and read in onRestoreInstanceState.
     */
    private boolean permissionsChecked = false;

    /**
     * Title-bar handler for the active-call item: opens the call screen and then records an
     * analytics event with value 1.
     */
    private View.OnClickListener activeCallClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The lock is taken before DebugLog.enter, and the finally block releases both in
            // reverse order even if openCallScreen throws.
            CLock.getInstance().myLock();
            DebugLog.enter();

            try {

                MainActivity.this.openCallScreen();

                // The call screen opens regardless; only the analytics event depends on the
                // application instance being available.
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getVoipService().sendEventWithValue(MainActivity.this.getResources().getString(R.string.AnalyticsCategories_TitleBar), MainActivity.this.getResources().getString(R.string.AnalyticsEventAction_ActiveCall), MainActivity.this.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
            }
            finally {
                DebugLog.leave();
                CLock.getInstance().myUnlock();
            }
        }
    };

    /**
     * Title-bar handler for the balance item. When logged on with the buy_credit feature enabled,
     * it logs two events and starts in-app billing. When logged on with the feature disabled, it
     * does nothing. In any other state it shows the login fragment.
     */
    private View.OnClickListener balanceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CLock.getInstance().myLock();
            DebugLog.enter();

            try {
                if( (MobileApplication.instance != null) && (MobileApplication.instance.userAccountHandler.getCurrentUserState()== IUserAccount.UserState.LoggedOn) ) {
                    if (MainActivity.this.getMobileVoipApplication().notificationHelper.isEnabled(FeatureGate.Feature.buy_credit)) {
                        MobileApplication.instance.getVoipService().sendEventWithValue(MainActivity.this.getResources().getString(R.string.AnalyticsCategories_TitleBar), MainActivity.this.getResources().getString(R.string.AnalyticsEventAction_BuyCredit), MainActivity.this.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                        // The advertising id is passed as the label of the buy-credits event.
                        String id = MobileApplication.instance.getAdvertisingId();
                        MobileApplication.instance.getVoipService().sendEventWithLabel(MainActivity.this.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits), MainActivity.this.getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar), id);
                        MobileApplication.instance.userAccountHandler.startInAppBilling();
                    }
                }
                else {
                    // Reached for every state other than LoggedOn, and also when there is no
                    // application instance.
                    MainActivity.this.replaceFragment(LoginDetailsFragment.class);
                }
            }
            finally {
                DebugLog.leave();
                CLock.getInstance().myUnlock();
            }
        }
    };

    /**
     * Only logs; all setup happens in onCreate.
     */
    public MainActivity()
    {
        super();
        Logger.info("ACTIVITY", "Constructing MainActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the static pointer already refers to this instance during
        // base-class setup.
        MainActivity.current = this;
        Logger.info("MAINACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");
		
    	super.onCreate(savedInstanceState);

        // The layout is set first so that the main_pane and detail_pane containers exist for the
        // fragment transactions that follow.
        this.setContentView(R.layout.activity_main);

        // After recreation, the fragment manager restores the main pane fragment, so a non-empty
        // pane means this intent was already handled. For example, after a rotation a tel: intent
        // is not dialled a second time.
        if(isMainPaneEmpty())
        { // only handle the start intent on a fresh start
            this.handleStartIntent(this.getIntent());
        }

        this.initializeLayout();

        this.setupMainPane();

        // A true "activecall" extra asks for the active call screen to be restored through the
        // details-switch broadcast handled in registerBroadcastReceivers.
        if(this.getIntent().getBooleanExtra("activecall", false))
        {
            Logger.info("CALL", "Restoring active call");
            this.sendDetailsBroadcast(ActiveCallFragment.class, null,null,true);
        }

        Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] > onCreate: used heap memory: " + this.getMemoryUsageString());
    }

    @Override
    protected void onResume()
    {
        // Marks this activity as the foreground one, then finishes the splash and permissions
        // activities if they are still alive.
        Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        // now this class is the active activity.
        BaseActivity.currentActivity = this;

        if (SplashScreenActivity.instance != null) SplashScreenActivity.instance.finish();
        if (PermissionsActivity.instance4 != null) PermissionsActivity.instance4.finish();

        super.onResume();
    }

    @Override
    protected void onStart()
    {
        Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onStart() <<<<<<<<<<" + " ( Title: " + this.getIntent().getStringExtra("Title") + " )");			
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        // The active-activity pointer is cleared, while BaseActivity.instance keeps a reference to
        // this activity after it pauses.
        Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        // the activity is no longer the active activity.
        BaseActivity.currentActivity = null;
        BaseActivity.instance = this;
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
        super.onStop();

    }

    @Override
    protected void onDestroy()
    {
        Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Unlike onCreate, this handles the intent unconditionally. setIntent makes later
        // getIntent reads (push-notification checks, ViewType lookup, onStart logging) see the new
        // intent.
        Logger.notice("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.handleStartIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The flag falls back to false both when there is no bundle and when the key is absent.
        if(savedInstanceState != null)
        {
            permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
        }
        else
        {
            permissionsChecked = false;
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle toSave)
    {
        // Written before calling super, together with the state the framework saves.
        toSave.putBoolean("PermissionsChecked", permissionsChecked);
        super.onSaveInstanceState(toSave);
    }

    /**
     * Acts only when both the action and the scheme are non-empty. For the CALL_PRIVILEGED, DIAL
     * or VIEW actions with the tel scheme, the decoded URI is stripped of its "tel:" prefix and
     * passed to startCallByUserState. For example, "tel:+123" becomes "+123".
     */
    private void handleStartIntent(Intent startIntent)
    {
        if(startIntent != null)
        {
            Uri data = startIntent.getData();
            String action = startIntent.getAction();
            String scheme = startIntent.getScheme();

            if ((action != null) && (!action.isEmpty()) && (scheme != null) && !scheme.isEmpty())
            {
                // Intent.getScheme comes from the data URI, so a non-empty scheme implies data is
                // non-null here.
                String startIntentUri = this.decodeUri(data.toString());

                if( ( action.contentEquals("android.intent.action.CALL_PRIVILEGED") || action.contentEquals(Intent.ACTION_DIAL) || action.contentEquals(Intent.ACTION_VIEW) ) && scheme.contentEquals("tel") )
                { // this is about calls
                    // decodeUri can return null, so the result is checked before the prefix test.
                    if( (startIntentUri != null) && (!startIntentUri.isEmpty()) && (startIntentUri.startsWith("tel:")) )
                    {
                        String phoneNumber = startIntentUri.substring(4);

                        Logger.notice("ACTIVITY", "Start background call to " + phoneNumber);
                        this.startCallByUserState(phoneNumber);
                    }
                }
                else if( action.contentEquals(Intent.ACTION_CALL_BUTTON) )
                { // nothing to do for the call button
                }
                else if( action.contentEquals(Intent.ACTION_SENDTO) )
                { // this is about SMS or so
                    if( (startIntentUri != null) && (startIntentUri.startsWith("sms")) )
                    {
                        if(startIntentUri.startsWith("sms:"))
                        {
                            startIntentUri.substring(4);
                        }
                        else if(startIntentUri.startsWith("smsto:"))
                        {
                            startIntentUri.substring(6);
                        }

                        String textMessage = startIntent.getStringExtra("sms_body");
                    }
                }
            }
        }
    }

    /**
     * Example: "tel:+12%2034" becomes "tel:%2B12%2034" and then decodes to "tel:+12 34". The input
     * must be non-null, because replace is called on it directly.
     */
    protected String decodeUri(String uri)
    {
        String decodedUri = null;

        try
        {
            // A literal '+' is kept as a plus sign. Returns null only when UTF-8 is unsupported,
            // and callers check for null.
            decodedUri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
        }
        catch(UnsupportedEncodingException uee)
        {
            Logger.errorWithArgs("ACTIVITY", "checkStartCallIntent - Caught: %s", uee);
        }

        return decodedUri;
    }

    /**
     * Showing a detail hides the main pane of the detail's parent, and hiding it shows the pane
     * again. Nothing happens when the fragment or its parent is null, and the parent is expected
     * to be a BaseFragment.
     */
    @Override
    public void onDetailChanged(Boolean detailVisible, BaseFragment fragment)
    {
        if(fragment != null && fragment.getParentFragment() != null)
        {
            if (detailVisible)
            {
                ((BaseFragment) fragment.getParentFragment()).hideMainPane();
            } else
            {
                ((BaseFragment) fragment.getParentFragment()).showMainPane();
            }
        }
    }

    /**
     * Does nothing while the activity is finishing. The target manager is the parent fragment's
     * own child manager when parentData is null; otherwise it is the child manager of the nearest
     * ancestor of exactly that class. If no such ancestor exists, no detail is shown.
     */
    @Override
    public void onDisplayDetailFragment(Bundle showBundle, BaseFragment parentFragment, BaseFragment detailFragment, Class<?> parentData, Boolean replaceCurrentStack)
    {
        if(this.isFinishing() == false)
        {
            FragmentManager childManager = null;

            if(parentData == null)
            {
                childManager = parentFragment.getChildFragmentManager();
            }
            else
            {
                Fragment findFragment = this.findParentFragmentOfClass(parentFragment, parentData);

                if (findFragment != null)
                {
                    childManager = findFragment.getChildFragmentManager();
                }
            }

            if (childManager != null)
            {
                FragmentTransaction fragTransaction = childManager.beginTransaction();

                if (showBundle != null)
                    detailFragment.setArguments(showBundle);

                // When a fragment of the same class is already in this manager, one back-stack
                // entry is popped before the replace, so two details of the same type are not
                // stacked on top of each other. popBackStack is queued, not run immediately.
                if (replaceCurrentStack)
                {

                    if (childManager.findFragmentByTag(detailFragment.getClass().getName()) != null)
                    {
                        try
                        {
                            childManager.popBackStack();
                        }
                        catch(Exception ex)
                        {
                            Logger.error("MAIN", "Error: " + ex.getMessage());
                        }

                    }
                }

                try
                {
                    // The tag is the class name, which is exactly what findFragmentByTag above
                    // looks up. Exceptions from replace or commit, such as committing after state
                    // has been saved, are logged and not rethrown.
                    fragTransaction.replace(R.id.detail_pane, detailFragment, detailFragment.getClass().getName());
                    fragTransaction.addToBackStack(detailFragment.getTag()); // allows the back button to return to previous fragments
                    fragTransaction.commit();
                } catch (Exception ex)
                {
                    Logger.error("MAIN", "Error: " + ex.getMessage());
                }


            }
        }
    }

    /**
     * Subscribes five handlers (details switch, balance update, active-call count, buy-credit
     * update, user-state change) and then lets the base class add its own.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription bcrManager)
    {
        bcrManager.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
            	MainActivity.this.showDetailsFragment(MainActivity.this, intent);
            }
        });

        bcrManager.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                // The menu is rebuilt only when the extra is true, which re-runs
                // onCreateOptionsMenu and so refreshes the balance view.
                boolean updatecallinfo = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
                if(updatecallinfo)
                {
                    CLock.getInstance().myLock();
                    try {
                        MainActivity.this.invalidateOptionsMenu();
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        });

        bcrManager.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                // The menu is rebuilt whatever the count is, because updateActiveCallsMenu reads
                // the count from CallSessionManager itself rather than from this extra.
                int activeCallCount = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);
                boolean hasActiveCall = activeCallCount > 0 ? true : false;

                CLock.getInstance().myLock();
                try {
                    MainActivity.this.invalidateOptionsMenu();
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        bcrManager.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                MainActivity.this.buyCreditRequest();
            }
        });

        bcrManager.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                // Menu refresh happens first under the lock. The postponed-call check runs
                // afterwards, outside the lock.
                CLock.getInstance().myLock();

                try
                {
                    MainActivity.this.invalidateOptionsMenu();
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }

                // This completes the postponement sequence: postponeCall stores a number while
                // logged off, and when this broadcast arrives with LoggedOn the stored number is
                // dialled and cleared.
                if (((MobileVoipApplication) MainActivity.this.getApplication()).userAccountHandler.getCurrentUserState()== IUserAccount.UserState.LoggedOn)
                {
                    boolean success = true;
                    if(MainActivity.this.hasPostponedCall())
                    {
                        Logger.notice("ACTIVITY", "[" + this.getClass().getName() + "] receive - Starting postponed call after user logged on");
                        MainActivity.this.resumePostponedCall();
                    }
                }
                else
                {
                    boolean success = false;
                }
            }
        });

        super.registerBroadcastReceivers(bcrManager);
    }

    /**
     * Handles the current billing result at most once, under the lock. It skips the result when it
     * is pending, cancelled or already handled. Web purchases open the website, and other results
     * show a dialog chosen by state. Example: a PurchaseFailed result with message "m" shows the
     * failure title with text "m " followed by the buy-credit text, and its OK button opens the
     * website.
     */
    public void buyCreditRequest()
    {
        CLock.getInstance().myLock();

        try {
            MobileVoipApplication application = (MobileVoipApplication) this.getApplication();
            DialogFactory.BillingState billing = application.userAccountHandler.getBilling();

            if( (billing != null ) )
            {
                DebugLog.trace(this, "[MainActivity] buyCreditRequest state = %s", billing.getState().name() );

                if( (billing.isPending() == false) && (billing.isCancelled() == false) && (billing.isHandled() == false) )
                {

                    if( (billing.isWebPurchase() == true) )
                    {
                        // With a non-empty label name, the auto-login site is opened with the name
                        // formatted into the buy-credit message using Locale.US; otherwise the
                        // plain website is opened.
                        AppUserControl appUserControl = ((MobileVoipApplication) this.getApplication()).userAccountHandler;
                        String labelName = appUserControl.getLabelName();

                        if ((labelName != null) && (!labelName.isEmpty())) {
                            application.userAccountHandler.openAutoLoginWebsite(String.format(Locale.US, this.getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), labelName));
                        } else {
                            application.userAccountHandler.openWebsite();
                        }
                    } else {
                        String buyCreditConfirmOk = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
                        String buyCreditConfirmCancel = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);
                        String errorMessage = null;
                        String confirmedErrorMessage = null;
                        String title = null;

                        switch (billing.getState()) {
                            case Error:
                                title = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
                                errorMessage = billing.getMessage();
                                break;

                            case PurchaseFailed:
                                title = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
                                errorMessage = billing.getMessage();
                                break;

                            case PurchaseOk:
                                application.userAccountHandler.showDialog(this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification), this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
                                        new DialogFactory.DialogConfig.DialogButton(buyCreditConfirmOk, null), null);
                                break;

                            default:
                                break;
                        }

                        // Only Error and PurchaseFailed set a title. PurchaseOk shows its own
                        // notification dialog above, and any other state shows nothing but is
                        // still marked handled.
                        if (title != null) {
                            confirmedErrorMessage = errorMessage + " " + this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);

                            application.userAccountHandler.showDialog(title, confirmedErrorMessage, new DialogFactory.DialogConfig.DialogButton(buyCreditConfirmOk, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MobileVoipApplication) MainActivity.this.getApplication()).userAccountHandler.openWebsite();
                                }
                            }), new DialogFactory.DialogConfig.DialogButton(buyCreditConfirmCancel, null));
                        }
                    }

                    // Reached on both the web-purchase and the dialog path, so a repeated
                    // BUY_CREDIT_UPDATE broadcast for the same result does nothing.
                    billing.markHandled();
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Looks up the fragment for fragType in the static cache, or creates it with the no-argument
     * constructor and caches it. It then replaces the main pane with it. If creation fails, the
     * error is logged and the pane is left unchanged.
     */
    public void displayMainFragment(Class<?> fragType)
    {
        BaseFragment myfragment = null;

        if(fragmentCache.containsKey(fragType))
        {
            myfragment = (BaseFragment) fragmentCache.get(fragType);
        }
        else
        {
            try
            {
                myfragment = (BaseFragment)fragType.newInstance();
                fragmentCache.put(fragType,  myfragment);
            }
            catch (Throwable ex)
            {
                Logger.errorWithArgs("MobileVOIP", "Could not create fragment", ex);
            }
        }

        if(myfragment != null)
        {
            FragmentManager fm = this.getSupportFragmentManager();
            Logger.info("ACTIVITY", "[" + MainActivity.class.getName() + "] > displayMainFragment > Add fragment: " + myfragment.getClass().getName());
            FragmentTransaction fragTransaction = fm.beginTransaction();

            fragTransaction.replace(R.id.main_pane, myfragment, myfragment.getClass().getName());

            // Every fragment type except the tab control is pushed onto the back stack under its
            // class name, so Back returns from it to the previous main fragment.
            if(myfragment.getClass().getName() != TabControlFragment.class.getName())
                fragTransaction.addToBackStack(myfragment.getClass().getName());

            fragTransaction.commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Walks up from current's parent, not from current itself, and returns the first ancestor
     * whose class equals parentFragmentType exactly, so subclasses do not match. Returns null when
     * the chain ends without a match.
     */
    private BaseFragment findParentFragmentOfClass(BaseFragment current, Class<?> parentFragmentType)
    {
        BaseFragment foundFragment = null;
        Fragment fragment = current.getParentFragment();

        if (fragment!=null)
        {
            while (fragment != null)
            {
                if (fragment.getClass() == parentFragmentType)
                {
                    break;
                }

                fragment = fragment.getParentFragment();
            }
        }

        // After the loop, fragment is either the match or null, so this check tells the two exit
        // paths apart.
        if((fragment != null) && (fragment.getClass() == parentFragmentType) )
        {
            foundFragment = (BaseFragment)fragment;
        }

        return foundFragment;
    }

    /**
     * On first run, the login fragment is chosen unless one is already tagged or the pane already
     * holds a fragment; on later runs, the tab control is chosen under the same rule. Whatever
     * fragment results, whether restored or new, is placed into main_pane tagged with its class
     * name.
     */
    private void setupMainPane()
    {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.main_pane);

        // isFirstTimeRun comes from the base activity and picks the login flow over the tab
        // control.
        boolean firstTimeRun = this.isFirstTimeRun();

        if( firstTimeRun )
        {
            try
            {
                // Reset logcat's prune list.
                int pid =  android.os.Process.myPid();
                // waitFor blocks the calling thread until the logcat process exits. Any failure is
                // only logged, and pane setup continues.
                java.lang.Process logProcess = java.lang.Runtime.getRuntime().exec("logcat -P \"\"");

                logProcess.waitFor();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Logger.error("MOBILEAPPLICATION", "[" + MainActivity.class.getName() + "] Exception: " + ex.getMessage());
            }

            if ((fm.findFragmentByTag(LoginDetailsFragment.class.getName()) == null) && (fragment == null))
            {
                fragment = BaseFragment.getFragmentById(LoginDetailsFragment.getLayoutIds());
            }

        }
        else if ((fm.findFragmentByTag(TabControlFragment.class.getName()) == null) && (fragment == null))
        {
            fragment = BaseFragment.getFragmentById(TabControlFragment.getLayoutIds());
        }

        fragTransaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
        fragTransaction.commit();
    }

    /**
     * True when no fragment sits in main_pane; onCreate uses this to detect a fresh start as
     * opposed to a restore.
     */
    private boolean isMainPaneEmpty()
    {
        boolean noFragmentsAttached = true;
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment mainFragment = fm.findFragmentById(R.id.main_pane);

        if(mainFragment != null)
        {
            noFragmentsAttached = false;
        }

        return noFragmentsAttached;
    }

    /**
     * Routes a number from a dial intent by user state. LoggedOn dials at once. LoggedOff and
     * LoggedOnFailed postpone when the CallVoip feature is allowed and otherwise show a cancel
     * toast. NoInternet, any other state, and a missing application or handler all postpone.
     */
    private void startCallByUserState(String phoneNumber)
    {
        if(this.getApplication() != null && ((MobileVoipApplication)this.getApplication()).userAccountHandler != null)
        {
            switch (((MobileVoipApplication) this.getApplication()).userAccountHandler.getCurrentUserState())
            {
                case LoggedOn:
                    this.dispatchPostponedCall(phoneNumber);
                    break;

                case LoggedOff:
                    case LoggedOnFailed:
                        if( ((MobileVoipApplication)this.getApplication()).userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.CallVoip) )
                        {
                            this.postponeCall(phoneNumber);
                        }
                        else
                        {
                            ((MobileVoipApplication)this.getApplication()).userAccountHandler.showToast(this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_SHORT, Gravity.CENTER);
                        }
                        break;

                case NoInternet:
                    if(((MobileVoipApplication)this.getApplication()).userAccountHandler.isFeatureAllowed(DialogFactory.FeatureType.CallVoip) )
                    {

                    }

                    this.postponeCall(phoneNumber);
                    break;

                default:
                    this.postponeCall(phoneNumber);
                    break;
            }
        }
        else
        {
            Logger.error("ACTIVITY", "[" + MainActivity.class.getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
            this.postponeCall(phoneNumber);
        }
    }

    /**
     * Shows or updates the postpone dialog, then stores the number under the lock. A second
     * postponement replaces the earlier number, so only the latest one is dialled after logon.
     */
    private void postponeCall(String phoneNumber)
    {
        CLock.getInstance().myLock();
        try {
            DebugLog.trace(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
            String title = getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle);
            // The message template takes two arguments: a string resource and the phone number.
            String message = String.format(Locale.US, getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage), getResources().getString(R.string.hello), phoneNumber);
            this.showPostponeDialog(title, message);
            this.postponedPhoneNumber = phoneNumber;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private boolean hasPostponedCall()
    {
        return this.postponedPhoneNumber!=null;
    }

    /**
     * The dialog is dismissed before dialling, and the stored number is cleared only after
     * dispatch has used it.
     */
    private void resumePostponedCall()
    {
        this.dismissPostponeDialog();
        this.dispatchPostponedCall(this.postponedPhoneNumber);
        this.postponedPhoneNumber = null;
    }

    /**
     * The reference is cleared even when the dialog was not showing, so the next
     * showPostponeDialog creates a new one.
     */
    private void dismissPostponeDialog()
    {
        if ( progressDialog != null )
        {
            if ( progressDialog.isShowing() )
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Creates an indeterminate, cancelable progress dialog when none exists. Cancelling it shows a
     * toast for the pending SMS and call, the SMS only, or the call, and then clears the pending
     * SMS, the postponed number and the dialog reference.
     */
    private void showPostponeDialog( String title, String message )
    {
        if ( progressDialog == null )
        {
            // create a new modal progress dialog.
            progressDialog = ProgressDialog.show( this, title, message, true, true, new DialogInterface.OnCancelListener()
            {
                public void onCancel( DialogInterface dialog )
                {
                    if(MainActivity.this.pendingSms != null && MainActivity.this.postponedPhoneNumber != null)
                    {
                        ((MobileVoipApplication)MainActivity.this.getApplication()).userAccountHandler.showToast(MainActivity.this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else if(MainActivity.this.pendingSms != null && MainActivity.this.postponedPhoneNumber == null)
                    {
                        ((MobileVoipApplication)MainActivity.this.getApplication()).userAccountHandler.showToast(MainActivity.this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else
                    {
                        ((MobileVoipApplication)MainActivity.this.getApplication()).userAccountHandler.showToast(MainActivity.this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_LONG, Gravity.CENTER);
                    }

                    MainActivity.this.pendingSms = null;
                    MainActivity.this.postponedPhoneNumber = null;
                    MainActivity.this.progressDialog = null;
                }
            } );
        }
        // An existing dialog is shown again if hidden, and its message is always replaced. The
        // title, however, stays the one given when the dialog was first created.
        if ( progressDialog.isShowing() == false )
        {
            progressDialog.show();
        }
        progressDialog.setMessage( message );
    }

    /**
     * The number is stored under "nr" before dispatch. The saved "calltype" chooses the route:
     * "VOIP Call" goes through startCall, and "Call Back" and "Local Access" go through the
     * session manager. If the type is missing or unknown, nothing is dialled and only "nr" is
     * written.
     */
    private void dispatchPostponedCall(String phoneNumber)
    {
        // getPreferences uses this activity's own private preferences file. The number is
        // committed synchronously before any dialling starts.
        SharedPreferences preferences = this.getPreferences(MainActivity.MODE_PRIVATE);

        String calltype = preferences.getString("calltype", null);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nr", phoneNumber);
        editor.commit();

        if (calltype != null)
        {
            if (calltype.equalsIgnoreCase("VOIP Call") == true)
            {
                this.startCall(calltype, phoneNumber, null);
            }
            else if (calltype.equalsIgnoreCase("Local Access") || calltype.equalsIgnoreCase("Call Back"))
            {
                CallSessionManager.getInstance().placeCall("Posponed", calltype, phoneNumber, "", this);
            }
        }
    }

    /**
     * Reads the active-call count from CallSessionManager as text. The item, its action view, the
     * count and the icon are visible only when the text is not "0". For example, a count of 2
     * shows "2" and attaches the active-call click listener. If the action view is null, the
     * item's visibility is left unchanged.
     */
    private void updateActiveCallsMenu(Menu menu)
    {
        Logger.debug("ACTIVITY", "Setting menu active calls");
        String value = Integer.toString(CallSessionManager.getInstance().getActiveCallCount());
        Logger.debug("ACTIVITY", " - Value: " + value);

        boolean visible;
        if(value !=null && !value.isEmpty() && !value.equalsIgnoreCase("0"))
        {
            visible = true;
        }
        else
        {
            visible = false;
        }

        if(menu != null)
        {
            MenuItem activeCalls = null;
            RelativeLayout callView = null;
            ImageView notification = null;
            TextView callCount = null;

            activeCalls = menu.findItem(R.id.item_active_call);
            callView = (RelativeLayout)activeCalls.getActionView();

            if(callView != null)
            {
                notification = (ImageView)callView.findViewById(R.id.actionbar_notifcation_imageview);
                callCount = (TextView)callView.findViewById(R.id.actionbar_notifcation_textview);
                callCount.setText(value);

                if(visible)
                {
                    callView.setVisibility(View.VISIBLE);
                    callView.setOnClickListener(this.activeCallClickListener);

                    callCount.setVisibility(View.VISIBLE);
                    notification.setVisibility(View.VISIBLE);
                }
                else
                {
                    callView.setVisibility(View.GONE);
                    callCount.setVisibility(View.GONE);
                    notification.setVisibility(View.GONE);
                }

                activeCalls.setVisible(visible);
                activeCalls.setEnabled(visible);
            }
        }
        else
        {
            DebugLog.warning("updateActiveCalls skipped, MENU is not yet created?");
        }
    }

    /**
     * Always makes the balance item visible and enabled first, then fills its action view. When
     * logged on, it shows the balance text in the low or normal colour, hides the login icon, and
     * shows the text only when the show_balance feature is enabled. When logged off, it clears and
     * hides the text and hides the whole item if a login fragment is present; otherwise it shows
     * the login icon.
     */
    private void updateBalanceMenu(Menu menu)
    {
        Logger.debug("ACTIVITY", "Setting menu balance");

        if(menu != null)
        {
            MenuItem balance = menu.findItem(R.id.item_action_balance);

            balance.setVisible(true);
            balance.setEnabled(true);
            RelativeLayout balanceView = (RelativeLayout)balance.getActionView();
            ImageView loginInfo;


            if(balanceView != null) {
                TextView balanceValue = (TextView) balanceView.findViewById(R.id.actionbar_balance);
                loginInfo = (ImageView)balanceView.findViewById(R.id.actionbar_login);

                // The click listener is attached in every user state; balanceClickListener itself
                // decides between billing and login.
                balanceView.setOnClickListener(this.balanceClickListener);

                if (((MobileVoipApplication)this.getApplication()).userAccountHandler.getCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                    AppUserControl appUserControl = ((MobileVoipApplication)this.getApplication()).userAccountHandler;

                    if ((appUserControl.getBalanceInfo().text != null)) {
                        balanceValue.setText(appUserControl.getBalanceInfo().text);
                    } else {
                        balanceValue.setText("");
                    }

                    if (appUserControl.getBalanceInfo().low) {
                        balanceValue.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.BalanceLow));
                    }
                    else {
                        balanceValue.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.Balance));
                    }
                    loginInfo.setVisibility(View.GONE);

                    // ACTIONBAR: show the balance string as normal label right there
                    if(this.getMobileVoipApplication().notificationHelper.isEnabled(FeatureGate.Feature.show_balance))
                    {
                        balanceValue.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        balanceValue.setVisibility(View.GONE);
                    }
                } else {
                    Fragment currentFragment = this.getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName());
                    balanceValue.setText("");
                    balanceValue.setVisibility(View.GONE);

                    // ACTIONBAR: current fragment is the login (logflow)
                    if (currentFragment != null) {
                        loginInfo.setVisibility(View.GONE);
                        balance.setVisible(false);
                    } else {
                        loginInfo.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
        else
        {
            DebugLog.warning("updateBalanceInfo skipped, MENU is not yet created?");
        }
    }

    /**
     * Inflates both menus and then fills them under the lock. The invalidateOptionsMenu calls in
     * the broadcast handlers lead back here, so every refresh rebuilds both items from current
     * state. Returning true displays the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.debug("ACTIVITY", "Setting menu");

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.active_calls, menu);
        inflater.inflate(R.menu.balance, menu);

        CLock.getInstance().myLock();
        try {
            this.updateActiveCallsMenu(menu);
            this.updateBalanceMenu(menu);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return true;
    }

    @Override
    protected void setFooterVisible(boolean visible)
    {
        // The footer visibility flag is passed straight to setFullScreen.
        this.setFullScreen(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // The result comes only from the base class.
        result = super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.item_action_balance:
                break;


            default:
                break;
        }

        return result;
    }

    @Override
    public void checkForDelayedNotifications()
    {
        // Shows the push-notification dialog once per intent: the extra is reset to false, so a
        // later call for the same intent does nothing.
        if(getIntent().getBooleanExtra("PushNotification", false) )
        {
            Logger.info("PUSH", "[" + MainActivity.class.getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");

            Intent intent = getIntent();

            getMobileVoipApplication().callEventsHandler.showPushNotificationDialog(intent);
            getIntent().putExtra("PushNotification", false);
        }
    }

    @Override
    public void onAfterInit()
    {

    }

    @Override
    public void onContainerItemChanged(int selectedIndex, BaseFragment containerFragment)
    {
        // The match is on the exact class name (ignoring case), so a ContainerFragment subclass is
        // rejected and logged, whereas the footer handler below accepts subclasses through
        // instanceof.
        if(containerFragment.getClass().getName().equalsIgnoreCase(ContainerFragment.class.getName()))
        {
            ContainerFragment fragment = (ContainerFragment)containerFragment;

            fragment.setDetailPaneVisibility(selectedIndex);
        }
        else
        {
            Logger.error("ACTIVITY", "onContainerItemChanged received '" + containerFragment.getClass().getName() + "' instead of '" + ContainerFragment.class.getName() + "'");
        }
    }

    @Override
    public void onViewFooterVisibilityListener(BaseFragment containerFragment, int visibility)
    {
        // A null container is ignored silently, while a non-container is logged.
        if(containerFragment!= null)
        {
            if(containerFragment instanceof ContainerFragment)
            {
                ContainerFragment fragment = (ContainerFragment)containerFragment;

                fragment.setFooterVisibility(visibility);
            }
            else
            {
                Logger.error("ACTIVITY", "onViewFooterVisibilityListener received '" + containerFragment.getClass().getName() + "' instead of '" + ContainerFragment.class.getName() + "'");
            }
        }
    }

    @Override
    public void hideLastAlertDialog()
    {
        // ViewType holds a number as text. When it is missing, the type stays Unknown and nothing
        // is dismissed; a non-numeric value makes Integer.parseInt throw NumberFormatException.
        String viewType = this.getIntent().getStringExtra("ViewType");
        PushNotificationViewType pushNotificationViewType = PushNotificationViewType.Unknown;

        Logger.info("PUSH", "[" + MainActivity.class.getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog");

        if(viewType != null)
        {
            pushNotificationViewType = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
        }

        switch(pushNotificationViewType)
        {
            // Only Login and Register notification types dismiss the base activity's alert dialog.
            case Login:
                case Register:
                    super.dismissAlertDialog();
                    break;

                default:
                    break;
        }
    }

    @Override
    public void onUpdateVerifiedNumber(BaseFragment sender, UserAccount.PhoneNumberInfo info)
    {
        // Only the first VerificationWizardDetailFragment among the sender's direct children
        // receives the new number; the loop stops after it.
        List<Fragment> children = sender.getChildFragmentManager().getFragments();
        if(children != null)
        {
            for (Fragment childFragment : children)
            {
                if(childFragment instanceof VerificationWizardDetailFragment)
                {
                    ((VerificationWizardDetailFragment) childFragment).updatePhoneNumber(info);
                    break;
                }
            }
        }
    }
}
