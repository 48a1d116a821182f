// Stand-in for Google Play services analytics (no registry serves it): a tracker for one property id;
// this host sends no hits.
package com.google.android.gms.analytics;

public final class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}
}
