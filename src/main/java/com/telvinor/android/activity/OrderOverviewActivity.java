/*
 * Order confirmation screen driven by TakeawayActivity's lifecycle hooks. layoutLoaded checks that
 * a country, an order and a restaurant exist. On first creation it then tracks the sale and
 * empties the basket, and it sets up the popup and the map. Between onResume and onPause a
 * receiver copies food-tracker broadcasts onto the order and the content. The content is always an
 * OrderOverviewContent, set in initContent, which is why every cast to it below holds.
 */
package com.telvinor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.telvinor.android.CartTools;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.OrderOverviewContent;
import com.telvinor.android.activity.header.SmallHeader;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.externals.Tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shown once an order is placed (the dataset's current order): the order, its restaurant on a map
 * and what to do next. The sale is tracked once and the restaurant's basket is emptied.
 */
public class OrderOverviewActivity extends TakeawayActivity {

	/**
	 * Set in onPause and cleared in onResume; callers read it through getPausedState.
	 */
	private boolean paused = false;

	/**
	 * Takes the food-tracker status that TakeawayGcmListenerService broadcasts onto the shown order.
	 */
	private final BroadcastReceiver foodTrackerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// goToMain clears the current order, so a broadcast arriving after that is ignored.
			if (dataset.getCurrentOrder() != null) {
				// The message is taken from the "contentText" extra; it is null when the extra is
				// absent.
				dataset.getCurrentOrder().setFoodTrackerMessage(intent.getStringExtra("contentText"));
				((OrderOverviewContent) content).setFoodTrackerMessage();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// 0x80 is the orientation change flag
		if ((oldScreenConfiguration & 0x80) != 0x80) {
			EventTrackerManager.trackOrderOverviewPage();
		}
		// -1 has every bit set, including 0x80, so the next onStart skips the page tracking unless
		// oldScreenConfiguration is set again before it.
		oldScreenConfiguration = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		setNewRelicTracking(getPageTag());
		// The action is the package name plus ".foodtracker"; the receiver is registered on every
		// resume and unregistered on every pause.
		IntentFilter filter = new IntentFilter(getPackageName() + ".foodtracker");
		if (Build.VERSION.SDK_INT >= 33) {
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver.
			registerReceiver(foodTrackerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(foodTrackerReceiver, filter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// This must stay paired with the registration in onResume: unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(foodTrackerReceiver);
	}

	@Override
	protected void initHeader() {
		header = new SmallHeader();
	}

	@Override
	protected void initContent() {
		content = new OrderOverviewContent();
	}

	@Override
	protected void layoutLoaded(Bundle savedInstanceState) {
		super.layoutLoaded(savedInstanceState);
		header.setLayoutMode(0, false);
		Order order = dataset.getCurrentOrder();
		// The early return keeps the code below from dereferencing a missing country, order or
		// restaurant.
		if (dataset.getCurrentCountry() == null || order == null || order.getRestaurant() == null) {
			activityOutofDate();
			return;
		}
		// savedInstanceState is null only on first creation. Because trackOrder also empties the
		// cart, a recreation such as a rotation must neither track nor clear the order again.
		if (savedInstanceState == null) {
			trackOrder(order);
		}
		OrderOverviewContent overview = (OrderOverviewContent) content;
		// The popup is shown on first creation; after a recreation, the flag written in
		// onSaveInstanceState is used instead.
		overview.initializePopup(savedInstanceState == null || savedInstanceState.getBoolean("popup_visible"));
		if (dataset.checkPlayServices(this)) {
			overview.initializeMapsPreview();
			if (canUseGPSLatLng()) {
				overview.initializeMap(dataset.getCurrentGeoLocation().getLatitude(), dataset.getCurrentGeoLocation().getLongitude(), false);
			} else {
				// Falls back to the coordinates stored by the autocomplete's select when GPS
				// coordinates cannot be used.
				overview.initializeMap(dataset.getSelectedLatitude(), dataset.getSelectedLongitude(), false);
			}
		} else {
			// Without Play Services no map can be shown, so its button is hidden.
			overview.hideMapButton();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("popup_visible", ((OrderOverviewContent) content).isPopupVisible());
	}

	/**
	 * Tracks the sale with its products and bags, then empties the basket the order was made from.
	 */
	private void trackOrder(Order order) {
		Restaurant restaurant = order.getRestaurant();
		int mode = dataset.getOrderingMode();
		ArrayList<Product> cart = restaurant.getCart();
		BigDecimal total = CartTools.calculateOrderTotalForTracking(restaurant, mode);
		// Delivery costs are counted only in mode 1 when the restaurant has a delivery cost table;
		// in every other case they are zero.
		BigDecimal deliveryCosts = mode == 1 && restaurant.getDeliveryCosts() != null
				? CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), total) : BigDecimal.ZERO;
		ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
		// Each cart entry is reported as its own item with quantity "1", so repeated products
		// appear as repeated items.
		for (Product product : cart) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("sku", product.getSelectedSize().getSizeid());
			item.put("name", product.getName());
			item.put("category", product.getCategoryName());
			item.put("price", product.getPrice(mode).toString());
			item.put("quantity", "1");
			items.add(item);
		}
		EventTrackerManager.trackTransaction(mode == 3, order, total, deliveryCosts,
				Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryCode()), items, dataset.getIsReOrder());
		BigDecimal cartTotal = CartTools.calculateCartTotal(cart, mode, false);
		// The number of bags is counted only when the computed bag cost is positive; otherwise
		// zero bags are reported.
		int bags = CartTools.calculatePlasticBagCosts(restaurant.getPlasticBag(), cart.size(), mode, cartTotal).signum() > 0
				? restaurant.getPlasticBag().getNumberOfBags(cartTotal, cart.size()) : 0;
		EventTrackerManager.trackOrderItemQuantity(cart.size(), bags);

		// The cart is emptied only after every calculation above has read it; moving these lines
		// earlier would track an empty order.
		restaurant.setCart(new ArrayList<Product>());
		restaurant.setVoucher(null);
		dataset.setIsReorder(false);
	}

	/**
	 * Opens a tweet about the order, naming the restaurant and the country's account.
	 */
	public void tweetOrder() {
		// For example, a restaurant "Roma" and the account "x" give the text "Roma @x".
		String text = dataset.getCurrentOrder().getRestaurant().getName() + " @" + dataset.getCurrentCountry().getTwitterAccount();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet").buildUpon().appendQueryParameter("text", text).build());
		// resolveActivity returns null when no app can open the link, so nothing is started and no
		// ActivityNotFoundException occurs.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/**
	 * Back to the restaurant list for a new order.
	 */
	public void goToMain() {
		dataset.setCurrentOrder(null);
		Intent intent = new Intent(this, RestaurantListActivity.class);
		// CLEAR_TOP removes the activities stacked above an existing RestaurantListActivity, so
		// this screen cannot be reached by going back.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
		finish();
	}

	/**
	 * True between onPause and onResume, when no map fragment may be added.
	 */
	public boolean getPausedState() {
		return paused;
	}

	/**
	 * The order is placed, so back leads to a new order, not to the checkout.
	 */
	@Override
	public void onBackPressed() {
		goToMain();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only requests 105 and 106 are forwarded, and only when the first permission was granted;
		// an empty result, as from a cancelled request, is ignored.
		if ((requestCode == 105 || requestCode == 106) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			((OrderOverviewContent) content).permissionGrantedCallback(requestCode);
		}
	}

	@Override
	public void addRemoveFavorites(Restaurant r, String unique_id) {
		super.addRemoveFavorites(r, unique_id);
		((OrderOverviewContent) content).setFavoriteButton();
	}

	@Override
	protected void loginUserSuccessfull(UserInfo user) {
		super.loginUserSuccessfull(user);
		((OrderOverviewContent) content).toggleRegisterButton();
	}

	@Override
	public String getPageTag() {
		return EventTrackerManager.SUCCESS;
	}
}
