/*
 * Fills an existing Order from an order-details response through the callbacks of
 * XMLGenericParser. The constructor puts the same Order into the HistoryDetailsRequestResult, so
 * the setters below change the object the result returns. Fields inside od set totals, payment
 * method and polygon status; each pr becomes a Product with one default ProductSize, and each sd
 * inside it becomes a selected Choice. The product list is handed to the order when od closes.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Choice;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.HistoryDetailsRequestResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLHistoryDetailsRequestParser extends XMLGenericParser implements
		RequestParser {
	private Order order;

	private boolean tt = false;// en od (Order total price)
	private boolean dc = false;// en od (Delivery costs)
	private boolean pm = false;// en od (Payment method)
	private boolean ds = false;// en od (discount sum)
	private boolean pr = false;// en od
	private boolean id = false;// en pr
	private boolean nm = false;// en pr
	private boolean pc = false; // en pr
	private boolean sd = false;// en pr (Selected SideDish with price (choice))
	private boolean mf = false;// en od
	private ArrayList<Product> order_products;
	private Product current_product;
	private ProductSize default_size;
	private Choice current_choice;
	private ArrayList<Choice> current_selected_choices;
	private boolean ply = false;

	/**
	 * The order's restaurant must be set beforehand, since ply text is written through
	 * getRestaurant.
	 */
	public XMLHistoryDetailsRequestParser(Order currentOrder) {

		requestResult = new HistoryDetailsRequestResult();
		((HistoryDetailsRequestResult) requestResult).setOrder(currentOrder);
		order = currentOrder;
	}

	@Override
	protected boolean parseStartTag(String localName) {

		if (localName.equals("od")) {
			ok = true;
			order_products = new ArrayList<Product>();
		} else if (localName.equals("tt")) {
			tt = true;
		} else if (localName.equals("dc")) {
			dc = true;
		} else if (localName.equals("pm")) {
			pm = true;
		} else if (localName.equals("ds")) {
			ds = true;
		} else if (localName.equals("pr")) {
			pr = true;
			// A product, its single size and its choice list are created together and filled by
			// every nested id, nm, pc and sd until pr closes.
			current_product = new Product();
			default_size = new ProductSize();
			current_selected_choices = new ArrayList<Choice>();
		} else if (localName.equals("id")) {
			id = true;
		} else if (localName.equals("nm")) {
			nm = true;
		} else if (localName.equals("pc")) {
			pc = true;
		} else if (localName.equals("sd")) {
			sd = true;
			current_choice = new Choice();
		} else if (localName.equals("mf")) {
			mf = true;
		} else if (localName.equals("ply")) {
			ply = true;
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseEndTag(String localName) {

		if (localName.equals("od")) {
			ok = false;
			order.setProducts(order_products);
			order_products = null;
		} else if (localName.equals("tt")) {
			tt = false;
		} else if (localName.equals("dc")) {
			dc = false;
		} else if (localName.equals("pm")) {
			pm = false;
		} else if (localName.equals("ds")) {
			ds = false;
		} else if (localName.equals("pr")) {
			pr = false;

			// The product ends up with exactly one size, the default one, with an empty side-dish
			// list, and the selected choices are attached as collected.
			current_product.setSizesList(new ArrayList<ProductSize>(Arrays
					.asList(default_size)));

			current_product.getSizesList().get(0)
					.setSidedishesList(new ArrayList<>());

			current_product.setSelectedChoices(current_selected_choices);
			order_products.add(current_product);
			default_size = null;
			current_product = null;
			current_selected_choices = null;
		} else if (localName.equals("id")) {
			id = false;
		} else if (localName.equals("nm")) {
			nm = false;
		} else if (localName.equals("pc")) {
			pc = false;
		} else if (localName.equals("sd")) {
			sd = false;

			// Choices are kept in the order their sd elements appear.
			current_selected_choices.add(current_choice);
			current_choice = null;
		} else if (localName.equals("mf")) {
			mf = false;
		} else if (localName.equals("ply")) {
			ply = false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean processOkTag(String chars) {

		if (tt) {

			order.setTotalPrice(parseCharsToDecimal(chars));

		} else if (dc) {
			order.setDeliveryCosts(parseCharsToDecimal(chars));
		} else if (pm) {
			order.setPaymentMethod(chars);
		} else if (ds) {
			order.setDiscountReceived(parseCharsToDecimal(chars));
		} else if (pr) {
			// The same id, nm and pc tags fill the Choice while sd is open and the product's
			// default size otherwise.
			if (sd) {
				if (id) {
					current_choice.setChoiceID(chars);
				} else if (nm) {
					current_choice.setName(chars);
				} else if (pc) {
					current_choice.setDeliveryPrice(parseCharsToDecimal(chars));
					// Only one price is given, so delivery and pickup price get the same value.
					current_choice.setPickupPrice(parseCharsToDecimal(chars));
				}
			} else {
				if (id) {
					default_size.setSizeid(chars);
				} else if (nm) {
					// Capitalize
					chars = chars.substring(0, 1).toUpperCase() + chars.substring(1);
					
					String regex = "\\[.*\\]";

					String parsedName = chars;
					String parsedSize = null;

					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(chars);

					// The greedy pattern spans the first [ to the last ]; for example "pizza
					// [Large]" becomes name "Pizza" and size "Large", and a name without brackets
					// leaves the size null.
					while (m.find()) {
						if (m.group() != null) {
							parsedName = chars.replace(m.group(), "").trim();
							parsedSize = m.group().replace("[", "")
									.replace("]", "").trim();
						}
					}

					default_size.setName(parsedSize);
					current_product.setName(parsedName);

				} else if (pc) {

					default_size.setDeliveryPrice(parseCharsToDecimal(chars));
					default_size.setPickupPrice(parseCharsToDecimal(chars));
				}
			}
		} else if (mf) {
			order.setTransactionCosts(parseCharsToDecimal(chars));
		} else if (ply) {
			// The number is used as an ordinal of PolygonStatus, so 0 selects the first constant
			// in declaration order.
			int polygonValue = Integer.parseInt(chars);
			order.getRestaurant().setPolygonStatus(
					Restaurant.PolygonStatus.values()[polygonValue]);
		} else {
			// False lets the generic parser handle text outside these tags.
			return false;
		}
		return true;
	}
}
