/*
 * Drives the checkout through the real screens: openCheckout walks from the restaurant list
 * through the menu, fills the basket and starts the contact form, leaving the Dataset, the form's
 * controller and the form in fields that every helper reads. Each test then acts through views and
 * polls with waitFor, because requests answer on their own threads and their results appear only
 * once the main looper runs. The mode field must be set before openCheckout, which reads it to
 * switch the list to pickup.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.OrderOverviewActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.views.TakeawayEditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The checkout form, payment, voucher and placing the order, against the stand-in service (data.xml). */
public class CheckoutTest extends AppTest {

	/**
	 * Set by openCheckout; the waits and assertions read it, so no helper works before that call.
	 */
	private Dataset dataset;
	/**
	 * Kept so a test can pause and stop the form and then build a fresh one.
	 */
	private ActivityController<ContactFormActivity> controller;
	private ContactFormActivity form;
	/** Ordering mode the user picks on the restaurant list: 1 delivery, 3 pickup. */
	private int mode = 1;

	/** Restaurant list (logged in when an e-mail is given; in the mode) -> Pizzeria Da Marco's menu -> the products -> the basket's order button. */
	private void openCheckout(String email, String password, String... products) throws Exception {
		// setup() takes the list through its whole start-up, which begins its loading.
		RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		dataset = list.getDataset();
		// Waits for the country the list loads before anything else uses the dataset.
		waitFor(() -> dataset.getCurrentCountry() != null);
		if (email != null) {
			((TextView) list.findViewById(R.id.sidebarLoginName)).setText(email);
			((TextView) list.findViewById(R.id.sidebarLoginPassword)).setText(password);
			list.findViewById(R.id.sidebarLoginButton).performClick();
			// Login counts as done only once the dataset reports a logged-in user; the checks on
			// saved address and stored card depend on it.
			waitFor(() -> dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn());
		}
		((TextView) list.findViewById(R.id.headerLocationText)).setText("Damrak 20 1012LG");
		list.findViewById(R.id.headerShowRestaurants).performClick();
		// The loop below needs entries, so the wait checks for a non-empty list and not only for
		// non-null.
		waitFor(() -> dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty());
		if (mode == 3) {
			// Switched only after the list has loaded; the wait keeps later steps from seeing the
			// previous mode.
			list.setOrderingMode(mode, true);
			waitFor(() -> dataset.getOrderingMode() == mode);
		}
		for (Restaurant r : dataset.getRestaurantList()) {
			// Only id NL01 is selected; the intent nextScreen picks up below is the one this
			// selection is expected to start.
			if (r.getId().equals("NL01")) {
				list.selectRestaurant(r, "tab_menu");
			}
		}
		// Not made visible: the menu card's sticky category bar relayouts without end under the host (see report).
		MenuCardActivity menu = Robolectric.buildActivity(MenuCardActivity.class, nextScreen(list)).create().start().postCreate(null).resume().get();
		// The lifecycle is driven by hand without visible(), so the global layout is fired once by
		// hand for listeners that wait for it.
		menu.findViewById(R.id.main_layout).getViewTreeObserver().dispatchOnGlobalLayout();
		Restaurant restaurant = dataset.getCurrentRestaurant();
		// The menu card loads after the restaurant is chosen; products can only be added once it
		// holds categories.
		waitFor(() -> restaurant.getMenucard() != null && !restaurant.getMenucard().isEmpty());
		for (Category c : restaurant.getMenucard()) {
			for (Product p : c.getProductlist()) {
				// Each menu product whose name is in the arguments is added once; a name absent
				// from the menu adds nothing and raises no error.
				if (Arrays.asList(products).contains(p.getName())) {
					menu.addProductToCart(p, menu.findViewById(R.id.blue_basket_circle));
				}
			}
		}
		menu.showBasket();
		menu.findViewById(R.id.basketOrder).performClick();
		Intent checkout = nextScreen(menu);
		// Fails early if the order button started some other screen.
		assertEquals(ContactFormActivity.class.getName(), checkout.getComponent().getClassName());
		controller = Robolectric.buildActivity(ContactFormActivity.class, checkout).setup();
		form = controller.get();
		// The time spinner fills only after the form's own request answers, so tests begin with
		// times present.
		waitFor(() -> items(R.id.timeSpinner).size() > 0);
	}

