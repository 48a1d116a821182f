/*
 * Holds one discount rule as a serializable bean: a type code, texts, a weekday, money values, a
 * product number, two flags, a minimum amount, a delivery mode and nested groups of ids. Setters
 * only store values, except setDeliveryMode, which parses its string argument. equals and hashCode
 * are built from the same eleven fields, so two discounts that are equal always hash alike.
 * minimumamount and deliveryMode are left out of both, so discounts that differ only in those
 * count as equal.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Discount implements Serializable {

    private static final long 		serialVersionUID 			= 288947699812152132L;
	
	private String 					weekday;
	private String 					type 						= null;
	private String 					name 						= null;
	private String 					description 				= null;
	private BigDecimal 				price 						= null;
	private BigDecimal 				amount 						= null;
	private BigDecimal 				percentage 					= null;
	private String					product_number 				= null;
	private boolean 				repeat 						= false;
	private boolean 				calculate_sidedishes 		= true;
	private BigDecimal 				minimumamount 				= null;
	/**
	 * Defaults to 2, the code that Product.getProductSizesByMethod treats as both delivery and
	 * pickup.
	 */
	private int 					deliveryMode				= 2;
	
	/**
	 * String codes meant for the type field; setType stores any string and does not check it
	 * against these.
	 */
	public static final String 		TYPE_PRODUCT 				= "1";
	public static final String 		TYPE_NTH_PRODUCT 			= "2";
	public static final String 		TYPE_COMBINATION 			= "3";
	public static final String 		TYPE_ORDER 					= "4";

	
	/**
	 * Starts as an empty list rather than null. The setter keeps the caller's list and the getter
	 * returns the internal one, so edits made through either reference change this discount's
	 * equality and hash.
	 */
	private ArrayList<ArrayList<String>> id_groups 				= new ArrayList<ArrayList<String>>();
	
	public String getWeekday() {
		return this.weekday;
	}
	
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	
	
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setName(String name) {
		
		this.name = name;
	}
	
	public String getName() {
		
		return this.name;
	}
	
	public void setDescription(String description) {
		
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setPrice(BigDecimal price) {
		
		this.price = price;
	}
	
	public BigDecimal getPrice() {
		
		return this.price;
	}
	
	public void setAmount(BigDecimal amount) {
		
		this.amount = amount;
	}
	
	public BigDecimal getAmount() {
		
		return this.amount;
	}
	
	
	public void setPercentage(BigDecimal percentage) {
		
		this.percentage = percentage;
	}
	
	public BigDecimal getPercentage() {
		
		return this.percentage;
	}
	
	
	public void setProductNumber(String product_number) {
		
		this.product_number = product_number;
	}
	
	public String getProductNumber() {
		
		return this.product_number;
	}
	
	public void setRepeat(boolean repeat) {
		
		this.repeat = repeat;
	}
	
	public boolean repeat() {
		
		return this.repeat;
	}
	
	public void setIDGroups(ArrayList<ArrayList<String>> id_groups) {
		
		this.id_groups = id_groups;
	}
	
	public ArrayList<ArrayList<String>> getIDGroups() {
		
		return this.id_groups;
	}
	
	public void setCalculateSideDishes(boolean calculate_sidedishes) {
		
		this.calculate_sidedishes = calculate_sidedishes;
	}
	
	public boolean calculateSideDishes() {
		
		return this.calculate_sidedishes;
	}
	
	public void setMinimumAmount(BigDecimal minimumamount) {
		this.minimumamount = minimumamount;
	}
	
	public BigDecimal getMinimumAmount() {
		return this.minimumamount;
	}
	
	public void setDeliveryMode(String deliveryMode) {
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, and in that
		// case the previous mode is kept.
		this.deliveryMode = Integer.parseInt(deliveryMode);
	}
	
	public int getDeliveryMode() {
		return deliveryMode;
	}
	
	@Override
	public boolean equals(Object discount) {
	    // Each object field matches when both sides are null or both are non-null and equal. The
	    // booleans must have the same value. Because BigDecimal.equals also compares scale, an
	    // amount of 1.0 does not match 1.00.
	    boolean sameSame = false;

	    if (discount != null && discount instanceof Discount)
	    {
	    	Discount d = (Discount)discount;
	    	sameSame = 	((d.getName() == null && this.name == null) || (d.getName() != null && this.name != null && d.getName().equals(this.name))) && 
				   		((d.getType() == null && this.type == null) || (d.getType() != null && this.type != null && d.getType().equals(this.type)))  &&
				   		((d.getDescription() == null && this.description == null) || (d.getDescription() != null && this.description != null && d.getDescription().equals(this.description)))  &&
				   		((d.getWeekday() == null && this.weekday == null) || (d.getWeekday() != null && this.weekday != null && d.getWeekday().equals(this.weekday)))  &&
				   		((d.getAmount() == null && this.amount == null) || (d.getAmount() != null && this.amount != null && d.getAmount().equals(this.amount)))  &&
				   		((d.getProductNumber() == null && this.product_number == null) || (d.getProductNumber() != null && this.product_number != null && d.getProductNumber().equals(this.product_number))) &&
				   		((d.getPercentage() == null && this.percentage == null) || (d.getPercentage() != null && this.percentage != null && d.getPercentage().equals(this.percentage))) &&
				   		((d.getPrice() == null && this.price == null) || (d.getPrice() != null && this.price != null && d.getPrice().equals(this.price))) &&
					   	((d.repeat() && this.repeat) || (!d.repeat() && !this.repeat)) &&
				   		((d.calculateSideDishes() && this.calculate_sidedishes) || (!d.calculateSideDishes() && !this.calculate_sidedishes)) &&
				   		((d.getIDGroups() == null && this.id_groups == null) || (d.getIDGroups() != null && this.id_groups != null && d.getIDGroups().equals(this.id_groups))) ;
	    	return sameSame;
	    }
	    else
	    	return false;
	}
	
	@Override
	public int hashCode() {
		// Folds the same eleven fields as equals with the usual 31-multiplier pattern, using 0 for
		// null and 1 or 0 for the flags. BigDecimal hashes depend on scale, the same way equals
		// does.
		int result = 17;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		result = 31 * result + (type == null ? 0 : type.hashCode());
		result = 31 * result + (description == null ? 0 : description.hashCode());
		result = 31 * result + (weekday == null ? 0 : weekday.hashCode());
		result = 31 * result + (amount == null ? 0 : amount.hashCode());
		result = 31 * result + (product_number == null ? 0 : product_number.hashCode());
		result = 31 * result + (percentage == null ? 0 : percentage.hashCode());
		result = 31 * result + (price == null ? 0 : price.hashCode());
		result = 31 * result + (repeat ? 1 : 0);
		result = 31 * result + (calculate_sidedishes ? 1 : 0);
		result = 31 * result + (id_groups == null ? 0 : id_groups.hashCode());
		return result;
	}
	
	
	
}
