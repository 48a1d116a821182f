/*
 * Holds what a voucher check returns: the code, its type, an optional required product and the
 * monetary values. All amounts start at BigDecimal.ZERO, so an amount the service leaves out reads
 * as zero rather than null. The class only stores these values; the setters copy their arguments
 * in as given, and getters exist for only some fields.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A checked voucher. Amounts the service leaves out are zero.
 */
public class Voucher implements Serializable {

	/**
	 * Changing this value makes previously serialized vouchers fail to load.
	 */
	private static final long serialVersionUID = 1288412307391250816L;

	private String voucherCode = null;
	private String name = null;
	private String voucherDescription = null;
	private String type = null;
	private String productId = null;
	private String startDate = null;
	private String endDate = null;
	/**
	 * These zero defaults hold only until a setter runs; passing null replaces them with null.
	 */
	private BigDecimal minimumAmount = BigDecimal.ZERO;
	private BigDecimal initialCredit = BigDecimal.ZERO;
	private BigDecimal currentCredit = BigDecimal.ZERO;
	private BigDecimal discountAmount = BigDecimal.ZERO;
	private BigDecimal discountPercentage = BigDecimal.ZERO;

	public String getVoucherCode() {
		return voucherCode;
	}

	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVoucherDescription(String voucherDescription) {
		this.voucherDescription = voucherDescription;
	}

	/**
	 * "1" a credit voucher, "2" a discount code.
	 */
	public String getType() {
		// Compared as text, so the value must be exactly "1" or "2" without surrounding spaces.
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The size id of the product the voucher needs in the cart, or null.
	 */
	public String getProductId() {
		// null when the voucher needs no particular product.
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public BigDecimal getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(BigDecimal minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public BigDecimal getInitialCredit() {
		return initialCredit;
	}

	public void setInitialCredit(BigDecimal initialCredit) {
		this.initialCredit = initialCredit;
	}

	public BigDecimal getCurrentCredit() {
		return currentCredit;
	}

	public void setCurrentCredit(BigDecimal currentCredit) {
		this.currentCredit = currentCredit;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public BigDecimal getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(BigDecimal discountPercentage) {
		this.discountPercentage = discountPercentage;
	}
}
