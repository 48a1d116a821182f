/*
 * Reports app screens, user actions, order quantities and completed orders to three analytics back
 * ends: Adjust events, Facebook app events and Google Tag Manager data-layer pushes through
 * GTMService. Public track methods called from screens turn each action into one or more of these,
 * building key/value maps from the string constants above, and fill common fields such as user id,
 * site code and country code from the shared Dataset singleton at the moment of the call. Adjust
 * reporting relies on createAdjustConfiguration having started the SDK. The class is stateless:
 * every method is static and reads Dataset afresh each time.
 */
package com.telvinor.android;

import android.os.Build;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tagmanager.DataLayer;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public final class EventTrackerManager {

    /**
     * Screen name that trackOrderOverviewPage pushes; it is public so other classes can use the
     * same value.
     */
    public static final String SUCCESS = "Success";
    /* Page keys */
    private static final String OPEN_SIDE_MENU = "hasOpenedSidePanel";
    /**
     * Public screen-name values placed under screenName in the page data layer by the page
     * trackers below.
     */
    public static final String SERVICE = "Service";
    public static final String MENU = "Menu";
    public static final String BASKET = "Basket";
    public static final String CHECKOUT = "Checkout";

    /* Side menu opening method keys */
    public static final String OPEN_SIDE_MENU_SWIPE = "swipe";
    /**
     * Values for callers to pass to trackOpenSideMenu; that method accepts any string and forwards
     * it unchanged as openMethod.
     */
    public static final String OPEN_SIDE_MENU_CLICK = "click";

    /* Delivery methods */
    private static final String DELIVERY = "Delivery";
    /**
     * Delivery-type labels sent to GTM; numeric and string delivery codes from callers are mapped
     * onto these two values.
     */
    private static final String PICKUP = "Pickup";

    /* Login keys*/
    private static final String LOGIN_EVENT_NAME = "hasLoggedIn";
    public static final String AUTH_MODE_FACEBOOK = "facebook";
    /**
     * Values for callers to pass to trackLogin, which forwards the string unchanged as authMethod.
     */
    public static final String AUTH_MODE_EMAIL = "email";

    /* Common keys */
    private static final String SCREEN_VISIBLE = "screenVisible";
    private static final String UID = "uid";
    private static final String SITE_CODE = "sitecode";
    private static final String COUNTRY_CODE = "countrycode";
    private static final String SCREEN_NAME = "screenName";
    private static final String APP_VERSION = "releaseVersion";
    private static final String SEARCH_LOCATION = "searchLocation";
    /**
     * Keys shared by the page maps in createDataLayerPage and the delivery-type maps; the GTM
     * setup must use these exact spellings.
     */
    private static final String DELIVERY_TYPE = "deliveryType";

    /* Transaction keys */
    private static final String TRANSACTION = "transaction";
    private static final String TRANSACTION_PRODUCTS = "transactionProducts";
    private static final String TRANSACTION_ID = "transactionId";
    private static final String TRANSACTION_AFFILIATION = "transactionAffiliation";
    private static final String TRANSACTION_TOTAL = "transactionTotal";
    private static final String TRANSACTION_TAX = "transactionTax";
    private static final String TRANSACTION_SHIPPING = "transactionShipping";
    private static final String TRANSACTION_CURRENCY = "transactionCurrency";
    private static final String LOGIN_MODE_KEY = "authMethod";
    /**
     * Maps the side-menu opening method; it sits among the transaction keys but is used only by
     * createDataLayerOpenSideMenu.
     */
    private static final String OPEN_METHOD = "openMethod";

    private static final String TOTAL = "total";
    private static final String SHIPPING = "shipping";
    private static final String ACTION_VALUE = "actionValue";
    private static final String UNI_QUANTITY = "uni_quantity";
    /**
     * Callback-parameter names for Adjust events, distinct from the GTM data-layer keys above.
     */
    private static final String IS_REORDER = "isReorder";

    /* Tracking keys */
    private static final String HAS_SWITCHED_DELIVERY_TYPE = "hasSwitchedDeliveryType";
    private static final String HAS_SWITCHED_LANGUAGE = "hasSwitchedLanguage";
    private static final String HAS_SWITCHED_COUNTRY = "hasSwitchedCountry";
    private static final String HAS_VIEWED_ORDERHISTORY = "hasViewedOrderHistory";
    private static final String HAS_VIEWED_INFO = "hasViewedInfo";
    private static final String HAS_VIEWED_BONUS_SHOP = "hasViewedBonusShop";
    private static final String HAS_VIEWED_DISCOUNT_TAB = "hasViewedRestaurantDiscounts";
    private static final String HAS_VIEWED_REVIEW_TAB = "hasViewedRestaurantReviews";
    private static final String HAS_VIEWED_INFO_TAB = "hasViewedRestaurantInfo";
    private static final String HAS_CLICKED_AA_TOGGLE = "hasClickedAAToggle";
    private static final String HAS_VIEWED_AA = "hasViewedAA";
    private static final String HAS_SEARCHED = "hasSearched";
    private static final String HAS_CHANGED_LOCATION = "hasChangedLocation";
    private static final String HAS_KEYWORD_SEARCHED = "hasKeywordSearched";
    private static final String HAS_SELECTED_CATEGORY = "hasSelectedCategory";
    private static final String HAS_USED_SORTING = "hasUsedSortByFilter";
    /**
     * GTM event names; most are pushed with an empty map, so the event name alone carries the
     * information.
     */
    private static final String HAS_VIEWED_SETTINGS = "hasViewedSettings";

    public static final String SEARCH_VIEW_TYPE_MAP = "map";
    /**
     * Values for the mode argument of trackMapToggle, sent under searchViewType.
     */
    public static final String SEARCH_VIEW_TYPE_LIST = "list";

    private static final String SEARCH_VIEW_TYPE = "searchViewType";

    private static final String ADD_TO_FAVORITE = "restaurantAddToFavorites";
    /**
     * Event names chosen by trackFavoriteRestaurant depending on its boolean.
     */
    private static final String REMOVE_FROM_FAVORITE = "restaurantRemoveFromFavorites";


    /**
     * A null location is turned into "" for both the Adjust actionValue and the GTM
     * searchLocation, so neither map receives a null value; a non-empty location passes through
     * unchanged.
     */
    public static void trackRestaurantListPage(String searchLocation) {
        HashMap<String, String> adjustEventParameters = new HashMap<String, String>();
        adjustEventParameters.put(ACTION_VALUE, (searchLocation != null && !searchLocation.isEmpty() ? searchLocation : ""));
        sendAdjustEvent(adjustEventParameters, R.string.adjust_service);
        // The tablet or phone resource is picked at send time by createFbParameters, not here.
        sendFacebookTrackingEvent(R.string.fb_restaurant_list_tablet, R.string.fb_restaurant_list_phone);

        trackGtmScreenEvent(createDataLayerPage(SERVICE, (searchLocation != null && !searchLocation.isEmpty() ? searchLocation : "")));
    }

    /**
     * Sends the same screen to all three back ends, and the contact, basket and restaurant-list
     * trackers do the same; the Adjust event carries no callback parameters because null is
     * passed.
     */
    public static void trackMenuCardPage() {
        sendAdjustEvent(null, R.string.adjust_menu);
        sendFacebookTrackingEvent(R.string.fb_menucard_tablet, R.string.fb_menucard_phone);
        trackGtmScreenEvent(createDataLayerPage(MENU));
    }

    public static void trackBasketPage() {
        sendAdjustEvent(null, R.string.adjust_basket);
        sendFacebookTrackingEvent(R.string.fb_basket_tablet, R.string.fb_basket_phone);
        trackGtmScreenEvent(createDataLayerPage(BASKET));
    }

    /**
     * Reports the contact screen to GTM under the Checkout screen name, while Adjust and Facebook
     * get their contact-specific resources.
     */
    public static void trackContactPage() {
        sendAdjustEvent(null, R.string.adjust_contact);
        sendFacebookTrackingEvent(R.string.fb_contact_tablet, R.string.fb_contact_phone);
        trackGtmScreenEvent(createDataLayerPage(CHECKOUT));
    }

    /**
     * Only GTM is told about the order overview; no Adjust or Facebook event is sent here.
     */
    public static void trackOrderOverviewPage() {
        trackGtmScreenEvent(createDataLayerPage(SUCCESS));
    }

    /**
     * Only the value 1 maps to Delivery; every other integer, including 0, is reported as Pickup.
     */
    public static void trackPickupDeliverySwitch(int deliveryMethod) {

        String deliveryMethodString = deliveryMethod == 1 ? DELIVERY : PICKUP;
        trackGtmPickupDeliverySwitch(createDataLayerDeliveryPickup(deliveryMethodString));
    }

    /**
     * Pushes the country-switch event first, then re-sends the restaurant-list page only when the
     * caller is that screen; because createDataLayerPage reads the current country when called,
     * the re-sent page carries whatever country Dataset holds at that point. A null className
     * throws before the page is re-sent but after the switch event has been pushed.
     */
    public static void trackCountrySwitch(String className, String searchLocation) {
        trackGtmCountrySwitchEvent();

        if (className.equals("RestaurantListActivity")) {
            EventTrackerManager.trackRestaurantListPage((searchLocation != null && !searchLocation.isEmpty() ? searchLocation : ""));
        }
    }


    /**
     * Unlike the screen event, this push and several others pass true as a third argument to
     * GTMService.pushEvent.
     */
    public static void trackOpenSideMenu(String method) {
        GTMService.getInstance(getDataset()).pushEvent(OPEN_SIDE_MENU, createDataLayerOpenSideMenu(method), true);
    }

    public static void trackLogin(String method) {
        GTMService.getInstance(getDataset()).pushEvent(LOGIN_EVENT_NAME, createDataLayerLogin(method), true);
    }

    public static void trackLanguageSwitch() {
        trackGtmLanguageSwitchEvent();
    }

    public static void trackBonusShop() {
        trackGtmBonusShop();
    }

    public static void trackSettings() {
        trackGtmSettingsEvent();
    }

    public static void trackOrderHistory() {
        trackGtmOrderHistoryEvent();
    }

    public static void trackInfo() {
        trackGtmInfoEvent();
    }

    public static void trackInfoTab() {
        trackGtmInfoTabEvent();
    }

    public static void trackReviewTab() {
        trackGtmReviewTabEvent();
    }

    public static void trackDiscountTab() {
        trackGtmDealsTabEvent();
    }

    public static void trackAAToggle() {
        trackGtmAAToggle();
    }

    public static void trackAA() {
        trackGtmAA();
    }

    /**
     * fragmentType 1 gives Delivery and any other value Pickup, the same rule as
     * trackPickupDeliverySwitch; the event is pushed under hasSearched with mode as
     * searchViewType.
     */
    public static void trackMapToggle(int fragmentType, String mode) {
        trackGtmMapToggleEvent(createDataLayerMap(fragmentType == 1 ? DELIVERY : PICKUP, mode));
    }


    public static void trackKeywordSearch() {
        trackGtmKeywordSearch();
    }

    public static void trackMenuCategories() {
        trackGtmMenuCategories();
    }

    public static void trackSortingRestaurantList() {
        trackGtmSortingRestaurantList();
    }

    /**
     * true sends the add-to-favourites event and false the remove event; neither carries any data.
     */
    public static void trackFavoriteRestaurant(boolean isLiked) {
        if (isLiked)
            trackGtmFavoriteRestaurant();
        else
            trackGtmUnFavoriteRestaurant();
    }

    /**
     * Each sender calls this instead of caching the instance, so later changes to user, country or
     * device type are seen on the next event.
     */
    private static Dataset getDataset() {
        return Dataset.instance();
    }


    /**
     * Sends the sale to Adjust, then an extra Adjust pickup event, then the GTM transaction, then
     * the Facebook purchase, in that order. totalPrice, deliveryCosts and order must be non-null
     * because they are dereferenced before anything is sent.
     */
    public static void trackTransaction(boolean pickup, Order order, BigDecimal totalPrice, BigDecimal deliveryCosts, String currency, ArrayList<Map<String, String>> itemsOrdered, boolean isReorder) {
        HashMap<String, String> adjustEventParameters = new HashMap<String, String>();
        adjustEventParameters.put(TOTAL, totalPrice.toString());
        adjustEventParameters.put(SHIPPING, deliveryCosts.toString());
        // The order number goes into Adjust as actionValue, so the sale event can be tied to the
        // same id that GTM gets as transactionId.
        adjustEventParameters.put(ACTION_VALUE, order.getOrderNumber());
        sendAdjustEvent(adjustEventParameters, R.string.adjust_sale);
        if (pickup) {
            // The pickup flag from the caller drives only this Adjust event; the GTM deliveryType
            // is derived separately from order.getDeliveryMethod().
            sendAdjustEvent(null, R.string.adjust_pickup_order_tablet, R.string.adjust_pickup_order_phone);
        }
        trackGtmTransactionEvent(createDataLayerOrder(order, totalPrice, deliveryCosts, currency, itemsOrdered, isReorder));
        // Currency.getInstance throws for a null or unknown ISO 4217 code; as this is the last
        // step, the Adjust and GTM events have already gone out when that happens. The
        // contact-page resources are reused as the Facebook content type.
        sendFacebookTrackingPurchase(R.string.fb_contact_tablet, R.string.fb_contact_phone, totalPrice, Currency.getInstance(currency));
    }

    /**
     * Adds the plastic bags to the item count before sending, e.g. 3 items and 1 bag give
     * uni_quantity "4"; the sum is turned into a string by concatenation with "".
     */
    public static void trackOrderItemQuantity(int quantity, int plasticBagQuantity) {
        int uniQuantity = quantity + plasticBagQuantity;
        HashMap<String, String> adjustEventParameters = new HashMap<String, String>();
        adjustEventParameters.put(UNI_QUANTITY, "" + uniQuantity);
        sendAdjustEvent(adjustEventParameters, R.string.adjust_uni_quantity);
    }

    public static void trackAccengageMessage() {
        // An empty map and null both lead trackAdjustEvent to add no callback parameters, so this
        // event carries none.
        sendAdjustEvent(new HashMap<String, String>(), R.string.adjust_open_accengage);
    }

    /**
     * Picks the tablet or phone event-token resource from Dataset.isTablet(); on API levels below
     * 9 the event is dropped without notice.
     */
    private static void sendAdjustEvent(HashMap<String, String> parameters, int tabletId, int phoneId) {
        if (Build.VERSION.SDK_INT >= 9)
            trackAdjustEvent(getDataset().getString(getDataset().isTablet() ? tabletId : phoneId), parameters);
    }

    /**
     * Same API-level gate as the overload above, but with one event-token resource for every
     * device type.
     */
    private static void sendAdjustEvent(HashMap<String, String> parameters, int id) {
        if (Build.VERSION.SDK_INT >= 9)
            trackAdjustEvent(getDataset().getString(id), parameters);
    }


    /**
     * Builds the single fb_content_type parameter, choosing the tablet or phone string resource
     * from Dataset.isTablet().
     */
    private static Bundle createFbParameters(int tabletId, int phoneId) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_type", (getDataset().isTablet() ? getDataset().getString(tabletId) : getDataset().getString(phoneId)));
        return parameters;
    }

    /**
     * A new AppEventsLogger is created for each event, bound to the Dataset context and the
     * fb_app_id resource; below API 15 nothing is logged.
     */
    private static void sendFacebookTrackingEvent(int tabletId, int phoneId) {
        if (Build.VERSION.SDK_INT >= 15) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getDataset(), getDataset().getString(R.string.fb_app_id));
            logger.logEvent("fb_mobile_content_view", createFbParameters(tabletId, phoneId));
        }
    }

    /**
     * Logs a purchase of totalPrice in the given currency with the same content-type parameter;
     * the same API 15 gate applies as for content views.
     */
    private static void sendFacebookTrackingPurchase(int tabletId, int phoneId, BigDecimal totalPrice, Currency currency) {
        if (Build.VERSION.SDK_INT >= 15) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getDataset(), getDataset().getString(R.string.fb_app_id));
            logger.logPurchase(totalPrice, currency, createFbParameters(tabletId, phoneId));
        }
    }

    /**
     * The resolved string is the Adjust event token; each map entry becomes a callback parameter,
     * and a null map still sends the event with no parameters.
     */
    private static void trackAdjustEvent(String eventToken, HashMap<String, String> parameters) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                adjustEvent.addCallbackParameter(entry.getKey(), entry.getValue());
            }
        }
        Adjust.trackEvent(adjustEvent);
    }


    /**
     * DataLayer.mapOf takes alternating keys and values. uid is filled only when user info exists,
     * has an id and is logged in, otherwise null; site code and country code fall back to
     * device-type and default-country resources when no current country is set. The release
     * version is a fixed literal and must be changed here by hand.
     */
    private static Map<String, Object> createDataLayerPage(String pageName) {
        return DataLayer.mapOf(
                UID, (getDataset().getUserInfo() != null && getDataset().getUserInfo().getId() != null && getDataset().getUserInfo().isLoggedIn() ? getDataset().getUserInfo().getId() : null),
                APP_VERSION, "4.15.1.1",
                SCREEN_NAME, pageName,
                SITE_CODE, (getDataset().getCurrentCountry() == null ? getSiteCode() : getDataset().getCurrentCountry().getSiteCode()),
                COUNTRY_CODE, (getDataset().getCurrentCountry() == null ? getDataset().getApplicationContext().getString((R.string.defaultCountryCode)) : getDataset().getCurrentCountry().getCountryCode())
        );
    }

    /**
     * Same fields as the one-argument version plus searchLocation, used only for the
     * restaurant-list screen; the value should stay in step with the one-argument version.
     */
    private static Map<String, Object> createDataLayerPage(String pageName, String postcode) {
        return DataLayer.mapOf(
                UID, (getDataset().getUserInfo() != null && getDataset().getUserInfo().getId() != null && getDataset().getUserInfo().isLoggedIn() ? getDataset().getUserInfo().getId() : null),
                APP_VERSION, "4.15.1.1",
                SCREEN_NAME, pageName,
                SITE_CODE, (getDataset().getCurrentCountry() == null ? getSiteCode() : getDataset().getCurrentCountry().getSiteCode()),
                SEARCH_LOCATION, postcode,
                COUNTRY_CODE, (getDataset().getCurrentCountry() == null ? getDataset().getApplicationContext().getString((R.string.defaultCountryCode)) : getDataset().getCurrentCountry().getCountryCode())

        );
    }


    /**
     * Fallback site code for when no current country is selected; it differs between tablet and
     * phone resources.
     */
    private static String getSiteCode() {
        return getDataset().isTablet() ? getDataset().getApplicationContext().getString(R.string.sitecode_tablet) : getDataset().getApplicationContext().getString(R.string.sitecode_phone);
    }

    private static Map<String, Object> createDataLayerDeliveryPickup(String deliveryMethod) {
        return DataLayer.mapOf(DELIVERY_TYPE, deliveryMethod);
    }


    /**
     * transactionTax is always null and isReorder is sent as "1" or "0". deliveryType maps the
     * order's delivery-method string "0" to Delivery and every other value to Pickup, a different
     * encoding from the integer 1 used by trackPickupDeliverySwitch. itemsOrdered is placed in the
     * map as is, as the product list.
     */
    private static Map<String, Object> createDataLayerOrder(Order order, BigDecimal totalPrice, BigDecimal deliveryCosts, String currency, ArrayList<Map<String, String>> itemsOrdered, boolean isReorder) {
        return DataLayer.mapOf(
                TRANSACTION_ID, (order == null ? null : order.getOrderNumber()),
                TRANSACTION_TOTAL, totalPrice.toString(),
                TRANSACTION_AFFILIATION, order.getRestaurant().getId(),
                DELIVERY_TYPE, (order == null ? null : (order.getDeliveryMethod().equals("0")) ? DELIVERY : PICKUP),
                TRANSACTION_TAX, null,
                TRANSACTION_SHIPPING, deliveryCosts.toString(),
                TRANSACTION_CURRENCY, currency,
                TRANSACTION_PRODUCTS, itemsOrdered,
                IS_REORDER, (isReorder ? "1" : "0")
        );

    }


    private static Map<String, Object> createDataLayerLogin(String method) {
        return DataLayer.mapOf(LOGIN_MODE_KEY, method);
    }

    private static Map<String, Object> createDataLayerOpenSideMenu(String method) {
        return DataLayer.mapOf(OPEN_METHOD, method);
    }

    private static Map<String, Object> createDataLayerMap(String deliveryMethod, String mode) {
        return DataLayer.mapOf(
                SEARCH_VIEW_TYPE, mode,
                DELIVERY_TYPE, deliveryMethod
        );
    }

    /**
     * Screen events go through the two-argument pushEvent, without the extra true flag used by the
     * transaction and switch events.
     */
    private static void trackGtmScreenEvent(Map<String, Object> dataLayerMap) {
        GTMService.getInstance(getDataset()).pushEvent(SCREEN_VISIBLE, dataLayerMap);
    }

    private static void trackGtmTransactionEvent(Map<String, Object> dataLayerMap) {
        GTMService.getInstance(getDataset()).pushEvent(TRANSACTION, dataLayerMap, true);
    }

    /**
     * The language switch carries no fields; the event name is the whole message.
     */
    private static void trackGtmLanguageSwitchEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_SWITCHED_LANGUAGE, dataLayerMap, true);
    }

    private static void trackGtmBonusShop() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_BONUS_SHOP, dataLayerMap, true);
    }

    private static void trackGtmSettingsEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_SETTINGS, dataLayerMap, true);
    }

    /**
     * Pushed by trackCountrySwitch before any page re-send.
     */
    private static void trackGtmCountrySwitchEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_SWITCHED_COUNTRY, dataLayerMap);
    }

    /**
     * Public, unlike the other GTM helpers, so callers push the location-changed event directly
     * rather than through a track wrapper.
     */
    public static void trackGtmLocationChanged() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_CHANGED_LOCATION, dataLayerMap);
    }


    private static void trackGtmOrderHistoryEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_ORDERHISTORY, dataLayerMap);
    }

    private static void trackGtmInfoEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_INFO, dataLayerMap);
    }

    private static void trackGtmInfoTabEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_INFO_TAB, dataLayerMap);
    }

    private static void trackGtmReviewTabEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_REVIEW_TAB, dataLayerMap);
    }

    private static void trackGtmDealsTabEvent() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_DISCOUNT_TAB, dataLayerMap);
    }

    private static void trackGtmAAToggle() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_CLICKED_AA_TOGGLE, dataLayerMap);
    }

    private static void trackGtmAA() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_VIEWED_AA, dataLayerMap);
    }

    /**
     * Map and list toggles are reported under the hasSearched event name, with searchViewType and
     * deliveryType in the map.
     */
    private static void trackGtmMapToggleEvent(Map<String, Object> dataLayerMap) {
        GTMService.getInstance(getDataset()).pushEvent(HAS_SEARCHED, dataLayerMap, true);
    }

    /**
     * Carries only deliveryType, already mapped to Delivery or Pickup by
     * trackPickupDeliverySwitch.
     */
    private static void trackGtmPickupDeliverySwitch(Map<String, Object> dataLayerMap) {
        GTMService.getInstance(getDataset()).pushEvent(HAS_SWITCHED_DELIVERY_TYPE, dataLayerMap, true);
    }

    private static void trackGtmKeywordSearch() {
        HashMap<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_KEYWORD_SEARCHED, dataLayerMap);
    }

    private static void trackGtmMenuCategories() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_SELECTED_CATEGORY, dataLayerMap);
    }

    private static void trackGtmSortingRestaurantList() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(HAS_USED_SORTING, dataLayerMap);
    }

    private static void trackGtmFavoriteRestaurant() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(ADD_TO_FAVORITE, dataLayerMap);
    }

    private static void trackGtmUnFavoriteRestaurant() {
        Map<String, Object> dataLayerMap = new HashMap<String, Object>();
        GTMService.getInstance(getDataset()).pushEvent(REMOVE_FROM_FAVORITE, dataLayerMap);
    }

    /**
     * Release builds report to the Adjust production environment with logging cut down to ASSERT;
     * other builds use the sandbox with verbose logs. Both use the same adjust_id app token
     * resource.
     */
    public static void createAdjustConfiguration(boolean isRelease) {
        AdjustConfig config = null;
        if (isRelease) {
            config = new AdjustConfig(getDataset(), getDataset().getString(R.string.adjust_id), AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setLogLevel(LogLevel.ASSERT);
        } else  {
            config = new AdjustConfig(getDataset(), getDataset().getString(R.string.adjust_id), AdjustConfig.ENVIRONMENT_SANDBOX);
            config.setLogLevel(LogLevel.VERBOSE);
        }

        // Starts the Adjust SDK with this config; Adjust.trackEvent calls from trackAdjustEvent
        // depend on this having run first.
        Adjust.onCreate(config);

    }

}
