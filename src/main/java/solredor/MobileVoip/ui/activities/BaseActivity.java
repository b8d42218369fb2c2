/*
 * Shared base for the app's activities: it keeps lifecycle state in static fields, moves between
 * fragments in the main pane and inside the tab control fragment, shows alert dialogs and popup
 * toasts that other code requests by broadcast, and starts the call and main activities. onResume
 * creates one BroadcastEvents subscription per instance, lets registerBroadcastReceivers add
 * listeners, then registers it; onPause unregisters it, so these listeners only fire while the
 * activity is resumed. Permission results are stored in onRequestPermissionsResult and acted on in
 * the next onResume through currentFragment, after which both are cleared. Details views travel as
 * an intent carrying a layout id, and an optional target fragment waits in a static map under a
 * counter id until showDetailsFragment takes it out.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.control.CallSessionManager;
import app.comm.control.DialogFactory;
import app.comm.control.FeatureGate;
import app.log.Logger;
import app.calllog.CallHistoryFragment;
import app.calllog.ContactsFragment;
import app.calllog.DialerFragment;
import app.diagnose.DiagnoseFragment;
import app.diagnose.LocalAccessFragment;
import app.diagnose.RegistrationFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.ServiceLog;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipGain.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Abstract base; MainActivity and CallActivity are the subclasses this class checks for by name.
 * Static fields are shared by every instance, so each of them holds whatever the most recent
 * instance wrote.
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Static Members
    public static BaseActivity currentActivity = null;
    public static BaseActivity instance = null;

    /**
     * Holds target fragments keyed by ids from fragmentTargetCounter until a details fragment is
     * built for them; sendDetailsBroadcast puts an entry and showDetailsFragment removes it, so
     * each entry is handed out at most once.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, BaseFragment> targetFragments = new HashMap<>();
    /**
     * Incremented before each use, so the first id handed out is 1 and later ids keep counting up
     * for the life of the process.
     */
    private static int fragmentTargetCounter;

    /**
     * Set true by onCreate and false by onDestroy of any subclass, so with two instances it
     * reflects the latest of those calls rather than a count.
     */
    private static boolean activityAlive;
    /**
     * Written by openCallActivity and startCallFull just before CallActivity is started; it starts
     * out true.
     */
    protected static boolean returnToCall = true;
    /**
     * Permission name to grant result from the latest onRequestPermissionsResult; onResume reads
     * it against pendingPermissionRequest and then empties it.
     */
    private static HashMap<String, Integer> permissionResults = new HashMap<>();

    private static boolean appStarted = false;

    /**
     * Created in the first onResume of this instance and reused for every later resume and pause.
     */
    private BroadcastEvents broadcastSubscription = null;

    private boolean exitRequested;

    /**
     * Records whether setFullScreen last applied FLAG_FULLSCREEN, so the window flag is only
     * changed when the requested state differs.
     */
    private boolean fullScreen = false;
    private boolean tabletLayout = false;
    /**
     * Only written for MainActivity and CallActivity instances through setInForeground; other
     * subclasses keep false.
     */
    protected boolean inForeground = false;

    /**
     * Replaced on every showAlertDialog call; dismissAlertDialog cancels whatever it holds at that
     * moment.
     */
    protected AlertDialog alertDialog = null;
    protected AlertDialog.Builder dialogBuilder = null;

    protected Toast popupToast = null;

    /**
     * Fragment to call back once a requested permission is granted; onResume calls it according to
     * pendingPermissionRequest and then resets it to null.
     */
    public BaseFragment currentFragment = null;
    /**
     * Request code of the last stored permission result, or 0 after a code this class does not
     * handle; it selects the follow-up branch in onResume.
     */
    private int pendingPermissionRequest = 0;

    public static boolean isAppStarted() {
        return appStarted;
    }

    /**
     * Asks the package manager for activities matching the intent under MATCH_DEFAULT_ONLY; an
     * empty list gives false, one or more gives true.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        int candidates = activities.size();
        return candidates > 0;
    }

    public static boolean isActivityAlive() {
        return activityAlive;
    }

    /**
     * Calls on other subclasses are ignored, so only these two screens ever report being in the
     * foreground.
     */
    private void setInForeground(boolean foreground) {
        if (this instanceof MainActivity || this instanceof CallActivity) {
            inForeground = foreground;
        }
    }

    /**
     * Listeners are subscribed before register() is called, so the registration covers every
     * action added by registerBroadcastReceivers, including those of overriding subclasses.
     */
    private void attachBroadcastSubscription(BroadcastSubscription theSubscription) {
        registerBroadcastReceivers(theSubscription);
        BroadcastEvents subscription = (BroadcastEvents) theSubscription;
        subscription.register();
    }

    /**
     * Counterpart of attachBroadcastSubscription, called from onPause; it unregisters the same
     * BroadcastEvents object that onResume registered.
     */
    private void detachBroadcastSubscription(BroadcastSubscription theSubscription) {
        Logger.trace("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
        BroadcastEvents subscription = (BroadcastEvents) theSubscription;
        subscription.unregister();
    }

    public static void setAppStarted(boolean started) {
        appStarted = started;
    }

    public Drawable getDrawableById(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    /**
     * Walks the support fragment list and keeps the last non-null entry, which this class treats
     * as the top fragment; with no fragments, or only null entries, it returns an empty string.
     */
    public String getCurrentFragmentTag() {
        FragmentManager fragMan = getSupportFragmentManager();
        Fragment fragment = null;
        List<Fragment> frags = fragMan.getFragments();
        if (frags != null) {
            for (Fragment frag : frags) {
                if (frag != null) {
                    fragment = frag;
                }
            }
        }
        if (fragment != null) {
            return fragment.getTag();
        }

        return "";
    }
    /**
     * Finds the TabControlFragment by its class-name tag, the tag showFragment and replaceFragment
     * use, and asks it for the active tab; Unknown when none is attached.
     */
    public TabFragmentType getCurrentTabType() {
        TabFragmentType current = TabFragmentType.Unknown;
        FragmentManager fragMan = getSupportFragmentManager();
        TabControlFragment tabCtrl = (TabControlFragment)fragMan.findFragmentByTag(TabControlFragment.class.getName());
        if (tabCtrl != null) {
            current = tabCtrl.getCurrentFragmentType();
        }
        return current;
    }

    /**
     * Divides byte counts by 1048576 (1024 × 1024) to get megabytes, with used = total − free. For
     * example total 64 MB and free 16 MB prints "(48.00 Mb / 64.00 Mb / ...)", the max heap last.
     */
    protected String getMemoryUsageString() {
        Runtime aRuntime = Runtime.getRuntime();

        double maxMem = (double) aRuntime.maxMemory() / (double) 1048576;
        double totMem = (double) aRuntime.totalMemory() / (double) 1048576;
        double usdMem = (double) (aRuntime.totalMemory() - aRuntime.freeMemory()) / (double) 1048576;

        return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", usdMem, totMem, maxMem);
    }

    /**
     * Describes only the first proximity sensor the SensorManager lists; with no sensor listed, or
     * a null entry, it returns the "not detected" text.
     */
    public String getProximitySensorInfo() {
        String sensorInfo;
        SensorManager manager = (SensorManager)getSystemService(SENSOR_SERVICE);
        List<Sensor> proxSensorList = manager.getSensorList(Sensor.TYPE_PROXIMITY);
        if (proxSensorList.size() > 0) {
            Sensor proxSensor = proxSensorList.get(0);
            if (proxSensor != null) {
                // Kept as the result when formatting or any sensor getter throws, because the
                // exception below is swallowed.
                sensorInfo = "getSensorList() returned a sensor, but no valid values could be read";
                try {
                    sensorInfo = String.format(Locale.US,
                            "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
                            proxSensor.getMaximumRange(),
                            proxSensor.getMinDelay(),
                            proxSensor.getName(),
                            proxSensor.getPower(),
                            proxSensor.getResolution(),
                            proxSensor.getType(),
                            proxSensor.getVendor(),
                            proxSensor.getVersion());
                } catch (Exception e) {
                    //Ignore
                }

            } else {
                sensorInfo = "No proximity sensor detected";
            }
        } else {
            sensorInfo = "No proximity sensor detected";
        }
        return sensorInfo;
    }

    /**
     * Pops one main back stack entry, then finds the first fragment whose exact class is
     * TabControlFragment, switches it to the main tab and, when that tab is a
     * CallTabControlFragment, on to the sub tab. A null for either type does nothing; the intent
     * parameter is passed through to nothing here.
     */
    public void goToSubTab(TabFragmentType eFragmentType, BodyFragmentType eBodyFragmentType, Intent i) {
        Logger.debug("BASEACTIVITY", "[goToSubTab] Try to switch to sub Tab-> eFragmentType: " + eFragmentType + ", eBodyFragmentType: " + eBodyFragmentType);
        if (eFragmentType == null || eBodyFragmentType == null) {
            return;
        }
        FragmentManager fragMan = getSupportFragmentManager();
        if(fragMan.getBackStackEntryCount() > 0){
            // The superclass handler skips this class's onBackPressed override, so only the
            // framework's back handling runs before the tab switch.
            super.onBackPressed();
        }
        TabControlFragment tabCtrl = null;
        List<Fragment> frags = fragMan.getFragments();
        if (frags != null) {
            for (int i1 = 0; i1 < frags.size(); i1++) {
                if (frags.get(i1) != null && frags.get(i1).getClass() == TabControlFragment.class) {
                    tabCtrl = (TabControlFragment)frags.get(i1);
                    // go to the main fragment
                    tabCtrl.goToTab(eFragmentType);
                    // go to the sub tab
                    BaseFragment baseFragment = tabCtrl.getCurrentTabFragment();
                    if(baseFragment instanceof CallTabControlFragment){
                        ((CallTabControlFragment)baseFragment).goToTab(eBodyFragmentType);
                    }
                    // Only the first matching tab control is used; later fragments in the list are
                    // not examined.
                    break;
                }
            }
        }
    }

    public void goToTab2(TabFragmentType eFragmentType) {
        goToTabWithArgs(eFragmentType, null);
    }
    /**
     * Same navigation as goToSubTab, but the TabControlFragment is found by its class-name tag,
     * and null or Unknown returns at once. After switching, Message opens ComposeMessageFragment
     * directly in this activity with args, and MobileTopUp broadcasts the phonenumber argument;
     * other tab types need no follow-up.
     */
    public void goToTabWithArgs(TabFragmentType eFragmentType, Bundle args) {
        TabControlFragment tabCtrl = null;

        if (eFragmentType == null || eFragmentType == TabFragmentType.Unknown) {
            return;
        }

        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }

        List<Fragment> frags = fragMan.getFragments();
        if (frags != null) {
            for (int i = 0; i < frags.size(); i++) {
                if (frags.get(i) != null && TabControlFragment.class.getName().equals(frags.get(i).getTag())) {
                    tabCtrl = (TabControlFragment) frags.get(i);
                    if (tabCtrl != null) {
                        tabCtrl.goToTab(eFragmentType);

                        switch(eFragmentType) {
                            case Message:
                                // Passing true makes sendDetailsBroadcast call showDetailsFragment
                                // in this activity instead of sending the switch-view broadcast.
                                this.sendDetailsBroadcast(ComposeMessageFragment.class, args, null, true);
                                break;
                            case MobileTopUp: {
                                // A missing bundle or key yields null; per the check below, null
                                // is still broadcast and only an empty string skips the broadcast.
                                String value = args == null ? null : args.getString("phonenumber", null);
                                if (value == null || !value.isEmpty()) {
                                    Intent topUpIntent = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
                                    topUpIntent.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", value);
                                    sendBroadcast(topUpIntent);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the dialog last built by showAlertDialog, if any; the field keeps its reference
     * afterwards.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Acts only on a state change: entering hides the content view and sets FLAG_FULLSCREEN,
     * leaving shows it again and removes the flag. Repeating the current state does nothing, which
     * also keeps the XOR below from turning the flag back on.
     */
    public void setFullScreen(boolean fullScreen) {
        // Hides the statusbar etc
        View contentView = findViewById(android.R.id.content);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        if (fullScreen && !this.fullScreen) {
            contentView.setVisibility(View.INVISIBLE);
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.fullScreen = true;
            getWindow().setAttributes(attrs);
        } else {
            if (!fullScreen && this.fullScreen) {
                contentView.setVisibility(View.VISIBLE);
                // XOR clears the flag here because this.fullScreen being true means the branch
                // above set it.
                attrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                this.fullScreen = false;
                getWindow().setAttributes(attrs);
            }
        }
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Reads the activity-private preferences, so the value is separate per activity class; true
     * until something stores false under FirstTimeRun.
     */
    protected boolean isFirstTimeRun() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        return prefs.getBoolean("FirstTimeRun", true);
    }

    /**
     * Reads the shared startup_prefs file; any error while reading counts as a first time and
     * returns true.
     */
    public boolean isFirstTimePermission() {
        boolean result = true;

        try {
            SharedPreferences prefs = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
            result = prefs.getBoolean("FirstTimePermission", true);
        } catch (Throwable t) {
            //Ignore
        }

        return result;
    }

    /**
     * Same rule as isFirstTimePermission, for the FirstTimePolicy key in startup_prefs.
     */
    public boolean isFirstTimePolicy() {
        boolean result = true;

        try {
            SharedPreferences prefs = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
            result = prefs.getBoolean("FirstTimePolicy", true);
        } catch (Throwable t) {
            //Ignore
        }

        return result;
    }

    /**
     * Forwards the change to every visible fragment in the support manager; the cast requires each
     * of them to extend BaseFragment.
     */
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<<");
        FragmentManager fragMan = this.getSupportFragmentManager();
        List<Fragment> frags = fragMan.getFragments();
        for (Fragment frag : frags) {
            if (frag != null && frag.isVisible()) {
                Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<< (" + frag.getClass().getName() + ")");
                ((BaseFragment)frag).onKeyboardVisibilityChanged(isVisible);
            }
        }
    }

    /**
     * Both listeners act on the static currentActivity rather than on this instance, so the toast
     * or dialog appears on whichever activity that field refers to. Subclasses override this to
     * add their own actions before register() runs.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        Logger.trace("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

        subscription.subscribe("solredor.MobileApplication.Value.POPUP_TOAST", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent i) {
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");
                // Skips the toast while that activity is finishing; the alert dialog listener
                // below has no such check.
                if (currentActivity.isFinishing()) {
                    return;
                }
                currentActivity.showPopupToast(i);
            }
        });
        subscription.subscribe("solredor.MobileApplication.Value.ALERTDIALOG", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
                currentActivity.showAlertDialog(intent);
            }
        });
    }

    /**
     * Only sends the broadcast; whichever receiver listens for REMOVE_ACTIVECALL_VIEW removes the
     * view.
     */
    public void sendRemoveActiveCallView() {
        Intent i = new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW");
        sendBroadcast(i);
    }

    /**
     * Scans every back stack entry from the top down; later matches overwrite tag, so the match
     * nearest the bottom is popped together with everything above it. For example with entries [A,
     * B, C] and names B and C, tag ends as B and only A remains. Returns false when no name
     * matches or the pop throws.
     */
    public boolean popBackStackToAny(String... anyFragment) {
        FragmentManager fragManager = getSupportFragmentManager();
        String tag = null;

        // the deepest matching back stack entry wins
        for (int i = fragManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            String tmpTag = fragManager.getBackStackEntryAt(i).getName();
            for (String any : anyFragment) {
                if (tmpTag.equals(any)) {
                    tag = tmpTag;
                    break;
                }
            }
        }

        if (tag != null) {
            try {
                fragManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            } catch (Exception e) {
                Logger.error("BASE", "Error: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Looks up the dialog config for ALERTDIALOG_ID (0 when missing) from the application's
     * userAccountHandler; no config means no dialog. With the show_customdialog feature on, title
     * and message go into the inflated dialog_alert layout and a themed builder replaces the first
     * one; otherwise the plain builder gets title, message and buttons. The shown dialog is kept
     * in alertDialog.
     */
    public void showAlertDialog(Intent intent) {
        int dialogId = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);
        DialogFactory.DialogConfig config = null;

        // Reset first, so a lookup that finds no config leaves no earlier dialog for
        // dismissAlertDialog to cancel.
        alertDialog = null;
        dialogBuilder = null;
        String title, message;

        // The unlock sits in finally, so an exception from the config lookup still releases CLock
        // before propagating.
        CLock.getInstance().myLock();
        try {
            MobileVoipApplication mobileVoipApplication = (MobileVoipApplication) getApplication();
            DialogFactory dialogFactory = mobileVoipApplication.userAccountHandler;

            config = dialogFactory.getDialogConfig(dialogId);

            if (config != null) {
                // Built on the static currentActivity, so the dialog is attached to that activity,
                // which is not necessarily this one.
                dialogBuilder = new AlertDialog.Builder(currentActivity);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (dialogBuilder != null) {
            MobileVoipApplication app = (MobileVoipApplication) getApplication();
            if (app.notificationHelper.isEnabled(FeatureGate.Feature.show_customdialog)) {
                LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams")
                View layout = inflater.inflate(R.layout.dialog_alert, (ViewGroup) this.findViewById(R.id.alertdialog_layout_root));

                TextView text = layout.findViewById(R.id.CustomDialog_Title);
                if (config != null) {
                    title = config.title;
                    text.setText(title);
                    TextView message2 = layout.findViewById(R.id.CustomDialog_Message);
                    message = config.message;
                    message2.setText(message);
                }

                try {
                    // If the themed constructor is missing at run time, the NoSuchMethodError is
                    // caught and the unthemed constructor is used instead.
                    dialogBuilder = new AlertDialog.Builder(currentActivity, R.style.AppTheme_AlertDialog);
                } catch (NoSuchMethodError e) {
                    dialogBuilder = new AlertDialog.Builder(currentActivity);
                }

                if (config != null && config.positiveButton != null) {
                    dialogBuilder.setPositiveButton(config.positiveButton.label, config.positiveButton.listener);
                }
                if (config != null && config.negativeButton != null) {
                    dialogBuilder.setNegativeButton(config.negativeButton.label, config.negativeButton.listener);
                }
                // The custom layout replaces the builder's own title and message area, which is
                // why title and message were set on the inflated views.
                dialogBuilder.setView(layout);
                AlertDialog tst = dialogBuilder.create();
                alertDialog = tst;
                alertDialog.show();
            } else {
                if (config != null) {
                    title = config.title;
                    dialogBuilder.setTitle(title);
                    message = config.message;
                    dialogBuilder.setMessage(message);
                    if (config.positiveButton != null) {
                        dialogBuilder.setPositiveButton(config.positiveButton.label, config.positiveButton.listener);
                    }
                    if (config.negativeButton != null) {
                        dialogBuilder.setNegativeButton(config.negativeButton.label, config.negativeButton.listener);
                    }
                }
                alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    public void openCallScreen() {
        openCallActivity(true);
    }

    /**
     * Stores the flag in the static returnToCall, then starts CallActivity in a new task;
     * SINGLE_TOP and REORDER_TO_FRONT bring an existing instance forward instead of stacking
     * another, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
     */
    public void openCallActivity(boolean returnToCall) {
        BaseActivity.returnToCall = returnToCall;
        Intent intent = new Intent(this, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Shows fragClass in R.id.main_pane and returns whether a transaction was committed. It
     * refuses the diagnose screen during an active call with a toast, only closes the drawer when
     * that class is already the top fragment, and otherwise reuses an existing instance or creates
     * one, trims the back stack and replaces the pane. A null class returns true without doing
     * anything.
     */
    public boolean showFragment(Class<?> fragClass, DrawerLayout drawerLayout, ListView drawerList, String title) {
        BaseFragment baseFragment = null;

        if (fragClass != null) {
            String className = fragClass.getName();
            // Any active call session blocks the diagnose screen and returns false after the
            // toast.
            if((className == DiagnoseFragment.class.getName()) && (CallSessionManager.getInstance().getActiveCallCount() != 0)){
                MobileVoipApplication app = (MobileVoipApplication) getApplication();
                app.userAccountHandler.showToast(this.getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                return false;
            }

            boolean found = false;
            boolean initialized = false;

            FragmentTransaction fragTrans = null;
            Fragment fragment = null;
            FragmentManager fragMan = getSupportFragmentManager();
            if (fragTrans == null) {
                fragTrans = fragMan.beginTransaction();
            }

            // topFrag ends as the last non-null fragment; a TabControlFragment found by tag marks
            // the pane as initialized, which decides the back stack entry below.
            List<Fragment> frags = fragMan.getFragments();
            Fragment topFrag = null;
            fragment = fragMan.findFragmentByTag(TabControlFragment.class.getName());
            if (fragment != null) {
                initialized = true;
            }

            for (Fragment frag : frags) {
                if (frag != null) {
                    if (frag.getClass() == fragClass) {
                        found = true;
                        baseFragment = (BaseFragment) frag;
                    }
                    topFrag = frag;
                }
            }

            if (found && baseFragment == topFrag) {
                if (drawerLayout != null && drawerList != null) {
                    drawerLayout.closeDrawer(drawerList);
                }
                return false;
            }

            // newInstance needs a public no-argument constructor; any failure is logged and
            // reported as false without touching the pane.
            if (!found) {
                try {
                    baseFragment = (BaseFragment) fragClass.newInstance();
                    ((BaseFragment)baseFragment).setFragmentTitle(title);
                } catch (Throwable th) {
                    Logger.exception("MobileVOIP", "Could not create fragment", th);
                    return false;
                }
            }

            // Pops entries from the top until one named after this class is reached, so that entry
            // becomes the top; with no match the whole stack is popped. For example [Tab, X, Y]
            // while showing X pops Y and stops at X. popBackStack is asynchronous, so
            // getBackStackEntryAt still reads the unchanged stack during the loop.
            boolean fragmentFound = false;
            for (int i = fragMan.getBackStackEntryCount(); i > 0; i--) {
                if (baseFragment.getClass().getName().equals(fragMan.getBackStackEntryAt(i - 1).getName())) {
                    fragmentFound = true;
                    break;
                } else {
                    try {
                        fragMan.popBackStack();
                    } catch (Exception e) {
                        Logger.error("BASE", "Error: " + e.getMessage());
                    }
                }
            }
            // Tagged with the class name, the tag that the lookups in this class use to find
            // fragments again.
            fragTrans.replace(R.id.main_pane, baseFragment, baseFragment.getClass().getName());
            // A back stack entry is added only when this is not the first run, the fragment is not
            // the TabControlFragment itself, the tab control was already attached and no entry for
            // this class remained on the stack.
            if (!(this.isFirstTimeRun() || baseFragment.getClass() == TabControlFragment.class || !initialized || fragmentFound)) {
                fragTrans.addToBackStack(baseFragment.getClass().getName());
            }
            ServiceLog.log(this.getClass().getName() + ".showFragment() > title: " + title);
            fragTrans.commit();
        }
        return true;
    }

    /**
     * REORDER_TO_FRONT brings an existing MainActivity forward rather than creating another;
     * unlike openCallActivity it stays listed in recents.
     */
    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Builds a custom toast from the POPUP_TOAST extras. The title row is only shown for a
     * non-empty title, and without a message view nothing appears at all. Toast.LENGTH_SHORT is 0,
     * so a duration extra of 0 gives a short toast and any other value, including the LENGTH_LONG
     * default, a long one. Gravity 0 keeps the default position.
     */
    public void showPopupToast(Intent intent) {
        popupToast = null;
        TextView titleV, msgV;
        Toast newToast;

        String title = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
        String text = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
        int duration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
        int gravity = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", 0);

        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.toast, (ViewGroup)this.findViewById(R.id.toast_layout_root));

        titleV = layout.findViewById(R.id.title);
        msgV = layout.findViewById(R.id.message);

        if (titleV != null && title != null && !title.isEmpty()) {
            titleV.setText(title);
            titleV.setVisibility(View.VISIBLE);
        }
        if (msgV != null) {
            msgV.setVisibility(View.VISIBLE);
            msgV.setText(text);
            popupToast = newToast = new Toast(this);
            if (duration != 0) {
                popupToast.setDuration(Toast.LENGTH_LONG);
            } else {
                popupToast.setDuration(Toast.LENGTH_SHORT);
            }
            popupToast.setView(layout);

            if (gravity != 0) {
                popupToast.setGravity(gravity, 0, 0);
            }
            popupToast.show();
        }
    }

    /**
     * Delegates with returnToMainScreen true and no callback number.
     */
    public void startCall(String argCallType, String argPhoneNumber, String argName) {
        startCallWithFlag(argCallType, argPhoneNumber, argName, true);
    }

    public void startCallWithCallBack(String argCallType, String argPhoneNumber, String argName, String argCallBackNumber) {
        startCallFull(argCallType, argPhoneNumber, argName, argCallBackNumber, true);
    }

    /**
     * Stores returnToMainScreen in the static returnToCall, then starts CallActivity with type,
     * number and callback number extras; the name extra is only added when non-null. Unlike
     * openCallActivity there is no REORDER_TO_FRONT flag, so SINGLE_TOP alone decides reuse.
     */
    public void startCallFull(String argCallType, String argPhoneNumber, String argName, String callBackNumber, boolean returnToMainScreen) {
        BaseActivity.returnToCall = returnToMainScreen;
        Intent callIntent = new Intent(this, CallActivity.class);
        callIntent.putExtra("MobibleVoipCallActivity_Call_Type", argCallType);
        callIntent.putExtra("MobibleVoipCallActivity_Phone_Number", argPhoneNumber);
        callIntent.putExtra("MobibleVoipCallActivity_CallBack_Number", callBackNumber);
        if (argName != null) {
            callIntent.putExtra("MobibleVoipCallActivity_Name", argName);
        }
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(callIntent);
    }

    public void startCallWithFlag(String argCallType, String argPhoneNumber, String argName, boolean returnToMainScreen) {
        startCallFull(argCallType, argPhoneNumber, argName, null, returnToMainScreen);
    }

    /**
     * Handles a switch-details intent: checks the DetailsActivityBundle and its layout_id, where
     * -1 stands for missing, takes any waiting target fragment out of targetFragments, creates the
     * fragment for that layout id, gives it all intent extras as arguments and passes it to each
     * fragment tagged as the TabControlFragment.
     */
    protected void showDetailsFragment(BaseActivity activity, Intent intent) {
        Bundle bundle = intent.getBundleExtra("DetailsActivityBundle");
        if (bundle == null) {
            Logger.error("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
            return;
        }
        int layoutId = bundle.getInt("layout_id", -1);
        if (layoutId == -1) {
            Logger.error("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
            return;
        }

        BaseFragment targetFragment = null;
        if (bundle.containsKey("target")) {
            int targetId = bundle.getInt("target");
            // remove takes the entry out so the static map stops holding the fragment; an id with
            // no entry yields null and no target is set.
            targetFragment = targetFragments.remove(targetId);
        }

        BaseFragment fragment = BaseFragment.getFragmentById(layoutId);
        if (fragment == null) {
            Logger.error("MobileVOIP", String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", layoutId));
            return;
        }
        if (targetFragment != null) {
            fragment.setTargetFragment(targetFragment, 0);
        }
        // The extras hold the caller's bundle, copied in by sendDetailsBroadcast, plus the
        // DetailsActivityBundle itself.
        fragment.setArguments(intent.getExtras());
        FragmentManager fragMan = this.getSupportFragmentManager();
        List<Fragment> frags = fragMan.getFragments();
        TabControlFragment tabCtrl = null;

        if (frags != null) {
            for (int i = 0; i < frags.size(); i++) {
                if (frags.get(i) != null && TabControlFragment.class.getName().equals(frags.get(i).getTag())) {
                    tabCtrl = (TabControlFragment)frags.get(i);
                    if (tabCtrl != null) {
                        tabCtrl.setDetailFragment(fragment);
                    }
                }
            }
        }
    }

    /**
     * Resolves a back press from the top fragment, the last non-null one. For the tab control, the
     * current tab fragment may consume it; otherwise the tab's child back stack, then the main
     * back stack is popped, and with both empty the exit dialog opens. For other fragments, a
     * RegistrationFragment may consume it, a non-empty child stack lets the fragment decide, and
     * an empty main stack asks to exit.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragMan = getSupportFragmentManager();
        List<Fragment> frags = fragMan.getFragments();
        Fragment fragment = null;

        // fetch the current fragment
        if (frags == null) {
            // show exit dialog
            showExitDialog();
            return;
        } else {
            for (Fragment frag : frags) {
                if (frag != null ) {
                    fragment = frag;
                }
            }
        }
        if (fragment != null) {
            // is there a TabControlFragment on screen?
            if (TabControlFragment.class.getName().equals(fragment.getTag())) {
                TabControlFragment tabCtrl = (TabControlFragment)fragment;

                BaseFragment baseFragment = tabCtrl.getCurrentTabFragment();
                if (baseFragment != null) {
                    // A true result means the tab fragment handled the press itself and nothing is
                    // popped.
                    if (!baseFragment.onBackPressed()) {
                        Logger.info("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > onBackPressed(), pop backstack");
                        if (tabCtrl.getChildFragmentManager().getBackStackEntryCount() > 0) {
                            try {
                                tabCtrl.getChildFragmentManager().popBackStack();
                            } catch (Exception e) {
                                Logger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                            }
                        } else {
                            Logger.info("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > onBackPressed(), No other containers active?? -> pop backstack");
                            if (fragMan.getBackStackEntryCount() > 0) {
                                Logger.info("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > -> pop backstack immediate! (" + fragMan.getBackStackEntryAt(fragMan.getBackStackEntryCount() - 1).getName() + " - " + fragMan.getBackStackEntryCount() + ")");
                                try {
                                    // popBackStackImmediate runs the pop before returning, unlike
                                    // the asynchronous popBackStack used for the child stack
                                    // above.
                                    fragMan.popBackStackImmediate();
                                } catch (Exception e) {
                                    Logger.error("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                                }
                            } else {
                                Logger.info("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > onBackPressed(), Nothing on the backstack call super.onBackPressed");
                                showExitDialog();
                            }
                        }
                    }
                } else {
                    // no current tab fragment, fall back to the default back handling
                    super.onBackPressed();
                }
            } else {
                // if we have a registration fragment and a custom back press handler, handle it
                if (RegistrationFragment.class.getName().equals(fragment.getTag())) {
                    RegistrationFragment registrationFragment = (RegistrationFragment)fragment;
                    if (registrationFragment != null && registrationFragment.onBackPressed()) {
                        return;
                    }
                }

                // if there other container, check if the current container has pending fragment on its container backstack
                if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    // The cast requires this fragment to extend BaseFragment; a false result falls
                    // back to the framework's back handling.
                    if (!((BaseFragment) fragment).onBackPressed()) {
                        super.onBackPressed();
                    }
                } else {
                    // when there are no nested fragments, check if we have fragment on the main stack
                    if (fragMan.getBackStackEntryCount() == 0) {
                        // nothing more to return to, so ask if the app should be shutdown
                        showExitDialog();
                    } else {
                        try {
                            super.onBackPressed();
                        } catch (Exception e) {
                            Logger.error("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                        }
                    }
                }
            }
        } else {
            // no fragment found, so ask whether the app should exit
            showExitDialog();
        }
    }

    /**
     * Locks the screen orientation first, then forces fontScale 1 so that sp text sizes ignore the
     * user's font setting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        activityAlive = true;

        // The tablet branch locks whichever orientation the device has at creation, with landscape
        // still following the sensor between both landscape directions; otherwise devices where
        // R.bool.isTablet is false are locked to portrait and tablets are left free.
        if (tabletLayout) {
            switch(getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Disable fontScale by Default so the sizeSp of textviews will always presented in fixed size of px,
        // otherwise the textviews will scale depending on the selected fontScale by user
        final Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1;

        //noinspection deprecation
        DisplayMetrics metrics = new DisplayMetrics();
        //noinspection deprecation
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scaledDensity = fontScale × density; with fontScale 1 and density 3.0, one sp equals
        // three pixels, the same as one dp.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Pushes the changed configuration and metrics into the base context's resources so views
        // inflated afterwards use them.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        activityAlive = false;
        super.onDestroy();
    }

    public void onDestroyHook() {
    }

    @Override
    public void onLowMemory() {
        // Logs heap use as used/total/max megabytes from getMemoryUsageString before the default
        // handling.
        ServiceLog.log(this.getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryUsageString());
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
    }

    /**
     * Marks the activity as not in foreground, then unregisters the subscription registered in
     * onResume, so toast and dialog broadcasts stop reaching it while paused.
     */
    @Override
    protected void onPause() {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        setInForeground(false);
        super.onPause();
        detachBroadcastSubscription(broadcastSubscription);
        onPauseHook();
    }

    public static void onPauseHook() {
    }

    /**
     * Stores results only when both arrays are non-empty, and each stored result replaces the
     * whole map. Codes 1 and 9 keep every permission, codes 2, 4, 6 and 7 keep a single-permission
     * result (other lengths store nothing and leave the pending code unchanged), and any other
     * code goes to the superclass and resets the pending code to 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        if (permissions.length > 0 && grantResults.length > 0) {
            Logger.error("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: " + permissions[0] + ", granted: " + grantResults[0]);
            permissionResults.clear();
            switch (requestCode) {
                case 1:
                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }
                    pendingPermissionRequest = requestCode;
                    break;
                case 2:
                case 4:
                case 6:
                case 7:
                    if (permissions.length == 1) {
                        permissionResults.put(permissions[0], grantResults[0]);
                        pendingPermissionRequest = requestCode;
                    }
                    break;
                case 9:
                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }
                    pendingPermissionRequest = requestCode;
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    pendingPermissionRequest = 0;
                    break;
            }
        }
    }

    /**
     * Creates the subscription on the first resume and registers it on each resume. On API 23 and
     * later, a stored result is acted on for currentFragment by the pending code; for example code
     * 2 with RECORD_AUDIO granted makes a DialerFragment dial its entered number.
     */
    @Override
    protected void onResume() {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        if (broadcastSubscription == null) {
            broadcastSubscription = new BroadcastEvents(this);
        }
        attachBroadcastSubscription(broadcastSubscription);
        setInForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionResults != null && permissionResults.size() > 0) {
                if (currentFragment != null) {
                    // Each code checks one permission: 2 and 6 RECORD_AUDIO, 7 CALL_PHONE, 4
                    // READ_CONTACTS and 9 READ_CALL_LOG; code 1 results are stored but have no
                    // follow-up here.
                    switch (pendingPermissionRequest) {
                        case 2:
                            if (permissionResults.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                Logger.error("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");
                                if (currentFragment instanceof DialerFragment) {
                                    ((DialerFragment) currentFragment).dialEnteredNumber();
                                } else if (currentFragment instanceof ContactDetailsFragment) {
                                    ((ContactDetailsFragment) currentFragment).placeSelectedCall();
                                }
                            }
                            break;
                        case 6:
                            if (permissionResults.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                if (currentFragment instanceof DiagnoseFragment) {
                                    ((DiagnoseFragment) currentFragment).startTest();
                                }
                            }
                            break;
                        case 7:
                            if (permissionResults.get(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                if (currentFragment instanceof DialerFragment) {
                                    ((DialerFragment) currentFragment).dialEnteredNumber();
                                } else if (currentFragment instanceof LocalAccessFragment) {
                                    ((LocalAccessFragment)currentFragment).dialReceiver();
                                } else if (currentFragment instanceof ContactDetailsFragment) {
                                    ((ContactDetailsFragment) currentFragment).placeSelectedCall();
                                }
                            }
                            break;
                        case 4:
                            if (permissionResults.get(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                if (currentFragment instanceof ContactsFragment) {
                                    ((ContactsFragment) currentFragment).forceRefresh();
                                }
                            }
                            break;
                        case 9:
                            if (permissionResults.get(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                                Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");
                                if (currentFragment instanceof DialerFragment) {
                                    ((DialerFragment) currentFragment).refreshContacts();
                                } else if (currentFragment instanceof CallHistoryFragment) {
                                    // For the call history the refresh goes through the shared
                                    // contactsHandler instead of the fragment.
                                    MobileApplication.instance.contactsHandler.refreshCallLog();
                                }
                            }
                            break;
                    }
                }
            }
            // Cleared whether or not a branch matched, so the next permission result needs
            // currentFragment set again before it can call anything.
            currentFragment = null;
            if (permissionResults != null) {
                permissionResults.clear();
            }
        }
        super.onResume();
        // Runs after super.onResume; the hook is static and empty here, so subclasses can only
        // hide it, not override it.
        onResumeHook();
    }

    public static void onResumeHook() {
    }

    /**
     * The title formats the ask_for_exit string with the hello string. Yes reports a logout event
     * when the application instance exists, shuts down the user account handler and kills the
     * process; No only reports the cancelled logout and leaves the app running.
     */
    protected void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(String.format(Locale.US, this.getResources().getString(R.string.ask_for_exit), this.getResources().getString(R.string.hello)));
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");
                exitRequested = true;
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getVoipService().sendEvent(BaseActivity.this.getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), BaseActivity.this.getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));
                }

                MobileVoipApplication app = (MobileVoipApplication) getApplication();
                app.userAccountHandler.shutdown();

                // Kills this process at once, so the activity's remaining lifecycle callbacks do
                // not get to run.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getVoipService().sendEvent(BaseActivity.this.getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), BaseActivity.this.getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
                }
            }
        });
        alertDialogBuilder.show();
    }

    public void openDetailsView(Class<?> detailsFragment, Bundle bundle) {
        openDetailsWithTarget(detailsFragment, bundle, null);
    }

    public void openDetailsWithTarget(Class<?> detailsFragment, Bundle bundle, BaseFragment target) {
        sendDetailsBroadcast(detailsFragment, bundle, target, false);
    }

    /**
     * Reads the layout id from a public static getLayoutIds() on the details class by reflection,
     * since invoke(null) only works for a static method; failure is logged and nothing is sent.
     * Builds a SWITCH_DETAILS_VIEW intent with bundle as its extras plus a DetailsActivityBundle
     * holding layout_id and, when a target is given, a fresh id under which the target waits in
     * targetFragments.
     */
    protected void sendDetailsBroadcast(Class<?> detailsFragment, Bundle bundle, BaseFragment target, boolean forceSendFilteredBroadcast) {
        int layoutId = 0;
        Intent switchViewIntent = null;
        Bundle intentBundle = null;

        // Extract the id of the layout
        try {
            java.lang.reflect.Method method = detailsFragment.getMethod("getLayoutIds");
            layoutId = (int)method.invoke(null);
        } catch (Throwable e) {
            Logger.error("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", detailsFragment.getName()));
            return;
        }

        // Build the switch view intent
        switchViewIntent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
        // replaceExtras drops any previous extras and copies those of bundle; the
        // DetailsActivityBundle is added afterwards, so a key of that name in bundle is
        // overwritten.
        switchViewIntent.replaceExtras(bundle);
        intentBundle = new Bundle();
        intentBundle.putInt("layout_id", layoutId);
        if (target != null) {
            // Each targeted call gets the next counter value, for example the third one gets id 3,
            // which showDetailsFragment later reads back from the target key.
            int randomId = ++fragmentTargetCounter;
            CLock.getInstance().myLock();
            {
                targetFragments.put(randomId, target);
                intentBundle.putInt("target", randomId);
            }
            CLock.getInstance().myUnlock();
        }

        switchViewIntent.putExtra("DetailsActivityBundle", intentBundle);

        // Broadcast
        if (forceSendFilteredBroadcast) {
            // Handled directly in this activity, so the details view opens even when no receiver
            // for the broadcast is registered.
            showDetailsFragment(this, switchViewIntent);
        } else {
            sendBroadcast(switchViewIntent);
        }
    }

    /**
     * Puts a fragment of the given class into R.id.main_pane and records a back stack entry named
     * after its class, the name showFragment and popBackStackToAny look for. Failures to create
     * the fragment or commit the transaction are logged, not thrown.
     */
    public void replaceFragment(Class<?> fragmentClass) {
        if (fragmentClass != null) {
            FragmentManager fragMan = getSupportFragmentManager();

            BaseFragment baseFragment = (BaseFragment) fragMan.findFragmentByTag(fragmentClass.getClass().getName());
            if (baseFragment == null) {
                try {
                    baseFragment = (BaseFragment) fragmentClass.newInstance();
                } catch (Throwable th) {
                    Logger.exception("MobileVOIP", "Could not create fragment", th);
                }
            }

            if (baseFragment != null) {
                try {
                    FragmentTransaction fragTrans = fragMan.beginTransaction();

                    fragTrans.replace(R.id.main_pane, baseFragment, baseFragment.getClass().getName());
                    fragTrans.addToBackStack(baseFragment.getClass().getName());
                    fragTrans.commit();
                } catch (Throwable th) {
                    Logger.exception("MobileVOIP", "Could not replace fragment", th);
                }
            }
        }
    }

    public MobileVoipApplication getMobileVoipApplication() {
        return ((MobileVoipApplication) getApplication());
    }
}
