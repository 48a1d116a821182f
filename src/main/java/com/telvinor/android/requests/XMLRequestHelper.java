/*
 * Builds and sends every request the app makes to its XML web service, each as a positional form
 * body of numbered fields. Each send method puts the action name first in a list of value and flag
 * pairs, then the arguments in the exact order the server expects, and hands that list to
 * sendRequestInThread with a matching XML parser. The inherited request flow calls prepareRequest,
 * which puts an MD5 checksum in front of the values and numbers them var0, var1 and so on. It then
 * adds fixed version, system, app name and language fields and opens a connection to the URL that
 * getURL builds from the country, the device type and any chosen stage URL.
 */
package com.telvinor.android.requests;

import android.util.Pair;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.telvinor.android.R;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.externals.EscapeChars;
import com.telvinor.android.requests.parameters.BanksRequestParameter;
import com.telvinor.android.requests.parameters.CheckVoucherRequestParameter;
import com.telvinor.android.requests.parameters.ConfigRequestParameter;
import com.telvinor.android.requests.parameters.CreateAccountRequestParameter;
import com.telvinor.android.requests.parameters.DiscountRequestParameter;
import com.telvinor.android.requests.parameters.GeoLocationRequestParameter;
import com.telvinor.android.requests.parameters.HistoryDetailsRequestParameter;
import com.telvinor.android.requests.parameters.ImportOrderRequestParameter;
import com.telvinor.android.requests.parameters.MenucardRequestParameter;
import com.telvinor.android.requests.parameters.OnlinePaymentStatusRequestParameter;
import com.telvinor.android.requests.parameters.OrderRequestParameter;
import com.telvinor.android.requests.parameters.OrderWithOnlinePaymentRequestParameter;
import com.telvinor.android.requests.parameters.RecurringPaymentRequestParameter;
import com.telvinor.android.requests.parameters.ResetPasswordRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantDataRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantListRequestParameter;
import com.telvinor.android.requests.parameters.ReviewRequestParameter;
import com.telvinor.android.requests.parameters.ServerTimeRequestParameter;
import com.telvinor.android.requests.parameters.UserAddressListRequestParameter;
import com.telvinor.android.requests.parameters.UserLoginRequestParameter;
import com.telvinor.android.requests.parameters.UserOrderHistoryRequestParameter;
import com.telvinor.android.requests.parameters.VietnamDeliveryAreaRequestParameter;
import com.telvinor.android.requests.parser.xml.XMLBanksRequestParser;
import com.telvinor.android.requests.parser.xml.XMLCheckVoucherRequestParser;
import com.telvinor.android.requests.parser.xml.XMLConfigRequestParser;
import com.telvinor.android.requests.parser.xml.XMLCreateAccountRequestParser;
import com.telvinor.android.requests.parser.xml.XMLDiscountRequestParser;
import com.telvinor.android.requests.parser.xml.XMLGeoLocationRequestParser;
import com.telvinor.android.requests.parser.xml.XMLHistoryDetailsRequestParser;
import com.telvinor.android.requests.parser.xml.XMLImportOrderRequestParser;
import com.telvinor.android.requests.parser.xml.XMLLoyaltyPointsRequestParser;
import com.telvinor.android.requests.parser.xml.XMLMenucardRequestParser;
import com.telvinor.android.requests.parser.xml.XMLOnlinePaymentStatusRequestParser;
import com.telvinor.android.requests.parser.xml.XMLOrderRequestParser;
import com.telvinor.android.requests.parser.xml.XMLOrderWithOnlinePaymentRequestParser;
import com.telvinor.android.requests.parser.xml.XMLRecurringPaymentRequestParser;
import com.telvinor.android.requests.parser.xml.XMLResetPasswordRequestParser;
import com.telvinor.android.requests.parser.xml.XMLRestaurantDataRequestParser;
import com.telvinor.android.requests.parser.xml.XMLRestaurantListRequestParser;
import com.telvinor.android.requests.parser.xml.XMLReviewRequestParser;
import com.telvinor.android.requests.parser.xml.XMLServerTimeRequestParser;
import com.telvinor.android.requests.parser.xml.XMLUserAddressListRequestParser;
import com.telvinor.android.requests.parser.xml.XMLUserLoginRequestParser;
import com.telvinor.android.requests.parser.xml.XMLUserOrderHistoryRequestParser;
import com.telvinor.android.requests.parser.xml.XMLVietnamDeliveryAreaRequestParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each send method follows the same contract: the pair's first element is the value, and its
 * second element is the string "True" or "False", which tells prepareRequest whether to URL-escape
 * that value. Each value's place in the list becomes its field number on the wire, so adding,
 * removing or reordering a pair shifts every later field.
 */
public class XMLRequestHelper extends RequestHelper {

    /**
     * Sent as the version field of every request body built in prepareRequest.
     */
    public static final String WEBSERVICE_VERSION = "5.6";

    private static final boolean debugMode = false;
    private static final boolean https = false;

    /**
     * getURL appends one of these after the lowercased country prefix and a dot, choosing the
     * tablet path when dataset.isTablet() is true and the phone path otherwise.
     */
    protected static final String SERVICE_ENDPOINT_PHONE = "service.example/android/android.php";
    protected static final String SERVICE_ENDPOINT_TABLET = "service.example/androidtablet/at.php";

    private static final String DEBUG_SERVICE_ENDPOINT_PHONE = "/android/android.php";
    private static final String DEBUG_SERVICE_ENDPOINT_TABLET = "/androidtablet/at.php";

    /**
     * These are never sent as they are; getPassword picks one by device type, and prepareRequest
     * appends it to the joined values only as input to the MD5 checksum.
     */
    protected static final String PASSWD_PHONE = "PHONE_PASSWORD_PLACEHOLDER";
    protected static final String PASSWD_TABLET = "TABLET_PASSWORD_PLACEHOLDER";

