/*
 * Drives the restaurant list screen under Robolectric through its Vietnam city and district
 * pickers, the cuisine filter and sub-cuisine drawer, the sort spinner, name search and the map,
 * and checks which restaurants the list shows. Every test calls start first, which sets the shared
 * list and dataset fields that the helpers read. start opens the list activity from the intent the
 * splash launches, and can also search a postcode. shown turns the list view's adapter into the
 * names of its Restaurant items, in order. The tests compare that list before and after each user
 * action.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.Splash;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.views.TakeawayEditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Vietnam pickers, cuisine filter, sorting, name search and map of the restaurant list. */
public class RestaurantListTest extends AppTest {

	/**
	 * Set by start; every test calls start before any helper reads it.
	 */
	private RestaurantListActivity list;
	private Dataset dataset;

	/** Starts the app as StartTest does; a postcode is then typed in the header and searched. */
	private void start(String postcode) throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The list activity is built from the intent the splash started, so it opens the way the
		// app does after the splash rather than from a bare launch.
		list = Robolectric.buildActivity(RestaurantListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		dataset = list.getDataset();
		// Nothing else happens until the dataset's country list is non-empty, so setCountry and
		// the header search run on a loaded configuration.
		waitFor(() -> dataset.getCountryList() != null && !dataset.getCountryList().isEmpty());
		// A null postcode leaves the header alone; the Vietnam test passes null because it picks a
		// city and district instead of typing a postcode.
		if (postcode != null) {
			((AutoCompleteTextView) list.findViewById(R.id.headerLocationText)).setText(postcode);
			list.findViewById(R.id.headerShowRestaurants).performClick();
			// The wait is for more than one row because a 1017 search lists two restaurants, as
			// the sorting test asserts.
			waitFor(() -> shown().size() > 1);
		}
	}

