/*
 * Records and reads VoIP call entries, using the Android system call log when the app holds the
 * call-log permissions and a private SQLite table otherwise. The shared singleton must be
 * initialized with a Context first, which opens that table. Inserts run on the caller's thread:
 * they look up contact and photo ids, then write to one of the two stores. Reads and deletes run
 * as task objects, each on its own thread, registered in a shared map until they finish. Each task
 * delivers its result to a listener on that worker thread and then deregisters itself.
 */
package shared.MobileVoip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import androidx.core.content.ContextCompat;

import app.log.DebugLog;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A manager that asynchronously loads and deletes call logs, using the system
 * call log when permitted and an own database otherwise.
 */
public class CallLogManager implements CallLogWriter {

    /**
     * Created eagerly when the class loads; the task classes reach the context and database
     * through this instance.
     */
    public static final CallLogManager instance = new CallLogManager();
    
    /**
     * Set only by initialize; while it is null the permission checks are skipped, and calls that
     * dereference it throw.
     */
    private Context context = null;
    /**
     * Opened by initialize and closed by shutdown; writeCallLog and queryCallLog test it for null,
     * but deleteCallLogs and shutdown do not.
     */
    private SQLiteDatabase database;

    /**
     * Maps each running task to its thread. Every access synchronizes on the map itself, so
     * registration, removal and shutdown cannot interleave.
     */
    private final HashMap<CallLogTask, Thread> threads = new HashMap<CallLogTask, Thread>();

    /**
     * Singleton; use {@link #instance}.
     */
    private CallLogManager() {
    }

    /**
     * Must run before any other method; each call builds a new helper and replaces the database
     * reference with a newly opened writable one.
     */
    public void initialize(Context context) {
        this.context = context;

        CallLogDatabaseHelper databaseHelper = new CallLogDatabaseHelper(this.context);
        this.database = databaseHelper.getWritableDatabase();
    }

    /**
     * Holding the threads lock keeps new tasks from registering while the database closes and the
     * map is cleared. Requires initialize to have run, because the database is dereferenced
     * without a null check.
     */
    public void shutdown() {
        synchronized (threads) {
            if (database.isOpen())
                database.close();

            for (Thread thread : threads.values()) {
                try {
                    // Interrupt only sets the thread's flag, and the shown task code does not poll
                    // it. A task can still finish later and call removeTask, which then finds
                    // nothing in the cleared map.
                    thread.interrupt();
                } catch (Throwable e) {
                    Logger.debug("MobileVoip", "", e);
                }
            }

            threads.clear();
        }
    }

    /**
     * Called at the end of each task's run, after the listener has been notified.
     */
    private void removeTask(CallLogTask task) {
        synchronized (threads) {
            threads.remove(task);
        }
    }

