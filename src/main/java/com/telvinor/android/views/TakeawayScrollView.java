/*
 * Forwards onScrollChanged: the framework calls it after each scroll, the superclass runs first,
 * then the one registered listener, if any, gets the same four values plus this view.
 */
package com.telvinor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that passes every scroll position change on to a listener.
 */
public class TakeawayScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(TakeawayScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	public TakeawayScrollView(Context context) {
		super(context);
	}

	public TakeawayScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A later call replaces the earlier listener; passing null stops the forwarding.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Superclass first, so the view's own scroll handling is done before the listener reacts.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
