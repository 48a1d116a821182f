package com.telvinor.android.activity.content.inbox.repository.database;

import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;

import java.util.List;

public interface IDatabaseAdapter {

    List<TakeawayMessage> getMessages();

    /**
     * Returns the new row id; delete and update return affected row counts.
     */
    long storeMessage(TakeawayMessage takeawayMessage);

    long deleteMessage(TakeawayMessage takeawayMessage);

    long updateMessage(TakeawayMessage takeawayMessage);

}
