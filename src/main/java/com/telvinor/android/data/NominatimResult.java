package com.telvinor.android.data;

import java.io.Serializable;

/**
 * An address suggestion or search history entry. Coordinates (0, 0) mean "not known yet".
 */
public class NominatimResult implements Serializable {

	private static final long serialVersionUID = -8623318830745419113L;

	private String country = null;
	private String formattedAddress = null;
	private String name = null;
	private String postalcode = null;
	private String street = null;
	private String houseNumber = null;
	private String type = null;
	private String placeId = null;
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * The site's country code of the search (as Country.getCountryCode).
	 */
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	/**
	 * The place's own name; message rows show it instead of the address.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPostalcode() {
		return postalcode;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	/**
	 * The kind of place, e.g. "postalcode" for history entries, "message" for a text row,
	 * "geolocation" for the current-location row.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The Google place id, which a detail request resolves into coordinates and postcode.
	 */
	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * True for the row that stands for the device's current location.
	 */
	public boolean isGeoLocation() {
		return "geolocation".equals(type);
	}
}
