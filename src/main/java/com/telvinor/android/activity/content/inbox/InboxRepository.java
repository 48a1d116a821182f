/*
 * Gives one access point to inbox data from two sources: the Accengage SDK inbox reached through
 * A4S, and a takeaway data source. getAccengageInbox stores the SDK inbox in cachedInbox, and
 * getAccengageMessages and the mark methods for Accengage messages work on that cache, so it must
 * run and succeed first; otherwise cachedInbox is still null. Takeaway calls go straight to the
 * data source. The repository is a process-wide singleton.
 */
package com.telvinor.android.activity.content.inbox;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Inbox;
import com.telvinor.android.activity.content.inbox.model.AccengageMessage;
import com.telvinor.android.activity.content.inbox.model.InboxMessage;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;
import com.telvinor.android.activity.content.inbox.repository.IInboxRepository;
import com.telvinor.android.activity.content.inbox.repository.ITakeawayInboxDataSource;

import java.util.List;

public class InboxRepository implements IInboxRepository {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static InboxRepository instance;

    private ITakeawayInboxDataSource takeawayInboxDataSource;

    private Inbox cachedInbox;
    private A4S accengageHelper;

    private InboxRepository(A4S accengageHelper, ITakeawayInboxDataSource takeawayInboxDataSource) {
        this.accengageHelper = accengageHelper;
        this.takeawayInboxDataSource = takeawayInboxDataSource;
    }

    /**
     * The arguments are only used on the first call; later calls return the existing instance with
     * the first helper and data source, whatever is passed.
     */
    public static InboxRepository getInstance(A4S accengageHelper, ITakeawayInboxDataSource takeawayInboxDataSource) {
        if (null == instance) {
            instance = new InboxRepository(accengageHelper, takeawayInboxDataSource);
        }

        return instance;
    }

    @Override
    public void getAccengageInbox(final A4S.Callback<Inbox> callback) {
        accengageHelper.getInbox(new A4S.Callback<Inbox>() {
            @Override
            public void onResult(Inbox inbox) {
                // Caches the inbox before forwarding it, so code in the caller's onResult can
                // already use getAccengageMessages; an error leaves the earlier cache untouched.
                cachedInbox = inbox;

                callback.onResult(inbox);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void getAccengageMessages(final A4S.MessageCallback callback) {
        // Makes one getMessage request per index, so the same callback may be called up to
        // countMessages() times; this needs cachedInbox to be non-null.
        for (int i = 0; i < cachedInbox.countMessages(); i++) {
            cachedInbox.getMessage(i, callback);
        }
    }

    @Override
    public List<TakeawayMessage> getTakeawayMessages() {
        return takeawayInboxDataSource.getMessages();
    }

    @Override
    public int getTakeawayUnreadMessagesCount() {
        // Reads the messages from the data source on each call; for example, five messages with
        // two read give 3.
        int count = 0;

        for (TakeawayMessage tkMessage : getTakeawayMessages()) {
            if (!tkMessage.isRead()) {
                count++;
            }
        }

        return count;
    }

    @Override
    public boolean storeTakeawayMessage(TakeawayMessage message) {
        return takeawayInboxDataSource.storeMessage(message);
    }

    @Override
    public void markMessageRead(InboxMessage message) {
        // Takeaway messages are updated through the data source; for Accengage messages the flag
        // is set on the SDK message and the whole cachedInbox is passed to updateMessages. Other
        // InboxMessage types are ignored.
        if (message instanceof TakeawayMessage) {
            takeawayInboxDataSource.markRead((TakeawayMessage) message);
        } else if (message instanceof AccengageMessage) {
            ((AccengageMessage) message).getMessage().setRead(true);
            accengageHelper.updateMessages(cachedInbox);
        }
    }

    @Override
    public void markMessageUnread(InboxMessage message) {
        if (message instanceof TakeawayMessage) {
            takeawayInboxDataSource.markUnread((TakeawayMessage) message);
        } else if (message instanceof AccengageMessage) {
            ((AccengageMessage) message).getMessage().setRead(false);
            accengageHelper.updateMessages(cachedInbox);
        }
    }

    @Override
    public void markMessageArchived(InboxMessage message) {
        if (message instanceof TakeawayMessage) {
            // Archiving deletes a takeaway message from its data source, while an Accengage
            // message is only flagged as archived and stays in the SDK inbox.
            takeawayInboxDataSource.deleteMessage((TakeawayMessage) message);
        } else if (message instanceof AccengageMessage) {
            ((AccengageMessage) message).getMessage().setArchived(true);
            accengageHelper.updateMessages(cachedInbox);
        }
    }
}
