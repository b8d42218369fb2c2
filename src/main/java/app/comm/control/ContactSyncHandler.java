package app.comm.control;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The VoIP contacts of the account, kept in sync with the service, and the contact look-ups
 * (name, avatars) made by phone number.
 */
public interface ContactSyncHandler {

    interface ContactsListener {
        /**
         * The sender is passed so that one listener can serve more than one handler.
         */
        void onContactsChanged(ContactSyncHandler sender);
    }

    interface AvatarListener {
        void onAvatarLoaded(AvatarRequest request, ContactInfo[] contacts);
    }

    /** Never null; an empty array when there are no VoIP contacts. */
    VoipContact[] getVoipContacts();

    void addListener(ContactsListener listener);

    void removeListener(ContactsListener listener);

    /**
     * A look-up by key, the phone number asked for (may be null).
     */
    class AvatarRequest {
        private final String key;

        public AvatarRequest(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * What a look-up found for a number: the contact's name and its small and large avatars (each
     * may be null).
     */
    class ContactInfo {
        public String displayName;
        public Bitmap smallAvatar;
        public Bitmap largeAvatar;

        public ContactInfo(String displayName, Bitmap smallAvatar, Bitmap largeAvatar) {
            this.displayName = displayName;
            this.smallAvatar = smallAvatar;
            this.largeAvatar = largeAvatar;
        }
    }

    class VoipContact {
        public String name;
        public String alias;
        public String number;
        public ArrayList<Address> addresses;

        public VoipContact(String name, String alias, String number, ArrayList<Address> addresses) {
            // A null name, alias or number becomes an empty string, so the getters never return
            // null.
            this.name = name == null ? "" : name;
            this.alias = alias == null ? "" : alias;
            this.number = number == null ? "" : number;
            // A given list is kept as it is, not copied, so later changes by the caller show here.
            this.addresses = addresses == null ? new ArrayList<Address>() : addresses;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public static class Address {
            public enum Type { Phone, Voip }

            public String number;
            public Type type;

            /**
             * Unlike VoipContact, neither field is guarded against null.
             */
            public Address(String number, Type type) {
                this.number = number;
                this.type = type;
            }
        }
    }
}
