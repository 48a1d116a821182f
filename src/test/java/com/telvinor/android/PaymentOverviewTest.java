/*
 * Runs whole orders through checkout, payment and the order overview under Robolectric. checkout
 * walks the restaurant list, the menu card and the contact form, building each next screen from
 * the intent the previous one started. It leaves the form filled in with one payment method
 * picked. The online payment tests fetch the payment page over HTTP to complete or cancel the
 * payment. They then pass its redirect to the app's web view or deep link and wait for the payment
 * check to react. The Dataset from the first screen is read afterwards for the current order, its
 * number and its cart.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.FinishPaymentActivity;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.OrderOverviewActivity;
import com.telvinor.android.activity.ReservePaymentActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.RegisterDialog;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Online payment, Android Pay's fallback and the order overview. */
public class PaymentOverviewTest extends AppTest {

	/**
	 * Set by checkout. Tests read the banks, the server time and the current order through it.
	 */
	private Dataset dataset;

	/** The user allows location too (the checkout and the overview's map ask for it). */
	@Before
	public void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Country and postcode search -> the restaurant's menu card -> the product twice into the basket -> checkout, filled in, with the payment method chosen. */
	private ContactFormActivity checkout(String country, String postcode, String street, String restaurantId, String product, int payment) throws Exception {
		RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		dataset = list.getDataset();
		waitFor(() -> dataset.getCurrentCountry() != null);
		// The country is set before the postcode search, so the same code serves the NL and BE
		// tests.
		list.setCountry(country);
		list.searchForPostcode(postcode, false, null);
		waitFor(() -> dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty());
		for (Restaurant r : dataset.getRestaurantList()) {
			if (r.getId().equals(restaurantId)) {
				list.selectRestaurant(r, "tab_menu");
			}
		}
		// start asserts that the started intent targets the menu card, so a failed pick fails
		// here.
		MenuCardActivity menu = start(MenuCardActivity.class, list);
		Restaurant restaurant = dataset.getCurrentRestaurant();
		waitFor(() -> restaurant.getMenucard() != null && !restaurant.getMenucard().isEmpty());
		// Each product with the given name is added twice, so the basket holds two of it; if
		// several products share the name, each is added twice.
		for (Category c : restaurant.getMenucard()) {
			for (Product p : c.getProductlist()) {
				if (p.getName().equals(product)) {
					menu.addProductToCart(p, menu.findViewById(R.id.blue_basket_circle));
					menu.addProductToCart(p, menu.findViewById(R.id.blue_basket_circle));
				}
			}
		}
		menu.showBasket();
		menu.findViewById(R.id.basketOrder).performClick();
		ContactFormActivity form = start(ContactFormActivity.class, menu);
		// The form is filled in only once the dataset holds a server time.
		waitFor(() -> dataset.getServerTime() != null);
		ContactFormContent content = (ContactFormContent) form.getContent();
		// fields and ids pair by index: the street goes to id 0, the postcode to id 1, and so on.
		// The loop runs over ids, so fields must be at least as long as ids.
		String[] fields = {street, postcode, "Stad", "Piet Klant", "0612345678", "klant@example.com"};
		int[] ids = {0, 1, 2, 30, 32, 33};
		for (int i = 0; i < ids.length; i++) {
			content.setEditTextValue(ids[i], fields[i], false); // the user types into the form's fields
		}
		ViewGroup methods = form.findViewById(R.id.paymentMethodList);
		// The label is built from the page, section and payment strings. Only the row whose name
		// equals it is clicked, so a payment with no matching row picks nothing.
		String label = form.getString(R.string.contact_page, R.string.payment_section, payment);
		for (int i = 0; i < methods.getChildCount(); i++) {
			if (text(methods.getChildAt(i), R.id.paymentMethodName).equals(label)) {
				methods.getChildAt(i).performClick();
			}
		}
		return form;
	}

