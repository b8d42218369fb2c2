package solredor.MobileVoip.enums;

/**
 * The screen a push message leads to. The push's "ViewType" holds the number as decimal text;
 * 0 and unknown numbers are Unknown.
 */
public enum PushNotificationViewType {
    /**
     * The numbers come in push messages; keep each one fixed when adding types.
     */
    Unknown(0), Login(1), Register(2), Notibox(3), DynamicTest(4), CallerId(5), Contacts(6), Dialpad(7),
    History(8), Url(9), VtpProxies(10), BuyCredit(11), Diagnose(12), Feedback(13), TopUp(14);

    private final int numericType;

    PushNotificationViewType(int numericType) {
        this.numericType = numericType;
    }

    public int getNumericType() {
        return numericType;
    }

    /**
     * A number outside 0 to 14 gives Unknown, never null.
     */
    public static PushNotificationViewType fromInt(int numericType) {
        for (PushNotificationViewType type : values()) {
            if (type.numericType == numericType) {
                return type;
            }
        }
        return Unknown;
    }
}
