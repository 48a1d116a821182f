/*
 * Shows a list of menu categories. When one is picked, it moves the menu card content to that
 * category, records a category event and closes the dialog. The title comes from the activity's
 * localized strings, and the description is empty.
 */
package com.telvinor.android.activity.dialog;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.content.MenuCardContent;

import java.util.ArrayList;

/**
 * Displays categories in a dialog menu.
 */
@SuppressWarnings("ALL")
public class CategoryDialog extends ListDialog {

    public static final String TAG = "CATEGORY_DIALOG";

    /**
     * Constructs this dialog.
     *
     * @param activity The owning <code>MenuCardActivity</code>.
     * @param items    The categories to use.
     */
    public CategoryDialog(MenuCardActivity activity, ArrayList<String> items) {
        super(activity, activity.getString(R.string.menu_page, R.string.menu_section, R.string.menu_choose_category), "", items);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The list position is passed straight through as the first argument, with 0 and false fixed.
     * The event is tracked and the dialog closed only after the focus call returns.
     */
    @Override
    protected void selectItem(int pos) {
        ((MenuCardContent) activity.getContent()).setFocusProduct(pos, 0, false);
        EventTrackerManager.trackMenuCategories();
        close();
    }
}
