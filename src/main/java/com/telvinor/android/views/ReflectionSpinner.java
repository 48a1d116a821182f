package com.telvinor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that reflects every pick back to its listener, also when the picked item is the one
 * already selected. A plain Spinner stays silent then, so picking "add address" again could not
 * clear the form.
 */
public class ReflectionSpinner extends Spinner {

	public ReflectionSpinner(Context context) {
		super(context);
	}

	public ReflectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected) {
			reflectSelection(position);
		}
	}

	@Override
	public void setSelection(int position, boolean animate) {
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected) {
			reflectSelection(position);
		}
	}

	private void reflectSelection(int position) {
		if (getOnItemSelectedListener() != null && position >= 0 && getAdapter() != null && position < getAdapter().getCount()) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
