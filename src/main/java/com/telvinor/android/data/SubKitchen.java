package com.telvinor.android.data;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A sub-cuisine of a Kitchen, with its names by language code.
 */
public class SubKitchen implements Serializable {

	private static final long serialVersionUID = 1945836702117630854L;

	private String id = null;
	private Hashtable<String, String> names = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Hashtable<String, String> getNames() {
		return names;
	}

	public void setNames(Hashtable<String, String> names) {
		this.names = names;
	}
}
