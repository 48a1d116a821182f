// Stand-in for Play services maps (no registry serves it): told when a map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
