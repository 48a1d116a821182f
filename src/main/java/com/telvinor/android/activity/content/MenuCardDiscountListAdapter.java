/*
 * Fills a non-clickable list with discount rows, inflating a tablet or phone layout and caching
 * its views in a DiscountsHolder stored as the view's tag so recycled views skip the lookups. Each
 * row shows name and description parsed as HTML, an orange or grey background depending on whether
 * the discount fits the activity's current ordering mode, and a delivery-only or pickup-only label
 * unless the mode covers both.
 */
package com.telvinor.android.activity.content;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Discount;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;

/**
 * Adapter to fill the list with discounts
 */
public class MenuCardDiscountListAdapter extends ArrayAdapter<Discount> {

	private TakeawayActivity activity;

	@Override
	public boolean areAllItemsEnabled() {
		// Disabled items makes list un-scrollable
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disable clicks on items
		return false;
	}
	
	public MenuCardDiscountListAdapter(TakeawayActivity activity, ArrayList<Discount> items) {
		super(activity, R.layout.menu_card_discount_item, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		DiscountsHolder holder;
		
		// A new view is built only when no recycled one is offered; the tablet flag picks which
		// layout is inflated.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (activity.isTablet()) {
				v = vi.inflate(R.layout.menu_card_discount_item_tablet, null);
			} else {
				v = vi.inflate(R.layout.menu_card_discount_item, null);
			}
			v.setWillNotCacheDrawing(true);
			holder = new DiscountsHolder();
			holder.discountDescription = (TakeawayTextView) v.findViewById(R.id.discountInfo);
			holder.discountDeliveryType = (TakeawayTextView) v.findViewById(R.id.discountDeliveryType);
			holder.discount = (LinearLayout) v.findViewById(R.id.discount);
			// The holder is stored as the tag so the else branch can reuse it when the view comes
			// back recycled.
			v.setTag(holder);
		} else {
			holder = (DiscountsHolder) v.getTag();
		}
		
		if(position < getCount()) {
			final Discount discount = getItem(position);
			// Extra bottom padding for the last item
			if (position == getCount() - 1){
				int bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.xlarge);
				if (activity.isTablet()){
					bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.xxlarge);
				}
				v.setPadding(0, 0, 0, bottomPadding);
			} else {
				v.setPadding(0, 0, 0, 0);
			}
			if(discount !=  null){
				if(discount.getDescription() != null){
					// The name is wrapped in bold tags and joined to the description with a line
					// break before HTML parsing; without a description only the name is parsed.
					holder.discountDescription.setText(Html.fromHtml("<b>"+ discount.getName() + "</b><br>" + discount.getDescription()));
				} else {
					holder.discountDescription.setText(Html.fromHtml(discount.getName()));
				}
				// Delivery mode 2 applies to both delivery and pickup
				if(discount.getDeliveryMode() == activity.getDataset().getOrderingMode() || discount.getDeliveryMode() == 2) {
					holder.discount.setBackgroundResource(R.drawable.background_orange);
				} else {
					holder.discount.setBackgroundResource(R.drawable.background_grey);
				}
				if (discount.getDeliveryMode() != 2){
					// Mode 3 shows the pickup-only text; any other mode except 2 shows the
					// delivery-only text.
					holder.discountDeliveryType.setText(discount.getDeliveryMode() == 3 ? activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_pickup_only) : activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_delivery_only));
					holder.discountDeliveryType.setVisibility(View.VISIBLE);
				} else {
					holder.discountDeliveryType.setVisibility(View.GONE);
				}
			}
		}
		return v;
	}

	/**
	 * Holder for the discount item
	 */
	static class DiscountsHolder {
		TakeawayTextView discountDescription;
		TakeawayTextView discountDeliveryType;
		LinearLayout discount;
	}
}
