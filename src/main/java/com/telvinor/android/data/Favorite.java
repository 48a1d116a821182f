package com.telvinor.android.data;

import java.io.Serializable;

/**
 * A restaurant the user starred, with the search location it was found for, so it can be
 * searched again (also from the home-screen widget). The id is the favourite's key,
 * "C" + country code + "R" + the restaurant's storage identifier.
 */
public class Favorite implements Serializable {

	private static final long serialVersionUID = -2867300457123659813L;

	private String id;
	private String country;
	private String storageId;
	private String name;
	private String branchName;
	private String grade;
	private String logoURL;
	private String address;
	private String postcode;
	private DeliveryArea deliveryArea;
	private VietnamDeliveryArea vietnamCity;
	private VietnamDeliveryArea vietnamDistrict;

	/**
	 * Takes the restaurant's details and the dataset's current country and search location.
	 */
	public Favorite(String id, Restaurant restaurant, Dataset dataset) {
		this.id = id;
		this.country = dataset.getCurrentCountry() != null ? dataset.getCurrentCountry().getCountryCode() : null;
		this.postcode = dataset.getCurrentPostcode();
		this.deliveryArea = dataset.getCurrentDeliveryArea();
		this.vietnamCity = dataset.getCurrentVietnamCity();
		this.vietnamDistrict = dataset.getCurrentVietnamDistrict();
		this.storageId = restaurant.getStorageIdentifier();
		this.name = restaurant.getName();
		this.branchName = restaurant.getBranchName();
		this.grade = restaurant.getGrade();
		this.logoURL = restaurant.getLogoUrl();
		this.address = Address.formatAddress(country, restaurant.getStreet(), restaurant.getHouseNumber(), null, restaurant.getCity(), true);
	}

	public String getId() {
		return id;
	}

	public String getCountry() {
		return country;
	}

	public String getStorageId() {
		return storageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostcode() {
		return postcode;
	}

	public DeliveryArea getDeliveryArea() {
		return deliveryArea;
	}

	public VietnamDeliveryArea getVietnamCity() {
		return vietnamCity;
	}

	public VietnamDeliveryArea getVietnamDistrict() {
		return vietnamDistrict;
	}
}
