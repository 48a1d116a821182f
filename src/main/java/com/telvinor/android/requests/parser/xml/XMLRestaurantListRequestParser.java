/*
 * Turns the XML of a restaurant search response, or of a delivery area response, into a
 * RestaurantListRequestResult. Three overridden callbacks work together. parseStartTag raises one
 * boolean flag per tag and creates the object or list that a container tag opens. processOkTag
 * routes each text value, by the set of raised flags, into the current Restaurant, DeliveryArea or
 * helper object, or straight into the result. parseEndTag lowers the flag and attaches finished
 * objects to their parent. All parse state lives in instance fields, so callbacks must arrive in
 * document order, with a container's start tag seen before its children's text. Short tag names
 * such as ct and op are reused in several contexts and are told apart only by which outer flags
 * are set.
 */
package com.telvinor.android.requests.parser.xml;

import android.util.SparseArray;

import com.telvinor.android.data.DeliveryArea;
import com.telvinor.android.data.DeliveryCosts;
import com.telvinor.android.data.DeliveryType;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.RestaurantListRequestResult;

import java.util.ArrayList;

/**
 * @see RequestParser
 * @see XMLGenericParser
 *      <p/>
 *      Parses Restaurant Search Request and returns valid RequestResult in form of RestaurantListRequestResult.
 */
public class XMLRestaurantListRequestParser extends XMLGenericParser implements RequestParser {

    /**
     * Creates the result object up front. Every later cast of requestResult to
     * RestaurantListRequestResult depends on this assignment, and setters such as setStreet or
     * setWeekday write into it during parsing, before any list is attached.
     */
    public XMLRestaurantListRequestParser() {
        requestResult = new RestaurantListRequestResult();
    }

    // *****************************************************************************************
    // The following fields all correspond to an XML tag and get 'turned on'
    // as soon as their name gets read in its corresponding element name.
    // Any characters that are read in between will be processed
    // *****************************************************************************************
    // rs
    private boolean inRestaurantList = false;
    // bg
    private boolean inDeliveryAreas = false;
    // bi
    private boolean inDeliveryArea = false;
    // pc
    private boolean inDeliveryAreaId = false;
    // da
    private boolean inDeliveryAreaName = false;
    // cp
    private boolean inListAddress = false;
    // ps
    private boolean listStreet = false;
    // pt
    private boolean listCity = false;
    // rt
    private boolean inRestaurant = false;
    // id
    private boolean inId = false;
    // nm
    private boolean inName = false;
    // bn
    private boolean inBranchName = false;
    // op
    private boolean inOpen = false;
    // lo
    private boolean inLogo = false;
    // cs
    private boolean inKitchens = false;
    // ct
    private boolean ctTag = false;
    // sc
    private boolean inSubKitchens = false;
    // sc/si
    private boolean inSubKitchenName = false;
    // pd
    private boolean inPopularDishes = false;
    // pd/pz
    private boolean inPopularDishName = false;
    // sr
    private boolean inSortingValues = false;
    // sr/s1
    private boolean sortingKey1 = false;
    // sr/s2
    private boolean sortingKey2 = false;
    // sr/s3
    private boolean sortingKey3 = false;
    // sr/s4
    private boolean sortingKey4 = false;
    // sr/s5
    private boolean sortingKey5 = false;
    // sr/s6
    private boolean sortingKey6 = false;
    // sr/s7
    private boolean sortingKey7 = false;
    // sr/s8
    private boolean sortingKey8 = false;
    // sr/s9
    private boolean sortingKey9 = false;
    // nt
    private boolean inInformation = false;
    // rv
    private boolean inGrade = false;
    // ad
    private boolean inAddress = false;
    // ci(under address)
    private boolean addressCity = false;
    // st(under address)
    private boolean addressStreet = false;
    // lt(under address)
    private boolean inLatitude = false;
    // ln(under address)
    private boolean inLongitude = false;
    // pp(under address)
    private boolean inVietnamDistrict = false;
    // bd
    private boolean inNumOfRatings = false;
    // ck
    private boolean inCacheKey = false;
    // dc
    private boolean inDeliveryCosts = false;
    // co
    private boolean inCosts = false;
    // ma
    private boolean inMinimumAmount = false;
    // fr
    private boolean inFromAmount = false;
    // to
    private boolean inToAmount = false;
    // hd
    private boolean inHasDiscounts = false;
    // ft
    private boolean inFoodTracker = false;
    // dl
    private boolean inDeliver = false;
    // pu
    private boolean inPickUp = false;
    // dm
    private boolean inDeliveryMethods = false;
    // oh
    private boolean inOrderAhead = false;
    // ah
    private boolean inOrderMethods = false;
    // pm
    private boolean inPaymentMethods = false;
    // me
    private boolean inMethodEntry = false;
    // me/mi
    private boolean inMethodItem = false;
    // rs/wd
    private boolean inWeekday = false;
    // cp/vd
    private boolean inVietnamDistrictName = false;
    // cp/vc
    private boolean inVietnamCityName = false;
    // cp/vi
    private boolean inVietnamDistrictId = false;
    // cp/va
    private boolean inVietnamCityId = false;
    // ply
    private boolean inPolygon = false;
    // tip
    private boolean inTip = false;
    // new
    private boolean inNew = false;
    // est
    private boolean inEstimatedTime = false;
    // ptd
    private boolean inListPostcode = false;

