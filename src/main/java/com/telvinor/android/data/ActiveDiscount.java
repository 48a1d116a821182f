package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A discount together with the amount it gives on the current cart, as collected by
 * CartTools.calculateAllDiscounts.
 */
public class ActiveDiscount implements Serializable {

	private static final long serialVersionUID = 4175622109833721841L;

	private final Discount discount;
	private final BigDecimal amount;

	public ActiveDiscount(Discount discount, BigDecimal amount) {
		this.discount = discount;
		this.amount = amount;
	}
}
