package app.comm.control;

import android.graphics.Bitmap;

import contacts.model.Contact;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The phone data of one screen (contacts, call history, SMS) as the call control and the screens
 * see it; PhoneDataControl implements it.
 */
public interface CallHistoryData {

    /**
     * The contact list views; the order matches the filter lists of the contact filter dialog.
     */
    enum ContactFilter { Favorites, Phone, Voip, All }

    enum CallLogResolveState { Idle, Resolving, Resolved }

    enum RoamingState { no_mobile_network, roaming, no_valid_Operator, not_roaming }

    /**
     * One row of the call history: consecutive calls with the same number. callTypes maps 0..count
     * to the call type of each of them, newest first.
     */
    class CallEntry {
        public String name;
        public String number;
        public Calendar date;
        /**
         * Starts at 0 with the first call already stored under key 0, so count is one less than
         * the calls in the row; three calls give count 2 and keys 0 to 2.
         */
        public int count = 0;
        public HashMap<Integer, Integer> callTypes = new HashMap<>();
        public Bitmap photo;
        /** The contact's name when the number belongs to a known contact, else empty. */
        public String label = "";
        public Contact.ContactType type = Contact.ContactType.Unknown;

        public CallEntry(String name, String number, Calendar date, int callType, Bitmap photo) {
            this.name = name;
            this.number = number;
            this.date = date;
            this.photo = photo;
            // Key 0 holds the newest call, the one this entry is built from.
            callTypes.put(0, callType);
        }
    }

    void insertSms(SmsStorage.SmsMessage sms);

    void updateSms(SmsStorage.SmsMessage sms);

    /** Mobile country code of the SIM operator, or -1. */
    int getSimMobileCountryCodeValue();

    /** Mobile network code of the SIM operator, or -1. */
    int getSimMobileNetworkCodeValue();

    RoamingState getRoamingState();

    void resetCallLogState(boolean force);

    void onLocalAccessCallEnded();
}