    // *****************************************************************************************

    private ArrayList<Restaurant> restaurantsList = null;
    /**
     * Restaurant currently being filled. It is created at an rt start tag and moved into
     * restaurantsList at the matching end tag, so every text handler that writes to it assumes an
     * rt is open.
     */
    private Restaurant restaurant = null;
    /**
     * Collects the text of each ct inside cs. It is replaced at every cs start and handed to the
     * restaurant at cs end, then set to null.
     */
    private ArrayList<String> kitchens = null;
    /**
     * Same lifecycle as kitchens, but for si values inside sc.
     */
    private ArrayList<String> subKitchens = null;
    /**
     * Same lifecycle as kitchens, but for pz values inside pd.
     */
    private ArrayList<String> popularDishes = null;
    /**
     * Maps a sort key number to its value. s1 to s8 go to keys 1 to 8 and s9 goes to key 11, so
     * keys 9 and 10 are never written here.
     */
    private SparseArray<String> sortingValues = null;
    // Delivery Areas
    private ArrayList<DeliveryArea> deliveryAreas = null;
    /**
     * Area currently being filled between a bi start and end tag. Text reaches it only while
     * inDeliveryAreas and inDeliveryArea are both set and inListAddress is not.
     */
    private DeliveryArea deliveryArea = null;

    /**
     * Cost entries collected between the dc start and end tags; each co element adds one
     * DeliveryCosts entry when it closes.
     */
    private ArrayList<DeliveryCosts> all_delivery_costs;
    /**
     * Cost entry of the open co element. Its fr, to and ct values are converted by
     * parseCharsToDecimal before being stored.
     */
    private DeliveryCosts deliver_costs;

    /**
     * Open state and order-ahead values of the dl element, passed to the restaurant and cleared
     * when dl closes; pickUpInfo does the same for pu.
     */
    private DeliveryType deliverInfo;
    private DeliveryType pickUpInfo;

    /**
     * Payment methods of the current restaurant. One PaymentMethod is added for each text value
     * read inside both me and mi while pm is open.
     */
    private ArrayList<PaymentMethod> paymentMethods = null;

