/*
 * Holds one restaurant's listing and menu-card data together with the basket the customer fills
 * for it, as a Serializable bean so the whole object can be passed around or stored. Most members
 * are plain accessors; the behaviour sits in a few methods near the end. Every per-mode method
 * goes through getDeliveryType, which picks pickUpInfo for mode 3 and deliverInfo for anything
 * else. The cart list is shared state: addProductToCart appends to it, and both
 * getVoucherProductIds and checkProductWithinDeliveryTime walk it in insertion order.
 * sortingValues is transient, so it comes back null after deserialization and must be set again.
 */
package com.telvinor.android.data;

import android.util.SparseArray;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A restaurant from the list or menu card response, with the basket the customer fills for it.
 * Ordering modes are 1 (delivery) and 3 (pickup); deliverInfo and pickUpInfo hold the state of
 * each.
 */
public class Restaurant implements Serializable {

	/**
	 * Java serialization compares this value when reading a stored object, so changing it makes
	 * restaurants serialized under the old value fail to load with an InvalidClassException.
	 */
	private static final long serialVersionUID = 2949718230648125301L;

	/**
	 * The delivery polygon state the service reports as a number, which is the ordinal here.
	 */
	public enum PolygonStatus {
		/**
		 * Keep the constants in this order: inserting or moving one shifts the ordinals, and with
		 * them which reported number maps to which state; for example, 1 currently means
		 * POLYGON_DELIVERY.
		 */
		NO_POLYGON, POLYGON_DELIVERY, POLYGON_NO_DELIVERY, POLYGON_NO_COORDINATES, POLYGON_DIFFERENT_ID
	}

	private String id = null;
	private String name = null;
	private String branchName = null;
	private String cacheKey = null;
	/**
	 * Kept as text and parsed only in checkOrderingMode, so it must hold a plain integer there.
	 */
	private String orderMethods = null;
	private String street = null;
	private String houseNumber = null;
	private String postcode = null;
	private String city = null;
	private String vietnamDistrict = null;
	private String latitude = null;
	private String longitude = null;
	private String logoUrl = null;
	private String information = null;
	private String slogan = null;
	private String grade = null;
	private String numOfRatings = null;
	private String estimatedDeliveryTime = null;
	private String owner = null;
	private String commercialRegister = null;
	private String registrationNumber = null;
	private String vatNumber = null;
	private String colophonStreet = null;
	private String colophonHouseNumber = null;
	private String colophonPostcode = null;
	private String colophonCity = null;
	/**
	 * Starts at zero rather than null, so price comparisons need no null check unless a setter
	 * passes null.
	 */
	private BigDecimal minimumAmount = BigDecimal.ZERO;
	private double distance = 0;
	private double searchScore = 0;
	private boolean tip = false;
	private boolean isNew = false;
	private boolean foodTracker = false;
	private boolean hasDiscounts = false;
	private boolean hasAdditives = false;
	private boolean hasAllergens = false;
	private PolygonStatus polygonStatus = PolygonStatus.NO_POLYGON;
	/**
	 * Both mode states start as empty objects, so the per-mode getters find an object to read
	 * until a setter replaces one with null.
	 */
	private DeliveryType deliverInfo = new DeliveryType();
	private DeliveryType pickUpInfo = new DeliveryType();
	/**
	 * Starts empty and is filled through addProductToCart or replaced through setCart.
	 */
	private ArrayList<Product> cart = new ArrayList<Product>();
	private ArrayList<Category> menucard = new ArrayList<Category>();
	/**
	 * Unlike most of the lists, these four start null and stay null until set, so callers must
	 * check for null before iterating.
	 */
	private ArrayList<Discount> discounts = null;
	private ArrayList<Discount> allDiscounts = null;
	private ArrayList<DeliveryCosts> deliveryCosts = new ArrayList<DeliveryCosts>();
	private ArrayList<PostcodeArea> postcodeCosts = null;
	private ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
	private ArrayList<String> kitchens = new ArrayList<String>();
	private ArrayList<String> subKitchens = new ArrayList<String>();
	private ArrayList<String> popularDishes = null;
	private ArrayList<Rating> ratings = new ArrayList<Rating>();
	/**
	 * null means the restaurant charges no bags; isPlasticBag tests exactly this.
	 */
	private PlasticBag plasticBag = null;
	private Voucher voucher = null;
	/**
	 * Sort values by sorting key; SparseArray does not serialize, so this is not kept when the
	 * restaurant is.
	 */
	private transient SparseArray<String> sortingValues = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/**
	 * Identifies the cached menu card of the restaurant.
	 */
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/**
	 * "1" delivery only, "2" delivery and pickup, "3" pickup only.
	 */
	public String getOrderMethods() {
		return orderMethods;
	}

