/*
 * Keeps sent and received SMS in a SQLite table keyed by an autoincrement _id. Each operation is
 * reported to the listener with the sender object passed back unchanged, so the caller can tell
 * which request a result belongs to. Insert, update and fetch each also mark the message's ref
 * pending exactly when its status is sendRequestSuccess. Enum values are stored by name and read
 * back with valueOf, so renaming a SendStatus or Direction constant makes earlier rows unreadable.
 */
package app.comm.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Date;

import shared.MobileVoip.PhoneDataListener;
import shared.MobileVoip.SmsRef;

/**
 * The SMS messages the app sent or received, kept in an own database. Every call reports its
 * result to the listener together with the sender object it was given.
 */
public class SmsStorage {

    /**
     * Names the columns updateSms writes; result writes the status column.
     */
    public enum UpdateFlag { result }

    public static class SmsMessage {
        public enum SendStatus { sendRequestSuccess, sendRequestFailed, sendResponseSuccess, sendResponseFailed }

        public enum Direction { incoming, outgoing }

        /** The row id, negative until the message is stored. */
        public int id = -1;
        /**
         * Holds the other party's number, stored in the bnr column; fetchSms builds a new SmsRef
         * for each row.
         */
        public SmsRef ref;
        public Date date;
        public String text;
        public SendStatus status;
        public Direction direction;

        public SmsMessage(SmsRef ref, Date date, String text, SendStatus status, Direction direction) {
            this.ref = ref;
            this.date = date;
            this.text = text;
            this.status = status;
            this.direction = direction;
        }

        @Override
        public String toString() {
            // Includes the full message text.
            return "SmsMessage[id=" + id + ", bnr=" + ref + ", date=" + date + ", status=" + status + ", direction=" + direction + ", text=" + text + "]";
        }
    }

    private static final String TABLE = "sms_table";

    private final PhoneDataListener listener;
    private final SQLiteDatabase database;

    public SmsStorage(Context context, PhoneDataListener listener) {
        this.listener = listener;
        this.database = new SmsDatabaseHelper(context).getWritableDatabase();
    }

    public void insertSms(Object sender, SmsMessage sms) {
        ContentValues values = new ContentValues();
        values.put("bnr", sms.ref.getBnr());
        // Dates are stored as epoch milliseconds and turned back into a Date by fetchSms.
        values.put("date", sms.date.getTime());
        values.put("text", sms.text);
        values.put("status", sms.status.name());
        values.put("direction", sms.direction.name());
        // Returns the new _id, or -1 on failure; the id reaches the caller only through the
        // listener, since sms.id is not set here.
        long id = database.insert(TABLE, null, values);
        // A request that was accepted but has no response yet is pending; every other status
        // clears the mark.
        sms.ref.setPending(sms.status == SmsMessage.SendStatus.sendRequestSuccess);
        listener.onSmsInsertResult(sender, id != -1, id);
    }

    public void updateSms(Object sender, SmsMessage sms, UpdateFlag[] flags) {
        ContentValues values = new ContentValues();
        for (UpdateFlag flag : flags) {
            if (flag == UpdateFlag.result)
                values.put("status", sms.status.name());
        }
        // The row is found by sms.id, so a message that was never stored (id -1) updates no row
        // and reports false.
        int rows = database.update(TABLE, values, "_id = ?", new String[] { Integer.toString(sms.id) });
        sms.ref.setPending(sms.status == SmsMessage.SendStatus.sendRequestSuccess);
        listener.onSmsUpdateResult(sender, rows > 0);
    }

    /**
     * Deletes every message exchanged with the ref's number.
     */
    public void deleteSms(Object sender, SmsRef ref) {
        // Reports the number of removed rows, 0 when the number had no messages.
        int rows = database.delete(TABLE, "bnr = ?", new String[] { ref.getBnr() });
        listener.onSmsDeleteResult(sender, rows);
    }

    public void deleteSmsAt(SmsRef ref, long id) {
        int rows = database.delete(TABLE, "_id = ?", new String[] { Long.toString(id) });
        // Here the ref itself is passed to the listener as the sender.
        listener.onSmsDeleteResult(ref, rows);
    }

    /**
     * The messages with the given numbers, or all messages for null refs, oldest first.
     */
    public ArrayList<SmsMessage> fetchSms(Object sender, ArrayList<SmsRef> refs) {
        ArrayList<SmsMessage> result = new ArrayList<>();
        String selection = null;
        String[] args = null;
        // Builds one placeholder per ref: three refs give "bnr in (?, ?, ?)" with their numbers as
        // arguments, and an empty list gives "bnr in ()", which SQLite accepts and which matches
        // no row.
        if (refs != null) {
            StringBuilder placeholders = new StringBuilder();
            args = new String[refs.size()];
            for (int i = 0; i < refs.size(); i++) {
                placeholders.append(i == 0 ? "?" : ", ?");
                args[i] = refs.get(i).getBnr();
            }
            selection = "bnr in (" + placeholders + ")";
        }
        Cursor cursor = database.query(TABLE, new String[] { "_id", "bnr", "date", "text", "status", "direction" },
                selection, args, null, null, "date ASC, _id ASC");
        try {
            while (cursor.moveToNext()) {
                SmsMessage sms = new SmsMessage(new SmsRef(cursor.getString(1)), new Date(cursor.getLong(2)), cursor.getString(3),
                        SmsMessage.SendStatus.valueOf(cursor.getString(4)), SmsMessage.Direction.valueOf(cursor.getString(5)));
                sms.id = cursor.getInt(0);
                sms.ref.setPending(sms.status == SmsMessage.SendStatus.sendRequestSuccess);
                result.add(sms);
            }
        } catch (Throwable e) {
            Logger.error("SMSSTORAGE", "fetchSms", e);
        } finally {
            cursor.close();
        }
        listener.onSmsFetchResult(sender, result);
        return result;
    }

    private static class SmsDatabaseHelper extends SQLiteOpenHelper {

        SmsDatabaseHelper(Context context) {
            super(context, "sms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bnr TEXT, date INTEGER, "
                    + "text TEXT, status TEXT, direction TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
