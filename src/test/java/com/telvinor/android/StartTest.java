package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.Splash;
import com.telvinor.android.data.Dataset;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher starts the restaurant list, which loads countries and kitchens. */
public class StartTest extends AppTest {

	@Test
	public void splashOpensRestaurantListWhichLoadsTheConfig() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RestaurantListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		final RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class, next).setup().get();
		final Dataset dataset = list.getDataset();
		waitFor(() -> dataset.getCountryList() != null && !dataset.getCountryList().isEmpty());
		assertTrue(dataset.getCountryList().size() >= 2);
	}
}
