package com.telvinor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that reports when its dropdown opens and closes. The dropdown takes the window focus
 * while it is shown, so the focus coming back to this window means it was closed.
 */
public class TakeawaySpinner extends Spinner {

	public interface OnSpinnerEventsListener {
		void onSpinnerOpened();

		void onSpinnerClosed();
	}

	private OnSpinnerEventsListener listener;
	private boolean openInitiated = false;

	public TakeawaySpinner(Context context) {
		super(context);
	}

	public TakeawaySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		openInitiated = true;
		if (listener != null) {
			listener.onSpinnerOpened();
		}
		return super.performClick();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (openInitiated && hasWindowFocus) {
			openInitiated = false;
			if (listener != null) {
				listener.onSpinnerClosed();
			}
		}
	}
}
