package com.telvinor.android.activity.content.inbox.presenter;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Inbox;
import com.ad4screen.sdk.Message;
import com.telvinor.android.activity.content.inbox.InboxContract;
import com.telvinor.android.activity.content.inbox.model.AccengageMessage;
import com.telvinor.android.activity.content.inbox.model.InboxMessage;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;
import com.telvinor.android.activity.content.inbox.repository.IInboxRepository;

import java.util.List;

/**
 * Presenter for inbox data and listeners.
 */

public class InboxListPresenter implements InboxContract.Presenter {

    private InboxContract.View mView;
    private IInboxRepository repository;

    public InboxListPresenter(InboxContract.View view, IInboxRepository repository) {
        this.repository = repository;
        mView = view;
    }

    /**
     * Shows Accengage messages from the SDK callbacks and the locally stored messages right after
     * the request is issued, so the two groups can reach the list in either order.
     */
    @Override
    public void getInboxMessages() {

        //Fetch accengage messages
        mView.showLoadingMessagesView();
        repository.getAccengageInbox(new A4S.Callback<Inbox>() {
            @Override
            public void onResult(Inbox result) {
                mView.hideLoadingMessagesView();
                // Messages are fetched only once the inbox itself has loaded; an inbox error skips
                // them and shows the inbox error instead.
                repository.getAccengageMessages(new A4S.MessageCallback() {
                    @Override
                    public void onResult(Message message, int completeInboxCount) {
                        // Archived Accengage messages are never listed; completeInboxCount is not
                        // used.
                        if (!message.isArchived()) {
                            mView.showInboxMessageInList(new AccengageMessage(message));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        mView.showInboxMessageError();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mView.showInboxError();
            }
        });

        //Fetch messages from db
        List<TakeawayMessage> takeawayMessages = repository.getTakeawayMessages();
        for (InboxMessage message : takeawayMessages) {
            mView.showInboxMessageInList(message);
        }
    }

    @Override
    public void setInboxMessageRead(InboxMessage inboxMessage) {
        repository.markMessageRead(inboxMessage);
    }

    @Override
    public void setInboxMessageUnread(InboxMessage inboxMessage) {
        repository.markMessageUnread(inboxMessage);
    }

    @Override
    public void setInboxMessageArchived(InboxMessage inboxMessage) {
        repository.markMessageArchived(inboxMessage);
    }
}
