/*
 * Drives the order confirmation screen: a popup laid over a map that shows the placed order's
 * number, restaurant and food tracker status, plus actions for a new order, mail contact, sign-up,
 * tweeting and toggling the restaurant as a favorite. initializePopup loads the current order and
 * restaurant from the dataset, and it must run before the map methods and setFavoriteButton, which
 * read those fields. initializeMapsPreview builds a small restaurant map inside the popup. Tapping
 * that map fades the popup out to reveal the full map from initializeMap, which shows the
 * restaurant, the user and a biking route. In pickup mode a LocationManager listener redraws that
 * route on each fix; it is started on resume and stopped on stop, and permission requests come
 * back through permissionGrantedCallback.
 */
package com.telvinor.android.activity.content;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telvinor.android.R;
import com.telvinor.android.activity.OrderOverviewActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.activity.dialog.RegisterDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.views.MapWrapperLayout;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayTextView;
import com.telvinor.android.views.WorkaroundMapFragment;

/**
 * Holds a view reference for every widget it relabels, plus two map fragments, each created at
 * most once, and one location listener that lives only while updates are running.
 */
public class OrderOverviewContent extends TakeawayContent {

	/**
	 * Set only by initializePopup from the dataset's current order; until then resetTexts skips
	 * the order-number and tracker lines, and the contact mail gets a blank in place of the
	 * number.
	 */
	private Order order;
	/**
	 * Set only by initializePopup; both map callbacks, setFavoriteButton and the location listener
	 * dereference it, so they depend on initializePopup having run first.
	 */
	private Restaurant restaurant;
	private TakeawayButton showPopupButton;
	private ScrollView popup;
	private MapWrapperLayout mapsContent;
	private View registrationContainer;
	private View contactContainer;
	private View newOrderContainer;
	private TakeawayTextView forgotSomething;
	private TakeawayTextView orderFaster;
	private TakeawayTextView help;
	private TakeawayTextView thanksNote;
	private TakeawayTextView thanksMore;
	private TakeawayTextView pickupInfo;
	private View pickupInfoContainer;
	private TakeawayTextView pickupInfoTitle;
	private TakeawayTextView restaurantName;
	private TakeawayTextView restaurantAddress;
	private ImageView favoriteButton;
	private ImageView restaurantImage;
	private MapWrapperLayout mapsPreviewButton;
	private TakeawayTextView orderNumber;
	private TakeawayTextView foodtrackerMessage;
	private View tweetButton;
	private TakeawayTextView tweetButtonTitle;
	private TakeawayTextView newOrder;
	private TakeawayTextView contactForm;
	private TakeawayTextView registerForm;

	private SupportMapFragment mMapFragment;
	private GoogleMap maps;

	private WorkaroundMapFragment mapsPreviewFragment;
	private GoogleMap mapsPreview;

	/**
	 * Kept so the info window adapter can tell the restaurant marker from the user marker; only
	 * initializeMap assigns it.
	 */
	private Marker restaurantMarker;

	/**
	 * The manager and listener are created and cleared together; startLocationManager treats both
	 * being null as "not registered" and otherwise does nothing.
	 */
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * Marker for the user's own position on the full map, added only when location permission is
	 * granted.
	 */
	private Marker myLocation = null;

	/**
	 * Inflates the tablet or phone layout, caches the widgets and wires the click handlers; texts
	 * are filled in later by resetTexts.
	 */
	@Override
	protected View initLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v;
		// The tablet flag comes from the dataset here, while the map callbacks read it from the
		// activity.
		if(activity.getDataset().isTablet()) {
			v = inflater.inflate(R.layout.order_overview_content_tablet, container, false);
		} else {
			v = inflater.inflate(R.layout.order_overview_content, container, false);			
		}

