/*
 * Shows a single restaurant's menu card, its reviews, info and discounts, and lets the user fill a
 * basket, including rebuilding a basket from a saved order string when reordering. On a fresh
 * start, layoutLoaded takes the restaurant from the shared dataset and calls loadMenuCard, which
 * reads the local cache or sends a menu request. Either path ends in processRestaurant, which
 * filters discounts and availability by weekday and then calls setTab. setTab calls
 * sortCategories, which builds the visible category list, and that runs reorder once the menu is
 * loaded and an order string is pending. Restaurant extras, ratings pages and the search field are
 * loaded or watched separately and write back into the same restaurant object and content view.
 */
package com.telvinor.android.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.MenuCardContent;
import com.telvinor.android.activity.dialog.CategoryDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.activity.header.SmallHeader;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Rating;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.Sidedish;
import com.telvinor.android.database.MenucardDataSource;
import com.telvinor.android.externals.TranslationAnimation;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.MenucardRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantDataRequestParameter;
import com.telvinor.android.requests.parameters.ReviewRequestParameter;
import com.telvinor.android.requests.result.MenucardRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.RestaurantDataRequestResult;
import com.telvinor.android.requests.result.ReviewRequestResult;
import com.telvinor.android.views.TakeawayTextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MenuCardActivity extends TakeawayActivity {

	/**
	 * Compile-time switch for the local menu cache: it gates both the cache read in loadMenuCard
	 * and the write in storeRestaurantCache.
	 */
	private static final boolean CACHING_ON = true;

	private Restaurant restaurant = null;
	/**
	 * The unsorted category list that sortCategories filters and reorder searches; it stays null
	 * until a menu is loaded or a fetch starts, and setTab skips sorting while it is null.
	 */
	private ArrayList<Category> current_menucard = null;
	/**
	 * Result of the last sortCategories run, including any search-result or popular-dishes pseudo
	 * category at its head; setSortedCategoryNames reads it.
	 */
	private ArrayList<Category> sortedCategories = null;
	private MenucardDataSource dbHelper;
	/**
	 * Scroll position to restore once; setTab and sortCategories reset it to 0 after handing it to
	 * the content view, so later redraws start at the top.
	 */
	private int listPosition = 0;
	/**
	 * Next ratings page to request; it only advances when a page has been added to the review tab.
	 */
	private int currentPage = 0;
	private String previousTab;
	private boolean loadingPage = false;
	private boolean showCategoryDialog = false;
	private Bundle restoreCategoryDialog;
	/**
	 * Pending order in the "sizeId,choiceId,...;sizeId,..." form that reorder parses; it comes
	 * from the intent's order_list extra, from saved state, or from a non-empty cart in
	 * processRestaurant, and reorder clears it.
	 */
	private String orderListToParse = null;
	private boolean menuLoaded = false;
	private boolean extraInfoLoaded = false;
	/**
	 * Set when a request failed with code "-2", so onResume shows the connection dialog again; the
	 * dialog's button clears it and finishes the activity.
	 */
	private boolean menuLoadingError = false;
	private boolean searchKeywordTracked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class sees the basket as enabled while it builds
		// the screen.
		basketEnabled = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		setNewRelicTracking(getPageTag());
		// A null country list is treated as stale app state, and the activity defers to
		// activityOutofDate instead of touching the content.
		if (dataset.getCountryList() != null) {
			((MenuCardContent) content).setFavoriteButton();
			if (menuLoadingError) {
				OnClickListener onClick = new OnClickListener() {

					@Override
					public void onClick(View v) {
						closeTakeawayDialog();
						menuLoadingError = false;
						overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
						finish();
					}
				};
				showTakeawayDialog(new TakeawayAlertDialog(this,
						getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title),
						getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message), onClick, null), null);
			}
		} else {
			activityOutofDate();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Page tracking is skipped when bit 0x80 of oldScreenConfiguration is set; the field is
		// then set to -1 so the check applies to this start only.
		if (dataset.getCurrentCountry() != null && (oldScreenConfiguration & 0x80) != 0x80) {
			EventTrackerManager.trackMenuCardPage();
		}
		oldScreenConfiguration = -1;
	}

	@Override
	protected void initHeader() {
		header = new SmallHeader();
	}

	@Override
	protected void initContent() {
		content = new MenuCardContent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save user changes:
		outState.putInt("list_posistion", ((MenuCardContent) content).getListPosition());
		outState.putString("previous_tab", ((MenuCardContent) content).getTabView());
		outState.putInt("ratings_page", currentPage);
		outState.putString("search_text", getSearchText());
		outState.putBoolean("menu_loaded", menuLoaded);
		outState.putBoolean("extra_info", extraInfoLoaded);
		// The order string is saved only when it is non-empty, so restoreState reads null for an
		// empty or already parsed order.
		if (orderListToParse != null && orderListToParse.length() > 0) {
			outState.putString("orderListToParse", orderListToParse);
		}
	}

	@Override
	protected void layoutLoaded(Bundle savedInstanceState) {
		super.layoutLoaded(savedInstanceState);
		if (dataset.getCountryList() != null) {
			// A saved state means the menu may already be in the restaurant object, so
			// restoreState decides between reuse and reload instead of always fetching.
			if (savedInstanceState != null) {
				restoreState(savedInstanceState);
			} else {
				header.setLayoutMode(0, false);
				previousTab = getIntent().getStringExtra("startingTab");
				if (previousTab == null) {
					previousTab = "tab_menu";
				}
				listPosition = 0;
				resetEditSearchText("");
				// When re-ordering, the order list is parsed once the menu card is loaded:
				orderListToParse = getIntent().getStringExtra("order_list");
				// Marks the dataset as a reorder whenever the intent carried an order_list, even
				// an empty one.
				dataset.setIsReorder(orderListToParse != null);
				if (dataset.getCurrentRestaurant() != null) {
					setRestaurant(dataset.getCurrentRestaurant());
					loadMenuCard();
				}
			}
		}
	}

	/**
	 * Rebuilds the activity from saved state. The menu is reused from the restaurant only when
	 * menu_loaded was saved as true; otherwise it is requested again, and the extra restaurant
	 * data is fetched when it had not arrived before saving. The category dialog is not shown
	 * here: its flag and bundle are kept until sortCategories has the category names.
	 */
	private void restoreState(Bundle savedInstanceState) {
		// Restore user changes:
		listPosition = savedInstanceState.getInt("list_posistion");
		previousTab = savedInstanceState.getString("previous_tab");
		if (previousTab == null) {
			previousTab = "tab_menu";
		}
		currentPage = savedInstanceState.getInt("ratings_page");

		String searchText = savedInstanceState.getString("search_text");
		if (searchText != null) {
			resetEditSearchText(searchText);
		} else {
			resetEditSearchText("");
		}

		// Restore dialog:
		if (savedInstanceState.getString("dialog") != null && savedInstanceState.getString("dialog").equals("CATEGORY_DIALOG")) {
			showCategoryDialog = true;
			restoreCategoryDialog = savedInstanceState;
		}

		orderListToParse = savedInstanceState.getString("orderListToParse");
		menuLoaded = savedInstanceState.getBoolean("menu_loaded");
		extraInfoLoaded = savedInstanceState.getBoolean("extra_info");
		if (dataset.getCurrentRestaurant() != null) {
			setRestaurant(dataset.getCurrentRestaurant());
			if (menuLoaded) {
				current_menucard = restaurant.getMenucard();
			} else {
				loadMenuCard();
			}
			if (!extraInfoLoaded) {
				getRestaurantData();
			}
		}
		// A pending order string makes setTab open the basket, provided the restaurant is not
		// closed.
		setTab(orderListToParse != null);

		((MenuCardContent) content).setRestaurantInfo();

		if (savedInstanceState.getBoolean("maps_visible")) {
			content.showMap(false);
		}
	}

	@Override
	public void resetTexts() {
		super.resetTexts();
		if (restaurant != null) {
			resetEditSearchText(getSearchText());
			listPosition = ((MenuCardContent) content).getListPosition();
			previousTab = ((MenuCardContent) content).getTabView();
			// A loaded menu without a cache key is fetched again after a text reset, so the menu
			// is reloaded from the server; with a key the current menu is just re-sorted and
			// shown.
			if (menuLoaded && restaurant.getCacheKey() == null) {
				menuLoaded = false;
				loadMenuCard();
			} else {
				setTab(orderListToParse != null);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes, in this order: the map, the basket, a non-menu tab (by re-showing the
		// sorted menu), the search text; only on the plain menu tab with no search does it leave.
		if (content.isMapVisible()) {
			((MenuCardContent) content).closeMap();
		} else if (basket.getView().getVisibility() != View.VISIBLE) {
			if (!((MenuCardContent) content).getTabView().equals("tab_menu")) {
				sortCategories();
			} else {
				if (getSearchText() != null && getSearchText().length() > 0) {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Tablets use the header's search field except a 7-inch tablet in portrait,
					// which uses the one in the content; the same test appears in getSearchText
					// and resetEditSearchText.
					if (dataset.isTablet() && (!dataset.is7inchTablet(metrics) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
						header.clearSearchText();
					} else {
						((MenuCardContent) content).clearSearchText();
					}

					// Reset the list:
					sortCategories();
				} else {
					// The menu is emptied before leaving, so loadMenuCard sees an empty menu next
					// time and reads the cache or fetches again.
					restaurant.setMenucard(new ArrayList<Category>());
					super.onBackPressed();
				}
			}
		} else {
			basket.closeBasket(false);
		}
	}

	/**
	 * Redraws the current tab. The menu list is always rebuilt first, so the tab bar and category
	 * names stay current; then the review, info or discount tab is drawn over it when that was the
	 * previous tab. The basket opens only when asked and the restaurant's open/closed value for
	 * the current ordering mode is not "0".
	 */
	private void setTab(boolean showBasket) {
		// The map state is read before redrawing so the map can be shown again afterwards.
		boolean showMap = content.isMapVisible();
		if (current_menucard != null) {
			sortCategories();
			setSortedCategoryNames();
		}
		((MenuCardContent) content).setDiscountTabVisibility();
		if (previousTab.equals("tab_review")) {
			((MenuCardContent) content).showRatings(restaurant.getRatings(), listPosition, true);
			listPosition = 0;
		} else if (previousTab.equals("tab_info")) {
			((MenuCardContent) content).showInfo();
			listPosition = 0;
		} else if (previousTab.equals("tab_discount")) {
			((MenuCardContent) content).showDiscounts(restaurant.getDiscounts(), listPosition);
			listPosition = 0;
		}
		if (showBasket && !restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")) {
			showBasket();
		}
		if (showMap) {
			content.showMap(true);
		}
	}

	/**
	 * Requests the restaurant's extra data (delivery costs, minimum amount, address and company
	 * details). The GPS position is sent when canUseGPSLatLng allows it, otherwise the coordinates
	 * the user selected.
	 */
	public void getRestaurantData() {
		RestaurantDataRequestParameter params = new RestaurantDataRequestParameter();
		if (canUseGPSLatLng()) {
			params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
			params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));
		} else {
			params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
			params.setLatitude(Double.toString(dataset.getSelectedLatitude()));
		}
		params.setPostcode(dataset.getCurrentPostcode());
		params.setDeliveryArea(dataset.getCurrentDeliveryArea());
		params.setVietnamDeliveryArea(dataset.getCurrentVietnamDistrict());
		params.setRestaurant(restaurant);

		dataset.getRequestHelper().sendRestaurantDataRequest(params, new RequestEventHandler(this) {

			@Override
			public void onResult(RequestResult result) {
				Restaurant temp = ((RestaurantDataRequestResult) result).getRestaurant();
				// A response is applied only when it is for the restaurant still shown; a response
				// for another id, or a null one, is dropped.
				if (restaurant != null && temp != null && restaurant.getId().equals(temp.getId())) {
					extraInfoLoaded = true;
					mapNewRestaurantData(temp);
					((MenuCardContent) content).setRestaurantInfo();
					if (((MenuCardContent) content).getTabView().equals("tab_info")) {
						((MenuCardContent) content).showInfo();
					}
				}
			}

			@Override
			public void onError(RequestError error) {
				// Error code "-2" gets a connection dialog that finishes the activity, and
				// menuLoadingError lets onResume show it again; any other code shows the server's
				// message and the user stays.
				if (error.getErrorCode().equals("-2")) {
					menuLoadingError = true;
					OnClickListener onClick = new OnClickListener() {

						@Override
						public void onClick(View v) {
							closeTakeawayDialog();
							menuLoadingError = false;
							overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
							finish();
						}
					};
					showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title),
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message), onClick, null), null);
				} else {
					showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), error.getErrorMessage(), null, null),
							null);
				}
			}
		}, false);
	}

	@Override
	public void addRemoveFavorites(Restaurant r, String unique_id) {
		super.addRemoveFavorites(r, unique_id);
		((MenuCardContent) content).setFavoriteButton();
	}

	// Menucard
	private void loadMenuCard() {
		// Polygon-delivery restaurants and restaurants without a cache key never keep a menu
		// between visits: clearing it here forces a cache read or network fetch below.
		if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_DELIVERY || restaurant.getCacheKey() == null) {
			restaurant.setMenucard(new ArrayList<Category>());
		}

		// dbHelper is created on every load; storeRestaurantCache uses this instance later, so it
		// must not be called before loadMenuCard.
		dbHelper = new MenucardDataSource(this);

		if (restaurant.getMenucard().isEmpty()) {

			// The cache is read only for restaurants without a polygon and with a cache key;
			// getMenucard fills the restaurant's menu in place when a stored menu exists.
			if (CACHING_ON && restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON && restaurant.getCacheKey() != null) {
				dbHelper.open();
				dbHelper.getMenucard(restaurant);
				dbHelper.close();
			}

			if (restaurant.getMenucard() == null || restaurant.getMenucard().isEmpty()) { // Fetch it
				// An empty list is set and drawn first, so the screen shows an empty menu while
				// the request is under way and sortCategories has a non-null list.
				current_menucard = new ArrayList<Category>();
				setTab(false);

				MenucardRequestParameter params = new MenucardRequestParameter();
				params.setDeliveryArea(dataset.getCurrentDeliveryArea());
				params.setVietnamDeliveryArea(dataset.getCurrentVietnamDistrict());
				params.setRestaurant(dataset.getCurrentRestaurant());
				params.setPostcode(dataset.getCurrentPostcode());
				if (canUseGPSLatLng()) {
					params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
					params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));
				} else {
					params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
					params.setLatitude(Double.toString(dataset.getSelectedLatitude()));
				}
				params.setUserAccount(dataset.getUserInfo());
				params.setClientId(dataset.getClientID());

				dataset.getRequestHelper().sendMenucardRequest(params, new RequestEventHandler(this) {

					@Override
					public void onResult(RequestResult result) {
						MenucardRequestResult menuResult = (MenucardRequestResult) result;
						Restaurant tempRestaurant = menuResult.getRestaurant();

						processEmergencyMessage(result);
						// A missing restaurant in the result is handled like a connection failure
						// by building a "-2" error and passing it to onError.
						if (tempRestaurant == null) {
							RequestError re = new RequestError();
							re.setErrorCode("-2");
							onError(re);
						} else {
							restaurant.setHasAdditives(tempRestaurant.hasAdditives());
							restaurant.setHasAllergens(tempRestaurant.hasAllergens());
							restaurant.setPolygonStatus(tempRestaurant.getPolygonStatus());

							// Set plastic bag:
							if (dataset.getCurrentCountry().getCountryCode().equals("1")) {
								restaurant.setPlasticBag(tempRestaurant.getPlasticBag());
							}

							// The response is for a different restaurant id within the polygon: it
							// replaces the current restaurant everywhere. Kitchens and discount
							// flag are carried over from the old object, and sorting keys 7 and 8
							// take the first delivery cost (or "0.0" if there are none) and the
							// minimum amount from the response. The restaurant list is rebuilt
							// with the new object at the old one's position, then it becomes the
							// dataset's current restaurant.
							if (tempRestaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_DIFFERENT_ID) {
								tempRestaurant.setPolygonStatus(Restaurant.PolygonStatus.POLYGON_DELIVERY);

								tempRestaurant.setKitchens(restaurant.getKitchens());
								tempRestaurant.setSubKitchens(restaurant.getSubKitchens());
								tempRestaurant.setHasDiscounts(restaurant.hasDiscounts());

								SparseArray<String> sortingValues = restaurant.getSortingValues();
								sortingValues.put(7, tempRestaurant.getDeliveryCosts().size() > 0 ? tempRestaurant.getDeliveryCosts().get(0)
										.getCosts().toString() : "0.0");
								sortingValues.put(8, tempRestaurant.getMinimumAmount().toString());
								tempRestaurant.setSortingValues(sortingValues);

								ArrayList<Restaurant> newRestaurantList = new ArrayList<Restaurant>();
								for (Restaurant rest : dataset.getRestaurantList()) {
									if (rest.getId().equals(restaurant.getId())) {
										newRestaurantList.add(tempRestaurant);
									} else {
										newRestaurantList.add(rest);
									}
								}
								dataset.setRestaurantList(newRestaurantList);
								dataset.setCurrentRestaurant(tempRestaurant);
								restaurant = tempRestaurant;
							}

							// Only these two statuses get a menu; POLYGON_NO_DELIVERY and
							// POLYGON_NO_COORDINATES show a dialog that resets the status and
							// leads back to the list.
							if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON || restaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_DELIVERY) {
								// Map new restaurant data:
								if (restaurant == null || tempRestaurant == null || !restaurant.getId().equals(tempRestaurant.getId()) || tempRestaurant.getMenucard() == null
										|| tempRestaurant.getMenucard().size() <= 0) {
									// With no menu in the response, or an id mismatch, the user is
									// sent back to the restaurant list and nothing else is
									// processed.
									Intent intent = new Intent(MenuCardActivity.this, RestaurantListActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
									return;
								} else {
									restaurant.setMenucard(tempRestaurant.getMenucard());
									restaurant.setAllDiscounts(tempRestaurant.getAllDiscounts());
								}

								mapNewRestaurantData(tempRestaurant);
								// Server time and weekday are stored before processRestaurant,
								// which filters discounts and availability by the weekday, and
								// sortCategories compares category hours with the server time.
								dataset.setServerTime(menuResult.getServerTime());
								dataset.setWeekday(menuResult.getWeekday());
								if (CACHING_ON) {
									storeRestaurantCache();
								}
								extraInfoLoaded = true;
								processRestaurant();
								((MenuCardContent) content).setRestaurantInfo();

								if (((MenuCardContent) content).getTabView().equals("tab_info")) {
									((MenuCardContent) content).showInfo();
								}
							} else if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_NO_DELIVERY) {
								// The restaurant can not deliver to this address:
								OnClickListener onClickConfirm = new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The status is reset to POLYGON_DELIVERY so the next
										// loadMenuCard clears the menu and fetches again for the
										// new address.
										restaurant.setPolygonStatus(Restaurant.PolygonStatus.POLYGON_DELIVERY);
										dataset.setCurrentStreet(null);
										closeTakeawayDialog();
										// Go back to the restaurant list:
										Intent intent = new Intent(MenuCardActivity.this, RestaurantListActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
									}
								};

								showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
										getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
										getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_no_delivery).replace("$restaurant", restaurant.getName()),
										onClickConfirm, "OK", null, null), null);
							} else if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_NO_COORDINATES) {
								// The address is not valid - go back to the restaurant list and show the address dialog:
								OnClickListener onClickConfirm = new OnClickListener() {

									@Override
									public void onClick(View v) {
										restaurant.setPolygonStatus(Restaurant.PolygonStatus.POLYGON_DELIVERY);
										dataset.setCurrentStreet(null);
										closeTakeawayDialog();
										Intent intent = new Intent(MenuCardActivity.this, RestaurantListActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("showAddressDialog", true);
										startActivity(intent);
										overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
									}
								};

								showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
										getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
										getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_address_invalid), onClickConfirm, "OK", null, null), null);
							}
						}
					}

					@Override
					public void onError(RequestError error) {
						if (error.getErrorCode().equals("-2")) {
							menuLoadingError = true;
							OnClickListener onClick = new OnClickListener() {

								@Override
								public void onClick(View v) {
									closeTakeawayDialog();
									menuLoadingError = false;
									overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
									finish();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
									getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title),
									getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message), onClick, null), null);
						} else {
							showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
									getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), error.getErrorMessage(), null,
									null), null);
						}
					}
				});
				// The fetch branch returns here; processRestaurant runs from the response handler
				// instead of below.
				return;
			} else {
				((MenuCardContent) content).setRestaurantInfo();
				// The menu has been fetched from the cache, the other restaurant data (costs/minimum amount/discounts) has to be fetched separately:
				extraInfoLoaded = false;
				// The cache only holds the menu, so the extra data is requested and
				// extraInfoLoaded stays false until that response for this restaurant arrives.
				getRestaurantData();
			}
		}
		// Reached when the menu was already present or came from the cache.
		processRestaurant();
	}

	/**
	 * Copies address, cost, payment and company fields from a response into the restaurant being
	 * shown, keeping the same object so references held by the dataset and content stay valid. The
	 * menu card and discounts are not copied here; loadMenuCard sets those separately.
	 */
	private void mapNewRestaurantData(Restaurant restaurantToMap) {
		restaurant.setDeliveryCosts(restaurantToMap.getDeliveryCosts());
		restaurant.setMinimumAmount(restaurantToMap.getMinimumAmount());

		// Set the Cache Key:
		this.restaurant.setCacheKey(restaurantToMap.getCacheKey());
		// Set postcode_costs:
		this.restaurant.setPostcodeCosts(restaurantToMap.getPostcodeCosts());

		this.restaurant.setDeliverInfo(restaurantToMap.getDeliverInfo());
		this.restaurant.setPickUpInfo(restaurantToMap.getPickUpInfo());
		this.restaurant.setPaymentMethods(restaurantToMap.getPaymentMethods());
		this.restaurant.setInformation(restaurantToMap.getInformation());
		this.restaurant.setSlogan(restaurantToMap.getSlogan());
		this.restaurant.setStreet(restaurantToMap.getStreet());
		this.restaurant.setHouseNumber(restaurantToMap.getHouseNumber());
		this.restaurant.setPostcode(restaurantToMap.getPostcode());
		this.restaurant.setCity(restaurantToMap.getCity());
		this.restaurant.setLatitude(restaurantToMap.getLatitude());
		this.restaurant.setLongitude(restaurantToMap.getLongitude());
		this.restaurant.setNumOfRatings(restaurantToMap.getNumOfRatings());
		this.restaurant.setDistance(restaurantToMap.getDistance());
		this.restaurant.setOwner(restaurantToMap.getOwner());
		this.restaurant.setVatNumber(restaurantToMap.getVatNumber());
		this.restaurant.setCommercialRegister(restaurantToMap.getCommercialRegister());
		this.restaurant.setRegistrationNumber(restaurantToMap.getRegistrationNumber());
		this.restaurant.setColophonStreet(restaurantToMap.getColophonStreet());
		this.restaurant.setColophonHouseNumber(restaurantToMap.getColophonHouseNumber());
		this.restaurant.setColophonPostcode(restaurantToMap.getColophonPostcode());
		this.restaurant.setColophonCity(restaurantToMap.getColophonCity());
	}

	/**
	 * Stores the menu under a location key: the Vietnam district node id, else the delivery area
	 * id, else the postcode. Only restaurants without a polygon are written, matching the
	 * cache-read rule in loadMenuCard.
	 */
	private void storeRestaurantCache() {
		String postcode;

		if (dataset.isCountry("239")) {
			// For Vietnam the district's node ID is used instead of a postcode
			postcode = dataset.getCurrentVietnamDistrict().getNodeId();
		} else if (dataset.getCurrentDeliveryArea() != null) {
			postcode = dataset.getCurrentDeliveryArea().getId();
		} else {
			postcode = dataset.getCurrentPostcode();
		}

		if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
			dbHelper.open();
			dbHelper.insertMenucard(restaurant, postcode);
			dbHelper.close();
		}
	}

	private void processRestaurant() {
		// Order method 1 forces delivery mode and 3 forces pickup; any other value leaves the
		// current mode. Integer.parseInt throws on a non-numeric value.
		if (Integer.parseInt(restaurant.getOrderMethods()) == 1) {
			dataset.setOrderingMode(Dataset.ORDER_DELIVERY);
		} else if (Integer.parseInt(restaurant.getOrderMethods()) == 3) {
			dataset.setOrderingMode(Dataset.ORDER_PICKUP);
		}

		// Find discounts for the current weekday:
		String weekday = dataset.getWeekday();
		// The current-weekday discount list is rebuilt from all discounts each time, so running
		// this again after a weekday change does not keep stale entries. A discount with no
		// weekday applies every day.
		restaurant.setDiscounts(new ArrayList<Discount>());
		if (restaurant.getAllDiscounts() != null) {
			for (Discount d : restaurant.getAllDiscounts()) {
				if (d.getWeekday() == null) {
					restaurant.getDiscounts().add(d);
				} else if (d.getWeekday().equals(weekday)) {
					restaurant.getDiscounts().add(d);
				}
			}
		}
		restaurant.setHasDiscounts(restaurant.getDiscounts().size() > 0);

		// For each Category find the AvailabilityTimes for this weekday:
		for (Category cat : restaurant.getMenucard()) {
			if (cat.getAllAvailabilityTimes() != null) {
				cat.setAvailabilityTimes(new ArrayList<DeliveryWindow>());
				for (DeliveryWindow catTime : cat.getAllAvailabilityTimes()) {
					// Example: on weekday "3", a category with windows for "3" and "5" keeps only
					// the "3" window; with only a "5" window the list is empty and becomes null,
					// and null means sortCategories treats the category as always available.
					if (catTime.getWeekday().equals(weekday)) {
						cat.getAvailabilityTimes().add(catTime);
					}
				}
				// When there are no AvailabilityTimes for this weekday, it's like it's always available:
				if (cat.getAvailabilityTimes().isEmpty()) {
					cat.setAvailabilityTimes(null);
				}
			}
		}

		menuLoaded = true;
		current_menucard = restaurant.getMenucard();

		boolean showBasket = false;
		// A cart still held by the restaurant is turned into an order string and emptied;
		// sortCategories then runs reorder, which adds the products again by matching them against
		// the fresh menu. The basket only opens automatically for an order that came from the
		// intent or saved state.
		if (restaurant.getCart() != null && !restaurant.getCart().isEmpty()) {
			Order order = new Order();
			order.setProducts(restaurant.getCart());
			orderListToParse = order.getFormattedOrder();
			restaurant.setCart(new ArrayList<Product>());
		} else if (orderListToParse != null) {
			showBasket = true;
		}
		setTab(showBasket);
	}

	/**
	 * Rebuilds the visible menu from current_menucard and the search text. Each category is
	 * checked against its availability times using the server time, copied without unusable
	 * products, and put in an available or unavailable group. Without search text, popular dishes
	 * lead the list; with search text, a single search-result category replaces all regular
	 * categories, because no sizes are collected into prod then. Each listed category gets an
	 * adapter of size ids keyed by category id. It also shows a pending category dialog and runs
	 * reorder when an order is waiting.
	 */
	public void sortCategories() {
		ArrayList<Category> availableCategories = new ArrayList<Category>();
		ArrayList<Category> unavailableCategories = new ArrayList<Category>();
		HashMap<String, ArrayAdapter<String>> productList = new HashMap<String, ArrayAdapter<String>>();
		ArrayList<Product> searchResults = new ArrayList<Product>();
		ArrayList<Product> popularDishes = new ArrayList<Product>();

		for (Category current_cat : current_menucard) {
			if (current_cat.getAvailabilityTimes() != null && dataset.getServerTime() != null) {
				try {
					// The server time carries a full date but window times are only times of day,
					// so each window is placed on the server's date before comparing.
					DateFormat dfmcomplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					DateFormat dfmcomplex1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
					Calendar current_servertime = Calendar.getInstance();
					current_servertime.setTime(dfmcomplex.parse(dataset.getServerTime()));

					// Outside the availability times unless one of them matches
					boolean categoryOutSideServerTime = true;
					// Loop through all availabilityTimes:
					ArrayList<DeliveryWindow> catTimes = current_cat.getAvailabilityTimes();
					for (DeliveryWindow currentCatTime : catTimes) {
						Calendar start = Calendar.getInstance();
						start.setTime(dfmcomplex1.parse(currentCatTime.getStartTime()));
						start.set(Calendar.YEAR, current_servertime.get(Calendar.YEAR));
						start.set(Calendar.MONTH, current_servertime.get(Calendar.MONTH));
						start.set(Calendar.DAY_OF_MONTH, current_servertime.get(Calendar.DAY_OF_MONTH));
						// Shift by a day when the time and the server time lie on different sides of 07:00:
						if (start.get(Calendar.HOUR_OF_DAY) < 7 && current_servertime.get(Calendar.HOUR_OF_DAY) >= 7) {
							start.add(Calendar.DAY_OF_MONTH, 1);
						} else if (start.get(Calendar.HOUR_OF_DAY) >= 7 && current_servertime.get(Calendar.HOUR_OF_DAY) < 7) {
							start.add(Calendar.DAY_OF_MONTH, -1);
						}

						Calendar end = Calendar.getInstance();
						end.setTime(dfmcomplex1.parse(currentCatTime.getEndTime()));
						end.set(Calendar.YEAR, current_servertime.get(Calendar.YEAR));
						end.set(Calendar.MONTH, current_servertime.get(Calendar.MONTH));
						end.set(Calendar.DAY_OF_MONTH, current_servertime.get(Calendar.DAY_OF_MONTH));
						// Shift by a day when the time and the server time lie on different sides of 07:00:
						if (end.get(Calendar.HOUR_OF_DAY) < 7 && current_servertime.get(Calendar.HOUR_OF_DAY) >= 7) {
							end.add(Calendar.DAY_OF_MONTH, 1);
						} else if (end.get(Calendar.HOUR_OF_DAY) >= 7 && current_servertime.get(Calendar.HOUR_OF_DAY) < 7) {
							end.add(Calendar.DAY_OF_MONTH, -1);
						}

						// A window from 00:00 to 00:00 marks the category unavailable and drops it
						// from the list entirely; the null makes the checks after the loop skip
						// it.
						if (start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0 && end.get(Calendar.HOUR_OF_DAY) == 0 && end.get(Calendar.MINUTE) == 0) {
							current_cat.setAvailable(false);
							current_cat = null;
						} else if (start.getTime().before(current_servertime.getTime())
								&& end.getTime().after(current_servertime.getTime()) || start.getTime().equals(current_servertime.getTime())) {
							categoryOutSideServerTime = false;
						}
					}
					if ((current_cat != null) && (categoryOutSideServerTime)) {
						current_cat.setAvailable(false);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// If the category still exists
			if (current_cat != null) {
				// A fresh Category is built so the list shown holds only the products usable in
				// the current ordering mode, while the loaded menu keeps all products.
				Category new_cat = new Category();
				new_cat.setAllAvailabilityTimes(current_cat.getAllAvailabilityTimes());
				new_cat.setAvailabilityTimes(current_cat.getAvailabilityTimes());
				new_cat.setAvailable(current_cat.isAvailable());
				new_cat.setCatid(current_cat.getCatid());
				new_cat.setDescription(current_cat.getDescription());
				new_cat.setName(current_cat.getName());
				new_cat.setImageURL(current_cat.getImageURL());
				new_cat.setProductlist(new ArrayList<Product>());

				ArrayList<String> prod = new ArrayList<String>();
				for (Product p : current_cat.getProductlist()) {
					// Products without sizes for the current ordering mode are skipped:
					if (!p.getProductSizesByMethod(dataset.getOrderingMode()).isEmpty()) {
						// The product takes the category's availability and times, so an
						// unavailable category also blocks its products, including in popular
						// dishes.
						p.setAvailable(current_cat.isAvailable());
						p.setAvailabilityTimes(current_cat.getAvailabilityTimes());
						ProductSize defaultSize = p.getProductSizesByMethod(dataset.getOrderingMode()).get(0);
						if (getSearchText().length() == 0) {
							prod.add(p.getSelectedSize().getSizeid());
							new_cat.getProductlist().add(p);

							// A product is added to popular dishes at most once: the first size
							// whose id is in the restaurant's popular list, checked only for
							// available products, ends the search.
							for (ProductSize size : p.getSizesList()) {
								// Check every product for having an id that's amongst the popular dishes
								boolean found = false;
								if (restaurant.getPopularDishes() != null) {
									for (String popDish : restaurant.getPopularDishes()) {
										if ((size.getSizeid() != null) && (size.getSizeid().equals(popDish)) && p.getAvailable()) {
											found = true;
											popularDishes.add(p);
											break;
										}
									}
								}
								if (found) {
									break;
								}
							}
						} else {
							// Search is a case-insensitive substring match on the name or on the
							// description of the first size for the current mode; matches remember
							// their category name for display.
							if ((p.getName() != null && p.getName().toLowerCase(Locale.ENGLISH).contains(getSearchText().toLowerCase(Locale.ENGLISH)))
								|| (defaultSize.getProductDescription() != null && defaultSize.getProductDescription().toLowerCase(Locale.ENGLISH)
										.contains(getSearchText().toLowerCase(Locale.ENGLISH)))) {
								p.setCategoryName(current_cat.getName());
								searchResults.add(p);
							}
						}
					}
				}
				current_cat = new_cat;

				// A category with no products for this mode, and every regular category during a
				// search, is left out of both the list and the adapter map.
				if (!prod.isEmpty()) {
					if (current_cat.isAvailable()) {
						availableCategories.add(current_cat);
					} else {
						unavailableCategories.add(current_cat);
					}
					productList.put(current_cat.getCatid(), new ArrayAdapter<String>(this, R.layout.menu_card_item, prod));
				}
			}
		}

		sortedCategories = new ArrayList<Category>();
		// Add Pseudo Category and list that contains search results:
		if (getSearchText().length() > 0) {
			Category searchResultCategory = new Category();
			searchResultCategory.setCatid("SEARCH_RESULT_CATEGORY");
			searchResultCategory.setName(getString(R.string.menu_page, R.string.menu_section, R.string.menu_search_results).replace("$results",
					Integer.toString(searchResults.size())));
			searchResultCategory.setProductlist(searchResults);
			sortedCategories.add(searchResultCategory);

			// An empty result still adds the pseudo category, its name carrying the count 0, with
			// an empty adapter.
			ArrayList<String> searchResultIds = new ArrayList<String>();
			if (!searchResults.isEmpty()) {
				for (Product product : searchResults) {
					searchResultIds.add(product.getSelectedSize().getSizeid());
				}
			}
			productList.put("SEARCH_RESULT_CATEGORY", new ArrayAdapter<String>(this, R.layout.menu_card_item, searchResultIds));
		} else if (!popularDishes.isEmpty()) {
			// Add Pseudo Category and list that contains the popular dishes

			// Sort the popularDishes in the same order as stored in the restaurant object:
			ArrayList<Product> sortedPopularDishes = new ArrayList<Product>();
			ArrayList<String> popularDishesIds = new ArrayList<String>();
			// Example: if the popular list is ["B", "A"] and products with selected sizes A and B
			// were found, the pseudo category lists B first, then A. A popular id matches only on
			// the product's selected size, so a product found through another size is left out
			// here.
			for (String popDishID : restaurant.getPopularDishes()) {
				for (Product p : popularDishes) {
					if (popDishID.equals(p.getSelectedSize().getSizeid())) {
						sortedPopularDishes.add(p);
						popularDishesIds.add(p.getSelectedSize().getSizeid());
						break;
					}
				}
			}

			if (!sortedPopularDishes.isEmpty()) {
				Category popularDishesCategory = new Category();
				popularDishesCategory.setCatid("POPULAR_DISHES_CATEGORY");
				popularDishesCategory.setName(getString(R.string.menu_page, R.string.menu_section, R.string.menu_popular_dishes));
				popularDishesCategory.setProductlist(sortedPopularDishes);
				sortedCategories.add(popularDishesCategory);

				productList.put("POPULAR_DISHES_CATEGORY", new ArrayAdapter<String>(this, R.layout.menu_card_item, popularDishesIds));
			}
		}

		for (Category cat : availableCategories) {
			sortedCategories.add(cat);
		}
		for (Category cat : unavailableCategories) {
			sortedCategories.add(cat);
		}

		// The saved scroll position is only applied when the menu tab was the previous tab; other
		// tabs draw the menu from the top.
		if (previousTab != null && previousTab.equals("tab_menu")) {
			((MenuCardContent) content).showMenucard(sortedCategories, productList, listPosition);
			listPosition = 0;
		} else {
			((MenuCardContent) content).showMenucard(sortedCategories, productList, 0);
		}
		
		if (showCategoryDialog) {
			ArrayList<String> categories = new ArrayList<String>();
			for (int i = 0; i < sortedCategories.size(); i++) {
				categories.add(sortedCategories.get(i).getName());
			}
			showTakeawayDialog(new CategoryDialog(this, categories), restoreCategoryDialog);
			showCategoryDialog = false;
			restoreCategoryDialog = null;
		}
		// reorder is started from here, after the list has been drawn, so the products it adds
		// match the menu on screen.
		if (menuLoaded && orderListToParse != null && orderListToParse.length() > 0) {
			reorder();
		}
	}

	public void setSortedCategoryNames() {
		ArrayList<String> categories = new ArrayList<String>();
		if (sortedCategories != null) {
			for (int i = 0; i < sortedCategories.size(); i++) {
				categories.add(sortedCategories.get(i).getName());
			}
		}
		((MenuCardContent) content).setSortedCategoryNames(categories);
	}

	/**
	 * Reads the search text from whichever field resetEditSearchText set up, using the same tablet
	 * test.
	 */
	public String getSearchText() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (dataset.isTablet() && (!dataset.is7inchTablet(metrics) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
			return header.getSearchText();
		} else {
			return ((MenuCardContent) content).getSearchText();
		}
	}

	private void resetEditSearchText(String startingText) {
		// Every keystroke re-sorts the menu through onTextChanged. The keyword event is sent only
		// once per activity instance, because searchKeywordTracked is never reset here.
		TextWatcher editTextWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				((MenuCardContent) content).setHeaderInfoVisibility(s.toString().length() == 0);
				if (!searchKeywordTracked) {
					EventTrackerManager.trackKeywordSearch();
					searchKeywordTracked = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				sortCategories();
			}
		};
		String hint = getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_product_search_hint);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (dataset.isTablet() && (!dataset.is7inchTablet(metrics) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
			header.resetSearchTexts(startingText, hint, editTextWatcher);
		} else {
			((MenuCardContent) content).resetEditSearchText(startingText, hint, editTextWatcher);
		}
	}

	/**
	 * Rebuilds the cart from orderListToParse. Each ";"-separated entry is "sizeId" or
	 * "sizeId,choiceId,...". For example "A,c1,c2;B" adds size A with choices c1 and c2, then size
	 * B. Only available categories and sizes for the current ordering mode are searched, and each
	 * entry adds a copy of the product. Any entry that cannot be matched in full is skipped and
	 * triggers one error dialog at the end. The order string is cleared whatever the outcome.
	 */
	private void reorder() {
		boolean showError = false;
		if (current_menucard != null && !restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")) {
			String[] productsToParse = orderListToParse.split(";");
			if (productsToParse.length > 0) {
				for (int i = 0; i < productsToParse.length; i++) {
					String[] product = productsToParse[i].split(",");
					if (product.length > 0 && product[0].length() > 0) {
						boolean found = false;
						for (Category cat : current_menucard) {
							// An entry matching the plastic bag id counts as found but adds
							// nothing to the cart.
							if (restaurant.isPlasticBag() && restaurant.getPlasticBag().getId().equals(product[0])) {
								found = true;
								break;
							}
							if (cat.isAvailable()) {
								for (Product p : cat.getProductlist()) {
									for (ProductSize s : p.getProductSizesByMethod(dataset.getOrderingMode())) {
										if (s.getSizeid().equals(product[0])) {
											// The menu product's selected size is changed before
											// copying, because copyProduct takes the size from it.
											p.setSelectedSize(s);
											found = true;
											Product productToAdd = copyProduct(p);
											if (product.length > 1) {
												ArrayList<Choice> choicesToAdd = new ArrayList<Choice>();
												boolean errorInSidedishes = false;
												if (s.getSidedishesList() != null) {
													// Every listed choice id must be found in some side
													// dish of the matched size; one missing choice drops
													// the whole entry and stops scanning that entry's
													// choices.
													for (int j = 1; j < product.length; j++) {
														if (product[j].length() > 0) {
															boolean foundSideDish = false;
															sidedishLoop: for (Sidedish sideDish : s.getSidedishesList()) {
																for (Choice c : sideDish.getChoices()) {
																	if (c.getChoiceID().equals(product[j])) {
																		foundSideDish = true;
																		choicesToAdd.add(c);
																		break sidedishLoop;
																	}
																}
															}
															if (!foundSideDish) {
																errorInSidedishes = true;
																break;
															}
														}
													}
													if (!errorInSidedishes) {
														productToAdd.setSelectedChoices(choicesToAdd);
														// Check for remark and add to this new product (and remove it from the map!):
														List<Pair<String, String>> productRemarkList = dataset.getProductRemarkMap().get(restaurant.getId());
														if (productRemarkList != null) {
															Iterator<Pair<String, String>> iterator = productRemarkList.iterator();
															while (iterator.hasNext()) {
																Pair<String, String> productRemark = iterator.next();
																// A stored remark whose key equals the
																// product-and-choice ids is moved onto the product
																// and taken out of the map, so a later identical
																// entry without a remark left gets none.
																if (productRemark.first != null && productRemark.first.equals(productToAdd.getProductAndChoicesIds())) {
																	productToAdd.setRemark(productRemark.second);
																	iterator.remove();
																}
															}
														}
														restaurant.addProductToCart(productToAdd);
													} else {
														showError = true;
														break;
													}
												} else {
													showError = true;
													break;
												}
											} else {
												boolean problemWithSidedish = false;
												if (s.getSidedishesList() != null) {
													for (Sidedish sidedish : s.getSidedishesList()) {
														// An entry without choices is refused when the size
														// has any side dish of type "1".
														if (sidedish.getType().equals("1")) {
															problemWithSidedish = true;
															break;
														}
													}
												}
												if (!problemWithSidedish) {
													// Check for remark and add to this new product (and remove it from the map!):
													List<Pair<String, String>> productRemarkList = dataset.getProductRemarkMap().get(restaurant.getId());
													if (productRemarkList != null) {
														Iterator<Pair<String, String>> iterator = productRemarkList.iterator();
														while (iterator.hasNext()) {
															Pair<String, String> productRemark = iterator.next();
															if (productRemark.first != null && productRemark.first.equals(productToAdd.getProductAndChoicesIds())) {
																productToAdd.setRemark(productRemark.second);
																iterator.remove();
															}
														}
													}
													restaurant.addProductToCart(productToAdd);
												} else {
													showError = true;
													break;
												}
											}
											break;
										}
									}
								}
							}
							if (found) {
								break;
							}
						}
						if (!found) {
							showError = true;
						}
					}
				}
				// The basket is refreshed once after all entries, not per product.
				updateBasket(false, true);

				if (showError) {
					showTakeawayDialog(new TakeawayAlertDialog(this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
							getString(R.string.menu_page, R.string.menu_section, R.string.menu_reorder_missing_products), null, null), null);
				}
			}
		} else {
			// The restaurant is closed or there is no menu card
			String message = getString(R.string.menu_page, R.string.menu_section, R.string.menu_restaurant_closed);
			message = message.replace("$restaurant", restaurant.getName());
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.show();
		}
		// Clearing the order here stops the next sortCategories run, for example on each search
		// keystroke, from adding the same products again.
		orderListToParse = null;
		setOrderingMode(dataset.getOrderingMode(), false);
	}

	/**
	 * Adds a copy of the tapped product to the cart at once and then plays a flight of a copy of
	 * its row towards the basket icon; the basket view is refreshed when the flight ends. On API
	 * 11 and up this uses property animators; below that, layout margins and TranslationAnimation.
	 */
	@SuppressLint("NewApi")
	public void addProductToCart(Product product, View v) {
		if (!restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")) {
			// Create a new product, a copy of the selected product:
			final Product copyOfProduct = copyProduct(product);

			restaurant.addProductToCart(copyOfProduct);

			// Make sure the next item doesn't contain the previous sidedishes:
			product.setSelectedChoices(new ArrayList<Choice>());

			// Create a duplicate of the item as shown in the menu card
			final View copyOfView = createProductViewCopy(copyOfProduct);

			// Get the position of the original item:
			int viewPosition[] = new int[2];
			v.getLocationInWindow(viewPosition);
			// Correct it if the listview is scrolled:
			int[] listViewPosition = ((MenuCardContent) content).getListviewPosition();
			// A row partly scrolled above the list's top starts its flight at the list's top edge
			// instead.
			if (listViewPosition[1] > viewPosition[1]) {
				viewPosition[1] = listViewPosition[1];
			}

			// Get the position of the basket:
			int[] basketPosition = new int[2];
			blueBasketCircle.getLocationInWindow(basketPosition);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				copyOfView.setX(viewPosition[0]);
				copyOfView.setY(viewPosition[1]);
				copyOfView.setAlpha(.5f);
				mainLayout.addView(copyOfView);
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) copyOfView.getLayoutParams();
				p.setMargins(getResources().getDimensionPixelSize(R.dimen.medium), 0, getResources().getDimensionPixelSize(R.dimen.medium), 0);
				p.width = ((MenuCardContent) content).getListWidth();
				copyOfView.requestLayout();

				// Target is the basket centre shifted left and up by half the row size. For
				// example a basket icon at x=1000 and 80 px wide with a 600 px wide row gives 1000
				// - 40 - 300 = 660.
				int toX = basketPosition[0] - blueBasketCircle.getWidth() / 2 - v.getWidth() / 2;
				int toY = basketPosition[1] - blueBasketCircle.getHeight() / 2 - v.getHeight() / 2;

				ObjectAnimator scaleXView = ObjectAnimator.ofFloat(copyOfView, "scaleX", 1.0f, 0.0f);
				ObjectAnimator scaleYView = ObjectAnimator.ofFloat(copyOfView, "scaleY", 1.0f, 0.0f);
				ObjectAnimator translateViewX = ObjectAnimator.ofFloat(copyOfView, "translationX", viewPosition[0], toX);
				ObjectAnimator translateViewY = ObjectAnimator.ofFloat(copyOfView, "translationY", viewPosition[1], toY);

				AnimatorSet set = new AnimatorSet();
				double distanceToBasket = Math.sqrt(Math.pow(toX - viewPosition[0], 2) + Math.pow(toY - viewPosition[1], 2));
				Point size = new Point();
				Display display = getWindowManager().getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					getWindowManager().getDefaultDisplay().getSize(size);
				} else {
					size.x = display.getWidth(); // deprecated
					size.y = display.getHeight(); // deprecated
				}
				double screenDiagonal = Math.sqrt(Math.pow(size.x, 2) + Math.pow(size.y, 2));
				// The duration grows with distance relative to the screen diagonal: 600 px of
				// travel on a 1080 by 1920 screen (diagonal about 2203 px) gives about 272 ms.
				set.setDuration((int) (1000 * (distanceToBasket / screenDiagonal)));

				set.play(scaleXView).with(scaleYView).with(translateViewY).with(translateViewX);
				set.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						copyOfView.setVisibility(View.GONE);
						mainLayout.removeView(copyOfView);
						updateBasket(true, true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				set.start();

			} else {
				mainLayout.addView(copyOfView);
				mainLayout.requestLayout();
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) copyOfView.getLayoutParams();
				p.leftMargin = 0;
				p.topMargin = viewPosition[1];
				p.width = ((MenuCardContent) content).getListWidth();
				copyOfView.setLayoutParams(p);

				int toX = basketPosition[0] - blueBasketCircle.getWidth() / 2 - v.getWidth() / 2;
				int toY = basketPosition[1] - blueBasketCircle.getHeight() / 2 - v.getHeight() / 2;
				TranslationAnimation moveAnim = new TranslationAnimation(copyOfView, viewPosition[0], viewPosition[1], toX, toY, 0, 0);
				moveAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						copyOfView.setVisibility(View.GONE);
						// The copy is hidden at once, but removal waits for a later pass of the UI
						// thread and is skipped when the activity is finishing.
						mainLayout.post(new Runnable() {

							@Override
							public void run() {
								if (!isFinishing()) {
									mainLayout.removeView(copyOfView);
								}
							}
						});
						updateBasket(false, true);
					}
				});

				double distanceToBasket = Math.sqrt(Math.pow(toX - viewPosition[0], 2) + Math.pow(toY - viewPosition[1], 2));
				Point size = new Point();
				Display display = getWindowManager().getDefaultDisplay();
				size.x = display.getWidth();
				size.y = display.getHeight();
				double screenDiagonal = Math.sqrt(Math.pow(size.x, 2) + Math.pow(size.y, 2));
				moveAnim.setDuration((int) (1000 * (distanceToBasket / screenDiagonal)));

				copyOfView.startAnimation(moveAnim);
			}
		} else {
			String message = getString(R.string.menu_page, R.string.menu_section, R.string.menu_restaurant_closed);
			message = message.replace("$restaurant", restaurant.getName());
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Copies name, photo, availability times, chosen side dishes and the size list and selected
	 * size into a new Product. The lists are shared with the original, not copied, which is why
	 * addProductToCart gives the original a new empty choice list instead of clearing the old one.
	 */
	private Product copyProduct(Product product) {
		Product copy = new Product();

		product.getSelectedSize();
		copy.setName(product.getName());
		copy.setPhotourl(product.getPhotourl());
		copy.setAvailabilityTimes(product.getAvailabilityTimes());
		copy.setSelectedChoices(product.getSelectedChoices());
		copy.setSizesList(product.getSizesList());
		copy.setSelectedSize(product.getSelectedSize());

		return copy;
	}

	/**
	 * Inflates a menu row like the one in the list, using the tablet layout when isTablet is true,
	 * and fills it for the given product. The dialog part and divider line are hidden, so only the
	 * row's content flies to the basket.
	 */
	private View createProductViewCopy(Product product) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout copyOfView;
		if (isTablet()) {
			copyOfView = (LinearLayout) vi.inflate(R.layout.menu_card_item_tablet, null);
		} else {
			copyOfView = (LinearLayout) vi.inflate(R.layout.menu_card_item, null);
		}
		TakeawayTextView productName = (TakeawayTextView) copyOfView.findViewById(R.id.txtProductName);
		TakeawayTextView productDescription = (TakeawayTextView) copyOfView.findViewById(R.id.txtDescription);
		TakeawayTextView priceButtonText = (TakeawayTextView) copyOfView.findViewById(R.id.btnPriceText);
		TakeawayTextView productChoices = (TakeawayTextView) copyOfView.findViewById(R.id.txtChoices);

		ProductSize defaultSize;
		// Default size for the current ordering mode:
		ArrayList<ProductSize> product_sizes = product.getProductSizesByMethod(dataset.getOrderingMode());
		if (product_sizes.isEmpty()) {
			// No sizes for this ordering mode, fall back to the first size:
			defaultSize = product.getSizesList().get(0);
		} else {
			defaultSize = product.getProductSizesByMethod(dataset.getOrderingMode()).get(0);
		}

		productName.setText(product.getName());
		if (defaultSize.getProductDescription() != null) {
			productDescription.setText(defaultSize.getProductDescription());
			productDescription.setVisibility(View.VISIBLE);
		} else {
			productDescription.setVisibility(View.GONE);
		}

		ImageView productImage = (ImageView) copyOfView.findViewById(R.id.productImage);
		if (dataset.loadImage(productImage, product.getPhotourl())) {
			productImage.setVisibility(View.VISIBLE);
		} else {
			productImage.setVisibility(View.GONE);
		}

		BigDecimal price = product.getPrice(dataset.getOrderingMode());
		// More than one size in this mode shows the size label instead of a price.
		if (product.getProductSizesByMethod(dataset.getOrderingMode()).size() > 1) {
			priceButtonText.setText(getString(R.string.menu_page, R.string.menu_section, R.string.menu_size));
		} else {
			priceButtonText.setText(getCurrencyInstance(price));
		}

		// Show sidedish data (at most 8 choices)
		if (defaultSize.getSidedishesList() != null && defaultSize.getSidedishesList().size() > 0) {
			int totalChoices = 0;
			String availableChoices = getString(R.string.menu_page, R.string.menu_section, R.string.menu_choice_of);
			boolean hasNext = false;
			// Lists choice names across all side dishes, stopping after 8. With choices [a, b, c]
			// and [d] the text is "a, b, c, d" and hasNext ends false. With ten choices, no comma
			// follows the eighth, hasNext is still true, and the "more" text is appended.
			for (int i = 0; i < defaultSize.getSidedishesList().size(); i++) {
				if (totalChoices < 8) {
					Sidedish side = defaultSize.getSidedishesList().get(i);

					for (int j = 0; j < side.getChoices().size(); j++) {
						if (totalChoices < 8) {
							Choice choice = side.getChoices().get(j);
							availableChoices += choice.getName();
							totalChoices++;

							if (i < defaultSize.getSidedishesList().size() - 1 || j < side.getChoices().size() - 1) {
								hasNext = true;
							} else {
								hasNext = false;
							}
							if (hasNext && totalChoices < 8) {
								availableChoices += ", ";
							}
						}
					}
				}
			}
			if (hasNext) {
				availableChoices += getString(R.string.menu_page, R.string.menu_section, R.string.menu_choice_more);
			}
			productChoices.setText(availableChoices);
			productChoices.setVisibility(View.VISIBLE);
		} else {
			productChoices.setVisibility(View.GONE);
		}

		copyOfView.findViewById(R.id.sidedishesDialog).setVisibility(View.GONE);
		copyOfView.findViewById(R.id.dividerLine).setVisibility(View.GONE);

		return copyOfView;
	}

	/**
	 * Requests the ratings page currentPage; loadingPage drops further calls while a request is
	 * open.
	 */
	public void loadNewRatingsPage() {
		if (!loadingPage && restaurant != null) {
			loadingPage = true;
			ReviewRequestParameter params = new ReviewRequestParameter();
			params.setRestaurant(restaurant);
			params.setPage(currentPage);

			dataset.getRequestHelper().sendReviewRequest(params, new RequestEventHandler(this) {

				@Override
				public void onResult(RequestResult result) {
					processEmergencyMessage(result);
					ReviewRequestResult ratingsResult = (ReviewRequestResult) result;

					ArrayList<Rating> newRatings = ratingsResult.getReviewList();
					// A response is discarded, and currentPage not advanced, when the activity is
					// finishing or the review tab is no longer shown; only the new page is passed
					// to showRatings, which adds it to what is already listed.
					if (loadingPage && !isFinishing() && ((MenuCardContent) content).getTabView().equals("tab_review") && newRatings != null) {
						// Add new ratings to the current list of ratings:
						restaurant.getRatings().addAll(newRatings);
						((MenuCardContent) content).showRatings(newRatings, -1, false);
						currentPage++;
					}
					loadingPage = false;
				}

				@Override
				public void onError(RequestError error) {
					loadingPage = false;
					if (error.getErrorCode().equals("-2")) {
						showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
								getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title),
								getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message), null, null), null);
					} else {
						showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
								getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), error.getErrorMessage(), null, null),
								null);
					}
				}
			});
		}
	}

	@Override
	protected void switchOrderingMode(final int mode, boolean showNotification) {
		super.switchOrderingMode(mode, showNotification);
		((MenuCardContent) content).setTabsContentDescription();
		((MenuCardContent) content).setPaymentContentDescription();
	}

	/**
	 * Lets the restaurant judge the requested mode: a result of 1 lets the basket check its
	 * contents, 2 asks whether to keep the mode or go back to the restaurant list in the new mode,
	 * and any other result, including the 0 used when no restaurant is set, does nothing.
	 */
	@Override
	public void setOrderingMode(final int mode, boolean showNotification) {
		int orderingMode;
		if (restaurant == null) {
			orderingMode = 0;
		} else {
			orderingMode = restaurant.checkOrderingMode(mode);
		}

		if (orderingMode == 1) {
			// The mode can be used: let the basket check its contents
			basket.checkContents(mode, showNotification);
		} else if (orderingMode == 2) {
			// The mode isn't available for this restaurant
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String text;
					// Mode 3 picks the pickup message; every other mode uses the delivery message.
					if (mode == 3) {
						text = getString(R.string.menu_page, R.string.menu_section, R.string.menu_pickup_restaurant_unavailable);
					} else {
						text = getString(R.string.menu_page, R.string.menu_section, R.string.menu_delivery_restaurant_unavailable);
					}
					text = text.replace("$restaurant", restaurant.getName());
					showTakeawayDialog(new TakeawayAlertDialog(MenuCardActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), text, new OnClickListener() {

								@Override
								public void onClick(View v) {
									closeTakeawayDialog();
									// Keeping the restaurant resets the header texts, so the
									// header shows the mode in effect again instead of the
									// rejected one.
									header.resetTexts();
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									closeTakeawayDialog();
									dataset.setOrderingMode(mode);
									Intent intent = new Intent(MenuCardActivity.this, RestaurantListActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
								}
							}), null);
				}
			});
		}

	}

	@Override
	public void onShowMapAnimationEnd() {
		// Without an order-history bundle, the map shows this restaurant alone, with pickup
		// styling when the ordering mode is pickup.
		if (getOrderHistoryBundle() != null) {
			super.onShowMapAnimationEnd();
		} else {
			content.setMapView(new ArrayList<Restaurant>(Arrays.asList(restaurant)), false, dataset.getOrderingMode() == Dataset.ORDER_PICKUP);
		}
	}

	public void setRestaurant(Restaurant rest) {
		restaurant = rest;
	}

	@Override
	public String getPageTag() {
		return "Menu";
	}

}
