package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

/**
 * Base of the main screen: the navigation drawer around the main pane, and the hooks the main
 * screen fills in.
 */
public abstract class MobileApplicationTabActivity extends DrawerBaseActivity {

    /**
     * Sets up the navigation drawer; call after setContentView and before fragments are added.
     */
    protected void initializeLayout() {
        setupDrawer();
    }

    protected abstract void setFooterVisible(boolean visible);

    /**
     * Handles a push notification that the start intent carries.
     */
    public abstract void checkForDelayedNotifications();

    /**
     * Runs once the activity has been created and its layout set up.
     */
    public abstract void onAfterInit();

    public abstract void hideLastAlertDialog();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onStart and onRestoreInstanceState, so onAfterInit sees any
        // restored state.
        onAfterInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also after onNewIntent, which replaces the intent read here.
        checkForDelayedNotifications();
    }
}
