/*
 * Supplies the rows of an app widget collection from a content-provider cursor of saved favorites.
 * The host calls onDataSetChanged to requery the cursor, then getCount and getViewAt for each
 * position. getViewAt decodes the serialized favorite in that row, picks an item layout from the
 * widget width recorded by RestaurantWidgetProvider, fills in name, address, postcode, star grade
 * and a downloaded logo, and attaches a fill-in intent carrying the favorite's fields. The cursor
 * is state owned by this factory: it is replaced on each data change and closed in onDestroy. Both
 * data changes and row builds also toggle the widget's empty view.
 */
package com.telvinor.android.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.telvinor.android.R;
import com.telvinor.android.data.Favorite;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    /**
     * Null until the first onDataSetChanged runs; each requery closes the previous cursor before
     * replacing it.
     */
    private Cursor mCursor;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the launching intent has no id; used as the key for
     * width and layout lookups in RestaurantWidgetProvider and for partial updates.
     */
    private int widgetId;
    
    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
	}

    public void onCreate() {}

    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    public int getCount() {
    	
		// Reports zero rows before the first query has run.
		return (mCursor != null) ? mCursor.getCount() : 0;
    }

    /**
     * Maps a numeric grade string onto five star slots of two points each: slot n is grey below
     * 2n-1, half at exactly 2n-1 and yellow at 2n or more, so grade 3 gives yellow, half, grey,
     * grey, grey. A value strictly between, such as 1.5, sets nothing for that slot. A non-numeric
     * string makes parseDouble throw NumberFormatException.
     */
    private  void  setGrade(RemoteViews rv,String grade) {
    	
    	if(grade!=null && grade.length()>0) {
    		double restaurantgrade=Double.parseDouble(grade);
    		
    		if (restaurantgrade<1) {
    			rv.setImageViewResource(R.id.grade1, R.drawable.ic_star_grey_android);
    		}  		
    		else {
    			if (restaurantgrade==1.0) {
        			rv.setImageViewResource(R.id.grade1, R.drawable.ic_icon_star_half);
        		}  
    			else
    			if(restaurantgrade>=2.0) {
    				rv.setImageViewResource(R.id.grade1, R.drawable.ic_star_yellow_android);
    			}
    		}
    		
    		if (restaurantgrade<3) {
    			rv.setImageViewResource(R.id.grade2, R.drawable.ic_star_grey_android);
    		}  		
    		else {
    			if (restaurantgrade==3.0) {
        			rv.setImageViewResource(R.id.grade2, R.drawable.ic_icon_star_half);
        		}  
    			else
    			if(restaurantgrade>=4.0) {
    				rv.setImageViewResource(R.id.grade2, R.drawable.ic_star_yellow_android);
    			}
    		}
    		
    		if (restaurantgrade<5) {
    			rv.setImageViewResource(R.id.grade3, R.drawable.ic_star_grey_android);
    		}  		
    		else {
    			if (restaurantgrade==5.0) {
        			rv.setImageViewResource(R.id.grade3, R.drawable.ic_icon_star_half);
        		}  
    			else
    			if(restaurantgrade>=6.0) {
    				rv.setImageViewResource(R.id.grade3, R.drawable.ic_star_yellow_android);
    			}
    		}
    		
    		if (restaurantgrade<7) {
    			rv.setImageViewResource(R.id.grade4, R.drawable.ic_star_grey_android);
    		}  		
    		else {
    			if (restaurantgrade==7.0) {
        			rv.setImageViewResource(R.id.grade4, R.drawable.ic_icon_star_half);
        		}  
    			else
    			if(restaurantgrade>=8.0) {
    				rv.setImageViewResource(R.id.grade4, R.drawable.ic_star_yellow_android);
    			}
    		}
    		
    		if (restaurantgrade<9) {
    			rv.setImageViewResource(R.id.grade5, R.drawable.ic_star_grey_android);
    		}  		
    		else {
    			if (restaurantgrade==9.0) {
        			rv.setImageViewResource(R.id.grade5, R.drawable.ic_icon_star_half);
        		}  
    			else
    			if(restaurantgrade>=10.0) {
    				rv.setImageViewResource(R.id.grade5, R.drawable.ic_star_yellow_android);
    			}
    		}
    	
    	}
    	else {
    	
        	// Construct a solid color bitmap to be used by the Grade Images
    		Bitmap whiteBackground =
        	Bitmap.createBitmap(mContext.getResources().getDimensionPixelSize(R.dimen.medium),
        	mContext.getResources().getDimensionPixelSize(R.dimen.medium),
        	Bitmap.Config.ARGB_8888);

    		Canvas whiteCanvas = new Canvas(whiteBackground);
    		Paint whitePaint = new Paint();
    		whitePaint.setColor(mContext.getResources().getColor(R.color.white));                          

    		Rect rect = new Rect(0,
             0,
               1,
             1);

    		// Only the 1x1 rectangle at the origin is painted; the rest of the bitmap keeps the
    		// transparent pixels it was created with.
    		whiteCanvas.drawRect(rect, whitePaint);
        
    		// The same bitmap goes into all five slots, so no star images show when the grade is
    		// null or empty.
    		rv.setImageViewBitmap(R.id.grade1,whiteBackground);
    		rv.setImageViewBitmap(R.id.grade2,whiteBackground);
    		rv.setImageViewBitmap(R.id.grade3,whiteBackground);
    		rv.setImageViewBitmap(R.id.grade4,whiteBackground);
    		rv.setImageViewBitmap(R.id.grade5,whiteBackground);
    	}
    	
    }
    /**
     * Builds the row for one position. It expects onDataSetChanged to have set mCursor, since the
     * cursor is used here without a null check.
     */
    public RemoteViews getViewAt(int position) {
    	// The empty view is refreshed on every row build as well as on every data change.
    	showHideEmptyText();
    
    	// Empty defaults mean that a position the cursor cannot reach, or a favorite that fails to
    	// deserialize, yields a blank row whose extras are empty strings.
    	String id="", restaurantname="", restaurantkey="", postcode="", restaurantlogourl="", 
    			restaurantgrade="", restaurantaddress="", restaurantCity="", districtID="";
    	Favorite fav = null;

    	String unique_id = null;
    	if (mCursor.moveToPosition(position)) {
    		// Column "fav" holds the serialized favorite and "_id" the provider's row id.
    		int favoriteStringIndex = mCursor.getColumnIndex("fav");
    		int idIndex = mCursor.getColumnIndex("_id");
    		String favoriteString = mCursor.getString(favoriteStringIndex);
    		unique_id = mCursor.getString(idIndex);
    		fav = RestaurantDataProvider.deserializeFavorite(favoriteString);
    	}

    	if (fav != null && unique_id != null) {	
    		id = unique_id;
    		restaurantname = fav.getName();
    		// When a city is set, the district's node name is shown in place of the postcode.
    		if (fav.getVietnamCity()  != null){
    			postcode = fav.getVietnamDistrict().getNodeName();
    		} else {
    			postcode = fav.getPostcode();
    		}
    		restaurantlogourl =fav.getLogoURL();
    		restaurantgrade=fav.getGrade();
    		restaurantaddress=fav.getAddress();              
    		restaurantkey=fav.getId();
    		restaurantCity= "";
    		districtID = "";
    	}
    	
    	
    	boolean isSmall = false;
		final String url;
        final RemoteViews rv;
        int itemId = R.layout.widget_item;
        int widgetWidth = RestaurantWidgetProvider.getWidgetWidth(widgetId);

        // A width of -1 means none is recorded, keeping the default layout; for example 150 picks
        // the small layout, while 350 on a tablet picks the wide one.
        if(widgetWidth != -1){
        	if(widgetWidth < 200){
        		isSmall = true;
        		itemId = R.layout.widget_item_small;
        	}else if(widgetWidth > 300 && RestaurantWidgetProvider.isTablet(mContext)){
        		//tablets
        		itemId = R.layout.widget_item_wide;
        	}
        }
        
        // Construct a RemoteViews item based on the app widget item XML file, and set the
        // text based on the position.
        rv = new RemoteViews(mContext.getPackageName(), itemId);
        
        rv.setTextViewText(R.id.restName,restaurantname);
        // The small layout gets only the name and logo; address, postcode and grade are skipped.
        if(!isSmall){
        	String postcodeString = mContext.getString(R.string.widget_postcode);
        	// The resource string carries a "$postcode" placeholder that is replaced with the
        	// district or postcode.
        	postcodeString = postcodeString.replace("$postcode",postcode);
	        rv.setTextViewText(R.id.restTags,restaurantaddress);
	        rv.setTextViewText(R.id.txtSavedPostcode,postcodeString);
	        setGrade(rv,restaurantgrade);
        }

        url = restaurantlogourl;
    	// Only http and https logos are fetched, synchronously on the calling thread; on any
    	// failure the stack trace is printed and the layout's own image stays.
    	if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
    		try {
    			URL ur = new URL(url);
    			InputStream in = (InputStream)ur.getContent();
    			try {
    				Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(in);
    				rv.setImageViewBitmap(R.id.restImage,bitmap);
    			} finally {
    				// Closes the stream even when decoding throws.
    				in.close();
    			}
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view by the widget provider.
    	Intent fillInIntent = new Intent();
    	Bundle extras = new Bundle();
    	// favoriteId carries the cursor's _id, while restid carries the favorite's own id.
    	extras.putString("favoriteId", id);
    	extras.putString("restname", restaurantname);
    	extras.putString("restpc", postcode);
    	extras.putString("restid", restaurantkey);
    	extras.putString("restgrade", restaurantgrade);
    	extras.putString("restaddress", restaurantaddress);
    	extras.putString("restcity", restaurantCity);
    	extras.putString("districtid", districtID);
    	
    	fillInIntent.putExtras(extras);

    	// Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(R.id.widgetFavourite, fillInIntent);

        return rv;
    }

    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    public int getViewTypeCount() {
        // Matches the three item layouts that getViewAt chooses between.
        return 3;
    }

    public long getItemId(int position) {
        // The position itself serves as the id, which hasStableIds reports as stable.
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void onDataSetChanged() {
        if (mCursor != null) {
            mCursor.close();
        }

        // Queries every column and row at the provider's uri in default order.
        mCursor = mContext.getContentResolver().query(RestaurantDataProvider.getUri(mContext), null, null, null, null);
        showHideEmptyText();
    }

    /**
     * Updates the widget's empty text, not just one row, keeping the rest of the layout that
     * RestaurantWidgetProvider.buildLayout set. It does nothing until both a layout and a cursor
     * exist.
     */
    private void showHideEmptyText(){
		// Null until the provider has recorded a layout for this widget id.
		Integer layoutRes = RestaurantWidgetProvider.getWidgetLayout(widgetId);
    	if(layoutRes != null && mCursor != null){
	    	RemoteViews rv = new RemoteViews(mContext.getPackageName(), layoutRes);
	        if(mCursor.getCount() == 0){
	        	rv.setViewVisibility(R.id.emptyView,View.VISIBLE);
	        }else{
	        	rv.setViewVisibility(R.id.emptyView,View.GONE);
	        }
	        
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
	        // A partial update applies only the visibility change to the widget's existing views.
	        appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
    	}	
    }
}
