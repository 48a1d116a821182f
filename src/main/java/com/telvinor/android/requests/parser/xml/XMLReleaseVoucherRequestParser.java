/*
 * Builds a ReleaseVoucherRequestResult and recognises only the ok element, which sets and clears
 * the inherited ok flag; no element text is stored.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.ReleaseVoucherRequestResult;

public class XMLReleaseVoucherRequestParser extends XMLGenericParser implements RequestParser {
    public XMLReleaseVoucherRequestParser() {
        super();
        this.requestResult = new ReleaseVoucherRequestResult();
    }

    @Override
    protected boolean parseStartTag(String localName) {
        boolean validTag = true;

        if (localName.equals("ok"))
            this.ok = true;

        else
            validTag = false;

        return validTag;
    }

    @Override
    protected boolean parseEndTag(String localName) {
        boolean validTag = false;

        if (localName.equals("ok")) {
            this.ok = false;
            validTag = true;
        }

        return validTag;
    }

    @Override
    protected boolean processOkTag(String chars) {
        // Accepts any text, including text outside ok, and records nothing, so the result keeps
        // whatever state its constructor gave it.
        return true;
    }
}
