/*
 * Robolectric tests open the restaurant list through a Splash deep link, tap a restaurant into
 * MenuCardActivity and check the menu card: loading from the service and then the cache, category
 * and search filtering, an open product keeping its choices while scrolling, a basket that carries
 * into ContactFormActivity, and refused orders. listing sets the list and dataset fields that tap,
 * menu and next rely on, so it must run first in each screen test. texts flattens visible text
 * into "|"-separated strings, so whole screens are compared as one string. The last tests call the
 * menu parser and CartTools directly on objects built in code.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.Splash;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.parser.xml.XMLMenucardRequestParser;
import com.telvinor.android.requests.result.MenucardRequestResult;
import com.telvinor.android.views.TakeawayEditText;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** The menu card loads, is browsed and searched, and fills the basket that goes to checkout. */
public class MenuCardTest extends AppTest {

	/**
	 * Set by listing and replaced each time it runs; a test may load a second postcode midway.
	 */
	private RestaurantListActivity list;
	private Dataset dataset;

	/** A finger user opens the app on the restaurants of a postcode (a link). */
	private void listing(String query) throws Exception {
		// The query follows "id=&", so "zip=1097&area=1097-W" adds both parameters.
		Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telvinor://restaurant?id=&" + query))).setup().get();
		list = Robolectric.buildActivity(RestaurantListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		dataset = list.getDataset();
		waitFor(() -> dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty());
	}

	/**
	 * The adapter also holds items that are not restaurants, which are skipped; a fresh row view
	 * is built and clicked for every name that matches.
	 */
	private void tap(String restaurant) {
		ListView rows = list.findViewById(R.id.listView);
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Restaurant && ((Restaurant) adapter.getItem(i)).getName().equals(restaurant)) {
				adapter.getView(i, null, rows).performClick();
			}
		}
	}

	/**
	 * getNextStartedActivity consumes the intent, so a second call waits for the next screen
	 * started.
	 */
	private static Intent next(TakeawayActivity screen) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Taps the restaurant in the list and waits for its menu card. */
	private MenuCardActivity menu(String restaurant) throws Exception {
		tap(restaurant);
		MenuCardActivity menu = Robolectric.buildActivity(MenuCardActivity.class, next(list)).setup().get();
		// The card counts as loaded once the current restaurant's menucard is non-empty.
		waitFor(() -> !dataset.getCurrentRestaurant().getMenucard().isEmpty());
		return menu;
	}

	/** The product's row in the menu list. */
	private static View row(MenuCardActivity menu, String product) {
		ListView rows = menu.findViewById(R.id.menuListView);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.txtProductName);
			if (name != null && name.getText().toString().equals(product)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError(product + " is not shown");
	}

	/** Every text the view shows. */
	private static String texts(View view) {
		// Hidden or gone subtrees add nothing. Each TextView ends with "|", and no-break spaces
		// become plain spaces, so a name and price row gives "Calzone|€ 11,00|". Any other view
		// that is not a ViewGroup gives "".
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		} else if (view instanceof TextView) {
			return ((TextView) view).getText().toString().replace('\u00a0', ' ') + "|";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			b.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return b.toString();
	}

	private static String dialogText() {
		// An empty string means the latest dialog is no longer showing.
		return ShadowDialog.getLatestDialog().isShowing() ? texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : "";
	}

	private static void settle() {
		// Advances the main looper by one second, running posted tasks and delayed ones that fall
		// due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void theMenuComesFromTheServiceThenFromTheCache() throws Exception {
		listing("zip=1012");
		// The request count is marked first so that only requests made by opening the menu are
		// checked.
		int mark = service.requests().size();
		MenuCardActivity menu = menu("Pizzeria Da Marco");
		assertTrue(service.requests().subList(mark, service.requests().size()).contains("getrestaurantdata"));
		assertTrue(texts(menu.findViewById(R.id.menuListView)).contains("Pizza Margherita"));

		// Back to the list and in again: the menu is read from the cache, the costs asked for apart.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		int again = service.requests().size();
		menu = menu("Pizzeria Da Marco");
		// On the second visit only getrestaurantdatacheckout is requested, not getrestaurantdata,
		// which shows the card came from the cache.
		waitFor(() -> service.requests().subList(again, service.requests().size()).contains("getrestaurantdatacheckout"));
		assertFalse(service.requests().subList(again, service.requests().size()).contains("getrestaurantdata"));
		assertTrue(texts(menu.findViewById(R.id.menuListView)).contains("Pizza Margherita|"));
	}

	@Test
	public void polygonAnswersAndAnEmptyMenuLeadBackToTheList() throws Exception {
		listing("zip=2011");
		// Poke Bowl's menu comes back empty, so the menu screen starts the list screen again.
		tap("Poke Bowl");
		MenuCardActivity menu = Robolectric.buildActivity(MenuCardActivity.class, next(list)).setup().get();
		assertEquals(RestaurantListActivity.class.getName(), next(menu).getComponent().getClassName());

		listing("zip=1097&area=1097-W");
		// Each pair is an address typed into the dialog and the message expected for it: outside
		// the delivery area, or not found.
		String[][] addresses = {{"Middenweg 190", "Wok Oost does not deliver to this address."}, {"Kerkstraat 1", "This address could not be found."}};
		for (String[] address : addresses) {
			tap("Wok Oost");
			((TakeawayEditText) ShadowDialog.getLatestDialog().findViewById(R.id.addressEditText)).setText(address[0]);
			ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
			menu = Robolectric.buildActivity(MenuCardActivity.class, next(list)).setup().get();
			waitFor(() -> dialogText().contains(address[1]));
			// Cancelling the message sends the menu screen back to the list.
			ShadowDialog.getLatestDialog().findViewById(R.id.alertCancel).performClick();
			assertEquals(RestaurantListActivity.class.getName(), next(menu).getComponent().getClassName());
		}
	}

	@Test
	public void theCategoryStripAndTheSearchShowPartsOfTheMenu() throws Exception {
		listing("zip=1012");
		MenuCardActivity menu = menu("Pizzeria Da Marco");
		ListView products = menu.findViewById(R.id.menuListView);
		// The list's second child holds the category strip.
		RecyclerView strip = products.getChildAt(1).findViewById(R.id.categoryRecyclerView);
		// The products data.xml marks popular come first, in their own category.
		assertEquals("Popular dishes|Pizza's|Pasta|Dranken|", texts(strip));
		// Robolectric creates rows for all adapter items, so texts covers the whole menu, not only
		// the part on screen.
		shadowOf(products).populateItems();
		assertTrue(texts(products), texts(products).contains("Dranken|Popular dishes|||Pizza Margherita|"));
		// The fourth strip entry is Dranken, so only drinks remain.
		strip.getChildAt(3).performClick();
		settle();
		assertTrue(texts(products).contains("Spa blauw"));
		assertFalse(texts(products).contains("Pizza Margherita"));

		((TakeawayEditText) menu.findViewById(R.id.searchMenucardBar)).setText("sal");
		settle();
		assertTrue(texts(products).contains("1 results|") && texts(products).contains("|Pizza Salami|"));
		assertFalse(texts(products).contains("Calzone"));
	}

	@Test
	public void anOpenChoiceKeepsItsSizeWhileTheMenuScrolls() throws Exception {
		listing("zip=1012");
		MenuCardActivity menu = menu("Pizzeria Da Marco");
		ListView products = menu.findViewById(R.id.menuListView);
		// Selecting position 2 brings the pizza's row on screen so row() can find it.
		products.setSelection(2);
		settle();
		View pizza = row(menu, "Pizza Margherita");
		pizza.findViewById(R.id.btnPrice).performClick();
		settle();
		((Spinner) ((ViewGroup) pizza.findViewById(R.id.sizeContent)).getChildAt(1)).setSelection(1);
		settle();
		// down to the drinks, back to the top and to the pizza again
		for (int position : new int[] {10, 5, 2, 0, 2}) {
			products.setSelection(position);
			settle();
		}
		View again = row(menu, "Pizza Margherita");
		// The choices panel is still open and keeps the chosen size after the row scrolled away
		// and back.
		assertEquals(View.VISIBLE, again.findViewById(R.id.sidedishesDialog).getVisibility());
		assertEquals(1, ((Spinner) ((ViewGroup) again.findViewById(R.id.sizeContent)).getChildAt(1)).getSelectedItemPosition());
	}

	/** Taps the remove button of the product's first row in the basket. */
	private static void remove(View basket, String product) {
		// The row must start with the product name followed by "|", so a longer name with the same
		// start does not match; only the first match is removed, and no match removes nothing.
		ViewGroup rows = basket.findViewById(R.id.basketProducts);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (texts(rows.getChildAt(i)).startsWith(product + "|")) {
				rows.getChildAt(i).findViewById(R.id.basketItemRemove).performClick();
				return;
			}
		}
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void productsWithSizeAndChoicesFillTheBasketThatGoesToCheckout() throws Exception {
		listing("zip=1012");
		MenuCardActivity menu = menu("Pizzeria Da Marco");
		View pizza = row(menu, "Pizza Margherita");
		pizza.findViewById(R.id.btnPrice).performClick();
		settle();
		((Spinner) ((ViewGroup) pizza.findViewById(R.id.sizeContent)).getChildAt(1)).setSelection(1);
		settle();
		((Spinner) ((ViewGroup) pizza.findViewById(R.id.sidedishContent)).getChildAt(1)).setSelection(1);
		settle();
		// The large size with the side dish in the second spinner brings the confirm button to €
		// 13,25.
		assertEquals("€ 13,25|", texts(pizza.findViewById(R.id.btnSidedishConfirm)));
		pizza.findViewById(R.id.btnSidedishConfirm).performClick();
		waitFor(() -> pizza.findViewById(R.id.sidedishesDialog).getVisibility() == View.GONE);
		// The second Margherita keeps the default size and takes the side-dish item, giving
		// "Medium, Dun, Extra kaas" at € 10,50.
		pizza.findViewById(R.id.btnPrice).performClick();
		settle();
		pizza.findViewById(R.id.sidedishItem).performClick();
		pizza.findViewById(R.id.btnSidedishConfirm).performClick();
		for (String product : new String[] {"Pizza Salami", "Calzone", "Spaghetti Bolognese"}) {
			row(menu, product).findViewById(R.id.btnPrice).performClick();
		}
		settle();
		TextView circle = menu.findViewById(R.id.blue_basket_circle);
		// Two Margheritas and three one-tap products make five items.
		assertEquals("5", circle.getText().toString());

		circle.performClick();
		View basket = menu.findViewById(R.id.basketPanel);
		assertTrue(texts(basket).startsWith("Pizzeria Da Marco|Pizza Margherita|Large, Dik|€ 13,25|Pizza Margherita|Medium, Dun, Extra kaas|€ 10,50|"));
		remove(basket, "Pizza Margherita");
		remove(basket, "Pizza Margherita");
		// 10% off from 30, free delivery from 25 (after the discount)
		assertEquals("Pizzeria Da Marco|Pizza Salami|€ 10,50|Calzone|€ 11,00|Spaghetti Bolognese|€ 10,00|"
				+ "Subtotal|€ 31,50|Discount|€ -3,15|Delivery costs|Free|Total: |€ 28,35|Order|", texts(basket));
		// Without the Salami the subtotal is 11,00 + 10,00 = 21,00: below 30, so no discount, and
		// below 25, so delivery costs 2,50 and the total is 23,50.
		remove(basket, "Pizza Salami");
		String rest = "Pizzeria Da Marco|Calzone|€ 11,00|Spaghetti Bolognese|€ 10,00|Subtotal|€ 21,00|Delivery costs|€ 2,50|Total: |€ 23,50|";
		assertEquals(rest + "Order|", texts(basket));
		assertEquals("2", circle.getText().toString());

		// The checkout shows the same basket.
		basket.findViewById(R.id.basketOrder).performClick();
		ContactFormActivity form = Robolectric.buildActivity(ContactFormActivity.class, next(menu)).setup().get();
		settle();
		form.findViewById(R.id.blue_basket_circle).performClick();
		// The checkout basket matches the menu's one, without the Order button.
		assertEquals(rest, texts(form.findViewById(R.id.basketPanel)));
		form.findViewById(R.id.basketClose).performClick();
		// Closing the panel hides the whole container, so no text is left.
		assertEquals("", texts(form.findViewById(R.id.basket_container)));
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void anUnavailableProductAClosedRestaurantAndTheMinimumAreRefused() throws Exception {
		listing("zip=3511");
		MenuCardActivity menu = menu("Sushi Sakura");
		row(menu, "Ontbijtbox").findViewById(R.id.btnPrice).performClick();
		assertEquals("This product is not available right now.", ShadowToast.getTextOfLatestToast());
		row(menu, "Zalm maki").findViewById(R.id.btnPrice).performClick();
		settle();
		menu.findViewById(R.id.blue_basket_circle).performClick();
		menu.findViewById(R.id.basketOrder).performClick();
		// One Zalm maki stays below the € 20,00 minimum, so ordering shows the message and starts
		// no activity.
		assertTrue(dialogText().contains("The minimum order amount at Sushi Sakura is € 20,00."));
		assertEquals(null, shadowOf(menu).peekNextStartedActivity());

		listing("zip=2011");
		menu = menu("Pannenkoekenhuis");
		row(menu, "Pannenkoek naturel").findViewById(R.id.btnPrice).performClick();
		assertEquals("Pannenkoekenhuis is closed at the moment.", ShadowToast.getTextOfLatestToast());
		// The closed restaurant's toast comes with nothing added to its cart.
		assertTrue(dataset.getCurrentRestaurant().getCart().isEmpty());
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void aCategoryIsNotOrderableBeforeItsHoursStart() throws Exception {
		listing("zip=3511");
		MenuCardActivity menu = menu("Sushi Sakura");
		DeliveryWindow evening = new DeliveryWindow();
		evening.setStartTime("18:00:00");
		evening.setEndTime("22:00:00");
		// The first category only opens from 18:00 to 22:00, while the server time is set to
		// 12:00; sortCategories makes the menu apply the new window, after which the product is
		// refused.
		dataset.getCurrentRestaurant().getMenucard().get(0).setAvailabilityTimes(new ArrayList<>(Collections.singletonList(evening)));
		dataset.setServerTime("2021-03-15 12:00:00");
		menu.sortCategories();
		settle();
		row(menu, "Komkommer maki").findViewById(R.id.btnPrice).performClick();
		assertEquals("This product is not available right now.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlasticBagsDescriptionIsReadAsItsDescription() {
		XMLMenucardRequestParser parser = new XMLMenucardRequestParser();
		parser.parse(new InputSource(new StringReader("<rd><ap><pr><id>7</id><nm>bag</nm><ds>paper bag</ds></pr></ap></rd>")));
		// The parser capitalises the description, turning "paper bag" into "Paper bag".
		assertEquals("Paper bag", ((MenucardRequestResult) parser.getResult()).getRestaurant().getPlasticBag().getDescription());
	}

	private static Product product(String sizeId, String price, Choice... extras) {
		// Only the selected size's delivery price and the chosen extras are set, which is all the
		// cart totals below read.
		ProductSize size = new ProductSize();
		size.setSizeid(sizeId);
		size.setPrice(Dataset.ORDER_DELIVERY, new BigDecimal(price));
		Product product = new Product();
		product.setSelectedSize(size);
		product.setSelectedChoices(new ArrayList<>(Arrays.asList(extras)));
		return product;
	}

	@Test
	public void anExtraOutsideTheMinimumIsPaidAndAnNthDiscountCountsEachProductOnce() {
		Choice extra = new Choice();
		extra.setDeliveryPrice(new BigDecimal("1.50"));
		extra.setExcludedFromMinimum(true);
		List<Product> single = Collections.singletonList(product("a", "4.00", extra));
		// The extra counts in the plain total (4.00 + 1.50 = 5.50) but not in the amount used for
		// the minimum, which stays 4.00.
		assertEquals("5.50", CartTools.calculateCartTotal(single, Dataset.ORDER_DELIVERY, false).toString());
		assertEquals("4.00", CartTools.calculateCartTotal(single, Dataset.ORDER_DELIVERY, true).toString());

		// Every second product of groups a and b free (the cheapest)
		Discount nth = new Discount();
		nth.setType("2");
		nth.setDeliveryMode("2");
		nth.setProductNumber("2");
		nth.setPercentage(new BigDecimal(100));
		nth.setIDGroups(new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("a")), new ArrayList<>(Arrays.asList("b")))));
		Restaurant restaurant = new Restaurant();
		restaurant.setDiscounts(new ArrayList<>(Arrays.asList(nth)));
		restaurant.setCart(new ArrayList<>(Arrays.asList(product("a", "4.00"), product("a", "5.00"), product("b", "6.00"), product("b", "7.00"))));
		// The products cost 4, 5, 6 and 7, and the discount returned is 4.00, the price of the
		// single cheapest one.
		assertEquals("4.00", CartTools.calculateAllDiscounts(restaurant, null, Dataset.ORDER_DELIVERY, false).toString());
	}
}