	public void setOrderMethods(String orderMethods) {
		this.orderMethods = orderMethods;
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

	public String getVietnamDistrict() {
		return vietnamDistrict;
	}

	public void setVietnamDistrict(String vietnamDistrict) {
		this.vietnamDistrict = vietnamDistrict;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getNumOfRatings() {
		return numOfRatings;
	}

	public void setNumOfRatings(String numOfRatings) {
		this.numOfRatings = numOfRatings;
	}

	public String getEstimatedDeliveryTime() {
		return estimatedDeliveryTime;
	}

	public void setEstimatedDeliveryTime(String estimatedDeliveryTime) {
		this.estimatedDeliveryTime = estimatedDeliveryTime;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCommercialRegister() {
		return commercialRegister;
	}

	public void setCommercialRegister(String commercialRegister) {
		this.commercialRegister = commercialRegister;
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public String getColophonStreet() {
		return colophonStreet;
	}

	public void setColophonStreet(String colophonStreet) {
		this.colophonStreet = colophonStreet;
	}

	public String getColophonHouseNumber() {
		return colophonHouseNumber;
	}

	public void setColophonHouseNumber(String colophonHouseNumber) {
		this.colophonHouseNumber = colophonHouseNumber;
	}

	public String getColophonPostcode() {
		return colophonPostcode;
	}

	public void setColophonPostcode(String colophonPostcode) {
		this.colophonPostcode = colophonPostcode;
	}

	public String getColophonCity() {
		return colophonCity;
	}

	public void setColophonCity(String colophonCity) {
		this.colophonCity = colophonCity;
	}

	public BigDecimal getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(BigDecimal minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	/**
	 * The distance to the searched location, -1 when unknown.
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getSearchScore() {
		return searchScore;
	}

	public void setSearchScore(double searchScore) {
		this.searchScore = searchScore;
	}

	public boolean isTip() {
		return tip;
	}

	public void setTip(boolean tip) {
		this.tip = tip;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setFoodTracker(boolean foodTracker) {
		this.foodTracker = foodTracker;
	}

	public boolean hasDiscounts() {
		return hasDiscounts;
	}

	public void setHasDiscounts(boolean hasDiscounts) {
		this.hasDiscounts = hasDiscounts;
	}

	public boolean hasAdditives() {
		return hasAdditives;
	}

	public void setHasAdditives(boolean hasAdditives) {
		this.hasAdditives = hasAdditives;
	}

	public boolean hasAllergens() {
		return hasAllergens;
	}

	public void setHasAllergens(boolean hasAllergens) {
		this.hasAllergens = hasAllergens;
	}

	public PolygonStatus getPolygonStatus() {
		return polygonStatus;
	}

	public void setPolygonStatus(PolygonStatus polygonStatus) {
		this.polygonStatus = polygonStatus;
	}

	public DeliveryType getDeliverInfo() {
		return deliverInfo;
	}

	public void setDeliverInfo(DeliveryType deliverInfo) {
		this.deliverInfo = deliverInfo;
	}

	public DeliveryType getPickUpInfo() {
		return pickUpInfo;
	}

	public void setPickUpInfo(DeliveryType pickUpInfo) {
		this.pickUpInfo = pickUpInfo;
	}

	/**
	 * The products in the basket, one entry per item.
	 */
	public ArrayList<Product> getCart() {
		// Returns the live list, so changes made by the caller change the basket itself.
		return cart;
	}

	public void setCart(ArrayList<Product> cart) {
		this.cart = cart;
	}

	public ArrayList<Category> getMenucard() {
		return menucard;
	}

	public void setMenucard(ArrayList<Category> menucard) {
		this.menucard = menucard;
	}

	/**
	 * The discounts that apply today.
	 */
	public ArrayList<Discount> getDiscounts() {
		return discounts;
	}

	public void setDiscounts(ArrayList<Discount> discounts) {
		this.discounts = discounts;
	}

	/**
	 * The discounts of every weekday.
	 */
	public ArrayList<Discount> getAllDiscounts() {
		return allDiscounts;
	}

	public void setAllDiscounts(ArrayList<Discount> allDiscounts) {
		this.allDiscounts = allDiscounts;
	}

	public ArrayList<DeliveryCosts> getDeliveryCosts() {
		return deliveryCosts;
	}

	public void setDeliveryCosts(ArrayList<DeliveryCosts> deliveryCosts) {
		this.deliveryCosts = deliveryCosts;
	}

	public ArrayList<PostcodeArea> getPostcodeCosts() {
		return postcodeCosts;
	}

	public void setPostcodeCosts(ArrayList<PostcodeArea> postcodeCosts) {
		this.postcodeCosts = postcodeCosts;
	}

	public ArrayList<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	public ArrayList<String> getKitchens() {
		return kitchens;
	}

	public void setKitchens(ArrayList<String> kitchens) {
		this.kitchens = kitchens;
	}

	public ArrayList<String> getSubKitchens() {
		return subKitchens;
	}

	public void setSubKitchens(ArrayList<String> subKitchens) {
		this.subKitchens = subKitchens;
	}

	/**
	 * Size ids of the popular dishes, most popular first.
	 */
	public ArrayList<String> getPopularDishes() {
		return popularDishes;
	}

	public void setPopularDishes(ArrayList<String> popularDishes) {
		this.popularDishes = popularDishes;
	}

	public ArrayList<Rating> getRatings() {
		return ratings;
	}

	public void setRatings(ArrayList<Rating> ratings) {
		this.ratings = ratings;
	}

	public PlasticBag getPlasticBag() {
		return plasticBag;
	}

	public void setPlasticBag(PlasticBag plasticBag) {
		this.plasticBag = plasticBag;
	}

	public Voucher getVoucher() {
		return voucher;
	}

	public void setVoucher(Voucher voucher) {
		this.voucher = voucher;
	}

	public SparseArray<String> getSortingValues() {
		return sortingValues;
	}

	public void setSortingValues(SparseArray<String> sortingValues) {
		this.sortingValues = sortingValues;
	}

	/**
	 * The restaurant's key for favourites and for finding it again in a restaurant list.
	 */
	public String getStorageIdentifier() {
		// Returns the same value as getId.
		return id;
	}

	public void addProductToCart(Product product) {
		// Appends without merging, so adding the same product twice gives two entries.
		cart.add(product);
	}

	public boolean isPlasticBag() {
		return plasticBag != null;
	}

	public boolean hasPaymentMethod(int paymentMethodId) {
		// A null list is treated like an empty one and yields false.
		if (paymentMethods != null) {
			for (PaymentMethod paymentMethod : paymentMethods) {
				// Compares the decimal text of the int with the stored string id, so 3 matches "3"
				// but not "03".
				if (String.valueOf(paymentMethodId).equals(paymentMethod.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The size ids of the basket, comma-separated, for the voucher check.
	 */
	public String getVoucherProductIds() {
		// An empty cart yields an empty string.
		StringBuilder ids = new StringBuilder();
		for (Product product : cart) {
			// The comma goes only between entries: size ids 12 and 15 give "12,15". A product
			// added twice contributes its id twice.
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(product.getSelectedSize().getSizeid());
		}
		return ids.toString();
	}

	/**
	 * The street line (street and house number), with postcode and city when full.
	 */
	public String getFormattedAddress(Country country, boolean full) {
		// A null country passes a null country code to the formatter.
		return Address.formatAddress(country != null ? country.getCountryCode() : null, street, houseNumber, postcode, city, full);
	}

	private DeliveryType getDeliveryType(int orderingMode) {
		// Only mode 3 selects pickup; 1, and any other value such as 0 or 2, reads the delivery
		// state.
		return orderingMode == 3 ? pickUpInfo : deliverInfo;
	}

	/**
	 * "0" closed, "1" open or "2" pre-order in the given ordering mode.
	 */
	public String getOpenClosed(int orderingMode) {
		DeliveryType type = getDeliveryType(orderingMode);
		// A missing state object or a missing value both fall back to "0", so an unknown state
		// counts as closed.
		return type != null && type.getOpenClosed() != null ? type.getOpenClosed() : "0";
	}

	public void setOpenClosed(String openClosed, int orderingMode) {
		// Unlike the getters, this has no null check, so the state for the mode must not have been
		// replaced with null.
		getDeliveryType(orderingMode).setOpenClosed(openClosed);
	}

	/**
	 * The time ("HH:mm:ss") from which a pre-ordering restaurant takes orders in the given mode.
	 */
	public String getOpeningTime(int orderingMode) {
		DeliveryType type = getDeliveryType(orderingMode);
		// null when the mode's state object is missing.
		return type != null ? type.getOrderAhead() : null;
	}

	public List<DeliveryWindow> getTimesToday(int orderingMode) {
		DeliveryType type = getDeliveryType(orderingMode);
		// Today's windows for the mode, or null when its state object is missing.
		return type != null ? type.getTimes_today() : null;
	}

	public List<DeliveryWindow> getTimesTomorrow(int orderingMode) {
		DeliveryType type = getDeliveryType(orderingMode);
		// Tomorrow's windows for the mode, or null when its state object is missing.
		return type != null ? type.getTimes_tomorrow() : null;
	}

	/**
	 * 1 when the restaurant serves the ordering mode, 2 when it does not, 0 when its order methods
	 * are unknown.
	 */
	public int checkOrderingMode(int orderingMode) {
		// An unknown value gives 0 rather than guessing a mode.
		if (orderMethods == null) {
			return 0;
		}
		// trim tolerates surrounding whitespace; non-numeric text throws NumberFormatException out
		// of this method.
		int methods = Integer.parseInt(orderMethods.trim());
		// "2" serves every mode, otherwise the number must equal the mode: "1" with mode 1 gives
		// 1, and "3" with mode 1 gives 2.
		return methods == 2 || methods == orderingMode ? 1 : 2;
	}

	/**
	 * Checks every basket product with availability times against the delivery time. Returns null
	 * when all can be delivered, otherwise the first that cannot: "product" its name and "times"
	 * its windows (e.g. "11:00 - 14:00").
	 *
	 * @param serverTime the current server time, "yyyy-MM-dd HH:mm:ss"
	 */
	public Map<String, String> checkProductWithinDeliveryTime(String serverTime, Calendar deliveryTime) throws ParseException {
		// A fixed English locale keeps parsing independent of the device locale; text that does
		// not match the pattern exactly throws ParseException to the caller.
		DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// The reference time comes from the server string, not the device clock.
		Calendar now = Calendar.getInstance();
		now.setTime(dfm.parse(serverTime));
		for (Product product : cart) {
			// Products without availability times are skipped and so always count as deliverable.
			if (product.getAvailabilityTimes() != null && !product.getAvailabilityTimes().isEmpty()) {
				// null means the product is available at the delivery time; otherwise the text
				// lists its windows.
				String times = product.checkAvailableWithinDeliveryTime(now, deliveryTime);
				if (times != null) {
					Map<String, String> result = new HashMap<String, String>();
					result.put("product", product.getName());
					result.put("times", times);
					// Stops at the first product that fails; later products are not checked.
					return result;
				}
			}
		}
		// Also the result for an empty cart.
		return null;
	}
}
