// Stand-in for Google Tag Manager (Play services, no registry serves it): holds a container read from a raw
// resource holding one flat JSON object of key -> value; the status fails when it can't be read.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public final class ContainerHolder implements Result {
	private final Context context;
	private final int resourceId;
	private JSONObject container;
	private Status status;

	ContainerHolder(Context context, int resourceId) {
		this.context = context;
		this.resourceId = resourceId;
		refresh();
	}

	@Override
	public Status getStatus() {
		return status;
	}

	/** Reads the container again. */
	public void refresh() {
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			container = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			status = Status.SUCCESS;
		} catch (Exception e) {
			Log.w("GoogleTagManager", "container " + resourceId + " not loaded", e);
			status = new Status(8);
		}
	}
}
