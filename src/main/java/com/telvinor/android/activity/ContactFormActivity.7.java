package com.telvinor.android.activity;

import android.view.View;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Wallet;
import com.telvinor.android.R;
import com.telvinor.android.activity.dialog.PasswordDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.ServerTimeRequestParameter;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import com.telvinor.android.requests.result.ServerTimeRequestResult;
import java.util.HashMap;

public class ContactFormActivity extends TakeawayActivity {
    private Restaurant restaurant = null;
    private int currentPaymentMethod = -1;
    private Order currentOrder = null;
    private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<Integer, Integer>();
    private boolean recurringPaymentSelected = false;
    private boolean isReadyToAndroiPay = false;

    private GoogleApiClient mGoogleApiClient;

    public void placeOrder() {
        // payment method 30 is Android Pay
        if (currentPaymentMethod == 30) {
            this.showProgressDialog(
                    this.getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_loading_title),
                    this.getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_loading_message), null);

            // prepareOrder() must succeed before either path runs, because getServerTime() and the
            // wallet request read the order values it sets. On failure only the progress dialog is
            // closed.
            if (prepareOrder()) {
                if (isReadyToAndroiPay) {
                    //We have all data we need, we can proceed to show the masked wallet.
                    Wallet.Payments.loadMaskedWallet(mGoogleApiClient, generateMaskedWalletRequest(), 888);
                } else {
                    //not ready for android pay checkout yet, let's start AP app and follow infos from there.
                    startAndroidPayApp();
                    // The order does not go ahead inside this activity, so it is cleared and the
                    // progress dialog is closed straight away.
                    clearOrder();
                    this.dismissProgressDialog();
                }
            } else {
                this.dismissProgressDialog();

            }

        } else {
            // No progress dialog is shown on this path.
            if (prepareOrder()) getServerTime();
        }

    }

    /**
     * Requests the current server time and the restaurant's open status, checks the order
     * against them and then either processes the order or shows an error and clears the order.
     * Note: This method will use order values that prepareOrder() method has set.
     */
    private void getServerTime() {
        ServerTimeRequestParameter param = new ServerTimeRequestParameter();
        param.setCountry(dataset.getCurrentCountry());
        param.setRestaurant(restaurant);
        // parseInt throws NumberFormatException if the delivery method is not a numeric string, so
        // prepareOrder() has to have stored a number.
        param.setOrderingMode(Integer.parseInt(currentOrder.getDeliveryMethod()));

        dataset.getRequestHelper().sendServerTimeRequest(param, new RequestEventHandler(this) {

            @Override
            public void onResult(RequestResult result) {
                processEmergencyMessage(result);

                ServerTimeRequestResult res = (ServerTimeRequestResult) result;
                String restaurantopenclosed = res.getRestaurantOpenStatus();
                // A null status keeps the restaurant's previous open or closed state.
                if (restaurantopenclosed != null)
                    restaurant.setOpenClosed(restaurantopenclosed, Integer.parseInt(currentOrder.getDeliveryMethod()));
                // Status 0 means the order can go ahead. Status 1 shows the closed message, status
                // 2 the connection message, and any other value an empty message.
                int orderStatus = getOrderStatus(res.getServerTime());

                if (orderStatus != 0) {
                    RequestError error = new RequestError();
                    // The code is set to the title text, so this error reaches the generic dialog
                    // in onError unless that text is "-2".
                    error.setErrorCode(getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_notification_title));

                    switch (orderStatus) {

                        case 1:

                            //get error string + replace variable
                            String restClosed = getString(R.string.menu_page, R.string.menu_section, R.string.menu_restaurant_closed);
                            // Puts the restaurant name in place of the "$restaurant" placeholder
                            // in the closed text.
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
                        showTakeawayDialog(new PasswordDialog(ContactFormActivity.this,
                                PasswordDialog.Mode.REENTER_RECURRING), null);

                    } else
                        processOrder();

            }

            @Override
            public void onError(RequestError error) {

                // "-2" shows a connection problem dialog whose click calls activityOutofDate().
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

                // The order is cleared after every error, including the status errors passed in
                // from onResult.
                clearOrder();
            }

        });
    }
}
