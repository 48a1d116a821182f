// Stand-in for Google Play services (no registry serves it): the stand-in answers at once, so the
// result is known when this is made and each callback gets it on the calling thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}

	/** The result is already there, so the time limit is never reached. */
	public void setResultCallback(ResultCallback<? super R> callback, long maxTime, TimeUnit unit) {
		setResultCallback(callback);
	}
}
