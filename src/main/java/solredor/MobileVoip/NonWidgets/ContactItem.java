package solredor.MobileVoip.NonWidgets;

/**
 * One phone row of the contact details: a number and its type label. Rows sort by label, then by
 * number.
 */
public class ContactItem implements Comparable<ContactItem> {
    public String number;
    public String label;

    public ContactItem(String number, String label) {
        this.number = number;
        this.label = label;
    }

    @Override
    public int compareTo(ContactItem another) {
        int result = compare(label, another.label);
        return result != 0 ? result : compare(number, another.number);
    }

    /**
     * Null sorts after any text, and two nulls are equal. Letters compare without regard to case,
     * so "Home" and "home" tie and the number decides.
     */
    private static int compare(String a, String b) {
        if (a == null)
            return b == null ? 0 : 1;
        if (b == null)
            return -1;
        return a.compareToIgnoreCase(b);
    }
}
