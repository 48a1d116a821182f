// Stand-in for Google Play services (no registry serves it): the stand-in answers at once, so the
// result is known when this is made; each callback gets it on the calling thread, or for a client's
// call as that client delivers its answers (GoogleApiClient).
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;
	private final GoogleApiClient client;

	public PendingResult(R result) {
		this(result, null);
	}

	public PendingResult(R result, GoogleApiClient client) {
		this.result = result;
		this.client = client;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		if (client == null) {
			callback.onResult(result);
		} else {
			client.deliver(new Runnable() {
				@Override
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}

	/** The result is already there, so the time limit is never reached. */
	public void setResultCallback(ResultCallback<? super R> callback, long maxTime, TimeUnit unit) {
		setResultCallback(callback);
	}
}
