/*
 * Builds a ReviewRequestResult for one given restaurant from a review list response. rr opens the
 * list and sets the inherited ok flag. Each rv creates a Rating that the text callback fills
 * according to the raised field flag, and the rating joins the list when rv closes. Closing rr
 * stores the list in the result and clears ok. Text outside an rv is not used and returns false.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Rating;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.ReviewRequestResult;

import java.util.ArrayList;

public class XMLReviewRequestParser extends XMLGenericParser implements RequestParser {

    /**
     * The restaurant is attached first, so the result links the parsed reviews to it.
     */
    public XMLReviewRequestParser(Restaurant restaurant) {
        requestResult = new ReviewRequestResult();
        ((ReviewRequestResult) requestResult).setRestaurant(restaurant);
    }

    // rv
    private boolean inRating = false;
    // nm
    private boolean inName = false;
    // ti
    private boolean inTime = false;
    // rm
    private boolean inDescription = false;
    // kw
    private boolean inQuality = false;
    // be
    private boolean inDelivery = false;
    // zo
    private boolean inSunday = false;
    // dm
    private boolean inOrderMethod = false;

    private Rating newRating = null;
    private ArrayList<Rating> ratingList = null;


    @Override
    protected boolean parseStartTag(String startTagname) {
        if (startTagname.equals("rr")) {
            ok = true;
            // rr must open before any rv closes, since parseEndTag adds each rating to this list.
            ratingList = new ArrayList<>();
        } else if (startTagname.equals("rv")) {
            inRating = true;
            newRating = new Rating();
        } else if (startTagname.equals("nm")) {
            inName = true;
        } else if (startTagname.equals("ti")) {
            inTime = true;
            // ti sets its flag but returns false, unlike the other known tags; its end tag does
            // the same.
            return false;
        } else if (startTagname.equals("rm")) {
            inDescription = true;
        } else if (startTagname.equals("kw")) {
            inQuality = true;
        } else if (startTagname.equals("be")) {
            inDelivery = true;
        } else if (startTagname.equals("zo")) {
            inSunday = true;
        } else if (startTagname.equals("dm")) {
            inOrderMethod = true;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean parseEndTag(String endTagname) {
        if (endTagname.equals("rr")) {
            ((ReviewRequestResult) requestResult).setReviewList(ratingList);
            ratingList = null;
            ok = false;
        } else if (endTagname.equals("rv")) {
            inRating = false;
            // A rating is added once per rv, and the null check stops a second rv end tag from
            // adding it again.
            if (newRating != null) {
                ratingList.add(newRating);
                newRating = null;
            }
        } else if (endTagname.equals("nm")) {
            inName = false;
        } else if (endTagname.equals("ti")) {
            inTime = false;
            return false;
        } else if (endTagname.equals("rm")) {
            inDescription = false;
        } else if (endTagname.equals("kw")) {
            inQuality = false;
        } else if (endTagname.equals("be")) {
            inDelivery = false;
        } else if (endTagname.equals("zo")) {
            inSunday = false;
        } else if (endTagname.equals("dm")) {
            inOrderMethod = false;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean processOkTag(String chars) {
        if (inRating) {
            if (inName) {
                newRating.setName(chars);
            } else if (inTime) {
                newRating.setTime(chars);
            } else if (inDescription) {
                newRating.setDescription(chars);
            } else if (inQuality) {
                newRating.setQuality(chars);
            } else if (inDelivery) {
                newRating.setDelivery(chars);
            } else if (inSunday) {
                // Only the exact text "1" counts as true; "0" or any other text gives false.
                newRating.setSunday(chars.equals("1"));
            } else if (inOrderMethod) {
                newRating.setOrderMethod(chars);
            }
        } else {
            return false;
        }
        return true;
    }
}
