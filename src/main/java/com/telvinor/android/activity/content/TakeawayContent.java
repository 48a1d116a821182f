package com.telvinor.android.activity.content;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.activity.header.TakeawayHeader;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.views.MapWrapperLayout;
import com.telvinor.android.views.TakeawayScrollView;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the content fragments. The page built by initLayout is laid into a frame together with
 * the full map (initMapsLayout), which lies over the page while it is shown. Scrolling the page
 * away from its top lets the header shrink (TakeawayHeader.callback).
 */
public abstract class TakeawayContent extends Fragment implements TakeawayScrollView.ScrollViewListener {

	protected TakeawayActivity activity;
	protected Dataset dataset;
	protected DisplayMetrics displayMetrics;
	/** Emulators get a wider camera zoom, as their location is rarely near the restaurants. */
	protected boolean isEmulator;

	protected ViewGroup mapsLayout;
	protected Button mapCloseButton;
	protected Fragment mMapFragment;
	protected GoogleMap maps;
	protected Polyline currentShownRoute;
	protected ViewGroup infoWindow;
	protected Button markerMenuButton;
	protected TakeawayTextView markerRestaurantName;
	protected TakeawayTextView markerRestaurantDelivery;
	private MapWrapperLayout mapsContainer;
	private final HashMap<Marker, Restaurant> restaurantMarkers = new HashMap<>();
	private Restaurant infoWindowRestaurant;
	private boolean animateCamera;
	private Bundle orderPlace;

	// Views of the restaurant list page, which sets them in its initLayout.
	protected ListView list;
	protected ListView subKitchenList;
	protected DrawerLayout listViewLayout;
	protected Button dealsShowAll;
	protected View searchButton;
	protected LinearLayout searchContainer;
	protected LinearLayout subNavigationHeader;

	private RelativeLayout contentFrame;
	private boolean contentScrolled = false;

	/**
	 * Inflates the page. container is the frame the page is laid into.
	 */
	protected abstract View initLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * The view that scrolls the page, or null when nothing scrolls.
	 */
	public abstract View getContentLayout();

	public abstract void scrollToTop();

	public abstract void stopScrolling();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (TakeawayActivity) activity;
		dataset = this.activity.getDataset();
		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentFrame = new RelativeLayout(activity);
		View page = initLayout(inflater, contentFrame, savedInstanceState);
		if (page.getLayoutParams() == null) {
			page.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		contentFrame.addView(page);
		if (mapsLayout != null) {
			contentFrame.addView(mapsLayout);
		}
		return contentFrame;
	}

