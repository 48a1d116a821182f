/*
 * Drives the restaurant list screen: it turns a typed postcode, a city and district pair, a stored
 * or widget favourite, a deep link or saved state into a restaurant list request, then filters,
 * groups and sorts the answer for display. layoutLoaded, onNewIntent and updateCountries fill the
 * pending *ToParse fields. parsePostcode and searchForVietnamDistrict consume those fields,
 * resolve coordinates with the platform Geocoder on a worker thread and call getRestaurantList,
 * whose answer goes to updateRestaurantList. That method either asks for a delivery area or stores
 * the restaurants in the shared dataset and rebuilds the kitchen filters through
 * initializeNewList. From then on fillRestaurantsList or showDiscounts redraws the list on each
 * filter, sort, search or mode change, reading the selection sets and flags kept in fields, and
 * onSaveInstanceState writes the keys that restoreState reads back.
 */
package com.telvinor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.RestaurantListContent;
import com.telvinor.android.activity.content.inbox.InboxRepository;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;
import com.telvinor.android.activity.content.inbox.repository.TakeawayInboxDataSource;
import com.telvinor.android.activity.dialog.AddressDialog;
import com.telvinor.android.activity.dialog.DeliveryAreaDialog;
import com.telvinor.android.activity.dialog.DiscountDialog;
import com.telvinor.android.activity.dialog.ReviewRestaurantDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.activity.dialog.TakeawayProgressDialog;
import com.telvinor.android.activity.header.RestaurantListHeader;
import com.telvinor.android.data.Country;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.Favorite;
import com.telvinor.android.data.Kitchen;
import com.telvinor.android.data.NominatimResult;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.SubKitchen;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.externals.StringScore;
import com.telvinor.android.externals.Tools;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.ConfigRequestParameter;
import com.telvinor.android.requests.parameters.DiscountRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantListRequestParameter;
import com.telvinor.android.requests.result.ConfigRequestResult;
import com.telvinor.android.requests.result.DiscountRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.RestaurantListRequestResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This activity handles the restaurant list screen. This includes
 * searching for an postalcode, the list of restaurants and the map.
 */
public class RestaurantListActivity extends TakeawayActivity {

	/**
	 * Set while the connection-error dialog is open; onResume shows that dialog again if the
	 * country list is still missing, and the dialog's button clears the flag.
	 */
	private boolean connectionProblem = false;
	/**
	 * Set while the wrong-date dialog is open; onResume checks it only when connectionProblem is
	 * false and the country list is still missing.
	 */
	private boolean dateProblem = false;
	
	/**
	 * Scroll position handed to the content by the next fillRestaurantsList or showDiscounts call;
	 * both set it back to 0 afterwards, so a restored position is applied to one redraw only.
	 */
	private int listPosition = 0;
	/**
	 * The last list built by filterRestaurants and shown. It stays null until the first fill;
	 * initializeNewList uses the null to decide whether to fill before showing discounts, and
	 * checkRestaurantBaskets scans it.
	 */
	private ArrayList<Restaurant> restaurants = null;
	/**
	 * Kitchens served by at least one restaurant of the current list in the current ordering mode,
	 * each paired with that number of restaurants; toggleSubKitchen looks kitchens up by their
	 * index in this list.
	 */
	private ArrayList<Pair<Kitchen, Integer>> available_kitchens = null;
	/**
	 * Keyed by kitchen id, with one entry for each known kitchen that has subkitchens, holding the
	 * subkitchens offered by a matching restaurant; an entry can be an empty list.
	 */
	private HashMap<String, ArrayList<SubKitchen>> available_subkitchens = null;
	/**
	 * Ids of kitchens chosen as a whole. When this set and selected_subkitchens are both empty,
	 * filterRestaurants applies no kitchen filter.
	 */
	private Set<String> selected_kitchens = null; 
	private Set<String> selected_subkitchens = null; 
	/**
	 * Carry a selection across a list rebuild: initializeNewList adopts these sets and then nulls
	 * them, so they are applied once.
	 */
	private Set<String> temp_selected_kitchens = null;
	private Set<String> temp_selected_subkitchens = null;
	/**
	 * Text put back into the search box by the next initializeNewList.
	 */
	private String startingSearchText;
	
	/**
	 * "" means no kitchen filter, a kitchen id means that kitchen with all of its subkitchens, and
	 * null means a mixed selection; toggleSubKitchen keeps this rule and selectKitchen reads it to
	 * skip a repeated choice.
	 */
	private String previousKitchenSelection = "";
	/**
	 * Position in the subkitchen list, passed to the content with the kitchen list so the
	 * subkitchen window reopens where it was.
	 */
	private int previousSubKitchenSelection = 0;
	/**
	 * Used only by selectSortingMethod to skip a redraw when the same method is picked again;
	 * filterRestaurants reads the actual order from the content.
	 */
	private int previousSortingMethod = 0;

	/**
	 * Pending searches filled by intents, favourites, deep links or saved state and used once
	 * countries are loaded; parsePostcode and searchForVietnamDistrict null them when they start.
	 */
	private String postcodeToParse = null;
	private String deliveryAreaToParse = null;
	private VietnamDeliveryArea vietnamCityToParse = null;
	private VietnamDeliveryArea vietnamDistrictToParse = null;
	/**
	 * Storage identifier of a restaurant to open when the list arrives; updateRestaurantList
	 * matches it and setSelectedRestaurant clears it.
	 */
	private String restaurantIDToParse = null;
	/**
	 * Sent to the menu screen as "order_list" only for the restaurant named by
	 * restaurantIDToParse; while it is set, selectRestaurant opens the address dialog in
	 * order-history mode.
	 */
	private String orderListToParse = null;
	/**
	 * Street and house number from an intent, copied into the dataset by selectRestaurant the next
	 * time a restaurant is opened, then cleared.
	 */
	private String orderStreet = null;
	private String orderHouseNr = null;
	
	/**
	 * True when the current location comes from the device location. It decides whether a postcode
	 * is saved in the search history, whether searchForVietnamDistrict geocodes, and how
	 * activityOutofDate refreshes.
	 */
	private boolean postcodeFromGeoLocation;
	
	/**
	 * True while the discount list is on screen; the search watcher, the back button and the
	 * favourite toggle use it to choose between the discount list and the normal list.
	 */
	private boolean discountMode = false;
	/**
	 * Set once discounts for the whole list have been fetched and attached. New lists, resetTexts,
	 * the back button and opening a restaurant reset it, which makes the next showDiscounts send a
	 * new request.
	 */
	private boolean discountsLoaded = false;
	/**
	 * Id of the restaurant whose discount dialog opens when the pending discount response arrives;
	 * null means the response is meant for the whole list.
	 */
	private String restaurantIdToShowDiscounts = null;

	/**
	 * Limits keyword-search tracking to the first edit of the search box in this activity
	 * instance.
	 */
	private boolean searchKeywordTracked = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 104 is the one getConfiguration passes to requestPermissions. The config
		// request then proceeds whatever grantResults holds.
		switch (requestCode) {
			case 104:
				getConfigurationCallback();
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//add welcome message (if needed)
		addInboxWelcomeMessage();
	}

	@Override
	public void onStart(){
		super.onStart();
		// The page view is tracked unless bit 0x80 of oldScreenConfiguration is set. The field is
		// then set to -1, a value that has that bit set (-1 & 0x80 == 0x80).
		if ((oldScreenConfiguration & 0x80) != 0x80) {
			EventTrackerManager.trackRestaurantListPage(dataset.getCurrentPostcode());
		}
		oldScreenConfiguration = -1;
	}

	@Override
	protected void initHeader(){
		header = new RestaurantListHeader();
	}
	
	@Override
	protected void initContent(){
		content = new RestaurantListContent();
	}
	
    /**
     * Copies min(original.length, newLength) elements into a new String array, for API levels
     * below 9. A larger newLength leaves trailing nulls, and a non-String element makes arraycopy
     * throw ArrayStoreException.
     */
    private static String[] copyOf(Object[] original, int newLength) {
    	String[] copy = new String[newLength];
    	System.arraycopy(original, 0, copy, 0, 
               Math.min(original.length, newLength));
    	return copy;
    }
	
	
	/**
	 * Called when activity is destroyed or activity is killed.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here must match the key restoreState reads, including the spelling
		// "list_posistion".
		super.onSaveInstanceState(outState);
		
		// List-related state is written only when the dataset holds a restaurant list;
		// restoreState reads it back only when that list is non-empty.
		if(dataset.getRestaurantList() != null){
			outState.putInt("list_posistion", ((RestaurantListContent) content).getListPosition());
			outState.putString("kitchen_selection", previousKitchenSelection);
			outState.putBoolean("sub_kitchens_visible", ((RestaurantListContent) content).isSubKitchenWindowVisible());
			outState.putInt("sub_kitchen_position", ((RestaurantListContent) content).getSubKitchenListPosition());
			outState.putString("search_text", this.getSearchText());
			outState.putBoolean("postcodeFromGeoLocation", this.postcodeFromGeoLocation);
			outState.putInt("sortingMethod", ((RestaurantListContent) content).getSelectedSortingMethod());
			outState.putBoolean("discountMode", this.discountMode);
			outState.putBoolean("discountsLoaded", this.discountsLoaded);
			// restoreState restores the selection only when both "kitchen_list" and
			// "sub_kitchen_list" are present, so a bundle holding just one of them restores
			// neither.
			if(selected_kitchens != null)
				if (Build.VERSION.SDK_INT >= 9) {
					outState.putStringArray("kitchen_list", Arrays.copyOf(selected_kitchens.toArray(), selected_kitchens.size(), String[].class));
				} else {
					outState.putStringArray("kitchen_list", RestaurantListActivity.copyOf(selected_kitchens.toArray(), selected_kitchens.size()));
				}
			if(selected_subkitchens != null)
				if (Build.VERSION.SDK_INT >= 9) {
					outState.putStringArray("sub_kitchen_list", Arrays.copyOf(selected_subkitchens.toArray(), selected_subkitchens.size(), String[].class));
				} else {
					outState.putStringArray("sub_kitchen_list", RestaurantListActivity.copyOf(selected_subkitchens.toArray(), selected_subkitchens.size()));
				}
		}
		// A search still waiting for the country config is saved, so a restored screen can
		// continue it; empty strings are not saved.
		if(postcodeToParse != null && postcodeToParse.length() > 0)
			outState.putString("postcodeToParse", postcodeToParse);
		if(deliveryAreaToParse != null && deliveryAreaToParse.length() > 0)
			outState.putString("deliveryAreaToParse", deliveryAreaToParse);
		// City and district are saved only as a pair; restoreState rebuilds each one from its
		// saved id and name.
		if(vietnamCityToParse != null && vietnamDistrictToParse != null) {
			outState.putString("vietnamCityId", vietnamCityToParse.getNodeId());
			outState.putString("vietnamCityName", vietnamCityToParse.getNodeName());
			outState.putString("vietnamDistrictId", vietnamDistrictToParse.getNodeId());
			outState.putString("vietnamDistrictName", vietnamDistrictToParse.getNodeName());
		}
		if(restaurantIDToParse != null && restaurantIDToParse.length() > 0)
			outState.putString("restaurantIdToParse", restaurantIDToParse);
		if(orderListToParse != null && orderListToParse.length() > 0)
			outState.putString("orderListToParse", orderListToParse);
		// Filter and sort button states are saved even when there is no restaurant list.
		outState.putBoolean("isFilterSelected", ((RestaurantListContent) content).isFilterButtonSelected());
		outState.putBoolean("isSortingSelected", ((RestaurantListContent) content).isSortingButtonSelected());
	}
	
	@Override
	protected void layoutLoaded(Bundle savedInstanceState) {
		
		// The saved state is used only when the dataset still holds non-empty country and kitchen
		// lists; a bundle without them goes through the fresh start below.
		if (savedInstanceState != null 
			&& dataset.getCountryList() != null
			&& !dataset.getCountryList().isEmpty()
			&& dataset.getKitchenList() != null
			&& !dataset.getKitchenList().isEmpty()) {
			
			super.layoutLoaded(savedInstanceState);
			restoreState(savedInstanceState);
			
		} else {
			// Fresh start: clear and re-check the shared dataset before the layout and texts are
			// set up.
			dataset.resetDataset();
			dataset.checkData();
			
			resetTexts();
			super.layoutLoaded(savedInstanceState);
			this.header.setLayoutMode(2, true);
			
			// Notifications are switched off first. Registration for push messages runs only on
			// SDK 8 or higher, and only when checkPlayServices passes.
			dataset.setNotificationsEnabled(false);
			if (Build.VERSION.SDK_INT >= 8) {
				if (dataset.checkPlayServices(this)) {
					dataset.handleGCMRegistration();
				}
			}
			
			// Sorting method 0 is in neither list, so setSortingMethods preselects the first one,
			// method 1.
			this.setSortingMethods(0);
			
			/*
			 *  Check current intent data (urls and such)
			 */
			String unique_id = this.getIntent().getStringExtra("favoriteId");
			// A favourite launch clears the whole current location before the favourite's own is
			// parsed. One that is not stored is opened from the widget's extras.
			if(unique_id != null && unique_id.length() > 0 && dataset.getFavorites().get(unique_id) == null){
				// The extra is blanked, so a recreated activity that still has this intent does
				// not open the favourite again.
				this.getIntent().putExtra("favoriteId", "");
				parseWidgetFavorite(this.getIntent());
			} else if(unique_id != null && unique_id.length() > 0){
				dataset.setCurrentPostcode(null);
				dataset.setCurrentDeliveryArea(null);
				dataset.setCurrentFormattedAddress(null);
				dataset.setCurrentStreet(null);
				dataset.setCurrentCity(null);
				dataset.setCurrentHouseNumber(null);
				dataset.setRestaurantList(new ArrayList<Restaurant>());
				this.getIntent().putExtra("favoriteId", "");
				
				// A stored favourite of country "239" supplies a city and district; any other
				// country supplies a postcode and, when it has one, a delivery area id. In both
				// cases the storage id becomes the restaurant to open.
				Favorite favoriteToProcess = dataset.getFavorites().get(unique_id);
				
				if(favoriteToProcess.getCountry().equals("239")){
					vietnamCityToParse = favoriteToProcess.getVietnamCity();
					vietnamDistrictToParse = favoriteToProcess.getVietnamDistrict();
				} else {
					postcodeToParse = favoriteToProcess.getPostcode();
					if(favoriteToProcess.getDeliveryArea() != null)
						deliveryAreaToParse = favoriteToProcess.getDeliveryArea().getId();
				}
				restaurantIDToParse = favoriteToProcess.getStorageId();
			}
			// A deep link with an id overrides any favourite values. A missing zip or area becomes
			// "", so postcodeToParse is then non-null and the empty text still goes through
			// parsePostcode.
			if(this.getIntent().getData() != null && this.getIntent().getData().getQueryParameter("id") != null){
				String restaurant_id = "" + this.getIntent().getData().getQueryParameter("id");
				String postcode = this.getIntent().getData().getQueryParameter("zip");
				String area = this.getIntent().getData().getQueryParameter("area");
				postcodeToParse = (postcode != null && postcode.length() > 0) ? postcode : "";
				deliveryAreaToParse = (area != null && area.length() > 0) ? area : "";
				restaurantIDToParse = (restaurant_id != null && restaurant_id.length() > 0) ? restaurant_id : "";
			} else if(this.getIntent().getData() != null && this.getIntent().getData().getQueryParameter("review_url") != null){
				showTakeawayDialog(new ReviewRestaurantDialog(this, this.getIntent().getData().getQueryParameter("review_url")), null);
			}
			
