package app.core.tasks;

import android.os.AsyncTask;

import app.log.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Fetches the stored push messages of the current account off the UI thread; the notification box
 * fills its list when PUSH_MESSAGES_LOADED arrives.
 */
public class PushMessagesTask extends AsyncTask<Void, Void, Void> {
    private final MobileVoipApplication application;

    public PushMessagesTask(MobileVoipApplication application) {
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Logger.debug("PUSHMESSAGESTASK", "Fetch the push messages");
        application.contactsHandler.loadMessages();
        return null;
    }
}
