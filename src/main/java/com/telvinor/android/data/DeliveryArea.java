/*
 * Holds an area's id and name as a serializable value; both stay null until set.
 */
package com.telvinor.android.data;

import java.io.Serializable;

/**
 * A named delivery area inside a postcode.
 */
public class DeliveryArea implements Serializable {

	private static final long serialVersionUID = -1527350127781146301L;

	private String id = null;
	private String name = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
