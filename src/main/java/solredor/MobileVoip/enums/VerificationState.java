/*
 * Maps each verification step to the stable number stored in bundles, and back.
 */
package solredor.MobileVoip.enums;

/**
 * The step VerificationWizardDetailFragment opens first; kept in bundles as its int value.
 */
public enum VerificationState {
    unknown(0), addCallerId(1), verificationSelectMethod(2), verificationEnterCode(3), verificationAutoVerify(4);

    private final int value;

    VerificationState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String); for example 3 gives verificationEnterCode, and 7
     * gives unknown.
     */
    public static VerificationState valueOf(int value) {
        for (VerificationState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return unknown;
    }
}