	/** Names of the restaurants the list shows, in order. */
	private List<String> shown() {
		ListAdapter adapter = ((ListView) list.findViewById(R.id.listView)).getAdapter();
		List<String> names = new ArrayList<>();
		// The adapter null check makes shown return an empty list before the list view has an
		// adapter, so waitFor conditions can poll it from the start.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Items that are not Restaurant objects are skipped, so only restaurant names count.
			if (adapter.getItem(i) instanceof Restaurant) {
				names.add(((Restaurant) adapter.getItem(i)).getName());
			}
		}
		return names;
	}

	private static void touch(View view) {
		// A single ACTION_UP at (0, 0) with zero times stands for a tap; the district picker
		// reacts to it by showing the city-first toast checked below.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void vietnamCityAndDistrictPickersSearchTheDistrict() throws Exception {
		start(null);
		list.setCountry("VN"); // as the settings' country choice does
		Spinner city = (Spinner) list.findViewById(R.id.headerVietnamCity);
		Spinner district = (Spinner) list.findViewById(R.id.headerVietnamDistrict);
		// Switching to VN makes the header's Vietnam city and district layout visible.
		assertEquals(View.VISIBLE, list.findViewById(R.id.headerVietnamLayout).getVisibility());
		// A district before a city: the app asks for the city first.
		touch(district);
		// The expected toast is resolved through the activity's getString with page, section and
		// key ids, so it follows the loaded texts.
		assertEquals(list.getString(R.string.takeaway_page, R.string.header_section, R.string.header_select_vietnam_city), ShadowToast.getTextOfLatestToast());

		touch(city);
		// Touching the city picker fills it; two adapter entries mark the cities as loaded.
		waitFor(() -> city.getAdapter().getCount() == 2);
		touch(district);
		waitFor(() -> district.getAdapter().getCount() > 1);
		// Picking district 1 starts the search, so the wait is for exactly one listed restaurant.
		district.setSelection(1);
		waitFor(() -> shown().size() == 1);
		// Position 1 is tied to district node 22003 through the dataset's current district.
		assertEquals("22003", dataset.getCurrentVietnamDistrict().getNodeId());
		assertEquals(Arrays.asList("Phở Sài Gòn"), shown());
		ListView rows = (ListView) list.findViewById(R.id.listView);
		String texts = "";
		// Each row is built from the adapter with a null convertView and its texts are gathered,
		// so the check does not depend on the list being laid out.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			texts += textsOf(rows.getAdapter().getView(i, null, rows));
		}
		// The amount is formatted with the activity's own currency formatter, and the trailing
		// newline checks that the minimum order ends its line; texts doubles as the failure
		// message.
		assertTrue(texts, texts.contains("Minimum order " + list.getCurrencyInstance(new BigDecimal("3.00")) + "\n"));
		// The first district after another one.
		list.findViewById(R.id.headerLocationInfo).performClick();
		touch(district);
		// A Spinner fires its selection listener only when the position changes, so waiting for
		// position 2 makes the setSelection(0) below a real change.
		waitFor(() -> district.getSelectedItemPosition() == 2);
		district.setSelection(0);
		// Selecting position 0 must make district 22001 the current one.
		waitFor(() -> "22001".equals(dataset.getCurrentVietnamDistrict().getNodeId()));
	}

	@Test
	public void cuisineAndSubCuisineFilterTheList() throws Exception {
		start("1017");
		// The filter panel is opened before its cuisine spinner is read.
		list.findViewById(R.id.filterButton).performClick();
		Spinner cuisines = (Spinner) list.findViewById(R.id.kitchenSpinner);
		for (int i = 0; i < cuisines.getCount(); i++) {
			// Entries are matched by the start of their text; if several match, the last match
			// stays selected.
			if (cuisines.getItemAtPosition(i).toString().startsWith("Burgers")) {
				cuisines.setSelection(i);
			}
		}
		waitFor(() -> shown().size() == 1);
		assertEquals(Arrays.asList("Burger Bar 22"), shown());
		ListView drawer = (ListView) list.findViewById(R.id.subKitchenList);
		// The list is checked right after each tap with no wait. After Calzone, the pizzeria shows
		// beside the burger bar.
		tapKitchen(drawer, "Calzone");
		assertEquals(Arrays.asList("Pizzeria Da Marco", "Burger Bar 22"), shown());
		tapKitchen(drawer, "Classic");
		// After Classic only the pizzeria remains.
		assertEquals(Arrays.asList("Pizzeria Da Marco"), shown());
		// Queued main-looper work runs before the spinner is reset.
		shadowOf(Looper.getMainLooper()).idle();
		cuisines.setSelection(0); // all cuisines
		// Going back to all cuisines restores the two restaurants of the unfiltered 1017 search.
		waitFor(() -> shown().size() == 2);
	}

	/** Taps the drawer's row of a sub-cuisine (scrolled to, so built by the drawer's adapter). */
	private void tapKitchen(ListView drawer, String name) {
		// Rows come from the adapter's getView with a null convertView, so a row the list never
		// laid out can still be found and clicked.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			TextView label = (TextView) row.findViewById(R.id.subKitchenName);
			// Rows without a subKitchenName label are skipped; contentEquals compares the label's
			// CharSequence without turning it into a String.
			if (label != null && name.contentEquals(label.getText())) {
				row.performClick();
				return;
			}
		}
		// This is reached only when no row matches, and the error names the missing sub-cuisine.
		throw new AssertionError("no row " + name);
	}

	@Test
	public void sortingSpinnerOrdersTheList() throws Exception {
		start("1017");
		assertEquals(Arrays.asList("Pizzeria Da Marco", "Burger Bar 22"), shown());
		// The titles of the sort and filter buttons are checked in English before anything
		// changes.
		assertEquals("Sort", ((TextView) list.findViewById(R.id.sortingTitle)).getText().toString());
		assertEquals("Filter", ((TextView) list.findViewById(R.id.filterTitle)).getText().toString());
		list.findViewById(R.id.sortButton).performClick();
		Spinner sorting = (Spinner) list.findViewById(R.id.sortingSpinner);
		// Spinner items are Pairs, and the resource label is matched against each Pair's second
		// element.
		String alphabetical = list.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_alphabetical);
		for (int i = 0; i < sorting.getCount(); i++) {
			if (alphabetical.equals(((Pair<?, ?>) sorting.getItemAtPosition(i)).second)) {
				sorting.setSelection(i);
			}
		}
		// Alphabetical order puts the burger bar first, so its name at index 0 shows the re-sort
		// is done.
		waitFor(() -> shown().get(0).equals("Burger Bar 22"));
		assertEquals(Arrays.asList("Burger Bar 22", "Pizzeria Da Marco"), shown());
		// Eight ways to sort are offered before the mode switch.
		assertEquals(8, sorting.getCount());
		// Pickup offers fewer ways to sort; the chosen one stays.
		list.setOrderingMode(3, true);
		// Mode 3 cuts the spinner from 8 entries to 5; the wait is on that count.
		waitFor(() -> sorting.getCount() == 5);
		// The selected Pair still carries the alphabetical label after the entries shrink.
		assertEquals(alphabetical, ((Pair<?, ?>) sorting.getSelectedItem()).second);
		// Only the pizzeria is listed in mode 3.
		assertEquals(Arrays.asList("Pizzeria Da Marco"), shown());
	}

	@Test
	public void searchingANameKeepsTheMatchingRestaurants() throws Exception {
		start("1017");
		// The search field is checked right after each setText with no wait, so filtering by name
		// happens as the text changes.
		list.findViewById(R.id.searchButton).performClick();
		((TakeawayEditText) list.findViewById(R.id.searchText)).setText("brgr");
		// brgr is not a substring of the burger bar's name, yet it matches, so the name match is
		// looser than a plain contains.
		assertEquals(Arrays.asList("Burger Bar 22"), shown());
		((TakeawayEditText) list.findViewById(R.id.searchText)).setText("marco");
		// Lower-case marco finds the pizzeria, so letter case does not matter.
		assertEquals(Arrays.asList("Pizzeria Da Marco"), shown());
	}

	@Test
	public void mapMarkerOpensInfoWindowAndMenu() throws Exception {
		start("1017");
		list.findViewById(R.id.mapButton).performClick();
		// The map button makes the content show the map.
		assertTrue(list.getContent().isMapVisible());
		SupportMapFragment fragment = (SupportMapFragment) list.getSupportFragmentManager().findFragmentById(R.id.takeawayMapsContainer);
		// The one-element array lets the lambda hand out the map; the lines after it assume
		// getMapAsync called back before it returned.
		GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(m -> map[0] = m);
		List<String> titles = new ArrayList<>();
		Marker burger = null;
		for (Marker m : map[0].getMarkers()) {
			titles.add(m.getTitle());
			// The burger bar's marker is kept for the tap. If it is missing, the containsAll check
			// below fails first.
			burger = "Burger Bar 22".equals(m.getTitle()) ? m : burger;
		}
		assertTrue(titles.containsAll(Arrays.asList("Pizzeria Da Marco", "Burger Bar 22")));
		// tapMarker returns true when the tap is handled, and the info window's views then hold
		// the tapped restaurant's data.
		assertTrue(map[0].tapMarker(burger));
		assertEquals("Burger Bar 22", ((TextView) list.findViewById(R.id.markerRestaurantName)).getText().toString());
		// Here the amount is written out in Dutch form: a non-breaking space after the euro sign
		// and a comma before the cents.
		assertEquals("Minimum order €\u00a015,00", ((TextView) list.findViewById(R.id.markerDeliveryInfo)).getText().toString());
		list.findViewById(R.id.markerMenuButton).performClick();
		// The menu button starts MenuCardActivity and makes the tapped restaurant the dataset's
		// current one.
		Intent menu = shadowOf(list).getNextStartedActivity();
		assertEquals(MenuCardActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals("Burger Bar 22", dataset.getCurrentRestaurant().getName());
	}
}
