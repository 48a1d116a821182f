/*
 * Handles a drop on the view it is attached to by passing the drop point, in window coordinates,
 * to the activity's restoreBasketCircle.
 */
package com.telvinor.android.activity.header;

import android.view.DragEvent;
import android.view.View;

class BasketDragListener implements View.OnDragListener {
    final TakeawayHeader header;

    BasketDragListener(TakeawayHeader header) {
        this.header = header;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP) {
            int[] viewPosition = new int[2];
            view.getLocationInWindow(viewPosition);

            // DragEvent x and y are relative to this view, so the view's window offset is added; a
            // view at (40, 300) with a drop at (10, 5) gives (50, 305).
            header.activity.restoreBasketCircle(viewPosition[0] + event.getX(), viewPosition[1] + event.getY());
        }
        return false;
    }
}
