/*
 * Reacts to a selection in the district spinner. When districts are loaded and the picked label
 * equals the node name at the same position in the dataset's district list, that district is
 * selected and, if a city is also selected, tracked and searched. The spinner's accessibility
 * description is then rebuilt from its selected item in every case.
 */
package com.telvinor.android.activity.header;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;

class VietnamDistrictItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
    final TakeawayHeader header;

    VietnamDistrictItemSelectedListener(TakeawayHeader header) {
        this.header = header;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Positions are used unshifted, so adapter item pos must equal dataset district pos by
        // node name; a missing list or mismatch leaves the selection unchanged.
        if (header.isVietnamDistrictLoaded && header.vietnamDistrictAdapter.getCount() > 0 && header.dataset.getVietnamDistricts() != null
                && header.dataset.getVietnamDistricts().size() > pos && header.vietnamDistrictAdapter.getItem(pos)
                .equals(header.dataset.getVietnamDistricts().get(pos).getNodeName())) {
            header.selectedVietnamDistrict = header.dataset.getVietnamDistricts().get(pos);
            // Without a selected city the district is stored but no search starts.
            if (header.selectedVietnamCity != null) {
                EventTrackerManager.trackRestaurantListPage(header.selectedVietnamDistrict.getNodeName());
                header.activity.searchForVietnamDistrict(header.selectedVietnamCity, header.selectedVietnamDistrict, false, "");
            }
        }

        String selecteValue;
        // Pair items supply their second value as the label, other items their toString, and no
        // selection gives an empty value.
        if (header.vietnamDistrictSpinner.getSelectedItem() == null) {
            selecteValue = "";
        } else if (header.vietnamDistrictSpinner.getSelectedItem() instanceof Pair) {
            //noinspection unchecked
            selecteValue = (String) ((Pair) header.vietnamDistrictSpinner.getSelectedItem()).second;
        } else {
            selecteValue = header.vietnamDistrictSpinner.getSelectedItem().toString();
        }
        header.vietnamDistrictSpinner.setContentDescription(header.activity.getString(R.string.accessibility_page,
                R.string.accessibility_header_section,
                R.string.accessibility_header_district_button) + ", " + selecteValue + ". " + header.activity.getString(R.string.accessibility_page,
                R.string.accessibility_header_section,
                R.string.accessibility_header_district_hint));
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
