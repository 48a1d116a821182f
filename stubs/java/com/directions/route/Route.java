// Stand-in for the com.directions.route routing client (no registry serves it): a route through the given points with its length.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Route {
	private final List<LatLng> points;
	private final int distanceValue;

	Route(List<LatLng> points, int distanceValue) {
		this.points = points;
		this.distanceValue = distanceValue;
	}

	public List<LatLng> getPoints() {
		return points;
	}

}
