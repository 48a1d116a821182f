package com.telvinor.android.activity.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.activity.dialog.FoodInformationDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.FoodInformation;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Sidedish;
import com.telvinor.android.views.TakeawayTextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("InflateParams") public class MenuCardListAdapter extends BaseAdapter {

	public void setCategoryAdapter(final CategoryAdapter categoryAdapter) {
		this.categoryAdapter = categoryAdapter;
	}

	/**
	 * One category: a header row followed by adapter.getCount() product rows.
	 */
	private class Section {
		String caption;
		Adapter adapter;

		Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}

	static class ProductViewHolder {
		LinearLayout menucardItem;
		TakeawayTextView productName;
		TakeawayTextView productDescription;
		ImageView productImage;
		LinearLayout priceButton;
		TakeawayTextView priceButtonText;
		TakeawayTextView productChoices;
		LinearLayout sidedishContent;
		LinearLayout sizeContent;
		LinearLayout sidedishDialog;
		LinearLayout sidedishConfirm;
		Button closeSidedishButton;
		TakeawayTextView sidedishConfirmText;
		TextView sidedishCancel;
		View dividerLine;
		TakeawayTextView categoryTimes;
		TakeawayTextView categoryName;
		ImageView priceButtonImage;
		ImageView foodInfoImage;
		View priceButtonDivider;
		TakeawayTextView infoWarning;
		TakeawayTextView excludedFromMinimum;
		/**
		 * Position within the category and the category's index, passed to setFocusProduct when
		 * the dialog opens or closes.
		 */
		int position;
		int categoryPosition;
	}

	static class CategoryViewHolder {
		ImageView categoryImage;
		LinearLayout categoryItem;
		View categoryImageHolder;
		TakeawayTextView categoryName;
		TakeawayTextView categoryDescription;
		TakeawayTextView categoryTimes;
		View dividerLine;
		RecyclerView recyclerView;

	}

	static class ChoiceViewHolder {
		TakeawayTextView choiceText;
		TakeawayTextView choicePrice;
	}

	private abstract class SideDishHolder {
		TakeawayTextView textView;

	}

	private class CheckListSideDishHolder extends SideDishHolder {
		LinearLayout checkboxLayout;
		/**
		 * Indexes of the checked choices, restored into the checkboxes when the dialog is rebuilt.
		 */
		ArrayList<Integer> selected;
		TakeawayTextView infoWarning;
		TakeawayTextView excludedFromMinimum;
	}

	private class SpinnerSideDishHolder extends SideDishHolder {
		Spinner spinner;
		LinearLayout additivesContainer;
		LinearLayout selectionInformation;
		/**
		 * Last selected spinner position, restored when the dialog is rebuilt; 0 for a new holder.
		 */
		int index;
		TakeawayTextView infoWarning;
		TakeawayTextView minimumExclusion;
	}

	private MenuCardActivity activity;
	private ArrayList<Category> menucard;
	private CategoryAdapter categoryAdapter;

	private List<Section> sections = new ArrayList<>();
	/**
	 * Header rows are view type 0 and product rows type 1; getViewTypeCount must return the number
	 * of types in use.
	 */
	private static int TYPE_SECTION_HEADER = 0;
	private static int TYPE_SECTION_ITEM = 1;
	private static int TOTAL_VIEW_TYPES = 2;

	/**
	 * Keyed by category id + size id. showSideDishes clears both maps before storing, so each
	 * holds at most the one product whose dialog is open.
	 */
	private HashMap<String, ArrayList<SideDishHolder>> sidedishLayouts = new HashMap<>();
	private HashMap<String, SideDishHolder> sizeLayouts = new HashMap<>();
	/**
	 * When true, the next bind of a row whose dialog is visible rebuilds that dialog;
	 * showSideDishes sets it back to false.
	 */
	private boolean recreateSidishesDialog = false;

	/**
	 * Constructor for {@link MenuCardListAdapter}
	 * @param activity The activity the adapter will be used in
	 * @param menucard The menu card that will be used in this adapter
	 */
	public MenuCardListAdapter(final MenuCardActivity activity, final ArrayList<Category> menucard) {
		this.activity = activity;
		this.menucard = menucard;
	}

	/**
	 * Method that reloads the menu card and clears the sections and the hashmaps.
	 * @param menu The new menu card
	 */
	public void resetMenucard(final ArrayList<Category> menu) {
		// Sections are emptied too, so the caller must add them again. No product dialog is
		// restored after a reset.
		menucard = menu;
		sections = new ArrayList<>();
		sidedishLayouts = new HashMap<>();
		sizeLayouts = new HashMap<>();
	}

	/**
	 * Method that returns the menu card.
	 * @return menu card used in this adapter
	 */
	public ArrayList<Category> getMenucard() {
		return menucard;
	}

	/**
	 * Flat positions: each section takes one header row followed by its adapter's items. With
	 * sections of 3 and 2 items, position 0 returns the first Section, 2 the second item of the
	 * first section, 4 the second Section and 6 its last item. Anything beyond that returns null.
	 */
	@Override public Object getItem(int position) {
		Object returnObj = null;
		for (Section section : sections) {
			returnObj = section;
			if (position == 0) return returnObj;
			int size = section.adapter.getCount() + 1;

			if (position < size) return section.adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	@Override public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1; // Add the number of elements in the section + 1 for the header
		return total;
	}

	/**
	 * Not all items in this adapter are selectable.
	 */
	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * Only the item at the first position is disabled.
	 */
	@Override public boolean isEnabled(int position) {
		return (position != TYPE_SECTION_HEADER);
	}

	/**
	 * Method that returns the id the item on the given position has.
	 * @param position position that is requested
	 * @return id of the requested item
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Method that adds a section with a category to the adapter.
	 * @param caption Name of the category
	 * @param adapter Adapter that contains all products of the category
	 */
	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		int sectionnum = 0;
		for (Section section : sections) {
			if (position == 0) {
				v = getHeaderView(section.caption, sectionnum, convertView, parent);
				break;
			}
			int size = section.adapter.getCount() + 1;

			if (position < size) {
				// Sections must be added in menu card order. sectionnum indexes menucard and
				// position - 1 indexes that category's product list, so each section adapter needs
				// one item per product.
				v = getProductView((String) section.adapter.getItem(position - 1), position - 1, sectionnum, convertView, parent);
				break;
			}

			position -= size;
			sectionnum++;
		}
		return v;
	}

	@Override public int getItemViewType(int position) {
		// A position past the last row returns -1.
		int type = -1;
		for (Section section : sections) {
			if (position == 0) {
				type = TYPE_SECTION_HEADER;
				break;
			}
			int size = section.adapter.getCount() + 1;

			if (position < size) {
				type = TYPE_SECTION_ITEM;
				break;
			}

			position -= size;
		}
		return type;
	}

	/**
	 * Two view types keep headers and products in separate recycle pools. The tag checks in
	 * getHeaderView and getProductView still re-inflate a convertView that lacks the expected
	 * holder.
	 */
	@Override public int getViewTypeCount() {
		return TOTAL_VIEW_TYPES;
	}

	/**
	 * Method that fills the header view of each category.
	 * @param caption Name of the category
	 * @param index Index of the category
	 * @param convertView View that is reused if it already holds a category holder
	 * @param parent Parent view group that this view will be added to
	 * @return View of the category
	 */
	public View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
		View v = convertView;

		// With an empty menu card the bare layout is inflated without a holder tag, so a later
		// bind inflates a fresh view instead of reusing this one.
		if (menucard.size() == 0) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (activity.isTablet()) {
				v = vi.inflate(R.layout.menu_card_category_tablet, null);
			}
			else {
				v = vi.inflate(R.layout.menu_card_category, null);
			}
		}
		else {
			// Menucard is not null so the index is the correct category
			final Category current_cat = menucard.get(index);

			CategoryViewHolder holder = null;

			if (v != null && v.getTag() instanceof CategoryViewHolder) {
				// Found a holder, so the layout was already created
				holder = (CategoryViewHolder) v.getTag();

			}
			else {
				// No holder was found
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (activity.isTablet()) {
					v = vi.inflate(R.layout.menu_card_category_tablet, null);
				}
				else {
					v = vi.inflate(R.layout.menu_card_category, null);
				}

				v.setWillNotCacheDrawing(true);

				// Create a new holder
				holder = new CategoryViewHolder();
				holder.categoryImageHolder = v.findViewById(R.id.categoryImageHolder);
				holder.categoryImage = (ImageView) v.findViewById(R.id.categoryImage);
				holder.categoryItem = (LinearLayout) v.findViewById(R.id.categoryItem);
				holder.categoryName = (TakeawayTextView) v.findViewById(R.id.txtCategoryName);
				holder.categoryName.setVisibility(View.VISIBLE);
				holder.categoryDescription = (TakeawayTextView) v.findViewById(R.id.txtCategoryDescription);
				holder.categoryTimes = (TakeawayTextView) v.findViewById(R.id.txtCategoryTimes);
				holder.dividerLine = v.findViewById(R.id.dividerLine);
				holder.recyclerView = (RecyclerView) v.findViewById(R.id.categoryRecyclerView);

				holder.recyclerView.setVisibility(View.VISIBLE);
				holder.recyclerView.setHasFixedSize(true);
				StartPositionLayoutManager layoutManager = new StartPositionLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
				holder.recyclerView.setLayoutManager(layoutManager);
				// Every header view shares the one categoryAdapter, which is told about the most
				// recently created RecyclerView. setCategoryAdapter must therefore be called
				// before the first header is bound.
				holder.recyclerView.setAdapter(categoryAdapter);
				categoryAdapter.setHeaderCategoryRecyclerView(holder.recyclerView);
				ViewCompat.setImportantForAccessibility(holder.dividerLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
				// UI components can be slow, so save their states for later
				v.setTag(holder);

			}

			// Only the first header shows the horizontal category list. Each time that header is
			// bound, the list scrolls back to the start and the first category is marked selected.
			if (index == 0) {
				holder.recyclerView.setVisibility(View.VISIBLE);
				holder.recyclerView.smoothScrollToPosition(0);
				categoryAdapter.setSelectedPosition(0);
			}
			else {
				holder.recyclerView.setVisibility(View.GONE);
			}

			// If the picture can't be loaded the holder will be hidden
			if (activity.getDataset().loadImage(holder.categoryImage, current_cat.getImageURL())) {
				holder.categoryImageHolder.setVisibility(View.VISIBLE);
				holder.categoryImage.setVisibility(View.VISIBLE);
			}
			else {
				holder.categoryImageHolder.setVisibility(View.GONE);
				holder.categoryImage.setVisibility(View.GONE);
			}

			// The row root is excluded from accessibility; categoryItem carries the combined
			// description instead.
			ViewCompat.setImportantForAccessibility(v, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

			// Set category information to the category ui components
			holder.categoryName.setText(current_cat.getName());
			// The row is announced as one content description: the name, then the description and
			// the times when present.
			String accessibilityContentDescription = current_cat.getName();

			if (current_cat.getDescription() != null && current_cat.getDescription().length() > 0) {
				holder.categoryDescription.setText(current_cat.getDescription());
				accessibilityContentDescription += ", " + current_cat.getDescription();
				holder.categoryDescription.setVisibility(View.VISIBLE);

				final CategoryViewHolder holderRef = holder;
				holder.categoryDescription.setOnClickListener(new OnClickListener() {
					@Override public void onClick(final View view) {
						Layout l = holderRef.categoryDescription.getLayout();
						if (l != null) {
							int lines = l.getLineCount();
							if (lines > 0) {
								for (int i = 0; i < lines; i++) {
									// The full description is offered in a dialog only when the
									// text is cut off, meaning some line has ellipsized
									// characters.
									if (l.getEllipsisCount(i) > 0) {
										activity.showTakeawayDialog(new TakeawayAlertDialog(activity, activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title),
												current_cat.getDescription(), null, null), null);
									}
								}
							}
						}

					}

				});

			}
			else holder.categoryDescription.setVisibility(View.GONE);
			if (current_cat.getAvailabilityTimes() != null && current_cat.getAvailabilityTimes().size() > 0) {
				// Build a list of times the category is available
				String time = "";
				try {
					// Times arrive as HH:mm:ss and are shown as HH:mm: "11:30:00" and "14:00:00"
					// become "11:30-14:00", and windows are joined with ", ". Locale.ENGLISH keeps
					// digits independent of the device locale. A parse failure is only logged and
					// keeps the windows built so far.
					DateFormat dfm = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
					SimpleDateFormat dfmsimple = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
					for (DeliveryWindow deliveryWindow : current_cat.getAvailabilityTimes()) {
						if (time.length() > 0) {
							time += ", ";
						}
						time += dfmsimple.format(dfm.parseObject(deliveryWindow.getStartTime())) + "-" + dfmsimple.format(dfm.parseObject(deliveryWindow.getEndTime()));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				String text = activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_category_available_time);
				// The resource text holds a $time placeholder that receives the list built above.
				text = text.replace("$time", time);
				holder.categoryTimes.setText(text);
				holder.categoryTimes.setVisibility(View.VISIBLE);
				accessibilityContentDescription += ", " + text;
			}
			else {
				holder.categoryTimes.setText("");
				holder.categoryTimes.setVisibility(View.GONE);
			}

			if (current_cat.isAvailable()) {
				holder.categoryName.setTextColor(activity.getResources().getColor(R.color.black));
			}
			else {
				holder.categoryName.setTextColor(activity.getResources().getColor(R.color.takeaway_grey));
			}

			holder.categoryItem.setContentDescription(accessibilityContentDescription);
		}

		return v;
	}

	/**
	 * Method that fills the view of each product.
	 * @param caption Name of the caption
	 * @param index Position of the product
	 * @param cat Position of the category the product is in (all products in one category have the same category position)
	 * @param convertView View that is reused if it already holds a product holder
	 * @param parent Parent view group that this view will be added to
	 * @return View of the product
	 */
	@SuppressLint("NewApi") public View getProductView(String caption, int index, int cat, View convertView, ViewGroup parent) {

		View v = convertView;

		// Same as for headers: with an empty menu card the layout gets no holder tag and is not
		// reused as a bound row.
		if (menucard.size() == 0) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (activity.isTablet()) {
				v = vi.inflate(R.layout.menu_card_item_tablet, null);
			}
			else {
				v = vi.inflate(R.layout.menu_card_item, null);
			}

		}
		else {
			// Menucard is not null so the index is the correct category
			final Category current_category = menucard.get(cat);

			// Menucard is not null so the index is the correct item
			final Product current_product = menucard.get(cat).getProductlist().get(index);

			// Get the possible sizes for this product from the menu
			final ArrayList<ProductSize> sizes = current_product.getProductSizesByMethod(activity.getDataset().getOrderingMode());
			// A product without a size for the current ordering mode is not bound: convertView is
			// returned as it was passed in.
			if (!sizes.isEmpty()) {

				// Set the first size to be the default
				final ProductSize default_size = sizes.get(0);

				ProductViewHolder holder = null;

				if (v != null && v.getTag() instanceof ProductViewHolder) {
					// Found a holder, so the layout was already created
					holder = (ProductViewHolder) v.getTag();

				}
				else {
					// No holder was found
					LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (activity.isTablet()) {
						v = vi.inflate(R.layout.menu_card_item_tablet, null);
					}
					else {
						v = vi.inflate(R.layout.menu_card_item, null);
					}

					v.setWillNotCacheDrawing(true);

					// Create a new holder
					holder = new ProductViewHolder();
					holder.menucardItem = (LinearLayout) v.findViewById(R.id.menucardItem);
					holder.productName = (TakeawayTextView) v.findViewById(R.id.txtProductName);
					holder.productDescription = (TakeawayTextView) v.findViewById(R.id.txtDescription);
					holder.productChoices = (TakeawayTextView) v.findViewById(R.id.txtChoices);
					holder.productImage = (ImageView) v.findViewById(R.id.productImage);
					holder.priceButton = (LinearLayout) v.findViewById(R.id.btnPrice);
					holder.priceButtonText = (TakeawayTextView) v.findViewById(R.id.btnPriceText);
					holder.priceButtonImage = (ImageView) v.findViewById(R.id.btnPriceImage);
					holder.priceButtonDivider = v.findViewById(R.id.btnPriceDivider);
					holder.foodInfoImage = (ImageView) v.findViewById(R.id.additivesImage);
					holder.infoWarning = (TakeawayTextView) v.findViewById(R.id.infoWarning);
					holder.excludedFromMinimum = (TakeawayTextView) v.findViewById(R.id.excludedFromMinimum);

					holder.categoryName = (TakeawayTextView) v.findViewById(R.id.txtCategoryName);

					holder.categoryTimes = (TakeawayTextView) v.findViewById(R.id.txtCategoryTimes);

					holder.sidedishDialog = (LinearLayout) v.findViewById(R.id.sidedishesDialog);
					holder.closeSidedishButton = (Button) v.findViewById(R.id.sidedishCloseButton);
					holder.sidedishContent = (LinearLayout) v.findViewById(R.id.sidedishContent);
					holder.sizeContent = (LinearLayout) v.findViewById(R.id.sizeContent);
					holder.sidedishConfirm = (LinearLayout) v.findViewById(R.id.btnSidedishConfirm);
					holder.sidedishConfirmText = (TakeawayTextView) v.findViewById(R.id.btnConfirmText);
					holder.sidedishCancel = (TextView) v.findViewById(R.id.btnSidedishCancel);
					// Set the dialog invisible by default
					holder.sidedishDialog.setVisibility(View.GONE);
					holder.dividerLine = v.findViewById(R.id.dividerLine);
					ViewCompat.setImportantForAccessibility(holder.dividerLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
					v.setTag(holder);
				}

				ViewCompat.setImportantForAccessibility(v, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

				// Save the information to the ui components
				holder.categoryPosition = cat;
				holder.position = index;

				String productName = current_product.getName();

				// A single size is folded into the name: "Pizza" with size "Large" becomes "Pizza
				// (Large)". With several sizes, the size spinner names them instead.
				if (sizes.size() == 1 && default_size.getName() != null && default_size.getName().length() > 0) {
					productName += " (" + default_size.getName() + ")";
				}

				holder.productName.setText(productName);

				if (current_product.getSelectedSize() != null && current_product.getSelectedSize().hasFoodInformation() && activity.showAllergens()) {
					View.OnClickListener listener = new View.OnClickListener() {
						@Override public void onClick(final View view) {
							EventTrackerManager.trackAA();
							activity.showTakeawayDialog(new FoodInformationDialog(activity, current_product), null);

						}
					};
					holder.productName.setOnClickListener(listener);
					holder.foodInfoImage.setOnClickListener(listener);
					holder.foodInfoImage.setVisibility(View.VISIBLE);
				}
				else {
					holder.foodInfoImage.setVisibility(View.GONE);
					holder.foodInfoImage.setOnClickListener(null);
					holder.productName.setOnClickListener(null);
				}

				String accessibilityContentDescription = productName;

				if (default_size.getProductDescription() != null) {
					holder.productDescription.setText(default_size.getProductDescription());
					holder.productDescription.setVisibility(View.VISIBLE);
					accessibilityContentDescription += ", " + default_size.getProductDescription();
				}
				else holder.productDescription.setVisibility(View.GONE);

				if (activity.getDataset().loadImage(holder.productImage, current_product.getPhotourl())) {
					holder.productImage.setVisibility(View.VISIBLE);
				}
				else {
					holder.productImage.setVisibility(View.GONE);
				}

				BigDecimal price;
				// With a sizes list the button shows the price of its first entry; otherwise it
				// shows the price of the selected size.
				if (current_product.getSizesList() == null) {
					price = current_product.getSelectedSize().getPrice(activity.getDataset().getOrderingMode());
				}
				else {
					price = current_product.getSizesList().get(0).getPrice(activity.getDataset().getOrderingMode());
				}

				String priceText = activity.getCurrencyInstance(price);

				holder.priceButtonText.setText(priceText);
				accessibilityContentDescription += ", " + holder.priceButtonText.getText().toString();

				if (current_product.getAvailable()) {
					holder.productName.setTextColor(activity.getResources().getColor(R.color.black));
					holder.productDescription.setTextColor(activity.getResources().getColor(R.color.black));

					final ProductViewHolder holderRef = holder;

					holder.priceButton.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							showSideDishes(default_size, sizes, holderRef, current_product, current_category);
						}
					});

					// This reads the visibility left on a recycled row before the dialog is reset
					// to GONE further down. With recreateSidishesDialog set, a row that was open
					// has its dialog rebuilt once.
					if (holder.sidedishDialog.getVisibility() == View.VISIBLE && recreateSidishesDialog) {
						showSideDishes(default_size, sizes, holder, current_product, current_category);
					}
				}
				else {
					holder.productName.setTextColor(activity.getResources().getColor(R.color.takeaway_grey));
					holder.productDescription.setTextColor(activity.getResources().getColor(R.color.takeaway_grey));

					// setAlpha does not exist before API 11. A zero-length AlphaAnimation with
					// fillAfter keeps the button at half opacity instead.
					if (Build.VERSION.SDK_INT >= 11) {
						holder.priceButton.setAlpha(0.5f);
					}
					else {
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						holder.priceButton.startAnimation(alpha);
					}

					// The unavailable button stays clickable, so a tap shows the unavailable toast
					// instead of opening the dialog.
					holder.priceButton.setClickable(true);
					holder.priceButton.setOnClickListener(new OnClickListener() {
						@Override public void onClick(View v) {
							Toast toast = Toast.makeText(activity, activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_product_unavailable), Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}

				// Set the onclick listener of the whole item view so it always acts like the price button

				final ProductViewHolder holderRef = holder;
				holder.menucardItem.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						holderRef.priceButton.performClick();
					}
				});

				// For these two category ids, each row shows the product's own category name and
				// availability times.
				if (current_category.getCatid().equals("SEARCH_RESULT_CATEGORY") || current_category.getCatid().equals("POPULAR_DISHES_CATEGORY")) {
					holder.categoryName.setVisibility(View.VISIBLE);
					holder.categoryName.setText(current_product.getCategoryName());
					// Show the time that the product is available at
					if (current_product.getAvailabilityTimes() != null && current_product.getAvailabilityTimes().size() > 0) {
						// Build a list of times the product is available
						String time = "";
						try {
							DateFormat dfm = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
							SimpleDateFormat dfmsimple = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
							for (DeliveryWindow deliveryWindow : current_product.getAvailabilityTimes()) {
								if (time.length() > 0) {
									time += ", ";
								}
								time += dfmsimple.format(dfm.parseObject(deliveryWindow.getStartTime())) + "-" + dfmsimple.format(dfm.parseObject(deliveryWindow.getEndTime()));
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}

						String text = activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_product_available_time);
						text = text.replace("$time", time);
						holder.categoryTimes.setText(text);
						holder.categoryTimes.setVisibility(View.VISIBLE);
					}
					else {
						holder.categoryTimes.setText("");
						holder.categoryTimes.setVisibility(View.GONE);
					}
				}
				else {
					// Hide the category information
					holder.categoryName.setVisibility(View.GONE);
					holder.categoryTimes.setVisibility(View.GONE);
				}

				if (current_product.getSelectedSize().getSidedishesList() != null && !current_product.getSelectedSize().getSidedishesList().isEmpty()) {
					int totalChoices = 0;
					String availableChoices = activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_choice_of);
					boolean hasNext = false;
					// Names are listed across all sidedishes of the default size, at most
					// MAX_CHOICES of them. hasNext stays true unless the last choice of the last
					// sidedish was listed, and then the "more" text is appended. One sidedish with
					// A, B and C gives "A, B, C". With nine choices only seven names appear, with
					// no trailing comma, followed by the "more" text.
					for (int i = 0; i < default_size.getSidedishesList().size() && totalChoices < MAX_CHOICES; i++) {
						Sidedish side = default_size.getSidedishesList().get(i);
						if (side.getChoices() != null) {
							for (int j = 0; j < side.getChoices().size() && totalChoices < MAX_CHOICES; j++) {
								Choice choice = side.getChoices().get(j);
								availableChoices += choice.getName();

								totalChoices += 1;

								if (i >= default_size.getSidedishesList().size() - 1 && j >= side.getChoices().size() - 1) hasNext = false;
								else {
									hasNext = true;
								}

								if (hasNext && totalChoices < MAX_CHOICES) availableChoices += ", ";
							}
						}
					}
					if (hasNext) availableChoices += activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_choice_more);
					holder.productChoices.setText(availableChoices);
					holder.productChoices.setVisibility(View.VISIBLE);
					accessibilityContentDescription += ", " + availableChoices;
				}
				else {
					holder.productChoices.setVisibility(View.GONE);
				}

				// By default the sidedish view will be hidden
				holder.sidedishDialog.setVisibility(View.GONE);

				holder.sizeContent.removeAllViews();

				holder.sidedishContent.removeAllViews();
				// Only the product whose category id + default size id is the key stored by
				// showSideDishes gets its dialog refilled and shown. Every other row keeps a
				// hidden dialog and, when available, a fully opaque clickable price button.
				if (sidedishLayouts.get(current_category.getCatid() + default_size.getSizeid()) != null) {
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						holder.priceButton.setAlpha(0.5f);
					}
					else {
						AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
						alpha.setDuration(0);
						alpha.setFillAfter(true);
						holder.priceButton.startAnimation(alpha);
					}

					// While the dialog is open the price button is dimmed and not clickable, the
					// same state showSideDishes sets.
					holder.priceButton.setClickable(false);
					// If there are sidedishes selected for this product use them to fill the sidedish dialog

					fillSizes(current_category.getCatid(), current_product, holder, sizeLayouts.get(current_category.getCatid() + default_size.getSizeid()));

					fillSidedishes(current_category.getCatid(), current_product, holder, sidedishLayouts.get(current_category.getCatid() + default_size.getSizeid()));

					// Make the sidedish dialog visible since the sidedishes are filled
					holder.sidedishDialog.setVisibility(View.VISIBLE);

				}
				else {

					if (current_product.getAvailable()) {
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							holder.priceButton.setAlpha(1.0f);
						}
						else {
							AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
							alpha.setDuration(0);
							alpha.setFillAfter(true);
							holder.priceButton.startAnimation(alpha);
						}
						holder.priceButton.setClickable(true);
					}
				}

				holder.closeSidedishButton.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						closeSidedishDialog(current_category.getCatid(), current_product, holderRef, true);
					}
				});

				// Set the cancel text to the lowercased close text
				holder.sidedishCancel.setText((activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_close)).toLowerCase());
				// Set the listener for the cancel text
				holder.sidedishCancel.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						closeSidedishDialog(current_category.getCatid(), current_product, holderRef, true);
					}
				});

				holder.sidedishConfirm.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						// Close the sidedish dialog in add mode (e.g. add the product to the cart with the selected sidedishes)
						closeSidedishDialog(current_category.getCatid(), current_product, holderRef, false);
					}
				});

				// Check if the item is the last of the category
				if (index == menucard.get(cat).getProductlist().size() - 1) {
					// Last item so add a space between the last item and the next category row
					int bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.margin_medium);
					if (activity.isTablet()) {
						bottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.margin_medium);
					}
					v.setPadding(0, 0, 0, bottomPadding);
					// Hide the divider line if it's the last item
					holder.dividerLine.setVisibility(View.GONE);
				}
				else {
					// Not the last item
					v.setPadding(0, 0, 0, 0);
					// Show the divider line
					holder.dividerLine.setVisibility(View.VISIBLE);
				}

				accessibilityContentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_menu_section, R.string.accessibility_menu_cell_sidedish_hint);

				holder.menucardItem.setContentDescription(accessibilityContentDescription);
				// togglePriceButton reads the dialog's visibility, so it must run after the dialog
				// was shown or hidden above.
				togglePriceButton(holder, current_product);
				updateFoodWarningInfo(current_product.getSelectedSize().getFoodInformation(), holder);
				updateProductMinimumExclusionText(current_product, holder);

			}
		}
		return v;
	}

	/**
	 * The exclusion note is shown only in ordering mode 1, the mode that uses delivery prices.
	 */
	private void updateProductMinimumExclusionText(final Product product, final ProductViewHolder holder) {
		if (activity.getDataset().getOrderingMode() == Dataset.ORDER_DELIVERY && product.getSelectedSize() != null && product.getSelectedSize().isExcludedFromMinimum()) {
			holder.excludedFromMinimum.setText(activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_minimum_exclusion));
			holder.excludedFromMinimum.setVisibility(View.VISIBLE);
		}
		else {
			holder.excludedFromMinimum.setVisibility(View.GONE);
		}
	}

	private void updateChoiceSpinnerFoodInformationText(final Choice choice, final SpinnerSideDishHolder holder) {
		// The container is made visible first and hidden at the end only when all three children
		// are GONE. updateFoodWarningInfo must run before that check, because it sets the
		// visibility of infoWarning.
		holder.selectionInformation.setVisibility(View.VISIBLE);

		updateFoodWarningInfo(choice.getFoodInformation(), holder);

		if (choice.isExcludedFromMinimum()) {
			holder.minimumExclusion.setText(activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_minimum_exclusion));
			holder.minimumExclusion.setVisibility(View.VISIBLE);
		}
		else {
			holder.minimumExclusion.setVisibility(View.GONE);
		}

		if (activity.showAllergens() && choice.hasFoodInformation()) {
			((TakeawayTextView) holder.additivesContainer.findViewById(R.id.additivesSpinnerText)).setText(choice.getName());

			holder.additivesContainer.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					EventTrackerManager.trackAA();
					activity.showTakeawayDialog(new FoodInformationDialog(activity, choice), null);

				}
			});
			holder.additivesContainer.setVisibility(View.VISIBLE);
		}
		else holder.additivesContainer.setVisibility(View.GONE);

		if (holder.infoWarning.getVisibility() == View.GONE && holder.minimumExclusion.getVisibility() == View.GONE && holder.additivesContainer.getVisibility() == View.GONE) {
			holder.selectionInformation.setVisibility(View.GONE);
		}
	}

	// The target can be a product holder, a choice layout or a spinner sidedish holder
	private void updateFoodWarningInfo(final FoodInformation foodInformation, Object view) {
		// The target is handled as ProductViewHolder, as a LinearLayout with an infoWarning child
		// (a checkbox row), or as SpinnerSideDishHolder; any other type is ignored. A null
		// foodInformation hides the warning. Mode 1 adds the delivery unit prices and mode 3 the
		// pickup ones. Weight comes per kilogram and is shown in grams, so 0.25 becomes "250.0".
		String infoWarningMessage = "";
		if (foodInformation != null) {
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, foodInformation.getCaffeine() > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_caffeine).replace("$Caffeine", String.valueOf(foodInformation.getCaffeine())));
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, foodInformation.getAlcoholPerVolume() > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_alcohol).replace("$Percentage", String.valueOf(foodInformation.getAlcoholPerVolume())));
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, foodInformation.getBottleDeposit().compareTo(BigDecimal.ZERO) > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_deposit).replace("$DepositCost", activity.getCurrencyInstance(foodInformation.getBottleDeposit())));
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, foodInformation.getVolumePerLitre() > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_vol_in_litre).replace("$Vol", String.valueOf(foodInformation.getVolumePerLitre())));

			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, activity.getDataset().getOrderingMode() == Dataset.ORDER_DELIVERY &&
					foodInformation.getCostPerLitreDelivery().compareTo(BigDecimal.ZERO) > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_price_per_litre).replace("$PricePerLitre", activity.getCurrencyInstance(foodInformation.getCostPerLitreDelivery())));
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, activity.getDataset().getOrderingMode() == Dataset.ORDER_PICKUP &&
					foodInformation.getCostPerLitrePickup().compareTo(BigDecimal.ZERO) > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_price_per_litre_pickup).replace("$PricePerLitre", activity.getCurrencyInstance(foodInformation.getCostPerLitrePickup())));

			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, foodInformation.getVolumePerKilogram() > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_weight_volume_in_gram).replace("$Weight", String.valueOf(foodInformation.getVolumePerKilogram() * 1000.0)));
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, activity.getDataset().getOrderingMode() == Dataset.ORDER_DELIVERY &&
					foodInformation.getCostPerGramDelivery().compareTo(BigDecimal.ZERO) > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_price_per_kg_delivery).replace("$PriceDelivery", activity.getCurrencyInstance(foodInformation.getCostPerGramDelivery())));
			infoWarningMessage = appendFoodWarningInfo(infoWarningMessage, activity.getDataset().getOrderingMode() == Dataset.ORDER_PICKUP &&
					foodInformation.getCostPerGramPickup().compareTo(BigDecimal.ZERO) > 0,
					activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_price_per_kg_pickup).replace("$PickupPrice", activity.getCurrencyInstance(foodInformation.getCostPerGramPickup())));
		}

		if (infoWarningMessage.isEmpty()) {
			if (view instanceof ProductViewHolder)
				((ProductViewHolder) view).infoWarning.setVisibility(View.GONE);
			else if (view instanceof LinearLayout)
				((LinearLayout) view).findViewById(R.id.infoWarning).setVisibility(View.GONE);
			else if (view instanceof SpinnerSideDishHolder)
				((SpinnerSideDishHolder) view).infoWarning.setVisibility(View.GONE);
		}
		else {
			if (view instanceof ProductViewHolder) {
				((ProductViewHolder) view).infoWarning.setText(infoWarningMessage);
				((ProductViewHolder) view).infoWarning.setVisibility(View.VISIBLE);
			}
			else if (view instanceof LinearLayout) {
				TakeawayTextView infoWarning = ((TakeawayTextView) ((LinearLayout) view).findViewById(R.id.infoWarning));
				infoWarning.setText(infoWarningMessage);
				infoWarning.setVisibility(View.VISIBLE);
			}
			else if (view instanceof SpinnerSideDishHolder) {
				((SpinnerSideDishHolder) view).infoWarning.setText(infoWarningMessage);
				((SpinnerSideDishHolder) view).infoWarning.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The text is appended only when the condition holds, with " - " between parts: "" then "A"
	 * then "B" gives "A - B".
	 */
	private String appendFoodWarningInfo(String infoWarning, boolean condition, String appendage) {
		if (condition) {
			if (!infoWarning.isEmpty()) {
				infoWarning += " - ";
			}
			infoWarning += appendage;
		}
		return infoWarning;
	}

	/**
	 * Method that shows the sidedishes dialog of the given product.
	 * @param default_size Default size of the product
	 * @param sizes Possible sizes of the product
	 * @param holder The product view holder
	 * @param current_product The product the dialog should be shown for
	 * @param current_category The category the product is in
	 */
	private void showSideDishes(final ProductSize default_size, final ArrayList<ProductSize> sizes, final ProductViewHolder holder, final Product current_product, final Category current_category) {
		// Check if the product is selectable (e.g. has sidedishes or multiple sizes)
		if ((default_size.getSidedishesList() != null && default_size.getSidedishesList().size() > 0) || (sizes != null && sizes.size() > 1 && !holder.sidedishDialog.isShown())) {
			// Show the sidedishes dialog

			holder.sidedishDialog.setVisibility(View.VISIBLE);

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				holder.priceButton.setAlpha(0.5f);
			}
			else {
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				holder.priceButton.startAnimation(alpha);
			}

			holder.priceButton.setClickable(false);
			// Fill the sidedish dialog with sidedishes and remember their id
			sidedishLayouts.clear();
			ArrayList<SideDishHolder> sideDishHolders = getSidedishHolders(current_product);
			sidedishLayouts.put(current_category.getCatid() + default_size.getSizeid(), sideDishHolders);

			sizeLayouts.clear();
			SideDishHolder sizeHolder = getSizeHolder(current_product);
			sizeLayouts.put(current_category.getCatid() + default_size.getSizeid(), sizeHolder);

			// Focus is requested only for a tap, not when the dialog is rebuilt during a rebind.
			if (!recreateSidishesDialog) {
				((MenuCardContent) activity.getContent()).setFocusProduct(holder.categoryPosition, holder.position, true);

			}

			notifyDataSetChanged();
			// Send an event to be able to switch focus
			if (activity.isAccessibilityEnabled()) holder.closeSidedishButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

			// Clearing the flag after the first re-show keeps the rebind requested above from
			// calling this method again through the recreate branch of getProductView.
			recreateSidishesDialog = false;
		}
		else {
			// Without sidedishes a tap adds the product directly. A product whose only options are
			// sizes, and whose dialog is already shown, is left as it is.
			if (default_size.getSidedishesList() == null || default_size.getSidedishesList().size() == 0) {
				activity.addProductToCart(current_product, holder.productName);
				holder.sidedishDialog.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Method that selects the right icon on the price-button for the given product.
	 * @param holder The product view holder
	 * @param current_product The product to select the icon for
	 */
	private void togglePriceButton(final ProductViewHolder holder, final Product current_product) {
		// Grey flat background while the dialog is open, blue with shadow otherwise. The icon is a
		// menu icon when the selected size has sidedishes and a plus icon otherwise.
		boolean isActive = (holder.sidedishDialog.getVisibility() == View.VISIBLE);

		Drawable withoutSideDish;
		Drawable withSideDish;
		// From Lollipop drawables are loaded through ContextCompat. Below that, setBackground
		// exists only from Jelly Bean, so older versions fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			withoutSideDish = ContextCompat.getDrawable(activity, R.drawable.ic_icon_add_black);
			withSideDish = ContextCompat.getDrawable(activity, R.drawable.ic_icon_menu_black);
			if (isActive) {
				holder.priceButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_state_grey_flat));
			}
			else {
				holder.priceButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_state_blue_shadow));
			}
		}
		else {
			withoutSideDish = activity.getResources().getDrawable(R.drawable.ic_icon_add_black);
			withSideDish = activity.getResources().getDrawable(R.drawable.ic_icon_menu_black);
			if (isActive) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.priceButton.setBackground(activity.getResources().getDrawable(R.drawable.button_state_grey_flat));
				}
				else {
					holder.priceButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_state_grey_flat));
				}
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.priceButton.setBackground(activity.getResources().getDrawable(R.drawable.button_state_blue_shadow));
				}
				else {
					holder.priceButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_state_blue_shadow));
				}
			}
		}
		if (current_product.getSelectedSize().getSidedishesList() != null && !current_product.getSelectedSize().getSidedishesList().isEmpty()) {
			holder.priceButtonImage.setImageDrawable(withSideDish);
		}
		else {
			holder.priceButtonImage.setImageDrawable(withoutSideDish);

		}
	}

	private SideDishHolder getSizeHolder(final Product current_product) {
		SpinnerSideDishHolder sizeHolder = new SpinnerSideDishHolder();
		final ArrayList<ProductSize> sizes = current_product.getProductSizesByMethod(activity.getDataset().getOrderingMode());
		// A text view and spinner are created only for a product with more than one size in the
		// ordering mode. Otherwise the holder stays empty, and fillSizes adds no size selector
		// because textView is null.
		if (sizes.size() > 1) {
			// Create a new textview for the product's name
			TakeawayTextView textView = new TakeawayTextView(activity);
			sizeHolder.index = 0;

			sizeHolder.textView = textView;

			// Create a new spinner for the sizes
			// The spinner might need to be copied since one object can't be used in two parents
			Spinner spinner = new Spinner(activity);
			spinner.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.margin_xSmall));
			LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			spinner.setLayoutParams(spinnerLayoutParams);
			spinner.setBackgroundColor(activity.getResources().getColor(R.color.takeaway_light_grey));
			ArrayList<Pair<String, String>> sizesList = new ArrayList<>();

			for (ProductSize size : sizes) {
				String sizeName = size.getName();
				BigDecimal sizePrice;
				if (activity.getDataset().getOrderingMode() == Dataset.ORDER_DELIVERY) sizePrice = size.getDeliveryPrice();
				else sizePrice = size.getPickupPrice();

				// A zero price yields an empty label, which ChoiceAdapter shows without brackets.
				// Ordering mode 1 uses the delivery price; any other mode uses the pickup price.
				Pair<String, String> sizeLabel = new Pair<>(sizeName, sizePrice.compareTo(BigDecimal.ZERO) == 0 ? "" : activity.getCurrencyInstance(sizePrice.abs()));
				sizesList.add(sizeLabel);
			}

			if (activity.isTablet()) {
				spinner.setAdapter(new ChoiceAdapter(activity, R.layout.takeaway_spinner_sidedish_selected_tablet, R.layout.menu_card_sidedish_choice_tablet, sizesList));
			}
			else {
				spinner.setAdapter(new ChoiceAdapter(activity, R.layout.takeaway_spinner_sidedish_selected, R.layout.menu_card_sidedish_choice, sizesList));
			}

			sizeHolder.spinner = spinner;
		}
		return sizeHolder;
	}

	private void fillSizes(final String current_category_id, final Product current_product, final ProductViewHolder holder, SideDishHolder sizeHolder) {

		// With a single size nothing is added, because getSizeHolder left textView null.
		if (sizeHolder != null && sizeHolder.textView != null) {

			LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			headerLayoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin_xxSmall);

			TakeawayTextView textView = sizeHolder.textView;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.isTablet() ? activity.getResources().getDimensionPixelSize(R.dimen.h5_tablet) : activity.getResources().getDimensionPixelSize(R.dimen.text_h5));
			textView.setTypeface(null, Typeface.BOLD);
			textView.setText(current_product.getName());
			textView.setLayoutParams(headerLayoutParams);

			if (textView.getParent() != null && textView.getParent() instanceof LinearLayout) {
				LinearLayout parentView = (LinearLayout) textView.getParent();
				parentView.removeView(textView);
			}
			// Add the textview to the dialog
			holder.sizeContent.addView(textView);

			// Get the spinner for the sizes
			final Spinner spinner = ((SpinnerSideDishHolder) sizeHolder).spinner;
			final SpinnerSideDishHolder spinnerSizeHolder = (SpinnerSideDishHolder) sizeHolder;

			// Restore the last selected size, 0 for a new holder
			spinner.setSelection(spinnerSizeHolder.index);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override public void onItemSelected(final AdapterView<?> parent, final View view, final int index, final long id) {

					int selectedSizeIndex = spinner.getSelectedItemPosition();
					spinnerSizeHolder.index = selectedSizeIndex;

					// From here on getSelectedSize returns the chosen size, which the sidedish
					// lookups below depend on.
					current_product.setSelectedSize(selectedSizeIndex, activity.getDataset().getOrderingMode());

					// A new size has its own sidedish list. The holders are rebuilt and stored
					// under the default size id that rows look up, replacing whatever entry the map held.
					sidedishLayouts.clear();
					ArrayList<SideDishHolder> sideDishHolders = getSidedishHolders(current_product);
					sidedishLayouts.put(getDefaultSizeKey(current_category_id, current_product), sideDishHolders);

					fillSidedishes(current_category_id, current_product, holder, sideDishHolders);

					updateSidedishConfirmButton(current_category_id, current_product, holder);
					updateFoodWarningInfo(current_product.getSelectedSize().getFoodInformation(), holder);
					updateProductMinimumExclusionText(current_product, holder);
				}

				@Override public void onNothingSelected(final AdapterView<?> parent) {
				}
			});
			if (spinner.getParent() != null && spinner.getParent() instanceof LinearLayout) {
				LinearLayout parentView = (LinearLayout) spinner.getParent();
				parentView.removeView(spinner);
			}
			// Add the spinner to the dialog
			holder.sizeContent.addView(spinner);
		}

	}

	/**
	 * Creates the holders with the layouts for the sidedishes of the selected size
	 * @param product Product whose selected size provides the sidedishes
	 */
	@SuppressLint("NewApi") private ArrayList<SideDishHolder> getSidedishHolders(final Product product) {
		// Get all sidedishes for the product
		ArrayList<Sidedish> sidedishes = product.getSelectedSize().getSidedishesList();

		ArrayList<SideDishHolder> sideDishHolders = new ArrayList<>();

		// If there are sidedishes create holders for them
		if (sidedishes != null) {

			// Loop through all sidedishes
			for (final Sidedish current_sidedish : sidedishes) {

				// Create a new textview for the sidedish's name
				TakeawayTextView textView = new TakeawayTextView(activity);
				LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Set the sidedish's name to the textview
				textView.setText(current_sidedish.getName());
				if (activity.isTablet()) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.h5_tablet));
				}
				else {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.text_h5));
				}
				headerLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin_small);
				headerLayoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin_xxSmall);
				headerLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				textView.setLayoutParams(headerLayoutParams);
				textView.setTypeface(null, Typeface.BOLD);

				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Sidedish type "2" becomes a list of checkboxes that allows several choices;
				// every other type becomes a single-choice spinner.
				if (current_sidedish.getType().equals("2")) {
					// Checkbox sidedish

					CheckListSideDishHolder holder = new CheckListSideDishHolder();
					holder.selected = new ArrayList<>();
					holder.textView = textView;

					LinearLayout view = new LinearLayout(activity);

					// Create layout params for the container
					LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					// Set the layout params to the container
					view.setLayoutParams(viewLayoutParams);

					// Set the orientation of the container (e.g. how choices will be added)
					view.setOrientation(LinearLayout.VERTICAL);

					// The ToggleButton must be the first child of each row's root LinearLayout.
					// Later the checkbox state is read through getChildAt(0), not by id.
					for (final Choice choice : current_sidedish.getChoices()) {

						// Create a new view for the choice name and price
						View v;

						// Inflate the view for the sidedish
						if (activity.isTablet()) {
							v = vi.inflate(R.layout.sidedish_item_tablet, null);
						}
						else {
							v = vi.inflate(R.layout.sidedish_item, null);
						}

						// Get the checkbox and set the listener in the next step
						final ToggleButton checkbox = (ToggleButton) v.findViewById(R.id.checkBoxSidedish);

						// Set the listener for the item to toggle the checkbox
						View item = v.findViewById(R.id.sidedishItem);
						item.setOnClickListener(new OnClickListener() {
							@Override public void onClick(View v) {
								checkbox.toggle();
							}
						});

						// Get the choice name text and set the name of the choice
						TakeawayTextView sidedishNameText = (TakeawayTextView) v.findViewById(R.id.sidedishName);
						sidedishNameText.setText(choice.getName());

						// Get the choice price text
						TakeawayTextView priceText = (TakeawayTextView) v.findViewById(R.id.sidedishPrice);
						// Set the choice price (only if not 0.00)
						BigDecimal choicePrice = choice.getPrice(activity.getDataset().getOrderingMode());
						// Labels: a negative price shows "- " plus the absolute amount, zero shows
						// nothing, and a positive price shows "+ " plus the amount.
						if (choicePrice.compareTo(BigDecimal.ZERO) < 0) {
							priceText.setText("- " + (activity.getCurrencyInstance(choicePrice.abs())));
						}
						else if (choicePrice.compareTo(BigDecimal.ZERO) == 0) {
							priceText.setText("");
						}
						else {
							priceText.setText("+ " + (activity.getCurrencyInstance(choicePrice)));
						}

						ImageView additivesImage = (ImageView) v.findViewById(R.id.additivesImage);
						if (activity.showAllergens() && choice.hasFoodInformation()) {
							View.OnClickListener listener = new View.OnClickListener() {
								@Override public void onClick(final View view) {
									EventTrackerManager.trackAA();
									activity.showTakeawayDialog(new FoodInformationDialog(activity, choice), null);

								}
							};
							additivesImage.setOnClickListener(listener);

							additivesImage.setVisibility(View.VISIBLE);
						}
						else {
							additivesImage.setVisibility(View.GONE);
							additivesImage.setOnClickListener(null);
						}

						holder.infoWarning = (TakeawayTextView) v.findViewById(R.id.infoWarning);

						holder.excludedFromMinimum = (TakeawayTextView) v.findViewById(R.id.excludedFromMinimum);
						if (choice.isExcludedFromMinimum()) {
							holder.excludedFromMinimum.setText(activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_minimum_exclusion));
							holder.excludedFromMinimum.setVisibility(View.VISIBLE);
						}
						else {
							holder.excludedFromMinimum.setVisibility(View.GONE);
						}

						// Add the choice view to the sidedishes container view
						view.addView(v);

					}

					// Remember the container in the holder
					holder.checkboxLayout = view;

					sideDishHolders.add(holder);

				}
				else {
					SpinnerSideDishHolder holder = new SpinnerSideDishHolder();
					holder.index = 0;
					holder.textView = textView;

					// Create a new spinner for the sidedish
					// The spinner might need to be copied since one object can't be used in two parents
					Spinner spinner = new Spinner(activity);
					spinner.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.margin_xSmall));
					LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					spinner.setLayoutParams(spinnerLayoutParams);
					spinner.setBackgroundColor(activity.getResources().getColor(R.color.takeaway_light_grey));
					ArrayList<Pair<String, String>> sidedishesList = new ArrayList<>();

					for (final Choice choice : current_sidedish.getChoices()) {

						String choiceName = choice.getName();
						BigDecimal choicePrice = choice.getPrice(activity.getDataset().getOrderingMode());
						Pair<String, String> choiceLabel;
						// Same rules as the checkbox rows, but without a space after the sign.
						if (choicePrice.compareTo(BigDecimal.ZERO) < 0) {
							choiceLabel = new Pair<>(choiceName, "-" + activity.getCurrencyInstance(choicePrice.abs()));
						}
						else if (choicePrice.compareTo(BigDecimal.ZERO) == 0) {
							choiceLabel = new Pair<>(choiceName, "");
						}
						else {
							choiceLabel = new Pair<>(choiceName, "+" + activity.getCurrencyInstance(choicePrice));
						}
						sidedishesList.add(choiceLabel);
					}

					if (activity.isTablet()) {
						spinner.setAdapter(new ChoiceAdapter(activity, R.layout.takeaway_spinner_sidedish_selected_tablet, R.layout.menu_card_sidedish_choice_tablet, sidedishesList));
					}
					else {
						spinner.setAdapter(new ChoiceAdapter(activity, R.layout.takeaway_spinner_sidedish_selected, R.layout.menu_card_sidedish_choice, sidedishesList));
					}
					holder.spinner = spinner;

					View v;
					if (activity.isTablet()) {
						v = vi.inflate(R.layout.sidedish_spinner_allergens_tablet, null);
					}
					else {
						v = vi.inflate(R.layout.sidedish_spinner_allergens, null);
					}

					// The allergen row starts with the first choice's name; selecting a spinner
					// item replaces it.
					if (activity.showAllergens() && current_sidedish.getChoices() != null && current_sidedish.getChoices().get(0) != null) {
						TakeawayTextView additivesText = (TakeawayTextView) v.findViewById(R.id.additivesSpinnerText);
						additivesText.setText(current_sidedish.getChoices().get(0).getName());
					}

					// The inflated root must be a LinearLayout. It is placed under the spinner as
					// selectionInformation and hidden when none of its parts has anything to show.
					holder.selectionInformation = (LinearLayout) v;

					holder.minimumExclusion = (TakeawayTextView) v.findViewById(R.id.excludedFromMinimum);

					holder.additivesContainer = (LinearLayout) v.findViewById(R.id.additivesContainer);
					holder.infoWarning = (TakeawayTextView) v.findViewById(R.id.infoWarning);

					sideDishHolders.add(holder);
				}

			}

		}

		return sideDishHolders;

	}

	private void fillSidedishes(final String current_category_id, final Product current_product, final ProductViewHolder holder, final ArrayList<SideDishHolder> sideDishHolders) {
		holder.sidedishContent.removeAllViews();
		// Get all sidedishes for the product
		ArrayList<Sidedish> sidedishes = current_product.getSelectedSize().getSidedishesList();

		// If there are sidedishes add them to the dialog
		if (sidedishes != null) {

			// Loop through all sidedishes
			for (int i = 0; i < sidedishes.size(); i++) {

				// Each sidedish's view is tagged category id + size id + its index; category "12"
				// with size id 7 and index 0 gives "1270". updateSidedishConfirmButton and
				// closeSidedishDialog find the views by this tag. sideDishHolders must be in the
				// same order as the sidedish list of the selected size.
				final int sidedishIndex = i;

				final Sidedish current_sidedish = sidedishes.get(i);

				TakeawayTextView textView = sideDishHolders.get(sidedishIndex).textView;

				// A View can have only one parent, and addView throws otherwise. The text views,
				// containers and spinners are reused across binds, so each is first detached from
				// the row it was last added to.
				if (textView.getParent() != null && textView.getParent() instanceof LinearLayout) {
					LinearLayout parentView = (LinearLayout) textView.getParent();
					parentView.removeView(textView);
				}

				holder.sidedishContent.addView(textView);

				if (current_sidedish.getType().equals("2")) {
					// Checkbox sidedish

					LinearLayout view = ((CheckListSideDishHolder) sideDishHolders.get(sidedishIndex)).checkboxLayout;

					// Tag the sidedishes container (used to look it up when reading the selection)
					view.setTag(current_category_id + current_product.getSelectedSize().getSizeid() + i);

					for (int j = 0; j < current_sidedish.getChoices().size(); j++) {
						final int checkboxIndex = j;
						// Get the checkbox and set listener
						ToggleButton checkbox = ((ToggleButton) ((LinearLayout) view.getChildAt(j)).getChildAt(0));
						// The checked state is restored from holder.selected, so choices survive
						// the dialog being rebuilt on a rebind.
						checkbox.setChecked(((CheckListSideDishHolder) sideDishHolders.get(sidedishIndex)).selected.contains(j));
						checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

								// Update the price of the add-to-cart button
								updateSidedishConfirmButton(current_category_id, current_product, holder);
								// The cast to Integer makes remove() drop the value, not the
								// element at that index. With selected [1, 3], unchecking choice 1
								// leaves [3]; remove(1) by index would have left [1].
								if (isChecked) ((CheckListSideDishHolder) sideDishHolders.get(sidedishIndex)).selected.add(checkboxIndex);
								else ((CheckListSideDishHolder) sideDishHolders.get(sidedishIndex)).selected.remove((Integer) checkboxIndex);
							}
						});

						ImageView additivesView = ((ImageView) view.getChildAt(j).findViewById(R.id.additivesImage));
						if (activity.showAllergens() && current_sidedish.getChoices().get(j).hasFoodInformation()) {
							additivesView.setVisibility(View.VISIBLE);
						}
						else {
							additivesView.setVisibility(View.GONE);
						}

						// Each checkbox row is passed as a LinearLayout, which
						// updateFoodWarningInfo handles through the row's own infoWarning view.
						updateFoodWarningInfo(current_sidedish.getChoices().get(j).getFoodInformation(), view.getChildAt(j));
					}

					if (view.getParent() != null && view.getParent() instanceof LinearLayout) {
						LinearLayout parentView = (LinearLayout) view.getParent();
						parentView.removeView(view);
					}
					// Add the sidedish's container to the sidedish dialog
					holder.sidedishContent.addView(view);

				}
				else {
					LinearLayout selectionInformation = ((SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex)).selectionInformation;
					LinearLayout additivesContainer = ((SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex)).additivesContainer;
					// Get the spinner with the sidedish's choices (name and price)
					final Spinner spinner = ((SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex)).spinner;

					// Tag the sidedishes spinner (used to look it up when reading the selection)
					spinner.setTag(current_category_id + current_product.getSelectedSize().getSizeid() + i);

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						// The position is stored so a rebuilt dialog opens with the same choice.
						@Override public void onItemSelected(final AdapterView<?> parent, final View view, final int index, final long id) {

							updateSidedishConfirmButton(current_category_id, current_product, holder);
							((SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex)).index = index;
							final Choice choice = current_sidedish.getChoices().get(index);
							updateChoiceSpinnerFoodInformationText(choice, (SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex));
						}

						@Override public void onNothingSelected(final AdapterView<?> parent) {
						}
					});

					// Restore the choice remembered in holder.index, which is 0 for a new holder.
					// The food information update at the end reads this position back through
					// getSelectedItemPosition.
					spinner.setSelection(((SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex)).index);
					if (spinner.getParent() != null && spinner.getParent() instanceof LinearLayout) {
						LinearLayout parentView = (LinearLayout) spinner.getParent();
						parentView.removeView(spinner);
					}
					// Add the sidedish's container to the sidedish dialog
					holder.sidedishContent.addView(spinner);
					if (selectionInformation != null) {
						if (selectionInformation.getParent() != null && selectionInformation.getParent() instanceof LinearLayout) {
							LinearLayout parentView = (LinearLayout) selectionInformation.getParent();
							parentView.removeView(selectionInformation);
						}
						holder.sidedishContent.addView(selectionInformation);
					}

					updateChoiceSpinnerFoodInformationText(current_sidedish.getChoices().get(spinner.getSelectedItemPosition()), (SpinnerSideDishHolder) sideDishHolders.get(sidedishIndex));
				}

			}

		}

		// This must run after all tagged views are in sidedishContent, because the total is read
		// from them.
		updateSidedishConfirmButton(current_category_id, current_product, holder);
	}

	/**
	 * Method that calculates and sets the total price for the current product
	 * with the selected sidedishes
	 * @param current_category_id Id that identifies the category the product is in
	 * @param current_product Product that should be priced
	 * @param holder Product view holder that contains the price tag
	 */
	public void updateSidedishConfirmButton(final String current_category_id, final Product current_product, final ProductViewHolder holder) {
		ArrayList<Sidedish> sidedishes = current_product.getSelectedSize().getSidedishesList();

		// The total is the product's base price, plus every checked choice, plus the selected
		// choice of each spinner, all for the current ordering mode. Example: base 7.50 with
		// checked choices of 1.00 and 0.50 and a spinner choice of -0.25 gives 8.75.
		BigDecimal subtotal = current_product.getPrice(activity.getDataset().getOrderingMode());

		// Check if the sidedish has choices and if so if they are selected
		if (sidedishes != null) {
			for (int i = 0; i < sidedishes.size(); i++) {

				Sidedish s = sidedishes.get(i);

				if (s.getType().equals("2")) {
					// Checkbox so search for all selected ones and add their price
					LinearLayout checkBoxes = (LinearLayout) holder.sidedishContent.findViewWithTag(current_category_id + current_product.getSelectedSize().getSizeid() + i);
					// The tagged checkbox container is used without a null check, so for checkbox
					// sidedishes fillSidedishes must already have added it to sidedishContent.
					// Each row's ToggleButton is read as child 0 of the row's LinearLayout.
					for (int j = 0; j < checkBoxes.getChildCount(); j++) {
						ToggleButton checkBox = (ToggleButton) ((LinearLayout) checkBoxes.getChildAt(j)).getChildAt(0);
						if (checkBox.isChecked()) subtotal = subtotal.add(s.getChoices().get(j).getPrice(activity.getDataset().getOrderingMode()));
					}
				}
				else {
					// Spinner so add the selected one
					Spinner spinner = (Spinner) holder.sidedishContent.findViewWithTag(current_category_id + current_product.getSelectedSize().getSizeid() + i);
					// A spinner that is not yet in the dialog adds nothing to the total.
					if (spinner != null) {
						subtotal = subtotal.add(s.getChoices().get(spinner.getSelectedItemPosition()).getPrice(activity.getDataset().getOrderingMode()));
					}
				}
			}
		}

		holder.sidedishConfirmText.setText(activity.getCurrencyInstance(subtotal));

	}

	/**
	 * Method that closes the sidedish dialog and adds the product to the cart (if cancel is false).
	 * @param current_category_id Id that identifies the category the product is in
	 * @param current_product Product the dialog belongs to
	 * @param holder Product view holder that contains the dialog
	 * @param cancel True if the product should not be added to the cart
	 */
	@SuppressLint("NewApi") private void closeSidedishDialog(final String current_category_id, final Product current_product, final ProductViewHolder holder, final boolean cancel) {
		// Selections are read back from the views found by tag in sidedishContent. They are stored
		// on the product, and the product is added to the cart, only when cancel is false.
		ArrayList<Choice> selectedChoices = new ArrayList<>();
		if (current_product.getSelectedSize().getSidedishesList() != null) {

			((MenuCardContent) activity.getContent()).setFocusProduct(holder.categoryPosition, holder.position, true);

			ArrayList<Sidedish> sidedishes = current_product.getSelectedSize().getSidedishesList();

			for (int i = 0; i < sidedishes.size(); i++) {

				Sidedish s = sidedishes.get(i);

				if (s.getType().equals("2")) {

					// The sidedish is a checkbox choice
					LinearLayout checkBoxes = (LinearLayout) holder.sidedishContent.findViewWithTag(current_category_id + current_product.getSelectedSize().getSizeid() + i);

					// A missing tagged view ends the method early. Nothing is added to the cart,
					// and the dialog stays open because the delayed reset below is never started.
					if (checkBoxes == null) {
						return;
					}

					for (int j = 0; j < checkBoxes.getChildCount(); j++) {
						// Loop through the checkboxes and if they are checked add the choice to the selected choices
						ToggleButton checkBox = (ToggleButton) ((LinearLayout) checkBoxes.getChildAt(j)).getChildAt(0);
						if (checkBox.isChecked()) selectedChoices.add(s.getChoices().get(j));
					}
				}
				else {
					// The sidedish is a spinner choice

					Spinner spinner = (Spinner) holder.sidedishContent.findViewWithTag(current_category_id + current_product.getSelectedSize().getSizeid() + i);
					// Same early return as for checkboxes: no cart add and no reset of the dialog.
					if (spinner == null) {
						return;
					}

					selectedChoices.add(s.getChoices().get(spinner.getSelectedItemPosition()));

				}

			}
		}
		if (!cancel) {
			current_product.setSelectedChoices(selectedChoices);
			// Add the product to the cart
			activity.addProductToCart(current_product, holder.productName);
		}

		// Run a thread to hide the dialog after a short delay
		Thread t = new Thread() {

			// The 750 ms pause keeps the dialog visible briefly after the tap; an interrupt only
			// shortens it. The reset then runs on the UI thread and is skipped when the activity
			// is finishing or its content fragment is no longer added.
			public void run() {
				try {
					sleep(750);
				}
				catch (InterruptedException e) {
					//Nothing to do
				}

				// Reset the button (remove overlay and set clickable)
				activity.runOnUiThread(new Runnable() {
					public void run() {

						// Make sure the activity is running and the fragment was added
						if (!activity.isFinishing() && activity.getContent().isAdded()) {

							if (android.os.Build.VERSION.SDK_INT >= 11) {
								holder.priceButton.setAlpha(1.0f);
							}
							else {
								AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
								alpha.setDuration(0);
								alpha.setFillAfter(true);
								holder.priceButton.startAnimation(alpha);
							}
							holder.priceButton.setClickable(true);

							// Remove all views from the sidedish dialog
							holder.sidedishContent.removeAllViews();

							// Remove all remembered sidedishes for this product
							if (sidedishLayouts.get(getDefaultSizeKey(current_category_id, current_product)) != null) {
								// Removing the entry stops getProductView from reopening this
								// dialog on the next bind; the entry in sizeLayouts is kept.
								sidedishLayouts.remove(getDefaultSizeKey(current_category_id, current_product));
							}
							// Hide the dialog
							holder.sidedishDialog.setVisibility(View.GONE);

							// Send an event to be able to switch focus
							if (activity.isAccessibilityEnabled())
								holder.menucardItem.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

							// Update the icon on the product
							togglePriceButton(holder, current_product);
						}
					}
				});
			}

		};
		t.start();
	}

	/**
	 * True if the sidishes dialog should be reopened at next page load
	 * @param recreateSidishesDialog The setting to true/false
	 */
	public void setRecreateSidishesDialog(boolean recreateSidishesDialog) {
		this.recreateSidishesDialog = recreateSidishesDialog;
	}

	/**
	 * Key of the open dialog: category id + id of the product's first size in the ordering mode.
	 */
	private String getDefaultSizeKey(final String categoryId, final Product product) {
		return categoryId + product.getProductSizesByMethod(activity.getDataset().getOrderingMode()).get(0).getSizeid();
	}

	/**
	 * Spinner adapter for (name, price label) pairs. A non-empty price label is shown in brackets
	 * after the name, so "+1.00" becomes " (+1.00)".
	 */
	private class ChoiceAdapter extends ArrayAdapter<Pair<String, String>> {

		private ArrayList<Pair<String, String>> items;
		private TakeawayActivity activity;
		private int selectedLayout;
		private int dropdownLayout;

		public ChoiceAdapter(TakeawayActivity activity, int selectedLayout, int dropdownLayout, ArrayList<Pair<String, String>> items) {
			// spinnerContentText tells ArrayAdapter which text view to use. getView and
			// getDropDownView are overridden so both text views are bound here.
			super(activity, selectedLayout, R.id.spinnerContentText, items);
			this.activity = activity;
			this.items = items;
			this.selectedLayout = selectedLayout;
			this.dropdownLayout = dropdownLayout;
		}

		public View getCustomView(int position, View convertView, ViewGroup parent, int layout) {

			View v = convertView;

			// Holder saves the ui components so they are better accessible
			ChoiceViewHolder holder;

			// A recycled view must come from one of this adapter's layouts, which carry the
			// ChoiceViewHolder tag.
			if (v == null) {
				// If the view is null, create a new holder
				holder = new ChoiceViewHolder();

				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layout, null);

				// Save the ui components into the holders
				holder.choiceText = (TakeawayTextView) v.findViewById(R.id.spinnerContentText);
				holder.choicePrice = (TakeawayTextView) v.findViewById(R.id.spinnerContentPrice);
				v.setTag(holder);
			}
			else {
				// The view is not null so the holder can be taken and updated
				holder = (ChoiceViewHolder) v.getTag();
			}
			holder.choiceText.setText(items.get(position).first);

			String price = items.get(position).second;
			if (price.length() != 0) {
				holder.choicePrice.setText(" (" + price + ")");

			}
			else {
				holder.choicePrice.setText("");
			}

			return v;
		}

		@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, dropdownLayout);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, selectedLayout);
		}

	}

	/**
	 * Upper limit of choice names listed in a product row's summary.
	 */
	private static final int MAX_CHOICES = 7;

}
