package GarleLin.UserAccount;

/**
 * One way of verifying a phone number that the server allows for the account.
 */
public class VerificationType {
    public VerifyType type;

    public VerificationType(VerifyType type) {
        this.type = type;
    }

    public enum VerifyType {
        /**
         * The constant names are the keys of "allowed_types".
         */
        tpSms, tpNarrator, tpHaveCode, tpAutoVerify
    }
}