    /**
     * The default value of currentStageURL, which getURL uses as a marker, never as an address:
     * while the field still equals it, the URL built from the country is used.
     */
    private static final String MASTER_STAGE_URL = "stage.service.example";
    /**
     * Set through setCurrentStageURL; any value other than MASTER_STAGE_URL replaces the whole
     * computed service URL in getURL, and serviceURL is still applied to it.
     */
    private String currentStageURL = MASTER_STAGE_URL;

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Passes the dataset to RequestHelper; every method here reads country, language, device type,
     * ordering mode and resource strings from that shared dataset.
     */
    public XMLRequestHelper(final Dataset dataset) {
        super(dataset);

    }

    /**
     * The system property telvinor.service.host (host:port) points the service hosts at another
     * machine: https://NAME.service.example/PATH (or NAME.dev.example) becomes https://HOST/NAME/PATH,
     * and https://maps.googleapis.com/PATH becomes https://HOST/googleapis/PATH. Unset, URLs stay.
     */
    public static String serviceURL(final String url) {
        // Read on every call, so changing the property takes effect on the next request without
        // rebuilding this helper.
        final String host = System.getProperty("telvinor.service.host");
        return host == null ? url : url.replaceFirst("^https://(?:([^./]+)\\.(?:service|dev)\\.example|maps\\.(googleapis)\\.com)/", "https://" + host + "/$1$2/");
    }

    private String getURL() {
        String url = "https://";

        if (dataset.getCurrentCountry() != null) {

            // Lowercasing with Locale.ENGLISH keeps the host name the same whatever the device's
            // default locale, where locale rules could change letters such as I.
            url += dataset.getCurrentCountry().getCountryLocal()
                    .toLowerCase(Locale.ENGLISH);
        } else {
            // With no current country yet, the default country local from the app's resources is
            // used as the host prefix as it is, without lowercasing.
            url += dataset.getString(R.string.defaultCountryLocal);
        }

        url += ".";

        if (dataset.isTablet()) {
            url += SERVICE_ENDPOINT_TABLET;
        } else {
            url += SERVICE_ENDPOINT_PHONE;
        }
        // A service URL picked in URLPickerDialog replaces the country's own.
        return serviceURL(MASTER_STAGE_URL.equals(currentStageURL) ? url : currentStageURL);
    }

    /**
     * Passing MASTER_STAGE_URL again brings back the per-country URL; the value applies to every
     * later request of this helper.
     */
    public void setCurrentStageURL(final String currentStageURL) {
        this.currentStageURL = currentStageURL;
    }

    /**
     * Chooses the checksum password by device type, the same test getURL uses, so tablet requests
     * pair the tablet endpoint with the tablet password.
     */
    private String getPassword() {
        if (dataset.isTablet()) {
            return PASSWD_TABLET;
        }
        return PASSWD_PHONE;
    }

    /**
     * Returns the location id sent as the postcode field. When the dataset's country is "239" it
     * is the Vietnam area's node id, whatever the other arguments are. Otherwise it is the
     * delivery area's id when a delivery area is set, and the raw postcode when it is not.
     */
    private String getPostcode(final String postcode,
                               final DeliveryArea deliveryArea, final VietnamDeliveryArea vnArea) {
        // This check comes first, so for that country the postcode and delivery area are never
        // used and vnArea is dereferenced directly.
        if (dataset.isCountry("239"))
            return vnArea.getNodeId();

        // A delivery area, when present, wins over a typed postcode.
        if (deliveryArea != null) {
            return deliveryArea.getId();
        }

        return postcode;
    }

    /**
     * Asks for the server time for the given country, restaurant and ordering mode; the ordering
     * mode int is sent as its decimal string.
     */
    @Override
    public void sendServerTimeRequest(
            final ServerTimeRequestParameter parameter,
            final RequestEventHandler eventHandler) {

        final XMLServerTimeRequestParser parser = new XMLServerTimeRequestParser();
        final String method = "POST";
        // An empty URL tells prepareRequest to build the address with getURL instead of using a
        // fixed one.
        final String url = "";

        // The first pair is the action name the server dispatches on. prepareRequest puts the
        // checksum in front of it, so on the wire the action is var1 and the arguments follow from
        // var2.
        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getcurrenttime", "False"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(), "False"));
        parameters.add(new Pair<>(parameter.getRestaurant().getId(), "False"));

        parameters.add(new Pair<>(Integer.toString(parameter.getOrderingMode()), "False"));

        // The last argument is the flag that sendGeoLocationRequest fills from its
        // showProgressDialog argument; here it is true.
        sendRequestInThread(url, method, parameters, parser, eventHandler, true);

    }

