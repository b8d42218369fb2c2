package solredor.MobileVoip.enums;

/**
 * The body shown inside a tab container (the Call tab's sub tabs and the container bodies).
 */
public enum BodyFragmentType {
    Unknown, Dialer, Contacts, History, Message, MobileTopUp, DebugSettings, EventList, Overview
}
