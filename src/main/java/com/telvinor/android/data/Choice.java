package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One choice of a side dish. Choices are equal when their ids are, so products with the same
 * choices compare equal even when the choices were parsed separately (order history).
 */
public class Choice implements Serializable {

	private static final long serialVersionUID = 2316849208172534117L;

	private String choiceID = null;
	private String name = null;
	private BigDecimal deliveryPrice = null;
	private BigDecimal pickupPrice = null;
	private boolean excludedFromMinimum = false;
	private FoodInformation foodInformation = null;

	public String getChoiceID() {
		return choiceID;
	}

	public void setChoiceID(String choiceID) {
		this.choiceID = choiceID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDeliveryPrice(BigDecimal deliveryPrice) {
		this.deliveryPrice = deliveryPrice;
	}

	public void setPickupPrice(BigDecimal pickupPrice) {
		this.pickupPrice = pickupPrice;
	}

	/**
	 * The delivery price for mode 1 and the pickup price for mode 3. Any other mode, or a price
	 * that is not set, gives zero, so cart totals can always add it.
	 */
	public BigDecimal getPrice(int deliveryMode) {
		BigDecimal price = null;
		if (deliveryMode == 1) {
			price = deliveryPrice;
		} else if (deliveryMode == 3) {
			price = pickupPrice;
		}
		return price != null ? price : BigDecimal.ZERO;
	}

	public boolean isExcludedFromMinimum() {
		return excludedFromMinimum;
	}

	public void setExcludedFromMinimum(boolean excludedFromMinimum) {
		this.excludedFromMinimum = excludedFromMinimum;
	}

	public FoodInformation getFoodInformation() {
		return foodInformation;
	}

	public void setFoodInformation(FoodInformation foodInformation) {
		this.foodInformation = foodInformation;
	}

	/**
	 * Same rule as ProductSize.hasFoodInformation.
	 */
	public boolean hasFoodInformation() {
		return foodInformation != null && foodInformation.hasFoodAInfo();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Choice)) {
			return false;
		}
		String otherId = ((Choice) o).getChoiceID();
		return choiceID == null ? otherId == null : choiceID.equals(otherId);
	}

	@Override
	public int hashCode() {
		return choiceID == null ? 0 : choiceID.hashCode();
	}
}
