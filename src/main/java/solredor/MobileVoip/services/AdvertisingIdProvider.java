package solredor.MobileVoip.services;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import shared.MobileVoip.MobileApplication;

/**
 * Reads the device's advertising id through Google Play services off the UI thread and hands the
 * answer, or the reason there is none, to the listener on the UI thread.
 */
public class AdvertisingIdProvider {

    public interface Listener {
        void onSuccess(AdInfo adInfo);
        void onError(Exception exception);
    }

    public static class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static void requestAdvertisingId(final MobileApplication application, final Listener listener) {
        // Created before the thread starts, so both callbacks run on the main thread whichever
        // thread made the request.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Play services refuses this call on the UI thread.
                    final AdInfo adInfo = new AdInfo(AdvertisingIdClient.getAdvertisingIdInfo(application).getId());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(adInfo);
                        }
                    });
                } catch (final Exception exception) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception);
                        }
                    });
                }
            }
        }, "AdvertisingId").start();
    }
}
