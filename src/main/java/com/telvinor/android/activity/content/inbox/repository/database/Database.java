package com.telvinor.android.activity.content.inbox.repository.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class Database {

    protected DatabaseHelper dbHelper;
    protected final Context context;
    protected SQLiteDatabase db;

    protected static final String DB_NAME = "takeaway_db";
    /**
     * onUpgrade only logs, so raising this leaves an existing table with its old columns.
     */
    protected static final int DB_VERSION = 1;

    protected static final String TABLE_TK_NOTIFICATIONS = "takeaway_notifications";
    protected static final String NOTIFICATION_ID = "notification_id";
    protected static final String RECEIVED_TIMESTAMP = "received_timestamp";
    protected static final String IS_READ = "is_read";
    protected static final String MESSAGE_TEXT = "message_text";
    protected static final String IMAGE_URL = "image_url_text";
    protected static final String SUBTITLE_TEXT = "subtitle_text";
    protected static final String TITLE_TEXT = "title_text";
    protected static final String IS_ACCENGAGE = "is_accengage";

    /**
     * Timestamps are stored as epoch milliseconds and both flags as 0 or 1; AUTOINCREMENT keeps
     * ids of deleted rows from being reused.
     */
    protected static final String DB_CREATE_TK_NOTIFICATIONS = "create table " + TABLE_TK_NOTIFICATIONS + " ("
                    + NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + RECEIVED_TIMESTAMP + " TIMESTAMP, "
                    + IS_READ + " INTEGER, "
                    + MESSAGE_TEXT + " TEXT, "
                    + IMAGE_URL + " TEXT, "
                    + SUBTITLE_TEXT + " TEXT, "
                    + TITLE_TEXT + " TEXT,"
                    + IS_ACCENGAGE + " INTEGER);";

    public Database(Context ctx) {
        this.context = ctx;
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        // The first call creates the database file and runs onCreate.
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(DB_CREATE_TK_NOTIFICATIONS);
            } else {
                SQLiteInstrumentation.execSQL(db, DB_CREATE_TK_NOTIFICATIONS);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("db", "Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }
}