    /**
     * Loads the list of country data; the only body value is the action name.
     */
    @Override
    public void sendConfigRequest(final ConfigRequestParameter parameter,
                                  final RequestEventHandler eventHandler) {

        // The parser gets the default country code from the app's resources.
        final XMLConfigRequestParser parser = new XMLConfigRequestParser(
                dataset.getString(R.string.defaultCountryCode));
        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getcountriesdata", "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler,
                true);
    }

    /**
     * Lists restaurants for a location. The location id comes from getPostcode and is the only
     * escaped value; the rest are codes and coordinates sent as they are.
     */
    @Override
    public void sendRestaurantListRequest(
            final RestaurantListRequestParameter parameter,
            final RequestEventHandler eventHandler) {

        final XMLRestaurantListRequestParser parser = new XMLRestaurantListRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getrestaurants", "False"));
        parameters.add(new Pair<>(getPostcode(parameter.getPostcode(),
                parameter.getDeliveryArea(),
                parameter.getVietnamDeliveryArea()), "True"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));

        parameters.add(new Pair<>(parameter.getLatitude(), "False"));
        parameters.add(new Pair<>(parameter.getLongitude(), "False"));
        parameters.add(new Pair<>(parameter.getLanguage(), "False"));

        // A fixed "0" keeps the field after the language at its place in the body.
        parameters.add(new Pair<>("0", "False"));

        // Sends "1" when the dataset marks the current location as accurate and "0" otherwise;
        // several other requests send the same flag.
        parameters.add(new Pair<>(dataset.isLocationAccurate() ? "1" : "0",
                "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);

    }

    /**
     * Gets discounts either for one restaurant or for a location; the last field tells the server
     * which of the two the second value holds.
     */
    @Override
    public void sendDiscountRequest(final DiscountRequestParameter parameter,
                                    final RequestEventHandler eventHandler) {
        final XMLDiscountRequestParser parser = new XMLDiscountRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getdiscounts", "False"));
        // With a restaurant set, its id is sent; otherwise the getPostcode result is sent. Either
        // way the value is escaped.
        parameters.add(new Pair<>(parameter.getRestaurant() != null ? parameter
                .getRestaurant().getId() : getPostcode(
                parameter.getPostcode(), parameter.getDeliveryArea(),
                parameter.getVietnamDeliveryArea()), "True"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getLanguage(), "False"));

        // This test also needs a non-null id, so a restaurant with a null id sends a null id above
        // while the field here says "zipcode".
        parameters.add(new Pair<>(parameter.getRestaurant() != null
                && parameter.getRestaurant().getId() != null ? "restid"
                : "zipcode", "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    /**
     * Resolves coordinates for a country code. The restaurant id goes only to the parser, and
     * showProgressDialog goes both to the parser and to sendRequestInThread.
     */
    @Override
    public void sendGeoLocationRequest(
            final GeoLocationRequestParameter parameter,
            final RequestEventHandler eventHandler,
            final boolean showProgressDialog) {
        final XMLGeoLocationRequestParser parser = new XMLGeoLocationRequestParser(
                showProgressDialog, parameter.getRestaurantId());

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getdatafromgeolocation", "False"));
        parameters.add(new Pair<>(parameter.getLatitude(), "False"));
        parameters.add(new Pair<>(parameter.getLongitude(), "False"));
        parameters.add(new Pair<>(parameter.getCountryCode(), "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler,
                showProgressDialog);
    }

    /**
     * Loads one restaurant's menu card for a delivery location; the body matches
     * sendRestaurantDataRequest except for the action name and the progress flag.
     */
    @Override
    public void sendMenucardRequest(final MenucardRequestParameter parameter,
                                    final RequestEventHandler eventHandler) {
        final XMLMenucardRequestParser parser = new XMLMenucardRequestParser();

        final String method = "POST";
        final String url = "";

        // Only a logged-in account counts; an account object that is not logged in is treated like
        // no account.
        final UserInfo user = (parameter.getUserAccount() != null
                && parameter.getUserAccount().isLoggedIn()) ? parameter
                .getUserAccount() : null;
        // The client id is read only when there is no logged-in user, so a logged-in request never
        // carries it.
        final String unregisteredClientID = user == null ? parameter
                .getClientId() : null;

        // Gives the client id when it is non-empty and "" otherwise. The inner user check always
        // picks the client id here, since that id is non-null only when user is null.
        final String reg = (unregisteredClientID != null
                && unregisteredClientID.length() != 0) ? (user == null ? unregisteredClientID
                : "")
                : "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getrestaurantdata", "False"));

        parameters.add(new Pair<>(parameter.getRestaurant().getId(), "False"));
        parameters.add(new Pair<>(getPostcode(parameter.getPostcode(),
                parameter.getDeliveryArea(),
                parameter.getVietnamDeliveryArea()), "True"));
        // A fixed "1" sits between the location id and the coordinates.
        parameters.add(new Pair<>("1", "False"));

        parameters.add(new Pair<>(parameter.getLatitude(), "False"));
        parameters.add(new Pair<>(parameter.getLongitude(), "False"));

        parameters.add(new Pair<>(reg, "False"));
        parameters.add(new Pair<>(dataset.isLocationAccurate() ? "1" : "0",
                "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    /**
     * Loads restaurant data for checkout; the body matches sendMenucardRequest, and here the
     * caller chooses whether a progress dialog is shown.
     */
    @Override
    public void sendRestaurantDataRequest(
            final RestaurantDataRequestParameter parameter,
            final RequestEventHandler eventHandler, boolean showProgressDialog) {
        final XMLRestaurantDataRequestParser parser = new XMLRestaurantDataRequestParser();

        final String method = "POST";
        final String url = "";

        final UserInfo user = (parameter.getUserAccount() != null
                && parameter.getUserAccount().isLoggedIn()) ? parameter
                .getUserAccount() : null;
        final String unregisteredClientID = user == null ? parameter
                .getClientId() : null;

        final String reg = (unregisteredClientID != null
                && unregisteredClientID.length() != 0) ? (user == null ? unregisteredClientID
                : "")
                : "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getrestaurantdatacheckout", "False"));

        parameters.add(new Pair<>(parameter.getRestaurant().getId(), "False"));
        parameters.add(new Pair<>(getPostcode(parameter.getPostcode(),
                parameter.getDeliveryArea(),
                parameter.getVietnamDeliveryArea()), "True"));
        parameters.add(new Pair<>("1", "False"));

        parameters.add(new Pair<>(parameter.getLatitude(), "False"));
        parameters.add(new Pair<>(parameter.getLongitude(), "False"));

        parameters.add(new Pair<>(reg, "False"));
        parameters.add(new Pair<>(dataset.isLocationAccurate() ? "1" : "0",
                "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler,
                showProgressDialog);

    }

    /**
     * Fetches one page of reviews; the restaurant also goes to the parser so the parsed reviews
     * can be tied to it.
     */
    @Override
    public void sendReviewRequest(final ReviewRequestParameter parameter,
                                  final RequestEventHandler eventHandler) {
        final XMLReviewRequestParser parser = new XMLReviewRequestParser(
                parameter.getRestaurant());

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("restaurantreviews", "False"));
        parameters.add(new Pair<>(parameter.getRestaurant().getId(), "False"));
        parameters.add(new Pair<>(Integer.toString(parameter.getPage()),
                "False"));

        // Passes false, so this request runs without the flag the other requests set to true.
        sendRequestInThread(url, method, parameters, parser, eventHandler,
                false);

    }

    /**
     * Fetches the list of banks offered for a restaurant's online payment, keyed only by the
     * restaurant id.
     */
    @Override
    public void sendBanksRequest(final BanksRequestParameter parameter,
                                 final RequestEventHandler eventHandler) {
        final XMLBanksRequestParser parser = new XMLBanksRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getidealmobielbanks", "False"));
        parameters.add(new Pair<>(parameter.getRestaurant().getId(), "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);

    }

    /**
     * Places or reserves an order. The order fields are sent in a fixed sequence, with blank
     * values holding places the server expects. This path has no bank id, package name or
     * recurring payment value, and those places carry "" or "0" instead.
     */
    @Override
    public void sendOrderRequest(final OrderRequestParameter parameter,
                                 final RequestEventHandler eventHandler) {
        final XMLOrderRequestParser parser = new XMLOrderRequestParser();

        final String method = "POST";
        final String url = "";

        // reg is worked out the same way as in the menu card request: the client id is sent only
        // for a user who is not logged in and has a non-empty id.
        final UserInfo user = (parameter.getUserAccount() != null
                && parameter.getUserAccount().isLoggedIn()) ? parameter
                .getUserAccount() : null;
        final String unregisteredClientID = (user == null) ? parameter
                .getClientId() : null;

        final String reg = (unregisteredClientID != null && unregisteredClientID
                .length() != 0) ? ((user == null) ? unregisteredClientID : "")
                : "";

        final List<Pair<String, String>> parameters = new ArrayList<>();

        // Payment method "13" switches the action to "reserveorder" and, further down, adds the
        // voucher code; every other method places the order directly.
        if (parameter.getOrder().getPaymentMethod()
                .equals(String.valueOf(13))) {
            parameters.add(new Pair<>("reserveorder", "False"));
        } else {
            parameters.add(new Pair<>("placeorder", "False"));
        }
        // A blank value holds the field right after the action.
        parameters.add(new Pair<>("", "False"));

        parameters.add(new Pair<>(parameter.getOrder().getName(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getCompanyName(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getAddress().getStreet(),
                "True"));
        parameters.add(new Pair<>("", "False"));

        // For country code "239" the postcode and city places carry the district node id and the
        // city node name; the district and city must then be set, as they are dereferenced without
        // a check.
        if (parameter.getCountry().getCountryCode()
                .equals("239")) {
            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getVietnamDistrict().getNodeId(), "True"));

            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getVietnamCity().getNodeName(), "True"));
        } else {
            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getPostcode(), "True"));

            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getCity(), "True"));
        }

        parameters.add(new Pair<>(parameter.getOrder().getAddress()
                .getPhonenumber(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getEMail(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getDeliveryTime(),
                "True"));
        parameters.add(new Pair<>(parameter.getOrder().getPaymentPart(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getRemarks(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getNewsLetter(), "False"));
        parameters.add(new Pair<>(parameter.getOrder().getRestaurant().getId(),
                "False"));
        parameters.add(new Pair<>(parameter.getOrder().getFormattedOrder(),
                "True"));

        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        parameters.add(new Pair<>(parameter.getLanguage(), "False"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));

        parameters.add(new Pair<>(reg, "False"));
        parameters.add(new Pair<>(parameter.getOrder().getPaymentMethod(), "False"));
        parameters.add(new Pair<>("", "False"));
        // After the food tracker id comes the area place. For country "239" it carries the
        // district node id and otherwise the delivery area id, with "" when the chosen object is
        // null.
        parameters.add(new Pair<>(parameter.getOrder().getFoodTrackerId(), "False"));
        // AREA
        if (parameter.getCountry().getCountryCode()
                .equals("239"))
            parameters.add(new Pair<>((parameter.getOrder().getAddress()
                    .getVietnamDistrict() != null) ? parameter.getOrder()
                    .getAddress().getVietnamDistrict().getNodeId() : "",
                    "True"));
        else
            parameters.add(new Pair<>((parameter.getOrder().getAddress()
                    .getDeliveryArea() != null) ? parameter.getOrder()
                    .getAddress().getDeliveryArea().getId() : "", "True"));

        // This blank holds the place that the online payment request fills with the package name.
        // The next value, the extra address JSON, is "" for pickup orders and is built only for
        // other ordering modes.
        parameters.add(new Pair<>("", "False"));

        // ExtraAddressJSON
        parameters.add(new Pair<>(
                (dataset.getOrderingMode() == Dataset.ORDER_PICKUP) ? ""
                        : parameter.getOrder().getAddress()
                        .getExtraAddressJSON(
                                dataset.getCurrentCountry()
                                        .getCountryCode(),
                                dataset.isLieferserviceDE()), "True"));
        // Username and credentials are "" unless a user is logged in, so guest orders keep the
        // same field count.
        parameters.add(new Pair<>((user != null) ? user.getUserName() : "",
                "True"));
        parameters.add(new Pair<>((user != null) ? user.getCredentials() : "",
                "True"));
        // A saved address id is sent only with a logged-in user and a non-null id; otherwise ""
        // goes in its place.
        parameters
                .add(new Pair<>(
                        (user != null && parameter.getOrder().getAddress()
                                .getId() != null) ? parameter.getOrder()
                                .getAddress().getId() : "", "False"));

        parameters.add(new Pair<>(parameter.getOrder().getDeliveryMethod(),
                "True"));
        // A fixed "0" fills the place where the online payment request sends the recurring payment
        // value.
        parameters.add(new Pair<>("0", "True"));

        // Only the reserve path, payment method "13", sends the restaurant's voucher code, and ""
        // when the restaurant has no voucher; the place-order path sends an unescaped blank.
        if (parameter.getOrder().getPaymentMethod()
                .equals(String.valueOf(13))) {
            parameters.add(new Pair<>(parameter.getOrder().getRestaurant()
                    .getVoucher() != null ? parameter.getOrder().getRestaurant()
                    .getVoucher().getVoucherCode() : "", "True"));

        } else {
            parameters.add(new Pair<>("", "False"));
        }

        parameters.add(new Pair<>(parameter.getLatitude(), "False"));
        parameters.add(new Pair<>(parameter.getLongitude(), "False"));

        // A null product remark becomes "" so the field is always present.
        parameters.add(new Pair<>((parameter.getOrder().getProductRemarks() == null ? ""
                : parameter.getOrder().getProductRemarks()), "True"));
        parameters.add(new Pair<>(dataset.isLocationAccurate() ? "1" : "0",
                "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telvinor.android.requests.RequestHelper#sendOrderWithOnlinePaymentRequest
     * (com.telvinor.android.requests.parameters.OrderWithOnlinePaymentRequestParameter
     * , com.telvinor.android.requests.RequestEventHandler)
     */
    @Override
    public void sendOrderWithOnlinePaymentRequest(
            final OrderWithOnlinePaymentRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Always sends "reserveorder" and otherwise keeps the field order of sendOrderRequest. It
        // adds the bank id, the package name and the recurring payment value in places that are
        // blank there, and always includes the voucher code. The delivery method goes unescaped,
        // and the credentials place can hold the password instead.
        final XMLOrderWithOnlinePaymentRequestParser parser = new XMLOrderWithOnlinePaymentRequestParser();

        final String method = "POST";
        final String url = "";

        final UserInfo user = (parameter.getUserAccount() != null && parameter
                .getUserAccount().isLoggedIn()) ? parameter.getUserAccount()
                : null;
        // reg follows the same rule as in sendOrderRequest: a non-empty client id only when no
        // user is logged in.
        final String unregisteredClientID = (user == null) ? parameter
                .getClientId() : null;

        final String reg = (unregisteredClientID != null && unregisteredClientID
                .length() != 0) ? ((user == null) ? unregisteredClientID : "")
                : "";

        final List<Pair<String, String>> parameters = new ArrayList<>();

        parameters.add(new Pair<>("reserveorder", "False"));
        parameters.add(new Pair<>("", "False"));

        parameters.add(new Pair<>(parameter.getOrder().getName(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getCompanyName(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getAddress().getStreet(),
                "True"));
        parameters.add(new Pair<>("", "False"));

        if (parameter.getCountry().getCountryCode()
                .equals("239")) {
            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getVietnamDistrict().getNodeId(), "True"));

            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getVietnamCity().getNodeName(), "True"));
        } else {
            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getPostcode(), "True"));

            parameters.add(new Pair<>(parameter.getOrder().getAddress()
                    .getCity(), "True"));
        }

        parameters.add(new Pair<>(parameter.getOrder().getAddress()
                .getPhonenumber(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getEMail(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getDeliveryTime(),
                "True"));
        parameters.add(new Pair<>(parameter.getOrder().getPaymentPart(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getRemarks(), "True"));
        parameters.add(new Pair<>(parameter.getOrder().getNewsLetter(), "False"));
        parameters.add(new Pair<>(parameter.getOrder().getRestaurant().getId(),
                "False"));
        parameters.add(new Pair<>(parameter.getOrder().getFormattedOrder(),
                "True"));

        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        parameters.add(new Pair<>(parameter.getLanguage(), "False"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));

        parameters.add(new Pair<>(reg, "False"));
        parameters.add(new Pair<>(parameter.getOrder().getPaymentMethod(), "False"));
        // The order's bank id takes the place that sendOrderRequest leaves blank.
        parameters.add(new Pair<>(parameter.getOrder().getBankId(), "False"));
        // The area place after the food tracker id follows the same "239"
        // district-or-delivery-area rule as in sendOrderRequest.
        parameters.add(new Pair<>(parameter.getOrder().getFoodTrackerId(), "False"));
        // AREA
        if (parameter.getCountry().getCountryCode()
                .equals("239"))
            parameters.add(new Pair<>((parameter.getOrder().getAddress()
                    .getVietnamDistrict() != null) ? parameter.getOrder()
                    .getAddress().getVietnamDistrict().getNodeId() : "",
                    "True"));
        else
            parameters.add(new Pair<>((parameter.getOrder().getAddress()
                    .getDeliveryArea() != null) ? parameter.getOrder()
                    .getAddress().getDeliveryArea().getId() : "", "True"));

        // A null package name becomes "". The extra address JSON after it is again "" for pickup
        // orders.
        parameters
                .add(new Pair<>((dataset.getPackageName() != null ? dataset
                        .getPackageName() : ""), "False"));

        // ExtraAddressJSON
        parameters.add(new Pair<>(
                (dataset.getOrderingMode() == Dataset.ORDER_PICKUP) ? ""
                        : parameter.getOrder().getAddress()
                        .getExtraAddressJSON(
                                dataset.getCurrentCountry()
                                        .getCountryCode(),
                                dataset.isLieferserviceDE()), "True"));
        parameters.add(new Pair<>((user != null) ? user.getUserName() : "",
                "True"));

        // For a logged-in user this sends the credentials normally, and the password when the
        // parameter says payment security is required; with no user it sends "".
        parameters
                .add(new Pair<>(
                        (user != null) ? ((!parameter
                                .isPaymentSecurityRequired()) ? user
                                .getCredentials() : user.getPassword()) : "",
                        "True"));

        parameters
                .add(new Pair<>(
                        (user != null && parameter.getOrder().getAddress()
                                .getId() != null) ? parameter.getOrder()
                                .getAddress().getId() : "", "False"));

        // Unlike sendOrderRequest, the delivery method is marked "False" here and is not escaped.
        parameters.add(new Pair<>(parameter.getOrder().getDeliveryMethod(),
                "False"));
        // The recurring payment value is written with String.valueOf into the place that
        // sendOrderRequest fills with "0".
        parameters.add(new Pair<>(
                String.valueOf(parameter.getRecurringPaymentValue()), "False"));

        // The voucher code is sent for every payment method here, and "" when the restaurant has
        // no voucher.
        parameters.add(new Pair<>(parameter.getOrder().getRestaurant()
                .getVoucher() != null ? parameter.getOrder().getRestaurant()
                .getVoucher().getVoucherCode() : "", "True"));

        parameters.add(new Pair<>(parameter.getLatitude(), "False"));
        parameters.add(new Pair<>(parameter.getLongitude(), "False"));

        parameters.add(new Pair<>((parameter.getOrder().getProductRemarks() == null ? ""
                : parameter.getOrder().getProductRemarks()), "True"));
        parameters.add(new Pair<>(dataset.isLocationAccurate() ? "1" : "0",
                "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telvinor.android.requests.RequestHelper#sendOnlinePaymentStatusRequest
     * (com.telvinor.android.requests.parameters.OnlinePaymentStatusRequestParameter
     * , com.telvinor.android.requests.RequestEventHandler)
     */
    @Override
    public void sendOnlinePaymentStatusRequest(
            final OnlinePaymentStatusRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Checks the state of an online payment. There is no fixed action name: the body starts
        // with the payment method string and the payment id, and the extra fields depend on the
        // method.
        final XMLOnlinePaymentStatusRequestParser parser = new XMLOnlinePaymentStatusRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();

        parameters.add(new Pair<>(parameter.getPaymentMethodString(), "False"));

        parameters.add(new Pair<>(parameter.getUniquePaymentId(), "False"));

        // Method "30" adds the escaped wallet token only when the token is non-null. With a null
        // token the next test, for "18", does not match either, so just the two leading values are
        // sent.
        if ((parameter.getPaymentMethod()
                .equals(String.valueOf(30))) && (parameter.getAndroidPayToken() != null)) {
            parameters
                    .add(new Pair<>(parameter.getAndroidPayToken() ,"True"));

        } else if (parameter.getPaymentMethod().equals(String.valueOf(18))) {
            // For method "18" a save reference and a username and credentials pair follow; a
            // missing user sends two blanks so the field count stays the same.
            parameters.add(new Pair<>(parameter.getSaveReference(), "False"));

            if (parameter.getUserInfo() != null) {
                parameters.add(new Pair<>((parameter.getUserInfo()
                        .getUserName() != null) ? parameter.getUserInfo()
                        .getUserName() : "", "True"));
                parameters.add(new Pair<>((parameter.getUserInfo()
                        .getCredentials() != null) ? parameter.getUserInfo()
                        .getCredentials() : "", "True"));
            } else {
                // These blanks stand for the username and credentials when no user info is given.
                parameters.add(new Pair<>("", "False"));
                parameters.add(new Pair<>("", "False"));
            }
        }
        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendUserLoginRequest(
            final UserLoginRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Logs a user in with username and credentials, or with a social login when the account
        // has a non-zero social type; the user account must be non-null.
        final XMLUserLoginRequestParser parser = new XMLUserLoginRequestParser();

        final String method = "POST";
        final String url = "";

        // Unlike the order requests, the account is used whether or not it is marked logged in.
        final UserInfo user = parameter.getUserAccount();
        final String unregisteredClientID = parameter.getClientId();

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("userauth", "False"));

        parameters.add(new Pair<>((user.getUserName() != null) ? user
                .getUserName() : "", "True"));
        parameters.add(new Pair<>((user.getCredentials() != null) ? user
                .getCredentials() : "", "True"));

        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));

        // The parameter's client id only decides whether a client id is sent; the value sent is
        // dataset.getClientID().
        parameters
                .add(new Pair<>(
                        (unregisteredClientID != null) ? dataset.getClientID()
                                : "", "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));

        // A non-zero social type sends "1", the type and the token. Otherwise "0" and two blanks
        // keep the same three places.
        if (user.getSocialType() != 0) {
            parameters.add(new Pair<>(Integer.toString(1), "False"));
            parameters.add(new Pair<>(Integer.toString(user.getSocialType()),
                    "False"));
            parameters.add(new Pair<>(user.getSocialToken(), "False"));
        } else {
            parameters.add(new Pair<>(Integer.toString(0), "False"));
            parameters.add(new Pair<>("", "False"));
            parameters.add(new Pair<>("", "False"));
        }

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendImportOrderRequest(
            final ImportOrderRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Asks the server to import earlier orders into the account; the account must be non-null,
        // and the client id from the parameter is sent as it is.
        final XMLImportOrderRequestParser parser = new XMLImportOrderRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("importoldorders", "False"));
        parameters.add(new Pair<>(parameter.getUserAccount().getUserName(),
                "True"));
        parameters.add(new Pair<>(parameter.getUserAccount().getCredentials(),
                "True"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getClientId(), "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendResetPasswordRequest(
            final ResetPasswordRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Requests a password reset for an email address; the address is the only escaped value.
        final XMLResetPasswordRequestParser parser = new XMLResetPasswordRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("resetpassword", "False"));
        parameters.add(new Pair<>(parameter.getEmail(), "True"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getLanguage(), "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendUserAddressListRequest(
            final UserAddressListRequestParameter parameter,
            final RequestEventHandler eventHandler,
            final boolean showProgressDialog) {
        // Fetches the account's saved addresses; the account must be non-null, and the caller
        // decides whether a progress dialog is shown.
        final XMLUserAddressListRequestParser parser = new XMLUserAddressListRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getaddresslist", "False"));
        parameters.add(new Pair<>(parameter.getUserAccount().getUserName(),
                "True"));
        parameters.add(new Pair<>(parameter.getUserAccount().getCredentials(),
                "True"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        sendRequestInThread(url, method, parameters, parser, eventHandler,
                showProgressDialog);
    }

    @Override
    public void sendUserOrderHistoryRequest(
            final UserOrderHistoryRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Fetches one page of order history, either for a logged-in account or for a guest
        // identified by email and client id.
        final XMLUserOrderHistoryRequestParser parser = new XMLUserOrderHistoryRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getorderhistory", "False"));

        // The two values after the action are username and credentials when logged in, and email
        // and client id otherwise; the flag at the end tells the server which pair it got.
        if ((parameter.getUserAccount() != null)
                && parameter.getUserAccount().isLoggedIn()) {
            parameters.add(new Pair<>(parameter.getUserAccount().getUserName(),
                    "True"));
            parameters.add(new Pair<>(parameter.getUserAccount()
                    .getCredentials(), "True"));
        } else {
            parameters.add(new Pair<>(parameter.getEmail(), "True"));
            parameters.add(new Pair<>(parameter.getClientId(), "False"));
        }
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));

        parameters.add(new Pair<>(Integer.toString(parameter.getPage()), "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        // "0" marks a logged-in request and "1" a guest one, using the same test as the branch
        // above.
        parameters.add(new Pair<>(((parameter.getUserAccount() != null) && parameter
                .getUserAccount().isLoggedIn()) ? "0" : "1", "False"));
        // Runs with the flag set to false, as the review and history details requests do.
        sendRequestInThread(url, method, parameters, parser, eventHandler, false);

    }

    @Override
    public void sendHistoryDetailsRequest(
            final HistoryDetailsRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Fetches one order's details; the order also goes to the parser, and the identity fields
        // follow the same logged-in or guest rule as the history request.
        final XMLHistoryDetailsRequestParser parser = new XMLHistoryDetailsRequestParser(
                parameter.getOrder());

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getorderdetails", "False"));

        if ((parameter.getUserAccount() != null)
                && parameter.getUserAccount().isLoggedIn()) {
            parameters.add(new Pair<>(parameter.getUserAccount().getUserName(),
                    "True"));
            parameters.add(new Pair<>(parameter.getUserAccount()
                    .getCredentials(), "True"));
        } else {
            parameters.add(new Pair<>(parameter.getEmail(), "True"));
            parameters.add(new Pair<>(parameter.getClientId(), "False"));
        }

        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));

        // The order must be non-null, as its id is read directly.
        parameters.add(new Pair<>(parameter.getOrder().getId(), "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        parameters.add(new Pair<>(((parameter.getUserAccount() != null) && parameter
                .getUserAccount().isLoggedIn()) ? "0" : "1", "False"));
        sendRequestInThread(url, method, parameters, parser, eventHandler, false);

    }

    @Override
    public void sendVietnamDeliveryAreaRequest(
            final VietnamDeliveryAreaRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Fetches the child delivery areas under one area node, sent as an escaped node id.
        final XMLVietnamDeliveryAreaRequestParser parser = new XMLVietnamDeliveryAreaRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("getdeliveryareasselect", "False"));

        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getLanguage(), "False"));
        parameters.add(new Pair<>(parameter.getVietnamDeliveryArea()
                .getNodeId(), "True"));
        // A fixed "5" is the last field of this request.
        parameters.add(new Pair<>("5", "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendCheckVoucherRequest(
            final CheckVoucherRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Checks a voucher code against a site, a restaurant, an email address and product ids.
        final XMLCheckVoucherRequestParser parser = new XMLCheckVoucherRequestParser();

        final String method = "POST";
        final String url = "";

        final String customerId = parameter.getCustomerId();

        // A null or empty customer id is sent as ""; unlike in most requests, this value is
        // escaped.
        final String unregisteredClientID = (customerId != null && customerId
                .length() != 0) ? customerId : "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("checkvoucher", "False"));
        parameters.add(new Pair<>(parameter.getVoucherCode(), "True"));
        parameters.add(new Pair<>(parameter.getSiteCode(), "False"));
        parameters.add(new Pair<>(parameter.getRestaurantId(), "False"));
        parameters.add(new Pair<>(parameter.getEmailAddress(), "True"));
        parameters.add(new Pair<>(unregisteredClientID, "True"));
        parameters.add(new Pair<>(parameter.getProductIds(), "True"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendRecurringPaymentRequest(
            final RecurringPaymentRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Sends a recurring payment action for a payment method; identity fields follow the
        // logged-in or guest rule used by the order requests.
        final XMLRecurringPaymentRequestParser parser = new XMLRecurringPaymentRequestParser();

        final UserInfo user = (parameter.getUserAccount() != null && parameter
                .getUserAccount().isLoggedIn()) ? parameter.getUserAccount()
                : null;
        final String unregisteredClientID = (user == null) ? parameter
                .getClientId() : null;

        final String reg = (unregisteredClientID != null && unregisteredClientID
                .length() != 0) ? ((user == null) ? unregisteredClientID : "")
                : "";

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("recurringpayments", "False"));
        parameters.add(new Pair<>(parameter.getAction(), "False"));
        parameters.add(new Pair<>(String.valueOf(parameter.getPaymentMethod()),
                "False"));
        parameters.add(new Pair<>(reg, "True"));

        parameters.add(new Pair<>((user != null) ? user.getUserName() : "",
                "True"));
        parameters
                .add(new Pair<>((user != null) ? user.getCredentials() : "",
                        "True"));
        // user is non-null only when the account is logged in, so this sends "0" exactly when a
        // logged-in user is present and "1" otherwise.
        parameters.add(new Pair<>(
                (user != null && user.isLoggedIn()) ? "0" : "1", "False"));

        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendCreateAccountRequest(
            final CreateAccountRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Creates an account from email, password and name; those three values are escaped, and
        // the codes are sent as they are.
        final XMLCreateAccountRequestParser parser = new XMLCreateAccountRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("createaccount", "False"));
        parameters.add(new Pair<>(parameter.getEmailAddress(), "True"));
        parameters.add(new Pair<>(parameter.getPassword(), "True"));
        parameters.add(new Pair<>(parameter.getName(), "True"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        parameters.add(new Pair<>(parameter.getLanguageCode(), "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    @Override
    public void sendLoyaltyPointsRequest(
            final CreateAccountRequestParameter parameter,
            final RequestEventHandler eventHandler) {
        // Requests loyalty points. It reuses the create account parameter for email, password,
        // country and language, and it orders the fields differently from account creation.
        final XMLLoyaltyPointsRequestParser parser = new XMLLoyaltyPointsRequestParser();

        final String method = "POST";
        final String url = "";

        final List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("loyaltypoints", "False"));
        parameters.add(new Pair<>(parameter.getCountry().getCountryCode(),
                "False"));
        parameters.add(new Pair<>(parameter.getEmailAddress(), "True"));
        parameters.add(new Pair<>(parameter.getPassword(), "True"));
        parameters.add(new Pair<>(parameter.getCountry().getSiteCode(), "False"));
        parameters.add(new Pair<>(parameter.getLanguageCode(), "False"));
        // The app's homescheme resource followed by "://" is sent unescaped as the last field.
        parameters.add(new Pair<>(dataset.getString(R.string.homescheme)
                + "://", "False"));

        sendRequestInThread(url, method, parameters, parser, eventHandler, true);
    }

    /**
     * Turns the ordered pairs into a form body and opens the connection. This changes the caller's
     * list: the checksum is inserted at index 0 before the fields are numbered.
     */
    @Override
    protected Pair<HttpURLConnection, String> prepareRequest(
            final String _urlString, final List<Pair<String, String>> parameters) {
        HttpURLConnection urlConnection = null;
        String data = "";

        // If an IOException is thrown, the message is logged and the pair is still returned, with
        // whatever connection and body were built before the failure; the connection is null when
        // opening it failed.
        try {
            // checksum over all values plus the shared password goes first
            String text = "";
            // The checksum input joins the raw values in order, before escaping, so server and
            // client must join the same unescaped text; a null value is added as "null" by string
            // concatenation.
            for (final Pair<String, String> p : parameters) {
                text += p.first;
            }

            // For values "a" and "b" on a phone, the list becomes md5("ab" + PASSWD_PHONE), then
            // "a", then "b". The checksum is not escaped, and the loop below numbers it var0.
            parameters.add(0, new Pair<>(EscapeChars.md5(text + getPassword()),
                    "False"));
            // Each value gets its list index as its field name, and each field starts with "&", so
            // the body begins with "&var0=". Values marked "True" pass through EscapeChars.forURL,
            // and the others are appended as they are.
            for (int i = 0; i < parameters.size(); i++) {
                if (Boolean.parseBoolean(parameters.get(i).second)) {
                    data += "&var" + Integer.toString(i) + "="
                            + EscapeChars.forURL(parameters.get(i).first);
                } else {
                    data += "&var" + Integer.toString(i) + "="
                            + parameters.get(i).first;
                }
            }

            // These fixed fields come after the numbered ones and are not escaped; the language
            // here is the dataset's current language, whatever language a request already put in
            // its own fields.
            data += "&version=" + WEBSERVICE_VERSION + "&systemversion="
                    + dataset.getSystemVersion() + "&appname="
                    + dataset.getString(R.string.full_name) + "&language="
                    + dataset.getCurrentLanguage().getLanguageCode();

            final URL url;
            // The empty URL that every send method here passes selects the computed service URL;
            // any other string is used as given, without serviceURL.
            if (_urlString.equals("")) {
                url = new URL(getURL());
            } else {
                url = new URL(_urlString);
            }

            // The final URL is logged before the connection is opened.
            Dataset.log(url.toString());

            // The opened connection is passed through HttpInstrumentation.openConnection and then
            // cast to HttpsURLConnection; the form content type is set here, and the body is
            // returned for the caller to write.
            urlConnection = (HttpsURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
        } catch (final IOException e) {
            Dataset.log(e.getMessage());
        }

        // The body goes back next to the connection, not written into it, so the inherited request
        // flow decides when to send it.
        return new Pair<>(urlConnection, data);
    }
}
