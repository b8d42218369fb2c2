package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

import app.comm.control.ContactSyncHandler;

/**
 * Source of the phone contacts: the columns and uri the contact queries use, type labels,
 * contact photos and change notifications. ContactDataSource reads the Android contacts provider.
 */
public abstract class AvatarLoader {
    private static AvatarLoader instance = null;

    public static synchronized AvatarLoader getInstance() {
        // The first call fixes the implementation. It is created without a context, which
        // initialize supplies.
        if (instance == null)
            instance = new ContactDataSource();
        return instance;
    }

    public abstract void initialize(Context context);

    public abstract Uri getContentUri();

    public abstract String getIdColumn();

    public abstract String getNameColumn();

    public abstract String getNumberColumn();

    public abstract String getTypeColumn();

    public abstract String getLabelColumn();

    public abstract String getStarredColumn();

    /** True when rows of one contact are grouped by the id column, false when by the name. */
    public abstract boolean isGroupByIdColumn();

    /** True for the custom type, whose label is in the label column. */
    public abstract boolean isCustomType(int type);

    public abstract String getTypeLabel(int type, Context context);

    public abstract void registerObserver(ContentObserver observer);

    /** The small photo of a contact by contact id, or null. */
    public abstract Bitmap loadBitmap(String contactId);

    /** The large photo of a contact by contact id, or null. */
    public abstract Bitmap loadContactPhoto(String contactId);

    /** The contact a phone number belongs to, with its photos, or null. */
    public abstract ContactSyncHandler.ContactInfo findContact(String number);

    /**
     * Does a full contact lookup but keeps only the small avatar. Gives null when the number
     * matches no contact or the contact has no small avatar.
     */
    public Bitmap loadAvatarBitmap(String number) {
        ContactSyncHandler.ContactInfo info = findContact(number);
        return info == null ? null : info.smallAvatar;
    }
}
