package com.telvinor.android.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A restaurant's state for one ordering mode (delivery or pickup). openClosed is "0" closed, "1"
 * open or "2" pre-order; it stays "0" until the server sends it.
 */
public class DeliveryType implements Serializable {

	private static final long serialVersionUID = 8092284411760342206L;

	private String openClosed = "0";
	/**
	 * The time ("HH:mm:ss") from which orders are taken while pre-ordering.
	 */
	private String orderAhead = null;
	private int mealPrepTime = 0;
	private ArrayList<DeliveryWindow> times_today = null;
	private ArrayList<DeliveryWindow> times_tomorrow = null;

	public String getOpenClosed() {
		return openClosed;
	}

	public void setOpenClosed(String openClosed) {
		this.openClosed = openClosed;
	}

	public String getOrderAhead() {
		return orderAhead;
	}

	public void setOrderAhead(String orderAhead) {
		this.orderAhead = orderAhead;
	}

	public int getMealPrepTime() {
		return mealPrepTime;
	}

	public void setMealPrepTime(int mealPrepTime) {
		this.mealPrepTime = mealPrepTime;
	}

	public ArrayList<DeliveryWindow> getTimes_today() {
		return times_today;
	}

	public void setTimes_today(ArrayList<DeliveryWindow> times_today) {
		this.times_today = times_today;
	}

	public ArrayList<DeliveryWindow> getTimes_tomorrow() {
		return times_tomorrow;
	}

	public void setTimes_tomorrow(ArrayList<DeliveryWindow> times_tomorrow) {
		this.times_tomorrow = times_tomorrow;
	}
}
