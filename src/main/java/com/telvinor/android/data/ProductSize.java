/*
 * Describes one orderable size of a product: ids, texts, a delivery-method code, separate delivery
 * and pickup prices, side dishes, an exclusion flag and food information. Price access is keyed by
 * the same codes Product uses, where 1 is delivery and 3 is pickup. shouldExcludeFromMinimum
 * combines this size's own flag with the flags of all choices in its side dishes.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class ProductSize implements Serializable {

    private String name;
    private String sizeid;
    private String productDescription;
    private String deliveryMethod;
    private BigDecimal deliveryPrice;
    private BigDecimal pickupPrice;
    private BigDecimal eachAmount;
    private ArrayList<Sidedish> sidedishesList;
    private boolean isExcludedFromMinimum;
    private FoodInformation foodInformation;

    public String getName() {
        // Never returns null: a null or empty name becomes "".
        if (this.name != null && this.name.length() > 0) {
            return this.name;
        } else {
            return "";
        }
    }

    public void setName(String mName) {
        this.name = mName;
    }

    public String getSizeid() {
        return sizeid;
    }

    public void setSizeid(String mSizeid) {
        this.sizeid = mSizeid;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String mProductDescription) {
        this.productDescription = mProductDescription;
    }

    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(String mDeliveryMethod) {
        this.deliveryMethod = mDeliveryMethod;
    }

    public BigDecimal getDeliveryPrice() {
        return deliveryPrice;
    }

    public void setDeliveryPrice(BigDecimal mDeliveryPrice) {
        this.deliveryPrice = mDeliveryPrice;
    }

    public BigDecimal getPickupPrice() {
        return pickupPrice;
    }

    public void setPickupPrice(BigDecimal mPickupPrice) {
        this.pickupPrice = mPickupPrice;
    }

    /**
     * Returns null for 1 or 3 when that price was never set, unlike Product.getPrice, which
     * substitutes zero. Any other code returns a new zero.
     */
    public BigDecimal getPrice(int deliveryMethod) {
        // 1 = delivery, 3 = pickup
        if (deliveryMethod == 1) {
            return deliveryPrice;
        } else if (deliveryMethod == 3) {
            return pickupPrice;
        } else {
            return new BigDecimal(0);
        }
    }

    /**
     * Codes other than 1 and 3 are ignored, so no price is changed.
     */
    public void setPrice(int deliveryMethod, BigDecimal price) {
        if (deliveryMethod == 1) {
            this.deliveryPrice = price;
        } else if (deliveryMethod == 3) {
            this.pickupPrice = price;
        }
    }

    /**
     * When unset, it returns a new empty list each call, so anything added to that list is not
     * kept.
     */
    public ArrayList<Sidedish> getSidedishesList() {
        if (sidedishesList != null) {
            return sidedishesList;
        } else {
            return new ArrayList<Sidedish>();
        }
    }

    public void setSidedishesList(ArrayList<Sidedish> mSidedishesList) {
        this.sidedishesList = mSidedishesList;
    }

    public BigDecimal getEachAmount() {
        return this.eachAmount;
    }

    public void setEachAmount(BigDecimal eachAmount) {
        this.eachAmount = eachAmount;
    }

    /**
     * True if this size is flagged or any choice of any side dish is flagged. Both loops stop at
     * the first true. For example, an unflagged size whose second side dish has one flagged choice
     * returns true.
     */
    public boolean shouldExcludeFromMinimum() {
        boolean shouldExclude = isExcludedFromMinimum;
        if (this.sidedishesList != null) {
            for (int i = 0; i < this.sidedishesList.size() && !shouldExclude; i++) {
                Sidedish s = this.sidedishesList.get(i);
                if (s.getChoices() != null) {
                    for (int j = 0; j < s.getChoices().size() && !shouldExclude; j++) {
                        Choice c = s.getChoices().get(j);
                        shouldExclude = c.isExcludedFromMinimum();
                    }
                }
            }
        }
        return shouldExclude;
    }

    public boolean isExcludedFromMinimum() {
        return isExcludedFromMinimum;
    }

    public void setExcludedFromMinimum(boolean excludedFromMinimum) {
        isExcludedFromMinimum = excludedFromMinimum;
    }

    public FoodInformation getFoodInformation() {
        return foodInformation;
    }

    public void setFoodInformation(FoodInformation foodInformation) {
        this.foodInformation = foodInformation;
    }

    /**
     * True only when foodInformation is set and its hasFoodAInfo() returns true.
     */
    public boolean hasFoodInformation() {
        if (this.foodInformation != null && this.foodInformation.hasFoodAInfo()) {
            return true;
        }
        return false;
    }
}
