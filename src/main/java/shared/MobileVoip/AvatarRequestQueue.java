package shared.MobileVoip;

import app.comm.control.ContactSyncHandler;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.AvatarLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks up the contact (name and avatars) of phone numbers one at a time, in the order asked, on
 * its own thread. Every request is answered, with an empty array when nothing is found.
 */
public class AvatarRequestQueue {

    public static final AvatarRequestQueue queue = new AvatarRequestQueue();

    /**
     * A single thread keeps lookups in request order. Nothing here shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private AvatarRequestQueue() {
    }

    public void requestAvatar(final ContactSyncHandler.AvatarListener listener, final String number) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ContactSyncHandler.ContactInfo[] contacts = new ContactSyncHandler.ContactInfo[0];
                try {
                    ContactSyncHandler.ContactInfo info = AvatarLoader.getInstance().findContact(number);
                    if (info != null)
                        contacts = new ContactSyncHandler.ContactInfo[] { info };
                } catch (Throwable e) {
                    Logger.error("MobileVoip", "requestAvatar", e);
                }
                // The listener is called on the worker thread, not on the main thread.
                listener.onAvatarLoaded(new ContactSyncHandler.AvatarRequest(number), contacts);
            }
        });
    }
}
