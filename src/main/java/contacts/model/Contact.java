package contacts.model;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import app.comm.control.ContactSyncHandler;

import java.util.ArrayList;

/**
 * One contact of the contact lists: a phone contact or a VoIP contact with its numbers, type,
 * favorite flag, avatars and last-call hint. Contacts sort by name, ignoring case.
 */
public class Contact implements Comparable<Contact> {

    public enum ContactType {
        /**
         * getValue gives the stored numbers and fromValue maps them back, so existing numbers must
         * keep their meaning.
         */
        Unknown(0), Phone(1), Voip(2);

        private final int value;

        ContactType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values give Unknown.
         */
        public static ContactType fromValue(int value) {
            for (ContactType type : values()) {
                if (type.value == value)
                    return type;
            }
            return Unknown;
        }
    }

    /**
     * One number of the contact with its type label (such as "Mobile").
     */
    public static class ContactNumber {
        public String number;
        public String label;

        public ContactNumber(String number, String label) {
            this.number = number;
            this.label = label;
        }
    }

    private String id;
    private String name;
    private String number;
    /**
     * Kept in insertion order; the first added number is the one calls use.
     */
    private final ArrayList<ContactNumber> numbers = new ArrayList<>();
    private ContactType type = ContactType.Unknown;
    private boolean favorite = false;
    private boolean dialable = true;
    private Bitmap cachedAvatar;
    private Bitmap photo;
    private boolean lastCalled = false;
    private String lastCallTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The primary number; for keypad searches it may hold the keypad digits of the name.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ContactNumber addNumber(String number, String label) {
        // Numbers added here never have a null label; a missing label becomes an empty string.
        ContactNumber contactNumber = new ContactNumber(number, label == null ? "" : label);
        numbers.add(contactNumber);
        return contactNumber;
    }

    public ContactNumber[] getNumbers() {
        // Returns a new array each call. Changing the array leaves the contact's list alone, but
        // the ContactNumber objects are shared.
        return numbers.toArray(new ContactNumber[0]);
    }

    /**
     * The added numbers; a contact without added numbers lists its primary number, if any.
     */
    public ArrayList<String> getNumberList() {
        ArrayList<String> result = new ArrayList<>();
        for (ContactNumber contactNumber : numbers)
            result.add(contactNumber.number);
        // The primary number is only a fallback. Once any number is added it is left out, even
        // when it differs.
        if (result.isEmpty() && number != null && !number.isEmpty())
            result.add(number);
        return result;
    }

    /**
     * The number a call to this contact uses: its first number, or null.
     */
    public String getOutgoingNumber() {
        ArrayList<String> list = getNumberList();
        // With numbers "123" and "456" this gives "123". With none added and primary "789" it
        // gives "789". With neither it gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setDialable(boolean dialable) {
        this.dialable = dialable;
    }

    public boolean hasCachedAvatar() {
        return cachedAvatar != null;
    }

    public Bitmap getCachedAvatar() {
        return cachedAvatar;
    }

    public void setCachedAvatar(Bitmap avatar) {
        cachedAvatar = avatar;
    }

    /**
     * Takes the small avatar of a looked-up contact; null keeps the current one.
     */
    public void setAvatar(ContactSyncHandler.ContactInfo info) {
        if (info != null && info.smallAvatar != null)
            cachedAvatar = info.smallAvatar;
    }

    public boolean hasPhoto() {
        return photo != null;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public boolean isLastCalled() {
        return lastCalled;
    }

    public void setLastCalled(boolean lastCalled) {
        this.lastCalled = lastCalled;
    }

    public String getLastCallTime() {
        return lastCallTime;
    }

    public void setLastCallTime(String lastCallTime) {
        this.lastCallTime = lastCallTime;
    }

    /**
     * Digits only; with keypadLetters, letters first become their keypad digits. Null gives "".
     */
    public static String normalizeNumber(String number, boolean keypadLetters) {
        if (number == null)
            return "";
        if (keypadLetters)
            number = PhoneNumberUtils.convertKeypadLettersToDigits(number);
        return normalizeDigits(number);
    }

    public static String normalizeDigits(String number) {
        if (number == null)
            return "";
        // Drops '+', spaces, brackets and dashes too: "+1 (555) 010-0199" gives "15550100199".
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public int compareTo(Contact another) {
        // Contacts without a name sort after all named ones, and two unnamed ones compare equal.
        if (name == null)
            return another.name == null ? 0 : 1;
        if (another.name == null)
            return -1;
        // "anna" and "Anna" compare as 0, so this order does not agree with equals, which is not
        // overridden.
        return name.compareToIgnoreCase(another.name);
    }
}
