/*
 * Opens the named SQLite database at schema version 1 and creates its nine tables when the
 * database is first created. Every statement uses IF NOT EXISTS, so onCreate can run again over an
 * existing database, and onUpgrade depends on that.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The tables and columns that DataHelper reads and writes
final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this version calls onUpgrade, which only creates missing tables. A column added to
     * an existing CREATE statement would not reach databases that already have that table.
     */
    private static final int VERSION = 1;

    DatabaseHelper(final Context context, final String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The log columns match CallRecord's fields number, type, date, duration and mininsec,
        // with an autoincrement _id added.
        db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration TEXT, mininsec INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sms_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER, content TEXT)");
        // subscriber has no primary key, so the same _id can appear in more than one row.
        // presencestate becomes 4 when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS subscriber (_id INTEGER, number TEXT, name TEXT, lookup_key TEXT, presencestate INTEGER DEFAULT 4, presencenote TEXT, subscriberimagehash TEXT)");
        // groupid is UNIQUE, so a second insert with the same group id violates the constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_table (groupid TEXT UNIQUE, groupname TEXT, number TEXT, creator INTEGER, member INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER, messagecontent TEXT, messagetype INTEGER, callerid TEXT, deliverystatus INTEGER, received INTEGER)");
        // group_messages has the same columns as messages plus groupid, which ties each row to a
        // group_table entry by value.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER, messagecontent TEXT, messagetype INTEGER, groupid TEXT, callerid TEXT, deliverystatus INTEGER, received INTEGER)");
        // topuplog and mobilemoneylog have the same shape. Each stores its own id column, and
        // amount is stored as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS topuplog (_id INTEGER PRIMARY KEY AUTOINCREMENT, topupid INTEGER, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS mobilemoneylog (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER, messagecontent TEXT, messagetype INTEGER)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // This only creates tables that are missing; existing tables and their data stay as they
        // were.
        onCreate(db);
    }
}
