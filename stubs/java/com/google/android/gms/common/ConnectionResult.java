// Stand-in for Google Play services (no registry serves it): the result code of a connection or availability check.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
