package com.telvinor.android.data;

import java.io.Serializable;

/**
 * A time window. Delivery and pickup windows hold "yyyy-MM-dd HH:mm:ss" times, category windows
 * "HH:mm:ss" times and, for the weekly list, the weekday code (e.g. "Tu").
 */
public class DeliveryWindow implements Serializable {

	private static final long serialVersionUID = -6190466783040283417L;

	private String startTime = null;
	private String endTime = null;
	private String weekday = null;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
}
