package com.telvinor.android.activity.content.inbox;

import com.telvinor.android.activity.content.inbox.model.InboxMessage;

/**
 * What the inbox screen and its presenter offer each other.
 */
public interface InboxContract {

	interface View {
		void showLoadingMessagesView();

		void hideLoadingMessagesView();

		void showInboxMessageInList(InboxMessage message);

		/**
		 * The inbox itself could not be loaded.
		 */
		void showInboxError();

		/**
		 * One message of the inbox could not be loaded.
		 */
		void showInboxMessageError();
	}

	interface Presenter {
		void getInboxMessages();

		void setInboxMessageRead(InboxMessage inboxMessage);

		void setInboxMessageUnread(InboxMessage inboxMessage);

		void setInboxMessageArchived(InboxMessage inboxMessage);
	}
}
