package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The plastic bags a restaurant charges for: one bag for each started eachAmount of the order
 * price. The delivery method uses the product codes ("1" delivery, "2" both, "3" pickup).
 */
public class PlasticBag implements Serializable {

	private static final long serialVersionUID = -8357091822345164902L;

	/**
	 * Prefix of the category id under which the bag is cached inside a menu card.
	 */
	public static final String plasticBag = "plasticBag_";

	private String id = null;
	private String name = null;
	private String description = null;
	private String deliveryMethod = null;
	private BigDecimal eachAmount = null;
	private BigDecimal deliveryPrice = null;
	private BigDecimal pickupPrice = null;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeliveryMethod() {
		return deliveryMethod;
	}

	public void setDeliveryMethod(String deliveryMethod) {
		this.deliveryMethod = deliveryMethod;
	}

	public BigDecimal getEachAmount() {
		return eachAmount;
	}

	public void setEachAmount(BigDecimal eachAmount) {
		this.eachAmount = eachAmount;
	}

	public BigDecimal getDeliveryPrice() {
		return deliveryPrice;
	}

	public void setDeliveryPrice(BigDecimal deliveryPrice) {
		this.deliveryPrice = deliveryPrice;
	}

	public BigDecimal getPickupPrice() {
		return pickupPrice;
	}

	public void setPickupPrice(BigDecimal pickupPrice) {
		this.pickupPrice = pickupPrice;
	}

	/**
	 * No bag for an empty cart, otherwise one bag for each started eachAmount of the order price
	 * and at least one; without an eachAmount a single bag. With eachAmount 20.00 an order of 45.00
	 * needs 3 bags.
	 */
	public int getNumberOfBags(BigDecimal orderPrice, int cartSize) {
		if (cartSize <= 0) {
			return 0;
		}
		if (eachAmount == null || eachAmount.signum() <= 0 || orderPrice == null) {
			return 1;
		}
		return Math.max(1, orderPrice.divide(eachAmount, 0, RoundingMode.CEILING).intValue());
	}

	/**
	 * The price of the given number of bags: the pickup price in mode 3, otherwise the delivery
	 * price. A price that is not set counts as zero.
	 */
	public BigDecimal getBagsPrice(int orderMode, int numberOfBags) {
		BigDecimal price = orderMode == 3 ? pickupPrice : deliveryPrice;
		return price == null ? BigDecimal.ZERO : price.multiply(BigDecimal.valueOf(numberOfBags));
	}
}
