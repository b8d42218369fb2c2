/*
 * Gives AvatarLoader its Android contacts-provider details: Phone-table column names and URI, type
 * labels, contact photos, a contacts-change observer and lookup by number. initialize must run
 * before loadBitmap, registerObserver and findContact, which read the instance context. It also
 * sets the static appContext, which getTypeLabel overwrites with whatever context it is given.
 * loadBitmap decodes the contact's thumbnail photo at its stored size, while
 * loadContactPhoto(String) scales the full display photo to 256 by 256. findContact pairs both
 * photos with the display name from a PhoneLookup query.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import app.comm.control.ContactSyncHandler;
import app.log.DebugLog;
import app.log.Logger;

import androidx.core.content.ContextCompat;

import solredor.VoipGain.R;

import java.io.IOException;
import java.io.InputStream;

public class ContactDataSource extends AvatarLoader {

    /**
     * Set only by initialize.
     */
    private Context context;
    /**
     * This field is static and is set by initialize and getTypeLabel; display photos and the
     * observer permission check use it.
     */
    private static Context appContext;

    /**
     * Opens the contact's display photo through an asset file descriptor. Returns null below
     * Eclair, when appContext is unset, when the provider gives no descriptor, or when opening
     * throws IOException.
     */
    private InputStream openDisplayPhotoStream(long personId) {
        InputStream contactPhotoStream = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            try {
                if (appContext != null) {
                    AssetFileDescriptor fd = appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                    if (fd != null) {
                        contactPhotoStream = fd.createInputStream();
                    }
                }
            } catch (IOException e) {
                // catch and ignore silently
            }

            // note - this could still be null
            return contactPhotoStream;
        }
        else {
            return null;
        }
    }

    @Override
    public String getTypeLabel(int type, Context context) {
        String label;
        // Overwrites the static context set by initialize, so later display-photo reads and
        // observer checks use this one.
        appContext = context;

        try {
            label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
        } catch (Throwable t) {
            // The debug print runs while CLock is held, and the finally releases the lock even if
            // printing throws.
            CLock.getInstance().myLock();
            try {
                DebugLog.print(this, "%s", t);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.debug("MobileVoip", "", t);
            label = appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }

        return label;
    }

    @Override
    public Uri getContentUri() {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    @Override
    public Bitmap loadBitmap(String photoUri) {
        Bitmap photo = null;

        //null means no photo
        if (photoUri == null || photoUri.isEmpty())
            return photo;

        try
        {
            long contactId = Long.parseLong(photoUri);

            // Uses the instance context, so initialize must have been called first.
            ContentResolver contentResolver = context.getContentResolver();
            photo = loadContactPhoto(contentResolver, contactId);
        }
        catch (Throwable t)
        {
            Logger.debug("mobilevoip", "", t);
            //handle the error: ignore photo
        }

        return photo;
    }

    @Override
    public Bitmap loadContactPhoto(String id) {
        Bitmap thumbnail = null;

        try {
            InputStream contactPhotoStream = openDisplayPhotoStream(Long.valueOf(id));
            if (contactPhotoStream != null) {
                Bitmap photo = BitmapFactory.decodeStream(contactPhotoStream);
                // Aspect ratio is not kept: a 720x480 photo becomes 256x256, and false turns off
                // filtering.
                thumbnail = Bitmap.createScaledBitmap(photo, 256, 256, false);
            }
            contactPhotoStream.close();
        } catch (Exception e) {
            // ignore: no thumbnail
        }
        return thumbnail;
    }

    @Override
    public void registerObserver(ContentObserver observer) {
        boolean canRegister = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canRegister = (appContext != null && ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
            if (!canRegister) {
                Logger.notice("PERMISSION", "[" + ContactDataSource.class.getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
            }
        }

        if (canRegister) {
            // true also notifies for changes under any single raw contact's descendant URIs.
            context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
        }
    }

    @Override
    public void initialize(Context ctx) {
        this.context = ctx;
        appContext = ctx;
    }

    @Override
    public String getStarredColumn() {
        return "starred";
    }

    /**
     * openContactPhotoInputStream with this two-argument form reads the thumbnail photo; null
     * means the contact has none.
     */
    private Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        return BitmapFactory.decodeStream(input);
    }

    @Override
    public String getIdColumn() {
        return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    }

    @Override
    public String getNameColumn() {
        return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    }

    @Override
    public String getNumberColumn() {
        return ContactsContract.CommonDataKinds.Phone.DATA;
    }

    @Override
    public String getTypeColumn() {
        return ContactsContract.CommonDataKinds.Phone.TYPE;
    }

    @Override
    public String getLabelColumn() {
        return ContactsContract.CommonDataKinds.Phone.LABEL;
    }

    @Override
    public boolean isCustomType(int type) {
        // Email.TYPE_CUSTOM and Phone.TYPE_CUSTOM are both BaseTypes.TYPE_CUSTOM, so custom phone
        // types match too.
        return type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
    }

    @Override
    public boolean isGroupByIdColumn() {
        // The phone rows are sorted by name, so only rows of one name are sure to be adjacent.
        return false;
    }

    @Override
    public ContactSyncHandler.ContactInfo findContact(String number) {
        if (number == null || number.isEmpty() || context == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return null;

        Cursor cursor = null;
        try {
            // Uri.encode keeps characters such as '+' and '#' in the number from being read as URI
            // syntax.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(0);
                // Column 0 is _ID, which goes to both photo loaders: loadBitmap returns the
                // thumbnail and loadContactPhoto the scaled display photo.
                return new ContactSyncHandler.ContactInfo(cursor.getString(1), loadBitmap(id), loadContactPhoto(id));
            }
        } catch (Throwable t) {
            Logger.debug("mobilevoip", "", t);
        } finally {
            // Runs on every path, including the return from inside the try.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
