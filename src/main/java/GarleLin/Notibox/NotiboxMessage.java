package GarleLin.Notibox;

/**
 * One notibox (push) message: its server status id and creation time, its JSON content, the
 * account it belongs to and its outbox status (an IUserAccount.OutboxStatus id).
 */
public class NotiboxMessage {
    public long m_MessageStatusCreatedTimestamp;
    public int m_MessageSatusID;
    public String m_MessageContent;
    public long m_OuboxModifiedTimeStamp;
    /**
     * A raw id. IUserAccount.OutboxStatus.parse throws InvalidParameterException for any value
     * outside 0 to 4.
     */
    public int m_OutboxStatus;
    public String m_UserName;
    /** Selection in the notibox list; not part of the message. */
    public boolean m_bSelected;

    /**
     * m_bSelected is not a parameter, so every new message starts unselected.
     */
    public NotiboxMessage(long createdTimestamp, int messageStatusId, String content, long modifiedTimestamp, int outboxStatus, String userName) {
        m_MessageStatusCreatedTimestamp = createdTimestamp;
        m_MessageSatusID = messageStatusId;
        m_MessageContent = content;
        m_OuboxModifiedTimeStamp = modifiedTimestamp;
        m_OutboxStatus = outboxStatus;
        m_UserName = userName;
    }

    @Override
    public String toString() {
        // m_bSelected is left out because it is list state, not message data. The full content is
        // included, so the string can get long.
        return "NotiboxMessage[id=" + m_MessageSatusID + ", created=" + m_MessageStatusCreatedTimestamp + ", modified=" + m_OuboxModifiedTimeStamp
                + ", outboxStatus=" + m_OutboxStatus + ", user=" + m_UserName + ", content=" + m_MessageContent + "]";
    }
}
