package com.telvinor.android.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A menu card category. It is available until the menu screen finds the server time outside its
 * availability times; a null availability list means always available.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = -7905281962541046512L;

	private String catid = null;
	private String name = null;
	private String description = null;
	private String imageURL = null;
	private ArrayList<Product> productlist = new ArrayList<Product>();
	/**
	 * The windows that apply today ("HH:mm:ss").
	 */
	private ArrayList<DeliveryWindow> availabilityTimes = null;
	/**
	 * The windows of every weekday, each carrying its weekday.
	 */
	private ArrayList<DeliveryWindow> allAvailabilityTimes = null;
	private boolean available = true;

	public String getCatid() {
		return catid;
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public ArrayList<Product> getProductlist() {
		return productlist;
	}

	public void setProductlist(ArrayList<Product> productlist) {
		this.productlist = productlist;
	}

	public ArrayList<DeliveryWindow> getAvailabilityTimes() {
		return availabilityTimes;
	}

	public void setAvailabilityTimes(ArrayList<DeliveryWindow> availabilityTimes) {
		this.availabilityTimes = availabilityTimes;
	}

	public ArrayList<DeliveryWindow> getAllAvailabilityTimes() {
		return allAvailabilityTimes;
	}

	public void setAllAvailabilityTimes(ArrayList<DeliveryWindow> allAvailabilityTimes) {
		this.allAvailabilityTimes = allAvailabilityTimes;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
}
