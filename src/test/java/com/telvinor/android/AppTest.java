package com.telvinor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinor.service.StubService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app's tests: the app in its host (Robolectric) against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PlaceGeocoder.class)
public abstract class AppTest {

	/** The device's geocoder (the host's part): knows a few places, answers at once. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		private static final String[][] PLACES = {{"1012", "1012", "Amsterdam", "52.3752", "4.8960"}, {"3511", "3511", "Utrecht", "52.0915", "5.1195"},
				{"2011", "2011", "Haarlem", "52.3822", "4.6330"}, {"Middenweg 190", "1097BN", "Amsterdam", "52.3490", "4.9480"},
				{"Middenweg 5", "1097BN", "Amsterdam", "52.353", "4.933"}, {"Kerkstraat 1", "1097BN", "Amsterdam", "52.3000", "4.8000"},
				{"Damrak 20, 1012LG Amsterdam, 1012LG", "1012LG", "Amsterdam", "52.3752", "4.8960"}};

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			if (name.startsWith("Nowhere")) {
				return null; // as Android's geocoder may answer when it finds nothing
			}
			for (String[] place : PLACES) {
				if (name.startsWith(place[0])) {
					return address(place);
				}
			}
			return new ArrayList<>();
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return Math.abs(latitude - 52.3752) + Math.abs(longitude - 4.8960) > 0.01 ? new ArrayList<Address>() : address(PLACES[0]);
		}

		private static List<Address> address(String[] place) {
			Address address = new Address(Locale.ROOT);
			address.setCountryCode("NL");
			address.setPostalCode(place[1]);
			address.setLocality(place[2]);
			address.setLatitude(Double.parseDouble(place[3]));
			address.setLongitude(Double.parseDouble(place[4]));
			return Collections.singletonList(address);
		}
	}

	protected static StubService service;

	@Before
	public void startService() throws Exception {
		if (service == null) {
			service = StubService.start();
		}
		service.install();
		// The user allows storage (the app asks for it before loading its configuration).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A finger user: lists don't select their first row.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// Host quirk: the screens' translated Resources (public constructor) take the JVM's system
		// class loader, not Robolectric's, so drawables named by class (a ProgressBar's) fail.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle state) {
				ReflectionHelpers.setField(activity.getResources(), "mClassLoader", Resources.class.getClassLoader());
				ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
			}

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Lets the app's threads a test leaves running (requests, short delays) end, so that what they post doesn't reach the next test's start. */
	@After
	public void awaitAppThreads() throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.telvinor.android.")) {
					thread.getKey().join(15000);
					break;
				}
			}
		}
	}

	/** The next screen the app started (the host's permission requests skipped), or null. */
	protected static Intent nextScreen(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		while (next != null && next.getComponent() == null) {
			next = shadowOf(from).getNextStartedActivity();
		}
		return next;
	}

	/** The texts a view shows, its children's included, one a line. */
	protected static String textsOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** Runs the main looper until the condition holds; requests answer on their own threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached in time");
	}
}
