/*
 * Reports touches on a Google map fragment. It lays a transparent, full-size FrameLayout over the
 * map view returned by the superclass. The overlay's dispatchTouchEvent calls the registered
 * listener on each down and up event and then passes every event on to the map unchanged. The
 * listener is called without a null check, so setListener must run before the user can touch the
 * map.
 */
package com.telvinor.android.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {
	public interface OnTouchListener {
		public abstract void onTouch();
	}

	private OnTouchListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle savedInstance) {
		View layout = super.onCreateView(layoutInflater, viewGroup,
				savedInstance);

		FragmentActivity activity = this.getActivity();
		TouchableWrapper frameLayout = new TouchableWrapper(activity);
		frameLayout.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));

		ViewGroup mapContainer = (ViewGroup) layout;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {}

		// The overlay is added last and matches the parent, so it is on top and receives touches
		// before the map.
		mapContainer.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		return layout;
	}

	public static WorkaroundMapFragment newInstance() {
		WorkaroundMapFragment workaroundMapFragment = new WorkaroundMapFragment();
		return workaroundMapFragment;
	}

	public void setListener(WorkaroundMapFragment.OnTouchListener mListener) {
		this.mListener = mListener;
	}

	public class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
				// Only down and up trigger the callback; moves and other actions pass through
				// silently.
				case MotionEvent.ACTION_DOWN: WorkaroundMapFragment.this.mListener.onTouch(); 
					break;
				case MotionEvent.ACTION_UP: WorkaroundMapFragment.this.mListener.onTouch(); 
					break;
				default:
					break;
			}
			// The superclass call keeps the map's own gestures working whatever the listener does.
			return super.dispatchTouchEvent(ev);
		}

	}
}
