// Stand-in for Play services maps (no registry serves it): a fragment whose view is an empty frame; its map
// is handed to getMapAsync callers at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private FrameLayout mapView;
	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMapView();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			map = new GoogleMap(getActivity().getApplicationContext(), getMapView());
		}
		callback.onMapReady(map);
	}

	private FrameLayout getMapView() {
		if (mapView == null) {
			mapView = new FrameLayout(getActivity());
		}
		return mapView;
	}
}
