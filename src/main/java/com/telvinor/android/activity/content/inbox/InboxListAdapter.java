/*
 * Binds the inbox list rows to two message kinds, AccengageMessage and TakeawayMessage, and shows
 * each row either as normal content or as a pending-removal strip with an undo button. The
 * SwipeDeleteListAdapter base picks which bind method runs, and this class registers itself as
 * both the row binder and the remove listener. Clicks and completed removals are forwarded to the
 * InboxListItemListener given at construction. Adding an item re-sorts the whole list through the
 * messages' own compareTo, which puts newest first across both kinds. Dates are shown as a
 * two-digit day and an abbreviated month name in the locale passed in.
 */
package com.telvinor.android.activity.content.inbox;

import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvinor.android.R;
import com.telvinor.android.activity.content.inbox.model.AccengageMessage;
import com.telvinor.android.activity.content.inbox.model.InboxMessage;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;
import com.telvinor.android.data.Dataset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the listener and the Dataset that supplies localized labels and loads row images.
 */
public class InboxListAdapter extends SwipeDeleteListAdapter implements SwipeDeleteListAdapter.ViewHolderBinder<InboxListAdapter.InboxViewHolder, InboxMessage>, SwipeDeleteListAdapter.OnRemoveListener {

    private Dataset dataset;
    private InboxListItemListener clickListener;
    private final SimpleDateFormat dateFormatter;

