/*
 * Reads postcode, country, city and province from a location response into a
 * GeoLocationRequestResult. Opening ld sets ok so that text reaches processOkTag, and the pc, cy,
 * tn and pr flags pick the setter that receives it. The constructor stores the update flag and
 * restaurant id on the result, so the caller gets them back together with the location.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.GeoLocationRequestResult;

public class XMLGeoLocationRequestParser extends XMLGenericParser implements
		RequestParser {

	private boolean pc = false; // PostCode
	private boolean cy = false; // Country
	private boolean tn = false; // City
	private boolean pr = false; // Province

	public XMLGeoLocationRequestParser(boolean isUpdateRequest,
			String restaurantIDGeoLocationProcess) {
		requestResult = new GeoLocationRequestResult();

		((GeoLocationRequestResult) requestResult)
				.setUpdateRequest(isUpdateRequest);
		((GeoLocationRequestResult) requestResult)
				.setRestaurantIDToProcess(restaurantIDGeoLocationProcess);
	}

	@Override
	protected boolean parseStartTag(String localName) {

		if (localName.equals("ld")) {
			ok = true;
		} else if (localName.equals("pc")) {
			pc = true;
		} else if (localName.equals("cy")) {
			cy = true;
		} else if (localName.equals("tn")) {
			tn = true;
		} else if (localName.equals("pr")) {
			pr = true;
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseEndTag(String localName) {
		if (localName.equals("ld")) {
			ok = false;
		} else if (localName.equals("pc")) {
			pc = false;
		} else if (localName.equals("cy")) {
			cy = false;
		} else if (localName.equals("tn")) {
			tn = false;
		} else if (localName.equals("pr")) {
			pr = false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean processOkTag(String chars) {

		// Returns false for text outside these four tags, letting the generic parser handle
		// emergency-message content; if tags nest, the first flag set in this order wins.
		if (pc) {
			((GeoLocationRequestResult) requestResult).setPostcode(chars);
		} else if (cy) {
			((GeoLocationRequestResult) requestResult).setCountry(chars);
		} else if (tn) {
			((GeoLocationRequestResult) requestResult).setCity(chars);
		} else if (pr) {
			((GeoLocationRequestResult) requestResult).setProvince(chars);
		} else {
			return false;
		}

		return true;
	}
}
