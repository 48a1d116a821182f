/*
 * Drives the restaurant list's sidebar through login, logout, Facebook login, registration, a
 * forgotten password, order history, the loyalty shop, settings, info rows and the service picker,
 * and checks the dataset and the sidebar's views after each step. start goes through open, which
 * replaces the activity and dataset fields with a freshly built activity. Calling start again
 * inside a test therefore stands for the app starting anew with what it stored. view looks ids up
 * inside the sidebar fragment, dialog returns the latest dialog, and page returns the URL that a
 * dialog's WebView last loaded. loggedIn opens the account row, submits the form and waits until
 * the user info reports a login.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.youtube.player.YouTubePlayerView;
import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.activity.YoutubePlayerActivity;
import com.telvinor.android.activity.dialog.EmergencyDialog;
import com.telvinor.android.activity.dialog.LoyaltyShopWebViewDialog;
import com.telvinor.android.activity.dialog.PasswordDialog;
import com.telvinor.android.activity.dialog.RegisterDialog;
import com.telvinor.android.activity.dialog.RegisterWebViewDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Order;
import com.telvinor.android.database.OrderDataSource;
import com.telvinor.android.externals.LinkSpan;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.service.StubService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's account, info and settings rows, against the stand-in service (data.xml). */
public class SidebarAccountTest extends AppTest {

	/**
	 * Declared as TakeawayActivity; open always fills it with a RestaurantListActivity, which the
	 * cast before selectRestaurant relies on.
	 */
	private TakeawayActivity activity;
	private Dataset dataset;

	/** The restaurant list with the configuration loaded (NL); the drawer is its sidebar. */
	private void start() throws Exception {
		open(null);
		waitFor(() -> dataset.getCurrentCountry() != null);
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(RestaurantListActivity.class, intent).setup().get();
		dataset = activity.getDataset();
	}

	private View view(int id) {
		// Ids are looked up inside the sidebar fragment's view, not the whole activity.
		return activity.getSidebar().getView().findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String page(Dialog dialog) {
		// The dialog must hold a WebView with id webview; the URL is the one its Robolectric
		// shadow last recorded.
		return shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Taps the row of a radio group that shows this text. */
	private static void pick(RadioGroup group, String text) {
		// Every child whose text matches is clicked, and each child must be a TextView for text to
		// read it.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (text.equals(text(group.getChildAt(i)))) {
				group.getChildAt(i).performClick();
			}
		}
	}

	private void login(String name, String password) {
		((EditText) view(R.id.sidebarLoginName)).setText(name);
		((EditText) view(R.id.sidebarLoginPassword)).setText(password);
		view(R.id.sidebarLoginButton).performClick();
	}

	private void loggedIn(String name, String password) throws Exception {
		// Clicking the account row first brings up the login form that login fills.
		view(R.id.sidebarAccount).performClick();
		login(name, password);
		waitFor(() -> dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn());
	}

	@Test
	public void loginShowsTheAccountAndLogoutTheForm() throws Exception {
		start();
		view(R.id.sidebarAccount).performClick();
		login("", "");
		// The toast for empty fields is checked with no wait, so the app rejects them at once.
		String failed = activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_login_failed);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		login("jan@example.com", "fout");
		// A wrong password fails only after the service answers, so the test waits for the second
		// toast.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertFalse(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn());

