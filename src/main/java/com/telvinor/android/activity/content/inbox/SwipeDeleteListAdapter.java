package com.telvinor.android.activity.content.inbox;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RecyclerView adapter whose rows can be swiped away. A swiped row first turns into its
 * pending-removal form (with an undo button); only when pendingRemovalTimeout milliseconds pass
 * without undoRemoval is the item removed and the OnRemoveListener told. Subclasses create the
 * view holders; a ViewHolderBinder fills them.
 */
public abstract class SwipeDeleteListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ViewHolderBinder<VH extends RecyclerView.ViewHolder, T> {
		void onBindNormalViewHolder(VH holder, int position, T item);

		void onBindRemovalViewHolder(VH holder, int position, T item);
	}

	public interface OnRemoveListener<T> {
		void onRemoved(T item);
	}

	private List<T> items;
	private final int pendingRemovalTimeout;
	private final List<T> itemsPendingRemoval = new ArrayList<>();
	private final HashMap<T, Runnable> pendingRunnables = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ViewHolderBinder<RecyclerView.ViewHolder, T> viewHolderBinder;
	private OnRemoveListener<T> onRemoveListener;

	public SwipeDeleteListAdapter(List<T> items, int pendingRemovalTimeout) {
		this.items = items;
		this.pendingRemovalTimeout = pendingRemovalTimeout;
	}

	@SuppressWarnings("unchecked")
	public void setViewHolderBinder(ViewHolderBinder<? extends RecyclerView.ViewHolder, T> viewHolderBinder) {
		this.viewHolderBinder = (ViewHolderBinder<RecyclerView.ViewHolder, T>) viewHolderBinder;
	}

	public void setOnRemoveListener(OnRemoveListener<T> onRemoveListener) {
		this.onRemoveListener = onRemoveListener;
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void addItem(T item) {
		items.add(item);
		notifyItemInserted(items.size() - 1);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		T item = items.get(position);
		if (itemsPendingRemoval.contains(item)) {
			viewHolderBinder.onBindRemovalViewHolder(holder, position, item);
		} else {
			viewHolderBinder.onBindNormalViewHolder(holder, position, item);
		}
	}

	/**
	 * Swiping a row left or right starts its removal; a row already pending cannot be swiped.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				int position = viewHolder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION || itemsPendingRemoval.contains(items.get(position))) {
					return 0;
				}
				return super.getSwipeDirs(recyclerView, viewHolder);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				pendingRemoval(viewHolder.getAdapterPosition());
			}
		}).attachToRecyclerView(recyclerView);
	}

	/**
	 * Shows the row at position as pending removal and removes its item after the timeout.
	 */
	public void pendingRemoval(int position) {
		if (position < 0 || position >= items.size()) {
			return;
		}
		final T item = items.get(position);
		if (!itemsPendingRemoval.contains(item)) {
			itemsPendingRemoval.add(item);
			notifyItemChanged(position);
			Runnable removal = new Runnable() {
				@Override
				public void run() {
					remove(item);
				}
			};
			pendingRunnables.put(item, removal);
			handler.postDelayed(removal, pendingRemovalTimeout);
		}
	}

	/**
	 * Keeps the item and shows its row normally again.
	 */
	public void undoRemoval(T item) {
		Runnable removal = pendingRunnables.remove(item);
		if (removal != null) {
			handler.removeCallbacks(removal);
		}
		itemsPendingRemoval.remove(item);
		int position = items.indexOf(item);
		if (position >= 0) {
			notifyItemChanged(position);
		}
	}

	private void remove(T item) {
		pendingRunnables.remove(item);
		itemsPendingRemoval.remove(item);
		// The list may have been replaced or re-sorted since the swipe, so the item is looked up
		// again.
		int position = items.indexOf(item);
		if (position >= 0) {
			items.remove(position);
			notifyItemRemoved(position);
			if (onRemoveListener != null) {
				onRemoveListener.onRemoved(item);
			}
		}
	}
}
