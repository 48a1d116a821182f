/*
 * Drives the menu card end to end under Robolectric. Each test first calls openMenu, which
 * searches a postcode on the restaurant list, picks NL01 and builds the menu card from the intent
 * that the pick started. The test then clicks a tab or control and checks the list's text, a
 * dialog, the map or the dataset. The Dataset comes from the restaurant list screen and is read
 * again after the menu card acts, so it carries the restaurant, cart and favourites across
 * screens.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The menu card's allergens, reviews, info, deals, favourites and reorder. */
public class MenuTabsTest extends AppTest {

	/**
	 * Set by openMenu. Every test calls openMenu before anything else, so these fields are set in
	 * all test bodies.
	 */
	private Dataset dataset;
	private MenuCardActivity menu;
	/**
	 * The menu card's single list view. The reviews, info and deals tabs are all read from it
	 * after their buttons are clicked.
	 */
	private ListView list;

	/** The user searches 1012 and opens Pizzeria Da Marco (NL01); orderList: a reorder's product list. */
	private void openMenu(String orderList) throws Exception {
		// A phone is used by touch (the host starts out of touch mode, where the list selects rows).
		RestaurantListActivity restaurants = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		dataset = restaurants.getDataset();
		// The search starts only once the dataset holds a current country.
		waitFor(() -> dataset.getCurrentCountry() != null);
		AutoCompleteTextView location = restaurants.findViewById(R.id.headerLocationText);
		location.setText("1012");
		// The keyboard's done action starts the search, as pressing enter would.
		location.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty());
		// Only NL01 is selected. If the search returns no such restaurant, nothing is started, the
		// next started activity is null and building the menu card fails.
		for (Restaurant r : dataset.getRestaurantList()) {
			if (r.getId().equals("NL01")) {
				restaurants.selectRestaurant(r, null);
			}
		}
		// The intent that selectRestaurant started is taken from the shadow rather than run, so
		// that it can be changed before the menu card is built.
		Intent intent = shadowOf(restaurants).getNextStartedActivity();
		// A reorder's product list goes in the order_list extra before the activity is built, so
		// the menu card has it from creation.
		if (orderList != null) {
			intent.putExtra("order_list", orderList);
		}
		menu = Robolectric.buildActivity(MenuCardActivity.class, intent).setup().get();
		list = menu.findViewById(R.id.menuListView);
		// The reorder tests read the cart right after openMenu, so they rely on this wait for the
		// menu card to load.
		waitFor(() -> !dataset.getCurrentRestaurant().getMenucard().isEmpty());
	}

	/**
	 * Lets pending work run, then returns the flattened text of the most recently shown dialog. A
	 * dialog must have been shown before this is called.
	 */
	private static String dialogTexts() throws Exception {
		waitFor(() -> true);
		return textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void allergensToggleShowsAProductsFoodInformation() throws Exception {
		openMenu(null);
		assertTrue(menu.findViewById(R.id.allergensToggleLayout).isShown());
		menu.findViewById(R.id.allergensToggleButton).performClick();
		list.setSelection(2); // the user scrolls to the pizzas
		waitFor(() -> true);
		// Clicks the info icon only in the visible row whose text contains Pizza Margherita. Rows
		// with no icon, or with a hidden icon, are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View info = list.getChildAt(i).findViewById(R.id.additivesImage);
			if (info != null && info.isShown() && textsOf(list.getChildAt(i)).contains("Pizza Margherita")) {
				info.performClick();
			}
		}
		String texts = dialogTexts();
		// The expected text shows that each allergen gets its own dash line under an Allergens
		// heading.
		assertTrue(texts, texts.contains("Allergens\n\n- Cereals containing gluten\n\n- Milk\n"));
	}

	@Test
	public void reviewsTabLoadsTheNextPageAtTheEnd() throws Exception {
		openMenu(null);
		final Restaurant restaurant = dataset.getCurrentRestaurant();
		menu.findViewById(R.id.ratingsButton).performClick();
		// The first page holds 10 reviews.
		waitFor(() -> restaurant.getRatings().size() == 10);
		assertTrue(textsOf(list).contains("Anna\n14-03-2021 at 19:30\nHeerlijke pizza, snel bezorgd."));
		// Selecting the last row scrolls to the end, which loads the next page. The wait for 12
		// shows that this page added 2.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> restaurant.getRatings().size() == 12);
		// Index 11 is the twelfth review, the last one on the second page.
		assertEquals("Jesse", restaurant.getRatings().get(11).getName());
		// All 12 loaded: no loading row is left (header + 12 reviews).
		waitFor(() -> list.getCount() == 13);
	}

	@Test
	public void infoTabShowsDetailsAndTheBikingRouteForPickup() throws Exception {
		openMenu(null);
		// The location permission and a last known GPS fix are set before the info tab opens. The
		// pickup route is later checked to start at this point.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.3791);
		here.setLongitude(4.9003);
		shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		menu.findViewById(R.id.infoButton).performClick();
		waitFor(() -> true);
		assertTrue(textsOf(list).contains("Address\nDamrak 20\n1012LG\nAmsterdam\nDelivery times\n"));
		// The euro amounts are joined to their numbers by a non-breaking space, so the expected
		// text must use one too.
		assertTrue(textsOf(list).contains("Today: 00:00 - 23:59\nTomorrow: 00:00 - 23:59\nDelivery\nDelivery from €\u00a012,50\n"
				+ "Delivery costs: €\u00a02,50 for orders from €\u00a00,00 to €\u00a025,00, Free"));
		assertTrue(list.findViewById(R.id.orderFromText).isShown());
		// In delivery mode no route is drawn.
		assertTrue(map().getPolylines().isEmpty());

		// The header's switch picks pickup: the info tab shows pickup times and routes by bike.
		menu.setOrderingMode(3, true);
		waitFor(() -> textsOf(list).contains("Pickup times") && !map().getPolylines().isEmpty());
		assertFalse(list.findViewById(R.id.orderFromText).isShown());
		// The route's first point is the last known location set above, and its last point is the
		// fixed end that the test expects.
		List<LatLng> route = map().getPolylines().get(0).getPoints();
		assertEquals(new LatLng(52.3791, 4.9003), route.get(0));
		assertEquals(new LatLng(52.3756, 4.8965), route.get(route.size() - 1));
	}

	/**
	 * Gets the map through getMapAsync, using a one-element array as a holder. It returns the map
	 * only if the callback runs before getMapAsync returns; otherwise it returns null.
	 */
	private GoogleMap map() {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) menu.getSupportFragmentManager().findFragmentById(R.id.smallMapsContainer)).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	@Test
	public void dealsTabShowsTheRestaurantsDeals() throws Exception {
		openMenu(null);
		menu.findViewById(R.id.discountButton).performClick();
		waitFor(() -> true);
		assertTrue(textsOf(list).contains("10% korting\n10% korting vanaf 30 euro\n"));
	}

	@Test
	public void starSavesTheFavouriteWhichTheFavouritesDialogOpens() throws Exception {
		openMenu(null);
		View star = menu.findViewById(R.id.favoriteButton);
		star.performClick();
		// The star's tag holds its state: true once the favourite is saved, false once it is
		// removed.
		assertEquals(true, star.getTag());
		// The favourites are read again before each check, so the map shows what the click saved.
		dataset.readFavorites();
		// The starred restaurant is stored under C1RNL01 and keeps the postcode searched in
		// openMenu.
		assertEquals("1012", dataset.getFavorites().get("C1RNL01").getPostcode());
		assertEquals("com.telvinor.android.widget.INSERT", lastBroadcast().getAction());

		// Opens the favourites dialog from the sidebar. Its first row is the saved restaurant.
		menu.getSidebar().getView().findViewById(R.id.sidebarFavorites).performClick();
		Dialog favourites = ShadowDialog.getLatestDialog();
		waitFor(() -> true);
		assertTrue(textsOf(favourites.getWindow().getDecorView()).contains("Pizzeria Da Marco\nDamrak 20, Amsterdam"));
		((ListView) favourites.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.favorite).performClick();
		// Tapping the favourite starts the restaurant list again. When built from that intent, the
		// list goes on to open the menu card.
		final RestaurantListActivity again = Robolectric.buildActivity(RestaurantListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		final Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the started intent for the assertion after the
		// wait.
		waitFor(() -> (next[0] = nextScreen(again)) != null);
		assertEquals(MenuCardActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("NL01", dataset.getCurrentRestaurant().getId());

		// A second click on the same star removes the favourite and sends a delete broadcast.
		star.performClick();
		assertEquals(false, star.getTag());
		dataset.readFavorites();
		assertNull(dataset.getFavorites().get("C1RNL01"));
		assertEquals("com.telvinor.android.widget.DELETE", lastBroadcast().getAction());
	}

	/**
	 * Returns the last broadcast the application sent and asserts that it carries the favourite's
	 * id. It fails with an index error if nothing was sent.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("C1RNL01", last.getStringExtra("id"));
		return last;
	}

	@Test
	public void reorderPutsTheOrdersProductsInTheBasket() throws Exception {
		// Products are separated by semicolons, and the codes after a product's first code are its
		// choices. Here p111,x112,x113 becomes a Pizza Margherita with Dik then Extra kaas, and
		// p121 becomes a Cola, so the cart holds 2 products.
		openMenu("p111,x112,x113;p121");
		List<Product> cart = dataset.getCurrentRestaurant().getCart();
		assertEquals(2, cart.size());
		assertEquals("Pizza Margherita", cart.get(0).getName());
		assertEquals("Dik", cart.get(0).getSelectedChoices().get(0).getName());
		assertEquals("Extra kaas", cart.get(0).getSelectedChoices().get(1).getName());
		assertEquals("Cola [33cl]", cart.get(1).getName());
	}

	@Test
	public void reorderLeavesOutWhatNoLongerFitsAndSaysSo() throws Exception {
		// A pizza without its required base choice and a product no longer on the menu.
		openMenu("p111;p999;p121");
		List<Product> cart = dataset.getCurrentRestaurant().getCart();
		// Of the three entries only p121 reaches the cart.
		assertEquals(1, cart.size());
		assertEquals("Cola [33cl]", cart.get(0).getName());
		// Dropping entries also shows a notice dialog, which is read after the cart check.
		assertTrue(dialogTexts().contains("Some products of your previous order are no longer available."));
	}
}
