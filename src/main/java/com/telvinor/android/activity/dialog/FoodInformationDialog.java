/*
 * Shows a product's or choice's allergen, additive and nutrition information as a read-only list
 * inside a TakeawayDialog. mapInformation flattens the food information into the items list:
 * marker strings for headings, bulleted entries, free text and a closing disclaimer. getContent
 * hands that list to the inner adapter, which turns each marker into a bold localized heading. The
 * source object is saved with the dialog state, and restoreDialog rebuilds the list from the
 * restored object.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Product;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;
import java.util.List;

public class FoodInformationDialog extends TakeawayDialog {
    public static final String TAG = "FOOD_INFORMATION_DIALOG";
    /**
     * Markers are stored in items in place of section headings, and getView swaps them for
     * localized bold titles. Bulleted rows start with "- ", so they can never equal a marker.
     */
    public static final String ALLERGIES = "ALLERGIES";
    public static final String ADDITIVES = "ADDITIVES";
    public static final String NUTRITION_FACTS = "NUTRITION_FACTS";
    /**
     * Rows to display, replaced by a new list on each mapInformation call. The inner adapter's
     * getView reads this field by position.
     */
    private List<String> items;
    private ListView listView;
    /**
     * Each constructor sets only one of product and choice. If both are set after a restore,
     * mapInformation uses product.
     */
    private Product product;
    private Choice choice;

    public FoodInformationDialog(TakeawayActivity activity, @NonNull Product product) {
        super(activity, activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_dialog_title), true,
                false);
        this.product = product;
        // Rows must exist before getContent builds the adapter, so they are built during
        // construction.
        mapInformation();
    }

    public FoodInformationDialog(TakeawayActivity activity, @NonNull Choice choice) {
        super(activity, activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_dialog_title), true,
                false);
        this.choice = choice;
        mapInformation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Long titles are capped at three lines and cut with an ellipsis at the end.
        dialogHeader.setMaxLines(3);
        dialogHeader.setTextSize(18);
        dialogHeader.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null sources are stored, and restoreDialog reads a missing key back as null.
        if (product != null) {
            outState.putSerializable("product", product);
        }
        if (choice != null) {
            outState.putSerializable("choice", choice);
        }
    }

    @Override
    public void restoreDialog(Bundle savedInstanceState) {
        super.restoreDialog(savedInstanceState);
        if (savedInstanceState != null) {
            product = (Product) savedInstanceState.getSerializable("product");
            choice = (Choice) savedInstanceState.getSerializable("choice");
            // Rebuilds items from the restored objects. With a null bundle, the list built at
            // construction stays.
            mapInformation();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected View getContent() {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.food_information_dialog, null);
        listView = (ListView) v.findViewById(R.id.listView);
        // The adapter gets the items list as mapInformation last built it.
        listView.setAdapter(new DialogListAdapter(activity, items));
        return v;
    }

    private void mapInformation() {
        items = new ArrayList<>();
        List<String> allergensIdList = null;
        List<String> additivesIdList = null;
        String nutritionFacts = null;

        // product takes priority over choice. For a product, the information of its currently
        // selected size is used, so the rows follow whichever size was selected when this runs.
        if (product != null) {
            allergensIdList = product.getSelectedSize().getFoodInformation().getAllergensIdList();
            additivesIdList = product.getSelectedSize().getFoodInformation().getAdditivesIdList();
            nutritionFacts = product.getSelectedSize().getFoodInformation().getNutritionFacts();
        } else if (choice != null) {
            allergensIdList = choice.getFoodInformation().getAllergensIdList();
            additivesIdList = choice.getFoodInformation().getAdditivesIdList();
            nutritionFacts = choice.getFoodInformation().getNutritionFacts();
        }

        // Each section is added only when its id list is non-empty. An id whose getAAString text
        // is empty is skipped, but the heading stays even if every id is skipped. Example:
        // allergen ids [A, B] where B maps to "", plus one additive id mapping to "E", give
        // ALLERGIES, "- " plus A's text, ADDITIVES, "- E".
        if (allergensIdList != null && !allergensIdList.isEmpty()) {
            items.add(ALLERGIES);
            for (String allergensId : allergensIdList) {
                String allergen = dataset.getAAString(allergensId);
                if (allergen.length() > 0) {
                    items.add("- " + allergen);
                }
            }
        }

        if (additivesIdList != null && !additivesIdList.isEmpty()) {
            items.add(ADDITIVES);
            for (String additivesId : additivesIdList) {
                String additive = dataset.getAAString(additivesId);
                if (additive.length() > 0) {
                    items.add("- " + additive);
                }
            }
        }

        // Nutrition facts are one free-text row under their own heading, without the bullet
        // prefix.
        if (nutritionFacts != null && !nutritionFacts.isEmpty()) {
            items.add(NUTRITION_FACTS);
            items.add(nutritionFacts);
        }

        // The disclaimer closes the list only when at least one row was added, so an item with no
        // information yields an empty list.
        if (!items.isEmpty()) {
            items.add(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_disclaimer));
        }
    }

    /**
     * Adapter over the rows. getView reads the outer items field by position and reuses
     * ListDialog's row holder.
     */
    private class DialogListAdapter extends ArrayAdapter<String> {
        DialogListAdapter(TakeawayActivity activity, List<String> items) {
            super(activity, R.layout.dialog_list_item, items);
        }

        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ListDialog.DialogItemHolder viewholder;
            // A row view is inflated only when there is no recycled one. The holder stored in its
            // tag saves repeated findViewById lookups.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (activity.isTablet()) {
                    v = vi.inflate(R.layout.dialog_list_item_tablet, parent, false);
                } else {
                    v = vi.inflate(R.layout.dialog_list_item, parent, false);
                }
                v.setWillNotCacheDrawing(true);
                viewholder = new ListDialog.DialogItemHolder();
                viewholder.itemText = (TakeawayTextView) v.findViewById(R.id.dialogItemText);
                viewholder.dividerLine = (TakeawayTextView) v.findViewById(R.id.dividerLine);
                v.setTag(viewholder);
            } else {
                viewholder = (ListDialog.DialogItemHolder) v.getTag();
            }
            // The divider is hidden on every row in this dialog.
            viewholder.dividerLine.setVisibility(View.GONE);
            // Marker rows become bold headings. Every other row is reset to normal weight, because
            // a recycled view may last have shown a heading.
            if (items.get(position).equals(ALLERGIES)) {
                viewholder.itemText.setTypeface(null, Typeface.BOLD);
                viewholder.itemText.setText(
                        activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_allergens));
            } else if (items.get(position).equals(ADDITIVES)) {
                viewholder.itemText.setTypeface(null, Typeface.BOLD);
                viewholder.itemText.setText(
                        activity.getString(R.string.menu_page, R.string.info_section, R.string.info_aa_additives));
            } else if (items.get(position).equals(NUTRITION_FACTS)) {
                viewholder.itemText.setTypeface(null, Typeface.BOLD);
                viewholder.itemText.setText(
                        activity.getString(R.string.menu_page, R.string.info_section, R.string.info_nutrition_title));
            } else {
                viewholder.itemText.setTypeface(null, Typeface.NORMAL);
                viewholder.itemText.setText(items.get(position));
            }

            return v;
        }


        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
