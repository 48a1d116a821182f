package com.telvinor.android.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ad4screen.sdk.A4S;
import com.adjust.sdk.Adjust;
import com.newrelic.agent.android.NewRelic;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.TakeawayContent;
import com.telvinor.android.activity.content.inbox.InboxActivity;
import com.telvinor.android.activity.dialog.AddressDialog;
import com.telvinor.android.activity.dialog.CountrySelectDialog;
import com.telvinor.android.activity.dialog.EmergencyDialog;
import com.telvinor.android.activity.dialog.LoyaltyShopWebViewDialog;
import com.telvinor.android.activity.dialog.OrderHistoryDialog;
import com.telvinor.android.activity.dialog.PasswordDialog;
import com.telvinor.android.activity.dialog.RegisterDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.activity.dialog.TakeawayDialog;
import com.telvinor.android.activity.dialog.TakeawayProgressDialog;
import com.telvinor.android.activity.header.TakeawayHeader;
import com.telvinor.android.data.Address;
import com.telvinor.android.data.Country;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.EmergencyMessage;
import com.telvinor.android.data.Favorite;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.database.OrderDataSource;
import com.telvinor.android.externals.Appirater;
import com.telvinor.android.externals.Tools;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.CreateAccountRequestParameter;
import com.telvinor.android.requests.parameters.GeoLocationRequestParameter;
import com.telvinor.android.requests.parameters.HistoryDetailsRequestParameter;
import com.telvinor.android.requests.parameters.ImportOrderRequestParameter;
import com.telvinor.android.requests.parameters.ResetPasswordRequestParameter;
import com.telvinor.android.requests.parameters.UserAddressListRequestParameter;
import com.telvinor.android.requests.parameters.UserLoginRequestParameter;
import com.telvinor.android.requests.parameters.UserOrderHistoryRequestParameter;
import com.telvinor.android.requests.parameters.VietnamDeliveryAreaRequestParameter;
import com.telvinor.android.requests.parser.xml.XMLUserLoginRequestParser;
import com.telvinor.android.requests.result.CreateAccountRequestResult;
import com.telvinor.android.requests.result.GeoLocationRequestResult;
import com.telvinor.android.requests.result.LoyaltyPointsRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.ResetPasswordRequestResult;
import com.telvinor.android.requests.result.UserAddresListRequestResult;
import com.telvinor.android.requests.result.UserLoginRequestResult;
import com.telvinor.android.requests.result.UserOrderHistoryRequestResult;
import com.telvinor.android.requests.result.VietnamDeliveryAreaRequestResult;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.widget.RestaurantDataProvider;
import com.telvinor.android.widget.RestaurantWidgetProvider;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every screen: the header, content, sidebar (in a drawer) and basket fragments, the one
 * dialog shown at a time, the progress dialog, and what all screens share: login and account
 * requests, favourites, the device location, emergency messages and number formatting.
 * Subclasses create the header and content in initHeader and initContent; layoutLoaded runs once
 * the screen has been laid out.
 */
public abstract class TakeawayActivity extends FragmentActivity {

	/**
	 * A screen paused for longer than this shows stale data when it comes back.
	 */
	private static final long OUT_OF_DATE_TIME = 30 * 60 * 1000;
	/**
	 * A last known position older than this is not used; the search for the device waits this
	 * long for a new one.
	 */
	private static final long LOCATION_MAX_AGE = 5 * 60 * 1000;
	private static final long LOCATION_TIMEOUT = 20 * 1000;

	protected Dataset dataset;
	protected TakeawayHeader header;
	protected TakeawayContent content;
	protected TakeawayBasket basket;
	/**
	 * Set before super.onCreate by screens with a basket (the basket fragment and the blue basket
	 * circle exist only then).
	 */
	protected boolean basketEnabled = false;
	protected ViewGroup mainLayout;
	protected View blueBasketCircle;
	protected TakeawayProgressDialog progressDialog;
	protected LocationHelper locationHelper = new LocationHelper();
	/**
	 * The changing configurations of the instance this one replaces (0x80: orientation), 0 for a
	 * new screen. Subclasses skip page tracking when it holds the orientation flag.
	 */
	protected int oldScreenConfiguration = 0;

	private DrawerLayout drawerLayout;
	private TakeawaySidebar sidebar;
	private TakeawayDialog takeawayDialog;
	private boolean emergencyExit = false;
	private boolean drawerOpenedByClick = false;
	private Integer unlockedOrientation;
	private Bundle orderHistoryBundle;
	private Resources translatedResources;
	private final Handler handler = new Handler();

	/**
	 * Creates and assigns the header fragment.
	 */
	protected abstract void initHeader();

	/**
	 * Creates and assigns the content fragment.
	 */
	protected abstract void initContent();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		dataset = (Dataset) getApplication();
		dataset.setTablet();
		// Fragments are created anew below; their state is restored from the bundle by the
		// screens themselves.
		super.onCreate(null);
		if (savedInstanceState != null) {
			oldScreenConfiguration = savedInstanceState.getInt("changing_configurations");
		} else {
			// A new screen is a new use of the app after an emergency exit closed the old screens.
			dataset.setClosingApp(false);
		}
		setContentView(R.layout.takeaway_activity);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mainLayout = (ViewGroup) findViewById(R.id.main_layout);
		blueBasketCircle = findViewById(R.id.blue_basket_circle);

