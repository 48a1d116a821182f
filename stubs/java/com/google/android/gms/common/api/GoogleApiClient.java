// Stand-in for Google Play services (no registry serves it): a client that keeps the APIs it was built
// with; in this host it is always connected, so its failure listener is never called. Play services
// answer from another process, so a client's answers reach the app once its screen is up.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Map<Api<?>, Object> apis;
	private final Context context;

	private GoogleApiClient(Map<Api<?>, Object> apis, Context context) {
		this.apis = apis;
		this.context = context;
	}

	/** Runs an answer on the main thread: for a screen's client after the screen has been laid out. */
	void deliver(Runnable answer) {
		if (context instanceof Activity) {
			((Activity) context).getWindow().getDecorView().post(answer);
		} else {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}

	public boolean hasConnectedApi(Api<?> api) {
		return apis.containsKey(api);
	}

	public static final class Builder {
		private final Map<Api<?>, Object> apis = new HashMap<>();
		private final Context context;

		public Builder(Context context) {
			this.context = context;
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
			return new GoogleApiClient(apis, context);
		}
	}
}
