/*
 * Holds the food facts of one size or choice as a serializable value, with money amounts as
 * BigDecimal and measures as double. Both id lists start as empty lists and the BigDecimal amounts
 * as zero, so readers of an untouched object need no null checks, though the setters accept null.
 * hasFoodAInfo is the only method with logic, and it decides from the two lists and the nutrition
 * text alone.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Allergens, additives, nutrition facts and the extra product facts (caffeine, alcohol, deposit,
 * volume and unit prices) of a product size or choice. Numbers left unset are zero.
 */
public class FoodInformation implements Serializable {

	private static final long serialVersionUID = 3390174412278516021L;

	/**
	 * These lists start empty rather than null, so hasFoodAInfo is false for a fresh object; a
	 * null passed to a setter is also handled there.
	 */
	private List<String> allergensIdList = new ArrayList<String>();
	private List<String> additivesIdList = new ArrayList<String>();
	private String nutritionFacts = null;
	private double caffeine = 0;
	private double alcoholPerVolume = 0;
	private double volumePerLitre = 0;
	private double volumePerKilogram = 0;
	/**
	 * Delivery and pickup unit prices are kept apart, like the two prices of a choice, and a
	 * caller picks the pair that matches its ordering mode.
	 */
	private BigDecimal bottleDeposit = BigDecimal.ZERO;
	private BigDecimal costPerLitreDelivery = BigDecimal.ZERO;
	private BigDecimal costPerLitrePickup = BigDecimal.ZERO;
	private BigDecimal costPerGramDelivery = BigDecimal.ZERO;
	private BigDecimal costPerGramPickup = BigDecimal.ZERO;

	public List<String> getAllergensIdList() {
		return allergensIdList;
	}

	public void setAllergensIdList(List<String> allergensIdList) {
		this.allergensIdList = allergensIdList;
	}

	public List<String> getAdditivesIdList() {
		return additivesIdList;
	}

	public void setAdditivesIdList(List<String> additivesIdList) {
		this.additivesIdList = additivesIdList;
	}

	public String getNutritionFacts() {
		return nutritionFacts;
	}

	public void setNutritionFacts(String nutritionFacts) {
		this.nutritionFacts = nutritionFacts;
	}

	public double getCaffeine() {
		return caffeine;
	}

	public void setCaffeine(double caffeine) {
		this.caffeine = caffeine;
	}

	public double getAlcoholPerVolume() {
		return alcoholPerVolume;
	}

	public void setAlcoholPerVolume(double alcoholPerVolume) {
		this.alcoholPerVolume = alcoholPerVolume;
	}

	public double getVolumePerLitre() {
		return volumePerLitre;
	}

	public void setVolumePerLitre(double volumePerLitre) {
		this.volumePerLitre = volumePerLitre;
	}

	public double getVolumePerKilogram() {
		return volumePerKilogram;
	}

	public void setVolumePerKilogram(double volumePerKilogram) {
		this.volumePerKilogram = volumePerKilogram;
	}

	public BigDecimal getBottleDeposit() {
		return bottleDeposit;
	}

	public void setBottleDeposit(BigDecimal bottleDeposit) {
		this.bottleDeposit = bottleDeposit;
	}

	public BigDecimal getCostPerLitreDelivery() {
		return costPerLitreDelivery;
	}

	public void setCostPerLitreDelivery(BigDecimal costPerLitreDelivery) {
		this.costPerLitreDelivery = costPerLitreDelivery;
	}

	public BigDecimal getCostPerLitrePickup() {
		return costPerLitrePickup;
	}

	public void setCostPerLitrePickup(BigDecimal costPerLitrePickup) {
		this.costPerLitrePickup = costPerLitrePickup;
	}

	public BigDecimal getCostPerGramDelivery() {
		return costPerGramDelivery;
	}

	public void setCostPerGramDelivery(BigDecimal costPerGramDelivery) {
		this.costPerGramDelivery = costPerGramDelivery;
	}

	public BigDecimal getCostPerGramPickup() {
		return costPerGramPickup;
	}

	public void setCostPerGramPickup(BigDecimal costPerGramPickup) {
		this.costPerGramPickup = costPerGramPickup;
	}

	/**
	 * True when there is anything for the food information dialog to show: allergens, additives
	 * or nutrition facts.
	 */
	public boolean hasFoodAInfo() {
		// Caffeine, alcohol, volumes, deposit and unit prices are not consulted, so an object
		// holding only a deposit returns false. Nutrition text of only spaces, such as "  ", also
		// counts as empty after trim.
		return (allergensIdList != null && !allergensIdList.isEmpty())
				|| (additivesIdList != null && !additivesIdList.isEmpty())
				|| (nutritionFacts != null && nutritionFacts.trim().length() > 0);
	}
}
