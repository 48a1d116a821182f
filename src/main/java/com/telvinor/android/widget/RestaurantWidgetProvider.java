/*
 * Drives the home-screen widget that lists favourite restaurants. onReceive sends broadcasts whose
 * actions are the package name plus a suffix to insert, delete, update or click handlers. Data
 * changes run on one shared background thread, go through RestaurantDataProvider, and then
 * rebuildLayout redraws every widget. Each widget's layout depends on its minimum width, kept in
 * static per-id maps under the class lock together with the site URL. Rows come from
 * RestaurantWidgetService, and row taps return as click broadcasts that open
 * RestaurantListActivity. A ReceiverService, started in onUpdate and stopped in onDisabled,
 * redraws widgets when the locale or configuration changes.
 */
package com.telvinor.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.Html;
import android.util.SparseIntArray;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;

@TargetApi(11)
public class RestaurantWidgetProvider extends AppWidgetProvider {
    /**
     * Holds a receiver registered at runtime for locale and configuration changes. It registers
     * the receiver in onCreate and removes it in onDestroy, and onBind returns null so it cannot
     * be bound.
     */
    public static class ReceiverService extends Service {
        private BroadcastReceiver intentListener;

        @Override
        public void onCreate() {
            startIntentListener(this);
        }

        @Override
        public void onDestroy() {
            closeIntentListener(this);
        }

        private void startIntentListener(Context context) {
            intentListener = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Rebuilds every widget with the current resources so its strings follow the
                    // new locale. Stored widths are reused and not read again.
                    if (action.equals(Intent.ACTION_LOCALE_CHANGED) || action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, RestaurantWidgetProvider.class));

                        for (int i = 0; i < ids.length; i++) {
                            RemoteViews layout = buildLayout(context, ids[i]);
                            mgr.updateAppWidget(ids[i], layout);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            context.registerReceiver(intentListener, filter);
        }

        private void closeIntentListener(Context context) {
            // The null check makes a second call harmless and avoids unregistering a receiver that
            // was never registered.
            if (intentListener != null) {
                context.unregisterReceiver(intentListener);
                intentListener = null;
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Shared by all instances, since the platform creates a new receiver instance for each
     * broadcast. The first constructor call creates the thread.
     */
    private static Handler sWorkerQueue;
    private static HandlerThread sWorkerThread;
    /**
     * Registered at most once, in onEnabled, and cleared in onDisabled.
     */
    private static RestaurantDataProviderObserver sDataObserver;

    /**
     * Suffixes only: the full action is the package name plus the suffix, e.g.
     * "<package>.widget.CLICK".
     */
    public static String CLICK_ACTION = ".widget.CLICK";
    public static String DELETE_ACTION = ".widget.DELETE";
    public static String INSERT_ACTION = ".widget.INSERT";
    public static String UPDATE_ACTION = ".widget.UPDATE";
    public static String WIDGET_ID_KEY = null;

    /**
     * Instance field, so a provider created for a broadcast starts with "" until handleUpdate
     * receives both country extras.
     */
    private String  countryCode = "";
    /**
     * Read by buildLayout to show the site name, and written only under the class lock.
     */
    private static String siteUrl = "";

    /**
     * widgetWidths holds each widget's reported minimum width, or -1 when the platform cannot
     * report it. widgetTypes holds the layout resource last chosen for each widget.
     */
    private static SparseIntArray widgetWidths = new SparseIntArray();
    private static SparseIntArray widgetTypes = new SparseIntArray();

    /**
     * Starts the worker looper once, and every instance then posts work to it.
     */
    public RestaurantWidgetProvider() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("RestaurantWidgetProvider-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    /**
     * An id that has never been measured reads as 0.
     */
    public static synchronized int getWidgetWidth(int appWidgetId) {
        Integer widthInt = widgetWidths.get(appWidgetId);
        return (widthInt == null) ? 0 : widthInt;
    }

    /**
     * Returns 0, boxed, for an id that buildLayout has not handled yet.
     */
    public static synchronized Integer getWidgetLayout(int appWidgetId) {
        return widgetTypes.get(appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Register for external updates to the data to trigger an update of the
        // widget.
        // This will ensure that the widget is notified when the data changes.
        final ContentResolver r = context.getContentResolver();
        // notifyForDescendants is true because the provider notifies with the base uri plus "/0",
        // not the base uri itself.
        if (sDataObserver == null) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context,
                    RestaurantWidgetProvider.class);
            sDataObserver = new RestaurantDataProviderObserver(mgr, cn, sWorkerQueue);
            r.registerContentObserver(RestaurantDataProvider.getUri(context), true,
                    sDataObserver);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget is removed: it drops the observer and stops the
        // locale-listening service.
        if (sDataObserver != null) {
            context.getContentResolver().unregisterContentObserver(sDataObserver);
            sDataObserver = null;
        }
        context.stopService(new Intent(context, ReceiverService.class));
    }

    @Override
    @TargetApi(11)
    public void onReceive(final Context context, final Intent intent) {
        // super routes the standard widget broadcasts to the callbacks below. Custom actions are
        // compared with their package-prefixed names, and unknown ones are ignored. ids covers
        // every installed widget of this provider.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        final AppWidgetManager man = AppWidgetManager.getInstance(context);
        final int[] ids = man.getAppWidgetIds(new ComponentName(context,
                RestaurantWidgetProvider.class));

        if (action.equals(context.getPackageName() + DELETE_ACTION)) {
            handleDelete(context, intent, man, ids);

        }
        else if (action.equals(context.getPackageName() + INSERT_ACTION)) {
            handleInsert(context, intent, man, ids);

        }
        else if (action.equals(context.getPackageName() + UPDATE_ACTION)) {
            handleUpdate(context, intent, man, ids);

        }
        else if (action.equals(context.getPackageName() + CLICK_ACTION)) {
            handleClick(context, intent, man, ids);
        }
    }

    /**
     * Posted to the worker so the provider call and redraw run off the main thread, one after
     * another with other data actions. A null "favoriteString" extra makes the provider remove the
     * id.
     */
    private void handleInsert(final Context context, final Intent intent,
            final AppWidgetManager man, final int[] ids) {
        sWorkerQueue.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                final ContentResolver r = context.getContentResolver();
                final Uri uri = ContentUris.withAppendedId(
                        RestaurantDataProvider.getUri(context), 0);
                String id = intent.getStringExtra("id");
                String favoriteString = intent.getStringExtra("favoriteString");
                final ContentValues contnt = new ContentValues();
                contnt.put("id", id);
                contnt.put("favorite", favoriteString);
                
                r.insert(uri, contnt);
                rebuildLayout(context, man, ids);
            }
        });

    }

