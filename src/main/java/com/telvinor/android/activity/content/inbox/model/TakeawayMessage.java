/*
 * Holds one of the app's own inbox messages: id, received time, read flag, texts, image URL and an
 * isAccengage flag, which the list adapter uses only to pick a fallback icon. It can be written to
 * and rebuilt from a Parcel in a fixed field order, and it orders itself against both message
 * kinds by time, newest first. Only the read flag and the image URL can change after construction.
 */
package com.telvinor.android.activity.content.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Calendar;

public class TakeawayMessage implements InboxMessage, Parcelable, Comparable {
    private int id;
    private Calendar receivedTime;
    private boolean isRead;
    private String messageText;
    private String imageUrl = "";
    private String titleText;
    private String subtitleText;
    private boolean isAccengage;

    public TakeawayMessage(int id, Calendar receivedTime, boolean isRead, String messageText, String titleText, String subtitle, String imageUrl, boolean isAccengage) {
        this.id = id;
        this.receivedTime = receivedTime;
        this.isRead = isRead;
        this.messageText = messageText;
        this.titleText = titleText;
        this.subtitleText = subtitle;
        this.imageUrl = imageUrl;
        this.isAccengage = isAccengage;
    }

    /**
     * Leaves imageUrl at its field initializer; it can be set later through setImageUrl.
     */
    public TakeawayMessage(int id, Calendar receivedTime, boolean isRead, String messageText, String titleText, String subtitle, boolean isAccengage) {
        this.id = id;
        this.receivedTime = receivedTime;
        this.isRead = isRead;
        this.messageText = messageText;
        this.subtitleText = subtitle;
        this.titleText = titleText;
        this.isAccengage = isAccengage;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every field after the change.
     */
    protected TakeawayMessage(Parcel in) {
        id = in.readInt();
        // The Calendar travels as a Serializable, so it must be cast back.
        receivedTime = (Calendar) in.readSerializable();
        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value reads as
        // true.
        isRead = in.readInt() != 0;
        messageText = in.readString();
        titleText = in.readString();
        subtitleText = in.readString();
        imageUrl = in.readString();
        isAccengage = in.readInt() != 0;
    }

    public static final Creator<TakeawayMessage> CREATOR = new Creator<TakeawayMessage>() {
        @Override
        public TakeawayMessage createFromParcel(Parcel in) {
            return new TakeawayMessage(in);
        }

        @Override
        public TakeawayMessage[] newArray(int size) {
            return new TakeawayMessage[size];
        }
    };

    public int getId() {
        return id;
    }

    public Calendar getReceivedTime() {
        return receivedTime;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    public boolean isAccengage() {
        return isAccengage;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back.
        dest.writeInt(id);
        dest.writeSerializable(receivedTime);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeString(messageText);
        dest.writeString(titleText);
        dest.writeString(subtitleText);
        dest.writeString(imageUrl);
        dest.writeInt(isAccengage ? 1 : 0);
    }

    // Newest messages first
    @Override
    public int compareTo(@NonNull Object o) {
        // Stays 0 for an argument of any other type, and also when both times are equal.
        int result = 0;

        if (o instanceof TakeawayMessage) {
            TakeawayMessage compareMessage = (TakeawayMessage) o;
            // Reversed comparison, so a later receivedTime sorts first; both receivedTime values
            // must be non-null here.
            result = compareMessage.getReceivedTime().compareTo(receivedTime);
        } else if (o instanceof AccengageMessage) {
            AccengageMessage compareMessage = (AccengageMessage) o;
            Calendar compareMessageReceived = Calendar.getInstance();
            // The Accengage send date is turned into a Calendar so the two kinds compare on the
            // same millisecond timeline.
            compareMessageReceived.setTimeInMillis(compareMessage.getMessage().getSendDate().getTime());

            result = compareMessageReceived.compareTo(receivedTime);
        }

        return result;
    }
}
