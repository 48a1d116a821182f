/*
 * Shows category names in a RecyclerView and highlights one selected row. Tapping a row asks the
 * activity's menu card content to focus that position. setSelectedPosition moves the highlight and
 * scrolls the category list, and also a header list once one has been registered, to the same
 * index. The name list is held by reference and refilled in place by updateCategories.
 */
package com.telvinor.android.activity.content;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvinor.android.R;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;

/**
 * Adapter for the category recyclerview
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder>{

    private ArrayList<String> categories;
    private int selectedPos = 0;
    private MenuCardActivity activity;
    /**
     * Optional second list kept in step with the main one; it stays null until
     * setHeaderCategoryRecyclerView is called, and scrolling skips it while null.
     */
    private RecyclerView headerCategoryRecyclerView;
    private RecyclerView categoryRecyclerView;


    public CategoryAdapter(MenuCardActivity activity, RecyclerView categoryRecyclerView, ArrayList<String> categories) {
        this.activity = activity;
        this.categoryRecyclerView = categoryRecyclerView;
        this.categories = categories;

    }

    public class ViewHolder extends RecyclerView.ViewHolder  {

        TakeawayTextView categoryName;

        public ViewHolder(View v) {
            super(v);
            categoryName = (TakeawayTextView) v.findViewById(R.id.categoryName);
            // The click casts the activity's current content to MenuCardContent, so taps rely on
            // that content being shown; getAdapterPosition gives the row's current index.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MenuCardContent) activity.getContent()).setFocusProduct(getAdapterPosition(), 0, false);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.categoryName.setText(categories.get(position));
        // Recycled holders keep their old colour, so every bind sets it: primary colour for
        // selectedPos, black for all others.
        holder.categoryName.setTextColor(ContextCompat.getColor(activity, selectedPos == position ? R.color.primary_color : R.color.black));

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void updateCategories(ArrayList<String> newCategories){
        if(newCategories != null && newCategories.size() != 0){
            if(categories == null || !categories.equals(newCategories)){
                if(categories != null && categories.size() > 0){
                    // The list given to the constructor is cleared and refilled rather than
                    // replaced, so outside references to it see the new names; null or empty input
                    // is ignored.
                    categories.clear();
                }
                categories.addAll(newCategories);
                notifyDataSetChanged();
            }
        }
    }

    public void setSelectedPosition(int selectedPosition){
        // Example: with row 2 selected, passing 5 redraws row 2 in black, stores 5, redraws row 5
        // highlighted and scrolls there; -1 or the current index does nothing.
        if(selectedPosition != -1 && selectedPosition != selectedPos){
            notifyItemChanged(selectedPos);
            this.selectedPos = selectedPosition;
            notifyItemChanged(selectedPos);
            categoryRecyclerView.smoothScrollToPosition(selectedPos);
            if(headerCategoryRecyclerView != null){
                headerCategoryRecyclerView.smoothScrollToPosition(selectedPos);
            }
        }
    }

    public void setHeaderCategoryRecyclerView(RecyclerView headerCategoryRecyclerView){
        this.headerCategoryRecyclerView = headerCategoryRecyclerView;
    }

}
