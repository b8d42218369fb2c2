package app.comm.control;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import shared.MobileVoip.MobileApplication;

/**
 * Keeps the VoIP contacts the engine sends for the logged-on account and tells the phone-data
 * handlers when they change.
 */
public class ChatHandler implements ContactSyncHandler {

    /**
     * Keyed by contact id in first-insertion order; replacing a contact under an existing id keeps
     * its place.
     */
    private final LinkedHashMap<String, VoipContact> contacts = new LinkedHashMap<>();
    /**
     * Holds each listener at most once; addListener ignores a repeat.
     */
    private final ArrayList<ContactsListener> listeners = new ArrayList<>();

    /** The list is kept in memory: it holds what the engine has sent since the process started. */
    public ChatHandler(Context context, MobileApplication application) {
    }

    @Override
    public synchronized VoipContact[] getVoipContacts() {
        // A new array on each call, empty when nothing has been received.
        return contacts.values().toArray(new VoipContact[0]);
    }

    @Override
    public synchronized void addListener(ContactsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(ContactsListener listener) {
        listeners.remove(listener);
    }

    /**
     * One contact of the account's VoIP contact list, as the engine reports it. A contact with
     * the same id replaces the earlier one. Its VoIP address is userId@userDomain; the phone
     * numbers follow as phone addresses.
     */
    public void addVoipContact(String contactId, String userId, String userDomain, String internalName,
                               int isVerified, String[] phoneNumbers, int[] phoneKeys) {
        ArrayList<VoipContact.Address> addresses = new ArrayList<>();
        // A null or empty domain leaves the bare user id; user id u1 with domain d1 gives u1@d1.
        String voipAddress = userDomain == null || userDomain.isEmpty() ? userId : userId + "@" + userDomain;
        addresses.add(new VoipContact.Address(voipAddress, VoipContact.Address.Type.Voip));
        // Without phone numbers the contact has only its VoIP address.
        if (phoneNumbers != null) {
            for (String number : phoneNumbers) {
                addresses.add(new VoipContact.Address(number, VoipContact.Address.Type.Phone));
            }
        }
        synchronized (this) {
            contacts.put(contactId, new VoipContact(internalName, userId, voipAddress, addresses));
        }
        // Listeners run outside the lock, on the caller's thread.
        notifyChanged();
    }

    /** Forgets the list, before the engine sends it again or when the account logs off. */
    public void clearVoipContacts() {
        synchronized (this) {
            contacts.clear();
        }
        // Notifies even when the list was already empty.
        notifyChanged();
    }

    private void notifyChanged() {
        ArrayList<ContactsListener> current;
        synchronized (this) {
            // Copied under the lock, so a listener may add or remove listeners, or read the
            // contacts, without a ConcurrentModificationException.
            current = new ArrayList<>(listeners);
        }
        for (ContactsListener listener : current) {
            listener.onContactsChanged(this);
        }
    }
}
