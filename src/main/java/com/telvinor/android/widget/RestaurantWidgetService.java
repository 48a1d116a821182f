/*
 * Supplies the widget's list rows through a StackRemoteViewsFactory built from the application
 * context and the requesting intent.
 */
package com.telvinor.android.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;

@TargetApi(11)
public class RestaurantWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }

}
