/*
 * Builds and drives a restaurant list screen: initLayout inflates either the large-tablet layout
 * or the phone layout, which 7-inch tablets in portrait also use, then wires the map, sort, filter
 * and search buttons and adds a cuisine drawer and deals header and footer to the lists. The
 * owning RestaurantListActivity then pushes data in through setRestaurantList or
 * updateDiscountList, setKitchenList and setSortingList. When the user picks an entry, this class
 * calls back into it through selectSortingMethod and selectKitchen. The drawer listener, onResume
 * and the spinner listeners keep the selected state of filterButton and sortingButton in step with
 * selectedSubKitchen and the sorting spinner position. initLayout must run first, since most other
 * methods use views it finds.
 */
package com.telvinor.android.activity.content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Kitchen;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.SubKitchen;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayImageSpinnerAdapter;
import com.telvinor.android.views.TakeawayLabelSpinnerAdapter;
import com.telvinor.android.views.TakeawaySpinner;
import com.telvinor.android.views.TakeawayTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Extends TakeawayContent and uses fields such as dataset, activity, list, mapsLayout and
 * displayMetrics that are not declared in this class.
 */
public class RestaurantListContent extends TakeawayContent
{

    /**
     * Adapter for the plain restaurant list. updateDiscountList sets it to null, so the next
     * setRestaurantList builds a new one and attaches it to the list, instead of refilling an
     * adapter the list no longer shows.
     */
    private RestaurantListAdapter   restaurantAdapter   = null;
    /**
     * Adapter for the deals list. setRestaurantList nulls it for the same reason, so a later
     * switch back to deals always calls list.setAdapter again.
     */
    private RestaurantListAdapter   discountAdapter     = null;

    /**
     * Header row of the cuisine drawer list, holding its title, hint text, cuisine spinner and
     * close button; it is inflated without a parent and attached through addHeaderView.
     */
    private LinearLayout            subKitchenListHeader;
    private TakeawayTextView        subKitchenListHeaderText;
    private TakeawayTextView        subKitchenListSubHeaderText;
    private TakeawayButton          closeSubKitchenListButton;
    private TakeawayLabelSpinnerAdapter   kitchenAdapter;
    private TakeawaySpinner         kitchenSpinner;
    /**
     * Sum of selected kitchens and selected sub-kitchens from the last setKitchenList. Any value
     * above zero keeps the filter button selected after the drawer closes and on resume.
     */
    private int                     selectedSubKitchen;

    /**
     * Found only in the phone layout, so it stays null in the large-tablet layout;
     * getHeaderSearchText checks for that, and resetEditSearchText touches it only under the same
     * layout test.
     */
    private TakeawayEditText        searchText;
    private AppCompatImageView         clearSearchText;
    /**
     * These four titles are found only in the large-tablet layout and stay null otherwise, which
     * is why every write to them is null-checked.
     */
    private TextView                filterTitle;
    private TextView                mapTitle;
    private TextView                searchTitle;
    private TextView                sortingTitle;

    private TakeawaySpinner         sortingSpinner;
    private TakeawayImageSpinnerAdapter   sortingAdapter;
    /**
     * Sorting method codes in the order setSortingList received them; a spinner position is used
     * directly as an index into this list.
     */
    private ArrayList<Integer>      sortingMethods;
    private ImageView               sortingImage;

    private View                    mapButton;
    private View                    sortingButton;
    private View                    filterButton;

    private View                    listViewContainer;

    /**
     * totalDeals shows the deals count message; dealsNearYou is found only in the tablet deals
     * header and stays null in the phone layout.
     */
    private TakeawayTextView        totalDeals;
    private TakeawayTextView        dealsNearYou;

    /**
     * The caller's watcher from the last resetEditSearchText, kept so the next call can remove it
     * before it changes the text.
     */
    private TextWatcher             editTextWatcher;
    private TextWatcher             requestFocusWatcher;
    
    private LinearLayout            dealsHeader;
    private LinearLayout            dealsFooter;
    
    /**
     * Wrappers added once as non-selectable list header and footer. The deals views inside them
     * are switched between GONE and VISIBLE, so the list's header and footer count does not change
     * between plain and deals mode.
     */
    private LinearLayout            listHeader;
    private LinearLayout            listFooter;

