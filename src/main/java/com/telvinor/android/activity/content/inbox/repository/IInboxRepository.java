package com.telvinor.android.activity.content.inbox.repository;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Inbox;
import com.telvinor.android.activity.content.inbox.model.InboxMessage;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;

import java.util.List;

/**
 * Single source for the inbox: locally stored takeaway messages plus the Accengage inbox, which
 * answers through callbacks.
 */
public interface IInboxRepository {

    List<TakeawayMessage> getTakeawayMessages();

    int getTakeawayUnreadMessagesCount();

    void getAccengageInbox(A4S.Callback<Inbox> callback);

    void getAccengageMessages(A4S.MessageCallback messageCallback);

    boolean storeTakeawayMessage(TakeawayMessage takeawayMessage);

    void markMessageRead(InboxMessage inboxMessage);

    void markMessageUnread(InboxMessage inboxMessage);

    void markMessageArchived(InboxMessage inboxMessage);

}