    /**
     * The favourite id goes to the provider as its first selection argument.
     */
    private void handleDelete(final Context context, final Intent intent,
            final AppWidgetManager man, final int[] ids) {
        sWorkerQueue.post(new Runnable() {
            @Override
            @TargetApi(11)
            public void run() {
                final ContentResolver r = context.getContentResolver();
                final Uri uri = ContentUris.withAppendedId(
                        RestaurantDataProvider.getUri(context), 0);
                String id = intent.getStringExtra("id");
                String[] data = {id};
                r.delete(uri, null, data);
                rebuildLayout(context, man, ids);
            }
        });
    }

    /**
     * The country changes only when both extras are present. Otherwise countryCode stays "" and
     * the provider keeps its code. rebuildLayout then reads siteUrl again from preferences, so the
     * site name shown follows the saved "countryUrl".
     */
    private void handleUpdate(final Context context, final Intent intent,
            final AppWidgetManager man, final int[] ids) {
        sWorkerQueue.post(new Runnable() {
            @Override
            public void run() {
                final ContentResolver r = context.getContentResolver();
                final Uri uri = ContentUris.withAppendedId(
                        RestaurantDataProvider.getUri(context), 0);
                
                if (intent.getStringExtra("countrykey") != null && intent.getStringExtra("countryUrl") != null) {
                    countryCode = intent.getStringExtra("countrykey");
                    synchronized (RestaurantWidgetProvider.class) {
                        siteUrl = intent.getStringExtra("countryUrl");
                    }
                }

                r.update(uri, null, countryCode, null);
                rebuildLayout(context, man, ids);
            }
        });
    }
    
    /**
     * Runs on the calling thread, because it shows a toast and starts an activity. The restaurant
     * extras arrive from the tapped row's fill-in intent, merged into the template set in
     * buildLayout. NEW_TASK is needed to start an activity from a non-activity context.
     */
    private void handleClick(final Context context, final Intent intent, final AppWidgetManager man, final int[] ids) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String unique_id = intent.getStringExtra("favoriteId");
        
        String restaurantname =  intent.getStringExtra("restname");
        String restaurantkey = intent.getStringExtra("restid");
        String restaurantPostcode = intent.getStringExtra("restpc");
        String restaurantCity = intent.getStringExtra("restcity");
        String districtID  = intent.getStringExtra("districtid");

        Toast.makeText(context,restaurantname, Toast.LENGTH_SHORT).show();
        