    public InboxListAdapter(List items, int pendingRemovalTimeout, Dataset dataset, InboxListItemListener clickListener, Locale currentLocale) {
        super(items, pendingRemovalTimeout);
        // The adapter hands itself to the base class as remove listener and binder, so base
        // callbacks land in onRemoved and the two onBind methods below.
        setOnRemoveListener(this);
        this.dataset = dataset;
        this.clickListener = clickListener;

        dateFormatter = new SimpleDateFormat("dd MMM", currentLocale);
        setViewHolderBinder(this);
    }

    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item, parent, false);
        return new InboxViewHolder(v);
    }

    @Override
    public void onBindRemovalViewHolder(InboxViewHolder holder, final int pos, final InboxMessage item) {
        holder.title.setVisibility(View.GONE);
        holder.pendingRemovalLayout.setVisibility(View.VISIBLE);
        holder.inboxItemLayout.setVisibility(View.GONE);

        // Only the two known message kinds set the title, so any other InboxMessage keeps whatever
        // text the recycled view last held.
        if (item instanceof AccengageMessage) {
            AccengageMessage accengageMessage = (AccengageMessage) item;
            holder.title.setText(accengageMessage.getMessage().getTitle());
        } else if (item instanceof TakeawayMessage) {
            TakeawayMessage takeawayMessage = (TakeawayMessage) item;
            holder.title.setText(takeawayMessage.getMessageText());
        }

        // Each label is looked up in the dataset by page, section and entry name, and each of
        // those names is itself a string resource.
        holder.deletedText.setText(dataset.getString(
                dataset.getString(R.string.inbox_page),
                dataset.getString(R.string.inbox_list_section),
                dataset.getString(R.string.inbox_list_deleted)));

        holder.undoButton.setText(dataset.getString(
                dataset.getString(R.string.inbox_page),
                dataset.getString(R.string.inbox_list_section),
                dataset.getString(R.string.inbox_list_undo)));

        holder.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo passes the item captured at bind time rather than a position, so it refers
                // to the same message even if rows shift.
                undoRemoval(item);
            }
        });
    }

    @Override
    public void onBindNormalViewHolder(final InboxViewHolder holder, final int pos, final InboxMessage item) {
        holder.title.setVisibility(View.VISIBLE);

        if (item instanceof AccengageMessage) {
            AccengageMessage accengageMessage = (AccengageMessage) item;
            holder.title.setText(accengageMessage.getMessage().getTitle());
            // Unread messages get a bold title and read ones a normal title; Typeface.create
            // builds on the current typeface, so the font family is kept.
            holder.title.setTypeface(Typeface.create(holder.title.getTypeface(), accengageMessage.getMessage().isRead() ? Typeface.NORMAL : Typeface.BOLD));
            // If loadImage returns false, the marketing push icon is shown instead.
            if (!dataset.loadImage(holder.image, accengageMessage.getMessage().getUrlIcon())) {
                holder.image.setImageResource(R.drawable.ic_ta_marketing_push);
            }
            holder.date.setText(dateFormatter.format(accengageMessage.getMessage().getSendDate()));
            holder.subtitle.setText(accengageMessage.getMessage().getBody());
        } else if (item instanceof TakeawayMessage) {
            TakeawayMessage tkMessage = (TakeawayMessage) item;
            if (!dataset.loadImage(holder.image, tkMessage.getImageUrl())) {
                // The fallback icon depends on the isAccengage flag: the marketing icon when it is
                // set, otherwise the ordering icon.
                if (tkMessage.isAccengage()) {
                    holder.image.setImageResource(R.drawable.ic_ta_marketing_push);
                } else {
                    holder.image.setImageResource(R.drawable.ic_ta_ordering_push);
                }
            }

            holder.title.setText(tkMessage.getTitleText());
            holder.title.setTypeface(Typeface.create(holder.title.getTypeface(), tkMessage.isRead() ? Typeface.NORMAL : Typeface.BOLD));
            // receivedTime is a Calendar, so getTime turns it into the Date the formatter needs.
            holder.date.setText(dateFormatter.format(tkMessage.getReceivedTime().getTime()));
            holder.subtitle.setText(tkMessage.getSubtitleText());
        }

        holder.inboxItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the row's current one, as rows after a removal are not rebound.
                // This path always reports deleted as false.
                clickListener.onItemClick(v, holder.getAdapterPosition(), false);
            }
        });

        // Reverses the visibility set by the removal bind, so a reused holder never shows both
        // layouts at once.
        holder.pendingRemovalLayout.setVisibility(View.GONE);
        holder.inboxItemLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void addItem(Object object) {
        super.addItem(object);
        setItems(sortByReceivedTime((ArrayList<InboxMessage>) getItems()));
    }

    @Override
    public void onRemoved(Object item) {
        clickListener.onRemoved((InboxMessage) item);
    }

    /**
     * Sorts a shallow clone, so the list passed in keeps its order; Collections.sort is stable and
     * uses each message's compareTo, so a TakeawayMessage received at 2000 ms sorts before an
     * AccengageMessage sent at 1000 ms, and equal times keep their order.
     */
    private ArrayList<InboxMessage> sortByReceivedTime(ArrayList<InboxMessage> messages) {
        ArrayList<InboxMessage> sortedList = (ArrayList<InboxMessage>) messages.clone();
        Collections.sort(sortedList);
        return sortedList;
    }

    /**
     * Caches the views of one inbox_item row; the normal layout and the removal layout sit in the
     * same row and are swapped by visibility.
     */
    protected class InboxViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView image;
        LinearLayout pendingRemovalLayout;
        ConstraintLayout inboxItemLayout;
        TextView title;
        TextView undoButton;
        TextView deletedText;
        TextView date;
        TextView subtitle;

        public InboxViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            pendingRemovalLayout = itemView.findViewById(R.id.pendingRemovalLayout);
            inboxItemLayout = itemView.findViewById(R.id.inboxItemLayout);
            title = itemView.findViewById(R.id.title);
            undoButton = itemView.findViewById(R.id.undo_button);
            deletedText = itemView.findViewById(R.id.deleted_text);
            date = itemView.findViewById(R.id.date);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }

    /**
     * Receives row clicks, with a flag for whether the row was deleted, and removals the base
     * adapter has finished.
     */
    public interface InboxListItemListener {
        void onItemClick(View view, int position, boolean deleted);
        void onRemoved(InboxMessage item);
    }
}
