/*
 * Shows a radio list of countries that have a flag icon. When the user checks one, it becomes both
 * the current and the preferred country, the activity is asked to reset for it, and the dialog
 * closes. getContent builds one button per country from the dataset and stores each Country on its
 * button so the change listener can read it back. onCreate then strips the container padding.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Country;
import com.telvinor.android.views.TakeawayTextView;

import java.util.Iterator;
import java.util.List;

/**
 * Displays country select dialog.
 */
@SuppressWarnings("ALL")
public class CountrySelectDialog extends TakeawayDialog {

    public static final String TAG = "COUNTRY_SELECT_DIALOG";

    /**
     * Assigned only in getContent; these stay null until the content has been built.
     */
    private TakeawayTextView contentTitle;
    private TakeawayTextView contentMessage;
    private RadioGroup contentList;

    /**
     * Constructs the country select dialog.
     *
     * @param activity The owning <code>TakeawayActivity</code>.
     */
    public CountrySelectDialog(TakeawayActivity activity) {
        super(activity, null, false, !activity.getDataset().isTablet(), true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View container = findViewById(R.id.dialogContainer);
        // Runs after super.onCreate returns, so this zero padding replaces whatever the superclass
        // setup left on the container.
        container.setPadding(0, 0, 0, 0);

    }

    @Override
    protected View getContent() {
        final View v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.country_selector_dialog, null);

        contentTitle = (TakeawayTextView) v.findViewById(R.id.contentTitle);
        contentMessage = (TakeawayTextView) v.findViewById(R.id.contentMessage);
        contentList = (RadioGroup) v.findViewById(R.id.contentList);

        contentMessage.setText(activity.getString(R.string.takeaway_page, R.string.country_popup_section, R.string.country_popup_country_unavailable));
        contentTitle.setText(activity.getString(R.string.takeaway_page, R.string.country_popup_section, R.string.country_popup_select_country));

        // Both the loop and the listener read dataset, so it is taken from the activity before
        // either one uses it.
        dataset = activity.getDataset();
        List<Country> countryList = dataset.getCountryList();
        // With a null or empty list, no buttons are added and the dialog shows only the title and
        // message.
        if (countryList != null && countryList.size() > 0) {
            Country country;
            for (Iterator<Country> iterator = countryList.iterator(); iterator.hasNext(); ) {
                country = iterator.next();
                // The icon name is "ic_" plus the lowercased local value, so "XY" gives "ic_xy".
                // getIdentifier returns 0 when no such drawable exists, and such a country gets no
                // button at all.
                final int iconResId = activity.getResources()
                        .getIdentifier("ic_" + country.getCountryLocal().toLowerCase(),
                                "drawable", activity.getPackageName());

                if (iconResId != 0) {
                    final RadioButton rb = new RadioButton(activity);
                    // The button is added before reading its params because addView gives it the
                    // group's default RadioGroup.LayoutParams. Before that, getLayoutParams is
                    // null and the cast and edits below would fail.
                    contentList.addView(rb);

                    LayoutParams params = (RadioGroup.LayoutParams) rb.getLayoutParams();
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = (int) activity.getResources().getDimension(R.dimen.country_select_item_height);

                    //Drawable for button:
                    Drawable drawable;
                    // Context.getDrawable(int) exists from API 21; older devices go through
                    // Resources instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = activity.getDrawable(iconResId);
                    } else {
                        drawable = activity.getResources().getDrawable(iconResId);
                    }

                    final String checkboxCountry;
                    // The label is the name in the current language when one exists, otherwise the
                    // "en" name.
                    if (dataset.getCurrentLanguage() != null && country.getNames()
                            .get(dataset.getCurrentLanguage().getLanguageCode()) != null) {
                        checkboxCountry = country.getNames().get(dataset.getCurrentLanguage().getLanguageCode());
                    } else {
                        checkboxCountry = country.getNames().get("en");
                    }

                    //set button properties:
                    rb.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    rb.setText(checkboxCountry);
                    rb.setButtonDrawable(R.drawable.radio_button_state);
                    rb.setPadding((int) activity.getResources().getDimension(R.dimen.margin_medium), 0, 0, 0);
                    // The change listener recovers the Country from this tag.
                    rb.setTag(country);
                }
            }
        }

        contentList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Finds the checked button through the group and casts its tag back to Country.
                // setPreferredCountry reads getCurrentCountry, so it must follow
                // setCurrentCountry.
                int radioButtonID = group.getCheckedRadioButtonId();
                View radioButton = group.findViewById(radioButtonID);
                Country country = (Country) radioButton.getTag();
                dataset.setCurrentCountry(country, activity);
                dataset.setPreferredCountry(dataset.getCurrentCountry(), activity);
                activity.resetForSetCountry();
                close();
            }
        });

        return v;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
