package shared.MobileVoip;

import GarleLin.Notibox.NotiboxMessage;

import app.comm.control.SmsStorage;

import java.util.ArrayList;

/**
 * Results of the SMS storage and the push (notibox) message storage. sender is the object handed
 * to the storage call that produced the result.
 */
public interface PhoneDataListener {
    void onPushMessagesFetched(ArrayList<NotiboxMessage> pushMessages);

    void onUnreadPushCount(int count);

    void onPushMessageInserted(NotiboxMessage message, boolean result);

    void onPushMessageUpdated(boolean result);

    void onPushMessageDeleted(int result);

    /**
     * Results carry the sender of the storage call, so one listener can tell several pending
     * requests apart.
     */
    void onSmsFetchResult(Object sender, ArrayList<SmsStorage.SmsMessage> sms);

    void onSmsInsertResult(Object sender, boolean result, long id);

    void onSmsUpdateResult(Object sender, boolean result);

    void onSmsDeleteResult(Object sender, int rows);
}
