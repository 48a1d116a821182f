/*
 * Confirmation step for an Android Pay purchase that shows the order total, the first payment
 * description and the email from the masked wallet. Placing the order or changing the wallet
 * clears clearOrder before closing; dismiss checks that flag. Any other dismissal clears the order
 * in the host. The host activity is cast to ContactFormActivity on these paths, so the dialog must
 * be shown from one.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.telvinor.android.R;
import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.TakeawayActivity;

public class AndroidPayDialog extends TakeawayDialog {

	public final static String TAG = "ANDROID_PAY_DIALOG";

	private String totalPrice;
	/**
	 * Stays true unless the user places the order or changes the wallet, which decides whether
	 * dismiss clears the order.
	 */
	private boolean clearOrder = true;
	private MaskedWallet mMaskedWallet;
	private GoogleApiClient mGoogleApiClient;


	public AndroidPayDialog(TakeawayActivity activity, String message, MaskedWallet maskedWallet, GoogleApiClient apiClient, String total, boolean cancelable) {
		super(activity, message, cancelable);
		mMaskedWallet = maskedWallet;
		mGoogleApiClient = apiClient;
		totalPrice = total;
	}

	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View androidView = vi.inflate(R.layout.android_pay_dialog, null);

		androidView.findViewById(R.id.place_order_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before closing, so the order survives, and the purchase is
				// confirmed after the dialog is closed.
				clearOrder = false;
				AndroidPayDialog.this.close();
				((ContactFormActivity)activity).confirmAndroidPayPurchase();
			}
		});
		androidView.findViewById(R.id.changeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearOrder = false;
				// After closing, Google Wallet is asked to change the masked wallet with its
				// transaction ids.
				AndroidPayDialog.this.close();
				// 1002: request code for the changed masked wallet result
				Wallet.Payments.changeMaskedWallet(mGoogleApiClient, mMaskedWallet.getGoogleTransactionId(), mMaskedWallet.getMerchantTransactionId(), 1002);
			}
		});

		setValues(androidView);
		return androidView;
	}

	@Override
	public void dismiss() {
		// the order is cleared unless the user placed it or changed the wallet
		if (clearOrder) ((ContactFormActivity)activity).clearOrder();
		super.dismiss();
	}

	@Override
	public String getTag() {
		return TAG;
	}


	private void setValues(View view) {
		TextView textTotalAmountField = (TextView) view.findViewById(R.id.textTotalAmountField);
		// "$total" is replaced by an empty string, so this line shows only the label text; the
		// amount goes in the separate field below.
		textTotalAmountField.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_total).replace("$total", ""));
		TextView textTotalAmount = (TextView) view.findViewById(R.id.textTotalAmount);
		textTotalAmount.setText(totalPrice);
		TextView textCard = (TextView) view.findViewById(R.id.cardID);
		// Only the first payment description is shown.
		textCard.setText(mMaskedWallet.getPaymentDescriptions()[0]);
		TextView textMail = (TextView) view.findViewById(R.id.mailID);
		textMail.setText(mMaskedWallet.getEmail());
	}

}
