/*
 * When an address suggestion is picked from the list, stores it as the header's current suggestion
 * and clicks the show restaurants button so the search runs with that choice.
 */
package com.telvinor.android.activity.header;

import android.view.View;
import android.widget.AdapterView;

class NominatimItemClickListener implements AdapterView.OnItemClickListener {
    final TakeawayHeader header;

    NominatimItemClickListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        header.currentNominatim = header.nominatimAdapter.getItem(position);
        header.showRestaurantsButton.performClick();
    }
}
