package shared.MobileVoip;

/**
 * The other party (B-number) of an SMS; it keys the conversation the message belongs to.
 */
public class SmsRef {
    /**
     * Fixed at creation. equals is not overridden, so two refs for one number are different
     * objects.
     */
    private final String bnr;
    private boolean pending = false;

    public SmsRef(String bnr) {
        this.bnr = bnr;
    }

    public String getBnr() {
        return bnr;
    }

    /**
     * True while a message with this reference waits for its send result.
     */
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public String toString() {
        // Gives the bare B-number, with no pending state.
        return bnr;
    }
}