	private TakeawayEditText field(int id) {
		return form.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	private String s(int section, int key) {
		// Expected messages are built from the same formatted resource, taking a section and a key
		// resource id, so they follow the form's strings.
		return form.getString(R.string.contact_page, section, key);
	}

	private String money(String amount) {
		// Amounts go through the form's own currency formatting, so expected texts match its sign
		// and separators.
		return form.getCurrencyInstance(new BigDecimal(amount));
	}

	private List<String> items(int spinner) {
		AdapterView<?> view = form.findViewById(spinner);
		List<String> l = new ArrayList<>();
		// A spinner without an adapter yields an empty list rather than an error, so waits can
		// poll it before data arrives.
		for (int i = 0; view.getAdapter() != null && i < view.getCount(); i++) {
			l.add(view.getItemAtPosition(i).toString());
		}
		return l;
	}

	/** Payment method names in the form, in order; pay(name) taps one. */
	private List<String> methods() {
		ViewGroup rows = form.findViewById(R.id.paymentMethodList);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each row must hold a paymentMethodName view, else the cast or the getText call
			// fails.
			l.add(((TextView) rows.getChildAt(i).findViewById(R.id.paymentMethodName)).getText().toString());
		}
		return l;
	}

	private void pay(String method) {
		((ViewGroup) form.findViewById(R.id.paymentMethodList)).getChildAt(methods().indexOf(method)).performClick();
	}

	/** The message of the alert shown last, "" for none. */
	private String dialogText() {
		// Only the latest dialog counts; one without an alertMessage view also yields the empty
		// string.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog != null ? dialog.findViewById(R.id.alertMessage) : null;
		return message != null ? message.getText().toString() : "";
	}

	/** Fills street, postcode, city, name, phone and e-mail. */
	private void fill(String... values) {
		// Values pair with ids by position, so fewer than six values throws
		// ArrayIndexOutOfBoundsException; an empty string clears a field.
		int[] ids = {R.id.addressEdittext, R.id.postcodeEdittext, R.id.cityEdittext, R.id.nameEdittext, R.id.phoneEdittext, R.id.emailEdittext};
		for (int i = 0; i < ids.length; i++) {
			field(ids[i]).setText(values[i]);
		}
	}

	@Test
	public void checkoutFillsTheSavedAddressAndOffersTimesFromTheServerTime() throws Exception {
		openCheckout("kees@example.com", "geheim78", "Pizza Salami", "Calzone");
		// The saved address is filled after a request returns, so it is waited for before the
		// other fields are read.
		waitFor(() -> field(R.id.addressEdittext).getText().toString().equals("Warmoesstraat 12"));
		assertEquals("1012HW", field(R.id.postcodeEdittext).getText().toString());
		assertEquals("0201234567", field(R.id.phoneEdittext).getText().toString());
		assertEquals("kees@example.com", field(R.id.emailEdittext).getText().toString());
		assertTrue(items(R.id.addressSpinner).toString().contains("Warmoesstraat 12"));
		// The restaurant's payment methods, and delivery times: as soon as possible, then every
		// quarter from the server time plus the 30 minutes preparation time.
		assertEquals(Arrays.asList("Cash", "iDEAL", "Credit card", "PayPal"), methods());
		List<String> times = items(R.id.timeSpinner);
		assertEquals(s(R.string.delivery_section, R.string.delivery_asap), times.get(0));
		// For a server time laid out as yyyy-MM-dd HH:mm:ss, substring(11, 16) gives the HH:mm
		// part, for example 18:40, which minutes turns into 1120.
		String now = dataset.getServerTime().substring(11, 16);
		// Index 0 is the as-soon-as-possible entry and is skipped; every later time must lie at
		// least 30 minutes past the server time, and from the third entry on each step must be
		// exactly 15 minutes, such as 19:10 then 19:25.
		for (int i = 1; i < times.size(); i++) {
			assertTrue(minutes(times.get(i)) >= minutes(now) + 30);
			assertTrue(i == 1 || minutes(times.get(i)) - minutes(times.get(i - 1)) == 15);
		}
	}

