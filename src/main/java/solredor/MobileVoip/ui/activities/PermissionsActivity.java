/*
 * Asks for the runtime permissions the app uses and then always continues to MainActivity.
 * onCreate collects the six checked permissions that are still denied into pendingPermissions. The
 * button marks the screen as shown in startup_prefs, then either requests that list or, when it is
 * empty, opens MainActivity at once. When the system returns results, the answer for each of four
 * permissions is sent as an analytics event, and MainActivity opens whether or not anything was
 * granted.
 */
package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.Logger;

import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class PermissionsActivity extends BaseActivity {
    // <editor-fold defaultstate="collapsed" desc="Members">
    
    private Button permissionButton;
    /**
     * Created in onCreate and rebuilt by collectMissingPermissions, which must run before
     * requestPendingPermissions reads it.
     */
    private List<String> pendingPermissions;

    /**
     * Set in onCreate and cleared in the overridden finish.
     */
    public static PermissionsActivity instance4 = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    private boolean addIfNotGranted(String permission) {
        boolean missing;
        // Returns true and queues the permission only when its check reports PERMISSION_DENIED.
        int result = ContextCompat.checkSelfPermission(this, permission);
        
        missing = result == PackageManager.PERMISSION_DENIED;
        if (missing) {
            pendingPermissions.add(permission);
        }
        return missing;
    }
    
    private void requestPendingPermissions() {
        if (pendingPermissions.size() > 0) {
            // Request code 1 is used; onRequestPermissionsResult does not check the code.
            ActivityCompat.requestPermissions(this, 
                    pendingPermissions.toArray(new String[pendingPermissions.size()]),
                    1);
        }
        else {
            openMainActivity2();
        }
    }

    /**
     * Check if all permissoins are granted and collect all that are not
     * into pendingPermissions list
     */
    private void collectMissingPermissions() {
        // The list is cleared first so a repeated call does not queue duplicates. The order below
        // is the order in which permissions are requested.
        pendingPermissions.clear();
        
        addIfNotGranted(Manifest.permission.CALL_PHONE);
        addIfNotGranted(Manifest.permission.READ_PHONE_STATE);
        addIfNotGranted(Manifest.permission.READ_CALL_LOG);
        addIfNotGranted(Manifest.permission.WRITE_CALL_LOG);
        addIfNotGranted(Manifest.permission.READ_CONTACTS);        
        addIfNotGranted(Manifest.permission.RECORD_AUDIO);
    }
    
    private void openMainActivity2() {
        Intent startIntent = new Intent(this, MainActivity.class);
        startActivity(startIntent);
        // Finishing keeps this screen off the back stack.
        finish();
    }

    private void markPermissionsShown() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The flag is written when the button is pressed, before the system dialog appears, so the
        // screen counts as shown even if the request is dismissed.
        editor.putBoolean("FirstTimePermission", false);
        editor.commit();
    }
    // </editor-fold>

    @Override
    public void finish() {
        // Runs for every finish, including the one in openMainActivity2, so instance4 never refers
        // to a finished screen this way.
        instance4 = null;
        super.finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);

        instance4 = this;
        
        if (MobileApplication.instance != null) {
            MobileApplication.instance.getVoipService().sendScreenView("Permissions");
        }
        pendingPermissions = new ArrayList<String>();
        permissionButton = (Button) findViewById(R.id.permission_button);
                
        // Permissions are checked once, at creation; ones granted later are still in the list.
        collectMissingPermissions();
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markPermissionsShown();
                requestPendingPermissions();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults is read at the same index as permissions. Empty arrays, as from an
        // interrupted request, skip the loop and go straight to MainActivity.
        for (int i=0; i<permissions.length; i++)
        {
            String analyticsAction = "";

            Logger.debug("PERMISSIONS", "Permission: " + permissions[i] + ", grantResults: " + grantResults[i]);

            if (permissions[i].contentEquals(android.Manifest.permission.CALL_PHONE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsAccepted);
                else
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsDenied);
            }
            else if (permissions[i].contentEquals(android.Manifest.permission.READ_CALL_LOG)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogAccepted);
                else
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogDenied);
            }
            else if (permissions[i].contentEquals(android.Manifest.permission.READ_CONTACTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsAccepted);
                else
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsDenied);
            }
            else if (permissions[i].contentEquals(android.Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecordAudioAccepted);
                else
                    analyticsAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecoorAudioDenied);
            }

            // READ_PHONE_STATE and WRITE_CALL_LOG match no branch above, so they leave the action
            // empty and send no event.
            if (!analyticsAction.isEmpty()) {
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getVoipService().sendEventWithValue(
                            getBaseContext().getResources().getString(R.string.AnalyticsCategories_Permissions),
                            analyticsAction,
                            getBaseContext().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                }
            }
        }
        // The next screen opens regardless of what was granted.
        openMainActivity2();
    }
}
