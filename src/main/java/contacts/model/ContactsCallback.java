package contacts.model;

import shared.MobileVoip.CallLogManager;

/**
 * Receives the call log results (recent calls, deletes) that back a contact's call history.
 */
public interface ContactsCallback extends CallLogManager.CallLogListener {
}
