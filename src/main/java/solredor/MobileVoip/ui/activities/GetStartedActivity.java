/*
 * Shows the first-run privacy policy screen. The user must tick the policy checkbox before the
 * button stores acceptance in the startup_prefs preferences and moves on. The next screen is
 * PermissionsActivity from Android 6.0 (API 23), where runtime permissions exist, and MainActivity
 * before that; this screen finishes either way. A text link opens the policy through an
 * ACTION_VIEW intent. Screen views and clicks are reported through the VOIP service's analytics
 * calls whenever the application instance exists.
 */
package solredor.MobileVoip.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.VoipGain.R;

import shared.MobileVoip.MobileApplication;

public class GetStartedActivity extends BaseActivity {
    
    /**
     * Bound to the layout views in onCreate, after setContentView.
     */
    CheckBox policyCheckBox;
    Button permissionButton;
    TextView privacyPolicyView;

    // <editor-fold defaultstate="collapsed" desc="Members">
    
    public static GetStartedActivity instance3 = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    private void openPrivacyPolicy(String policyFor)
    {
        // Picks one of two policy link resources: one for any of four names compared ignoring
        // case, the other for every other name. The link opens only when canHandleIntent reports a
        // handler. A null name, no handler, or a failed start each show the same warning toast.
        Uri uri;

        if (policyFor != null)
        {
            if(    policyFor.compareToIgnoreCase("sipgo") == 0
                || policyFor.compareToIgnoreCase("softdialer") == 0
                || policyFor.compareToIgnoreCase("yourdialer") == 0
                || policyFor.compareToIgnoreCase("mobicalls") == 0
                ) {
                    uri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
            }
            else {
                uri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
            }
            final Intent policyActivityIntent = new Intent(Intent.ACTION_VIEW, uri);

            if(BaseActivity.canHandleIntent(this, policyActivityIntent)) {
                try {
                    {
                        // The analytics event carries the policy name as its label and is sent
                        // before the browser opens.
                        if(MobileApplication.instance != null)
                            MobileApplication.instance.getVoipService().sendEventWithValue(
                                    getResources().getString(R.string.AnalyticsCategories_Permissions),
                                    getResources().getString(R.string.AnalyticsEventAction_PermissionsViewPrivacy),
                                    policyFor,
                                    1L);
                    }                        
                    this.startActivity(policyActivityIntent);
                }
                catch (final ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString( R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                    // The toast is placed at the top centre, 100 pixels down.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    private void openNextScreen() {
        Intent startIntent;

        // Runtime permissions exist only from API 23, so older devices skip the permissions
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startIntent = new Intent(this, PermissionsActivity.class);
            startActivity(startIntent);
        }
        else {
            startIntent = new Intent(this, MainActivity.class);
            startActivity(startIntent);
        }
        // Finishing keeps this screen off the back stack once the user has moved on.
        finish();
    }

    private void markPolicyAccepted() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // FirstTimePolicy set to false marks the policy as accepted. commit writes synchronously,
        // so the flag is stored before openNextScreen runs.
        editor.putBoolean("FirstTimePolicy", false);
        editor.commit();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        instance3 = this;
        
        if (MobileApplication.instance != null) {
            MobileApplication.instance.getVoipService().sendScreenView("Get Started");
        }
        policyCheckBox = (CheckBox) findViewById(R.id.policy_checkbox);
        permissionButton = (Button) findViewById(R.id.permission_button);
        privacyPolicyView = (TextView) findViewById(R.id.view_privacy_policy);
        
        // Button color follows the checkbox state
        policyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Button));
                } else {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ButtonTransparentPressed));
                }
            }
        });
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the button with the box unticked does nothing.
                if (policyCheckBox.isChecked()) {
                    if (MobileApplication.instance != null) {
                        MobileApplication.instance.getVoipService().sendEventWithValue(
                                getResources().getString(R.string.AnalyticsCategories_Permissions),
                                getResources().getString(R.string.AnalyticsEventAction_PermissionsAcceptPrivacy),
                                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                    }
                    markPolicyAccepted();
                    openNextScreen();
                }
            }
        });
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app name serves as the policy name, and it selects which link
                // openPrivacyPolicy opens.
                openPrivacyPolicy(getString(R.string.app_name));
            }
        });
    }
    // </editor-fold>
}
