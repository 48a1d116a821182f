/*
 * Runs the checkout form for one restaurant: it fills the address and contact fields from saved
 * user data, the logged-in user's saved addresses and fresh restaurant data from the server. It
 * builds the pickers for payment method, payment part, bank and delivery time, then checks the
 * input and sends the order. An order passes through placeOrder, then prepareOrder (checks the
 * fields and builds currentOrder), then an optional Android Pay wallet round trip, then
 * getServerTime, an optional password dialog, and finally processOrder, which sends either a plain
 * order request or an online payment request and opens the next screen. The restaurant,
 * currentOrder, orderCounter, currentPaymentMethod and recurringPaymentValues are shared across
 * these steps and with the dataset. clearOrder resets the order state after every failure so the
 * order button works again.
 */
package com.telvinor.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.identity.intents.model.CountrySpecification;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentMethodTokenizationType;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.telvinor.android.CartTools;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.AndroidPayDialog;
import com.telvinor.android.activity.dialog.PasswordDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.activity.header.SmallHeader;
import com.telvinor.android.data.Address;
import com.telvinor.android.data.Bank;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.PostcodeArea;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.data.Voucher;
import com.telvinor.android.database.OrderDataSource;
import com.telvinor.android.externals.Tools;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.BanksRequestParameter;
import com.telvinor.android.requests.parameters.CheckVoucherRequestParameter;
import com.telvinor.android.requests.parameters.OrderRequestParameter;
import com.telvinor.android.requests.parameters.OrderWithOnlinePaymentRequestParameter;
import com.telvinor.android.requests.parameters.RecurringPaymentRequestParameter;
import com.telvinor.android.requests.parameters.RestaurantDataRequestParameter;
import com.telvinor.android.requests.parameters.ServerTimeRequestParameter;
import com.telvinor.android.requests.parameters.UserAddressListRequestParameter;
import com.telvinor.android.requests.result.BanksRequestResult;
import com.telvinor.android.requests.result.CheckVoucherRequestResult;
import com.telvinor.android.requests.result.OrderRequestResult;
import com.telvinor.android.requests.result.OrderWithOnlinePaymentRequestResult;
import com.telvinor.android.requests.result.RecurringPaymentRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.RestaurantDataRequestResult;
import com.telvinor.android.requests.result.ServerTimeRequestResult;
import com.telvinor.android.requests.result.UserAddresListRequestResult;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Checkout contact form: fills address and contact fields, restores the last payment choice and
 * refreshes restaurant data from the server.
 * <p>
 * ContactFormActivity class provides the form to enter the order's contact data such as: postcode, email address, delivery time.
 * <p>
 * Shows a form for filling in an address etc, to activate the order.
 * <p>
 * Checkout screen for one restaurant (page tag "Checkout"). It keeps the selected payment method,
 * payment part, bank and delivery time, and handles voucher checks and ordering-mode changes.
 */
public class ContactFormActivity extends TakeawayActivity {

	// states for paymentmethods
	public static final int	DONT_USE = 0;
	/**
	 * These numbers match the values kept per method in recurringPaymentValues.
	 * fetchRecurringPayment writes 1, 2 and 20. processOrder sends 0 when the save checkbox is
	 * off, and sends 20 as 2 with the security flag set.
	 */
	public static final int	SAVE_DETAILS = 1;
	public static final int	USE_SAVED_DETAILS = 2;
	public static final int	USE_SECURED_SAVED_DETAILS = 20;

	/**
	 * Request codes that onActivityResult switches on. placeOrder passes the literal 888, the same
	 * value as MASKED_WALLET_REQUEST_CODE, so the masked wallet result reaches that branch. The
	 * full wallet result arrives under REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET.
	 */
	public static final int MASKED_WALLET_REQUEST_CODE = 888;
	public static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;
	public static final String WALLET_FRAGMENT_ID = "wallet_fragment";
	public static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1002;

	// Android Pay
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The masked wallet from the first wallet round trip. confirmAndroidPayPurchase reads its
	 * transaction id, so it must be set first. The token from the full wallet is later passed to
	 * FinishPaymentActivity as an extra.
	 */
	private MaskedWallet mMaskedWallet;
	// Android Pay Token
	private String androidPayToken;

	/**
	 * These are the return values of postcodeWithinDeliveryArea. getPostcodeError and prepareOrder
	 * switch on the same numbers written as literals, so a new value needs a case in both places.
	 */
	public static final int POSTCODE_OK					= 0;
	public static final int POSTCODE_FALSE				= 1;
	public static final int POSTCODE_MINIMUM_AMOUNT_FAIL= 2;
	public static final int POSTCODE_DELIVERY_COSTS_FAIL= 3;

	/**
	 * Taken from the dataset in layoutLoaded. Most methods use it without a null check, so they
	 * rely on layoutLoaded having run. onResume and getRestaurantDataCheckout check it for null
	 * first.
	 */
	private Restaurant restaurant = null;

	/**
	 * These match the results of getOrderStatus: 0 when the server time is accepted, 1 when the
	 * restaurant is closed or a time fails to parse, 2 when the server time is past the next 07:00
	 * limit.
	 */
	private static final int ORDER_OK = 0;
	private static final int RESTAURANT_CLOSED = 1;
	private static final int DAY_CHANGE = 2;

	/**
	 * The delivery time label picked last. setTimes hands it back to the content so the same entry
	 * stays selected when the list is rebuilt.
	 */
	private String selectedDeliveryTime = null;
	/**
	 * The labels shown in the delivery time picker, rebuilt on every setTimes call. The list may
	 * start with the ASAP text and always holds at least one entry after a successful build.
	 */
	private ArrayList<String> delivery_times = null;
	/**
	 * Maps each "HH:mm" label from setTimes to its full Date. checkProductWithinDeliveryTime looks
	 * up the chosen label here, so the map and delivery_times must come from the same setTimes
	 * run.
	 */
	private HashMap<String, Date> deliveryTimesDateFormat = new HashMap<String, Date>();

	/**
	 * Pairs of payment method id and display label, built by setPaymentMethods. The message list
	 * only gets an entry for methods that have a cost message resource, so it can be shorter than
	 * the method list and must be matched by id, not by index.
	 */
	private ArrayList<Pair<Integer,String>> paymentMethods = null;
	private ArrayList<Pair<Integer,String>> paymentMethodsMessage = null;

	// Last known selected payment method
	private int currentPaymentMethod = -1;
	//Current payment parts
	private ArrayList<BigDecimal> paymentPartsMethod = null;

	// Selected payment part
	private BigDecimal selectedPaymentPart = BigDecimal.ZERO;
	/**
	 * The index into the dataset's bank list, passed to the content to preselect a bank. -1 means
	 * none. The cached path of fetchBanks resets it to -1 after handing it over.
	 */
	private int selectedBank = -1;

	/**
	 * The id of the saved address last applied through setAddress, or null when the form does not
	 * come from a saved address. prepareOrder copies it into the order's Address, and it survives
	 * rotation through the bundle.
	 */
	private String selectedAddressId = null;

	/**
	 * Keep count, so we know whether this is the first time we push the order button.
	 */
	private int orderCounter = 0;
	/**
	 * Built by prepareOrder only when every check passes. getServerTime parses its delivery
	 * method, so it must be non-null before that call. clearOrder and the order success callbacks
	 * set it back to null. orderCounter above works with it: it is 1 while an order is in progress
	 * and 0 otherwise.
	 */
	private Order currentOrder = null;

	/**
	 * Set once layoutLoaded has run. onResume reloads the saved addresses only after this, because
	 * the result writes into the form content.
	 */
	private boolean layoutLoaded = false;

	/**
	 * The address list result is applied only while this is false. loginUserSuccessfull sets it to
	 * true and onResume sets it to false before each reload, so when two address requests overlap
	 * only the first answer fills the form.
	 */
	private boolean addressesLoaded = false;

	/**
	 * This maps a payment method to its saver state: 1 by default, 2 when the server lists the
	 * method as saved, 20 for the special list. A missing key means the method has not been
	 * fetched.
	 * Keyed by payment method. Values 0, 2 and 20 are treated specially when building the request.
	 */
	private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<Integer, Integer>();
	/**
	 * recurringPaymentSelected is the state of checkbox 43, read in prepareOrder. It is saved
	 * across rotation only while an order exists. isReadyToAndroiPay comes from the isReadyToPay
	 * callback; when it is false, placeOrder opens the wallet app instead of the wallet sheet.
	 */
	private boolean recurringPaymentSelected = false;
	private boolean isReadyToAndroiPay = false;

	// saved data name
	public static final String SAVE_NAME = "Name";
	/**
	 * Keys of the userdata map. fillForms, setCountrySpecificAddress, loginUserSuccessfull and
	 * prepareOrder repeat the same text as string literals, including the spelling
	 * "CompoundAdress", so changing a value here means changing those literals too.
	 */
	public static final String SAVE_COMPANYNAME = "Companyname";
	public static final String SAVE_PHONE = "Phonenumber";
	public static final String SAVE_ADDRESS = "FullAddress";
	public static final String SAVE_POSTCODE = "Postcode";
	public static final String SAVE_CITY = "City";
	// save address data name
	public static final String SAVE_HOUSENAME = "Housename";
	public static final String SAVE_FLATNUMBER = "Flatnumber";
	public static final String SAVE_INTERCOM = "Intercom";
	public static final String SAVE_ACCESSCODE = "Accesscode";
	public static final String SAVE_FLOOR = "Floor";
	public static final String SAVE_ENTRANCE = "Entrance";
	public static final String SAVE_STOCK = "Stock";
	public static final String SAVE_DOOR = "Door";
	// Vietnam
	public static final String SAVE_WARD = "Ward";
	/**
	 * Saved only for country code 239, the branch that uses the Vietnam city and district.
	 * VietnamCity and VietnamDistrict hold node ids, which fillForms compares with the dataset's
	 * current city and district before restoring the other fields.
	 */
	public static final String SAVE_COMPOUNDNAME = "CompoundName";
	public static final String SAVE_COMPOUNDADDRESS = "CompoundAdress";
	public static final String SAVE_RESIDENCE = "Residence";
	public static final String SAVE_BUILDINGNAME = "BuildingName";
	public static final String SAVE_HOTELNAME = "HotelName";
	public static final String SAVE_APARTMENTNAME = "ApartmentName";
	public static final String SAVE_ROOMNUMBER = "RoomNumber";
	public static final String SAVE_VIETNAMDISTRICT = "VietnamDistrict";
	public static final String SAVE_VIETNAMCITY = "VietnamCity";

	// Remarks
	public static final String SAVE_REMARKS = "Remarks";

	// Terms n' Cond
	public static final String SAVE_TERMS = "Terms";

	// Android Pay Token
	public static final String ANDROID_PAY_TOKEN = "android_pay_token";

