package com.telvinor.android.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The customer account.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = -7047728437019811237L;

	private String id = null;
	private String userName = null;
	private String email = null;
	private String firstName = null;
	private String lastName = null;
	private String password = null;
	private String token = null;
	private String socialToken = null;
	private int socialType = 0;
	private String oldOrders = null;
	private ArrayList<Address> addresses = null;
	private boolean loggedIn = false;
	private boolean migrated = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * The password typed at login; dropped once an order is accepted.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The session token the service hands out at login.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSocialToken() {
		return socialToken;
	}

	public void setSocialToken(String socialToken) {
		this.socialToken = socialToken;
	}

	/**
	 * 0 for a plain account, 1 for a Facebook login.
	 */
	public int getSocialType() {
		return socialType;
	}

	public void setSocialType(int socialType) {
		this.socialType = socialType;
	}

	/**
	 * The number of orders placed as a guest on this device that the login answer offers to import.
	 */
	public String getOldOrders() {
		return oldOrders;
	}

	public void setOldOrders(String oldOrders) {
		this.oldOrders = oldOrders;
	}

	public ArrayList<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<Address> addresses) {
		this.addresses = addresses;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isMigrated() {
		return migrated;
	}

	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	/**
	 * First and last name, whichever are set.
	 */
	public String getName() {
		return ((firstName != null ? firstName.trim() : "") + " " + (lastName != null ? lastName.trim() : "")).trim();
	}

	/**
	 * What proves the account to the service: the session token once there is one, otherwise the
	 * typed password.
	 */
	public String getCredentials() {
		return token != null && token.length() > 0 ? token : password;
	}
}
