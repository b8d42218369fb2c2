/*
 * Android application that chooses the product type from its own display name, configures the
 * shared MobileApplication, and manages the binding to ActiveCallService. The constructor installs
 * a ServiceHolder whose release unbinds the call service. activeCallService and serviceBound are
 * changed under CLock by bindCallService, unbindCallService and the two ServiceConnection
 * callbacks. A new call reaches the call screen through
 * CallActivity.instance2.onCallServiceConnected, either straight away when the service is already
 * bound or from onServiceConnected once binding finishes.
 */
package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import solredor.VoipGain.R;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.ServiceHolder;

public class MobileVoipApplication extends MobileApplication {
    /**
     * Set only by onServiceConnected and cleared only by onServiceDisconnected; unbinding leaves
     * it in place.
     */
    private ActiveCallService activeCallService;
    /**
     * Set when the connection callback arrives, not when bindService is requested, so a second
     * bind request before the callback is not blocked by this flag.
     */
    private boolean serviceBound = false;

	public MobileVoipApplication(){
		super();
		Logger.info("MOBILEVOIPAPPLICATION","["+MobileVoipApplication.class.getName()+"] Constructing MobileVoipApplication");
		// The call service binding is what MobileApplication.stop releases.
		ServiceHolder.instance = new ServiceHolder() {
			@Override
			public void release() {
				unbindCallService();
			}
		};
	}
	
    @Override
    protected void initializeApp() {
        // Defaults to MobileVoip. The name is lower-cased and the first matching prefix wins, e.g.
        // "SipGo Phone" becomes "sipgo phone" and selects SipGo; a null or unmatched name keeps
        // the default.
        IConfigurationStorage.ApplicationType AppType = IConfigurationStorage.ApplicationType.MobileVoip;
        String packetName = getAppName();
        if (null != packetName) {
            if (packetName.toLowerCase().startsWith("sipgo")) {
                AppType = IConfigurationStorage.ApplicationType.SipGo;
            } else if (packetName.toLowerCase().startsWith("yourdialer")) {
                AppType = IConfigurationStorage.ApplicationType.YourDialer;
            } else if (packetName.toLowerCase().startsWith("softdialer")) {
                AppType = IConfigurationStorage.ApplicationType.SoftDialer;
            } else if (packetName.toLowerCase().startsWith("mobicalls")) {
                AppType = IConfigurationStorage.ApplicationType.MobiCalls;
            } else if (packetName.toLowerCase().startsWith("callmi")) {
                AppType = IConfigurationStorage.ApplicationType.Callmi;
            }
        }
        Logger.info("MV_APPLICATION","["+MobileVoipApplication.class.getName()+"] init()");

        // The app name goes into both name arguments, together with the splash and main activity
        // classes and the app_name string and icon resource ids.
        configure(0, AppType, IConfigurationStorage.Platform.platformAndroid, packetName, packetName, SplashScreenActivity.class, -1, -1, -1, -1, -1, -1, -1, -1, R.string.app_name, R.drawable.icon, MainActivity.class);
    }

    public String getAppName() {
        String name =  getResources().getString(R.string.app_name);
        return name;
    }

    private ServiceConnection serviceConnection =  new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            CLock.getInstance().myLock();
            DebugLog.begin();
            try {
                // Clearing the reference makes isServiceBound report false from now on, even if
                // serviceBound were stale.
                activeCallService = null;
                serviceBound = false;
            } finally{
                DebugLog.end();
                CLock.getInstance().myUnlock();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CLock.getInstance().myLock();
            DebugLog.begin();
            try {
                // The cast works only for the in-process binder that ActiveCallService returns;
                // any other binder type throws ClassCastException.
                ActiveCallService.LocalBinder localBinder = (ActiveCallService.LocalBinder) binder;
                activeCallService = localBinder.getService();
                serviceBound = true;
                // Assumes the call screen exists when the service connects; if it is null
                // this throws, but the lock is still released by the finally block.
                CallActivity.instance2.onCallServiceConnected();
            } finally{
                DebugLog.end();
                CLock.getInstance().myUnlock();
            }
        }
    };

    public ActiveCallService getCallService() {
        return activeCallService;
    }

    /** True while a call, a P2P session or a call-back call is in progress. */
    public boolean hasPendingCall() {
        return callEventsHandler.isCallInProgress();
    }

    /** The call screen was opened for a new call: the call service is bound, and once it is connected the screen starts the call. */
    public void handleNoPendingCall() {
        // When already bound, the screen is told at once because onServiceConnected will not fire
        // again; otherwise the notice arrives later through the connection callback.
        if (isServiceBound()) CallActivity.instance2.onCallServiceConnected(); else bindCallService();
    }

    /**
     * Resets a stale true flag whenever no service instance is held. It takes no lock itself, so
     * callers that need a consistent answer must hold CLock.
     */
    public boolean isServiceBound() {
        if (null == activeCallService) {
            serviceBound = false;
        }
        return serviceBound;
    }

    public void bindCallService() {
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            // A repeated request while bound only logs a warning, so bindService is never called
            // twice for one live connection.
            if (!serviceBound) {
                Logger.trace("APPLICATION", "Bind service");
                // BIND_AUTO_CREATE starts the service if it is not running; the bound state is
                // recorded later in onServiceConnected.
                bindService(new Intent(this, ActiveCallService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Logger.warn("APPLICATION", "Service already bound");
            }
        } finally{
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }

    public void unbindCallService() {
        CLock.getInstance().myLock();
        DebugLog.begin();
        try {
            Logger.trace("APPLICATION", "Unbind service");

            // Checked through isServiceBound, so unbindService is skipped when no service instance
            // was ever received.
            if (this.isServiceBound()) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } finally{
            DebugLog.end();
            CLock.getInstance().myUnlock();
        }
    }

}