	/**
	 * initGoogleApiClient must run before setIsReadyToAndroidPay, because the readiness check
	 * passes mGoogleApiClient to the wallet API. Both do nothing unless isAndroidPayEnabled is
	 * true. The terms reset from the launch intent runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// needs basket back key
		basketEnabled = true;
		super.onCreate(savedInstanceState);

		initGoogleApiClient();
		setIsReadyToAndroidPay();
		// restore Agree-to-Terms value
		restoreTermsInstance();
	}

	/**
	 * The contact page view is tracked only when the stored configuration mask does not have the
	 * 0x80 bit set. Setting the field to -1 afterwards sets all its bits, so the next onStart
	 * skips tracking unless oldScreenConfiguration is given a new value first.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// 0x80 is the orientation change flag
		if ((oldScreenConfiguration & 0x80) != 128) {
			EventTrackerManager.trackContactPage();
		}
		oldScreenConfiguration = -1;
	}

	/**
	 * Initialize Google Pay API Client
	 */
	private void initGoogleApiClient() {
		// The client is built only when Android Pay is enabled for the country. Otherwise
		// mGoogleApiClient stays null, so every wallet call must sit behind the same check.
		// enableAutoManage ties the connection to this activity's lifecycle, and connection
		// failures go to a listener with an empty body.
		if (isAndroidPayEnabled()) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wallet.API,
					new Wallet.WalletOptions.Builder().setEnvironment(1).setTheme(1).build())
					.enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(@NonNull ConnectionResult result) {

						}
					}).build();
		}
	}

	/**
	 * Set true if Android Pay is available to be used
	 */
	private void setIsReadyToAndroidPay() {
		// Shows a loading dialog while the wallet API checks whether it can pay. The dialog is
		// dismissed in the callback, so the user waits until the check answers.
		if (isAndroidPayEnabled()) {
			showProgressDialog(getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title),
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_message), null);

			Wallet.Payments.isReadyToPay(mGoogleApiClient).setResultCallback(new ResultCallback<BooleanResult>() {
				@Override
				public void onResult(@NonNull BooleanResult result) {
					// The flag becomes true only when the call succeeded and returned true; a
					// failed status counts the same as "not ready".
					if (result.getStatus().isSuccess()) {
						if (result.getValue()) {
							isReadyToAndroiPay = true;
						} else {
							isReadyToAndroiPay = false;
						}
					} else {
						isReadyToAndroiPay = false;
					}
					dismissProgressDialog();
					// The payment method list is rebuilt once the check finishes.
					// setPaymentMethods reads the restaurant, so this callback expects
					// layoutLoaded to have set it.
					setPaymentMethods();
				}
			});
		}
	}

	/**
	 * If Android Pay is available to be used
	 *
	 * @return true if available.
	 */
	public boolean isReadyToAndroiPay() {
		return isReadyToAndroiPay;
	}

	/**
	 * If Android Pay is enabled for tha current country
	 *
	 * @return true if Android Pay is enabled for the current country
	 */
	public boolean isAndroidPayEnabled() {
		// Requires API level 19 or higher and a current country whose code is the string "3" or
		// "180". A null country returns false before getCountryCode is called, because &&
		// short-circuits.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& dataset.getCurrentCountry() != null
				&& (dataset.getCurrentCountry().getCountryCode().equals("3") || dataset.getCurrentCountry().getCountryCode().equals("180"));
	}

	private void startAndroidPayApp() {
		try {
			Intent i = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.walletnfcrel");
			startActivity(i);
		} catch (Exception e) {
			try {
				// Open play store directly, if possible
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.apps.walletnfcrel")));
			} catch (ActivityNotFoundException e1) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.walletnfcrel")));
			}
		}
	}

	/**
	 * Requests the <code>FullWallet</code> for the masked wallet the user has chosen.
	 */
	public void confirmAndroidPayPurchase() {
		// Second step of the wallet flow: asks for the full wallet that belongs to the masked
		// wallet the user confirmed. Precondition: mMaskedWallet is set. The answer arrives in
		// onActivityResult under REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET, which dismisses this
		// dialog on cancel.
		showProgressDialog(getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title),
				getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_message), null);

		String currencyCode = Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryCode());
		List<LineItem> lineItems = getLineItems(restaurant);
		// Computed with 30, the Android Pay method id, as the last argument. The same call feeds
		// the estimated total in generateMaskedWalletRequest and the amount shown in the
		// AndroidPayDialog, so all three show the same figure.
		String cartTotal = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, 30).toString();

		FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
				.setGoogleTransactionId(mMaskedWallet.getGoogleTransactionId())
				.setCart(Cart.newBuilder()
						.setCurrencyCode(currencyCode)
						.setTotalPrice(cartTotal)
						.setLineItems(lineItems).build())
				.build();
		Wallet.Payments.loadFullWallet(mGoogleApiClient, fullWalletRequest, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Stays -1 when the result has no data Intent; otherwise the wallet error code is read
		// from the extras.
		int errorCode = -1;
		if (data != null) {
			errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
		}

		switch (requestCode) {
			case MASKED_WALLET_REQUEST_CODE:
				// Closes the loading dialog that placeOrder opened before loading the masked
				// wallet, whatever the result code is.
				dismissProgressDialog();

				switch (resultCode) {
					case Activity.RESULT_OK:
						// Stores the chosen wallet and shows the confirmation dialog with the
						// wallet, the API client and the formatted order total computed with
						// method id 30.
						mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
						showTakeawayDialog(new AndroidPayDialog(this, "Android Pay", mMaskedWallet, mGoogleApiClient, getCurrencyInstance(CartTools.calculateOrderTotal(getRestaurant(), dataset.getOrderingMode(), true, 30)), true), null);
						break;
					case Activity.RESULT_CANCELED:
						// A cancelled or failed wallet selection calls clearOrder, which sets
						// orderCounter back to 0 so prepareOrder accepts the next tap on the order
						// button.
						clearOrder();
						break;
					case WalletConstants.RESULT_ERROR:
						clearOrder();
						handleError(errorCode);
						break;
					default:
						// do nothing.
						break;
				}
				break;
			case REQUEST_CODE_CHANGE_MASKED_WALLET: {
				// When the change screen returns no data, the previous masked wallet is shown
				// again, so the dialog always reopens with some wallet.
				MaskedWallet newMaskedWallet = mMaskedWallet;
				if (data != null) {
					newMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
				}

				showTakeawayDialog(new AndroidPayDialog(this, "Android Pay", newMaskedWallet, mGoogleApiClient, getCurrencyInstance(CartTools.calculateOrderTotal(getRestaurant(), dataset.getOrderingMode(), true, 30)), true), null);
				break;
			}
			case REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// The token from the full wallet is kept in androidPayToken and the normal
						// order path continues with getServerTime. processOrder later sends the
						// order as online payment method 30 and passes the token to
						// FinishPaymentActivity. A missing full wallet or token shows the generic
						// error dialog.
						if (data != null && data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
							FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
							// Retrieve the payment token from the FullWallet
							PaymentMethodToken token = fullWallet.getPaymentMethodToken();
							if (token != null) {
								androidPayToken = token.getToken();
								getServerTime();
							} else {
								handleError(0);
							}
						} else {
							handleError(0);
						}
						break;
					case Activity.RESULT_CANCELED:
						// A cancelled full wallet only closes the loading dialog.
						dismissProgressDialog();
						break;
					default:
						handleError(errorCode);
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the same connection-problem dialog with the Android Pay error text, whatever the error
	 * code is.
	 */
	protected void handleError(int errorCode) {
		showTakeawayDialog(new TakeawayAlertDialog(this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title), getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay_connection_error_message), null, null), null);
		switch (errorCode) {
			default:
				break;
		}
	}

	/**
	 * Picks the tokenization key resource by country code: "3" and "180" each have their own
	 * string, and every other code uses the default string.
	 */
	private String getAndroidKey() {
		String currency = dataset.getCurrentCountry().getCountryCode();
		return currency.equals("3")
				? getString(R.string.public_key_be)
				: (currency.equals("180")
				? getString(R.string.public_key_pl)
				: getString(R.string.public_key_default));
	}

	/**
	 * Builds the first wallet request. The key goes into network-token tokenization and shipping
	 * is limited to the current country's locale. The cart total is the plain basket total from
	 * calculateCartTotal, while the estimated total is the full order total with method id 30, and
	 * only the two listed card networks are allowed. Throws IllegalArgumentException when no key
	 * resource is found.
	 */
	private MaskedWalletRequest generateMaskedWalletRequest() {
		String public_key = getAndroidKey();
		if (public_key == null) {
			throw new IllegalArgumentException(
					"Invalid public key, see README for instructions.");
		}

		PaymentMethodTokenizationParameters parameters = PaymentMethodTokenizationParameters.newBuilder()
				.setPaymentMethodTokenizationType(PaymentMethodTokenizationType.NETWORK_TOKEN)
				.addParameter("publicKey", public_key).build();

		String currencyCode = Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryCode());
		CountrySpecification countrySpecification = new CountrySpecification(dataset.getCurrentCountry().getCountryLocal());

		MaskedWalletRequest mReq = MaskedWalletRequest.newBuilder()
				.setMerchantName(getString(R.string.full_name))
				.setPhoneNumberRequired(false)
				.setShippingAddressRequired(false)
				.setCurrencyCode(currencyCode)
				.addAllowedCountrySpecificationForShipping(countrySpecification)
				.setCart(Cart.newBuilder()
						.setCurrencyCode(currencyCode)
						.setTotalPrice(CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), false).toString())
						.setLineItems(getLineItems(restaurant)).build())
				.setEstimatedTotalPrice(CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, 30).toString())
				.setPaymentMethodTokenizationParameters(parameters)
				.addAllowedCardNetworks(Arrays.asList(
						WalletConstants.CardNetwork.MASTERCARD,
						WalletConstants.CardNetwork.VISA)
				).build();

		return mReq;
	}

	/**
	 * Turns each cart entry into one wallet line item with quantity "1", and unit price and total
	 * both equal to that product's price in the current ordering mode. Example: two cart entries
	 * priced 4.50 give two items, each with unit and total "4.50".
	 */
	private List<LineItem> getLineItems(Restaurant restaurant) {
		String currencyCode = Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryCode());
		ArrayList<LineItem> list = new ArrayList<>(restaurant.getCart().size());
		for (Product product : restaurant.getCart()) {
			BigDecimal price = product.getPrice(dataset.getOrderingMode());
			LineItem lineItem = LineItem.newBuilder()
					.setCurrencyCode(currencyCode)
					.setDescription(product.getName())
					.setQuantity("1")
					.setUnitPrice(price.toString())
					.setTotalPrice(price.toString())
					.build();

			list.add(lineItem);
		}
		return list;
	}

	/**
	 * Runs on every return to the screen, so open status, costs and the saved address list are
	 * fetched again each time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setNewRelicTracking(getPageTag());

		// A null country list means the dataset has not been loaded, so the activity is handed to
		// activityOutofDate. onPause checks the same condition and returns early.
		if(dataset.getCountryList() == null) {
			activityOutofDate();
		}

		// Resets addressesLoaded before the request so the response is allowed through to
		// loginUserSuccessfull. This only happens after layoutLoaded, because the response writes
		// into the form.
		if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn() && layoutLoaded) {
			addressesLoaded = false;
			getAddresses();
		}

		// The restaurant is set only after layoutLoaded, so the first resume before layout sends
		// no request; layoutLoaded makes its own request on a fresh start.
		if (restaurant != null) {
			getRestaurantDataCheckout();
		}
	}

	/**
	 * Copies the form into the dataset's userdata map and into the "takeaway" preferences, so
	 * fillForms and layoutLoaded can restore it on the next visit.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(dataset.getCountryList() == null) {
			return;
		}

		// Remember user data
		ContactFormContent cont = (ContactFormContent) content;
		HashMap<String, String> userdata = new HashMap<String, String>();
		// Field indices used throughout this file: 30 name, 31 company, 32 phone, 33 email, 0
		// street, 1 postcode, 2 city. The email goes to dataset.setEmail instead of the map.
		userdata.put(SAVE_NAME, cont.getEditTextValue(30));
		userdata.put(SAVE_COMPANYNAME, cont.getEditTextValue(31));
		userdata.put(SAVE_PHONE, cont.getEditTextValue(32));
		dataset.setEmail(cont.getEditTextValue(33));

		userdata.put(SAVE_ADDRESS, cont.getEditTextValue(0));
		// Upper-cased with the English locale, the same form in which fillForms and the postcode
		// checks compare postcodes.
		userdata.put(SAVE_POSTCODE, cont.getEditTextValue(1).toUpperCase(Locale.ENGLISH));
		userdata.put(SAVE_CITY, cont.getEditTextValue(2));

		SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		// depending on localization the address details have different information
		String countryCode = dataset.getCurrentCountry().getCountryCode();
		// Only the extra fields of the current country code are saved, using the same indices as
		// setCountrySpecificAddress and setAddress: 4 flat number, 5 house name, 6 to 8 entrance,
		// stock and door, 9 floor, 10 access code, 11 intercom.
		if (countryCode.equals("4")) {
			userdata.put(SAVE_FLATNUMBER, cont.getEditTextValue(4));
			userdata.put(SAVE_HOUSENAME, cont.getEditTextValue(5));
		} else if (countryCode.equals("5")) {
			userdata.put(SAVE_ENTRANCE, cont.getEditTextValue(6));
			userdata.put(SAVE_STOCK, cont.getEditTextValue(7));
			userdata.put(SAVE_DOOR, cont.getEditTextValue(8));
		} else if (countryCode.equals("8")) {
			userdata.put(SAVE_HOUSENAME, cont.getEditTextValue(5));
			userdata.put(SAVE_FLATNUMBER, cont.getEditTextValue(4));
			userdata.put(SAVE_ACCESSCODE, cont.getEditTextValue(10));
			userdata.put(SAVE_INTERCOM, cont.getEditTextValue(11));
			userdata.put(SAVE_FLOOR, cont.getEditTextValue(9));
		} else if (countryCode.equals("180")) {
			// remember "Agree to Terms & Conditions"
			userdata.put(SAVE_FLATNUMBER, cont.getEditTextValue(4));
			userdata.put(SAVE_ACCESSCODE, cont.getEditTextValue(10));
			userdata.put(SAVE_FLOOR, cont.getEditTextValue(9));

			// Checkbox 44 is the terms box. It is stored under the "Terms" key that layoutLoaded
			// reads back and setTermsPrefsValue writes. The editor is committed further down.
			editor.putBoolean(SAVE_TERMS, ((ContactFormContent) content).getCheckBoxValue(44));
		} else if (dataset.isLieferandoCountry()) {
			// remember user data for lieferando
			userdata.put(SAVE_FLOOR, cont.getEditTextValue(9));

			editor.putBoolean(SAVE_TERMS, ((ContactFormContent) content).getCheckBoxValue(44));
		} else if (countryCode.equals("239")) {
			// Country 239 saves node ids of the dataset's current city and district, or empty
			// strings when they are unset, so fillForms can compare them later.
			userdata.put(SAVE_VIETNAMCITY, (dataset.getCurrentVietnamCity() != null) ? dataset.getCurrentVietnamCity().getNodeId() : "");
			userdata.put(SAVE_VIETNAMDISTRICT, (dataset.getCurrentVietnamDistrict() != null) ? dataset.getCurrentVietnamDistrict().getNodeId() : "");
			userdata.put(SAVE_WARD, cont.getEditTextValue(12));
			userdata.put(SAVE_FLOOR, cont.getEditTextValue(9));
			userdata.put(SAVE_APARTMENTNAME, cont.getEditTextValue(14));
			userdata.put(SAVE_ROOMNUMBER, cont.getEditTextValue(15));
			userdata.put(SAVE_BUILDINGNAME, cont.getEditTextValue(17));
			userdata.put(SAVE_HOTELNAME, cont.getEditTextValue(16));
			userdata.put(SAVE_COMPOUNDNAME, cont.getEditTextValue(18));
			userdata.put(SAVE_COMPOUNDADDRESS, cont.getEditTextValue(19));
			userdata.put(SAVE_RESIDENCE, cont.getSelectedResidence());
		}

		// When the remark saver is off, an empty string is stored, so fillForms does not turn the
		// saver back on next time.
		if (((ContactFormContent) content).isRemarkSaverEnabled()) {
			userdata.put(SAVE_REMARKS, ((ContactFormContent) content).getEditTextValue(41));
		} else {
			userdata.put(SAVE_REMARKS, "");
		}

		// The whole map replaces the stored user data and is written out at once; keys not put
		// here are not kept.
		dataset.setUserData(userdata);
		dataset.writeUserData();

		// Selected paymentmethod
		if (currentPaymentMethod > -1) {
			editor.putInt("lastPaymentMethod", currentPaymentMethod);
			editor.putBoolean("check_signup", cont.getCheckBoxValue(34));
			editor.putBoolean("check_keep_informed", cont.getCheckBoxValue(35));
			editor.putBoolean("check_remarks", cont.getCheckBoxValue(42));
		}
		// commit writes synchronously, including any terms value put into the editor above.
		editor.commit();
	}

	@Override
	protected void initHeader() {
		header = new SmallHeader();
	}

	@Override
	protected void initContent() {
		content = new ContactFormContent();
	}

	/**
	 * Saves what restoreState needs after rotation. The order and its recurring flag are saved
	 * only while an order is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (currentOrder != null) {
			outState.putSerializable("current_order", currentOrder);
			outState.putBoolean("recurringPaymentSelected", recurringPaymentSelected);
		}

		// scroll position to restore after rotation
		outState.putInt("scroll_position", ((ContactFormContent) content).getScrollPosition());
		outState.putInt("focussed_edittext", ((ContactFormContent) content).getFocussedEditText());
		outState.putString("selected_delivery_time", ((ContactFormContent) content).getSelectedDeliveryTime());
		outState.putString("remarks", ((ContactFormContent) content).getEditTextValue(41));
		if (selectedAddressId != null) {
			outState.putString("selectedAddress", selectedAddressId);
		}

		if (paymentMethods != null) {
			for (Pair<Integer, String> paymentMethod : paymentMethods) {

				// For method 0 the selected payment part is saved as its BigDecimal value, not its
				// index. restoreState hands that value to setPaymentParts, so the same amount is
				// selected again even if the list changed. For method 3 the bank index is saved.
				if (paymentMethod.first == 0) {
					outState.putSerializable("selected_payment_part",
							paymentPartsMethod.get(((ContactFormContent) content).getSelectedPaymentPart()));
				} else if (paymentMethod.first == 3) {
					outState.putInt("selected_bank_index", ((ContactFormContent) content).getSelectedBank());
				}
			}

			if (recurringPaymentValues != null) {
				// The per-method saver states are saved only when a payment method list exists, so
				// a rotation before setPaymentMethods ran loses them and fetchRecurringPayment has
				// to fill them again.
				outState.putSerializable("recurring_values", recurringPaymentValues);
			}
		}

		if (((ContactFormContent) content).getEditTextValue(50) != null) {
			outState.putString("voucher_code",
					((ContactFormContent) content).getEditTextValue(50));
		}
	}

    /**
     * Sets up the form once the layout exists, in this order: restaurant from the dataset, saved
     * payment method and checkboxes, then either the bundle state or a fresh server load.
     */
    @Override
    protected void layoutLoaded(Bundle savedInstanceState) {

        super.layoutLoaded(savedInstanceState);
        // The basket here shows totals with the voucher applied.
        basket.setIncludeVoucherPrice(true);

        layoutLoaded = true;
        // basic initialization
        if(dataset.getCountryList() != null) {
            // restaurant and delivery-area data
            if (dataset.getCurrentRestaurant() != null) {
                restaurant = dataset.getCurrentRestaurant();
            }

            if (isTablet()) {
                header.resetSearchTexts("", "", null);
            }
            // restore payment method
            SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", MODE_PRIVATE);
            // Falls back to method 0 when no method was ever saved, so the first picker entry with
            // id 0 is preselected if the restaurant offers it.
            currentPaymentMethod = mySharedPreferences.getInt("lastPaymentMethod", 0);

            ((ContactFormContent) content).setCheckBoxValue(34, mySharedPreferences.getBoolean("check_signup", false));
            ((ContactFormContent) content).setCheckBoxValue(35, mySharedPreferences.getBoolean("check_keep_informed", true));

            ((ContactFormContent) content).setCheckBoxValue(42, mySharedPreferences.getBoolean("check_remarks", false));
            // The terms checkbox is restored only in the countries that require it, matching the
            // check at the end of prepareOrder.
            if (dataset.isLieferandoCountry() || "180".equals(dataset.getCurrentCountry().getCountryCode())) {
                ((ContactFormContent) content).setCheckBoxValue(44, mySharedPreferences.getBoolean("Terms", false));
            }

            // fill forms
            if (savedInstanceState != null) {
                // With saved state, the fields come from the bundle. On a fresh start, the
                // restaurant data request fills the forms when it answers, and the saver options
                // of the stored method are fetched if that method supports saving.
                restoreState(savedInstanceState);
            } else {
                header.setLayoutMode(0, false);
                getRestaurantDataCheckout();

                if (isRecurringPayment(currentPaymentMethod)) {
                    fetchRecurringPayment(currentPaymentMethod);
                }
            }
            // In both paths the bank list is loaded when the stored method is 3, the method that
            // needs a bank.
            if(currentPaymentMethod == 3){
                fetchBanks();
            }
        }
    }

    /**
     * currentOrder is null unless an order was in progress at rotation, and the recurring flag is
     * read only in that case. fillForms(true) runs before remarks and voucher are set, so the
     * bundle values win over stored user data.
     */
    private void restoreState(Bundle savedInstanceState) {
        currentOrder = (Order) savedInstanceState.getSerializable("current_order");
        if(currentOrder != null) {
            recurringPaymentSelected = savedInstanceState.getBoolean("recurringPaymentSelected");
        }
        selectedAddressId = savedInstanceState.getString("selectedAddress");
        fillForms(true);
        if (savedInstanceState.getString("remarks") != null) {
            ((ContactFormContent) content).setEditTextValue(41, savedInstanceState.getString("remarks"), false);
        }
        ((ContactFormContent) content).setFocussedEditText(savedInstanceState.getInt("focussed_edittext"));
        selectedDeliveryTime = savedInstanceState.getString("selected_delivery_time");
        selectedPaymentPart = (BigDecimal)savedInstanceState.getSerializable("selected_payment_part");
        // No payment part is saved when method 0 was not offered; zero is used then.
        if (selectedPaymentPart == null) selectedPaymentPart = BigDecimal.ZERO;
        // getInt returns 0 when the key is missing, so without a saved bank the first bank index
        // is used.
        selectedBank = savedInstanceState.getInt("selected_bank_index");
        if(savedInstanceState.getSerializable("recurring_values") != null){
            // The map was saved as a Serializable, so it comes back as a HashMap through an
            // unchecked cast.
            recurringPaymentValues = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("recurring_values");
        }

        ((ContactFormContent) content).setEditTextValue(50, savedInstanceState.getString("voucher_code"), false);

        // Rebuilds payment methods, parts, delivery times and basket using the restored
        // selections. The scroll position is set after this and the order button is updated once
        // the pickers are filled.
        fillRestaurantInfo();
        // scroll back to saved content position, but after all other stuff has been processed
        ((ContactFormContent) content).setListPosition(savedInstanceState.getInt("scroll_position"));
        updateOrderButton();
        // The map is reopened without animation when the bundle holds a true "maps_visible" value.
        if (savedInstanceState.getBoolean("maps_visible")) {
                content.showMap(false);
        }
    }

    /**
     * Reads the current picker selections back from the content before fillRestaurantInfo rebuilds
     * the pickers, so the rebuilt texts keep the same choices.
     */
    @Override
    public void resetTexts() {

        super.resetTexts();
        if(restaurant != null) {
            selectedDeliveryTime = ((ContactFormContent) content).getSelectedDeliveryTime();
            currentPaymentMethod = ((ContactFormContent) content).getSelectedPaymentMethod();
            int selectedPaymentPartIndex = ((ContactFormContent) content).getSelectedPaymentPart();
            // The index is checked against the list size, because the content may still point past
            // the end of a shorter, newly built list.
            if(paymentPartsMethod != null && selectedPaymentPartIndex < paymentPartsMethod.size()){
                selectedPaymentPart = paymentPartsMethod.get(selectedPaymentPartIndex);
            }
            // The bank selection is cleared and read again only when method 3 is among the offered
            // methods.
            selectedBank = -1;
            if(paymentMethods != null && !paymentMethods.isEmpty()) {
                for (Pair<Integer, String> setPayment : paymentMethods) {
                    if (setPayment.first == 0) {
                        selectedPaymentPartIndex = ((ContactFormContent) content).getSelectedPaymentPart();
                        if(paymentPartsMethod != null && selectedPaymentPartIndex < paymentPartsMethod.size()){
                            selectedPaymentPart = paymentPartsMethod.get(selectedPaymentPartIndex);
                        }
                    } else if (setPayment.first == 3) {
                        selectedBank = ((ContactFormContent) content).getSelectedBank();
                    }
                }
            }
            fillRestaurantInfo();
        }
    }

    /**
     * Back first closes an open map, then leaves the screen when the basket is hidden, and
     * otherwise only closes the visible basket.
     */
    @Override
    public void onBackPressed() {

        if (content.isMapVisible()) {
            // special case: close map first on back button
            ((ContactFormContent) content).closeMap();
        } else if (basket.getView().getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else {
            basket.closeBasket(false);
        }
    }

    /**
     * Fills the form for a logged-in user. It picks a saved address that fits the current area,
     * then sets name, email and phone, and rebuilds the payment methods.
     */
    @Override
    protected void loginUserSuccessfull(UserInfo user) {

        super.loginUserSuccessfull(user);
        addressesLoaded = true;

        // Saved addresses are matched only when the restaurant has no polygon. Otherwise the code
        // tries to find an address whose street, postcode and city equal the typed values.
        if (user.getAddresses() != null && !user.getAddresses().isEmpty() && restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
            Address foundAddress = null;
            // Country 239 matches on city and district node ids instead of postcodes; addresses
            // without a city or district are skipped.
            if(dataset.isCountry("239")){
                for (Address adres : user.getAddresses()){
                    if(adres.getVietnamCity() != null && adres.getVietnamDistrict() != null) {
                        if (adres.getVietnamCity().getNodeId().equals(dataset.getCurrentVietnamCity().getNodeId()) &&
                                adres.getVietnamDistrict().getNodeId().equals(dataset.getCurrentVietnamDistrict().getNodeId())) {
                            // Takes the first matching address, but keeps looking for one whose id
                            // equals selectedAddressId. Example: matches A (id 5) and B (id 7)
                            // with selectedAddressId "7" gives B; with no selected id, A is taken
                            // at once.
                            if (foundAddress == null) {
                                foundAddress = adres;
                                if (selectedAddressId == null || selectedAddressId.length() == 0) {
                                    break;
                                }
                            }
                            if (adres.getId().equals(selectedAddressId)) {
                                foundAddress = adres;
                                break;
                            }
                        }
                    }
                }
            }else {
                // Both postcodes are trimmed, freed of newlines and upper-cased. When the country
                // has a third pattern, spaces are removed and matchPostcode is applied to both
                // sides, so equal postcodes written differently compare equal.
                String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
                if(dataset.getCurrentCountry().getPregMatch3() != null){
                    current_postcode = current_postcode.replaceAll(" ", "");
                    current_postcode = matchPostcode(current_postcode);
                }
                for (Address adres : user.getAddresses()) {
                    if (adres.getPostcode() != null) {
                        String addressPostcode = adres.getPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
                        if (dataset.getCurrentCountry().getPregMatch3() != null) {
                            addressPostcode = addressPostcode.replaceAll(" ", "");
                            addressPostcode = matchPostcode(addressPostcode);
                        }
                        if (addressPostcode.equals(current_postcode)) {
                            if (foundAddress == null) {
                                foundAddress = adres;
                                if (selectedAddressId == null || selectedAddressId.length() == 0) break;
                            }
                            if (adres.getId().equals(selectedAddressId)) {
                                foundAddress = adres;
                                break;
                            }
                        }
                    }
                }
            }
            // When no address matched, the selected id is cleared so prepareOrder does not send an
            // id that does not fit the typed address.
            if (foundAddress != null && restaurant != null && restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
                setAddress(foundAddress);
            } else {
                selectedAddressId = null;
            }
        } else {
            // find a saved address matching what is typed in the form
            selectedAddressId = getAddressIdByUserInputMatch(
                    ((ContactFormContent) content).getEditTextValue(0).trim(),
                    ((ContactFormContent) content).getEditTextValue(1).trim(),
                    ((ContactFormContent) content).getEditTextValue(2).trim());
        }

        // The scroll position is kept here and restored after resetTexts, which redraws the form.
        int position = ((ContactFormContent) content).getScrollPosition();
        if (user.getName() != null && user.getName().length() > 0) {
            ((ContactFormContent) content).setEditTextValue(30, user.getName(), true);
        }
        // Without an email on the account, the trimmed user name goes into the email field
        // instead.
        if (user.getEmail() != null && user.getEmail().length() > 0) {
            ((ContactFormContent) content).setEditTextValue(33, user.getEmail().trim(), true);
        } else {
            ((ContactFormContent) content).setEditTextValue(33, user.getUserName().trim(), true);
        }
        HashMap<String, String> userdata = dataset.getUserData();
        // The phone number comes from the stored user data, not the account, and fills field 32
        // only when it is non-empty.
        if (userdata != null && userdata.get("Phonenumber") != null && userdata.get("Phonenumber").length() > 0) {
            ((ContactFormContent) content).setEditTextValue(32, userdata.get("Phonenumber"), false);
        }
        content.resetTexts();
        ((ContactFormContent) content).setListPosition(position);
        setPaymentMethods();
        // Saver options for method 18 are fetched only now, because isRecurringPayment allows
        // method 18 only for a logged-in user.
        if(currentPaymentMethod == 18 && dataset.getCurrentCountry().getEnabledRecurringPayments().contains(String.valueOf(currentPaymentMethod))){
            fetchRecurringPayment(currentPaymentMethod);
        }
    }

    /**
     * Keeps the focused field across the redraw and forgets the selected address. Method 18's
     * saver state is removed because it is only valid while logged in.
     */
    @Override
    public void logoutUser() {

        super.logoutUser();

        int focus = ((ContactFormContent) content).getFocussedEditText();

        selectedAddressId = null;
        content.resetTexts();
        ((ContactFormContent) content).setFocussedEditText(focus);
        setPaymentMethods();
        if(currentPaymentMethod == 18){
            recurringPaymentValues.remove(currentPaymentMethod);
        }
    }

    /**
     * Asks the server for fresh data for the current restaurant and the current location, postcode
     * and area. It copies open status, minimum amount, costs, times, payment methods and postcode
     * costs into the restaurant object.
     */
    private void getRestaurantDataCheckout() {

        if (restaurant != null) {
            RestaurantDataRequestParameter params = new RestaurantDataRequestParameter();
            // Uses the device position when canUseGPSLatLng allows it, otherwise the coordinates
            // chosen earlier; processOrder uses the same rule.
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
            params.setUserAccount(dataset.getUserInfo());
            params.setClientId(dataset.getClientID());
            dataset.getRequestHelper().sendRestaurantDataRequest(params, new RequestEventHandler(this) {
                @Override
                public void onResult(RequestResult result) {
                    processEmergencyMessage(result);
                    RestaurantDataRequestResult restaurantDataResult = (RestaurantDataRequestResult) result;
                    // A result without a restaurant sends the user back to the menu card, and the
                    // clear-top flag removes the activities above it.
                    if (restaurantDataResult.getRestaurant() != null) {
                        dataset.setServerTime(restaurantDataResult.getServerTime());
                        dataset.setWeekday(restaurantDataResult.getWeekday());
                        String restaurantOpenClosed = restaurantDataResult.getRestaurant().getOpenClosed(dataset.getOrderingMode());
                        if (!(restaurantOpenClosed).equals(restaurant.getOpenClosed(dataset.getOrderingMode()))) {
                            restaurant.setOpenClosed(restaurantOpenClosed, dataset.getOrderingMode());
                        }
                        restaurant.setMinimumAmount(restaurantDataResult.getRestaurant().getMinimumAmount());
                        restaurant.setDeliveryCosts(restaurantDataResult.getRestaurant().getDeliveryCosts());
                        restaurant.setDeliverInfo(restaurantDataResult.getRestaurant().getDeliverInfo());
                        restaurant.setPickUpInfo(restaurantDataResult.getRestaurant().getPickUpInfo());
                        restaurant.setPaymentMethods(restaurantDataResult.getRestaurant().getPaymentMethods());
                        restaurant.setPostcodeCosts(restaurantDataResult.getRestaurant().getPostcodeCosts());
                        // After the copy, fillRestaurantInfo rebuilds the pickers and
                        // fillForms(false) fills only the fields the saved data allows. The order
                        // button then uses the new minimum amount.
                        fillRestaurantInfo();
                        fillForms(false);
                        // The server can ask to empty the email field 33.
                        if (restaurantDataResult.isClearEmail()) {
                            ((ContactFormContent) content).setEditTextValue(33, "", false);
                        }
                        updateOrderButton();
                    } else {
                        Intent intent = new Intent(ContactFormActivity.this, MenuCardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    // Error code "-2" shows a connection dialog whose button calls
                    // activityOutofDate. Any other code shows the server's message. The other
                    // request handlers in this file follow the same pattern.
                    if (error.getErrorCode().equals("-2")) {

                        View.OnClickListener onClick = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activityOutofDate();
                            }
                        };
                        showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title), getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message), onClick, null), null);
                    } else {
                        showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), error.getErrorMessage(), null, null), null);
                    }
                }
            }, true);
        }
    }

    /**
     * Fills the form from dataset values and stored user data. With restoreState true, the stored
     * values overwrite fields. With false, they are used only when they fit the current postcode
     * or street, and a logged-in user's address list is requested.
     */
    private void fillForms(boolean restoreState) {

        HashMap<String, String> userdata = dataset.getUserData();
        if (userdata != null) {
            String countryCode = dataset.getCurrentCountry().getCountryCode();
            // Field 0 is the dataset's street plus a space and the house number when there is one.
            if (dataset.getCurrentStreet() != null && dataset.getCurrentStreet().length() > 0) {

                ((ContactFormContent) content).setEditTextValue(0, dataset.getCurrentStreet() == null ? "" : dataset.getCurrentStreet() + (dataset.getCurrentHouseNumber() == null ? "" : (" " + dataset.getCurrentHouseNumber())), restoreState);
            }
            // For country code 4, field 1 gets the delivery area name when an area is set;
            // otherwise it gets the current postcode.
            if (countryCode.equals("4") && dataset.getCurrentDeliveryArea() != null) {
                ((ContactFormContent) content).setEditTextValue(1, dataset.getCurrentDeliveryArea().getName(), restoreState);
            } else if (dataset.getCurrentPostcode() != null && dataset.getCurrentPostcode().length() > 0) {
                ((ContactFormContent) content).setEditTextValue(1, dataset.getCurrentPostcode(), restoreState);
            }
            if (dataset.getCurrentCity() != null && dataset.getCurrentCity().length() > 0) {
                ((ContactFormContent) content).setEditTextValue(2, dataset.getCurrentCity(), restoreState);
            }
            // For codes "3" and "2", field 3 shows the delivery area name, or is hidden when there
            // is no area.
            if (countryCode.equals("3") || countryCode.equals("2")) {
                if (dataset.getCurrentDeliveryArea() != null) {
                    ((ContactFormContent) content).setEditTextValue(3, dataset.getCurrentDeliveryArea().getName(), restoreState);
                } else {
                    ((ContactFormContent) content).hideEditText(3);
                }
            }

            UserInfo userInfo = dataset.getUserInfo();

            // This block runs only when the user data holds a "Postcode" entry. onPause always
            // writes one, and prepareOrder writes one for every country except 239.
            if (userdata.get("Postcode") != null) {
                // When restoring, stored street, postcode and city overwrite the fields, as long
                // as they are non-empty.
                if (restoreState) {
                    if (userdata.get("FullAddress") != null && userdata.get("FullAddress").length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(0, userdata.get("FullAddress"), restoreState);
                    }
                    if (userdata.get("Postcode") != null && userdata.get("Postcode").length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(1, userdata.get("Postcode"), restoreState);
                    }
                    if (userdata.get("City") != null && userdata.get("City").length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(2, userdata.get("City"), restoreState);
                    }
                    if(!countryCode.equals("239")){
                        if (userdata.get("Postcode") != null && userdata.get("Postcode").length() > 0) {
                            ((ContactFormContent) content).setEditTextValue(1, userdata.get("Postcode"), restoreState);
                        }
                        if (userdata.get("City") != null && userdata.get("City").length() > 0) {
                            ((ContactFormContent) content).setEditTextValue(2, userdata.get("City"), restoreState);
                        }
                    }
                    setCountrySpecificAddress(restoreState);
                } else {
                    // Without restoring, stored address data is used only for restaurants without
                    // a polygon.
                    if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
                        if(!countryCode.equals("239")) {
                            String postcode = userdata.get("Postcode").trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
                            String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
                            if (dataset.getCurrentCountry().getPregMatch3() != null) {
                                postcode = postcode.replaceAll(" ", "");
                                postcode = matchPostcode(postcode);

                                current_postcode = current_postcode.replaceAll(" ", "");
                                current_postcode = matchPostcode(current_postcode);
                            }

                            // The stored postcode must contain the current one after normalising.
                            // Example without a third pattern: stored "1234AB" contains current
                            // "1234", so fields are filled. Only fields that are still empty are
                            // filled, so values set above from the dataset stay.
                            if (postcode.contains(current_postcode)) {
                                // only fill fields that are still empty
                                if (TextUtils.isEmpty(((ContactFormContent) content).getEditTextValue(1)) && !TextUtils.isEmpty(userdata.get("Postcode"))) {
                                    ((ContactFormContent) content).setEditTextValue(1, userdata.get("Postcode"), restoreState);
                                }
                                if (TextUtils.isEmpty(((ContactFormContent) content).getEditTextValue(2)) && !TextUtils.isEmpty(userdata.get("City"))) {
                                    ((ContactFormContent) content).setEditTextValue(2, userdata.get("City"), restoreState);
                                }
                                if (TextUtils.isEmpty(((ContactFormContent) content).getEditTextValue(0)) && !TextUtils.isEmpty(userdata.get("FullAddress"))) {
                                    ((ContactFormContent) content).setEditTextValue(0, userdata.get("FullAddress"), restoreState);
                                }
                                setCountrySpecificAddress(restoreState);
                            }
                        }else{
                            // Country 239 restores ward, street and extras only when the stored
                            // city and district node ids equal the current ones.
                            if(dataset.getCurrentVietnamCity() != null && userdata.get("VietnamCity") != null &&
                                    dataset.getCurrentVietnamDistrict() != null && userdata.get("VietnamDistrict") != null &&
                                    dataset.getCurrentVietnamCity().getNodeId().equals(userdata.get("VietnamCity")) &&
                                    dataset.getCurrentVietnamDistrict().getNodeId().equals(userdata.get("VietnamDistrict"))){
                                if(userdata.get("Ward") != null && userdata.get("Ward").length() > 0){
                                    ((ContactFormContent) content).setEditTextValue(12, userdata.get("Ward"), restoreState);
                                }
                                if (userdata.get("FullAddress") != null && userdata.get("FullAddress").length() > 0) {
                                    ((ContactFormContent) content).setEditTextValue(0, userdata.get("FullAddress"), restoreState);
                                }
                                setCountrySpecificAddress(restoreState);
                            }
                        }
                    } else if (userdata.get("FullAddress") != null && userdata.get("FullAddress").length() > 0 && userdata.get("FullAddress").equals(dataset.getCurrentStreet())) {
                        // For polygon restaurants, the extras are restored only when the stored
                        // street equals the current street exactly.
                        setCountrySpecificAddress(restoreState);
                    }

                }

                // Contact fields come from stored data when restoring or when no user is logged
                // in; for a logged-in user, loginUserSuccessfull sets name and email.
                if ((restoreState || userInfo == null || !userInfo.isLoggedIn())) {
                    if (userdata.get("Name") != null && userdata.get("Name").length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(30, userdata.get("Name"), restoreState);
                    }
                    if (userdata.get("Companyname") != null && userdata.get("Companyname").length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(31, userdata.get("Companyname"), restoreState);
                    }
                    if (userdata.get("Phonenumber") != null && userdata.get("Phonenumber").length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(32, userdata.get("Phonenumber"), restoreState);
                    }
                    if (dataset.getEmail() != null && dataset.getEmail().length() > 0) {
                        ((ContactFormContent) content).setEditTextValue(33, dataset.getEmail(), restoreState);
                    }
                }
            }

            // A logged-in user on a fresh fill triggers the address list request, whose answer
            // goes through loginUserSuccessfull.
            if (!restoreState && userInfo != null && userInfo.isLoggedIn()) {
                getAddresses();
            }
            // Stored remarks turn the remark saver on, which keeps it on when onPause saves again.
            if (userdata.get("Remarks") != null && userdata.get("Remarks").length() > 0) {
                ((ContactFormContent) content).setRemarkSaverEnabled(true);
                ((ContactFormContent) content).setEditTextValue(41, userdata.get("Remarks"), restoreState);
            }

            // When a saved address is selected, resetTexts redraws the form.
            if (selectedAddressId != null) {
                content.resetTexts();
            }
            // An attached voucher shows its code in field 50.
            if (restaurant.getVoucher() != null) {
                ((ContactFormContent) content).setEditTextValue(50, restaurant.getVoucher().getVoucherCode(), false);
            }
        }
    }

    /**
     * Checks if the user information contain country specific address
     * and set them to the contact form.
     *
     * @param restoreState passed on to the content when setting the field values
     */
    private void setCountrySpecificAddress(boolean restoreState) {
        // Writes stored extras into the form using the same field indices as onPause, skipping
        // empty values. Country "2" is left out when isLieferserviceDE is true.
        HashMap<String, String> userdata = dataset.getUserData();
        String countryCode = dataset.getCurrentCountry().getCountryCode();
        ContactFormContent cont = (ContactFormContent) content;

        if (countryCode.equals("4")) {
            if (userdata.get("Flatnumber") != null && userdata.get("Flatnumber").length() > 0)
                cont.setEditTextValue(4, userdata.get("Flatnumber"), restoreState);
            if (userdata.get("Housename") != null && userdata.get("Housename").length() > 0)
                cont.setEditTextValue(5, userdata.get("Housename"), restoreState);
        } else if (countryCode.equals("5")) {
            if (userdata.get("Entrance") != null && userdata.get("Entrance").length() > 0)
                cont.setEditTextValue(6, userdata.get("Entrance"), restoreState);
            if (userdata.get("Stock") != null && userdata.get("Stock").length() > 0)
                cont.setEditTextValue(7, userdata.get("Stock"), restoreState);
            if (userdata.get("Door") != null && userdata.get("Door").length() > 0)
                cont.setEditTextValue(8, userdata.get("Door"), restoreState);
        } else if (countryCode.equals("8")) {
            if (userdata.get("Housename") != null && userdata.get("Housename").length() > 0)
                cont.setEditTextValue(5, userdata.get("Housename"), restoreState);
            if (userdata.get("Flatnumber") != null && userdata.get("Flatnumber").length() > 0)
                cont.setEditTextValue(4, userdata.get("Flatnumber"), restoreState);
            if (userdata.get("Accesscode") != null && userdata.get("Accesscode").length() > 0)
                cont.setEditTextValue(10, userdata.get("Accesscode"), restoreState);
            if (userdata.get("Intercom") != null && userdata.get("Intercom").length() > 0)
                cont.setEditTextValue(11, userdata.get("Intercom"), restoreState);
            if (userdata.get("Floor") != null && userdata.get("Floor").length() > 0)
                cont.setEditTextValue(9, userdata.get("Floor"), restoreState);
        } else if (countryCode.equals("180")) {
            if (userdata.get("Flatnumber") != null && userdata.get("Flatnumber").length() > 0)
                cont.setEditTextValue(4, userdata.get("Flatnumber"), restoreState);
            if (userdata.get("Accesscode") != null && userdata.get("Accesscode").length() > 0)
                cont.setEditTextValue(10, userdata.get("Accesscode"), restoreState);
            if (userdata.get("Floor") != null && userdata.get("Floor").length() > 0)
                cont.setEditTextValue(9, userdata.get("Floor"), restoreState);
        } else if (countryCode.equals("2") && !dataset.isLieferserviceDE()) {
            if (userdata.get("Floor") != null && userdata.get("Floor").length() > 0)
                cont.setEditTextValue(9, userdata.get("Floor"), restoreState);
        } else if (countryCode.equals("239")) {
            // For 239 the stored values are collected into an Address, which is handed to the
            // content together with the residence only when a residence is stored.
            Address address = new Address();
            if (userdata.get("Ward") != null && userdata.get("Ward").length() > 0)
                address.setWard(userdata.get("Ward"));
            if (userdata.get("ApartmentName") != null && userdata.get("ApartmentName").length() > 0)
                address.setApartmentName(userdata.get("ApartmentName"));
            if (userdata.get("Floor") != null && userdata.get("Floor").length() > 0)
                address.setFloor(userdata.get("Floor"));
            if (userdata.get("RoomNumber") != null && userdata.get("RoomNumber").length() > 0)
                address.setRoomNumber(userdata.get("RoomNumber"));
            if (userdata.get("HotelName") != null && userdata.get("HotelName").length() > 0)
                address.setHotelName(userdata.get("HotelName"));
            if (userdata.get("BuildingName") != null && userdata.get("BuildingName").length() > 0)
                address.setBuildingName(userdata.get("BuildingName"));
            if (userdata.get("CompoundName") != null && userdata.get("CompoundName").length() > 0)
                address.setCompoundName(userdata.get("CompoundName"));
            if (userdata.get("CompoundAdress") != null && userdata.get("CompoundAdress").length() > 0)
                address.setCompoundAddress(userdata.get("CompoundAdress"));
            if (userdata.get("Residence") != null && userdata.get("Residence").length() > 0) {
                cont.setSelectedResidence(userdata.get("Residence"), address);
            }
        }
    }

    /**
     * Fills the request parameter with the information they need and initiates the sending of the request, on
     * success fill the userInfo in dataset.
     */
    private void getAddresses() {
        // Fetches the user's saved addresses and names for the current country.
        UserAddressListRequestParameter params = new UserAddressListRequestParameter();
        params.setCountry(dataset.getCurrentCountry());
        params.setUserAccount(dataset.getUserInfo());

        dataset.getRequestHelper().sendUserAddressListRequest(params, new RequestEventHandler(this) {

            @Override
            public void onResult(RequestResult result) {
                processEmergencyMessage(result);

                // The result is applied only while addressesLoaded is false. loginUserSuccessfull
                // sets it to true, so a second overlapping response is ignored.
                if (dataset.getUserInfo() != null && !addressesLoaded) {
                    UserAddresListRequestResult addressResult = (UserAddresListRequestResult) result;
                    UserInfo userInfo = dataset.getUserInfo();
                    userInfo.setFirstName(addressResult.getFirstName());
                    userInfo.setLastName(addressResult.getLastName());
                    userInfo.setAddresses(addressResult.getAddressList());

                    // Set the user informations
                    loginUserSuccessfull(dataset.getUserInfo());
                }
            }

            @Override
            public void onError(RequestError error) {
                // Error handling: "-2" leads to activityOutofDate; "5103" and "5101"/"5102" log
                // out a logged-in user and show the session-expired or login-failed text, with a
                // button that closes the dialog and opens the drawer; any other code shows the
                // server message.
                if (error.getErrorCode().equals("-2")) {
                    TakeawayAlertDialog takeawayAlertDialog;
                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activityOutofDate();
                        }
                    };
                    takeawayAlertDialog = new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
                            R.string.dialog_section, R.string.dialog_connection_problem_title),
                            getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message),
                            onClick, null);
                    showTakeawayDialog(takeawayAlertDialog, null);
                } else if (error.getErrorCode().equals("5103")) {
                    if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()) {
                        logoutUser();
                    }
                    View.OnClickListener onClick = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closeTakeawayDialog();
                            openDrawer();
                        }

                    };
                    TakeawayAlertDialog takeawayAlertDialog = new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
                            R.string.dialog_section, R.string.dialog_notification_title), getString(R.string.takeaway_page,
                            R.string.login_dialog_section, R.string.login_session_expired), onClick, null);
                    showTakeawayDialog(takeawayAlertDialog, null);
                } else if (error.getErrorCode().equals("5101") ||
                        error.getErrorCode().equals("5102")) {
                    if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()) {
                        logoutUser();
                    }
                    View.OnClickListener onClick = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closeTakeawayDialog();
                            openDrawer();
                        }

                    };
                    TakeawayAlertDialog takeawayAlertDialog = new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
                            R.string.dialog_section, R.string.dialog_notification_title), getString(R.string.takeaway_page,
                            R.string.login_dialog_section, R.string.login_login_failed), onClick, null);
                    showTakeawayDialog(takeawayAlertDialog, null);
                } else {
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_notification_title), error.getErrorMessage(), null, null), null);
                }
            }
        }, true);
    }

    /**
     * Sets an address with the given address data to the information fields.
     *
     * @param address to be set
     */
    public void setAddress(Address address) {

        // The scroll position is kept first and restored at the end, so filling fields does not
        // move the list.
        ContactFormContent contactCont = (ContactFormContent) content;
        int position = contactCont.getScrollPosition();

        if (address != null) {
            // A non-null address becomes the selected address and fills fields 0 to 2 and the
            // country extras, plus the phone when the address has one.
            selectedAddressId = address.getId();

            String addressString = address.getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), false);

            contactCont.setEditTextValue(0, addressString, true);
            contactCont.setEditTextValue(1, address.getPostcode(), true);
            contactCont.setEditTextValue(2, address.getCity(), true);

            String currentCountry = dataset.getCurrentCountry().getCountryCode();
            if (currentCountry.equals("4")) {
                contactCont.setEditTextValue(4, address.getFlatNumber(), true);
                contactCont.setEditTextValue(5, address.getHouseName(), true);
            } else if (currentCountry.equals("5")) {
                contactCont.setEditTextValue(6, address.getEntrance(), true);
                contactCont.setEditTextValue(7, address.getStock(), true);
                contactCont.setEditTextValue(8, address.getDoor(), true);
            } else if (currentCountry.equals("8")) {
                contactCont.setEditTextValue(5, address.getHouseName(), true);
                contactCont.setEditTextValue(4, address.getFlatNumber(), true);
                contactCont.setEditTextValue(10, address.getAccessCode(), true);
                contactCont.setEditTextValue(11, address.getIntercom(), true);
                contactCont.setEditTextValue(9, address.getFloor(), true);
            } else if (currentCountry.equals("239")) {
                // Country 239 sets ward field 12 and the residence; the residence picker also
                // receives the whole address.
                contactCont.setEditTextValue(12, address.getWard(), false);
                if (address.getResidence() != null) {
                    contactCont.setSelectedResidence(address.getResidence(), address);
                }
            } else if (currentCountry.equals("180")) {
                contactCont.setEditTextValue(4, address.getFlatNumber(), true);
                contactCont.setEditTextValue(10, address.getAccessCode(), true);
                contactCont.setEditTextValue(9, address.getFloor(), true);
            } else if (currentCountry.equals("2") && !dataset.isLieferserviceDE()) {
                contactCont.setEditTextValue(9, address.getFloor(), true);
            }

            if (address.getPhonenumber() != null) {
                contactCont.setEditTextValue(32, address.getPhonenumber(), true);
            }
        } else {
            // A null address forgets the selection and puts the dataset's street, postcode or
            // area, and city back. It empties the country extras and the phone field.
            selectedAddressId = null;

            contactCont.setEditTextValue(0,
                    dataset.getCurrentStreet() != null ? dataset.getCurrentStreet() : "", false);

            String currentCountry = dataset.getCurrentCountry().getCountryCode();
            if (currentCountry.equals("4") && dataset.getCurrentDeliveryArea() != null) {
                contactCont.setEditTextValue(1,
                        dataset.getCurrentDeliveryArea().getName(), false);
            } else {
                contactCont.setEditTextValue(1,
                        dataset.getCurrentPostcode() != null ? dataset.getCurrentPostcode() : "", false);
            }

            contactCont.setEditTextValue(2,
                    dataset.getCurrentCity() != null ? dataset.getCurrentCity() : "", false);

            if (currentCountry.equals("4")) {
                contactCont.setEditTextValue(4, "", false);
                contactCont.setEditTextValue(5, "", false);
            } else if (currentCountry.equals("5")) {
                contactCont.setEditTextValue(6, "", false);
                contactCont.setEditTextValue(7, "", false);
                contactCont.setEditTextValue(8, "", false);
            } else if (currentCountry.equals("8")) {
                contactCont.setEditTextValue(5, "", false);
                contactCont.setEditTextValue(4, "", false);
                contactCont.setEditTextValue(10, "", false);
                contactCont.setEditTextValue(11, "", false);
                contactCont.setEditTextValue(9, "", false);
            } else if (currentCountry.equals("239")) {
                // For 239 the reset also empties flat field 4 and fields 14 to 19.
                contactCont.setEditTextValue(12, "", false);
                contactCont.setEditTextValue(4, "", false);
                contactCont.setEditTextValue(14, "", false);
                contactCont.setEditTextValue(9, "", false);
                contactCont.setEditTextValue(15, "", false);
                contactCont.setEditTextValue(16, "", false);
                contactCont.setEditTextValue(17, "", false);
                contactCont.setEditTextValue(19, "", false);
                contactCont.setEditTextValue(18, "", false);
            } else if (currentCountry.equals("180")) {
                contactCont.setEditTextValue(4, "", false);
                contactCont.setEditTextValue(10, "", false);
                contactCont.setEditTextValue(9, "", false);
            } else if (currentCountry.equals("2") && !dataset.isLieferserviceDE()) {
                contactCont.setEditTextValue(9, "", false);
            }
            contactCont.setEditTextValue(32, "", false);
        }
        contactCont.setListPosition(position);
    }

    /**
     * Gets the the selected address id.
     *
     * @return selected address id
     */
    public String getSelectedAddressId() {
        return selectedAddressId;
    }

    /**
     * Controls the calling of all methods that needed to set the informations of the basket
     * and the restaurant fields in the contact view
     */
    private void fillRestaurantInfo() {
        // With a voucher, the voucher message replaces the payment parts, so setPaymentParts does
        // not run and paymentPartsMethod keeps its earlier value. Delivery times and the basket
        // are always rebuilt.
        setPaymentMethods();
        if (restaurant.getVoucher() != null) {
            String message = getVoucherMessage();
            ((ContactFormContent) content).setVoucherMessage(message);
        } else {
            setPaymentParts();
        }
        setTimes();
        updateBasket(false, false);
    }

    /**
     * Generates a list of payment methods and their associated information with it.
     * Payment type id, localized payment types text, information text and a costs
     * difference between the current payment method and its payment costs.
     * Set the list into the payment picker element.
     */
    private void setPaymentMethods() {
        // Rebuilds both payment lists from the restaurant's methods and sends them to the content
        // with the current selection.
        paymentMethods = new ArrayList<>();
        paymentMethodsMessage = new ArrayList<>();
        boolean forVoucher = restaurant.getVoucher() != null ? true : false;
        // The total is computed with -1 as the last argument. It is used both for each method's
        // transaction costs and for the check whether a voucher covers everything.
        BigDecimal totalCosts = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, -1);

        // When a voucher brings the total to zero, method 13 is the only choice.
        if (restaurant.getVoucher() != null && totalCosts.compareTo(BigDecimal.ZERO) == 0) {
            paymentMethods.add(new Pair<>(13,
                    getString(R.string.contact_page, R.string.payment_section, R.string.payment_voucher)));
            paymentMethodsMessage.add(new Pair<>(13, ""));
        } else {
            for (PaymentMethod paymentMethod : restaurant.getPaymentMethods()) {
                BigDecimal transactionCosts = CartTools.calculateTransactionCosts(restaurant.getPaymentMethods(),
                        Integer.parseInt(paymentMethod.getId()), totalCosts);
                // While a voucher is attached, methods 0, 2, 20 and 4 are left out. Methods 2, 20
                // and 4 appear only in delivery mode, and method 0 is labelled cash for delivery
                // and in-store otherwise. These four get null costs, so no cost figure is added to
                // their text.
                if (!forVoucher && paymentMethod.getId().equals(Integer.toString(0))) {
                    if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
                        transactionCosts = null;
                        setPaymentMethod(0, R.string.payment_cash, null, null,
                                transactionCosts);
                    } else {
                        transactionCosts = null;
                        setPaymentMethod(0, R.string.payment_instore,
                                R.string.payment_instore_message, null, transactionCosts);
                    }
                } else if (!forVoucher && paymentMethod.getId().equals(Integer.toString(2))) {
                    if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
                        transactionCosts = null;
                        setPaymentMethod(2,
                                R.string.payment_mobile_pin, R.string.payment_mobile_pin_message, null,
                                transactionCosts);
                    }
                } else if (!forVoucher && paymentMethod.getId().equals(Integer.toString(20))) {
                    if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
                        transactionCosts = null;
                        setPaymentMethod(20, R.string.payment_mobile_bancontact,
                                R.string.payment_mobile_bancontact_message, null, transactionCosts);
                    }
                } else if (!forVoucher && paymentMethod.getId().equals(Integer.toString(4))) {
                    if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
                        transactionCosts = null;
                        setPaymentMethod(4,
                                R.string.payment_mobile_creditcard, R.string.payment_mobile_creditcard_message, null,
                                transactionCosts);
                    }
                } else if (paymentMethod.getId().equals(Integer.toString(3))) {
                    // The online methods keep their computed transaction costs, so their messages
                    // show a cost or the free text.
                    setPaymentMethod(3, R.string.payment_ideal,
                            R.string.payment_ideal_costs, R.string.payment_ideal_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(6))) {
                    setPaymentMethod(6, R.string.payment_creditcard,
                            R.string.payment_creditcard_costs, R.string.payment_creditcard_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(16))) {
                    setPaymentMethod(16, R.string.payment_mrcash,
                            R.string.payment_mrcash_costs, R.string.payment_mrcash_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(18))) {
                    setPaymentMethod(18, R.string.payment_paypal,
                            R.string.payment_paypal_costs, R.string.payment_paypal_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(15))) {
                    setPaymentMethod(15, R.string.payment_sofort,
                            R.string.payment_sofort_costs, R.string.payment_sofort_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(30)) && isAndroidPayEnabled()) {
                    // Method 30 is offered only when isAndroidPayEnabled is true, even if the
                    // restaurant lists it.
                    setPaymentMethod(30, R.string.payment_android_pay,
                            R.string.payment_android_pay_costs, R.string.payment_android_pay_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(31))) {
                    setPaymentMethod(31, R.string.payment_payu,
                            R.string.payment_payu_costs, R.string.payment_payu_free, transactionCosts);
                }
            }
        }
        ((ContactFormContent) content).setPaymentMethods(paymentMethods, paymentMethodsMessage, currentPaymentMethod);
        // The basket gets the pair for the current method, or null when that method is not in the
        // new list.
        basket.setPaymentMethod(getSelectedPaymentMethod());
        // The saver state of the current method is sent again; a stored null counts as 1.
        if (recurringPaymentValues.containsKey(currentPaymentMethod)) {
            Integer recurringPayment = recurringPaymentValues.get(currentPaymentMethod);
            ((ContactFormContent) content).setRecurringPaymentSaverEnabled(
                    recurringPayment != null ? recurringPayment : 1,
                    currentPaymentMethod);
        }
    }

    /**
     * Creates a payment method and adds to the arrays that be used in the payment picker and compares between the
     * payment method costs and the shop transaction costs.
     *
     * @param paymentId                     ID of the payment.
     * @param resourcePaymentMethod         ID of the String resource for the payment.
     * @param resourcePaymentMethodCostMessage String ID of the costs for the payment method.
     * @param resourcePaymentMethodFree     String ID of the free payment method message.
     * @param transactionCosts              the calculated payment method costs.
     */
    public void setPaymentMethod(int paymentId, int resourcePaymentMethod, Integer resourcePaymentMethodCostMessage,
                                 Integer resourcePaymentMethodFree, BigDecimal transactionCosts) {
        // Adds a label, and a message only when a cost resource is given. Zero costs pick the free
        // text. Non-null costs replace "$costs" with the formatted amount, for example 0.35 shown
        // in the country currency. Null costs keep the cost text unchanged, as for the in-store
        // message.
        paymentMethods.add(new Pair<Integer, String>(paymentId, getString(R.string.contact_page,
                R.string.payment_section, resourcePaymentMethod)));
        if (resourcePaymentMethodCostMessage != null) {
            String text = getString(R.string.contact_page, R.string.payment_section,
                    resourcePaymentMethodCostMessage.intValue());
            if (transactionCosts != null && resourcePaymentMethodCostMessage != null &&
                    transactionCosts.compareTo(BigDecimal.ZERO) == 0) {
                text = getString(R.string.contact_page, R.string.payment_section,
                        resourcePaymentMethodFree.intValue());
            } else if (transactionCosts != null && resourcePaymentMethodFree != null) {
                text = text.replace("$costs", getCurrencyInstance(transactionCosts));
            }
            paymentMethodsMessage.add(new Pair<Integer, String>(paymentId, text));
        }
    }

    /**
     * Fetching banks from the server.
     */
    public void fetchBanks() {
        // get the cached banks
        if (dataset.getBanks() != null && dataset.getBankRestaurantId().equals(restaurant.getId())) {
            ((ContactFormContent) content).setBanks(selectedBank);
            // A cached bank list is reused when it was loaded for this restaurant id. The stored
            // index is handed to the content and then reset to -1.
            selectedBank = -1;
            return;
        } else {
            // request for banks
            BanksRequestParameter params = new BanksRequestParameter();
            // Otherwise the list is requested for this restaurant. On success it is cached with
            // the restaurant id and the content gets the stored index.
            params.setRestaurant(restaurant);
            dataset.getRequestHelper().sendBanksRequest(params, new RequestEventHandler(
                    this) {

                @Override
                public void onResult(RequestResult result) {
                    BanksRequestResult banksResults = (BanksRequestResult) result;
                    // A result without a bank list changes nothing.
                    if (banksResults.getBankList() != null) {
                        dataset.setBanks(banksResults.getBankList());
                        dataset.setBankRestaurantId(restaurant.getId());
                        ((ContactFormContent) content).setBanks(selectedBank);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    if (error.getErrorCode().equals("-2")) {
                        OnClickListener onClick = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activityOutofDate();
                            }
                        };
                        showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                                getString(R.string.takeaway_page, R.string.dialog_section,
                                        R.string.dialog_connection_problem_title), getString(
                                R.string.takeaway_page, R.string.dialog_section,
                                R.string.dialog_connection_problem_message), onClick
                                , null), null);
                    } else {
                        showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                                getString(R.string.takeaway_page, R.string.dialog_section,
                                        R.string.dialog_notification_title), error.getErrorMessage
                                (), null, null), null);
                    }
                }
            });
        }
    }

    /**
     * Stores if the user wants to save payment details for this payment type.
     *
     * @param paymentMethod
     * @param value
     */
    public void storeRecurringCheckbox(int paymentMethod, boolean value) {
        // Stored per method under "recurringPayment_" plus the id, for example
        // "recurringPayment_6", in the "takeaway" preferences.
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("recurringPayment_" + paymentMethod, value);
        editor.commit();
    }

    /**
     * Stores the terms preference value
     *
     * @param value
     */
    public void setTermsPrefsValue(boolean value) {
        // Uses the same "Terms" key that layoutLoaded reads and onPause writes.
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("Terms", value);
        editor.commit();
    }

    /**
     * Gets the previous stored value of payment checkbox
     *
     * @param paymentMethod
     * @return
     */
    public boolean retreiveRecurringCheckbox(int paymentMethod) {
        // A method never stored counts as checked.
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", MODE_PRIVATE);
        return mySharedPreferences.getBoolean("recurringPayment_" + paymentMethod, true);
    }

    /**
     * Returns the stored recurring payment value of this payment method, or -1
     *
     * @param selectedPaymentMethod
     */
    public int getRecurringPaymentValue(int selectedPaymentMethod) {
        // Returns -1 when the method cannot be saved for this country and login state, or when no
        // state has been fetched for it yet.
        if (isRecurringPayment(selectedPaymentMethod) && recurringPaymentValues.containsKey
                (selectedPaymentMethod)) {
            return recurringPaymentValues.get(selectedPaymentMethod);
        }
        return -1;
    }

    /**
     * return if the payment method is enabled in country
     *
     * @param selectedPaymentMethod
     */
    public boolean isRecurringPayment(int selectedPaymentMethod) {
        // Method 18 counts only when the country's enabled list holds "18" and a user is logged
        // in. Any other id counts when its string is in the list, whatever the login state.
        // Example: "6" listed gives true for method 6 even for guests.
        if (selectedPaymentMethod == 18 && dataset
                .getCurrentCountry().getEnabledRecurringPayments().contains(String.valueOf
                        (selectedPaymentMethod)) && dataset.getUserInfo() != null && dataset
                .getUserInfo().isLoggedIn()
                || selectedPaymentMethod != 18 && dataset
                .getCurrentCountry().getEnabledRecurringPayments().contains(String.valueOf
                        (selectedPaymentMethod))) {
            return true;
        }
        return false;
    }

    /**
     * Fetching recurring payment options from the server.
     *
     * @param selectedPaymentMethod
     */
    public void fetchRecurringPayment(final int selectedPaymentMethod) {
        // request for fetching saved recurring payment information or for information which user
        // can store payment information
        RecurringPaymentRequestParameter params = new RecurringPaymentRequestParameter();
        // Asks the server with action "get" for the saved details of the selected method.
        params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
        params.setAction("get");
        params.setPaymentMethod(selectedPaymentMethod);
        params.setUserAccount(dataset.getUserInfo());
        params.setCountry(dataset.getCurrentCountry());
        params.setClientId(dataset.getClientID());
        dataset.getRequestHelper().sendRecurringPaymentRequest(params, new RequestEventHandler(
                this) {

            @Override
            public void onResult(RequestResult result) {
                // First marks the method as storable (1). It becomes 2 when the server lists it as
                // saved. Every id in the special list is then set to 20, which can replace 1 or 2
                // without updating the content. Example: selected 6, saved ["6"], special ["18"]
                // gives {6: 2, 18: 20}.
                RecurringPaymentRequestResult recurringPaymentResults = (RecurringPaymentRequestResult)
                        result;
                //default value can store
                recurringPaymentValues.put(selectedPaymentMethod, 1);
                ((ContactFormContent) content).setRecurringPaymentSaverEnabled(1, selectedPaymentMethod);
                if (recurringPaymentResults.getPaymentMethodList() != null && recurringPaymentResults
                        .getPaymentMethodList().size() > 0) {
                    for (String s : recurringPaymentResults.getPaymentMethodList()) {
                        if (s != null && s.length() > 0) {
                            int paymentMethod = Integer.parseInt(s);
                            if (paymentMethod == selectedPaymentMethod) {
                                recurringPaymentValues.put(selectedPaymentMethod, 2);
                                ((ContactFormContent) content).setRecurringPaymentSaverEnabled
                                        (2, selectedPaymentMethod);
                                break;
                            }
                        }
                    }
                }
                //if list is not empty, the user can store the details on the server for these
                // payment methods
                if (recurringPaymentResults.getSpecialPaymentList() != null &&
                        !recurringPaymentResults.getSpecialPaymentList().isEmpty()) {
                    for
                            (String s : recurringPaymentResults.getSpecialPaymentList()) {
                        int paymentMethod = Integer.parseInt(s);
                        recurringPaymentValues.put(paymentMethod, 20);
                    }
                }
            }

            @Override
            public void onError(RequestError error) {
                // After any error dialog, the method is marked storable (1) so the saver checkbox
                // still appears.
                OnClickListener onClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTakeawayDialog();
                        openDrawer();
                    }
                };
                if (error.getErrorCode().equals("-2")) {
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_connection_problem_title), getString(
                            R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_connection_problem_message), null
                            , null), null);
                } else if (error.getErrorCode().equals("5101") || error.getErrorCode().equals
                        ("5102")) {
                    if (dataset.getUserInfo() != null && dataset.getUserInfo()
                            .isLoggedIn()) {
                        logoutUser();
                    }
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_notification_title), getString(
                            R.string.takeaway_page, R.string.login_dialog_section,
                            R.string.login_login_failed), onClick, null), null);
                } else if (error.getErrorCode().equals("5103")) {
                    if (dataset.getUserInfo() != null && dataset.getUserInfo()
                            .isLoggedIn()) {
                        logoutUser();
                    }
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_notification_title), getString(
                            R.string.takeaway_page, R.string.login_dialog_section,
                            R.string.login_session_expired), onClick, null), null);
                } else {
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_notification_title), error.getErrorMessage
                            (), null, null), null);
                }
                // set default value
                recurringPaymentValues.put(selectedPaymentMethod, 1);
                ((ContactFormContent) content).setRecurringPaymentSaverEnabled(1, selectedPaymentMethod);
            }

        });
    }

    /**
     * Show the delete payment dialog
     */
    public void deleteRecurringPayment() {

        // delete recurring
        if (recurringPaymentValues.get(currentPaymentMethod) != null &&
                (recurringPaymentValues.get(currentPaymentMethod) == 2
                        || recurringPaymentValues.get(currentPaymentMethod) == 20)) {
            // show a dialog and ask for permission to delete

            String message = "";
            // Deleting is offered only for states 2 and 20. The dialog text exists for methods 6
            // and 18; other methods get an empty message.
            if (currentPaymentMethod == 6) {
                message = getString(R.string.contact_page,
                        R.string.payment_section,
                        R.string.payment_creditcard_delete_details);
            } else if (currentPaymentMethod == 18) {
                message = getString(R.string.contact_page,
                        R.string.payment_section,
                        R.string.payment_paypal_delete_details);
            }
            showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_notification_title), message,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeTakeawayDialog();
                                }
                            },
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The local state goes back to 1 before the server answers,
                                    // and the content is updated at once. The delete result is
                                    // ignored; only errors are shown.
                                    recurringPaymentValues.put(currentPaymentMethod, 1);
                                    ((ContactFormContent) content).setRecurringPaymentSaverEnabled
                                            (1, currentPaymentMethod);
                                    RecurringPaymentRequestParameter params = new
                                            RecurringPaymentRequestParameter();
                                    params.setLanguage(dataset.getCurrentLanguage()
                                            .getLanguageCode());
                                    params.setAction("delete");
                                    params.setPaymentMethod(currentPaymentMethod);
                                    params.setUserAccount(dataset
                                            .getUserInfo());
                                    params.setCountry(dataset.getCurrentCountry());
                                    params.setClientId(dataset.getClientID());
                                    dataset.getRequestHelper().sendRecurringPaymentRequest(
                                            params, new RequestEventHandler(ContactFormActivity
                                                    .this) {

                                                @Override
                                                public void onResult(RequestResult result) {
                                                    //then don't do anything here.
                                                }

                                                @Override
                                                public void onError(RequestError error) {
                                                    OnClickListener onClick = new OnClickListener
                                                            () {
                                                        @Override
                                                        public void onClick(View v) {
                                                            closeTakeawayDialog();
                                                        }
                                                    };
                                                    if (error.getErrorCode().equals
                                                            ("-2")) {
                                                        showTakeawayDialog(new TakeawayAlertDialog
                                                                        (ContactFormActivity.this,
                                                                                getString(R.string
                                                                                                .takeaway_page,
                                                                                        R.string
                                                                                                .dialog_section,
                                                                                        R.string
                                                                                                .dialog_connection_problem_title),
                                                                                getString(R.string
                                                                                                .takeaway_page,
                                                                                        R.string
                                                                                                .dialog_section,
                                                                                        R.string
                                                                                                .dialog_connection_problem_message),
                                                                                onClick
                                                                                , null), null);
                                                    } else if (error.getErrorCode().equals
                                                            ("5101")
                                                            || error.getErrorCode().equals
                                                            ("5102")) {
                                                        if (dataset.getUserInfo() != null &&
                                                                dataset.getUserInfo().isLoggedIn
                                                                        ()) {
                                                            logoutUser();
                                                        }
                                                        showTakeawayDialog(new
                                                                        TakeawayAlertDialog(
                                                                        ContactFormActivity.this,
                                                                        getString(R.string
                                                                                        .takeaway_page,
                                                                                R.string
                                                                                        .dialog_section,
                                                                                R.string
                                                                                        .dialog_notification_title),
                                                                        getString(R.string
                                                                                        .takeaway_page,
                                                                                R.string
                                                                                        .login_dialog_section,
                                                                                R.string
                                                                                        .login_login_failed),
                                                                        onClick
                                                                        , null), null);
                                                    } else if (error.getErrorCode().equals
                                                            ("5103")) {
                                                        if (dataset.getUserInfo() != null &&
                                                                dataset.getUserInfo().isLoggedIn
                                                                        ()) {
                                                            logoutUser();
                                                        }
                                                        showTakeawayDialog(new TakeawayAlertDialog
                                                                        (ContactFormActivity.this,
                                                                                getString(R.string
                                                                                                .takeaway_page,
                                                                                        R.string
                                                                                                .dialog_section,
                                                                                        R.string
                                                                                                .dialog_notification_title),
                                                                                getString(R.string
                                                                                                .takeaway_page,
                                                                                        R.string
                                                                                                .login_dialog_section,
                                                                                        R.string
                                                                                                .login_session_expired),
                                                                                onClick
                                                                                , null), null);
                                                    } else {
                                                        showTakeawayDialog(new TakeawayAlertDialog
                                                                        (ContactFormActivity.this,
                                                                                getString(R.string
                                                                                                .takeaway_page,
                                                                                        R.string
                                                                                                .dialog_section,
                                                                                        R.string
                                                                                                .dialog_notification_title),
                                                                                error
                                                                                        .getErrorMessage
                                                                                                (),
                                                                                onClick
                                                                                , null), null);
                                                    }
                                                }

                                            });
                                    // The confirm dialog closes right after the request is sent,
                                    // without waiting for the answer.
                                    closeTakeawayDialog();
                                }
                            }
                    )
                    , null);
        }
    }

    /**
     * Checks if the encryption password has to be reentered and handles the further ordering
     * process.
     */
    @Override
    public void reenterPassword(String password, PasswordDialog.Mode passwordMode) {
        // After the parent handles the password, REENTER_RECURRING runs the time check again. In
        // getServerTime the password branch is passed over once the user info holds a password, so
        // processOrder runs.
        super.reenterPassword(password, passwordMode);
        if (passwordMode == PasswordDialog.Mode.REENTER_RECURRING) {
            getServerTime();
        }
    }

    /**
     * Called by content to be called if the payment method changes
     */
    public void setRecurringPaymentContentDescription() {
        // A method with no fetched state is shown as storable (1).
        if (recurringPaymentValues.get(currentPaymentMethod) == null) {
            ((ContactFormContent) content).setRecurringPaymentSaverEnabled(1, currentPaymentMethod);
        } else {
            ((ContactFormContent) content).setRecurringPaymentSaverEnabled
                    (recurringPaymentValues.get
                            (currentPaymentMethod), currentPaymentMethod);
        }
    }

    /**
     * Calculates and sets payment parts for the current basket value.
     */
    private void setPaymentParts() {
        //Fetch the current basket price
        BigDecimal total_basket = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, 0);

        // Builds the cash amounts offered for method 0: the basket total and round amounts just
        // above it made from the country's notes and coins. Example for a total of 23.40 with 50,
        // 20, 10, 5, 2, 1: the amounts found are 50, 40, 30, 25 and 24, so the list becomes 23.40,
        // 24, 25, 30, 40, 50.
        ArrayList<BigDecimal> unsorted_payment_parts = new ArrayList<BigDecimal>(); //Payment parts that haven't been sorted
        ArrayList<BigDecimal> denominations = new ArrayList<BigDecimal>(); //Coin/banknote values for this country
        //Add valid coin/banknote values to the list
        if (dataset.isCountry("239")) {
            // Country 239 uses the larger values from 500000 down to 1000. Other countries use 50
            // down to 1, and country "6" adds 100 at the top.
            denominations.add(new BigDecimal(500000.0));
            denominations.add(new BigDecimal(200000.0));
            denominations.add(new BigDecimal(100000.0));
            denominations.add(new BigDecimal(50000.0));
            denominations.add(new BigDecimal(20000.0));
            denominations.add(new BigDecimal(10000.0));
            denominations.add(new BigDecimal(5000.0));
            denominations.add(new BigDecimal(2000.0));
            denominations.add(new BigDecimal(1000.0));
        } else {
            if (dataset.isCountry("6")) {
                denominations.add(new BigDecimal(100.0));
            }
            denominations.add(new BigDecimal(50.0));
            denominations.add(new BigDecimal(20.0));
            denominations.add(new BigDecimal(10.0));
            denominations.add(new BigDecimal(5.0));
            denominations.add(new BigDecimal(2.0));
            denominations.add(new BigDecimal(1.0));
        }
        //List of denominations for inner loop
        ArrayList<BigDecimal> denominations2 = denominations;

        BigDecimal decimal = BigDecimal.ZERO;
        BigDecimal lower;
        BigDecimal curmoney;
        BigDecimal basePrice;
        basePrice = total_basket;
        //Loop over every denomination
        for (BigDecimal denomination : denominations) {
            //In each loop, we calculate a round suggestion rounded up to this denomination
            curmoney = basePrice.divide(denomination).setScale(0, BigDecimal.ROUND_CEILING).multiply(denomination);
            BigDecimal part = curmoney;
            boolean found = false;
            //Check if it's already on the list
            for (BigDecimal unsortedPart : unsorted_payment_parts) {
                if (unsortedPart.compareTo(part) == 0) {
                    found = true;
                    break;
                }
            }
            //If the suggestion isn't on the list, add it.
            if (found == false) {
                // Values already present, compared with compareTo so the scale does not matter,
                // are not added twice.
                unsorted_payment_parts.add(part);
            }

            //Inner loop over every denomination. In this inner loop we calculate suggestions
            //like "pay X and then use only the Y and lower values to pay the rest". This way it'll suggest
            //nice numbers to the user (of course depending on the basket size). Where possible it will
            //add a couple of those suggestions.
            decimal = BigDecimal.ZERO;
            // The largest multiple of this denomination not above the total; for 23.40 and 20 that
            // is 20.
            decimal = basePrice.divide(denomination).setScale(0, BigDecimal.ROUND_FLOOR).multiply(denomination);
            lower = decimal;
            // For each denomination no larger than the outer one, the rest above the floor is
            // rounded up to it. Example: floor 20, rest 3.40 gives 40 with 20, 30 with 10, 25 with
            // 5 and 24 with 2 or 1.
            for (BigDecimal denomination2 : denominations2) {
                //We won't let larger denominations build upon the smaller ones
                if (denomination.compareTo(denomination2) < 0) continue;
                //Again calculate the suggestion
                curmoney = basePrice.subtract(lower).divide(denomination2).setScale(0, BigDecimal.ROUND_CEILING).multiply(denomination2).add(lower);
                //Again check if it wasn't already on the list, and then add it
                BigDecimal part2 = curmoney;
                found = false;
                for (BigDecimal unsortedPart : unsorted_payment_parts) {
                    if (unsortedPart.compareTo(part2) == 0) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    unsorted_payment_parts.add(part2);
                }
                decimal = BigDecimal.ZERO;
            }
        }
        //Here we sort the suggestions according to natural order
        Comparator<BigDecimal> comperator = new Comparator<BigDecimal>() {
            public int compare(BigDecimal a, BigDecimal b) {
                return a.compareTo(b);
            }
        };
        // The amounts are sorted ascending and duplicates removed.
        Collections.sort(unsorted_payment_parts, comperator);
        unsorted_payment_parts = uniqueArrayList(unsorted_payment_parts);

        // Index 0 is always the basket total; prepareOrder treats index 0 as paying the exact
        // amount and sends an empty part.
        paymentPartsMethod = new ArrayList<BigDecimal>();
        //First, we add the basket price to the suggestion list
        paymentPartsMethod.add(total_basket);
        //Add all the other suggestions if they're not equal to the basket size
        for (BigDecimal unsorted_payment_part : unsorted_payment_parts) {
            //Remove any payment parts that are equal to the basket price after we converted both to string
            if (!getCurrencyInstance(unsorted_payment_part).equals(getCurrencyInstance(total_basket))) {
                // An amount whose currency text equals the total's text is left out; for example a
                // total of 24.00 drops the suggestion 24.
                paymentPartsMethod.add(unsorted_payment_part);
            }
        }
        ((ContactFormContent) content).setPaymentParts(paymentPartsMethod, selectedPaymentPart, total_basket);
    }

    /**
     * Turns a sorted arraylist into an arraylist with unique values.
     * @param arl
     * @return
     */
    private ArrayList<BigDecimal> uniqueArrayList(ArrayList<BigDecimal> arl) {
        // Expects a sorted list and keeps each value only when it is greater than the one before,
        // starting from -1. Example: [24, 24, 25] becomes [24, 25].
        ArrayList<BigDecimal> unique = new ArrayList<BigDecimal>();
        BigDecimal previous = BigDecimal.ONE.negate();
        for (BigDecimal t : arl) {
            if (t.compareTo(previous) > 0)
                unique.add(t);
            previous = t;
        }
        return unique;
    }

	
	/**
	 * Calculates delivery or pick-up time.
	 */
	private void setTimes() {

		 // Builds the delivery or pickup time list from today's windows and the server time. A
		 // closed restaurant (status "0") gets a dialog whose button calls activityOutofDate.
		 try {
			 if (!restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")){
				 DateFormat dfmComplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				 // Times use "yyyy-MM-dd HH:mm:ss". A parse failure jumps to the catch and leaves
				 // the earlier list in the picker.
				 Date serverdate = dfmComplex.parse(dataset.getServerTime());
				 deliveryTimesDateFormat = new HashMap<>();
				 ArrayList<DeliveryWindow> possibleTimes = new ArrayList<DeliveryWindow>();
				 ArrayList<DeliveryWindow> timesToday = null;
				 // Takes today's windows from the delivery or pickup info for the current mode,
				 // and keeps only windows whose end is after the server time.
				 if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY){
					 if (restaurant.getDeliverInfo().getTimes_today() != null) timesToday = restaurant.getDeliverInfo().getTimes_today();
				 }else{
					 if (restaurant.getPickUpInfo().getTimes_today() != null) timesToday = restaurant.getPickUpInfo().getTimes_today();
				 }
				 if (timesToday != null){
					 for (DeliveryWindow currentTime : timesToday) {
						 Date end = dfmComplex.parse(currentTime.getEndTime());
						 if (serverdate.before(end)) {
							 possibleTimes.add(currentTime);
						 }
					 }
				 }
				 delivery_times = new ArrayList<String>();
				 DateFormat dfmSimple = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				 
				 //Add "ASAP" option if delivery mode is selected and delivery of the restaurant is available
				 if(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY && restaurant.getOpenClosed(dataset.getOrderingMode()).equals("1")){
					 // The ASAP entry comes first only for delivery when the open status is "1".
					 delivery_times.add(getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_asap));
				 }
				 for (DeliveryWindow possibleDelTime : possibleTimes) {
					 Date startT = dfmComplex.parse(possibleDelTime.getStartTime());
					 Date endT = dfmComplex.parse(possibleDelTime.getEndTime());
					 Date time = startT;
					 int firstPossibleSlot;
					 if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY){
						 // A prep time of 0 becomes 45 minutes for delivery and 25 for pickup.
						 // Other values are rounded up to a multiple of 5, so 17 becomes 20 and 20
						 // stays 20.
						 firstPossibleSlot = restaurant.getDeliverInfo().getMealPrepTime(); //Prep Time
					 }else{
						 firstPossibleSlot = restaurant.getPickUpInfo().getMealPrepTime(); //Prep Time
					 }
					 if (firstPossibleSlot == 0){
						 if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY){
							 firstPossibleSlot = 45;
						 }else{
							 firstPossibleSlot = 25;
						 }
					 }else{
						 firstPossibleSlot = (int) Math.ceil(firstPossibleSlot/5.0)*5;
					 }
					 long current_time = serverdate.getTime();
					 long minutes = 5 * 60 * 1000;

					 long next_time;
					 // A window that already started uses the server time rounded up to the next
					 // five-minute step of the epoch milliseconds, plus the prep time. serverdate
					 // is replaced by the rounded time, and later windows compare against it.
					 // Example with a whole-hour offset: 12:07 becomes 12:10, so the first slot is
					 // 12:55 for delivery.
					 if (startT.before(serverdate)){
						 next_time = (long) (Math.ceil(current_time/(minutes*1.0))*(minutes*1.0));
						 serverdate = new Date(next_time);
						 time = new Date(next_time + (firstPossibleSlot*60*1000));
					 }else{
						 // A window that has not started yet begins at its start plus the prep
						 // time.
						 time = new Date(time.getTime() + (firstPossibleSlot*60*1000));
					 }			
					 // Slots are added while strictly before the window end and only when after
					 // serverdate, every 15 minutes for delivery and 5 for pickup. Example: first
					 // slot 12:55, end 14:00 gives 12:55, 13:10, 13:25, 13:40, 13:55.
					 while(time.before(endT)){
						 if (time.after(serverdate)){
							 delivery_times.add(dfmSimple.format(time));
							 deliveryTimesDateFormat.put(dfmSimple.format(time), time);
						 }
						 int interval = 15;
						 if (dataset.getOrderingMode() == Dataset.ORDER_PICKUP){
							 interval = 5;
						 }
						 time = new Date(time.getTime() + (interval*60*1000));
					 }
				}
			 
			    // When no slot fits, ASAP is still offered, so the picker never gets an empty
			    // list.
			    if(delivery_times.isEmpty()){
			    	delivery_times.add(getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_asap));
			    }
				((ContactFormContent) content).setDeliveryTimes(delivery_times, selectedDeliveryTime);
			}else{
				// The closed text names the restaurant through "$restaurant".
				String message = getString(R.string.menu_page, R.string.menu_section, R.string.menu_restaurant_closed);
				message = message.replace("$restaurant", restaurant.getName());
				View.OnClickListener onClick = new View.OnClickListener() {
					public void onClick(View v) {
						activityOutofDate();
						closeTakeawayDialog();
					}
				};
				showTakeawayDialog(new TakeawayAlertDialog(this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), message, onClick, null), null);
			}
		} catch (ParseException parse) {
			parse.printStackTrace();
		 }
	 }

	
	/*
	 * Checks if email format is correct.
	 * @param email email string to be checked.
	 * @return true if email format is correct.
	 */
	public boolean checkEmailAddress(String email){
		boolean isValid = true;
		if(dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn()){
			Pattern pattern = Pattern.compile("^[A-Za-z0-9-_\\+!#$%&'*/=^?{}~]+(\\.[A-Za-z0-9-_\\+!#$%&'*/=^?{}~]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
			Matcher matcher = pattern.matcher(email.trim());
			isValid = matcher.matches();
			if(isValid){
				if(email.trim().length() > 6){
					isValid = true;
				}else{
					isValid = false;
				}
			}
		}
		return isValid;
	}

	
	/*
	 * Gets the error message for the entered postcode.
	 * @return postcode input specific message, or null if the postcode is accepted.
	 */
	public String getPostcodeError(){
		// Returns null when the postcode is accepted. First the format is checked against the
		// country pattern, then the chosen delivery area, then postcodeWithinDeliveryArea. The
		// format message joins the two country texts, or uses one when both are equal.
		String postcodeText = ((ContactFormContent) content).getEditTextValue(1).toUpperCase(Locale.ENGLISH);
		String postcodeError;
		if(!checkPostcode(postcodeText)){
			if(dataset.getCurrentCountry().getMessage1().equals(dataset.getCurrentCountry().getMessage2())){
				String message1 = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part1);
				postcodeError = message1 + dataset.getCurrentCountry().getMessage1();
			}else{
				String message1 = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part1);
				String message2 = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part2);
				postcodeError = message1 + dataset.getCurrentCountry().getMessage1() + message2 + dataset.getCurrentCountry().getMessage2();
			}
		}else{
			// With an area set, the entered postcode must contain the current one; the message
			// puts in the area name and the entered postcode.
			if(dataset.getCurrentDeliveryArea() != null && !checkPostcodeIsDeliveryArea(postcodeText)){
				String message = getString(R.string.contact_page, R.string.address_section, R.string.address_delivery_area_error);
				postcodeError = message.replace("$area", dataset.getCurrentDeliveryArea().getName()).replace("$postcode", postcodeText);
			}else{
				// Cases 1 to 3 map to the not-within, minimum-amount and delivery-costs texts; 1
				// also puts in the postcode and restaurant name.
				switch (postcodeWithinDeliveryArea(postcodeText)){
					case 0:
						postcodeError = null;
						break;
					case 1:
						postcodeError = getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_not_within_error).replace("$postcode", postcodeText);
						postcodeError = postcodeError.replace("$restaurant", restaurant.getName());
						break;
					case 2:
						postcodeError = getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_minimum_error);
						break;
					case 3:
						postcodeError = getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_delivery_costs_error);
						break;
					default:
						postcodeError = "";
						break;
				}
			}
		}
		return postcodeError;
	}

	
	/*
	 * Validates if the string postcode input matches the postcode pattern text from the dataset.
	 * @return true if input string matches postcode pattern text.
	 */
	public boolean checkPostcode(String postcode){
		// Uses the country's second pattern when present, else the first, and requires a
		// whole-string match. Without a current country, every postcode fails.
		boolean matches = false;
		if(dataset.getCurrentCountry() != null){
			Pattern pattern;
			if(dataset.getCurrentCountry().getPregMatch2() != null){
				pattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch2());				
			}else{
				pattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch1());
			}
			Matcher matcher = pattern.matcher(postcode);
			matches = matcher.matches();
		}
		return matches;
	}

	
	/*
	 * Checks if the postcode input contains the currently selected postcode.
	 * @return true if input string contains the current postcode.
	 */
	public boolean checkPostcodeIsDeliveryArea(String postcode){
		// Normalises both postcodes as in loginUserSuccessfull and checks containment, not
		// equality. Example without a third pattern: "1234AB" contains "1234", so it passes.
		String s = postcode.trim().replaceAll("\\n","").toUpperCase(Locale.ENGLISH);
		String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
		if(dataset.getCurrentCountry().getPregMatch3() != null){
			s = matchPostcode(s.replaceAll(" ", ""));
			current_postcode = current_postcode.replaceAll(" ", "");
			current_postcode = matchPostcode(current_postcode);
		}		
		return s.contains(current_postcode);
	}

	
	/**
	 * Change dataset and restaurant objects for testing reasons
	 * @param dataset 
	 * @param restaurant
	 */
	public void replaceDataForTesting(Dataset dataset, Restaurant restaurant){
		// Replaces the dataset and restaurant fields directly, without any of the loading done in
		// layoutLoaded.
		this.dataset = dataset;
		this.restaurant = restaurant;
	}

	
	/**
	 * Verify if introduced postcode is within delivery area
	 * @param postcode
	 * @return 0 if the postcode can be used, 1 if it is outside the delivery area,
	 * 2 if its minimum amount differs, 3 if its delivery costs differ
	 */
	public int postcodeWithinDeliveryArea(String postcode){
		// Compares the entered postcode with the current one after the same normalising. An equal
		// postcode, or a restaurant without postcode costs, gives 0. Otherwise the first cost area
		// listing the postcode decides the result, and a postcode in no area gives 1.
		int result = 0;
		String s = postcode.trim().replaceAll("\\n","").toUpperCase(Locale.ENGLISH);
		String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
		if(dataset.getCurrentCountry().getPregMatch3() != null){
			s = matchPostcode(s.replaceAll(" ", ""));
			current_postcode = current_postcode.replaceAll(" ", "");
			current_postcode = matchPostcode(current_postcode);
		}
		// The result starts at 1 here, so only a listed postcode can lower it.
		if(!s.equals(current_postcode) && restaurant.getPostcodeCosts() != null){
			result = 1;
			for(PostcodeArea postcodeArea : restaurant.getPostcodeCosts()){
				if(postcodeArea.getPostcodeList().contains(s)){
					if(restaurant.getMinimumAmount().compareTo(postcodeArea.getMinimumAmount()) == 0){
						result = 0;
						// With an equal minimum, the delivery costs for the cart total minus
						// discounts are computed with both cost tables. Example: 2.50 under the
						// current table and 3.00 under the area's gives 3; a different minimum
						// gives 2.
						BigDecimal total = CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), false);
						BigDecimal total_discounts = CartTools.calculateAllDiscounts(restaurant, null, dataset.getOrderingMode(), false);
						total = total.subtract(total_discounts);
						BigDecimal used_delivery_costs = CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), total);
						BigDecimal countDeliveryCosts = CartTools.calculateDeliveryCosts(postcodeArea.getDeliveryCosts(), total);
						if(used_delivery_costs.compareTo(countDeliveryCosts) != 0) result = 3;		
					}else{
						result = 2;
					}
					break;
				}
			}
		}
		return result;
	}

	
	/**
	 * Checks if all products were available based on specific time of the day.
	 * @return String with error message
	 */
	public String checkProductWithinDeliveryTime(){
		// Returns an empty string when every product can be ordered at the chosen time. Otherwise
		// it returns the error text with the product name and its times filled in.
		String message = "";
		try {
			 DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			 Calendar currentDeliveryTime = Calendar.getInstance();
			 String delivery = ((ContactFormContent) content).getSelectedDeliveryTime();
			 // The ASAP label uses the server time. Any other label is looked up in
			 // deliveryTimesDateFormat, so it must come from the last setTimes run.
			 if(delivery.equals(getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_asap))){
				 currentDeliveryTime.setTime(dfm.parse(dataset.getServerTime()));
			 }else{
				 currentDeliveryTime.setTime(deliveryTimesDateFormat.get(delivery));
			 }
			 // A non-null result carries "product" and "times" entries, which replace the
			 // placeholders.
			 Map<String, String> product = restaurant.checkProductWithinDeliveryTime(dataset.getServerTime(), currentDeliveryTime);
			 if(product != null){
				 message = getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_product_time_error);
				 message = message.replace("$product", product.get("product"));
				 message = message.replace("$times", product.get("times"));
			 }
		 } catch (ParseException e) {
			e.printStackTrace();
		 }
		return message;
	}

	
	/**
	 * Update order button enabled status
	 */
	public void updateOrderButton(){
		// Pickup only needs a non-empty cart. Delivery also needs a positive cart price and a
		// total after discounts of at least the minimum. Example: price 16, discounts 2, minimum
		// 15 gives 14, so the button is disabled.
		BigDecimal price = CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), true);
		BigDecimal totalDiscount = CartTools.calculateAllDiscounts(restaurant, null, dataset.getOrderingMode(), true);
		BigDecimal totalPrice = price.subtract(totalDiscount);
		((ContactFormContent) content).enableOrderButton(
				(dataset.getOrderingMode() == Dataset.ORDER_PICKUP ||
				( price.compareTo(BigDecimal.ZERO) > 0 &&
				totalPrice.compareTo(restaurant.getMinimumAmount()) >= 0)) &&
				restaurant.getCart() != null && restaurant.getCart().size() > 0);
	}

	
	private int getOrderStatus(String currentTime){
		// Starts at 1 (closed), which is also the result when parsing fails. An open restaurant is
		// checked against the next 07:00 after the dataset's server time.
		int status = 1;
		if (!restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")){
			try {
				 DateFormat dfmcomplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				 Calendar current_time = Calendar.getInstance();
				 current_time.setTime(dfmcomplex.parse(currentTime));
				 Calendar nextDay = Calendar.getInstance();
				 nextDay.setTime(dfmcomplex.parse(dataset.getServerTime()));
				 // limit is the next 07:00 after the server time
				 if(nextDay.get(Calendar.HOUR_OF_DAY) >= 7) nextDay.add(Calendar.DATE, 1);
				 // Example: stored server time 23:30 makes the limit 07:00 the next day, and a new
				 // time of 06:59 that next morning is accepted; stored 03:00 makes the limit 07:00
				 // the same day.
				 nextDay.set(Calendar.HOUR_OF_DAY, 7);
				 nextDay.set(Calendar.MINUTE, 0);
				 if(current_time.getTime().after(nextDay.getTime())){
					 status = 2;
				 }else{
					 // An accepted time replaces the dataset's server time, so later checks use
					 // it.
					 dataset.setServerTime(currentTime);
					 status = 0;
				 }
			} catch (ParseException | NullPointerException e) {
				e.printStackTrace();
			 }
		}
		return status;
	}

	
	/**
	 * Checks the input fields, displays dialogs for possible errors and prepares the order data.
	 * @return true if all is ok
	 */
	private boolean prepareOrder() {
		// Checks the form and, when everything passes, builds currentOrder and saves the contact
		// data. On failure it shows a dialog or focuses the first bad field and calls clearOrder.
		// Returns true only when the order is ready.
		boolean everythingIsOk = true;
		// Returns false at once while orderCounter is nonzero, so a second tap during an order in
		// progress is ignored. clearOrder and the success callbacks set the counter back to 0.
		if (orderCounter != 0 || dataset.getCurrentCountry() == null) return false;
		orderCounter++;
		TakeawayAlertDialog tad = null;
		int problemField = -1;
		int orderingMode = dataset.getOrderingMode();
		// The payment method and the save-details checkbox 43 are read from the content here, so
		// later steps use the choice made at the moment of ordering.
		currentPaymentMethod = ((ContactFormContent) content).getSelectedPaymentMethod();
		recurringPaymentSelected = ((ContactFormContent) content).getCheckBoxValue(43);
		final Address address = new Address();
		String countryId = dataset.getCurrentCountry().getCountryCode();
		
		BigDecimal totalDiscount = CartTools.calculateAllDiscounts(restaurant, null, orderingMode, true);		
		// The cart total minus all discounts, rounded with CartTools.roundAmount, is compared with
		// the minimum below.
		BigDecimal total = CartTools.calculateCartTotal(restaurant.getCart(), orderingMode, true).subtract(totalDiscount);
		total = CartTools.roundAmount(total);
		
		// The cart is empty
		if (restaurant.getCart().size() == 0) {
			// An empty cart shows a short toast and stops.
			everythingIsOk = false;
			Toast.makeText(this, getString(R.string.basket_page, R.string.basket_section, R.string.basket_basket_empty),
					Toast.LENGTH_SHORT).show();
			clearOrder();
		} else if (orderingMode == 1
				&& total.compareTo(restaurant.getMinimumAmount()) < 0) {
			// Below the minimum in mode 1, a dialog with the minimum amount offers the basket.
			everythingIsOk = false;
			String msg = getString(R.string.contact_page,
					R.string.checkout_section, R.string.checkout_minimum_error);
			msg = msg.replace("$restaurant", restaurant.getName());
			msg = msg.replace("$costs", getCurrencyInstance(restaurant.getMinimumAmount()));
			final View.OnClickListener confirmListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBasket();
					closeTakeawayDialog();
				}
			};
			
			showTakeawayDialog(new TakeawayAlertDialog(this,
					getString(R.string.takeaway_page,
							R.string.dialog_section,
							R.string.dialog_notification_title), msg,
					confirmListener, null), null);
			clearOrder();
		} else {
			// The selected saved address id goes into the order even if the user edited the fields
			// afterwards.
			address.setId(selectedAddressId);
			
			if (orderingMode == 1) {
				// Country 239 sends the current city and district; other countries send the
				// upper-cased, trimmed postcode.
				if (countryId.equals("239")) {
					address.setVietnamCity(dataset.getCurrentVietnamCity());
					address.setVietnamDistrict(dataset.getCurrentVietnamDistrict());
				} else {
					address.setPostcode(((ContactFormContent) content).getEditTextValue(1).toUpperCase(Locale.ENGLISH).trim());
				}
				address.setStreet(((ContactFormContent) content).getEditTextValue(0).trim());
				
				// All extra fields are read whatever the country. getExtraAddressJSON later picks
				// the ones that apply to the country.
				address.setFlatNumber(((ContactFormContent) content).getEditTextValue(4).trim());
				address.setHouseName(((ContactFormContent) content).getEditTextValue(5).trim());
				address.setEntrance(((ContactFormContent) content).getEditTextValue(6).trim());
				address.setStock(((ContactFormContent) content).getEditTextValue(7).trim());
				address.setDoor(((ContactFormContent) content).getEditTextValue(8).trim());
				address.setAccessCode(((ContactFormContent) content).getEditTextValue(10).trim());
				address.setIntercom(((ContactFormContent) content).getEditTextValue(11).trim());
				address.setFloor(((ContactFormContent) content).getEditTextValue(9).trim());

				address.setWard(((ContactFormContent) content).getEditTextValue(12).trim());
				address.setResidence(((ContactFormContent) content).getSelectedResidence().trim());

				address.setApartmentName(((ContactFormContent) content).getEditTextValue(14).trim());
				address.setRoomNumber(((ContactFormContent) content).getEditTextValue(15).trim());
				address.setHotelName(((ContactFormContent) content).getEditTextValue(16).trim());
				address.setRoomNumber(((ContactFormContent) content).getEditTextValue(15).trim());
				address.setBuildingName(((ContactFormContent) content).getEditTextValue(17).trim());
				address.setCompoundName(((ContactFormContent) content).getEditTextValue(18).trim());
				address.setCompoundAddress(((ContactFormContent) content).getEditTextValue(19).trim());
				
				
				if (!countryId.equals("239")) {
					address.setCity(((ContactFormContent) content).getEditTextValue(2).trim());
				}
				
				// a street must have an address number and characters
				if ((!address.getStreet().matches(".*\\d+.*") || !address
						.getStreet().matches(".*[A-Za-z]+.*"))
						&& !(countryId.equals("239") && address.getStreet().length() > 0)
						&& !(countryId.equals("4") && address.getStreet().length() > 0 && address.getStreet().matches(".*[A-Za-z]+.*") && (address.getFlatNumber().length() > 0 || address.getHouseName().length() > 0))
						&& !(countryId.equals("4") && address.getStreet().length() > 0 && address.getStreet().matches(".*[A-Za-z]+.*") && (address.getFlatNumber().length() > 0 || address.getHouseName().length() > 0))
				) {
					// The street needs a digit and a letter. Country 239 passes with any non-empty
					// street, and country 4 passes with letters plus a flat number or house name.
					// Example: "Main Street" fails elsewhere but passes in country 4 with flat
					// "2". Only country 4 gets its own dialog; others just focus field 0.
					everythingIsOk = false;
					if (problemField == -1) {
						if (countryId.equals("4")) {
							tad = new TakeawayAlertDialog(this, 
									getString(R.string.takeaway_page,
												R.string.dialog_section,
												R.string.dialog_notification_title),  getString(R.string.contact_page, R.string.address_section,
													R.string.address_uk_address_error), new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													closeTakeawayDialog();
													((ContactFormContent) content).setFocussedEditText(0);
												}
											}, null);
						}
						problemField = 0;
					}
				}
				// The city is required except for 239, and focuses field 2 when it is the first
				// problem.
				if (!countryId.equals("239") && address.getCity().length() == 0) {
					everythingIsOk = false;
					if (problemField == -1) {
						problemField = 2;
					}
				}
				String addressJSONString = address.getExtraAddressJSON(countryId, dataset.isLieferserviceDE());
				
				if (addressJSONString.length() > 0) {
					try {
						// The extra address JSON must parse; a parse error blocks the order
						// without naming a field.
						JSONObjectInstrumentation.init(addressJSONString);
					} catch (JSONException e) {
						Dataset.log(e.getMessage());
						everythingIsOk = false;
					}
				}
				
				if (!countryId.equals("239")) {
					if (dataset.getCurrentDeliveryArea() != null) {
						// The current delivery area is attached to the address when one is set.
						address.setDeliveryArea(dataset.getCurrentDeliveryArea());
					}
					
					// A wrong postcode format only focuses field 1. An area mismatch shows a
					// dialog and returns false at once.
					if (!checkPostcode(address.getPostcode())) {
						everythingIsOk = false;
						if (problemField == -1) {
							problemField = 1;
						}
					} else if (dataset.getCurrentDeliveryArea() != null && !checkPostcodeIsDeliveryArea(address.getPostcode())) {
						// Check whether the postcode is within a delivery area
						String msg = getString(R.string.contact_page,
								R.string.checkout_section, R.string.checkout_delivery_area_error);
						msg = msg.replace("$area",dataset.getCurrentDeliveryArea().getName());
						msg = msg.replace("$postcode", address.getPostcode());
						final View.OnClickListener confirmListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// This button forgets the current street, city, address and
								// coordinates and opens the restaurant list for the entered
								// postcode. It passes this restaurant id and the formatted cart,
								// and clears the activities above.
								dataset.setCurrentFormattedAddress(null);
								dataset.setCurrentStreet(null);
								dataset.setCurrentCity(null);
								dataset.setSelectedLatitude(0);
								dataset.setSelectedLongitude(0);
								Intent intent = new Intent(ContactFormActivity.this,
										RestaurantListActivity.class);
								intent.putExtra("postcode", address.getPostcode());
								intent.putExtra("isGeoPostcode", false);
								intent.putExtra("restaurant_id", restaurant.getId());
								Order tempOrder = new Order();
								tempOrder.setProducts(restaurant.getCart());
								intent.putExtra("order_list", tempOrder.getFormattedOrder());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								overridePendingTransition(R.anim.anim_move_in_left,
										R.anim.anim_move_out_right);
								closeTakeawayDialog();
							}
						};
						// The other button returns focus to the postcode field.
						final View.OnClickListener cancelListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((ContactFormContent) content).setFocussedEditText(1);
								closeTakeawayDialog();
							}
						};
						
						showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
								getString(R.string.takeaway_page,
										R.string.dialog_section,
										R.string.dialog_notification_title), msg,
									cancelListener, confirmListener), null);
						clearOrder();
						return false;
					} else {
						// Results 1, 2 and 3 each show a dialog with the same two buttons and
						// return false. Result 0 goes on to the contact checks.
						switch (postcodeWithinDeliveryArea(address.getPostcode())) {
						case 1:
							// Postcode not within delivery area
							everythingIsOk = false;
							String msg = getString(R.string.contact_page,
									R.string.checkout_section, R.string.checkout_postcode_not_within_error);
							msg = msg.replace("$postcode", address.getPostcode());
							msg = msg.replace("$restaurant", restaurant.getName());
							final View.OnClickListener confirmListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dataset.setCurrentFormattedAddress(null);
									dataset.setCurrentStreet(null);
									dataset.setCurrentCity(null);
									dataset.setSelectedLatitude(0);
									dataset.setSelectedLongitude(0);
									Intent intent = new Intent(ContactFormActivity.this,
											RestaurantListActivity.class);
									intent.putExtra("postcode", address.getPostcode());
									intent.putExtra("isGeoPostcode", false);
									intent.putExtra("restaurant_id", restaurant.getId());
									Order tempOrder = new Order();
									tempOrder.setProducts(restaurant.getCart());
									intent.putExtra("order_list", tempOrder.getFormattedOrder());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left,
											R.anim.anim_move_out_right);
									closeTakeawayDialog();
								}
							};
							final View.OnClickListener cancelListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((ContactFormContent) content).setFocussedEditText(1);
									closeTakeawayDialog();
								}
							};
							
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
									getString(R.string.takeaway_page,
											R.string.dialog_section,
											R.string.dialog_notification_title), msg,
										cancelListener, confirmListener), null);
							clearOrder();
							return everythingIsOk;
						case 2:
							// Minimum order amount is not reached
							everythingIsOk = false;
							final View.OnClickListener confirmListener2 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dataset.setCurrentFormattedAddress(null);
									dataset.setCurrentStreet(null);
									dataset.setCurrentCity(null);
									dataset.setSelectedLatitude(0);
									dataset.setSelectedLongitude(0);
									Intent intent = new Intent(ContactFormActivity.this, RestaurantListActivity.class);
									intent.putExtra("postcode", address.getPostcode());
									intent.putExtra("isGeoPostcode", false);
									intent.putExtra("restaurant_id", restaurant.getId());
									Order tempOrder = new Order();
									tempOrder.setProducts(restaurant.getCart());
									intent.putExtra("order_list", tempOrder.getFormattedOrder());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
									closeTakeawayDialog();
								}
							};
							
							final View.OnClickListener cancelListener2 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((ContactFormContent) content).setFocussedEditText(1);
									closeTakeawayDialog();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
									getString(R.string.takeaway_page,
									R.string.dialog_section,
									R.string.dialog_notification_title),
									getString(R.string.contact_page,
											R.string.checkout_section, R.string.checkout_postcode_minimum_error),
											cancelListener2, confirmListener2), null);
							clearOrder();
							return everythingIsOk;
						case 3:
							// Postcode is not within delivery costs area
							everythingIsOk = false;
							final View.OnClickListener confirmListener3 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dataset.setCurrentFormattedAddress(null);
									dataset.setCurrentStreet(null);
									dataset.setCurrentCity(null);
									dataset.setSelectedLatitude(0);
									dataset.setSelectedLongitude(0);
									Intent intent = new Intent(ContactFormActivity.this,
											RestaurantListActivity.class);
									intent.putExtra("postcode", address.getPostcode());
									intent.putExtra("isGeoPostcode", false);
									intent.putExtra("restaurant_id", restaurant.getId());
									Order tempOrder = new Order();
									tempOrder.setProducts(restaurant.getCart());
									intent.putExtra("order_list", tempOrder.getFormattedOrder());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left,
											R.anim.anim_move_out_right);
									closeTakeawayDialog();
								}
							};
							
							final View.OnClickListener cancelListener3 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((ContactFormContent) content).setFocussedEditText(1);						
									closeTakeawayDialog();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
									getString(R.string.takeaway_page,
											R.string.dialog_section,
											R.string.dialog_notification_title),
											getString(R.string.contact_page,
													R.string.checkout_section, R.string.checkout_postcode_delivery_costs_error),
													cancelListener3, confirmListener3), null);							
							clearOrder();
							return everythingIsOk;
						}
					}
				}
			} else {
				// clear all because of pickup order
				address.setStreet("");
				// For pickup, street and city are empty; the postcode, area, city and district
				// come from the dataset.
				address.setHouseNumber("");
				address.setVietnamCity(dataset.getCurrentVietnamCity());
				address.setVietnamDistrict(dataset.getCurrentVietnamDistrict());
				address.setPostcode(dataset.getCurrentPostcode() != null ? dataset.getCurrentPostcode() : "");
				address.setDeliveryArea(dataset.getCurrentDeliveryArea());
				address.setCity("");
			}

			// Name, phone and email are checked in this order, and problemField keeps the first
			// failure to focus later.
			String name = ((ContactFormContent) content).getEditTextValue(30).trim();
			
			if (name.length() == 0) {
				if (problemField == -1) {
					problemField = 30;
				}
				everythingIsOk = false;
			}
			address.setPhonenumber(((ContactFormContent) content).getEditTextValue(32).trim());
			if (address.getPhonenumber().length() == 0) {
				if (problemField == -1) {
					problemField = 32;
				}
				everythingIsOk = false;
			}
			String emailAddress = ((ContactFormContent) content).getEditTextValue(33).trim();

			if (!checkEmailAddress(emailAddress)) {			
				if (problemField == -1) {
					problemField = 33;
				}
				everythingIsOk = false;
			}

			// A label that does not parse as HH:mm, such as the ASAP text, is sent as an empty
			// time.
			String deliverytime = ((ContactFormContent) content).getSelectedDeliveryTime();

			SimpleDateFormat dfm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			try {
				dfm.parseObject(deliverytime);
			} catch (ParseException e) {
				deliverytime = "";
			}

			String paymentPart = "";
			// Index 0 means the exact total and gives an empty part. Other amounts become two
			// decimals with a dot. Example: 25 is formatted "25,00", the dots are removed and the
			// comma becomes a dot, giving "25.00".
			if (currentPaymentMethod == 0) {
				if (((ContactFormContent) content).getSelectedPaymentPart() == 0) {
					paymentPart = "";
				} else {
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
							Locale.ENGLISH);
					otherSymbols.setDecimalSeparator(',');
					otherSymbols.setGroupingSeparator('.');
					DecimalFormat twoDForm = new DecimalFormat();
					twoDForm.setDecimalFormatSymbols(otherSymbols);
					twoDForm.setMinimumFractionDigits(2);
					twoDForm.setMaximumFractionDigits(2);
					twoDForm.setGroupingUsed(false);
					twoDForm.setDecimalSeparatorAlwaysShown(true);

					paymentPart = twoDForm.format(paymentPartsMethod.get(((ContactFormContent) content).getSelectedPaymentPart()));
					paymentPart = paymentPart.replace(".", "");
					paymentPart = paymentPart.replace(',', '.');
					paymentPart = paymentPart.trim();
				}
			}
			
			String bankId = "";
			// Method 3 needs a valid bank index and a loaded list. Without one, a dialog is shown
			// and the method returns at once.
			if (currentPaymentMethod == 3) {
				int currentBank = ((ContactFormContent) content).getSelectedBank();				
				if (currentBank < 0 || dataset.getBanks() == null || dataset.getBanks().get(currentBank) == null) {
					everythingIsOk = false;
					clearOrder();
					showTakeawayDialog(new TakeawayAlertDialog(this, 
							getString(R.string.takeaway_page,
					R.string.dialog_section,
					R.string.dialog_notification_title), 
									getString(R.string.contact_page,
									R.string.checkout_section, R.string.checkout_ideal_no_bank_error),
									null, null), null);
					return everythingIsOk;
				}
				
				bankId = dataset.getBanks().get(currentBank).getBankId();
			}
			// An attached voucher that fails checkVoucherValid blocks the order and focuses field
			// 50.
			if (restaurant.getVoucher() != null && checkVoucherValid().length() > 0) {
				everythingIsOk = false;
				if (problemField == -1) {
					problemField = 50;
				}
			}

			// Country 180 and the countries covered by isLieferandoCountry require terms checkbox
			// 44.
			if ((dataset.isCountry("180") || dataset.isLieferandoCountry()) && !((ContactFormContent) content).getCheckBoxValue(44)) {
				everythingIsOk = false;
				if (problemField == -1) {
					problemField = 44;
				}
			}

			String remarks = ((ContactFormContent) content).getEditTextValue(41).trim();
			// The newsletter is sent as "1" or "0". The tracker id is the registration id only
			// when notifications and the tracker box are both on.
			String NewsLetter = (((ContactFormContent) content).isNewsLetterEnabled()) ? "1" : "0";
			String foodtracker = (dataset.isNotificationsEnabled() && ((ContactFormContent) content).isFoodTrackerEnabled()) ? dataset.getRegId() : "";
			String company = ((ContactFormContent) content).getEditTextValue(31).trim();

			// store data
			if (everythingIsOk) {
				// This map replaces all stored user data, so remarks and extras of other countries
				// are dropped until onPause writes the full set again.
				HashMap<String, String> userdata = new HashMap<String, String>();
				userdata.put("Name", name);					
				userdata.put("Companyname", company);
				userdata.put("Phonenumber", address.getPhonenumber());
				dataset.setEmail(emailAddress);			
				userdata.put("FullAddress", address.getStreet());
				if (countryId.equals("239")) {
					userdata.put("VietnamCity", dataset.getCurrentVietnamCity().getNodeId());
					userdata.put("VietnamDistrict", dataset.getCurrentVietnamDistrict().getNodeId());
					userdata.put("Ward", address.getWard());
					userdata.put("Residence", address.getResidence());
					userdata.put("ApartmentName", address.getApartmentName());
					userdata.put("Floor", address.getFloor());
					userdata.put("RoomNumber", address.getRoomNumber());
					userdata.put("HotelName", address.getHotelName());
					userdata.put("BuildingName", address.getBuildingName());
					userdata.put("CompoundName", address.getCompoundName());
					userdata.put("CompoundAdress", address.getCompoundAddress());
				} else {
					userdata.put("Postcode", address.getPostcode());				
					userdata.put("City", address.getCity());
					if (countryId.equals("4")) {
						userdata.put("Flatnumber", address.getFlatNumber());
						userdata.put("Housename", address.getHouseName());
					}  else if (countryId.equals("5")){
						userdata.put("Entrance", address.getEntrance());
						userdata.put("Stock", address.getStock());
						userdata.put("Door", address.getDoor());
					} else if (countryId.equals("8")) {
						userdata.put("Housename", address.getHouseName());
						userdata.put("Flatnumber", address.getFlatNumber());
						userdata.put("Accesscode", address.getAccessCode());
						userdata.put("Intercom", address.getIntercom());
						userdata.put("Floor", address.getFloor());
					} else if (countryId.equals("180")) {
						userdata.put("Flatnumber", address.getFlatNumber());
						userdata.put("Accesscode", address.getAccessCode());
						userdata.put("Floor", address.getFloor());
					} else if (countryId.equals("2") && !dataset.isLieferserviceDE()) {
						userdata.put("Floor", address.getFloor());
					} 
				}
				dataset.setUserData(userdata);
				dataset.writeUserData();

				// store for continued order
				currentOrder = new Order();
				// The order keeps everything the later steps need. Delivery method is "0" for mode
				// 1 and "1" otherwise, and getServerTime parses it back as the ordering mode.
				currentOrder.setName(name);
				currentOrder.setCompanyName(company);
				currentOrder.setAddress(address);
				currentOrder.setEMail(emailAddress);
				currentOrder.setDeliveryTime(deliverytime);

				currentOrder.setPaymentPart(paymentPart);
				// currentPaymentMethod -> determines the payment method.
				currentOrder.setPaymentMethod(Integer.toString(currentPaymentMethod));

				currentOrder.setBankId(bankId);
				currentOrder.setRemarks(remarks);
				currentOrder.setProducts(restaurant.getCart());
				currentOrder.setFoodTrackerId(foodtracker);
				currentOrder.setNewsLetter(NewsLetter);
				currentOrder.setRestaurant(restaurant);
				currentOrder.setDeliveryMethod(orderingMode == 1 ? "0" : "1");
			} 
			// A prepared dialog (only the country 4 street case) takes priority; otherwise the
			// first problem field gets focus. clearOrder then frees the button.
			if (!everythingIsOk) {
				if (orderCounter != 0) {
				 	if (tad != null) {
						this.showTakeawayDialog(tad, null);
				 	} else {
				 		if (problemField > -1) {
						((ContactFormContent) content).setFocussedEditText(problemField);
				 		}
				 	}
				 	clearOrder();
				}
			}
		}
		return everythingIsOk;
	}

    /**
     * Method 30 shows a loading dialog and, after prepareOrder passes, loads the masked wallet
     * when the wallet is ready, or opens the wallet app and clears the order. Every other method
     * goes straight to getServerTime.
     */
    public void placeOrder() {
        // payment method 30 is Android Pay
        if (currentPaymentMethod == 30) {
            this.showProgressDialog(
                    this.getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_loading_title),
                    this.getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_loading_message), null);

            if (prepareOrder()) {
                if (isReadyToAndroiPay) {
                    //We have all data we need, we can proceed to show the masked wallet.
                    Wallet.Payments.loadMaskedWallet(mGoogleApiClient, generateMaskedWalletRequest(), 888);
                } else {
                    //not ready for android pay checkout yet, let's start AP app and follow infos from there.
                    startAndroidPayApp();
                    clearOrder();
                    this.dismissProgressDialog();
                }
            } else {
                this.dismissProgressDialog();

            }

        } else {
            if (prepareOrder()) getServerTime();
        }

    }

    /**
     * Requests the current server time and the restaurant's open status, checks the order
     * against them and then either processes the order or shows an error and clears the order.
     * Note: This method will use order values that prepareOrder() method has set.
     */
    private void getServerTime() {
        // Checks the order against fresh server time and open status before it is sent. Needs
        // currentOrder from prepareOrder, whose delivery method becomes the ordering mode
        // parameter.
        ServerTimeRequestParameter param = new ServerTimeRequestParameter();
        param.setCountry(dataset.getCurrentCountry());
        param.setRestaurant(restaurant);
        param.setOrderingMode(Integer.parseInt(currentOrder.getDeliveryMethod()));

        dataset.getRequestHelper().sendServerTimeRequest(param, new RequestEventHandler(this) {

            @Override
            public void onResult(RequestResult result) {
                processEmergencyMessage(result);

                ServerTimeRequestResult res = (ServerTimeRequestResult) result;
                String restaurantopenclosed = res.getRestaurantOpenStatus();
                // The open status is updated before getOrderStatus reads it.
                if (restaurantopenclosed != null)
                    restaurant.setOpenClosed(restaurantopenclosed, dataset.getOrderingMode());
                int orderStatus = getOrderStatus(res.getServerTime());

                // A failed status is reported through this handler's own onError. Its code is the
                // title text, not "-2", so the generic dialog shows the message and the order is
                // cleared.
                if (orderStatus != 0) {
                    RequestError error = new RequestError();
                    error.setErrorCode(getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_notification_title));

                    switch (orderStatus) {

                        case 1:

                            //get error string + replace variable
                            String restClosed = getString(R.string.menu_page, R.string.menu_section, R.string.menu_restaurant_closed);
                            restClosed = restClosed.replace("$restaurant", restaurant.getName());

                            error.setErrorMessage(restClosed);
                            break;
                        case 2:
                            error.setErrorMessage(getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_connection_problem_message));
                            break;
                        default:
                            error.setErrorMessage("");
                            break;
                    }
                    onError(error);
                } else //Server timestamp and orders scheduled time are ok, processing the order.

                    if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()
                            && dataset.getUserInfo().getPassword() == null && recurringPaymentSelected && recurringPaymentValues.get(currentPaymentMethod) != null
                            && recurringPaymentValues.get(currentPaymentMethod) == 20) {
                        // Logged-in users with stored secured details (state 20), the save box on
                        // and no password in memory are asked for it first. reenterPassword
                        // continues with this method.
                        showTakeawayDialog(new PasswordDialog(ContactFormActivity.this,
                                PasswordDialog.Mode.REENTER_RECURRING), null);

                    } else
                        processOrder();

            }

            @Override
            public void onError(RequestError error) {

                if (error.getErrorCode().equals("-2")) {

                    final View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activityOutofDate();
                        }
                    };

                    showTakeawayDialog(new TakeawayAlertDialog(
                            ContactFormActivity.this,
                            getString(R.string.takeaway_page,
                                    R.string.dialog_section,
                                    R.string.dialog_connection_problem_title),
                            getString(R.string.takeaway_page,
                                    R.string.dialog_section,
                                    R.string.dialog_connection_problem_message), onClick, null),
                            null);
                } else
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
                            error.getErrorMessage(),
                            null, null), null);

                // Every error here ends with clearOrder.
                clearOrder();
            }

        });
    }

	// Process order data
	private void processOrder()
	{
		// Every product must be orderable at the chosen time; otherwise field 40 gets focus and
		// the message is shown.
		String productTimesMessage = checkProductWithinDeliveryTime();

		if (currentOrder != null && productTimesMessage.length() == 0)
		{
			// For guests, the local order history stored under the email and country code is
			// removed before ordering.
			if (dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn())
			{
				OrderDataSource ods = new OrderDataSource(this);
				ods.open();
				ods.removeOrderHistory(dataset.getEmail(), dataset.getCurrentCountry().getCountryCode());
				ods.close();
			}
			// Methods 3, 18, 6, 16, 15, 30 and 31 use the online payment request. Methods 0, 2, 4,
			// 20 and 13 use the plain order request. An id in neither set sends no request.
			if( currentPaymentMethod != 3 && currentPaymentMethod != 18 &&
			currentPaymentMethod != 6 &&  currentPaymentMethod != 16 &&
			currentPaymentMethod != 15 && currentPaymentMethod != 30 &&
			currentPaymentMethod != 31)
			{
				if ((currentPaymentMethod == 0
						|| currentPaymentMethod == 2
						|| currentPaymentMethod == 4
						|| currentPaymentMethod == 20
						|| currentPaymentMethod == 13))
				{
					// The plain order carries the order, account, client id, language and the same
					// coordinate choice as getRestaurantDataCheckout.
					final OrderRequestParameter params = new OrderRequestParameter();
					params.setCountry(dataset.getCurrentCountry());
					params.setUserAccount(dataset.getUserInfo());
					params.setClientId(dataset.getClientID());
					params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
					params.setOrder(currentOrder);
					if(canUseGPSLatLng())
					{
						//GPS values are valid
						params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
						params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));
					}
					else
					{
						params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
						params.setLatitude(Double.toString(dataset.getSelectedLatitude()));
					}
					dataset.getRequestHelper().sendOrderRequest(params, new RequestEventHandler(this)
					{
						@Override
						public void onResult(RequestResult result)
						{
							// Reset order state, then put the current order back into the dataset
							Order tempOrder = currentOrder;
							currentOrder = null;
							dataset.setCurrentOrder(null);
							orderCounter = 0;
							dataset.setCurrentOrder(tempOrder);
							processEmergencyMessage(result);

							OrderRequestResult orderResult = (OrderRequestResult) result;

							String ordernumber = orderResult.getOrderNumber();
							dataset.getCurrentOrder().setOrderNumber(ordernumber);

							// A returned client id is stored only when none is stored yet and the
							// user is a guest.
							String clientID = ((OrderRequestResult) result).getClientId();
							//Save clientId if user isn't logged in
							if (dataset.getClientID() == null || dataset.getClientID().length() == 0)
							{
								if (dataset.getCurrentCountry() != null && (dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn()))
								{
									dataset.writeClientID(clientID);
								}
							}
							Intent intent = new Intent(getApplicationContext(), OrderOverviewActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
							orderCounter = 0;
							currentOrder = null;
						}

						@Override
						public void onError(RequestError error)
						{
							// Voucher errors are checked before the login codes;
							// processVoucherError returns null for other codes, so those fall
							// through.
							if (error.getErrorCode().equals("-2"))
							{
								View.OnClickListener onClick = new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										activityOutofDate();
									}
								};
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_connection_problem_title), getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_connection_problem_message), onClick, null), null);
							}
                            else if(restaurant.getVoucher() != null && processVoucherError(error) != null)
                            {
                                showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
                                        R.string.dialog_section, R.string.dialog_notification_title), processVoucherError(error), null, null), null);
                            }
							else if (error.getErrorCode().equals("5101") 
									|| error.getErrorCode().equals("5102"))
							{
								if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
								{
									logoutUser();
								}
								View.OnClickListener onClick = new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										closeTakeawayDialog();
										openDrawer();
									}
								};
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
										R.string.dialog_section, R.string.dialog_notification_title), getString(R.string.takeaway_page,
										R.string.login_dialog_section, R.string.login_login_failed), onClick, null), null);
							}
							else if (error.getErrorCode().equals("5103"))
							{
								if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
								{
									logoutUser();
								}
								View.OnClickListener onClick = new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										closeTakeawayDialog();
										openDrawer();
									}
								};
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
										R.string.dialog_section, R.string.dialog_notification_title), getString(R.string.takeaway_page,
										R.string.login_dialog_section, R.string.login_session_expired), onClick, null), null);
							}
                            else
							{
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), error.getErrorMessage(), null, null), null);
							}
							clearOrder();
						}
					});
				}
			}
			else
			{
				// The online request carries the same data as the plain order plus the saver
				// settings below.
				final OrderWithOnlinePaymentRequestParameter params = new OrderWithOnlinePaymentRequestParameter();
				params.setCountry(dataset.getCurrentCountry());
				params.setUserAccount(dataset.getUserInfo());
				params.setClientId(dataset.getClientID());
				params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
				params.setOrder(currentOrder);

				if(canUseGPSLatLng())
				{
					//GPS values are valid
					params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
					params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));
				}
				else
				{
					params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
					params.setLatitude(Double.toString(dataset.getSelectedLatitude()));	
				}

				// A method with saving enabled sends 2 when no state was fetched. It sends 0 when
				// the box is off or the state is 0, and sends 20 as 2 with the security flag.
				// Example: state 20 with the box on gives value 2 and security required.
				if (isRecurringPayment(currentPaymentMethod))
				{
					int recurringPaymentValue = 2;
					if (recurringPaymentValues.containsKey(currentPaymentMethod))
					{
						recurringPaymentValue = recurringPaymentValues.get(currentPaymentMethod);
					}

					if (!recurringPaymentSelected || recurringPaymentValue == 0)
					{
						recurringPaymentValue = 0;
						params.setRecurringPaymentValue(recurringPaymentValue);
					}
					else
					{
						// 20 means recurring payment with payment security
						if (recurringPaymentValue == 20)
						{
							recurringPaymentValue = 2;
							params.setPaymentSecurityRequired(true);
						}
						params.setRecurringPaymentValue(recurringPaymentValue);
					}
				}

				dataset.getRequestHelper().sendOrderWithOnlinePaymentRequest(params,  new RequestEventHandler(this)
				{

					@Override
					public void onResult(RequestResult result)
					{
						// Reset order state, then put the current order back into the dataset
						Order tempOrder = currentOrder;
						currentOrder = null;
						dataset.setCurrentOrder(null);
						orderCounter = 0;
						dataset.setCurrentOrder(tempOrder);
						processEmergencyMessage(result);

						Intent intent;
						OrderWithOnlinePaymentRequestResult resResult = (OrderWithOnlinePaymentRequestResult) result;
						Order order = dataset.getCurrentOrder();

						// The password is dropped after an online order is accepted.
						if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
						{
							dataset.getUserInfo().setPassword(null);
						}

						// Method 30 opens FinishPaymentActivity with the token and keeps the
						// returned URL as the unique payment id. A successful saved-details
						// payment stores that field as the order number and opens the overview.
						// Otherwise the payment URL and external flag go to
						// ReservePaymentActivity.
						if (currentPaymentMethod == 30)
						{
							// Keep the returned url as unique payment id

							intent = new Intent(ContactFormActivity.this, FinishPaymentActivity.class);
							intent.putExtra("android_pay_token", androidPayToken);
							order.setUniquePaymentId(resResult.getPaymenyUrl());

						}
						else if(resResult.isRecurringPaymentSuccessful())
						{
							order.setOrderNumber(resResult.getPaymenyUrl());
							intent = new Intent(getApplicationContext(), OrderOverviewActivity.class);
						}
						else
						{
							intent = new Intent(getApplicationContext(), ReservePaymentActivity.class);
							order.setPaymentUrl(new Pair<String, Boolean>(resResult.getPaymenyUrl(), resResult.isExternalPayment()));
						}

						startActivity(intent);
						overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_top);
					}

					@Override
					public void onError(RequestError error)
					{
						// For codes "0610", "1810", "3013" and "3113", "$start" and "$end" are
						// replaced by the error's start and end values; "3112", "3114" and "3115"
						// use fixed texts.
						if (error.getErrorCode().equals("-2"))
						{
							View.OnClickListener onClick = new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									activityOutofDate();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_connection_problem_title), getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_connection_problem_message), onClick, null), null);
						}
						else if(restaurant.getVoucher() != null && processVoucherError(error) != null)
						{
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), processVoucherError(error), null, null), null);
						}
						else if (error.getErrorCode().equals("0610"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_creditcard_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("1810"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_paypal_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("3013"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_android_pay_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("3113"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_payu_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("3114"))
						{
							
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), getString(R.string.contact_page, R.string.payment_section,
										R.string.payment_payu_network_error), null, null), null);
							
						}
						else if (error.getErrorCode().equals("3115"))
						{
							
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), getString(R.string.contact_page, R.string.payment_section,
										R.string.payment_payu_unavailable_error), null, null), null);
							
						}
						else if (error.getErrorCode().equals("3112"))
						{						
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), getString(R.string.contact_page, R.string.payment_section,
										R.string.payment_payu_not_available), null, null), null);
						}
						else if(error.getErrorCode().equals("5101"))
						{
							// "5101" clears the password and asks for it again, then returns
							// before clearOrder. currentOrder stays set, so reenterPassword can
							// run getServerTime with it.
							if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
							{
								dataset.getUserInfo().setPassword(null);
							}
							Toast.makeText(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.login_dialog_section,
									R.string.login_login_failed), Toast.LENGTH_SHORT).show();

							//open password dialog
							showTakeawayDialog(new PasswordDialog(ContactFormActivity.this, PasswordDialog.Mode.REENTER_RECURRING), null);
							return;
						}
						else if (error.getErrorCode().equals("5102") || error.getErrorCode().equals("5103"))
						{
							// "5102" and "5103" log the user out and show the matching text; the
							// button opens the drawer.
							if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
							{
								logoutUser();
							}

							View.OnClickListener onClick = new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									closeTakeawayDialog();
									openDrawer();
								}
							};
							String message = "";
							if (error.getErrorCode().equals("5102"))
							{
								message = getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_login_failed);
							}
							else if (error.getErrorCode().equals("5103"))
							{
								message = getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_session_expired);
							}
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), message, onClick, null), null);
						}
						else
						{
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), error.getErrorMessage(), null, null), null);
						}
						clearOrder();
					}

				});
			}
		}
		else
		{
			((ContactFormContent)content).setFocussedEditText(40);
			showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
					R.string.dialog_notification_title), productTimesMessage, null, null), null);
			clearOrder();
		}
	}

    /**
     * Resets the order state so prepareOrder accepts the next tap, and drops a logged-in user's
     * password from memory.
     */
    public void clearOrder() {
        currentOrder = null;
        dataset.setCurrentOrder(null);
        orderCounter = 0;
        if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()) dataset.getUserInfo().setPassword(null);
    }

    @Override
    public void updateBasket(final boolean animate, final boolean fillRestaurantInfo) {
        // The method is read before the basket update, so the basket shows costs for the current
        // choice. The parent's update runs on the UI thread.
        currentPaymentMethod = ((ContactFormContent) content).getSelectedPaymentMethod();
        basket.setPaymentMethod(getSelectedPaymentMethod());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactFormActivity.super.updateBasket(animate, fillRestaurantInfo);
            }
        });
        if (restaurant != null) {
            updateOrderButton();
            selectedDeliveryTime = ((ContactFormContent) content).getSelectedDeliveryTime();
            // The payment part is reset to zero and read again from the content only when method 0
            // is offered; the bank is read when method 3 is offered.
            selectedPaymentPart = BigDecimal.ZERO;
            if (paymentMethods != null && !paymentMethods.isEmpty()) {
                for (Pair<Integer, String> paymentMethod : paymentMethods) {
                    if (paymentMethod.first == 0) {
                        int selectedPaymentPartIndex = ((ContactFormContent) content).getSelectedPaymentPart();
                        if (paymentPartsMethod != null && selectedPaymentPartIndex < paymentPartsMethod.size()) {
                            selectedPaymentPart = paymentPartsMethod.get(selectedPaymentPartIndex);
                        }
                    } else if (paymentMethod.first == 3) {
                        selectedBank = ((ContactFormContent) content).getSelectedBank();
                    }
                }
            }
            // fillRestaurantInfo calls updateBasket(false, false), so passing true here causes one
            // rebuild, not a loop.
            if (fillRestaurantInfo) {
                fillRestaurantInfo();
            }
            if (restaurant.getVoucher() != null) {
                setVoucherMessage();
            }
        }
    }

    @Override
    public void setOrderingMode(final int mode, final boolean showNotification) {
        super.setOrderingMode(mode, showNotification);
        if (mode == 1) {
            ((ContactFormContent) content).clearMap();
        }
        if (restaurant != null) {
            // A restaurant value of 2, or one equal to the new mode, goes on to
            // basket.checkContents. Any other value shows the unavailable dialog, with the pickup
            // text for mode 3.
            final int restaurantMode = Integer.parseInt(restaurant.getOrderMethods());
            if (restaurantMode != 2 && restaurantMode != mode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text;
                        if (mode == 3) {
                            text = getString(R.string.menu_page, R.string.menu_section, R.string.menu_pickup_restaurant_unavailable);
                        } else {
                            text = getString(R.string.menu_page, R.string.menu_section, R.string.menu_delivery_restaurant_unavailable);
                        }
                        text = text.replace("$restaurant", restaurant.getName());
                        showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), text,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // One button keeps the mode and resets the header texts.
                                        // The other stores the new mode and returns to the
                                        // restaurant list, clearing the activities above.
                                        closeTakeawayDialog();
                                        header.resetTexts();
                                    }
                                }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeTakeawayDialog();
                                dataset.setOrderingMode(mode);
                                Intent intent = new Intent(ContactFormActivity.this, RestaurantListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
                            }
                        }), null);
                    }
                });
            } else {
                basket.checkContents(mode, showNotification);
            }
        }
    }

    @Override
    public void switchOrderingMode(int mode, boolean showNotification) {
        // After the switch, the first delivery time is selected, the button is updated and the
        // form scrolls to the top, all on the UI thread.
        super.switchOrderingMode(mode, showNotification);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ContactFormContent) content).setSelectedDeliveryTimeIndex(0);
                updateOrderButton();
                content.scrollToTop();
            }
        });
    }

    public Pair<Integer, String> getSelectedPaymentMethod() {
        // Linear search by id; returns null when the list is not built yet or the current method
        // is not offered.
        if (paymentMethods != null) {
            for (Pair<Integer, String> paymentMethod : paymentMethods) {
                if (paymentMethod.first == currentPaymentMethod) {
                    return paymentMethod;
                }
            }
        }
        return null;
    }

    @Override
    public void onShowMapAnimationEnd() {
        // With an order history bundle the parent handles the map; otherwise the map shows only
        // this restaurant, in pickup style for pickup mode.
        if (getOrderHistoryBundle() != null) {
            super.onShowMapAnimationEnd();
        } else {
            content.setMapView(new ArrayList<Restaurant>(Arrays.asList(restaurant)), false, dataset.getOrderingMode() == Dataset.ORDER_PICKUP);
        }
    }

    /**
     * The bank index is read before fillRestaurantInfo rebuilds the pickers, so the same bank
     * stays selected.
     */
    public void removeVoucher() {
        restaurant.setVoucher(null);
        ((ContactFormContent) content).removeVoucherMessage();
        if (((ContactFormContent) content).getSelectedPaymentMethod() == 3) {
            selectedBank = ((ContactFormContent) content).getSelectedBank();
        }
        fillRestaurantInfo();
    }

    /**
     * Sends the code with site, restaurant, email, client id and the cart's product ids for
     * voucher checking.
     */
    public void checkVoucher(String code) {
        CheckVoucherRequestParameter params = new CheckVoucherRequestParameter();
        params.setVoucherCode(code);
        params.setSiteCode(dataset.getCurrentCountry().getSiteCode());
        params.setRestaurantId(restaurant.getId());
        params.setEmailAddress(dataset.getEmail());
        params.setCustomerId(dataset.getClientID());
        params.setProductIds(restaurant.getVoucherProductIds());
        dataset.getRequestHelper().sendCheckVoucherRequest(params, new RequestEventHandler(this) {
            @Override
            public void onResult(RequestResult result) {
                // A returned voucher is attached, and the message, payment methods and basket are
                // rebuilt. A null voucher changes nothing.
                Voucher v = ((CheckVoucherRequestResult) result).getVoucher();
                if (v != null) {
                    restaurant.setVoucher(v);
                    setVoucherMessage();
                    if (((ContactFormContent) content).getSelectedPaymentMethod() == 3) {
                        selectedBank = ((ContactFormContent) content).getSelectedBank();
                    }
                    setPaymentMethods();
                    updateBasket(false, false);
                }
            }

            @Override
            public void onError(RequestError error) {
                // Known voucher codes show their text; other codes show the server message. Both
                // dialogs close on their button.
                if (error.getErrorCode().equals("-2")) {
                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activityOutofDate();
                        }
                    };
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title), getString(
                            R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_message), onClick, null), null);
                } else if (processVoucherError(error) != null) {
                    String errorMessage = processVoucherError(error);
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), errorMessage,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeTakeawayDialog();
                                }
                            }, null),
                            null);
                } else {
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), error.getErrorMessage(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeTakeawayDialog();
                                }
                            }, null),
                            null);
                }
            }
        });
    }

    private void setVoucherMessage() {
        String message = getVoucherMessage();
        ((ContactFormContent) content).setVoucherMessage(message);
    }

    /**
     * Returns null for codes outside "1301" to "1322", so callers can fall back to other handling.
     * Codes 1302, 1306, 1310, 1311, 1312 and 1317 put the server's message text into the
     * placeholder.
     */
    private String processVoucherError(RequestError error) {
        String errorMessage = null;
        if (error.getErrorCode().equals("1301")) {
            // Invalid voucher code
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_code_invalid);
        } else if (error.getErrorCode().equals("1302")) {
            // Expired voucher
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_expired);
            errorMessage = errorMessage.replace("$expiration", error.getErrorMessage());
        } else if (error.getErrorCode().equals("1303")) {
            // Voucher count is 0
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_count_zero);
        } else if (error.getErrorCode().equals("1304")) {
            // Voucher credit is 0
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_credit_zero);
        } else if (error.getErrorCode().equals("1305")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1306")) {
            // The minimum order value is not reached
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_minimum_error);
            errorMessage = errorMessage.replace("$minimum", error.getErrorMessage());
        } else if (error.getErrorCode().equals("1307")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1308")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1309")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_timeout);
        } else if (error.getErrorCode().equals("1310")) {
            // Product error
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_product_error);
            errorMessage = errorMessage.replace("$product", error.getErrorMessage());
        } else if (error.getErrorCode().equals("1311")) {
            // Not restaurant error
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_restaurant_error);
            errorMessage = errorMessage.replace("$restaurant", error.getErrorMessage());
        } else if (error.getErrorCode().equals("1312")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_restaurant_error);
            errorMessage = errorMessage.replace("$restaurant", error.getErrorMessage());
        } else if (error.getErrorCode().equals("1313")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1314")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1315")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_ip_error);
        } else if (error.getErrorCode().equals("1316")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_newcustomer_error);
        } else if (error.getErrorCode().equals("1317")) {
            // Voucher has not yet reached its start date
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_not_started);
            errorMessage = errorMessage.replace("$start", error.getErrorMessage());
        } else if (error.getErrorCode().equals("1318")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1319")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        } else if (error.getErrorCode().equals("1320")) {
            // The voucher code has already been used.
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_already_used);
        } else if (error.getErrorCode().equals("1321")) {
            // Frozen voucher
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_freeze_error);
        } else if (error.getErrorCode().equals("1322")) {
            errorMessage = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_unknown_error);
        }
        return errorMessage;
    }

    /**
     * Needs an attached voucher. An invalid voucher returns the error from checkVoucherValid;
     * otherwise the text describes the voucher value, the amount used and any rest to pay.
     */
    private String getVoucherMessage() {
        Voucher v = restaurant.getVoucher();
        String message = checkVoucherValid();
        if (message.length() == 0) {
            message = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_voucher_added);
            String amount;
            // Type "1" shows the initial credit and adds the remaining credit when the two differ.
            // Other types show a percentage, for example 12.50 as "12.5%", or a fixed amount.
            if (v.getType().equals("1")) {
                amount = getCurrencyInstance(v.getInitialCredit());
                if (v.getInitialCredit() != v.getCurrentCredit()) {
                    message += " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_credit_remaining);
                    message = message.replace("$credit", getCurrencyInstance(v.getCurrentCredit()));
                }
            } else {
                if (v.getDiscountPercentage().compareTo(BigDecimal.ZERO) > 0) {
                    DecimalFormat decimalFormat = new DecimalFormat("###.##");
                    amount = decimalFormat.format(v.getDiscountPercentage()) + "% " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_discount_voucher);
                } else {
                    amount = getCurrencyInstance(v.getDiscountAmount()) + " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_discount_voucher);
                }
            }
            message = message.replace("$amount", amount);
            // Both totals use the basket's method id, or -1. The first is computed with false and
            // the second with true; the second is shown as the rest to pay, but only when the
            // voucher discount is smaller than the first.
            BigDecimal totalPrice = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), false,
                    basket.getPaymentMethod() != null ? basket.getPaymentMethod().first : -1);
            BigDecimal remainingPrice = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, basket.getPaymentMethod() != null ? basket.getPaymentMethod().first : -1);
            BigDecimal voucherDiscount = CartTools.calculateVoucherDiscountAmount(restaurant.getVoucher(), restaurant.getCart(), totalPrice);
            message += " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_credit_spent);
            message = message.replace("$spent", getCurrencyInstance(voucherDiscount));
            if (voucherDiscount.compareTo(totalPrice) < 0) {
                message += " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_remaining_payment);
                message = message.replace("$remaining", getCurrencyInstance(remainingPrice));
            }
        }
        return message;
    }

    /**
     * Returns an empty string when the voucher fits the cart. The total after discounts, plus
     * delivery costs in delivery mode, must reach the voucher minimum. Example: 12 plus 2.50
     * delivery against a minimum of 15 fails.
     */
    private String checkVoucherValid() {
        Voucher v = restaurant.getVoucher();
        String voucherError = "";
        BigDecimal totalPrice = CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), true);
        BigDecimal totalDiscount = CartTools.calculateAllDiscounts(restaurant, null, dataset.getOrderingMode(), true);
        totalPrice = totalPrice.subtract(totalDiscount);
        if (restaurant.getDeliveryCosts() != null && dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
            BigDecimal totalDeliveryCosts = CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), totalPrice);
            totalPrice = totalPrice.add(totalDeliveryCosts);
        }
        if (totalPrice.compareTo(v.getMinimumAmount()) < 0) {
            voucherError = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_minimum_error);
            voucherError = voucherError.replace("$minimum", getCurrencyInstance(v.getMinimumAmount()));
        } else if (v.getProductId() != null) {
            //ensure product is in cart
            boolean foundProduct = false;
            for (Product p : restaurant.getCart()) {
                // A product voucher needs a cart item whose selected size id equals the voucher's
                // product id.
                if (p.getSelectedSize().getSizeid().equals(v.getProductId())) {
                    foundProduct = true;
                    break;
                }
            }
            if (!foundProduct) {
                // look up the missing product's name in the menu card
                String missingProduct = "";
                // The missing product's name is looked up in the menu card; when it is not found,
                // the placeholder is replaced with an empty name.
                for (Category c : restaurant.getMenucard()) {
                    for (Product p : c.getProductlist()) {
                        if (p.getSelectedSize().getSizeid().equals(v.getProductId())) {
                            missingProduct = p.getName();
                            break;
                        }
                    }
                    if (!"".equals(missingProduct)) {
                        break;
                    }
                }
                voucherError = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_product_error);
                voucherError = voucherError.replace("$product", missingProduct);
            }
        }
        return voucherError;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    @Override
    public String getPageTag() {
        return "Checkout";
    }

    /**
     * A launch extra "Terms" set to true, in the countries with terms, resets the stored terms
     * value to false. The extra is then set to false on this activity's intent, so a later read of
     * it sees false.
     */
    private void restoreTermsInstance() {
        Intent intent = getIntent();
        boolean setTermsDefault = intent.getBooleanExtra("Terms", false);
        if (setTermsDefault && (dataset.isLieferandoCountry() || dataset.isCountry("180"))) {
            setTermsPrefsValue(false);
            intent.putExtra("Terms", false);
        }
    }
}
