/*
 * Callbacks from the engine for chat: answers to requests, keyed by the integer user reference the
 * request carried; incoming messages; and changes in the delivery state of sent messages, keyed by
 * each message's unique reference.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat events from the engine. The delivery callbacks take the unique message reference boxed.
 */
public interface IChat {
    void IChatAllConversations(int iUserReference, Conversation[] arrConversations);
    void IChatDeleteConverationResult(int iUserReference, boolean bResult);
    void IChatDeleteMessageResult(int iUserReference, boolean bResult);
    void IChatGetUnreadMessageCountResult(int iUserReference, boolean bResult, int iCount);
    void IChatMessage(MessageInfo messageInfo, MessageData messageData, boolean queued, boolean queuedFirst);
    void IChatMessageDelivered(Long i64UniqueReference, UtcDate utcDate);
    void IChatMessageDelivering(Long i64UniqueReference, UtcDate utcDate);
    void IChatMessageDeliveryFailed(Long i64UniqueReference, int eError, String sError);
    /**
     * A read notice covers several messages at once, given as primitive longs, all with the one
     * date.
     */
    void IChatMessageRead(long[] i64UniqueReferences, UtcDate utcDate);
    void IChatMessagesResult(int iUserReference, MessageInfo[] arrMesInfo, MessageData[] arrMessageData);
}