    /**
     * Handles an opening tag: sets the matching flag and, for container tags, creates the object
     * or list its children will fill. rs and bg also set the inherited ok flag. Returns true for
     * every tag named here and false for any other, leaving all flags untouched. Because a new
     * container replaces the previous reference, a second cs inside one restaurant starts a fresh
     * list instead of appending.
     */
    @Override
    protected boolean parseStartTag(String startTagName) {


        // rs wraps a whole search result. Its list must exist before any rt closes, since
        // parseEndTag adds each finished restaurant to it.
        if (startTagName.equals("rs")) {
            // response tag for successful restaurant search
            ok = true;
            // Now we expect restaurant tags (see below)
            inRestaurantList = true;
            restaurantsList = new ArrayList<>(); // create arraylist for restaurants
            return true;
        } else if (startTagName.equals("bg")) {
            // response tag for successful area request
            ok = true;
            // bg wraps an area response. The list must exist before any bi closes; this branch
            // reaches the final return true rather than returning early.
            inDeliveryAreas = true;
            deliveryAreas = new ArrayList<>(); // create arraylist for areas
        } else if (startTagName.equals("rt")) {
            // each response contains restaurant tags
            inRestaurant = true;
            // A fresh Restaurant for each rt, so values read for one restaurant never carry over
            // into the next.
            restaurant = new Restaurant(); // create new Restaurant object
            return true;
        } else if (startTagName.equals("cs")) {
            // a restaurant has one or many "ct" (cuisine) tags
            // which are individually parsed below
            inKitchens = true;
            kitchens = new ArrayList<>(); // create arraylist for cuisines
        } else if (startTagName.equals("sc")) {
            // a restaurant has one or many "si" (subcuisine) tags
            // which are individually parsed below
            inSubKitchens = true;
            subKitchens = new ArrayList<>(); // create arraylist for subcuisines
        } else if (startTagName.equals("pd")) {
            // a restaurant has one or many "pz" (popular dish) tags
            // which are individually parsed below
            inPopularDishes = true;
            popularDishes = new ArrayList<>(); // create arraylist for popular dishes
        } else if (startTagName.equals("sr")) {
            // a restaurant has one sorting value tag with different
            // values in keys (s1-s9) that are individually parsed below
            inSortingValues = true;
            sortingValues = new SparseArray<>(); // create array for the results
        } else if (startTagName.equals("bi")) {
            // a single delivery area inside the area response
            inDeliveryArea = true;
            deliveryArea = new DeliveryArea(); // create new Delivery Area object
            return true;
        } else if (startTagName.equals("dc")) {
            // The list is created here, and each co end tag adds one entry to it.
            inDeliveryCosts = true;
            all_delivery_costs = new ArrayList<>();
        } else if (startTagName.equals("co")) {
            inCosts = true;
            deliver_costs = new DeliveryCosts();
        } else if (startTagName.equals("dl")) {
            inDeliver = true;
            deliverInfo = new DeliveryType();
        } else if (startTagName.equals("pu")) {
            inPickUp = true;
            pickUpInfo = new DeliveryType();
        } else if (startTagName.equals("pm")) {
            inPaymentMethods = true;
            paymentMethods = new ArrayList<>();
        } else if (startTagName.equals("me")) {
            inMethodEntry = true;
        } else if (startTagName.equals("mi")) {
            inMethodItem = true;
        } else if (startTagName.equals("ah")) {
            inOrderMethods = true;
        } else if (startTagName.equals("dm")) {
            inDeliveryMethods = true;
        } else if (startTagName.equals("oh")) {
            inOrderAhead = true;
        } else if (startTagName.equals("cp")) {
            inListAddress = true;
        } else if (startTagName.equals("ps")) {
            listStreet = true;
        } else if (startTagName.equals("pt")) {
            listCity = true;
        } else if (startTagName.equals("id")) {
            inId = true;
        } else if (startTagName.equals("nm")) {
            inName = true;
        } else if (startTagName.equals("bn")) {
            inBranchName = true;
        } else if (startTagName.equals("op")) {
            inOpen = true;
        } else if (startTagName.equals("lo")) {
            inLogo = true;
        } else if (startTagName.equals("ct")) {
            ctTag = true;
        } else if (startTagName.equals("si")) {
            inSubKitchenName = true;
        } else if (startTagName.equals("pz")) {
            inPopularDishName = true;
        } else if (startTagName.equals("s1")) {
            sortingKey1 = true;
        } else if (startTagName.equals("s2")) {
            sortingKey2 = true;
        } else if (startTagName.equals("s3")) {
            sortingKey3 = true;
        } else if (startTagName.equals("s4")) {
            sortingKey4 = true;
        } else if (startTagName.equals("s5")) {
            sortingKey5 = true;
        } else if (startTagName.equals("s6")) {
            sortingKey6 = true;
        } else if (startTagName.equals("s7")) {
            sortingKey7 = true;
        } else if (startTagName.equals("s8")) {
            sortingKey8 = true;
        } else if (startTagName.equals("s9")) {
            sortingKey9 = true;
        } else if (startTagName.equals("nt")) {
            inInformation = true;
        } else if (startTagName.equals("rv")) {
            inGrade = true;
        } else if (startTagName.equals("ad")) {
            inAddress = true;
        } else if (startTagName.equals("st")) {
            // USE .equals() to differentiate start-tags and end-tags, not .contains()
            addressStreet = true;
        } else if (startTagName.equals("ci")) {
            addressCity = true;
        } else if (startTagName.equals("lt")) {
            inLatitude = true;
        } else if (startTagName.equals("ln")) {
            inLongitude = true;
        } else if (startTagName.equals("pp")) {
            inVietnamDistrict = true;
        } else if (startTagName.equals("bd")) {
            inNumOfRatings = true;
        } else if (startTagName.equals("pc")) {
            //Used for delivery area id
            inDeliveryAreaId = true;
        } else if (startTagName.equals("da")) {
            //Used for delivery area name
            inDeliveryAreaName = true;
        } else if (startTagName.equals("ck")) {
            inCacheKey = true;
        } else if (startTagName.equals("to")) {
            inToAmount = true;
        } else if (startTagName.equals("wd")) {
            inWeekday = true;
        } else if (startTagName.equals("fr")) {
            inFromAmount = true;
        } else if (startTagName.equals("ma")) {
            inMinimumAmount = true;
        } else if (startTagName.equals("hd")) {
            inHasDiscounts = true;
        } else if (startTagName.equals("ft")) {
            inFoodTracker = true;
        } else if (startTagName.equals("vd")) {
            inVietnamDistrictName = true;
        } else if (startTagName.equals("vc")) {
            inVietnamCityName = true;
        } else if (startTagName.equals("vi")) {
            inVietnamDistrictId = true;
        } else if (startTagName.equals("va")) {
            inVietnamCityId = true;
        } else if (startTagName.equals("ply")) {
            // ply only raises a flag; processOkTag turns its text into a PolygonStatus.
            inPolygon = true;
        } else if (startTagName.equals("tip")) {
            inTip = true;
        } else if (startTagName.equals("new")) {
            inNew = true;
        } else if (startTagName.equals("est")) {
            inEstimatedTime = true;
        } else if (startTagName.equals("ptd")) {
            inListPostcode = true;
        } else {
            // End the function because we don't care about unknown start or end tags
            return false;
        }
        return true;
    }

