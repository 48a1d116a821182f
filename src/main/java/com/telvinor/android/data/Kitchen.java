/*
 * Describes a kitchen with an id, an image URL, localized names in a string table and a list of
 * sub-kitchens. Every field is null until set, and the table and list are stored and returned by
 * reference.
 */
package com.telvinor.android.data;

import java.util.ArrayList;
import java.util.Hashtable;

public class Kitchen {

	private String 							kitchenid 					= null;
	private String 							image_url 					= null;
	private ArrayList<SubKitchen>			subKitchens					= null;
	
	private Hashtable<String, String> language_description 				= null;
	
	public Kitchen(){}
	
	
	public void setKitchenId(String KitchenID) {
		
		kitchenid = KitchenID;
	}
	
	public String getKitchenId() {
		
		return kitchenid;
	}
	
	
	
	/**
	 * Stores the table in language_description, which getNames returns.
	 */
	public void setNames(Hashtable<String, String> language_description) {
		
		this.language_description = language_description;
	}
	
	public Hashtable<String, String> getNames() {
		
		return language_description;
	}
	
	
	public void setImageUrl(String imageUrl) { 
		
		image_url = imageUrl;
	}
	
	
	public String getImageUrl() {
		
		return image_url;
	}

	public ArrayList<SubKitchen> getSubKitchens() {
		return subKitchens;
	}


	public void setSubKitchens(ArrayList<SubKitchen> subKitchens) {
		this.subKitchens = subKitchens;
	}
	
}