        Intent welcomeIntent = new Intent(context, RestaurantListActivity.class);
        welcomeIntent.putExtra("favoriteId", unique_id);
        welcomeIntent.putExtra("restpc", restaurantPostcode);
        welcomeIntent.putExtra("restname", restaurantname);
        welcomeIntent.putExtra("restid", restaurantkey);
        welcomeIntent.putExtra("restcity", restaurantCity);
        welcomeIntent.putExtra("districtid", districtID);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(welcomeIntent);
    }
    
    public static boolean isTablet(Context context) {
        // Size bucket 4 is extra-large, so both large and extra-large screens count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @SuppressLint("NewApi")
    public static synchronized RemoteViews buildLayout(Context context, int appWidgetId) {
        final Intent intent = new Intent(context, RestaurantWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        Integer widthInteger = widgetWidths.get(appWidgetId);
        int width = widthInteger == null ? 0 : widthInteger;
        
        RemoteViews rv = null;
        // -1 marks a width that could not be read
        if (width == -1) {
            widgetTypes.put(appWidgetId, R.layout.widget);
            rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        } else if (width > 365) {
            widgetTypes.put(appWidgetId, R.layout.widget_wide);
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_wide);
        } else {
            widgetTypes.put(appWidgetId, R.layout.widget);
            rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        }
        
        // API 14 and above use the two-argument setRemoteAdapter, and older versions pass the
        // widget id as well.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rv.setRemoteAdapter(R.id.favouritesList, intent);

        }
        else {
            rv.setRemoteAdapter(appWidgetId, R.id.favouritesList, intent);
        }

        rv.setTextViewText(R.id.emptyView, context.getString(R.string.widget_no_favourites));
        String favs = context.getString(R.string.widget_favourites);
        rv.setTextViewText(R.id.favoriteText, favs);
        
        // Only the first two dot-separated parts are shown, with the first in bold, e.g. "a.b.c"
        // shows bold "a" then ".b". A URL with no dot leaves siteName unchanged.
        String[] url = siteUrl.split("\\."); 
        if (url.length > 1) {
            rv.setTextViewText(R.id.siteName, Html.fromHtml("<b>"+ url[0]+ "</b>." + url[1]));
        }
        
        // One broadcast template per widget, made unique by its data uri. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching pending intent.
        final Intent onClickIntent = new Intent(context, RestaurantWidgetProvider.class);
        onClickIntent.setAction(context.getPackageName() + CLICK_ACTION);
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.favouritesList, onClickPendingIntent);
 
        // Tapping the header opens the list activity directly, with no broadcast in between.
        final Intent openAppIntent = new Intent(context, RestaurantListActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent onClickPendingIntent2 = PendingIntent.getActivity(context,0,openAppIntent, 0);
        rv.setOnClickPendingIntent(R.id.site_name, onClickPendingIntent2);
        return rv;
    }

    /**
     * startService is repeated on each update, but a running service is not started twice. The
     * service then keeps the locale listener alive.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        context.startService(new Intent(context, ReceiverService.class));

        rebuildLayout(context, appWidgetManager, appWidgetIds);
    }

    @TargetApi(16)
    private void rebuildLayout(Context context, AppWidgetManager mgr, int[] ids) {
        final ContentResolver r = context.getContentResolver();
        final Uri uri = ContentUris.withAppendedId(RestaurantDataProvider.getUri(context), 0);
        r.update(uri, null, null, null);
        
        SharedPreferences prefs = context.getSharedPreferences("takeaway", 0);
        synchronized (RestaurantWidgetProvider.class) {
            siteUrl = prefs.getString("countryUrl", context.getString(R.string.full_name));
        }

        for (int i = 0; i < ids.length; i++) {
            RemoteViews layout;
            synchronized (RestaurantWidgetProvider.class) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    final Bundle options = mgr.getAppWidgetOptions(ids[i]);
                    widgetWidths.put(ids[i], options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
                }
                else {
                    widgetWidths.put(ids[i], -1);
                }

                layout = buildLayout(context, ids[i]);
            }
            mgr.updateAppWidget(ids[i], layout);
        }

        for (int id : ids) {
            mgr.notifyAppWidgetViewDataChanged(id, R.id.favouritesList);
        }
    }

    /**
     * On resize only this widget is rebuilt, e.g. a minimum width going from 300 to 400 switches
     * it to widget_wide. Its rows are then marked changed so they reload.
     */
    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);

        RemoteViews layout;
        synchronized (RestaurantWidgetProvider.class) {
            widgetWidths.put(appWidgetId,
                    newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
            layout = buildLayout(context, appWidgetId);
        }
        appWidgetManager.updateAppWidget(appWidgetId, layout);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.favouritesList);
    }
}
