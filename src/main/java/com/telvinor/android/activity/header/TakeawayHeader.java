package com.telvinor.android.activity.header;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvinor.android.AutoCompleteHelper;
import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.NominatimResult;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.requests.result.GeoLocationRequestResult;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayImageSpinnerAdapter;
import com.telvinor.android.views.TakeawaySpinnerAdapter;
import com.telvinor.android.views.TakeawaySwitchButton;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Header of every screen. It has three layout modes: 0 is the small one-row header, 1 the normal
 * header with the current location and the delivery switch, 2 the large header where a location
 * is entered (a postcode or address field, or the city and district pickers in Vietnam). Mode
 * changes run the header animations one step at a time, so 0 to 2 passes through 1.
 */
public class TakeawayHeader extends Fragment {

	TakeawayActivity activity;
	Dataset dataset;

	ViewGroup mainLayout;
	ImageView headerBackground;
	private LinearLayout topHeader, smallHeader, normalHeader, largeHeader;
	private HeaderLayoutParams topHeaderLayout, smallHeaderLayout, normalHeaderLayout, largeHeaderLayout;
	private SmallToNormalHeaderAnimation smallToNormalAnimation;
	private NormalToLargeHeaderAnimation normalToLargeAnimation;
	int maxWidth;
	int maxHeight;

	int layoutMode = 1;
	/** The mode a running animation chain heads for. */
	private int targetMode = 1;
	private boolean headerReady = false;
	private boolean animating = false;

	private ImageView countryLogo;
	ImageView smallLogoImage;
	private ImageView smallMenu;
	private TakeawayTextView smallLocationInfo, locationInfo;
	private TakeawayEditText searchText;
	private TextWatcher searchTextWatcher;
	private TakeawaySwitchButton deliverySwitch;

	private View locationLayout, vietnamLayout;
	private AutoCompleteTextView locationText;
	TextView locationTextClear;
	Button showRestaurantsButton;
	NominatimAdapter nominatimAdapter;
	NominatimResult currentNominatim;
	/** The dropdown holds the candidates of one search instead of the recent searches. */
	boolean ambiguousAddresses = false;

	Spinner vietnamCitySpinner, vietnamDistrictSpinner;
	BaseAdapter vietnamCityAdapter;
	ArrayAdapter<String> vietnamDistrictAdapter;
	boolean isVietamCityLoaded = false;
	boolean isVietnamDistrictLoaded = false;
	VietnamDeliveryArea selectedVietnamCity, selectedVietnamDistrict;
	/**
	 * The device location in Vietnam. When set, the city picker offers it as its first entry.
	 */
	public GeoLocationRequestResult vietnamGeoLocation;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (TakeawayActivity) activity;
		dataset = this.activity.getDataset();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (ViewGroup) inflater.inflate(R.layout.takeaway_header, container, false);
		headerBackground = (ImageView) mainLayout.findViewById(R.id.headerBackground);
		topHeader = (LinearLayout) mainLayout.findViewById(R.id.topLayout);
		smallHeader = (LinearLayout) mainLayout.findViewById(R.id.headerSmallLayout);
		normalHeader = (LinearLayout) mainLayout.findViewById(R.id.headerNormalLayout);
		largeHeader = (LinearLayout) mainLayout.findViewById(R.id.headerLargeLayout);

		countryLogo = (ImageView) mainLayout.findViewById(R.id.headerCountryLogo);
		mainLayout.findViewById(R.id.headerMenuButton).setOnClickListener(new OpenDrawerButtonClickListener(this));
		smallLogoImage = (ImageView) mainLayout.findViewById(R.id.headerSmallLogo);
		smallMenu = (ImageView) mainLayout.findViewById(R.id.headerSmallMenu);
		smallMenu.setOnClickListener(new OpenDrawerClickListener(this));
		smallLocationInfo = (TakeawayTextView) mainLayout.findViewById(R.id.headerSmallLocationInfo);

