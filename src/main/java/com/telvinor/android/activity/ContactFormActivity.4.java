package com.telvinor.android.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import com.telvinor.android.CartTools;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.PasswordDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.BanksRequestParameter;
import com.telvinor.android.requests.parameters.RecurringPaymentRequestParameter;
import com.telvinor.android.requests.result.BanksRequestResult;
import com.telvinor.android.requests.result.RecurringPaymentRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactFormActivity extends TakeawayActivity {

    private Restaurant restaurant = null;
    // Last known selected payment method
    private int currentPaymentMethod = -1;
    //Current payment parts
    private ArrayList<BigDecimal> paymentPartsMethod = null;
    // Selected payment part
    private BigDecimal selectedPaymentPart = BigDecimal.ZERO;
    /**
     * -1 means no bank is preselected.
     */
    private int selectedBank = -1;
    /**
     * This maps a payment method to its saver state: 1 by default, 2 when the server lists the
     * method as saved, 20 for the special list. A missing key means the method has not been
     * fetched.
     */
    private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<Integer, Integer>();

    /**
     * Fetching banks from the server.
     */
    public void fetchBanks() {
        // get the cached banks
        if (dataset.getBanks() != null && dataset.getBankRestaurantId().equals(restaurant.getId())) {
            ((ContactFormContent) content).setBanks(selectedBank);
            // Only the cached path clears selectedBank after applying it, so the preselection is
            // used once here. The request path keeps it.
            selectedBank = -1;
            return;
        } else {
            // request for banks
            BanksRequestParameter params = new BanksRequestParameter();
            params.setRestaurant(restaurant);
            dataset.getRequestHelper().sendBanksRequest(params, new RequestEventHandler(
                    this) {

                @Override
                public void onResult(RequestResult result) {
                    BanksRequestResult banksResults = (BanksRequestResult) result;
                    // With a null bank list nothing is cached and the content is not updated.
                    if (banksResults.getBankList() != null) {
                        dataset.setBanks(banksResults.getBankList());
                        // The restaurant id is stored with the list so the next fetchBanks can
                        // tell whether the cache still fits.
                        dataset.setBankRestaurantId(restaurant.getId());
                        ((ContactFormContent) content).setBanks(selectedBank);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    // For code -2, the dialog button calls activityOutofDate instead of just
                    // closing the dialog.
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
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // The key has to match the one read in retreiveRecurringCheckbox, or the stored choice is
        // lost.
        editor.putBoolean("recurringPayment_" + paymentMethod, value);
        // commit writes synchronously on the calling thread, so the value is stored before this
        // method returns.
        editor.commit();
    }

    /**
     * Stores the terms preference value
     *
     * @param value
     */
    public void setTermsPrefsValue(boolean value) {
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
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", MODE_PRIVATE);
        // With nothing stored, the checkbox defaults to checked.
        return mySharedPreferences.getBoolean("recurringPayment_" + paymentMethod, true);
    }


    /**
     * Returns the stored recurring payment value of this payment method, or -1
     *
     * @param selectedPaymentMethod
     */
    public int getRecurringPaymentValue(int selectedPaymentMethod) {
        // The stored value is returned only while the method counts as recurring, so logging out
        // makes method 18 return -1 even if a value is still stored.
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
        // Method 18 also needs a logged-in user; any other method only has to be listed in the
        // country's enabled recurring payments.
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
        params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
        // "get" asks for the saved state; deleteRecurringPayment sends the same request with
        // "delete".
        params.setAction("get");
        params.setPaymentMethod(selectedPaymentMethod);
        // User info may be null here; the request is built and sent either way.
        params.setUserAccount(dataset.getUserInfo());
        params.setCountry(dataset.getCurrentCountry());
        params.setClientId(dataset.getClientID());
        dataset.getRequestHelper().sendRecurringPaymentRequest(params, new RequestEventHandler(
                this) {

            @Override
            public void onResult(RequestResult result) {
                RecurringPaymentRequestResult recurringPaymentResults = (RecurringPaymentRequestResult)
                        result;
                //default value can store
                recurringPaymentValues.put(selectedPaymentMethod, 1);
                ((ContactFormContent) content).setRecurringPaymentSaverEnabled(1, selectedPaymentMethod);
                if (recurringPaymentResults.getPaymentMethodList() != null && recurringPaymentResults
                        .getPaymentMethodList().size() > 0) {
                    for (String s : recurringPaymentResults.getPaymentMethodList()) {
                        // Null and empty entries are skipped before parsing. The first entry that
                        // matches the selected method ends the loop.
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
                    // Every method in this list is set to 20, including the selected one, which
                    // overwrites the 1 or 2 set above. The content is not told about this change.
                    for
                            (String s : recurringPaymentResults.getSpecialPaymentList()) {
                        int paymentMethod = Integer.parseInt(s);
                        recurringPaymentValues.put(paymentMethod, 20);
                    }
                }
            }

            @Override
            public void onError(RequestError error) {
                OnClickListener onClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeTakeawayDialog();
                        openDrawer();
                    }
                };
                // For code -2 no click listener is passed, so this dialog does not open the
                // drawer.
                if (error.getErrorCode().equals("-2")) {
                    showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
                            getString(R.string.takeaway_page, R.string.dialog_section,
                                    R.string.dialog_connection_problem_title), getString(
                            R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_connection_problem_message), null
                            , null), null);
                } else if (error.getErrorCode().equals("5101") || error.getErrorCode().equals
                        ("5102")) {
                    // A login-failure code logs out a user who is still logged in before the
                    // dialog appears. Its button then closes the dialog and opens the drawer.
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
            // Only methods 6 and 18 have their own delete text; any other method shows the dialog
            // with an empty message.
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
                                    // The method is set back to 1 before the delete request is
                                    // sent, and onResult does nothing. The form therefore shows
                                    // the storable state even if the server later reports an
                                    // error.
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
                                    // The confirmation dialog closes right after the request is
                                    // sent, without waiting for the response; any error gets its
                                    // own dialog later.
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
        // The base handling runs first; only the REENTER_RECURRING mode then continues by
        // requesting the server time.
        super.reenterPassword(password, passwordMode);
        if (passwordMode == PasswordDialog.Mode.REENTER_RECURRING) {
            getServerTime();
        }
    }

    /**
     * Called by content to be called if the payment method changes
     */
    public void setRecurringPaymentContentDescription() {
        // A method not fetched yet is shown with the default value 1.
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

        ArrayList<BigDecimal> unsorted_payment_parts = new ArrayList<BigDecimal>(); //Payment parts that haven't been sorted
        ArrayList<BigDecimal> denominations = new ArrayList<BigDecimal>(); //Coin/banknote values for this country
        //Add valid coin/banknote values to the list
        if (dataset.isCountry("239")) {
            // Denominations are listed from largest to smallest, but the order does not change the
            // result because the suggestions are sorted afterwards.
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
            // Only country 6 adds the 100 value on top of the common set.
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
                // The first suggestion for each denomination is the basket rounded up to it, for
                // example 50 for a 23.50 basket.
                unsorted_payment_parts.add(part);
            }

            //Inner loop over every denomination. In this inner loop we calculate suggestions
            //like "pay X and then use only the Y and lower values to pay the rest". This way it'll suggest
            //nice numbers to the user (of course depending on the basket size). Where possible it will
            //add a couple of those suggestions.
            decimal = BigDecimal.ZERO;
            // lower is the basket rounded down to this denomination. For 23.50 with denomination
            // 20 it is 20; with 50 it is 0.
            decimal = basePrice.divide(denomination).setScale(0, BigDecimal.ROUND_FLOOR).multiply(denomination);
            lower = decimal;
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
            // This sorts ascending by compareTo, so 24 and 24.00 count as equal and keep their
            // current order.
            public int compare(BigDecimal a, BigDecimal b) {
                return a.compareTo(b);
            }
        };
        Collections.sort(unsorted_payment_parts, comperator);
        // uniqueArrayList only drops neighbouring duplicates, so it must run after the sort. The
        // membership checks above use compareTo, so values that differ only in scale are already
        // kept out.
        unsorted_payment_parts = uniqueArrayList(unsorted_payment_parts);

        paymentPartsMethod = new ArrayList<BigDecimal>();
        //First, we add the basket price to the suggestion list
        paymentPartsMethod.add(total_basket);
        //Add all the other suggestions if they're not equal to the basket size
        for (BigDecimal unsorted_payment_part : unsorted_payment_parts) {
            //Remove any payment parts that are equal to the basket price after we converted both to string
            if (!getCurrencyInstance(unsorted_payment_part).equals(getCurrencyInstance(total_basket))) {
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
        ArrayList<BigDecimal> unique = new ArrayList<BigDecimal>();
        // Starting at -1 keeps the first element as long as it is above -1. After that, a value is
        // kept only when it is strictly greater than the one before it, so a sorted [5, 5, 10]
        // becomes [5, 10].
        BigDecimal previous = BigDecimal.ONE.negate();
        for (BigDecimal t : arl) {
            if (t.compareTo(previous) > 0)
                unique.add(t);
            previous = t;
        }
        return unique;
    }
}
