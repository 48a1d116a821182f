/*
 * Starts the app the way the launcher would and records its first screen. Splash is built first,
 * and the activity it asks to start is then built from that same Intent, so it gets the same
 * extras. The test waits until the Application, used as the Dataset, has a country list. It then
 * prints each visible, non-empty text in the window's view tree and draws that tree into a PNG.
 */
package com.telvinor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinor.android.activity.Splash;
import com.telvinor.android.data.Dataset;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app in its host from the launcher, against the stand-in web
 * service; prints the first screen's texts and saves it to target/start-screen.png.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// This is null if Splash started nothing, and then the next line fails with a
		// NullPointerException.
		Intent first = shadowOf(splash).getNextStartedActivity();
		// The class is looked up by name, so whichever activity Splash starts is the one built;
		// asSubclass throws if it is not an Activity.
		Activity screen = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();
		final Dataset dataset = (Dataset) screen.getApplication();
		// A non-null list is enough here, even an empty one.
		waitFor(() -> dataset.getCountryList() != null);
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		// createBitmap rejects a zero width or height, so setup() must already have laid out the
		// decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the tree depth-first in child order; isShown also drops views whose ancestors are
	 * hidden.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
