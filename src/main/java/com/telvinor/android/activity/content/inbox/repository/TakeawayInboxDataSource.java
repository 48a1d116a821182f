package com.telvinor.android.activity.content.inbox.repository;

import android.content.Context;

import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;
import com.telvinor.android.activity.content.inbox.repository.database.DatabaseAdapter;

import java.util.List;

public class TakeawayInboxDataSource implements ITakeawayInboxDataSource {

    private DatabaseAdapter dbAdapter;

    /**
     * Opens a writable database at once, so every method below relies on it.
     */
    public TakeawayInboxDataSource(Context context) {
        dbAdapter = new DatabaseAdapter(context);
        dbAdapter.open();
    }

    @Override
    public List<TakeawayMessage> getMessages() {
        return dbAdapter.getMessages();
    }

    @Override
    public boolean storeMessage(TakeawayMessage takeawayMessage) {
        // Insert yields the new row id, or -1 on failure.
        return dbAdapter.storeMessage(takeawayMessage) >= 0;
    }

    @Override
    public boolean deleteMessage(TakeawayMessage takeawayMessage) {
        // Zero deleted rows means no row had this id.
        return dbAdapter.deleteMessage(takeawayMessage) > 0;
    }

    @Override
    public void markRead(TakeawayMessage takeawayMessage) {
        // The caller's object changes even when the row update fails.
        takeawayMessage.setRead(true);
        dbAdapter.updateMessage(takeawayMessage);
    }

    @Override
    public void markUnread(TakeawayMessage takeawayMessage) {
        takeawayMessage.setRead(false);
        dbAdapter.updateMessage(takeawayMessage);
    }
}