    /**
     * Writes one call entry synchronously. When a name is given and READ_CONTACTS allows it, three
     * contact queries derive a raw contact id and a photo id. The row goes to the system call log
     * if WRITE_CALL_LOG is granted, otherwise to the private table. If the first write throws, the
     * write is retried once without the raw contact id. Returns false only when an exception
     * escapes both attempts, including a null date, which throws on this logging line.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @SuppressLint({ "NewApi", "NewApi" })
    public boolean insertCallLog(Date date, int incomingtype, String label, String from, String name,
            Long charge, Long duration) {
        DebugLog.debug(this, "InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d",
                date.toString(), incomingtype, label, from, name, charge, duration);
        try {
            final ContentValues values = new ContentValues();

            String serverContact_number = from;
            Integer photo_id = null;
            // Default used when no contact matches; the next query then selects rows whose
            // CONTACT_ID is 0.
            String raw_contact_id = "0";
            
            if (name != null && !name.contentEquals("")) {
                
                ContentResolver cr = null;
                Cursor cursor = null;

                // If we have the permission to read the contacts, take a look at the resources to find the information about the contact from calling phonenumber
                boolean hasReadPermission = true;
                // Below API level M the permission is treated as granted. A null context also
                // leaves it true, so getContentResolver throws and the method returns false.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(context != null){
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] InsertCallLogCall() -> We've not been granted the READ_CONTACTS permission");
                            hasReadPermission = false;
                        }
                    }
                }

                if (hasReadPermission) {
                    cr = context.getContentResolver();
                    // Matches contacts by the calling number. The loop keeps the CONTACT_ID of the
                    // last matching row, so with several matches the last one wins.
                    cursor = cr.query(Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(serverContact_number)),
                            new String[] { CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER }, null, null, null);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            raw_contact_id = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
                        }
                        cursor.close();
                        cursor = null;
                    }

                    // The contact id is concatenated into the selection. The loop again keeps the
                    // last row, replacing the contact id with a raw contact id.
                    cursor = cr
                            .query(ContactsContract.Data.CONTENT_URI,
                                    new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.PHOTO_ID },
                                    ContactsContract.Data.CONTACT_ID + " = " + raw_contact_id, null, null);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            raw_contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                        }
                        cursor.close();
                        cursor = null;
                    }

                    // The parse and reformat turn "0" into "0" unchanged. A non-numeric id throws
                    // NumberFormatException, which the outer catch turns into a false result with
                    // nothing written.
                    cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                            ContactsContract.CommonDataKinds.Phone.PHOTO_ID
                    }, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?", new String[] { Integer.toString(Integer
                            .parseInt(raw_contact_id)) }, null);

                    if (cursor != null) {
                        // Only the first row's photo id is taken; with no rows, photo_id stays
                        // null and no photo column is written.
                        if (cursor.moveToFirst())
                            photo_id = cursor.getInt(0);

                        cursor.close();
                        cursor = null;
                    }
                }
            }
            
            // look for the WRITE_CALL_LOG Permission
            boolean hasWritePermission = false;
            // Checked on every API level, unlike READ_CONTACTS. A null context or a denied
            // permission routes the write to the private table.
            if(context != null){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_DENIED) {
                    hasWritePermission = true;
                }
                else{
                    Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] InsertCallLogCall() -> We've not been granted the WRITE_CALL_LOG permission");
                }
            }

            try {
                if (name != null && !name.contentEquals(""))
                    values.put(CallLog.Calls.CACHED_NAME, name);

                if (serverContact_number != null)
                    values.put(CallLog.Calls.NUMBER, serverContact_number);

                // The charge is encoded into the label as the fixed 11-character prefix plus the
                // number, so a charge of 250 gives the prefix followed by 250. loadRecentCalls
                // parses it back, for outgoing calls only.
                if (charge == null)
                    values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip");
                else
                    values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip:" + Long.toString(charge));

                // A missing duration is stored as 0 seconds rather than left out.
                if (duration == null)
                    values.put(CallLog.Calls.DURATION, 0);
                else
                    values.put(CallLog.Calls.DURATION, duration);

                if (photo_id != null)
                    values.put(CallLog.Calls.CACHED_PHOTO_ID, photo_id);

                values.put(CallLog.Calls.TYPE, Integer.valueOf(incomingtype));
                values.put(CallLog.Calls.DATE, Long.valueOf(date.getTime()));
                // The private table has a matching column. If an insert with this value throws,
                // the catch below removes it and tries again.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);

                if (hasWritePermission) {
                    // The handler's call-log state is reset before the system insert; on this path
                    // the handler is not checked for null.
                    MobileApplication.instance.contactsHandler.resetCallLogState(true);
                    
                    // using the content resolver
                    ContentResolver contentResolver = context.getContentResolver();
                    contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
                }
                else{
                    // using our own database    
                    writeCallLog(values);
                    if(MobileApplication.instance.contactsHandler != null){
                        MobileApplication.instance.contactsHandler.resetCallLogState(true);
                        MobileApplication.instance.contactsHandler.refreshCallLog();
                    }
                }
            } catch (Throwable e) {
                // retry without the raw contact id
                values.remove(ContactsContract.Data.RAW_CONTACT_ID);
                // This is the second and last attempt; if it throws too, the outer catch logs it
                // and the method returns false.
                if (hasWritePermission) {
                    MobileApplication.instance.contactsHandler.resetCallLogState(true);

                    // using the content resolver
                    ContentResolver contentResolver = context.getContentResolver();
                    contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
                }
                else{
                    // using our own database
                    writeCallLog(values);
                    if(MobileApplication.instance.contactsHandler != null){
                        MobileApplication.instance.contactsHandler.resetCallLogState(true);
                        MobileApplication.instance.contactsHandler.refreshCallLog();
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including permission, query and parse errors, ends up here.
            Logger.debug("MobileVoip", "", e);
            return false;
        }

        return true;
    }
    
    /**
     * SQLiteDatabase.insert returns -1 on failure. A null database and a failed insert both log
     * the same message, and neither reports back to the caller.
     */
    private void writeCallLog(ContentValues values) {
        if (database == null || database.insert("calllog_table", null, values) == -1)
            Logger.info("CallLog", "Failed to write callLog database: -1");
    }

