/*
 * Groups a list of postcodes with their delivery cost entries and a minimum order amount. It is a
 * serializable holder whose fields all start null; lists are stored and returned by reference.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class PostcodeArea implements Serializable  {
	
	private static final long serialVersionUID = -251821018296923288L; 
	
	private ArrayList<String> 		postcodeList		= null;
	
	private ArrayList<DeliveryCosts> deliveryCosts 	= null;
	
	private BigDecimal 				minimumAmount 		= null;
	
	public ArrayList<String> getPostcodeList() {
		return postcodeList;
	}
	
	public ArrayList<DeliveryCosts> getDeliveryCosts() {
		return deliveryCosts;
	}


	public BigDecimal getMinimumAmount() {
		return minimumAmount;
	}
	
	public void setPostcodeList(ArrayList<String> postcodeList) {
		this.postcodeList = postcodeList;
	}
	
	public void setDeliveryCosts(ArrayList<DeliveryCosts> deliveryCosts) {
		this.deliveryCosts = deliveryCosts;
	}
	
	public void setMinimumAmount(BigDecimal minimumAmount) {
		this.minimumAmount = minimumAmount;
	}
	

	

}
