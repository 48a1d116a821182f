/*
 * Drives the header location search of the restaurant list screen: typed postcodes and addresses,
 * suggestions from the typing and from history, the device location, delivery areas, and the
 * alerts for bad input. start builds the list activity without an intent and waits for the current
 * country. search sets the header field and fires its done action. shown reads the restaurants
 * from the content fragment's list view, and locationInfo reads the header's summary line.
 * waitForAlert returns the text of the next showing alert and dismisses it, so one test can check
 * several alerts in a row.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.dialog.DeliveryAreaDialog;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.NominatimResult;
import com.telvinor.android.data.Restaurant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Search restaurants by postcode or address, suggestions, current location, delivery areas. */
public class RestaurantSearchTest extends AppTest {

	private RestaurantListActivity list;
	private Dataset dataset;

	private void start() throws Exception {
		// Built with no intent, straight into the list screen.
		list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		dataset = list.getDataset();
		// A non-null current country means the configuration has loaded, so searches only start
		// after that.
		waitFor(() -> dataset.getCurrentCountry() != null);
	}

	private AutoCompleteTextView field() {
		return (AutoCompleteTextView) list.findViewById(R.id.headerLocationText);
	}

	/** The user types into the header's location field and presses done. */
	private void search(String text) {
		field().setText(text);
		// Firing IME_ACTION_DONE through onEditorAction takes the path a keyboard's done key
		// takes.
		field().onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private List<String> shown() {
		// The list view is looked up inside the content fragment's view, not the whole activity.
		ListAdapter adapter = ((ListView) list.getContent().getView().findViewById(R.id.listView)).getAdapter();
		List<String> names = new ArrayList<>();
		// An adapter that is still null gives an empty list, so waits can poll before results
		// exist.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Restaurant) {
				names.add(((Restaurant) adapter.getItem(i)).getName());
			}
		}
		return names;
	}

	private String locationInfo() {
		return ((TextView) list.findViewById(R.id.headerLocationInfo)).getText().toString();
	}

	private String text(int id) {
		// Resolves a text of the postcode section on the restaurant page, for alerts that are
		// compared exactly.
		return list.getString(R.string.restaurant_page, R.string.postcode_section, id);
	}

	private String waitForAlert() throws Exception {
		// Only a showing dialog that has an alertMessage view counts, so progress dialogs are
		// passed over.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.alertMessage) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString();
		// Dismissing the alert makes the next call wait for a new one instead of returning this
		// one again.
		dialog.dismiss();
		return message;
	}

	@Test
	public void typedPostcodeOrAddressListsItsRestaurants() throws Exception {
		start();
		search("1012");
		waitFor(() -> !shown().isEmpty());
		// 1012 lists one restaurant, and the info line shows the city with the postcode in
		// brackets.
		assertEquals(Collections.singletonList("Pizzeria Da Marco"), shown());
		assertEquals("Amsterdam (1012)", locationInfo());

		search("Oudegracht 100");
		waitFor(() -> shown().equals(Collections.singletonList("Sushi Sakura")));
		// After an address search, the field holds the full formatted address: street, postcode,
		// city and country.
		assertEquals("Oudegracht 100, 3511AP Utrecht, Netherlands", field().getText().toString());

		search("Kerkstraat 1"); // unknown to the suggestions, known to the device's geocoder
		// This search ends in a DeliveryAreaDialog, and seeing it is the whole check.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeliveryAreaDialog);
	}

	@Test
	public void wrongSearchesGiveTheAppsAlerts() throws Exception {
		start();
		// The location info is clicked first to bring up the field, as the suggestion tests also
		// do before typing.
		list.findViewById(R.id.headerLocationInfo).performClick();
		search("");
		// Idling the looper lets any dialog an empty search might post appear; none may be
		// showing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		search("ABC");
		// A letters-only entry gets the hint alert with the example formats.
		assertEquals("Enter your address or postcode, for example 1012 or 1012 LG", waitForAlert());
		search("8011");
		// 8011 gets the no-restaurants message from the postcode section.
		assertEquals(text(R.string.postcode_no_restaurants_message), waitForAlert());
		search("9999");
		assertTrue(waitForAlert().contains("Unknown postcode"));
		// After the failed searches, the list stays empty.
		assertTrue(shown().isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the window shows, so the dropdown opens and closes as on a device
	public void suggestionsWhileTypingAndTheLastFiveSearchesKept() throws Exception {
		start();
		list.findViewById(R.id.headerLocationInfo).performClick();
		// Setting text without the done action only fills the suggestion adapter; the search
		// starts from the item click below.
		field().setText("Damrak 20");
		waitFor(() -> field().getAdapter().getCount() > 0);
		NominatimResult damrak = (NominatimResult) field().getAdapter().getItem(0);
		assertEquals("1012LG", damrak.getPostalcode());
		// The click listener is called directly with null views and position 0, so it works from
		// the adapter position alone.
		field().getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor(() -> !shown().isEmpty());
		assertEquals(Collections.singletonList("Pizzeria Da Marco"), shown());
		// The picked suggestion is stored at index 0 of the dataset's history.
		assertEquals(damrak.getFormattedAddress(), dataset.getNominatimHistory().get(0).getFormattedAddress());
		// Street and house number are split out of the picked suggestion.
		assertEquals("Damrak 20", dataset.getCurrentStreet() + " " + dataset.getCurrentHouseNumber());

		// Together with the address picked above, these five searches make six entries, so the
		// oldest must drop out to keep five.
		String[] postcodes = {"1017", "3511", "1017PA", "3511AP", "1012MR"};
		for (String postcode : postcodes) {
			search(postcode);
			// Each search must finish before the next, so the history order matches the array.
			waitFor(() -> locationInfo().contains(postcode));
		}
		list.findViewById(R.id.headerLocationInfo).performClick();
		// Clearing the field shows the stored history as its suggestions.
		list.findViewById(R.id.headerLocationTextClear).performClick();
		assertEquals(5, field().getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// Newest first: index i holds postcodes[4 - i], so 1012MR comes first and the address
			// picked first is gone.
			assertEquals(postcodes[4 - i], ((NominatimResult) field().getAdapter().getItem(i)).getPostalcode());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// With native graphics the window is drawn, so an ACTION_DOWN on the field opens its
		// dropdown.
		field().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(field().isPopupShowing());
	}

	@Test
	public void googleSuggestionsWhileTyping() throws Exception {
		start();
		list.setCountry("BE"); // its config prefers the Google Places kind
		list.findViewById(R.id.headerLocationInfo).performClick();
		field().setText("Grote Markt 7");
		waitFor(() -> field().getAdapter().getCount() > 0);
		NominatimResult markt = (NominatimResult) field().getAdapter().getItem(0);
		assertEquals("Grote Markt 7, 1000 Brussel, Belgium", markt.getFormattedAddress());
		assertNull(markt.getPostalcode()); // a prediction has none: the details request finds it
		field().getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor(() -> !shown().isEmpty());
		assertEquals(Collections.singletonList("Frituur De Markt"), shown());
		// The house number is set from the picked prediction.
		assertEquals("7", dataset.getCurrentHouseNumber());
	}

	@Test
	public void currentLocationSearchesItsPostcode() throws Exception {
		// Both location permissions are granted before start, because the activity looks for a
		// location as it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.3752);
		here.setLongitude(4.8960);
		here.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// GPS is enabled but gives no fix until after start, so the activity is first seen while
		// it is still looking.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start();
		// No fix yet: while the device looks, the progress dialog says so; then the fix comes in.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage) != null);
		assertEquals("Looking for your location...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressMessage)).getText().toString());
		locations.simulateLocation(here);
		waitFor(() -> !shown().isEmpty());
		// The fix leads to postcode 1012LG, kept as the geolocation postcode, and the info line
		// shows it in full.
		assertEquals("1012LG", dataset.getGeoLocationPostcode());
		assertEquals(Collections.singletonList("Pizzeria Da Marco"), shown());
		assertEquals("Amsterdam (1012LG)", locationInfo());

		// A typed search replaces the located result, and the stored geolocation then heads the
		// field's suggestions.
		search("3511");
		waitFor(() -> shown().equals(Collections.singletonList("Sushi Sakura")));
		list.findViewById(R.id.headerLocationInfo).performClick();
		assertTrue(((NominatimResult) field().getAdapter().getItem(0)).isGeoLocation());
		// Picking that first suggestion searches the stored geolocation postcode again, without a
		// new fix.
		field().getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor(() -> shown().equals(Collections.singletonList("Pizzeria Da Marco")));
		assertEquals("Amsterdam (1012LG)", locationInfo());
	}

	@Test
	public void postcodeWithDeliveryAreasAsksForOne() throws Exception {
		start();
		search("1097");
		// 1097 has delivery areas, so a DeliveryAreaDialog asks which one to use.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeliveryAreaDialog);
		ListView areas = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals("Betondorp", areas.getAdapter().getItem(1));
		// The click passes position 1 and id 1 with no view, picking the area checked just above.
		areas.performItemClick(null, 1, 1);
		waitFor(() -> !shown().isEmpty());
		assertEquals(Collections.singletonList("Burger Bar 22"), shown());
		// The info line shows the postcode with the picked area's suffix.
		assertEquals("Amsterdam (1097-B)", locationInfo());
	}
}