			// Parsing waits until countries are loaded. If they are missing, getConfiguration
			// loads them and updateCountries picks up the pending values. After a service URL
			// change (URLPickerDialog) the config always comes from the new service.
			if(Dataset.isOnline(this)){
				// Only the pending value that fits the current country is parsed here: under
				// country "239" only a city and district pair, elsewhere only a postcode.
				if (!this.getIntent().getBooleanExtra("isURLChange", false) && dataset.getCountryList() != null && dataset.getCountryList().size() > 0 && dataset.getCurrentCountry() != null) {
					if (dataset.isCountry("239")) {
						if (vietnamCityToParse != null && vietnamDistrictToParse != null) {
							searchForVietnamDistrict(vietnamCityToParse, vietnamDistrictToParse, postcodeFromGeoLocation, restaurantIDToParse != null ? restaurantIDToParse : "");
						}
					} else if (postcodeToParse != null) {
						parsePostcode(postcodeToParse, postcodeFromGeoLocation);
					}
				} else {
					getConfiguration();
				}
			} else {
				// Offline: showConnectionError sets connectionProblem, so onResume shows the
				// dialog again while the config is missing.
				showConnectionError();
			}
			// The notification message is checked on both the online and offline fresh start, but
			// not on a restored start.
			showNotificationMessage(this.getIntent());
		}
	}
	
	private void restoreState(Bundle savedInstanceState) {
		this.postcodeFromGeoLocation = savedInstanceState.getBoolean("postcodeFromGeoLocation");
		// Sorting is restored before the list is rebuilt, because filterRestaurants reads the
		// selected method from the content.
		this.setSortingMethods(savedInstanceState.getInt("sortingMethod"));
		
		postcodeToParse = savedInstanceState.getString("postcodeToParse");
		deliveryAreaToParse = savedInstanceState.getString("deliveryAreaToParse");
		// The city and the district are each rebuilt only when both their id and name were saved,
		// with the same fixed constructor arguments used in onNewIntent and parseWidgetFavorite.
		if(savedInstanceState.getString("vietnamCityId") != null 
		&& savedInstanceState.getString("vietnamCityName") != null
		){
			vietnamCityToParse = new VietnamDeliveryArea(
				savedInstanceState.getString("vietnamCityName"),
				savedInstanceState.getString("vietnamCityId"),
				0,
				"5"
			);
		}
		if(savedInstanceState.getString("vietnamDistrictId") != null 
		&& savedInstanceState.getString("vietnamDistrictName") != null
		){
			vietnamDistrictToParse = new VietnamDeliveryArea(
				savedInstanceState.getString("vietnamDistrictName"),
				savedInstanceState.getString("vietnamDistrictId"),
				1,
				"22"
			);
		}
		restaurantIDToParse = savedInstanceState.getString("restaurantIdToParse");
		orderListToParse = savedInstanceState.getString("orderListToParse");
		
		if(savedInstanceState.getBoolean("sub_kitchens_visible")){
			((RestaurantListContent) content).showSubKitchenWindow();
		}
		
		//if we have cached a previous country, continue with it
		if(dataset.getCurrentCountry() != null){
			
			// The saved list state is applied only when the dataset still has restaurants; these
			// fields feed initializeNewList.
			if(dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty()){
				listPosition = savedInstanceState.getInt("list_posistion");
				previousKitchenSelection = savedInstanceState.getString("kitchen_selection");
				previousSubKitchenSelection = savedInstanceState.getInt("sub_kitchen_position");
				discountMode = savedInstanceState.getBoolean("discountMode");
				discountsLoaded = savedInstanceState.getBoolean("discountsLoaded");
				
				// The restored sets go into the temp_ fields, which initializeNewList adopts after
				// it has recomputed the available kitchens.
				if(savedInstanceState.containsKey("kitchen_list") && savedInstanceState.containsKey("sub_kitchen_list")){
					temp_selected_kitchens = new HashSet<String>(Arrays.asList(savedInstanceState.getStringArray("kitchen_list")));
					temp_selected_subkitchens = new HashSet<String>(Arrays.asList(savedInstanceState.getStringArray("sub_kitchen_list")));
				}
				
				startingSearchText = savedInstanceState.getString("search_text");
				// A missing "search_text" becomes "", so resetEditSearchText never gets null.
				if(startingSearchText == null) startingSearchText = "";
				
				initializeNewList();
			} else {
				// A cached country with no restaurants: clear the selection and show an empty
				// list.
				emptyRestaurantList();
			}
			// An absent key reads as false, so the map, the filter button and the sort button stay
			// in their default state.
			if (savedInstanceState.getBoolean("maps_visible")) {
				content.showMap(false);
			}
			if (savedInstanceState.getBoolean("isFilterSelected")) {
				((RestaurantListContent) content).setFilterButtonSelected();
			}
			if (savedInstanceState.getBoolean("isSortingSelected")) {
				((RestaurantListContent) content).setSortingButtonSelected();
			}
			
			//if we have a opened dialog restore it
			if(savedInstanceState.getString("dialog") != null){
				// Only two dialog tags are reopened here: the delivery-area chooser, built from
				// the current area names, and the discount dialog of the restaurant whose id was
				// saved.
				String dialogTag = savedInstanceState.getString("dialog");
				if(dialogTag.equals("DELIVERY_AREA_DIALOG") && dataset.getDeliveryAreas() != null){
					ArrayList<String> subpostcodes = new ArrayList<String>();
					for(int i=0; i < dataset.getDeliveryAreas().size(); i++){
						subpostcodes.add(dataset.getDeliveryAreas().get(i).getName());
					}
					
					String dialogMessage = this.getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_delivery_area_dialog_message);
					// $location in the message is replaced with the current postcode.
					dialogMessage = dialogMessage.replace("$location", dataset.getCurrentPostcode());
					this.showTakeawayDialog(new DeliveryAreaDialog(this, dialogMessage, subpostcodes), savedInstanceState);
				} else if(dialogTag.equals("DISCOUNT_DIALOG") && dataset.getRestaurantList() != null) {
					Restaurant discountRestaurant = null;
					// A missing restaurant id becomes "", which matches no restaurant, so no
					// discount dialog opens.
					String discountRestaurantId = savedInstanceState.getString("discountRestaurant") != null 
												  ? savedInstanceState.getString("discountRestaurant") 
												  : "";
					for (Restaurant r : dataset.getRestaurantList()) {
						if (r.getId().equals(discountRestaurantId)) {
							discountRestaurant = r;
							break;
						}
					}
					// The discount dialog reopens only when that restaurant still holds a
					// non-empty discount list.
					if (discountRestaurant != null && discountRestaurant.getDiscounts() != null && !discountRestaurant.getDiscounts().isEmpty()) {
						DiscountDialog discountDialog = new DiscountDialog(this, discountRestaurant);
						this.showTakeawayDialog(discountDialog, savedInstanceState);
					}
				}
			}
		}
	}

	@Override
	public void resetTexts(){
		super.resetTexts();
		// Texts may change with the language, so discounts are fetched again the next time they
		// are shown.
		this.discountsLoaded = false;
		this.setSortingMethods(((RestaurantListContent) content).getSelectedSortingMethod());
		if(dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty()){
			// Position, search text and selection are copied into the fields initializeNewList
			// reads, so the rebuilt list looks the same as before.
			listPosition = ((RestaurantListContent) content).getListPosition();
			startingSearchText = this.getSearchText();
			temp_selected_kitchens = selected_kitchens;
			temp_selected_subkitchens = selected_subkitchens;
			// The list is rebuilt only if it had been drawn before, that is, when restaurants is
			// non-null.
			if(restaurants != null) initializeNewList();			
		} else {
			emptyRestaurantList();
		}
	}
	
	/**
	 * The user returns to this screen. Check if everything is still ok.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setNewRelicTracking(this.getPageTag());
		// The "onpause" entries of five other screens are blanked in the "takeaway" preferences
		// each time this screen resumes; commit writes them synchronously.
		SharedPreferences prefs = this.getSharedPreferences("takeaway", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("onpause" + MenuCardActivity.class.getSimpleName(), "");
		editor.putString("onpause" + ContactFormActivity.class.getSimpleName(), "");
		editor.putString("onpause" + ReservePaymentActivity.class.getSimpleName(), "");
		editor.putString("onpause" + FinishPaymentActivity.class.getSimpleName(), "");
		editor.putString("onpause" + OrderOverviewActivity.class.getSimpleName(), "");
		editor.commit();
		
		// The problem dialogs come back only while the country config is still missing.
		if(dataset.getCountryList() == null){
			if(this.connectionProblem) this.showConnectionError();
			else if(this.dateProblem) this.startDateSettings();
		}
	}

	@Override
	protected void activityOutofDate(){
		// Refresh after the screen went out of date: a postcode the user searched is requested
		// again, otherwise a location lookup runs on a new thread.
		if(dataset.getCountryList() != null){ //If countries available
			if(dataset.getCurrentPostcode() != null && postcodeFromGeoLocation == false){ //if user searched postcode
				this.getRestaurantList();
			} else {
				Thread t = new Thread(){
					public void run(){
						locationHelper.getGeoLocation(false, true);
					}
				};
				t.start();
			}
		}
	}

	/**
	 * Updates the screen after new search params.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// When this instance is not the task root, it finishes with RESULT_OK instead of handling
		// the intent.
		if(!isTaskRoot()){
			setResult(Activity.RESULT_OK, null);
			finish();
		} else {
			header.setCountryLogo();
			// The delivery or pickup switch is shown only when the current country has pickup
			// enabled.
			header.toggleDeliverySwitchButton(dataset.getCurrentCountry() != null && dataset.getCurrentCountry().isPickupEnabled());
			
			/*
			 *  Check current intent data (urls and such)
			 */
			boolean isGeoPostcode = false;
			// favoriteId and the deep-link data are read from getIntent(), while the remaining
			// extras come from the intent parameter.
			String unique_id = this.getIntent().getStringExtra("favoriteId");
			// A stored favourite clears the current location and restaurant list, then becomes the
			// pending search.
			if(unique_id != null && unique_id.length() > 0 && dataset.getFavorites().get(unique_id) != null){
				dataset.setCurrentPostcode(null);
				dataset.setCurrentDeliveryArea(null);
				dataset.setCurrentFormattedAddress(null);
				dataset.setCurrentStreet(null);
				dataset.setCurrentCity(null);
				dataset.setCurrentHouseNumber(null);
				dataset.setRestaurantList(new ArrayList<Restaurant>());
				
				Favorite favoriteToProcess = dataset.getFavorites().get(unique_id);
				
				if(favoriteToProcess.getCountry().equals("239")){
					vietnamCityToParse = favoriteToProcess.getVietnamCity();
					vietnamDistrictToParse = favoriteToProcess.getVietnamDistrict();
				} else {
					postcodeToParse = favoriteToProcess.getPostcode();
					if(favoriteToProcess.getDeliveryArea() != null)
						deliveryAreaToParse = favoriteToProcess.getDeliveryArea().getId();
				}
				restaurantIDToParse = favoriteToProcess.getStorageId();
			} else {
				// Without a stored favourite, the pending values come from the extras. A missing
				// "postcode" or "deliveryArea" extra sets the field to null, while city and
				// district change only when both their id and name are present.
				postcodeToParse = intent.getStringExtra("postcode");
				isGeoPostcode = intent.getBooleanExtra("isGeoPostcode", false);
				deliveryAreaToParse = intent.getStringExtra("deliveryArea");
				if(intent.getStringExtra("vietnamCityId") != null && intent.getStringExtra("vietnamCityName") != null){
					vietnamCityToParse = new VietnamDeliveryArea(
						intent.getStringExtra("vietnamCityName"),
						intent.getStringExtra("vietnamCityId"),
						0, 
						"5"
					);
				}
				if(intent.getStringExtra("vietnamDistrictId") != null && intent.getStringExtra("vietnamDistrictName") != null){
					vietnamDistrictToParse = new VietnamDeliveryArea(
						intent.getStringExtra("vietnamDistrictName"),
						intent.getStringExtra("vietnamDistrictId"),
						1, 
						"22"
					);
				}
				restaurantIDToParse = intent.getStringExtra("restaurant_id");
				
				orderListToParse = intent.getStringExtra("order_list");
				
				String street = intent.getStringExtra("order_street");
				String houseNr = intent.getStringExtra("order_housenr");
				
				// Street and house number are kept from an earlier intent when this intent has
				// none.
				if(street != null) orderStreet = street;
				if(houseNr != null) orderHouseNr = houseNr;
				
				// order_mode "1" selects mode 3 and "0" selects mode 1, both without a
				// notification; any other value leaves the mode unchanged.
				String orderMode = intent.getStringExtra("order_mode");
				if(orderMode != null && orderMode.length() > 0){
					if(orderMode.equals("1")) setOrderingMode(3, false);
					else if(orderMode.equals("0")) setOrderingMode(1, false);
				}
				// A favourite that is not stored, from the home-screen widget.
				if(unique_id != null && unique_id.length() > 0) parseWidgetFavorite(intent);
			}
			// Deep-link values replace those taken from the extras or the favourite.
			if(this.getIntent().getData() != null && this.getIntent().getData().getQueryParameter("id") != null){
				String restaurant_id = "" + this.getIntent().getData().getQueryParameter("id");
				String postcode = this.getIntent().getData().getQueryParameter("zip");
				String area = this.getIntent().getData().getQueryParameter("area");
				postcodeToParse = (postcode != null && postcode.length() > 0) ? postcode : "";
				deliveryAreaToParse = (area != null && area.length() > 0) ? area : "";
				restaurantIDToParse = (restaurant_id.length() > 0) ? restaurant_id : "";
			} else if(this.getIntent().getData() != null && this.getIntent().getData().getQueryParameter("review_url") != null){
				showTakeawayDialog(new ReviewRestaurantDialog(this, this.getIntent().getData().getQueryParameter("review_url")), null);
			}
			
			// A pending postcode wins over a pending city and district. With neither, and no
			// restaurants shown, the location field gets focus, except when there is no current
			// country or it is "239", where the keyboard is hidden and the header goes to layout
			// mode 2.
			if(dataset.getCountryList() != null) {
				if (postcodeToParse != null && dataset.getCurrentCountry() != null) {
					this.parsePostcode(postcodeToParse, false);
				} else if (vietnamCityToParse != null && vietnamDistrictToParse != null && dataset.isCountry("239")) {
					searchForVietnamDistrict(vietnamCityToParse, vietnamDistrictToParse, isGeoPostcode, restaurantIDToParse != null ? restaurantIDToParse : "");
				} else if (dataset.getRestaurantList() == null || dataset.getRestaurantList().size() == 0) {
					if (dataset.getCurrentCountry() != null && !dataset.getCurrentCountry().getCountryCode().equals("239")) {
						this.header.focusLocationText();
					} else {
						this.dismissKeyboard();
						this.header.setLayoutMode(2, true);
					}
				}
			}
			
			// The address dialog opens after the search has been started.
			if (intent.getBooleanExtra("showAddressDialog", false)) {
				showTakeawayDialog(new AddressDialog(this), null);
			}
			showNotificationMessage(intent);
		}
	}

	/**
	 * A favourite that is not stored here (the home-screen widget can still list one removed
	 * since) is opened from the widget's extras: its postcode, or its city and district, and its
	 * key ("C" + country code + "R" + storage identifier). Without them it is not found.
	 */
	private void parseWidgetFavorite(Intent intent) {
		String key = intent.getStringExtra("restid");
		String postcode = intent.getStringExtra("restpc");
		String districtId = intent.getStringExtra("districtid");
		// Both the key, in the form "C" + digits + "R" + text, and a non-empty "restpc" are
		// needed; otherwise only the not-found toast is shown.
		if (key == null || !key.matches("C\\d+R.+") || postcode == null || postcode.length() == 0) {
			Toast.makeText(this, getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_not_found), Toast.LENGTH_SHORT).show();
			return;
		}
		// With a district id, "restpc" is used as the district name and "restcity" as the city
		// name, and the city gets an empty id.
		if (districtId != null && districtId.length() > 0) {
			vietnamCityToParse = new VietnamDeliveryArea(intent.getStringExtra("restcity"), "", 0, "5");
			vietnamDistrictToParse = new VietnamDeliveryArea(postcode, districtId, 1, "22");
		} else {
			postcodeToParse = postcode;
		}
		// The restaurant id is the text after the first 'R'; for example, "C12R4567" gives "4567".
		restaurantIDToParse = key.substring(key.indexOf('R') + 1);
	}

	/**
	 * The message of a push notification the user opened the app with; shown once.
	 */
	private void showNotificationMessage(Intent intent) {
		String message = intent.getStringExtra("notificationMessage");
		if (message != null && message.length() > 0) {
			// The extra is removed from the intent, so a later call with the same intent does not
			// show the message again.
			intent.removeExtra("notificationMessage");
			showTakeawayDialog(new TakeawayAlertDialog(
				this,
				getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
				message,
				null,
				null
			), null);
		}
	}

	/**
	 * Handles an backbutton event. If the maps are currently viewing close the maps.
	 */
	@Override
	public void onBackPressed(){
		// In discount mode, back clears the search and redraws the normal list; discountsLoaded is
		// reset, so the next discount view fetches again.
		if(this.discountMode){
			resetEditSearchText("");
			discountsLoaded = false;
			fillRestaurantsList();
		} else if(this.content.isMapVisible()){
			((RestaurantListContent) content).closeMap();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Sets dateProblem for onResume. The dialog's button opens the system date settings and
	 * finishes this activity.
	 */
	public void startDateSettings(){
		dateProblem = true;
		final View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				closeTakeawayDialog();
				dateProblem = false;
				startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
				overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
				finish();
			}
		};
		showTakeawayDialog(new TakeawayAlertDialog(
			this,
			getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_date_incorrect_title),
			getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_date_incorrect_message),
			onClick,
			null
		), null);
	}
	
	/**
	 * The dialog's button retries the config request if the device is online and finishes the
	 * activity if it is not; when countries are already loaded it only closes the dialog.
	 */
	public void showConnectionError(){
		connectionProblem = true;
		final View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				closeTakeawayDialog();
				connectionProblem = false;
				if(dataset.getCountryList() == null){
					if(Dataset.isOnline(RestaurantListActivity.this)){
						getConfiguration();
					} else {
						finish();
					}
				}
			}
		};
		showTakeawayDialog(new TakeawayAlertDialog(
			this,
			getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title),
			getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message),
			onClick,
			null
		), null);
	}

	public void getConfiguration(){
		// Without storage permission the request goes through the permission prompt, and
		// onRequestPermissionsResult continues with getConfigurationCallback for code 104.
		if (!hasStoragePermission()) {
			requestPermissions(104);
		} else {
			getConfigurationCallback();
		}
	}
	public void getConfigurationCallback(){
		ConfigRequestParameter params = new ConfigRequestParameter();
		dataset.getRequestHelper().sendConfigRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				// Any emergency message in the response is handled before the countries are
				// applied; the cast assumes the config request returns a ConfigRequestResult.
				processEmergencyMessage(result);
				updateCountries((ConfigRequestResult) result);
			}

			@Override
			public void onError(RequestError error) {
				// Error "-3" opens the wrong-date dialog, "-2" the connection dialog, and any
				// other code shows the server message.
				if(error.getErrorCode().equals("-3")){
					//If date is changed show system date dialog.
					startDateSettings();
				} else if(error.getErrorCode().equals("-2")){
					//If there is no connection show connection error dialog.
					showConnectionError();
				} else {
					showTakeawayDialog(new TakeawayAlertDialog(
						RestaurantListActivity.this,
						getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
						error.getErrorMessage(),
						null,
						null
					), null);
				}
			}
		});
	}
	/**
	 * Update the country config. If there are countries, we'll use it to get
	 * current country. Otherwise we'll show a error. After getting and setting
	 * the country, we use 1 of 2 actions: -We have a postcode to search for, so
	 * we search it -We have not a postcode to search for, so we use GPS
	 * location to check all restaurants within delivery area.
	 * 
	 * @param countryResult
	 *            The result from the requestresult.
	 */
	private void updateCountries(ConfigRequestResult countryResult){
		// The shown list is cleared before the new config is applied, so no restaurants of an old
		// country stay on screen.
		this.emptyRestaurantList();
		
		// Get countries.
		ArrayList<Country> parsedCountries = countryResult.getCountryList();
		dataset.setCountryList(parsedCountries);
		
		// Cuisines.
		ArrayList<Kitchen> parsedKitchen = countryResult.getCuisineList();
		dataset.setKitchenList(parsedKitchen);
		
		// An empty or null country list leads to the retry dialog in the else branch.
		if(dataset.getCountryList() != null && dataset.getCountryList().size() > 0){

			Country currentCountry = dataset.getCurrentCountry();
			// A country kept in the dataset is reused. Only when none is set does the country the
			// user picked, or else the first country in the config, become current.
			if (currentCountry == null) {
				//If no country is set yet, use the preferred country or the first country.
				Country preferredCountry = dataset.getPreferredCountry(this);
				dataset.setCurrentCountry(preferredCountry != null ? preferredCountry : dataset.getCountryList().get(0), this);
			}
			
			// Client ids and user info are read only after a current country exists.
			dataset.readClientIDs();
			dataset.loadUserInfo();
			this.resetForSetCountry();
			updateAccengageProfile();
			
			//If there is a postcode to parse, parse it.
			if(postcodeToParse != null && !dataset.isCountry("239")){
				this.searchForPostcode(postcodeToParse, postcodeFromGeoLocation, restaurantIDToParse != null ? restaurantIDToParse : "");
			} else if(vietnamCityToParse != null && vietnamDistrictToParse != null && dataset.isCountry("239")){
				this.searchForVietnamDistrict(vietnamCityToParse, vietnamDistrictToParse, postcodeFromGeoLocation, restaurantIDToParse != null ? restaurantIDToParse : "");
			} else { //If there is no postcode, check current location.
				Thread t = new Thread(){
					public void run(){
						locationHelper.getGeoLocation(false, true);
					}
				};
				t.start();
			}

		} else { //If we don't have countries we cannot use the app.
			// Without countries the screen cannot search, so the dialog's button retries the
			// config request.
			final View.OnClickListener onClick = new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					closeTakeawayDialog();
					getConfiguration();
				}
			};
			showTakeawayDialog(new TakeawayAlertDialog(
				this,
				getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title),
				getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message),
				onClick,
				null
			), null);
		}
	}
	
	/**
	 * Search for an postalcode, this searches for restaurant within an
	 * postalcode and/or using an GPS location. After retrieving the values this
	 * shows results in an list and on the map.
	 * 
	 */
	@Override
	public void searchForPostcode(String searchText, boolean isGeoPostcode, String restaurantID){
		if(isGeoPostcode){
			// The location-based postcode is kept in the dataset, where
			// generateGetRestaurantListParams compares it with the searched postcode.
			dataset.setGeoLocationPostcode(searchText);
		}
		this.dismissKeyboard();
		// An empty or null restaurant id clears any pending restaurant, so a plain search opens
		// nothing.
		if(restaurantID != null && restaurantID.length() > 0) restaurantIDToParse = restaurantID;
		else restaurantIDToParse = null;
		
		this.parsePostcode(searchText, isGeoPostcode);
	}
	
	/**
	 * Checks if the postalcode is valid and if the postalcode really exists.
	 * After that we change to the restaurantlist screen.
	 * 
	 * @param postcode - The searchvalue that represents an postalcode.
	 * @param postcodeFromGeoLocation - Whether the postcode comes from the geo location.
	 */
	public void parsePostcode(final String postcode, final boolean postcodeFromGeoLocation){
		// Pending searches are cleared, so a later config update or restore does not run this
		// search again. deliveryAreaToParse is kept, because updateRestaurantList uses it to pick
		// the area automatically.
		postcodeToParse = null;
		vietnamCityToParse = null;
		vietnamDistrictToParse = null;
		
		String trimmedPostcode = postcode.trim();
		
		if(dataset.getCurrentCountry() != null){

			// Stored in upper case with the English locale, so the result does not depend on the
			// device language.
			String formattedPostcode = trimmedPostcode.toUpperCase(Locale.ENGLISH);
			
			// The country's pattern is matched against the whole trimmed text as typed, not
			// against the upper-cased copy.
			Pattern pattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch1());
			Matcher matcher = pattern.matcher(trimmedPostcode);
			if (matcher.matches()) {
				dataset.setCurrentPostcode(formattedPostcode);
				
				// Geocoder lookups block, so the location work and the request start run on a
				// worker thread.
				Thread t = new Thread(){
					public void run(){
						dataset.setCurrentCity(null);
						dataset.setCurrentDeliveryArea(null);
						dataset.setCurrentVietnamDistrict(null);
						dataset.setCurrentVietnamCity(null);
						// The instance flag is set on the worker thread from the method's
						// parameter, which shadows it.
						RestaurantListActivity.this.postcodeFromGeoLocation = postcodeFromGeoLocation;

						// Get Latitude and Longitude from Android Geocoder.
						Geocoder geocoder = new Geocoder(RestaurantListActivity.this, new Locale(dataset.getCurrentLanguage().getLanguageCode()));
						boolean brNewPostcode = false;
						
						// Without selected coordinates, take the first geocoder result whose postcode
						// matches the searched postcode exactly and has coordinates.
						if (dataset.getSelectedLatitude() == 0 && dataset.getSelectedLongitude() == 0) {
							// The query is the postcode followed by the country name in the
							// current language, with up to 10 results.
							List<Address> possibleAddresses = new ArrayList<>();
							try {
								possibleAddresses = geocoder.getFromLocationName(formattedPostcode + ", " + dataset.getCurrentCountry().getNames().get(dataset.getCurrentLanguage().getLanguageCode()), 10);
								// A null result counts as empty. On IOException the list stays
								// empty and the selected coordinates keep their value.
								if (possibleAddresses == null) possibleAddresses = new ArrayList<Address>();
							} catch (IOException e) {
								e.printStackTrace();
							}
							for (Address possibleAddress : possibleAddresses) {
								if (possibleAddress.getPostalCode() != null) {
									// Postcodes are compared with spaces removed; for example,
									// "1234 AB" typed matches "1234AB" returned. Only a result
									// that also has both coordinates is taken.
									if (possibleAddress.getPostalCode().replace(" ", "").equals(formattedPostcode.replace(" ", "")) && possibleAddress.hasLatitude() && possibleAddress.hasLongitude()) {
										dataset.setSelectedLatitude(possibleAddress.getLatitude());
										dataset.setSelectedLongitude(possibleAddress.getLongitude());
										dataset.setCurrentCity(possibleAddress.getLocality());
										if (dataset.isCountry("1")) {
											// For country "1", a matched postal code of exactly 7
											// characters sets brNewPostcode, which allows the
											// street lookup below.
											brNewPostcode = (possibleAddress.getPostalCode() != null && possibleAddress.getPostalCode().length() == 7);
										}
										break;
									}
								}
							}
						}
						
						try {
							// Reverse lookup of the selected coordinates, either those just found
							// or those set before; when nothing matched above they keep their
							// earlier value.
							List<Address> addresses = geocoder.getFromLocation(dataset.getSelectedLatitude(), dataset.getSelectedLongitude(), 1);
							if (addresses != null && !addresses.isEmpty()) {
								Address address = addresses.get(0);
								
								// A city found by the forward lookup is kept; the reverse result
								// only fills an empty city.
								if (dataset.getCurrentCity() == null || dataset.getCurrentCity().isEmpty()) {
									dataset.setCurrentCity(address.getLocality());
								}
								
								// A 7 character postcode is specific enough to take the street from it
								if (brNewPostcode) {
									// The street is taken only when the reverse result's postal
									// code is contained in the searched postcode.
									if (address.getPostalCode() != null && formattedPostcode.contains(address.getPostalCode())) {
										dataset.setCurrentStreet(address.getThoroughfare());
									}
								}
							}
						} catch (IOException e) {
							Dataset.log(e.getMessage());
						}
						
						SharedPreferences prefs = RestaurantListActivity.this.getSharedPreferences("takeaway", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The last searched postcode is stored under "last_postcode" in the
						// "takeaway" preferences.
						editor.putString("last_postcode", formattedPostcode);
						editor.commit();
						
						//Store postcode to nominatim history
						if(RestaurantListActivity.this.postcodeFromGeoLocation == false){
							NominatimResult nom = new NominatimResult();
							nom.setCountry(dataset.getCurrentCountry().getCountryCode());
							nom.setPostalcode(formattedPostcode);
							nom.setLatitude(dataset.getSelectedLatitude());
							nom.setLongitude(dataset.getSelectedLongitude());
							if(dataset.getCurrentFormattedAddress() != null && dataset.getCurrentFormattedAddress().length() > 0){
								nom.setFormattedAddress(dataset.getCurrentFormattedAddress());
							} else {
								nom.setFormattedAddress(formattedPostcode);
							}
							nom.setType("postalcode");
							
							saveNominatimToHistory(nom);
						}
						
						// The request starts only after the coordinates and city have been stored
						// in the dataset, since generateGetRestaurantListParams reads them.
						RestaurantListActivity.this.getRestaurantList();
					}
				};
				t.start();
				
			} else {
				// No match: the list is emptied and a hint is built from the country's two
				// messages. When they are equal, only message 1 is appended; otherwise message 1,
				// the part-2 text and message 2 are appended.
				this.emptyRestaurantList();
				String message;
				if(dataset.getCurrentCountry().getMessage1().equals(dataset.getCurrentCountry().getMessage2())){
					message = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_address_message) + dataset.getCurrentCountry().getMessage1();	
				} else {
					message = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_address_message) + dataset.getCurrentCountry().getMessage1() + 
						getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part2) + dataset.getCurrentCountry().getMessage2();
				}
				showTakeawayDialog(new TakeawayAlertDialog(
					this,
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
					message,
					null,
					null
				), null);
			}
			((RestaurantListContent) content).resetFilterButton();
		} else {
			// With no current country the postcode cannot be checked; the dialog's button retries
			// the config request.
			final View.OnClickListener onClick = new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					closeTakeawayDialog();
					getConfiguration();
				}
			};
			showTakeawayDialog(new TakeawayAlertDialog(
				this,
				getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
				getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_no_countries_message),
				onClick,
				null
			), null);
		}
	}
	
	/**
	 * Moves an entry to the front of the location history: entries with the same formatted address
	 * are removed, the last one is dropped when 5 or more remain, the new one is inserted at index
	 * 0, and the file is written.
	 */
	private void saveNominatimToHistory(NominatimResult nom){
		//check if it is already in nominatim history
		for(int i=0; i < dataset.getNominatimHistory().size(); i++){
			if(nom.getFormattedAddress().equals(dataset.getNominatimHistory().get(i).getFormattedAddress())){
				dataset.getNominatimHistory().remove(i);
			}
		}
		
		//remove the last item if needed
		if(dataset.getNominatimHistory().size() >= 5){
			dataset.getNominatimHistory().remove(dataset.getNominatimHistory().size()-1);
		}
		
		//add the item to list
		dataset.getNominatimHistory().add(0, nom);
		
		//store in file
		dataset.writeNominatimHistory();
	}
	
	public void parseDeliveryArea(DeliveryArea deliveryArea){
		// Sends the restaurant list request again, this time with the chosen delivery area in its
		// parameters.
		dataset.setCurrentDeliveryArea(deliveryArea);

		//show restaurants
		this.getRestaurantList();
	}
	
	/**
	 * Searches for a Vietnamese district and city and sets the restaurant ID to parse
	 * @param vietnamCity: chosen city
	 * @param vietnamDistrict: chosen district
	 * @param isGeoPostcode: whether the location comes from the geo location
	 * @param restaurantID: restaurant to lookup
	 */
	@Override
	public void searchForVietnamDistrict(
		VietnamDeliveryArea vietnamCity, 
		VietnamDeliveryArea vietnamDistrict, 
		boolean isGeoPostcode, 
		String restaurantID
	){
		// Starts a city and district search: clears all pending searches and postcode-based
		// location fields, and takes the city name as the current city.
		this.dismissKeyboard();
		
		postcodeToParse = null;
		deliveryAreaToParse = null;
		vietnamCityToParse = null;
		vietnamDistrictToParse = null;
		
		dataset.setCurrentFormattedAddress(null);
		dataset.setCurrentStreet(null);
		dataset.setCurrentCity(vietnamCity.getNodeName());
		
		dataset.setCurrentPostcode(null);
		dataset.setCurrentHouseNumber(null);
		
		dataset.setDeliveryAreas(null);
		dataset.setCurrentDeliveryArea(null);
		
		dataset.setCurrentVietnamCity(vietnamCity);
		dataset.setCurrentVietnamDistrict(vietnamDistrict);
		
		// A chosen (not location-based) district zeroes the coordinates so they are geocoded
		// below, stores the choice with the language in the "userdata" preferences and asks for a
		// backup. A location-based one keeps its coordinates.
		if(isGeoPostcode == false) {
			dataset.setSelectedLatitude(0.0);
			dataset.setSelectedLongitude(0.0);
			
			//Set userPrefs
			SharedPreferences mySharedPreferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("vietnamCityName", vietnamCity.getNodeName());
			editor.putString("vietnamLanguage", dataset.getCurrentLanguage().getLanguageCode());
			editor.putString("vietnamCityId", vietnamCity.getNodeId());
			editor.putString("vietnamDistrictId", vietnamDistrict.getNodeId());
			editor.putString("vietnamDistrictName", vietnamDistrict.getNodeName());
			editor.commit();
			
			dataset.requestBackup(false);
			
			this.postcodeFromGeoLocation = false;
		} else {
			this.postcodeFromGeoLocation = true;
		}
		
		// The pending restaurant is set inside this thread, after geocoding and just before the
		// request, so it is in place when the answer arrives.
		Thread t = new Thread(){
			public void run(){
				
				Geocoder geocoder;
				List<Address> possibleAddresses = new ArrayList<Address>();
				
				// Only chosen districts are geocoded: "city district" with up to 10 results,
				// coordinates zeroed and then set from the first result that has both; with no
				// such result they stay at 0.
				if(RestaurantListActivity.this.postcodeFromGeoLocation == false) {
					geocoder = new Geocoder(RestaurantListActivity.this, new Locale(dataset.getCurrentLanguage().getLanguageCode()));
					try {
						possibleAddresses = geocoder.getFromLocationName(vietnamCity.getNodeName() + " " + vietnamDistrict.getNodeName(), 10);
						if (possibleAddresses == null) possibleAddresses = new ArrayList<Address>();
					} catch (IOException e) {
						e.printStackTrace();
					}

					dataset.setSelectedLatitude(0);
					dataset.setSelectedLongitude(0);

					for(Address possibleAddress : possibleAddresses) {
						if(possibleAddress.hasLatitude() && possibleAddress.hasLongitude()) {
							dataset.setSelectedLatitude(possibleAddress.getLatitude());
							dataset.setSelectedLongitude(possibleAddress.getLongitude());
							break;
						}
					}
				}
				
				//Save restaurant so we can open it after getting the list.
				if(restaurantID != null && restaurantID.length() > 0) restaurantIDToParse = restaurantID;
				else restaurantIDToParse = null;
				
				//show restaurants
				RestaurantListActivity.this.getRestaurantList();
			}
		};
		t.start();
	}
	
	/**
	 * Sends an RestaurantListRequest to the server.
	 */
	public void getRestaurantList(){
		// The answer is handled by updateRestaurantList after any emergency message.
		RestaurantListRequestParameter params = generateGetRestaurantListParams();
		dataset.getRequestHelper().sendRestaurantListRequest(params, new RequestEventHandler(this) {
			@Override
			public void onResult(RequestResult result) {
				processEmergencyMessage(result);
				updateRestaurantList((RestaurantListRequestResult) result);
			}

			@Override
			public void onError(RequestError error) {
				// Only "-2" gets its own dialog here; every other code, "-3" included, shows the
				// server message.
				if(error.getErrorCode().equals("-2")){
					//If there is no connection show connection error dialog.
					showConnectionError();
				} else {
					showTakeawayDialog(new TakeawayAlertDialog(
						RestaurantListActivity.this,
						getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
						error.getErrorMessage(),
						null,
						null
					), null);
				}
			}
		});
	}

	public RestaurantListRequestParameter generateGetRestaurantListParams(){
		RestaurantListRequestParameter params = new RestaurantListRequestParameter();
		params.setCountry(dataset.getCurrentCountry());
		params.setDeliveryArea(dataset.getCurrentDeliveryArea());
		params.setVietnamDeliveryArea(dataset.getCurrentVietnamDistrict());
		params.setPostcode(dataset.getCurrentPostcode());
		
		String geoPostcode = null;
		// The location-based postcode is considered only when canUseGPSLatLng allows it; otherwise
		// geoPostcode stays null and the selected coordinates are sent.
		if(canUseGPSLatLng())
		geoPostcode = this.matchPostcode(dataset.getGeoLocationPostcode());
		
		// Device coordinates are sent when the searched postcode contains the matched location
		// postcode; for example, a match "1234" and a search "1234 AB" send the live location,
		// while "5678 CD" sends the selected coordinates.
		if(geoPostcode != null && dataset.getCurrentPostcode() != null && dataset.getCurrentPostcode().contains(geoPostcode) && dataset.getCurrentGeoLocation() != null){
			params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
			params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));	
		} else {
			params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
			params.setLatitude(Double.toString(dataset.getSelectedLatitude()));			
		}
		
		
		params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
		return params;
	}
	
	private void updateRestaurantList(RestaurantListRequestResult result){
		// A non-null delivery-area list means an area has to be chosen before restaurants can be
		// listed.
		if(result.getDeliveryAreaList() != null){
			// Showing delivery area dialog.
			dataset.setDeliveryAreas(result.getDeliveryAreaList());
			// An empty city is filled from the result; a city set by the geocoder is kept.
			if ((dataset.getCurrentCity() == null) || (dataset.getCurrentCity().length() == 0)) {
				dataset.setCurrentCity(result.getCity());
			}
			this.emptyRestaurantList();

			// The postcode from the result replaces the typed one, so the dialog text and later
			// requests use it.
			if (result.getPostcode() != null) {
				//Set the matched postcode
				dataset.setCurrentPostcode(result.getPostcode());
			}

			if(dataset.getDeliveryAreas() != null && dataset.getDeliveryAreas().size() > 0){
				// Get delivery area if exists.
				DeliveryArea foundDeliveryArea = null;
				final ArrayList<String> deliveryAreas = new ArrayList<>();
				for(final DeliveryArea deliveryArea : dataset.getDeliveryAreas()) {
					deliveryAreas.add(deliveryArea.getName());
					// A pending area id picks its area without the dialog; if several areas share
					// that id, the last one wins.
					if ((deliveryAreaToParse != null) && deliveryAreaToParse.equals(deliveryArea.getId())) {
						foundDeliveryArea = deliveryArea;
					}
				}
				// The pending area is used up whether or not it matched.
				deliveryAreaToParse = null;
				if (foundDeliveryArea != null) {
					// exits and parse it!
					parseDeliveryArea(foundDeliveryArea);

				} else {
					String dialogMessage = this.getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_delivery_area_dialog_message);
					// $location is replaced with the current postcode, as restoreState does for
					// the same dialog.
					dialogMessage = dialogMessage.replace("$location", dataset.getCurrentPostcode());
					showTakeawayDialog(new DeliveryAreaDialog(this, dialogMessage, deliveryAreas), null);
				}
			} else {
				//show empty delivery areas message
				showTakeawayDialog(new TakeawayAlertDialog(
					this,
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
					getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_delivery_area_empty_message),
					null,
					null
				), null);
			}
		} else {
			// Restaurant answer: server time and weekday are stored for later use.
			dataset.setServerTime(result.getServerTime());
			dataset.setWeekday(result.getWeekday());

			// Get all restaurants within this area.
			ArrayList<Restaurant> parsedRestaurants = result.getRestaurantList();
			
			if (parsedRestaurants != null) {
				//Calculate distance to restaurants
				for(final Restaurant r : parsedRestaurants) {
					// The distance is computed from the restaurant's latitude and longitude
					// strings; a missing or unreadable value gives -1.
					if (r != null) {
						try {
							r.setDistance(dataset.calculateDistance(
								Double.parseDouble(r.getLatitude()),
								Double.parseDouble(r.getLongitude())
							));
						} catch(NumberFormatException | NullPointerException e) {
							r.setDistance(-1);
						}
					}
				}
			}
			
			dataset.setRestaurantList(parsedRestaurants);
			header.updatePostcode();

			// The pending area is used up here too.
			deliveryAreaToParse = null;
			
			// A new non-empty list resets scroll position, kitchen choice, search text and
			// discount state before the list is rebuilt.
			if(dataset.getRestaurantList() != null && dataset.getRestaurantList().size() != 0){
				listPosition = 0;
				previousKitchenSelection = "";
				previousSubKitchenSelection = 0;
				startingSearchText = "";
				discountMode = false;
				discountsLoaded = false;
				
				initializeNewList();
				
				// The header uses layout mode 0 while the map is shown and 1 for the list.
				if(this.content.isMapVisible()){
					this.header.setLayoutMode(0, true);
				} else {
					this.header.setLayoutMode(1, true);
				}
				header.setSmallLogo();

				updateFavorites();
				
				// The pending restaurant is matched by storage identifier. It opens only when its
				// order methods allow the current mode: 2 or higher for pickup with pickup enabled
				// in the country, 2 or lower for delivery.
				if(restaurantIDToParse != null){
					boolean found = false;
					for(final Restaurant r : dataset.getRestaurantList()) {
						if(r.getStorageIdentifier().equals(restaurantIDToParse)){
							int orderMethod = Integer.parseInt(r.getOrderMethods());
							found = true;
							
							if (((orderMethod >= 2) && (dataset.getOrderingMode() == Dataset.ORDER_PICKUP) && dataset.getCurrentCountry().isPickupEnabled())
								|| ((orderMethod <= 2) && (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY))
							) {
								selectRestaurant(r, "tab_menu");
							} else {
								// The message names the current mode as unavailable, with
								// $restaurant replaced by the restaurant's name.
								String message = getString(
									R.string.restaurant_page,
									R.string.restaurant_section,
									dataset.getOrderingMode() == Dataset.ORDER_PICKUP 
										? R.string.restaurant_pickup_restaurant_unavailable 
										: R.string.restaurant_delivery_restaurant_unavailable
								);
								message = message.replace("$restaurant", r.getName());
								showTakeawayDialog(new TakeawayAlertDialog(
									this,
									getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
									message,
									new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											// The first listener only closes the dialog and resets
											// the header texts.
											closeTakeawayDialog();
											getHeader().resetTexts();
										}
									},
									null,
									new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											closeTakeawayDialog();
											// The second listener switches to the other mode, 3
											// from delivery and 1 otherwise, and then opens the
											// restaurant.
											RestaurantListActivity.this.setOrderingMode(
												dataset.getOrderingMode() == Dataset.ORDER_DELIVERY ? 3 : 1,
												true
											);
											selectRestaurant(r, "tab_menu");
										}
									},
									null
								), null);
							}
							break;
						}
					}
					// Not found: a toast is shown and the pending order list is dropped;
					// restaurantIDToParse itself stays set.
					if(!found) {
						Toast.makeText(
							this,
							getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_not_found),
							Toast.LENGTH_SHORT
						).show();
						orderListToParse = null;
					}
				}
			} else {
				// An empty list clears the view and shows the no-restaurants message.
				this.emptyRestaurantList();
				showTakeawayDialog(new TakeawayAlertDialog(
					this,
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
					getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_no_restaurants_message),
					null,
					null
				), null);
			}
		}
	}
	
	/**
	 * Initializes the new list of restaurants by initializing the selected
	 * kitchen and the searchtext.
	 */
	private void initializeNewList(){
		if(dataset.getRestaurantList() != null){
			((RestaurantListContent) content).resetListPosition();
			((RestaurantListContent) content).closeSubKitchenWindow();
			// The available kitchens are computed before the selection is adopted, since the
			// selection refers to them.
			this.getAvailableKitchens();
			if(temp_selected_kitchens != null){
				selected_kitchens = temp_selected_kitchens;
			} else {
				selected_kitchens = new HashSet<String>(); 
			}
			if(temp_selected_subkitchens != null){
				selected_subkitchens = temp_selected_subkitchens;
			} else {
				selected_subkitchens = new HashSet<String>(); 
			}
			// The temp sets are consumed here, so a later rebuild starts from the current
			// selection.
			temp_selected_kitchens = null;
			temp_selected_subkitchens = null;
			
			this.resetEditSearchText(startingSearchText);
			
			// In discount mode the normal list is filled first only when restaurants is still
			// null, then the discounts are shown.
			if(discountMode){
				if(restaurants == null){ //parse before showing
					this.fillRestaurantsList();
				}
				this.showDiscounts();
			} else {
				this.fillRestaurantsList();
			}
		}
	}
	
	/**
	 * Get with current orientation the current searchtext.
	 * 
	 * @return The current searchtext-
	 */
	private String getSearchText(){
		// Phones, and 7-inch tablets in portrait, keep the search box in the content; other
		// tablets keep it in the header. resetEditSearchText applies the same rule, so the two
		// must stay in step.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(!dataset.isTablet() || (dataset.is7inchTablet(metrics) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)){
			return ((RestaurantListContent) content).getHeaderSearchText();
		} else {
			return this.header.getSearchText();
		}
	}
	
	/**
	 * Gets the correct textbox layout and makes it visible.
	 * 
	 * @param startingText
	 *            This is the value that is set before adding the leastener.
	 *            This change occurs perfect on the user screenrotation.
	 */	
	public void resetEditSearchText(String startingText){
		// A new watcher is installed each time, together with the starting text, by the content or
		// the header.
		TextWatcher editTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Each change to the text redraws either the normal list or the discount list,
			// depending on discount mode.
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
				if(!isInDiscountMode()){
					fillRestaurantsList();
				} else {
					showDiscounts();
				}
			}
			public void afterTextChanged(Editable s) {
				// Keyword search is tracked only on the first edit of this activity instance.
				if (!searchKeywordTracked) {
					EventTrackerManager.trackKeywordSearch();
					searchKeywordTracked = true;
				}
			}
		};
		String hint = getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_search_hint);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(!dataset.isTablet() || (dataset.is7inchTablet(metrics) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)){
			((RestaurantListContent) content).resetEditSearchText(startingText, hint, editTextWatcher);
		} else {
			this.header.resetSearchTexts(startingText, hint, editTextWatcher);
		}
	}
	
	/**
	 * Empties all restaurant lists and the kitchen selection.
	 */
	public void emptyRestaurantList(){
		// Resets the selection and search state and stores an empty (not null) list. The closing
		// fillRestaurantsList then shows nothing, and its checkRestaurantsAvailable call returns
		// false at its early size check without a dialog.
		previousKitchenSelection = "";
		previousSubKitchenSelection = 0;
		startingSearchText = "";
		discountsLoaded = false;
		dataset.setRestaurantList(new ArrayList<Restaurant>());
		available_kitchens = new ArrayList<Pair<Kitchen, Integer>>();
		selected_kitchens = new HashSet<String>(); 
		selected_subkitchens = new HashSet<String>(); 
		
		resetEditSearchText("");
		((RestaurantListContent) content).closeSubKitchenWindow();
		fillRestaurantsList();
	}
	
	/**
	 * Gets the available restaurants based on the selected kitchens, restaurantsearchstring and ordering mode.
	 */
	public void fillRestaurantsList(){
		// Drawing the normal list always leaves discount mode.
		discountMode = false;
		header.setSmallLogo();
		// The result is not used here, but the call can show the no-restaurants or switch-mode
		// dialog.
		checkRestaurantsAvailable(dataset.getOrderingMode()); // Check for order method eligibility
		restaurants = filterRestaurants();
		
		// Counts the filtered restaurants that pass the order-method test for the current mode;
		// the number is shown with the kitchen list.
		int restaurant_count = 0;
		for(Restaurant curr_restaurant : restaurants){
			int orderMethod = Integer.parseInt(curr_restaurant.getOrderMethods());
			if (((orderMethod >= 2) && (dataset.getOrderingMode() == Dataset.ORDER_PICKUP))
				|| ((orderMethod <= 2) && (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY))
			) {
				restaurant_count++;
			}
		}
		
		((RestaurantListContent) content).setRestaurantList(restaurants, listPosition);
		((RestaurantListContent) content).setKitchenList(
			available_kitchens, 
			available_subkitchens, 
			restaurant_count,
			selected_kitchens, 
			selected_subkitchens,
			previousKitchenSelection,
			previousSubKitchenSelection
		);
		
		// If orderingHistory, then do not show mapview
		if(this.getOrderHistoryBundle() == null) {
			// The map is updated only when no order-history bundle is present.
			content.setMapView(restaurants, this.postcodeFromGeoLocation, false);
		}
		
		
		// The position is used once and then reset.
		listPosition = 0;
	}
	
	/**
	 * Filters the current restaurant list based on the visisble sub kitchens/kitchen or searchfield.
	 * @return The filtered and sorted restaurants.
	 */
	public ArrayList<Restaurant> filterRestaurants(){
		// Restaurants are grouped as open favourites, other favourites and non-favourites; each
		// group is sorted on its own and the groups are joined in that order.
		ArrayList<Restaurant> m_favoriteRestaurantsOpen = new ArrayList<Restaurant>();
		ArrayList<Restaurant> m_favoriteRestaurantsClosed = new ArrayList<Restaurant>();
		ArrayList<Restaurant> m_unfavoritedRestaurants = new ArrayList<Restaurant>();
		
		ArrayList<Restaurant> filteredRestaurants = new ArrayList<Restaurant>();
		
		// Sort restaurants based on kitchen and subkitchen selection.
		
		if(selected_kitchens.size() == 0 && selected_subkitchens.size() == 0) {
			// Nothing selected, Display All.
			filteredRestaurants.addAll(dataset.getRestaurantList());
		} else {
			// We select the kitchen if it finds one of the selected kitchens. 
			for(int i = 0; i < dataset.getRestaurantList().size(); i++){
				// A restaurant is added when one of its kitchens is selected, or when one of its
				// subkitchens is both available for that kitchen and selected. The breaks stop
				// after the first hit, so it is added at most once.
				Restaurant current_restaurant = dataset.getRestaurantList().get(i);
				// Loop all selected kichens/subkitchens against available restaurants.
				for(int j = 0; j < current_restaurant.getKitchens().size(); j++){
					String current_kitchen_id = current_restaurant.getKitchens().get(j);
					boolean found = false;
					for(int x = 0; x < available_kitchens.size(); x++){
						if(available_kitchens.get(x).first.getKitchenId().equals(current_kitchen_id)){
							ArrayList<SubKitchen> subKitchens = available_subkitchens.get(available_kitchens.get(x).first.getKitchenId());
							
							Kitchen k = available_kitchens.get(x).first;
							
							if(selected_kitchens.contains(k.getKitchenId())){
								// the current kitchen, is actually selected.
								filteredRestaurants.add(current_restaurant);
								found = true;
							} else {
								// The kitchen is not directly selected. Check if there is a selected sub.
								if(subKitchens.size() > 0 && current_restaurant.getSubKitchens() != null && current_restaurant.getSubKitchens().size() > 0){
									
									// The kitchen itself is not selected, so the restaurant still
									// matches through one of its selected subkitchens.
									for(String subKitchenId : current_restaurant.getSubKitchens()){
										for(int y = 0; y < subKitchens.size(); y++){
											
											if(subKitchenId.equals(subKitchens.get(y).getId())){
												if(selected_subkitchens.contains(subKitchenId)){
													filteredRestaurants.add(current_restaurant);
													found = true;
													break;
												}
											}
										}
										
										if(found) break;
									}
								}
							}
							
							if(found){
								break;
							}
						}
						
					}
					if(found){
						break;
					}
				}
			}
		}
		
		// Filter based on order mode
		filterByOrderMode(filteredRestaurants);
		
		// Check user filter for name and kitchens
		String searchText = this.getSearchText();
		for(Restaurant curr_restaurant : filteredRestaurants){
			String code = "";
			// The favourite key is "C" + country code + "R" + storage identifier, the same form
			// used by updateFavorites and parseWidgetFavorite.
			if(dataset.getCurrentCountry() != null && curr_restaurant.getId() != null){ // calculate code
				code = "C" + dataset.getCurrentCountry().getCountryCode() + "R" + curr_restaurant.getStorageIdentifier();
			}
			
			if(searchText.length() > 0){
				// Fuzzy score of the search against the name, both with spaces removed and a
				// fuzziness of 0.1. The score is updated only while there is search text.
				curr_restaurant.setSearchScore(StringScore.score(curr_restaurant.getName().replaceAll(" ", ""), searchText.replaceAll(" ", ""), 0.1));
			}
			
			// With search text, only restaurants scoring above 0.2 stay.
			if(searchText.length() == 0 || curr_restaurant.getSearchScore() > 0.2){
				if(dataset.getFavorites().get(code) == null){ // Not a favorite add to unfavorited list
					m_unfavoritedRestaurants.add(curr_restaurant);
				} else {
					// Open state "1" means open for the current ordering mode; any other value
					// puts the favourite in the closed group.
					if(curr_restaurant.getOpenClosed(dataset.getOrderingMode()).equals("1")){ //  Closed or open
						// Favorite - Open
						m_favoriteRestaurantsOpen.add(curr_restaurant);
					} else {
						// Favorite - Closed
						m_favoriteRestaurantsClosed.add(curr_restaurant);
					}
				}
			}
		}
		
		// The sort order is read from the content's current selection.
		int sortingMethod = ((RestaurantListContent) content).getSelectedSortingMethod();
		
		ArrayList<Restaurant> sortedRestaurants = new ArrayList<Restaurant>();
		sortedRestaurants.addAll(sortRestaurants(m_favoriteRestaurantsOpen, sortingMethod));
		sortedRestaurants.addAll(sortRestaurants(m_favoriteRestaurantsClosed, sortingMethod));
		sortedRestaurants.addAll(sortRestaurants(m_unfavoritedRestaurants, sortingMethod));
		
		// Sort based on matched percentage.... Higher match will be first.
		if(searchText.length() > 0){
			// Collections.sort is stable, so restaurants with equal scores keep their group and
			// sort order; for example, an open favourite and a non-favourite that both score 0.5
			// stay in that order.
			Comparator<Restaurant> comparator = new Comparator<Restaurant>(){
				@Override
				public int compare(Restaurant restaurant1, Restaurant restaurant2) {
					
					return restaurant1.getSearchScore() > restaurant2.getSearchScore() ? -1 : (restaurant1.getSearchScore() == restaurant2.getSearchScore()? 0 : 1);
				}
			};
			
			Collections.sort(sortedRestaurants, comparator);
		}
		
		return sortedRestaurants;
	}

	/**
	 * Removes restaurants that cannot serve the mode: order method 2 or higher is kept for mode 3,
	 * 2 or lower for mode 1, so method 2 is kept in both, and any other mode removes every
	 * restaurant.
	 */
	private void filterByOrderMode(ArrayList<Restaurant> restaurants, int orderingMode) {
		ArrayList<Restaurant> toRemove = new ArrayList<>();
		for(final Restaurant curr_restaurant : restaurants){
			int orderMethod = Integer.parseInt(curr_restaurant.getOrderMethods());
			if (((orderMethod >= 2) && (orderingMode == 3)) 
			|| ((orderMethod <= 2) && (orderingMode == 1))) {
				continue;
			}
			// Removal is collected first and done after the loop, to avoid changing the list while
			// iterating over it.
			toRemove.add(curr_restaurant);
		}
		restaurants.removeAll(toRemove);
	}
	
	private void filterByOrderMode(ArrayList<Restaurant> restaurants) {
		filterByOrderMode(restaurants, dataset.getOrderingMode());
	}
	
	public boolean isInDiscountMode() {
		return discountMode;		
	}
	
	/**
	 * Shows discounts.
	 */
	public void showDiscounts(){
		// Before the first display, discounts for the whole list are fetched; the response
		// attaches them and calls showDiscounts again, which then takes the display branch.
		if(!discountsLoaded){
			restaurantIdToShowDiscounts = null;
			
			DiscountRequestParameter params = new DiscountRequestParameter();
			params.setCountry(dataset.getCurrentCountry());
			params.setDeliveryArea(dataset.getCurrentDeliveryArea());
			params.setVietnamDeliveryArea(dataset.getCurrentVietnamDistrict());
			// A null restaurant asks for the discounts of every restaurant in the area.
			params.setRestaurant(null);
			params.setPostcode(dataset.getCurrentPostcode());
			params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
			params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
			params.setLatitude(Double.toString(dataset.getSelectedLatitude()));

			dataset.getRequestHelper().sendDiscountRequest(params, new RequestEventHandler(this) {
				@Override
				public void onResult(RequestResult result) {
					processEmergencyMessage(result);
					DiscountRequestResult discountResult = (DiscountRequestResult) result;
					HashMap<String, ArrayList<Discount>> discountMap = discountResult.getDiscountsPerRestaurant();
					if (dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty()) {
						Restaurant restaurantToShowDiscounts = null;
						for (Restaurant r : dataset.getRestaurantList()) {
							// Each listed restaurant gets its entry from the response map; a
							// restaurant absent from the map gets null.
							r.setDiscounts(discountMap.get(r.getId()));
							if (restaurantIdToShowDiscounts != null && r.getId().equals(restaurantIdToShowDiscounts)) {
								restaurantToShowDiscounts = r;
							}
						}
						// If showDiscountsForRestaurant set a restaurant in the meantime, its
						// dialog opens instead of the list, and discountsLoaded stays false.
						if (restaurantIdToShowDiscounts != null) {
							restaurantIdToShowDiscounts = null;
							if (restaurantToShowDiscounts != null && restaurantToShowDiscounts.getDiscounts() != null && !restaurantToShowDiscounts.getDiscounts().isEmpty()) {
								DiscountDialog discountDialog = new DiscountDialog(RestaurantListActivity.this, restaurantToShowDiscounts);
								showTakeawayDialog(discountDialog, null);
							}
						} else {
							discountsLoaded = true;
							showDiscounts();
						}
					}
				}

				@Override
				public void onError(RequestError error) {
					if(error.getErrorCode().equals("-2")){
						showConnectionError();
					} else {
						showTakeawayDialog(new TakeawayAlertDialog(
							RestaurantListActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
							error.getErrorMessage(),
							null,
							null
						), null);

					}
				}
			});
		} else if(dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty()){
			// Display branch: only restaurants that pass the ordering mode, have discounts and
			// contain the search text (case-insensitive, no fuzzy score) are listed.
			discountMode = true;
			header.setSmallLogo();
			int totalDiscounts = 0;
			
			ArrayList<Restaurant> m_favoriteRestaurantsOpen = new ArrayList<Restaurant>();
			ArrayList<Restaurant> m_favoriteRestaurantsClosed = new ArrayList<Restaurant>();
			
			ArrayList<Restaurant> m_restRestaurantsOpen = new ArrayList<Restaurant>();
			ArrayList<Restaurant> m_restRestaurantsPreOrder = new ArrayList<Restaurant>();
			ArrayList<Restaurant> m_restRestaurantsClosed = new ArrayList<Restaurant>();
			
			ArrayList<Restaurant> filteredRestaurants = new ArrayList<>(dataset.getRestaurantList());
			filterByOrderMode(filteredRestaurants);
			
			for(Restaurant r : filteredRestaurants){
				if(r.hasDiscounts() && r.getDiscounts() != null && (this.getSearchText().length() == 0 || r.getName().toLowerCase(Locale.ENGLISH).contains(this.getSearchText().toLowerCase(Locale.ENGLISH)))){
					// totalDiscounts sums the number of discounts of each listed restaurant, not
					// the number of restaurants.
					totalDiscounts += r.getDiscounts().size();
					String code = "C" + dataset.getCurrentCountry().getCountryCode() + "R" + r.getStorageIdentifier();
					if(dataset.getFavorites().get(code) == null){ // Not a favorite add to unfavorited list
						// Non-favourites are split by open state: "1" open, "2" pre-order,
						// anything else closed.
						if(r.getOpenClosed(dataset.getOrderingMode()).equals("1")){ //  1: Open, 2: PreOrder
							m_restRestaurantsOpen.add(r);
						} else if(r.getOpenClosed(dataset.getOrderingMode()).equals("2")){
							m_restRestaurantsPreOrder.add(r);
						} else {
							m_restRestaurantsClosed.add(r);
						}
					} else {
						if(r.getOpenClosed(dataset.getOrderingMode()).equals("1")){ //  1: Open
							m_favoriteRestaurantsOpen.add(r);
						} else {
							m_favoriteRestaurantsClosed.add(r);
						}
					}
				}
			}
			
			// Final order: open favourites, other favourites, then open, pre-order and closed
			// non-favourites.
			ArrayList<Restaurant> discountRestaurants = new ArrayList<Restaurant>();
			discountRestaurants.addAll(m_favoriteRestaurantsOpen);
			discountRestaurants.addAll(m_favoriteRestaurantsClosed);
			
			discountRestaurants.addAll(m_restRestaurantsOpen);
			discountRestaurants.addAll(m_restRestaurantsPreOrder);
			discountRestaurants.addAll(m_restRestaurantsClosed);
			
			((RestaurantListContent) content).updateDiscountList(discountRestaurants, totalDiscounts, listPosition);
			// Header layout mode 1 is switched to 0 while the discount list is shown.
			if(header.getLayoutMode() == 1){
				this.header.setLayoutMode(0, true);
			}
			
			listPosition = 0;
		}
	}
	
	public void showDiscountsForRestaurant(final Restaurant r) {
		// Nothing is requested for a restaurant that reports no discounts.
		if (r.hasDiscounts()) {
			restaurantIdToShowDiscounts = r.getId();
			final DiscountRequestParameter params = new DiscountRequestParameter();
			params.setCountry(dataset.getCurrentCountry());
			params.setDeliveryArea(dataset.getCurrentDeliveryArea());
			params.setVietnamDeliveryArea(dataset.getCurrentVietnamDistrict());
			params.setRestaurant(r);
			params.setPostcode(dataset.getCurrentPostcode());
			params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
			params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
			params.setLatitude(Double.toString(dataset.getSelectedLatitude()));
			dataset.getRequestHelper().sendDiscountRequest(params, new RequestEventHandler(this) {
				@Override
				public void onResult(RequestResult result) {
					processEmergencyMessage(result);
					DiscountRequestResult discountResult = (DiscountRequestResult) result;
					HashMap<String, ArrayList<Discount>> discountMap = discountResult.getDiscountsPerRestaurant();
					if (dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty()) {
						Restaurant restaurantToShowDiscounts = null;
						if (dataset != null && dataset.getRestaurantList() != null) {
							for (Restaurant r : dataset.getRestaurantList()) {
								// The answer is applied to every listed restaurant, not only r;
								// restaurants absent from the map get null discounts.
								r.setDiscounts(discountMap.get(r.getId()));
								if (restaurantIdToShowDiscounts != null && r.getId().equals(restaurantIdToShowDiscounts)) {
									restaurantToShowDiscounts = r;
								}
							}
						}
						if (restaurantIdToShowDiscounts != null) {
							restaurantIdToShowDiscounts = null;
							if (restaurantToShowDiscounts != null && restaurantToShowDiscounts.getDiscounts() != null && !restaurantToShowDiscounts.getDiscounts().isEmpty()) {
								DiscountDialog discountDialog = new DiscountDialog(RestaurantListActivity.this, restaurantToShowDiscounts);
								showTakeawayDialog(discountDialog, null);
							}
						} else {
							// If restaurantIdToShowDiscounts was cleared by another request in the
							// meantime, this answer is treated as the list answer and the discount
							// list is shown.
							discountsLoaded = true;
							showDiscounts();
						}
					}
				}

				@Override
				public void onError(RequestError error) {
					if(error.getErrorCode().equals("-2")){
						showConnectionError();
					} else {
						showTakeawayDialog(new TakeawayAlertDialog(
							RestaurantListActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
							error.getErrorMessage(),
							null,
							null
						), null);

					}
				}
			});
		}
	}
	
	/**
	 * Based on the current restaurantlist the available kitchens are calculated, also counts the appearence.
	 * 
	 * @return The kitchens that are available for current restaurantlist.
	 */
	public ArrayList<Pair<Kitchen, Integer>> getAvailableKitchens(){
		// Both collections are rebuilt from scratch from the kitchen config and the dataset's
		// restaurant list.
		available_kitchens = new ArrayList<Pair<Kitchen, Integer>>();
		available_subkitchens = new HashMap<String, ArrayList<SubKitchen>>();
		
		if (dataset.getKitchenList() != null) {
			//All kitchens available
			for (int i = 0; i < dataset.getKitchenList().size(); i++) {
				Kitchen current_kitchen = dataset.getKitchenList().get(i);
				
				int count = 0;
				String id = current_kitchen.getKitchenId();
				
				for (int j = 0; j < dataset.getRestaurantList().size(); j++) {
					Restaurant current_restaurant = dataset.getRestaurantList().get(j);
					int orderMethod;
					// A missing order method counts as 1, which passes the delivery test only.
					if (current_restaurant.getOrderMethods() == null) {
						orderMethod = 1;
					} else {
						orderMethod = Integer.parseInt(current_restaurant.getOrderMethods());
					}
					
					if (
						((orderMethod >= 2) && (dataset.getOrderingMode() == Dataset.ORDER_PICKUP)) || 
						((orderMethod <= 2) && (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY))
					) {
						// Each restaurant is counted once per kitchen even if it lists that
						// kitchen id more than once.
						for (int x = 0; x < current_restaurant.getKitchens().size(); x++) {
							String current_id = current_restaurant.getKitchens().get(x);
							if (current_id.equals(id)) {
								count++;
								break;
							}
						}
					}
				}
				
				// Kitchens with no matching restaurant are left out of the list.
				if (count > 0) {
					available_kitchens.add(new Pair<Kitchen, Integer>(current_kitchen, count));
				}

				if(current_kitchen.getSubKitchens() != null && current_kitchen.getSubKitchens().size() > 0){
					ArrayList<SubKitchen> availableSubs = new ArrayList<SubKitchen>();
					
					for(SubKitchen subKitchen : current_kitchen.getSubKitchens()){
						
						boolean found = false;
						for(Restaurant r : dataset.getRestaurantList()){
							int orderMethod;
							if(r.getOrderMethods() == null){
								orderMethod = 1;
							} else {
								orderMethod = Integer.parseInt(r.getOrderMethods());
							}
							if (((orderMethod >= 2) && (dataset.getOrderingMode() == Dataset.ORDER_PICKUP)) || ((orderMethod <= 2) && (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY))) {
								for (final String subKitchenId : r.getSubKitchens()) {
									if (subKitchenId.equals(subKitchen.getId())) {
										found = true;
										availableSubs.add(subKitchen);
									}
								}
								if (found) {
									break;
								}
							}
						}
					}
					
					// Every kitchen with subkitchens gets an entry, even when no subkitchen
					// matched and the list is empty.
					available_subkitchens.put(current_kitchen.getKitchenId(), availableSubs);
				}
			}
		}
		
		return available_kitchens;
	}
	
	/**
	 * Switches the selected kitchen(s).
	 *
	 * @param kitchen_id
	 *            The id of the kitchen to select.
	 */
	public void selectKitchen(String kitchen_id) {
		// Skipped when the choice changes nothing: a null kitchen while previousKitchenSelection
		// is already "", or the same kitchen again while the number of selected subkitchens equals
		// that kitchen's available subkitchens. For example, picking kitchen "12" a second time
		// with all 3 of its subkitchens selected does nothing.
		if((kitchen_id != null || previousKitchenSelection == null || previousKitchenSelection.length() != 0)
			&& (previousKitchenSelection == null || !previousKitchenSelection.equals(kitchen_id) || selected_subkitchens.size() != available_subkitchens.get(kitchen_id).size())
		) {
			previousKitchenSelection = kitchen_id;
			previousSubKitchenSelection = 0;
			
			boolean changed = false;
			// A non-empty id replaces the whole selection with that kitchen and all of its
			// available subkitchens; the list is redrawn only if the selection changed.
			if (kitchen_id != null && kitchen_id.length() != 0) {
				
				if (!selected_kitchens.contains(kitchen_id)) {
					selected_kitchens.clear();
					selected_subkitchens.clear();
					
					selected_kitchens.add(kitchen_id);
					for (SubKitchen sk : available_subkitchens.get(kitchen_id)) {
						selected_subkitchens.add(sk.getId());
					}
					changed = true;
				} else if (selected_subkitchens.size() != available_subkitchens.get(kitchen_id).size()) {
					
					selected_kitchens.clear();
					selected_subkitchens.clear();
					
					selected_kitchens.add(kitchen_id);
					for (SubKitchen sk : available_subkitchens.get(kitchen_id)) {
						selected_subkitchens.add(sk.getId());
					}
					changed = true;
				}
				
				if (changed) {
					listPosition = 0;
					fillRestaurantsList();
				}
			} else {
				// A null or empty id clears every filter.
				selected_kitchens.clear();
				selected_subkitchens.clear();
				previousKitchenSelection = "";
				
				listPosition = 0;
				fillRestaurantsList();
			}
		}
	}
	
	public void toggleSubKitchen(int kitchenPos, int subKitchenPos) {
		// Any subkitchen change makes the selection mixed until the recount below decides
		// otherwise.
		Kitchen k = available_kitchens.get(kitchenPos).first;
		previousKitchenSelection = null;
		previousSubKitchenSelection = ((RestaurantListContent) content).getSubKitchenListPosition();
		
		// Position 0 stands for the kitchen as a whole; position n is subkitchen n - 1 of that
		// kitchen.
		if(subKitchenPos != 0){
			String sk_id =  available_subkitchens.get(k.getKitchenId()).get(subKitchenPos - 1).getId();
			
			if(selected_subkitchens.contains(sk_id)){
				selected_subkitchens.remove(sk_id);
			} else {
				selected_subkitchens.add(sk_id);
			}
			
			// The kitchen counts as selected only while every one of its available subkitchens is
			// selected.
			boolean all_selected = true;
			for(SubKitchen sk : available_subkitchens.get(k.getKitchenId())){
				if(!selected_subkitchens.contains(sk.getId())){
					all_selected = false;
					break;
				}
			}
			
			if(all_selected){
				selected_kitchens.add(k.getKitchenId());
			} else {
				selected_kitchens.remove(k.getKitchenId());
			}
		} else {
			//selected other kitchen
			if(selected_kitchens.contains(k.getKitchenId())){
				// Toggling the whole kitchen adds or removes all of its subkitchens along with it.
				selected_kitchens.remove(k.getKitchenId());
				
				//remove subkitchens
				for(SubKitchen sk : available_subkitchens.get(k.getKitchenId())){
					selected_subkitchens.remove(sk.getId());
				}
			} else {
				selected_kitchens.add(k.getKitchenId());
				//add subkitchens
				for(SubKitchen sk : available_subkitchens.get(k.getKitchenId())){
					selected_subkitchens.add(sk.getId());
				}
			}
		}
		
		// Recomputes previousKitchenSelection. For example, with kitchen A having subkitchens a1
		// and a2: selecting a1 leaves A unselected and gives null; then selecting a2 selects A, so
		// the count is 1 with 2 of 2 subkitchens, and the result is "A".
		String selected_id = null;
		int count = 0;
		for(String id : selected_kitchens){
			if(available_subkitchens.containsKey(id)){
				count++;
				selected_id = id;
			}
		}
		if(selected_id != null && count == 1 && selected_subkitchens.size() == available_subkitchens.get(selected_id).size()){
			previousKitchenSelection = selected_id;
		} else if(selected_kitchens.size() <= 0 && selected_subkitchens.size() <= 0){
			previousKitchenSelection = "";
		} else {
			previousKitchenSelection = null;
		}
		
		listPosition = 0;
		fillRestaurantsList();
	}
	
	private void setSortingMethods(int sortingModeToSelect) {
		ArrayList<Integer> sortingMethods = new ArrayList<Integer>();
		// Delivery mode offers eight sorting methods; any other mode offers five.
		if(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY){
			sortingMethods.add(1);
			sortingMethods.add(3);
			sortingMethods.add(4);
			sortingMethods.add(7);
			sortingMethods.add(11);
			sortingMethods.add(6);
			sortingMethods.add(8);
			sortingMethods.add(9);
		} else {
			sortingMethods.add(1);
			sortingMethods.add(3);
			sortingMethods.add(4);
			sortingMethods.add(6);
			sortingMethods.add(9);
		}
		
		// An unknown or negative method leaves position at -1 and falls back to the first method;
		// for example, asking for 7 in pickup mode selects 1 and hands -1 to the content.
		int position = -1;
		if(sortingModeToSelect > -1){
			position = sortingMethods.indexOf(sortingModeToSelect);
		}
		
		if(position > -1){	
			previousSortingMethod = sortingMethods.get(position);
		} else {
			previousSortingMethod = sortingMethods.get(0);
		}
		
		((RestaurantListContent) content).setSortingList(sortingMethods, position);
	}
	
	public void selectSortingMethod(int sortingMethod){
		// A redraw happens only when the method changes; filterRestaurants reads the method from
		// the content.
		if(sortingMethod != previousSortingMethod){
			previousSortingMethod = sortingMethod;
			
			listPosition = 0;
			fillRestaurantsList();
		}
	}
	
	public ArrayList<Restaurant> sortRestaurants(ArrayList<Restaurant> restaurantsToSort, int sortingMethod){
		// Method 1 keeps the list in the order it came in; the others sort it in place.
		if(sortingMethod != 1){ //Restaurants not in position order.
			
			Comparator<Restaurant> comparator;
			
			try{
				switch(sortingMethod){
			case 3:
				// Descending integer value
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
						// Method 3 sorts by the integer at sorting value 3, highest first.
						return Integer.parseInt(restaurant2.getSortingValues().get(3)) - Integer.parseInt(restaurant1.getSortingValues().get(3));
					}
				};
				
				break;
			case 4:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
						
						String restaurant1Sorting = restaurant1.getSortingValues().get(4);
						String restaurant2Sorting = restaurant2.getSortingValues().get(4);
						
						int result = 0;
						
						// Methods 4 and 6 sort by the decimal value, lowest first; restaurants
						// with a missing or empty value go after those with one.
						if(restaurant1Sorting != null && restaurant1Sorting.length() > 0 && restaurant2Sorting != null && restaurant2Sorting.length() > 0){
							double sortValue1 = Double.parseDouble(restaurant1Sorting);
							double sortValue2 = Double.parseDouble(restaurant2Sorting);
							result = sortValue1 < sortValue2 ? -1 : (sortValue1 == sortValue2 ? 0 : 1);
						} else if(restaurant1Sorting != null && restaurant1Sorting.length() > 0){
							result = -1;
						} else if(restaurant2Sorting != null && restaurant2Sorting.length() > 0){
							result = 1;
						}
						
						return result;
					}
				};
				
				break;
			case 6:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
	
						String restaurant1Sorting = restaurant1.getSortingValues().get(6);
						String restaurant2Sorting = restaurant2.getSortingValues().get(6);
						
						int result = 0;
						
						if(restaurant1Sorting != null && restaurant1Sorting.length() > 0 && restaurant2Sorting != null && restaurant2Sorting.length() > 0){
							double sortValue1 = Double.parseDouble(restaurant1Sorting);
							double sortValue2 = Double.parseDouble(restaurant2Sorting);
							result = sortValue1 < sortValue2 ? -1 : (sortValue1 == sortValue2 ? 0 : 1);
						} else if(restaurant1Sorting != null && restaurant1Sorting.length() > 0){
							result = -1;
						} else if(restaurant2Sorting != null && restaurant2Sorting.length() > 0){
							result = 1;
						}
						
						return result;
					}
				};
				
				break;
			case 7:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
						
						// Methods 7, 8 and 11 parse their values without a missing-value check; an
						// unreadable value ends the sort in the catch below.
						double sortValue1 = Double.parseDouble(restaurant1.getSortingValues().get(7));
						double sortValue2 = Double.parseDouble(restaurant2.getSortingValues().get(7));
						
						return sortValue1 < sortValue2 ? -1 : (sortValue1 == sortValue2 ? 0 : 1);
					}
				};
				
				break;
			case 8:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
		
						double sortValue1 = Double.parseDouble(restaurant1.getSortingValues().get(8));
						double sortValue2 = Double.parseDouble(restaurant2.getSortingValues().get(8));
						
						return sortValue1 < sortValue2 ? -1 : (sortValue1 == sortValue2 ? 0 : 1);
					}
				};
				
				break;
			case 9:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
						// Method 9 sorts by name, lower-cased with the English locale.
						return restaurant1.getName().toLowerCase(Locale.ENGLISH).compareTo(restaurant2.getName().toLowerCase(Locale.ENGLISH)); 
					}
				};
				
				break;
			case 10:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
						int result = 0;
						// Method 10 puts restaurants with discounts first and keeps the order
						// within each group, since the sort is stable.
						if(restaurant1.hasDiscounts() && !restaurant2.hasDiscounts()){
							result = -1;
						} else if(!restaurant1.hasDiscounts() && restaurant2.hasDiscounts()){
							result = 1;
						}
						
						return result;
					}
				};
				
				break;
			case 11:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
	
						int sortValue1 = Integer.parseInt(restaurant1.getSortingValues().get(11));
						int sortValue2 = Integer.parseInt(restaurant2.getSortingValues().get(11));
						
						return sortValue1 < sortValue2 ? -1 : (sortValue1 == sortValue2 ? 0 : 1);
					}
				};
				
				break;
			default:
				comparator = new Comparator<Restaurant>(){
					@Override
					public int compare(Restaurant restaurant1, Restaurant restaurant2) {
						// Any other method sorts by the integer at sorting value 1, lowest first.
						return Integer.parseInt(restaurant1.getSortingValues().get(1)) - Integer.parseInt(restaurant2.getSortingValues().get(1));
					}
				};
				
				break;
			}
			
			// On NumberFormatException the error is logged and the list is returned without a
			// completed sort.
			Collections.sort(restaurantsToSort, comparator);
			} catch (NumberFormatException e){
				//restaurants cannot be sorted.
				Dataset.log("sortRestaurants:" + e.getMessage());
			}
		}
		
		return restaurantsToSort;
	}
	
	/**
	 * Display the correct tab of the selected restaurant.
	 * 
	 * @param restaurant
	 *            The restaurant that is clicked.
	 * @param tab
	 *            The tab to start with.
	 */
	public void selectRestaurant(Restaurant restaurant, String tab) {
		// Street and house number from an order intent are applied once and then cleared.
		if(this.orderStreet != null) {
			this.getDataset().setCurrentStreet(this.orderStreet);
			this.orderStreet = null;
		}
		if(this.orderHouseNr != null) {
			this.getDataset().setCurrentHouseNumber(this.orderHouseNr);
			this.orderHouseNr = null;
		}
		// Restaurants with POLYGON_DELIVERY first ask for an address; the dialog's mode depends on
		// whether an order list is pending.
		if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_DELIVERY) {
			getDataset().setCurrentRestaurant(restaurant);
			AddressDialog.Mode mode = orderListToParse == null ? AddressDialog.Mode.RESTAURANT_LIST_FAVORITES : AddressDialog.Mode.ORDER_HISTORY;
			showTakeawayDialog(new AddressDialog(this, mode, tab), null);
		} else {
			setSelectedRestaurant(restaurant, tab);
		}
	}

	public void setSelectedRestaurant(Restaurant restaurant, String tab) {
		// Ratings and discounts of the restaurant are cleared before the menu opens;
		// discountsLoaded is reset, so the discount list is fetched again on return.
		dataset.setCurrentRestaurant(restaurant);
		restaurant.setRatings(new ArrayList<>());
		restaurant.setDiscounts(new ArrayList<Discount>());
		discountsLoaded = false;

		final Intent intent = new Intent(getApplicationContext(), MenuCardActivity.class);
		// The pending order list goes with the intent only when the pending restaurant is the one
		// being opened; both pending values are then cleared.
		if (this.orderListToParse != null && this.orderListToParse.length() > 0
				&& this.restaurantIDToParse != null && this.restaurantIDToParse.equals(restaurant.getStorageIdentifier())) {
			intent.putExtra("order_list", this.orderListToParse);
		}
		if (tab != null && tab.length() > 0) {
			intent.putExtra("startingTab", tab);
		}
		this.orderListToParse = null;
		this.restaurantIDToParse = null;

		// On tablets a progress dialog replaces any open one, with the orientation locked, while
		// the menu screen starts.
		if (isTablet() && !isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			lockOrientation();
			progressDialog = new TakeawayProgressDialog(
					this,
					Tools.getTitle(this),
					Tools.getMessage(this, R.string.dialog_loading_message),
					null
			);
			progressDialog.setShowOnResume(false);
			progressDialog.show();
		}

		startActivity(intent);
		overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
	}

	/**
	 * This adds/removes country restaurant combinations to favorites
	 * @param r: Restaurant to add/remove
	 */
	@Override
	public void addRemoveFavorites(Restaurant r, String unique_id){
		super.addRemoveFavorites(r, unique_id);
		// After the favourite changes, the shown list is redrawn so the restaurant moves between
		// groups.
		if(dataset.getRestaurantList() != null && !dataset.getRestaurantList().isEmpty()){
			if(discountMode){
				this.showDiscounts();
			} else {
				this.fillRestaurantsList();
			}
		}
	}
	
	/**
	 * Gets the newest information from restaurant and updates the favorite with it.
	 */
	private void updateFavorites(){
		// Copies current restaurant data into matching favourites and writes them; nothing happens
		// without a country, a list or favourites.
		if(dataset.getCurrentCountry() == null || dataset.getRestaurantList() == null  || dataset.getFavorites() == null){
			return;
		}

		for (Map.Entry<String, Favorite> favoriteEntry: dataset.getFavorites().entrySet()) {
			String uniqueId = favoriteEntry.getKey();
			Favorite favorite = favoriteEntry.getValue();
			for (Restaurant restaurant : dataset.getRestaurantList()) {
				// A favourite matches when its key equals "C" + country code + "R" + storage
				// identifier.
				if (uniqueId.equals("C" + dataset.getCurrentCountry().getCountryCode() + "R" + restaurant.getStorageIdentifier())) {
					// The name is refreshed only for restaurants with NO_POLYGON.
					if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
						favorite.setName(restaurant.getName());
					}
					favorite.setBranchName(restaurant.getBranchName());
					favorite.setGrade(restaurant.getGrade());
					favorite.setLogoURL(restaurant.getLogoUrl());
					// The address is "street, city", the street alone, or "" when there is no
					// street.
					if (restaurant.getStreet() != null && restaurant.getCity() != null) {
						favorite.setAddress(restaurant.getStreet() + ", " + restaurant.getCity());
					} else if (restaurant.getStreet() != null) {
						favorite.setAddress(restaurant.getStreet());
					} else {
						favorite.setAddress("");
					}
					break;
				}
			}
		}
		dataset.writeFavorites();
	}

	@Override
	public void setOrderingMode(int mode, boolean showNotification) {
		super.setOrderingMode(mode, showNotification);
		
		// The cart check runs only when restaurants exist that can serve the new mode.
		boolean found = checkRestaurantsAvailable(mode); // Check for order method eligibility and store result in var
		
		if(found){
			// Now, also check whether there are restaurants with available delivery methods within the cart... 
			checkRestaurantBaskets(mode, showNotification);
		}
	}
	
	// Check whether there are restaurants within found current area that supports the current or switched order method
	private boolean checkRestaurantsAvailable(final int orderMode) {
		boolean available = true;
		
		// Without a location (a city and district for "239", a postcode elsewhere) or with an
		// empty list, the result is false with no dialog.
		if (dataset.isCountry("239")) {
			if ((dataset.getCurrentVietnamCity() == null) || (dataset.getCurrentVietnamDistrict() == null)) {
				return false;
			}
			if (dataset.getRestaurantList().size() == 0) {
				return false;
			}
		} else {
			if (dataset.getCurrentPostcode() == null) {
				return false;
			}
			if (dataset.getRestaurantList().size() == 0) {		
				return false;
			}
		}
		
		// The copy is filtered, so the dataset list stays as it is.
		ArrayList<Restaurant> availableRestaurants = new ArrayList<>(dataset.getRestaurantList());
		
		filterByOrderMode(availableRestaurants, orderMode);
		
		// If no restaurants support this order mode, then this order mode can't be switched to
		if(availableRestaurants.size() == 0) {
			
			// When the current mode is neither pickup nor delivery, or pickup cannot be offered,
			// the list is emptied and the no-restaurants message shown. emptyRestaurantList's own
			// call back into this method returns early, because the list is then empty.
			if (!((dataset.getOrderingMode() == Dataset.ORDER_PICKUP) || (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY)) 
			|| (dataset.getCurrentCountry() == null) || !dataset.getCurrentCountry().isPickupEnabled()) {
				emptyRestaurantList();
	
				showTakeawayDialog(new TakeawayAlertDialog(
					RestaurantListActivity.this,
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
					getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_no_restaurants_message),
					null,
					null
				), null);
			} else {
				// Otherwise the user is told that the mode has no restaurants here; $postcode
				// becomes the postcode, or "district, city" for country "239".
				runOnUiThread(new Runnable() {
					public void run() {
						String text;
						if(orderMode == 1) {
							text = RestaurantListActivity.this.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_delivery_restaurants_unavailable);
						} else {
							text = RestaurantListActivity.this.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_pickup_restaurants_unavailable);
						}
						
						text = text.replace("$postcode",
							(dataset.getCurrentCountry() == null || !dataset.isCountry("239"))
								? dataset.getCurrentPostcode()
								: dataset.getCurrentVietnamDistrict().getNodeName() + ", " + dataset.getCurrentVietnamCity().getNodeName()
						);
			
			
						showTakeawayDialog(new TakeawayAlertDialog(
							RestaurantListActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
							text,
							new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									closeTakeawayDialog();
									// The button switches to the other mode only if the dataset is
									// still in the mode that had no restaurants.
									if (dataset.getOrderingMode() == orderMode) {
										if (orderMode == 3) {
											switchOrderingMode(1, false);	
										} else {
											switchOrderingMode(3, false);	
										}
									}
									header.resetTexts();
								}
							},
							null,
							null,
							null
						), null);
					}
				});
			}
			
			available = false;
		}
		
		return available;
	}
	
	// Check whether the current cart for the current to-be-switched-to order method is even available for each restaurant with products in the cart...
	private void checkRestaurantBaskets(final int orderMode, final boolean showNotification) {
		// Scans the carts of the shown restaurants for products the new mode cannot serve; nothing
		// happens while no list has been drawn.
		if (restaurants != null) {
			final HashMap<Restaurant, ArrayList<Product>> unavailableMap = new HashMap<Restaurant, ArrayList<Product>>();
	
			boolean productsAvailable = true;
			
			// check each restaurant's basket against the allowed delivery methods
			for(final Restaurant restaurant : restaurants){
				// Only restaurants with a non-empty cart and order method exactly 2 are checked.
				if(!restaurant.getCart().isEmpty() && Integer.parseInt(restaurant.getOrderMethods()) == 2) {
					unavailableMap.put(restaurant, new ArrayList<Product>());
					ArrayList<Product> unavailableList = unavailableMap.get(restaurant);
					for (final Product product : restaurant.getCart()) {
						String orderMethods = product.getSelectedSize().getDeliveryMethod();
						// A product with no delivery method counts as 2, which fits both modes.
						int orderMethod = 2;
						if((orderMethods != null) && (orderMethods.length() > 0)) {
							orderMethod = Integer.parseInt(orderMethods);
						}
						
						if (
							((orderMethod >= 2) && (orderMode == 3)) 
							|| ((orderMethod <= 2) && (orderMode == 1))
						) {
							continue;
						}
						
						// product is not supported in switched-to orderMode, store it in list...
						unavailableList.add(product);
						productsAvailable = false;
					}
				}
			}
		   	
			// When every product fits, the mode switches at once; otherwise the user chooses.
			if (productsAvailable) {
				switchOrderingMode(orderMode, showNotification);
			} else {
		   		runOnUiThread(new Runnable() {
					public void run() {
						String s;
						
						if(orderMode == 1) {
							s = RestaurantListActivity.this.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_delivery_products_unavailable);
						} else {
							s = RestaurantListActivity.this.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_pickup_products_unavailable);
						}
						
						showTakeawayDialog(new TakeawayAlertDialog(
							RestaurantListActivity.this,
							getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
							s,
							new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// The first listener switches to the other mode, 1 for 3 and 3
									// otherwise, and resets the header texts.
									switchOrderingMode(orderMode == 3 ? 1 : 3, true);
									closeTakeawayDialog();
									getHeader().resetTexts();
								}
							},
							null,
							new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// The second listener removes the unfitting products from the
									// carts and then switches to the requested mode.
									for (Map.Entry<Restaurant, ArrayList<Product>> entry : unavailableMap.entrySet()) {
										if (Integer.parseInt(entry.getKey().getOrderMethods()) == 2) {
											entry.getKey().getCart().removeAll(entry.getValue());
										}
									}
									closeTakeawayDialog();
									switchOrderingMode(orderMode, true);
								}
							},
							null
						), null);
					}
				});
			}
		}
	}
	
	/**
	 * Only show map when start is after button click, not after first loading.
	 */
	@Override
	public void onShowMapAnimationEnd(){
		// With an order-history bundle the superclass handles the end of the map animation;
		// otherwise the list is drawn.
		if(this.getOrderHistoryBundle() != null){
			super.onShowMapAnimationEnd();
		} else {
			fillRestaurantsList();
		}
	}

	/**
	 * Cancel starting request.
	 */
	@Override
	public void cancelLocationRequest(RequestError error){
		super.cancelLocationRequest(error);

		// Same error handling as the config request: "-3" opens the date dialog, "-2" the
		// connection dialog, and other codes show the message; a null error shows nothing.
		if (error != null) {
			if(error.getErrorCode().equals("-3")){
				//If date is changed show system date dialog.
				startDateSettings();
			} else if(error.getErrorCode().equals("-2")){
				//If there is no connection show connection error dialog.
				showConnectionError();
			} else {
				showTakeawayDialog(new TakeawayAlertDialog(
					RestaurantListActivity.this,
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
					error.getErrorMessage(),
					null,
					null
				), null);

			}
		}
	}
	
	/**
	 * Adds a kitchen id to the selected kitchens.
	 * 
	 * @param kitchen_id
	 */
	public void addSelectedKitchen(String kitchen_id){
		// The set is changed without a redraw; the caller is responsible for redrawing.
		selected_kitchens.add(kitchen_id);
	}

	/**
	 * Adds a subkitchen id to the selected subkitchens.
	 * @param kitchen_id
	 */
	public void addSelectedSubKitchen(String kitchen_id){
		selected_subkitchens.add(kitchen_id);
	}

	/**
	 * Clears the current available kitchens.
	 */
	public void clearAvailable_kitchen_subkitchen(){
		// Only available_kitchens is cleared; available_subkitchens keeps its entries.
		available_kitchens.clear();
	}

	/**
	 * Adds an available kitchen with its count.
	 * 
	 * @param kitchen_id
	 * @param kitchen
	 */
	public void addAvailable_kitchen(Integer kitchen_id, Kitchen kitchen){
		// The Integer parameter becomes the pair's second value, the place where
		// getAvailableKitchens stores the number of restaurants.
		Pair<Kitchen, Integer> kitchenPair = new Pair<Kitchen, Integer>(kitchen, kitchen_id);
		available_kitchens.add(kitchenPair);
	}

	/**
	 * Add a kitchen id with corresponding list of subkitchens
	 * @param kitchen_id: required key
	 * @param subKitchens: required array
	 */
	public void addAvailable_subKitchens(String kitchen_id, ArrayList<SubKitchen> subKitchens){
		// The list is copied before it is stored, and the map is created on first use.
		ArrayList<SubKitchen> subKitchenList = new ArrayList<>(subKitchens);

		if(available_subkitchens == null){
			available_subkitchens = new HashMap<String, ArrayList<SubKitchen>>();
		}

		available_subkitchens.put(kitchen_id, subKitchenList);
	}

	@Override
	public String getPageTag() {
		// Page tag used for tracking in onResume.
		return "Service";
	}

	/**
	 * On the first load add a welcome message to the A4S inbox table
	 */
	private void addInboxWelcomeMessage(){
		// The welcome message is stored once; the flag in these preferences is set only after the
		// store succeeds, so a failed store is tried again on the next onCreate.
		SharedPreferences accengagePrefs = this.getSharedPreferences("accengage", Context.MODE_PRIVATE);
		if(!accengagePrefs.getBoolean("welcome_message_loaded", false)) {
			String messageText = getString(R.string.inbox_page, R.string.inbox_welcome_section, R.string.inbox_welcome_message);
			messageText = messageText.replace("[BRAND]", getString(R.string.brand_name));

			InboxRepository inboxRepository = InboxRepository.getInstance(this.getA4S(), new TakeawayInboxDataSource(this));
			TakeawayMessage message = new TakeawayMessage(
					-1,
					Calendar.getInstance(),
					false,
					messageText,
					getString(R.string.inbox_page, R.string.inbox_welcome_section, R.string.inbox_welcome_title),
					getString(R.string.inbox_page, R.string.inbox_welcome_section, R.string.inbox_welcome_subtitle),
					true

			);
			if (inboxRepository.storeTakeawayMessage(message)) {
				accengagePrefs.edit().putBoolean("welcome_message_loaded", true).commit();
			}
		}
	}
}
