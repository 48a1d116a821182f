/*
 * Parses the menucard XML response into a Restaurant, which is stored in a MenucardRequestResult.
 * The parser is event driven. parseStartTag raises a boolean flag named after the tag and, for
 * container tags, creates a fresh list or object. processOkTag sends each text value to a setter,
 * chosen by which flags are raised at that moment. parseEndTag lowers the flag and attaches the
 * finished object to its parent, moving values upward from choice to sidedish to size to product
 * to category to menu to restaurant. All three methods share the flag fields and the in-progress
 * objects, so they depend on start tags, text and end tags arriving in document order.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Category;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.DeliveryCosts;
import com.telvinor.android.data.DeliveryType;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.FoodInformation;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.PlasticBag;
import com.telvinor.android.data.PostcodeArea;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.Sidedish;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.MenucardRequestResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLMenucardRequestParser extends XMLGenericParser implements RequestParser {

	/**
	 * There is one flag per tag name, and each is true only while that element is open. The same
	 * short tag name appears in several contexts: nm, for example, can be a restaurant, category,
	 * product, sidedish, choice, discount or bag name. The code works out which object is meant by
	 * checking combinations of these flags.
	 */
	private boolean ri = false, nm = false, bn = false, ad = false, st = false,
			hn = false, pc = false, tc = false, ah = false, tn = false,
			oo = false, lu = false, nt = false, sl = false, rv = false,
			ck = false, op = false, pm = false, me = false, mi = false,
			mt = false, mf = false, ct = false, dt = false, td = false,
			ti = false, et = false, tm = false, dc = false, ma = false,
			co = false, fr = false, to = false, pp = false, dd = false,
			cs = false, ot = false, ru = false, id = false, ds = false,
			ps = false, pr = false, pu = false, ss = false, sd = false,
			cc = false, ch = false, ks = false, kk = false, tp = false,
			en = false, da = false, dp = false, dn = false, kg = false,
			ki = false, is = false, doo = false, ddm = false, ak = false,
			wd = false, ao = false, dr = false, od = false, ft = false,
			dl = false, oh = false, pt = false, dm = false, mpt = false;

	/**
	 * sz marks an extra product size. While it is set, a <pr>, <ss> or <fai> fills the size object
	 * rather than the product's primary size.
	 */
	private boolean ce = false, // Clear e-mail flag
			sz = false, ply = false, lt = false, ln = false, pd = false,
			pz = false, bd = false, ap = false,
			// Plastic bag -- Restaurant
			ea = false; // Ea of plastic bag in "Ap" tag

	/**
	 * These flags cover food information, legal contact and per-unit quantity tags. They are only
	 * read inside the product branch, or inside the lgl branch of processOkTag.
	 */
	private boolean fai = false, add = false, all = false, cti = false,
			lgl = false, own = false, crn = false, tcr = false, vat = false,
			xtr = false, caf = false, abv = false, dep = false, cld = false,
			clp = false, ltr = false, kgm = false, cgd = false, cgp = false,
			xfm = false, nut = false, adr = false;

	/**
	 * Holds the delivery-cost tiers collected from <co> elements outside <dd>. It is given to the
	 * restaurant at </dc>, but only if the list is non-empty.
	 */
	private ArrayList<DeliveryCosts> all_delivery_costs;

	/**
	 * Holds the postcode areas built from each <da> inside <dd>. At </dd> the list becomes the
	 * restaurant's postcode costs, if it is non-empty.
	 */
	private ArrayList<PostcodeArea> myNewlyParsedPostcodeAreas;
	/**
	 * The area currently being filled inside a <da> under <dd>. It receives its postcode list at
	 * </pc>, its minimum amount from text, and its cost tiers at </da>.
	 */
	private PostcodeArea myParsedDeliveryCostsPerArea;

	/**
	 * The time window being filled inside an <ru>. At </ru> it goes to allCategoryTimes when <ao>
	 * is open, and to categoryTimes otherwise.
	 */
	private DeliveryWindow startend;

	/**
	 * Today's and tomorrow's delivery windows. They are created at <td>/<tm> when <dt> is open,
	 * and handed to the restaurant's deliver info at the matching end tag.
	 */
	private ArrayList<DeliveryWindow> delivery_times_today;
	private ArrayList<DeliveryWindow> delivery_times_tomorrow;
	/**
	 * The single window being read between <ti> and </ti>. It is shared by delivery and pickup
	 * times; the end tag decides which list receives it.
	 */
	private DeliveryWindow delivery_time;

	/**
	 * The pickup counterparts of the delivery-time lists. They are used only when <pt> is open and
	 * <dt> is not.
	 */
	private ArrayList<DeliveryWindow> pickup_times_today;
	private ArrayList<DeliveryWindow> pickup_times_tomorrow;

	/**
	 * Holds the categories of the current <cs>. It is assigned to the restaurant at </cs>.
	 */
	private ArrayList<Category> menu = null;
	/**
	 * The category under construction. It is created at <ct> only while <cs> is open.
	 */
	private Category category = null;

	/**
	 * Default opening windows of the current category, read from <ot>. Products that end while the
	 * list is set receive this same list as their availability times.
	 */
	private ArrayList<DeliveryWindow> categoryTimes;
	/**
	 * Day-specific windows of the current category, read from <ao>. Each window may carry the
	 * weekday read in its <dr>.
	 */
	private ArrayList<DeliveryWindow> allCategoryTimes;

	/**
	 * Holds the text of the most recent <od>. It is cleared at every <dr> start, so a day block
	 * without <od> leaves its windows without a weekday.
	 */
	private String weekday;

	/**
	 * Holds the products of the current <ps>. It is attached to the category at </ps> if
	 * non-empty.
	 */
	private ArrayList<Product> products = null;
	private ArrayList<ProductSize> productSizes = null;
	/**
	 * product and primarySize are created together at a <pr> outside <sz>. productSizes collects
	 * the extra sizes that are read before </pr>.
	 */
	private Product product = null;
	/**
	 * size is the extra size being read inside <sz>. primarySize holds the product's own size
	 * fields and always becomes the first entry of the product's size list.
	 */
	private ProductSize size = null, primarySize = null;
	/**
	 * Holds the popular dish texts collected from <pz> inside <pd>.
	 */
	private ArrayList<String> popularDishes = null;

	/**
	 * Sidedishes of the size currently being read. At </ss> they go to size if <sz> is open,
	 * otherwise to primarySize.
	 */
	private ArrayList<Sidedish> sidedishes = null;
	private Sidedish sidedish = null;
	/**
	 * Choices of the current sidedish, collected from <ch> elements inside <cc>.
	 */
	private ArrayList<Choice> choices = null;
	private Choice choice = null;

	/**
	 * This one list serves both <ks> and <ak>. Each of those start tags replaces it, and each end
	 * tag hands it over and nulls it.
	 */
	private ArrayList<Discount> discounts = null;
	private Discount discount = null;

	/**
	 * discount_ids collects the ids of one <ki>, and each non-empty group is added to
	 * myParsedDiscountIds. That list of groups becomes the discount's ID groups at </kg>.
	 */
	private ArrayList<String> discount_ids = null;
	private ArrayList<ArrayList<String>> myParsedDiscountIds;

	/**
	 * Payment methods are collected from <me> elements and given to the restaurant at </pm>.
	 */
	private ArrayList<PaymentMethod> myParsedPaymentMethods;
	private PaymentMethod current_paymentMethod;

	/**
	 * The restaurant being built. It is created at <rd> and handed to the result at </rd>; nearly
	 * every branch writes to it.
	 */
	private Restaurant restaurant;
	/**
	 * A single delivery-cost tier read from <co> outside <dd>.
	 */
	private DeliveryCosts deliver_costs;

	// Parsed Text versions of PostcodeAreas
	private ArrayList<String> postcodeAreaPart;

	// Parsed DeliveryCosts for parsed Postcode areas
	private DeliveryCosts postcodeAreaCost;
	/**
	 * Cost tiers of the current postcode area, collected from <co> inside <dd>.
	 */
	private ArrayList<DeliveryCosts> postcodeAreaCosts;

	// FoodInformation
	private FoodInformation foodInformation;
	/**
	 * Allergen and additive ids of the open <fai>. When a list ends non-empty, the restaurant-wide
	 * hasAllergens or hasAdditives flag is switched on.
	 */
	private List<String> allergensList = null;
	private List<String> additivesList = null;

	/**
	 * requestResult is created as a MenucardRequestResult because the end-tag and text handlers
	 * cast it to that type.
	 */
	public XMLMenucardRequestParser() {
		super();
		requestResult = new MenucardRequestResult();
	}

	/**
	 * Raises the tag's flag and, for container tags, creates the objects that later text and end
	 * tags fill in. Some objects are created only in a given context, for example a category only
	 * inside <cs> or an area list only inside <dd>. A tag that is not recognised returns false.
	 */
	@Override
	protected boolean parseStartTag(String name) {
		if (name.equals("rd")) {
			ok = true;

			// Create a new instance of Restaurant
			restaurant = new Restaurant();
			// Add the Pick up- and Deliveryinfo to the restaurant
			restaurant.setPickUpInfo(new DeliveryType());
			// Both delivery types are created up front, so the dm and times branches can call
			// getDeliverInfo() and getPickUpInfo() without null checks.
			restaurant.setDeliverInfo(new DeliveryType());
		} // RestaurantDetail
		else if (name.equals("pc")) {
			// pc is also the restaurant postcode, the product delivery price and the choice price.
			// Only inside <dd> does it start a new list of postcode texts.
			pc = true;
			if(dd) {
				postcodeAreaPart = new ArrayList<String>();
			}
		} else if (name.equals("pm")) {
			pm = true;
			myParsedPaymentMethods = new ArrayList<PaymentMethod>();
		} else if (name.equals("me")) {
			me = true;
			current_paymentMethod = new PaymentMethod();
		} else if (name.equals("ct")) {
			// ct is also the cost value in <dc>/<dd> and the server time. A Category is created
			// only when <cs> is open.
			ct = true;
			if (cs) {
				category = new Category();
			}
		} else if (name.equals("td")) {
			// dt is tested before pt, so if both were open the list would be a delivery list.
			td = true;
			if (dt) {
				delivery_times_today = new ArrayList<DeliveryWindow>();
			} else if (pt) {
				pickup_times_today = new ArrayList<DeliveryWindow>();
			}
		} else if (name.equals("tm")) {
			tm = true;
			if (dt) {
				delivery_times_tomorrow = new ArrayList<DeliveryWindow>();
			} else if (pt) {
				pickup_times_tomorrow = new ArrayList<DeliveryWindow>();
			}
		} else if (name.equals("ti")) {
			// A new window is created for each <ti>, before its st/et text arrives.
			ti = true;
			delivery_time = new DeliveryWindow();
			return false;
		} else if (name.equals("dc")) {
			dc = true;
			all_delivery_costs = new ArrayList<DeliveryCosts>();
		} else if (name.equals("co")) {
			// Inside <dd> the tier belongs to the current postcode area. Outside it, the tier
			// belongs to the restaurant-wide delivery costs.
			co = true;
			if(!dd) {
				deliver_costs = new DeliveryCosts();
			} else {
				postcodeAreaCost = new DeliveryCosts();
			}
		} else if (name.equals("dd")) {
			dd = true;
			myNewlyParsedPostcodeAreas = new ArrayList<PostcodeArea>();
		} // MenucardDetail
		else if (name.equals("cs")) {
			cs = true;
			menu = new ArrayList<Category>();
		} else if (name.equals("ot")) {
			ot = true;
			categoryTimes = new ArrayList<DeliveryWindow>();
		} else if (name.equals("ao")) {
			ao = true;
			allCategoryTimes = new ArrayList<DeliveryWindow>();
		} else if (name.equals("dr")) {
			// A new day block starts without a weekday until its <od> text is read.
			dr = true;
			if (weekday != null) {
				weekday = null;
			}
		} else if (name.equals("od")) {
			od = true;
		} else if (name.equals("ru")) {
			ru = true;
			startend = new DeliveryWindow();
		} else if (name.equals("ps")) {
			ps = true;
			products = new ArrayList<Product>();
		} else if (name.equals("pr")) {
			// Inside <ks>, pr marks a discount price, so no product objects are created. This
			// relies on <sz> being open before the <pr> of an extra size; otherwise that <pr>
			// would start a new product.
			pr = true;
			if(!ks) {
				if(sz) {
					size = new ProductSize();
				} else {
					product = new Product();
					primarySize = new ProductSize();
					productSizes = new ArrayList<ProductSize>();
				}
			}
		} else if (name.equals("ss")) {
			ss = true;
			sidedishes = new ArrayList<Sidedish>();
		} else if (name.equals("sd")) {
			sd = true;
			sidedish = new Sidedish();
		} else if (name.equals("cc")) {
			cc = true;
			choices = new ArrayList<Choice>();
		} else if (name.equals("ch")) {
			ch = true;
			choice = new Choice();
		} else if (name.equals("ks")) {
			// <ks> and <ak> both start a fresh discount list in the same field. Nesting one inside
			// the other would lose the outer list.
			ks = true;
			discounts = new ArrayList<Discount>();
		} else if (name.equals("ak")) {
			ak = true;
			discounts = new ArrayList<Discount>();
		} else if (name.equals("kk")) {
			kk = true;
			discount = new Discount();
		} else if (name.equals("da")) {
			da = true;
			// A <da> outside <dd> is a discount amount, so area objects are created only under
			// <dd>.
			if(dd) {
				myParsedDeliveryCostsPerArea = new PostcodeArea();
				postcodeAreaCosts = new ArrayList<DeliveryCosts>();
			}
		} else if (name.equals("kg")) {
			kg = true;
			myParsedDiscountIds = new ArrayList<ArrayList<String>>();
		} else if (name.equals("ki")) {
			ki = true;
			discount_ids = new ArrayList<String>();
		} else if (name.equals("pd")) {
			pd = true;
			popularDishes = new ArrayList<String>();
		} else if (name.equals("all")) {
			all = true;
			allergensList = new ArrayList<String>();
		} else if (name.equals("add")) {
			add = true;
			additivesList = new ArrayList<String>();
		} else if (name.equals("mpt")) {
			mpt = true;
		} else if (name.equals("ri")) {
			ri = true;
		} else if (name.equals("nm")) {
			nm = true;
		} else if (name.equals("bn")) {
			bn = true;
		} else if (name.equals("ad")) {
			ad = true;
		} else if (name.equals("st")) {
			st = true;
		} else if (name.equals("hn")) {
			hn = true;
		} else if (name.equals("tn")) {
			tn = true;
		} else if (name.equals("oo")) {
			oo = true;
		} else if (name.equals("lu")) {
			lu = true;
		} else if (name.equals("nt")) {
			nt = true;
		} else if (name.equals("sl")) {
			sl = true;
		} else if (name.equals("rv")) {
			rv = true;
		} else if (name.equals("ck")) {
			ck = true;
		} else if (name.equals("op")) {
			op = true;
		} else if (name.equals("mi")) {
			mi = true;
		} else if (name.equals("mt")) {
			mt = true;
		} else if (name.equals("mf")) {
			mf = true;
		} else if (name.equals("dt")) {
			dt = true;
		} else if (name.equals("et")) {
			et = true;
		} else if (name.equals("tm")) {
			tm = true;
		} else if (name.equals("pp")) {
			pp = true;
		} else if (name.equals("ma")) {
			ma = true;
		} else if (name.equals("fr")) {
			fr = true;
		} else if (name.equals("to")) {
			to = true;
		} else if (name.equals("id")) {
			id = true;
		} else if (name.equals("ds")) {
			ds = true;
		} else if (name.equals("pu")) {
			pu = true;
		} else if (name.equals("dp")) {
			dp = true;
		} else if (name.equals("dn")) {
			dn = true;
		} else if (name.equals("tp")) {
			tp = true;
		} else if (name.equals("tc")) {
			tc = true;
		} else if (name.equals("ah")) {
			ah = true;
		} else if (name.equals("dl")) {
			dl = true;
		} else if (name.equals("oh")) {
			oh = true;
		} else if (name.equals("pt")) {
			pt = true;
		} else if (name.equals("dm")) {
			dm = true;
		} else if (name.equals("sz")) { // Size
			sz = true;
		} else if (name.equals("ea")) { // Ea
			ea = true;
		} else if (name.equals("ap")) { // Plastic Bag
			ap = true;
		} else if (name.equals("en")) {
			en = true;
			return false;
		} else if (name.equals("is")) {
			is = true;
		} else if (name.equals("do")) {
			doo = true;
		} else if (name.equals("ddm")) {
			ddm = true;
		} else if (name.equals("wd")) {
			wd = true;
		} else if (name.equals("ft")) {
			ft = true;
		} else if (name.equals("ce")) {
			ce = true;
		} else if (name.equals("ply")) { // Delivery area polygon status
			ply = true;
		} else if (name.equals("lt")) {
			lt = true;
		} else if (name.equals("ln")) {
			ln = true;
		} else if (name.equals("bd")) { // Restaurant rating
			bd = true;
		} else if (name.equals("pz")) { // PopularDishes
			pz = true;
		} else if (name.equals("fai")) { // FoodInformation
			// A new FoodInformation is created for each <fai>. At </fai> it is attached to the
			// choice, extra size or primary size that is open at that time.
			fai = true;
			foodInformation = new FoodInformation();
		} else if (name.equals("cti")) { // CategoryImage
			cti = true;
		} else if (name.equals("lgl")) { // Legal contact
			lgl = true;
		} else if (name.equals("own")) { // Owner
			own = true;
		} else if (name.equals("crn")) { // CommercialRegister
			crn = true;
		} else if (name.equals("tcr")) { // TcrNumber
			tcr = true;
		} else if (name.equals("vat")) { // VAT number
			vat = true;
		} else if (name.equals("xtr")) { // eXTRa Food Information
			xtr = true;
		} else if (name.equals("caf")) { // Caffeine quantity
			caf = true;
		} else if (name.equals("abv")) { // Alcohol per volume
			abv = true;
		} else if (name.equals("dep")) { // Deposit cost
			dep = true;
		} else if (name.equals("ltr")) { // Volume per litre
			ltr = true;
		} else if (name.equals("cld")) { // Cost per litre for delivery
			cld = true;
		} else if (name.equals("clp")) { // Cost per litre for pickup
			clp = true;
		} else if (name.equals("kgm")) { // Volume per kilogram
			kgm = true;
		} else if (name.equals("cgd")) { // Cost per gram for delivery
			cgd = true;
		} else if (name.equals("cgp")) { // Cost per gram for pickup
			cgp = true;
		} else if (name.equals("xfm")) { // Excluded From Minimum Amount?
			xfm = true;
		} else if (name.equals("nut")) { // Nutrition facts?
			nut = true;
		} else if (name.equals("adr")) { // Colophon info
			adr = true;
		} else {
			// Unknown tags leave every flag unchanged.
			return false;
		}

		return true;
	}

	/**
	 * Lowers the tag's flag and attaches the object that the element completed to its parent. A
	 * tag that is not recognised returns false.
	 */
	@Override
	protected boolean parseEndTag(String name) {
		if (name.equals("rd")) {
			// The finished restaurant is handed to the result and nulled, so a later <rd> builds a
			// separate object. categoryTimes is reset so that no later product can inherit it.
			ok = false;

			if (restaurant != null) {
				((MenucardRequestResult) requestResult)
						.setRestaurant(restaurant);
				restaurant = null;
			}

			if(categoryTimes != null) {
				categoryTimes = null;
			}

		} else if (name.equals("ri")) {
			ri = false;
		} else if (name.equals("pc")) {
			pc = false;
			if(dd) {
				// postcodeAreaPart exists only if the matching <pc> started under <dd>. An empty
				// list is not attached and is left in place.
				if (postcodeAreaPart.size() != 0) {
					myParsedDeliveryCostsPerArea.setPostcodeList(postcodeAreaPart);
					postcodeAreaPart = null;
				}				
			}
		} else if (name.equals("od")) {
			od = false;
		} else if (name.equals("pm")) {
			pm = false;
			// payment methods are attached only if a <pm> start created the list. After that it is
			// nulled, so a repeated </pm> does nothing.
			if (myParsedPaymentMethods != null) {
				restaurant.setPaymentMethods(myParsedPaymentMethods);
				myParsedPaymentMethods = null;
			}
		} else if (name.equals("me")) {
			me = false;
			if (current_paymentMethod != null) {
				myParsedPaymentMethods.add(current_paymentMethod);
				current_paymentMethod = null;
			}
		} else if (name.equals("ct")) {
			ct = false;
			// A category is kept only if it received a catid. One without an id is dropped when
			// the next <ct> replaces it. categoryTimes is always cleared inside <cs>, so products
			// of the next category start with no times.
			if (cs && category != null && category.getCatid() != null) {
				menu.add(category);
				category = null;
			}
			if (cs) {
				categoryTimes = null;
			}
		} else if (name.equals("td")) {
			td = false;
			// dt is checked before pt, matching the order used when the lists were created. A list
			// that ends empty is not attached.
			if (dt) {
				if (delivery_times_today.size() != 0) {
					restaurant.getDeliverInfo().setTimes_today(
							delivery_times_today);
					delivery_times_today = null;
				}
			} else if (pt) {
				if (pickup_times_today.size() != 0) {
					restaurant.getPickUpInfo().setTimes_today(pickup_times_today);
					pickup_times_today = null;
				}
			}
		} else if (name.equals("tm")) {
			tm = false;
			if (dt) {
				if (delivery_times_tomorrow.size() != 0) {
					restaurant.getDeliverInfo().setTimes_tomorrow(
							delivery_times_tomorrow);
					delivery_times_tomorrow = null;
				}
			} else if (pt) {
				if (pickup_times_tomorrow.size() != 0) {
					restaurant.getPickUpInfo().setTimes_tomorrow(
							pickup_times_tomorrow);
					pickup_times_tomorrow = null;
				}
			}
		} else if (name.equals("ti")) {
			// td and tm are still open here, because <ti> is nested inside them. The window goes
			// to one of four lists: dt with td gives delivery today, for example, and pt with tm
			// gives pickup tomorrow.
			if (dt) {
				if (td) {
					if (delivery_time != null) {
						delivery_times_today.add(delivery_time);
						delivery_time = null;
					}
				} else if (tm) {
					if (delivery_time != null) {
						delivery_times_tomorrow.add(delivery_time);
						delivery_time = null;
					}
				}
			} else if (pt) {
				if (td) {
					if (delivery_time != null) {
						pickup_times_today.add(delivery_time);
						delivery_time = null;
					}
				} else if (tm) {
					if (delivery_time != null) {
						pickup_times_tomorrow.add(delivery_time);
						delivery_time = null;
					}
				}
			}
			ti = false;
			return false;

		} else if (name.equals("dc")) {
			dc = false;
			// An empty list is not attached, so the restaurant keeps whatever delivery costs it
			// had before.
			if (all_delivery_costs.size() != 0) {
				restaurant.setDeliveryCosts(all_delivery_costs);
				all_delivery_costs = null;
			}
		} else if (name.equals("co")) {
			co = false;
			// dd decides the target in the same way as at <co>. This keeps each tier in the list
			// that its start tag chose.
			if(!dd) {
				if (deliver_costs != null) {
					all_delivery_costs.add(deliver_costs);
					deliver_costs = null;
				}
			} else {
				if(postcodeAreaCost != null) {
					postcodeAreaCosts.add(postcodeAreaCost);
					postcodeAreaCost = null;
				}
			}
		} else if (name.equals("dd")) {
			dd = false;
			// Postcode areas are assigned only when at least one <da> was completed inside <dd>.
			if (myNewlyParsedPostcodeAreas.size() != 0) {
				restaurant.setPostcodeCosts(myNewlyParsedPostcodeAreas);
				myNewlyParsedPostcodeAreas = null;
			}
		} // Categories
		else if (name.equals("cs")) {
			// The menu is assigned even when it is empty, and it is nulled afterwards.
			restaurant.setMenucard(menu);

			menu = null;
			cs = false;
		} else if (name.equals("ot")) {
			ot = false;
			// categoryTimes is not cleared at </ot>. Products that end later in the same category
			// copy it into their availability times at </pr>. A new list is made at the next <ot>,
			// and the field is nulled at the end of the category and at </rd>.
			if (categoryTimes.size() != 0) {
				// The category receives the list by reference and the field stays set, so products
				// that end later in the same category share this list.
				category.setAvailabilityTimes(categoryTimes);
			}
		} else if (name.equals("ao")) {
			ao = false;
			if (allCategoryTimes.size() != 0) {
				// The all-days windows are attached only if at least one <ru> was read inside
				// <ao>.
				category.setAllAvailabilityTimes(allCategoryTimes);
			}
		} else if (name.equals("ru")) {
			ru = false;
			// Inside <ao> the window is tagged with the weekday of its day block. For example,
			// <od> text "Tu" followed by an <ru> from 11:00 to 14:00 gives a Tuesday window.
			// Outside <ao> the window goes to the default category times.
			if (startend != null && !ao) {
				categoryTimes.add(startend);
				startend = null;
			} else if (startend != null && ao) {
				if (weekday != null) {
					startend.setWeekday(weekday);
				}
				allCategoryTimes.add(startend);
				startend = null;
			}
		} else if (name.equals("ps")) {
			ps = false;
			// The product list is attached only when non-empty. An empty list stays in the field
			// until the next <ps> replaces it.
			if (products.size() != 0) {
				category.setProductlist(products);
				products = null;
			}
		} else if (name.equals("pr")) {
			pr = false;
			// Discount prices inside <ks> do not build products. Under <sz> the finished extra
			// size joins productSizes; otherwise the whole product is assembled.
			if(!ks) {
				if(sz && size != null) {
					productSizes.add(size);
					size = null;
				} else if(!sz && product != null) {
					// A product with no extra sizes moves its size label into its name. For
					// example, "Cheeseburger" with primary size "L" becomes "Cheeseburger [L]",
					// and the size name is cleared. A size name of "" appends nothing but is still
					// cleared to null.
					if(productSizes.size() == 0 && primarySize.getName() != null) {
						product.setName(product.getName()
								+ ((primarySize.getName() != null && primarySize.getName().length() > 0) ?
										" [" + primarySize.getName() + "]" : ""));
						primarySize.setName(null);
					}
					// The primary size is inserted at index 0, so it comes before every extra size
					// in the product's size list.
					productSizes.add(0, primarySize);
					product.setSizesList(productSizes);
					// If the product ends while a category time list is set, it receives that
					// list.
					if (categoryTimes != null && categoryTimes.size() != 0) {
						product.setAvailabilityTimes(categoryTimes);
					}					
					// This guards against a <pr> that ends when no <ps> has created the list, or
					// after </ps> has nulled it.
					if(products == null) {
						products = new ArrayList<Product>();
					}
					products.add(product);
					product = null;
					productSizes = null;
					primarySize = null;
				}
			}
		} else if (name.equals("ss")) {
			ss = false;
			if (sidedishes.size() != 0) {
				// sz tells the method which size owns the sidedishes. An empty list is neither
				// attached nor cleared.
				if(sz) {
					size.setSidedishesList(sidedishes);					
				} else {
					primarySize.setSidedishesList(sidedishes);
				}
				sidedishes = null;
			}
		} else if (name.equals("sd")) {
			sd = false;
			if (sidedish != null) {
				sidedishes.add(sidedish);
				sidedish = null;
			}
		} else if (name.equals("cc")) {
			cc = false;
			if (choices.size() != 0) {
				sidedish.setChoices(choices);
				choices = null;
			}
		} else if (name.equals("ch")) {
			ch = false;
			if (choice != null) {
				choices.add(choice);
				choice = null;
			}
		} else if (name.equals("ks")) { // Kassa
			ks = false;
			// <ks> fills the restaurant's discounts and <ak> fills its all-discounts. Both receive
			// a new empty list when nothing was read, so neither is left null after its element.
			if(discounts != null && !discounts.isEmpty()) {
				restaurant.setDiscounts(discounts);
			} else {
				restaurant.setDiscounts(new ArrayList<Discount>());
			}
			discounts = null;
		} else if (name.equals("ak")) { // Active kassa
			ak = false;
			if(discounts != null && !discounts.isEmpty()) {
				restaurant.setAllDiscounts(discounts);
			} else {
				restaurant.setAllDiscounts(new ArrayList<Discount>());
			}
			discounts = null;
		} else if (name.equals("kk")) {
			kk = false;
			if (discount != null) {
				discounts.add(discount);
				discount = null;
			}
		} else if (name.equals("da")) {
			da = false;
			// The area's cost tiers are attached first, then the area is added to the
			// postcode-area list. Outside <dd> a <da> end tag does nothing here.
			if(dd) {
				if(postcodeAreaCosts.size() > 0) {
					myParsedDeliveryCostsPerArea.setDeliveryCosts(postcodeAreaCosts);
					postcodeAreaCosts = null;
				}				
				if(myParsedDeliveryCostsPerArea != null) {
					myNewlyParsedPostcodeAreas.add(myParsedDeliveryCostsPerArea);
					myParsedDeliveryCostsPerArea = null;
				}				
			}
		} else if (name.equals("kg")) {
			kg = false;
			// An empty group list is not attached, and it is replaced at the next <kg>.
			if (myParsedDiscountIds.size() != 0) {
				discount.setIDGroups(myParsedDiscountIds);
				myParsedDiscountIds = null;
			}
		} else if (name.equals("ki")) {
			ki = false;
			if (discount_ids.size() != 0) {
				myParsedDiscountIds.add(discount_ids);
				discount_ids = null;
			}
		} else if (name.equals("pd")) {
			pd = false;
			if (popularDishes != null) {
				restaurant.setPopularDishes(popularDishes);
				popularDishes = null;
			}
		} else if (name.equals("all")) {
			all = false;
			// The id list is stored even when it is empty. Only a non-empty list marks the
			// restaurant as having allergens, and the additives branch works the same way.
			if (allergensList != null) {
				foodInformation.setAllergensIdList(allergensList);
				if(!allergensList.isEmpty()) {
					restaurant.setHasAllergens(true);
				}
				allergensList = null;
			}
		} else if (name.equals("add")) {
			add = false;
			if (additivesList != null) {
				foodInformation.setAdditivesIdList(additivesList);
				if(!additivesList.isEmpty()) {
					restaurant.setHasAdditives(true);
				}
				additivesList = null;
			}
		} else if (name.equals("mpt")) {
			mpt = false;
		} else if (name.equals("nm")) {
			nm = false;
		} else if (name.equals("bn")) {
			bn = false;
		} else if (name.equals("ad")) {
			ad = false;
		} else if (name.equals("st")) {
			st = false;
		} else if (name.equals("hn")) {
			hn = false;
		} else if (name.equals("tn")) {
			tn = false;
		} else if (name.equals("oo")) {
			oo = false;
		} else if (name.equals("lu")) {
			lu = false;
		} else if (name.equals("nt")) {
			nt = false;
		} else if (name.equals("sl")) {
			sl = false;
		} else if (name.equals("rv")) {
			rv = false;
		} else if (name.equals("ck")) {
			ck = false;
		} else if (name.equals("op")) {
			op = false;
		} else if (name.equals("mi")) {
			mi = false;
		} else if (name.equals("mt")) {
			mt = false;
		} else if (name.equals("mf")) {
			mf = false;
		} else if (name.equals("dt")) {
			dt = false;
		} else if (name.equals("et")) {
			et = false;
		} else if (name.equals("tm")) {
			tm = false;
		} else if (name.equals("pp")) {
			pp = false;
		} else if (name.equals("ma")) {
			ma = false;
		} else if (name.equals("fr")) {
			fr = false;
		} else if (name.equals("to")) {
			to = false;
		} else if (name.equals("id")) {
			id = false;
		} else if (name.equals("ds")) {
			ds = false;
		} else if (name.equals("pu")) {
			pu = false;
		} else if (name.equals("dp")) {
			dp = false;
		} else if (name.equals("dn")) {
			dn = false;
		} else if (name.equals("tp")) {
			tp = false;
		} else if (name.equals("tc")) {
			tc = false;
		} else if (name.equals("ah")) {
			ah = false;
		} else if (name.equals("dl")) {
			dl = false;
		} else if (name.equals("oh")) {
			oh = false;
		} else if (name.equals("pt")) {
			pt = false;
		} else if (name.equals("dm")) {
			dm = false;
		} else if (name.equals("sz")) {
			sz = false;
		} else if (name.equals("en")) {
			en = false;
			return false;
		} else if (name.equals("is")) {
			is = false;
		} else if (name.equals("do")) {
			doo = false;
		} else if (name.equals("ddm")) {
			ddm = false;
		} else if (name.equals("wd")) {
			wd = false;
		} else if (name.equals("ft")) {
			ft = false;
		} else if (name.equals("ce")) {
			ce = false;
		} else if (name.equals("ply")) {
			ply = false;
		} else if (name.equals("lt")) {
			lt = false;
		} else if (name.equals("ln")) {
			ln = false;
		} else if (name.equals("bd")) {
			bd = false;
		} else if (name.equals("pz")) { // PopularDishes
			pz = false;
		} else if (name.equals("ap")) {
			ap = false;
		} else if (name.equals("ea")) {
			ea = false;
		} else if (name.equals("fai")) { // FoodInformation ends
			fai = false;
			// The innermost open owner wins. ch is checked in every branch, so a choice's food
			// information never lands on a size. With sz open and ch closed it goes to the extra
			// size; otherwise it goes to the primary size, provided a product <pr> is open.
			if(pr && !sz && !ch) {
				primarySize.setFoodInformation(foodInformation);
			} else if(sz && !ch) {
				size.setFoodInformation(foodInformation);
			} else if(ch) {
				choice.setFoodInformation(foodInformation);
			}
			foodInformation = null;
		} else if (name.equals("cti")) {
			cti = false;
		} else if (name.equals("lgl")) {
			lgl = false;
		} else if (name.equals("own")) {
			own = false;
		} else if (name.equals("crn")) {
			crn = false;
		} else if (name.equals("tcr")) {
			tcr = false;
		} else if (name.equals("vat")) {
			vat = false;
		} else if (name.equals("xtr")) {
			xtr = false;
		} else if (name.equals("caf")) {
			caf = false;
		} else if (name.equals("abv")) {
			abv = false;
		} else if (name.equals("dep")) {
			dep = false;
		} else if (name.equals("ltr")) {
			ltr = false;
		} else if (name.equals("cld")) {
			cld = false;
		} else if (name.equals("clp")) {
			clp = false;
		} else if (name.equals("kgm")) {
			kgm = false;
		} else if (name.equals("cgd")) {
			cgd = false;
		} else if (name.equals("cgp")) {
			cgp = false;
		} else if (name.equals("xfm")) {
			xfm = false;
		} else if (name.equals("nut")) {
			nut = false;
		} else if (name.equals("adr")) {
			adr = false;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Stores one text value, choosing the target object from the flags that are open. The branch
	 * order matters because tag names are reused: earlier branches such as name, distance and
	 * address exclude <cs> or <ap>, and an unmatched ct outside cs, dc and dd is read as the
	 * server time. Returns false when no branch accepts the text.
	 */
	@Override
	public boolean processOkTag(String characters) {
		if (ri) { // Restaurant Id
			restaurant.setId(characters);
		} else if (nm && !cs && !ap) { // Name
			// Category, product, sidedish, discount and plastic-bag names all arrive inside <cs>
			// or <ap>. Excluding those contexts keeps them from overwriting the restaurant name.
			restaurant.setName(characters);
		} else if (bn) { // Branch name
			restaurant.setBranchName(characters);
		} else if (ad) { // Restaurant address
			// ad comes before the dd and product branches, so a pc inside the address is always
			// the restaurant postcode.
			if (st) // Street
				restaurant.setStreet(characters);
			else if (hn) // Housenumber
				restaurant.setHouseNumber(characters);
			else if (pc) // Postcode
				restaurant.setPostcode(characters);
			else if (tn) // City
				restaurant.setCity(characters);
			else if (lt) { // Latitude
				restaurant.setLatitude(characters);
			} else if(ln) { // Longitude
				restaurant.setLongitude(characters);
			}
		} else if (lgl) { // Legal contact info
			// lgl reuses st, hn, pc and tn for the colophon address, but only when <adr> is open.
			if (own) { // Owner
				restaurant.setOwner(characters);
			} else if (tcr) { // TCR number
				restaurant.setCommercialRegister(characters);
			} else if (vat) { // VAT number
				restaurant.setVatNumber(characters);
			} else if (adr) { // Colophon address
				if (st) // Street
					restaurant.setColophonStreet(characters);
				else if (hn) // Housenumber
					restaurant.setColophonHouseNumber(characters);
				else if (pc) // Postcode
					restaurant.setColophonPostcode(characters);
				else if (tn) // City
					restaurant.setColophonCity(characters);					
			}
		} else if (oo) { // Logo, information, slogan and ratings
			// oo groups the presentation fields. Only the exact text "1" turns the food tracker
			// on.
			if (lu) // Logo URL
				restaurant.setLogoUrl(characters);
			else if (nt) // Information
				restaurant.setInformation(characters);
			else if (sl) // Slogan
				restaurant.setSlogan(characters);
			else if (rv) // Grade
				restaurant.setGrade(characters);
			else if (bd) // Number of ratings
				restaurant.setNumOfRatings(characters);
			else if (ft) {// FoodTracker enabled
				restaurant.setFoodTracker(characters.equals("1"));
			}
		} else if (dm) { // Delivery method open_closed / order ahead
			// Order methods come first. After them, dl targets delivery info and pu targets pickup
			// info. The meal prep time is trimmed and parsed as an int, so non-numeric text throws
			// NumberFormatException.
			if (ah) { // Order methods
				restaurant.setOrderMethods(characters);
			} else if (dl) {
				if (op) {
					restaurant.getDeliverInfo().setOpenClosed(characters);
				} else if (oh) {
					restaurant.getDeliverInfo().setOrderAhead(characters);
				} else if (mpt) {
					restaurant.getDeliverInfo().setMealPrepTime(Integer.parseInt(characters.trim()));
				}
			} else if (pu) {
				if (op) {
					restaurant.getPickUpInfo().setOpenClosed(characters);
				} else if (oh) {
					restaurant.getPickUpInfo().setOrderAhead(characters);
				} else if (mpt) {
					restaurant.getPickUpInfo().setMealPrepTime(
							Integer.parseInt(characters.trim()));
				}
			}
		} else if (ck) { // Cache key
			restaurant.setCacheKey(characters);
		} else if (ds && !cs && !ap) { // Restaurant distance
			// distance is parsed with Double.parseDouble, so any unparsable text throws.
			restaurant.setDistance(Double.parseDouble(characters));
		} else if (pm) { // Payment method
			// Payment fields are read only inside an open <me>, because current_paymentMethod
			// exists only there.
			if (me) {
				if (mi) {
					current_paymentMethod.setId(characters);
				} else if (mt) {
					current_paymentMethod.setFixedCosts(parseCharsToDecimal(characters));
				} else if (mf) {
					current_paymentMethod.setPercentageCosts(parseCharsToDecimal(characters));
				}
			}
		} else if (dt || pt) { // Pickup / Delivery times
			// Today's and tomorrow's text is handled the same way because both fill delivery_time.
			// Which list receives the window is decided at </ti>.
			if (!ct) {
				if (td) {
					if (ti) {
						if (st) {
							delivery_time.setStartTime(characters);
						} else if (et) {
							delivery_time.setEndTime(characters);
						}
					}
				} else if (tm) {
					if (ti) {
						if (st) {
							delivery_time.setStartTime(characters);
						} else if (et) {
							delivery_time.setEndTime(characters);
						}
					}
				}
			}
		} else if (dc) { // Delivery costs
			// The minimum amount is checked before <co>, so an <ma> inside <dc> sets the
			// restaurant minimum.
			if (ma) { // Minimum amount
				restaurant.setMinimumAmount(parseCharsToDecimal(characters));
			} else if (co) {
				if (fr) // from
					deliver_costs.setFrom(parseCharsToDecimal(characters));
				else if (to) // to
					deliver_costs.setTo(parseCharsToDecimal(characters));
				else if (ct) // costs
					deliver_costs.setCosts(parseCharsToDecimal(characters));
			}
		} else if (dd) {
			// Inside <dd>, postcode text is taken only from <pp> within <pc>, and ma sets the
			// area's own minimum.
			if(da) {
				if (pc) {
					if(pp) {
						postcodeAreaPart.add(characters);						
					}
				} else if (ma) { // Minimum amount
					myParsedDeliveryCostsPerArea.setMinimumAmount(parseCharsToDecimal(characters));
				} else if (co) {
					if (fr) // from
						postcodeAreaCost.setFrom(parseCharsToDecimal(characters));
					else if (to) // to
						postcodeAreaCost.setTo(parseCharsToDecimal(characters));
					else if (ct) // costs
						postcodeAreaCost.setCosts(parseCharsToDecimal(characters));
				}			
			}
		} else if (ply) { // Delivery area polygon status
			// The number is used as an ordinal into PolygonStatus.values(). For example, "1"
			// selects the second constant; a value that is out of range throws
			// ArrayIndexOutOfBoundsException.
			int polygonValue = Integer.parseInt(characters);
			restaurant.setPolygonStatus(Restaurant.PolygonStatus.values()[polygonValue]);
		} else if (pd) { // Popular dishes
			// Only text inside <pz> is collected, and the order of the dishes is kept.
			if (pz) {
				popularDishes.add(characters);
			}
		} else if (cs) { // Categories
			if (ct) {
				// Each category-level field excludes <ps>, so the id, name, description and image
				// of products inside the category do not overwrite the category's.
				if (id && !ps) { // Category id
					category.setCatid(characters);
				} else if (nm && !ps) { // Name
					category.setName(characters);
				} else if (ds && !ps) { // Description
					category.setDescription(characters);
				} else if (cti && !ps) { // Category image URL
					category.setImageURL(characters);
				} else if (ot && !ps) { // Menu times
					// Default times: st and en are written into the <ru> window that is currently
					// open.
					if (ru) {
						if (st) {
							startend.setStartTime(characters);
						} else if (en) {
							startend.setEndTime(characters);
						}
					}
				} else if (ao && !ps) { // All category times
					// Day-specific times: <od> gives the weekday and <ru> gives the start and end.
					// Both are read only inside <dr>.
					if (dr) {
						if (od) {
							/*
							 * Description: <ot> is the default time, which
							 * starts the actual opening of the category (i.e.
							 * the separate hours <ru> inside <ot>)
							 * 
							 * If there are days for Ot, it means the category
							 * has specific days when it is open. For Example:
							 * Morning Delights is only opened on Tuesday, the
							 * weekday is going to be "Tu" inside the day (dr) tag
							 * and start and end time (st, en) will be time (ru)
							 * tag; also you'll find one od tag for each day.
							 */
							weekday = characters;
						} else if (ru) {
							if (st) {
								startend.setStartTime(characters);
							} else if (en) {
								startend.setEndTime(characters);
							}
						}
					}
				} else if (ps && pr) {
					// The open size, either the extra one or the primary one, receives the
					// size-level fields. Only the product name and photo URL are written to the
					// product itself.
					ProductSize currentSize;
					if(sz) {
						currentSize = size;
					} else {
						currentSize = primarySize;
					}
					// ids inside <fai> are allergen or additive ids, and ids inside <ss> belong to
					// choices, so both are excluded here.
					if (id && !fai && !ss) {
						currentSize.setSizeid(characters);
					} else if (nm && !ss) {
						// capitalize first character
						characters = characters.substring(0, 1).toUpperCase()
								+ characters.substring(1);

						// Pattern match any product abbreviations inside of brackets
						// in a product name
						// They are found eg. like this: [HP], [A], [SC]
						// Example product name could be: Cheeseburger [L]
						String regex = "\\[.*\\]";
						// The text has already been capitalised at this point; an empty string
						// would throw StringIndexOutOfBoundsException in substring. The greedy
						// pattern spans from the first "[" to the last "]". For example,
						// "Cheeseburger [L]" gives name "Cheeseburger" and size "L", while "Menu
						// [A] x [B]" gives name "Menu" and size "A x B".
						String parsedName = characters;
						String parsedSize = null;
						Pattern p = Pattern.compile(regex);
						Matcher m = p.matcher(characters);
						// If there is no bracket, parsedSize stays null and the whole text becomes
						// the name.
						while (m.find()) {
							if (m.group() != null) {
								parsedName = characters.replace(m.group(), "").trim();
								parsedSize = m.group().replace("[", "").replace("]", "").trim();
							}
						}

						// An extra size only records its label, so the product keeps the name
						// taken from its primary <pr>.
						if (!sz) {
							product.setName(parsedName);
						}
						currentSize.setName(parsedSize);
					} else if (ds && !ss) {
						// capitalize first character
						characters = characters.substring(0, 1).toUpperCase()
								+ characters.substring(1);
						currentSize.setProductDescription(characters);
					} else if (pu && !ss && !sz) {
						product.setPhotourl(characters);
					} else if (ah && !ss) {
						currentSize.setDeliveryMethod(characters);
					} else if (pc && !ss) { // Price bazo/deliver 
						// pc and tc carry the delivery price and pickup price of the size.
						currentSize.setDeliveryPrice(parseCharsToDecimal(characters));
					} else if (tc && !ss) { // Price bazo/pickup
						currentSize.setPickupPrice(parseCharsToDecimal(characters));
					} else if (fai) { // FoodInformation
						if (all && id) {
							allergensList.add(characters);
						} else if (add && id) {
							additivesList.add(characters);
						} else if (nut) {
							foodInformation.setNutritionFacts(characters);
						} else if (xtr) { // eXTRa FoodInformation
							if (caf) { // Caffeine
								foodInformation.setCaffeine(Double.parseDouble(characters));
							} else if (abv) { // Alcohol Per Volume
								foodInformation.setAlcoholPerVolume(Double.parseDouble(characters));
							} else if (dep) { // Deposit cost
								// Money values use BigDecimal and quantities use double. Both
								// parse the raw text, so a malformed number throws
								// NumberFormatException.
								foodInformation.setBottleDeposit(new BigDecimal(characters));
							} else if (ltr) { // Volume per litre
								foodInformation.setVolumePerLitre(Double.parseDouble(characters));
							} else if (cld) { // Cost per litre for delivery
								foodInformation.setCostPerLitreDelivery(new BigDecimal(characters));
							} else if (clp) { // Cost per litre for pickup
								foodInformation.setCostPerLitrePickup(new BigDecimal(characters));
							} else if (kgm) { // Volume per kilogram
								foodInformation.setVolumePerKilogram(Double.parseDouble(characters));
							} else if (cgd) { // Cost per gram for delivery
								foodInformation.setCostPerGramDelivery(new BigDecimal(characters));
							} else if (cgp) { // Cost per gram for pickup
								foodInformation.setCostPerGramPickup(new BigDecimal(characters));
							}
						}
					} else if (xfm && !ss) { // Excluded From Minimum Amount?
						// The value counts as excluded only when the trimmed text is exactly "1".
						currentSize.setExcludedFromMinimum(characters.trim().equals("1"));
					} else if (ss && sd) { // Sidedishes
						if (nm && !cc) { // Name
							// Names inside <cc> belong to a choice, not to the sidedish.
							sidedish.setName(characters);
						} else if (cc) { // Choices
							if (ch) {
								if (id && !fai) { // Choice ID
									// Inside <fai> an id is a food-information id, so it is not
									// taken as the choice id.
									choice.setChoiceID(characters);
								} else if (nm) { // Choice name
									choice.setName(characters);
								} else if (pc) { // Choice price/deliver
									choice.setDeliveryPrice(parseCharsToDecimal(characters));
								} else if (tc) { // Choice price/pickup
									choice.setPickupPrice(parseCharsToDecimal(characters));
								} else if (xfm) { // Excluded form mininum amount
									choice.setExcludedFromMinimum(characters.trim().equals("1"));
								}
							}
						} else if (tp) { // Type
							sidedish.setType(characters);
						}
					}
				}
			} else if (ks) {
				// Discount fields are read only inside <kk>. Here pr is the discount price and da
				// is its amount, and the order of tests decides which flag wins if several are
				// open.
				if (kk) {
					if(tp) {
						discount.setType(characters);
					} else if (nm) {
						discount.setName(characters);
					} else if (ds) {
						discount.setDescription(characters);
					} else if (pr) {
						discount.setPrice(parseCharsToDecimal(characters));
					} else if(da) {
						discount.setAmount(parseCharsToDecimal(characters));
					} else if(dp) {
						discount.setPercentage(parseCharsToDecimal(characters));
					} else if (dn) {
						discount.setProductNumber(characters);
					} else if (kg) {
						if (ki && id) {
							discount_ids.add(characters);
						}
					} else if(en) {
						discount.setRepeat(characters.equals("1"));
					} else if(is) {
						discount.setCalculateSideDishes(characters.equals("1"));
					} else if(doo) {
						discount.setMinimumAmount(parseCharsToDecimal(characters));
					} else if(ddm) {
						discount.setDeliveryMode(characters);
					}
				}
			} else if (ak) {
				// This repeats the <ks> field handling with an added weekday (wd). wd is tested
				// before the name, description and price fields.
				if (kk) {
					if(tp) {
						discount.setType(characters);
					} else if (wd) {
						discount.setWeekday(characters);
					} else if(nm) {
						discount.setName(characters);
					} else if (ds) {
						discount.setDescription(characters);
					} else if (pr) {
						discount.setPrice(parseCharsToDecimal(characters));
					} else if(da) {
						discount.setAmount(parseCharsToDecimal(characters));
					} else if(dp) {
						discount.setPercentage(parseCharsToDecimal(characters));
					} else if (dn) {
						discount.setProductNumber(characters);
					} else if (kg) {
						if (ki && id) {
							discount_ids.add(characters);
						}
					} else if(en) {
						discount.setRepeat(characters.equals("1"));
					} else if(is) {
						discount.setCalculateSideDishes(characters.equals("1"));
					} else if(doo) {
						discount.setMinimumAmount(parseCharsToDecimal(characters));
					} else if(ddm) {
						discount.setDeliveryMode(characters);
					}
				}
			}
		} else if (ap) { // Plastic bag -- Restaurant Level
			// The PlasticBag is created when its id text arrives. The later bag fields call
			// getPlasticBag(), so they rely on the id being read first.
			if (pr) {
				if (id && !ss) {
					PlasticBag plasticBag = new PlasticBag();
					plasticBag.setId(characters);
					restaurant.setPlasticBag(plasticBag);
				} else if (nm && !ss) {
					// Capitalize first letter
					characters = characters.substring(0, 1).toUpperCase()
							+ characters.substring(1);
					String regex = "\\[.*\\]";
					String parsedName = characters;
					
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(characters);
					
					while (m.find()) {
						if (m.group() != null) {
							parsedName = characters.replace(m.group(), "").trim();
						}
					}
					// Any bracketed part is removed from the bag name and then discarded; no size
					// is kept.
					restaurant.getPlasticBag().setName(parsedName);					
				} else if (ds && !ss) {
					// Capitalize first letter
					characters = characters.substring(0, 1).toUpperCase()
							+ characters.substring(1);
					restaurant.getPlasticBag().setDescription(characters);
				} else if (ah && !ss) {
					restaurant.getPlasticBag().setDeliveryMethod(characters);
				} else if (ea && !ss) {
					// ea is the each amount of the bag, which is parsed as a decimal.
					restaurant.getPlasticBag().setEachAmount(parseCharsToDecimal(characters));
				} else if (pc && !ss) { // Price bazo/deliver
					restaurant.getPlasticBag().setDeliveryPrice(parseCharsToDecimal(characters));
				} else if (tc && !ss) { // Price bazo/pickup
					restaurant.getPlasticBag().setPickupPrice(parseCharsToDecimal(characters));
				}
			}
		} else if (ct && !cs && !dc && !dd) { // Server time
			((MenucardRequestResult) requestResult).setServerTime(characters);
		} else if (wd && !ak) {
			((MenucardRequestResult) requestResult).setWeekday(characters);
		} else if (ce) {
			((MenucardRequestResult) requestResult).setClearEmail(characters.trim().equals("1"));
		} else {
			// Text that matches no open context, such as text in a tag whose flag no branch reads,
			// is reported as not handled.
			return false;
		}
		return true;
	}

}