	/**
	 * Creates the hidden full map. Pages with a map call this from initLayout, after setting
	 * infoWindow if they bring their own marker window.
	 */
	protected void initMapsLayout() {
		mapsLayout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.takeaway_maps_layout, contentFrame, false);
		mapsContainer = (MapWrapperLayout) mapsLayout.findViewById(R.id.takeawayMapsContainer);
		mapCloseButton = (Button) mapsLayout.findViewById(R.id.takeawayMapCloseButton);
		mapCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMap();
			}
		});
		if (infoWindow != null) {
			bindInfoWindow();
		}
	}

	private void bindInfoWindow() {
		markerRestaurantName = (TakeawayTextView) infoWindow.findViewById(R.id.markerRestaurantName);
		markerRestaurantDelivery = (TakeawayTextView) infoWindow.findViewById(R.id.markerDeliveryInfo);
		markerMenuButton = (Button) infoWindow.findViewById(R.id.markerMenuButton);
		// Only the restaurant list opens a menu from the map; the other pages show one restaurant.
		markerMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowRestaurant != null && activity instanceof RestaurantListActivity) {
					((RestaurantListActivity) activity).selectRestaurant(infoWindowRestaurant, "tab_menu");
				}
			}
		});
	}

	public void resetTexts() {
		if (mapCloseButton != null) {
			mapCloseButton.setText(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_button));
			mapCloseButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_button)
					+ ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_hint));
			mapsContainer.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_map_button));
		}
	}

	public boolean isMapVisible() {
		return mapsLayout != null && mapsLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Fades the map in. Once it is in, the activity decides what it shows (onShowMapAnimationEnd,
	 * normally through setMapView). animateCamera: whether the camera then glides or jumps.
	 */
	public void showMap(boolean animateCamera) {
		if (mapsLayout == null || isMapVisible()) {
			return;
		}
		this.animateCamera = animateCamera;
		activity.dismissKeyboard();
		mapsLayout.setVisibility(View.VISIBLE);
		Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isAdded() && !activity.isFinishing() && isMapVisible()) {
					activity.onShowMapAnimationEnd();
				}
			}
		});
		mapsLayout.startAnimation(fadeIn);
	}

	public void closeMap() {
		if (isMapVisible()) {
			mapsLayout.clearAnimation();
			mapsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the restaurants on the full map, creating the map first when there is none yet.
	 * centerOnLocation centres the camera on the searched location instead of the first
	 * restaurant; showRoute draws a cycling route from the device to the first restaurant.
	 */
	public void setMapView(final ArrayList<Restaurant> restaurants, final boolean centerOnLocation, final boolean showRoute) {
		if (mapsLayout == null || !isAdded() || activity.isFinishing() || !dataset.checkPlayServices(activity)) {
			return;
		}
		if (maps != null) {
			drawMap(restaurants, centerOnLocation, showRoute);
			return;
		}
		if (mMapFragment == null || !mMapFragment.isAdded()) {
			mMapFragment = SupportMapFragment.newInstance();
			getFragmentManager().beginTransaction().replace(R.id.takeawayMapsContainer, mMapFragment).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
		((SupportMapFragment) mMapFragment).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (googleMap != null && isAdded() && !activity.isFinishing()) {
					maps = googleMap;
					initMap();
					drawMap(restaurants, centerOnLocation, showRoute);
				}
			}
		});
	}

	/**
	 * The customer's place of an order from the history (custAddress at latitude, longitude; 0,0 when
	 * not found), marked on the map that setMapView draws next.
	 */
	public void setOrderPlace(Bundle order) {
		orderPlace = order;
	}

	private void initMap() {
		mapsContainer.init(maps, getResources().getDimensionPixelSize(activity.isTablet() ? R.dimen.xxlarge : R.dimen.xlarge)
				+ getResources().getDimensionPixelSize(activity.isTablet() ? R.dimen.large : R.dimen.medium));
		UiSettings uiSettings = maps.getUiSettings();
		uiSettings.setAllGesturesEnabled(true);
		uiSettings.setCompassEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		if (activity.hasLocationPermission()) {
			maps.setMyLocationEnabled(true);
		}
		if (infoWindow == null) {
			infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(dataset.isTablet() ? R.layout.takeaway_map_info_restaurant_tablet : R.layout.takeaway_map_info_restaurant, null);
			bindInfoWindow();
			markerMenuButton.setVisibility(View.GONE);
		}
		// The window is a real view laid over the map by the MapWrapperLayout, so its menu button
		// can be touched. The location marker keeps the map's own behaviour.
		maps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Restaurant restaurant = restaurantMarkers.get(marker);
				if (restaurant == null) {
					mapsContainer.hideInfoWindow();
					return false;
				}
				fillInfoWindow(restaurant);
				mapsContainer.showInfoWindow(marker, infoWindow);
				return true;
			}
		});
		maps.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				mapsContainer.hideInfoWindow();
			}
		});
	}

	/**
	 * Name, then the distance when picking up or the minimum order when delivering; the clock
	 * marks a restaurant that only takes pre-orders now.
	 */
	private void fillInfoWindow(Restaurant restaurant) {
		infoWindowRestaurant = restaurant;
		markerRestaurantName.setText(restaurant.getName());
		if (dataset.getOrderingMode() == Dataset.ORDER_PICKUP) {
			markerRestaurantDelivery.setText(activity.getDistanceString(restaurant.getDistance()));
		} else if (restaurant.getMinimumAmount() != null) {
			markerRestaurantDelivery.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_minimum_costs)
					+ activity.getCurrencyInstance(restaurant.getMinimumAmount()));
		} else {
			markerRestaurantDelivery.setText("");
		}
		infoWindow.findViewById(R.id.markerPreorderClock).setVisibility(
				"2".equals(restaurant.getOpenClosed(dataset.getOrderingMode())) ? View.VISIBLE : View.GONE);
	}

	private void drawMap(ArrayList<Restaurant> restaurants, boolean centerOnLocation, boolean showRoute) {
		mapsContainer.hideInfoWindow();
		maps.clear();
		currentShownRoute = null;
		restaurantMarkers.clear();

		BitmapDescriptor restaurantIcon = markerIcon(R.drawable.maps_marker_restaurant, activity.isTablet() ? R.dimen.xxlarge : R.dimen.xlarge);
		LatLng firstRestaurant = null;
		for (Restaurant restaurant : restaurants) {
			LatLng position = getPosition(restaurant);
			if (position != null) {
				if (firstRestaurant == null) {
					firstRestaurant = position;
				}
				restaurantMarkers.put(maps.addMarker(new MarkerOptions().title(restaurant.getName()).position(position).icon(restaurantIcon)), restaurant);
			}
		}

		// 0,0 means no location was searched by address or device position.
		LatLng location = null;
		if (dataset.getSelectedLatitude() != 0 || dataset.getSelectedLongitude() != 0) {
			location = new LatLng(dataset.getSelectedLatitude(), dataset.getSelectedLongitude());
			maps.addMarker(new MarkerOptions()
					.title(activity.getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_map_postcode) + ": " + dataset.getCurrentPostcode())
					.position(location)
					.icon(markerIcon(R.drawable.maps_marker_user, R.dimen.xlarge)));
		}
		if (orderPlace != null && (orderPlace.getDouble("latitude") != 0 || orderPlace.getDouble("longitude") != 0)) {
			maps.addMarker(new MarkerOptions().title(orderPlace.getString("custAddress"))
					.position(new LatLng(orderPlace.getDouble("latitude"), orderPlace.getDouble("longitude")))
					.icon(markerIcon(R.drawable.maps_marker_user, R.dimen.xlarge)));
		}
		orderPlace = null;

		LatLng center = centerOnLocation && location != null ? location : (firstRestaurant != null ? firstRestaurant : location);
		if (center != null) {
			CameraPosition cameraPosition = new CameraPosition(center, isEmulator ? 13 : 14, 0, 0);
			if (animateCamera) {
				maps.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			} else {
				maps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}

		if (showRoute && firstRestaurant != null && activity.hasLocationPermission() && maps.getMyLocation() != null) {
			showRoute(new LatLng(maps.getMyLocation().getLatitude(), maps.getMyLocation().getLongitude()), firstRestaurant);
		}
	}

	private void showRoute(LatLng from, LatLng to) {
		Routing routing = new Routing(Routing.TravelMode.BIKING);
		routing.registerListener(new RoutingListener() {
			@Override
			public void onRoutingFailure() {
			}

			@Override
			public void onRoutingStart() {
			}

			@Override
			public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
				if (maps != null) {
					PolylineOptions polyoptions = new PolylineOptions();
					polyoptions.color(activity.getResources().getColor(R.color.secondary_color));
					polyoptions.width(10);
					polyoptions.addAll(mPolyOptions.getPoints());
					clearPolyline();
					currentShownRoute = maps.addPolyline(polyoptions);
				}
			}
		});
		routing.execute(from, to);
	}

	/**
	 * Coordinates are stored as text; a missing or unreadable one gives null.
	 */
	private static LatLng getPosition(Restaurant restaurant) {
		try {
			return new LatLng(Double.parseDouble(restaurant.getLatitude()), Double.parseDouble(restaurant.getLongitude()));
		} catch (NullPointerException | NumberFormatException e) {
			return null;
		}
	}

	private BitmapDescriptor markerIcon(int drawable, int sizeDimen) {
		int size = getResources().getDimensionPixelSize(sizeDimen);
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(drawable)).getBitmap();
		return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, size, size, false));
	}

	public void clearPolyline() {
		if (currentShownRoute != null) {
			currentShownRoute.remove();
			currentShownRoute = null;
		}
	}

	/**
	 * Lets the list's scrolling reach the header and onListScroll.
	 */
	public void setListScroller(ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View top = view.getChildAt(0);
				setContentScrolled(firstVisibleItem > 0 || (top != null && top.getTop() < 0));
				onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	/**
	 * Hook for pages that react to their list scrolling; AbsListView.OnScrollListener.onScroll
	 * arguments.
	 */
	protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollChanged(TakeawayScrollView scrollView, int x, int y, int oldx, int oldy) {
		setContentScrolled(y > 0);
	}

	/**
	 * Only a change between "at the top" and "scrolled" is told to the header, and not while it
	 * animates, as the animation itself moves the content.
	 */
	private void setContentScrolled(boolean scrolled) {
		TakeawayHeader header = activity.getHeader();
		if (scrolled != contentScrolled && header != null && !header.isAnimating()) {
			contentScrolled = scrolled;
			header.callback(scrolled);
		}
	}
}
