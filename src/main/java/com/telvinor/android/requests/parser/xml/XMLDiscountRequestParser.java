/*
 * Builds a map from restaurant id to that restaurant's Discount list through the callbacks of
 * XMLGenericParser. Opening dc creates the map and sets ok; each rc opens a list keyed by its ri
 * text, and each dr inside it creates a Discount filled from dt, dd and ddm text. Closing dr
 * appends the discount, closing rc stores the list, and closing dc hands the map to the
 * DiscountRequestResult.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Discount;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.DiscountRequestResult;

import java.util.ArrayList;
import java.util.HashMap;

public class XMLDiscountRequestParser extends XMLGenericParser implements RequestParser {

	/**
	 * Each flag is true while its element is open; processOkTag reads them to decide where text
	 * goes.
	 */
	private boolean rc = false;
	private boolean ri = false;
	private boolean dr = false;
	private boolean di = false;
	private boolean dt = false;
	private boolean dd = false;
	private boolean ddm = false;

	private HashMap<String, ArrayList<Discount>> discountLists;
	private ArrayList<Discount> discountList;
	private Discount discount;
	private String restaurantId;

	public XMLDiscountRequestParser() {
		requestResult = new DiscountRequestResult();
	}

	@Override
	protected boolean parseStartTag(String localName) {
		if (localName.equals("dc")) {
			discountLists = new HashMap<String, ArrayList<Discount>>();
			ok = true;
		} else if (localName.equals("rc")) {
			discountList = new ArrayList<Discount>();
			rc = true;
		} else if (localName.equals("ri")) {
			ri = true;
		} else if (localName.equals("dr")) {
			discount = new Discount();
			dr = true;
		} else if (localName.equals("di")) {
			di = true;
		} else if (localName.equals("dt")) {
			dt = true;
		} else if (localName.equals("dd")) {
			dd = true;
		} else if (localName.equals("ddm")) {
			ddm = true;
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseEndTag(String localName) {
		if (localName.equals("dc")) {
			((DiscountRequestResult) requestResult)
					.setDiscountsPerRestaurant(discountLists);
			discountLists = null;
			ok = false;
		} else if (localName.equals("rc")) {
			// A section without ri text is dropped, and a repeated id replaces the earlier list
			// because HashMap.put overwrites.
			if (restaurantId != null && discountList != null) {
				discountLists.put(restaurantId, discountList);
				restaurantId = null;
				discountList = null;
			}
			rc = false;
		} else if (localName.equals("ri")) {
			ri = false;
		} else if (localName.equals("dr")) {
			if (discount != null) {
				discountList.add(discount);
				discount = null;
			}
			dr = false;
		} else if (localName.equals("di")) {
			di = false;
		} else if (localName.equals("dt")) {
			dt = false;
		} else if (localName.equals("dd")) {
			dd = false;
		} else if (localName.equals("ddm")) {
			ddm = false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean processOkTag(String chars) {
		boolean parsedOkay = false;
		// Outside rc this returns false, so the generic parser may use the text; inside rc all
		// text counts as handled even when no field takes it.
		if (rc) {
			if (ri) {
				restaurantId = chars;
			} else if (dr) {
				// Text read while di is open sets no field.
				if (!di) {
					if (dt) {
						discount.setName(chars);
					} else if (dd) {
						discount.setDescription(chars);
					} else if (ddm) {
						discount.setDeliveryMode(chars);
					}
				}
			}
			parsedOkay = true;
		}
		return parsedOkay;
	}

}
