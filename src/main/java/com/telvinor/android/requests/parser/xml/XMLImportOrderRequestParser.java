/*
 * Reads the client id of an import response into an ImportOrderRequestResult: ok marks the success
 * section, and the text of id inside it is stored.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.ImportOrderRequestResult;

public class XMLImportOrderRequestParser extends XMLGenericParser implements RequestParser {

	private boolean id = false; // en <id> value is client id
	private boolean importOk = false; // en <ok>

	public XMLImportOrderRequestParser() {
		requestResult = new ImportOrderRequestResult();
	}

	@Override
	protected boolean parseStartTag(String localName) {

		if (localName.equals("id")) {
			id = true;
		} else if (localName.equals("ok")) {
			ok = true;
			importOk = true;
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseEndTag(String localName) {

		if (localName.equals("id")) {
			id = false;
		} else if (localName.equals("ok")) {
			importOk = false;
			ok = false;
		}
		else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean processOkTag(String chars) {

		// ok and importOk open and close together, so this check holds whenever processOkTag runs;
		// text outside id returns false for generic handling.
		if(importOk) {

			if(id) {
				((ImportOrderRequestResult) requestResult).setImportedClientid(chars);
			}
			else {
				return false;
			}
		}


		return true;
	}
}
