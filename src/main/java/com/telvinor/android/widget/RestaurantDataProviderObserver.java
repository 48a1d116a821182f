/*
 * onChange runs on the Handler given to the constructor and asks the widget manager to refresh the
 * favouritesList collection of every widget id registered for the component; ids are looked up on
 * each change, so widgets added later are included and selfChange is ignored.
 */
package com.telvinor.android.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;

import com.telvinor.android.R;

/**
 * Watches the favourites provider and makes every widget of the given provider reload its
 * favourites list.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class RestaurantDataProviderObserver extends ContentObserver {
	private final AppWidgetManager mAppWidgetManager;
	private final ComponentName mComponentName;

	RestaurantDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
		super(h);
		mAppWidgetManager = mgr;
		mComponentName = cn;
	}

	@Override
	public void onChange(boolean selfChange) {
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.favouritesList);
	}
}
