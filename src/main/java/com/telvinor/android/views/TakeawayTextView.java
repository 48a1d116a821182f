package com.telvinor.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvinor.android.data.Dataset;

/**
 * TextView in the app's OpenSans font. Every style request, from XML (textStyle) or from
 * setTypeface(typeface, style), is answered with the bundled face of that style.
 */
public class TakeawayTextView extends TextView {

	public TakeawayTextView(Context context) {
		super(context);
	}

	public TakeawayTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * TextView's constructor applies the XML style through this method as well, so inflated and
	 * created views both get the app's face.
	 */
	@Override
	public void setTypeface(Typeface typeface, int style) {
		Typeface appTypeface = getAppTypeface(getContext(), style);
		if (appTypeface != null) {
			setTypeface(appTypeface);
		} else {
			super.setTypeface(typeface, style);
		}
	}

	/**
	 * The Dataset's face for the style; like TakeawayEditText, the bundled OpenSans is used when
	 * the application is no Dataset. Null when neither can be had (the framework face then stays).
	 */
	static Typeface getAppTypeface(Context context, int style) {
		if (context == null) {
			return null;
		}
		try {
			return ((Dataset) context.getApplicationContext()).getTypeFace(style);
		} catch (Exception e) {
			try {
				return Typeface.createFromAsset(context.getAssets(), style == Typeface.BOLD ? "fonts/OpenSans-Bold.ttf" : "fonts/OpenSans-Regular.ttf");
			} catch (Exception missingFont) {
				return null;
			}
		}
	}
}
