/*
 * Fills a non-clickable list with reviews, building each row from a tablet or phone layout and
 * caching its views in a RatingsHolder kept as the view tag. A row shows name, text, a formatted
 * date, a Sunday note and two rows of five stars, one for food and one for delivery or pickup. Its
 * content description joins these texts with spoken star counts for accessibility. A rating
 * flagged as loading element shows a progress bar instead and asks the activity, cast to
 * MenuCardActivity, to load the next ratings page.
 */
package com.telvinor.android.activity.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinor.android.R;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Rating;
import com.telvinor.android.views.TakeawayTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter to fill the list with reviews
 *
 */
public class RatingsListAdapter extends ArrayAdapter<Rating> {

	/**
	 * Activity used for inflating, choosing the layout through isTablet, reading resources and
	 * strings, and the page-loading callback.
	 */
	private TakeawayActivity activity;

	public RatingsListAdapter(TakeawayActivity activity, ArrayList<Rating> items) {
		super(activity, R.layout.menu_card_ratings_item, items);
		this.activity = activity;
	}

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RatingsHolder holder;

		// A new row is inflated only when no recycled view is given; otherwise the holder saved in
		// its tag is reused.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (activity.isTablet()){
				v = vi.inflate(R.layout.menu_card_ratings_item_tablet, null);
			} else {
				v = vi.inflate(R.layout.menu_card_ratings_item, null);
			}
			v.setWillNotCacheDrawing(true);
			holder = new RatingsHolder();
			holder.reviewHeader = (LinearLayout) v.findViewById(R.id.reviewHeader);
			holder.ratingName = (TakeawayTextView) v.findViewById(R.id.reviewName);
			holder.ratingDescription = (TakeawayTextView) v.findViewById(R.id.reviewContent);
			holder.ratingDate = (TakeawayTextView) v.findViewById(R.id.reviewDate);
			holder.sundayMessage = (TakeawayTextView) v.findViewById(R.id.sundayMessage);

			holder.reviewFoodBlock = (LinearLayout) v.findViewById(R.id.reviewFoodBlock);
			holder.foodRating = (TakeawayTextView) v.findViewById(R.id.reviewFoodText);
			holder.quality1 = (ImageView) v.findViewById(R.id.food1);
			holder.quality2 = (ImageView) v.findViewById(R.id.food2);
			holder.quality3 = (ImageView) v.findViewById(R.id.food3);
			holder.quality4 = (ImageView) v.findViewById(R.id.food4);
			holder.quality5 = (ImageView) v.findViewById(R.id.food5);

			holder.reviewDeliveryBlock = (LinearLayout) v.findViewById(R.id.reviewDeliveryBlock);
			holder.deliveryRating = (TakeawayTextView) v.findViewById(R.id.reviewDeliveryText);
			holder.delivery1 = (ImageView) v.findViewById(R.id.delivery1);
			holder.delivery2 = (ImageView) v.findViewById(R.id.delivery2);
			holder.delivery3 = (ImageView) v.findViewById(R.id.delivery3);
			holder.delivery4 = (ImageView) v.findViewById(R.id.delivery4);
			holder.delivery5 = (ImageView) v.findViewById(R.id.delivery5);

			holder.loadingIcon = (ProgressBar) v.findViewById(R.id.loading);
			holder.dividerLine = (TakeawayTextView) v.findViewById(R.id.dividerLine);
			v.setTag(holder);
		} else {
			holder = (RatingsHolder) v.getTag();
		}

		// If the item is null only padding and divider are updated below, and the row keeps
		// whatever it showed before.
		final Rating rating = getItem(position);
		// Extra bottom padding and no divider for the last item
		if (position == getCount() - 1){
			// xlarge on phones, xxlarge on tablets, giving the last row extra space at the end of
			// the list.
			int bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.xlarge);
			if (activity.isTablet()){
				bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.xxlarge);
			}
			v.setPadding(0, 0, 0, bottomPadding);
			// The divider is set both ways because recycled views keep their last visibility.
			holder.dividerLine.setVisibility(View.GONE);
		} else {
			v.setPadding(0, 0, 0, 0);
			holder.dividerLine.setVisibility(View.VISIBLE);
		}
		if(rating != null) {
			// If there is no name in the rating, show the anonymous text
			if(rating.getName() != null) {
				holder.ratingName.setText(rating.getName());
			} else {
				holder.ratingName.setText(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_anonymous));
			}
			if(rating.getDescription()!= null) {
				holder.ratingDescription.setText(rating.getDescription());
				holder.ratingDescription.setVisibility(View.VISIBLE);
			} else {
				// The text is cleared, not only hidden, because the content description built
				// below reads it even while the view is gone.
				holder.ratingDescription.setText("");
				holder.ratingDescription.setVisibility(View.GONE);
			}
			// Parse the date, if there is any
			if(rating.getTime() != null) {
				// The stored time is parsed with the combined day-month-year hours:minutes
				// pattern, then split into a date part and a time part joined by a localised
				// separator string.
				final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
				final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

				try {
					holder.ratingDate.setText(dateFormat.format(sdf.parseObject(rating.getTime())) + activity.getString(R.string.menu_page, R.string.review_section, R.string.review_date_time_split)
							+ timeFormat.format(sdf.parseObject(rating.getTime())));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				holder.ratingDate.setVisibility(View.VISIBLE);
			} else {
				holder.ratingDate.setVisibility(View.GONE);
			}
			// If it is a Sunday order, display a text
			if(rating.getSunday()) {
				holder.sundayMessage.setText(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_sunday));
				holder.sundayMessage.setVisibility(View.VISIBLE);
			} else {
				// Cleared for the same reason as the description: the content description always
				// appends this text.
				holder.sundayMessage.setText("");
				holder.sundayMessage.setVisibility(View.GONE);
			}
			// Stays empty when quality is null, so the spoken description then carries an empty
			// star text.
			String foodRating = "";
			// Set the stars for the quality of the service and make them grey, then fill them with
			// a yellow color according to the rating
			holder.foodRating.setText(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_food_rating));
			final ImageView quality1 = holder.quality1;
			final ImageView quality2 = holder.quality2;
			final ImageView quality3 = holder.quality3;
			final ImageView quality4 = holder.quality4;
			final ImageView quality5 = holder.quality5;
			// All five stars are reset to grey first because a recycled row may still show the
			// previous rating's yellow stars.
			quality1.setImageResource(R.drawable.ic_star_grey_android);
			quality2.setImageResource(R.drawable.ic_star_grey_android);
			quality3.setImageResource(R.drawable.ic_star_grey_android);
			quality4.setImageResource(R.drawable.ic_star_grey_android);
			quality5.setImageResource(R.drawable.ic_star_grey_android);
			if(rating.getQuality() != null) {
				// The quality is a numeric string; Double.parseDouble throws NumberFormatException
				// for non-numeric text, and nothing here catches it.
				final double food = Double.parseDouble(rating.getQuality());
				if(quality1 != null && quality2 != null && quality3 != null && quality4 != null && quality5 != null) {
					// Star n turns yellow when the value is at least n minus 1, and the spoken
					// text ends at the highest star reached. Example: 2.5 reaches 0, 1 and 2, so
					// stars one to three turn yellow, four and five stay grey, and foodRating ends
					// as the three-star text; a negative value keeps all stars grey and gives the
					// zero-star text; 4 or more lights all five.
					if(food < 0)
					{
						quality1.setImageResource(R.drawable.ic_star_grey_android);
						foodRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_zero_stars);
					}
					else if(food >= 0)
					{
						quality1.setImageResource(R.drawable.ic_star_yellow_android);
						foodRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_one_star);
					}
					if(food < 1) {
						quality2.setImageResource(R.drawable.ic_star_grey_android);
					} else if (food >= 1) {
						quality2.setImageResource(R.drawable.ic_star_yellow_android);
						foodRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_two_stars);
					}
					if(food < 2) {
						quality3.setImageResource(R.drawable.ic_star_grey_android);
					} else if (food >= 2) {
						quality3.setImageResource(R.drawable.ic_star_yellow_android);
						foodRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_three_stars);
					}
					if(food < 3) {
						quality4.setImageResource(R.drawable.ic_star_grey_android);
					} else if (food >= 3) {
						quality4.setImageResource(R.drawable.ic_star_yellow_android);
						foodRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_four_stars);
					}
					if(food < 4) {
						quality5.setImageResource(R.drawable.ic_star_grey_android);
					} else if (food >= 4) {
						quality5.setImageResource(R.drawable.ic_star_yellow_android);
						foodRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_five_stars);
					}
				}
			}
			// Same procedure for the delivery
			String deliveryRating = "";
			// Order method 0 labels the second star row as delivery; any other value labels it as
			// pickup.
			if(rating.getOrderMethod() == 0) {
				holder.deliveryRating.setText(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_delivery_rating));
			} else {
				holder.deliveryRating.setText(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_pickup_rating));
			}
			final ImageView delivery1 = holder.delivery1;
			final ImageView delivery2 = holder.delivery2;
			final ImageView delivery3 = holder.delivery3;
			final ImageView delivery4 = holder.delivery4;
			final ImageView delivery5 = holder.delivery5;
			delivery1.setImageResource(R.drawable.ic_star_grey_android);
			delivery2.setImageResource(R.drawable.ic_star_grey_android);
			delivery3.setImageResource(R.drawable.ic_star_grey_android);
			delivery4.setImageResource(R.drawable.ic_star_grey_android);
			delivery5.setImageResource(R.drawable.ic_star_grey_android);
			// Same thresholds as the food stars: a delivery value of 0.5 lights only the first
			// star and yields the one-star text; a null value leaves all grey and the text empty.
			if(rating.getDelivery() != null) {
				final double delivery = Double.parseDouble(rating.getDelivery());
				if(delivery1 != null && delivery2 != null && delivery3 != null && delivery4 != null && delivery5 != null) {
					if(delivery < 0)
					{
						delivery1.setImageResource(R.drawable.ic_star_grey_android);
						deliveryRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_zero_stars);
					}
					else if(delivery >= 0)
					{
						delivery1.setImageResource(R.drawable.ic_star_yellow_android);
						deliveryRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_one_star);
					}
					if(delivery < 1) {
						delivery2.setImageResource(R.drawable.ic_star_grey_android);
					} else if (delivery >= 1) {
						delivery2.setImageResource(R.drawable.ic_star_yellow_android);
						deliveryRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_two_stars);
					}
					if(delivery < 2) {
						delivery3.setImageResource(R.drawable.ic_star_grey_android);
					} else if (delivery >= 2) {
						delivery3.setImageResource(R.drawable.ic_star_yellow_android);
						deliveryRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_three_stars);
					}
					if(delivery < 3) {
						delivery4.setImageResource(R.drawable.ic_star_grey_android);
					} else if (delivery >= 3) {
						delivery4.setImageResource(R.drawable.ic_star_yellow_android);
						deliveryRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_four_stars);
					}
					if(delivery < 4) {
						delivery5.setImageResource(R.drawable.ic_star_grey_android);
					} else if (delivery >= 4) {
						delivery5.setImageResource(R.drawable.ic_star_yellow_android);
						deliveryRating  = activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_five_stars);
					}
				}
			}
			// If it is a loading element, replace the rating by a progress bar and
			// use the callback to load the next ratings page
			if(rating.isLoadingElement()) {
				((MenuCardActivity)activity).loadNewRatingsPage();
				// The page request above runs on each bind of this row. On tablets only the name
				// is hidden, while phones hide the whole header and the delivery block; both hide
				// the food block and show the progress bar.
				if (activity.isTablet()){
					holder.ratingName.setVisibility(View.GONE);
				} else{
					holder.reviewHeader.setVisibility(View.GONE);
					holder.reviewDeliveryBlock.setVisibility(View.GONE);
				}
				holder.reviewFoodBlock.setVisibility(View.GONE);
				holder.loadingIcon.setVisibility(View.VISIBLE);
			} else{
				// Every flag changed above is restored here, because a recycled view may have been
				// a loading row.
				if (activity.isTablet()){
					holder.ratingName.setVisibility(View.VISIBLE);
				} else{
					holder.reviewHeader.setVisibility(View.VISIBLE);
					holder.reviewDeliveryBlock.setVisibility(View.VISIBLE);
				}
				holder.reviewFoodBlock.setVisibility(View.VISIBLE);
				holder.loadingIcon.setVisibility(View.GONE);
			}
			// Built from the views' current texts, so hidden fields still contribute their text,
			// empty for a cleared description or Sunday note; a loading row gets a description
			// built the same way.
			v.setContentDescription(new StringBuilder()
					.append(holder.ratingName.getText().toString())
					.append(", ").append(holder.ratingDescription.getText().toString())
					.append(", ").append(activity.getString(R.string.menu_page, R.string.review_section, R.string.review_food_rating))
					.append(", ").append(foodRating)
					.append(", ").append(activity.getString(R.string.menu_page, R.string.review_section, rating.getOrderMethod() == 0 ? R.string.review_delivery_rating : R.string.review_pickup_rating))
					.append(", ").append(deliveryRating)
					.append(", ").append(holder.ratingDate.getText().toString())
					.append(", ").append(holder.sundayMessage.getText().toString()).toString());
		}
		return v;
	}

	/**
	 * Holder for the reviews items
	 */
	static class RatingsHolder {
		TakeawayTextView ratingName;
		TakeawayTextView ratingDate;
		TakeawayTextView ratingDescription;
		TakeawayTextView sundayMessage;

		LinearLayout reviewHeader;

		LinearLayout reviewFoodBlock;
		TakeawayTextView foodRating;
		/**
		 * Food stars from first to fifth, filled in that order by the quality thresholds.
		 */
		ImageView quality1;
		ImageView quality2;
		ImageView quality3;
		ImageView quality4;
		ImageView quality5;

		LinearLayout reviewDeliveryBlock;
		TakeawayTextView deliveryRating;
		/**
		 * Delivery or pickup stars from first to fifth, filled by the delivery thresholds.
		 */
		ImageView delivery1;
		ImageView delivery2;
		ImageView delivery3;
		ImageView delivery4;
		ImageView delivery5;

		/**
		 * Visible only while the row stands for a loading element.
		 */
		ProgressBar loadingIcon;

		/**
		 * A text view used as the divider line, hidden on the last row.
		 */
		TakeawayTextView dividerLine;
	}
}
