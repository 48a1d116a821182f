/*
 * Shows a progress message inside the base frame with no close button and no closing on outside
 * touches, plus an optional cancel button whose click handler comes from the caller. The base
 * onCreate skips its tracking call for this class. The showOnResume flag is only stored here, for
 * callers to read and set.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayTextView;

public class TakeawayProgressDialog extends TakeawayDialog {

	public static final String TAG = "PROGRESS_DIALOG";
	private TakeawayTextView messageText;
	private TakeawayButton cancelButton;

	private String message;
	private View.OnClickListener onClick;

	/**
	 * Starts true; nothing in this class reads it apart from the getter.
	 */
	private boolean showOnResume = true;

	public TakeawayProgressDialog(TakeawayActivity activity, String title, String message, View.OnClickListener onClick) {
		// Passing cancelable as false hides the close button and stops outside touches from
		// closing the dialog, but the back key still reaches close() through the base onKeyDown.
		super(activity, title, false);

		this.message = message;
		this.onClick = onClick;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (activity.isTablet()) {
			v = vi.inflate(R.layout.progress_dialog_tablet, null);
		} else {
			v = vi.inflate(R.layout.progress_dialog, null);
		}

		messageText = (TakeawayTextView) v.findViewById(R.id.progressMessage);
		messageText.setText(message);

		cancelButton = (TakeawayButton) v.findViewById(R.id.progressCancel);

		cancelButton.setText(activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_cancel));
		// With no listener there is nothing for the button to do, so it is removed from the layout
		// instead of being shown inert.
		if (onClick != null) {
			cancelButton.setOnClickListener(onClick);
		} else {
			cancelButton.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	public boolean showOnResume() {
		return showOnResume;
	}

	public void setShowOnResume(boolean showOnResume) {
		this.showOnResume = showOnResume;
	}
}
