package solredor.MobileVoip.enums;

/**
 * The top-level tabs of TabControlFragment. The value of a tab is its position in the pager when
 * all tabs are shown, and the id of its container view.
 */
public enum TabFragmentType {
    /**
     * Unknown's -1 is neither a pager position nor a container id.
     */
    Unknown(-1), Call(0), Message(1), MobileTopUp(2);

    private final int value;

    TabFragmentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
