// Stand-in for the com.directions.route routing client (no registry serves it): no routing server is asked; the route is the
// line through the waypoints given to execute, its length summed from great-circle (haversine) distances.
// Fewer than two waypoints is a failure.
package com.directions.route;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Routing extends AsyncTask<LatLng, Void, Route> {
	public enum TravelMode {
		BIKING
	}

	private static final double EARTH_RADIUS_METRES = 6371000;

	private final List<RoutingListener> listeners = new ArrayList<>();

	/** A straight line through the waypoints is the same for every travel mode. */
	public Routing(TravelMode travelMode) {
	}

	public void registerListener(RoutingListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onPreExecute() {
		for (RoutingListener listener : listeners) {
			listener.onRoutingStart();
		}
	}

	@Override
	protected Route doInBackground(LatLng... points) {
		if (points == null || points.length < 2) {
			return null;
		}
		double metres = 0;
		for (int i = 1; i < points.length; i++) {
			if (points[i - 1] == null || points[i] == null) {
				return null;
			}
			metres += haversine(points[i - 1], points[i]);
		}
		return new Route(Arrays.asList(points), (int) Math.round(metres));
	}

	@Override
	protected void onPostExecute(Route route) {
		for (RoutingListener listener : listeners) {
			if (route == null) {
				listener.onRoutingFailure();
			} else {
				listener.onRoutingSuccess(new PolylineOptions().addAll(route.getPoints()), route);
			}
		}
	}

	private static double haversine(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
	}
}
