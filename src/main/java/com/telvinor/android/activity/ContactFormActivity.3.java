package com.telvinor.android.activity;

import android.util.Pair;
import android.view.View;
import com.telvinor.android.CartTools;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Address;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.UserAddressListRequestParameter;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.UserAddresListRequestResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactFormActivity extends TakeawayActivity {

    private Restaurant restaurant = null;
    private ArrayList<Pair<Integer, String>> paymentMethods = null;
    private ArrayList<Pair<Integer, String>> paymentMethodsMessage = null;
    private int currentPaymentMethod = -1;
    private String selectedAddressId = null;
    private boolean addressesLoaded = false;
    private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<>();

    /**
     * Checks if the user information contain country specific address
     * and set them to the contact form.
     *
     * @param restoreState passed on to the content when setting the field values
     */
    private void setCountrySpecificAddress(boolean restoreState) {
        // Only non-empty values are written, and fields without data keep their current text. An
        // unrecognised country code changes nothing, and getUserData() must not return null.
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
            // For country "239" the collected values reach the form only through
            // setSelectedResidence. Without a non-empty Residence they are discarded.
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
        UserAddressListRequestParameter params = new UserAddressListRequestParameter();
        params.setCountry(dataset.getCurrentCountry());
        params.setUserAccount(dataset.getUserInfo());

        dataset.getRequestHelper().sendUserAddressListRequest(params, new RequestEventHandler(this) {

            @Override
            public void onResult(RequestResult result) {
                // Emergency messages are handled for every result before anything else.
                processEmergencyMessage(result);

                // Skipped when the user was logged out in the meantime or the addresses are
                // already loaded.
                if (dataset.getUserInfo() != null && !addressesLoaded) {
                    // The cast assumes this request always yields a UserAddresListRequestResult.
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
                // Error "-2" shows the connection problem dialog, and confirming it calls
                // activityOutofDate().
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
                    // On "5103" the session-expired dialog is shown, and a logged-in user is
                    // logged out first. Confirming closes the dialog and opens the drawer.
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
                    // On "5101" and "5102" the flow is the same, but the dialog shows the
                    // login-failed text.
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
                    // Any other code shows the server's error message with no click handler.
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

        ContactFormContent contactCont = (ContactFormContent) content;
        // The scroll position is captured before any field changes and restored at the end, so
        // filling the form keeps the view where it was.
        int position = contactCont.getScrollPosition();

        if (address != null) {
            // Remembered so getSelectedAddressId() can report which saved address fills the form.
            // It is null when the defaults are used.
            selectedAddressId = address.getId();

            String addressString = address.getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), false);

            // Values from a saved address are passed with true, while defaults and blanks in the
            // else branch use false. The ward for country "239" also uses false.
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
                // For country "239" only the ward and residence are filled. The residence is set
                // only when the address has one.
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

            // A saved address without a phone number leaves field 32 unchanged. The defaults
            // branch always clears it.
            if (address.getPhonenumber() != null) {
                contactCont.setEditTextValue(32, address.getPhonenumber(), true);
            }
        } else {
            selectedAddressId = null;

            // Missing current values become "" so the field is cleared, not left with the previous
            // address.
            contactCont.setEditTextValue(0,
                    dataset.getCurrentStreet() != null ? dataset.getCurrentStreet() : "", false);

            String currentCountry = dataset.getCurrentCountry().getCountryCode();
            // For country "4" the postcode field shows the delivery area name when an area is
            // known, and the postcode otherwise.
            if (currentCountry.equals("4") && dataset.getCurrentDeliveryArea() != null) {
                contactCont.setEditTextValue(1,
                        dataset.getCurrentDeliveryArea().getName(), false);
            } else {
                contactCont.setEditTextValue(1,
                        dataset.getCurrentPostcode() != null ? dataset.getCurrentPostcode() : "", false);
            }

            contactCont.setEditTextValue(2,
                    dataset.getCurrentCity() != null ? dataset.getCurrentCity() : "", false);

            // Country-specific fields are blanked so values from a previously chosen address do
            // not remain. These are the same indexes that the saved-address branch fills.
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
        // Payment methods are built first, so the picker holds the current list before times and
        // basket are refreshed. A voucher message takes the place of the payment parts. restaurant
        // must be non-null here.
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
        // Both lists are rebuilt on every call, so earlier entries never carry over.
        paymentMethods = new ArrayList<>();
        paymentMethodsMessage = new ArrayList<>();
        // True whenever the restaurant has a voucher, even if the total is not zero.
        boolean forVoucher = restaurant.getVoucher() != null ? true : false;
        BigDecimal totalCosts = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, -1);

        // When a voucher brings the total to exactly zero, the voucher (id 13) is the only choice,
        // with an empty message. The restaurant's own methods are ignored.
        if (restaurant.getVoucher() != null && totalCosts.compareTo(BigDecimal.ZERO) == 0) {
            paymentMethods.add(new Pair<>(13,
                    getString(R.string.contact_page, R.string.payment_section, R.string.payment_voucher)));
            paymentMethodsMessage.add(new Pair<>(13, ""));
        } else {
            for (PaymentMethod paymentMethod : restaurant.getPaymentMethods()) {
                BigDecimal transactionCosts = CartTools.calculateTransactionCosts(restaurant.getPaymentMethods(),
                        Integer.parseInt(paymentMethod.getId()), totalCosts);
                // With a voucher, methods 0, 2, 20 and 4 are never offered. Only the online
                // methods further down stay available. Their transaction costs are set to null, so
                // no cost or free text is picked for them.
                if (!forVoucher && paymentMethod.getId().equals(Integer.toString(0))) {
                    // Ordering mode 1 lists id 0 as cash. Any other mode lists it as in-store
                    // payment with its own message.
                    if (dataset.getOrderingMode() == 1) {
                        transactionCosts = null;
                        setPaymentMethod(0, R.string.payment_cash, null, null,
                                transactionCosts);
                    } else {
                        transactionCosts = null;
                        setPaymentMethod(0, R.string.payment_instore,
                                R.string.payment_instore_message, null, transactionCosts);
                    }
                } else if (!forVoucher && paymentMethod.getId().equals(Integer.toString(2))) {
                    // Ids 2, 20 and 4 are offered only in ordering mode 1. In other modes they are
                    // dropped from the picker.
                    if (dataset.getOrderingMode() == 1) {
                        transactionCosts = null;
                        setPaymentMethod(2,
                                R.string.payment_mobile_pin, R.string.payment_mobile_pin_message, null,
                                transactionCosts);
                    }
                } else if (!forVoucher && paymentMethod.getId().equals(Integer.toString(20))) {
                    if (dataset.getOrderingMode() == 1) {
                        transactionCosts = null;
                        setPaymentMethod(20, R.string.payment_mobile_bancontact,
                                R.string.payment_mobile_bancontact_message, null, transactionCosts);
                    }
                } else if (!forVoucher && paymentMethod.getId().equals(Integer.toString(4))) {
                    if (dataset.getOrderingMode() == 1) {
                        transactionCosts = null;
                        setPaymentMethod(4,
                                R.string.payment_mobile_creditcard, R.string.payment_mobile_creditcard_message, null,
                                transactionCosts);
                    }
                } else if (paymentMethod.getId().equals(Integer.toString(3))) {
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
                    setPaymentMethod(30, R.string.payment_android_pay,
                            R.string.payment_android_pay_costs, R.string.payment_android_pay_free, transactionCosts);
                } else if (paymentMethod.getId().equals(Integer.toString(31))) {
                    setPaymentMethod(31, R.string.payment_payu,
                            R.string.payment_payu_costs, R.string.payment_payu_free, transactionCosts);
                }
            }
        }
        ((ContactFormContent) content).setPaymentMethods(paymentMethods, paymentMethodsMessage, currentPaymentMethod);
        // The basket is synced after the list is rebuilt, so it follows the selection the content
        // now shows.
        basket.setPaymentMethod(getSelectedPaymentMethod());
        if (recurringPaymentValues.containsKey(currentPaymentMethod)) {
            // A key stored with a null value falls back to 1.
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
        // The message list gets an entry only when a cost message resource is given, so cash in
        // ordering mode 1 adds a name but no message. The two lists can differ in length; each
        // Pair carries the payment id, so match entries by id, not by index.
        paymentMethods.add(new Pair<Integer, String>(paymentId, getString(R.string.contact_page,
                R.string.payment_section, resourcePaymentMethod)));
        if (resourcePaymentMethodCostMessage != null) {
            String text = getString(R.string.contact_page, R.string.payment_section,
                    resourcePaymentMethodCostMessage.intValue());
            // A zero cost switches to the free text, which calls intValue() on
            // resourcePaymentMethodFree. Any caller that passes a cost message with a non-null
            // cost must also pass a non-null free resource. The callers that pass null here also
            // pass null costs, so they never reach this branch.
            if (transactionCosts != null && resourcePaymentMethodCostMessage != null &&
                    transactionCosts.compareTo(BigDecimal.ZERO) == 0) {
                text = getString(R.string.contact_page, R.string.payment_section,
                        resourcePaymentMethodFree.intValue());
            } else if (transactionCosts != null && resourcePaymentMethodFree != null) {
                // The "$costs" placeholder is filled only for methods that have a free text too.
                // For example, a cost of 0.35 becomes the currency-formatted amount in the cost
                // message.
                text = text.replace("$costs", getCurrencyInstance(transactionCosts));
            }
            paymentMethodsMessage.add(new Pair<Integer, String>(paymentId, text));
        }
    }

}