	/** The activity the given one started, built with the intent it was started with. */
	private static <T extends Activity> T start(Class<T> type, Activity from) {
		// Fails if the started activity is of another class. getNextStartedActivity takes the
		// intent out of the queue, which is why the waits elsewhere use peekNextStartedActivity
		// and leave it for this method.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static String text(View v, int id) {
		// The view with that id must exist and be a TextView.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text the payment status dialog shows. */
	private static String paymentStatus() {
		// Scans every dialog shown so far and returns the status of the first one that is still
		// showing and has a payment status view. Null means no such dialog is up.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.paymentStatus) != null) {
				return ((TextView) d.findViewById(R.id.paymentStatus)).getText().toString();
			}
		}
		return null;
	}

	/** Places an iDEAL order: the checkout opens the payment screen, whose dialog loads the payment page. */
	private ReservePaymentActivity payOnline() throws Exception {
		ContactFormActivity form = checkout("NL", "1012LG", "Damrak 5", "NL01", "Pizza Salami", R.string.payment_ideal);
		// The order button is clicked only once the dataset holds the banks.
		waitFor(() -> dataset.getBanks() != null);
		form.findViewById(R.id.orderButton).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return start(ReservePaymentActivity.class, form);
	}

	/** The browser's part: a GET of the payment page completes (or cancels) the payment; answers the way back to the app. */
	private static String browse(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the Location header of the first answer is the way back.
		// Reading the header sends the request, and the result is null if the page does not
		// redirect.
		c.setInstanceFollowRedirects(false);
		String back = c.getHeaderField("Location");
		c.disconnect();
		return back;
	}

	/** The way back to the app reaches the payment dialog's web view, which opens the payment check. */
	private static FinishPaymentActivity backToApp(ReservePaymentActivity reserve, WebView web, String url) {
		// Calls the web view client's URL hook directly, as if the page had navigated to url.
		// start then requires the payment check to have been started from the reserve screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return start(FinishPaymentActivity.class, reserve);
	}

	@Test
	public void onlinePaymentIsPolledUntilPaidThenTheOverviewOpens() throws Exception {
		ReservePaymentActivity reserve = payOnline();
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
		// The last URL the dialog's web view loaded is the payment page. Its id parameter is
		// repeated in the link back to the app.
		String page = shadowOf(web).getLastLoadedUrl();
		// The user is back in the app before the bank has answered: the status is asked again later.
		FinishPaymentActivity finish = backToApp(reserve, web, reserve.getString(R.string.scheme) + "://payment?ec=" + Uri.parse(page).getQueryParameter("id"));
		// A task on the main looper scheduled more than 5000 ms ahead marks the later status
		// check.
		waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 5000);
		// Until the bank answers, the dialog shows the first online status.
		assertEquals(reserve.getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_one), paymentStatus());
		// Completing the payment page changes the payment's state. The redirect it returns is not
		// used here.
		browse(page);
		waitFor(() -> {
			// Each poll moves the main looper on by 10 seconds, past the scheduled check, until
			// the check starts the overview.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return shadowOf(finish).peekNextStartedActivity() != null;
		});
		OrderOverviewActivity overview = start(OrderOverviewActivity.class, finish);
		String number = dataset.getCurrentOrder().getOrderNumber();
		// The order number must be all digits, and the overview's text must end with a space
		// followed by that number.
		assertTrue(number.matches("[0-9]+") && text(overview.getWindow().getDecorView(), R.id.orderNumber).endsWith(" " + number));

		// PayPal pays outside the app: its page opens in the browser, which comes back by the app's link.
		ContactFormActivity form = checkout("NL", "1012LG", "Damrak 5", "NL01", "Pizza Salami", R.string.payment_paypal);
		form.findViewById(R.id.orderButton).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		// For this method, the reserve screen starts a browser VIEW intent instead of the web view
		// dialog.
		Intent browser = shadowOf(start(ReservePaymentActivity.class, form)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page's redirect is parsed as an intent URI, and the package manager must resolve it
		// to the payment check.
		Intent back = Intent.parseUri(browse(browser.getDataString()), Intent.URI_INTENT_SCHEME);
		assertEquals(FinishPaymentActivity.class.getName(), form.getPackageManager().resolveActivity(back, 0).activityInfo.name);
		// The payment check is built straight from the deep link, as the system would launch it.
		FinishPaymentActivity paid = Robolectric.buildActivity(FinishPaymentActivity.class, back).setup().get();
		waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
		overview = start(OrderOverviewActivity.class, paid);
		assertTrue(text(overview.getWindow().getDecorView(), R.id.orderNumber).endsWith(" " + dataset.getCurrentOrder().getOrderNumber()));
	}

	@Test
	public void cancelledPaymentGivesTheAppsMessage() throws Exception {
		ReservePaymentActivity reserve = payOnline();
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
		// Appending &result=cancel to the page URL cancels the payment. The page's redirect is
		// then passed to the web view.
		FinishPaymentActivity finish = backToApp(reserve, web, browse(shadowOf(web).getLastLoadedUrl() + "&result=cancel"));
		String cancelled = finish.getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_four);
		waitFor(() -> cancelled.equals(paymentStatus()));
		// No screen follows a cancelled payment.
		assertNull(shadowOf(finish).peekNextStartedActivity());
	}

	@Test
	public void androidPayNotReadySendsTheUserToTheWalletApp() throws Exception {
		ContactFormActivity form = checkout("BE", "1000", "Grote Markt 3", "BE01", "Grote friet", R.string.payment_android_pay);
		// The expected label is upper-cased, since the order button shows its text in capitals.
		assertEquals(form.getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay_continue_button).toUpperCase(),
				text(form.getWindow().getDecorView(), R.id.orderButton));
		form.findViewById(R.id.orderButton).performClick();
		// Clicking goes to a store page instead of placing an order, so no current order exists.
		assertEquals("market://details?id=com.google.android.apps.walletnfcrel", shadowOf(form).getNextStartedActivity().getDataString());
		assertNull(dataset.getCurrentOrder());
	}

	@Test
	public void orderOverviewShowsTheOrderAndItsActions() throws Exception {
		ContactFormActivity form = checkout("NL", "1012LG", "Damrak 5", "NL01", "Pizza Salami", R.string.payment_cash);
		form.findViewById(R.id.orderButton).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		OrderOverviewActivity overview = start(OrderOverviewActivity.class, form);
		View screen = overview.getWindow().getDecorView();
		assertTrue(text(screen, R.id.orderNumber).endsWith(" " + dataset.getCurrentOrder().getOrderNumber()));
		// Placing the order empties the restaurant's cart.
		assertTrue(dataset.getCurrentOrder().getRestaurant().getCart().isEmpty());
		// A food-tracker push reaches the shown overview.
		Intent push = new Intent().putExtra("from", overview.getString(R.string.tk_gcm_id)).putExtra("contentText", "Je eten is onderweg");
		// The push carries the app's own id in from and the status line in contentText. Idling the
		// main looper afterwards lets the update reach the overview.
		Robolectric.buildService(TakeawayGcmListenerService.class, push).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Je eten is onderweg", text(screen, R.id.foodtrackerStatus));
		// The map shows the restaurant and the user, with the route between them.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) overview.getSupportFragmentManager().findFragmentById(R.id.orderOverviewMapsContainer)).getMapAsync(m -> map[0] = m);
		// The markers are read at once, which needs the map callback to have run synchronously.
		// The route arrives later, hence the wait.
		assertEquals(2, map[0].getMarkers().size());
		waitFor(() -> map[0].getPolylines().size() == 1);
		screen.findViewById(R.id.favoriteButton).performClick();
		assertEquals(true, screen.findViewById(R.id.favoriteButton).getTag());
		// A tweet opens in the browser.
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		shadowOf(overview.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(overview.getPackageManager()).addIntentFilterForActivity(browser, filter);
		screen.findViewById(R.id.tweetButton).performClick();
		assertTrue(shadowOf(overview).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text=Pizzeria"));
		// Without a mail app the contact row tells so.
		screen.findViewById(R.id.contact).performClick();
		assertEquals(overview.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_mail_fail), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertMessage));
		// Each dialog is dismissed before the next tap, so the latest dialog always belongs to the
		// last click.
		ShadowDialog.getLatestDialog().dismiss();
		screen.findViewById(R.id.register).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RegisterDialog);
		ShadowDialog.getLatestDialog().dismiss();
		// Starting a new order returns to the restaurant list and clears the current order.
		screen.findViewById(R.id.newOrder).performClick();
		assertEquals(RestaurantListActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		assertNull(dataset.getCurrentOrder());
	}
}
