/*
 * Collects two lists of strings from an rc element: the text of each pm becomes a payment method,
 * and the text of each pms inside a sec becomes a special payment. rc opens both lists and sets
 * the inherited ok flag. Closing rc hands both lists to the RecurringPaymentRequestResult and
 * drops them, so the next rc starts fresh. For <rc><pm>A</pm><sec><pms>B</pms></sec></rc> the
 * result gets [A] and [B].
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.RecurringPaymentRequestResult;

import java.util.ArrayList;

public class XMLRecurringPaymentRequestParser extends XMLGenericParser implements RequestParser {

    private boolean inRecurringPayments = false;
    private boolean inPaymentMethod = false;
    private boolean inSpecialPayments = false;
    private boolean inSpecialPaymentMethod = false;

    /**
     * Non-null only between the rc start and end tags; text arriving outside rc is never added.
     */
    private ArrayList<String> paymentMethodList = null;
    private ArrayList<String> specialPaymentList = null;

    public XMLRecurringPaymentRequestParser() {
        super();
        this.requestResult = new RecurringPaymentRequestResult();
    }

    @Override
    protected boolean parseStartTag(String localName) {

        boolean validTag = true;

        // There is no ok case here, so an ok tag returns false.
        if (localName.equals("rc")) {
            this.inRecurringPayments = true;
            this.ok = true;
            this.paymentMethodList = new ArrayList<String>();
            this.specialPaymentList = new ArrayList<String>();
        } else if (localName.equals("pm")) {
            this.inPaymentMethod = true;
        } else if (localName.equals("pms")) {
            this.inSpecialPaymentMethod = true;
        } else if (localName.equals("sec")) {
            this.inSpecialPayments = true;
        } else {
            validTag = false;
        }

        return validTag;
    }

    @Override
    protected boolean parseEndTag(String localName) {

        boolean validTag = false;

        if (localName.equals("rc")) {
            this.inRecurringPayments = false;
            this.ok = false;
            ((RecurringPaymentRequestResult) this.requestResult).setPaymentMethodList(this.paymentMethodList);
            // Nulling the field after handing it over keeps this parser from adding to a list the
            // result now holds.
            this.paymentMethodList = null;
            ((RecurringPaymentRequestResult) this.requestResult).setSpecialPaymentList(this.specialPaymentList);
            this.specialPaymentList = null;
            validTag = true;
        } else if (localName.equals("pm")) {
            this.inPaymentMethod = false;
            validTag = true;
        } else if (localName.equals("pms")) {
            this.inSpecialPaymentMethod = false;
            validTag = true;
        } else if (localName.equals("sec")) {
            this.inSpecialPayments = false;
            ((RecurringPaymentRequestResult) this.requestResult).setSpecialPaymentList(this.specialPaymentList);
            // The list is kept until rc ends, so later sec elements in the same rc add to it.
            validTag = true;
        }

        return validTag;
    }

    @Override
    protected boolean processOkTag(String chars) {

        boolean validTag = false;

        if (this.inRecurringPayments) {
            // pm is checked first, so pm text inside a sec still goes to the method list, while
            // pms text outside a sec is dropped.
            if (this.inPaymentMethod) {
                this.paymentMethodList.add(chars);
            } else if (this.inSpecialPayments && this.inSpecialPaymentMethod) {
                this.specialPaymentList.add(chars);
            }
            // Inside rc every text returns true, even text that matched no list, such as
            // whitespace between tags.
            validTag = true;
        }

        return validTag;

    }

}
