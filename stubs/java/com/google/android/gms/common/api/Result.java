// Stand-in for Google Play services (no registry serves it): a result carrying a Status.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
