package com.telvinor.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telvinor.android.R;
import com.telvinor.android.activity.content.BlankContent;
import com.telvinor.android.activity.dialog.OnlinePaymentDialog;
import com.telvinor.android.activity.header.SmallHeader;
import com.telvinor.android.data.Order;

/**
 * Pays the current order online at the payment URL the checkout stored with it (Order.getPaymentUrl:
 * the URL and whether the payment is external). The provider sends the user back to
 * FinishPaymentActivity through the app's scheme.
 */
public class ReservePaymentActivity extends TakeawayActivity {

	@Override
	protected void initHeader() {
		header = new SmallHeader();
	}

	@Override
	protected void initContent() {
		content = new BlankContent();
	}

	@Override
	protected void layoutLoaded(Bundle savedInstanceState) {
		super.layoutLoaded(savedInstanceState);
		header.setLayoutMode(0, false);
		Order order = dataset.getCurrentOrder();
		if (dataset.getCurrentCountry() == null || order == null || order.getPaymentUrl() == null) {
			activityOutofDate();
		} else if (Boolean.TRUE.equals(order.getPaymentUrl().second)) {
			// An external payment is made in the browser.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.getPaymentUrl().first)));
			finish();
		} else {
			showTakeawayDialog(new OnlinePaymentDialog(this, getString(R.string.contact_page, R.string.payment_section, R.string.payment_header)), null);
		}
	}
}
