package com.telvinor.android.activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import com.telvinor.android.CartTools;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.Voucher;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.CheckVoucherRequestParameter;
import com.telvinor.android.requests.result.CheckVoucherRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checkout screen for one restaurant (page tag "Checkout"). It keeps the selected payment method,
 * payment part, bank and delivery time, and handles voucher checks and ordering-mode changes.
 */
public class ContactFormActivity extends TakeawayActivity {

    private Restaurant restaurant = null;
    private ArrayList<Pair<Integer, String>> paymentMethods = null;
    private int currentPaymentMethod = -1;
    private ArrayList<BigDecimal> paymentPartsMethod = null;
    private BigDecimal selectedPaymentPart = BigDecimal.ZERO;
    private int selectedBank = -1;
    private String selectedDeliveryTime;
    private int orderCounter = 0;

    private Order currentOrder = null;

    /**
     * Drops the order both here and in the dataset and resets the counter. The stored password is
     * cleared only for a logged-in user.
     */
    public void clearOrder() {
        currentOrder = null;
        dataset.setCurrentOrder(null);
        orderCounter = 0;
        if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()) dataset.getUserInfo().setPassword(null);
    }

    @Override
    public void updateBasket(final boolean animate, final boolean fillRestaurantInfo) {
        // This must be read before the next line, because getSelectedPaymentMethod matches on
        // currentPaymentMethod. When no offered method has that id, the basket gets null.
        currentPaymentMethod = ((ContactFormContent) content).getSelectedPaymentMethod();
        basket.setPaymentMethod(getSelectedPaymentMethod());
        // runOnUiThread runs at once on the UI thread and queues otherwise. Off the UI thread, the
        // steps below may therefore finish before the base basket refresh.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactFormActivity.super.updateBasket(animate, fillRestaurantInfo);
            }
        });
        if (restaurant != null) {
            updateOrderButton();
            selectedDeliveryTime = ((ContactFormContent) content).getSelectedDeliveryTime();
            // Reset so an old part does not survive when method 0 is not offered or the index is
            // past the end of the list.
            selectedPaymentPart = BigDecimal.ZERO;
            if (paymentMethods != null && !paymentMethods.isEmpty()) {
                for (Pair<Integer, String> paymentMethod : paymentMethods) {
                    if (paymentMethod.first == 0) {
                        int selectedPaymentPartIndex = ((ContactFormContent) content).getSelectedPaymentPart();
                        // An index at or beyond the list size keeps the part at ZERO.
                        if (paymentPartsMethod != null && selectedPaymentPartIndex < paymentPartsMethod.size()) {
                            selectedPaymentPart = paymentPartsMethod.get(selectedPaymentPartIndex);
                        }
                    } else if (paymentMethod.first == 3) {
                        // Only updated when method 3 is offered; otherwise the previous bank
                        // stays.
                        selectedBank = ((ContactFormContent) content).getSelectedBank();
                    }
                }
            }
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
        // Mode 1 clears the map.
        if (mode == 1) {
            ((ContactFormContent) content).clearMap();
        }
        if (restaurant != null) {
            // getOrderMethods must hold a numeric string; parseInt throws NumberFormatException
            // otherwise.
            final int restaurantMode = Integer.parseInt(restaurant.getOrderMethods());
            // A restaurant mode of 2 accepts any ordering mode. Any other value must equal the
            // requested mode, or the user is asked before anything else happens.
            if (restaurantMode != 2 && restaurantMode != mode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text;
                        // Mode 3 gets the pickup text; every other mode gets the delivery text.
                        if (mode == 3) {
                            text = getString(R.string.menu_page, R.string.menu_section, R.string.menu_pickup_restaurant_unavailable);
                        } else {
                            text = getString(R.string.menu_page, R.string.menu_section, R.string.menu_delivery_restaurant_unavailable);
                        }
                        text = text.replace("$restaurant", restaurant.getName());
                        // The first button cancels and only resets the header texts. The second
                        // button commits the mode and leaves for the restaurant list.
                        showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), text,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeTakeawayDialog();
                                        header.resetTexts();
                                    }
                                }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeTakeawayDialog();
                                // The dataset mode changes only after the user confirms.
                                dataset.setOrderingMode(mode);
                                Intent intent = new Intent(ContactFormActivity.this, RestaurantListActivity.class);
                                // CLEAR_TOP brings an existing restaurant list forward and
                                // finishes the activities above it, including this one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
                            }
                        }), null);
                    }
                });
            } else {
                // The basket contents are checked against the mode only when the restaurant
                // supports it.
                basket.checkContents(mode, showNotification);
            }
        }
    }

    @Override
    public void switchOrderingMode(int mode, boolean showNotification) {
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

    /**
     * Returns null when the list is null or no entry's id equals currentPaymentMethod, as with the
     * initial -1.
     */
    public Pair<Integer, String> getSelectedPaymentMethod() {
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
        // Without an order history bundle the map shows just this restaurant, in pickup style when
        // the mode is 3.
        if (getOrderHistoryBundle() != null) {
            super.onShowMapAnimationEnd();
        } else {
            content.setMapView(new ArrayList<Restaurant>(Arrays.asList(restaurant)), false, dataset.getOrderingMode() == 3);
        }
    }

    /**
     * The bank choice is read from the view again before the restaurant info is refilled.
     */
    public void removeVoucher() {
        restaurant.setVoucher(null);
        ((ContactFormContent) content).removeVoucherMessage();
        if (((ContactFormContent) content).getSelectedPaymentMethod() == 3) {
            selectedBank = ((ContactFormContent) content).getSelectedBank();
        }
        fillRestaurantInfo();
    }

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
                Voucher v = ((CheckVoucherRequestResult) result).getVoucher();
                // A null voucher in the result changes nothing and shows no message.
                if (v != null) {
                    restaurant.setVoucher(v);
                    setVoucherMessage();
                    // The bank is read before setPaymentMethods so the current view choice is
                    // kept.
                    if (((ContactFormContent) content).getSelectedPaymentMethod() == 3) {
                        selectedBank = ((ContactFormContent) content).getSelectedBank();
                    }
                    setPaymentMethods();
                    // No animation and no refill of restaurant info.
                    updateBasket(false, false);
                }
            }

            @Override
            public void onError(RequestError error) {
                // For code "-2" the dialog button calls activityOutofDate and does not close the
                // dialog itself.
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
     * Maps voucher codes 1301 to 1322 to local texts and returns null for any other code. Several
     * codes share the unknown-error text. For some codes the server message fills a placeholder;
     * for 1302, for example, it replaces $expiration.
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
            // 1312 uses the same text and placeholder as 1311.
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
     * The restaurant's voucher must be non-null, since v is dereferenced. A non-empty result from
     * checkVoucherValid is returned unchanged as the message.
     */
    private String getVoucherMessage() {
        Voucher v = restaurant.getVoucher();
        String message = checkVoucherValid();
        if (message.length() == 0) {
            message = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_voucher_added);
            String amount;
            // Type "1" is shown as credit. Any other type shows a percentage when it is above zero
            // and otherwise a fixed amount.
            if (v.getType().equals("1")) {
                amount = getCurrencyInstance(v.getInitialCredit());
                if (v.getInitialCredit() != v.getCurrentCredit()) {
                    message += " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_credit_remaining);
                    message = message.replace("$credit", getCurrencyInstance(v.getCurrentCredit()));
                }
            } else {
                if (v.getDiscountPercentage().compareTo(BigDecimal.ZERO) > 0) {
                    // "###.##" gives at most two decimals and drops trailing zeros: 12.50 becomes
                    // "12.5", 10 becomes "10", 33.333 becomes "33.33".
                    DecimalFormat decimalFormat = new DecimalFormat("###.##");
                    amount = decimalFormat.format(v.getDiscountPercentage()) + "% " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_discount_voucher);
                } else {
                    amount = getCurrencyInstance(v.getDiscountAmount()) + " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_discount_voucher);
                }
            }
            message = message.replace("$amount", amount);
            // The two totals differ only in the boolean argument; both use the basket's payment
            // id, or -1 when none is set.
            BigDecimal totalPrice = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), false,
                    basket.getPaymentMethod() != null ? basket.getPaymentMethod().first : -1);
            BigDecimal remainingPrice = CartTools.calculateOrderTotal(restaurant, dataset.getOrderingMode(), true, basket.getPaymentMethod() != null ? basket.getPaymentMethod().first : -1);
            BigDecimal voucherDiscount = CartTools.calculateVoucherDiscountAmount(restaurant.getVoucher(), restaurant.getCart(), totalPrice);
            message += " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_credit_spent);
            message = message.replace("$spent", getCurrencyInstance(voucherDiscount));
            // The remaining line appears only while the discount is below the total. For example,
            // a total of 20 with a discount of 5 shows both "spent" and "remaining"; a discount of
            // 20 or more shows only "spent".
            if (voucherDiscount.compareTo(totalPrice) < 0) {
                message += " " + getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_remaining_payment);
                message = message.replace("$remaining", getCurrencyInstance(remainingPrice));
            }
        }
        return message;
    }

    private String checkVoucherValid() {
        Voucher v = restaurant.getVoucher();
        String voucherError = "";
        // The voucher minimum is compared with the cart total less all discounts. In mode 1,
        // delivery costs are added, computed on the discounted amount. Example: cart 25, discounts
        // 5, giving 20; delivery costs for 20 are then added.
        BigDecimal totalPrice = CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), true);
        BigDecimal totalDiscount = CartTools.calculateAllDiscounts(restaurant, null, dataset.getOrderingMode(), true);
        totalPrice = totalPrice.subtract(totalDiscount);
        if (restaurant.getDeliveryCosts() != null && dataset.getOrderingMode() == 1) {
            BigDecimal totalDeliveryCosts = CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), totalPrice);
            totalPrice = totalPrice.add(totalDeliveryCosts);
        }
        // The minimum check wins; the product check runs only when the minimum is met, so at most
        // one error is returned.
        if (totalPrice.compareTo(v.getMinimumAmount()) < 0) {
            voucherError = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_minimum_error);
            voucherError = voucherError.replace("$minimum", getCurrencyInstance(v.getMinimumAmount()));
        } else if (v.getProductId() != null) {
            //ensure product is in cart
            boolean foundProduct = false;
            for (Product p : restaurant.getCart()) {
                // Cart items match on their selected size id, not on a product id.
                if (p.getSelectedSize().getSizeid().equals(v.getProductId())) {
                    foundProduct = true;
                    break;
                }
            }
            if (!foundProduct) {
                // look up the missing product's name in the menu card
                String missingProduct = "";
                // The menu is searched only to name the product. If nothing matches, $product is
                // replaced with nothing.
                for (Category c : restaurant.getMenucard()) {
                    for (Product p : c.getProductlist()) {
                        if (p.getSelectedSize().getSizeid().equals(v.getProductId())) {
                            missingProduct = p.getName();
                            break;
                        }
                    }
                    // Stops the outer loop once a name was found.
                    if (!"".equals(missingProduct)) {
                        break;
                    }
                }
                voucherError = getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_product_error);
                voucherError = voucherError.replace("$product", missingProduct);
            }
        }
        // An empty string means the voucher passed both checks.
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
     * When the "Terms" extra is set and the country condition holds, the stored terms value is
     * reset to false. The extra is then cleared so a later call on the same intent does not reset
     * it again.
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
