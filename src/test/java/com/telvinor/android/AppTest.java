package com.telvinor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinor.service.StubService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the app in its host (Robolectric) against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static StubService service;

	@Before
	public void startService() throws Exception {
		if (service == null) {
			service = StubService.start();
		}
		service.install();
		// The user allows storage (the app asks for it before loading its configuration).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
