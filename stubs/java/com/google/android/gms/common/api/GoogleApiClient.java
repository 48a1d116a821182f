// Stand-in for Google Play services (no registry serves it): a client that keeps the APIs it was built
// with; in this host it is always connected, so its failure listener is never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Map<Api<?>, Object> apis;

	private GoogleApiClient(Map<Api<?>, Object> apis) {
		this.apis = apis;
	}

	public boolean hasConnectedApi(Api<?> api) {
		return apis.containsKey(api);
	}

	public static final class Builder {
		private final Map<Api<?>, Object> apis = new HashMap<>();

		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		/** The client would follow the activity's life; it never disconnects here, so neither is kept. */
		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
