/*
 * Chat persistence the engine hands to the app: it asks it to insert, fetch, count, delete and
 * update messages per user name, each request under its own system reference, which IStorageCancel
 * can later name.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat storage requests from the engine; the request reference always comes first.
 */
public interface IStorage {
    void IStorageCancel(int iSystemReference);
    void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty);
    void IStorageDeleteMessage(int iSystemReference, String sUserName, long i64MessageReference);
    void IStorageGetAllConversations(int iSystemReference, String sUserName);
    void IStorageGetMessage(int iSystemReference, String sUserName, long i64MesRef);
    void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty);
    void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName);
    void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo messageInfo, MessageData messageData);
    /**
     * One status, date, fail reason and fail text apply to every reference in the array.
     */
    void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] i64UniqueReferences, int iStatus, UtcDate utcDate, int iFailReason, String sFailText);
}
