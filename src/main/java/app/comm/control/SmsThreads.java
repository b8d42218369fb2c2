/*
 * Builds conversations from one fetchSms call. The messages arrive oldest first and are grouped by
 * number in a LinkedHashMap, with the display name looked up once per number. The groups are then
 * sorted by the date of their newest message, newest first, and passed to the optional listener as
 * well as returned. Both entry points go through loadConversationsFor.
 */
package app.comm.control;

import app.comm.control.ContactSyncHandler.ContactInfo;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.AvatarLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import shared.MobileVoip.SmsRef;

/**
 * Groups the stored SMS messages into conversations, one per number, newest conversation first.
 */
public class SmsThreads {

    public interface ThreadsListener {
        void onThreadsResolved(Object sender, boolean result, ArrayList<Conversation2> threads);
    }

    /**
     * The messages exchanged with one number, oldest first.
     */
    public static class Conversation2 {
        private final String displayName;
        /**
         * Filled by SmsThreads in fetch order, so the last element is the newest message.
         */
        private final ArrayList<SmsStorage.SmsMessage> messages = new ArrayList<>();

        public Conversation2(String displayName) {
            this.displayName = displayName;
        }

        public ArrayList<SmsStorage.SmsMessage> getMessages() {
            return messages;
        }

        public SmsStorage.SmsMessage getLastMessage() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        /** The name of the contact with this number, or the number. */
        public String getDisplayName() {
            return displayName;
        }
    }

    private final PhoneDataControl control;

    public SmsThreads(PhoneDataControl control) {
        this.control = control;
    }

    public ArrayList<Conversation2> loadConversations(Object sender, ThreadsListener listener) {
        return loadConversationsFor(sender, listener, null);
    }

    public void refreshConversations(Object sender, ThreadsListener listener) {
        // Same as loadConversations but drops the returned list; only the listener gets the
        // result.
        loadConversationsFor(sender, listener, null);
    }

    /**
     * Reads the conversations of the given numbers (all for null), hands them to the listener and
     * returns them.
     */
    public ArrayList<Conversation2> loadConversationsFor(Object sender, ThreadsListener listener, ArrayList<SmsRef> refs) {
        ArrayList<Conversation2> threads = new ArrayList<>();
        boolean result = true;
        try {
            LinkedHashMap<String, Conversation2> byNumber = new LinkedHashMap<>();
            // fetchSms also reports to the storage's own listener, with the same sender, before
            // the messages are grouped here.
            for (SmsStorage.SmsMessage sms : control.getSmsStorage().fetchSms(sender, refs)) {
                Conversation2 conversation = byNumber.get(sms.ref.getBnr());
                // A conversation is created only together with its first message, so none is empty
                // and getLastMessage never returns null in the comparator below.
                if (conversation == null) {
                    ContactInfo contact = AvatarLoader.getInstance().findContact(sms.ref.getBnr());
                    // Falls back to the number when no contact, or no contact name, is found.
                    conversation = new Conversation2(contact != null && contact.displayName != null ? contact.displayName : sms.ref.getBnr());
                    byNumber.put(sms.ref.getBnr(), conversation);
                }
                conversation.messages.add(sms);
            }
            threads.addAll(byNumber.values());
            // The sort is stable, so conversations whose newest messages share a date keep the
            // order in which their numbers first appeared.
            Collections.sort(threads, new Comparator<Conversation2>() {
                @Override
                public int compare(Conversation2 a, Conversation2 b) {
                    return b.getLastMessage().date.compareTo(a.getLastMessage().date);
                }
            });
        } catch (Throwable e) {
            // A failure reports false; if reading or grouping failed, the list handed over is
            // empty.
            Logger.error("SMSTHREADS", "loadConversations", e);
            result = false;
        }
        if (listener != null)
            listener.onThreadsResolved(sender, result, threads);
        return threads;
    }
}
