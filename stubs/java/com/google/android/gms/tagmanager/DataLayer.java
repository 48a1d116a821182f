// Stand-in for Google Tag Manager (Play services, no registry serves it): keeps every key pushed to it, a later
// push of the same key replacing the value (null clears it); no tags fire.
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class DataLayer {
	volatile boolean verbose;
	private final Map<String, Object> model = new HashMap<>();

	DataLayer() {
	}

	/** Builds a map from alternating keys and values. */
	public static Map<String, Object> mapOf(Object... objects) {
		if (objects.length % 2 != 0) {
			throw new IllegalArgumentException("odd number of arguments");
		}
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < objects.length; i += 2) {
			map.put((String) objects[i], objects[i + 1]);
		}
		return map;
	}

	public synchronized void push(Map<String, Object> update) {
		model.putAll(update);
		if (verbose) {
			Log.v("GoogleTagManager", "push " + update);
		}
	}

	public synchronized Object get(String key) {
		return model.get(key);
	}
}
