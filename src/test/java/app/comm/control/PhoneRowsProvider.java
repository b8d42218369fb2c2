package app.comm.control;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The phone rows of the contacts provider for the tests (Robolectric has no contacts provider):
 * Phone.CONTENT_URI rows in SQLite, queried with the selection, arguments and order asked. Other
 * uris answer nothing.
 */
public class PhoneRowsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the rows last only as long as this provider.
        db = SQLiteDatabase.create(null);
        // These are the contacts provider's own column names: data1 is the number, data2 the type
        // and data3 the label, so Phone constants map onto them.
        db.execSQL("CREATE TABLE phones (contact_id TEXT, raw_contact_id TEXT, display_name TEXT, data1 TEXT, data2 INTEGER, "
                + "data3 TEXT, starred INTEGER, photo_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A query for any other uri gets null instead of a cursor.
        return uri.equals(Phone.CONTENT_URI) ? db.query("phones", projection, selection, args, null, null, sortOrder) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(Phone.CONTENT_URI))
            return null;
        // The row id from insert is dropped, and the caller gets the table uri back.
        db.insert("phones", null, values);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
