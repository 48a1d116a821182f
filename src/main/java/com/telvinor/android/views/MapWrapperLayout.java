package com.telvinor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds a map and can show a marker's info window as a real view, so the buttons in it can be
 * touched (a map draws its own info windows only as pictures). The marker is brought to the
 * centre of the map and the window is laid just above it.
 */
public class MapWrapperLayout extends FrameLayout {

	private GoogleMap map;
	/**
	 * Distance in pixels from the marker position to the bottom of its info window: the marker
	 * height plus a gap.
	 */
	private int bottomOffsetPixels;
	private View infoWindow;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * Needs init first. Replaces any window shown before.
	 */
	public void showInfoWindow(Marker marker, View window) {
		hideInfoWindow();
		if (window.getParent() != null) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), map.getCameraPosition().zoom, 0, 0)));
		infoWindow = window;
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		placeInfoWindow();
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			removeView(infoWindow);
			infoWindow = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Not during this layout pass, which is still running.
		post(new Runnable() {
			@Override
			public void run() {
				placeInfoWindow();
			}
		});
	}

	/**
	 * The window's bottom goes bottomOffsetPixels above the centre, where the marker is.
	 */
	private void placeInfoWindow() {
		if (infoWindow != null) {
			LayoutParams params = (LayoutParams) infoWindow.getLayoutParams();
			params.bottomMargin = getHeight() / 2 + bottomOffsetPixels;
			infoWindow.setLayoutParams(params);
		}
	}
}
