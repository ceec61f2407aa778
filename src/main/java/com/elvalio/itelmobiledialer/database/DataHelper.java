/*
 * Stores and reads the app's local SQLite data through one shared instance: call logs, SMS logs,
 * subscribers with their presence, direct and group messages, groups, top-ups, mobile-money
 * transactions and notifications. Writes go either through the DatabaseHelper field or through
 * short-lived connections opened by the same file name and closed in a finally block. Most
 * successful writes end with a ContentResolver notifyChange on one of the static URIs, so
 * observers registered on that URI can requery. Cursor-returning methods leave the cursor open for
 * the caller to close, while lookup methods close their cursor and return plain values. Many
 * methods lock on the instance; the short-lived-connection paths do not.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.ResourceHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataHelper {
    public static final Uri logUri;
    public static final Uri smsLogUri;
    public static final Uri subscriberUri;
    public static final Uri messagesUri;
    public static final Uri topupLogUri;
    public static final Uri mobileMoneyLogUri;
    public static final Uri notificationLogUri;
    /**
     * Shared instance, created lazily by getInstance and cleared by close so the next getInstance
     * builds a fresh one.
     */
    private static DataHelper instance;
    /**
     * Opened on "mobiledialer.db", the same file name that the openOrCreateDatabase paths below
     * use, so both routes read and write one database file.
     */
    DatabaseHelper dbHelper;
    /**
     * Application context, used for contact lookups, short-lived database connections and change
     * notifications.
     */
    private Context context;

    static {
        logUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/log");
        smsLogUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/sms_log");
        subscriberUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/subscriber");
        messagesUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/messages");
        topupLogUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/topuplog");
        mobileMoneyLogUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/mobilemoneylog");
        notificationLogUri = Uri.parse("sqlite://" + ResourceHelper.getString(R.string.account_type) + "/notificationlog");
        DataHelper.instance = null;
    }

    private DataHelper(final Context context) {
        // Keeping the application context rather than the caller's means the long-lived singleton
        // does not hold on to whatever Activity or Service first asked for it.
        this.context = context.getApplicationContext();
        this.dbHelper = new DatabaseHelper(context, "mobiledialer.db");
        // Runs before getInstance stores the object, and triggers refreshSubscriberInfo, so the
        // first getInstance call performs several contact lookups per stored subscriber before it
        // returns.
        this.resetPresence();
    }

    /**
     * After this, references still held to the old object keep pointing at the closed helper,
     * while getInstance hands out a new object built from the next context passed in.
     */
    public final void close() {
        this.dbHelper.close();
        DataHelper.instance = null;
    }

    /**
     * The context argument matters only when no instance exists, that is on the first call or the
     * first call after close; later calls ignore it.
     */
    public static DataHelper getInstance(final Context context) {
        if (DataHelper.instance == null) {
            DataHelper.instance = new DataHelper(context);
        }
        return DataHelper.instance;
    }

    /**
     * Adds one call-log row under the instance lock; any failure is printed and swallowed, and in
     * that case no logUri change is sent because notifyChange comes after the insert.
     */
    public final void insertLog(final CallRecord entry) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("number", entry.number);
                contentValues.put("type", entry.type);
                contentValues.put("date", entry.date);
                contentValues.put("duration", entry.duration);
                contentValues.put("mininsec", Integer.valueOf(entry.minInSec));
                this.dbHelper.getWritableDatabase().insert("log", null, contentValues);
                this.context.getContentResolver().notifyChange(DataHelper.logUri, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // One row per number, most recent first; the database is closed before the cursor is returned
    public final Cursor querySmsLogs(final int limit) {
        // Both stay null if opening the database throws, in which case null is returned.
        Cursor query = null;
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // GROUP BY number with max(date) collapses each conversation to one row; with SQLite's
            // bare-column rule the other columns come from the newest row, so rows for one number
            // dated 10, 20 and 30 yield a single row dated 30 with that row's content. The limit
            // caps the number of numbers, not messages.
            query = openOrCreateDatabase.query("sms_log", new String[]{"_id", "number", "max(date) AS date", "type", "content"}, null, null, "number", null, "date desc", String.valueOf(limit));
            if (query != null) {
                // getCount forces the query to execute and fill its first window while the
                // connection is still open, before the finally block closes it.
                query.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
        return query;
    }

    /**
     * Adds one SMS row under the lock and notifies smsLogUri; errors are printed and leave no
     * notification.
     */
    public final void insertSms(final SmsEntry smsEntry) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("number", smsEntry.number);
                contentValues.put("date", smsEntry.date);
                contentValues.put("type", smsEntry.type);
                contentValues.put("content", smsEntry.content);
                this.dbHelper.getWritableDatabase().insert("sms_log", null, contentValues);
                this.context.getContentResolver().notifyChange(DataHelper.smsLogUri, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns an open cursor ordered by presencestate ascending and then by name ignoring case;
     * the caller owns and must close it, and null comes back when the query fails.
     */
    public final Cursor getSubscribers() {
        synchronized (this) {
            Cursor rawQuery = null;
            try {
                rawQuery = this.dbHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
                if (rawQuery == null) {
                    return rawQuery;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return rawQuery;
            }
            // getCount makes the query run now, inside the lock, rather than when the caller first
            // reads.
            rawQuery.getCount();
            return rawQuery;
        }
    }

    /**
     * Rewrites contact id, display name and lookup key of every stored subscriber from the device
     * contacts, matching rows by number; returns quietly when the subscriber cursor is null.
     */
    public final void refreshSubscriberInfo() {
        final Cursor subscribers = this.getSubscribers();
        if (subscribers == null) {
            return;
        }
        if (subscribers.moveToFirst()) {
            do {
                // Columns are found by name, so the projection order in getSubscribers can change
                // without breaking this loop.
                final String number = subscribers.getString(subscribers.getColumnIndex("number"));
                final String name = subscribers.getString(subscribers.getColumnIndex("name"));
                final String contactName = ContactHelper.getContactName(this.context, number);
                if (name != null) {
                    name.equalsIgnoreCase(contactName);
                }
                // The lock is taken per row rather than around the whole loop, so other locked
                // writers can interleave between subscriber updates.
                synchronized (this) {
                    try {
                        final ContentValues contentValues = new ContentValues();
                        // The row's _id is overwritten with the contact id for that number, so _id
                        // values follow the contacts database rather than insertion order.
                        contentValues.put("_id", ContactHelper.getContactId(this.context, number));
                        String newName;
                        // A number with no matching contact stores an empty string, so this path
                        // never writes a null name.
                        if ((newName = ContactHelper.getContactName(this.context, number)) == null) {
                            newName = "";
                        }
                        contentValues.put("name", newName);
                        contentValues.put("lookup_key", ContactHelper.getLookupKey(this.context, number));
                        this.dbHelper.getWritableDatabase().update("subscriber", contentValues, "number=?", new String[]{number});
                        // Both URIs are notified after every row, so refreshing n subscribers
                        // sends 2n notifications.
                        this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                        this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } while (subscribers.moveToNext());
        }
        // Closed here because getSubscribers hands ownership of its cursor to the caller.
        subscribers.close();
    }

    /**
     * Collects every stored subscriber number into a new list; the result is empty when the table
     * is empty or the query fails.
     */
    public final ArrayList<String> getSubscriberNumbers() {
        final ArrayList<String> list = new ArrayList<String>();
        Cursor rawQuery = null;
        try {
            rawQuery = this.dbHelper.getWritableDatabase().rawQuery("SELECT _id, number from subscriber", null);
            if (rawQuery.getCount() > 0 && rawQuery.moveToFirst()) {
                do {
                    // Index 1 is number because the projection is _id followed by number.
                    list.add(rawQuery.getString(1));
                } while (rawQuery.moveToNext());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return list;
    }

    /**
     * Inserts a subscriber only when no row has exactly this number; the existence check runs
     * outside the lock, before the insert takes it.
     */
    public final void addSubscriber(final String number) {
        if (!this.subscriberExists(number)) {
            synchronized (this) {
                try {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("number", number);
                    // Contact id, name and lookup key are resolved at insert time; a number
                    // without a contact gets an empty name.
                    contentValues.put("_id", ContactHelper.getContactId(this.context, number));
                    String name;
                    if ((name = ContactHelper.getContactName(this.context, number)) == null) {
                        name = "";
                    }
                    contentValues.put("name", name);
                    // The presence note starts as a single space rather than empty; updatePresence
                    // later replaces it.
                    contentValues.put("presencenote", " ");
                    contentValues.put("lookup_key", ContactHelper.getLookupKey(this.context, number));
                    this.dbHelper.getWritableDatabase().insert("subscriber", null, contentValues);
                    this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                    final StringBuilder append = new StringBuilder("subsciber added ");
                    append.append(number);
                    Log.i("datahelper", append.toString());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a group row with replace, which inserts and, on a uniqueness conflict defined by the
     * table schema, removes the clashing row first, so calling it again for an existing group can
     * overwrite that group.
     */
    public final void addGroup(final String groupId, final String name, final String members, final int creator) {
        String groupName = name;
        // An empty name falls back to "Group"; updateGroup applies the same fallback, renameGroup
        // does not.
        if (name.length() == 0) {
            groupName = "Group";
        }
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                // All members live in one string in the number column; getGroupMembers splits it
                // on ';', so members are expected ';'-separated, for example "100;200".
                contentValues.put("number", members);
                contentValues.put("groupid", groupId);
                contentValues.put("groupname", groupName);
                contentValues.put("creator", creator);
                // member 1 marks the group as active; deleteGroup sets it to 0 and
                // getGroupMemberCount reads it back.
                contentValues.put("member", 1);
                this.dbHelper.getWritableDatabase().replace("group_table", null, contentValues);
                this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                final StringBuilder append = new StringBuilder("group added ");
                append.append(groupName);
                Log.i("datahelper", append.toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Updates every column of the rows matching groupId; when no row matches nothing is written
     * and no row is created, though messagesUri is still notified.
     */
    public final void updateGroup(final String groupId, final String name, final String members, final int creator, final int member) {
        String groupName = name;
        if (name.length() == 0) {
            groupName = "Group";
        }
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("number", members);
                contentValues.put("groupid", groupId);
                contentValues.put("groupname", groupName);
                contentValues.put("creator", creator);
                contentValues.put("member", member);
                this.dbHelper.getWritableDatabase().update("group_table", contentValues, "groupid=?", new String[]{groupId});
                this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                final StringBuilder append = new StringBuilder("group added ");
                append.append(groupName);
                Log.i("datahelper", append.toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a group message from the "system" sender; notification 1 keeps it out of
     * getUnreadCount, which counts only notification 0, and messagetype 2 is nonzero so it would
     * otherwise qualify there.
     */
    public final void insertSystemMessage(final String callerId, final String groupId, final String content) {
        final MessageEntry messageEntry = new MessageEntry();
        messageEntry.number = "system";
        messageEntry.groupId = groupId;
        messageEntry.messageType = 2;
        messageEntry.date = System.currentTimeMillis();
        messageEntry.messageContent = content;
        messageEntry.callerId = callerId;
        messageEntry.notification = 1;
        // Goes through insertGroupMessage's duplicate check, so a second call with the same
        // callerId and content is not stored again.
        this.insertGroupMessage(messageEntry);
    }

    /**
     * Leaves the group row in place and sets member to 0; groupExists stays true afterwards while
     * getGroupMemberCount returns 0.
     */
    public final void deleteGroup(final String groupId) {
        SQLiteDatabase writableDatabase = null;
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("member", 0);
            (writableDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null)).update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            // Runs only when the update did not throw; the separate connection is closed in
            // finally either way.
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }

    /**
     * Stores the given name as it is, with no "Group" fallback, so an empty string is written
     * unchanged.
     */
    public final void renameGroup(final String groupId, final String groupName) {
        SQLiteDatabase writableDatabase = null;
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("groupname", groupName);
            (writableDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null)).update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
    }

    /**
     * The members string replaces the stored one outright rather than being appended: stored "A;B"
     * updated with "C" becomes "C", so callers pass the full ';'-separated list. Returns the
     * number of rows updated, 0 when no group matches or an error occurs.
     */
    public final int addGroupMember(final String groupId, final String members) {
        int i = 0;
        SQLiteDatabase writableDatabase = null;
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("groupid", groupId);
            contentValues.put("number", members);
            writableDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            i = writableDatabase.update("group_table", contentValues, "groupid = ?", new String[]{groupId});
            this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (writableDatabase != null) {
                writableDatabase.close();
            }
        }
        return i;
    }

    /**
     * Returns the name from the first matching row, or null when the group id has no row.
     */
    public final String getGroupName(final String groupId) {
        synchronized (this) {
            Cursor cursor = null;
            String groupName = null;
            try {
                cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT groupname FROM group_table where groupid = ?", new String[]{groupId});
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            final int count = cursor != null ? cursor.getCount() : 0;
            cursor.moveToFirst();
            if (count > 0) {
                groupName = cursor.getString(0);
            }
            cursor.close();
            return groupName;
        }
    }

    /**
     * Returns the member column of the first matching row, which addGroup sets to 1, deleteGroup
     * to 0 and updateGroup to the caller's value; 0 also when no row matches.
     */
    public final int getGroupMemberCount(final String groupId) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT member FROM group_table where groupid = ?", new String[]{groupId});
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            final int count = cursor != null ? cursor.getCount() : 0;
            cursor.moveToFirst();
            if (count == 0) {
                return 0;
            }
            return cursor.getInt(0);
        }
    }

    /**
     * Splits the stored member string of the first matching row on ';': "100;200;300" gives three
     * entries and "100;200;" gives two, since String.split drops trailing empty strings. Null when
     * no row exists or the query fails.
     */
    public final String[] getGroupMembers(final String groupId) {
        synchronized (this) {
            Cursor cursor;
            try {
                cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT number FROM group_table where groupid = ?", new String[]{groupId});
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            String[] members = null;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                members = cursor.getString(0).split(";");
            }
            if (cursor != null) {
                cursor.close();
            }
            return members;
        }
    }

    /**
     * Stores a direct message unless messageExists finds one with the same caller id, number and
     * content, then notifies both the message and subscriber URIs.
     */
    public final void insertMessage(final MessageEntry messageEntry) {
        if (!this.messageExists(messageEntry)) {
            synchronized (this) {
                try {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("number", messageEntry.number);
                    contentValues.put("date", messageEntry.date);
                    contentValues.put("notification", messageEntry.notification);
                    contentValues.put("messagecontent", messageEntry.messageContent);
                    contentValues.put("messagetype", messageEntry.messageType);
                    contentValues.put("callerid", messageEntry.callerId);
                    contentValues.put("deliverystatus", messageEntry.deliveryStatus);
                    // received is the local insert time, separate from date, which comes from the
                    // entry itself.
                    contentValues.put("received", System.currentTimeMillis());
                    // replace returns the new row id, or -1 when the write fails, and that value
                    // is what gets logged.
                    Log.d("message inserted", "" + this.dbHelper.getWritableDatabase().replace("messages", null, contentValues));
                    this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                    this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as insertMessage plus the group id, writing to group_messages; the duplicate check
     * is the same messageExists, which looks in the messages table.
     */
    public final void insertGroupMessage(final MessageEntry messageEntry) {
        if (!this.messageExists(messageEntry)) {
            synchronized (this) {
                try {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("number", messageEntry.number);
                    contentValues.put("date", messageEntry.date);
                    contentValues.put("notification", messageEntry.notification);
                    contentValues.put("messagecontent", messageEntry.messageContent);
                    contentValues.put("messagetype", messageEntry.messageType);
                    contentValues.put("groupid", messageEntry.groupId);
                    contentValues.put("callerid", messageEntry.callerId);
                    contentValues.put("deliverystatus", messageEntry.deliveryStatus);
                    contentValues.put("received", System.currentTimeMillis());
                    Log.d("message inserted", "" + this.dbHelper.getWritableDatabase().replace("group_messages", null, contentValues));
                    this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                    this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the number of the newest log row; the limit is appended inside the order-by text.
     * Returns an empty string when the log is empty. There is no catch block, so query errors
     * reach the caller, and the finally block still closes the cursor.
     */
    public final String getLastCallerNumber() {
        Cursor query = null;
        try {
            query = this.dbHelper.getWritableDatabase().query("log", new String[]{"number"}, null, null, null, null, "date desc limit 1");
            String number = "";
            if (query != null && query.getCount() > 0) {
                String lastNumber;
                if (query.moveToFirst()) {
                    lastNumber = query.getString(0);
                }
                else {
                    lastNumber = "";
                }
                number = lastNumber;
            }
            return number;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * A message counts as present only when caller id, number and content all match one row; an
     * error returns false, which lets the insert go ahead.
     */
    private boolean messageExists(final MessageEntry messageEntry) {
        boolean exists = false;
        Cursor query = null;
        try {
            query = this.dbHelper.getWritableDatabase().query("messages", new String[]{"_id"}, "callerid = ? and number = ? and messagecontent = ?", new String[]{messageEntry.callerId, messageEntry.number, messageEntry.messageContent}, null, null, null);
            if (query.getCount() > 0) {
                exists = true;
            }
            return exists;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * True when a subscriber row shares the number's contact lookup key and one number ends with
     * the other; an empty number returns false before any lookup.
     */
    public final boolean hasSubscriber(final String number) {
        if (number.length() == 0) {
            return false;
        }
        // String.valueOf turns a null lookup key into the text "null", which is then compared
        // against lookup_key.
        final String lookupKey = ContactHelper.getLookupKey(this.context, number);
        boolean exists = false;
        Cursor query = null;
        try {
            // The two LIKE tests match suffixes both ways: with stored "15551234", the input
            // "5551234" matches through number LIKE '%5551234', and the input "15551234" with
            // stored "5551234" matches through the second test.
            query = this.dbHelper.getWritableDatabase().query("subscriber", new String[]{"_id"}, "lookup_key = ? and (number like ? OR ? like '%' || number)", new String[]{String.valueOf(lookupKey), "%" + number, number}, null, null, null);
            if (query.getCount() > 0) {
                exists = true;
            }
            return exists;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Returns the subscriber's stored form of a number, or the input unchanged when none matches:
     * input "5551234" with a row for "15551234" under the same lookup key gives back "15551234".
     */
    public final String resolveSubscriberNumber(final String number) {
        final String lookupKey = ContactHelper.getLookupKey(this.context, number);
        Cursor query = null;
        String subscriberNumber = null;
        try {
            // Unlike hasSubscriber there is no empty-input check; with "" the first pattern is
            // "%", which matches any stored number, leaving only the lookup_key test to filter.
            query = this.dbHelper.getWritableDatabase().query("subscriber", new String[]{"_id", "number"}, "lookup_key = ? and (number like ? OR ? like '%' || number)", new String[]{String.valueOf(lookupKey), "%" + number, number}, null, null, null);
            if (query != null && query.moveToFirst()) {
                subscriberNumber = query.getString(query.getColumnIndex("number"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        if (subscriberNumber != null) {
            return subscriberNumber;
        }
        return number;
    }

    /**
     * True for any row with this group id, including groups soft-deleted by deleteGroup.
     */
    public final boolean groupExists(final String groupId) {
        boolean exists = false;
        Cursor query = null;
        try {
            query = this.dbHelper.getWritableDatabase().query("group_table", new String[]{"groupid"}, "groupid = ?", new String[]{groupId}, null, null, null);
            if (query.getCount() > 0) {
                exists = true;
            }
            return exists;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Uses exact equality on number, unlike hasSubscriber's suffix match, so "5551234" and
     * "15551234" count as different subscribers here.
     */
    public final boolean subscriberExists(final String number) {
        boolean exists = false;
        Cursor query = null;
        try {
            query = this.dbHelper.getWritableDatabase().query("subscriber", new String[]{"_id"}, "number = ?", new String[]{number}, null, null, null);
            if (query.getCount() > 0) {
                exists = true;
            }
            return exists;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Updates presence for rows with this number; an unknown number updates zero rows and no
     * subscriber is created. Writing number back leaves it unchanged.
     */
    public final void updatePresence(final String number, final int state, final String note) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("number", number);
                contentValues.put("presencestate", state);
                contentValues.put("presencenote", note);
                this.dbHelper.getWritableDatabase().update("subscriber", contentValues, "number=?", new String[]{number});
                this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Refreshes contact data and then sets every subscriber's presence state to 4; the constructor
     * calls this, and the nested lock taken inside refreshSubscriberInfo is reentrant for the same
     * thread.
     */
    public final void resetPresence() {
        Log.i("database", "hello there");
        synchronized (this) {
            try {
                this.refreshSubscriberInfo();
                final ContentValues contentValues = new ContentValues();
                contentValues.put("presencestate", 4);
                final StringBuilder append = new StringBuilder("hello there");
                // The "1=1" clause matches every row, and the number of rows updated is appended
                // to the log message.
                append.append(this.dbHelper.getWritableDatabase().update("subscriber", contentValues, "1=1", null));
                Log.i("database", append.toString());
                this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored presence state, or 0 when the number has no row or the query fails; right
     * after resetPresence every stored row reads 4.
     */
    public final int getPresenceState(final String number) {
        Cursor cursor = null;
        int n = 0;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("select presencestate from subscriber where number=?", new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                n = cursor.getInt(0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Deletes every subscriber row whose number matches exactly and notifies subscriberUri; errors
     * are printed and swallowed.
     */
    public final void removeSubscriber(final String number) {
        synchronized (this) {
            try {
                final SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                this.getSubscribers().close();
                writableDatabase.delete("subscriber", "number = ?", new String[]{number});
                this.getSubscribers().close();
                this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Sum of unread direct messages and unread group messages
    public final int getUnreadCount() {
        Cursor cursor = null;
        int n = 0;
        try {
            // UNION ALL keeps both count rows even when they are equal, where plain UNION would
            // merge counts of 2 and 2 into one row. Direct messages count only messagetype 1,
            // group messages any type except 0; with 3 and 2 unread the method returns 5.
            cursor = this.dbHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where messagetype =1 and notification =0 UNION ALL select count(notification) as cnt from group_messages where messagetype <>0 and notification =0", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                n = cursor.getInt(cursor.getColumnIndex("cnt"));
                // The second row holds the group_messages count and is added to the first.
                cursor.moveToNext();
                n += cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Returns every top-up row newest first with no limit, as an open cursor the caller closes;
     * null on failure.
     */
    public final Cursor getTopupLogs() {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getWritableDatabase().query("topuplog", new String[]{"_id", "topupid", "number", "amount", "status", "date"}, null, null, null, null, "date desc");
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }

    /**
     * Adds one top-up row under the lock and notifies topupLogUri; errors are printed and
     * swallowed.
     */
    public final void insertTopup(final TopupEntry topupEntry) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("topupid", topupEntry.topupId);
                contentValues.put("number", topupEntry.number);
                contentValues.put("amount", topupEntry.amount);
                contentValues.put("date", topupEntry.date);
                contentValues.put("status", topupEntry.status);
                this.dbHelper.getWritableDatabase().insert("topuplog", null, contentValues);
                this.context.getContentResolver().notifyChange(DataHelper.topupLogUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Collects the ids of top-ups with status 2 or 3. The array is sized from the row count, so no
     * rows gives an empty array, while a failing query gives null.
     */
    public final String[] getPendingTopupIds() {
        Cursor cursor = null;
        String[] array = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);
            final String[] array2 = new String[cursor.getCount()];
            array = array2;
            if (cursor.moveToFirst()) {
                int n = 0;
                do {
                    array2[n] = cursor.getString(0);
                    ++n;
                } while (cursor.moveToNext());
                array = array2;
            }
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return array;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The where clause is built from the int id, so it can only ever hold digits; every row with
     * that id gets the new status, and topupid is written back unchanged.
     */
    public final void updateTopupStatus(final int topupId, final int status) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("topupid", topupId);
                contentValues.put("status", status);
                this.dbHelper.getWritableDatabase().update("topuplog", contentValues, "topupid=".concat(String.valueOf(topupId)), null);
                this.context.getContentResolver().notifyChange(DataHelper.topupLogUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Every log row whose type is not 3, newest first, capped at limit, with all columns.
     */
    public final Cursor getVoipLogs(final int limit) {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getReadableDatabase().query("log", null, "type != 3", null, null, null, "date desc", String.valueOf(limit));
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }

    /**
     * Only log rows of type 3, newest first, with five named columns; clearLogs leaves these rows
     * in place.
     */
    public final Cursor getCallThroughLogs(final int limit) {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getReadableDatabase().query("log", new String[]{"_id", "number", "type", "date", "duration"}, "type = 3", null, null, null, "date desc", String.valueOf(limit));
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }

    /**
     * Every log row regardless of type, newest first, capped at limit; "1=1" simply selects all
     * rows.
     */
    public final Cursor getAllLogs(final int limit) {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getReadableDatabase().query("log", null, "1=1", null, null, null, "date desc", String.valueOf(limit));
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }

    /**
     * Log rows of type 2 only, newest first, capped at limit.
     */
    public final Cursor getMissedLogs(final int limit) {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getReadableDatabase().query("log", null, "type = 2", null, null, null, "date desc", String.valueOf(limit));
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }

    /**
     * Sets the delivery status on every direct-message row with this caller id and notifies both
     * URIs.
     */
    public final void updateMessageStatus(final String callerId, final short status) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("deliverystatus", status);
                this.dbHelper.getWritableDatabase().update("messages", contentValues, "callerid=?", new String[]{callerId});
                this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes direct messages of type 1 whose content begins with "[file]:" and whose status is
     * 404. After markFailedFiles, a file message with status 100 becomes 404 and is removed here
     * if its type is 1, while a type-2 file message with the same status stays.
     */
    public final void deleteFailedFiles() {
        synchronized (this) {
            try {
                this.dbHelper.getWritableDatabase().delete("messages", "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
                Log.d("DataHelper", "all failed files while receiving");
                this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any message whose content begins with "[file]:" and whose status is not 200 is set to 404,
     * whatever its messagetype; rows already at 404 are rewritten unchanged. Only the messages
     * table is touched, not group_messages.
     */
    public final void markFailedFiles() {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("deliverystatus", (short) 404);
                this.dbHelper.getWritableDatabase().update("messages", contentValues, "messagecontent like '[file]:%' and deliverystatus != 200", null);
                this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Group counterpart of updateMessageStatus: every group_messages row with this caller id gets
     * the status.
     */
    public final void updateGroupMessageStatus(final String callerId, final short status) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("deliverystatus", status);
                this.dbHelper.getWritableDatabase().update("group_messages", contentValues, "callerid=?", new String[]{callerId});
                this.context.getContentResolver().notifyChange(DataHelper.subscriberUri, null);
                this.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes comma-separated ids such as "12,15" and issues one delete per id on a short-lived
     * connection. smsLogUri is notified once after the loop, so an error midway keeps earlier
     * deletes and sends no notification.
     */
    public final void deleteSmsByIds(final String ids) {
        final List<String> list = Arrays.asList(ids.split(","));
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for (int i = 0; i < list.size(); ++i) {
                openOrCreateDatabase.delete("sms_log", "_id = ?", new String[]{list.get(i)});
            }
            this.context.getContentResolver().notifyChange(DataHelper.smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
    }

    /**
     * Returns the content of the SMS whose _id is the first comma-separated id; any further ids
     * are ignored, and an empty string comes back when nothing matches or the query fails.
     */
    public final String getSmsContent(final String ids) {
        final List<String> list = Arrays.asList(ids.split(","));
        Cursor query = null;
        SQLiteDatabase openOrCreateDatabase = null;
        String content = "";
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            query = openOrCreateDatabase.query("sms_log", new String[]{"_id", "number", "date", "type", "content"}, "_id=?", new String[]{list.get(0)}, null, null, "date asc");
            if (query != null && query.moveToFirst()) {
                content = query.getString(query.getColumnIndex("content"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
        return content;
    }

    /**
     * Deletes every SMS row for exactly this number and notifies smsLogUri once.
     */
    public final void deleteSmsByNumber(final String number) {
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            (openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null)).delete("sms_log", "number = ?", new String[]{number});
            this.context.getContentResolver().notifyChange(DataHelper.smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
    }

    /**
     * Returns one number's SMS rows oldest first; getCount in finally runs the query before the
     * connection closes. Null when opening or querying fails, and the caller closes the cursor.
     */
    public final Cursor getSmsLogsByNumber(final String number) {
        Cursor query = null;
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            query = openOrCreateDatabase.query("sms_log", new String[]{"_id", "number", "date", "type", "content"}, "number=?", new String[]{number}, null, null, "date asc");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (query != null) {
                query.getCount();
            }
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
        return query;
    }

    /**
     * Same per-id loop as deleteSmsByIds, applied to the call log and notifying logUri once at the
     * end.
     */
    public final void deleteLogsByIds(final String ids) {
        final List<String> list = Arrays.asList(ids.split(","));
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for (int i = 0; i < list.size(); ++i) {
                openOrCreateDatabase.delete("log", "_id = ?", new String[]{list.get(i)});
            }
            this.context.getContentResolver().notifyChange(DataHelper.logUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
    }

    /**
     * Deletes every call-log row except type 3, so the rows getCallThroughLogs reads survive a
     * clear.
     */
    public final void clearLogs() {
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            openOrCreateDatabase.delete("log", "type != '3'", null);
            this.context.getContentResolver().notifyChange(DataHelper.logUri, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
    }

    /**
     * Removes every SMS row in one statement and then notifies smsLogUri.
     */
    public final void clearSmsLogs() {
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            openOrCreateDatabase.execSQL("delete from sms_log");
            this.context.getContentResolver().notifyChange(DataHelper.smsLogUri, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
    }

    /**
     * Deletes SMS rows for each comma-separated number in turn; "111,222" runs two deletes,
     * followed by one notification.
     */
    public final void deleteSmsByNumbers(final String numbers) {
        final List<String> list = Arrays.asList(numbers.split(","));
        SQLiteDatabase openOrCreateDatabase = null;
        try {
            openOrCreateDatabase = this.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for (int i = 0; i < list.size(); ++i) {
                openOrCreateDatabase.delete("sms_log", "number = ?", new String[]{list.get(i)});
            }
            this.context.getContentResolver().notifyChange(DataHelper.smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (openOrCreateDatabase != null) {
                openOrCreateDatabase.close();
            }
        }
    }

    /**
     * Returns every mobile-money row newest first with no limit, as an open cursor the caller
     * closes; null on failure.
     */
    public final Cursor getMobileMoneyLogs() {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getWritableDatabase().query("mobilemoneylog", new String[]{"_id", "transactionid", "number", "amount", "status", "date"}, null, null, null, null, "date desc");
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }

    /**
     * Same pattern as updateTopupStatus: the id is concatenated as an int, and every row with that
     * transaction id gets the status.
     */
    public final void updateMobileMoneyStatus(final int transactionId, final int status) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("transactionid", transactionId);
                contentValues.put("status", status);
                this.dbHelper.getWritableDatabase().update("mobilemoneylog", contentValues, "transactionid=".concat(String.valueOf(transactionId)), null);
                this.context.getContentResolver().notifyChange(DataHelper.mobileMoneyLogUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Like getPendingTopupIds, but status 5 also counts as pending here alongside 2 and 3; empty
     * array when none, null when the query fails.
     */
    public final String[] getPendingMobileMoneyIds() {
        Cursor cursor = null;
        String[] array = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT transactionid from mobilemoneylog WHERE status=2 or status=3 or status=5", null);
            final String[] array2 = new String[cursor.getCount()];
            array = array2;
            if (cursor.moveToFirst()) {
                int n = 0;
                do {
                    array2[n] = cursor.getString(0);
                    ++n;
                } while (cursor.moveToNext());
                array = array2;
            }
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return array;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one mobile-money row under the lock and notifies mobileMoneyLogUri; errors are printed
     * and swallowed.
     */
    public final void insertMobileMoney(final MobileMoneyEntry mobileMoneyEntry) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("transactionid", mobileMoneyEntry.transactionId);
                contentValues.put("number", mobileMoneyEntry.number);
                contentValues.put("amount", mobileMoneyEntry.amount);
                contentValues.put("date", mobileMoneyEntry.date);
                contentValues.put("status", mobileMoneyEntry.status);
                this.dbHelper.getWritableDatabase().insert("mobilemoneylog", null, contentValues);
                this.context.getContentResolver().notifyChange(DataHelper.mobileMoneyLogUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void insertNotification(final NotificationEntry entry) {
        synchronized (this) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("number", entry.number);
                contentValues.put("date", entry.date);
                contentValues.put("notification", entry.notification);
                contentValues.put("messagecontent", entry.messageContent);
                contentValues.put("messagetype", entry.messageType);
                final StringBuilder append = new StringBuilder("count : ");
                // The logged value is insert's return, which is the new row id or -1 on failure,
                // not a row count.
                append.append(this.dbHelper.getWritableDatabase().insert("notification", null, contentValues));
                Log.d("message inserted", append.toString());
                this.context.getContentResolver().notifyChange(DataHelper.notificationLogUri, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns every notification row with all columns, newest first, as an open cursor the caller
     * closes; null on failure.
     */
    public final Cursor getNotifications() {
        synchronized (this) {
            Cursor query = null;
            try {
                query = this.dbHelper.getReadableDatabase().query("notification", null, null, null, null, null, "date desc");
                if (query == null) {
                    return query;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            query.getCount();
            return query;
        }
    }
}
