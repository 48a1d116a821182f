/*
 * Holds one customer address as plain string fields plus delivery-area objects, and turns it into
 * display text or a JSON string of extra fields. getFormattedAddress picks the postcode and city
 * fields, or the names of the two VietnamDeliveryArea nodes for country "239", and passes them to
 * formatAddress. formatAddress orders the parts by country and joins only the non-blank ones
 * through join. getExtraAddressJSON chooses a per-country list of key and field pairs and writes
 * out the non-empty ones.
 */
package com.telvinor.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A customer address. The street usually holds the street with its house number, as typed; saved
 * addresses from the server may carry the house number apart. Country "239" (Vietnam) uses city
 * and district nodes instead of postcode and city.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 7365024816309141755L;

	/**
	 * Every field starts as null, so each getter returns null until its setter runs; the
	 * formatting helpers treat null and blank the same way.
	 */
	private String id = null;
	private String street = null;
	private String houseNumber = null;
	private String postcode = null;
	private String city = null;
	private String phonenumber = null;
	private String flatNumber = null;
	private String houseName = null;
	private String entrance = null;
	private String stock = null;
	private String door = null;
	private String accessCode = null;
	private String intercom = null;
	private String floor = null;
	private String ward = null;
	private String residence = null;
	private String apartmentName = null;
	private String roomNumber = null;
	private String hotelName = null;
	private String buildingName = null;
	private String compoundName = null;
	private String compoundAddress = null;
	/**
	 * Only vietnamCity and vietnamDistrict are read by the formatting code, and only for country
	 * "239", where each is null-checked before getNodeName is called.
	 */
	private DeliveryArea deliveryArea = null;
	private VietnamDeliveryArea vietnamCity = null;
	private VietnamDeliveryArea vietnamDistrict = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public String getFlatNumber() {
		return flatNumber;
	}

	public void setFlatNumber(String flatNumber) {
		this.flatNumber = flatNumber;
	}

	public String getHouseName() {
		return houseName;
	}

	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}

	public String getEntrance() {
		return entrance;
	}

	public void setEntrance(String entrance) {
		this.entrance = entrance;
	}

	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public String getDoor() {
		return door;
	}

	public void setDoor(String door) {
		this.door = door;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public String getIntercom() {
		return intercom;
	}

	public void setIntercom(String intercom) {
		this.intercom = intercom;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getWard() {
		return ward;
	}

	public void setWard(String ward) {
		this.ward = ward;
	}

	public String getResidence() {
		return residence;
	}

	public void setResidence(String residence) {
		this.residence = residence;
	}

	public String getApartmentName() {
		return apartmentName;
	}

	public void setApartmentName(String apartmentName) {
		this.apartmentName = apartmentName;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public String getHotelName() {
		return hotelName;
	}

	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}

	public String getBuildingName() {
		return buildingName;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}

	public String getCompoundName() {
		return compoundName;
	}

	public void setCompoundName(String compoundName) {
		this.compoundName = compoundName;
	}

	public String getCompoundAddress() {
		return compoundAddress;
	}

	public void setCompoundAddress(String compoundAddress) {
		this.compoundAddress = compoundAddress;
	}

	public DeliveryArea getDeliveryArea() {
		return deliveryArea;
	}

	public void setDeliveryArea(DeliveryArea deliveryArea) {
		this.deliveryArea = deliveryArea;
	}

	public VietnamDeliveryArea getVietnamCity() {
		return vietnamCity;
	}

	public void setVietnamCity(VietnamDeliveryArea vietnamCity) {
		this.vietnamCity = vietnamCity;
	}

	public VietnamDeliveryArea getVietnamDistrict() {
		return vietnamDistrict;
	}

	public void setVietnamDistrict(VietnamDeliveryArea vietnamDistrict) {
		this.vietnamDistrict = vietnamDistrict;
	}

	/**
	 * Without full only the street line is given, as it goes into the street field; with full the
	 * postcode and city follow (district and city for country "239").
	 */
	public String getFormattedAddress(String countryCode, boolean full) {
		// For "239" the postcode and city fields are ignored and the district name takes the
		// postcode's place, so the tail reads district then city, e.g. "Street 5, District City".
		if ("239".equals(countryCode)) {
			return formatAddress(countryCode, street, houseNumber, vietnamDistrict != null ? vietnamDistrict.getNodeName() : null,
					vietnamCity != null ? vietnamCity.getNodeName() : null, full);
		}
		return formatAddress(countryCode, street, houseNumber, postcode, city, full);
	}

	/**
	 * Joins address parts the way the country writes them: the street line is the street and house
	 * number (the number first for country "4"), and the full form adds ", " with postcode and city
	 * (the city first for country "4"). Empty parts are left out, e.g. "Main 1, 1234AB Town".
	 */
	static String formatAddress(String countryCode, String street, String houseNumber, String postcode, String city, boolean full) {
		// Example for country "4" with street "High St", number "12", postcode "AB1" and city
		// "Town": the line is "12 High St" and the full form is "12 High St, Town AB1".
		boolean numberFirst = "4".equals(countryCode);
		String line = numberFirst ? join(" ", houseNumber, street) : join(" ", street, houseNumber);
		// The short form can be "" when both street and house number are blank.
		if (!full) {
			return line;
		}
		// Because join drops blank parts, an empty street line leaves only the postcode and city
		// part, and an all-empty address gives "".
		return join(", ", line, numberFirst ? join(" ", city, postcode) : join(" ", postcode, city));
	}

	/**
	 * Trims each part and counts null or whitespace-only text as missing. It returns "" rather
	 * than null when both parts are missing, so nested calls keep working, e.g. join(" ", "  Main
	 * ", null) gives "Main".
	 */
	private static String join(String separator, String first, String second) {
		boolean hasFirst = first != null && first.trim().length() > 0;
		boolean hasSecond = second != null && second.trim().length() > 0;
		if (hasFirst && hasSecond) {
			return first.trim() + separator + second.trim();
		}
		return hasFirst ? first.trim() : hasSecond ? second.trim() : "";
	}

	/**
	 * The country-specific fields of the address form (the same ones the form stores per country)
	 * as a JSON object of the non-empty ones, or "" when there are none.
	 */
	public String getExtraAddressJSON(String countryCode, boolean isLieferserviceDE) {
		// Each row pairs the JSON key with the current value of the matching field.
		String[][] extra;
		if ("4".equals(countryCode)) {
			extra = new String[][] { {"flatnumber", flatNumber}, {"housename", houseName} };
		} else if ("5".equals(countryCode)) {
			extra = new String[][] { {"entrance", entrance}, {"stock", stock}, {"door", door} };
		} else if ("8".equals(countryCode)) {
			extra = new String[][] { {"housename", houseName}, {"flatnumber", flatNumber}, {"accesscode", accessCode}, {"intercom", intercom}, {"floor", floor} };
		} else if ("180".equals(countryCode)) {
			extra = new String[][] { {"flatnumber", flatNumber}, {"accesscode", accessCode}, {"floor", floor} };
		} else if ("2".equals(countryCode) && !isLieferserviceDE) {
			extra = new String[][] { {"floor", floor} };
		} else if ("239".equals(countryCode)) {
			extra = new String[][] { {"ward", ward}, {"residence", residence}, {"apartmentname", apartmentName}, {"floor", floor},
					{"roomnumber", roomNumber}, {"hotelname", hotelName}, {"buildingname", buildingName}, {"compoundname", compoundName},
					{"compoundaddress", compoundAddress} };
		} else {
			// Countries without a list get "" straight away, and no JSON is built.
			return "";
		}
		JSONObject json = new JSONObject();
		try {
			for (String[] field : extra) {
				// Unlike join, this check does not trim, so a value made only of spaces is still
				// written, exactly as stored.
				if (field[1] != null && field[1].length() > 0) {
					json.put(field[0], field[1]);
				}
			}
		} catch (JSONException e) {
			// On a JSONException the message is logged, and any keys already put are still
			// returned.
			Dataset.log(e.getMessage());
		}
		// An object with no keys gives "" rather than "{}", so callers see the same value as for a
		// country without extra fields.
		return json.length() > 0 ? json.toString() : "";
	}
}