		login("jan@example.com", "geheim12");
		waitFor(() -> dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn());
		assertEquals("Jan Jansen", text(view(R.id.sidebarAccount)));
		assertEquals(View.VISIBLE, view(R.id.sidebarAccountActions).getVisibility());
		// start builds a new activity, and the account still shows, so the login was stored.
		start(); // the app starts again with the stored login
		assertEquals("Jan Jansen", text(view(R.id.sidebarAccount)));
		assertEquals(View.VISIBLE, view(R.id.sidebarAccountActions).getVisibility());
		view(R.id.sidebarLogout).performClick();
		// Logout takes effect at once: there is no wait before these checks.
		assertFalse(dataset.getUserInfo().isLoggedIn());
		assertEquals(View.VISIBLE, view(R.id.sidebarLoginForm).getVisibility());
	}

	@Test
	public void facebookTokenBecomesASocialLogin() throws Exception {
		start();
		view(R.id.sidebarAccount).performClick();
		view(R.id.sidebarFacebookButton).performClick();
		// The button starts FacebookActivity for a result; the test does not run it and answers
		// the callback itself.
		Intent facebook = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		// Facebook (the host's part) answers the callback the sidebar registered with the SDK.
		Map<?, ?> callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.getSidebar(), "callbackManager"), "callbacks");
		FacebookCallback<LoginResult> callback = ReflectionHelpers.getField(callbacks.values().iterator().next(), "val$callback");
		List<String> permissions = Arrays.asList("public_profile", "email");
		// A token for an unknown profile logs in as a social user of type 1, whose name starts
		// with Social User.
		callback.onSuccess(new LoginResult(new AccessToken("EAAfb42", activity.getString(R.string.fb_app_id), "4242", permissions, null, null, null, null, null),
				new HashSet<>(permissions), Collections.<String>emptySet()));
		waitFor(() -> dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn());
		assertEquals(1, dataset.getUserInfo().getSocialType());
		assertTrue(text(view(R.id.sidebarAccount)).startsWith("Social User"));

		// A Facebook profile with the address of an account: its password connects the two.
		view(R.id.sidebarLogout).performClick();
		// A second profile whose email matches an existing account opens a PasswordDialog instead
		// of logging in directly.
		callback.onSuccess(new LoginResult(new AccessToken("EAAjan12", activity.getString(R.string.fb_app_id), "1212", permissions, null, null, null, null, null),
				new HashSet<>(permissions), Collections.<String>emptySet()));
		waitFor(() -> dialog() instanceof PasswordDialog && dialog().isShowing());
		// The dialog's texts name the matching account's address, and entering that account's
		// password links the two logins.
		assertTrue(textsOf(dialog().getWindow().getDecorView()).contains("jan@example.com"));
		((TakeawayEditText) dialog().findViewById(R.id.textField)).setText("geheim12");
		dialog().findViewById(R.id.confirmButton).performClick();
		waitFor(() -> dataset.getUserInfo().isLoggedIn());
		assertEquals("Jan Jansen", text(view(R.id.sidebarAccount)));
	}

	@Test
	public void registerCreatesTheAccountUnlessTheAddressIsTaken() throws Exception {
		start();
		// The registration web page sends the app back with the new address: it goes into the login form.
		activity.showTakeawayDialog(new RegisterWebViewDialog(activity), null);
		WebView web = dialog().findViewById(R.id.webview);
		String scheme = activity.getString(R.string.scheme);
		// The page URL carries the app's scheme, which the page uses to send the app back.
		assertTrue(page(dialog()).endsWith("/createaccount/android?scheme=" + scheme));
		// The WebViewClient gets the scheme's registered URL as if the page had navigated there.
		// The email from its query lands in the login name field with its plus sign kept, and the
		// account section expands.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, scheme + "://registered?email=nina+web@example.com");
		assertEquals("nina+web@example.com", text(view(R.id.sidebarLoginName)));
		assertEquals(View.VISIBLE, view(R.id.sidebarAccountExpanded).getVisibility());

		view(R.id.sidebarRegister).performClick();
		Dialog form = dialog();
		// Fields and values are paired by index: email, the password twice, then the name.
		int[] fields = {R.id.email, R.id.password, R.id.passwordRepeat, R.id.name};
		String[] values = {"jan@example.com", "welkom123", "welkom123", "Nina Smit"};
		for (int i = 0; i < fields.length; i++) {
			((TakeawayEditText) form.findViewById(fields[i])).setText(values[i]);
		}
		form.findViewById(R.id.submitButton).performClick();
		// A taken address brings up a new RegisterDialog in place of the form, so the wait is for
		// a dialog other than form.
		waitFor(() -> dialog() != form && dialog() instanceof RegisterDialog);
		TakeawayEditText email = dialog().findViewById(R.id.email);
		// The error sits on the new dialog's email field, with the text from the create-account
		// section.
		assertEquals(activity.getString(R.string.takeaway_page, R.string.create_account_section, R.string.create_account_email_already_exists), email.getError());
		// Only the email is changed before resubmitting; the other fields are left as they are.
		email.setText("nina@example.com");
		dialog().findViewById(R.id.submitButton).performClick();
		waitFor(() -> dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn());
		assertEquals("Nina Smit", text(view(R.id.sidebarAccount)));
	}

	@Test
	public void forgotPasswordSendsANewOne() throws Exception {
		start();
		view(R.id.sidebarAccount).performClick();
		((EditText) view(R.id.sidebarLoginName)).setText("onbekend@example.com");
		// Confirming right away uses the unknown address typed into the login field, which gives
		// the no-account toast.
		view(R.id.sidebarForgotPassword).performClick();
		Dialog forgot = dialog();
		forgot.findViewById(R.id.confirmButton).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No account"));
		((TakeawayEditText) forgot.findViewById(R.id.textField)).setText("jan@example.com");
		forgot.findViewById(R.id.confirmButton).performClick();
		// With a known address, an alert confirms the mail and names the address.
		waitFor(() -> dialog() instanceof TakeawayAlertDialog);
		assertTrue(text(dialog().findViewById(R.id.alertMessage)).contains("jan@example.com"));
	}

	@Test
	public void loginImportsTheGuestOrdersOfThisDevice() throws Exception {
		start();
		dataset.writeClientID("G4711"); // a guest order placed on this device left its client id
		loggedIn("piet@example.com", "geheim56");
		// The import's progress dialog must close before the history is opened.
		waitFor(() -> !dialog().isShowing()); // the import request's progress dialog
		view(R.id.sidebarAccountOrderHistory).performClick();
		// The one imported guest order is the history's only entry, and it belongs to the
		// pizzeria.
		waitFor(() -> dataset.getOrderHistory().size() == 1);
		assertEquals("Pizzeria Da Marco", dataset.getOrderHistory().get(0).getRestaurant().getName());
	}

	@Test
	public void orderHistoryPagesDetailsMapAndReorder() throws Exception {
		start();
		loggedIn("anna@example.com", "geheim34");
		view(R.id.sidebarAccountOrderHistory).performClick();
		ListView list = dialog().findViewById(R.id.listView);
		// The first page holds ten orders.
		waitFor(() -> dataset.getOrderHistory().size() == 10);
		// Selecting the last row scrolls to the end, and page two adds one order, making eleven.
		list.setSelection(list.getCount() - 1); // scrolled to the end: the next page loads
		waitFor(() -> dataset.getOrderHistory().size() == 11);
		// A fresh OrderDataSource reads the database directly; open and close bracket each read.
		OrderDataSource cache = new OrderDataSource(activity);
		cache.open();
		assertEquals(11, cache.getOrderHistory("anna@example.com", "1").size()); // kept for offline use
		cache.close();

		list.setSelection(0);
		// populateItems lays out the rows, so getChildAt and getLeft return real views and
		// positions.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// Labels stand before their values.
		assertTrue(row.findViewById(R.id.orderNumberText).getLeft() < row.findViewById(R.id.orderNumber).getLeft());
		assertTrue(row.findViewById(R.id.orderAddressText).getLeft() < row.findViewById(R.id.orderAddress).getLeft());
		// Tapping the header loads the order's details and expands the row; the wait checks both.
		row.findViewById(R.id.orderHeader).performClick();
		Order order = dataset.getOrderHistory().get(0);
		waitFor(() -> order.isDetailsLoaded() && list.getChildAt(0).findViewById(R.id.expandedView).getVisibility() == View.VISIBLE);
		assertTrue(text(list.getChildAt(0).findViewById(R.id.totalCosts)).contains("14"));
		list.getChildAt(0).findViewById(R.id.reorder).performClick();
		Intent reorder = shadowOf(activity).getNextStartedActivity();
		// The reorder intent carries the ordered product ids joined by a semicolon, along with the
		// order's postcode.
		assertEquals("p111;p121", reorder.getStringExtra("order_list"));
		assertEquals("1012LG", reorder.getStringExtra("postcode"));

		// Opening the history again reloads only the first page of ten.
		view(R.id.sidebarAccountOrderHistory).performClick();
		Dialog history = dialog();
		waitFor(() -> dataset.getOrderHistory().size() == 10);
		cache.open();
		List<Order> kept = cache.getOrderHistory("anna@example.com", "1");
		cache.close();
		assertEquals(11, kept.size()); // the reloaded page keeps what was stored for offline use
		// The first stored order keeps its loaded details after the reload.
		assertTrue(kept.get(0).isDetailsLoaded());
		ListView again = history.findViewById(R.id.listView);
		shadowOf(again).populateItems();
		// The first row's locations button switches the content to the map.
		again.getChildAt(0).findViewById(R.id.locationsButton).performClick();
		waitFor(() -> activity.getContent().isMapVisible());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map fades in, then shows the restaurant and the customer
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.takeawayMapsContainer)).getMapAsync(map ->
				assertEquals(Arrays.asList("Pizzeria Da Marco", "Damrak 20, 1012LG Amsterdam"), map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList())));
		// After the map opens, no order history bundle is kept and the history dialog is closed.
		assertNull(activity.getOrderHistoryBundle());
		assertFalse(history.isShowing());
	}

	@Test
	public void loyaltyShopShowsThePointsOfTheAccount() throws Exception {
		start();
		view(R.id.sidebarLoyaltyShop).performClick();
		Dialog guest = dialog();
		// Without a login, the shop dialog shows the not-logged-in text where the points would be.
		assertEquals(activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_loyalty_points_not_loggedin),
				text(guest.findViewById(R.id.loyaltyShopPointsMessage)));
		loggedIn("anna@example.com", "geheim34");
		view(R.id.sidebarLoyaltyShop).performClick();
		// After login the shop opens as a LoyaltyShopWebViewDialog, a new dialog distinct from the
		// guest one.
		waitFor(() -> dialog() != guest && dialog() instanceof LoyaltyShopWebViewDialog);
		assertEquals("126", text(dialog().findViewById(R.id.loyaltyShopPoints))); // 11 orders of 11.50
		// In Germany the shop is a page of the app's own.
		activity.setCountry("DE");
		// The dialog showing now is kept, so the next one can be told apart from it.
		Dialog nl = dialog();
		view(R.id.sidebarLoyaltyShop).performClick();
		waitFor(() -> dialog() != nl && dialog() instanceof LoyaltyShopWebViewDialog);
		// The German shop is a page bundled in the app's assets, not a remote URL.
		assertEquals("file:///android_asset/html/loyalty_points_lieferando_en.html", page(dialog()));
	}

	@Test
	public void settingsSwitchLanguageAndCountry() throws Exception {
		start();
		view(R.id.sidebarSettings).performClick();
		assertEquals(View.VISIBLE, view(R.id.sidebarSettingsExpanded).getVisibility());
		// The login button's English label is kept, to show that the language switch changes it.
		String english = text(view(R.id.sidebarLoginButton));
		pick((RadioGroup) view(R.id.sidebarLanguages), "Nederlands");
		assertEquals("nl", dataset.getCurrentLanguage().getLanguageCode());
		assertFalse(english.equals(text(view(R.id.sidebarLoginButton))));

		view(R.id.sidebarCountry).performClick();
		Dialog select = dialog();
		pick(select.findViewById(R.id.contentList), "Vietnam");
		// Picking Vietnam sets code 239 both as the current country and as the stored preference,
		// and closes the picker.
		assertEquals("239", dataset.getCurrentCountry().getCountryCode());
		assertEquals("239", dataset.getPreferredCountry(activity).getCountryCode());
		assertFalse(select.isShowing());
		start(); // the app starts again in the picked country
		assertEquals("239", dataset.getCurrentCountry().getCountryCode());
	}

	@Test
	public void infoRowsOpenMailVideoAndPages() throws Exception {
		start();
		view(R.id.sidebarInfo).performClick();
		assertEquals(View.VISIBLE, view(R.id.sidebarInfoExpanded).getVisibility());
		int[] mails = {R.id.sidebarMail, R.id.sidebarFeedback, R.id.sidebarCustomerService};
		// The mail and feedback rows go to the app's configured address; the customer service row
		// uses a separate address from the service's data.
		String[] to = {activity.getString(R.string.email_address), activity.getString(R.string.email_address), "service@nl.telvinor.example"};
		for (int i = 0; i < mails.length; i++) {
			view(mails[i]).performClick();
			// Each row starts a chooser; the mail intent itself is the chooser's EXTRA_INTENT.
			Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:" + to[i], mail.getDataString());
		}
		view(R.id.sidebarVideo).performClick();
		Intent video = shadowOf(activity).getNextStartedActivity();
		// The player activity is built from the started intent and takes its video id from it.
		YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, video).setup().get();
		assertEquals("tlvIntroEN", ((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getVideoId());

		int[] rows = {R.id.sidebarDisclaimer, R.id.sidebarColofon, R.id.sidebarTutorial};
		// Rows and the expected endings of their page URLs are paired by index.
		String[] pages = {"en/terms-of-use?stripMe", "en/colofon?stripMe", "tutorial?platform=android&domain=telvinor.nl&language=en"};
		for (int i = 0; i < rows.length; i++) {
			view(rows[i]).performClick();
			// The loaded URL is the failure message, so a mismatch shows which page opened.
			assertTrue(page(dialog()), page(dialog()).endsWith(pages[i]));
		}
		// The privacy policy opens from the link in the agreement text of a German order form.
		view(R.id.sidebarSettings).performClick();
		view(R.id.sidebarCountry).performClick();
		// Switching to Germany and searching 10115 gives a German restaurant list, whose order
		// form carries the agreement text.
		pick(dialog().findViewById(R.id.contentList), "Germany");
		((TextView) activity.findViewById(R.id.headerLocationText)).setText("10115");
		activity.findViewById(R.id.headerShowRestaurants).performClick();
		waitFor(() -> dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty());
		((RestaurantListActivity) activity).selectRestaurant(dataset.getRestaurantList().get(0), "tab_menu");
		MenuCardActivity menu = Robolectric.buildActivity(MenuCardActivity.class, nextScreen(activity)).setup().get();
		waitFor(() -> !dataset.getCurrentRestaurant().getMenucard().isEmpty());
		// The first product of the first menu category goes into the basket, and the basket's
		// order button leads to the contact form.
		menu.addProductToCart(dataset.getCurrentRestaurant().getMenucard().get(0).getProductlist().get(0), menu.findViewById(R.id.blue_basket_circle));
		menu.showBasket();
		menu.findViewById(R.id.basketOrder).performClick();
		TextView terms = Robolectric.buildActivity(ContactFormActivity.class, nextScreen(menu)).setup().get().findViewById(R.id.termsText);
		// The terms text is Spanned; the LinkSpan whose URL is PRIVACYPOLICY_DIALOG gets the click
		// a tap would give it.
		for (LinkSpan link : ((Spanned) terms.getText()).getSpans(0, terms.length(), LinkSpan.class)) {
			if (link.getURL().equals("PRIVACYPOLICY_DIALOG")) {
				link.onClick(terms);
			}
		}
		assertTrue(page(dialog()).endsWith("en/privacy-statement?stripMe"));
	}

	@Test
	public void urlPickerSendsTheRequestsToThePickedService() throws Exception {
		start();
		view(R.id.sidebarUrlPicker).performClick(); // the row of builds that may switch the service
		ListView list = dialog().findViewById(R.id.listView);
		// The picker lists one entry per country in the dataset, so that count marks the list as
		// loaded.
		waitFor(() -> list.getAdapter().getCount() == dataset.getCountryList().size());
		int vn = 0;
		// Finds the position of the entry with that label.
		while (!"Stand-in VN".equals(list.getAdapter().getItem(vn))) {
			vn++;
		}
		// The VN emergency message is set before the pick and cleared in finally, so later tests
		// do not see it.
		service.setEmergency("VN", false, "en", "VN", "This is the VN service", "OK", null);
		try {
			list.performItemClick(null, vn, 0);
			Intent restart = shadowOf(activity).getNextStartedActivity();
			// The pick restarts the activity with isURLChange set, and open builds the new
			// activity from that intent.
			assertTrue(restart.getBooleanExtra("isURLChange", false));
			open(restart);
			loggedIn("jan@example.com", "geheim12");
			// After login, the picked service's emergency message shows as an EmergencyDialog
			// among the shown dialogs.
			waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof EmergencyDialog && d.isShowing()));
		} finally {
			service.setEmergency("VN", false, null, null, null, null, null);
		}
	}

	@Test
	public void urlPickerClosesWhenItsListCannotBeLoaded() throws Exception {
		start();
		// The host property is saved and restored in finally, so later tests reach the service
		// again.
		String host = System.getProperty(StubService.HOST_PROPERTY);
		System.setProperty(StubService.HOST_PROPERTY, "localhost:1"); // no service there
		try {
			view(R.id.sidebarUrlPicker).performClick();
			Dialog picker = dialog();
			// When its list cannot be loaded, the picker closes itself.
			waitFor(() -> !picker.isShowing());
		} finally {
			System.setProperty(StubService.HOST_PROPERTY, host);
		}
	}
}
