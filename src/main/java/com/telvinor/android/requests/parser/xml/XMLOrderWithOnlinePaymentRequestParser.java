/*
 * Parses the reply to an order placed with online payment into an
 * OrderWithOnlinePaymentRequestResult. Each of the ext, pi, vuf and rp elements raises its own
 * flag between its start and end tag. processOkTag stores their text, turning ext and rp into
 * booleans and passing pi and vuf through as strings.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.OrderWithOnlinePaymentRequestResult;

public class XMLOrderWithOnlinePaymentRequestParser extends XMLGenericParser implements RequestParser {

    public final static String ERROR_CC_CALLCENTER_CLOSED = "0610";
    public final static String ERROR_PAYPAL_CALLCENTER_CLOSED = "1810";
    public final static String PAYU_FAILURE_1 = "3114";
    public final static String PAYU_FAILURE_2 = "3115";
    public final static String PAYU_NOT_ACCEPTED = "3112";
    public final static String ERROR_PAYU_CALLCENTER_CLOSED = "3113";
    public final static String ERROR_ANDROIDPAY_CALLCENTER_CLOSED = "3013";

    /**
     * The flags are independent; if elements nest, processOkTag takes the first raised one in the
     * order ext, pi, vuf, rp.
     */
    private boolean inExternalPayment = false;
    private boolean inPaymentUrl = false;
    private boolean inVoucherUnFreeze = false;
    private boolean inRecurringPaymentSuccessful = false;

    public XMLOrderWithOnlinePaymentRequestParser() {
        super();
        this.requestResult = new OrderWithOnlinePaymentRequestResult();
    }

    @Override
    protected boolean parseStartTag(String localName) {

        boolean validTag = true;

        // ok only sets the inherited flag and carries no value itself.
        if (localName.equals("ok")) {
            this.ok = true;
        } else if (localName.equals("ext")) {
            this.inExternalPayment = true;
        } else if (localName.equals("pi")) {
            this.inPaymentUrl = true;
        } else if (localName.equals("vuf")) {
            this.inVoucherUnFreeze = true;
        } else if (localName.equals("rp")) {
            // rp is read here as a "1" flag, whereas the status parser reads an rp element as an
            // integer.
            this.inRecurringPaymentSuccessful = true;
        } else {
            validTag = false;
        }

        return validTag;

    }

    @Override
    protected boolean parseEndTag(String localName) {

        // Unknown end tags return false and change nothing.
        boolean validTag = false;

        if (localName.equals("ok")) {
            this.ok = false;
            validTag = true;
        } else if (localName.equals("ext")) {
            this.inExternalPayment = false;
            validTag = true;
        } else if (localName.equals("pi")) {
            this.inPaymentUrl = false;
            validTag = true;
        } else if (localName.equals("vuf")) {
            this.inVoucherUnFreeze = false;
            validTag = true;
        } else if (localName.equals("rp")) {
            this.inRecurringPaymentSuccessful = false;
            validTag = true;
        }

        return validTag;
    }

    @Override
    protected boolean processOkTag(String chars) {

        // Stays false when no flag is raised, for example for whitespace between elements, so that
        // text is reported as not handled.
        boolean validTag = false;

        // Only text exactly equal to "1" counts as true; "0", "true" or " 1" with a leading space
        // all give false.
        if (this.inExternalPayment) {
            ((OrderWithOnlinePaymentRequestResult) this.requestResult).setExternalPayment(chars.equals("1"));
            validTag = true;
        } else if (this.inPaymentUrl) {
            ((OrderWithOnlinePaymentRequestResult) this.requestResult).setPaymenyUrl(chars);
            validTag = true;
        } else if (this.inVoucherUnFreeze) {
            ((OrderWithOnlinePaymentRequestResult) this.requestResult).setVoucherUnFreeze(chars);
            validTag = true;
        } else if (this.inRecurringPaymentSuccessful) {
            ((OrderWithOnlinePaymentRequestResult) this.requestResult).setRecurringPaymentSuccessful(chars.equals("1"));
            validTag = true;
        }

        return validTag;
    }
}