    /**
     * Receives the results of the call log tasks on their background threads.
     */
    public interface CallLogListener {
        /**
         * Called on the task's worker thread with the number of rows deleted; the count is 0 when
         * nothing matched in either store.
         */
        public void onDeleteComplete(DeleteCallLogTask task, int result);

        /**
         * Called on the task's worker thread with the loaded entries, which may be an empty array
         * but never null.
         */
        public void onRecentCalls(RecentCallsTask task, CallLogEntry[] calls);
    }

    /**
     * Only name, number, photo, type and date are kept; the duration and charge passed to the
     * constructor are not stored.
     */
    public class CallLogEntry implements Comparable<CallLogEntry> {

        public String name;
        public String number;
        public Bitmap photo;
        public int callType;
        public Calendar date;

        public CallLogEntry(String name, String number, Bitmap photo, int callType, long duration, Calendar date, long charge) {
            this.name = name;
            this.number = number;
            this.photo = photo;
            this.callType = callType;
            this.date = date;
        }

        /**
         * Newest first, then by name, then by number.
         */
        @Override
        public int compareTo(CallLogEntry another) {
            // Later dates sort first: with dates 2000 and 1000 ms, the 1000 entry returns 1 and
            // goes after. On equal dates, a null name sorts after a non-null one. Names are then
            // compared case-insensitively, and numbers after that.
            if (date.getTimeInMillis() == another.date.getTimeInMillis()) {
                if (name == null)
                    return 1;
                if (another.name == null)
                    return -1;
                if (name.toLowerCase().compareTo(another.name.toLowerCase()) == 0) {
                    if (name == null)
                        return 1;
                    if (another.name == null)
                        return -1;
                    // Entries equal in date, name and number return 1, not 0. The number
                    // comparison assumes both numbers are non-null.
                    if (number.toLowerCase().compareTo(another.number.toLowerCase()) == 0)
                        return 1;
                    return number.toLowerCase().compareTo(another.number.toLowerCase());
                } else
                    return this.name.toLowerCase().compareTo(another.name.toLowerCase());
            } else if (date.getTimeInMillis() > another.date.getTimeInMillis())
                return -1;
            else
                return 1;
        }
    }

    /**
     * Base for the runnable tasks; the listener is read under the lock so another thread sees the
     * value the constructor set.
     */
    public class CallLogTask {
        protected final Object lock = new Object();
        protected CallLogListener listener;

        public CallLogListener getListener() {
            CallLogListener result;
            synchronized (lock) {
                result = listener;
            }

            return result;
        }
    }

    public class RecentCallsTask extends CallLogTask implements Runnable {
        /**
         * The value -1 means no row limit; any other value is appended to the ORDER BY clause.
         */
        private int limit = -1;

        public RecentCallsTask(CallLogListener listener, int limit) {
            this.listener = listener;
            this.limit = limit;
        }

        /**
         * Reads from the system call log when READ_CALL_LOG is granted, otherwise from the private
         * table. Both cursors expose the same column names in the same order, so one parsing loop
         * serves both. With limit 20, the system query's sort string becomes "date DESC LIMIT 20".
         */
        private CallLogEntry[] loadRecentCalls() {
            String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.DURATION, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_PHOTO_ID  };
            List<CallLogEntry> calls = new ArrayList<CallLogEntry>();
            String limitStr ="";
            
            boolean hasReadPermission = false;
            if(context != null){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_DENIED) {
                    hasReadPermission = true;
                }
                else{
                    Logger.warn("PERMISSION", "[" + RecentCallsTask.class.getName() + "] getRecentCalls() -> We've not been granted the READ_CALL_LOG permission");
                }
            }
            // A limit of 0 yields no rows. SQLite treats a negative limit other than -1, such as
            // -5, as having no upper bound.
            if(limit != -1) // optionally limit the number of rows
                limitStr = " LIMIT "+ limit;
            