		registrationContainer = v.findViewById(R.id.registrationContainer);
		contactContainer = v.findViewById(R.id.contactContainer);
		newOrderContainer = v.findViewById(R.id.newOrderContainer);
		forgotSomething = (TakeawayTextView) v.findViewById(R.id.forgotSomething);
		orderFaster = (TakeawayTextView) v.findViewById(R.id.orderFaster);
		help = (TakeawayTextView) v.findViewById(R.id.help);
		mapsContent = (MapWrapperLayout) v.findViewById(R.id.orderOverviewMapsContainer);
		showPopupButton = (TakeawayButton) v.findViewById(R.id.showPopupButton);
		showPopupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup();
			}
		});
		popup = (ScrollView) v.findViewById(R.id.popup);
		thanksNote = (TakeawayTextView) v.findViewById(R.id.thanksNote);
		thanksMore = (TakeawayTextView) v.findViewById(R.id.thanksMore);
		pickupInfo = (TakeawayTextView) v.findViewById(R.id.pickupInfo);
		pickupInfoTitle = (TakeawayTextView) v.findViewById(R.id.pickupInfoTitle);
		pickupInfoContainer = v.findViewById(R.id.pickupInfoContainer);
		restaurantName = (TakeawayTextView) v.findViewById(R.id.restName);
		restaurantAddress = (TakeawayTextView) v.findViewById(R.id.restAddress);
		favoriteButton = (ImageView) v.findViewById(R.id.favoriteButton);
		favoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addRemoveFavorites(restaurant, null);
			}
		});
		restaurantImage = (ImageView) v.findViewById(R.id.restImage);
		mapsPreviewButton = (MapWrapperLayout) v.findViewById(R.id.mapsPreviewButton);
		orderNumber = (TakeawayTextView) v.findViewById(R.id.orderNumber);
		foodtrackerMessage = (TakeawayTextView) v.findViewById(R.id.foodtrackerStatus);
		tweetButton = v.findViewById(R.id.tweetButton);
		tweetButtonTitle = (TakeawayTextView) v.findViewById(R.id.tweetButtonTitle);
		// With no current country or no Twitter account configured, the tweet button is hidden and
		// gets no click handler.
		if (dataset.getCurrentCountry() == null || dataset.getCurrentCountry().getTwitterAccount() == null) {
			tweetButton.setVisibility(View.GONE);
		} else {
			tweetButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((OrderOverviewActivity) activity).tweetOrder();
				}
			});
		}
		newOrder = (TakeawayTextView) v.findViewById(R.id.newOrder);
		newOrder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((OrderOverviewActivity) activity).goToMain();
			}
		});
		contactForm = (TakeawayTextView) v.findViewById(R.id.contact);
		// The whole contact row is hidden when there is no country or no contact email, so the
		// handler below can rely on getEmail being non-null.
		if (dataset.getCurrentCountry() == null || dataset.getCurrentCountry().getEmail() == null) {
			contactContainer.setVisibility(View.GONE);
		} else {
			contactForm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject
					// and body are localized strings.
					String uriText = "mailto:" + dataset.getCurrentCountry().getEmail();

					Uri uri = Uri.parse(uriText);
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setData(uri);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity
							.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_mail_subject));

					// The template contains the placeholder "$order"; with order number "12345"
					// and template "Order: $order", the appended line reads "Order: 12345", and
					// with no order number it becomes "Order:  " because the placeholder turns
					// into a single space.
					String orderNumber = activity.getString(R.string.takeaway_page, R.string.sidebar_section,
							R.string.sidebar_mail_order_number);

					if (order != null && order.getOrderNumber() != null && !orderNumber.isEmpty()) {
						orderNumber = orderNumber.replace("$order", order.getOrderNumber());
					} else {
						orderNumber = orderNumber.replace("$order", " ");
					}
					emailIntent.putExtra(Intent.EXTRA_TEXT,
							activity.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_mail_body)
									+ "\n\n" + orderNumber);

					// When no installed activity can handle the mail intent, a notification dialog
					// is shown instead of starting the chooser, since starting an unresolvable
					// intent would throw.
					if (!activity.getPackageManager().queryIntentActivities(emailIntent, 0).isEmpty()) {
						startActivity(Intent.createChooser(emailIntent,
								activity.getString(R.string.takeaway_page, R.string.sidebar_section,
										R.string.sidebar_email_client_selector)));
					} else {
						activity.showTakeawayDialog(
								new TakeawayAlertDialog(activity,
										activity.getString(R.string.takeaway_page, R.string.dialog_section,
												R.string.dialog_notification_title),
										activity.getString(R.string.foodtracker_page, R.string.popup_section,
												R.string.popup_mail_fail),
										null, null),
								null);
					}
				}
			});
		}
		// The sign-up link is always wired; whether its row is shown is decided by
		// toggleRegisterButton.
		registerForm = (TakeawayTextView) v.findViewById(R.id.register);
		registerForm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showTakeawayDialog(new RegisterDialog(activity), null);
			}
		});


		// The favorite icon and restaurant logo are taken out of the accessibility tree, so screen
		// readers skip them.
		ViewCompat.setImportantForAccessibility(favoriteButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(restaurantImage, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

		// With a screen reader on, focus starts on the thanks text so it is announced first.
		if (activity.isAccessibilityEnabled()) {
			thanksNote.requestFocus();
			thanksNote.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}

		return v;
	}

	@Override
	public View getContentLayout() {
		return null;
	}

	/**
	 * Fills every visible label with the current localized strings and recomputes the
	 * order-dependent and mode-dependent visibility, so it can be called again after a language
	 * change or after initializePopup.
	 */
	@Override
	public void resetTexts() {
		super.resetTexts();
		thanksNote.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_thankyou_tablet));
		forgotSomething.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_forgot_something));
		orderFaster.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_order_faster));
		help.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_help));
		thanksMore.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_thankyou_more));
		pickupInfo.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_pickup_keep_ordernumber));
		pickupInfoTitle.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_note));
		tweetButtonTitle.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_tweet));
		newOrder.setText("> "
				+ activity.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_new_order));
		contactForm.setText("> "
				+ activity.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_contact_us));
		registerForm.setText("> "
				+ activity.getString(R.string.foodtracker_page, R.string.popup_section, R.string.popup_sign_up));
		showPopupButton.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
				R.string.popup_order_id));


		// Before initializePopup sets the order, this block is skipped and the order number and
		// tracker message keep their previous content.
		if (order != null) {
			if (order.getOrderNumber() != null) {
				orderNumber.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
						R.string.popup_order_id) + " " + order.getOrderNumber());
			} else {
				orderNumber.setText("");
			}

			setFoodTrackerMessage();
		}


		// Delivery orders get no pickup note
		if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
			pickupInfoContainer.setVisibility(View.GONE);
		} else {
			pickupInfoContainer.setVisibility(View.VISIBLE);
		}

		// Hides the sign-up row for logged-in users each time the texts are refreshed.
		toggleRegisterButton();

		contactForm.setContentDescription(activity.getString(R.string.accessibility_page,
				R.string.accessibility_finish_section, R.string.accessibility_finish_contact_button) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_finish_section,
						R.string.accessibility_finish_contact_hint));
		registerForm.setContentDescription(activity.getString(R.string.accessibility_page,
				R.string.accessibility_finish_section, R.string.accessibility_finish_sign_up_button) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_finish_section,
						R.string.accessibility_finish_sign_up_hint));
		newOrder.setContentDescription(activity.getString(R.string.accessibility_page,
				R.string.accessibility_finish_section, R.string.accessibility_finish_new_order_button) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_finish_section,
						R.string.accessibility_finish_new_order_hint));
		tweetButton.setContentDescription(activity.getString(R.string.accessibility_page,
				R.string.accessibility_finish_section, R.string.accessibility_finish_tweet_button) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_finish_section,
						R.string.accessibility_finish_tweet_hint));
		showPopupButton.setContentDescription(activity.getString(R.string.accessibility_page,
				R.string.accessibility_general_section, R.string.accessibility_general_close_button) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_general_section,
						R.string.accessibility_general_close_hint));
		// Reads the Boolean tag written by setFavoriteButton: tag true yields the "selected,
		// delete" wording, and a missing or false tag yields the "add" wording.
		favoriteButton.setContentDescription(favoriteButton.getTag() != null
				&& Boolean.parseBoolean(favoriteButton.getTag().toString()) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section,
						R.string.accessibility_general_selected) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section,
						R.string.accessibility_favorite_delete_button) + ". "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section,
						R.string.accessibility_favorite_delete_hint) : activity.getString(R.string.accessibility_page,
								R.string.accessibility_favorite_section, R.string.accessibility_favorite_add_button) + ". "
						+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section,
								R.string.accessibility_favorite_add_hint));

		// Refocusing here makes the screen reader announce the refreshed thanks text again.
		if (activity.isAccessibilityEnabled()) {
			thanksNote.requestFocus();
			thanksNote.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}
	}

	/**
	 * Paired with onStop so location updates run only while the screen is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		startLocationManager();
	}

	@Override
	public void onStop() {
		super.onStop();

		stopLocationUpdate();
	}

	/**
	 * Creates the small restaurant map inside the popup once; later calls return at once because
	 * mapsPreviewFragment is already set, as do calls while the activity is finishing, paused or
	 * the fragment is detached.
	 */
	public void initializeMapsPreview() {
		// The cast requires the host activity to be an OrderOverviewActivity.
		if (!activity.isFinishing() && isAdded() && !((OrderOverviewActivity) activity).getPausedState() && mapsPreviewFragment == null) {			
			mapsPreviewFragment = WorkaroundMapFragment.newInstance();

			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.mapsPreviewButton, mapsPreviewFragment);
			fragmentTransaction.commit();
			// A commit is normally applied later on the main thread; executing pending
			// transactions attaches the map fragment now, before getMapAsync is called on it.
			getFragmentManager().executePendingTransactions();

			mapsPreviewFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					mapsPreview = googleMap;

					// Everything below uses the map from the callback; the blue-dot layer is
					// enabled only with location permission.
					if (mapsPreview != null) {
						if (activity.hasLocationPermission()) {
							mapsPreview.setMyLocationEnabled(true);
						}

						mapsPreview.setContentDescription(activity.getString(R.string.accessibility_page,
								R.string.accessibility_general_section, R.string.accessibility_general_map_button) + ". "
								+ activity.getString(R.string.accessibility_page, R.string.accessibility_general_section,
										R.string.accessibility_general_map_hint));


						// The scale id sizes the marker: xxlarge on tablets, xlarge on phones. The
						// wrapper gets that dimension in pixels plus the large or medium
						// dimension.
						int scale;
						if(activity.isTablet()) {
							scale = R.dimen.xxlarge;
							mapsPreviewButton.init(mapsPreview, getResources().getDimensionPixelSize(R.dimen.xxlarge)
								+ getResources().getDimensionPixelSize(R.dimen.large));
						} else {
							scale = R.dimen.xlarge;
							mapsPreviewButton.init(mapsPreview, getResources().getDimensionPixelSize(R.dimen.xlarge)
								+ getResources().getDimensionPixelSize(R.dimen.medium));
						}

						// Get restaurant marker icon
						BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.maps_marker_restaurant);
						Bitmap b = bd.getBitmap();
						// The marker bitmap is scaled to a square of the chosen dimension, without
						// filtering.
						Bitmap markerIcon = Bitmap.createScaledBitmap(b,
								getResources().getDimensionPixelSize(scale),
								getResources().getDimensionPixelSize(scale), false);
						BitmapDescriptor markerIconDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);

						// Without coordinates no marker is placed and the camera stays at the
						// map's default position; the coordinates are strings parsed as doubles
						// here.
						if (restaurant.getLatitude() != null && restaurant.getLongitude() != null) {
							// Place restaurant marker
							LatLng restGeo = new LatLng(Double.parseDouble(restaurant.getLatitude()),
									Double.parseDouble(restaurant.getLongitude()));

							mapsPreview.addMarker(new MarkerOptions().title(restaurant.getName())
								.position(restGeo).icon(markerIconDescriptor));

							// Zoom 13 on an emulator and 16 on a device, centred on the
							// restaurant.
							CameraPosition cameraPosition = new CameraPosition(restGeo, isEmulator ? 13 : 16, 0, 0);
							mapsPreview.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						}

						UiSettings uiSettings = mapsPreview.getUiSettings();
						uiSettings.setAllGesturesEnabled(true);
						uiSettings.setCompassEnabled(false);
						uiSettings.setZoomControlsEnabled(false);
						uiSettings.setMyLocationButtonEnabled(false);

						// Returning true consumes marker taps, so the preview neither opens an
						// info window nor moves the camera.
						mapsPreview.setOnMarkerClickListener(new OnMarkerClickListener() {
							public boolean onMarkerClick(Marker arg0) {
								return true;
							}
						});

						// On a touch the popup ScrollView is told not to intercept the gesture, so
						// dragging the preview pans the map instead of scrolling the popup.
						mapsPreviewFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
							@Override
							public void onTouch() {
								popup.requestDisallowInterceptTouchEvent(true);
							}
						});

						// Tapping the preview fades the popup out to reveal the full map.
						mapsPreview.setOnMapClickListener(new OnMapClickListener() {
							@Override
							public void onMapClick(LatLng latLng) {
								showMap();
							}
						});

						// This listener only removes itself once the map reports a location; it is
						// installed only when permission exists and there is no fix yet.
						if (activity.hasLocationPermission() && mapsPreview.getMyLocation() == null) {
							mapsPreview.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
								@Override
								public void onMyLocationChange(Location location) {
									if (mapsPreview != null && mapsPreview.getMyLocation() != null) {
										mapsPreview.setOnMyLocationChangeListener(null);
									}
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Builds the full-screen map once. The passed coordinates are the user's position, used for
	 * the user marker, the camera and the route start; order and restaurant must already be set by
	 * initializePopup.
	 */
	public void initializeMap(final double myLatitude, final double myLongitude, final boolean animateCamera) {
		if (!activity.isFinishing() && isAdded() && !((OrderOverviewActivity) activity).getPausedState() && mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();

			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.orderOverviewMapsContainer, mMapFragment);
			// Unlike the preview, this add uses commitAllowingStateLoss, so it does not throw if
			// the activity has already saved its state.
			fragmentTransaction.commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();

			mMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					maps = googleMap;

					// Marker and wrapper sizing follow the same tablet and phone rule as the
					// preview map.
					if (maps != null) {
						int scale;
						if (activity.isTablet()) {
							scale = R.dimen.xxlarge;

							mapsContent.init(maps,
									getResources().getDimensionPixelSize(R.dimen.xxlarge)
											+ getResources().getDimensionPixelSize(R.dimen.large));
						} else {
							scale = R.dimen.xlarge;

							mapsContent.init(maps,
									getResources().getDimensionPixelSize(R.dimen.xlarge)
											+ getResources().getDimensionPixelSize(R.dimen.medium));
						}

						// With restaurant coordinates the map shows both markers, a route and live
						// updates; otherwise only the user's marker is placed, in the else branch.
						if (restaurant.getLatitude() != null && restaurant.getLongitude() != null) {
							// Get restaurant icon
							BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
							R.drawable.maps_marker_restaurant);
							Bitmap b = bd.getBitmap();
							Bitmap markerIcon = Bitmap.createScaledBitmap(b,
							getResources().getDimensionPixelSize(scale),
							getResources().getDimensionPixelSize(scale), false);
							BitmapDescriptor markerIconDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);

							// Set restaurant location
							LatLng restGeo = new LatLng(Double.parseDouble(restaurant.getLatitude()),
							Double.parseDouble(restaurant.getLongitude()));

							restaurantMarker = maps.addMarker(new MarkerOptions().title(restaurant.getName())
							.position(restGeo).icon(markerIconDescriptor));

							// Set own location
							LatLng myPosition = new LatLng(myLatitude, myLongitude);

							// Load location marker
							if (activity.hasLocationPermission()) {
								// The user marker is always scaled to xlarge, even on tablets, and
								// is titled with the order's delivery address formatted for the
								// current country.
								BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(
								R.drawable.maps_marker_user);
								b = bd1.getBitmap();
								markerIcon = Bitmap.createScaledBitmap(b,
								getResources().getDimensionPixelSize(R.dimen.xlarge),
								getResources().getDimensionPixelSize(R.dimen.xlarge), false);

								// Place own location
								myLocation = maps.addMarker(new MarkerOptions().title(
								order.getAddress()
										.getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true))
								.position(myPosition)
								.icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
							}

							// Returning null from getInfoWindow keeps the default bubble frame,
							// and getInfoContents supplies its inner view. The info window views
							// are inflated fresh for each marker tap.
							maps.setInfoWindowAdapter(new InfoWindowAdapter() {
								@Override
								public View getInfoWindow(Marker marker) {
									return null;
								}

								@Override
								public View getInfoContents(Marker marker) {
									if (dataset.isTablet()) {
										infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(
												R.layout.takeaway_map_info_restaurant_tablet, null);
									} else {
										infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(
												R.layout.takeaway_map_info_restaurant, null);
									}

									infoWindow.findViewById(R.id.markerMenuButton).setVisibility(View.GONE);
									infoWindow.findViewById(R.id.markerPreorderClock).setVisibility(View.GONE);
									markerRestaurantName = (TakeawayTextView) infoWindow.findViewById(
											R.id.markerRestaurantName);
									markerRestaurantDelivery = (TakeawayTextView) infoWindow.findViewById(
											R.id.markerDeliveryInfo);

									// The restaurant marker shows its name and address; any other
									// marker shows the current postcode and hides the second line.
									if (marker.equals(restaurantMarker)) {
										markerRestaurantName.setText(restaurant.getName());
										markerRestaurantDelivery.setText(
												restaurant.getFormattedAddress(dataset.getCurrentCountry(), true));
									} else {
										markerRestaurantName.setText(
												activity.getString(
														R.string.restaurant_page, R.string.postcode_section, R.string.postcode_map_postcode)
												+ ": " + dataset.getCurrentPostcode());
										markerRestaurantDelivery.setVisibility(View.GONE);
									}


									return infoWindow;
								}
							});


							 // Delivery orders centre on the restaurant. Other modes centre on the
							 // user when location permission exists, else on the restaurant, at
							 // zoom 14.3, or 13 on an emulator.
							 CameraPosition cameraPosition;
							 if(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
								 cameraPosition = new CameraPosition(restGeo, isEmulator ? 13 : 14.3f, 0, 0);
							 } else {
								 cameraPosition = new CameraPosition(activity.hasLocationPermission() ? myPosition : restGeo, isEmulator ? 13 : 14.3f, 0, 0);
							 }

							 // animateCamera glides to the target and moveCamera jumps there; the
							 // caller picks which through animateCamera.
							 if(animateCamera) {
								maps.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));						 
							 } else {
								 maps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							 }

							 if (activity.hasLocationPermission()) {
								 maps.setMyLocationEnabled(true);
							 }

									 // The initial route is drawn from the passed position; after
									 // that, in pickup mode, startLocationManager's listener
									 // redraws it on each fix.
									 if (activity.hasLocationPermission()) {
										 drawRoute(restGeo, myPosition);

										 startLocationManager();
									 }
						} else {
							 // Fallback with no restaurant coordinates: only the user's marker,
							 // with the camera on it, and neither route nor location updates.
							 BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(
									R.drawable.maps_marker_user);
									 Bitmap b = bd1.getBitmap();
							 Bitmap markerIcon = Bitmap.createScaledBitmap(b,
									 getResources().getDimensionPixelSize(R.dimen.xlarge),
									 getResources().getDimensionPixelSize(R.dimen.xlarge), false);

							 LatLng myPosition = new LatLng(myLatitude, myLongitude);
							 maps.addMarker(new MarkerOptions().title(
									 order.getAddress()
									 .getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true))
							.position(myPosition).icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));

							 CameraPosition cameraPosition = new CameraPosition(myPosition,
									 isEmulator ? 13 : 14.3f, 0, 0);
									 if(animateCamera) {
										 maps.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));						 
									 } else {
										 maps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
									 }
									
									 if (activity.hasLocationPermission()) {
										 maps.setMyLocationEnabled(true);
									 }
						}
					}
				}
			});
		}
	}

	/**
	 * Requests a biking route between the restaurant and the user. The request runs
	 * asynchronously, and the result replaces the route currently on the full map.
	 */
	private void drawRoute(LatLng restGeo, LatLng myPosition) {
		Routing routing = new Routing(Routing.TravelMode.BIKING);
		routing.registerListener(new RoutingListener() {
			@Override
			public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
				// The library's polyline options are copied into a new one so the app's colour and
				// a 10 px width are used.
				PolylineOptions polyoptions = new PolylineOptions();
				polyoptions.color(activity.getResources().getColor(R.color.secondary_color));
				polyoptions.width(10);
				polyoptions.addAll(mPolyOptions.getPoints());

				// The previous route is removed first, so at most one route stays drawn and
				// currentShownRoute always points to the latest.
				clearPolyline();
				currentShownRoute = maps.addPolyline(polyoptions);
			}

			// Start and failure are ignored, so on failure the previously drawn route, if any,
			// stays visible.
			@Override
			public void onRoutingStart() {}

			@Override
			public void onRoutingFailure() {}
		});
		// The first point passed is the restaurant and the second the user, so the route is
		// computed from the restaurant to the user.
		routing.execute(restGeo, myPosition);
	}

	/**
	 * Picks the provider that best matches these criteria among enabled providers only; with none
	 * enabled it can return null, which makes requestLocationUpdates throw.
	 */
	private String getProviderName() {
		activity.getBaseContext();
		LocationManager locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW); // Chose your desired power consumption level.
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // Choose your accuracy requirement.
		criteria.setSpeedRequired(true); // Chose if speed for first location fix is required.
		criteria.setAltitudeRequired(false); // Choose if you use altitude.
		criteria.setBearingRequired(false); // Choose if you use bearing.
		criteria.setCostAllowed(false); // Choose if this provider can waste money :-)

		// Provide your criteria and flag enabledOnly that tells
		// LocationManager only to return active providers.
		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * Location updates run only in ordering mode 3. The double null check means at most one
	 * listener is registered at a time. This method is reached from onResume, showMap and
	 * initializeMap, and repeated calls do nothing until stopLocationUpdateCallback or a failed
	 * registration clears both fields.
	 */
	private void startLocationManager() {
		// All other ordering modes, delivery included, get no live location updates on this
		// screen.
		if(dataset.getOrderingMode() == Dataset.ORDER_PICKUP) {
			if(locationManager == null && locationListener == null) {
				locationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location l) {
						// The route and camera use the map's own blue-dot location, not the
						// Location passed in. If the map or its fix is gone, or the screen is
						// finishing or detached, updates are stopped instead.
						if (maps != null && maps.getMyLocation() != null && !activity.isFinishing() && isAdded()) {
							LatLng myPos = new LatLng(maps.getMyLocation().getLatitude(), maps.getMyLocation().getLongitude());
							if (restaurant.getLatitude() != null && restaurant.getLongitude() != null) {
								drawRoute(new LatLng(Double.parseDouble(restaurant.getLatitude()), Double.parseDouble(restaurant.getLongitude())),
										myPos);
							}

							// The current zoom is kept so following the user does not undo the
							// user's own zooming; emulators are forced to 13.
							float zoom = maps.getCameraPosition().zoom;
							CameraPosition cameraPosition = new CameraPosition(myPos, isEmulator ? 13 : zoom, 0, 0);
							maps.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						} else {
							// This stop goes through stopLocationUpdate, which needs permission
							// before it can unregister.
							stopLocationUpdate();
						}
					}

					@Override
					public void onProviderDisabled(String provider) {
						stopLocationUpdate();
					}

					// When a provider comes back on, the listener is registered again, or
					// permission is requested with code 105, which permissionGrantedCallback maps
					// to the same registration.
					@Override
					public void onProviderEnabled(String provider) {
						if(activity != null && !activity.hasLocationPermission()) {
							activity.requestPermissions(105);
						} else {
							startLocationManagerCallback();
						}
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}
				};

				activity.getBaseContext();
				locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);


				// Any exception from the permission check or registration is only logged; the two
				// fields stay set, so later start calls do nothing until a stop clears them.
				try {
					if(activity != null && !activity.hasLocationPermission()) {
						activity.requestPermissions(105);
					} else {
						startLocationManagerCallback();
					}
				} catch (Exception ex) {
					Dataset.log(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Fades the popup out to reveal the full map underneath, and on the first frame starts
	 * location updates if the full map already exists.
	 */
	protected void showMap() {
		Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out);
		// Fill-after keeps the popup faded until onAnimationEnd hides it and clears the animation;
		// without this the popup would flash back to full opacity for a frame.
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener (new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (maps != null) {
					startLocationManager();
				}
			}

			public void onAnimationRepeat(Animation animation) {}

			// After the fade the popup is removed from layout and the button to bring it back
			// appears; with a screen reader on, that button gets focus.
			public void onAnimationEnd(Animation animation) {
				popup.setVisibility(View.GONE);
				popup.clearAnimation();
				showPopupButton.setVisibility(View.VISIBLE);

				if (activity.isAccessibilityEnabled()) {
					showPopupButton.requestFocus();
					showPopupButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
				}
			}
		});

		popup.startAnimation(fadeOut);
	}

	/**
	 * Does nothing when no updates are registered. Without permission it asks again with code 106,
	 * and the actual removal then happens in permissionGrantedCallback.
	 */
	private void stopLocationUpdate() {
		if (locationManager != null) {
			if (activity != null && !activity.hasLocationPermission()) {
				activity.requestPermissions(106);
			} else {
				stopLocationUpdateCallback();
			}
		}
	}

	/**
	 * Resumes the start (105) or stop (106) that was waiting on the permission dialog; any other
	 * code is ignored.
	 */
	public void permissionGrantedCallback(int code) {
		switch (code) {
			case 105:
				startLocationManagerCallback();
				break;
			case 106:
				stopLocationUpdateCallback();
				break;
		}
	}

	/**
	 * Registers for updates at most every 5000 ms and 10 m when either fine or coarse permission
	 * is held. If neither is held, nothing is registered, yet the fields stay non-null.
	 */
	private void startLocationManagerCallback() {
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			try {
				locationManager.requestLocationUpdates(getProviderName(), 5000, 10, locationListener);
			} catch (IllegalArgumentException ex) {
				// No provider is enabled: the next start registers again.
				Dataset.log(ex.getMessage());
				locationListener = null;
				locationManager = null;
			}
		}
	}

	/**
	 * Unregisters the listener and clears both fields so the next startLocationManager call can
	 * register again; without fine or coarse permission nothing changes.
	 */
	private void stopLocationUpdateCallback() {
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(locationListener);

			locationListener = null;
			locationManager = null;
		}
	}

	/**
	 * Both scroll hooks are left empty on this screen.
	 */
	@Override
	public void stopScrolling() {
	}

	@Override
	public void scrollToTop() {
	}

	/**
	 * Loads the dataset's current order and its restaurant into the popup and decides whether the
	 * popup or the button that reopens it is shown. It dereferences the order unconditionally, so
	 * a current order must exist.
	 */
	public void initializePopup(boolean visible) {
		order = dataset.getCurrentOrder();
		restaurant = order.getRestaurant();

		restaurantName.setText(restaurant.getName());

		// A missing or blank street shows the localized "no address" text instead of a formatted
		// address.
		if (restaurant.getStreet() == null || restaurant.getStreet().trim().length() <= 0) {
			restaurantAddress.setText(activity.getString(R.string.menu_page, R.string.info_section,
					R.string.info_restaurant_no_address));
		} else {
			restaurantAddress.setText(restaurant.getFormattedAddress(dataset.getCurrentCountry(), true));
		}

		dataset.loadImage(restaurantImage, restaurant.getLogoUrl());

		if (order.getOrderNumber() != null) {
			orderNumber.setText(activity.getString(R.string.foodtracker_page, R.string.popup_section,
							R.string.popup_order_id)
					+ " " + order.getOrderNumber());
		} else {
			orderNumber.setText("");
		}

		// This hides an empty tracker message but never makes the view visible again;
		// setFoodTrackerMessage does both.
		if (order.getFoodTrackerMessage() == null || order.getFoodTrackerMessage().length() <= 0) {
			foodtrackerMessage.setVisibility(View.GONE);
		} else {
			foodtrackerMessage.setText(order.getFoodTrackerMessage());
		}

		setFavoriteButton();

		// Exactly one of the popup and the reopen button is visible after this call, with no
		// animation.
		if (visible) {
			popup.setVisibility(View.VISIBLE);
			showPopupButton.setVisibility(View.GONE);
		} else {
			popup.setVisibility(View.GONE);
			showPopupButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades the popup in only when it is not already visible, so repeated taps do not restart the
	 * animation. It is made visible before the fade starts so the animation has something to draw.
	 */
	protected void showPopup() {
		if (popup.getVisibility() != View.VISIBLE) {
			showPopupButton.setVisibility(View.GONE);
			popup.setVisibility(View.VISIBLE);

			Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in);
			fadeIn.setFillAfter(true);
			fadeIn.setAnimationListener (new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					popup.clearAnimation();

					// After the fade, with a screen reader on, focus moves to the thanks text.
					if (activity.isAccessibilityEnabled()) {
						thanksNote.requestFocus();
						thanksNote.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
					}
				}
			});

			popup.startAnimation(fadeIn);
		}
	}

	/**
	 * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
	 */
	public boolean isPopupVisible() {
		return popup.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the filled or empty heart depending on whether the restaurant is in the favorites map,
	 * and records the state in the button's tag for the content-description logic.
	 */
	public void setFavoriteButton() {
		// The favorites key joins the country code and the restaurant's storage identifier; for
		// country code "NL" and identifier "42" it is "CNLR42".
		String code = "C" + dataset.getCurrentCountry().getCountryCode() + "R" + restaurant.getStorageIdentifier();

		// Any non-null entry under the key counts as a favorite; the tag is stored as a Boolean
		// and read back through toString.
		if (code != null && dataset.getFavorites().get(code) != null) {
			favoriteButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_ta_favorite_on, null));
			favoriteButton.setTag(true);
		} else {
			favoriteButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_ta_favorite_off,
					null));
			favoriteButton.setTag(false);
		}

		favoriteButton.setContentDescription(favoriteButton.getTag() != null
				&& Boolean.parseBoolean(favoriteButton.getTag().toString()) ? activity.getString(R.string.accessibility_page, R.string.accessibility_general_section,
						R.string.accessibility_general_selected) + ", "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section,
						R.string.accessibility_favorite_delete_button) + ". "
				+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section,
						R.string.accessibility_favorite_delete_hint) : activity.getString(R.string.accessibility_page,
								R.string.accessibility_favorite_section, R.string.accessibility_favorite_add_button) + ". "
						+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section,
								R.string.accessibility_favorite_add_hint));
	}

	/**
	 * Unlike initializePopup, this shows the tracker message again when the order has a non-empty
	 * one and hides it otherwise, including when there is no order.
	 */
	public void setFoodTrackerMessage() {
		if (order != null && order.getFoodTrackerMessage() != null && order.getFoodTrackerMessage().length() > 0) {
			foodtrackerMessage.setVisibility(View.VISIBLE);
			foodtrackerMessage.setText(order.getFoodTrackerMessage());
		} else {
			foodtrackerMessage.setVisibility(View.GONE);
		}
	}

	public void hideMapButton() {
		mapsPreviewButton.setVisibility(View.GONE);
	}

	/**
	 * The sign-up row is shown unless the user info exists and reports a login, so it is also
	 * shown when there is no user info.
	 */
	public void toggleRegisterButton() {
		int visibility = View.VISIBLE;

		if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()) {
			visibility = View.GONE;
		}

		registrationContainer.setVisibility(visibility);
	}

}
