/*
 * Completes an online payment after the user returns from the payment provider. layoutLoaded reads
 * the current order, shows a FinishPaymentDialog naming the payment method, takes the payment id
 * and billing-agreement flag from a returning deep link, then calls finishOrder. finishOrder sends
 * a status request. onResult leads to processOnlinePayment, which opens OrderOverviewActivity, and
 * onError leads to processError, which maps method-specific codes to status messages, a delayed
 * resend or a failure alert. The counter field ties these steps together: it starts at 1, drives
 * the two-step Android Pay flow and caps resends.
 */
package com.telvinor.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.telvinor.android.R;
import com.telvinor.android.activity.content.BlankContent;
import com.telvinor.android.activity.dialog.FinishPaymentDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.activity.dialog.TakeawayDialog;
import com.telvinor.android.activity.header.SmallHeader;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Order;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.OnlinePaymentStatusRequestParameter;
import com.telvinor.android.requests.result.OnlinePaymentStatusRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;

public class FinishPaymentActivity extends TakeawayActivity {

    /**
     * Cap on counter. It starts at 1 and rises once per error, so the 59th error brings it to 60
     * and ends resending. That allows at most 58 delayed resends, about 580 seconds at 10 seconds
     * each; method 30 gets one fewer, because its first result also raises counter.
     */
    private static final int MAX_COUNTER = 60;
    private Order order;
    private FinishPaymentDialog finishPaymentDialog;
    /**
     * Number of status attempts so far; 1 marks the first request, which for method 30 is the one
     * carrying the Android Pay token.
     */
    private int counter;
    /**
     * Replaced with a new Handler for each scheduled resend; runn is the pending resend that
     * cancelRequest removes.
     */
    private Handler handler = new Handler();
    private Runnable runn = null;
    /**
     * Taken from the deep link's reference parameter, or "0" when that parameter is absent; only
     * method 18 sends it, and "1" also adds the user info to that request.
     */
    private String billingAgreement;
    /**
     * The alert last shown through showTakeawayDialog, cleared by dismissTakeawayDialog.
     */
    private TakeawayDialog alertMessage;

    @Override
	public void onResume() {
		super.onResume();

		// An alert that was shown but is no longer on screen, for example after a pause, is shown
		// again on every resume until dismissTakeawayDialog clears it.
		if (alertMessage != null && !alertMessage.isShowing()) {
			alertMessage.show();
		}
	}

    @Override
    protected void initHeader() {
        header = new SmallHeader();

    }

    @Override
    protected void initContent() {
        content = new BlankContent();
    }

