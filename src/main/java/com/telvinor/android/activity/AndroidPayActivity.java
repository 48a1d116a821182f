package com.telvinor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.telvinor.android.R;
import com.telvinor.android.data.Dataset;

/**
 * Asks the user to go on with Android Pay. Continue returns RESULT_OK to the caller; taps on the
 * panel are taken without effect, and back leaves without a result.
 */
public class AndroidPayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.android_pay_activity);
		Dataset dataset = (Dataset) getApplication();
		String page = getString(R.string.contact_page);
		String section = getString(R.string.payment_section);
		((TextView) findViewById(R.id.android_pay_message)).setText(dataset.getString(page, section, getString(R.string.payment_android_pay_set_up_android_pay)));
		TextView continueButton = (TextView) findViewById(R.id.android_pay_continue);
		continueButton.setText(dataset.getString(page, section, getString(R.string.payment_android_pay_continue_button)));
		continueButton.setOnClickListener(new AndroidPayConfirmListener(this));
		findViewById(R.id.android_pay_panel).setOnClickListener(new AndroidPayIgnoreListener(this));
	}
}
