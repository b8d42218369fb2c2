/*
 * Declares the single callback for an SMS outcome. SmsResult keeps explicit ids 0 to 2, and parse
 * throws InvalidParameterException for any other id rather than defaulting, so an unexpected code
 * surfaces as an exception.
 */
package GarleLin.Sms;

import java.security.InvalidParameterException;

/**
 * Result of an SMS sent with Sms.SendSms.
 */
public interface ISms {
    void ISmsResult(int iSystemReference, SmsResult eSmsResult, String sOptionsResultString);

    enum SmsResult {
        Success(0), BalanceTooLow(1), Failed(2);

        private final int id;

        SmsResult(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static SmsResult parse(int id) {
            for (SmsResult result : values()) {
                if (result.id == id) {
                    return result;
                }
            }
            throw new InvalidParameterException("SmsResult " + id);
        }
    }
}
