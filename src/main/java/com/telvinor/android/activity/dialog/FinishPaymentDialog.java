/*
 * Shows a payment status dialog for the dataset's current order, with a blinking status line, a
 * logo for the payment method and a feedback footer with a contact email. getContent builds the
 * views and starts the blink loop. setStatusMessage needs getContent to have run; it replaces the
 * text, and the blinking ends on the next tick. Closing cancels the activity's request, clears the
 * current order and finishes the activity.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.telvinor.android.R;
import com.telvinor.android.activity.FinishPaymentActivity;
import com.telvinor.android.data.Order;
import com.telvinor.android.views.TakeawayTextView;

public class FinishPaymentDialog extends TakeawayDialog {

	public static final String TAG = "FINISH_PAYMENT_DIALOG";

	// Model
	private Order order;
	/**
	 * Set once a real status arrives. The blink loop checks it on each tick to decide whether to
	 * keep rescheduling.
	 */
	private boolean statusReceived = false;

	// View
	private ImageView paymentImage;
	private TakeawayTextView statusHeader;
	private TakeawayTextView statusMessage;
	private TakeawayTextView footer;

	public FinishPaymentDialog(FinishPaymentActivity activity, String title) {
		super(activity, title, true);
		this.order = activity.getDataset().getCurrentOrder();
	}

	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View paymentView;
		if (activity.isTablet()) {
			paymentView = vi.inflate(R.layout.finish_payment_dialog_tablet, null);
		} else {
			paymentView = vi.inflate(R.layout.finish_payment_dialog, null);
		}
		paymentImage = (ImageView) paymentView.findViewById(R.id.paymentLogo);
		statusHeader = (TakeawayTextView) paymentView.findViewById(R.id.paymentStatusHeader);
		statusHeader.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status));
		statusMessage = (TakeawayTextView) paymentView.findViewById(R.id.paymentStatus);
		statusMessage.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_one));
		// The blink loop starts while the status text still holds the first placeholder status.
		startBlinking();
		footer = (TakeawayTextView) paymentView.findViewById(R.id.paymentFooter);

		
		// The logo and footer are set only for a non-empty payment method, which must parse as an
		// integer. Codes not listed leave the logo from the layout.
		if (order.getPaymentMethod() != null && order.getPaymentMethod().length() > 0) {
			switch (Integer.parseInt(order.getPaymentMethod())) {
			case 6:
				paymentImage.setImageResource(R.drawable.finish_creditcard);
				break;
			case 18:
				paymentImage.setImageResource(R.drawable.finish_paypal);
				break;
			case 3:
				paymentImage.setImageResource(R.drawable.finish_ideal);
				break;
			case 16:
				paymentImage.setImageResource(R.drawable.finish_mrcash);
				break;
			case 15:
				paymentImage.setImageResource(R.drawable.finish_payment_sofort);
				break;
			case 31:
				paymentImage.setImageResource(R.drawable.finish_payu);
				break;
			case 30:
				paymentImage.setImageResource(R.drawable.finish_payment_android_pay);
				break;
			default:
				break;
			}

			// The app-wide email string is the default. It is replaced by the current country's
			// email when that is present and non-empty.
			String email = activity.getString(R.string.email_address);
			if (dataset.getCurrentCountry() != null && dataset.getCurrentCountry().getEmail() != null && dataset.getCurrentCountry().getEmail().length() > 0) {
				email = dataset.getCurrentCountry().getEmail();
			}
			String footerText = activity.getString(R.string.checkout_section, R.string.payment_section, R.string.payment_feedback).replace("$email", email);
			footer.setText(footerText);
		}
		
		return paymentView;
	}

	public void setStatusMessage(String message) {
		statusReceived = true;
		statusMessage.setText(message);
		statusMessage.setVisibility(View.VISIBLE);
	}

	private void startBlinking() {
		// The Handler is tied to the thread that calls startBlinking, so each toggle runs there
		// after the worker thread sleeps for 750 ms.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int timeToBlink = 750;
				try {
					Thread.sleep(timeToBlink);
				} catch (Exception e) {
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Each tick flips the visibility. Once a status is received, the text is
						// forced visible and no new tick is scheduled. The loop also stops when
						// the activity is finishing or the dialog is not showing.
						if (activity != null && !activity.isFinishing() && isShowing()) {
							if (statusMessage.getVisibility() == View.VISIBLE) {
								statusMessage.setVisibility(View.INVISIBLE);
							} else {
								statusMessage.setVisibility(View.VISIBLE);
							}
							if (statusReceived) {
								statusMessage.setVisibility(View.VISIBLE);
							} else {
								startBlinking();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Closes the dialog
	 */
	@Override
	public void close() {
		// The request is cancelled and the current order cleared before the activity finishes.
		this.dismiss();
		// Cancel currentRequest
		((FinishPaymentActivity) activity).cancelRequest();
		dataset.setCurrentOrder(null);
		activity.finish();
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