	private static int minutes(String hhmm) {
		// Reads hh:mm at fixed positions: 19:25 gives 19*60+25 = 1165; any other layout throws or
		// misreads.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	@Test
	public void fieldChecksStopTheOrderAtTheFirstMistake() throws Exception {
		openCheckout(null, null, "Pizza Salami", "Calzone");
		// Several faulty fields at once: a street without a number, a short postcode, an empty
		// phone and an incomplete e-mail; one click sets an error on each of them.
		fill("Damrak", "101", "Amsterdam", "", "", "piet@");
		form.findViewById(R.id.orderButton).performClick();
		assertEquals(s(R.string.address_section, R.string.address_number_missing), field(R.id.addressEdittext).getError());
		assertEquals(s(R.string.address_section, R.string.address_postcode_incorrect), field(R.id.postcodeEdittext).getError());
		assertEquals(s(R.string.contact_section, R.string.contact_no_phone_error), field(R.id.phoneEdittext).getError());
		assertEquals(s(R.string.contact_section, R.string.contact_invalid_email_error), field(R.id.emailEdittext).getError());
		// Only the name left empty: the order stops there.
		fill("Damrak 20", "1012LG", "Amsterdam", "", "0612345678", "piet@example.com");
		form.findViewById(R.id.orderButton).performClick();
		// Focus moves to the empty name field, and neither an order nor a next screen is created.
		assertTrue(field(R.id.nameEdittext).hasFocus());
		assertEquals(s(R.string.contact_section, R.string.contact_no_name_error), field(R.id.nameEdittext).getError());
		assertNull(dataset.getCurrentOrder());
		assertNull(nextScreen(form));
	}

	@Test
	public void paymentOffersCashPartsIdealBanksAndForgetsTheSavedCard() throws Exception {
		openCheckout("kees@example.com", "geheim78", "Pizza Salami", "Calzone");
		// Cash: the exact amount (21.50 and 2.50 delivery) or a rounded note to change.
		List<String> parts = items(R.id.paymentPartsSpinner);
		assertEquals("Exact amount: " + money("24"), parts.get(0));
		// Only membership is checked, so more amounts may be offered and their order is free.
		assertTrue(parts.containsAll(Arrays.asList(money("25"), money("30"), money("50"))));
		pay("iDEAL");
		// The bank list comes by request once the method is tapped; the service data holds three
		// banks.
		waitFor(() -> items(R.id.idealBanksSpinner).size() == 3);
		assertEquals(Arrays.asList("Rabobank", "ABN AMRO", "ING"), items(R.id.idealBanksSpinner));
		// Kees keeps his card details at the service; unticking deletes them after a confirmation.
		pay("Credit card");
		String stored = s(R.string.payment_section, R.string.payment_creditcard_use_stored_details);
		String remember = s(R.string.payment_section, R.string.payment_creditcard_remember_details);
		// The label switches to the stored-details text only once the service reports a kept card.
		waitFor(() -> text(R.id.recurringPaymentLabel).equals(stored));
		form.findViewById(R.id.recurringPaymentCheckBox).performClick();
		// Unticking first asks for confirmation; the label changes only after alertConfirm is
		// clicked.
		assertEquals(s(R.string.payment_section, R.string.payment_creditcard_delete_details), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alertConfirm).performClick();
		assertEquals(remember, text(R.id.recurringPaymentLabel));
		// Back to the checkout later: the service no longer has them.
		controller.pause().stop();
		// Built without an intent, the form reloads from the dataset and the service, which must
		// no longer report stored details.
		controller = Robolectric.buildActivity(ContactFormActivity.class).setup();
		form = controller.get();
		waitFor(() -> text(R.id.recurringPaymentLabel).equals(remember));
	}

	@Test
	public void bankWithoutMobilePaymentsGetsANotice() throws Exception {
		openCheckout(null, null, "Pizza Salami", "Calzone");
		pay("iDEAL");
		waitFor(() -> items(R.id.idealBanksSpinner).size() == 3);
		((AdapterView<?>) form.findViewById(R.id.idealBanksSpinner)).setSelection(2);
		// The notice may come only after a request returns, so the wait is for a dialog that is
		// actually showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(s(R.string.payment_section, R.string.payment_ideal_no_mobile_bank), dialogText());
	}

	@Test
	public void voucherIsRedeemedAndRemoved() throws Exception {
		openCheckout(null, null, "Pizza Salami", "Calzone");
		pay("iDEAL");
		// The voucher entry is visible once the online method is chosen.
		assertEquals(View.VISIBLE, form.findViewById(R.id.voucherContainer).getVisibility());
		field(R.id.voucherCode).setText("WELKOM5");
		form.findViewById(R.id.redeemButton).performClick();
		waitFor(() -> form.findViewById(R.id.voucherDescription).getVisibility() == View.VISIBLE);
		// The description repeats the discount and the amount left to pay, formatted by the form's
		// currency method.
		assertEquals("The voucher has been added: " + money("5") + " Voucher discount. Voucher amount used: " + money("5")
				+ ". Still to pay: " + money("19.25") + ".", text(R.id.voucherDescription));
		assertEquals("Voucher discount", ((TextView) ((ViewGroup) form.findViewById(R.id.basketVoucher)).getChildAt(0)).getText().toString());
		assertEquals(money("-5"), ((TextView) ((ViewGroup) form.findViewById(R.id.basketVoucher)).getChildAt(1)).getText().toString());
		// With a voucher applied Cash is no longer offered; the second click on the same button
		// removes the voucher and brings Cash back.
		assertFalse(methods().contains("Cash"));
		form.findViewById(R.id.redeemButton).performClick();
		// Removal is immediate, so no wait is needed before these checks.
		assertEquals(View.GONE, form.findViewById(R.id.voucherDescription).getVisibility());
		assertEquals("", field(R.id.voucherCode).getText().toString());
		assertTrue(methods().contains("Cash"));
	}

	@Test
	public void unknownAndExpiredVouchersGetTheAppsTexts() throws Exception {
		openCheckout(null, null, "Pizza Salami", "Calzone");
		pay("iDEAL");
		field(R.id.voucherCode).setText("NEPCODE");
		form.findViewById(R.id.redeemButton).performClick();
		String invalid = s(R.string.voucher_section, R.string.voucher_code_invalid);
		waitFor(() -> dialogText().equals(invalid));
		field(R.id.voucherCode).setText("OUD2019");
		form.findViewById(R.id.redeemButton).performClick();
		// The expired text holds a $expiration placeholder that is filled with the voucher's
		// expiry date from the service.
		String expired = s(R.string.voucher_section, R.string.voucher_expired).replace("$expiration", "2019-12-31");
		waitFor(() -> dialogText().equals(expired));
		// Neither failed code leaves a voucher description shown.
		assertEquals(View.GONE, form.findViewById(R.id.voucherDescription).getVisibility());
	}

	@Test
	public void placedOrderOpensTheOverviewWithTheServicesOrderNumber() throws Exception {
		openCheckout(null, null, "Pizza Salami", "Calzone");
		fill("Damrak 20", "1012LG", "Amsterdam", "Piet Klant", "0612345678", "piet.klant@example.com");
		((AdapterView<?>) form.findViewById(R.id.paymentPartsSpinner)).setSelection(items(R.id.paymentPartsSpinner).indexOf(money("50")));
		form.findViewById(R.id.orderButton).performClick();
		// The order exists before the service returns its number, so both are waited for.
		waitFor(() -> dataset.getCurrentOrder() != null && dataset.getCurrentOrder().getOrderNumber() != null);
		Order order = dataset.getCurrentOrder();
		// The chosen note reaches the order as a plain two-decimal string, not the formatted money
		// text.
		assertEquals("50.00", order.getPaymentPart());
		OrderOverviewActivity overview = Robolectric.buildActivity(OrderOverviewActivity.class, nextScreen(form)).setup().get();
		assertTrue(((TextView) overview.findViewById(R.id.orderNumber)).getText().toString().contains(order.getOrderNumber()));
		// The service keeps it: the order history lists it.
		overview.loadOrderHistoryPage(0);
		waitFor(() -> dataset.getOrderHistory() != null && !dataset.getOrderHistory().isEmpty());
		assertEquals(order.getOrderNumber(), dataset.getOrderHistory().get(0).getOrderNumber());
	}

	@Test
	public void pickupOrderCoveredByAVoucherGoesWithTheVoucherAsPayment() throws Exception {
		mode = 3;
		openCheckout(null, null, "Pizza Salami", "Calzone");
		pay("iDEAL");
		field(R.id.voucherCode).setText("TEGOED20");
		form.findViewById(R.id.redeemButton).performClick();
		// A voucher covering the whole amount leaves the voucher as the only payment method.
		List<String> voucherOnly = Arrays.asList(s(R.string.payment_section, R.string.payment_voucher));
		waitFor(() -> methods().equals(voucherOnly));
		fill("Damrak 20", "1012LG", "Amsterdam", "Piet Klant", "0612345678", "piet.klant@example.com");
		form.findViewById(R.id.orderButton).performClick();
		waitFor(() -> dataset.getCurrentOrder() != null && dataset.getCurrentOrder().getOrderNumber() != null);
		// The payment method is checked as the code string 13, not as the shown name.
		assertEquals("13", dataset.getCurrentOrder().getPaymentMethod());
		assertEquals(OrderOverviewActivity.class.getName(), nextScreen(form).getComponent().getClassName());
	}

	@Test
	public void pickupOverviewUsesLocationOnceItIsAllowedAndSwitchedOn() throws Exception {
		mode = 3;
		openCheckout(null, null, "Pizza Salami", "Calzone");
		fill("Damrak 20", "1012LG", "Amsterdam", "Piet Klant", "0612345678", "piet.klant@example.com");
		form.findViewById(R.id.orderButton).performClick();
		waitFor(() -> dataset.getCurrentOrder() != null && dataset.getCurrentOrder().getOrderNumber() != null);
		ActivityController<OrderOverviewActivity> screen = Robolectric.buildActivity(OrderOverviewActivity.class, nextScreen(form)).setup();
		OrderOverviewActivity overview = screen.get();
		// Location is off on the device; the user then allows the overview to use it.
		LocationManager location = (LocationManager) overview.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is switched off, so the overview first finds location unavailable.
		for (String provider : location.getAllProviders()) {
			shadowOf(location).setProviderEnabled(provider, false);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Permissions are granted first so later checks see them, and then the result is delivered
		// by hand, since no permission dialog runs under the host.
		overview.onRequestPermissionsResult(105, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		// Switched on later, it is used when the user comes back to the overview.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Pausing and resuming makes the overview look at location again; a registered update
		// listener shows the enabled GPS provider is now used.
		screen.pause().resume();
		assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}
}


