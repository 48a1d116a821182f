// Stand-in for Play services maps (no registry serves it): a map's control switches (kept; nothing is drawn).
package com.google.android.gms.maps;

public final class UiSettings {
	boolean gestures = true;
	boolean compass = true;
	boolean zoomControls = true;
	boolean myLocationButton = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