		initHeader();
		initContent();
		sidebar = new TakeawaySidebar();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.header_container, header)
				.replace(R.id.content_container, content)
				.replace(R.id.sidebar_container, sidebar);
		if (basketEnabled) {
			basket = new TakeawayBasket();
			transaction.replace(R.id.basket_container, basket);
			initBasketCircle();
		}
		transaction.commit();

		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				dismissKeyboard();
				EventTrackerManager.trackOpenSideMenu(drawerOpenedByClick ? EventTrackerManager.OPEN_SIDE_MENU_CLICK : EventTrackerManager.OPEN_SIDE_MENU_SWIPE);
				drawerOpenedByClick = false;
			}
		});

		// The fragments' views exist once the screen has been laid out for the first time.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (!isFinishing()) {
					layoutLoaded(savedInstanceState);
				}
			}
		});
	}

	/**
	 * Runs once the header, content, sidebar and basket views exist, with the bundle onCreate got.
	 * Applies the texts, puts the basket circle back where it was dropped, and counts the launch for
	 * the rating prompt.
	 */
	protected void layoutLoaded(Bundle savedInstanceState) {
		resetTexts();
		if (basketEnabled) {
			SharedPreferences prefs = getSharedPreferences("takeaway", Context.MODE_PRIVATE);
			if (prefs.contains("basket_circle_x")) {
				placeBasketCircle(prefs.getFloat("basket_circle_x", 0), prefs.getFloat("basket_circle_y", 0));
			}
			updateBasketCircle(false);
		}
		if (savedInstanceState == null && isTaskRoot()) {
			Appirater.appLaunched(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Adjust.onResume();
		// An emergency exit closes every screen.
		if (dataset.isClosingApp()) {
			finish();
			return;
		}
		if (unlockedOrientation != null) {
			setRequestedOrientation(unlockedOrientation);
			unlockedOrientation = null;
		}
		if (progressDialog != null) {
			if (progressDialog.showOnResume()) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} else {
				dismissProgressDialog();
			}
		}
		String pausedAt = getSharedPreferences("takeaway", Context.MODE_PRIVATE).getString("onpause" + getClass().getSimpleName(), "");
		if (pausedAt.length() > 0 && System.currentTimeMillis() - Long.parseLong(pausedAt) > OUT_OF_DATE_TIME) {
			activityOutofDate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Adjust.onPause();
		// Read back in onResume; the restaurant list clears the entries of the other screens.
		getSharedPreferences("takeaway", Context.MODE_PRIVATE).edit()
				.putString("onpause" + getClass().getSimpleName(), Long.toString(System.currentTimeMillis())).commit();
	}

	@Override
	protected void onDestroy() {
		locationHelper.stop();
		if (takeawayDialog != null && takeawayDialog.isShowing()) {
			takeawayDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("changing_configurations", getChangingConfigurations());
		if (content != null && content.isAdded()) {
			outState.putBoolean("maps_visible", content.isMapVisible());
		}
		// The dialog puts its tag under "dialog"; the screens show it again from there.
		if (takeawayDialog != null && takeawayDialog.isShowing()) {
			takeawayDialog.onSaveInstanceState(outState);
		}
	}

	/**
	 * A new intent replaces the one the screen was started with, so getIntent() reads it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			closeDrawer();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 105 && locationHelper.waitingForPermission) {
			locationHelper.waitingForPermission = false;
			if (hasLocationPermission()) {
				locationHelper.start();
			} else {
				cancelLocationRequest(null);
			}
		}
	}

	/**
	 * getString(page, section, key) with three string ids reads the text from the language file
	 * of the current language; every other lookup is a plain resource.
	 */
	@Override
	public Resources getResources() {
		if (translatedResources == null) {
			translatedResources = new TranslatedResources(super.getResources());
		}
		return translatedResources;
	}

	@SuppressWarnings("deprecation")
	private class TranslatedResources extends Resources {

		TranslatedResources(Resources resources) {
			super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
		}

		@Override
		public String getString(int id, Object... formatArgs) throws NotFoundException {
			if (formatArgs.length == 2 && formatArgs[0] instanceof Integer && formatArgs[1] instanceof Integer) {
				return Dataset.instance().getString(getString(id), getString((Integer) formatArgs[0]), getString((Integer) formatArgs[1]));
			}
			return super.getString(id, formatArgs);
		}
	}

	/**
	 * The tag the screen is tracked under.
	 */
	public String getPageTag() {
		return getClass().getSimpleName();
	}

	public void setNewRelicTracking(String tag) {
		NewRelic.setInteractionName(tag);
	}

	/**
	 * The data behind the screen is lost or stale: the app starts over at the restaurant list.
	 */
	protected void activityOutofDate() {
		Intent intent = new Intent(this, RestaurantListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
		finish();
	}

	public Dataset getDataset() {
		return dataset;
	}

	public TakeawayHeader getHeader() {
		return header;
	}

	public TakeawayContent getContent() {
		return content;
	}

	public TakeawaySidebar getSidebar() {
		return sidebar;
	}

	public A4S getA4S() {
		return A4S.get(this);
	}

	public boolean isTablet() {
		return dataset.isTablet();
	}

	public boolean isAccessibilityEnabled() {
		return dataset.isAccessibilityEnabled();
	}

	public boolean hasLocationPermission() {
		return dataset.hasLocationPermission();
	}

	public boolean hasStoragePermission() {
		return dataset.hasStoragePermission();
	}

	/**
	 * Asks for the permissions of a request code: 104 storage, 105 and 106 location. The answer
	 * arrives in onRequestPermissionsResult with the same code.
	 */
	public void requestPermissions(int requestCode) {
		String[] permissions = requestCode == 104 ? new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
				: new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	/**
	 * Re-applies the texts of the header, content, sidebar and basket (after a language, country or
	 * ordering-mode change).
	 */
	public void resetTexts() {
		if (header.getView() != null) {
			header.resetTexts();
		}
		if (content.getView() != null) {
			content.resetTexts();
		}
		sidebar.resetTexts();
		if (basket != null) {
			basket.updateBasket();
			blueBasketCircle.setContentDescription(getString(R.string.accessibility_page, R.string.accessibility_sidebar_section, R.string.accessibility_menu_basket_hint));
		}
	}

	/* ---------- dialogs ---------- */

	/**
	 * Shows a dialog in place of the one shown before; restoreState holds the values to show it
	 * with, or null. An emergency exit message stays until it is closed.
	 */
	public void showTakeawayDialog(TakeawayDialog dialog, Bundle restoreState) {
		if (isFinishing()) {
			return;
		}
		if (takeawayDialog != null && takeawayDialog.isShowing()) {
			if (emergencyExit) {
				return;
			}
			takeawayDialog.dismiss();
		}
		takeawayDialog = dialog;
		dialog.show();
		dialog.restoreDialog(restoreState);
	}

	/**
	 * Closes the current dialog the way its close button does.
	 */
	public void closeTakeawayDialog() {
		if (takeawayDialog != null) {
			takeawayDialog.close();
		}
	}

	/**
	 * Takes the current dialog away; an emergency exit message stays until the screen finishes.
	 */
	public void dismissTakeawayDialog() {
		if (takeawayDialog != null && !emergencyExit) {
			if (takeawayDialog.isShowing()) {
				takeawayDialog.dismiss();
			}
			takeawayDialog = null;
		}
	}

	/**
	 * onCancel: the cancel button of the dialog, or null for none.
	 */
	public void showProgressDialog(String title, String message, View.OnClickListener onCancel) {
		if (isFinishing()) {
			return;
		}
		dismissProgressDialog();
		progressDialog = new TakeawayProgressDialog(this, title, message, onCancel);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Shows the emergency message a result carries. A message is shown once, unless it forces the
	 * app to close.
	 */
	public void processEmergencyMessage(RequestResult result) {
		EmergencyMessage message = result == null ? null : result.getEmergencyMessage();
		if (message == null) {
			return;
		}
		EmergencyMessage last = dataset.getEmergencyMessage();
		dataset.setEmergencyMessage(message);
		if (message.isEmergencyExit() || last == null || last.getMessages() == null || !last.getMessages().equals(message.getMessages())) {
			String title = "";
			if (message.getTitles() != null) {
				title = message.getTitles().get(dataset.getCurrentLanguage().getLanguageCode());
				if (title == null) {
					title = message.getTitles().get("en");
				}
			}
			dismissTakeawayDialog();
			showTakeawayDialog(new EmergencyDialog(this, title, message), null);
			emergencyExit = message.isEmergencyExit();
		}
	}

	/**
	 * The connection dialog for a "-2" error, otherwise the server's message.
	 */
	private void showRequestError(RequestError error) {
		boolean connection = "-2".equals(error.getErrorCode());
		showTakeawayDialog(new TakeawayAlertDialog(this,
				getString(R.string.takeaway_page, R.string.dialog_section, connection ? R.string.dialog_connection_problem_title : R.string.dialog_notification_title),
				connection ? getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message) : error.getErrorMessage(),
				null, null), null);
	}

	/* ---------- drawer, keyboard, orientation ---------- */

	public void openDrawer() {
		drawerOpenedByClick = true;
		drawerLayout.openDrawer(GravityCompat.START);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	public void dismissKeyboard() {
		View focus = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null && imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void showKeyboard(TakeawayEditText editText) {
		editText.setFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && editText.findFocus() != null) {
			imm.showSoftInput(editText.findFocus(), InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Keeps the current orientation until the screen is shown again.
	 */
	public void lockOrientation() {
		if (unlockedOrientation == null) {
			unlockedOrientation = getRequestedOrientation();
		}
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/* ---------- basket ---------- */

	private void initBasketCircle() {
		blueBasketCircle.setVisibility(View.VISIBLE);
		blueBasketCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBasket();
			}
		});
		// A long press picks the circle up; it lands where it is dropped.
		blueBasketCircle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), null, 0);
				v.setVisibility(View.INVISIBLE);
				return true;
			}
		});
		mainLayout.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				if (event.getAction() == DragEvent.ACTION_DROP) {
					int[] origin = new int[2];
					mainLayout.getLocationInWindow(origin);
					restoreBasketCircle(origin[0] + event.getX(), origin[1] + event.getY());
				} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
					blueBasketCircle.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
	}

	/**
	 * Puts the blue basket circle down where it was dropped (window coordinates) and keeps the
	 * place for the other screens.
	 */
	public void restoreBasketCircle(float x, float y) {
		int[] origin = new int[2];
		mainLayout.getLocationInWindow(origin);
		placeBasketCircle(x - origin[0] - blueBasketCircle.getWidth() / 2f, y - origin[1] - blueBasketCircle.getHeight() / 2f);
		blueBasketCircle.setVisibility(View.VISIBLE);
		getSharedPreferences("takeaway", Context.MODE_PRIVATE).edit()
				.putFloat("basket_circle_x", blueBasketCircle.getX()).putFloat("basket_circle_y", blueBasketCircle.getY()).apply();
	}

	private void placeBasketCircle(float left, float top) {
		blueBasketCircle.setX(Math.max(0, Math.min(mainLayout.getWidth() - blueBasketCircle.getWidth(), left)));
		blueBasketCircle.setY(Math.max(0, Math.min(mainLayout.getHeight() - blueBasketCircle.getHeight(), top)));
	}

	/**
	 * The circle shows the number of products in the cart; animate makes it pulse.
	 */
	private void updateBasketCircle(boolean animate) {
		Restaurant restaurant = dataset.getCurrentRestaurant();
		((TextView) blueBasketCircle).setText(Integer.toString(restaurant == null ? 0 : restaurant.getCart().size()));
		if (animate) {
			blueBasketCircle.setScaleX(1.3f);
			blueBasketCircle.setScaleY(1.3f);
			blueBasketCircle.animate().scaleX(1).scaleY(1).setDuration(300);
		}
	}

	public void showBasket() {
		if (basket != null) {
			basket.openBasket();
		}
	}

	/**
	 * Lists the cart again. fillRestaurantInfo is for screens that show the restaurant's totals
	 * beside the basket.
	 */
	public void updateBasket(boolean animate, boolean fillRestaurantInfo) {
		if (basket != null) {
			basket.updateBasket();
			updateBasketCircle(animate);
		}
	}

	/* ---------- ordering mode ---------- */

	/**
	 * The user asks for ordering mode 1 (delivery) or 3 (pickup); showNotification is true for a
	 * switch the user made. The screens check the restaurants and basket before they switch.
	 */
	public void setOrderingMode(int mode, boolean showNotification) {
		if (showNotification) {
			EventTrackerManager.trackPickupDeliverySwitch(mode);
		}
	}

	/**
	 * Switches to the mode; the screen shows its texts, prices and lists for it again.
	 */
	protected void switchOrderingMode(int mode, boolean showNotification) {
		dataset.setOrderingMode(mode);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetTexts();
			}
		});
	}

	/* ---------- formatting ---------- */

	private Locale getLocale() {
		Country country = dataset.getCurrentCountry();
		return new Locale(dataset.getCurrentLanguage().getLanguageCode(), country != null ? country.getCountryLocal().toUpperCase(Locale.ENGLISH) : "");
	}

	private String getCountryCode() {
		return dataset.getCurrentCountry() != null ? dataset.getCurrentCountry().getCountryCode() : getString(R.string.defaultCountryCode);
	}

	/**
	 * The amount in the currency of the current country.
	 */
	public String getCurrencyInstance(BigDecimal amount) {
		NumberFormat format = NumberFormat.getCurrencyInstance(getLocale());
		format.setCurrency(Currency.getInstance(Tools.getCurrencyCode(getCountryCode())));
		return format.format(amount);
	}

	public String getPointsFormated(int points) {
		return NumberFormat.getIntegerInstance(getLocale()).format(points);
	}

	/**
	 * A distance in kilometres as text: metres and kilometres, or yards and miles in the UK
	 * (country "4"). Null for an unknown (negative) distance.
	 */
	public String getDistanceString(double distance) {
		if (distance < 0) {
			return null;
		}
		NumberFormat format = NumberFormat.getNumberInstance(getLocale());
		format.setMinimumFractionDigits(1);
		format.setMaximumFractionDigits(1);
		if (dataset.isCountry("4")) {
			double miles = distance / 1.609344;
			return miles < 1 ? Math.round(miles * 1760) + " yd" : format.format(miles) + " mi.";
		}
		return distance < 1 ? Math.round(distance * 1000) + " m" : format.format(distance) + " km";
	}

	/**
	 * The drawable drawn at the size of the two dimensions, with its bounds set.
	 */
	public Drawable createScaledBitmap(int drawableId, int widthId, int heightId) {
		int width = getResources().getDimensionPixelSize(widthId);
		int height = getResources().getDimensionPixelSize(heightId);
		Drawable drawable = AppCompatResources.getDrawable(this, drawableId);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		BitmapDrawable scaled = new BitmapDrawable(getResources(), bitmap);
		scaled.setBounds(0, 0, width, height);
		return scaled;
	}

	/**
	 * The part of a postcode the country's third pattern matches from its start (for example the
	 * digits of "1234AB"); the postcode itself when there is no such match or pattern.
	 */
	public String matchPostcode(String postcode) {
		Country country = dataset.getCurrentCountry();
		if (postcode == null || country == null || country.getPregMatch3() == null) {
			return postcode;
		}
		Matcher matcher = Pattern.compile(country.getPregMatch3()).matcher(postcode);
		return matcher.find() && matcher.start() == 0 && matcher.group().length() > 0 ? matcher.group() : postcode;
	}

	/**
	 * The id of the logged-in user's saved address that has the given street line, postcode and
	 * city (case and spaces in the postcode ignored), or null.
	 */
	public String getAddressIdByUserInputMatch(String address, String postcode, String city) {
		UserInfo user = dataset.getUserInfo();
		if (user != null && user.isLoggedIn() && user.getAddresses() != null) {
			for (Address saved : user.getAddresses()) {
				if (address.equalsIgnoreCase(String.valueOf(saved.getFormattedAddress(getCountryCode(), false)).trim())
						&& postcode.replace(" ", "").equalsIgnoreCase(String.valueOf(saved.getPostcode()).replace(" ", ""))
						&& city.equalsIgnoreCase(String.valueOf(saved.getCity()).trim())) {
					return saved.getId();
				}
			}
		}
		return null;
	}

	/**
	 * Allergen and additive information on the menu, as the user last chose.
	 */
	public boolean showAllergens() {
		return getSharedPreferences("takeaway", Context.MODE_PRIVATE).getBoolean("showAllergens", false);
	}

	public void setAllergensVisibility(boolean visible) {
		getSharedPreferences("takeaway", Context.MODE_PRIVATE).edit().putBoolean("showAllergens", visible).apply();
	}

	/**
	 * The device position stands for the searched location: it is known and lies in the searched
	 * postcode.
	 */
	public boolean canUseGPSLatLng() {
		String geoPostcode = matchPostcode(dataset.getGeoLocationPostcode());
		return dataset.getCurrentGeoLocation() != null && geoPostcode != null && dataset.getCurrentPostcode() != null
				&& dataset.getCurrentPostcode().contains(geoPostcode);
	}

	/* ---------- favourites ---------- */

	/**
	 * Adds the restaurant to the favourites or takes it off; with only uniqueId ("C" + country code
	 * + "R" + storage identifier) it is taken off. The favourites are saved and the widget told.
	 */
	public void addRemoveFavorites(Restaurant restaurant, String uniqueId) {
		if (uniqueId == null) {
			if (restaurant == null || dataset.getCurrentCountry() == null) {
				return;
			}
			uniqueId = "C" + dataset.getCurrentCountry().getCountryCode() + "R" + restaurant.getStorageIdentifier();
		}
		boolean add = restaurant != null && dataset.getFavorites().get(uniqueId) == null;
		Intent widgetIntent = new Intent();
		if (add) {
			Favorite favorite = new Favorite(uniqueId, restaurant, dataset);
			dataset.addToFavorites(uniqueId, favorite);
			widgetIntent.setAction(getPackageName() + RestaurantWidgetProvider.INSERT_ACTION);
			widgetIntent.putExtra("favoriteString", RestaurantDataProvider.serializeFavorite(favorite));
		} else {
			dataset.removeFromFavorites(uniqueId);
			widgetIntent.setAction(getPackageName() + RestaurantWidgetProvider.DELETE_ACTION);
		}
		dataset.writeFavorites();
		widgetIntent.putExtra("id", uniqueId);
		widgetIntent.setPackage(getPackageName());
		sendBroadcast(widgetIntent);
		EventTrackerManager.trackFavoriteRestaurant(add);
	}

	/* ---------- account ---------- */

	/**
	 * Logs the user in with name and password or a social token. userLogin: the user logged in
	 * himself (sidebar), so the login is tracked and the drawer closes.
	 */
	public void loginUser(final UserInfo user, final boolean userLogin) {
		UserLoginRequestParameter params = new UserLoginRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setUserAccount(user);
		params.setClientId(dataset.getClientID());
		dataset.getRequestHelper().sendUserLoginRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				UserLoginRequestResult login = (UserLoginRequestResult) result;
				UserInfo account = login.getUserAccount();
				int social = login.getSocialResult();
				if (login.isSocialLogin() && account != null && social == XMLUserLoginRequestParser.SOCIAL_NO_CONNECTION_TAKEAWAYACCOUNT_FOUND) {
					// An account with the social login's address exists; its password connects them.
					user.setUserName(account.getUserName());
					user.setEmail(account.getEmail());
					dataset.setUserInfo(user);
					showTakeawayDialog(new PasswordDialog(TakeawayActivity.this, PasswordDialog.Mode.REENTER), null);
				} else if (account == null || account.getToken() == null || (login.isSocialLogin()
						&& social != XMLUserLoginRequestParser.SOCIAL_LOGIN_SUCCES_EXISTING_CONNECTION
						&& social != XMLUserLoginRequestParser.SOCIAL_CREATED_CONNECTION
						&& social != XMLUserLoginRequestParser.SOCIAL_CREATED_TAKEAWAY_ACCOUNT)) {
					Toast.makeText(TakeawayActivity.this, getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_login_failed), Toast.LENGTH_SHORT).show();
				} else {
					if (account.getUserName() == null) {
						account.setUserName(user.getUserName());
					}
					account.setSocialType(user.getSocialType());
					account.setSocialToken(user.getSocialToken());
					account.setLoggedIn(true);
					dataset.setUserInfo(account);
					dataset.writeUserInfo();
					// The login answer counts the orders placed as a guest under this device's client id.
					if (account.getOldOrders() != null && account.getOldOrders().length() > 0 && !account.getOldOrders().equals("0")) {
						importOrders(account, dataset.getClientID());
					}
					if (userLogin) {
						EventTrackerManager.trackLogin(account.getSocialType() == 1 ? EventTrackerManager.AUTH_MODE_FACEBOOK : EventTrackerManager.AUTH_MODE_EMAIL);
						closeDrawer();
					}
					loginUserSuccessfull(account);
				}
			}

			@Override
			public void onError(RequestError error) {
				if (XMLUserLoginRequestParser.CREDENTIALS_ERROR.equals(error.getErrorCode())) {
					Toast.makeText(TakeawayActivity.this, getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_login_failed), Toast.LENGTH_SHORT).show();
				} else {
					showRequestError(error);
				}
			}
		});
	}

	/**
	 * The orders placed as a guest under clientId go to the account.
	 */
	private void importOrders(UserInfo account, String clientId) {
		ImportOrderRequestParameter params = new ImportOrderRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setUserAccount(account);
		params.setClientId(clientId);
		dataset.getRequestHelper().sendImportOrderRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
			}

			@Override
			public void onError(RequestError error) {
				// The orders stay with the guest; the login itself succeeded.
			}
		});
	}

	/**
	 * The user is logged in (or his account data was loaded again): the sidebar shows the account.
	 */
	protected void loginUserSuccessfull(UserInfo user) {
		sidebar.resetTexts();
		updateAccengageProfile();
	}

	public void logoutUser() {
		dataset.logoutUserInfo();
		dataset.writeUserInfo();
		sidebar.resetTexts();
		updateAccengageProfile();
	}

	/**
	 * The password the PasswordDialog asked for: REENTER logs the user in with it, both modes keep
	 * it for the next request.
	 */
	public void reenterPassword(String password, PasswordDialog.Mode mode) {
		UserInfo user = dataset.getUserInfo();
		if (user != null) {
			user.setPassword(password);
			if (mode == PasswordDialog.Mode.REENTER) {
				loginUser(user, true);
			}
		}
	}

	/**
	 * Sends a new password to the address; afterwards the dialog the reset was asked from
	 * (bundleToRestore) comes back, or the server's answer is shown.
	 */
	public void resetPassword(String email, final Bundle bundleToRestore) {
		ResetPasswordRequestParameter params = new ResetPasswordRequestParameter();
		params.setEmail(email);
		params.setCountry(dataset.getCurrentCountry());
		params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
		dataset.getRequestHelper().sendResetPasswordRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				if (bundleToRestore != null && PasswordDialog.TAG.equals(bundleToRestore.getString("dialog"))) {
					showTakeawayDialog(new PasswordDialog(TakeawayActivity.this, (PasswordDialog.Mode) bundleToRestore.getSerializable("passwordMode")), bundleToRestore);
				} else {
					showTakeawayDialog(new TakeawayAlertDialog(TakeawayActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
							((ResetPasswordRequestResult) result).getStatus(), null, null), null);
				}
			}

			@Override
			public void onError(RequestError error) {
				// A toast keeps the dialog open for another try.
				Toast.makeText(TakeawayActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Creates the account and logs the user in with it. On an error the register dialog comes back
	 * with the input and the error code.
	 */
	public void createAccount(final String email, final String password, final String name) {
		CreateAccountRequestParameter params = new CreateAccountRequestParameter();
		params.setEmailAddress(email);
		params.setPassword(password);
		params.setName(name);
		params.setCountry(dataset.getCurrentCountry());
		params.setLanguageCode(dataset.getCurrentLanguage().getLanguageCode());
		dataset.getRequestHelper().sendCreateAccountRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				UserInfo account = ((CreateAccountRequestResult) result).getUserInfo();
				if (account != null) {
					account.setUserName(email);
					account.setLoggedIn(true);
					dataset.setUserInfo(account);
					dataset.writeUserInfo();
					EventTrackerManager.trackLogin(EventTrackerManager.AUTH_MODE_EMAIL);
					closeDrawer();
					loginUserSuccessfull(account);
				}
			}

			@Override
			public void onError(RequestError error) {
				Bundle input = new Bundle();
				input.putString("email", email);
				input.putString("password", password);
				input.putString("name", name);
				input.putString("errorCode", error.getErrorCode());
				showTakeawayDialog(new RegisterDialog(TakeawayActivity.this), input);
			}
		});
	}

	/**
	 * Loads the logged-in user's saved addresses for the address dialog's picker.
	 */
	public void updateAddresses() {
		final UserInfo user = dataset.getUserInfo();
		if (user == null || !user.isLoggedIn()) {
			return;
		}
		UserAddressListRequestParameter params = new UserAddressListRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setUserAccount(user);
		dataset.getRequestHelper().sendUserAddressListRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				user.setAddresses(((UserAddresListRequestResult) result).getAddressList());
				if (takeawayDialog instanceof AddressDialog && takeawayDialog.isShowing()) {
					((AddressDialog) takeawayDialog).updateAddressSpinner();
				}
			}

			@Override
			public void onError(RequestError error) {
				// The address is typed in without the saved ones.
			}
		}, false);
	}

	/**
	 * Opens the loyalty shop with the logged-in user's points.
	 */
	public void showLoyaltyShop() {
		UserInfo user = dataset.getUserInfo();
		if (user == null || !user.isLoggedIn()) {
			showTakeawayDialog(new LoyaltyShopWebViewDialog(this, true), null);
			return;
		}
		CreateAccountRequestParameter params = new CreateAccountRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setEmailAddress(user.getUserName());
		params.setPassword(user.getCredentials());
		params.setLanguageCode(dataset.getCurrentLanguage().getLanguageCode());
		dataset.getRequestHelper().sendLoyaltyPointsRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				LoyaltyPointsRequestResult points = (LoyaltyPointsRequestResult) result;
				if ("1".equals(points.getUnavailable())) {
					showTakeawayDialog(new LoyaltyShopWebViewDialog(TakeawayActivity.this, false), null);
				} else if ("1".equals(points.getExternalBrowser()) && points.getURL() != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(points.getURL())));
				} else {
					showTakeawayDialog(new LoyaltyShopWebViewDialog(TakeawayActivity.this, true, points.getLoyaltyPoints()), null);
				}
			}

			@Override
			public void onError(RequestError error) {
				showRequestError(error);
			}
		});
	}

	/**
	 * Gives Accengage the user's country, language and account.
	 */
	public void updateAccengageProfile() {
		Bundle profile = new Bundle();
		UserInfo user = dataset.getUserInfo();
		profile.putString("country", getCountryCode());
		profile.putString("language", dataset.getCurrentLanguage().getLanguageCode());
		profile.putString("userId", user != null && user.isLoggedIn() ? user.getId() : "");
		getA4S().updateDeviceInfo(profile);
	}

	public void startInboxActivity() {
		closeDrawer();
		startActivity(new Intent(this, InboxActivity.class));
		overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
	}

	/* ---------- order history ---------- */

	/**
	 * The email the guest's order history is kept under, the user name when logged in.
	 */
	private String getHistoryEmail() {
		UserInfo user = dataset.getUserInfo();
		return user != null && user.isLoggedIn() ? user.getUserName() : dataset.getEmail();
	}

	/**
	 * Loads a page of the order history into the order history dialog. The history is cached, so
	 * without a connection the cached page is shown.
	 */
	public void loadOrderHistoryPage(final int page) {
		UserOrderHistoryRequestParameter params = new UserOrderHistoryRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setUserAccount(dataset.getUserInfo());
		params.setEmail(dataset.getEmail());
		params.setClientId(dataset.getClientID());
		params.setPage(page);
		dataset.getRequestHelper().sendUserOrderHistoryRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				ArrayList<Order> orders = ((UserOrderHistoryRequestResult) result).getOrderList();
				addOrderHistory(orders != null ? orders : new ArrayList<Order>(), true);
			}

			@Override
			public void onError(RequestError error) {
				OrderDataSource cache = new OrderDataSource(TakeawayActivity.this);
				cache.open();
				ArrayList<Order> orders = cache.getPage(page, getHistoryEmail(), getCountryCode());
				cache.close();
				addOrderHistory(orders, false);
			}
		});
	}

	private void addOrderHistory(ArrayList<Order> orders, boolean store) {
		if (dataset.getOrderHistory() == null) {
			dataset.setOrderHistory(new ArrayList<Order>());
		}
		dataset.getOrderHistory().addAll(orders);
		if (store) {
			OrderDataSource cache = new OrderDataSource(this);
			cache.open();
			// What was stored stays: its details where the loaded order has none, and the orders past
			// the pages loaded so far.
			ArrayList<Order> history = new ArrayList<Order>(dataset.getOrderHistory());
			for (Order stored : cache.getOrderHistory(getHistoryEmail(), getCountryCode())) {
				int i = 0;
				while (i < history.size() && !history.get(i).getId().equals(stored.getId())) {
					i++;
				}
				if (i == history.size()) {
					history.add(stored);
				} else if (stored.isDetailsLoaded() && !history.get(i).isDetailsLoaded()) {
					history.set(i, stored);
				}
			}
			cache.insertOrderHistory(history, getHistoryEmail(), getCountryCode());
			cache.close();
		}
		if (takeawayDialog instanceof OrderHistoryDialog && takeawayDialog.isShowing()) {
			((OrderHistoryDialog) takeawayDialog).addOrders(orders, -1, false);
		}
	}

	/**
	 * Loads the products and costs of an order of the history; the order is filled in place.
	 */
	public void getOrderDetails(UserInfo user, Order order) {
		HistoryDetailsRequestParameter params = new HistoryDetailsRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setUserAccount(user);
		params.setEmail(dataset.getEmail());
		params.setClientId(dataset.getClientID());
		params.setOrder(order);
		dataset.getRequestHelper().sendHistoryDetailsRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				if (dataset.getOrderHistory() != null) {
					OrderDataSource cache = new OrderDataSource(TakeawayActivity.this);
					cache.open();
					cache.updateOrderDetails(dataset.getOrderHistory(), getHistoryEmail(), getCountryCode());
					cache.close();
				}
				if (takeawayDialog instanceof OrderHistoryDialog) {
					((OrderHistoryDialog) takeawayDialog).updateAdapterForDetails();
				}
			}

			@Override
			public void onError(RequestError error) {
				// A toast keeps the order history open.
				Toast.makeText(TakeawayActivity.this, "-2".equals(error.getErrorCode())
						? getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message) : error.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows the restaurant of an order from the history on the map. The bundle holds the
	 * restaurant's name, street and position, the delivery method (1 delivery, 3 pickup) and the
	 * customer's place.
	 */
	public void showMapForOrderHistory(Bundle bundle) {
		orderHistoryBundle = bundle;
		if (content.isMapVisible()) {
			onShowMapAnimationEnd();
		} else {
			content.showMap(false);
		}
		// Screens without a map keep the order history open.
		if (content.isMapVisible()) {
			dismissTakeawayDialog();
			closeDrawer();
		} else {
			orderHistoryBundle = null;
		}
	}

	/**
	 * Non-null from showMapForOrderHistory until the map shows that order's restaurant.
	 */
	public Bundle getOrderHistoryBundle() {
		return orderHistoryBundle;
	}

	/**
	 * The map is in: it shows the restaurant and the customer's place of the order from the history.
	 */
	public void onShowMapAnimationEnd() {
		if (orderHistoryBundle != null) {
			Restaurant restaurant = new Restaurant();
			restaurant.setName(orderHistoryBundle.getString("restName"));
			restaurant.setStreet(orderHistoryBundle.getString("restStreet"));
			restaurant.setLatitude(orderHistoryBundle.getString("restLat"));
			restaurant.setLongitude(orderHistoryBundle.getString("restLng"));
			boolean pickup = orderHistoryBundle.getInt("deliveryMethod") == 3;
			content.setOrderPlace(orderHistoryBundle);
			orderHistoryBundle = null;
			content.setMapView(new ArrayList<Restaurant>(Arrays.asList(restaurant)), false, pickup);
		}
	}

	/* ---------- location and country ---------- */

	/**
	 * Finds the device's position and its postcode. isUpdateRequest only keeps them, otherwise the
	 * restaurants there are searched; showProgress shows a dialog that can cancel the search.
	 */
	public void getGeoLocation(boolean isUpdateRequest, boolean showProgress) {
		locationHelper.getGeoLocation(isUpdateRequest, showProgress);
	}

	/**
	 * Stops a running search for the device's position; error is the request error that ended it,
	 * or null.
	 */
	public void cancelLocationRequest(RequestError error) {
		if (locationHelper.searching) {
			locationHelper.stop();
			dismissProgressDialog();
		}
	}

	/**
	 * Makes the country with this local code ("NL", "VN"...) the current one. A country the app does
	 * not serve leaves the choice to the user; false then.
	 */
	public boolean setCountry(String countryLocal) {
		if (dataset.getCountryList() != null) {
			for (Country country : dataset.getCountryList()) {
				if (country.getCountryLocal().equalsIgnoreCase(countryLocal)) {
					dataset.setCurrentCountry(country, this);
					resetForSetCountry();
					EventTrackerManager.trackCountrySwitch(getClass().getSimpleName(), dataset.getCurrentPostcode());
					return true;
				}
			}
		}
		showTakeawayDialog(new CountrySelectDialog(this), null);
		return false;
	}

	/**
	 * A new current country: the location and restaurants of the former one are dropped, and the
	 * logo, pickup and texts follow the new one. Pickup falls back to delivery where the country has
	 * none.
	 */
	public void resetForSetCountry() {
		dataset.setCurrentPostcode(null);
		dataset.setCurrentDeliveryArea(null);
		dataset.setDeliveryAreas(null);
		dataset.setCurrentVietnamCity(null);
		dataset.setCurrentVietnamDistrict(null);
		dataset.setCurrentFormattedAddress(null);
		dataset.setCurrentStreet(null);
		dataset.setCurrentHouseNumber(null);
		dataset.setCurrentCity(null);
		dataset.setSelectedLatitude(0);
		dataset.setSelectedLongitude(0);
		dataset.setRestaurantList(new ArrayList<Restaurant>());
		Country country = dataset.getCurrentCountry();
		if (country != null && !country.isPickupEnabled() && dataset.getOrderingMode() == Dataset.ORDER_PICKUP) {
			dataset.setOrderingMode(Dataset.ORDER_DELIVERY);
		}
		if (header.getView() != null) {
			header.setCountryLogo();
			header.toggleDeliverySwitchButton(country != null && country.isPickupEnabled());
		}
		resetTexts();
	}

	/**
	 * Searches the restaurants of a postcode; screens other than the restaurant list hand it to the
	 * list.
	 */
	public void searchForPostcode(String postcode, boolean isGeoPostcode, String restaurantId) {
		Intent intent = new Intent(this, RestaurantListActivity.class);
		intent.putExtra("postcode", postcode);
		intent.putExtra("isGeoPostcode", isGeoPostcode);
		intent.putExtra("restaurant_id", restaurantId);
		startRestaurantList(intent);
	}

	public void searchForVietnamDistrict(VietnamDeliveryArea city, VietnamDeliveryArea district, boolean isGeoPostcode, String restaurantId) {
		Intent intent = new Intent(this, RestaurantListActivity.class);
		intent.putExtra("vietnamCityId", city.getNodeId());
		intent.putExtra("vietnamCityName", city.getNodeName());
		intent.putExtra("vietnamDistrictId", district.getNodeId());
		intent.putExtra("vietnamDistrictName", district.getNodeName());
		intent.putExtra("isGeoPostcode", isGeoPostcode);
		intent.putExtra("restaurant_id", restaurantId);
		startRestaurantList(intent);
	}

	private void startRestaurantList(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
	}

	/**
	 * Loads the cities of Vietnam (for the root area) or the districts of a city into the dataset,
	 * and the header opens its picker with them.
	 */
	public void getVietnamDeliveryArea(VietnamDeliveryArea area) {
		final boolean districts = area.getNodeId() != null && area.getNodeId().length() > 0;
		VietnamDeliveryAreaRequestParameter params = new VietnamDeliveryAreaRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
		params.setVietnamDeliveryArea(area);
		dataset.getRequestHelper().sendVietnamDeliveryAreaRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				ArrayList<VietnamDeliveryArea> areas = ((VietnamDeliveryAreaRequestResult) result).getVietnamDeliveryAreaList();
				if (districts) {
					dataset.setVietnamDistricts(areas);
				} else {
					dataset.setVietnamCities(areas);
				}
				header.showVietnamDeliveryAreas(districts);
			}

			@Override
			public void onError(RequestError error) {
				showRequestError(error);
			}
		});
	}

	/**
	 * The search for the device's position: the newest known position, or the first one a provider
	 * reports, then the service names its postcode and country.
	 */
	protected class LocationHelper implements LocationListener {

		private boolean searching = false;
		private boolean listening = false;
		private boolean waitingForPermission = false;
		private boolean updateRequest;
		private boolean showProgress;
		private final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				cancelLocationRequest(null);
			}
		};

		/**
		 * May be called from any thread.
		 */
		public void getGeoLocation(final boolean isUpdateRequest, final boolean showProgressDialog) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateRequest = isUpdateRequest;
					showProgress = showProgressDialog;
					if (hasLocationPermission()) {
						start();
					} else {
						waitingForPermission = true;
						requestPermissions(105);
					}
				}
			});
		}

		private void start() {
			stop();
			if (isFinishing()) {
				return;
			}
			searching = true;
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location newest = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
			if (newest != null && System.currentTimeMillis() - newest.getTime() < LOCATION_MAX_AGE) {
				onLocationChanged(newest);
			} else if (manager.getProviders(true).isEmpty()) {
				cancelLocationRequest(null);
			} else {
				if (showProgress) {
					showProgressDialog(Tools.getTitle(TakeawayActivity.this), Tools.getMessage(TakeawayActivity.this, R.string.location_gps_cancel_message), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelLocationRequest(null);
						}
					});
				}
				for (String provider : manager.getProviders(true)) {
					manager.requestLocationUpdates(provider, 0, 0, this);
				}
				listening = true;
				handler.postDelayed(timeout, LOCATION_TIMEOUT);
			}
		}

		void stop() {
			handler.removeCallbacks(timeout);
			if (listening) {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
				listening = false;
			}
			searching = false;
		}

		@Override
		public void onLocationChanged(final Location location) {
			handler.removeCallbacks(timeout);
			if (listening) {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
				listening = false;
			}
			dataset.setCurrentGeoLocation(location);
			GeoLocationRequestParameter params = new GeoLocationRequestParameter();
			params.setLatitude(Double.toString(location.getLatitude()));
			params.setLongitude(Double.toString(location.getLongitude()));
			params.setCountryCode(getCountryCode());
			params.setRestaurantId("");
			dataset.getRequestHelper().sendGeoLocationRequest(params, new RequestEventHandler(TakeawayActivity.this) {
				@Override
				public void onResult(RequestResult result) {
					// A cancelled search ends here.
					if (!searching) {
						return;
					}
					stop();
					dismissProgressDialog();
					processEmergencyMessage(result);
					GeoLocationRequestResult geoLocation = (GeoLocationRequestResult) result;
					geoLocation.setLatitude(location.getLatitude());
					geoLocation.setLongitude(location.getLongitude());
					dataset.setGeoLocationPostcode(geoLocation.getPostalcode());
					if (!geoLocation.isUpdateRequest()) {
						searchGeoLocation(geoLocation);
					}
				}

				@Override
				public void onError(RequestError error) {
					if (searching) {
						cancelLocationRequest(error);
					}
				}
			}, updateRequest);
		}

		/**
		 * Searches the restaurants at the position, in its country.
		 */
		private void searchGeoLocation(GeoLocationRequestResult geoLocation) {
			Country country = dataset.getCurrentCountry();
			if (geoLocation.getCountry() != null && (country == null || !geoLocation.getCountry().equalsIgnoreCase(country.getCountryLocal()))
					&& !setCountry(geoLocation.getCountry())) {
				return;
			}
			dataset.setSelectedLatitude(geoLocation.getLatitude());
			dataset.setSelectedLongitude(geoLocation.getLongitude());
			if (dataset.isCountry("239")) {
				header.vietnamGeoLocation = geoLocation;
				searchForVietnamDistrict(new VietnamDeliveryArea(geoLocation.getCity(), geoLocation.getCity(), 0, "5"),
						new VietnamDeliveryArea(geoLocation.getPostalcode(), geoLocation.getPostalcode(), 1, "22"), true, "");
			} else if (geoLocation.getPostalcode() != null) {
				dataset.setCurrentCity(geoLocation.getCity());
				searchForPostcode(geoLocation.getPostalcode(), true, "");
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
