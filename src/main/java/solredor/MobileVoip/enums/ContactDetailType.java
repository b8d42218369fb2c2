package solredor.MobileVoip.enums;

/**
 * What ContactDetailsFragment was opened for; kept in bundles as its int value.
 */
public enum ContactDetailType {
    /**
     * The ints are stored in bundles, so keep each one fixed.
     */
    Unknown(-1), Contact(0), History(1);

    private final int value;

    ContactDetailType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any value not listed gives Unknown, never null.
     */
    public static ContactDetailType valueOf(int value) {
        for (ContactDetailType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
