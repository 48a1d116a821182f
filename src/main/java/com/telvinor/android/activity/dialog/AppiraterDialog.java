/*
 * Asks the user to rate the app and records the answer through the SharedPreferences editor passed
 * in. The close button stores the time it was pressed. The rate button opens the store listing and
 * sets rateclicked, and the decline button sets dontshow. With a null editor nothing is recorded
 * and each button only closes the dialog.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

public class AppiraterDialog extends TakeawayDialog {

	private SharedPreferences.Editor editor;
	public final static String TAG = "APPRATER_DIALOG";

	public AppiraterDialog(TakeawayActivity activity, SharedPreferences.Editor edit) {
		super(activity, activity.getString(R.string.foodtracker_page, R.string.app_review_section, R.string.app_rate_title), true);
		editor = edit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the base close action so that pressing close also records the time, in
        // milliseconds since the epoch.
        dialogCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor!=null) {
                    editor.putLong("date_reminder_pressed", System.currentTimeMillis());
                    editor.commit();
                }
                close();
			}
		});
	}

	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if(activity.isTablet()) v = vi.inflate(R.layout.appirater_tablet, null);
        else                    v = vi.inflate(R.layout.appirater, null);

		TextView tv = (TextView) v.findViewById(R.id.message);
		tv.setText(activity.getString(R.string.foodtracker_page, R.string.app_review_section, R.string.app_rate_message));
		Button rateButton = (Button) v.findViewById(R.id.rate);
		rateButton.setText(activity.getString(R.string.foodtracker_page, R.string.app_review_section, R.string.app_rate_now).toLowerCase());
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// market_url is a format string and the package name fills its placeholder,
				// pointing the view intent at this app's listing.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(activity.getString(R.string.market_url), activity.getPackageName()))));
				if (editor != null) {
					editor.putBoolean("rateclicked", true);
					editor.commit();
				}
				close();
			}
		});
		TextView noRateButton = (TextView) v.findViewById(R.id.noRate);
		noRateButton.setText(activity.getString(R.string.foodtracker_page, R.string.app_review_section, R.string.app_rate_cancel).toLowerCase());
		noRateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					// Stored at once with commit so the choice persists even if the app stops
					// right after.
					editor.putBoolean("dontshow", true);
					editor.commit();
				}
				close();
			}
		});
		return v;
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