    @Override
    protected void layoutLoaded(Bundle savedInstanceState) {
        super.layoutLoaded(savedInstanceState);
        header.setLayoutMode(0, false);

        if (isTablet()) {
            header.resetSearchTexts("", "", null);
        }
        // Country, current order and a non-empty payment method are all required; the method must
        // be a numeric string, because each branch below parses it with Integer.parseInt.
        if (dataset.getCurrentCountry() != null && dataset.getCurrentOrder() != null &&
                dataset.getCurrentOrder().getPaymentMethod() != null && dataset.getCurrentOrder().getPaymentMethod().length() > 0) {
            order = dataset.getCurrentOrder();
            String paymentMethod = "";
            // Each known method code selects its payment_* label for the progress dialog; any
            // other code leaves the label empty.
            switch (Integer.parseInt(order.getPaymentMethod())) {
                case 3:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_ideal);
                    break;
                case 15:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_sofort);
                    break;
                case 16:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_mrcash);
                    break;
                case 18:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_paypal);
                    break;
                case 6:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_creditcard);
                    break;
                case 31:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_payu);
                    break;
                case 30:
                    paymentMethod = getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay);
                    break;
                default:
                    break;
            }

            finishPaymentDialog = new FinishPaymentDialog(this, paymentMethod);
            finishPaymentDialog.show();

            Intent intent = this.getIntent();
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                // && binds tighter than ||, so the link is accepted when its scheme is the app
                // scheme, or when it is an intent: URI whose fragment names that scheme.
                if (uri.getScheme().equals(getString(R.string.scheme)) || uri.getScheme().equals("intent") && uri.getFragment().contains("scheme=" + getString(R.string.scheme))) {
                    // The ec query parameter becomes the unique payment id checked below.
                    order.setUniquePaymentId(uri.getQueryParameter("ec"));
                    billingAgreement = (uri.getQueryParameter("reference") == null) ? "0" : uri.getQueryParameter("reference");
                }
            }
            // Method 30 proceeds without a payment id; every other method needs a non-empty one,
            // or an alert reports the missing order and OK leaves the screen.
            if ((order.getUniquePaymentId() != null && order.getUniquePaymentId().length() > 0) ||
                    Integer.parseInt(order.getPaymentMethod()) == 30) {
                // Resetting counter to 1 marks the first attempt for this payment.
                counter = 1;
                finishOrder();
            } else {
                View.OnClickListener onClick = new View.OnClickListener() {
                    //ok pressed
                    @Override
                    public void onClick(View v) {
                        closeTakeawayDialog();
                        FinishPaymentActivity.this.finish();
                        overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
                    }
                };


                TakeawayAlertDialog takeawayAlertDialog = new TakeawayAlertDialog(
                        this,
                        getString(R.string.takeaway_page, R.string.dialog_section,
                                R.string.dialog_notification_title),
                        getString(R.string.contact_page,
                                R.string.payment_section,
                                R.string.payment_online_order_missing_error),
                        onClick, null);

                showTakeawayDialog(takeawayAlertDialog, null);
            }
        } else {

            //Country and Order info are missing
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTakeawayDialog();
                    // With country data present the activity just closes; without it,
                    // activityOutofDate is called instead.
                    if (dataset.getCountryList() != null && dataset.getCurrentCountry() != null) {
                        //close this activity and go to previous one (Interrupt)
                        FinishPaymentActivity.this.finish();
                    } else {
                        activityOutofDate();
                    }

                }
            };


            TakeawayAlertDialog takeawayAlertDialog = new TakeawayAlertDialog(
                    this,
                    getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_notification_title),
                    getString(R.string.contact_page,
                            R.string.payment_section,
                            R.string.payment_online_order_missing_error),
                    onClick, null);

            showTakeawayDialog(takeawayAlertDialog, null);
        }
    }

    private void finishOrder() {
        final OnlinePaymentStatusRequestParameter param = new OnlinePaymentStatusRequestParameter();
        param.setUniquePaymentId(order.getUniquePaymentId());
        param.setPaymentMethod(order.getPaymentMethod());

        String androidPayToken = "";

        // The method code chooses the method string sent to the server; an unknown code returns
        // here, so no request is sent and neither callback runs.
        switch (Integer.parseInt(order.getPaymentMethod())) {
            case 3:
                param.setPaymentMethodString("idealmobiel");
                break;
            case 15:
                param.setPaymentMethodString("sofortmobiel");
                break;
            case 16:
                param.setPaymentMethodString("mrcashmobiel");
                break;
            case 18:
                param.setPaymentMethodString("paypalmobiel");
                param.setSaveReference(billingAgreement);
                // billingAgreement "1" from the deep link adds the user info to the request.
                if (billingAgreement.equals("1")) {
                    param.setUserInfo(dataset.getUserInfo());
                }
                break;
            case 6:
                param.setPaymentMethodString("creditcardmobiel");
                break;
            case 31:
                param.setPaymentMethodString("payumobiel");
                break;
            case 30:
                // The token extra is sent only on the first attempt; later method 30 attempts send
                // an empty token.
                androidPayToken = (counter == 1) ? getIntent().getStringExtra("android_pay_token") : "";
                param.setAndroidPayToken(androidPayToken);
                param.setPaymentMethodString("androidpaymobiel");
                break;
            default:
                return;
        }

        dataset.getRequestHelper().sendOnlinePaymentStatusRequest(param,
                new RequestEventHandler(this) {

                    @Override
                    public void onResult(RequestResult result) {
                        // processEmergencyMessage sees every successful result before it is
                        // handled.
                        processEmergencyMessage(result);
                        // Android Pay needs two successful requests. The first submits the token,
                        // raises counter to 2 and immediately resends without it; only the second
                        // result reaches processOnlinePayment.
                        if (order.getPaymentMethod().equals(String.valueOf(30)) && counter == 1) {
                            counter++;
                            finishOrder();
                        } else {
                            processOnlinePayment(result);
                        }
                    }

                    @Override
                    public void onError(RequestError error) {
                        processError(error);
                    }
                });
    }

    public void processError(RequestError error) {
        // Every error raises counter, which the resend branch below compares against MAX_COUNTER.
        counter++;
        // With no restaurant on the order, any error shows the status_three alert and status, and
        // OK restarts from Splash.
        if (order.getRestaurant() == null) {
            View.OnClickListener onClick = new View.OnClickListener() {
                //ok pressed
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(FinishPaymentActivity.this, Splash.class);
                    startActivity(i);
                    FinishPaymentActivity.this.finish();
                }
            };

            TakeawayAlertDialog takeawayAlertDialog = new TakeawayAlertDialog(
                    this,
                    getString(R.string.takeaway_page, R.string.dialog_section,
                            R.string.dialog_notification_title),
                    getString(R.string.contact_page,
                            R.string.payment_section,
                            R.string.payment_online_status_three),
                    onClick, null);

            showTakeawayDialog(takeawayAlertDialog, null);

            finishPaymentDialog.setStatusMessage(getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_three));
        } else {
            int paymentMethod = Integer.parseInt(order.getPaymentMethod());

            if (error != null) {
                Dataset.log("Error: code=" + error.getErrorCode() + " message=" + error.getErrorMessage());
            }
            // Error codes are specific to each method: every group below lists one code per
            // method, and a code means nothing for another method. Codes in this first group show
            // status_two.
            if ((paymentMethod == 3 && error.getErrorCode().equals("303")) ||
                    (paymentMethod == 6 && error.getErrorCode().equals("0603")) ||
                    (paymentMethod == 18 && error.getErrorCode().equals("1803")) ||
                    (paymentMethod == 16 && error.getErrorCode().equals("1603")) ||
                    (paymentMethod == 15 && error.getErrorCode().equals("1503")) ||
                    (paymentMethod == 30 && error.getErrorCode().equals("3007")) ||
                    (paymentMethod == 31 && error.getErrorCode().equals("3103"))) {
                finishPaymentDialog.setStatusMessage(getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_two));
            } else if ((paymentMethod == 3 && error.getErrorCode().equals("305")) ||
                    (paymentMethod == 6 && error.getErrorCode().equals("0605")) ||
                    (paymentMethod == 18 && error.getErrorCode().equals("1805")) ||
                    (paymentMethod == 15 && error.getErrorCode().equals("1505")) ||
                    (paymentMethod == 16 && error.getErrorCode().equals("1605")) ||
                    (paymentMethod == 30 && error.getErrorCode().equals("3005")) ||
                    (paymentMethod == 31 && error.getErrorCode().equals("3105"))) {
                // Codes in the second group show status_four, with no resend.
                finishPaymentDialog.setStatusMessage(getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_four));
            } else if ((paymentMethod == 3 && error.getErrorCode().equals("306")) ||
                    (paymentMethod == 6 && error.getErrorCode().equals("0606")) ||
                    (paymentMethod == 15 && error.getErrorCode().equals("1506")) ||
                    (paymentMethod == 16 && error.getErrorCode().equals("1606")) ||
                    (paymentMethod == 30 && error.getErrorCode().equals("3006")) ||
                    (paymentMethod == 31 && error.getErrorCode().equals("3106"))) {
                // Codes in the third group, which has none for method 18, leave the payment
                // pending. Another request is scheduled while counter is below MAX_COUNTER, and
                // status_two is shown once the limit is hit. Example: method 31 with code 3106 and
                // counter 5 calls finishOrder again after 15 seconds; other methods wait 10
                // seconds.
                if (counter < MAX_COUNTER) {
                    runn = new Runnable() {
                        public void run() {
                            finishOrder();
                        }
                    };
                    handler = new Handler();
                    int delay = (paymentMethod == 31) ? 15 * 1000 : 10 * 1000;
                    handler.postDelayed(runn, delay);
                } else {
                    finishPaymentDialog.setStatusMessage(getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_two));
                }
            } else {
                // Any other code shows status_three plus an alert titled with the raw error code
                // and a method-specific failure text; unknown methods get an empty text.
                finishPaymentDialog.setStatusMessage(getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_three));

                String paymentMethodFailed = "";
                switch (paymentMethod) {
                    case 3:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_ideal_failed);
                        break;
                    case 15:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_sofort_failed);
                        break;
                    case 16:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_mrcash_failed);
                        break;
                    case 18:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_paypal_failed);
                        break;
                    case 6:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_creditcard_failed);
                        break;
                    case 31:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_payu_failed);
                        break;
                    case 30:
                        paymentMethodFailed = getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay_failed);
                        break;
                    default:
                        break;
                }
                TakeawayAlertDialog takeawayAlertDialog = new TakeawayAlertDialog(
                        this,
                        error.getErrorCode(),
                        paymentMethodFailed, null, null);

                showTakeawayDialog(takeawayAlertDialog, null);
            }
        }
    }

    public void processOnlinePayment(RequestResult result) {
        // The success text is set only while the progress dialog is still on screen.
        if (finishPaymentDialog != null && finishPaymentDialog.isShowing()) {
            finishPaymentDialog.setStatusMessage(getString(R.string.contact_page, R.string.payment_section, R.string.payment_online_status_success));
        }
        // The result is expected to be an OnlinePaymentStatusRequestResult; any other type throws
        // ClassCastException here.
        OnlinePaymentStatusRequestResult onlineResult = (OnlinePaymentStatusRequestResult) result;
        order.setOrderNumber(onlineResult.getOrderNumber());
        if (order.getRestaurant() == null) {
            // The restaurant from the response is used only when the order has none.
            order.setRestaurant(onlineResult.getRestaurant());
        }
        String clientID = ((OnlinePaymentStatusRequestResult) result).getClientId();

        // The returned client id is stored only when none is stored yet, a country is set and no
        // user is logged in.
        if ((dataset.getClientID() == null || dataset.getClientID().length() == 0) &&
                dataset.getCurrentCountry() != null &&
                (dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn())) {
            dataset.writeClientID(clientID);
        }

        // setCurrentOrder runs later in this same main-thread call, so the order, now carrying its
        // number, is current before the started activity is created.
        Intent new_intent = new Intent(getApplicationContext(), OrderOverviewActivity.class);
        startActivity(new_intent);
        overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
        finishPaymentDialog.close();
        dataset.setCurrentOrder(order);

    }

    /**
     * Removes a scheduled resend if there is one; it does nothing to a request already sent.
     */
    public void cancelRequest() {
        if (runn != null) {
            handler.removeCallbacks(runn);
        }
    }

    @Override
    public void showTakeawayDialog(TakeawayDialog dialog, Bundle restoreState) {

        // The dialog is recorded after the base class shows it, so onResume can show it again.
        super.showTakeawayDialog(dialog, restoreState);

        alertMessage = dialog;
    }

    @Override
    public void dismissTakeawayDialog() {

        super.dismissTakeawayDialog();

        alertMessage = null;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the progress dialog; the next one cancels any scheduled
        // resend, clears the current order and leaves.
        if (finishPaymentDialog != null && finishPaymentDialog.isShowing()) {
            finishPaymentDialog.close();
        } else {
            cancelRequest();
            dataset.setCurrentOrder(null);
            super.onBackPressed();
        }
    }
}
