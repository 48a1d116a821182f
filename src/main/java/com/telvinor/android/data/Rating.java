package com.telvinor.android.data;

import java.io.Serializable;

/**
 * A customer review. Quality and delivery are scores as text; the order method is 0 for a
 * delivery order and another number for pickup.
 */
public class Rating implements Serializable {

	private static final long serialVersionUID = 5801737409458712936L;

	private String name = null;
	private String description = null;
	/**
	 * "dd-MM-yyyy HH:mm".
	 */
	private String time = null;
	private String quality = null;
	private String delivery = null;
	private int orderMethod = 0;
	private boolean sunday = false;
	private boolean loadingElement = false;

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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getDelivery() {
		return delivery;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public int getOrderMethod() {
		return orderMethod;
	}

	/**
	 * Non-numeric text throws NumberFormatException and keeps the previous value.
	 */
	public void setOrderMethod(String orderMethod) {
		this.orderMethod = Integer.parseInt(orderMethod.trim());
	}

	/**
	 * True when the order was placed on a Sunday.
	 */
	public boolean getSunday() {
		return sunday;
	}

	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}

	/**
	 * True for the placeholder row shown while the next page of reviews loads.
	 */
	public boolean isLoadingElement() {
		return loadingElement;
	}

	public void setLoadingElement(boolean loadingElement) {
		this.loadingElement = loadingElement;
	}
}
