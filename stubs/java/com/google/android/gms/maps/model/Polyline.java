// Stand-in for Play services maps (no registry serves it): a line on a map (kept, never drawn); remove()
// takes it off the map's list of lines.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> owner;

	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.options = options;
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public void remove() {
		owner.remove(this);
	}
}
