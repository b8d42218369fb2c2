/*
 * Stores the push messages in a SQLite table and reports every request to the listener instead of
 * returning a value. Insert, outbox update and delete report success or a row count, and the two
 * queries report the message list or the unread count. A row is found by the pair of status id and
 * creation timestamp, which the table keeps unique. The database is opened writable once, in the
 * constructor, and all calls share it.
 */
package app.comm.control;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import shared.MobileVoip.PhoneDataListener;

/**
 * The push (notibox) messages of the accounts on this phone, kept in an own database. A message is
 * identified by its status id and creation time; every call reports its result to the listener.
 */
public class PushStorage {

    private static final String TABLE = "push_table";
    /**
     * Matches one message by its key pair; messageKey supplies the two arguments in this order.
     */
    private static final String WHERE_MESSAGE = "msg_id = ? AND created = ?";

    private final PhoneDataListener listener;
    private final SQLiteDatabase database;

    public PushStorage(Context context, PhoneDataListener listener) {
        this.listener = listener;
        // Opening here creates push.db and its table on first use, on the constructing thread.
        this.database = new PushDatabaseHelper(context).getWritableDatabase();
    }

    /**
     * A message already stored is not stored again and reports false.
     */
    public void insertMessage(NotiboxMessage message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.m_MessageSatusID);
        values.put("created", message.m_MessageStatusCreatedTimestamp);
        values.put("content", message.m_MessageContent);
        values.put("modified", message.m_OuboxModifiedTimeStamp);
        values.put("outbox", message.m_OutboxStatus);
        values.put("user", message.m_UserName);
        // The UNIQUE (msg_id, created) constraint with CONFLICT_IGNORE drops a second insert of
        // the same pair instead of throwing; the call then returns -1.
        long id = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        listener.onPushMessageInserted(message, id != -1);
    }

    public void updateOutbox(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        // The message object is changed before the row, so it carries the new status and the
        // current time even when no row matches and the listener gets false.
        message.m_OutboxStatus = status.getId();
        message.m_OuboxModifiedTimeStamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("outbox", message.m_OutboxStatus);
        values.put("modified", message.m_OuboxModifiedTimeStamp);
        int rows = database.update(TABLE, values, WHERE_MESSAGE, messageKey(message));
        listener.onPushMessageUpdated(rows > 0);
    }

    public void deleteMessage(NotiboxMessage message) {
        listener.onPushMessageDeleted(database.delete(TABLE, WHERE_MESSAGE, messageKey(message)));
    }

    /**
     * The messages of one account, newest first.
     */
    public void requestMessages(String userName) {
        ArrayList<NotiboxMessage> messages = new ArrayList<>();
        Cursor cursor = database.query(TABLE, new String[] { "created", "msg_id", "content", "modified", "outbox", "user" },
                "user = ?", new String[] { userName == null ? "" : userName }, null, null, "created DESC");
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position, in the order of the projection above.
                messages.add(new NotiboxMessage(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3),
                        cursor.getInt(4), cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        listener.onPushMessagesFetched(messages);
    }

    /**
     * Counts the new and unread messages of one account, or of all accounts for "".
     */
    public void requestUnread(String userName) {
        String selection = "outbox IN (?, ?)";
        String[] args = new String[] { Integer.toString(IUserAccount.OutboxStatus.New.getId()), Integer.toString(IUserAccount.OutboxStatus.Unread.getId()) };
        // Null and "" both leave out the account filter; otherwise a third argument is appended,
        // e.g. the New and Unread ids followed by the name.
        if (userName != null && !userName.isEmpty()) {
            selection += " AND user = ?";
            args = new String[] { args[0], args[1], userName };
        }
        Cursor cursor = database.query(TABLE, new String[] { "COUNT(*)" }, selection, args, null, null, null);
        int count = 0;
        try {
            // COUNT(*) yields one row even when nothing matches, so count comes out 0 from the
            // query itself; the guard covers an empty cursor.
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        listener.onUnreadPushCount(count);
    }

    private static String[] messageKey(NotiboxMessage message) {
        // The values are bound as text; the INTEGER affinity of msg_id and created makes SQLite
        // compare them as numbers.
        return new String[] { Integer.toString(message.m_MessageSatusID), Long.toString(message.m_MessageStatusCreatedTimestamp) };
    }

    private static class PushDatabaseHelper extends SQLiteOpenHelper {

        PushDatabaseHelper(Context context) {
            // Schema version 1; onUpgrade does nothing, so raising this number leaves an existing
            // table unchanged.
            super(context, "push.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (msg_id INTEGER, created INTEGER, content TEXT, modified INTEGER, "
                    + "outbox INTEGER, user TEXT, UNIQUE (msg_id, created))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
