/*
 * Builds an alert with a message and up to two buttons, using the tablet layout when the activity
 * reports a tablet. Button labels come from the caller when the caller's text is non-empty, and
 * from string resources otherwise. With no cancel listener the cancel button closes the dialog.
 * With no confirm listener the confirm button is hidden and the cancel label becomes the
 * lowercased close text. Both buttons get spoken descriptions made of a label and a hint joined by
 * ". ".
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayTextView;

public class TakeawayAlertDialog extends TakeawayDialog
{
	private TakeawayButton cancelButton, confirmButton;
	private TakeawayTextView messageText;
	/**
	 * onConfirmMessage starts as "" and onCancelMessage as null. The label checks treat both the
	 * same, falling back to the resource text.
	 */
	private String message, onConfirmMessage = "", onCancelMessage;
	private View.OnClickListener onClickCancel, onClickConfirm;

	/**
	 * Leaves both custom labels unset, so getContent uses the resource labels.
	 */
	public TakeawayAlertDialog(TakeawayActivity activity, String title, String message,
								View.OnClickListener onClickCancel, View.OnClickListener onClickConfirm)
	{
		super(activity, title, false);

		this.message = message;
		this.onClickCancel = onClickCancel;
		this.onClickConfirm = onClickConfirm;
	}

	public TakeawayAlertDialog(TakeawayActivity activity, String title, String message, View.OnClickListener onClickCancel,
								String onCancelMessage, View.OnClickListener onClickConfirm, String onConfirmMessage)
	{
		super(activity, title, false);

		this.message = message;
		this.onClickCancel = onClickCancel;
		this.onClickConfirm = onClickConfirm;
		this.onCancelMessage = onCancelMessage;
		this.onConfirmMessage = onConfirmMessage;
	}


	@Override
	protected View getContent()
	{
		View view;
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (activity.isTablet())
		{
			view = vi.inflate(R.layout.alert_dialog_tablet, null);
		}
		else
		{
			view = vi.inflate(R.layout.alert_dialog, null);
		}

		messageText = (TakeawayTextView) view.findViewById(R.id.alertMessage);
		messageText.setText(message);

		cancelButton = (TakeawayButton) view.findViewById(R.id.alertCancel);
		// Label choice: the caller's cancel text first. Otherwise, if there is no confirm
		// listener, the lowercased close text, since cancel is then the only visible button.
		// Otherwise the cancel text from resources.
		if (onCancelMessage != null && onCancelMessage.length() > 0)
		{
			cancelButton.setText(onCancelMessage);
		}
		else if (onClickConfirm == null)
		{
			cancelButton.setText(	activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_close).
									toLowerCase());
		}
		else
		{
			cancelButton.setText(activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_cancel));
		}
		// With no cancel listener the button just closes this dialog, so a single-button alert
		// always has a way out.
		if (onClickCancel != null)
		{
			cancelButton.setOnClickListener(onClickCancel);
		}
		else
		{
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					close();
				}
			});
		}

		confirmButton = (TakeawayButton) view.findViewById(R.id.alertConfirm);
		if (onConfirmMessage != null && onConfirmMessage.length() > 0)
		{
			confirmButton.setText(onConfirmMessage);
		}
		else
		{
			confirmButton.setText(activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_confirm));
		}
		// A null confirm listener hides the button entirely, even if a confirm label was given.
		if (onClickConfirm != null)
		{
			confirmButton.setOnClickListener(onClickConfirm);
		}
		else
		{
			confirmButton.setVisibility(View.GONE);
		}

		// The description reads label, then ". ", then hint. It is set on the confirm button even
		// when that button is hidden.
		cancelButton.setContentDescription(	activity.getString(	R.string.accessibility_page,
																R.string.accessibility_general_section,
																R.string.accessibility_general_cancel_button)
											+ ". "
											+ activity.	getString(	R.string.accessibility_page,
																	R.string.accessibility_general_section,
																	R.string.accessibility_general_cancel_hint));
		confirmButton.setContentDescription(activity.	getString(	R.string.accessibility_page,
																	R.string.accessibility_general_section,
																	R.string.accessibility_general_confirm_button)
											+ ". "
											+ activity.	getString(	R.string.accessibility_page,
																	R.string.accessibility_general_section,
																	R.string.accessibility_general_confirm_hint));

		return view;
	}
	
	public static final String TAG = "ALERT_DIALOG";

	@Override
	public String getTag()
	{
		return TAG;
	}
}
