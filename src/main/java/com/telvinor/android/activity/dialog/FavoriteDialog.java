/*
 * Shows the user's saved favorite restaurants for the current country in a list dialog, or an
 * empty-state text when none match. getContent filters the dataset's favorites map by country code
 * and passes the matching ids to FavoriteAdapter. The adapter binds each row from the map and
 * wires taps to open the restaurant list or remove the favorite. removeFavorite keeps the
 * activity, the local map and the adapter in step, then switches between the list and the empty
 * view. The list's first visible position is saved under "favorite_dialog_index" and restored
 * later.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Favorite;
import com.telvinor.android.views.TakeawayRatingView;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteDialog extends TakeawayDialog {

	public static final String TAG = "FAVORITE_DIALOG";

	// Model
	private ListView list;
	private TakeawayTextView emptyView;
	/**
	 * Keyed by favorite unique id. The adapter holds only these ids and looks each Favorite up
	 * here while binding rows, so an id must stay in this map while it is in the adapter.
	 */
	private HashMap<String, Favorite> favorites;
	private FavoriteAdapter favoriteAdapter;

	public FavoriteDialog(TakeawayActivity activity) {
		super(activity, activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_favorites), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the dataset asks for it, a long toast is shown with the user's name in place of
		// {Userprename}; the loop shows it three times.
		if (dataset.shouldShowFavoritesToast()) {
			for (int i = 0; i < 3; i++) {
				Toast.makeText(activity, activity.getString(R.string.takeaway_page, R.string.favorite_dialog_section,
						R.string.favorite_temporarily_unavailable).replace("{Userprename}", dataset.getUserInfo().getName()), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		if (activity.isTablet()) {
			v = vi.inflate(R.layout.sidebar_favorite_dialog_tablet, null);
		} else {
			v = vi.inflate(R.layout.sidebar_favorite_dialog, null);
		}

		list = (ListView) v.findViewById(R.id.listView);
		favorites = dataset.getFavorites();
		// Only ids whose favorite's country equals the current country code are listed. With no
		// favorites map or no current country, the list stays empty and the empty view shows.
		ArrayList<String> uniqueIds = new ArrayList<String>();
		if (favorites != null && dataset.getCurrentCountry() != null) {
			for (String uniqueId : favorites.keySet()) {
				if (favorites.get(uniqueId).getCountry().equals(dataset.getCurrentCountry().getCountryCode())) {
					uniqueIds.add(uniqueId);
				}
			}
		}

		favoriteAdapter = new FavoriteAdapter(activity, uniqueIds);
		list.setAdapter(favoriteAdapter);

		emptyView = (TakeawayTextView) v.findViewById(R.id.emptyList);
		emptyView.setText(activity.getString(R.string.takeaway_page, R.string.favorite_dialog_section, R.string.favorite_dialog_no_favorites));
		// Exactly one of the list and the empty text is visible, chosen by the adapter count.
		if (favoriteAdapter.getCount() > 0) {
			list.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}

		return v;
	}

	/**
	 * An id no longer in the map is ignored, so repeating the call for the same id has no effect.
	 * The activity is told first, then the map and adapter drop the id. The visibility check then
	 * runs again, so removing the last row shows the empty text.
	 */
	private void removeFavorite(String unique_id) {
		if (favorites.get(unique_id) != null) {
			activity.addRemoveFavorites(null, unique_id);
			favorites.remove(unique_id);
			favoriteAdapter.remove(unique_id);
			favoriteAdapter.notifyDataSetChanged();
			if (favoriteAdapter.getCount() > 0) {
				list.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else {
				list.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void restoreDialog(Bundle savedState) {
		super.restoreDialog(savedState);
		// The saved index is the first visible row recorded by onSaveInstanceState, and
		// setSelection scrolls the list back to it.
		if (savedState != null) {
			list.setSelection(savedState.getInt("favorite_dialog_index"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("favorite_dialog_index", list.getFirstVisiblePosition());
	}

	@Override
	public String getTag() {
		return TAG;
	}

	// Classes

	static class FavoriteHolder {
		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip repeated findViewById
		 * lookups.
		 */
		LinearLayout favoriteLayout;
		ImageView removeButton;
		TakeawayTextView restaurantName;
		ImageView restaurantImage;
		TakeawayTextView addressText;
		LinearLayout reviewButton;
		TakeawayRatingView reviews;
		TakeawayTextView postcodeText;
		View dividerLine;
	}

	/**
	 * Holds favorite ids only; each row resolves its Favorite through the dialog's favorites map
	 * when it is bound.
	 */
	private class FavoriteAdapter extends ArrayAdapter<String> {

		public FavoriteAdapter(TakeawayActivity activity, ArrayList<String> items) {
			super(activity, R.layout.sidebar_favorite_dialog_item, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			FavoriteHolder holder;
			// A null convertView means there is no row to recycle, so a phone or tablet row layout
			// is inflated and a new holder is stored as its tag. Otherwise the holder is read back
			// from the recycled row.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (activity.isTablet()) {
					v = vi.inflate(R.layout.sidebar_favorite_dialog_item_tablet, null);
				} else {
					v = vi.inflate(R.layout.sidebar_favorite_dialog_item, null);
				}
				v.setWillNotCacheDrawing(true);

				holder = new FavoriteHolder();
				holder.favoriteLayout = (LinearLayout) v.findViewById(R.id.favorite);
				holder.removeButton = (ImageView) v.findViewById(R.id.deleteFavorite);
				holder.restaurantName = (TakeawayTextView) v.findViewById(R.id.restName);
				holder.restaurantImage = (ImageView) v.findViewById(R.id.restImage);
				holder.addressText = (TakeawayTextView) v.findViewById(R.id.addressText);
				holder.reviewButton = (LinearLayout) v.findViewById(R.id.reviewsButton);
				holder.reviews = (TakeawayRatingView) v.findViewById(R.id.reviews);
				holder.postcodeText = (TakeawayTextView) v.findViewById(R.id.postcodeText);
				holder.dividerLine = v.findViewById(R.id.dividerLine);
				v.setTag(holder);
			} else {
				holder = (FavoriteHolder) v.getTag();
			}
			String contentDescription;
			Favorite favorite = favorites.get(getItem(position));

			// The last row hides its divider with INVISIBLE, which keeps its height equal to the
			// other rows.
			if (position == getCount() - 1) {
				holder.dividerLine.setVisibility(View.INVISIBLE);
			} else {
				holder.dividerLine.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every bind, so the captured position always matches the
			// row's current item, even when the view is recycled.
			holder.favoriteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the restaurant list for this favorite's id with
					// FLAG_ACTIVITY_CLEAR_TOP, so an existing instance is reused and activities
					// above it are cleared. The dialog is then closed.
					Intent intent = new Intent(activity, RestaurantListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("favoriteId", getItem(position));
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
					close();
				}
			});
			holder.restaurantName.setText(favorite.getName());
			holder.restaurantName.getText().toString();
			contentDescription = favorite.getName();
			dataset.loadImage(holder.restaurantImage, favorite.getLogoURL());

			holder.addressText.setText(favorite.getAddress());
			contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_review_section, R.string.accessibility_review_no_rating);
			String grade = favorite.getGrade();
			// A grade is shown only when it is non-empty and not "0", and it must parse as an
			// integer. Otherwise the review block is INVISIBLE, so the row layout does not shift.
			if (grade != null && grade.length() > 0 && !grade.equals("0")) {
				holder.reviewButton.setVisibility(View.VISIBLE);
				holder.reviews.initRatingView(Integer.parseInt(grade), null);
			} else {
				holder.reviewButton.setVisibility(View.INVISIBLE);
			}
			// Accessibility services read this description: the name, a rating phrase, the
			// saved-for text with $postcode filled in (empty when null), the address and a cell
			// hint.
			contentDescription += ", " + activity.getString(R.string.takeaway_page, R.string.favorite_dialog_section, R.string.favorite_dialog_favorite_saved_postcode);
			contentDescription = contentDescription.replace("$postcode", (favorite.getPostcode() == null) ? "" : favorite.getPostcode());
			contentDescription += ", " + holder.addressText.getText().toString();
			contentDescription += ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_cell_hint);
			String savedFor = activity.getString(R.string.takeaway_page, R.string.favorite_dialog_section, R.string.favorite_dialog_favorite_saved_postcode);
			// For country "239", the node name from getVietnamDistrict replaces $postcode. Other
			// countries use the postcode, or an empty string when it is null.
			if (favorite.getCountry().equals("239")) {
				savedFor = savedFor.replace("$postcode", favorite.getVietnamDistrict().getNodeName());
			} else {
				savedFor = savedFor.replace("$postcode", (favorite.getPostcode() == null) ? "" : favorite.getPostcode());
			}
			holder.postcodeText.setText(savedFor);

			holder.removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removal goes through removeFavorite, which updates the activity, the map and
					// the adapter together.
					removeFavorite(getItem(position));

				}
			});

			// Accessibility
			String accessibilityText = activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_delete_button) + ", "
					+ activity.getString(R.string.accessibility_page, R.string.accessibility_favorite_section, R.string.accessibility_favorite_delete_hint);
			// The delete icon gets its own description and hint, so it is announced separately
			// from the row.
			holder.removeButton.setContentDescription(accessibilityText);
			v.setContentDescription(contentDescription);

			return v;
		}
	}

}
