package com.telvinor.android.activity.content;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scrolls stop with the target item at the start of the list,
 * so a selected category moves to the left edge of the strip instead of just into view.
 */
public class StartPositionLayoutManager extends LinearLayoutManager {

	public StartPositionLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			protected int getHorizontalSnapPreference() {
				return SNAP_TO_START;
			}

			@Override
			protected int getVerticalSnapPreference() {
				return SNAP_TO_START;
			}
		};
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}
}
