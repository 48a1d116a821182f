/*
 * Wraps an Accengage SDK Message so it can sit in the same inbox list as TakeawayMessage. It is
 * parcelled by writing only the wrapped message, and it is ordered by send date against either
 * message kind, newest first.
 */
package com.telvinor.android.activity.content.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.ad4screen.sdk.Message;

import java.util.Calendar;

public class AccengageMessage implements InboxMessage, Parcelable, Comparable {
    private Message message;

    public AccengageMessage(Message message) {
        this.message = message;
    }

    /**
     * Reads back the single parcelable written by writeToParcel, using Message's class loader.
     */
    protected AccengageMessage(Parcel in) {
        message = in.readParcelable(Message.class.getClassLoader());
    }

    public static final Creator<AccengageMessage> CREATOR = new Creator<AccengageMessage>() {
        @Override
        public AccengageMessage createFromParcel(Parcel in) {
            return new AccengageMessage(in);
        }

        @Override
        public AccengageMessage[] newArray(int size) {
            return new AccengageMessage[size];
        }
    };

    public Message getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(message, flags);
    }

    // Newest messages first
    @Override
    public int compareTo(@NonNull Object o) {
        // Any argument that is neither message type compares as equal.
        int result = 0;
        Calendar thisMessageReceived = Calendar.getInstance();
        // The send date is turned into a Calendar so it can be compared with a TakeawayMessage's
        // received time; only the millisecond value matters, so the default time zone does not
        // change the result.
        thisMessageReceived.setTimeInMillis(message.getSendDate().getTime());

        if (o instanceof TakeawayMessage) {
            TakeawayMessage compareMessage = (TakeawayMessage) o;
            // The argument is compared against this message, which reverses the natural order: if
            // this was sent at 2000 ms and the other at 1000 ms, the result is negative, so this
            // sorts first.
            result = compareMessage.getReceivedTime().compareTo(thisMessageReceived);
        } else if (o instanceof AccengageMessage) {
            AccengageMessage compareMessage = (AccengageMessage) o;
            Calendar compareMessageReceived = Calendar.getInstance();
            compareMessageReceived.setTimeInMillis(compareMessage.getMessage().getSendDate().getTime());

            result = compareMessageReceived.compareTo(thisMessageReceived);
        }

        return result;
    }
}
