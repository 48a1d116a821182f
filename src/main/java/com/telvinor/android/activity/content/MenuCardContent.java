/*
 * Builds and drives a restaurant menu screen: one ListView with a fixed header row holding the
 * name, rating stars, delivery or pickup figures, a search bar and four tab buttons, whose adapter
 * is swapped to show the menu, reviews, deals or an info footer. initLayout must run first,
 * because every other method uses the views it binds. showMenucard must run before
 * setSortedCategoryNames or the allergens toggle, which both call menucardAdapter. The fields
 * currentTab and listAdapter record what the list holds, so each show method either refills its
 * adapter in place or detaches the list and drops the info footer. The info tab builds a fresh
 * footer each time, with an optional small map that can draw a biking route in pickup mode.
 */
package com.telvinor.android.activity.content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryCosts;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.Kitchen;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.Rating;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.views.MapWrapperLayout;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayTextView;
import com.telvinor.android.views.WorkaroundMapFragment;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MenuCardContent extends TakeawayContent {

	/**
	 * Tab tags stored in currentTab. setTabView compares against them to style the buttons, and
	 * onListScroll and setFocusProduct act only while currentTab equals TAB_MENU.
	 */
	public static final String TAB_MENU        = "tab_menu";
	public static final String TAB_REVIEW      = "tab_review";
	public static final String TAB_DISCOUNT    = "tab_discount";
	public static final String TAB_INFO        = "tab_info";

	/**
	 * Filled only on tablets in initLayout; on phones it stays null when later passed to
	 * dataset.is7inchTablet.
	 */
	private DisplayMetrics metrics;
	private LinearLayout contentHeader;
	private WorkaroundMapFragment smallMapFragment;
	private GoogleMap smallMaps;
	private MapWrapperLayout smallMapsContent;
	private ListView menucardList;
	private TakeawayTextView menucardButton, ratingsButton, infoButton, discountButton, staticCategoryDescription, staticCategoryTimes, headerRestaurantInfo;
	/**
	 * staticCategoryLayout is the sticky category bar bound from the list's container rather than
	 * from the header row, so it does not scroll away with the list rows; onListScroll decides
	 * when it shows.
	 */
	private View staticCategoryLayout, headerInfo;
	private RecyclerView categoryRecyclerView;

	/**
	 * Kept across tab switches so showMenucard, showRatings and showDiscounts can refill an
	 * existing adapter instead of building a new one each time.
	 */
	private MenuCardListAdapter menucardAdapter;
	private RatingsListAdapter ratingsAdapter;
	private MenuCardDiscountListAdapter discountAdapter;
	private Restaurant restaurant;
	/**
	 * Footer built by showInfo and attached under the list; removeInfoView detaches it. It stays
	 * null until the info tab is first opened, which setPaymentContentDescription checks before
	 * using it.
	 */
	private LinearLayout infoView;
	private ImageView favoriteButton;
	private TakeawayTextView distanceText, deliveryCostsSimple, minimumAmount, distanceLabel, deliveryCostsLabel, minimumLabel;
	private View deliveryDistanceContainer, deliveryCostContainer, minimalContainer,  deliveryCostsContainer;
	private View menuCardContainer;
	private View favDivider;
	private TakeawayEditText searchMenucardBar;
	/**
	 * textWatcher is the caller's watcher passed to resetEditSearchText, while requestFocusWatcher
	 * only toggles the clear button; both are kept so the next reset can unregister them before
	 * changing the text.
	 */
	private TextWatcher textWatcher, requestFocusWatcher;
	private TakeawayTextView clearSearchText;
	private ToggleButton allergensToggleButton;
	private TakeawayTextView allergensToggleText;
	private RelativeLayout allergensToggleLayout;
	/**
	 * Set by setTabView on every tab switch, including while the fragment is detached, so
	 * getTabView can report it.
	 */
	private String currentTab;
	/**
	 * The adapter currently on menucardList, or null after showInfo. The show methods test its
	 * type to choose between notifying the adapter in place and setting it on the list again.
	 */
	private ListAdapter listAdapter;
	/**
	 * Largest height seen for contentHeader, raised by the global layout listener in initLayout; 0
	 * means no measurement has been recorded yet.
	 */
	private int headerHeight = 0;
	private CategoryAdapter categoryAdapter;

	/**
	 * Menu and per-category product adapters from the last showMenucard call, keyed by category
	 * id; setStaticCategoryName walks both to map list rows to categories, and setFocusProduct
	 * uses menu.
	 */
	ArrayList<Category> menu;
	HashMap<String, ArrayAdapter<String>> productHash;

	/**
	 * Inflates the tablet or phone layout, binds every header view and listener, and attaches the
	 * header as row 0 of the list. Header binding happens only when dataset has a current
	 * restaurant; without one the header fields stay null and only initMapsLayout runs after the
	 * layouts are inflated.
	 */
	@Override
	protected View initLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Every fresh layout starts on the menu tab.
		currentTab = TAB_MENU;

		View v;

		if(dataset.isTablet())
		{
			v = inflater.inflate(R.layout.menu_card_content_tablet, container, false);
			// The header is inflated without a parent because it is added to the list with
			// addHeaderView below rather than placed into the container.
			contentHeader = (LinearLayout) inflater.inflate(R.layout.menu_card_content_header_tablet, null, false);

			metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		else
		{
			v = inflater.inflate(R.layout.menu_card_content, container, false);
			contentHeader = (LinearLayout) inflater.inflate(R.layout.menu_card_content_header, null, false);
		}

		// The header container and its divider are hidden from accessibility services; the
		// individual views below receive their own content descriptions instead.
		ViewCompat.setImportantForAccessibility(contentHeader, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(contentHeader.findViewById(R.id.dividerLine), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

		menuCardContainer = v;
		searchMenucardBar = (TakeawayEditText) contentHeader.findViewById(R.id.searchMenucardBar);
		// The search icon is scaled from dimension resources and drawn at the end of the field
		// with a small padding.
		searchMenucardBar.setCompoundDrawables(null, null, activity.createScaledBitmap(R.drawable.search_icon, R.dimen.medium, R.dimen.large), null, getResources().getDimensionPixelSize(R.dimen.small));
		clearSearchText = (TakeawayTextView)contentHeader.findViewById(R.id.clearSearchText);
		headerInfo = contentHeader.findViewById(R.id.headerInfo);


		if(dataset.getCurrentRestaurant() != null)
		{
			restaurant = dataset.getCurrentRestaurant();
			
			if (activity.isTablet()&& dataset.getKitchenList()!=null
					&& !dataset.getKitchenList().isEmpty()) {
				String kitchenImageUrl = dataset.getKitchenList().get(0).getImageUrl();

				if (restaurant.getKitchens()!=null
					&& !restaurant.getKitchens().isEmpty()){

					for (Kitchen k : dataset.getKitchenList()){
						if (k.getKitchenId().equals(restaurant.getKitchens().get(0))){
							kitchenImageUrl = k.getImageUrl();
							break;
						}
					}
				}
			}

			TakeawayTextView restaurantName = (TakeawayTextView) contentHeader.findViewById(R.id.restaurantName);
			restaurantName.setText(dataset.getCurrentRestaurant().getName());
			// Stars are drawn only when a grade exists and the rating count is neither null nor
			// "0". The grade is parsed as a double on each comparison, so a non-numeric grade
			// throws NumberFormatException.
			if(restaurant.getGrade() != null && restaurant.getNumOfRatings() != null && !restaurant.getNumOfRatings().equals("0"))
			{
				ImageView star1 = (ImageView) contentHeader.findViewById(R.id.star1);
				ImageView star2 = (ImageView) contentHeader.findViewById(R.id.star2);
				ImageView star3 = (ImageView) contentHeader.findViewById(R.id.star3);
				ImageView star4 = (ImageView) contentHeader.findViewById(R.id.star4);
				ImageView star5 = (ImageView) contentHeader.findViewById(R.id.star5);
				// Starts as the no-rating phrase; each branch below that shows a half or full star
				// overwrites it, so the last filled star decides what a screen reader hears.
				String starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_no_rating);

				if (star1 != null
						&& star2 != null
						&& star3 != null
						&& star4 != null
						&& star5 != null) {

					// The grade runs on a 0 to 10 scale with two points per star: star n is grey
					// below 2n-1, half at exactly 2n-1, and full from 2n. For grade 7, stars 1 to
					// 3 are full, star 4 is half and star 5 is grey, and the description ends as
					// the three-and-a-half-stars phrase. The half branches compare with exact
					// equality, so only whole-number grades reach them.
					if(Double.parseDouble(restaurant.getGrade()) < 1)
					{
						star1.setImageResource(R.drawable.ic_star_grey_android);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_zero_stars);
					}
					else if(Double.parseDouble(restaurant.getGrade()) == 1)
					{
						star1.setImageResource(R.drawable.ic_icon_star_half);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_half_star);
					}
					else if(Double.parseDouble(restaurant.getGrade()) >= 2)
					{
						star1.setImageResource(R.drawable.ic_star_yellow_android);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_one_star);
					}

					if(Double.parseDouble(restaurant.getGrade()) < 3)
					{
						star2.setImageResource(R.drawable.ic_star_grey_android);
					}
					else if(Double.parseDouble(restaurant.getGrade()) == 3)
					{
						star2.setImageResource(R.drawable.ic_icon_star_half);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_one_half_star);
					}
					else if(Double.parseDouble(restaurant.getGrade()) >= 4)
					{
						star2.setImageResource(R.drawable.ic_star_yellow_android);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_two_stars);
					}

					if(Double.parseDouble(restaurant.getGrade()) < 5)
					{
						star3.setImageResource(R.drawable.ic_star_grey_android);
					}
					else if(Double.parseDouble(restaurant.getGrade()) == 5)
					{
						star3.setImageResource(R.drawable.ic_icon_star_half);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_two_half_stars);
					}
					else if(Double.parseDouble(restaurant.getGrade()) >= 6)
					{
						star3.setImageResource(R.drawable.ic_star_yellow_android);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_three_stars);
					}

					if(Double.parseDouble(restaurant.getGrade()) < 7)
					{
						star4.setImageResource(R.drawable.ic_star_grey_android);
					}
					else if(Double.parseDouble(restaurant.getGrade()) == 7)
					{
						star4.setImageResource(R.drawable.ic_icon_star_half);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_three_half_stars);
					}
					else if(Double.parseDouble(restaurant.getGrade()) >= 8)
					{
						star4.setImageResource(R.drawable.ic_star_yellow_android);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_four_stars);

					}

					if(Double.parseDouble(restaurant.getGrade()) < 9)
					{
						star5.setImageResource(R.drawable.ic_star_grey_android);
					}
					else if(Double.parseDouble(restaurant.getGrade()) == 9)
					{
						star5.setImageResource(R.drawable.ic_icon_star_half);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_four_half_stars);
					}
					else if(Double.parseDouble(restaurant.getGrade()) >= 10)
					{
						star5.setImageResource(R.drawable.ic_star_yellow_android);
						starRating = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_five_stars);
					}
				}

				// The combined phrase goes on the whole ratings container so the five star images
				// are read as one item.
				contentHeader.findViewById(R.id.restaurantRatings).setContentDescription(starRating);
			}

			headerRestaurantInfo = (TakeawayTextView) contentHeader.findViewById(R.id.restaurantInfo);
			allergensToggleLayout = (RelativeLayout) contentHeader.findViewById(R.id.allergensToggleLayout);
			allergensToggleText = (TakeawayTextView) contentHeader.findViewById(R.id.allergensToggleText);
			allergensToggleText.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.additives_and_allergens));
			allergensToggleButton = (ToggleButton) contentHeader.findViewById(R.id.allergensToggleButton);
			// The toggle starts from the activity's stored allergens preference; this happens
			// before the listener below is attached, so it does not fire the tracking or adapter
			// refresh.
			allergensToggleButton.setChecked(activity.showAllergens());
			allergensToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									 @Override
									 public void onCheckedChanged(CompoundButton b, boolean isChecked) {
										 // On a change the icon is swapped, the choice is stored
										 // through the activity, and the menu adapter is told to
										 // recreate its side dishes dialog before redrawing.
										 // menucardAdapter must already exist at this point, which
										 // only showMenucard ensures.
										 EventTrackerManager.trackAAToggle();
										 allergensToggleButton.setBackgroundDrawable(isChecked ? VectorDrawableCompat.create(getResources(), R.drawable.ic_info_allergens_on, null) : VectorDrawableCompat.create(getResources(), R.drawable.ic_info_allergens_off, null));
										 activity.setAllergensVisibility(isChecked);
										 menucardAdapter.setRecreateSidishesDialog(true);
										 menucardAdapter.notifyDataSetChanged();
									 }
							   });
			// The initial icon has to be set here because setChecked above ran before the listener
			// was attached.
			allergensToggleButton.setBackgroundDrawable(activity.showAllergens() ? VectorDrawableCompat.create(getResources(), R.drawable.ic_info_allergens_on, null) : VectorDrawableCompat.create(getResources(), R.drawable.ic_info_allergens_off, null));

			// Hidden first; setRestaurantInfo just below shows it again when the restaurant has
			// allergens or additives.
			setAllergensToggleVisibility(false, false);

			// The basket hint row is shown only when accessibility is enabled.
			if (activity.isAccessibilityEnabled())
			{
				contentHeader.findViewById(R.id.blueBasketInstructions).setVisibility(View.VISIBLE);
				contentHeader.findViewById(R.id.blueBasketInstructions).setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_sidebar_section, R.string.accessibility_menu_basket_hint));
			}

			setRestaurantInfo();

			deliveryDistanceContainer = contentHeader.findViewById(R.id.deliveryDistanceContainer);
			deliveryCostContainer = contentHeader.findViewById(R.id.deliveryCostContainer);
			deliveryCostsContainer = contentHeader.findViewById(R.id.deliveryCostsContainer);
			minimalContainer = contentHeader.findViewById(R.id.minimalContainer);

			// Delivery mode keeps the cost block and hides the distance block; any other mode does
			// the opposite. resetTexts applies the same split again later.
			if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY)
			{
				deliveryDistanceContainer.setVisibility(View.GONE);
			}
			else
			{
				deliveryCostContainer.setVisibility(View.GONE);
			}

			minimumLabel = (TakeawayTextView) contentHeader.findViewById(R.id.minimalLabel);
			minimumAmount = (TakeawayTextView)contentHeader.findViewById(R.id.minimalText);

			// With no minimum amount the text keeps whatever the layout holds.
			if (restaurant.getMinimumAmount() != null)
			{
				minimumAmount.setText(activity.getCurrencyInstance(restaurant.getMinimumAmount()));
			}

			deliveryCostsLabel = (TakeawayTextView) contentHeader.findViewById(R.id.deliveryCostsLabel);
			deliveryCostsSimple = (TakeawayTextView) contentHeader.findViewById(R.id.deliveryCostsText);
			distanceLabel = (TakeawayTextView) contentHeader.findViewById(R.id.distanceLabel);
			distanceText = (TakeawayTextView) contentHeader.findViewById(R.id.distanceText);
			favDivider = contentHeader.findViewById(R.id.favDivider);
			favoriteButton = (ImageView) contentHeader.findViewById(R.id.favoriteButton);
			favoriteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.addRemoveFavorites(restaurant, null);
				}
			});

			menucardButton = (TakeawayTextView) contentHeader.findViewById(R.id.menucardButton);
			// The menu tab hands over to the activity's sortCategories rather than calling
			// showMenucard directly, then replays the ripple on the button.
			menucardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MenuCardActivity) activity).sortCategories();
					simulateRippleClick(menucardButton.getBackground());
				}
			});

			ratingsButton = (TakeawayTextView) contentHeader.findViewById(R.id.ratingsButton);
			ratingsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opening the reviews tab always restarts from position 0 with clearAdapter
					// true, so previously appended pages are dropped before the restaurant's
					// loaded ratings are added.
					showRatings(restaurant.getRatings(), 0, true);
					simulateRippleClick(ratingsButton.getBackground());
				}
			});

			infoButton = (TakeawayTextView) contentHeader.findViewById(R.id.infoButton);
			infoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showInfo();
					simulateRippleClick(infoButton.getBackground());
				}
			});

			discountButton = (TakeawayTextView) contentHeader.findViewById(R.id.discountButton);
			discountButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// The deals tab lists the restaurant's discounts from position 0.
					showDiscounts(restaurant.getDiscounts(), 0);
					simulateRippleClick(discountButton.getBackground());
				}
			});

			staticCategoryLayout = v.findViewById(R.id.staticCategoryLayout);
			staticCategoryDescription = (TakeawayTextView) staticCategoryLayout.findViewById(R.id.txtCategoryDescription);
			staticCategoryTimes = (TakeawayTextView) staticCategoryLayout.findViewById(R.id.txtCategoryTimes);
			categoryRecyclerView = (RecyclerView) staticCategoryLayout.findViewById(R.id.categoryRecyclerView);
			// The strip's size does not depend on its adapter content, which lets RecyclerView
			// skip relayouts when items change.
			categoryRecyclerView.setHasFixedSize(true);

			// The sticky bar and everything inside it are hidden from accessibility services.
			ViewCompat.setImportantForAccessibility(staticCategoryLayout, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

			menucardList = (ListView) v.findViewById(R.id.menuListView);
			// The header is a non-selectable row 0 with no data object, so every list position
			// used elsewhere counts it; row 1 is the first row of the current adapter.
			menucardList.addHeaderView(contentHeader, null, false);
			setListScroller(menucardList);

			// The header's height is tracked across layout passes while it grows; the first pass
			// that does not increase it removes the listener, so headerHeight ends at the settled
			// maximum. The removal method was renamed in API 16, hence the version check.
			if(headerHeight == 0)
			{
				final ViewTreeObserver vto = contentHeader.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout()
					{
						ViewTreeObserver obs = contentHeader.getViewTreeObserver();

						if(headerHeight < contentHeader.getHeight())
						{
							headerHeight = contentHeader.getHeight();
						}
						else
						{
							if(Build.VERSION.SDK_INT >= 16)
							{
								obs.removeOnGlobalLayoutListener(this);
							}
							else
							{
								obs.removeGlobalOnLayoutListener(this);
							}
						}

					}
				});
			}
		}


		// Runs whether or not a restaurant was found.
		initMapsLayout();

		return v;
	}

	/**
	 * The first call creates the horizontal category strip with a new adapter and layout manager;
	 * later calls only replace the names. In both cases the menu adapter receives the category
	 * adapter, so showMenucard must have run first or menucardAdapter is null.
	 */
	public void setSortedCategoryNames(ArrayList<String> categoryNames) {
		if (categoryAdapter != null) {
			categoryAdapter.updateCategories(categoryNames);
		}
		else {
			categoryAdapter = new CategoryAdapter((MenuCardActivity) activity, categoryRecyclerView, categoryNames);
			// 0 = horizontal orientation
			StartPositionLayoutManager layoutManager = new StartPositionLayoutManager(activity, 0, false);
			categoryRecyclerView.setLayoutManager(layoutManager);
			categoryRecyclerView.setAdapter(categoryAdapter);
		}
		menucardAdapter.setCategoryAdapter(categoryAdapter);
	}

	/**
	 * The toggle row shows when either allergens or additives are present and is removed from
	 * layout otherwise.
	 */
	public void setAllergensToggleVisibility(boolean allergies, boolean additives) {
		allergensToggleLayout.setVisibility(allergies || additives ? View.VISIBLE : View.GONE);
	}


	/**
	 * Replays the pressed ripple on a tab button after its tap handler has run. Only a
	 * RippleDrawable background on Lollipop or later reacts; any other background is left alone.
	 * Setting the pressed and enabled states and calling setVisible with restart true makes the
	 * drawable animate the press again.
	 */
	private void simulateRippleClick(Drawable background) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				background instanceof android.graphics.drawable.RippleDrawable)
		{
			int states[] = new int[]
					{
							android.R.attr.state_pressed,
							android.R.attr.state_enabled
					};

			background.setState(states);
			android.graphics.drawable.RippleDrawable ripple = (android.graphics.drawable.RippleDrawable)background;
			ripple.setVisible(true, true);
		}
	}

	/**
	 * Reapplies every localized text and mode-dependent visibility in the header from the current
	 * ordering mode and string resources. It does nothing while restaurant is null, because the
	 * header fields are bound only when initLayout found a restaurant.
	 */
	@Override
	public void resetTexts()
	{
		super.resetTexts();

		if(restaurant != null)
		{
			if(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY)
			{
				deliveryDistanceContainer.setVisibility(View.GONE);
				deliveryCostContainer.setVisibility(View.VISIBLE);
				favDivider.setVisibility(View.VISIBLE);
				minimumLabel.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_minimum_costs));
				deliveryCostsLabel.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_delivery_costs));

				// Only the first delivery cost tier is shown here; a zero amount shows the free
				// label. An empty tier list leaves the previous text in place.
				if(!restaurant.getDeliveryCosts().isEmpty())
				{
					BigDecimal deliveryCosts = restaurant.getDeliveryCosts().get(0).getCosts();
					if(deliveryCosts.compareTo(BigDecimal.ZERO) == 0)
					{
						deliveryCostsSimple.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_free));
					}
					else
					{
						deliveryCostsSimple.setText(activity.getCurrencyInstance(deliveryCosts));
					}
				}
			}
			else
			{
				deliveryCostContainer.setVisibility(View.GONE);

				// In non-delivery mode a null distance string hides the distance block together
				// with its divider.
				String distance = activity.getDistanceString(restaurant.getDistance());
				if(distance == null)
				{
					deliveryDistanceContainer.setVisibility(View.GONE);
					favDivider.setVisibility(View.GONE);
				}
				else
				{
					deliveryDistanceContainer.setVisibility(View.VISIBLE);
					favDivider.setVisibility(View.VISIBLE);
					distanceLabel.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_distance));
					distanceText.setText(distance);
				}
			}
			menucardButton.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_menu_tab));
			discountButton.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_deals_tab));

			// The reviews tab is hidden when the count is null or "0"; nothing here makes it
			// visible again once hidden.
			if(restaurant.getNumOfRatings() != null && !restaurant.getNumOfRatings().equals("0"))
			{
				ratingsButton.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_reviews_tab));
			}
			else
			{
				ratingsButton.setVisibility(View.GONE);
			}

			// The info tab label differs between delivery and pickup mode.
			if(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY)
			{
				infoButton.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_info_tab));
			}
			else
			{
				infoButton.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_info_tab_pickup));
			}
			// Called without arguments, so the sticky bar's category is derived from the current
			// scroll position.
			setStaticCategoryName();

			// On 7-inch tablets the separate search container shows only in portrait; on other
			// tablets it is always hidden; on phones it is left as it is.
			if(dataset.is7inchTablet(metrics))
			{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					menuCardContainer.findViewById(R.id.searchTextContainer).setVisibility(View.VISIBLE);
				}
				else
				{
					menuCardContainer.findViewById(R.id.searchTextContainer).setVisibility(View.GONE);
				}
			}
			else if(activity.isTablet())
			{
				menuCardContainer.findViewById(R.id.searchTextContainer).setVisibility(View.GONE);
			}

			//Accessibility
			allergensToggleText.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.additives_and_allergens));
			// These spoken descriptions are built from the texts set above, so they must stay
			// after them; each joins a label and the current value with a comma.
			minimalContainer.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_minimum) + ", " + minimumAmount.getText());
			deliveryCostsContainer.setContentDescription(activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_delivery_costs) + ", " + deliveryCostsSimple.getText());
			// Spells out unit abbreviations for screen readers. "km" and "mi." are tested before
			// "m" because "m" occurs inside both; with the order reversed, "2.5 km" would become
			// "2.5 k" followed by the meter word. Only the first matching unit is replaced.
			String distanceTextString = distanceText.getText().toString();
			if(distanceTextString.contains("km"))
			{
				distanceTextString = distanceTextString.replace("km", activity.getString(R.string.accessibility_page, R.string.accessibility_distance_section, R.string.accessibility_distance_kilometer));
			}
			else if(distanceTextString.contains("yd"))
			{
				distanceTextString = distanceTextString.replace("yd", activity.getString(R.string.accessibility_page, R.string.accessibility_distance_section, R.string.accessibility_distance_yard));
			}
			else if(distanceTextString.contains("mi."))
			{
				distanceTextString = distanceTextString.replace("mi.", activity.getString(R.string.accessibility_page, R.string.accessibility_distance_section, R.string.accessibility_distance_mile));
			}
			else if(distanceTextString.contains("m"))
			{
				distanceTextString = distanceTextString.replace("m", activity.getString(R.string.accessibility_page, R.string.accessibility_distance_section, R.string.accessibility_distance_meter));
			}
			deliveryDistanceContainer.setContentDescription(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_distance) + ", " + distanceTextString);
			// Reads the Boolean tag written by setFavoriteButton; a missing tag gives the
			// add-favorite wording.
			favoriteButton.setContentDescription(favoriteButton.getTag() != null && Boolean.parseBoolean(favoriteButton.getTag().toString()) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_delete_button) + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_delete_hint) : activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_add_button) + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_add_hint));

			setTabsContentDescription();
			setPaymentContentDescription();
		}
	}

	/**
	 * Builds the spoken list of payment methods for the info footer's logo row, and does nothing
	 * until showInfo has created infoView. The restaurant's payment methods must be non-null, and
	 * ids are parsed as integers, so a non-numeric id throws NumberFormatException. Only id 0 is
	 * appended without a leading ", "; every other listed id adds ", " first, and ids without a
	 * case add nothing. For example, ids 0 and 18 give the payment_cash and payment_paypal strings
	 * joined by ", ".
	 */
	public void setPaymentContentDescription()
	{
		if(infoView != null)
		{
			String contentDescription = "";
			for(PaymentMethod paymentMethod : restaurant.getPaymentMethods())
			{
				switch(Integer.parseInt(paymentMethod.getId()))
				{
					case 0:
						contentDescription += activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_cash);
						break;
					case 2:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mobile_pin);
						break;
					case 4:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mobile_creditcard);
						break;
					case 20:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mobile_bancontact);
						break;
					case 3:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_ideal);
						break;
					case 15:
						contentDescription += ", "  + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_sofort);
						break;
					case 16:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mrcash);
						break;
					case 13:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_voucher);
						break;
					case 6:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_creditcard);
						break;
					case 18:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_paypal);
						break;
					case 31:
						contentDescription += ", " + activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_payu);
						break;
				}
			}

			LinearLayout paymentLayout = (LinearLayout)infoView.findViewById(R.id.paymentLogos);
			paymentLayout.setContentDescription(contentDescription);
		}
	}

	/**
	 * Each tab's spoken label gains the selected phrase when it is the current tab and a usage
	 * hint otherwise. Because of operator precedence, in pickup mode the info button gets only the
	 * pickup tab label, with neither suffix.
	 */
	public void setTabsContentDescription()
	{
		menucardButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_menu_button) + ", " + (currentTab.equals(TAB_MENU) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) : activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_menu_hint)));
		discountButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_discounts_button) + ", " + (currentTab.equals(TAB_DISCOUNT) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) : activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_discounts_hint)));
		infoButton.setContentDescription(dataset.getOrderingMode() == Dataset.ORDER_PICKUP ? activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_info_tab_pickup) : activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_info_button) + ", " + (currentTab.equals(TAB_INFO) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) : activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_info_hint)));
		ratingsButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_reviews_button) + ", " + (currentTab.equals(TAB_REVIEW) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) : activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_reviews_hint)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the list's top-left corner as x and y in window coordinates.
	 */
	public int[] getListviewPosition() {
		int[] viewPosition = new int[2];
		menucardList.getLocationInWindow(viewPosition);
		return viewPosition;
	}

	/**
	 * Measured width, which is 0 before the list has been measured.
	 */
	public int getListWidth() {
		return menucardList.getMeasuredWidth();
	}

	/**
	 * The sticky category bar is hidden while row 0, the header, is the first visible row and on
	 * every tab other than the menu; otherwise it shows and its selected category follows the
	 * scroll position.
	 */
	@Override
	protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(currentTab.equals(TAB_MENU))
		{
			if(firstVisibleItem == 0)
			{
				staticCategoryLayout.setVisibility(View.GONE);
			}
			else
			{
				staticCategoryLayout.setVisibility(View.VISIBLE);
				setStaticCategoryName();
			}
		}
		else
		{
			staticCategoryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A zero-distance smooth scroll replaces any running fling, which halts the list; before API 8
	 * the method does not exist, so a plain zero scroll is used.
	 */
	@TargetApi(8)
	@Override
	public void stopScrolling()
	{
		if(Build.VERSION.SDK_INT >= 8)
		{
			menucardList.smoothScrollBy(0, 0);
		}
		else
		{
			menucardList.scrollBy(0, 0);
		}
	}

	@Override
	public void scrollToTop()
	{
		// Position 0 is the header row, so this brings the header back into view.
		menucardList.setSelection(0);
	}

	/**
	 * Redraws the favorite icon from dataset favorites and stores the state as a Boolean tag that
	 * resetTexts also reads. The button is looked up lazily because it is bound in initLayout only
	 * when a restaurant existed. The lookup key is "C", the country code, "R" and the restaurant's
	 * storage identifier, so country code "AB" and identifier "123" give "CABR123". Without a
	 * country or restaurant there is no key and the button shows as not favorite.
	 */
	public void setFavoriteButton()
	{
		if(favoriteButton == null && contentHeader != null)
		{
			favoriteButton = (ImageView) contentHeader.findViewById(R.id.favoriteButton);
		}

		if(favoriteButton != null)
		{
			String storageIdentifier = null;
			if(dataset.getCurrentCountry() != null && restaurant != null)
			{
				storageIdentifier = "C" + dataset.getCurrentCountry().getCountryCode() + "R" + restaurant.getStorageIdentifier();
			}

			if(storageIdentifier != null && dataset.getFavorites().get(storageIdentifier) != null)
			{
				favoriteButton.setImageDrawable(VectorDrawableCompat.create(getResources(),R.drawable.ic_ta_favorite_on, null));
				favoriteButton.setTag(true);
			}
			else
			{
				favoriteButton.setImageDrawable(VectorDrawableCompat.create(getResources(),R.drawable.ic_ta_favorite_off, null));
				favoriteButton.setTag(false);
			}

			favoriteButton.setContentDescription(favoriteButton.getTag() != null && Boolean.parseBoolean(favoriteButton.getTag().toString()) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_delete_button) + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_delete_hint) : activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_add_button) + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_add_hint));
		}
	}

	/**
	 * Returns 0 while the list has not been created.
	 */
	public int getListPosition()
	{
		return menucardList != null ? menucardList.getFirstVisiblePosition() : 0;
	}

	/**
	 * Falls back to TAB_MENU when no tab has been recorded.
	 */
	public String getTabView()
	{
		return currentTab != null ? currentTab : TAB_MENU;
	}

	/**
	 * Records the tab even while detached so getTabView stays accurate, but styles the buttons
	 * only while the fragment is attached, since getResources needs an attached fragment.
	 */
	@SuppressLint("NewApi")
	private void setTabView(String tab_tag)
	{
		currentTab = tab_tag;

		if(activity != null && isAdded())
		{
			int tab_selected;
			int tab_unselected;

			if(activity.isTablet())
			{
				tab_selected = R.drawable.tab_selected_tablet;
			}
			else
			{
				tab_selected = R.drawable.tab_selected;
			}

			if(activity.isTablet())
			{
				tab_unselected = R.drawable.tab_unselected_tablet;
			}
			else
			{
				tab_unselected = R.drawable.tab_unselected;
			}

			// Exactly the button matching the tag gets the primary color and selected background,
			// the others grey and unselected; an unknown tag leaves all four unselected.
			if (tab_tag.equals(TAB_MENU))
			{
				menucardButton.setTextColor(getResources().getColor(R.color.primary_color));

				if(Build.VERSION.SDK_INT >= 16)
				{
					menucardButton.setBackground(getResources().getDrawable(tab_selected));
				}
				else
				{
					menucardButton.setBackgroundDrawable(getResources().getDrawable(tab_selected));
				}
			} else
			{
				menucardButton.setTextColor(getResources().getColor(R.color.grey));

				if(Build.VERSION.SDK_INT >= 16)
				{
					menucardButton.setBackground(getResources().getDrawable(tab_unselected));
				}
				else
				{
					menucardButton.setBackgroundDrawable(getResources().getDrawable(tab_unselected));
				}
			}

			if (tab_tag.equals(TAB_REVIEW))
			{
				ratingsButton.setTextColor(getResources().getColor(R.color.primary_color));

				if(Build.VERSION.SDK_INT >= 16)
				{
					ratingsButton.setBackground(getResources().getDrawable(tab_selected));
				}
				else
				{
					ratingsButton.setBackgroundDrawable(getResources().getDrawable(tab_selected));
				}
			}
			else
			{
				ratingsButton.setTextColor(getResources().getColor(R.color.grey));

				if(Build.VERSION.SDK_INT >= 16)
				{
					ratingsButton.setBackground(getResources().getDrawable(tab_unselected));
				}
				else
				{
					ratingsButton.setBackgroundDrawable(getResources().getDrawable(tab_unselected));
				}
			}

			if (tab_tag.equals(TAB_INFO))
			{
				infoButton.setTextColor(getResources().getColor(R.color.primary_color));

				if(Build.VERSION.SDK_INT >= 16)
				{
					infoButton.setBackground(getResources().getDrawable(tab_selected));
				}
				else
				{
					infoButton.setBackgroundDrawable(getResources().getDrawable(tab_selected));
				}
			} else
			{
				infoButton.setTextColor(getResources().getColor(R.color.grey));

				if(Build.VERSION.SDK_INT >= 16)
				{
					infoButton.setBackground(getResources().getDrawable(tab_unselected));
				}
				else
				{
					infoButton.setBackgroundDrawable(getResources().getDrawable(tab_unselected));
				}
			}

			if (tab_tag.equals(TAB_DISCOUNT))
			{

				discountButton.setTextColor(getResources().getColor(R.color.primary_color));

				if(Build.VERSION.SDK_INT >= 16)
				{
					discountButton.setBackground(getResources().getDrawable(tab_selected));
				}
				else
				{
					discountButton.setBackgroundDrawable(getResources().getDrawable(tab_selected));
				}
			} else
			{
				discountButton.setTextColor(getResources().getColor(R.color.grey));

				if(Build.VERSION.SDK_INT >= 16)
				{
					discountButton.setBackground(getResources().getDrawable(tab_unselected));
				}
				else
				{
					discountButton.setBackgroundDrawable(getResources().getDrawable(tab_unselected));
				}
			}

			setTabsContentDescription();
		}
	}

	/**
	 * Shows the menu tab and selects list position position, which counts the header as row 0.
	 * Coming from another tab, the list is detached and any info footer removed before the menu
	 * adapter is refilled; while already on the menu tab the same adapter is refilled and only
	 * notified.
	 */
	@SuppressLint("NewApi")
	public void showMenucard(ArrayList<Category> menu, HashMap<String, ArrayAdapter<String>> productHash,final int position)
	{
		setTabView(TAB_MENU);

		if(listAdapter == null || !(listAdapter instanceof MenuCardListAdapter))
		{
			menucardList.setAdapter(null);
			menucardList.setOnItemClickListener(null);

			if (infoView != null)
			{
				removeInfoView();
			}
		}

		// Stored for setStaticCategoryName and setFocusProduct, which translate between categories
		// and list rows.
		this.menu = menu;
		this.productHash = productHash;

		// The adapter is reset with the new menu, then gets one section per category in menu order
		// with that category's product adapter from productHash; a category id missing from
		// productHash passes null to addSection.
		if (menucardAdapter != null)
		{
			menucardAdapter.resetMenucard(menu);
		}
		else
		{
			menucardAdapter = new MenuCardListAdapter((MenuCardActivity) activity, menu);
		}

		for(Category cat:menu)
		{
			menucardAdapter.addSection(cat.getName(), this.productHash.get(cat.getCatid()));
		}

		if(listAdapter != null && listAdapter instanceof MenuCardListAdapter)
		{
			menucardAdapter.notifyDataSetChanged();
		}
		else
		{
			menucardList.setAdapter(menucardAdapter);
			listAdapter = menucardAdapter;
		}

		menucardList.setSelection(position);
	}

	/**
	 * Selects a category in the sticky bar. With exactly one argument that index is used;
	 * otherwise it is derived from the first visible list row, counting each category as its
	 * product count plus one header row. Example with 3 and 5 products: first visible 3 gives
	 * running total 4 > 3, so category 0; first visible 4 gives 4, not greater, then 10 > 4, so
	 * category 1. A row past every total selects nothing. Nothing happens before showMenucard has
	 * set menu.
	 */
	public void setStaticCategoryName(int... catPos)
	{
		if(menu != null)
		{
			int categoryPosition = 0;
			boolean foundCategory = false;

			if(catPos == null || catPos.length != 1)
			{
				int listPosition = menucardList.getFirstVisiblePosition();
				int pos = 0;
				for(int i=0; i<menu.size(); i++)
				{
					pos += (productHash.get(menu.get(i).getCatid())).getCount() + 1;
					if(pos > listPosition)
					{
						categoryPosition = i;
						foundCategory = true;
						break;
					}
				}
			}
			else
			{
				categoryPosition = catPos[0];
				foundCategory = true;
			}

			if(foundCategory)
			{
				if (categoryAdapter != null)
				{
					categoryAdapter.setSelectedPosition(categoryPosition);
				}

				// The category description and times lines are always hidden here, whichever
				// category is selected.
				staticCategoryDescription.setVisibility(View.GONE);
				staticCategoryTimes.setVisibility(View.GONE);

				// The bar is relaid out on a later pass after the hidden lines and new selection
				// take effect; the posted call is skipped once the activity is finishing or the
				// fragment is detached.
				staticCategoryLayout.post(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing() && isAdded()) {
							staticCategoryLayout.requestLayout();
						}
					}
				});
			}
		}
	}

	/**
	 * Scrolls the menu list to product index of category cat, on the menu tab only. The target row
	 * is the sum of product count plus one over earlier categories, plus index plus one; with 3
	 * products in category 0, cat 1 and index 2 give 4 + 3 = 7. A cat outside the menu leaves
	 * found false and nothing moves.
	 */
	@SuppressLint("NewApi")
	public void setFocusProduct(int cat, int index, final boolean animation)
	{
		if(currentTab.equals(TAB_MENU) && menu != null)
		{
			int pos = 0;
			boolean found = false;

			// each category takes one row for its header plus one per product
			for(int i=0; i<menu.size(); i++)
			{
				if(found)
				{
					break;
				}
				else
				if(i==cat)
				{
					pos += index+1;
					found = true;
				}
				else
				{
					pos += menu.get(i).getProductlist().size() + 1;
				}
			}

			if(found){
			final int productPosition = pos;
			// When the sticky bar is still hidden it is shown and the list jumps to row 1 first,
			// so the posted scroll below runs after a layout pass in which the bar is visible.
			if(staticCategoryLayout.getVisibility() != View.VISIBLE)
			{
				staticCategoryLayout.setVisibility(View.VISIBLE);
				menucardList.setSelection(1);
			}

			// Posted so the scroll runs after pending layout, and skipped once the activity is
			// finishing or the fragment is detached.
			menucardList.post(new Runnable() {
				@Override
				public void run()
				{
					if(!activity.isFinishing() && isAdded())
					{
							// The target row is placed just below the sticky bar, at bar height
							// minus offset from the top. Normally the offset is the medium
							// dimension; for row 1 it is the header info height minus menu_offset,
							// or menu_offset alone while that view has no height yet.
							int offset = getResources().getDimensionPixelSize(dataset.isTablet() ? R.dimen.medium_tablet : R.dimen.medium);

							if(productPosition == 1)
							{
								if (headerRestaurantInfo.getHeight() > 0)
								{
									offset = headerRestaurantInfo.getHeight() - getResources().getDimensionPixelSize(R.dimen.menu_offset);
								}
								else
								{
									offset = getResources().getDimensionPixelSize(R.dimen.menu_offset);
								}
							}

							// Animates only when asked to and on API 11 or later, where
							// smoothScrollToPositionFromTop exists; otherwise the list jumps.
							if(animation == true && Build.VERSION.SDK_INT >= 11)
							{
								menucardList.smoothScrollToPositionFromTop(productPosition, staticCategoryLayout.getHeight() - offset );
							}
							else
							{
								menucardList.setSelectionFromTop(productPosition, staticCategoryLayout.getHeight() - offset );
							}
						}
					}
			});
		  }
		}
	}

	public String getSearchText()
	{
		return searchMenucardBar.getText().toString();
	}

	public void clearSearchText()
	{
		searchMenucardBar.getText().clear();
	}

	public void setHeaderInfoVisibility(boolean isVisible)
	{
		if(isVisible)
		{
			headerInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			headerInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebinds the search field with new text, hint and caller watcher. It acts only on phones and
	 * on 7-inch tablets in portrait, the cases where the field is shown. searchText must be
	 * non-null, because its length is read below.
	 */
	public void resetEditSearchText(String searchText, String hint, TextWatcher watcher)
	{
		if(!dataset.isTablet() || (dataset.is7inchTablet(metrics) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			// Old watchers are removed before setText so the new text does not reach the previous
			// callbacks; the new caller watcher is added only after the text is set, so it does
			// not fire for it either.
			if(textWatcher != null)
			{
				searchMenucardBar.removeTextChangedListener(textWatcher);
			}

			if(requestFocusWatcher != null)
			{
				searchMenucardBar.removeTextChangedListener(requestFocusWatcher);
			}

			searchMenucardBar.setText(searchText);
			searchMenucardBar.setHint(hint);

			searchMenucardBar.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View arg0, int arg1, KeyEvent arg2)
				{
					// Back and search keys hide the keyboard and drop focus, but returning false
					// lets the key continue to its default handling.
					if((arg1 == KeyEvent.KEYCODE_BACK) || (arg1 == KeyEvent.KEYCODE_SEARCH))
					{
						InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(searchMenucardBar.getWindowToken(), 4);
						searchMenucardBar.clearFocus();
					}

					return false;
				}
			});

			searchMenucardBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Done and unspecified actions hide the keyboard, clear focus and return false
					// so default processing still runs; any other action is consumed by returning
					// true.
					boolean handled = true;
					if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED))
					{
						InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(searchMenucardBar.getWindowToken(), 4);
						searchMenucardBar.clearFocus();
						handled = false;
					}

					return handled;
				}
			});
			textWatcher = watcher;

			// Shows the clear button while the field has text and hides it when the field is
			// empty.
			requestFocusWatcher = new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					if(s.toString().length() > 0)
					{
						clearSearchText.setVisibility(View.VISIBLE);
					}
					else
					{
						clearSearchText.setVisibility(View.GONE);
					}
				}
			};

			if(textWatcher != null)
			{
				searchMenucardBar.addTextChangedListener(textWatcher);
			}
			searchMenucardBar.addTextChangedListener(requestFocusWatcher);

			// Gaining focus switches the activity header's layout mode.
			searchMenucardBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if(hasFocus)
					{
						activity.getHeader().setLayoutMode(0, true);
					}
				}
			});

			// The initial visibility is set by hand because the watcher only reacts to later
			// edits.
			if(searchText.length() > 0)
			{
				clearSearchText.setVisibility(View.VISIBLE);
			}
			else
			{
				clearSearchText.setVisibility(View.GONE);
			}

			clearSearchText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clearing through setText fires both watchers, so the button hides and the
					// caller's watcher sees empty text.
					searchMenucardBar.setText("");
				}
			});
		}
	}

	/**
	 * Shows reviews. With clearAdapter the adapter is emptied and set on the list again; otherwise
	 * ratingList is appended as the next page. A loading row stays last while numOfRatings exceeds
	 * the rows present: with 25 reviews, a first page of 10 gives 10 rows plus loading; the next
	 * call drops the trailing row and appends 10, giving 20 plus loading; a page of 5 reaches 25
	 * with no loading row. Position -1 keeps the scroll.
	 */
	@SuppressLint("NewApi")
	public void showRatings(ArrayList<Rating> ratingList, int position, boolean clearAdapter)
	{
		EventTrackerManager.trackReviewTab();
		setTabView(TAB_REVIEW);

		if(clearAdapter)
		{
			menucardList.setAdapter(null);
			menucardList.setOnItemClickListener(null);

			if (infoView != null) {
				removeInfoView();
			}
		}

		// The adapter is created empty on first use; on later calls the trailing row is dropped
		// before appending, which removes the loading row a previous call left at the end.
		if(ratingsAdapter == null)
		{
			ratingsAdapter = new RatingsListAdapter(activity, new ArrayList<Rating>());
		}
		else
		{
			if(ratingsAdapter.getCount() > 0)
			{
				ratingsAdapter.remove(ratingsAdapter.getItem(ratingsAdapter.getCount() - 1));
			}
		}

		if(clearAdapter)
		{
			ratingsAdapter.clear();
			menucardList.setAdapter(ratingsAdapter);
			listAdapter = ratingsAdapter;
		}

		if(ratingList != null)
		{
			for (Rating rating : ratingList)
			{
				ratingsAdapter.add(rating);
			}
		}

		// numOfRatings is parsed as an integer, so a non-numeric count throws
		// NumberFormatException.
		if(restaurant.getNumOfRatings() != null && Integer.parseInt(restaurant.getNumOfRatings()) > ratingsAdapter.getCount())
		{
			Rating loadingRating = new Rating();
			loadingRating.setLoadingElement(true);
			ratingsAdapter.add(loadingRating);
		}

		if(position != -1)
		{
			menucardList.setSelection(position);
		}

		ratingsAdapter.notifyDataSetChanged();
	}

	/**
	 * Switches to the info tab: the list adapter is removed, any old footer and its map fragments
	 * go through removeInfoView, and a new footer is inflated, filled from restaurant and added
	 * under the list. listAdapter becomes null, so the next show call sets its own adapter again.
	 */
	@SuppressLint("NewApi")
	public void showInfo()
	{
		EventTrackerManager.trackInfoTab();
		setTabView(TAB_INFO);

		listAdapter = null;
		menucardList.setAdapter(null);
		menucardList.setOnItemClickListener(null);
		// Moves focus to the info button even in touch mode.
		infoButton.requestFocusFromTouch();

		if (infoView != null)
		{
				removeInfoView();
		}

		if(restaurant != null)
		{
			if (activity.isTablet())
			{
				infoView = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.menu_card_info_tablet, null);
			}
			else
			{
				infoView = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.menu_card_info, null);
			}

			ViewCompat.setImportantForAccessibility(infoView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

			TextView slogan = (TextView) infoView.findViewById(R.id.slogan);
			if (restaurant.getSlogan() != null && restaurant.getSlogan().length() > 0)
			{
				slogan.setText(restaurant.getSlogan());
				slogan.setVisibility(View.VISIBLE);
			} else
			{
				slogan.setVisibility(View.GONE);
			}

			TextView addressLabel = (TextView) infoView.findViewById(R.id.address);
			addressLabel.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_address));
			TextView address = (TextView) infoView.findViewById(R.id.addressText);
			address.setVisibility(View.VISIBLE);

			// A blank formatted address is replaced by the no-address text.
			if (restaurant.getFormattedAddress(dataset.getCurrentCountry(), false).trim().length() > 0)
			{
				address.setText(restaurant.getFormattedAddress(dataset.getCurrentCountry(), false));
			}
			else
			{
				address.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_restaurant_no_address));
			}

			// Postcode and city are filled only when present; otherwise those views keep their
			// layout visibility.
			if(restaurant.getPostcode() != null)
			{
				TextView postcode = (TextView) infoView.findViewById(R.id.postcodeText);
				postcode.setText(restaurant.getPostcode());
				postcode.setVisibility(View.VISIBLE);
			}

			if(restaurant.getCity() != null)
			{
				TextView cityText = (TextView) infoView.findViewById(R.id.cityText);
				cityText.setText(restaurant.getCity());
				cityText.setVisibility(View.VISIBLE);
			}


			TextView openingHours = (TextView) infoView.findViewById(R.id.openingHours);
					 
			if(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY)
			{
				openingHours.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_delivery_times));
			}
			else
			{
				openingHours.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_pickup_times));
			}

			// Times arrive as full timestamps and are shown as hour and minute only; the fixed
			// English locale keeps parsing and output independent of the device locale.
			DateFormat dfmcomplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			DateFormat dfmsimple = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

			// Each window with both times becomes "HH:mm - HH:mm", or the closed label when start
			// and end are both at midnight, joined by ", " after the today label; 11:00-14:00 and
			// 17:00-22:00 give "11:00 - 14:00, 17:00 - 22:00". A window that fails to parse adds
			// no text, but the separator step still runs for it.
			if (restaurant.getTimesToday(dataset.getOrderingMode()) != null && !restaurant.getTimesToday(dataset.getOrderingMode()).isEmpty())
			{
				TakeawayTextView deliveryToday = (TakeawayTextView) infoView.findViewById(R.id.deliveryTodayText);

				String text = "";
				int i = 1;
				for (DeliveryWindow deliveryWindow : restaurant.getTimesToday(dataset.getOrderingMode()))
				{
					if (deliveryWindow.getStartTime() != null && deliveryWindow.getEndTime() != null)
					{
						try
						{
							Calendar open = Calendar.getInstance();
							open.setTime(dfmcomplex.parse(deliveryWindow.getStartTime()));

							Calendar close = Calendar.getInstance();
							close.setTime(dfmcomplex.parse(deliveryWindow.getEndTime()));

							if(open.get(Calendar.HOUR_OF_DAY) == 0 && open.get(Calendar.MINUTE) == 0 && close.get(Calendar.HOUR_OF_DAY) == 0 && close.get(Calendar.MINUTE) == 0)
							{
								text += activity.getString(R.string.menu_page, R.string.info_section, R.string.info_closed);
							}
							else
							{
								text += dfmsimple.format(dfmcomplex.parseObject(deliveryWindow.getStartTime())) + " - " + dfmsimple.format(dfmcomplex.parseObject(deliveryWindow.getEndTime()));
							}
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						if (i < restaurant.getTimesToday(dataset.getOrderingMode()).size())
						{
							text += ", ";
						}
						i += 1;
					}
				}

				deliveryToday.setText(activity.getString(R.string.menu_page, R.string.info_section,R.string.info_delivery_today) + text);
				deliveryToday.setVisibility(View.VISIBLE);
			}
			
			// Same formatting as for today, applied to tomorrow's windows with the tomorrow label.
			if(restaurant.getTimesTomorrow(dataset.getOrderingMode()) != null && !restaurant.getTimesTomorrow(dataset.getOrderingMode()).isEmpty())
			{
				TakeawayTextView deliveryTomorrow = (TakeawayTextView) infoView.findViewById(R.id.deliveryTomorrowText);

				String text = "";
				int i = 1;
				for (DeliveryWindow deliveryWindow : restaurant.getTimesTomorrow(dataset.getOrderingMode()))
				{
					if (deliveryWindow.getStartTime() != null && deliveryWindow.getEndTime() != null)
					{
						try
						{
							Calendar open = Calendar.getInstance();
							open.setTime(dfmcomplex.parse(deliveryWindow.getStartTime()));

							Calendar close = Calendar.getInstance();
							close.setTime(dfmcomplex.parse(deliveryWindow.getEndTime()));

							if(open.get(Calendar.HOUR_OF_DAY) == 0 && open.get(Calendar.MINUTE) == 0 && close.get(Calendar.HOUR_OF_DAY) == 0 && close.get(Calendar.MINUTE) == 0)
							{
								text += activity.getString(R.string.menu_page, R.string.info_section, R.string.info_closed);
							}
							else
							{
								text += dfmsimple.format(dfmcomplex.parseObject(deliveryWindow.getStartTime())) + " - " + dfmsimple.format(dfmcomplex.parseObject(deliveryWindow.getEndTime()));
							}
						} catch (ParseException e)
						{
							e.printStackTrace();
						}

						if (i < restaurant.getTimesTomorrow(dataset.getOrderingMode()).size())
						{
							text += ", ";
						}
						i += 1;
					}
				}

				deliveryTomorrow.setText(activity.getString(R.string.menu_page, R.string.info_section,R.string.info_delivery_tomorrow) + text);
				deliveryTomorrow.setVisibility(View.VISIBLE);
			}
			
			TextView deliveryCostsLabel = (TextView) infoView.findViewById(R.id.deliveryCosts);
			deliveryCostsLabel.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_delivery));
			
			TextView orderFrom = (TextView) infoView.findViewById(R.id.orderFromText);
			// The minimum order line shows only when the restaurant has a minimum amount.
			if(restaurant.getMinimumAmount() != null)
			{
				orderFrom.setVisibility(View.VISIBLE);
				orderFrom.setText(activity.getString(R.string.menu_page, R.string.info_section,R.string.info_delivery_from) + activity.getCurrencyInstance(restaurant.getMinimumAmount()));
			}

			TextView deliveryCostsText = (TextView) infoView.findViewById(R.id.deliveryCostsText);
			// Each delivery cost tier adds one phrase, joined by ", ". A zero cost shows the free
			// label whatever its bounds; a cost with a nonzero from or to bound fills the
			// template's $costs, $min and $max with formatted amounts; a cost with both bounds
			// zero shows only the amount.
			if(!restaurant.getDeliveryCosts().isEmpty())
			{
				String deliveryCosts = activity.getString(R.string.menu_page, R.string.info_section, R.string.info_delivery_costs);

				DeliveryCosts cost;
				for(int i=0; i<restaurant.getDeliveryCosts().size(); i++)
				{
					cost = restaurant.getDeliveryCosts().get(i);

					if(cost.getCosts().compareTo(BigDecimal.ZERO) == 0)
					{
						deliveryCosts += activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_free);
					}
					else if(cost.getFrom().compareTo(BigDecimal.ZERO) != 0 || cost.getTo().compareTo(BigDecimal.ZERO) != 0)
					{
						String costs = activity.getString(R.string.menu_page, R.string.info_section, R.string.info_delivery_costs_from_to);
						costs = costs.replace("$costs", activity.getCurrencyInstance(cost.getCosts()));
						costs = costs.replace("$min", 	activity.getCurrencyInstance(cost.getFrom()));
						costs = costs.replace("$max", 	activity.getCurrencyInstance(cost.getTo()));

						deliveryCosts += costs;
					}
					else
					{
						deliveryCosts += activity.getCurrencyInstance(cost.getCosts());
					}

					if(i < restaurant.getDeliveryCosts().size()-1)
					{
						deliveryCosts += ", ";
					}
				}

				deliveryCostsText.setText(deliveryCosts);
				deliveryCostsText.setVisibility(View.VISIBLE);
			}

			// In pickup mode the whole delivery section is hidden after being filled.
			if(dataset.getOrderingMode() == Dataset.ORDER_PICKUP)
			{
				deliveryCostsLabel.setVisibility(View.GONE);
				orderFrom.setVisibility(View.GONE);
				deliveryCostsText.setVisibility(View.GONE);
			}
			
			TextView payment = (TextView) infoView.findViewById(R.id.payment);
			payment.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_payment));

			// Logos are rebuilt from scratch each time, so old images are removed first.
			if(restaurant.getPaymentMethods() != null)
			{
				LinearLayout paymentLayout = (LinearLayout)infoView.findViewById(R.id.paymentLogos);
				paymentLayout.removeAllViews();
				
				ImageView paymentImage;
				int width = 0;
				int height = 0;
				boolean showPayment = true;

				// Tablets use larger logo sizes; every logo gets the same fixed width and height.
				if(activity.isTablet())
				{
					width = getResources().getDimensionPixelSize(R.dimen.xxxlarge);
					height = getResources().getDimensionPixelSize(R.dimen.xxlarge);
				}
				else
				{
					width = getResources().getDimensionPixelSize(R.dimen.xxlarge);
					height = getResources().getDimensionPixelSize(R.dimen.xlarge);
				}

				for(PaymentMethod paymentMethod : restaurant.getPaymentMethods())
				{
					paymentImage = new ImageView(activity);
					showPayment = true;

					// Ids 2, 4 and 20 are left out in pickup mode; id 6 uses another image when
					// dataset.isCountry("180") holds; any id without a case shows the cash image.
					// A non-numeric id throws NumberFormatException.
					switch(Integer.parseInt(paymentMethod.getId()))
					{
						case 0:
							paymentImage.setImageResource(R.drawable.payment_cash);
							break;

						case 2:
							paymentImage.setImageResource(R.drawable.payment_pin_home);

							if(dataset.getOrderingMode() == Dataset.ORDER_PICKUP)
							{
								showPayment = false;
							}

							break;

						case 4:
							paymentImage.setImageResource(R.drawable.payment_creditcard_home);

							if(dataset.getOrderingMode() == Dataset.ORDER_PICKUP)
							{
								showPayment = false;
							}
							break;

						case 20:
							paymentImage.setImageResource(R.drawable.payment_bancontact_home);

							if(dataset.getOrderingMode() == Dataset.ORDER_PICKUP)
							{
								showPayment = false;
							}
							break;

						case 3:
							paymentImage.setImageResource(R.drawable.payment_ideal);
							break;

						case 15:
							paymentImage.setImageResource(R.drawable.payment_sofort);
							break;

						case 16:
							paymentImage.setImageResource(R.drawable.payment_mrcash);
							break;

						case 13:
							paymentImage.setImageResource(R.drawable.payment_voucher);
							break;

						case 6:
							if(dataset.isCountry("180"))
							{
								paymentImage.setImageResource(R.drawable.payment_creditcard_pl);
								break;
							}

							paymentImage.setImageResource(R.drawable.payment_creditcard);
							break;

						case 18:
							paymentImage.setImageResource(R.drawable.payment_paypal);
							break;

						case 30:
							paymentImage.setImageResource(R.drawable.payment_android_pay);
							break;

						case 31:
							paymentImage.setImageResource(R.drawable.payment_payu);
							break;

						default:
							paymentImage.setImageResource(R.drawable.payment_cash);
							break;
					}

					if(showPayment)
					{
						paymentImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
						paymentLayout.addView(paymentImage);
					}
				}

				paymentLayout.requestLayout();

				// The spoken description is refreshed after the logos are rebuilt.
				setPaymentContentDescription();
			}

			// The colophon block shows only when dataset.isCountry matches "5" or "2"; otherwise
			// it is hidden.
			if(dataset.isCountry("5") || dataset.isCountry("2"))
			{
				infoView.findViewById(R.id.colophon_info).setVisibility(View.VISIBLE);

				String name;
				TakeawayTextView textView;
						
				
				// The title line uses the restaurant name as its value, so it hides exactly when
				// the name is null or empty.
				textView = (TakeawayTextView)infoView.findViewById(R.id.title);
				name = activity.getString(R.string.menu_page, R.string.colophon_section, R.string.colophon_colophon);
				setColophonLine(textView, name, restaurant.getName());
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.restaurantName);
				name = "";
				setColophonLine(textView, name, restaurant.getName());
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.address1);
				name = "";
				// Street and house number are joined with a space, dropping null parts; when both
				// are null the value is empty and the line hides.
				setColophonLine(textView, name, (restaurant.getColophonStreet() == null ? "" : restaurant.getColophonStreet() + " ") + (restaurant.getColophonHouseNumber() == null ? "" : restaurant.getColophonHouseNumber()));
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.address2);
				name = "";
				setColophonLine(textView, name, (restaurant.getColophonPostcode() == null ? "" : restaurant.getColophonPostcode() + " ") + (restaurant.getColophonCity() == null ? "" : restaurant.getColophonCity()));
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.owner);
				name = activity.getString(R.string.menu_page, R.string.colophon_section, R.string.colophon_owner);
				setColophonLine(textView, name, restaurant.getOwner());
														
				textView = (TakeawayTextView)infoView.findViewById(R.id.vat);
				name = activity.getString(R.string.menu_page, R.string.colophon_section, R.string.colophon_restaurant_vat);
				setColophonLine(textView, name, restaurant.getVatNumber());
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.register);
				name = activity.getString(R.string.menu_page, R.string.colophon_section, R.string.colophon_commercial_register);
				setColophonLine(textView, name, restaurant.getCommercialRegister());
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.registration);
				name = activity.getString(R.string.menu_page, R.string.colophon_section, R.string.colophon_registration_number);
				setColophonLine(textView, name, restaurant.getRegistrationNumber());
				
				textView = (TakeawayTextView)infoView.findViewById(R.id.email);
				name = activity.getString(R.string.menu_page, R.string.colophon_section, R.string.colophon_email);
				// The email line uses the current country's address, so
				// dataset.getCurrentCountry() must be non-null here.
				setColophonLine(textView, name, dataset.getCurrentCountry().getEmail());
			}
			else
			{
				infoView.findViewById(R.id.colophon_info).setVisibility(View.GONE);
			}
			
			// Added as a non-selectable footer after the list's adapter was cleared above.
			menucardList.addFooterView(infoView, null, false);

			smallMapsContent = (MapWrapperLayout)infoView.findViewById(R.id.smallMapsContainer);
			// The small map is skipped with accessibility enabled, without Play Services, or when
			// either coordinate is missing.
			if (activity.isAccessibilityEnabled() || !dataset.checkPlayServices(activity) || restaurant.getLatitude() == null || restaurant.getLongitude() == null) {
				smallMapsContent.setVisibility(View.GONE);
			}
			else {
				smallMapFragment = WorkaroundMapFragment.newInstance();

				// executePendingTransactions runs the commit at once, so the fragment is attached
				// before getMapAsync is called on it.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.smallMapsContainer, smallMapFragment);
				fragmentTransaction.commit();

				getFragmentManager().executePendingTransactions();

				smallMapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// The rest of the setup runs only once the map object has been delivered.
						smallMaps = googleMap;
						if (smallMaps != null) {
							if (activity.hasLocationPermission()) {
								smallMaps.setMyLocationEnabled(true);
							}

							smallMapsContent.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_map_button) + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_map_hint));

							int size;

							// Tablets use a larger marker and a larger value for
							// smallMapsContent.init, the sum of two dimensions.
							if (activity.isTablet()) {
								size = R.dimen.xxlarge;
								smallMapsContent.init(smallMaps, getResources().getDimensionPixelSize(R.dimen.xxlarge) + getResources().getDimensionPixelSize(R.dimen.large));
							} else {
								size = R.dimen.xlarge;
								smallMapsContent.init(smallMaps, getResources().getDimensionPixelSize(R.dimen.xlarge) + getResources().getDimensionPixelSize(R.dimen.medium));
							}

							BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.maps_marker_restaurant);
							Bitmap b = bd.getBitmap();
							// The marker bitmap is scaled to a square of the chosen dimension
							// without filtering.
							Bitmap markerIcon = Bitmap.createScaledBitmap(b, getResources().getDimensionPixelSize(size), getResources().getDimensionPixelSize(size), false);
							BitmapDescriptor markerIconDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
							// Coordinates are parsed as doubles, so non-numeric values throw
							// NumberFormatException.
							final LatLng restGeo = new LatLng(Double.parseDouble(restaurant.getLatitude()), Double.parseDouble(restaurant.getLongitude()));
							smallMaps.addMarker(new MarkerOptions()
									.title(restaurant.getName())
									.position(restGeo)
									.icon(markerIconDescriptor));

							// Zoom 13 on an emulator, 16 otherwise, centred on the restaurant.
							CameraPosition cameraPosition = new CameraPosition(restGeo, isEmulator ? 13 : 16, 0, 0);
							smallMaps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

							UiSettings uiSettings = smallMaps.getUiSettings();
							uiSettings.setAllGesturesEnabled(true);
							uiSettings.setCompassEnabled(false);
							uiSettings.setZoomControlsEnabled(false);
							uiSettings.setMyLocationButtonEnabled(false);
							// Returning true consumes marker taps, so the map's default marker
							// behaviour does not run.
							smallMaps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker arg0) {
									return true;
								}
							});
							smallMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
								@Override
								public void onTouch() {
									// Stops the list from intercepting touches, so drags on the
									// map pan it instead of scrolling the list.
									menucardList.requestDisallowInterceptTouchEvent(true);
								}
							});

							smallMaps.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
								@Override
								public void onMapClick(LatLng latLng) {
									// Tapping the small map opens the full map through
									// showMap(true).
									showMap(true);
								}
							});

							// The route is requested only once a location is known: if none yet, a
							// one-shot listener waits for the first fix and removes itself. Both
							// paths make sure getMyLocation is non-null when showRouteOnInfoMap
							// reads it.
							if (activity.hasLocationPermission()) {
								if (smallMaps.getMyLocation() == null) {
									smallMaps.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
										@Override
										public void onMyLocationChange(Location location) {
											if (smallMaps != null && smallMaps.getMyLocation() != null) {
												showRouteOnInfoMap(restGeo);
												smallMaps.setOnMyLocationChangeListener(null);
											}
										}
									});
								} else {
									showRouteOnInfoMap(restGeo);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Hides the line for a null or empty value; otherwise shows the trimmed value, prefixed by
	 * name and ": " when name is non-empty. Name "VAT" with value " 123 " gives "VAT: 123".
	 */
	private void setColophonLine(TakeawayTextView textView, String name, String attribute)
	{
		if(attribute == null || attribute.length() == 0)
		{
			textView.setVisibility(View.GONE);
			return;
		}
		else
		{
			textView.setVisibility(View.VISIBLE);
		}

		if(name == null || name.length() == 0)
		{
			textView.setText(attribute.trim());
		}
		else
		{
			textView.setText(name + ": " + attribute.trim());
		}
	}

	@Override
	public View getContentLayout()
	{
		return menuCardContainer;
	}

	/**
	 * Requests a biking route from the user's location to the restaurant and draws it on the small
	 * map. When smallMaps is set, callers must ensure getMyLocation is non-null. The listener is
	 * registered first; the request is sent only in pickup mode with both positions present. On
	 * success the points are copied into a new polyline of width 10 in the secondary color and the
	 * camera recentres on the restaurant at zoom 15, or 13 on an emulator. The failure and start
	 * callbacks do nothing.
	 */
	private void showRouteOnInfoMap(final LatLng restGeo)
	{
		LatLng userPos = null;
		
		if(smallMaps != null)
		{
			userPos = new LatLng(smallMaps.getMyLocation().getLatitude(), smallMaps.getMyLocation().getLongitude());
		}
		
		Routing routing = new Routing(Routing.TravelMode.BIKING);
		routing.registerListener(new RoutingListener()
		{
			@Override
			public void onRoutingFailure()
			{
			}

			@Override
			public void onRoutingStart()
			{
			}

			@Override
			public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route)
			{
				PolylineOptions polyoptions = new PolylineOptions();
				polyoptions.color(activity.getResources().getColor(R.color.secondary_color));
				polyoptions.width(10);

				polyoptions.addAll(mPolyOptions.getPoints());

				// removeInfoView can clear smallMaps while the request runs, so it is checked
				// again before drawing.
				if(smallMaps != null)
				{
					smallMaps.addPolyline(polyoptions);

					CameraPosition cameraPosition = new CameraPosition(restGeo, isEmulator ? 13 : 15, 0, 0);
					smallMaps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		});
		
		if(dataset.getOrderingMode() == Dataset.ORDER_PICKUP && userPos != null && restGeo != null)
		{
			routing.execute(userPos, restGeo);
		}
	}


	/**
	 * Removes the map fragments held in mMapFragment and smallMapFragment and clears maps and
	 * smallMaps before dropping the info footer from the list.
	 */
	private void removeInfoView()
	{
		if (mMapFragment != null)
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.remove(mMapFragment);
			fragmentTransaction.commit();
		}

		if (smallMapFragment != null)
		{
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.remove(smallMapFragment);
			fragmentTransaction.commit();
			// Only smallMapFragment is reset to null; showInfo creates a new one each time it
			// builds the map.
			smallMapFragment = null;
		}

		maps = null;
		smallMaps = null;

		// The footer goes last, after its map fragments were removed.
		menucardList.removeFooterView(infoView);
	}

	/**
	 * Shows the restaurant information line in the header, or hides it when there is none. Tapping
	 * it opens the full text in a dialog only when the text is shown ellipsized. The layout
	 * request is posted so it runs after the view is attached, and is skipped once detached or
	 * finishing. The allergens toggle shows when the menu has allergens or additives.
	 */
	public void setRestaurantInfo()
	{
		setAllergensToggleVisibility(restaurant.hasAllergens(), restaurant.hasAdditives());
		if(restaurant.getInformation() != null)
		{
			headerRestaurantInfo.setText(restaurant.getInformation());
			headerRestaurantInfo.setVisibility(View.VISIBLE);
			headerRestaurantInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// getLayout is null until the text has been laid out, in which case a tap does
					// nothing.
					Layout layout = headerRestaurantInfo.getLayout();
					if (layout != null) {
						int lineCount = layout.getLineCount();
						if (lineCount > 0) {
							for (int i = 0; i < lineCount; i++) {
								if (layout.getEllipsisCount(i) > 0) {
									TakeawayAlertDialog alert = new TakeawayAlertDialog(activity, activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), restaurant.getInformation(), null, null);
									activity.showTakeawayDialog(alert, null);
								}
							}
						}
					}
				}
			});
		}
		else
		{
			headerRestaurantInfo.setVisibility(View.GONE);
		}

		contentHeader.post(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing() && isAdded()) {
					contentHeader.requestLayout();
				}
			}
		});
	}

	/**
	 * Mirrors showMenucard for deals. Coming from another tab, the list is detached and any info
	 * footer removed; the discount adapter is then cleared and refilled from discounts, with null
	 * giving an empty list, and either notified or set on the list. Position -1 keeps the current
	 * scroll.
	 */
	@SuppressLint("NewApi")
	public void showDiscounts(ArrayList<Discount> discounts, int position)
	{
		EventTrackerManager.trackDiscountTab();
		setTabView(TAB_DISCOUNT);

		if(listAdapter == null || !(listAdapter instanceof MenuCardDiscountListAdapter))
		{
			menucardList.setAdapter(null);
			menucardList.setOnItemClickListener(null);

			if (infoView != null)
			{
				removeInfoView();
			}
		}

		if(discountAdapter != null)
		{
			discountAdapter.clear();
		}
		else
		{
			discountAdapter = new MenuCardDiscountListAdapter(activity, new ArrayList<Discount>());
		}

		if(discounts != null)
		{
			for (Discount discount : discounts)
			{
				discountAdapter.add(discount);
			}
		}

		if(listAdapter != null && listAdapter instanceof MenuCardDiscountListAdapter)
		{
			discountAdapter.notifyDataSetChanged();
		}
		else
		{
			menucardList.setAdapter(discountAdapter);
			listAdapter = discountAdapter;
		}

		if(position != -1)
		{
			menucardList.setSelection(position);
		}
	}

	/**
	 * The deals tab shows only when the restaurant has at least one discount; restaurant must be
	 * non-null.
	 */
	public void setDiscountTabVisibility()
	{
		if(restaurant.getDiscounts() != null && !restaurant.getDiscounts().isEmpty())
		{
			discountButton.setVisibility(View.VISIBLE);
		}
		else
		{
			discountButton.setVisibility(View.GONE);
		}
	}
}
