package com.telvinor.android;

import com.telvinor.android.data.ActiveDiscount;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.DeliveryCosts;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.PlasticBag;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.Voucher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static price calculations for the shopping cart. Order mode 1 is delivery, and order mode 3
 * turns off every excludedFromMinimum check.
 */
public class CartTools {

	/**
	 * Calculate the total price of a given product list for a specific card
	 * 
	 * @param restaurant
	 *            the current restaurant
	 * @param orderMode
	 *            the current order mode
	 * @param includeVoucher
	 *            True, if the voucher discount should be subtracted
	 * @param paymentMethodId
	 *            the current payment method id
	 * @return the total price for the shopping cart with all costs
	 */
	public static BigDecimal calculateOrderTotal(Restaurant restaurant, int orderMode, boolean includeVoucher, int paymentMethodId) {

		// The steps run in a fixed order because each one reads the running price. Bag costs use
		// the cart price, and the delivery tier uses the price after discounts. The voucher uses
		// the price after delivery, and transaction costs use the final price.
		BigDecimal currentCartPrice = CartTools.calculateCartTotal(restaurant.getCart(), orderMode, false);
		currentCartPrice = currentCartPrice.add(CartTools.calculatePlasticBagCosts(restaurant.getPlasticBag(),
				restaurant.getCart().size(), orderMode, currentCartPrice));
		// Discounts are taken over the whole cart, with no minimum exclusion, and no active
		// discounts are recorded.
		currentCartPrice = currentCartPrice.subtract(CartTools.calculateAllDiscounts(restaurant, null, orderMode, false));

		// add costs only for delivery
		if (restaurant.getDeliveryCosts() != null && orderMode == 1) {
			currentCartPrice = currentCartPrice.add(CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), currentCartPrice));
		}

		// get final voucher discount
		if (includeVoucher) {
			currentCartPrice = currentCartPrice.subtract(CartTools.calculateVoucherDiscountAmount(restaurant.getVoucher(),
					restaurant.getCart(), currentCartPrice));
		}

		// get extra transaction costs
		currentCartPrice = currentCartPrice.add(CartTools.calculateTransactionCosts(restaurant.getPaymentMethods(), paymentMethodId,
				currentCartPrice));

		return currentCartPrice;
	}
	
	
	/**
	 * This is the cart minus discounts minus the voucher, with the voucher always applied. Bag,
	 * delivery and transaction costs are left out.
	 */
	public static BigDecimal calculateOrderTotalForTracking(Restaurant restaurant, int orderMode) {

		BigDecimal currentCartPrice = CartTools.calculateCartTotal(restaurant.getCart(), orderMode, false);
		currentCartPrice = currentCartPrice.subtract(CartTools.calculateAllDiscounts(restaurant, null, orderMode, false));

		// get final voucher discount
		currentCartPrice = currentCartPrice.subtract(CartTools.calculateVoucherDiscountAmount(restaurant.getVoucher(),
					restaurant.getCart(), currentCartPrice));

		return currentCartPrice;
	}

	/**
	 * Calculate the total price of all given products including choices
	 * 
	 * @param productList
	 *            the product list
	 * @param orderMode
	 *            the current order mode
	 * @param isWithMinimumExclusion
	 *            True, if the products with "excludedFromMinimum" flag should be excluded
	 * @return the total price of all products
	 */
	public static BigDecimal calculateCartTotal(List<Product> productList, int orderMode, boolean isWithMinimumExclusion) {

		BigDecimal price = BigDecimal.ZERO;

		// A null list gives zero.
		if (productList != null) {

			for (Product p : productList) {

				if (orderMode != 3) {

					if (isWithMinimumExclusion) {
						if (p.getSelectedSize().isExcludedFromMinimum()) {
							continue;
						}
					}

				}

				BigDecimal curprice;
				BigDecimal subtotal = p.getPrice(orderMode);

				if (p.getSelectedChoices() != null) {

					for (Choice c : p.getSelectedChoices()) {

						if (orderMode != 3) {

							if (isWithMinimumExclusion && c.isExcludedFromMinimum()) {
								continue;
							}

						}

						curprice = c.getPrice(orderMode);
						subtotal = subtotal.add(curprice);

					}
				}

				price = price.add(subtotal);
			}

		}

		return price;
	}

	/**
	 * Calculate the amount of all discounts for a given product list
	 * 
	 * @param restaurant
	 *            the current restaurant
	 * @param activeDiscounts
	 *            The list to add discounts which are active (or null if not necessary)
	 * @param orderMode
	 *            the current order mode
	 * @param isWithMinimumExclusion
	 *            True, if the products with "excludedFromMinimum" flag should be excluded
	 * @return Amount of all available discounts
	 */
	public static BigDecimal calculateAllDiscounts(Restaurant restaurant, List<ActiveDiscount> activeDiscounts, int orderMode, boolean isWithMinimumExclusion) {

		ArrayList<Product> products = restaurant.getCart();
		List<Discount> discounts = restaurant.getDiscounts();

		BigDecimal totalDiscount = BigDecimal.ZERO;

		if (products != null && discounts != null) {

			for (Discount d : discounts) {

				// Delivery mode 2 applies the discount in every order mode. Unknown type codes add
				// nothing.
				if (d.getDeliveryMode() == 2 || d.getDeliveryMode() == orderMode) {

					if (d.getType().equals("1")) {
						totalDiscount = totalDiscount.add(calculateDiscountTypeProduct(d, activeDiscounts, products, orderMode, isWithMinimumExclusion));
					} else if (d.getType().equals("2")) {
						totalDiscount = totalDiscount.add(calculateDiscountTypeNth(d, activeDiscounts, products, orderMode, isWithMinimumExclusion));
					} else if (d.getType().equals("3")) {
						totalDiscount = totalDiscount.add(calculateDiscountTypeCombination(d, activeDiscounts, products, orderMode, isWithMinimumExclusion));
					} else if (d.getType().equals("4")) {
						totalDiscount = totalDiscount.add(calculateDiscountTypeOrder(d, activeDiscounts, restaurant, orderMode, isWithMinimumExclusion));
					}

				}

			}

		}

		return totalDiscount;
	}

	/**
	 * Gives one discount for each cart product whose size id is in any id group. The product
	 * number caps how many matches are discounted, and null means no cap. Once the cap is reached,
	 * giveDiscounts ends all three loops.
	 */
	private static BigDecimal calculateDiscountTypeProduct(Discount discount, List<ActiveDiscount> activeDiscountList, List<Product> cart, int orderMode, boolean isWithMinimumExclusion) {

		BigDecimal totalDiscountAmount = BigDecimal.ZERO;
		int discounts_given = 0;
		boolean giveDiscounts = true;

		ArrayList<ArrayList<String>> productIds = discount.getIDGroups();

		// id groups needs to be set
		if (productIds != null && productIds.size() > 0) {
			for (ArrayList<String> currentProductIds : productIds) {

				if (!giveDiscounts)
					break;

				for (String currentId : currentProductIds) {

					if (!giveDiscounts)
						break;

					for (Product p : cart) {

						if (orderMode != 3) {

							if (isWithMinimumExclusion) {
								if (p.getSelectedSize().shouldExcludeFromMinimum()) {
									continue;
								}
							}

						}

						if (!giveDiscounts)
							break;

						if (p.getSelectedSize().getSizeid().equals(currentId)) {

							BigDecimal total_price = p.getPrice(orderMode);

							if (p.getSelectedChoices() != null && discount.calculateSideDishes()) {

								for (Choice extra : p.getSelectedChoices()) {
									total_price = total_price.add(extra.getPrice(orderMode));
								}

							}

							BigDecimal discountAmount = calculateSingleDiscountAmount(discount, total_price);
							totalDiscountAmount = totalDiscountAmount.add(discountAmount);

							// add active discount to list (if exists)
							if (discountAmount.compareTo(BigDecimal.ZERO) > 0 && activeDiscountList != null) {
								activeDiscountList.add(new ActiveDiscount(discount, discountAmount));
							}

							// stop once the maximum number of discounted products is reached
							discounts_given++;
							if (discount.getProductNumber() != null && discounts_given >= Integer.parseInt(discount.getProductNumber())) {
								giveDiscounts = false;
							}
						}
					}
				}
			}
		}

		return totalDiscountAmount;
	}

	/**
	 * Product number must be a non-null integer string here. Matching prices are sorted ascending
	 * and the cheapest are discounted. With product number 3 and five matches priced 4, 5, 6, 7,
	 * 8, only 4 is discounted. With repeat and six matches, 4 and 5 are discounted, since entry pi
	 * needs (pi+1)*3 prices.
	 */
	private static BigDecimal calculateDiscountTypeNth(Discount discount, List<ActiveDiscount> activeDiscountList, List<Product> cart, int orderMode, boolean isWithMinimumExclusion) {

		BigDecimal totalDiscountAmount = BigDecimal.ZERO;
		ArrayList<ArrayList<String>> productIds = discount.getIDGroups();
		ArrayList<BigDecimal> productPrices = new ArrayList<BigDecimal>();

		for (ArrayList<String> currentProdIds : productIds) {

			for (String currentId : currentProdIds) {

				for (Product p : cart) {

					if (orderMode != 3) {

						if (isWithMinimumExclusion) {
							if (p.getSelectedSize().shouldExcludeFromMinimum()) {
								continue;
							}
						}

					}

					if (!p.getSelectedSize().getSizeid().equals(currentId))
						continue;

					BigDecimal totalPrice = p.getSelectedSize().getPrice(orderMode);

					if (p.getSelectedChoices() != null && discount.calculateSideDishes()) {
						for (Choice extra : p.getSelectedChoices()) {
							totalPrice = totalPrice.add(extra.getPrice(orderMode));
						}
					}

					productPrices.add(totalPrice);
					Collections.sort(productPrices);
				}
			}
		}

		Boolean more = true;

		for (int pi = 0; productPrices.size() >= (pi + 1) * Integer.parseInt(discount.getProductNumber().trim()) && more; pi++) {
			BigDecimal discountAmount = calculateSingleDiscountAmount(discount, productPrices.get(pi));
			totalDiscountAmount = totalDiscountAmount.add(discountAmount);

			// add active discount to list (if exists)
			if (discountAmount.compareTo(BigDecimal.ZERO) > 0 && activeDiscountList != null) {
				activeDiscountList.add(new ActiveDiscount(discount, discountAmount));
			}

			if (!discount.repeat()) {
				more = false;
			}
		}

		return totalDiscountAmount;
	}

	/**
	 * Works on a copy, so the restaurant's cart list is left unchanged. Each pass anchors on the
	 * first remaining product and takes one product per id group. The set counts only if every
	 * group is filled and the anchor's size id is among them; otherwise the anchor is dropped.
	 * Every pass removes at least one product, so the loop ends.
	 */
	private static BigDecimal calculateDiscountTypeCombination(Discount discount, List<ActiveDiscount> activeDiscountList, ArrayList<Product> cart, int orderMode, boolean isWithMinimumExclusion) {

		BigDecimal totalDiscountAmount = BigDecimal.ZERO;
		ArrayList<ArrayList<String>> productIds = discount.getIDGroups();
		ArrayList<Product> cart_copy = (ArrayList<Product>) cart.clone();

		while (cart_copy.size() > 0) {

			List<Product> pos_comb = new ArrayList<Product>();
			boolean found_current_product = false;
			ArrayList<Product> temp_vector = (ArrayList<Product>) cart_copy.clone();

			for (List<String> currentProdIds : productIds) {

				boolean possible_combination = false;

				for (int x = 0; x < temp_vector.size(); x++) {

					Product current_product = temp_vector.get(x);

					for (String currId : currentProdIds) {

						// Matching is by size id, so any product sharing the anchor's id marks the
						// anchor as found.
						if (current_product.getSelectedSize().getSizeid().equals(currId) && current_product.getSelectedSize().getSizeid().equals(cart_copy.get(0).getSelectedSize().getSizeid())) {

							pos_comb.add(current_product);
							temp_vector.remove(x);
							found_current_product = true;
							possible_combination = true;
							break;

						} else if (current_product.getSelectedSize().getSizeid().equals(currId)) {

							pos_comb.add(current_product);
							temp_vector.remove(x);
							possible_combination = true;
							break;

						}

					}

					if (possible_combination)
						break;

				}

			}

			if (pos_comb.size() == productIds.size() && found_current_product) {

				BigDecimal total_price = BigDecimal.ZERO;

				for (Product p : pos_comb) {

					if (orderMode != 3) {

						if (isWithMinimumExclusion) {
							if (p.getSelectedSize().shouldExcludeFromMinimum()) {
								cart_copy.remove(0);
								continue;
							}
						}

					}

					BigDecimal total = p.getPrice(orderMode);

					if (p.getSelectedChoices() != null && discount.calculateSideDishes()) {
						for (Choice extra : p.getSelectedChoices()) {
							total = total.add(extra.getPrice(orderMode));
						}
					}

					total_price = total_price.add(total);

					// Removes one entry with the same size id, so each cart entry joins at most
					// one combination.
					for (Product copy : cart_copy) {
						if (p.getSelectedSize().getSizeid().equals(copy.getSelectedSize().getSizeid())) {
							cart_copy.remove(copy);
							break;
						}
					}

				}

				// The discount is applied once to the summed price of the whole combination.
				BigDecimal discountAmount = calculateSingleDiscountAmount(discount, total_price);
				totalDiscountAmount = totalDiscountAmount.add(discountAmount);

				// add active discount to list (if exists)
				if (discountAmount.compareTo(BigDecimal.ZERO) > 0 && activeDiscountList != null) {
					activeDiscountList.add(new ActiveDiscount(discount, discountAmount));
				}

			} else {
				cart_copy.remove(0);
			}

		}

		return totalDiscountAmount;
	}

	private static BigDecimal calculateDiscountTypeOrder(Discount discount, List<ActiveDiscount> activeDiscountList, Restaurant restaurant, int orderMode, boolean isWithMinimumExclusion) {

		BigDecimal totalDiscountAmount = BigDecimal.ZERO;

		if (restaurant.getCart().size() > 0) {

			BigDecimal totalPrice = CartTools.calculateCartTotal(restaurant.getCart(), orderMode, isWithMinimumExclusion);
			totalPrice = totalPrice.add(CartTools.calculatePlasticBagCosts(restaurant.getPlasticBag(), restaurant.getCart().size(), orderMode, totalPrice));

			// The minimum is compared with cart plus bag costs, before other discounts. A null
			// minimum always qualifies.
			if (discount.getMinimumAmount() == null || totalPrice.compareTo(discount.getMinimumAmount()) >= 0) {

				BigDecimal discountAmount = calculateSingleDiscountAmount(discount, totalPrice);
				totalDiscountAmount = totalDiscountAmount.add(discountAmount);

				// add active discount to list (if exists)
				if (discountAmount.compareTo(BigDecimal.ZERO) > 0 && activeDiscountList != null) {
					activeDiscountList.add(new ActiveDiscount(discount, discountAmount));
				}

			}

		}

		return totalDiscountAmount;
	}

	/**
	 * Calculates the discount amount for a single discount
	 * 
	 * @param discount
	 *            The discount info object
	 * @param currentOrderPrice
	 *            The current order price of the shopping cart
	 * @return The discount amount
	 */
	private static BigDecimal calculateSingleDiscountAmount(Discount discount, BigDecimal currentOrderPrice) {

		BigDecimal currentDiscountAmount = BigDecimal.ZERO;

		// Precedence is fixed price, then fixed amount, then percentage, and with none set the
		// discount is zero. A fixed price yields the difference, so 12.00 at price 9.00 gives
		// 3.00. A percentage of 10 on 23.45 gives 2.345, which rounds to 2.35.
		if (discount.getPrice() != null) {
			currentDiscountAmount = currentOrderPrice.subtract(discount.getPrice());
		} else if (discount.getAmount() != null) {
			currentDiscountAmount = discount.getAmount();
		} else if (discount.getPercentage() != null) {
			BigDecimal discountPercentage = discount.getPercentage().divide(new BigDecimal(100));
			currentDiscountAmount = roundAmount(currentOrderPrice.multiply(discountPercentage));
		}

		return currentDiscountAmount;
	}

	/**
	 * Get the plastic bag costs for the current restaurant's shopping cart based on the actual partners price plastic bag info
	 * 
	 * @param plasticBag
	 *            The partner's plastic bag object to get the prices and number of bags
	 * @param cartSize
	 *            The number of articles in the shopping cart
	 * @param orderMode
	 *            The current order mode
	 * @param currentOrderPrice
	 *            The current order price of the shopping cart
	 * @return The price amount of all bags
	 */
	public static BigDecimal calculatePlasticBagCosts(PlasticBag plasticBag, int cartSize, int orderMode, BigDecimal currentOrderPrice) {

		// Delivery method "2" covers every order mode; otherwise it must equal orderMode. A
		// non-numeric method makes parseInt throw NumberFormatException.
		BigDecimal plasticBagPrice = BigDecimal.ZERO;

		// get number of bags and its price
		if (plasticBag != null && plasticBag.getDeliveryMethod() != null && (2 == Integer.parseInt(plasticBag.getDeliveryMethod()) || orderMode == Integer.parseInt(plasticBag.getDeliveryMethod()))) {
			plasticBagPrice = plasticBag.getBagsPrice(orderMode, plasticBag.getNumberOfBags(currentOrderPrice, cartSize));
		}

		return plasticBagPrice;
	}

	/**
	 * Get the delivery costs for a given order price
	 * 
	 * @param deliveryCostsList
	 *            The list of all possible delivery costs dependent on the order price
	 * @param currentOrderPrice
	 *            The current order price of the shopping cart
	 * @return The costs for the delivery
	 */
	public static BigDecimal calculateDeliveryCosts(List<DeliveryCosts> deliveryCostsList, BigDecimal currentOrderPrice) {

		BigDecimal countDeliveryCosts = BigDecimal.ZERO;

		if (deliveryCostsList != null) {

			// The first matching tier wins, so list order matters. From 0 with to 0 is a flat
			// cost, and to 0 alone means no upper bound. Otherwise from is inclusive and to is
			// exclusive. With tiers 0–15 at 2.50 and 15–0 at 0, a price of 15.00 pays nothing. No
			// match gives zero.
			for (DeliveryCosts deliveryCosts : deliveryCostsList) {

				if (deliveryCosts.getFrom().compareTo(BigDecimal.ZERO) == 0 && deliveryCosts.getTo().compareTo(BigDecimal.ZERO) == 0) {
					countDeliveryCosts = deliveryCosts.getCosts();
					break;
				}

				if (deliveryCosts.getFrom().compareTo(currentOrderPrice) <= 0 && deliveryCosts.getTo().compareTo(BigDecimal.ZERO) == 0) {
					countDeliveryCosts = deliveryCosts.getCosts();
					break;
				}

				if (deliveryCosts.getFrom().compareTo(currentOrderPrice) <= 0 && currentOrderPrice.compareTo(deliveryCosts.getTo()) < 0) {
					countDeliveryCosts = deliveryCosts.getCosts();
					break;
				}

			}

		}

		return countDeliveryCosts;
	}

	/**
	 * Gets the voucher discount amount for the current order price based on the voucher info
	 * 
	 * @param voucher
	 *            The voucher info object
	 * @param productList
	 *            The current product list in the shopping cart
	 * @param currentOrderPrice
	 *            The current order price of the shopping cart
	 * @return The discount amount
	 */
	public static BigDecimal calculateVoucherDiscountAmount(Voucher voucher, List<Product> productList, BigDecimal currentOrderPrice) {

		BigDecimal voucherDiscountAmount = BigDecimal.ZERO;

		if (voucher != null) {

			// do not allow voucher if order price is below the given minimum
			if (currentOrderPrice.compareTo(voucher.getMinimumAmount()) >= 0) {

				// check for specific product id
				if (voucher.getProductId() != null) {

					boolean foundProduct = false;

					for (Product p : productList) {
						if (p.getSelectedSize().getSizeid().equals(voucher.getProductId())) {
							foundProduct = true;
							break;
						}
					}

					// do not allow giving discounts voucher if product is not available
					if (!foundProduct) {
						voucherDiscountAmount = BigDecimal.ZERO;
						return voucherDiscountAmount;
					}

				}

				// credit abo
				if (voucher.getType().equals("1")) {

					voucherDiscountAmount = voucher.getCurrentCredit();

					// discount code
				} else if (voucher.getType().equals("2")) {

					BigDecimal discountPercentage = voucher.getDiscountPercentage().divide(new BigDecimal(100));
					BigDecimal percentageCosts = roundAmount(currentOrderPrice.multiply(discountPercentage));

					voucherDiscountAmount = voucher.getDiscountAmount().add(percentageCosts);
				}

				// max discount amount is order amount
				voucherDiscountAmount = currentOrderPrice.min(voucherDiscountAmount);
			}
		}

		return voucherDiscountAmount;
	}

	/**
	 * Method to calculate the additional transaction costs of paying methods
	 * 
	 * @param paymentMethodList
	 *            All possible payment methods with their transaction cost information
	 * @param paymentMethodId
	 *            The currently selected payment method
	 * @param currentOrderPrice
	 *            The current order price of the shopping cart before any additional costs
	 * @return The transaction costs
	 */
	public static BigDecimal calculateTransactionCosts(List<PaymentMethod> paymentMethodList, int paymentMethodId, BigDecimal currentOrderPrice) {

		PaymentMethod selectedPaymentMethod = null;

		// get selected payment method if available
		if (paymentMethodList != null && paymentMethodId != -1) {

			// compare given info with others for correct method info
			for (PaymentMethod paymentMethod : paymentMethodList) {
				// The last method with a matching id wins. Id -1 means none is selected and costs
				// are zero.
				if (paymentMethod.getId().equals(String.valueOf(paymentMethodId))) {
					selectedPaymentMethod = paymentMethod;
				}
			}

		}

		BigDecimal transactionCosts = BigDecimal.ZERO;

		// if there is a selected payment method check for costs
		if (selectedPaymentMethod != null) {

			BigDecimal exactCosts;

			if (selectedPaymentMethod.getFixedCosts() != null) {
				exactCosts = selectedPaymentMethod.getFixedCosts();
			} else {
				exactCosts = BigDecimal.ZERO;
			}

			// Percentage costs are used as a factor, not divided by 100, so 0.02 on 30.00 gives
			// 0.60.
			exactCosts = exactCosts.add(selectedPaymentMethod.getPercentageCosts() != null ? roundAmount(currentOrderPrice.multiply(selectedPaymentMethod.getPercentageCosts())) : BigDecimal.ZERO);

			transactionCosts = exactCosts;
		}

		return transactionCosts;
	}

	/**
	 * Rounds an amount to 3 and then to 2 decimal places
	 * 
	 * @param amount
	 *            The amount to round
	 * @return The correct cent rounded amount
	 */
	public static BigDecimal roundAmount(BigDecimal amount) {

		BigDecimal largeBigDecimal = amount;
		// Rounding to three places first changes some results: 1.2345 becomes 1.235 and then 1.24,
		// while rounding straight to two places gives 1.23.
		BigDecimal threeRoundedBigDecimal = largeBigDecimal.setScale(3, RoundingMode.HALF_UP);
		BigDecimal twoRoundedBigDecimal = threeRoundedBigDecimal.setScale(2, RoundingMode.HALF_UP);

		return twoRoundedBigDecimal;
	}

}
