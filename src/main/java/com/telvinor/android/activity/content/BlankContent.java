/*
 * Supplies an empty page: initLayout inflates the blank layout without attaching it,
 * getContentLayout returns null and both scroll hooks do nothing, so callers must accept a null
 * content layout.
 */
package com.telvinor.android.activity.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvinor.android.R;

/**
 * Content for blank page
 *
 */
public class BlankContent extends TakeawayContent {

	@Override
	protected View initLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.blank_content, container, false);
		return view;
	}

	@Override
	public void resetTexts() {
		super.resetTexts();
	}
	
	@Override
	public View getContentLayout() {
		return null;
	}

	@Override
	public void stopScrolling() {		
	}

	@Override
	public void scrollToTop() {		
	}
}
