/*
 * Checks both ways the first screen can go. In the first test, Splash starts
 * RestaurantListActivity and finishes, and the list's Dataset then loads at least two countries.
 * In the second test, the stub service is stopped and its host property is pointed at the port it
 * had, so the list has no server to reach. The test then expects a showing dialog with the
 * connection-problem text, and a country list that stays null.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.Splash;
import com.telvinor.android.data.Dataset;

import com.telvinor.service.StubService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The launcher starts the restaurant list, which loads countries and kitchens. */
public class StartTest extends AppTest {

	@Test
	public void splashOpensRestaurantListWhichLoadsTheConfig() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RestaurantListActivity.class.getName(), next.getComponent().getClassName());
		// Splash must finish itself once the list is started, so that Back does not return to it.
		assertTrue(splash.isFinishing());

		final RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class, next).setup().get();
		final Dataset dataset = list.getDataset();
		// Unlike StartApp, this waits for a non-empty list, so the size check below sees the
		// loaded data and not a placeholder.
		waitFor(() -> dataset.getCountryList() != null && !dataset.getCountryList().isEmpty());
		assertTrue(dataset.getCountryList().size() >= 2);
	}

	@Test
	public void withoutTheServiceTheConnectionDialogShows() throws Exception {
		// The port is read before stopping, so the property names the same address where nothing
		// listens any more.
		int port = service.port();
		service.stop();
		service = null;
		System.setProperty(StubService.HOST_PROPERTY, "localhost:" + port);
		RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		// getLatestDialog gives the most recently created dialog, and the loop waits until it is
		// actually showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
				list.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title)));
		// A failed load leaves the country list null rather than empty.
		assertNull(list.getDataset().getCountryList());
	}
}
