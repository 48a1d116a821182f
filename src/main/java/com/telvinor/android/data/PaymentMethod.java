/*
 * Describes one payment option by a string id plus fixed and percentage cost components. The
 * static int codes name the known payment types, but id is a String, so any comparison against
 * them needs a conversion.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class PaymentMethod implements Serializable { 
	private static final long serialVersionUID = -4136451535640230517L;

	
	/**
	 * The codes are not contiguous and are not ordered by value; for example, 13 is declared after
	 * 16. Look each one up by name rather than by position.
	 */
	public static final int 			PAYMENT_CASH 			= 0;
	public static final int 			PAYMENT_PIN_HOME 		= 2;
	public static final int 			PAYMENT_IDEAL 			= 3;
	public static final int 			PAYMENT_CC_HOME 		= 4;
	public static final int 			PAYMENT_CREDITCARD 		= 6;
	public static final int 			PAYMENT_SOFORT 			= 15;
	public static final int 			PAYMENT_MRCASH 			= 16;
	public static final int 			PAYMENT_VOUCHER 		= 13;
	public static final int 			PAYMENT_PAYPAL 			= 18;
	public static final int 			PAYMENT_BC_HOME 		= 20;
	public static final int 			PAYMENT_PAYU 			= 31;
	public static final int 			PAYMENT_ANDROID_PAY 	= 30;
	
	private String 			id;		
	/**
	 * Both cost fields are null until set. Callers must handle null before doing arithmetic with
	 * them.
	 */
	private BigDecimal 		fixedCosts; 
	private BigDecimal 		percentageCosts;
	
	public PaymentMethod () {
		
	}
	
	
	
	public String getId() {
		
		return this.id;
	}
	
	public void setId(String id) {
		
		this.id = id;
	}
	
	public BigDecimal getFixedCosts () {
		
		return this.fixedCosts;
	}
	
	public void setFixedCosts (BigDecimal fixedCosts) {
		
		this.fixedCosts = fixedCosts;
	}
	
	
	public BigDecimal getPercentageCosts () {
		
		return this.percentageCosts;
	}
	
	public void setPercentageCosts (BigDecimal percentageCosts) {
		
		this.percentageCosts = percentageCosts;
	}

	
	
	
}
