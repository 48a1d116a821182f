// Stand-in for the com.directions.route routing client (no registry serves it): told how a route request went.
package com.directions.route;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener {
	void onRoutingFailure();

	void onRoutingStart();

	void onRoutingSuccess(PolylineOptions polyOptions, Route route);
}
