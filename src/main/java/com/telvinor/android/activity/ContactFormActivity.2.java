package com.telvinor.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Address;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.RestaurantDataRequestParameter;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.RestaurantDataRequestResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Checkout contact form: fills address and contact fields, restores the last payment choice and
 * refreshes restaurant data from the server.
 */
public class ContactFormActivity extends TakeawayActivity {

    private String selectedDeliveryTime = null;
    private Restaurant restaurant = null;
    private ArrayList<Pair<Integer, String>> paymentMethods = null;
    private int currentPaymentMethod = -1;
    private ArrayList<BigDecimal> paymentPartsMethod = null;
    private BigDecimal selectedPaymentPart = BigDecimal.ZERO;
    private int selectedBank = -1;
    private String selectedAddressId = null;
    private Order currentOrder = null;

    private boolean layoutLoaded = false;
    private boolean addressesLoaded = false;

    private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<Integer, Integer>();
    private boolean recurringPaymentSelected = false;

    /**
     * Runs once the layout exists; everything after the flag depends on the country list being
     * loaded.
     */
    @Override
    protected void layoutLoaded(Bundle savedInstanceState) {

        super.layoutLoaded(savedInstanceState);
        basket.setIncludeVoucherPrice(true);

        // The flag is set even when the country list is missing and nothing below runs.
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
            // 0 is used when no method has been stored yet.
            currentPaymentMethod = mySharedPreferences.getInt("lastPaymentMethod", 0);

            ((ContactFormContent) content).setCheckBoxValue(34, mySharedPreferences.getBoolean("check_signup", false));
            ((ContactFormContent) content).setCheckBoxValue(35, mySharedPreferences.getBoolean("check_keep_informed", true));

            ((ContactFormContent) content).setCheckBoxValue(42, mySharedPreferences.getBoolean("check_remarks", false));
            // The terms checkbox is restored only for these countries.
            if (dataset.isLieferandoCountry() || "180".equals(dataset.getCurrentCountry().getCountryCode())) {
                ((ContactFormContent) content).setCheckBoxValue(44, mySharedPreferences.getBoolean("Terms", false));
            }

            // fill forms
            if (savedInstanceState != null) {
                // A saved state rebuilds the form from the bundle without a server request. Only a
                // fresh start refreshes restaurant data and the recurring payment value.
                restoreState(savedInstanceState);
            } else {
                header.setLayoutMode(0, false);
                getRestaurantDataCheckout();

                if (isRecurringPayment(currentPaymentMethod)) {
                    fetchRecurringPayment(currentPaymentMethod);
                }
            }
            // Banks are fetched in both cases whenever the stored method is 3.
            if(currentPaymentMethod == 3){
                fetchBanks();
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // recurringPaymentSelected is only read back when an order was saved; otherwise it keeps
        // false.
        currentOrder = (Order) savedInstanceState.getSerializable("current_order");
        if(currentOrder != null) {
            recurringPaymentSelected = savedInstanceState.getBoolean("recurringPaymentSelected");
        }
        selectedAddressId = savedInstanceState.getString("selectedAddress");
        fillForms(true);
        // Set after fillForms so the saved remarks win over the "Remarks" entry from user data.
        if (savedInstanceState.getString("remarks") != null) {
            ((ContactFormContent) content).setEditTextValue(41, savedInstanceState.getString("remarks"), false);
        }
        ((ContactFormContent) content).setFocussedEditText(savedInstanceState.getInt("focussed_edittext"));
        selectedDeliveryTime = savedInstanceState.getString("selected_delivery_time");
        // A bundle without this entry yields null; ZERO keeps the field non-null as initialised.
        selectedPaymentPart = (BigDecimal)savedInstanceState.getSerializable("selected_payment_part");
        if (selectedPaymentPart == null) selectedPaymentPart = BigDecimal.ZERO;
        // getInt gives 0 for a missing key, not the -1 used when no bank is chosen.
        selectedBank = savedInstanceState.getInt("selected_bank_index");
        // When nothing was saved the field keeps its empty map rather than becoming null.
        if(savedInstanceState.getSerializable("recurring_values") != null){
            recurringPaymentValues = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("recurring_values");
        }

        ((ContactFormContent) content).setEditTextValue(50, savedInstanceState.getString("voucher_code"), false);

        fillRestaurantInfo();
        // scroll back to saved content position, but after all other stuff has been processed
        ((ContactFormContent) content).setListPosition(savedInstanceState.getInt("scroll_position"));
        updateOrderButton();
        if (savedInstanceState.getBoolean("maps_visible")) {
                content.showMap(false);
        }
    }

    @Override
    public void resetTexts() {

        super.resetTexts();
        if(restaurant != null) {
            // Reads the current selections back from the content before fillRestaurantInfo
            // rebuilds it, so a text reset keeps what the user picked.
            selectedDeliveryTime = ((ContactFormContent) content).getSelectedDeliveryTime();
            currentPaymentMethod = ((ContactFormContent) content).getSelectedPaymentMethod();
            int selectedPaymentPartIndex = ((ContactFormContent) content).getSelectedPaymentPart();
            // An index past the end of the parts list leaves the previous selectedPaymentPart.
            if(paymentPartsMethod != null && selectedPaymentPartIndex < paymentPartsMethod.size()){
                selectedPaymentPart = paymentPartsMethod.get(selectedPaymentPartIndex);
            }
            // The bank is cleared, and read again only if method 3 is among the offered methods.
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

    @Override
    public void onBackPressed() {

        // Back closes the map first, then the basket if it is showing; only with neither does it
        // leave the screen.
        if (content.isMapVisible()) {
            // special case: close map first on back button
            ((ContactFormContent) content).closeMap();
        } else if (basket.getView().getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else {
            basket.closeBasket(false);
        }
    }

    @Override
    protected void loginUserSuccessfull(UserInfo user) {

        super.loginUserSuccessfull(user);
        addressesLoaded = true;

        // Saved addresses are matched against the current area only when there are some and the
        // restaurant has no delivery polygon. Otherwise the id comes from what is typed in the
        // address fields.
        if (user.getAddresses() != null && !user.getAddresses().isEmpty() && restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
            Address foundAddress = null;
            if(dataset.isCountry("239")){
                // The first address in the current city and district is kept as a fallback. With
                // no selected id the loop stops there; otherwise it keeps looking for the address
                // whose id equals selectedAddressId.
                for (Address adres : user.getAddresses()){
                    if(adres.getVietnamCity() != null && adres.getVietnamDistrict() != null) {
                        if (adres.getVietnamCity().getNodeId().equals(dataset.getCurrentVietnamCity().getNodeId()) &&
                                adres.getVietnamDistrict().getNodeId().equals(dataset.getCurrentVietnamDistrict().getNodeId())) {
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
                // Both postcodes must go through identical steps: trim, drop newlines, and
                // upper-case with Locale.ENGLISH so the device locale cannot change letters. With
                // the third pattern set, spaces are removed before matchPostcode, just as for each
                // saved address below. Changing one side alone breaks the equality. Example: "
                // 1234 ab\n" becomes "1234 AB", then "1234AB".
                String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
                if(dataset.getCurrentCountry().getPregMatch3() != null){
                    current_postcode = current_postcode.replaceAll(" ", "");
                    current_postcode = matchPostcode(current_postcode);
                }
                // This makes the same choice as the city and district branch: the first postcode
                // match, replaced by the address with the selected id if that comes later.
                for (Address adres : user.getAddresses()) {
                    if (adres.getPostcode() != null) {
                        String addressPostcode = adres.getPostcode();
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
            if (foundAddress != null && restaurant != null && restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
                setAddress(foundAddress);
            } else {
                // When no address fits the current area, no address stays selected.
                selectedAddressId = null;
            }
        } else {
            // find a saved address matching what is typed in the form
            selectedAddressId = getAddressIdByUserInputMatch(
                    ((ContactFormContent) content).getEditTextValue(0).trim(),
                    ((ContactFormContent) content).getEditTextValue(1).trim(),
                    ((ContactFormContent) content).getEditTextValue(2).trim());
        }

        // resetTexts below rebuilds the content, so the scroll position is taken first and put
        // back afterwards.
        int position = ((ContactFormContent) content).getScrollPosition();
        if (user.getName() != null && user.getName().length() > 0) {
            ((ContactFormContent) content).setEditTextValue(30, user.getName(), true);
        }
        // Without an email, the user name goes into the email field.
        if (user.getEmail() != null && user.getEmail().length() > 0) {
            ((ContactFormContent) content).setEditTextValue(33, user.getEmail().trim(), true);
        } else {
            ((ContactFormContent) content).setEditTextValue(33, user.getUserName().trim(), true);
        }
        HashMap<String, String> userdata = dataset.getUserData();
        if (userdata != null && userdata.get("Phonenumber") != null && userdata.get("Phonenumber").length() > 0) {
            ((ContactFormContent) content).setEditTextValue(32, userdata.get("Phonenumber"), false);
        }
        content.resetTexts();
        ((ContactFormContent) content).setListPosition(position);
        setPaymentMethods();
        // The recurring value is fetched only for method 18, and only if the country lists it as
        // enabled.
        if(currentPaymentMethod == 18 && dataset.getCurrentCountry().getEnabledRecurringPayments().contains(String.valueOf(currentPaymentMethod))){
            fetchRecurringPayment(currentPaymentMethod);
        }
    }

    @Override
    public void logoutUser() {

        super.logoutUser();

        // The focused field is kept across resetTexts the same way.
        int focus = ((ContactFormContent) content).getFocussedEditText();

        selectedAddressId = null;
        content.resetTexts();
        ((ContactFormContent) content).setFocussedEditText(focus);
        setPaymentMethods();
        // A cached recurring value for method 18 is dropped on logout.
        if(currentPaymentMethod == 18){
            recurringPaymentValues.remove(currentPaymentMethod);
        }
    }

    /**
     * Requests current restaurant data at the GPS position when usable, else at the selected
     * coordinates, with postcode, delivery area and account. Does nothing when no restaurant is
     * set.
     */
    private void getRestaurantDataCheckout() {

        if (restaurant != null) {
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
            params.setUserAccount(dataset.getUserInfo());
            params.setClientId(dataset.getClientID());
            dataset.getRequestHelper().sendRestaurantDataRequest(params, new RequestEventHandler(this) {
                @Override
                public void onResult(RequestResult result) {
                    processEmergencyMessage(result);
                    RestaurantDataRequestResult restaurantDataResult = (RestaurantDataRequestResult) result;
                    if (restaurantDataResult.getRestaurant() != null) {
                        dataset.setServerTime(restaurantDataResult.getServerTime());
                        dataset.setWeekday(restaurantDataResult.getWeekday());
                        String restaurantOpenClosed = restaurantDataResult.getRestaurant().getOpenClosed(dataset.getOrderingMode());
                        // Open/closed is written only when it differs for the current ordering
                        // mode.
                        if (!(restaurantOpenClosed).equals(restaurant.getOpenClosed(dataset.getOrderingMode()))) {
                            restaurant.setOpenClosed(restaurantOpenClosed, dataset.getOrderingMode());
                        }
                        // Values are copied onto the existing restaurant object, the same instance
                        // the dataset returned, so other holders of it see them.
                        restaurant.setMinimumAmount(restaurantDataResult.getRestaurant().getMinimumAmount());
                        restaurant.setDeliveryCosts(restaurantDataResult.getRestaurant().getDeliveryCosts());
                        restaurant.setDeliverInfo(restaurantDataResult.getRestaurant().getDeliverInfo());
                        restaurant.setPickUpInfo(restaurantDataResult.getRestaurant().getPickUpInfo());
                        restaurant.setPaymentMethods(restaurantDataResult.getRestaurant().getPaymentMethods());
                        restaurant.setPostcodeCosts(restaurantDataResult.getRestaurant().getPostcodeCosts());
                        fillRestaurantInfo();
                        fillForms(false);
                        // The email is cleared after fillForms so fillForms cannot write it back.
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
                    // activityOutofDate; any other error shows the server's message.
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
     * Fills address and contact fields from the dataset and saved user data; nothing happens
     * without user data. With restoreState true, user data overwrites the address fields. With
     * false, it is used only when the saved address fits the current area.
     */
    private void fillForms(boolean restoreState) {

        HashMap<String, String> userdata = dataset.getUserData();
        if (userdata != null) {
            String countryCode = dataset.getCurrentCountry().getCountryCode();
            if (dataset.getCurrentStreet() != null && dataset.getCurrentStreet().length() > 0) {

                ((ContactFormContent) content).setEditTextValue(0, dataset.getCurrentStreet() == null ? "" : dataset.getCurrentStreet() + (dataset.getCurrentHouseNumber() == null ? "" : (" " + dataset.getCurrentHouseNumber())), restoreState);
            }
            // For country "4", field 1 takes the delivery area name instead of the postcode.
            if (countryCode.equals("4") && dataset.getCurrentDeliveryArea() != null) {
                ((ContactFormContent) content).setEditTextValue(1, dataset.getCurrentDeliveryArea().getName(), restoreState);
            } else if (dataset.getCurrentPostcode() != null && dataset.getCurrentPostcode().length() > 0) {
                ((ContactFormContent) content).setEditTextValue(1, dataset.getCurrentPostcode(), restoreState);
            }
            if (dataset.getCurrentCity() != null && dataset.getCurrentCity().length() > 0) {
                ((ContactFormContent) content).setEditTextValue(2, dataset.getCurrentCity(), restoreState);
            }
            // For countries "3" and "2", field 3 shows the delivery area, or is hidden when there
            // is none.
            if (countryCode.equals("3") || countryCode.equals("2")) {
                if (dataset.getCurrentDeliveryArea() != null) {
                    ((ContactFormContent) content).setEditTextValue(3, dataset.getCurrentDeliveryArea().getName(), restoreState);
                } else {
                    ((ContactFormContent) content).hideEditText(3);
                }
            }

            UserInfo userInfo = dataset.getUserInfo();

            // All user-data filling below needs a "Postcode" entry, even the city and district
            // branch.
            if (userdata.get("Postcode") != null) {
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
                    // Without a restaurant polygon, the saved address is used only when its
                    // postcode, or city and district for "239", matches the current one.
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

                            // Matching uses contains, not equals, so a saved postcode that
                            // includes the current one counts. Without the third pattern, a saved
                            // "1234 AB" matches a current "1234", and an empty current postcode
                            // matches every saved one.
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
                        setCountrySpecificAddress(restoreState);
                    }

                }

                // Name, company, phone and email come from user data only on restore or when
                // nobody is logged in; loginUserSuccessfull fills them for a logged-in user.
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

            // Addresses are loaded only on a fresh fill for a logged-in user.
            if (!restoreState && userInfo != null && userInfo.isLoggedIn()) {
                getAddresses();
            }
            if (userdata.get("Remarks") != null && userdata.get("Remarks").length() > 0) {
                ((ContactFormContent) content).setRemarkSaverEnabled(true);
                ((ContactFormContent) content).setEditTextValue(41, userdata.get("Remarks"), restoreState);
            }

            if (selectedAddressId != null) {
                content.resetTexts();
            }
            // The restaurant voucher prefills field 50; on restore it is overwritten by the saved
            // code.
            if (restaurant.getVoucher() != null) {
                ((ContactFormContent) content).setEditTextValue(50, restaurant.getVoucher().getVoucherCode(), false);
            }
        }
    }

}
