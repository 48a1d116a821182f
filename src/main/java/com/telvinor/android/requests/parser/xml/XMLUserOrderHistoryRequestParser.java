/*
 * Builds a UserOrderHistoryRequestResult from an XML order-history response, driven by start-tag,
 * text and end-tag callbacks inherited from XMLGenericParser. A start tag raises one boolean flag
 * per recognised element, and the or element also creates a fresh Order with an empty Restaurant
 * and Address. Text is routed to whichever field's flag is raised, and end tags clear the flags
 * again. Each finished order is appended to a list at its or end tag, and the whole list is handed
 * to the result at the hi end tag. Delivery area id and name are buffered in fields and only
 * attached to the address once both are known.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Address;
import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.UserOrderHistoryRequestResult;

import java.util.ArrayList;

/**
 * Parser state is one flag per element. Because processOkTag tests the flags in a fixed order, if
 * two flags were ever raised at once only the first in that order would receive text.
 */
public class XMLUserOrderHistoryRequestParser extends XMLGenericParser implements
        RequestParser {

    /**
     * Gates all text handling: processOkTag returns false for any text that arrives outside an or
     * element.
     */
    private boolean inOrder = false;
    private boolean inOrderTime = false;
    private boolean inOrderId = false;
    private boolean inAddressId = false;
    private boolean inStreet = false;
    private boolean inHouseNumber = false;
    private boolean inPostcode = false;
    private boolean inDeliveryAreaIdTag = false;
    private boolean inDeliveryAreaNameTag = false;
    private boolean inCity = false;
    private boolean inVietnamCity = false;
    private boolean inVietnamDistrict = false;
    private boolean inVietnamDistrictId = false;
    private boolean inVietnamCityId = false;
    private boolean inRestaurantId = false;
    private boolean inRestaurantName = false;
    private boolean inLogoUrl = false;
    private boolean inOrderNumber = false;
    private boolean inDeliveryMethod = false;
    /**
     * Flags for the lat and lng elements, whose text goes to the restaurant's coordinates and not
     * to the address.
     */
    private boolean lat = false;
    private boolean lng = false;
    /**
     * Order under construction between the or start and end tags, and null outside them.
     */
    private Order newOrder = null;
    /**
     * Created at the hi start tag, then handed to the result and set back to null at the hi end
     * tag.
     */
    private ArrayList<Order> orders = null;

    // Delivery area of the current order, applied once both id and name are known
    private String deliveryAreaId = null;
    private String deliveryAreaName = null;

    /**
     * The result object is created up front so the callbacks can cast requestResult to
     * UserOrderHistoryRequestResult.
     */
    public XMLUserOrderHistoryRequestParser() {
        super();
        requestResult = new UserOrderHistoryRequestResult();
    }

    @Override
    protected boolean parseStartTag(String eName) {
        boolean startTag = true;

        // Sets the inherited ok flag and starts an empty list, so a history with no or elements
        // still yields an empty list rather than null.
        if (eName.equals("hi")) {
            ok = true;
            orders = new ArrayList<Order>();
        } else if (eName.equals("or")) {
            inOrder = true;
            newOrder = new Order();
            // The Restaurant and Address are created here because the text handlers call
            // getRestaurant() and getAddress() without null checks.
            newOrder.setRestaurant(new Restaurant());
            newOrder.setAddress(new Address());
            // Clearing the buffers stops a lone id or name left over from the previous order from
            // pairing with this order's value.
            deliveryAreaId = null;
            deliveryAreaName = null;
        } else if (eName.equals("ot")) {
            inOrderTime = true;
        } else if (eName.equals("id")) {
            inOrderId = true;
        } else if (eName.equals("ai")) {
            inAddressId = true;
        } else if (eName.equals("ad")) {
            inStreet = true;
        } else if (eName.equals("hn")) {
            inHouseNumber = true;
        } else if (eName.equals("da")) {
            // The da element fills the postcode, not the delivery area, which comes from bg and
            // bn.
            inPostcode = true;
        } else if (eName.equals("bg")) {
            inDeliveryAreaIdTag = true;
        } else if (eName.equals("bn")) {
            inDeliveryAreaNameTag = true;
        } else if (eName.equals("tn")) {
            inCity = true;
        } else if (eName.equals("rd")) {
            inRestaurantId = true;
        } else if (eName.equals("nm")) {
            inRestaurantName = true;
        } else if (eName.equals("lu")) {
            inLogoUrl = true;
        } else if (eName.equals("on")) {
            inOrderNumber = true;
        } else if (eName.equals("dm")) {
            inDeliveryMethod = true;
        } else if (eName.equals("vc")) {
            inVietnamCity = true;
        } else if (eName.equals("vd")) {
            inVietnamDistrict = true;
        } else if (eName.equals("vi")) {
            inVietnamDistrictId = true;
        } else if (eName.equals("va")) {
            inVietnamCityId = true;
        } else if (eName.equals("lat")) {
            lat = true;
        } else if (eName.equals("lng")) {
            lng = true;
        } else {
            startTag = false;
        }

        return startTag;
    }

    @Override
    protected boolean parseEndTag(String eName) {
        if (eName.equals("hi")) {
            ((UserOrderHistoryRequestResult) requestResult).setOrderList(orders);
            orders = null;
            ok = false;
        } else if (eName.equals("or")) {
            inOrder = false;
            if (newOrder != null) {
                // The area is attached only when both parts arrived. For example, a bg of "12"
                // with no bn leaves the address without a delivery area, and the stray id is
                // cleared at the next or start.
                if (deliveryAreaId != null && deliveryAreaName != null) {
                    DeliveryArea deliveryArea = new DeliveryArea();
                    deliveryArea.setId(deliveryAreaId);
                    deliveryArea.setName(deliveryAreaName);
                    newOrder.getAddress().setDeliveryArea(deliveryArea);
                    deliveryAreaId = null;
                    deliveryAreaName = null;
                }
                // The order is added even if some of its elements were absent; those fields keep
                // whatever the new Order, Address or Restaurant held.
                orders.add(newOrder);
                newOrder = null;
            }
        } else if (eName.equals("ot")) {
            inOrderTime = false;
        } else if (eName.equals("id")) {
            inOrderId = false;
        } else if (eName.equals("ai")) {
            inAddressId = false;
        } else if (eName.equals("ad")) {
            inStreet = false;
        } else if (eName.equals("hn")) {
            inHouseNumber = false;
        } else if (eName.equals("da")) {
            inPostcode = false;
        } else if (eName.equals("bg")) {
            inDeliveryAreaIdTag = false;
        } else if (eName.equals("bn")) {
            inDeliveryAreaNameTag = false;
        } else if (eName.equals("tn")) {
            inCity = false;
        } else if (eName.equals("rd")) {
            inRestaurantId = false;
        } else if (eName.equals("nm")) {
            inRestaurantName = false;
        } else if (eName.equals("lu")) {
            inLogoUrl = false;
        } else if (eName.equals("on")) {
            inOrderNumber = false;
        } else if (eName.equals("dm")) {
            inDeliveryMethod = false;
        } else if (eName.equals("vc")) {
            inVietnamCity = false;
        } else if (eName.equals("vd")) {
            inVietnamDistrict = false;
        } else if (eName.equals("vi")) {
            inVietnamDistrictId = false;
        } else if (eName.equals("va")) {
            inVietnamCityId = false;
        } else if (eName.equals("lat")) {
            lat = false;
        } else if (eName.equals("lng")) {
            lng = false;
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected boolean processOkTag(String chars) {
        boolean success = true;

        if (inOrder) {
            if (inOrderTime) {
                newOrder.setOrderTime(chars);
            } else if (inOrderId) {
                newOrder.setId(chars);
            } else if (inAddressId) {
                newOrder.getAddress().setId(chars);
            } else if (inStreet) {
                newOrder.getAddress().setStreet(chars);
            } else if (inHouseNumber) {
                newOrder.getAddress().setHouseNumber(chars);
            } else if (inPostcode) {
                newOrder.getAddress().setPostcode(chars);
            } else if (inDeliveryAreaIdTag) {
                deliveryAreaId = chars;
            } else if (inDeliveryAreaNameTag) {
                deliveryAreaName = chars;
            } else if (inCity) {
                newOrder.getAddress().setCity(chars);
            } else if (inRestaurantId) {
                newOrder.getRestaurant().setId(chars);
            } else if (inRestaurantName) {
                newOrder.getRestaurant().setName(chars);
            } else if (inLogoUrl) {
                newOrder.getRestaurant().setLogoUrl(chars);
            } else if (inOrderNumber) {
                newOrder.setOrderNumber(chars);
            } else if (inDeliveryMethod) {
                newOrder.setDeliveryMethod(chars);
            } else if (inVietnamCity) {
                // Each vc text builds a new VietnamDeliveryArea, passing the text as both of the
                // first two arguments and replacing any earlier city on the address.
                VietnamDeliveryArea vietnamCity = new VietnamDeliveryArea(chars, chars, 0, "5");
                newOrder.getAddress().setVietnamCity(vietnamCity);
            } else if (inVietnamDistrict) {
                VietnamDeliveryArea vietnamDistrict = new VietnamDeliveryArea(chars, chars, 1, "22");
                newOrder.getAddress().setVietnamDistrict(vietnamDistrict);
            } else if (inVietnamDistrictId) {
                // Relies on an earlier vd element in the same order having set the district object
                // that this id is written into; vi at 220 relies on vc in the same way.
                newOrder.getAddress().getVietnamDistrict().setNodeId(chars);
            } else if (inVietnamCityId) {
                newOrder.getAddress().getVietnamCity().setNodeId(chars);
            } else if (lat) {
                // Coordinates are kept as the raw text strings, with no numeric parsing.
                newOrder.getRestaurant().setLatitude(chars);
            } else if (lng) {
                newOrder.getRestaurant().setLongitude(chars);
            }
        } else {
            success = false;
        }
        return success;
    }
}