    @SuppressLint({ "InlinedApi", "InflateParams" })
    @Override
    protected View initLayout(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        View v;

        // The large-tablet layout is used on any tablet except a 7-inch one held in portrait. A
        // 7-inch tablet in landscape takes this branch, while the same tablet in portrait falls to
        // the phone layout below.
        if (dataset.isTablet() && (!dataset.is7inchTablet(displayMetrics) || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
        {
            v = inflater.inflate(R.layout.restaurant_list_content_tablet, container, false);

            subKitchenListHeader = (LinearLayout)inflater.inflate(R.layout.restaurant_list_kitchen_header_tablet, null);
            dealsHeader = (LinearLayout)inflater.inflate(R.layout.restaurant_list_deals_header_tablet, null);
            dealsNearYou = (TakeawayTextView) dealsHeader.findViewById(R.id.dealsNearYou);
            dealsFooter = (LinearLayout)inflater.inflate(R.layout.restaurant_list_deals_footer_tablet, null);

            // The marker info window is inflated per layout as well and stored in the inherited
            // infoWindow field.
            infoWindow = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.takeaway_map_info_restaurant_tablet, null);
            
            filterTitle = (TextView) v.findViewById(R.id.filterTitle);
            mapTitle = (TextView) v.findViewById(R.id.mapTitle);
            searchTitle = (TextView) v.findViewById(R.id.searchTitle);
            sortingTitle = (TextView) v.findViewById(R.id.sortingTitle);
        }
        else
        {
            v = inflater.inflate(R.layout.restaurant_list_content, container, false);

            subKitchenListHeader = (LinearLayout)inflater.inflate(R.layout.restaurant_list_kitchen_header, null);
            dealsHeader = (LinearLayout)inflater.inflate(R.layout.restaurant_list_deals_header, null);
            dealsFooter = (LinearLayout)inflater.inflate(R.layout.restaurant_list_deals_footer, null);

            infoWindow = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.takeaway_map_info_restaurant, null);

            // Only this branch finds the inline search views, so searchContainer,
            // subNavigationHeader, searchText and clearSearchText are null in the large-tablet
            // layout.
            searchContainer = (LinearLayout) v.findViewById(R.id.search_container);
            subNavigationHeader = (LinearLayout) v.findViewById(R.id.subNavigationHeader);
            searchText = (TakeawayEditText)searchContainer.findViewById(R.id.searchText);
            
            // Puts a scaled search icon at the end of the field with a small padding; this
            // five-argument setCompoundDrawables belongs to TakeawayEditText.
            searchText.setCompoundDrawables(null, null,
                    activity.createScaledBitmap(R.drawable.search_icon, R.dimen.medium, R.dimen.large),
                    null,
                    activity.getResources().getDimensionPixelSize(R.dimen.small));
            clearSearchText = (AppCompatImageView)searchContainer.findViewById(R.id.clearSearchText);
        }

        // This condition is exactly the case the first test sent to the phone layout, so
        // searchText is set here. It forces a field height of 40 dip: at density 2.0,
        // applyDimension gives 80.0, which is stored as 80 px. The minimum height and the margins
        // are raw pixel values, not dip.
        if ( dataset.is7inchTablet(displayMetrics) && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
            searchText.setMinimumHeight(40); 
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)searchText.getLayoutParams();
            params.topMargin = 16;
            params.bottomMargin = 16;
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
            params.height = (int) pixels;
            searchText.setLayoutParams(params);
        }

