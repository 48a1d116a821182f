/*
 * Models a menu product: its sizes, the currently selected size, chosen options, availability
 * windows and a remark. setSizesList preselects the first size, and price, equality and the id
 * string all read through selectedSize. getProductSizesByMethod filters sizes by a delivery-method
 * code in which 2 means both, and setSelectedSize(int,int) indexes into that filtered list.
 * checkAvailableWithinDeliveryTime tests a requested time against daily windows, using 7:00 as the
 * boundary between days.
 */
package com.telvinor.android.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Product implements Serializable {
    private static final long serialVersionUID = -6453378367605313983L;
    private String name;
    /**
     * Transient, so it is not serialized and comes back null after deserialization.
     */
    private transient String remark;
    private String photourl;
    private ArrayList<ProductSize> sizesList;
    /**
     * Starts empty rather than null; setSelectedChoices may still replace it with null, which
     * equals and getProductAndChoicesIds both handle.
     */
    private ArrayList<Choice> selected_choices = new ArrayList<>();
    private ArrayList<DeliveryWindow> productTimes;
    // Currently selected ProductSize
    private ProductSize selectedSize;
    private String categoryName;

    public static String ONLY_DELIVERY = "1";
    public static String DELIVERY_AND_PICKUP = "2";
    public static String ONLY_PICKUP = "3";

    public Product() {
    }

    /**
     * Defaults to true until a setter says otherwise.
     */
    private boolean available = true;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setSelectedChoices(ArrayList<Choice> selected_choices) {
        this.selected_choices = selected_choices;
    }

    public ArrayList<Choice> getSelectedChoices() {
        return selected_choices;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean getAvailable() {
        return this.available;
    }

    public void setAvailabilityTimes(ArrayList<DeliveryWindow> productTimes) {
        this.productTimes = productTimes;
    }

    public ArrayList<DeliveryWindow> getAvailabilityTimes() {
        return productTimes;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Returns ZERO when no size is selected, when the mode is neither 1 nor 3, or when the
     * matching price is unset. For example, mode 3 with pickupPrice 4.50 gives 4.50, and mode 2
     * gives 0.
     */
    public BigDecimal getPrice(int deliveryMode) {
        // 1 = delivery, 3 = pickup
        if (selectedSize != null && deliveryMode == 1 && selectedSize.getDeliveryPrice() != null) {
            return selectedSize.getDeliveryPrice();
        } else if (selectedSize != null && deliveryMode == 3 && selectedSize.getPickupPrice() != null) {
            return selectedSize.getPickupPrice();
        } else {
            return BigDecimal.ZERO;
        }
    }

    public ArrayList<ProductSize> getSizesList() {
        return sizesList;
    }

    /**
     * sizesList must not be null. Replacing the list always resets the selection to its first
     * entry, or to null when the list is empty.
     */
    public void setSizesList(ArrayList<ProductSize> sizesList) {
        this.sizesList = sizesList;
        if (!sizesList.isEmpty()) {
            selectedSize = sizesList.get(0);
        } else {
            selectedSize = null;
        }
    }

    /**
     * Two products match when their selected sizes have the same size id, equal side-dish lists
     * and equal choice lists. Both products must have a selected size, or this throws
     * NullPointerException. The remark, name and availability are not compared.
     */
    @Override
    public boolean equals(Object product) {
        boolean sameSame = false;

        if (product != null && product instanceof Product) {
            Product p = (Product) product;

            sameSame = p.getSelectedSize().getSizeid().equals(selectedSize.getSizeid());

            // Size selected. Check if there are sidedishes. If so they need to
            // be the same.
            if (sameSame) {
                boolean hasSizeSidedishes = p.getSelectedSize().getSidedishesList() != null
                                            && getSelectedSize().getSidedishesList() != null;
                if (hasSizeSidedishes) {
                    sameSame = p.getSelectedSize().getSidedishesList().equals(getSelectedSize().getSidedishesList());

                    // A choice selected? Is it the same one?
                    if (sameSame) {
                        boolean hasChoice = selected_choices != null && p.getSelectedChoices() != null;
                        if (hasChoice) {
                            sameSame = selected_choices.equals(p.getSelectedChoices());
                        } else {
                            // Two of them could be null, so check each one
                            sameSame = selected_choices == null && p.getSelectedChoices() == null;
                        }
                    }
                } else {
                    // Two of them could be null, so check each one
                    sameSame = p.getSelectedSize().getSidedishesList() == null
                               && getSelectedSize().getSidedishesList() == null;
                }
            }
        }
        return sameSame;
    }

    @Override
    public int hashCode() {
        // Hashes only the selected size id. Products that are equal share that id, so they get the
        // same hash; with no size or no id, the hash is 0.
        if (selectedSize == null || selectedSize.getSizeid() == null) {
            return 0;
        }
        return selectedSize.getSizeid().hashCode();
    }

    public ProductSize getSelectedSize() {
        return this.selectedSize;
    }

    public void setSelectedSize(ProductSize size) {
        this.selectedSize = size;
    }

    /**
     * The index refers to the filtered list. For sizes with methods "1", "2" and "3" and
     * deliveryMethod 3, the filtered list is [the "2" size, the "3" size], so index 1 selects the
     * "3" size. An index past the end leaves the selection unchanged, and a negative index throws.
     */
    public void setSelectedSize(int index, int deliveryMethod) {
        ArrayList<ProductSize> sizes = this.getProductSizesByMethod(deliveryMethod);
        if (index < sizes.size()) {
            this.selectedSize = sizes.get(index);
        }
    }

    /**
     * Keeps the sizes whose code is 2 or equals the requested method, preserving their order and
     * skipping sizes with a null code. sizesList must be set, and a non-numeric code throws
     * NumberFormatException.
     */
    public ArrayList<ProductSize> getProductSizesByMethod(int currentDeliveryMethod) {
        ArrayList<ProductSize> sizes = new ArrayList<>();
        for (ProductSize size : this.sizesList) {
            // 2 = available for both delivery and pickup
            if (size.getDeliveryMethod() == null) {
                continue;
            } else if (Integer.parseInt(size.getDeliveryMethod()) == 2
                       || Integer.parseInt(size.getDeliveryMethod()) == currentDeliveryMethod) {
                sizes.add(size);
            }
        }
        return sizes;
    }

    /**
     * Returns null when any window contains deliveryTimeCal, boundaries included. Otherwise it
     * returns every window that missed, as "HH:mm - HH:mm" joined by ", ", for example "11:00 -
     * 14:00, 17:00 - 22:00". It throws ParseException if a window time is not in HH:mm:ss form.
     */
    public String checkAvailableWithinDeliveryTime(Calendar calNowUser,
                                                   Calendar deliveryTimeCal) throws ParseException {
        DateFormat dateFormatComplex1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat dateFormatSimpleTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String deliveryTimesProduct = null;
        Boolean productAvailable = false;

        for (DeliveryWindow productTime : this.getAvailabilityTimes()) {
            Calendar calja;
            Calendar calqa;
            // The parsed clock time is moved onto the user's current date before the 7:00 shift is
            // applied.
            calja = Calendar.getInstance();
            calja.setTime(dateFormatComplex1.parse(productTime.getStartTime()));
            calja.set(Calendar.YEAR, calNowUser.get(Calendar.YEAR));
            calja.set(Calendar.MONTH, calNowUser.get(Calendar.MONTH));
            calja.set(Calendar.DATE, calNowUser.get(Calendar.DATE));

            // A day runs from 7am to 7am, so shift the time by a day
            // when it falls on the other side of 7am than now
            if (calja.get(Calendar.HOUR_OF_DAY) < 7 && calNowUser.get(Calendar.HOUR_OF_DAY) >= 7) {
                calja.add(Calendar.DAY_OF_MONTH, 1);
            } else if (calja.get(Calendar.HOUR_OF_DAY) >= 7 && calNowUser.get(Calendar.HOUR_OF_DAY) < 7) {
                calja.add(Calendar.DAY_OF_MONTH, -1);
            }

            calqa = Calendar.getInstance();
            calqa.setTime(dateFormatComplex1.parse(productTime.getEndTime()));
            calqa.set(Calendar.YEAR, calNowUser.get(Calendar.YEAR));
            calqa.set(Calendar.MONTH, calNowUser.get(Calendar.MONTH));
            calqa.set(Calendar.DATE, calNowUser.get(Calendar.DATE));

            // Example: at 22:00, a window from 23:00 to 02:00 gets its end moved to the next day,
            // so the window spans midnight. At 03:00, the same window's start moves to the
            // previous day instead.
            if (calqa.get(Calendar.HOUR_OF_DAY) < 7 && calNowUser.get(Calendar.HOUR_OF_DAY) >= 7) {
                calqa.add(Calendar.DAY_OF_MONTH, 1);
            } else if (calqa.get(Calendar.HOUR_OF_DAY) >= 7 && calNowUser.get(Calendar.HOUR_OF_DAY) < 7) {
                calqa.add(Calendar.DAY_OF_MONTH, -1);
            }

            if (!deliveryTimeCal.getTime().before(calja.getTime())
                && !deliveryTimeCal.getTime().after(calqa.getTime())) {
                productAvailable = true;
            } else if (deliveryTimesProduct == null) {
                deliveryTimesProduct = dateFormatSimpleTime.format(calja.getTime())
                                       + " - "
                                       + dateFormatSimpleTime.format(calqa.getTime());
            } else {
                deliveryTimesProduct = deliveryTimesProduct
                                       + ", "
                                       + dateFormatSimpleTime.format(calja.getTime())
                                       + " - "
                                       + dateFormatSimpleTime.format(calqa.getTime());
            }
        }
        // A single matching window overrides every mismatch collected in the loop. With no windows
        // at all, the result is also null.
        if (productAvailable) {
            deliveryTimesProduct = null;
        }
        return deliveryTimesProduct;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Joins the selected size id with each choice id. Size "12" with choices "5" and "7" gives
     * "12,5,7". A size must be selected.
     */
    public String getProductAndChoicesIds() {
        String productAndChoicesId = selectedSize.getSizeid();
        if (selected_choices != null) {
            for (Choice ch : selected_choices) {
                productAndChoicesId += "," + ch.getChoiceID();
            }
        }
        return productAndChoicesId;
    }
}
