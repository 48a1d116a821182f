/*
 * Parses the voucher record in a check-voucher XML reply into a Voucher and stores it on a
 * CheckVoucherRequestResult. Opening "vo" sets the inherited ok flag and creates the Voucher. Each
 * child tag raises its own flag, and processOkTag sends text to the matching setter. Closing "vo"
 * publishes the voucher, clears ok and drops the reference. The three methods share the flags and
 * the voucher field, so they only work when called in document order.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Voucher;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.CheckVoucherRequestResult;

import java.math.BigDecimal;

public class XMLCheckVoucherRequestParser extends XMLGenericParser implements RequestParser {

    /**
     * Codes are kept as strings, so they match only the exact digit text; they span 1301 to 1322
     * but are not declared in numeric order.
     */
    public final static String VOUCHER_ERROR_UNKNOWN = "1305";
    public final static String VOUCHER_ERROR_MINIMUM = "1306";
    public final static String VOUCHER_ERROR_BASKET = "1307";
    public final static String VOUCHER_ERROR_INCORRECT = "1308";
    public final static String VOUCHER_ERROR_TOO_MANY_TRIES = "1309";
    public final static String VOUCHER_ERROR_PRODUCT = "1310";
    public final static String VOUCHER_ERROR_WRONG_CHAIN = "1311";
    public final static String VOUCHER_ERROR_WRONG_RESTAURANT = "1312";
    public final static String VOUCHER_ERROR_FBIN_IN_USE = "1313";
    public final static String VOUCHER_ERROR_FBIN_USED = "1314";
    public final static String VOUCHER_ERROR_ALREADY_USED_IP = "1315";
    public final static String VOUCHER_ERROR_NEW_CUSTOMER = "1316";
    public final static String VOUCHER_ERROR_NOT_STARTED = "1317";
    public final static String VOUCHER_ERROR_RESTAURANT_APELDOORN = "1318";
    public final static String VOUCHER_ERROR_USER_APELDOORN = "1319";
    public final static String VOUCHER_ERROR_CODE_EXPIRED = "1302";
    public final static String VOUCHER_ERROR_CODE_INVALID = "1301";
    public final static String VOUCHER_ERROR_CODE_USED = "1320";
    public final static String VOUCHER_ERROR_CREDIT_ZERO = "1304";
    public final static String VOUCHER_ERROR_COUNT_ZERO = "1303";
    public final static String VOUCHER_ERROR_CODE_FREEZED = "1321";
    public final static String VOUCHER_ERROR_DEFAULT = "1322";

    ///// FLAGS
    private boolean insideVoucher = false;
    /**
     * Each flag is raised by parseStartTag and lowered by parseEndTag for one child tag of "vo";
     * processOkTag reads them to pick a setter.
     */
    private boolean insideVoucherCode = false;
    private boolean insideVoucherType = false;
    private boolean insideVoucherName = false;
    private boolean insideVoucherDescription = false;
    private boolean insideStartDate = false;
    private boolean insideEndDate = false;
    private boolean insideDiscountAmount = false;
    private boolean insideDiscountPercentage = false;
    private boolean insideMinimumAmount = false;
    private boolean insideProductId = false;
    private boolean insideCurrentCredit = false;
    private boolean insideInitialCredit = false;

    ///// DATA
    private Voucher voucher = null;


    public XMLCheckVoucherRequestParser() {
        super();
        this.requestResult = new CheckVoucherRequestResult();
    }


    /**
     * Returns true only for the thirteen tag names listed; any other tag returns false and changes
     * no state.
     */
    protected boolean parseStartTag(final String localName) {

        // Global result
        boolean handled = false;

        if (localName.equals("vo")) {
            this.ok = true;
            insideVoucher = true;
            // A new "vo" starts a fresh Voucher, so fields from an earlier voucher are not carried
            // over.
            voucher = new Voucher();
            handled = true;
        } else if (localName.equals("vid")) {
            insideVoucherCode = true;
            handled = true;
        } else if (localName.equals("vtp")) {
            insideVoucherType = true;
            handled = true;
        } else if (localName.equals("vnm")) {
            insideVoucherName = true;
            handled = true;
        } else if (localName.equals("vdn")) {
            insideVoucherDescription = true;
            handled = true;
        } else if (localName.equals("vsd")) {
            insideStartDate = true;
            handled = true;
        } else if (localName.equals("ved")) {
            insideEndDate = true;
            handled = true;
        } else if (localName.equals("vda")) {
            insideDiscountAmount = true;
            handled = true;
        } else if (localName.equals("vdp")) {
            insideDiscountPercentage = true;
            handled = true;
        } else if (localName.equals("vma")) {
            insideMinimumAmount = true;
            handled = true;
        } else if (localName.equals("vpr")) {
            insideProductId = true;
            handled = true;
        } else if (localName.equals("vcr")) {
            insideCurrentCredit = true;
            handled = true;
        } else if (localName.equals("vca")) {
            insideInitialCredit = true;
            handled = true;
        }

        return handled;
    }

    protected boolean parseEndTag(final String localName) {

        // Global result
        boolean handled = false;

        if (localName.equals("vo")) {
            this.ok = false;
            insideVoucher = false;
            ((CheckVoucherRequestResult) requestResult).setVoucher(voucher);
            // Dropping the reference keeps later text from changing the voucher already passed to
            // the result.
            voucher = null;
            handled = true;
        } else if (localName.equals("vid")) {
            insideVoucherCode = false;
            handled = true;
        } else if (localName.equals("vtp")) {
            insideVoucherType = false;
            handled = true;
        } else if (localName.equals("vnm")) {
            insideVoucherName = false;
            handled = true;
        } else if (localName.equals("vdn")) {
            insideVoucherDescription = false;
            handled = true;
        } else if (localName.equals("vsd")) {
            insideStartDate = false;
            handled = true;
        } else if (localName.equals("ved")) {
            insideEndDate = false;
            handled = true;
        } else if (localName.equals("vda")) {
            insideDiscountAmount = false;
            handled = true;
        } else if (localName.equals("vdp")) {
            insideDiscountPercentage = false;
            handled = true;
        } else if (localName.equals("vma")) {
            insideMinimumAmount = false;
            handled = true;
        } else if (localName.equals("vpr")) {
            insideProductId = false;
            handled = true;
        } else if (localName.equals("vcr")) {
            insideCurrentCredit = false;
            handled = true;
        } else if (localName.equals("vca")) {
            insideInitialCredit = false;
            handled = true;
        }

        return handled;
    }

    /**
     * Tests the field flags in a fixed order and hands the text to the first raised one; returns
     * false when none is raised, e.g. for whitespace between child tags. Dates and ids are stored
     * as raw text with no parsing.
     */
    protected boolean processOkTag(final String chars) {
        boolean result;

        if (insideVoucherCode) {
            voucher.setVoucherCode(chars);
            result = true;
        } else if (insideVoucherType) {
            voucher.setType(chars);
            result = true;
        } else if (insideVoucherName) {
            voucher.setName(chars);
            result = true;
        } else if (insideVoucherDescription) {
            voucher.setVoucherDescription(chars);
            result = true;
        } else if (insideStartDate) {
            voucher.setStartDate(chars);
            result = true;
        } else if (insideEndDate) {
            voucher.setEndDate(chars);
            result = true;
        } else if (insideDiscountAmount) {
            // Amounts and percentages go through BigDecimal, so "12.50" keeps a scale of two,
            // while text such as "12,50" or an empty string throws NumberFormatException out of
            // this method.
            voucher.setDiscountAmount(new BigDecimal(chars));
            result = true;
        } else if (insideDiscountPercentage) {
            voucher.setDiscountPercentage(new BigDecimal(chars));
            result = true;
        } else if (insideMinimumAmount) {
            voucher.setMinimumAmount(new BigDecimal(chars));
            result = true;
        } else if (insideProductId) {
            voucher.setProductId(chars);
            result = true;
        } else if (insideInitialCredit) {
            // Initial credit is tested before current credit; this only matters if both flags are
            // raised at once.
            voucher.setInitialCredit(new BigDecimal(chars));
            result = true;
        } else if (insideCurrentCredit) {
            voucher.setCurrentCredit(new BigDecimal(chars));
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
