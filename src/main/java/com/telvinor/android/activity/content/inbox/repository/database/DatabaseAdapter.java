package com.telvinor.android.activity.content.inbox.repository.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseAdapter extends Database implements IDatabaseAdapter {

    public DatabaseAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Returns every stored row; without ORDER BY the order is whatever SQLite yields, not received
     * time.
     */
    @Override
    public List<TakeawayMessage> getMessages() {
        List<TakeawayMessage> takeawayMessages = new ArrayList<>();
        Cursor cursor;

        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_TK_NOTIFICATIONS, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM " + TABLE_TK_NOTIFICATIONS, null);
        }

        // On an empty table isAfterLast is already true, so the loop is skipped and the list stays
        // empty.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int messageRowId = cursor.getInt(cursor.getColumnIndex(NOTIFICATION_ID));

            Calendar receivedTime = Calendar.getInstance();
            // The stored value is epoch milliseconds; the Calendar uses the default time zone.
            receivedTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(RECEIVED_TIMESTAMP)));

            // Any positive value counts as true; storeMessage writes 1 or 0.
            boolean isRead = cursor.getInt(cursor.getColumnIndex(IS_READ)) > 0;
            boolean isAccengage = cursor.getInt(cursor.getColumnIndex(IS_ACCENGAGE)) > 0;
            String message_text = cursor.getString(cursor.getColumnIndex(MESSAGE_TEXT));
            String ticker_text = cursor.getString(cursor.getColumnIndex(TITLE_TEXT));
            String subtitle_text = cursor.getString(cursor.getColumnIndex(SUBTITLE_TEXT));
            String image_url = cursor.getString(cursor.getColumnIndex(IMAGE_URL));

            TakeawayMessage message = new TakeawayMessage(
                    messageRowId,
                    receivedTime,
                    isRead,
                    message_text,
                    ticker_text,
                    subtitle_text,
                    image_url,
                    isAccengage);
            takeawayMessages.add(message);

            cursor.moveToNext();
        }

        cursor.close();

        return takeawayMessages;
    }

    /**
     * The id is not written; SQLite assigns it. Returns the new row id, or -1 if the insert
     * failed.
     */
    @Override
    public long storeMessage(TakeawayMessage takeawayMessage) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(RECEIVED_TIMESTAMP, takeawayMessage.getReceivedTime().getTimeInMillis());
        initialValues.put(IS_READ, takeawayMessage.isRead());
        initialValues.put(MESSAGE_TEXT, takeawayMessage.getMessageText());
        initialValues.put(TITLE_TEXT, takeawayMessage.getTitleText());
        initialValues.put(SUBTITLE_TEXT, takeawayMessage.getSubtitleText());
        initialValues.put(IMAGE_URL, takeawayMessage.getImageUrl());
        initialValues.put(IS_ACCENGAGE, takeawayMessage.isAccengage());

        if (!(db instanceof SQLiteDatabase)) {
            return db.insert(TABLE_TK_NOTIFICATIONS, null, initialValues);
        } else {
            return SQLiteInstrumentation.insert(db, TABLE_TK_NOTIFICATIONS, null, initialValues);
        }
    }

    @Override
    public long deleteMessage(TakeawayMessage takeawayMessage) {
        // The id is numeric, so concatenating it needs no quoting; at most one row matches the
        // primary key.
        String where = NOTIFICATION_ID + "=" + takeawayMessage.getId();

        if (!(db instanceof SQLiteDatabase)) {
            return db.delete(TABLE_TK_NOTIFICATIONS, where, null);
        } else {
            return SQLiteInstrumentation.delete(db, TABLE_TK_NOTIFICATIONS, where, null);
        }
    }

    /**
     * Rewrites every column of the row from the object, not only the read flag; returns the number
     * of rows changed, 0 when the id is unknown.
     */
    @Override
    public long updateMessage(TakeawayMessage takeawayMessage) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put(RECEIVED_TIMESTAMP, takeawayMessage.getReceivedTime().getTimeInMillis());
        updatedValues.put(IS_READ, takeawayMessage.isRead());
        updatedValues.put(MESSAGE_TEXT, takeawayMessage.getMessageText());
        updatedValues.put(TITLE_TEXT, takeawayMessage.getTitleText());
        updatedValues.put(SUBTITLE_TEXT, takeawayMessage.getSubtitleText());
        updatedValues.put(IMAGE_URL, takeawayMessage.getImageUrl());
        updatedValues.put(IS_ACCENGAGE, takeawayMessage.isAccengage());

        String where = NOTIFICATION_ID + "=" + takeawayMessage.getId();

        if (!(db instanceof SQLiteDatabase)) {
            return db.update(TABLE_TK_NOTIFICATIONS, updatedValues, where, null);
        } else {
            return SQLiteInstrumentation.update(db, TABLE_TK_NOTIFICATIONS, updatedValues, where, null);
        }
    }


}