            Cursor cursor = null;
            if(hasReadPermission)   // using the content resolver
                cursor = instance.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + limitStr);
            else                    // using my own database             
                cursor = instance.queryCallLog(limitStr);
            
            if (cursor != null) {
                // Indices are resolved by name once per cursor, not once per row.
                int columnIndex = cursor.getColumnIndex(projection[0]);
                int columnDate = cursor.getColumnIndex(projection[1]);
                int columnType = cursor.getColumnIndex(projection[2]);
                int columnCachedName = cursor.getColumnIndex(projection[3]);
                int columnDuration = cursor.getColumnIndex(projection[4]);
                int columnNumberLabel = cursor.getColumnIndex(projection[5]);
                int columnCallPhoto = cursor.getColumnIndex(projection[6]);
                
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(columnCachedName); // resolved name

                        String number = cursor.getString(columnIndex);
                        int type = cursor.getInt(columnType);
                        long duration = cursor.getLong(columnDuration);
                        long calldate = cursor.getLong(columnDate);
                        long charge = -1;
                        String info = cursor.getString(columnNumberLabel);
                        Integer photo_id = null;
                        
                        // The photo id is read even when the column is null and is always passed
                        // to queryContactImage. No matching row yields a null photo.
                        photo_id = cursor.getInt(columnCallPhoto); // resolved picture
                        
                        // Charges are parsed only for outgoing calls; every other type keeps the
                        // charge at -1.
                        if (type == CallLog.Calls.OUTGOING_TYPE) {
                            if (info != null) {
                                try {
                                    // For the prefix followed by 42, the label length exceeds 11,
                                    // and substring(11) gives "42", which parses to 42.
                                    // Non-numeric text throws and is logged, leaving the charge at
                                    // -1.
                                    if (info.length() > 11 && info.startsWith("MobileVoip:"))
                                        charge = Long.parseLong(info.substring(11));
                                } catch (Throwable e) {
                                    Logger.debug("MobileVoip", "getRecentCalls", e);
                                }
                            }
                        }

                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(calldate);
                        // Runs one contacts query per row, so loading time grows with the number
                        // of entries.
                        Bitmap photo = queryContactImage(photo_id);

                        calls.add(new CallLogEntry(name, number, photo, type, duration, date, charge));
                    }
                }
                cursor.close();
                cursor = null;
            }

            // Converted to an array even when empty, so run always passes a non-null array to the
            // listener.
            CallLogEntry[] result = calls.toArray(new CallLogEntry[calls.size()]);
            cacheCalls(result);
            return result;
        }

        @Override
        public void run() {
            // Any exception is logged and the listener is not called, but the task is still
            // deregistered below.
            try {
                CallLogEntry[] calls = loadRecentCalls();

                if (calls != null) {
                    CallLogListener listener = this.getListener();
                    if (listener != null)
                        listener.onRecentCalls(this, calls);
                }
            } catch (Throwable e) {
                Logger.debug("MobileVoip", "run", e);
                e.printStackTrace();
            }

            // Deregistration happens on every path, after the listener callback has returned.
            instance.removeTask(this);
            this.listener = null;
        }
    }

    public class DeleteCallLogTask extends CallLogTask implements Runnable {
        /**
         * Matched against both the cached name and the number, so one key removes entries stored
         * under either.
         */
        private String key;
        Date startDate = null;
        Date endDate = null;

        public DeleteCallLogTask(CallLogListener listener, String key, Date startDate, Date endDate) {
            this.listener = listener;
            this.key = key;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * Deletes only when WRITE_CALL_LOG is granted, and returns 0 otherwise. The date bounds
         * are read from the task fields, which run passes as the same values as the parameters.
         * BETWEEN includes both ends, and a null date throws into run's catch.
         */
        private int deleteFromResolver(String key, Date start, Date end) {
            int result = 0;

            boolean hasPermission = false;
            if(context != null){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                }
            }
            
            if (hasPermission) {
                ContentResolver resolver = instance.context.getContentResolver();
                if (resolver != null) {
                    // deletes matching entries from the system call log
                    result = resolver.delete(CallLog.Calls.CONTENT_URI, "(" + android.provider.CallLog.Calls.CACHED_NAME + "=?" + " OR " + android.provider.CallLog.Calls.NUMBER + "=?)"
                            + " AND " + CallLog.Calls.DATE + " BETWEEN " + startDate.getTime() + " AND " + endDate.getTime(), new String[] { key, key });
                }
            }
            return result;
        }

        @Override
        public CallLogListener getListener() {
            return super.getListener();
        }

        @Override
        public void run() {
            try {
                // Falls back to the private table only when the system delete removed nothing,
                // including when permission is missing; rows present in both stores are removed
                // from just one.
                int result = deleteFromResolver(key, startDate, endDate);
                if(result == 0)
                    result = deleteCallLogs(key, startDate, endDate);

                CallLogListener listener = this.getListener();
                if (listener != null){
                    listener.onDeleteComplete(this, result);
                }
            } catch (Throwable e) {
                Logger.debug("MobileVoip", "run", e);
                e.printStackTrace();
            }

            instance.removeTask(this);
            this.listener = null;
        }
    }

    /**
     * Starts one thread per call, with no row limit. The thread is registered while the lock is
     * held, so its removeTask call at the end waits until the map entry exists.
     */
    public RecentCallsTask fetchRecentCalls(CallLogListener listener) {
        RecentCallsTask result = new RecentCallsTask(listener, -1);

        synchronized (threads) {
            Thread thread = new Thread(result);
            threads.put(result, thread);
            thread.start();
        }

        return result;
    }

    /**
     * Same as fetchRecentCalls, but passes the limit through to the query's LIMIT clause.
     */
    public RecentCallsTask fetchRecentCallsLimited(CallLogListener listener, int limit) {
        RecentCallsTask result = new RecentCallsTask(listener, limit);

        synchronized (threads) {
            Thread thread = new Thread(result);
            threads.put(result, thread);
            thread.start();
        }

        return result;
    }

    /**
     * The returned task's listener is called with the combined delete count once both stores have
     * been tried.
     */
    public DeleteCallLogTask deleteCallLogsAsync(CallLogListener listener, String key, Date startDate,
            Date endDate) {
        DeleteCallLogTask result = new DeleteCallLogTask(listener, key, startDate, endDate);

        synchronized (threads) {
            Thread thread = new Thread(result);
            threads.put(result, thread);
            thread.start();
        }

        return result;
    }

    private void cacheCalls(CallLogEntry[] calls) {
        synchronized (this) {
        }
    }

    /**
     * Treats photoId as the _ID of a contacts data row and decodes that row's PHOTO blob. Returns
     * null when READ_CONTACTS is denied, no row matches (for example photoId 0), or the blob is
     * null. A null context throws.
     */
    private Bitmap queryContactImage(int photoId) {
        Bitmap contactImage = null;
        Cursor cursor = null;
        
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(context != null){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + CallLogManager.class.getName() + "] queryContactImage() -> We've not been granted the READ_CONTACTS permission");
                    hasPermission = false;
                }
            }
        }
        
        // A denied permission leaves the cursor null, which falls through to the null result
        // below.
        if (hasPermission) {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + "=?",
                new String[] { Integer.toString(photoId) }, null);
        }
        
        byte[] imageBytes = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                imageBytes = cursor.getBlob(0);
            
            cursor.close();
        }

        if (imageBytes != null)
            contactImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        else
            contactImage = null;
        
        return contactImage;
    }
    
    /**
     * Uses the same projection order as loadRecentCalls and sorts newest first, so " LIMIT 5"
     * returns the five most recent rows. Returns null when the database was never opened.
     */
    private Cursor queryCallLog(String limitStr) {
        Cursor cursor = null;

        if (database != null) {
            cursor = database.query("calllog_table", new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION,
                    CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_PHOTO_ID }, null, null, null, null, android.provider.CallLog.Calls.DATE + " DESC" + limitStr);

            // getCount makes the query run here rather than on the first move in the caller.
            Logger.info("CALL_LOG", "The total cursor count is " + cursor.getCount());
        }

        return cursor;
    }
    
    /**
     * Uses the same selection as the system delete. The database must be open; a null reference
     * throws into run's catch, and the listener is not called.
     */
    private int deleteCallLogs(String key, Date startDate, Date endDate) {
        int deleted = database.delete("calllog_table", "(" + android.provider.CallLog.Calls.CACHED_NAME + "=?" + " OR " + android.provider.CallLog.Calls.NUMBER + "=?)"
            + " AND " + CallLog.Calls.DATE + " BETWEEN " + startDate.getTime() + " AND " + endDate.getTime(), new String[] { key, key });
    
        return deleted;
    }

    /**
     * The own call log database, used while the system call log may not be read or written. Its
     * table "calllog_table" uses the system call log column names.
     */
    static class CallLogDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Schema version 1, stored in a private file that the helper creates on first open.
         */
        CallLogDatabaseHelper(Context context) {
            super(context, "calllog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Uses the system call log column names, plus a raw contact id column, so the same
            // ContentValues and projection work for both stores.
            db.execSQL("CREATE TABLE calllog_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.DATE + " INTEGER, "
                    + CallLog.Calls.TYPE + " INTEGER, " + CallLog.Calls.CACHED_NAME + " TEXT, "
                    + CallLog.Calls.DURATION + " INTEGER, " + CallLog.Calls.CACHED_NUMBER_LABEL + " TEXT, "
                    + CallLog.Calls.CACHED_PHOTO_ID + " INTEGER, " + ContactsContract.Data.RAW_CONTACT_ID + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
