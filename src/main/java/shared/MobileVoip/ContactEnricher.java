/*
 * Runs a low-priority background thread that keeps the app's own contact rows in step with the
 * phone numbers in the address book. Those rows are data rows of the app's mime type held under an
 * account of the app's type, and the account is created first if none exists. Callers drive the
 * thread through start, update, block, unblock and cancel. update wakes the thread, which waits
 * out a backoff window and then runs enrichContacts. block and unblock pause and resume a running
 * pass at its pause points. cancel ends the loop and releases both waits. The cursor walk keeps
 * its per-contact state in the fields below, and resetState clears that state after each contact.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.log.Logger;

import solredor.VoipGain.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The start, block, unblock, update and cancel methods of EnrichmentController are overridden
 * below, and all contact work runs on the one thread that start creates.
 */
public class ContactEnricher extends EnrichmentController {
    /**
     * Each start call creates a new worker, and this field keeps only the latest one.
     */
    private Thread thread;
    private Context context = null;

    /**
     * update and cancel notify on this lock, and awaitUpdateOrBackoff waits on it. updatePending
     * records that a signal has come in since the last pass.
     */
    private final Object updateLock = new Object();
    private boolean cancelled = false;
    private boolean updatePending = false;

    /**
     * blocked asks the worker to pause, and unblocked is a one-shot release signal. block clears
     * unblocked so that an earlier unblock cannot end a new pause, and awaitUnblock resets it to
     * false after it wakes.
     */
    private final Object blockLock = new Object();
    private boolean blocked = false;
    private boolean unblocked = false;

    /**
     * lastRunTime is set after each pass that ends without an exception and marks the start of the
     * next backoff window. It starts at 0, so the first update runs at once. backoffMillis stays
     * between 10 s and 8 h.
     */
    private long lastRunTime = 0;
    private long backoffMillis = 10000;

    // Global state
    private String phoneRawContactId = null;
    /**
     * These fields hold the ids from the last phone row and the last app-mime row of the contact
     * being gathered, plus the display names of the current and next cursor rows. Null means no
     * row of that kind has been seen yet.
     */
    private String nameRawContactId = null;
    private String phoneContactId = null;
    private String nameContactId = null;
    private String currentName = null;
    private String nextName = null;

