/*
 * Builds an emergency message dialog from an EmergencyMessage model: localized text, an optional
 * download button and a close button. getContent inflates a phone or tablet layout and picks text
 * for the current language, with English as the fallback. For an emergency exit message, closing
 * also marks the app as closing and finishes the activity.
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.EmergencyMessage;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayTextView;

public class EmergencyDialog extends TakeawayDialog {

	public static final String TAG = "EMERGENCY_DIALOG";

	// Model
	private EmergencyMessage emergencyMessage;

	public EmergencyDialog(TakeawayActivity activity, String title, EmergencyMessage emergencyMessage) {
		// The base dialog's boolean flag is the inverse of isEmergencyExit, so it is false only
		// for exit messages.
		super(activity, title, !emergencyMessage.isEmergencyExit());
		this.emergencyMessage = emergencyMessage;
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (activity.isTablet()) {
			v = vi.inflate(R.layout.emergency_dialog_tablet, null);
		} else {
			v = vi.inflate(R.layout.emergency_dialog, null);
		}

		TakeawayTextView emergencyMessageText = (TakeawayTextView) v.findViewById(R.id.emergencyMessage);
		// The text is looked up by the current language code, falling back to the "en" entry. If
		// the map is null or empty, the text view is hidden instead.
		if (emergencyMessage.getMessages() != null && !emergencyMessage.getMessages().isEmpty()) {
			if (emergencyMessage.getMessages().get(dataset.getCurrentLanguage().getLanguageCode()) != null) {
				emergencyMessageText.setText(emergencyMessage.getMessages().get(dataset.getCurrentLanguage().getLanguageCode()));
			} else {
				emergencyMessageText.setText(emergencyMessage.getMessages().get("en"));
			}
		} else {
			emergencyMessageText.setVisibility(View.GONE);
		}

		TakeawayButton downloadButton = (TakeawayButton) v.findViewById(R.id.downloadButton);
		// Without a download link, the button and its separator are both hidden so no stray
		// divider remains.
		if (emergencyMessage.getDownloadLink() != null) {
			downloadButton.setText(activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_update_download));
			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_VIEW with the link's Uri passes the link to whichever app handles it.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(emergencyMessage.getDownloadLink()));
					activity.startActivity(intent);
				}
			});
		} else {
			downloadButton.setVisibility(View.GONE);
			v.findViewById(R.id.buttonSeparator).setVisibility(View.GONE);
		}
		TakeawayButton closeButton = (TakeawayButton) v.findViewById(R.id.closeEmergencyButton);
		String buttonText;
		// The label uses the same language-then-"en" fallback. If that gives null or empty text,
		// the lower-cased generic close string is used.
		if (emergencyMessage.getButtons().containsKey(dataset.getCurrentLanguage().getLanguageCode())) {
			buttonText = emergencyMessage.getButtons().get(dataset.getCurrentLanguage().getLanguageCode());
		} else {
			buttonText = emergencyMessage.getButtons().get("en");
		}
		if (buttonText != null && buttonText.length() > 0) {
			closeButton.setText(buttonText);
		} else {
			closeButton.setText(activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_close).toLowerCase());
		}
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes first. For an exit message, the dataset's closing flag is set
				// before finish runs.
				close();
				if (emergencyMessage.isEmergencyExit()) {
					dataset.setClosingApp(true);
					activity.finish();
				}
			}
		});
		return v;
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
