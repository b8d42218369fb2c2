package GarleLin.Notibox;

/**
 * The notibox messages the engine fetched for the current account.
 */
public interface INotiboxMessage {
    /**
     * The count arrives as its own argument, beside the array rather than taken from its length.
     */
    void INotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages);
}
