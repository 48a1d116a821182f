/*
 * Reads a server time response. The st element sets and clears the inherited ok flag, and its ct,
 * rs and wd children raise flags. processOkTag copies the text of whichever is open into a
 * ServerTimeRequestResult as server time, restaurant open status or weekday.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.ServerTimeRequestResult;

public class XMLServerTimeRequestParser extends XMLGenericParser implements RequestParser {

    // ct
    private boolean inServerTime = false;
    // rs
    private boolean inRestaurantOpenStatus = false;
    // wd
    private boolean inWeekday = false;


    public XMLServerTimeRequestParser() {
        // Every cast in processOkTag relies on requestResult being this ServerTimeRequestResult.
        requestResult = new ServerTimeRequestResult();
    }

    @Override
    protected boolean parseStartTag(String startTagname) {
        if (startTagname.equals("st")) {
            ok = true;
        } else if (startTagname.equals("ct")) {
            inServerTime = true;
        } else if (startTagname.equals("rs")) {
            inRestaurantOpenStatus = true;
        } else if (startTagname.equals("wd")) {
            inWeekday = true;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean parseEndTag(String endTagname) {
        if (endTagname.equals("st")) {
            ok = false;
        } else if (endTagname.equals("ct")) {
            inServerTime = false;
        } else if (endTagname.equals("rs")) {
            inRestaurantOpenStatus = false;
        } else if (endTagname.equals("wd")) {
            inWeekday = false;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean processOkTag(String chars) {
        // Flags are tested in this order, so text is stored only in the first matching field. Text
        // outside all three returns false.
        if (inServerTime) {
            ((ServerTimeRequestResult) requestResult).setServerTime(chars);
        } else if (inRestaurantOpenStatus) {
            ((ServerTimeRequestResult) requestResult).setRestaurantOpenStatus(chars);
        } else if (inWeekday) {
            ((ServerTimeRequestResult) requestResult).setWeekday(chars);

        } else {
            return false;
        }
        return true;
    }
}
