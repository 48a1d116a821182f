/*
 * Reads an online-payment status reply into an OnlinePaymentStatusRequestResult created in the
 * constructor. Start tags raise one in-element flag each and end tags lower it, so processOkTag
 * knows which element its text belongs to. Order number, client id and payment reference text is
 * written straight onto the result. An ok element opens a fresh Restaurant that collects the rn
 * and bn text and is handed to the result when ok closes.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.OnlinePaymentStatusRequestResult;

public class XMLOnlinePaymentStatusRequestParser extends XMLGenericParser implements RequestParser {

    /**
     * The codes are held as strings, so values with a leading zero such as 0603 keep it, which an
     * int would drop.
     */
    public final static String PAYPAL_EXPIRED = "1803";
    public final static String PAYPAL_CANCELLED = "1805";
    public final static String MRCASH_EXPIRED = "1603";
    public final static String MRCASH_CANCELLED = "1605";
    public final static String MRCASH_PENDING = "1606";
    public final static String IDEAL_EXPIRED = "303";
    public final static String IDEAL_CANCELLED = "305";
    public final static String IDEAL_PENDING = "306";
    public final static String SOFORT_EXPIRED = "1503";
    public final static String SOFORT_CANCELLED = "1505";
    public final static String SOFORT_PENDING = "1506";
    public final static String PAYU_EXPIRED = "3103";
    public final static String PAYU_CANCELLED = "3105";
    public final static String PAYU_PENDING = "3106";
    public final static String CREDITCARD_EXPIRED = "0603";
    public final static String CREDITCARD_CANCELLED = "0605";
    public final static String CREDITCARD_PENDING = "0606";
    public final static String ANDROIDPAY_FAILURE = "3004";
    public final static String ANDROIDPAY_CANCELLED = "3005";
    public final static String ANDROIDPAY_PENDING = "3006";
    public final static String ANDROIDPAY_EXPIRED = "3007";


    private boolean inOrderNumber = false;
    private boolean inClientId = false;
    private boolean inRestaurantName = false;
    private boolean inBranchName = false;
    private boolean inFt = false;
    private boolean inPaymentReference = false;

    /**
     * Exists only between the ok start and end tags, so rn and bn text is expected inside ok;
     * outside it there is no Restaurant to write to.
     */
    private Restaurant restaurant = null;


    public XMLOnlinePaymentStatusRequestParser() {
        super();
        this.requestResult = new OnlinePaymentStatusRequestResult();
    }

    @Override
    protected boolean parseStartTag(String localName) {

        // Any tag not listed yields false and leaves every flag unchanged.
        boolean validTag = true;

        if (localName.equals("ok")) {
            this.restaurant = new Restaurant();
            this.ok = true;
        } else if (localName.equals("on")) {
            this.inOrderNumber = true;
        } else if (localName.equals("co")) {
            this.inClientId = true;
        } else if (localName.equals("rn")) {
            this.inRestaurantName = true;
        } else if (localName.equals("bn")) {
            this.inBranchName = true;
        } else if (localName.equals("ft")) {
            this.inFt = true;
        }else if (localName.equals("rp")) {
            this.inPaymentReference = true;
        } else {
            validTag = false;
        }

        return validTag;
    }

    @Override
    protected boolean parseEndTag(String localName) {

        boolean validTag = true;

        // Closing ok passes the filled Restaurant to the result and drops the reference, so a
        // second ok element would build and hand over a new one, replacing the first.
        if (localName.equals("ok")) {
            ((OnlinePaymentStatusRequestResult) this.requestResult).setRestaurant(this.restaurant);
            this.restaurant = null;
            this.ok = false;
        } else if (localName.equals("on")) {
            this.inOrderNumber = false;
        } else if (localName.equals("co")) {
            this.inClientId = false;
        } else if (localName.equals("rn")) {
            this.inRestaurantName = false;
        } else if (localName.equals("bn")) {
            this.inBranchName = false;
        } else if (localName.equals("ft")) {
            this.inFt = false;
        }else if (localName.equals("rp")) {
            this.inPaymentReference = false;
        }
        else {
            validTag = false;
        }

        return validTag;
    }

    @Override
    protected boolean processOkTag(String chars) {

        boolean validTag = true;

        // The first raised flag wins, and with non-nested fields only one is raised at a time. rp
        // text goes through Integer.parseInt, so empty, padded or non-numeric text such as "12a"
        // throws NumberFormatException instead of returning false.
        if (this.inOrderNumber) {
            ((OnlinePaymentStatusRequestResult) this.requestResult).setOrderNumber(chars);
        } else if (this.inClientId) {
            ((OnlinePaymentStatusRequestResult) this.requestResult).setClientId(chars);
        } else if (this.inRestaurantName) {
            this.restaurant.setName(chars);
        } else if (this.inBranchName) {
            this.restaurant.setBranchName(chars);
        }else if (this.inFt) {
            // value is not used
        }else if (this.inPaymentReference) {
            ((OnlinePaymentStatusRequestResult) this.requestResult).setPaymentReference(Integer.parseInt(chars));
        } else {
            validTag = false;
        }

        return validTag;
    }

}
