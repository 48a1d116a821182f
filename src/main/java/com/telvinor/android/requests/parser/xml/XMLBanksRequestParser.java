/*
 * Builds a list of Bank objects from a streamed XML reply, tracking position with boolean flags.
 * parseStartTag opens the list on "bs", creates a Bank on "bk" and raises a flag for each child
 * field. processOkTag copies text into the current Bank. parseEndTag keeps or drops the Bank on
 * "bk" and hands the list to the BanksRequestResult on "bs". All state sits in shared fields, so
 * calls must come in document order.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Bank;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.BanksRequestResult;

import java.util.ArrayList;

public class XMLBanksRequestParser extends XMLGenericParser implements RequestParser {

    ///// FLAGS
    private boolean insideBank = false;
    private boolean insideBankId = false;
    private boolean insideBankName = false;
    private boolean insideMobileWebsite = false;

    ///// DATA
    private ArrayList<Bank> current_banks = null;
    /**
     * Bank being filled between an opening and closing "bk"; null outside one.
     */
    private Bank newBank = null;


    public XMLBanksRequestParser() {
        super();
        this.requestResult = new BanksRequestResult();
    }


    protected boolean parseStartTag(final String localName) {

        boolean handled = true;

        if (localName.equals("bs")) {
            this.ok = true;
            current_banks = new ArrayList<Bank>();
        } else if (localName.equals("bk")) {
            insideBank = true;
            newBank = new Bank();
        } else if (localName.equals("ii")) {
            insideBankId = true;
        } else if (localName.equals("in")) {
            insideBankName = true;
        } else if (localName.equals("mw")) {
            insideMobileWebsite = true;
        } else {
            handled = false;
        }

        return handled;
    }

    protected boolean parseEndTag(final String localName) {
        if (localName.equals("bs")) {
            ((BanksRequestResult) requestResult).setBankList(current_banks);
            current_banks = null;
            this.ok = false;
        } else if (localName.equals("bk")) {
            insideBank = false;
            // A bank is kept only if both id and name arrived; e.g. a "bk" holding "ii" and "mw"
            // but no "in" is discarded.
            if (newBank.getBankId() != null && newBank.getName() != null) {
                current_banks.add(newBank);
                newBank = null;
            } else {
                newBank = null;
            }
        } else if (localName.equals("ii")) {
            insideBankId = false;
        } else if (localName.equals("in")) {
            insideBankName = false;
        } else if (localName.equals("mw")) {
            insideMobileWebsite = false;
        } else {
            return false;
        }
        return true;
    }

    protected boolean processOkTag(final String chars) {
        boolean result = false;

        if (insideBank) {
            if (insideBankId) {
                newBank.setBankId(chars);
            } else if (insideBankName) {
                newBank.setName(chars);
            } else if (insideMobileWebsite) {
                // Only the exact text "1" gives true; "0", "true" or " 1" all give false.
                newBank.setMobileWebsite(chars.equals("1"));
            }
            // Any text inside a bank is reported as handled, even when no field flag is raised.
            result = true;
        }


        return result;
    }
}
