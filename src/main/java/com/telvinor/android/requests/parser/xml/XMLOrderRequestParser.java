/*
 * Parses an order reply into an OrderRequestResult, taking the text of the on and co elements as
 * the order number and client id. Start and end tags toggle a flag per element, and processOkTag
 * writes text to the field whose flag is raised.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.OrderRequestResult;

/**
 * XML parser for the order request response.
 */
public class XMLOrderRequestParser extends XMLGenericParser implements RequestParser {
	private boolean inOrderNumber = false;
	private boolean inClientId = false;

	public XMLOrderRequestParser() {
		super();
		this.requestResult = new OrderRequestResult();
	}

	@Override
	protected boolean parseStartTag(String localName) {

		boolean validTag = true;

		if (localName.equals("ok")) {
			this.ok = true;
		} else if (localName.equals("on")) {
			this.inOrderNumber = true;
		} else if (localName.equals("co")) {
			this.inClientId = true;
		} else {
			validTag = false;
		}

		return validTag;
	}

	@Override
	protected boolean parseEndTag(String localName) {

		// Starts false, the reverse of parseStartTag, but both methods return true for exactly ok,
		// on and co.
		boolean validTag = false;

		if (localName.equals("ok")) {
			this.ok = false;
			validTag = true;
		} else if (localName.equals("on")) {
			this.inOrderNumber = false;
			validTag = true;
		} else if (localName.equals("co")) {
			this.inClientId = false;
			validTag = true;
		}

		return validTag;
	}

	@Override
	protected boolean processOkTag(String chars) {

		boolean validTag = false;

		// Text outside on and co, such as whitespace between them, returns false and is ignored.
		if (this.inOrderNumber) {
			((OrderRequestResult) this.requestResult).setOrderNumber(chars);
			validTag = true;
		} else if (this.inClientId) {
			((OrderRequestResult) this.requestResult).setClientId(chars);
			validTag = true;
		}

		return validTag;
	}
}
