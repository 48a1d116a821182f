/*
 * Reads a password-reset reply, copying the text of a status element into a
 * ResetPasswordRequestResult as an unparsed string. The ok and status elements each set a flag on
 * their start tag and clear it on their end tag.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.ResetPasswordRequestResult;

public class XMLResetPasswordRequestParser extends XMLGenericParser implements RequestParser {

    private boolean inStatus = false;

    public XMLResetPasswordRequestParser() {
        super();
        this.requestResult = new ResetPasswordRequestResult();
    }

    @Override
    protected boolean parseStartTag(String localName) {

        boolean validTag = true;

        if (localName.equals("ok")) {
            this.ok = true;
        } else if (localName.equals("status")) {
            this.inStatus = true;
        } else {
            validTag = false;
        }

        return validTag;
    }

    @Override
    protected boolean parseEndTag(String localName) {

        // Unknown end tags return false and leave both flags as they are.
        boolean validTag = false;

        if (localName.equals("ok")) {
            this.ok = false;
            validTag = true;
        } else if (localName.equals("status")) {
            this.inStatus = false;
            validTag = true;
        }

        return validTag;
    }

    @Override
    protected boolean processOkTag(String chars) {

        boolean validTag = false;

        // Only text while status is open is kept; text elsewhere, such as whitespace around
        // status, returns false and is dropped.
        if (this.inStatus) {
            ((ResetPasswordRequestResult) this.requestResult).setStatus(chars);
            validTag = true;
        }

        return validTag;
    }
}