        listViewContainer = v;
        // The list sits in a DrawerLayout whose drawer is the cuisine list; a zero scrim color
        // leaves the content undimmed while the drawer is open.
        listViewLayout = (DrawerLayout)v.findViewById(R.id.listLayout);
        listViewLayout.setScrimColor(0);
        listViewLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
            }
            // Any drag of the drawer hides the keyboard and marks the filter button selected,
            // before the drawer has fully opened.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                activity.dismissKeyboard();
                filterButton.setSelected(true);
            }

            @Override
            public void onDrawerOpened(View v)
            {
            }

            @Override
            public void onDrawerClosed(View v)
            {
                // On close, the button stays selected only while some kitchen or sub-kitchen
                // filter is active; otherwise it is cleared.
                if( selectedSubKitchen > 0 )
                {
                   filterButton.setSelected(true);
                } else {
                resetFilterButton();
                }
            }
        });

        subKitchenList = (ListView)v.findViewById(R.id.subKitchenList);
        subKitchenListHeaderText=(TakeawayTextView)subKitchenListHeader.findViewById(R.id.subKitchenListHeaderText);
        subKitchenListSubHeaderText=(TakeawayTextView)subKitchenListHeader.findViewById(R.id.subKitchenListSubHeaderText);
        kitchenSpinner = (TakeawaySpinner)subKitchenListHeader.findViewById(R.id.kitchenSpinner);

        closeSubKitchenListButton = (TakeawayButton)subKitchenListHeader.findViewById(R.id.closeSubKitchenListButton);
        closeSubKitchenListButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeSubKitchenWindow();
            }
        });
        // The header is added here, before setKitchenList ever calls setAdapter on this list,
        // which older platform versions require for header views.
        subKitchenList.addHeaderView(subKitchenListHeader);

        mapButton = v.findViewById(R.id.mapButton);
        // Toggles between map and list, but only when checkPlayServices passes; otherwise the
        // click does nothing beyond hiding the keyboard.
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissKeyboard();
                if( dataset.checkPlayServices(activity) )
                {
                    // Check if map is visible or not
                    if( mapsLayout.getVisibility() == View.VISIBLE )
                    {
                        //switch to list view
                        mapButton.setSelected(false);
                        // setBackground exists only from JELLY_BEAN, so older versions use
                        // setBackgroundDrawable. Both restore the dark grey selector that showMap
                        // replaced with white.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            mapButton.setBackground(getResources().getDrawable(R.drawable.list_item_selector_dark_grey));
                        }
                        else
                        {
                            mapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_selector_dark_grey));
                        }
                        
                        closeMap();
                    }
                    else
                    {
                        showMap(true);
                    }
                }
            }
        });

        sortingSpinner = (TakeawaySpinner)v.findViewById(R.id.sortingSpinner);
        // Opening the popup highlights the button and tints the icon dark grey. Closing it undoes
        // that only while position 0, the default method, is still selected.
        sortingSpinner.setSpinnerEventsListener(new TakeawaySpinner.OnSpinnerEventsListener()
        {
            @Override
            public void onSpinnerOpened()
            {
                sortingButton.setSelected(true);
                sortingImage.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            }
            
            @Override
            public void onSpinnerClosed()
            {
                if( sortingSpinner.getSelectedItemPosition() == 0 )
                {
                    deselectSortingButton();
                }
            }
        });
        // Each selection is forwarded to the activity as sortingMethods.get(pos), including one
        // the spinner reports after setSelection in setSortingList; spinner entries and
        // sortingMethods share indexes.
        sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View v, final int pos, long id)
            {
                ((RestaurantListActivity)activity).selectSortingMethod(sortingMethods.get(pos));

                // Position 0 is treated as the default. The title reverts to the generic sort
                // label, the generic icon is shown in white, the button is deselected, and no
                // tracking event is sent.
                if ( pos == 0 )
                {
                    if (sortingTitle != null)
                        sortingTitle.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_subnav_sort));
                    sortingImage.setImageDrawable(VectorDrawableCompat.create
                            (getActivity().getResources(), R.drawable.ic_sorting, null));
                    sortingImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    deselectSortingButton();
                }
                else
                {
                    if (sortingTitle != null)
                        sortingTitle.setText(((Pair<String, String>)parent.getItemAtPosition(pos)).second);

                    // Each entry is a Pair whose first is a drawable resource id written as a
                    // decimal string by setSortingList and parsed back here, and whose second is
                    // the label used for the tablet title.
                    Drawable image = VectorDrawableCompat.create(activity.getResources(), Integer.parseInt(((Pair<String, String>)parent.getItemAtPosition(pos)).first), null);
                    sortingImage.setImageDrawable(image);
                    if( sortingSpinner.getSelectedItemPosition() == 0 )
                    {
                        sortingImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                    else
                    {
                        sortingImage.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
                    }
                    EventTrackerManager.trackSortingRestaurantList();
                }

                // The spoken description is rebuilt after every selection from the button name,
                // the current label and the hint, joined by a comma and a period.
                sortingSpinner.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_sort_button)
                        + ", " + getSelectedSortingLabel() + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_sort_hint));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        sortingButton = v.findViewById(R.id.sortButton);

        sortingImage = (ImageView)v.findViewById(R.id.sortingImage);
        // The sort button only opens the spinner popup. If the map is showing, it then clicks the
        // map button, whose handler switches back to the list.
        sortingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sortingSpinner.performClick();
                if( mapsLayout.getVisibility() == View.VISIBLE )
                {
                    mapButton.performClick();
                }
            }
        });
        
        filterButton = v.findViewById(R.id.filterButton);
        // Same pattern as sorting: open the cuisine drawer, then leave map mode through the map
        // button's own handler.
        filterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissKeyboard();
                showSubKitchenWindow();
                if( mapsLayout.getVisibility() == View.VISIBLE )
                {
                    mapButton.performClick();
                }
            }
        });

        searchButton = v.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( mapsLayout.getVisibility() == View.VISIBLE )
                {
                    mapButton.performClick();
                }

                // The large-tablet layout has no inline search field, so focus goes to the
                // header's search text and the button returns to its unselected look. The phone
                // layout swaps the sub navigation for the search container and opens the keyboard
                // on searchText.
                if( dataset.isTablet() && (!dataset.is7inchTablet(displayMetrics) || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)){
                    activity.getHeader().focusOnSearchText();
                    searchButton.setSelected(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        searchButton.setBackground(getResources().getDrawable(R.drawable.list_item_selector_dark_grey));
                    }
                    else
                    {
                        searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_selector_dark_grey));
                    }
                }
                else
                {
                    subNavigationHeader.setVisibility(View.GONE);
                    searchContainer.setVisibility(View.VISIBLE);
                    searchButton.setSelected(true);

                    searchButton.setBackgroundColor(getResources().getColor(R.color.white));

                    activity.showKeyboard(searchText);
                }
            }
        });

        totalDeals = (TakeawayTextView)dealsHeader.findViewById(R.id.totalDeals);

        dealsShowAll = (Button)dealsFooter.findViewById(R.id.showAll);
        // The touch listener draws the pressed state itself and acts on ACTION_UP, here by calling
        // onBackPressed. It returns true for every event, consuming it, so no click listener on
        // this button would fire.
        dealsShowAll.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dealsShowAll.setPressed(true);
                    dealsShowAll.requestLayout();

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    dealsShowAll.setPressed(false);
                    dealsShowAll.requestLayout();

                    activity.onBackPressed();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    dealsShowAll.setPressed(false);
                    dealsShowAll.requestLayout();
                }

                return true;
            }
        });

        list = (ListView)v.findViewById(R.id.listView);
        
        // The deals header is wrapped in a plain LinearLayout, so hiding dealsHeader leaves the
        // wrapper, and with it the header count, in place.
        listHeader = new LinearLayout(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        }
        
        // One layout params object serves both wrappers; MATCH_PARENT width lets each span the
        // full list row.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
        		AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    	
		listHeader.setLayoutParams(layoutParams);
		listHeader.setOrientation(LinearLayout.VERTICAL);
		listHeader.addView(dealsHeader);

		// Passing false makes the header and footer non-selectable, but they still count as list
		// positions, so position 0 of the list is this header.
		list.addHeaderView(listHeader, null, false);

		listFooter = new LinearLayout(activity);
		listFooter.setLayoutParams(layoutParams);
		listFooter.setOrientation(LinearLayout.VERTICAL);
		listFooter.addView(dealsFooter);

		list.addFooterView(listFooter, null, false);

        // setListScroller is called again after every list reset, because setRestaurantList and
        // scrollToTop remove the scroll listener first.
        setListScroller(list);

        initMapsLayout();

        return v;
    }

    @Override
    protected void initMapsLayout()
    {
        super.initMapsLayout();
        // The map is left through the map button on this screen, so the inherited close button is
        // hidden.
        mapCloseButton.setVisibility(View.GONE);

        // The map is pushed down below the sub navigation bar: 64 dip in the large-tablet layout
        // and 48 dip otherwise. At density 1.5 that is 96 or 72 px; any fraction is dropped by the
        // int cast.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mapsLayout.getLayoutParams();
        params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.isTablet() && (!dataset.is7inchTablet(displayMetrics) || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) ? 64 : 48, displayMetrics), 0, 0);
        mapsLayout.setLayoutParams(params);
    }

    @Override
    public void resetTexts()
    {
        super.resetTexts();
        // The titles are null outside the large-tablet layout, hence each guard; the views set
        // after them are found in both layouts.
        if (filterTitle != null)
            filterTitle.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_subnav_filter));
        if (mapTitle != null)
            mapTitle.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_subnav_mapview));
        if (searchTitle != null)
            searchTitle.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_subnav_search));
        if (sortingTitle != null)
            sortingTitle.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_subnav_sort));

        markerMenuButton.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_menu));
        subKitchenListHeaderText.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_type_food));
        subKitchenListSubHeaderText.setText(activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_cuisine_hint));
        dealsShowAll.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_show_all));

        // dealsNearYou is set only in the tablet deals header, so it is written only under the
        // large-tablet test.
        if (activity.isTablet() && (!dataset.is7inchTablet(displayMetrics) || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
            dealsNearYou.setText(activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_deals_near_you));

        sortingSpinner.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_sort_button)
                + ", " + getSelectedSortingLabel() + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_sort_hint));

        closeSubKitchenListButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_button)
                + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_restaurant_list_section, R.string.accessibility_restaurant_list_filter_close_hint));
        resetAccessibilityDescriptions();
    }

    private void resetAccessibilityDescriptions()
    {
    }

    private String getSelectedSortingLabel()
    {
        Object item = sortingSpinner.getSelectedItem();
        // Uses the Pair's second when the spinner holds pairs. With no selected item,
        // String.valueOf returns the text "null".
        return item instanceof Pair ? String.valueOf(((Pair<?, ?>)item).second) : String.valueOf(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Applies the same rule as onDrawerClosed: selected only while selectedSubKitchen is above
        // zero.
        if( selectedSubKitchen > 0 )
        {
           filterButton.setSelected(true);
        } else {
            resetFilterButton();
        }
    }

    public void resetFilterButton()
    {
        filterButton.setSelected(false);
    }

    @Override
    public void showMap(boolean animateCamera)
    {
        // Records the switch, shows the marker menu button and marks the map button selected with
        // a white background before the inherited code shows the map. The list branch of the map
        // button handler restores the dark grey selector.
        EventTrackerManager.trackMapToggle(dataset.getOrderingMode(), "map");
        markerMenuButton.setVisibility(View.VISIBLE);
        mapButton.setSelected(true);
        mapButton.setBackgroundColor(getResources().getColor(R.color.white));
        super.showMap(animateCamera);
    }

    @Override
    public void closeMap()
    {
        EventTrackerManager.trackMapToggle(dataset.getOrderingMode(), "list");
        super.closeMap();
    }

    @Override
    public View getContentLayout()
    {
        return listViewContainer;
    }

    public void setRestaurantList( ArrayList<Restaurant> restaurants, int position )
    {
    	// Shows the plain list. The existing adapter is refilled, or a new one is attached.
    	// position is a list position as returned by getListPosition, counting the header row.
    	list.setOnScrollListener(null); // Set the scroll listener to nothing again
    	
    	// Reset the list to a normal list
        discountAdapter = null;
        dealsHeader.setVisibility(View.GONE);
        dealsFooter.setVisibility(View.GONE);
        
        if (restaurantAdapter != null)
        {
            restaurantAdapter.clear();
            for (Restaurant r : restaurants)
                restaurantAdapter.add(r);
            restaurantAdapter.notifyDataSetChanged();
        }
        else
        {
            restaurantAdapter = new RestaurantListAdapter((RestaurantListActivity)activity, restaurants);
            list.setAdapter(restaurantAdapter);
        }
        // The category text map is cleared after every refill, for both a reused and a new
        // adapter.
        restaurantAdapter.clearCategoryTextMap();
        list.setSelection(position);

        setListScroller(list);
    }

    public int getListPosition()
    {
        // First visible list position, counting the header wrapper as position 0;
        // setRestaurantList and updateDiscountList take the same kind of value.
        return list.getFirstVisiblePosition();
    }

    public void resetListPosition()
    {

        // API 11 and later scroll smoothly with a 1 ms duration, which is in effect a jump;
        // earlier versions set the selection directly.
        if (Build.VERSION.SDK_INT >= 11)
        {
            list.smoothScrollToPositionFromTop(0, 0, 1);
        }
        else
        {
            list.setSelection(0);
        }

    }

    public void updateDiscountList(ArrayList<Restaurant> discountRestaurants, int numOfDiscounts, int position)
    {
        // Shows the deals list with header and footer visible. Nulling restaurantAdapter makes the
        // next setRestaurantList attach a new adapter instead of refilling one the list no longer
        // shows.
        restaurantAdapter = null;
        dealsHeader.setVisibility(View.VISIBLE);
        dealsFooter.setVisibility(View.VISIBLE);

        String totalDiscountMessage = activity.getString(R.string.restaurant_page, R.string.restaurant_section, R.string.restaurant_total_deals_message);
        // The message is a template: "$deals" becomes the count, and "$location" becomes the city
        // with the area id in brackets, or the bare id when there is no city. For example, 5 deals
        // in city C with id 1234 fill in 5 and "C (1234)".
        totalDiscountMessage = totalDiscountMessage.replace("$deals", Integer.toString(numOfDiscounts));
        String postcode;
        // The area id comes from the current district's node id for the country checked here,
        // otherwise from the delivery area, and otherwise from the postcode.
        if (dataset.isCountry("239"))
            postcode = dataset.getCurrentVietnamDistrict().getNodeId();
        else if (dataset.getCurrentDeliveryArea() != null)
            postcode = dataset.getCurrentDeliveryArea().getId();
        else
            postcode = dataset.getCurrentPostcode();

        if (dataset.getCurrentCity() != null)
            totalDiscountMessage = totalDiscountMessage.replace("$location", dataset.getCurrentCity() + " (" + postcode + ")");
        else
            totalDiscountMessage = totalDiscountMessage.replace("$location", postcode);

        totalDeals.setText(totalDiscountMessage);

        if (discountAdapter != null)
        {
            discountAdapter.clear();
            for (Restaurant r : discountRestaurants)
                discountAdapter.add(r);
            discountAdapter.notifyDataSetChanged();
        }
        else
        {
            discountAdapter = new RestaurantListAdapter((RestaurantListActivity)activity, discountRestaurants);
            list.setAdapter(discountAdapter);
        }
        list.setSelection(position);
    }

    /**
     * Builds the cuisine spinner and drawer. kitchens pairs each kitchen with a count, and
     * subKitchens maps kitchen ids to their sub-kitchens. prevId is the last chosen kitchen: an
     * empty string selects all cuisines, and null leaves the generic filtered-cuisines label.
     */
    public void setKitchenList(ArrayList<Pair<Kitchen, Integer>> kitchens, HashMap<String, ArrayList<SubKitchen>> subKitchens, int restaurants_size, Set<String> selectedKitchens, Set<String> selectedSubKitchens, String prevId, int subListPosition)
    {
        // Returns without changes while the activity is missing or finishing, or when no kitchen
        // list is given.
        if ( activity == null || activity.isFinishing() )
            return;
        if (kitchens == null)
            return;

        ArrayList<String> kitchenNames = new ArrayList<>();
        final ArrayList<String> kitchen_ids = new ArrayList<>();
        // Entry 0 is the all-cuisines choice with the total restaurant count and a null id, so
        // kitchenNames and kitchen_ids stay aligned with kitchens shifted by one.
        kitchenNames.add(activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_all_cuisines) + " (" + restaurants_size + ")");
        kitchen_ids.add(null);

        for( Pair<Kitchen,Integer> kitchenPair : kitchens )
        {
            Kitchen kitchen = kitchenPair.first;
            // A name falls back to the "en" entry when no language is set or the current language
            // has no name.
            if (dataset.getCurrentLanguage() == null || kitchen.getNames().get(dataset.getCurrentLanguage().getLanguageCode()) == null)
            {
                kitchenNames.add(kitchen.getNames().get("en") +" ("+kitchenPair.second+")");
            }
            else
            {
                kitchenNames.add(kitchen.getNames().get(dataset.getCurrentLanguage().getLanguageCode()) +" ("+kitchenPair.second+")");;
            }
            kitchen_ids.add(kitchen.getKitchenId());
        }

        int prevPosition = -1;
        selectedSubKitchen = selectedSubKitchens.size() + selectedKitchens.size();
        // prevPosition is the spinner index of prevId: 0 for the empty string, otherwise its
        // 1-based place in kitchens. For kitchens A and B with prevId equal to B's id, the loop
        // stops at pos 2, which is B's index in kitchenNames. A null prevId, or one not in
        // kitchens, leaves -1.
        if( prevId != null && prevId.length() == 0 )
        {
            prevPosition = 0;
        }
        else if( prevId != null )
        {
            int pos = 0;
            for( Pair<Kitchen, Integer> k : kitchens )
            {
                pos++;
                if( k.first.getKitchenId().equals(prevId) )
                {
                    prevPosition = pos;
                    break;
                }
            }
        }

        String spinner_label = activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_filtered_cuisines);
        // A prevId missing from the current kitchens is looked up in the full kitchen list and
        // labelled with its name and a zero count. If it is absent there too, the generic
        // filtered-cuisines label remains.
        if( prevPosition == -1 && prevId != null )
        {
            for( Kitchen k : dataset.getKitchenList() )
            {
                if( k.getKitchenId().equals(prevId) )
                {
                    if (dataset.getCurrentLanguage() == null || k.getNames().get(dataset.getCurrentLanguage().getLanguageCode()) == null)
                    {
                        spinner_label = k.getNames().get("en")+" (0)";
                    }
                    else
                    {
                        spinner_label = k.getNames().get(dataset.getCurrentLanguage().getLanguageCode())+" (0)";

                    }
                    break;
                }
            }
        }

        // A found position uses the selected spinner layout, while -1 uses the label layout, which
        // shows spinner_label.
        kitchenAdapter = new TakeawayLabelSpinnerAdapter(activity, prevPosition >= 0 ? R.layout.takeaway_spinner_blue_selected : R.layout.takeaway_spinner_blue_label, R.layout.takeaway_spinner_blue_dropdown, kitchenNames, spinner_label);

        // The last argument tells the drawer adapter whether all cuisines is the current choice.
        SubKitchenAdapter subKitchenAdapter = new SubKitchenAdapter((RestaurantListActivity)activity, kitchens, subKitchens, selectedSubKitchens, prevId != null && prevId.length() == 0);

        for( Pair<Kitchen,Integer> k : kitchens )
        {
            ArrayList<String> subKNames = new ArrayList<>();
            // subKitchens must hold a list for every kitchen id in kitchens; a missing key yields
            // null, and the for-each then throws NullPointerException.
            ArrayList<SubKitchen> subKs = subKitchens.get(k.first.getKitchenId());
            for( SubKitchen subKitchen : subKs )
            {
                subKNames.add(subKitchen.getId());
            }
            subKitchenAdapter.addSection(k.first.getKitchenId(), new ArrayAdapter<String>(activity, R.layout.menu_card_item, subKNames));
        }

        subKitchenList.setAdapter(subKitchenAdapter);
        // subListPosition restores the drawer's scroll position, as read by
        // getSubKitchenListPosition.
        subKitchenList.setSelection(subListPosition);

        AdapterView.OnItemSelectedListener kitchenSelector = new AdapterView.OnItemSelectedListener() {

            // count lives in this listener instance, which is created anew on every setKitchenList
            // call, so the skipped first selection applies again after each rebuild.
            int count = 0;

            @Override
            public void onItemSelected(final AdapterView<?> parent, View v, final int pos, long id) {
                // count is raised before the null-view check, so a callback without a view still
                // uses up the skipped first selection.
                count++;
                if (v == null)
                    return;

                if (count > 1) {

                    // pos indexes kitchen_ids, so 0 passes null for all cuisines and the appended
                    // label entry passes prevId.
                    String kitchen_id = kitchen_ids.get(pos);

                    ((RestaurantListActivity) activity).selectKitchen(kitchen_id);
                }
                resetAccessibilityDescriptions();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        };

        // The cuisine picker above the sub cuisines; the selector skips the selection the spinner
        // reports for its new adapter. A mixed choice stands on its label, an entry after the
        // cuisines, so that picking "all cuisines" is a change the spinner reports.
        if (prevPosition == -1) {
            kitchenNames.add(spinner_label);
            kitchen_ids.add(prevId);
        }
        kitchenSpinner.setAdapter(kitchenAdapter);
        // With -1, the appended label entry, now at the last index, is selected; false skips the
        // selection animation. The listener is attached only after this.
        kitchenSpinner.setSelection(prevPosition >= 0 ? prevPosition : kitchenNames.size() - 1, false);
        kitchenSpinner.setOnItemSelectedListener(kitchenSelector);

        kitchenAdapter.notifyDataSetChanged();
        resetAccessibilityDescriptions();
    }

    public boolean isSubKitchenWindowVisible()
    {
        return listViewLayout.isDrawerOpen(subKitchenList);
    }

    public void showSubKitchenWindow()
    {
        // Opens the drawer only when it is closed, notifies the header first, and then scrolls the
        // drawer list back to its header row.
        if( !isSubKitchenWindowVisible() )
        {
            activity.getHeader().callback(true);

            listViewLayout.openDrawer(subKitchenList);
            subKitchenList.setSelection(0);
        }
    }

    public void closeSubKitchenWindow()
    {
        resetAccessibilityDescriptions();
        if( isSubKitchenWindowVisible() )
        {
            listViewLayout.closeDrawer(subKitchenList);
        }
    }

    public int getSubKitchenListPosition()
    {
        return subKitchenList.getFirstVisiblePosition();
    }

    public void setSortingList(ArrayList<Integer> sortingMethods, int prevPosition)
    {
        // sortingMethods is stored before the finishing check, so getSelectedSortingMethod uses
        // the new codes even when the spinner is not rebuilt.
        this.sortingMethods = sortingMethods;

        if ( activity == null || activity.isFinishing() )
            return;

        ArrayList<Pair<String, String>> sorting = new ArrayList<>();
        // Each known method code becomes a Pair of a drawable id as a string and a localized
        // label; a code with no case adds no entry.
        for (int sortingMethod : sortingMethods)
        {
            switch (sortingMethod)
            {
                case 1:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_house), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_relevant)));
                    break;
                case 3:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_star), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_rated)));
                    break;
                case 4:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_pick_up), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_distance)));
                    break;
                case 6:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_money), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_avg_price)));
                    break;
                case 7:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_delivery), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_delivery_costs)));
                    break;
                case 8:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_min_order), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_min_amount)));
                    break;
                case 9:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_alphabet), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_alphabetical)));
                    break;
                case 11:
                    sorting.add(new Pair<>(Integer.toString(R.drawable.ic_ta_delivery_time_sort), activity.getString(R.string.restaurant_page, R.string.restaurant_header_section, R.string.restaurant_header_sort_delivery_time)));
                    break;
            }
        }
        sortingAdapter = new TakeawayImageSpinnerAdapter((TakeawayActivity)getActivity(), R.layout.takeaway_spinner_black_selected_image, R.layout.takeaway_spinner_black_dropdown_image_small, sorting);
        sortingSpinner.setAdapter(sortingAdapter);
        // prevPosition is applied with setSelection, which can report a selection to the listener
        // set in initLayout and so reach selectSortingMethod.
        sortingSpinner.setSelection(prevPosition);
        
        // The adapter is refreshed once more after the spinner has been laid out, unless by then
        // the activity is finishing or the fragment is no longer added.
        sortingSpinner.post(new Runnable() {
            @Override
            public void run() {

                if (activity.isFinishing() || !isAdded()) {
                    // The fragment or the activity is already dead. No need to update this UI
                    return;
                }

                sortingAdapter.notifyDataSetChanged();
            }
        });
    }

    public int getSelectedSortingMethod()
    {
        // Returns 1 when no sorting list is set or position 0 is selected, otherwise the code at
        // the selected position; for example, position 2 with codes [1, 3, 4] gives 4.
        return sortingMethods != null && sortingSpinner.getSelectedItemPosition() > 0 ? sortingMethods.get(sortingSpinner.getSelectedItemPosition()) : 1;
    }

    public String getHeaderSearchText()
    {
        // Empty in the large-tablet layout, where searchText is null.
        return searchText == null ? "" : searchText.getText().toString();
    }

    public void resetEditSearchText(String resetText, String hint, TextWatcher newWatcher)
    {
        // Only the phone layout, which includes a 7-inch tablet in portrait, has the inline field;
        // in the large-tablet layout this call changes nothing.
        if( !dataset.isTablet() || (dataset.is7inchTablet(displayMetrics) && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) )
        {
            // Both old watchers are removed before setText, so the reset text does not reach them;
            // the new watcher is added only afterwards.
            if ( editTextWatcher != null )
            {
                searchText.removeTextChangedListener(editTextWatcher);
            }
            if ( requestFocusWatcher != null )
            {
                searchText.removeTextChangedListener( requestFocusWatcher);
            }
            
            searchText.setText(resetText);
            searchText.setHint(hint);
            searchText.setEditTextImeOption(EditorInfo.IME_ACTION_DONE);
            searchText.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    // Back and search keys hide the keyboard and drop focus. Returning false
                    // leaves the key unconsumed, so normal handling still runs.
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
                    {
                        InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 4);
                        searchText.clearFocus();
                    }

                    return false;
                }
            });
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Done, or IME_NULL as sent for an enter key, closes the keyboard the same
                    // way; false again leaves default handling in place.
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 4);
                        searchText.clearFocus();
                    }

                    return false;
                }
            });

            editTextWatcher = newWatcher;
            requestFocusWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            
            if ( editTextWatcher != null )
                searchText.addTextChangedListener(editTextWatcher);
            
            searchText.addTextChangedListener(requestFocusWatcher);

            // Gaining focus asks the header to change its layout mode; losing focus does nothing
            // here.
            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) activity.getHeader().setLayoutMode(0, true);
                }
            });

            // Clearing closes the search: the keyboard is hidden, the sub navigation returns, the
            // text is emptied and the button is deselected. The empty text reaches the caller's
            // watcher added above.
            clearSearchText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.dismissKeyboard();
                    searchContainer.setVisibility(View.GONE);
                    subNavigationHeader.setVisibility(View.VISIBLE);

                    searchText.setText("");
                    searchButton.setSelected(false);

                    searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_selector_dark_grey));
                }
            });
        }
    }

    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if( activity.getHeader().isAnimating() )
        {
           return;
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void stopScrolling()
    {
        // A zero-distance smooth scroll replaces any running fling, halting the list where it is;
        // older versions fall back to scrollBy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            list.smoothScrollBy(0, 0);
        } else {
            list.scrollBy(0, 0);
        }
    }

    @Override
    public void scrollToTop() {
        // setSelection(0) then runs without the scroll listener. The listener is put back by a
        // posted Runnable, after the jump.
        list.setOnScrollListener(null); // Removes the listener until the list has been repositioned

        list.setSelection(0);

        list.post(new Runnable() {
            @Override
            public void run() {

                setListScroller(list);
            }
        });
    }

    public boolean isSortingButtonSelected()
    {
        // These accessors read and set the same selected flags that the spinner, drawer and
        // onResume logic maintain.
        return sortingButton.isSelected();
    }

    public boolean isFilterButtonSelected()
    {
        return filterButton.isSelected();
    }

    public void setSortingButtonSelected()
    {
        sortingButton.setSelected(true);
    }
    
    public void setFilterButtonSelected()
    {
        filterButton.setSelected(true);
    }

    /**
     * Restores the unselected look: the button is cleared and the icon is tinted white again, the
     * same tint used for position 0.
     */
    private void deselectSortingButton()
    {
        sortingButton.setSelected(false);

        sortingImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }
}
