/*
 * Reads the loyalty points balance, site link, external-browser setting and unavailability marker
 * from a loyalty response into a LoyaltyPointsRequestResult. Each tag's text is passed on as a
 * string, and ok marks the success section so that text reaches processOkTag.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.LoyaltyPointsRequestResult;

public class XMLLoyaltyPointsRequestParser extends XMLGenericParser implements RequestParser {

	/**
	 * Kept as a String, the type that setErrorCode receives in the generic parser.
	 */
	public static final String USER_NAME_OR_PASSWORD_INCORRECT = "5101";
	
	private boolean pts = false;   // PTS (Loyalty points balance of a user)
	private boolean url = false;   // URL (Link to the loyalty site)
	private boolean ext = false;   // EXT (Whether the external browser is needed)
	private boolean unavailable = false; // <unavailable> No loyalty points could be obtained

	public XMLLoyaltyPointsRequestParser() {
		requestResult = new LoyaltyPointsRequestResult();
	}

	@Override
	protected boolean parseStartTag(String localName) {
		boolean handled = false;

		// Unmatched names leave handled false, so the generic parser checks its own tags and then
		// records the tag as unknown.
		switch(localName){
			case "ok":
				ok = true;
				handled = true;
				break;
			case "pts":
				pts = true;
				handled = true;
				break;
			case "url":
				url = true;
				handled = true;
				break;
			case "ext":
				ext = true;
				handled = true;
				break;
			case "unavailable":
				unavailable = true;
				handled = true;
				break;
		}

		return handled;
	}

	@Override
	protected boolean parseEndTag(String localName) {
		boolean handled = false;

		switch(localName){
			case "ok":
				ok = false;
				handled = true;
				break;
			case "pts":
				pts = false;
				handled = true;
				break;
			case "url":
				url = false;
				handled = true;
				break;
			case "ext":
				ext = false;
				handled = true;
				break;
			case "unavailable":
				unavailable = false;
				handled = true;
				break;
		}

		return handled;
	}

	@Override
	protected boolean processOkTag(String chars) {

		// The text of unavailable is passed through like the others; false for any other text lets
		// the generic parser try the emergency-message fields.
		if (pts) {
			((LoyaltyPointsRequestResult) requestResult).setLoyaltyPoints(chars);
		} else if (url) {
			((LoyaltyPointsRequestResult) requestResult).setURL(chars);
		} else if (ext) {
			((LoyaltyPointsRequestResult) requestResult).setExternalBrowser(chars);
		} else if (unavailable) {
			((LoyaltyPointsRequestResult) requestResult).setUnavailable(chars);
		} else {
			return false;
		}

		return true;
	}

}
