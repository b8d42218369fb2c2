package solredor.MobileVoip.enums;

/**
 * What EventListFragment lists. m_iValue is the ordinal, as EventListFragment reads it back
 * through values().
 */
public enum EventListType {
    Unknown, StateChanges, Events;

    /**
     * Moving a constant changes the value it is stored and read back as.
     */
    public final int m_iValue = ordinal();
}
