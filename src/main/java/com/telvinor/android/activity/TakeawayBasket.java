package com.telvinor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvinor.android.CartTools;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The basket panel of the current restaurant, the same on the menu card and at checkout: its
 * products and the totals as CartTools computes them. The panel is open while its view is visible.
 * From the menu card it goes on to the checkout.
 */
public class TakeawayBasket extends Fragment implements View.OnClickListener {

	TakeawayActivity activity;
	Dataset dataset;

	// Set at checkout, where the voucher is taken off the total
	private boolean includeVoucherPrice = false;
	// The checkout's payment method (id, label), whose transaction costs are added; null for none
	private Pair<Integer, String> paymentMethod = null;

	private LinearLayout products;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (TakeawayActivity) context;
		dataset = activity.getDataset();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.takeaway_basket, container, false);
		// Closed until the activity opens it
		view.setVisibility(View.GONE);
		products = (LinearLayout) view.findViewById(R.id.basketProducts);
		// A tap beside the panel closes it; taps on the panel itself stop there.
		view.setOnClickListener(new BasketOutsideListener(this));
		view.findViewById(R.id.basketPanel).setOnClickListener(new BasketPanelListener(this));
		view.findViewById(R.id.basketClose).setOnClickListener(new BasketCloseListener(this));
		View order = view.findViewById(R.id.basketOrder);
		order.setOnClickListener(this);
		// At checkout the order is placed from the form.
		order.setVisibility(activity instanceof ContactFormActivity ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cart may have changed on another screen.
		updateBasket();
	}

	/**
	 * Shows the panel with the current contents.
	 */
	public void openBasket() {
		updateBasket();
		getView().setVisibility(View.VISIBLE);
		EventTrackerManager.trackBasketPage();
	}

	public void closeBasket(boolean animate) {
		View view = getView();
		if (view != null && view.getVisibility() == View.VISIBLE) {
			if (animate) {
				view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_move_out_right));
			}
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the cart against the new ordering mode before the activity switches to it. Products
	 * whose size is offered only in the other mode make a dialog ask whether to keep the mode or
	 * to drop them and switch.
	 */
	public void checkContents(final int mode, boolean showNotification) {
		Restaurant restaurant = dataset.getCurrentRestaurant();
		ArrayList<Product> unavailable = new ArrayList<Product>();
		if (restaurant != null) {
			for (Product product : restaurant.getCart()) {
				// Same rule as the restaurant list: size method 1 is delivery only, 3 pickup only,
				// and 2 or none is both.
				String method = product.getSelectedSize().getDeliveryMethod();
				int orderMethod = (method != null && method.length() > 0) ? Integer.parseInt(method) : 2;
				if (!((orderMethod >= 2 && mode == 3) || (orderMethod <= 2 && mode == 1))) {
					unavailable.add(product);
				}
			}
		}

		if (unavailable.isEmpty()) {
			activity.switchOrderingMode(mode, showNotification);
			updateBasket();
		} else {
			String text = activity.getString(R.string.restaurant_page, R.string.restaurant_section,
					mode == 1 ? R.string.restaurant_delivery_products_unavailable : R.string.restaurant_pickup_products_unavailable);
			activity.showTakeawayDialog(new TakeawayAlertDialog(activity,
					activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), text,
					new ModeChoice(mode == 3 ? 1 : 3, null), new ModeChoice(mode, unavailable)), null);
		}
	}

	/**
	 * A button of the ordering-mode dialog: switches to its mode after removing its products. The
	 * cancel button switches back to the mode in use, and the header shows it again.
	 */
	private class ModeChoice implements View.OnClickListener {
		private final int mode;
		private final ArrayList<Product> remove;

		ModeChoice(int mode, ArrayList<Product> remove) {
			this.mode = mode;
			this.remove = remove;
		}

		@Override
		public void onClick(View v) {
			activity.closeTakeawayDialog();
			if (remove != null) {
				dataset.getCurrentRestaurant().getCart().removeAll(remove);
			}
			activity.switchOrderingMode(mode, true);
			if (remove == null) {
				activity.getHeader().resetTexts();
			}
			updateBasket();
			activity.updateBasket(false, true);
		}
	}

	/**
	 * The remove button of a product row, or the order button.
	 */
	@Override
	public void onClick(View v) {
		Restaurant restaurant = dataset.getCurrentRestaurant();
		if (v.getTag() instanceof Product) {
			restaurant.getCart().remove(v.getTag());
			updateBasket();
			activity.updateBasket(false, true);
		} else {
			goToCheckout(restaurant);
		}
	}

	/**
	 * Opens the checkout, unless the cart is empty or, for delivery, below the restaurant's
	 * minimum: the same checks the checkout makes before ordering.
	 */
	private void goToCheckout(Restaurant restaurant) {
		int mode = dataset.getOrderingMode();
		BigDecimal total = CartTools.roundAmount(CartTools.calculateCartTotal(restaurant.getCart(), mode, true)
				.subtract(CartTools.calculateAllDiscounts(restaurant, null, mode, true)));
		if (restaurant.getCart().isEmpty()) {
			Toast.makeText(activity, activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_basket_empty),
					Toast.LENGTH_SHORT).show();
		} else if (mode == 1 && total.compareTo(restaurant.getMinimumAmount()) < 0) {
			String msg = activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_minimum_error)
					.replace("$restaurant", restaurant.getName())
					.replace("$costs", activity.getCurrencyInstance(restaurant.getMinimumAmount()));
			activity.showTakeawayDialog(new TakeawayAlertDialog(activity,
					activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), msg,
					null, null), null);
		} else {
			closeBasket(false);
			startActivity(new Intent(activity, ContactFormActivity.class));
			activity.overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
		}
	}

	/**
	 * Lists the cart and its totals again.
	 */
	public void updateBasket() {
		View view = getView();
		Restaurant restaurant = dataset.getCurrentRestaurant();
		if (view == null || restaurant == null) {
			return;
		}
		int mode = dataset.getOrderingMode();
		ArrayList<Product> cart = restaurant.getCart();

		((TextView) view.findViewById(R.id.basketTitle)).setText(restaurant.getName());
		TextView empty = (TextView) view.findViewById(R.id.basketEmpty);
		empty.setText(activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_basket_empty));
		empty.setVisibility(cart.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.basketOrder)).setText(activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_order));

		products.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (Product product : cart) {
			View row = inflater.inflate(R.layout.takeaway_basket_item, products, false);
			// Size, chosen side dishes and remark under the name
			StringBuilder details = new StringBuilder();
			if (product.getSizesList() != null && product.getSizesList().size() > 1) {
				details.append(product.getSelectedSize().getName());
			}
			if (product.getSelectedChoices() != null) {
				for (Choice choice : product.getSelectedChoices()) {
					details.append(details.length() > 0 ? ", " : "").append(choice.getName());
				}
			}
			if (product.getRemark() != null && product.getRemark().length() > 0) {
				details.append(details.length() > 0 ? "\n" : "").append(product.getRemark());
			}
			((TextView) row.findViewById(R.id.basketItemName)).setText(product.getName());
			TextView detailsText = (TextView) row.findViewById(R.id.basketItemDetails);
			detailsText.setText(details);
			detailsText.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
			((TextView) row.findViewById(R.id.basketItemPrice)).setText(activity.getCurrencyInstance(
					CartTools.calculateCartTotal(Collections.singletonList(product), mode, false)));
			View remove = row.findViewById(R.id.basketItemRemove);
			remove.setTag(product);
			remove.setOnClickListener(this);
			products.addView(row);
		}

		// Each line is one step of CartTools.calculateOrderTotal, taken on the running price.
		int paymentMethodId = paymentMethod != null ? paymentMethod.first : -1;
		BigDecimal price = CartTools.calculateCartTotal(cart, mode, false);
		setLine(R.id.basketSubtotal, activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_subtotal), price, true);
		BigDecimal bags = CartTools.calculatePlasticBagCosts(restaurant.getPlasticBag(), cart.size(), mode, price);
		price = price.add(bags);
		setLine(R.id.basketPlasticBag, activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_plastic_bag), bags, bags.signum() > 0);
		BigDecimal discounts = CartTools.calculateAllDiscounts(restaurant, null, mode, false);
		price = price.subtract(discounts);
		setLine(R.id.basketDiscount, activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_discount), discounts.negate(), discounts.signum() > 0);
		BigDecimal delivery = BigDecimal.ZERO;
		if (restaurant.getDeliveryCosts() != null && mode == 1) {
			delivery = CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), price);
			price = price.add(delivery);
		}
		setLine(R.id.basketDeliveryCosts, activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_delivery_costs), delivery, mode == 1);
		BigDecimal voucher = includeVoucherPrice ? CartTools.calculateVoucherDiscountAmount(restaurant.getVoucher(), cart, price) : BigDecimal.ZERO;
		price = price.subtract(voucher);
		setLine(R.id.basketVoucher, activity.getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_discount_voucher), voucher.negate(), voucher.signum() > 0);
		BigDecimal transaction = CartTools.calculateTransactionCosts(restaurant.getPaymentMethods(), paymentMethodId, price);
		setLine(R.id.basketTransactionCosts, activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_transaction_costs), transaction, transaction.signum() > 0);
		setLine(R.id.basketTotal, activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_total).replace("$total", ""),
				CartTools.calculateOrderTotal(restaurant, mode, includeVoucherPrice, paymentMethodId), true);
	}

	/**
	 * Fills a totals line (a label and an amount); a zero delivery cost reads as free.
	 */
	private void setLine(int id, String label, BigDecimal amount, boolean visible) {
		ViewGroup line = (ViewGroup) getView().findViewById(id);
		line.setVisibility(visible ? View.VISIBLE : View.GONE);
		((TextView) line.getChildAt(0)).setText(label);
		((TextView) line.getChildAt(1)).setText(id == R.id.basketDeliveryCosts && amount.signum() == 0
				? activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_free)
				: activity.getCurrencyInstance(amount));
	}

	public Pair<Integer, String> getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(Pair<Integer, String> paymentMethod) {
		this.paymentMethod = paymentMethod;
		updateBasket();
	}

	public void setIncludeVoucherPrice(boolean includeVoucherPrice) {
		this.includeVoucherPrice = includeVoucherPrice;
		updateBasket();
	}
}
