// Stand-in for the Accengage SDK (no registry serves it): one inbox message with its read and archived flags.
package com.ad4screen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class Message implements Parcelable {
	int id = -1;
	private final String title;
	private final String body;
	private final String urlIcon;
	private final Date sendDate;
	private boolean read;
	private boolean archived;

	public Message(String title, String body, String urlIcon, Date sendDate) {
		this.title = title;
		this.body = body;
		this.urlIcon = urlIcon;
		this.sendDate = sendDate;
	}

	/** A copy for an inbox snapshot; its flags reach the kept message through A4S.updateMessages. */
	Message(Message m) {
		this(m.title, m.body, m.urlIcon, m.sendDate);
		id = m.id;
		read = m.read;
		archived = m.archived;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(body);
		dest.writeString(urlIcon);
		dest.writeLong(sendDate.getTime());
		dest.writeInt((read ? 1 : 0) | (archived ? 2 : 0));
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			int id = in.readInt();
			Message m = new Message(in.readString(), in.readString(), in.readString(), new Date(in.readLong()));
			int flags = in.readInt();
			m.id = id;
			m.read = (flags & 1) != 0;
			m.archived = (flags & 2) != 0;
			return m;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
