/*
 * Builds each row of the restaurant list from a Restaurant in the shared items list, reusing
 * inflated rows through a RestaurantHolder kept in the view's tag. getView fills the text fields,
 * then calls setOpenStatus before setRestaurantMinimumCosts, because the latter reads the
 * open-status container's visibility to choose the top or bottom slot for the minimum amount. The
 * dataset's ordering mode switches each row between delivery fields (estimated time, delivery
 * costs, minimum amount) and pickup fields (distance, address). Category text is cached per
 * restaurant id in categoryTextMap until clearCategoryTextMap is called.
 */
package com.telvinor.android.activity.content;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryCosts;
import com.telvinor.android.data.Kitchen;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.SubKitchen;
import com.telvinor.android.views.TakeawayRatingView;
import com.telvinor.android.views.TakeawayTextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class RestaurantListAdapter extends ArrayAdapter<Restaurant> {

    private RestaurantListActivity activity;
    /**
     * Reference to the list handed to the superclass; getView indexes it directly by position
     * rather than going through getItem.
     */
    private ArrayList<Restaurant> items;
    /**
     * Maps restaurant id to the joined category string from getRestaurantCategories; entries are
     * never refreshed on their own, so the map has to be cleared when the kitchen list or language
     * changes or the old text keeps showing.
     */
    private Map<String,String> categoryTextMap = new HashMap<String, String>();

    public RestaurantListAdapter(RestaurantListActivity activity, ArrayList<Restaurant> items) {
        super(activity, R.layout.restaurant_list_item, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Empties the items reference as well, so the position < items.size() check in getView sees an
     * empty list afterwards.
     */
    public void clear(){
        super.clear();
        if (items != null){
        	items.clear();
        }
    }

    /**
     * Reuses convertView when given and recovers its holder from the tag; otherwise inflates
     * restaurant_list_item and looks up every child once. For a position at or beyond
     * items.size(), or a null restaurant, the row is returned without rebinding, so a recycled
     * view keeps its earlier content and listeners.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.

        RestaurantHolder holder;

        View v = convertView;

        if (v == null) {

            holder = new RestaurantHolder();

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with a null parent means the row root's layout params are not resolved
            // against the list.
            v = vi.inflate(R.layout.restaurant_list_item, null);

            v.setWillNotCacheDrawing(true);

            holder.restaurantImage = (ImageView) v.findViewById(R.id.restaurantLogo);
            holder.restaurantName = (TakeawayTextView) v.findViewById(R.id.restaurantName);
            holder.categories = (TakeawayTextView) v.findViewById(R.id.categories);
            holder.distance = (TakeawayTextView) v.findViewById(R.id.distance);
            holder.restaurantAddress= (TakeawayTextView) v.findViewById(R.id.restaurantAddress);
            holder.estDeliveryTime = (TakeawayTextView) v.findViewById(R.id.estDeliveryTime);
            holder.openStatus = (TakeawayTextView) v.findViewById(R.id.openStatus);
            holder.deliveryCosts = (TakeawayTextView) v.findViewById(R.id.deliveryCosts);
            holder.minimumAmount= (TakeawayTextView) v.findViewById(R.id.minimumAmount);
            holder.minimumAmountBottom = (TakeawayTextView) v.findViewById(R.id.minimumAmountBottom);
            holder.reviews = (TakeawayRatingView) v.findViewById(R.id.reviews);
            holder.paypalImage = (ImageView) v.findViewById(R.id.paypalImage);
            holder.creditcardImage = (ImageView) v.findViewById(R.id.creditCardImage);
            holder.specialLabel = (TakeawayTextView) v.findViewById(R.id.specialLabel);
            holder.openStatusContainer = v.findViewById(R.id.openStatusContainer);
            holder.distanceContainer = v.findViewById(R.id.distanceContainer);
            holder.deliveryCostsContainer = v.findViewById(R.id.deliveryCostsContainer);
            holder.estDeliveryTimeContainer = v.findViewById(R.id.estDeliveryTimeContainer);
            holder.minimumAmountContainer= v.findViewById(R.id.minimumAmountContainer);
            holder.minimumAmountContainerBottom = v.findViewById(R.id.minimumAmountContainerBottom);
            holder.addressContainer = v.findViewById(R.id.addressContainer);

            // Stored so the else branch can recover the same holder when this view comes back as
            // convertView.
            v.setTag(holder);

        } else {

            holder = (RestaurantHolder) v.getTag();

        }

        if(position < items.size()) {

            final Restaurant restaurant = items.get(position);

            if(restaurant != null) {

            	activity.getDataset().loadImage(holder.restaurantImage, restaurant.getLogoUrl());

                holder.restaurantName.setText(restaurant.getName());
                holder.categories.setText(getRestaurantCategories(restaurant));

                holder.distance.setText(activity.getDistanceString(restaurant.getDistance()));

                holder.deliveryCosts.setText(getRestaurantDeliveryCosts(restaurant));
                if (restaurant.getEstimatedDeliveryTime() != null){
                	// Each "$" in the localized minutes template is replaced by the estimated
                	// time; with a template such as "$ min" and a time of "30" the text becomes
                	// "30 min".
                	holder.estDeliveryTime.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_minutes_abbreviation).replace("$", restaurant.getEstimatedDeliveryTime()));
                }else{
                	// Set explicitly so a recycled row does not keep the previous restaurant's
                	// time.
                	holder.estDeliveryTime.setText("");
                }

                // The grade string is parsed as an int, so a non-numeric grade throws
                // NumberFormatException out of getView.
                holder.reviews.initRatingView(Integer.parseInt(restaurant.getGrade()), restaurant.getNumOfRatings());

                String address = getRestaurantAddress(restaurant);
                // This visibility is overwritten by the mode check further down, which shows the
                // address only in pickup mode and only when it is non-null.
                if (address == null){
                	holder.addressContainer.setVisibility(View.GONE);
                }else{
                	holder.restaurantAddress.setText(address);
                	holder.addressContainer.setVisibility(View.VISIBLE);
                }

                // Any ordering mode other than ORDER_DELIVERY is treated as pickup by the layout
                // choices below.
                boolean isDelivery = (activity.getDataset().getOrderingMode() == Dataset.ORDER_DELIVERY ? true : false);

                // Must run before setRestaurantMinimumCosts, which reads the openStatusContainer
                // visibility set here.
                setOpenStatus(holder, restaurant);
                setRestaurantMinimumCosts(holder, restaurant, isDelivery);

                // Adjust layout depending on delivery/pickup mode
                holder.distanceContainer.setVisibility(!isDelivery && holder.distance.getText().toString().length() != 0 ? View.VISIBLE : View.GONE);
                holder.addressContainer.setVisibility(!isDelivery && address != null ? View.VISIBLE : View.GONE);

                holder.estDeliveryTimeContainer.setVisibility(isDelivery ? View.VISIBLE : View.GONE);
                holder.deliveryCostsContainer.setVisibility(isDelivery ? View.VISIBLE : View.GONE);

                // isNew takes precedence, so a restaurant flagged both new and tip shows only the
                // new label.
                if (restaurant.isNew()){
                	holder.specialLabel.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_new));
                	holder.specialLabel.setVisibility(View.VISIBLE);
                }else if(restaurant.isTip()){
                	holder.specialLabel.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_tip));
                	holder.specialLabel.setVisibility(View.VISIBLE);
                }else{
                	holder.specialLabel.setVisibility(View.GONE);
                }

                // Both icons are reset first so a recycled row never keeps another restaurant's
                // icons; they are reconsidered only for country "239" with a non-null
                // payment-method list.
                holder.creditcardImage.setVisibility(View.GONE);
                holder.paypalImage.setVisibility(View.GONE);
                if(activity.getDataset().isCountry("239")){
                	if (restaurant.getPaymentMethods()!= null){
                		// Payment method id 6 drives the creditcardImage and id 18 the
                		// paypalImage, each found by restaurantContainsPaymentMethod.
                		holder.creditcardImage.setVisibility(restaurantContainsPaymentMethod(restaurant, 6) ? View.VISIBLE : View.GONE);
                		holder.paypalImage.setVisibility(restaurantContainsPaymentMethod(restaurant, 18) ? View.VISIBLE : View.GONE);
                	}
                }

                // The deals label opens the restaurant's deals (DiscountDialog).
                TakeawayTextView deals = (TakeawayTextView) v.findViewById(R.id.deals);
                // The holder has no reference for this label, so it is looked up on every bind;
                // its listener is replaced each time so it captures the current restaurant.
                deals.setText(activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_deals_tab));
                deals.setVisibility(restaurant.hasDiscounts() ? View.VISIBLE : View.GONE);
                deals.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.showDiscountsForRestaurant(restaurant);
                    }
                });

                // Replaced on every bind so a tap on a recycled row opens the restaurant now shown
                // in it, passing "tab_menu" as given.
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.selectRestaurant(restaurant, "tab_menu");
                    }
                });
            }
        }

        // Runs for every row, including ones not rebound above, asking the tag container to be
        // measured again after its children's text and visibility changed.
        View tags = v.findViewById(R.id.restaurantTagsContainer);
        tags.requestLayout();

        return v;

    }

    /**
     * Takes the first format that fits: for country "239" with district and street, "district,
     * street"; else "street, city"; else street alone; with no street it returns null. Street
     * "Main 1" and city "Town" give "Main 1, Town".
     */
    private String getRestaurantAddress(Restaurant restaurant){
		String address = null;

    	if (activity.getDataset().isCountry("239") && restaurant.getVietnamDistrict() != null && restaurant.getStreet() != null){
    		address = restaurant.getVietnamDistrict() + ", " + restaurant.getStreet();
    	}else if(restaurant.getStreet() != null && restaurant.getCity() != null){
    		address = restaurant.getStreet() + ", " + restaurant.getCity();
    	}else if(restaurant.getStreet() != null){
    		address = restaurant.getStreet();
    	}

    	return address;
	}

	/**
	 * Only the first DeliveryCosts entry is used, or zero when the list is empty; zero becomes the
	 * localized free text and any other amount goes through the activity's currency formatting.
	 */
	private String getRestaurantDeliveryCosts(Restaurant restaurant){
    	BigDecimal costs = BigDecimal.ZERO;
        if(restaurant.getDeliveryCosts().size() > 0) {
        	costs = restaurant.getDeliveryCosts().get(0).getCosts();
        }

    	String deliveryCosts;
        // compareTo is used because BigDecimal.equals also compares scale, which would treat 0.00
        // and 0 as different and show 0.00 as a price.
        if(costs.compareTo(BigDecimal.ZERO) == 0) {
        	deliveryCosts = activity.getString(R.string.basket_page, R.string.basket_section, R.string.basket_free);
        }else{
        	deliveryCosts = activity.getCurrencyInstance(costs);
        }

        return deliveryCosts;
	}

	/**
	 * The label is built only for a minimum above zero, as the localized prefix followed by the
	 * formatted amount; otherwise it stays null and its slot is hidden. When the open-status bar
	 * is visible and the layout has a bottom slot, the label moves there and the top slot is
	 * hidden; pickup mode then hides both regardless.
	 */
	private void setRestaurantMinimumCosts(RestaurantHolder holder, Restaurant restaurant, boolean isDelivery){
		String minimumCosts = null;
    	BigDecimal minCosts = restaurant.getMinimumAmount();
        if(minCosts.compareTo(BigDecimal.ZERO) > 0) {
        	minimumCosts = activity.getString(R.string.menu_page, R.string.menu_header_section, R.string.menu_header_minimum_costs);
        	minimumCosts = minimumCosts + activity.getCurrencyInstance(minCosts);
        }

        // findViewById returns null when the inflated layout lacks this id, hence the null checks
        // on the bottom container throughout.
        if (holder.openStatusContainer.getVisibility() == View.VISIBLE && holder.minimumAmountContainerBottom != null){
        	holder.minimumAmountContainer.setVisibility(View.GONE);
    		holder.minimumAmountContainerBottom.setVisibility(minimumCosts == null ? View.GONE : View.VISIBLE);
        	holder.minimumAmountBottom.setText(minimumCosts);
        }else{
        	holder.minimumAmountContainer.setVisibility(minimumCosts == null ? View.GONE : View.VISIBLE);
        	holder.minimumAmount.setText(minimumCosts);
        	if (holder.minimumAmountContainerBottom != null){
        		holder.minimumAmountContainerBottom.setVisibility(View.GONE);
        	}
        }

        if (!isDelivery){
        	holder.minimumAmountContainer.setVisibility(View.GONE);
        	if (holder.minimumAmountContainerBottom != null){
        		holder.minimumAmountContainerBottom.setVisibility(View.GONE);
        	}
        }
	}

    /**
     * Linear scan that parses each method id as an int and stops at the first match; a non-numeric
     * id throws NumberFormatException.
     */
    private boolean restaurantContainsPaymentMethod(Restaurant restaurant, int paymentMethod){
    	boolean paymentFound = false;
    	Iterator<PaymentMethod> iterator = restaurant.getPaymentMethods().iterator();
    	while(iterator.hasNext()){
    		PaymentMethod method = iterator.next();
    		if (Integer.parseInt(method.getId()) == paymentMethod){
    			paymentFound = true;
    			break;
    		}
    	}

    	return paymentFound;
    }

	/**
	 * getOpenClosed gives a status string for the current ordering mode: "1" hides the status bar;
	 * "2" shows the pre-order text, with the opening time when it parses; "0" shows the closed
	 * text in red; any other value keeps the generic pre-order text in dark grey.
	 */
	private void setOpenStatus(RestaurantHolder holder, Restaurant restaurant){
		String restaurantOpenStatus = restaurant.getOpenClosed(activity.getDataset().getOrderingMode());
        if(restaurantOpenStatus.equals("1")) {//restaurant is open
            holder.openStatusContainer.setVisibility(View.GONE);
        } else {
        	String openStatus = activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_preorder);

        	int colorId = R.color.dark_grey;
            if(restaurantOpenStatus.equals("2")) {//restaurant is pre-ordering

            	// The opening time is read as HH:mm:ss and written as HH:mm, so "17:30:00" becomes
            	// "17:30" and replaces "$time" in the template; an empty time or a ParseException
            	// falls back to the plain pre-order text.
            	if (restaurant.getOpeningTime(activity.getDataset().getOrderingMode()) != null && restaurant.getOpeningTime(activity.getDataset().getOrderingMode()).length() > 0){
            		final String inputFormat = "HH:mm:ss";
            		final String outputFormat = "HH:mm";

            		try {
            			DateFormat dfm = new SimpleDateFormat(inputFormat, Locale.ENGLISH);

            			SimpleDateFormat dfmsimple = new SimpleDateFormat(outputFormat, Locale.ENGLISH);

            			openStatus = activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_preorder_time);
            			openStatus = openStatus.replace("$time", dfmsimple.format(dfm.parseObject(restaurant.getOpeningTime(activity.getDataset().getOrderingMode()))));
            		} catch(ParseException e) {
            			openStatus = activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_preorder);
            		}
            	}else{
            		openStatus = activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_preorder);
            	}

            } else if(restaurantOpenStatus.equals("0")) {//restaurant is closed
            	openStatus = activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_closed);
            	colorId = R.color.red;
            }

            int color;
            // Resources.getColor(int, Theme) exists only from API 23; older versions use the
            // single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            	color = activity.getResources().getColor(colorId, null);
            }else{
            	color = activity.getResources().getColor(colorId);
            }

            holder.openStatus.setText(openStatus);
            holder.openStatus.setTextColor(color);
            holder.openStatus.requestLayout();
            holder.openStatusContainer.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Returns null when the dataset has no kitchen list. Otherwise, for an uncached id, it walks
	 * the restaurant's kitchen ids in order and, for each matching dataset Kitchen, appends that
	 * kitchen's sub-kitchens whose ids appear in the restaurant's sub-kitchen list, in that list's
	 * order, stopping after three names in total. Each name is taken in the current language,
	 * falling back to "en".
	 */
	private String getRestaurantCategories(Restaurant restaurant){
		String result = null;

		if (activity.getDataset().getKitchenList() == null){
			result = null;
		}else{
			if (categoryTextMap.get(restaurant.getId()) == null){
				int currentCount = 0;

				String currentLanguageCode = activity.getDataset().getCurrentLanguage().getLanguageCode();
				result = "";
				//Get kitchen and subkitchen names, at most three
				for(int i = 0; i < restaurant.getKitchens().size() && currentCount < 3; i++) {
					for(Kitchen kitchen : activity.getDataset().getKitchenList()) {
						if(kitchen.getKitchenId().equals(restaurant.getKitchens().get(i))) {
							for(int ii = 0; ii < restaurant.getSubKitchens().size() && currentCount < 3; ii++) {
								for(SubKitchen subKitchen : kitchen.getSubKitchens()) {
									if(subKitchen.getId().equals(restaurant.getSubKitchens().get(ii))) {
										String categoryName;

										if (subKitchen.getNames().get(currentLanguageCode) != null){
											categoryName = subKitchen.getNames().get(currentLanguageCode);
										}else{
											categoryName = subKitchen.getNames().get("en");
										}

										result += categoryName;
										result += ", "; //delimiter
										currentCount++;
										break;
									}
								}
							}
						}
					}
				}

				//Cut last inserted comma to keep a nice formatting
				if(result.length() > 0) {
					// Drops the trailing ", " delimiter, so "Pizza, Pasta, " becomes "Pizza,
					// Pasta"; an empty result stays empty.
					result = result.substring(0, result.length() - 2);
				}

				// Empty results are cached too, so a restaurant with no matching sub-kitchens is
				// not searched again until the map is cleared.
				categoryTextMap.put(restaurant.getId(), result);
			}else{
				result = categoryTextMap.get(restaurant.getId());
			}
		}

		return result;
	}

	public void clearCategoryTextMap(){
		categoryTextMap.clear();
	}

    /**
     * Child views looked up once per inflated row; minimumAmountContainerBottom is null when the
     * layout has no such id.
     */
    static class RestaurantHolder {

        View addressContainer;
        View openStatusContainer;
        View distanceContainer;
        View deliveryCostsContainer;
        View estDeliveryTimeContainer;
        View minimumAmountContainer;
        View minimumAmountContainerBottom;

        ImageView restaurantImage;
        ImageView paypalImage;
        ImageView creditcardImage;

        TakeawayRatingView reviews;
        TakeawayTextView restaurantName;
        TakeawayTextView restaurantAddress;
        TakeawayTextView categories;
        TakeawayTextView distance;
        TakeawayTextView estDeliveryTime;
        TakeawayTextView openStatus;
        TakeawayTextView deliveryCosts;
        TakeawayTextView minimumAmount;
        TakeawayTextView minimumAmountBottom;
        TakeawayTextView specialLabel;

    }

}
