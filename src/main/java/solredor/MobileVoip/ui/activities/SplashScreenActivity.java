/*
 * Shows a splash screen, then after a short pause hands off to the next screen and closes itself.
 * onCreate sets the layout, hides the title for the Callmi application type and sets the
 * orientation. onResume starts a background thread that waits up to 500 ms, picks the next
 * activity and launches it through launchActivity, which also finishes the splash. A touch wakes
 * that thread early. The static instance field points at the live splash from onCreate until
 * finish.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.log.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.VoipGain.R;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in finish, so it is non-null only while a splash exists that has
     * not been finished.
     */
    public static SplashScreenActivity instance = null;

    /**
     * Starts false, which selects the branch that pins phones to portrait; when true, the
     * orientation the device is already in is requested instead.
     */
    boolean allowAllOrientations = false;

    @Override
    public void finish() {
        // Cleared before super.finish() so instance no longer points at a finishing splash.
        instance = null;
        super.finish();
    }

    /**
     * A thread that simply waits some time (500 millisecond) and runs the
     * intent for the next activity.
     */
    private Thread delayThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.debug("ACTIVITY", "[" + SplashScreenActivity.class.getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");

        super.onCreate(savedInstanceState);

        // remember the current instance
        instance = this;

        // Set the main layout.
        setContentView(R.layout.activity_splash);

        // This test uses the configured application type, while the routing in onResume uses
        // isCallmiApp, which looks at the app name string; the two checks are separate.
        if (((MobileVoipApplication) getApplication()).userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            TextView title = (TextView) findViewById(R.id.splashscreen_title);
            title.setVisibility(View.GONE);
        }

        // The metrics feed only the log line below, which converts pixels to dp by dividing by
        // density, e.g. 1080 px at density 3.0 logs 360dp.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //log some info about screen resolution
        Logger.info("METRICS","Width: dp"+ metrics.widthPixels / metrics.density + " Height: " + metrics.heightPixels / metrics.density+"dp");
        //setting the activity orientation according to device
        if (allowAllOrientations) {
            final int orientation = getResources().getConfiguration().orientation;
            // Orientations other than portrait or landscape leave the requested orientation
            // unchanged; landscape uses the sensor variant so either landscape direction is
            // allowed.
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else {
            // Tablets, as flagged by the R.bool.isTablet resource, keep the default orientation;
            // only non-tablets are forced to portrait.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //fixed portrait
            }
        }

    }

    private boolean isCallmiApp() {
        String appName = getString(R.string.app_name);

        // Case-insensitive match on the app_name resource, so any name containing callmi in any
        // letter case counts.
        return appName.toLowerCase().contains("callmi");
    }

    @Override
    public void onResume() {

        Logger.debug("ACTIVITY", "[" + SplashScreenActivity.class.getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        super.onResume();

        final SplashScreenActivity splashActivity = this;
        // The thread waits on itself, which is the same object onTouchEvent notifies through
        // delayThread, so a tap ends the wait before 500 ms; an interrupt also ends the wait and
        // routing still goes ahead.
        delayThread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(500);
                    }
                } catch (InterruptedException ignored) {
                }

                // Callmi builds skip the policy and permission screens. Otherwise the policy
                // screen wins over the permission screen, and the permission screen is only used
                // on Android 6.0 (API 23) and later; older versions go straight to MainActivity.
                if (isCallmiApp()) {
                    launchActivity(splashActivity, MainActivity.class);
                } else {
                    if (isFirstTimePolicy()) { //policy has priority
                        launchActivity(splashActivity, GetStartedActivity.class);
                    } else if (isFirstTimePermission()) {
                        Class permissionActivityClass;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            permissionActivityClass = PermissionsActivity.class;
                        } else {
                            permissionActivityClass = MainActivity.class;
                        }

                        launchActivity(splashActivity, permissionActivityClass);
                    } else {
                        launchActivity(splashActivity, MainActivity.class);
                    }
                }

            }
        };
        // A new delay thread is created and started on every onResume.
        delayThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Skip waiting.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Synchronizes on the thread object because notifyAll requires holding its monitor;
            // this wakes the wait in run. Every event is reported as consumed.
            synchronized (delayThread) {
                delayThread.notifyAll();
            }
        }
        return true;
    }

    private void launchActivity(SplashScreenActivity splashScreenActivity, Class<?> targetActivity) {
        // Run next intent.
        Intent intent = new Intent(splashScreenActivity, targetActivity);
        // putExtras copies the extras of the intent that started the splash, so data passed to the
        // app reaches the next screen; finish then closes the splash and clears instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(getIntent());
        startActivity(intent);
        // finish splash activity
        finish();
    }

}
