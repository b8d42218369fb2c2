package GarleLin.Chat;

/**
 * One chat conversation as the engine lists it.
 */
public class Conversation {
    public String sOtherParty;
    public int iUnreadCount;

    /**
     * This is ToString, not toString, so printing a Conversation does not use it.
     */
    public String ToString() {
        return "OtherParty=" + sOtherParty + " Unread=" + iUnreadCount;
    }
}
