package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.log.Logger;

/**
 * Keeps a call alive while it runs: MobileVoipApplication binds it when a call starts and unbinds
 * it when the call ends, and AppCommunicationControl puts it in the foreground with the
 * ongoing-call notification it builds (startForeground / stopForeground).
 */
public class ActiveCallService extends Service {

    /**
     * Hands the bound service to the application in the same process.
     */
    public class LocalBinder extends Binder {
        /**
         * Only valid within the same process: the caller gets this service object itself, not a
         * proxy.
         */
        public ActiveCallService getService() {
            return ActiveCallService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("ACTIVECALLSERVICE", "[" + ActiveCallService.class.getName() + "] onBind()");
        // Every bind gets the same binder.
        return binder;
    }
}
