package com.telvinor.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the app's OpenSans font, chosen the same way as for TakeawayTextView.
 */
public class TakeawayButton extends Button {

	public TakeawayButton(Context context) {
		super(context);
	}

	public TakeawayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * TextView's constructor applies the XML style through this method as well, so inflated and
	 * created views both get the app's face.
	 */
	@Override
	public void setTypeface(Typeface typeface, int style) {
		Typeface appTypeface = TakeawayTextView.getAppTypeface(getContext(), style);
		if (appTypeface != null) {
			setTypeface(appTypeface);
		} else {
			super.setTypeface(typeface, style);
		}
	}
}
