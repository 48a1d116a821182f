// Stand-in for the Accengage SDK (no registry serves it): a snapshot of the inbox taken by A4S.getInbox.
package com.ad4screen.sdk;

import java.util.List;

public final class Inbox {
	final List<Message> messages;

	Inbox(List<Message> messages) {
		this.messages = messages;
	}

	public int countMessages() {
		return messages.size();
	}

	/** Answers at once on the calling thread. */
	public void getMessage(int index, A4S.MessageCallback callback) {
		if (index < 0 || index >= messages.size()) {
			callback.onError(404, "no message " + index);
		} else {
			callback.onResult(messages.get(index), messages.size());
		}
	}
}
