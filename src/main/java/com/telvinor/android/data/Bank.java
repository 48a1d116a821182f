/*
 * Holds one bank as a serializable value: the id, the display name and the mobile-website flag.
 * The strings start null and the flag false until the setters fill them.
 */
package com.telvinor.android.data;

import java.io.Serializable;

/**
 * An iDEAL bank.
 */
public class Bank implements Serializable {

	private static final long serialVersionUID = 6412330569024437175L;

	private String bankId = null;
	private String name = null;
	private boolean mobileWebsite = false;

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasMobileWebsite() {
		return mobileWebsite;
	}

	public void setMobileWebsite(boolean mobileWebsite) {
		this.mobileWebsite = mobileWebsite;
	}
}
