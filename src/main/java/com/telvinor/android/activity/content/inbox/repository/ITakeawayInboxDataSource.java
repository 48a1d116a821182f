package com.telvinor.android.activity.content.inbox.repository;

import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;

import java.util.List;

public interface ITakeawayInboxDataSource {

    List<TakeawayMessage> getMessages();

    /**
     * Both return true only when the database change took effect.
     */
    boolean storeMessage(TakeawayMessage takeawayMessage);

    boolean deleteMessage(TakeawayMessage takeawayMessage);

    void markRead(TakeawayMessage takeawayMessage);

    void markUnread(TakeawayMessage takeawayMessage);


}