    /**
     * Handles a closing tag. It lowers the matching flag and, for container tags, hands the
     * collected object or list to its parent, then drops the reference so the next container
     * starts empty. Returns false only for tags not named here. Closing rs or bg moves the
     * finished list into the result and clears ok.
     */
    @Override
    protected boolean parseEndTag(String endTagName) {
        if (endTagName.equals("rt")) {
            // end the restaurant tag
            inRestaurant = false;
            // The null check means an rt end tag with no open restaurant adds nothing to the list.
            if (restaurant != null) {
                restaurantsList.add(restaurant); // add a complete restaurant object to list
                restaurant = null; // empty restaurant for next object
            }
        } else if (endTagName.equals("cs")) {
            // end the cuisine tag
            inKitchens = false;
            // Hands the list to the current restaurant, which is dereferenced without a check, so
            // cs must appear inside an open rt.
            if (kitchens != null) {
                restaurant.setKitchens(kitchens); // set collected kitchens into restaurant object
                kitchens = null; // empty kitchens for next time
            }
        } else if (endTagName.equals("sc")) {
            // end the subcuisine tag
            inSubKitchens = false;
            if (subKitchens != null) {
                restaurant.setSubKitchens(subKitchens); // set collected subkitchens into restaurant object
                subKitchens = null; // empty subKitchens for next time
            }
        } else if (endTagName.equals("pd")) {
            // end the popular dishes tag
            inPopularDishes = false;
            if (popularDishes != null) {
                restaurant.setPopularDishes(popularDishes); // set collected popular dishes into restaurant object
                popularDishes = null; // empty popular dishes for next time
            }
        } else if (endTagName.equals("sr")) {
            // end the sorting values tag
            inSortingValues = false;
            if (sortingValues != null) {
                restaurant.setSortingValues(sortingValues); // set collected sorting values into restaurant object
                sortingValues = null; // empty sorting values for next time
            }
        } else if (endTagName.equals("bi")) {
            // end the deliver area tag
            inDeliveryArea = false;
            // add the collected data to our list
            if (deliveryArea != null) {
                // Each closed bi adds one area, in document order.
                deliveryAreas.add(deliveryArea); // add a complete delivery area object to list
                deliveryArea = null;
            }
        } else if (endTagName.equals("rs")) {
            // end restaurant search tag
            ((RestaurantListRequestResult) requestResult).setRestaurantList(restaurantsList);
            // The result now holds the list. With inRestaurantList cleared below, processOkTag no
            // longer routes text into restaurants.
            restaurantsList = null;
            ok = false;
            inRestaurantList = false;
        } else if (endTagName.equals("bg")) {
            // end area tag
            ((RestaurantListRequestResult) requestResult).setDeliveryAreaList(deliveryAreas);
            deliveryAreas = null;
            ok = false;
            inDeliveryAreas = false;
        } else if (endTagName.equals("dc")) {
            inDeliveryCosts = false;
            // Costs are handed over only when at least one co was read. With an empty dc the
            // restaurant's delivery costs are not set, and the list reference is kept.
            if (all_delivery_costs.size() != 0) {
                restaurant.setDeliveryCosts(all_delivery_costs);
                all_delivery_costs = null;
            }
        } else if (endTagName.equals("co")) {
            inCosts = false;
            if (deliver_costs != null) {
                // Each closed co contributes one entry, in document order.
                all_delivery_costs.add(deliver_costs);
                deliver_costs = null;
            }
        } else if (endTagName.equals("dl")) {
            inDeliver = false;
            // Passes the dl object even if no text was read inside it, so the restaurant receives
            // an object with no values set by this parser.
            restaurant.setDeliverInfo(deliverInfo);
            deliverInfo = null;
        } else if (endTagName.equals("pu")) {
            inPickUp = false;
            restaurant.setPickUpInfo(pickUpInfo);
            pickUpInfo = null;
        } else if (endTagName.equals("pm")) {
            inPaymentMethods = false;
            // Passes the same list again at pm close; unlike the other containers, the reference
            // is not cleared here.
            restaurant.setPaymentMethods(paymentMethods);
        } else if (endTagName.equals("me")) {
            inMethodEntry = false;
        } else if (endTagName.equals("mi")) {
            inMethodItem = false;
            // After each mi the list is also handed to the restaurant, so it is already set while
            // later items are still being read.
            if (paymentMethods != null) {
                restaurant.setPaymentMethods(paymentMethods);
            }
        } else if (endTagName.equals("ah")) {
            inOrderMethods = false;
        } else if (endTagName.equals("oh")) {
            inOrderAhead = false;
        } else if (endTagName.equals("dm")) {
            inDeliveryMethods = false;
        } else if (endTagName.equals("cp")) {
            inListAddress = false;
        } else if (endTagName.equals("ps")) {
            listStreet = false;
        } else if (endTagName.equals("pt")) {
            listCity = false;
        } else if (endTagName.equals("id")) {
            inId = false;
        } else if (endTagName.equals("nm")) {
            inName = false;
        } else if (endTagName.equals("bn")) {
            inBranchName = false;
        } else if (endTagName.equals("op")) {
            inOpen = false;
        } else if (endTagName.equals("lo")) {
            inLogo = false;
        } else if (endTagName.equals("ct")) {
            ctTag = false;
        } else if (endTagName.equals("si")) {
            inSubKitchenName = false;
        } else if (endTagName.equals("pz")) {
            inPopularDishName = false;
        } else if (endTagName.equals("s1")) {
            sortingKey1 = false;
        } else if (endTagName.equals("s2")) {
            sortingKey2 = false;
        } else if (endTagName.equals("s3")) {
            sortingKey3 = false;
        } else if (endTagName.equals("s4")) {
            sortingKey4 = false;
        } else if (endTagName.equals("s5")) {
            sortingKey5 = false;
        } else if (endTagName.equals("s6")) {
            sortingKey6 = false;
        } else if (endTagName.equals("s7")) {
            sortingKey7 = false;
        } else if (endTagName.equals("s8")) {
            sortingKey8 = false;
        } else if (endTagName.equals("s9")) {
            sortingKey9 = false;
        } else if (endTagName.equals("nt")) {
            inInformation = false;
        } else if (endTagName.equals("rv")) {
            inGrade = false;
        } else if (endTagName.equals("ad")) {
            inAddress = false;
        } else if (endTagName.equals("st")) {
            addressStreet = false;
        } else if (endTagName.equals("ci")) {
            addressCity = false;
        } else if (endTagName.equals("lt")) {
            inLatitude = false;
        } else if (endTagName.equals("ln")) {
            inLongitude = false;
        } else if (endTagName.equals("pp")) {
            inVietnamDistrict = false;
        } else if (endTagName.equals("bd")) {
            inNumOfRatings = false;
        } else if (endTagName.equals("pc")) {
            inDeliveryAreaId = false;
        } else if (endTagName.equals("da")) {
            inDeliveryAreaName = false;
        } else if (endTagName.equals("ck")) {
            inCacheKey = false;
        } else if (endTagName.equals("ma")) {
            inMinimumAmount = false;
        } else if (endTagName.equals("hd")) {
            inHasDiscounts = false;
        } else if (endTagName.equals("ft")) {
            inFoodTracker = false;
        } else if (endTagName.equals("fr")) {
            inFromAmount = false;
        } else if (endTagName.equals("to")) {
            inToAmount = false;
        } else if (endTagName.equals("wd")) {
            inWeekday = false;
        } else if (endTagName.equals("vd")) {
            inVietnamDistrictName = false;
        } else if (endTagName.equals("vc")) {
            inVietnamCityName = false;
        } else if (endTagName.equals("vi")) {
            inVietnamDistrictId = false;
        } else if (endTagName.equals("va")) {
            inVietnamCityId = false;
        } else if (endTagName.equals("ply")) {
            inPolygon = false;
        } else if (endTagName.equals("tip")) {
            inTip = false;
        } else if (endTagName.equals("new")) {
            inNew = false;
        } else if (endTagName.equals("est")) {
            inEstimatedTime = false;
        } else if (endTagName.equals("ptd")) {
            inListPostcode = false;
        } else {
            // End the function because we don't care about unknown start or end tags
            return false;
        }
        return true;
    }

