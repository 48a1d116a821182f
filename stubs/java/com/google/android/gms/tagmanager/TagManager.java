// Stand-in for Google Tag Manager (Play services, no registry serves it): loads containers from the app's
// bundled default resource (nothing is fetched) and owns the one DataLayer.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public final class TagManager {
	private static TagManager instance;

	private final Context context;
	private final DataLayer dataLayer = new DataLayer();

	private TagManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null) {
			instance = new TagManager(context);
		}
		return instance;
	}

	public void setVerboseLoggingEnabled(boolean enable) {
		dataLayer.verbose = enable;
	}

	/** No fresh container can be had here, so the default resource is the container. */
	public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
		return new PendingResult<ContainerHolder>(new ContainerHolder(context, defaultContainerResourceId));
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}
}
