package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One delivery cost tier: costs apply from an order price (inclusive) up to another (exclusive),
 * where a "to" of zero means no upper bound. Amounts default to zero.
 */
public class DeliveryCosts implements Serializable {

	private static final long serialVersionUID = 5529113140925046317L;

	private BigDecimal from = BigDecimal.ZERO;
	private BigDecimal to = BigDecimal.ZERO;
	private BigDecimal costs = BigDecimal.ZERO;

	public BigDecimal getFrom() {
		return from;
	}

	public void setFrom(BigDecimal from) {
		this.from = from;
	}

	public BigDecimal getTo() {
		return to;
	}

	public void setTo(BigDecimal to) {
		this.to = to;
	}

	public BigDecimal getCosts() {
		return costs;
	}

	public void setCosts(BigDecimal costs) {
		this.costs = costs;
	}
}