    /**
     * Routes one text value to the setter chosen by the raised flags, and the if-else order acts
     * as a priority. The cp address of the search is checked before restaurant data, and inside a
     * restaurant the earlier flags win. For example, ct text goes to kitchens when cs is open and
     * to a cost entry when dc and co are open. Returns false for text inside rs or bg that belongs
     * to no handled context.
     */
    @Override
    protected boolean processOkTag(String chars) {
        if (inRestaurantList) {
            // cp holds the address the search was made for. Its parts go straight to the result,
            // not to any restaurant.
            if (inListAddress) {
                if (listStreet) {
                    ((RestaurantListRequestResult) requestResult).setStreet(chars);
                } else if (listCity) {
                    ((RestaurantListRequestResult) requestResult).setCity(chars);
                } else if (inListPostcode) {
                    ((RestaurantListRequestResult) requestResult).setPostcode(chars);
                } else if (inVietnamDistrictName) {
                    ((RestaurantListRequestResult) requestResult).setVietnamDistrictName(chars);
                } else if (inVietnamCityName) {
                    ((RestaurantListRequestResult) requestResult).setVietnamCityName(chars);
                } else if (inVietnamDistrictId) {
                    ((RestaurantListRequestResult) requestResult).setVietnamDistrictId(chars);
                } else if (inVietnamCityId) {
                    ((RestaurantListRequestResult) requestResult).setVietnamCityId(chars);
                }
            } else if (inRestaurant) {
                if (inId) {
                    restaurant.setId(chars);
                } else if (inName) {
                    restaurant.setName(chars);
                } else if (inTip) {
                    // Any value other than exactly "0" counts as true: "1" or "2" give true and
                    // "0" gives false. The same rule applies to new below.
                    restaurant.setTip(!chars.equals("0"));
                } else if (inNew) {
                    restaurant.setNew(!chars.equals("0"));
                } else if (inEstimatedTime) {
                    restaurant.setEstimatedDeliveryTime(chars);
                } else if (inPaymentMethods) {
                    // Only text inside both me and mi becomes a payment method, and that text
                    // becomes its id.
                    if (inMethodEntry && inMethodItem) {
                        PaymentMethod new_paymentMethod = new PaymentMethod();
                        new_paymentMethod.setId(chars);
                        paymentMethods.add(new_paymentMethod);
                    }

                } else if (inBranchName) {
                    // A null value is stored as an empty branch name, so setBranchName never
                    // receives null from this branch.
                    if (chars == null) {
                        restaurant.setBranchName("");
                    } else {
                        restaurant.setBranchName(chars);
                    }
                } else if (inDeliveryMethods) {
                    // ah gives the order methods string. Both dl and pu reuse op and oh for their
                    // open state and order-ahead value, so which object is written depends on
                    // whether dl or pu is open.
                    if (inOrderMethods) {
                        restaurant.setOrderMethods(chars);
                    } else if (inDeliver) {
                        if (inOpen) {
                            deliverInfo.setOpenClosed(chars);
                        } else if (inOrderAhead) {
                            deliverInfo.setOrderAhead(chars);
                        }
                    } else if (inPickUp) {
                        if (inOpen) {
                            pickUpInfo.setOpenClosed(chars);
                        } else if (inOrderAhead) {
                            pickUpInfo.setOrderAhead(chars);
                        }
                    }

                } else if (inPolygon) {
                    // The number is used as an index into PolygonStatus in declaration order: "0"
                    // picks the first constant and "2" the third. Text that is not an integer
                    // makes parseInt throw NumberFormatException, and a number outside the
                    // constant range makes the array access throw.
                    int polygonValue = Integer.parseInt(chars);
                    restaurant.setPolygonStatus(Restaurant.PolygonStatus.values()[polygonValue]);
                } else if (inKitchens) {
                    // <cs> has one or many <ct> subtags
                    if (ctTag) {
                        // Each ct inside cs adds one cuisine, keeping document order and any
                        // duplicates.
                        kitchens.add(chars);
                    }
                } else if (inSubKitchens) {
                    if (inSubKitchenName) {
                        subKitchens.add(chars);
                    }
                } else if (inPopularDishes) {
                    if (inPopularDishName) {
                        popularDishes.add(chars);
                    }
                } else if (inSortingValues) {
                    // Each sN maps to key N; for example, text inside s4 is put under key 4. A
                    // repeated sN overwrites the earlier value for that key.
                    if (sortingKey1) {
                        sortingValues.put(1, chars);
                    } else if (sortingKey2) {
                        sortingValues.put(2, chars);
                    } else if (sortingKey3) {
                        sortingValues.put(3, chars);
                    } else if (sortingKey4) {
                        sortingValues.put(4, chars);
                    } else if (sortingKey5) {
                        sortingValues.put(5, chars);
                    } else if (sortingKey6) {
                        sortingValues.put(6, chars);
                    } else if (sortingKey7) {
                        sortingValues.put(7, chars);
                    } else if (sortingKey8) {
                        sortingValues.put(8, chars);
                    } // s9 is stored under key 11
                    else if (sortingKey9) {
                        sortingValues.put(11, chars);
                    }
                } else if (inInformation) {
                    restaurant.setInformation(chars);
                } else if (inGrade) {
                    restaurant.setGrade(chars);
                } else if (inAddress) {
                    // Street, city, coordinates and pp are stored as raw text on the restaurant;
                    // no numeric conversion happens for lt or ln here.
                    if (addressStreet) {
                        restaurant.setStreet(chars);
                    } else if (addressCity) {
                        restaurant.setCity(chars);
                    } else if (inLatitude) {
                        restaurant.setLatitude(chars);
                    } else if (inLongitude) {
                        restaurant.setLongitude(chars);
                    } else if (inVietnamDistrict) {
                        restaurant.setVietnamDistrict(chars);
                    }
                } else if (inNumOfRatings) {
                    restaurant.setNumOfRatings(chars);
                } else if (inLogo) {
                    restaurant.setLogoUrl(chars);
                } else if (inCacheKey) {
                    restaurant.setCacheKey(chars);
                } else if (inDeliveryCosts) {
                    // ma gives the restaurant's minimum amount directly. fr, to and ct inside co
                    // fill the current cost entry, and ct means the cost here because the cs
                    // branch above is tested first and only applies while cs is open.
                    if (inMinimumAmount) {
                        restaurant.setMinimumAmount(parseCharsToDecimal(chars));
                    } else if (inCosts) {
                        if (inFromAmount) {
                            deliver_costs.setFrom(parseCharsToDecimal(chars));
                        } else if (inToAmount) {
                            deliver_costs.setTo(parseCharsToDecimal(chars));
                        } else if (ctTag) {
                            deliver_costs.setCosts(parseCharsToDecimal(chars));
                        }

                    }
                } else if (inHasDiscounts) {
                    // Only the exact text "1" is true, so "0", "2" or "true" all give false. This
                    // differs from tip and new, which treat anything but "0" as true.
                    restaurant.setHasDiscounts(chars.equals("1"));
                } else if (inFoodTracker) {
                    restaurant.setFoodTracker(chars.equals("1"));
                }
            } else if (inWeekday) {
                ((RestaurantListRequestResult) requestResult).setWeekday(chars);
            } else if (ctTag) {
                ((RestaurantListRequestResult) requestResult).setServerTime(chars);
                // ct reaches this branch only when no restaurant is open, so the server time is
                // not mistaken for a cuisine or a cost.
                return true;
            } else {
                // Text inside rs but outside cp, rt, wd and ct is reported as unhandled.
                return false;
            }
        } else if (inDeliveryAreas) {
            // In an area response only the city of cp is kept; its street and other parts are not
            // stored.
            if (inListAddress) {
                if (listCity) {
                    ((RestaurantListRequestResult) requestResult).setCity(chars);
                }
            } else if (inDeliveryArea) {
                // pc gives the area id and da gives its name.
                if (inDeliveryAreaId) {
                    deliveryArea.setId(chars);
                } else if (inDeliveryAreaName) {
                    deliveryArea.setName(chars);
                }
            } else {
                return false;
            }
        }
        // Also reached when neither rs nor bg is open, so such text is accepted without being
        // stored.
        return true;
    }
}
