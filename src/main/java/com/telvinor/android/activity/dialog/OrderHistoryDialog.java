/*
 * Shows the user's past orders in a dialog as a paged list whose rows expand. Each row offers a
 * reorder action and a map of the restaurant. restoreDialog seeds an ArrayAdapter with the orders
 * the dataset already holds, plus a trailing loading placeholder. When the placeholder row is
 * drawn, getView calls loadNewOrdersPage, which asks the activity for page currentPage; addOrders,
 * called with reinitialize false, swaps the placeholder for a new page of orders. Tapping a row
 * header expands it: fillOrderDetails builds the product lines, costs and payment text once the
 * order's details are loaded, otherwise the details are requested and updateAdapterForDetails
 * redraws the rows. The fields loadingPage, doneLoading, currentPage and expandedOrders are shared
 * by all these steps, and the page number and done flag are carried through onSaveInstanceState.
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayTextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderHistoryDialog extends TakeawayDialog {
    public static final String TAG = "ORDER_HISTORY_DIALOG";

    /**
     * A page with fewer orders than this is taken as the last one: addOrders then sets doneLoading
     * and adds no loading placeholder. Example: a page of 7 orders ends paging, while a page of 10
     * gets a placeholder after it, and drawing that placeholder triggers the next request.
     */
    public static final int ORDERS_PER_PAGE = 10;

    /**
     * Both views are found in getContent and used by restoreDialog and addOrders, so getContent
     * must have run before either of them.
     */
    private ListView list;
    private TakeawayTextView emptyView;
    /**
     * Null until the first addOrders call made while loadingPage is true. Besides real orders it
     * may hold a trailing placeholder Order whose loading flag is set.
     */
    private OrderAdapter orderAdapter;
    /**
     * Read in restoreDialog and passed along with every order details request.
     */
    private UserInfo userInfo;
    /**
     * Ids of the orders whose rows are expanded. The state is kept here rather than in the rows
     * because ListView recycles row views, so getView re-applies it from this list on every bind.
     * contains and remove compare with equals. The list is not written to the saved state.
     */
    private ArrayList<String> expandedOrders = new ArrayList<String>();
    /**
     * True from a page request until addOrders handles the result. addOrders does nothing while it
     * is false, and loadNewOrdersPage sends no second request while it is true.
     */
    private boolean loadingPage = false;
    /**
     * Set once an appended page has fewer than ORDERS_PER_PAGE orders; from then on addOrders adds
     * no loading placeholder.
     */
    private boolean doneLoading = false;
    /**
     * Number of the next page to request. It starts at 0 and rises by one for each page addOrders
     * appends. It is -1 when an appended page left the adapter empty, which restoreDialog reads as
     * "show the empty text".
     */
    private int currentPage = 0;

    @Override
    public String getTag() {
        return TAG;
    }

    public OrderHistoryDialog(TakeawayActivity activity) {
        // The title is built from three string resource ids through the activity's getString
        // overload. An order history tracking event is recorded every time the dialog is
        // constructed.
        super(activity, activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_order_history), true, true, false, true);
        EventTrackerManager.trackOrderHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the dataset asks for it, the same long toast is queued three times in a row, with
        // {Userprename} in its text replaced by the user's name.
        if (dataset.shouldShowHistoryToast()) {
            for (int i = 0; i < 3; i++) {
                Toast.makeText(activity, activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.lieferando_upgrade).replace("{Userprename}", dataset.getUserInfo().getName()), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected View getContent() {
        // Inflates without a parent view, which is why the InflateParams lint check is suppressed.
        // activity.isTablet() picks the tablet or phone layout.
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v;
        if (activity.isTablet()) {
            v = vi.inflate(R.layout.sidebar_order_history_dialog_tablet, null);
        } else {
            v = vi.inflate(R.layout.sidebar_order_history_dialog, null);
        }

        list = (ListView) v.findViewById(R.id.listView);
        emptyView = (TakeawayTextView) v.findViewById(R.id.emptyList);

        return v;
    }

    @Override
    public void restoreDialog(Bundle savedState) {
        super.restoreDialog(savedState);

        // Returns before touching any view if the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        userInfo = dataset.getUserInfo();
        emptyView.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_no_history));
        
        // -1 means no saved scroll position, so addOrders will not call setSelection.
        int listPosition = -1;
        // On restore, the scroll index, page number and done flag are read from the keys
        // onSaveInstanceState writes; Bundle.getInt and getBoolean give 0 or false for absent
        // keys. The orders are not in the bundle and are read back from the dataset.
        if(savedState != null) {
            listPosition = savedState.getInt("order_history_dialog_index");
            currentPage = savedState.getInt("order_history_page");
            doneLoading = savedState.getBoolean("order_history_done_loading");
        }
        else {
            // On first opening the dataset's history is reset to an empty list. addOrders below
            // then shows only the loading placeholder, and drawing it requests page 0.
            dataset.setOrderHistory(new ArrayList<Order>());
        }
        
        // currentPage is negative only when an empty result was saved; the empty text is then
        // shown and no load starts.
        if (currentPage >= 0) {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        
            // addOrders ignores calls unless loadingPage is true, so the flag is set first.
            // reinitialize true clears the adapter, attaches it to the list and leaves currentPage
            // unchanged. Example on first open: an empty list and doneLoading false give an
            // adapter holding only the placeholder.
            loadingPage = true;
            addOrders(dataset.getOrderHistory(), listPosition, true);
        }
        else {
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // restoreDialog reads these three keys back; the orders and the expanded ids are not saved
        // here.
        outState.putInt("order_history_dialog_index", list.getFirstVisiblePosition());
        outState.putInt("order_history_page", currentPage);
        outState.putBoolean("order_history_done_loading", doneLoading);
    }
    
    public void showMap(boolean animateCamera) {

    }

    public void closeMap() {

    }

    /**
     * Appends a page of orders, or with reinitialize true rebuilds the rows from newOrders.
     * position is a list index to scroll to, or -1 to leave the scroll alone. The whole body is
     * skipped unless loadingPage is true, so a result that arrives with no request pending is
     * dropped.
     */
    public void addOrders(final ArrayList<Order> newOrders, int position, boolean reinitialize) {
        if (loadingPage) {
            // With a non-empty adapter its last row is removed, because the previous call ended
            // the rows with the loading placeholder. With no adapter, or an empty one, a new
            // adapter is made instead.
            if (orderAdapter == null || orderAdapter.getCount() == 0) {
                orderAdapter = new OrderAdapter(activity, new ArrayList<Order>());
            } else {
                orderAdapter.remove(orderAdapter.getItem(orderAdapter.getCount() - 1));
            }

            // Reinitializing clears every row and reattaches the adapter without counting a page.
            // Any other call counts one more page received, so the next request asks for the
            // following page.
            if (reinitialize) {
                orderAdapter.clear();
                list.setAdapter(orderAdapter);
            } else {
                currentPage++;
            }
            // Cleared before the placeholder is added and drawn, so the placeholder's getView can
            // let loadNewOrdersPage send the next request.
            loadingPage = false;

            for (Order order : newOrders) {
                orderAdapter.add(order);
            }

            // With reinitialize true the right side is false, so only an earlier doneLoading stops
            // the placeholder. Otherwise the right side reduces to newOrders.size() <
            // ORDERS_PER_PAGE. Example: a page of 4 orders sets doneLoading and adds no
            // placeholder; a page of 10 adds a placeholder Order at the end.
            if (doneLoading || (!(newOrders.size() >= ORDERS_PER_PAGE && !reinitialize) && !reinitialize)) {
                doneLoading = true;
            } else {
                Order loadingOrder = new Order();
                loadingOrder.setLoadingElement(true);
                orderAdapter.add(loadingOrder);
            }
            
            // The refresh is posted to the list's queue. When it runs it checks that the activity
            // is alive and the dialog is still showing.
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && isShowing()) {
                        orderAdapter.notifyDataSetChanged();
                    }
                }
            });

            // When an appended page leaves the adapter with no rows at all, the empty text
            // replaces the list and currentPage becomes -1, so a restore shows the same state. A
            // reinitialize call always takes the else branch.
            if (!reinitialize && orderAdapter.getCount() == 0) {
                list.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                currentPage = -1;
            } else {
                list.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (position != -1) {
                    list.setSelection(position);
                }
            }
        }
    }

    /**
     * Requests page currentPage from the activity, one request at a time; loadingPage stays true
     * until addOrders handles the result.
     */
    private void loadNewOrdersPage() {
        if (!loadingPage) {
            loadingPage = true;
            activity.loadOrderHistoryPage(currentPage);
        }
    }

    /**
     * Asks the activity for the order's details, using the userInfo read in restoreDialog. getView
     * fills an expanded row only once order.isDetailsLoaded() is true, so the rows must be redrawn
     * afterwards, as updateAdapterForDetails does.
     */
    private void loadOrderDetails(Order order) {
        activity.getOrderDetails(userInfo, order);
    }

    /**
     * View references for one list row. They are found once when the row is inflated and stored
     * with setTag, so a recycled row skips findViewById.
     */
    private static class OrderHolder {
        LinearLayout orderHeader;
        AppCompatImageView expandButton;
        TakeawayTextView restaurantName;
        ImageView restaurantImage;
        TakeawayTextView orderAddress;
        TakeawayTextView orderAddressText;
        TakeawayTextView orderDetails;
        TakeawayTextView orderNumber;
        TakeawayTextView orderNumberText;
        TakeawayTextView locationsButton;
        TakeawayButton reorderButton;
        LinearLayout expandedView;
        LinearLayout products;
        TakeawayTextView discountsLabel;
        TakeawayTextView discounts;
        TakeawayTextView transactionCostsLabel;
        TakeawayTextView transactionCosts;
        TakeawayTextView deliveryCostsLabel;
        TakeawayTextView deliveryCosts;
        View deliveryDivider;
        TakeawayTextView payedWithLabel;
        TakeawayTextView totalCosts;

        ProgressBar loadingBar;
    }

    /**
     * Builds one horizontal row per distinct product: its name and count, an optional grey line of
     * size and choices, and a price. An order with null or no products yields an empty list.
     */
    private ArrayList<LinearLayout> getOrderDetailProductViews(Order order) {
        ArrayList<LinearLayout> productViews;
        if (order.getProducts() != null && order.getProducts().size() > 0) {
            ArrayList<Pair<Product, Integer>> groupedProducts = new ArrayList<Pair<Product, Integer>>();

            // Group equal products and count how often each occurs
            for (Product p : order.getProducts()) {
                boolean productInList = false;

                // android.util.Pair has final fields, so the whole list is rebuilt with the
                // matching entry replaced by a new Pair whose count is one higher. Entries keep
                // the order in which their products first appeared. Example: products A, B, A give
                // (A,2), (B,1). Matching uses Product.equals.
                ArrayList<Pair<Product, Integer>> copyOfGroupedProducts = new ArrayList<Pair<Product, Integer>>();
                for (Pair<Product, Integer> groupedProduct : groupedProducts) {
                    if (groupedProduct.first.equals(p)) {
                        productInList = true;

                        copyOfGroupedProducts.add(new Pair<Product, Integer>(groupedProduct.first, groupedProduct.second + 1));
                    } else {
                        copyOfGroupedProducts.add(groupedProduct);
                    }
                }
                groupedProducts = copyOfGroupedProducts;
                if (!productInList) {
                    groupedProducts.add(new Pair<Product, Integer>(p, 1));
                }
            }

            // Tablet rows get larger spacing and text than phone rows. All three values are pixel
            // sizes read from dimension resources.
            int verticalMargin;
            int rightMargin;
            int textSize;
            
            if (activity.isTablet()) {
                verticalMargin = activity.getResources().getDimensionPixelSize(R.dimen.small);
                rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.medium);
                textSize = activity.getResources().getDimensionPixelSize(R.dimen.medium_tablet);
            }
            else {
                verticalMargin = activity.getResources().getDimensionPixelSize(R.dimen.xsmall);
                rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.small);
                textSize = activity.getResources().getDimensionPixelSize(R.dimen.text_medium);
            }
            
            productViews = new ArrayList<LinearLayout>();
            for (Pair<Product, Integer> groupedProduct : groupedProducts) {
                Product p = groupedProduct.first;
                int amount = groupedProduct.second;

                if (order.getDeliveryMethod().equals("1")) {
                }

                LinearLayout productView = new LinearLayout(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                }
                LinearLayout.LayoutParams productViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                productViewLayoutParams.topMargin = verticalMargin;
                productView.setLayoutParams(productViewLayoutParams);
                productView.setOrientation(LinearLayout.HORIZONTAL);

                // Starts from getPrice(1), and each selected choice's getPrice(1) is added below.
                // The count in amount appears only in the name text and is not multiplied into
                // this value.
                BigDecimal productCosts = p.getPrice(1);

                // Width 0 with weight 1 lets the name column take whatever space the price text
                // leaves.
                LinearLayout.LayoutParams productInfoLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                productInfoLayout.rightMargin = rightMargin;

                // A non-empty size name or any selected choice puts the name in a vertical block
                // with a grey second line. Otherwise the name text alone fills the weighted slot.
                if ((p.getSelectedChoices() != null && p.getSelectedChoices().size() > 0) || (p.getSelectedSize().getName() != null && p.getSelectedSize().getName().length() > 0)) {
                    LinearLayout productInfo = new LinearLayout(activity);
                    productInfo.setLayoutParams(productInfoLayout);
                    productInfo.setOrientation(LinearLayout.VERTICAL);

                    TakeawayTextView productName = new TakeawayTextView(activity);
                    productName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    productName.setText(p.getName() + " (" + amount + "x)");
                    // COMPLEX_UNIT_PX is used because textSize is already a pixel value from
                    // getDimensionPixelSize; passing it as sp would scale it a second time.
                    productName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    productInfo.addView(productName);

                    String sideDishes = "";

                    if (p.getSelectedSize().getName() != null && p.getSelectedSize().getName().length() > 0) {
                        // The grey line is the size name, then a comma if choices follow, then the
                        // choice names joined by ", ". Example: size Large with choices Cheese and
                        // Ham gives "Large, Cheese, Ham".
                        sideDishes += p.getSelectedSize().getName() + ((p.getSelectedChoices() == null || p.getSelectedChoices().size() <= 0) ? "" : ", ");
                    }

                    if (p.getSelectedChoices() != null) {
                        for (int i = 0; i < p.getSelectedChoices().size(); i++) {
                            sideDishes += p.getSelectedChoices().get(i).getName();
                            productCosts = productCosts.add(p.getSelectedChoices().get(i).getPrice(1));
                            if (i < p.getSelectedChoices().size() - 1) {
                                sideDishes += ", ";
                            }
                        }
                    }

                    TakeawayTextView productSidedishes = new TakeawayTextView(activity);
                    productSidedishes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    productSidedishes.setText(sideDishes);
                    productSidedishes.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    productSidedishes.setTextColor(activity.getResources().getColor(R.color.takeaway_grey));
                    productInfo.addView(productSidedishes);

                    productView.addView(productInfo);
                }
                else {
                    TakeawayTextView productName = new TakeawayTextView(activity);
                    productName.setLayoutParams(productInfoLayout);
                    productName.setText(p.getName() + " (" + amount + "x)");
                    productName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    productView.addView(productName);
                }

                TakeawayTextView productPrice = new TakeawayTextView(activity);
                productPrice.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                productPrice.setText(activity.getCurrencyInstance(productCosts));
                productPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                productView.addView(productPrice);

                productViews.add(productView);
            }
        } else {
            productViews = new ArrayList<LinearLayout>();
        }

        return productViews;
    }

    /**
     * Fills the expanded part of a row for an order whose details are loaded, then shows that part
     * and hides the spinner. It only adds product rows, so callers clear holder.products first.
     */
    private void fillOrderDetails(Order order, OrderHolder holder) {
        ArrayList<LinearLayout> products = getOrderDetailProductViews(order);

        for (LinearLayout productView : products) {
            // A View can have only one parent, and addView throws IllegalStateException for a
            // child that already has one. Any product row still attached elsewhere is therefore
            // detached first.
            if (productView.getParent() != null && productView.getParent() instanceof LinearLayout) {
                LinearLayout parentView = (LinearLayout) productView.getParent();
                parentView.removeView(productView);
            }
            holder.products.addView(productView);
        }
        holder.products.requestLayout();

        // The discount row appears only for a non-null discount above zero, shown as a minus sign
        // before its absolute value.
        if(order.getDiscountReceived() != null ? order.getDiscountReceived().compareTo(BigDecimal.ZERO) > 0 : false) {
            holder.discountsLabel.setVisibility(View.VISIBLE);
            holder.discountsLabel.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_discount));
            
            holder.discounts.setVisibility(View.VISIBLE);
            holder.discounts.setText("-" + activity.getCurrencyInstance(order.getDiscountReceived().abs()));
        }
        else {
            holder.discountsLabel.setVisibility(View.GONE);
            holder.discounts.setVisibility(View.GONE);
        }
        
        // The transaction cost row appears only for a non-null amount above zero.
        if(order.getTransactionCosts() != null ? order.getTransactionCosts().compareTo(BigDecimal.ZERO) > 0 : false) {
            holder.transactionCostsLabel.setVisibility(View.VISIBLE);
            holder.transactionCostsLabel.setText(activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_transaction_costs));
            
            holder.transactionCosts.setVisibility(View.VISIBLE);
            holder.transactionCosts.setText(activity.getCurrencyInstance(order.getTransactionCosts().abs()));
        }
        else {
            holder.transactionCostsLabel.setVisibility(View.GONE);
            holder.transactionCosts.setVisibility(View.GONE);
        }

        // Stays zero for method "1", so the total below then adds no delivery cost.
        BigDecimal deliveryCosts = BigDecimal.ZERO;
        // Method "1" is the branch getView labels as a pickup address; it hides the delivery cost
        // rows and their divider.
        if (order.getDeliveryMethod().equals("1")) {
            holder.deliveryCostsLabel.setVisibility(View.GONE);
            holder.deliveryCosts.setVisibility(View.GONE);
            holder.deliveryDivider.setVisibility(View.GONE);
        }
        else {
            holder.deliveryDivider.setVisibility(View.VISIBLE);
            holder.deliveryCostsLabel.setVisibility(View.VISIBLE);
            holder.deliveryCosts.setVisibility(View.VISIBLE);
            holder.deliveryCostsLabel.setText(activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_delivery_costs));
            
            // A null delivery cost counts as zero, and zero is shown as the free label rather than
            // as an amount.
            deliveryCosts = order.getDeliveryCosts() != null ? order.getDeliveryCosts() : BigDecimal.ZERO;
            
            if (deliveryCosts.compareTo(BigDecimal.ZERO) > 0) {
                holder.deliveryCosts.setText(activity.getCurrencyInstance(deliveryCosts));
            } else {
                holder.deliveryCosts.setText(activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_free));
            }
        }

        String paymentMethod = "";
        // Integer.parseInt throws NumberFormatException for a non-numeric method string. A code
        // with no case leaves paymentMethod empty, so $paymentmethod is then replaced by nothing.
        switch (Integer.parseInt(order.getPaymentMethod())) {
            case 0:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_cash);
                break;
            case 2:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mobile_pin);
                break;
            case 3:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_ideal);
                break;
            case 4:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mobile_creditcard);
                break;
            case 6:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_creditcard);
                break;
            case 13:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_voucher);
                break;
            case 15:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_sofort);
                break;
            case 16:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mrcash);
                break;
            case 18:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_paypal);
                break;
            case 20:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_mobile_bancontact);
                break;
            case 30:
                paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay);
                break;
            case 31:
            	paymentMethod = activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_payu);
            	break;
        }

        // Cash payment on a pickup order is paid at the restaurant
        if (Integer.parseInt(order.getPaymentMethod()) == 0 && order.getDeliveryMethod().equals("1")) {
            holder.payedWithLabel.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_paid_at_restaurant));
        } else {
            holder.payedWithLabel.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_paid_with).replace("$paymentmethod", paymentMethod));
        }

        // Total is the order's total price, plus the delivery cost (zero for method "1"), plus the
        // absolute transaction cost when one is set. Example: 20.00 + 2.50 + 0.35 gives 22.85,
        // which is put into the $total slot of the total text.
        BigDecimal totalPrice = order.getTotalPrice().add(deliveryCosts);
        if(order.getTransactionCosts() != null) {
            totalPrice = totalPrice.add(order.getTransactionCosts().abs());
        }
        holder.totalCosts.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_total).replace("$total", activity.getCurrencyInstance(totalPrice)));

        holder.expandedView.setVisibility(View.VISIBLE);
        holder.loadingBar.setVisibility(View.GONE);
    }

    /**
     * Posts a redraw of the rows so getView re-applies each row's state; expanded rows whose
     * details have since loaded are then filled. Before redrawing it checks that the activity is
     * not finishing, the dialog is showing and the adapter exists.
     */
    public void updateAdapterForDetails() {
        list.post(new Runnable() {
            @Override
            public void run() {
                if(!activity.isFinishing() && isShowing() && orderAdapter != null) {
                    orderAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Binds each Order to a recycled row through its OrderHolder. A placeholder Order marked as a
     * loading element shows only a spinner and starts the next page load.
     */
    private class OrderAdapter extends ArrayAdapter<Order> {

        public OrderAdapter(TakeawayActivity activity, ArrayList<Order> items) {
            super(activity, R.layout.sidebar_order_history_dialog_item, items);
        }

        /**
         * Rows are recycled, so every bind re-sets visibility, texts, listeners and product views
         * rather than relying on what the view held before. The header's accessibility text is
         * assembled along the way.
         */
        @Override
        @SuppressLint({"NewApi", "InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent) {
            
            OrderHolder holder;
            String accessibilityContentDescription = "";
            
            View v = convertView;
            // A new row gets the tablet or phone item layout, and its views are cached in a holder
            // stored as the view's tag. A recycled row reads that holder back.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (activity.isTablet()) {
                    v = vi.inflate(R.layout.sidebar_order_history_dialog_item_tablet, null);
                } else {
                    v = vi.inflate(R.layout.sidebar_order_history_dialog_item, null);
                }
                v.setWillNotCacheDrawing(true);

                holder = new OrderHolder();
                holder.orderHeader = (LinearLayout) v.findViewById(R.id.orderHeader);
                holder.expandButton = (AppCompatImageView) v.findViewById(R.id.expandButton);
                holder.restaurantName = (TakeawayTextView) v.findViewById(R.id.restaurantName);
                holder.restaurantImage = (ImageView) v.findViewById(R.id.restaurantImage);
                holder.orderAddress = (TakeawayTextView) v.findViewById(R.id.orderAddress);
                holder.orderAddressText = (TakeawayTextView) v.findViewById(R.id.orderAddressText);
                holder.orderDetails = (TakeawayTextView) v.findViewById(R.id.orderDetails);
                holder.orderNumber = (TakeawayTextView) v.findViewById(R.id.orderNumber);
                holder.orderNumberText = (TakeawayTextView) v.findViewById(R.id.orderNumberText);
                holder.locationsButton = (TakeawayTextView) v.findViewById(R.id.locationsButton);
                
                // The divider line is hidden from accessibility services.
                ViewCompat.setImportantForAccessibility(v.findViewById(R.id.dividerLine), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
                
                holder.expandedView = (LinearLayout) v.findViewById(R.id.expandedView);
                holder.products = (LinearLayout) v.findViewById(R.id.products);
                
                holder.discountsLabel = (TakeawayTextView) v.findViewById(R.id.discountsLabel);
                holder.discounts = (TakeawayTextView) v.findViewById(R.id.discounts);
                
                holder.transactionCostsLabel = (TakeawayTextView) v.findViewById(R.id.transactionCostsLabel);
                holder.transactionCosts = (TakeawayTextView) v.findViewById(R.id.transactionCosts);
                
                holder.deliveryCostsLabel = (TakeawayTextView) v.findViewById(R.id.deliveryCostsLabel);
                holder.deliveryCosts = (TakeawayTextView) v.findViewById(R.id.deliveryCosts);
                
                holder.deliveryDivider = v.findViewById(R.id.deliveryDivider);
                
                holder.payedWithLabel = (TakeawayTextView) v.findViewById(R.id.payedWithLabel);
                holder.totalCosts = (TakeawayTextView) v.findViewById(R.id.totalCosts);
                holder.reorderButton = (TakeawayButton) v.findViewById(R.id.reorder);
                holder.loadingBar = (ProgressBar) v.findViewById(R.id.loading);

                v.setTag(holder);
            } else {
                holder = (OrderHolder) v.getTag();
            }

            final Order order = getItem(position);

            // The last row gets a larger bottom padding (xxlarge on tablet, xlarge on phone) and
            // every other row a small one. The padding is set on each bind because a row view can
            // be reused at any position.
            if (position == getCount() - 1) {
                int bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.xlarge);
                if(activity.isTablet()) {
                    bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.xxlarge);
                }
                v.setPadding(0, 0, 0, bottomPadding);
            }
            else {
                v.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.small));
            }
            
            // Drawing the placeholder is what triggers the next page load. loadNewOrdersPage does
            // nothing while a request is pending, so redrawing the placeholder does not send it
            // again.
            if (order.isLoadingElement()) {
                loadNewOrdersPage();
                holder.orderHeader.setVisibility(View.GONE);
                holder.loadingBar.setVisibility(View.VISIBLE);
            } else {
                holder.orderHeader.setVisibility(View.VISIBLE);
                // A final copy so the click listener below works on this row's holder.
                final OrderHolder holder1 = holder;
                
                final Restaurant r = order.getRestaurant();
                if (r != null) {
                    if (r.getName() != null) {
                        holder.restaurantName.setText(r.getName());
                        accessibilityContentDescription = order.getRestaurant().getName();
                    }

                    // The dataset loads the restaurant logo from its URL into the row's image
                    // view.
                    activity.getDataset().loadImage(holder.restaurantImage, r.getLogoUrl());
                }

                // Toggles the order's id in expandedOrders. Expanding clears old product rows,
                // then either fills the details at once or shows the spinner and requests them.
                // Collapsing hides both the spinner and the details.
                holder.orderHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (expandedOrders.contains(order.getId())) {
                            holder1.expandButton.setImageResource(R.drawable.ic_arrow_down);
                            expandedOrders.remove(order.getId());
                            holder1.loadingBar.setVisibility(View.GONE);
                            holder1.expandedView.setVisibility(View.GONE);
                        } else {
                            holder1.expandButton.setImageResource(R.drawable.ic_arrow_up);
                            holder1.products.removeAllViews();
                            expandedOrders.add(order.getId());
                            
                            if (order.isDetailsLoaded()) {
                                fillOrderDetails(order, holder1);
                            } else {
                                holder1.loadingBar.setVisibility(View.VISIBLE);
                                holder1.expandedView.setVisibility(View.GONE);
                                loadOrderDetails(order);
                            }
                        }
                    }
                });
                
                String orderAddressText;
                if (order.getDeliveryMethod().equals("1")) {
                    orderAddressText = activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_pickup_address);
                }
                else {
                    orderAddressText = activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_delivery_address);
                }
                // The address itself goes in the separate orderAddress view, so $address is
                // removed from the label.
                orderAddressText = orderAddressText.replace("$address", "");
                holder.orderAddressText.setText(orderAddressText);
                
                holder.orderAddress.setText(order.getAddress().getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true));

                String orderDetails = "";
                String orderNumber = "";
                
                if (order.getOrderNumber() != null && order.getOrderNumber().length() > 0) {
                    orderNumber += order.getOrderNumber();
                }

                // The header's accessibility text grows as: name, placed-on text with $date
                // filled, order number text with $order filled, address label, and finally the
                // expand hint. Each placeholder is replaced right after its text is appended.
                if (order.getOrderTime() != null && order.getOrderTime().length() > 0) {
                    orderDetails += order.getOrderTime();
                    accessibilityContentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_placed_on);
                    accessibilityContentDescription = accessibilityContentDescription.replace("$date", order.getOrderTime());
                }
                
                if (order.getOrderNumber() != null && order.getOrderNumber().length() > 0) {
                    accessibilityContentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_order_section, R.string.accessibility_order_order_number);
                    accessibilityContentDescription = accessibilityContentDescription.replace("$order", order.getOrderNumber());
                }
                
                if (order.getDeliveryMethod().equals("1")) {
                    accessibilityContentDescription += ", " + activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_pickup_address);
                }
                else {
                    accessibilityContentDescription += ", " + activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_delivery_address);
                }
                
                accessibilityContentDescription = accessibilityContentDescription.replace("$address", order.getAddress().getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true));
                accessibilityContentDescription += ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_order_section, R.string.accessibility_order_history_cell_expand_hint);
                
                holder.orderDetails.setText(orderDetails);
                holder.orderNumber.setText(orderNumber);
                // The order number label reuses the accessibility string with $order removed; the
                // number itself is set in orderNumber.
                holder.orderNumberText.setText(activity.getString(R.string.accessibility_page, R.string.accessibility_order_section, R.string.accessibility_order_order_number).replace("$order", ""));
                
                // The map link is offered only when the restaurant has both coordinates and
                // neither of them equals the string "0.0".
                if (r != null && r.getLatitude() != null && r.getLongitude() != null && !r.getLatitude().equals("0.0") && !r.getLongitude().equals("0.0")) {
                    holder.locationsButton.setVisibility(View.VISIBLE);
                    holder.locationsButton.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_show_map).toLowerCase());

                    holder.locationsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Geocoding blocks, so it runs off the UI thread
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    // The dialog's saved state (scroll index, page, done flag)
                                    // goes into the same bundle as the restaurant and customer
                                    // data, so showMapForOrderHistory receives both.
                                    final Bundle bundle = new Bundle();
                                    onSaveInstanceState(bundle);

                                    bundle.putString("restName", r.getName());
                                    bundle.putString("restLat", r.getLatitude());
                                    bundle.putString("restLng", r.getLongitude());
                                    bundle.putString("restStreet", r.getFormattedAddress(dataset.getCurrentCountry(), false));

                                    // deliveryMethod is stored as 1 for method "0" and as 3 for
                                    // any other. The customer address is the full formatted
                                    // address for "0". Otherwise it is the district and city names
                                    // when dataset.isCountry("239") holds, else only the postcode.
                                    bundle.putInt("deliveryMethod", order.getDeliveryMethod().equals("0") ? 1 : 3);

                                    if (order.getDeliveryMethod().equals("0")) {
                                        bundle.putString("custAddress", order.getAddress().getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true));
                                    } else {
                                        if(dataset.isCountry("239")) {
                                            bundle.putString("custAddress", order.getAddress().getVietnamDistrict().getNodeName() + " " + order.getAddress().getVietnamCity().getNodeName());
                                        } else {
                                            bundle.putString("custAddress", order.getAddress().getPostcode());
                                        }
                                    }

                                    // The coordinates stay 0.0 when geocoding throws IOException
                                    // or returns no result that has both latitude and longitude.
                                    double myLat = 0.0;
                                    double myLong = 0.0;
                                    Geocoder geocoder = new Geocoder(activity, new Locale(dataset.getCurrentLanguage().getLanguageCode()));
                                    List<Address> possibleAddresses = new ArrayList<Address>();
                                    try {
                                        // For method "0" the search string is the formatted
                                        // address plus either the district name (under
                                        // isCountry("239")) or ", postcode". Otherwise it is the
                                        // district and city names, or the postcode with the
                                        // country name. Every variant then gets ", " and
                                        // getCountryLocal() appended.
                                        String searchString;
                                        if (order.getDeliveryMethod().equals("0")) {
                                            searchString = order.getAddress().getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true);
                                            
                                            if(dataset.isCountry("239")) {
                                                searchString += " " + order.getAddress().getVietnamDistrict().getNodeName();
                                            }
                                            else {
                                                searchString += ", " + order.getAddress().getPostcode();
                                            }
                                        } else {
                                            if(dataset.isCountry("239")) {
                                                searchString = order.getAddress().getVietnamDistrict().getNodeName() + " " + order.getAddress().getVietnamCity().getNodeName();
                                            }
                                            else {
                                                // The country name is looked up under the current
                                                // language code, falling back to the "en" entry when
                                                // that code has no name. Example: postcode 1234AB
                                                // with no name for the current code gives "1234AB, "
                                                // + names.get("en").
                                                String s = "en";
                                                if(dataset.getCurrentCountry().getNames().get(dataset.getCurrentLanguage().getLanguageCode()) != null) {
                                                    s = dataset.getCurrentLanguage().getLanguageCode();
                                                }
                                                searchString = order.getAddress().getPostcode() + ", " + dataset.getCurrentCountry().getNames().get(s);
                                            }
                                        }
                                        searchString += ", " + dataset.getCurrentCountry().getCountryLocal();
                                        // Geocoder.getFromLocationName blocks on I/O, which is why
                                        // this runs on its own thread. At most 10 matches are
                                        // requested, and a null result becomes an empty list. The
                                        // first match with both coordinates is used.
                                        possibleAddresses = geocoder.getFromLocationName(searchString, 10);
                                        if (possibleAddresses == null) {
                                            possibleAddresses = new ArrayList<Address>();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    for (Address possibleAddress : possibleAddresses) {
                                        if (possibleAddress.hasLatitude() && possibleAddress.hasLongitude()) {
                                            myLat = possibleAddress.getLatitude();
                                            myLong = possibleAddress.getLongitude();
                                            break;
                                        }
                                    }
                                    bundle.putDouble("latitude", myLat);
                                    bundle.putDouble("longitude", myLong);

                                    // The map is opened on the UI thread, and only if the activity
                                    // is still running and its content still reports isAdded()
                                    // when the runnable executes.
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null && !activity.isFinishing() && activity.getContent().isAdded()) {
                                                    activity.showMapForOrderHistory(bundle);
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            t.start();
                        }
                    });
                } else {
                    holder.locationsButton.setVisibility(View.GONE);
                }

                // When dataset.checkPlayServices(activity) fails, the link is made INVISIBLE,
                // keeping its space, whatever visibility was set above.
                if (!dataset.checkPlayServices(activity)) {
                    holder.locationsButton.setVisibility(View.INVISIBLE);
                }

                // Removes product views that a recycled row may still hold from another order
                // before the expanded state is re-applied.
                holder.products.removeAllViews();
                // An expanded order whose details are still loading shows only the spinner. No
                // request is sent from here, only from the header click.
                if (expandedOrders.contains(order.getId())) {
                    holder.expandButton.setImageResource(R.drawable.ic_arrow_up);
                    
                    if (order.isDetailsLoaded()) {
                        fillOrderDetails(order, holder);
                    } else {
                        holder.loadingBar.setVisibility(View.VISIBLE);
                        holder.expandedView.setVisibility(View.GONE);
                    }
                } else {
                    holder.expandButton.setImageResource(R.drawable.ic_arrow_down);
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.expandedView.setVisibility(View.GONE);
                }

                holder.reorderButton.setText(activity.getString(R.string.takeaway_page, R.string.order_history_dialog_section, R.string.order_history_dialog_reorder));
                // Reorder acts only when getFormattedOrder() returns a non-empty string; otherwise
                // the tap does nothing.
                holder.reorderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String orderList = order.getFormattedOrder();
                        
                        if (orderList.length() > 0) {
                            // Clears the dataset's current address, coordinates, house number and
                            // city or district before the restaurant list is opened with the
                            // order's address in the extras.
                            dataset.setCurrentFormattedAddress(null);
                            dataset.setCurrentStreet(null);
                            dataset.setCurrentCity(null);
                            dataset.setSelectedLatitude(0.0);
                            dataset.setSelectedLongitude(0.0);
                            dataset.setCurrentHouseNumber(null);
                            dataset.setCurrentVietnamCity(null);
                            dataset.setCurrentVietnamDistrict(null);
                            
                            Intent intent = new Intent(activity, RestaurantListActivity.class); 
                            
                            // Outside isCountry("239"), the postcode is passed, plus the delivery
                            // area id when one is set. Under it, the city and district node ids
                            // and names are passed, each only when that node is set.
                            if(!dataset.isCountry("239")) {
                                intent.putExtra("postcode", order.getAddress().getPostcode());
                                if (order.getAddress().getDeliveryArea() != null) {
                                    intent.putExtra("deliveryArea", order.getAddress().getDeliveryArea().getId());
                                }
                            } else {
                                if(order.getAddress().getVietnamCity() != null) {
                                    intent.putExtra("vietnamCityId", order.getAddress().getVietnamCity().getNodeId());
                                    intent.putExtra("vietnamCityName", order.getAddress().getVietnamCity().getNodeName());
                                }

                                if(order.getAddress().getVietnamDistrict() != null) {
                                    intent.putExtra("vietnamDistrictId", order.getAddress().getVietnamDistrict().getNodeId());
                                    intent.putExtra("vietnamDistrictName", order.getAddress().getVietnamDistrict().getNodeName());
                                }
                            }
                            
                            intent.putExtra("isGeoPostcode", false);
                            intent.putExtra("restaurant_id", order.getRestaurant().getStorageIdentifier());
                            intent.putExtra("order_list", orderList);
                            // The order's own delivery method is passed only when the current
                            // country has pickup enabled; otherwise "0" is sent.
                            intent.putExtra("order_mode", dataset.getCurrentCountry() != null && dataset.getCurrentCountry().isPickupEnabled() ? order.getDeliveryMethod() : "0");
                            intent.putExtra("order_street", order.getAddress().getStreet());
                            intent.putExtra("order_housenr", order.getAddress().getHouseNumber());
                            
                            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                            // RestaurantListActivity in the task and hands it this intent. The
                            // dialog closes after the transition animation is set.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
                            close();
                        }
                    }
                });
            }

            // A no-op listener also makes the row clickable, so taps outside the header and
            // buttons do nothing.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            
            // The row itself is hidden from accessibility services; the header carries the
            // description built above.
            ViewCompat.setImportantForAccessibility(v, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.orderHeader.setContentDescription(accessibilityContentDescription);
            
            return v;
        }
    }
}