		// Tablets, except 7-inch ones held in portrait, search from the header; the same rule the
		// activities use to pick between the header and the content search field. (Hidden here,
		// not in the layout: TakeawayEditText cannot be made GONE while it is being built.)
		searchText = (TakeawayEditText) mainLayout.findViewById(R.id.headerSearchText);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (!dataset.isTablet() || (dataset.is7inchTablet(metrics) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			searchText.setVisibility(View.GONE);
		}

		locationInfo = (TakeawayTextView) mainLayout.findViewById(R.id.headerLocationInfo);
		locationInfo.setOnClickListener(new LocationChangeClickListener(this));
		mainLayout.findViewById(R.id.headerChangeLocation).setOnClickListener(new LocationChangeButtonClickListener(this));
		deliverySwitch = (TakeawaySwitchButton) mainLayout.findViewById(R.id.headerDeliverySwitch);
		deliverySwitch.setActivity(activity);

		locationLayout = mainLayout.findViewById(R.id.headerLocationLayout);
		vietnamLayout = mainLayout.findViewById(R.id.headerVietnamLayout);
		locationText = (AutoCompleteTextView) mainLayout.findViewById(R.id.headerLocationText);
		locationTextClear = (TextView) mainLayout.findViewById(R.id.headerLocationTextClear);
		showRestaurantsButton = (Button) mainLayout.findViewById(R.id.headerShowRestaurants);

		nominatimAdapter = new NominatimAdapter(activity, new ArrayList<NominatimResult>());
		locationText.setAdapter(nominatimAdapter);
		locationText.setOnItemClickListener(new NominatimItemClickListener(this));
		locationText.setOnEditorActionListener(new LocationEditorActionListener(this));
		locationText.setOnTouchListener(new LocationFocusTouchListener(this));
		locationText.setOnDismissListener(new LocationDismissListener(this));
		locationText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				locationTextClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				// Only typing asks for suggestions; text set by code or by picking a suggestion
				// does not.
				if (!locationText.hasFocus() || locationText.isPerformingCompletion()) {
					return;
				}
				currentNominatim = null;
				AutoCompleteHelper helper = getAutoCompleteHelper();
				if (s.length() == 0) {
					showNominatimHistory();
				} else if (helper != null && s.toString().trim().length() >= 3) {
					helper.placeRequest(s.toString().trim());
				}
			}
		});
		locationTextClear.setOnClickListener(new ClearLocationClickListener(this));
		showRestaurantsButton.setOnClickListener(new RestaurantActionClickListener(this));

		vietnamCitySpinner = (Spinner) mainLayout.findViewById(R.id.headerVietnamCity);
		vietnamCitySpinner.setOnTouchListener(new VietnamCityTouchListener(this));
		vietnamCitySpinner.setOnItemSelectedListener(new VietnamCityItemSelectedListener(this));
		vietnamDistrictSpinner = (Spinner) mainLayout.findViewById(R.id.headerVietnamDistrict);
		vietnamDistrictSpinner.setOnTouchListener(new VietnamDistrictTouchListener(this));
		vietnamDistrictSpinner.setOnItemSelectedListener(new VietnamDistrictItemSelectedListener(this));
		setVietnamLayout();

		mainLayout.setOnDragListener(new BasketDragListener(this));
		// The parts can only be measured once laid out; the listener then sets up the animations
		// and applies the current mode.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this));
		setSmallLogo();
		return mainLayout;
	}

	/**
	 * Takes the resting size of each header part. maxHeight is the tallest stack (top header with
	 * the normal or the large header, or the small header alone); the background has that height
	 * and is moved up so its bottom follows the visible stack.
	 */
	void calculateHeaderValues() {
		maxWidth = mainLayout.getWidth();
		topHeaderLayout = new HeaderLayoutParams(topHeader, maxWidth);
		smallHeaderLayout = new HeaderLayoutParams(smallHeader, maxWidth);
		normalHeaderLayout = new HeaderLayoutParams(normalHeader, maxWidth);
		largeHeaderLayout = new HeaderLayoutParams(largeHeader, maxWidth);
		int topHeight = topHeaderLayout.getStackHeight();
		maxHeight = Math.max(smallHeaderLayout.getStackHeight(),
				topHeight + Math.max(normalHeaderLayout.getStackHeight(), largeHeaderLayout.getStackHeight()));
	}

	void initAnimations() {
		smallToNormalAnimation = new SmallToNormalHeaderAnimation();
		setUpAnimation(smallToNormalAnimation);
		smallToNormalAnimation.setSmallLogo(smallLogoImage);
		smallToNormalAnimation.setSmallMenu(smallMenu);
		normalToLargeAnimation = new NormalToLargeHeaderAnimation();
		setUpAnimation(normalToLargeAnimation);
		headerReady = true;
	}

	private void setUpAnimation(HeaderAnimationGroup animation) {
		animation.setTopHeader(topHeader);
		animation.setTopHeaderLayout(topHeaderLayout);
		animation.setSmallHeader(smallHeader);
		animation.setSmallHeaderLayout(smallHeaderLayout);
		animation.setNormalHeader(normalHeader);
		animation.setNormalHeaderLayout(normalHeaderLayout);
		animation.setLargeHeader(largeHeader);
		animation.setLargeHeaderLayout(largeHeaderLayout);
		animation.setHeaderBackground(headerBackground);
		animation.setMaxWidth(maxWidth);
		animation.setMaxHeight(maxHeight);
	}

	/**
	 * Puts every part in its resting place for the mode at once, as the animations leave them.
	 */
	void initHeaderState(int mode) {
		layoutMode = mode;
		targetMode = mode;
		RelativeLayout.LayoutParams topParams = restingParams(topHeader, topHeaderLayout);
		restingParams(smallHeader, smallHeaderLayout);
		restingParams(normalHeader, normalHeaderLayout);
		restingParams(largeHeader, largeHeaderLayout);
		RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) headerBackground.getLayoutParams();
		backgroundParams.setMargins(0, 0, 0, 0);

		smallLogoImage.clearAnimation();
		smallMenu.clearAnimation();
		smallLogoImage.setVisibility(View.VISIBLE);
		smallMenu.setVisibility(View.VISIBLE);
		topHeader.setVisibility(View.VISIBLE);
		smallHeader.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		normalHeader.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		largeHeader.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

		if (mode == 0) {
			// The top header waits above the view, where the small-to-normal animation takes it
			// from.
			topParams.topMargin = -topHeaderLayout.getStackHeight() - topHeaderLayout.getBottomMargin();
			topParams.bottomMargin = 0;
			backgroundParams.topMargin = smallHeaderLayout.getStackHeight() - maxHeight;
		} else {
			backgroundParams.topMargin = topHeaderLayout.getStackHeight()
					+ (mode == 1 ? normalHeaderLayout.getStackHeight() : largeHeaderLayout.getStackHeight()) - maxHeight;
		}
		topHeader.setLayoutParams(topParams);
		headerBackground.setLayoutParams(backgroundParams);
	}

	private RelativeLayout.LayoutParams restingParams(View part, HeaderLayoutParams resting) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) part.getLayoutParams();
		params.setMargins(resting.getLeftMargin(), resting.getTopMargin(), resting.getRightMargin(), resting.getBottomMargin());
		part.setLayoutParams(params);
		part.setPadding(resting.getLeftPadding(), resting.getTopPadding(), resting.getRightPadding(), resting.getBottomPadding());
		return params;
	}

	/**
	 * Before the header is laid out the mode is only stored and applied once it is. A change asked
	 * for during an animation is taken up when the running step ends.
	 */
	public void setLayoutMode(int mode, boolean animate) {
		targetMode = mode;
		if (!headerReady) {
			layoutMode = mode;
		} else if (!animating) {
			if (animate) {
				animateTowardsTarget();
			} else {
				initHeaderState(mode);
			}
		}
	}

	private void animateTowardsTarget() {
		if (targetMode == layoutMode || !isAdded()) {
			animating = false;
			return;
		}
		animating = true;
		final int nextMode = targetMode > layoutMode ? layoutMode + 1 : layoutMode - 1;
		Animation.AnimationListener finish = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layoutMode = nextMode;
				animateTowardsTarget();
			}
		};
		if (layoutMode == 0) {
			smallToNormalAnimation.forward(finish);
		} else if (layoutMode == 2) {
			normalToLargeAnimation.rewind(finish);
		} else if (nextMode == 0) {
			smallToNormalAnimation.rewind(finish);
		} else {
			normalToLargeAnimation.forward(finish);
		}
	}

	/**
	 * The mode the header is in, or heads for while animating.
	 */
	public int getLayoutMode() {
		return targetMode;
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Called by the content when it scrolls away from its top (true) or back to it (false). The
	 * normal header makes room by shrinking to the small one and comes back at the top; the large
	 * header, where a location is being entered, stays.
	 */
	public void callback(boolean contentScrolled) {
		if (contentScrolled) {
			if (targetMode == 1) {
				setLayoutMode(0, true);
			}
		} else if (targetMode == 0 && (activity.getContent() == null || !activity.getContent().isMapVisible())) {
			setLayoutMode(1, true);
		}
	}

	public void setCountryLogo() {
		if (dataset.getCurrentCountry() == null || !dataset.loadImage(countryLogo, dataset.getCurrentCountry().getLogoUrl())) {
			countryLogo.setImageResource(R.drawable.logo);
		}
	}

	/**
	 * The small logo leads back: to the restaurant list from the other screens, to the full list
	 * from the deals.
	 */
	public void setSmallLogo() {
		if (!activity.isFinishing() && isAdded()) {
			smallLogoImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_ta_logo, null));
			smallLogoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onBackPressed();
				}
			});
		}
	}

	public void toggleDeliverySwitchButton(boolean pickupEnabled) {
		deliverySwitch.setEnabled(pickupEnabled);
		deliverySwitch.setState(dataset.getOrderingMode());
	}

	public void resetTexts() {
		if (mainLayout == null) {
			return;
		}
		deliverySwitch.setText(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_pickup_rating),
				activity.getString(R.string.menu_page, R.string.review_section, R.string.review_delivery_rating));
		deliverySwitch.setState(dataset.getOrderingMode());
		locationText.setHint(activity.getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_map_postcode));
		showRestaurantsButton.setContentDescription(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_subnav_search));
		locationTextClear.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_button));
		setVietnamLayout();
		if (dataset.isCountry("239")) {
			fillVietnamCities(false);
			fillVietnamDistricts(false);
		}
		updatePostcode();
	}

	/**
	 * Shows the current location (city and postcode, delivery area or Vietnamese district) in the
	 * small and normal header and in the location field.
	 */
	public void updatePostcode() {
		String postcode;
		if (dataset.isCountry("239") && dataset.getCurrentVietnamDistrict() != null) {
			postcode = dataset.getCurrentVietnamDistrict().getNodeName();
		} else if (dataset.getCurrentDeliveryArea() != null) {
			postcode = dataset.getCurrentDeliveryArea().getId();
		} else {
			postcode = dataset.getCurrentPostcode();
		}
		String location = "";
		if (postcode != null) {
			location = dataset.getCurrentCity() != null ? dataset.getCurrentCity() + " (" + postcode + ")" : postcode;
		}
		locationInfo.setText(location);
		smallLocationInfo.setText(location);
		if (!locationText.hasFocus()) {
			String formattedAddress = dataset.getCurrentFormattedAddress();
			setLocationText(formattedAddress != null && formattedAddress.length() > 0 ? formattedAddress : (postcode != null ? postcode : ""));
		}
	}

	/**
	 * Opens the large header with the location field focused and the recent searches offered. In
	 * Vietnam the large header holds the pickers instead.
	 */
	public void focusLocationText() {
		setLayoutMode(2, true);
		if (dataset.isCountry("239")) {
			return;
		}
		locationText.requestFocus();
		locationText.setSelection(locationText.getText().length());
		if (!ambiguousAddresses) {
			showNominatimHistory();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(locationText, InputMethodManager.SHOW_IMPLICIT);
		if (nominatimAdapter.getCount() > 0 && locationText.getWindowToken() != null) {
			// Posted after the field's own update for the new list, which closes the dropdown of an
			// empty field (below its completion threshold).
			locationText.post(new Runnable() {
				@Override
				public void run() {
					locationText.showDropDown();
				}
			});
		}
	}

	public String getLocationText() {
		return locationText.getText().toString();
	}

	void setLocationText(String text) {
		locationText.setText(text, false);
	}

	/**
	 * An address picked from the suggestions (or the device position) is accurate; a postcode or
	 * text without a picked suggestion is not.
	 */
	void setLocationAccuracy() {
		dataset.setLocationAccurate(currentNominatim != null
				&& (currentNominatim.isGeoLocation() || !"postalcode".equals(currentNominatim.getType())));
	}

	/**
	 * With ambiguous addresses the dropdown lists the candidates of the last search; leaving the
	 * mode puts the recent searches back.
	 */
	void setAbiguousAddressesMode(boolean ambiguous) {
		if (ambiguous) {
			ambiguousAddresses = true;
			if (locationText.getWindowToken() != null) {
				locationText.showDropDown();
			}
		} else {
			showNominatimHistory();
		}
	}

	/**
	 * Lists address suggestions (from an autocomplete helper or a geocoder search) in the location
	 * dropdown.
	 */
	public void showNominatimResults(List<NominatimResult> results) {
		nominatimAdapter.clear();
		for (NominatimResult result : results) {
			nominatimAdapter.add(result);
		}
		nominatimAdapter.notifyDataSetChanged();
		setAbiguousAddressesMode(!results.isEmpty());
	}

	private void showNominatimHistory() {
		ambiguousAddresses = false;
		nominatimAdapter.clear();
		// The device location, once known, heads the recent searches as NominatimAdapter's
		// current-location row.
		if (dataset.getCurrentGeoLocation() != null && dataset.getGeoLocationPostcode() != null) {
			NominatimResult here = new NominatimResult();
			here.setType("geolocation");
			here.setFormattedAddress(dataset.getGeoLocationPostcode());
			here.setPostalcode(dataset.getGeoLocationPostcode());
			here.setLatitude(dataset.getCurrentGeoLocation().getLatitude());
			here.setLongitude(dataset.getCurrentGeoLocation().getLongitude());
			nominatimAdapter.add(here);
		}
		if (dataset.getCurrentCountry() != null && dataset.getNominatimHistory() != null) {
			for (NominatimResult nominatim : dataset.getNominatimHistory()) {
				if (dataset.getCurrentCountry().getCountryCode().equals(nominatim.getCountry())) {
					nominatimAdapter.add(nominatim);
				}
			}
		}
		nominatimAdapter.notifyDataSetChanged();
	}

	private AutoCompleteHelper getAutoCompleteHelper() {
		return dataset.getCurrentCountry() != null ? dataset.getCurrentCountry().getAutoCompleteHelper(activity) : null;
	}

	/**
	 * Searches the location in the field: the picked suggestion when there is one (its postcode,
	 * or its details first when it has none), otherwise the typed text.
	 */
	void showRestaurantAction() {
		if (dataset.getCurrentCountry() == null) {
			return;
		}
		activity.dismissKeyboard();
		AutoCompleteHelper helper = getAutoCompleteHelper();
		NominatimResult nominatim = currentNominatim;
		if (nominatim != null && nominatim.isGeoLocation() && nominatim.getLatitude() == 0 && nominatim.getLongitude() == 0) {
			activity.getGeoLocation(false, true);
		} else if (nominatim != null) {
			dataset.setSelectedLatitude(nominatim.getLatitude());
			dataset.setSelectedLongitude(nominatim.getLongitude());
			dataset.setCurrentFormattedAddress(nominatim.getFormattedAddress());
			dataset.setCurrentStreet(nominatim.getStreet());
			dataset.setCurrentHouseNumber(nominatim.getHouseNumber());
			setLocationText(nominatim.getFormattedAddress() != null ? nominatim.getFormattedAddress() : "");
			if (nominatim.getPostalcode() != null && nominatim.getPostalcode().length() > 0) {
				activity.searchForPostcode(nominatim.getPostalcode(), nominatim.isGeoLocation(), "");
			} else if (helper != null) {
				helper.placeDetailRequest(nominatim);
			}
		} else if (getLocationText().trim().length() > 0) {
			if (helper != null) {
				helper.singlePlaceRequest(getLocationText().trim());
			} else {
				activity.searchForPostcode(getLocationText().trim().toUpperCase(Locale.ENGLISH), false, "");
			}
		}
	}

	/**
	 * The large header holds either the location field or, in Vietnam, the city and district
	 * pickers.
	 */
	private void setVietnamLayout() {
		boolean vietnam = dataset.isCountry("239");
		locationLayout.setVisibility(vietnam ? View.GONE : View.VISIBLE);
		vietnamLayout.setVisibility(vietnam ? View.VISIBLE : View.GONE);
	}

	/**
	 * Refills a picker from the areas now in the dataset and opens it. The pickers consume their
	 * own touches to request the areas, so the answer to that request opens them here.
	 */
	public void showVietnamDeliveryAreas(boolean districts) {
		if (mainLayout == null) {
			return;
		}
		if (districts) {
			fillVietnamDistricts(true);
		} else {
			fillVietnamCities(true);
		}
	}

	/**
	 * Entry 0 is the device location when one is known; the city entries follow in dataset order,
	 * which VietnamCityItemSelectedListener relies on.
	 */
	private void fillVietnamCities(final boolean open) {
		isVietamCityLoaded = false;
		ArrayList<Pair<String, String>> cities = new ArrayList<>();
		if (vietnamGeoLocation != null) {
			cities.add(new Pair<>(Integer.toString(R.drawable.ic_ta_pick_up),
					activity.getString(R.string.accessibility_page, R.string.accessibility_header_section, R.string.accessibility_header_gps_location)));
		}
		if (dataset.getVietnamCities() != null) {
			for (VietnamDeliveryArea city : dataset.getVietnamCities()) {
				cities.add(new Pair<>("", city.getNodeName()));
			}
		}
		if (cities.isEmpty()) {
			cities.add(new Pair<>("", activity.getString(R.string.takeaway_page, R.string.header_section, R.string.header_select_vietnam_city)));
		}
		vietnamCityAdapter = new TakeawayImageSpinnerAdapter(activity, R.layout.takeaway_spinner_black_selected_image,
				R.layout.takeaway_spinner_black_dropdown_image_small, cities);
		vietnamCitySpinner.setAdapter(vietnamCityAdapter);
		if (open) {
			vietnamCitySpinner.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded() && !activity.isFinishing()) {
						vietnamCitySpinner.performClick();
					}
				}
			});
		}
	}

	/**
	 * Districts are listed in dataset order, as VietnamDistrictItemSelectedListener compares them
	 * by position. The prompt follows them and is selected, so that picking any district is a
	 * change the spinner reports. They count as loaded only after the spinner has reported its own
	 * first selection, so filling the picker starts no search.
	 */
	private void fillVietnamDistricts(final boolean open) {
		isVietnamDistrictLoaded = false;
		ArrayList<String> districts = new ArrayList<>();
		final boolean haveDistricts = selectedVietnamCity != null && dataset.getVietnamDistricts() != null && !dataset.getVietnamDistricts().isEmpty();
		if (haveDistricts) {
			for (VietnamDeliveryArea district : dataset.getVietnamDistricts()) {
				districts.add(district.getNodeName());
			}
		}
		districts.add(activity.getString(R.string.takeaway_page, R.string.header_section, R.string.header_select_vietnam_district));
		vietnamDistrictAdapter = new TakeawaySpinnerAdapter(activity, R.layout.takeaway_spinner_blue_selected,
				R.layout.takeaway_spinner_blue_dropdown, districts);
		vietnamDistrictSpinner.setAdapter(vietnamDistrictAdapter);
		vietnamDistrictSpinner.setSelection(districts.size() - 1, false);
		vietnamDistrictSpinner.post(new Runnable() {
			@Override
			public void run() {
				isVietnamDistrictLoaded = haveDistricts;
				if (open && isAdded() && !activity.isFinishing()) {
					vietnamDistrictSpinner.performClick();
				}
			}
		});
	}

	/**
	 * Tablet search field; on phones the content has its own.
	 */
	public void resetSearchTexts(String resetText, String hint, TextWatcher newWatcher) {
		// The old watcher comes off before the reset so it does not see the new text.
		if (searchTextWatcher != null) {
			searchText.removeTextChangedListener(searchTextWatcher);
		}
		searchText.setText(resetText);
		searchText.setHint(hint);
		searchTextWatcher = newWatcher;
		if (searchTextWatcher != null) {
			searchText.addTextChangedListener(searchTextWatcher);
		}
	}

	public String getSearchText() {
		return searchText.getText().toString();
	}

	public void clearSearchText() {
		searchText.setText("");
	}

	/**
	 * The search field sits in the small header.
	 */
	public void focusOnSearchText() {
		setLayoutMode(0, true);
		searchText.setFocus();
		activity.showKeyboard(searchText);
	}
}
