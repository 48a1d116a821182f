/*
 * Holds one order as a serializable value, filled through its setters. The product list stays null
 * until set, which isDetailsLoaded uses as its marker. The two formatting methods walk that list
 * to build what is sent: an order list string and a JSON array of per-product remarks. The payment
 * page is taken and returned as an Android Pair but stored as a string and a boolean, so the
 * object stays serializable; a Pair comes back only while a url is stored.
 */
package com.telvinor.android.data;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * An order being placed, or one from the order history. History orders get their products only
 * when their details are loaded.
 */
public class Order implements Serializable {

	private static final long serialVersionUID = -1139407705962148212L;

	private String id = null;
	private String orderNumber = null;
	private String orderTime = null;
	private String name = null;
	private String companyName = null;
	private String eMail = null;
	private Address address = null;
	private Restaurant restaurant = null;
	private String deliveryMethod = null;
	private String deliveryTime = null;
	private String paymentMethod = null;
	private String paymentPart = null;
	private String bankId = null;
	private String remarks = null;
	private String newsLetter = null;
	private String foodTrackerId = null;
	private String foodTrackerMessage = null;
	private String uniquePaymentId = null;
	/**
	 * Money fields start null rather than zero, so callers must handle an order whose amounts were
	 * never set.
	 */
	private BigDecimal totalPrice = null;
	private BigDecimal deliveryCosts = null;
	private BigDecimal discountReceived = null;
	private BigDecimal transactionCosts = null;
	/**
	 * Shared by reference with whoever passed it to setProducts; both formatting methods read it
	 * in list order.
	 */
	private ArrayList<Product> products = null;
	/**
	 * The payment page and whether it is an external payment; kept apart because Pair does not
	 * serialize.
	 */
	private String paymentUrl = null;
	private boolean externalPayment = false;
	private boolean loadingElement = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Restaurant getRestaurant() {
		return restaurant;
	}

	public void setRestaurant(Restaurant restaurant) {
		this.restaurant = restaurant;
	}

	/**
	 * "0" for delivery, "1" for pickup.
	 */
	public String getDeliveryMethod() {
		return deliveryMethod;
	}

	public void setDeliveryMethod(String deliveryMethod) {
		this.deliveryMethod = deliveryMethod;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getPaymentPart() {
		return paymentPart;
	}

	public void setPaymentPart(String paymentPart) {
		this.paymentPart = paymentPart;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getNewsLetter() {
		return newsLetter;
	}

	public void setNewsLetter(String newsLetter) {
		this.newsLetter = newsLetter;
	}

	public String getFoodTrackerId() {
		return foodTrackerId;
	}

	public void setFoodTrackerId(String foodTrackerId) {
		this.foodTrackerId = foodTrackerId;
	}

	public String getFoodTrackerMessage() {
		return foodTrackerMessage;
	}

	public void setFoodTrackerMessage(String foodTrackerMessage) {
		this.foodTrackerMessage = foodTrackerMessage;
	}

	public String getUniquePaymentId() {
		return uniquePaymentId;
	}

	public void setUniquePaymentId(String uniquePaymentId) {
		this.uniquePaymentId = uniquePaymentId;
	}

	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public BigDecimal getDeliveryCosts() {
		return deliveryCosts;
	}

	public void setDeliveryCosts(BigDecimal deliveryCosts) {
		this.deliveryCosts = deliveryCosts;
	}

	public BigDecimal getDiscountReceived() {
		return discountReceived;
	}

	public void setDiscountReceived(BigDecimal discountReceived) {
		this.discountReceived = discountReceived;
	}

	public BigDecimal getTransactionCosts() {
		return transactionCosts;
	}

	public void setTransactionCosts(BigDecimal transactionCosts) {
		this.transactionCosts = transactionCosts;
	}

	public ArrayList<Product> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<Product> products) {
		this.products = products;
	}

	public boolean isDetailsLoaded() {
		// Only null means not loaded; an empty product list still counts as loaded and formats to
		// an empty order.
		return products != null;
	}

	/**
	 * True for the placeholder row that stands for the next page while it loads.
	 */
	public boolean isLoadingElement() {
		return loadingElement;
	}

	public void setLoadingElement(boolean loadingElement) {
		this.loadingElement = loadingElement;
	}

	public Pair<String, Boolean> getPaymentUrl() {
		// A new Pair is built on each call, so two calls return equal but not identical objects;
		// externalPayment only matters next to a url.
		return paymentUrl == null ? null : new Pair<String, Boolean>(paymentUrl, externalPayment);
	}

	public void setPaymentUrl(Pair<String, Boolean> paymentUrl) {
		// A null Pair clears both fields, and a null second is read as false; for example,
		// Pair(url, null) stores the url with externalPayment false.
		this.paymentUrl = paymentUrl != null ? paymentUrl.first : null;
		this.externalPayment = paymentUrl != null && paymentUrl.second != null && paymentUrl.second;
	}

	/**
	 * The products as the order list the service and the reorder code read: each product's size id
	 * followed by its choice ids, comma-separated, products separated by ";" (e.g. "12,5,7;30").
	 * Empty without products.
	 */
	public String getFormattedOrder() {
		StringBuilder formattedOrder = new StringBuilder();
		if (products != null) {
			for (Product product : products) {
				// The separator goes only between products, so there is no leading or trailing
				// ";"; with one product the result is just its ids.
				if (formattedOrder.length() > 0) {
					formattedOrder.append(';');
				}
				// Each part is whatever Product.getProductAndChoicesIds returns, so the order list
				// and the remarks array identify a product the same way.
				formattedOrder.append(product.getProductAndChoicesIds());
			}
		}
		return formattedOrder.toString();
	}

	/**
	 * The remarks given to single products, as a JSON array of {"product": size and choice ids as in
	 * the order list, "remark": text}; null when no product has a remark.
	 */
	public String getProductRemarks() {
		JSONArray remarks = new JSONArray();
		if (products != null) {
			// The try wraps the whole loop, so a JSONException ends it. Remarks added before the
			// failing product are kept, later ones are lost, and only the exception message is
			// passed to Dataset.log.
			try {
				for (Product product : products) {
					// Remarks that are null, empty or only spaces are skipped, and kept remarks
					// are sent trimmed, so " extra sauce " becomes "extra sauce".
					if (product.getRemark() != null && product.getRemark().trim().length() > 0) {
						// JSONObject.put returns the object itself, which lets both keys be added
						// in one chained expression.
						remarks.put(new JSONObject().put("product", product.getProductAndChoicesIds()).put("remark", product.getRemark().trim()));
					}
				}
			} catch (JSONException e) {
				Dataset.log(e.getMessage());
			}
		}
		// An empty array yields null rather than "[]"; for example, three products with one remark
		// give a one-element array.
		return remarks.length() > 0 ? remarks.toString() : null;
	}
}
