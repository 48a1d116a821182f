package com.telvinor.android.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of choices offered with a product size, e.g. "Sauce". The type tells how the group is
 * chosen from; type "1" is a group the customer must choose from.
 */
public class Sidedish implements Serializable {

	private static final long serialVersionUID = -4719232011390871582L;

	private String name = null;
	private String type = null;
	private ArrayList<Choice> choices = new ArrayList<Choice>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<Choice> getChoices() {
		return choices;
	}

	public void setChoices(ArrayList<Choice> choices) {
		this.choices = choices;
	}
}
