package com.telvinor.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;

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
import com.telvinor.android.CartTools;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.AndroidPayDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.activity.header.SmallHeader;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.externals.Tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactFormActivity extends TakeawayActivity {

	// states for paymentmethods
	public static final int	DONT_USE = 0;
	public static final int	SAVE_DETAILS = 1;
	public static final int	USE_SAVED_DETAILS = 2;
	/**
	 * Note that this value is 20 and does not follow on from the values above it.
	 */
	public static final int	USE_SECURED_SAVED_DETAILS = 20;

	/**
	 * Request codes are routed by the switch in onActivityResult, so they must differ from each
	 * other and from other request codes this activity uses.
	 */
	public static final int MASKED_WALLET_REQUEST_CODE = 888;
	public static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;
	public static final String WALLET_FRAGMENT_ID = "wallet_fragment";
	public static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1002;

	// Android Pay
	private GoogleApiClient mGoogleApiClient;
	private MaskedWallet mMaskedWallet;
	// Android Pay Token
	private String androidPayToken;

	public static final int POSTCODE_OK					= 0;
	public static final int POSTCODE_FALSE				= 1;
	public static final int POSTCODE_MINIMUM_AMOUNT_FAIL= 2;
	public static final int POSTCODE_DELIVERY_COSTS_FAIL= 3;

	private Restaurant restaurant = null;

	private static final int ORDER_OK = 0;
	private static final int RESTAURANT_CLOSED = 1;
	private static final int DAY_CHANGE = 2;

	private String selectedDeliveryTime = null;
	private ArrayList<String> delivery_times = null;
	private HashMap<String, Date> deliveryTimesDateFormat = new HashMap<String, Date>();

	private ArrayList<Pair<Integer,String>> paymentMethods = null;
	private ArrayList<Pair<Integer,String>> paymentMethodsMessage = null;

	private int currentPaymentMethod = -1;
	private ArrayList<BigDecimal> paymentPartsMethod = null;

	private BigDecimal selectedPaymentPart = BigDecimal.ZERO;
	private int selectedBank = -1;

	private String selectedAddressId = null;

	private int orderCounter = 0;
	private Order currentOrder = null;

	private boolean layoutLoaded = false;

	private boolean addressesLoaded = false;

	private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<Integer, Integer>();
	private boolean recurringPaymentSelected = false;
	private boolean isReadyToAndroiPay = false;

	// saved data name
	public static final String SAVE_NAME = "Name";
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

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// needs basket back key
		basketEnabled = true;
		super.onCreate(savedInstanceState);

		// The client must exist before setIsReadyToAndroidPay uses it; both are gated by
		// isAndroidPayEnabled, so the client is non-null whenever the readiness query runs.
		initGoogleApiClient();
		setIsReadyToAndroidPay();
		// restore Agree-to-Terms value
		restoreTermsInstance();
	}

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
		if (isAndroidPayEnabled()) {
			showProgressDialog(getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title),
					getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_message), null);

			Wallet.Payments.isReadyToPay(mGoogleApiClient).setResultCallback(new ResultCallback<BooleanResult>() {
				@Override
				public void onResult(@NonNull BooleanResult result) {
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
					// Payment methods are built only after readiness is known, so Android Pay's
					// availability can be reflected. When Android Pay is not enabled, this path
					// never runs and isReadyToAndroiPay stays false.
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
		// Requires API 19 or higher and one of two country codes. These are the same codes for
		// which getAndroidKey picks a dedicated key.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& dataset.getCurrentCountry() != null
				&& (dataset.getCurrentCountry().getCountryCode().equals("3") || dataset.getCurrentCountry().getCountryCode().equals("180"));
	}

	private void startAndroidPayApp() {
		try {
			// getLaunchIntentForPackage returns null when the app is not installed. Starting that
			// fails into the broad catch, which falls back to the store app and then to the store
			// web page.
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
		showProgressDialog(getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title),
				getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_message), null);

		String currencyCode = Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryCode());
		List<LineItem> lineItems = getLineItems(restaurant);
		// Same total and arguments as the amount shown in AndroidPayDialog, so the charged cart
		// matches what the user confirmed.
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

		int errorCode = -1;
		if (data != null) {
			// Stays -1 when there is no data or no error extra.
			errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
		}

		switch (requestCode) {
			case MASKED_WALLET_REQUEST_CODE:
				dismissProgressDialog();

				switch (resultCode) {
					case Activity.RESULT_OK:
						// Assumes data is present on RESULT_OK.
						mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
						showTakeawayDialog(new AndroidPayDialog(this, "Android Pay", mMaskedWallet, mGoogleApiClient, getCurrencyInstance(CartTools.calculateOrderTotal(getRestaurant(), dataset.getOrderingMode(), true, 30)), true), null);
						break;
					case Activity.RESULT_CANCELED:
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
				// Falls back to the current wallet when no data comes back, and the dialog is
				// shown again whatever the result code.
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
						if (data != null && data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
							FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
							// Retrieve the payment token from the FullWallet
							PaymentMethodToken token = fullWallet.getPaymentMethodToken();
							if (token != null) {
								// The token is kept for the order, and getServerTime continues the
								// checkout. A missing wallet or token is reported with error code
								// 0.
								androidPayToken = token.getToken();
								getServerTime();
							} else {
								handleError(0);
							}
						} else {
							handleError(0);
						}
						break;
					// Cancelling the full-wallet step leaves the masked wallet and order
					// untouched.
					case Activity.RESULT_CANCELED:
						// do nothing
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

	protected void handleError(int errorCode) {
		showTakeawayDialog(new TakeawayAlertDialog(this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_connection_problem_title), getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay_connection_error_message), null, null), null);
		switch (errorCode) {
			default:
				break;
		}
	}

	private String getAndroidKey() {
		String currency = dataset.getCurrentCountry().getCountryCode();
		// Any country code other than the two listed uses the default key.
		return currency.equals("3")
				? getString(R.string.public_key_be)
				: (currency.equals("180")
				? getString(R.string.public_key_pl)
				: getString(R.string.public_key_default));
	}

	private MaskedWalletRequest generateMaskedWalletRequest() {
		String public_key = getAndroidKey();
		if (public_key == null) {
			throw new IllegalArgumentException(
					"Invalid public key, see README for instructions.");
		}

		PaymentMethodTokenizationParameters parameters = PaymentMethodTokenizationParameters.newBuilder()
				.setPaymentMethodTokenizationType(PaymentMethodTokenizationType.NETWORK_TOKEN)
				.addParameter("publicKey", public_key).build();

		String currencyCode = Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryLocal());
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

	private List<LineItem> getLineItems(Restaurant restaurant) {
		String currencyCode = Tools.getCurrencyCode(dataset.getCurrentCountry().getCountryCode());
		ArrayList<LineItem> list = new ArrayList<>(restaurant.getCart().size());
		for (Product product : restaurant.getCart()) {
			BigDecimal price = product.getPrice(dataset.getOrderingMode());
			// Each cart entry becomes its own item with quantity 1, so unit and total price are
			// equal. For example, a product at 4.50 gives "4.50" for both. A product added twice
			// appears as two items.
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

	@Override
	public void onResume() {
		super.onResume();
		setNewRelicTracking(getPageTag());

		// Mirrors the guard in onPause: without the country list, the dataset is treated as stale.
		if(dataset.getCountryList() == null) {
			activityOutofDate();
		}

		if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn() && layoutLoaded) {
			// Reset so the list counts as unloaded until getAddresses finishes; this is skipped
			// before the layout exists.
			addressesLoaded = false;
			getAddresses();
		}

		if (restaurant != null) {
			getRestaurantDataCheckout();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Without the country list, the country lookup below would have nothing to go on, so
		// nothing is saved.
		if(dataset.getCountryList() == null) {
			return;
		}

		// Remember user data
		ContactFormContent cont = (ContactFormContent) content;
		HashMap<String, String> userdata = new HashMap<String, String>();
		userdata.put(SAVE_NAME, cont.getEditTextValue(30));
		userdata.put(SAVE_COMPANYNAME, cont.getEditTextValue(31));
		userdata.put(SAVE_PHONE, cont.getEditTextValue(32));
		dataset.setEmail(cont.getEditTextValue(33));

		userdata.put(SAVE_ADDRESS, cont.getEditTextValue(0));
		// A fixed locale keeps upper-casing independent of the device language.
		userdata.put(SAVE_POSTCODE, cont.getEditTextValue(1).toUpperCase(Locale.ENGLISH));
		userdata.put(SAVE_CITY, cont.getEditTextValue(2));

		SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", Activity.MODE_PRIVATE);
		// The editor is opened before the country branches because some of them store the terms
		// checkbox.
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		// depending on localization the address details have different information
		String countryCode = dataset.getCurrentCountry().getCountryCode();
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

			editor.putBoolean(SAVE_TERMS, ((ContactFormContent) content).getCheckBoxValue(44));
		} else if (dataset.isLieferandoCountry()) {
			// remember user data for lieferando
			userdata.put(SAVE_FLOOR, cont.getEditTextValue(9));

			editor.putBoolean(SAVE_TERMS, ((ContactFormContent) content).getCheckBoxValue(44));
		} else if (countryCode.equals("239")) {
			// An empty string is saved when no Vietnam city or district is selected.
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

		if (((ContactFormContent) content).isRemarkSaverEnabled()) {
			userdata.put(SAVE_REMARKS, ((ContactFormContent) content).getEditTextValue(41));
		} else {
			// Blanked rather than left out, so remarks from an earlier save are not restored when
			// the saver is off.
			userdata.put(SAVE_REMARKS, "");
		}

		dataset.setUserData(userdata);
		dataset.writeUserData();

		// Selected paymentmethod
		if (currentPaymentMethod > -1) {
			editor.putInt("lastPaymentMethod", currentPaymentMethod);
			editor.putBoolean("check_signup", cont.getCheckBoxValue(34));
			editor.putBoolean("check_keep_informed", cont.getCheckBoxValue(35));
			editor.putBoolean("check_remarks", cont.getCheckBoxValue(42));
		}
		// commit writes synchronously, so the values are on disk before the activity can be killed
		// after pausing.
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (currentOrder != null) {
			// The recurring flag is saved only together with an order it belongs to.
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

				// Method id 0 saves the chosen part as a value from paymentPartsMethod, looked up
				// by the selected index. Method id 3 saves the bank index.
				if (paymentMethod.first == 0) {
					outState.putSerializable("selected_payment_part",
							paymentPartsMethod.get(((ContactFormContent) content).getSelectedPaymentPart()));
				} else if (paymentMethod.first == 3) {
					outState.putInt("selected_bank_index", ((ContactFormContent) content).getSelectedBank());
				}
			}

			if (recurringPaymentValues != null) {
				// Saved only when payment methods have been loaded.
				outState.putSerializable("recurring_values", recurringPaymentValues);
			}
		}

		if (((ContactFormContent) content).getEditTextValue(50) != null) {
			outState.putString("voucher_code",
					((ContactFormContent) content).getEditTextValue(50));
		}
	}
}