    /*
     * Send the batch operation for processing
     */
    private boolean applyBatch(ArrayList<ContentProviderOperation> ops) {
        // Any exception is logged and turned into false. ops is emptied on both outcomes, so
        // operations from a failed batch are dropped and not retried.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ops.clear();
            return true;
        } catch (Exception e) {
            Logger.log("enrich thrd", "Batch process failed");
            ops.clear();
            return false;
        }
    }

    /*
     * Reset all state variables
     */
    private void resetState(ArrayList<String> phoneData3List, ArrayList<String> nameData3List) {
        // This runs after each contact so that ids from one contact never carry into the next. The
        // two lists are cleared in place because the caller keeps using the same instances.
        phoneContactId = null;
        nameContactId = null;
        phoneRawContactId = null;
        nameRawContactId = null;
        currentName = null;
        nextName = null;
        phoneData3List.clear();
        nameData3List.clear();
    }

    /*
     * Wait if the enrichment has been blocked
     * 
     * Interruption exceptions to enable thread stop
     */
    private void waitWhileBlocked() throws InterruptedException {
        // The check loops because a block call can set blocked again after awaitUnblock returns.
        // Once the wait is over, a pending cancel becomes an InterruptedException, which leaves
        // enrichContacts and is caught and logged by the thread loop.
        while (blocked) {
            Logger.log("enrich thrd", "checkBlock - blocked");
            awaitUnblock();
            Logger.log("enrich thrd", "checkBlock - unblocked");
        }
        if (cancelled)
            throw new InterruptedException("Contact enrichment was stopped");
    }

    /*
     * Create the account that we will add our contacts to if it is missing
     * 
     * Find out which contacts need syncing and sync them
     */
    private void enrichContacts() throws InvalidObjectException, InterruptedException {
        // The pass runs in three stages. It makes sure an account exists, then reads every phone
        // row and app-mime row sorted by display name. For each run of rows sharing a name, it
        // compares the phone numbers with the app rows and queues inserts and deletes, which are
        // sent in batches.
        ContentProviderClient client;
        Cursor c;
        ContentResolver resolver = context.getContentResolver();
        // Create Account if it does not exist
        String enrichmentKind = context.getString(R.string.AccountType);
        String mimeData3 = context.getString(R.string.MimeType);
        String appName = context.getString(R.string.app_name);
        AccountManager manager = AccountManager.get(context.getApplicationContext());
        Account[] accounts = manager.getAccountsByType(enrichmentKind);
        ContentValues cv = new ContentValues();
        // When no account exists, one is added under the app name. The Settings insert makes its
        // ungrouped contacts visible, and automatic sync is turned on with the app name as
        // authority. The account list is then read again so that accounts[0] below is the new
        // account.
        if (accounts.length == 0) {
            Account account = new Account(appName, enrichmentKind);
            // If the account cannot be added, the thrown exception ends the pass before
            // lastRunTime is updated.
            if (manager.addAccountExplicitly(account, "enrichContacts", null)) {
                client = resolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                cv.clear();
                cv.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
                cv.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
                cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, Boolean.TRUE);
                try {
                    // A null client only skips the Settings insert; account setup goes on. The
                    // insert is flagged as coming from a sync adapter.
                    if (client != null)
                        client.insert(
                                ContactsContract.Settings.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                                "true").build(), cv);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                accounts = manager.getAccountsByType(enrichmentKind);
                ContentResolver.setSyncAutomatically(account, appName, true);
            } else
                throw new InvalidObjectException("Unable to create account");
        }

        // Query data table for phone number rows and rows of the app's own mime type
        ArrayList<String> phoneData3List = new ArrayList<String>();
        ArrayList<String> nameData3List = new ArrayList<String>();
        ArrayList<String> newLinks = new ArrayList<String>();
        ArrayList<String> delLinks = new ArrayList<String>();
        // Pending operations are sent whenever the next contact might push the queue past 480, and
        // once more at the end of the walk.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String[] projection = new String[] {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
        };

        // This is the first pause point, so a block issued before the query holds the pass here.
        waitWhileBlocked();
        ops.clear();
        int cMimeColumn = -1, cRawIdColumn = -1, cPhoneColumn = -1;
        int cData3Column = -1, cIdColumn = -1, cNameColumn = -1;
        // The selection picks phone rows and app-mime rows. Sorting by display name places all
        // rows of one name next to each other, and the run detection below depends on that.
        c = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR mimetype = '" + mimeData3 + "'",
                null,
                ContactsContract.Data.DISPLAY_NAME + " ASC");

        if (c != null) {
            cMimeColumn = c.getColumnIndex(projection[0]);
            cRawIdColumn = c.getColumnIndex(projection[1]);
            cPhoneColumn = c.getColumnIndex(projection[2]);
            cData3Column = c.getColumnIndex(projection[3]);
            cIdColumn = c.getColumnIndex(projection[4]);
            cNameColumn = c.getColumnIndex(projection[5]);
        }
        // The lists are cleared before the walk.
        resetState(phoneData3List, nameData3List);
        if (c != null) {
            while (c.moveToNext()) {
                // To learn whether this row ends a run, the cursor steps forward to read the next
                // name and then steps back. On the last row nextName is empty, so the final run is
                // always closed. Rows with no display name are skipped, and a null next name
                // counts as empty. Example with names Ann, Ann, Bob: the first row sees Ann next
                // and keeps gathering, the second sees Bob and processes Ann, and the third is
                // last and processes Bob.
                if (!c.isLast()) {
                    currentName = c.getString(cNameColumn);
                    if (currentName == null) continue;
                    c.moveToNext();
                    nextName = c.getString(cNameColumn);
                    if (nextName == null) nextName = "";
                    c.moveToPrevious();
                } else {
                    currentName = c.getString(cNameColumn);
                    nextName = "";
                }
                // Each row adds its number or its app DATA3 value to the list for its kind. The
                // ids kept are those of the last row of each kind in the run.
                if (c.getString(cMimeColumn).contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    phoneData3List.add(c.getString(cPhoneColumn));
                    phoneRawContactId = c.getString(cRawIdColumn);
                    phoneContactId = c.getString(cIdColumn);
                } else if (c.getString(cMimeColumn).contentEquals(mimeData3)) {
                    nameData3List.add(c.getString(cData3Column));
                    nameRawContactId = c.getString(cRawIdColumn);
                    nameContactId = c.getString(cIdColumn);
                }

                // A run ends when the next row's name differs from this one.
                if (!nextName.contentEquals(currentName)) {
                    // We have all of the details for a single contact
                    // Quit now if we cannot process the data
                    if (phoneRawContactId == null && nameRawContactId == null) {
                        resetState(phoneData3List, nameData3List);
                        continue;
                    }
                    // Remove duplicates from list of phone numbers
                    HashSet<String> s = new HashSet<String>();
                    s.addAll(phoneData3List);
                    phoneData3List.clear();
                    phoneData3List.addAll(s);
                    // Build lists of associations to add and remove
                    newLinks.clear();
                    delLinks.clear();
                    for (String n : nameData3List)
                        if (!phoneData3List.contains(n))
                            delLinks.add(n);

                    for (String p : phoneData3List)
                        if (!nameData3List.contains(p))
                            newLinks.add(p);

                    // Do we have enough space in our batch operation?
                    if ((newLinks.size() + delLinks.size() + ops.size() + 2) > 480) {
                        waitWhileBlocked();
                        if (!applyBatch(ops))
                            break;
                    }
                    // Are the app's links the same as the contact's phone numbers?
                    if (newLinks.size() == 0 && delLinks.size() == 0) {
                        // If there is a separate RawContact for Phone Numbers
                        // - add an exception to keep both raw contacts together
                        if (phoneRawContactId != null && nameRawContactId != null
                                && !nameContactId.contentEquals(phoneContactId)) {
                            cv.clear();
                            cv.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                            cv.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, phoneRawContactId);
                            cv.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, nameRawContactId);
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                            builder.withValues(cv);
                            ops.add(builder.build());
                        }
                        // The run is finished here: nothing else is queued for it.
                        resetState(phoneData3List, nameData3List);
                        continue;
                    }
                    // Create RawContact?
                    if (nameData3List.size() == 0 && nameRawContactId == null) {
                        int index;
                        ContentProviderOperation.Builder builder =
                                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
                        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
                        ops.add(builder.build());
                        index = ops.size() - 1;
                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index);
                        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, currentName);
                        ops.add(builder.build());
                        for (String p : phoneData3List) {
                            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, index);
                            builder.withValue(ContactsContract.Data.MIMETYPE, mimeData3);
                            // DATA2 carries the app name, which the delete selection below matches
                            // on. DATA1 and DATA3 both hold the number.
                            builder.withValue(ContactsContract.Data.DATA2, appName);
                            builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA3, p);
                            builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.DATA1, p);
                            ops.add(builder.build());
                        }
                    } else { // Links between phone and name rawcontacts

                        // New Links
                        for (String p : newLinks) {
                            // Insert link between contacts
                            cv.clear();
                            // New app rows are attached to the contact's existing app raw contact.
                            cv.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, nameRawContactId);
                            cv.put(ContactsContract.Data.MIMETYPE, mimeData3);
                            cv.put(ContactsContract.Data.DATA2, appName);
                            cv.put(ContactsContract.CommonDataKinds.GroupMembership.DATA3, p);
                            cv.put(ContactsContract.CommonDataKinds.GroupMembership.DATA1, p);
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                            builder.withValues(cv);
                            ops.add(builder.build());
                        }
                        // Old Links
                        for (String n : delLinks) {
                            // Delete link between contacts
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                            // The delete matches the value in DATA1 or DATA3, the app name in
                            // DATA2 and the contact of the app row. App rows on other contacts
                            // with the same number are therefore left alone.
                            builder.withSelection(
                                    "("
                                            + ContactsContract.CommonDataKinds.GroupMembership.DATA1 + " = ?"
                                            + " OR "
                                            + ContactsContract.CommonDataKinds.GroupMembership.DATA3 + " = ?"
                                            + ") AND "
                                            + ContactsContract.Data.DATA2 + " = ?"
                                            + " AND "
                                            + ContactsContract.Data.CONTACT_ID + " = ?",
                                    new String[] {
                                            String.valueOf(n),
                                            String.valueOf(n),
                                            appName,
                                            String.valueOf(nameContactId)
                                    });
                            ops.add(builder.build());
                        }
                        // Delete the name RawContact if unlinked from all phone numbers
                        if (phoneData3List.size() == 0) {
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
                            builder.withSelection(ContactsContract.RawContacts._ID + " = ?", new String[] { nameRawContactId });
                            ops.add(builder.build());
                        }
                    }
                    resetState(phoneData3List, nameData3List);
                }
            }
            // Whatever is left after the last contact is sent here, after a final pause check.
            if (ops.size() > 0) {
                waitWhileBlocked();
                applyBatch(ops);
            }
            c.close();
        }
    }

    /*
     * Thread waits for the block to be released
     */
    private void awaitUnblock() {
        // The worker waits until unblock sets the flag and then consumes it. An interrupt is
        // logged and the wait goes on, so only unblock, which cancel also calls, ends the wait.
        synchronized (blockLock) {
            while (!unblocked) {
                try {
                    blockLock.wait();
                } catch (InterruptedException e) {
                    Logger.logException("waitOnBlockReleaseSignal", e);
                }
            }
            unblocked = false;
        }
    }

    /*
     * Thread waits for an update signal or a backoff timeout
     */
    private void awaitUpdateOrBackoff() {
        // A timeout of -1 means wait with no limit for an update. Later rounds wait only for the
        // rest of the backoff window.
        long timeout = -1;

        synchronized (updateLock) {
            boolean increaseBackoff = false;
            do {
                // In the first round, an update that is already pending skips the wait. After
                // that, timeout is the rest of the window since the last run, and while it is
                // positive the loop waits that long and checks again. Example: with a backoff of
                // 10000 and the last run 4000 ms ago, the timeout is 6000, so the loop waits 6 s,
                // recomputes a value of 0 or less, and exits, and the backoff becomes 20000. With
                // the last run 15 s ago the timeout is negative, so there is no wait and the
                // backoff halves, to no less than 10000.
                if (!updatePending || timeout > -1) {
                    do {
                        try {
                            if (timeout == -1)
                                updateLock.wait();
                            else
                                updateLock.wait(timeout);
                        } catch (InterruptedException e) {
                            Logger.logException("waitOnUpdateSignal", e);
                        }
                    } while (!updatePending);
                }
                timeout = backoffMillis - (System.currentTimeMillis() - lastRunTime);
                if (timeout > 0) increaseBackoff = true;
            } while (!cancelled && timeout > 0);
            // Adjust the backoff timeout depending on whether an update was done - or not...
            updatePending = false;
            // Being woken inside the window means updates come often, so the next window doubles,
            // up to 8 h. Waking after the window has passed halves it, down to 10 s.
            if (increaseBackoff) {
                backoffMillis *= 2;
                if (backoffMillis > 28800000) backoffMillis = 28800000;  // max back-off 8 hrs
            } else {
                backoffMillis /= 2;
                if (backoffMillis < 10000) backoffMillis = 10000;  // 10 second floor for back-off
            }
        }
    }

    /*
     * Block enrichment processing
     */
    @Override
    public void block() {
        Logger.log("enrich thrd", "Block");
        // The block takes effect only at the next waitWhileBlocked call, so a pass between pause
        // points keeps running until it reaches one.
        synchronized (blockLock) {
            blocked = true;
            unblocked = false;
        }
    }

    /*
     * Cancel any processing and shutdown the thread
     */
    @Override
    public void cancel() {
        Logger.log("enrich thrd", "Cancel");
        // updatePending is set together with cancelled so that awaitUpdateOrBackoff leaves its
        // wait loop. The following unblock frees a paused pass, whose waitWhileBlocked then sees
        // cancelled and throws.
        synchronized (updateLock) {
            updatePending = true;
            cancelled = true;
            updateLock.notifyAll();
        }
        // Break the blocked state to exit
        unblock();
    }

    /*
     * Start the enrichment thread
     */
    @Override
    public void start(Context c) {
        // context is set before the thread is created, and enrichContacts reads it from that
        // thread.
        context = c;
        cancelled = false;
        thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each round waits for an update and the backoff, then runs one pass.
                            // An exception inside a pass is logged and the loop continues, so one
                            // failed pass does not stop the worker.
                            while (!cancelled) {
                                awaitUpdateOrBackoff();
                                if (!cancelled) {
                                    try {
                                        Logger.log("enrich thrd", "Start");
                                        enrichContacts();
                                        Logger.log("enrich thrd", "Done");
                                        lastRunTime = System.currentTimeMillis();
                                    } catch (Throwable e) {
                                        Logger.logException("Exception while enriching contacts", e);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            Logger.logException("Exception while running enriching contacts thread", e);
                        }
                    }
                });
        // The worker runs at minimum priority so contact work yields to other threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /*
     * Release the block on enrichment processing
     */
    @Override
    public void unblock() {
        Logger.log("enrich thrd", "Unblock");
        synchronized (blockLock) {
            // notify wakes the single worker that waits in awaitUnblock.
            blocked = false;
            unblocked = true;
            blockLock.notify();
        }
    }

    /*
     * Wake up the enrichment thread
     */
    @Override
    public void update() {
        Logger.log("enrich thrd", "Update");
        // Signals are not counted, so several updates that arrive before the worker wakes lead to
        // a single pass.
        synchronized (updateLock) {
            updatePending = true;
            updateLock.notify();
        }
    }
}
