/*
 * Builds a Restaurant from a compact XML response as opening tags, text runs and closing tags
 * arrive. parseStartTag raises one boolean flag per tag and creates the object that tag opens.
 * processOkTag routes each text run to a setter by testing which flags are raised, in a fixed
 * priority order. parseEndTag lowers the flag and moves the finished object into its parent list
 * or onto the restaurant. Many short tags serve several roles, so what a text run means depends on
 * the whole set of open tags. Closing rd hands the restaurant to the RestaurantDataRequestResult
 * made in the constructor.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Category;
import com.telvinor.android.data.Choice;
import com.telvinor.android.data.DeliveryCosts;
import com.telvinor.android.data.DeliveryType;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.PaymentMethod;
import com.telvinor.android.data.PostcodeArea;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.data.Sidedish;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.RestaurantDataRequestResult;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every builder and flag is an instance field shared by the three callbacks, so one instance holds
 * the state of the document being parsed. Builders are set to null once they are attached, so the
 * next opening tag of the same kind starts from a fresh object.
 */
public class XMLRestaurantDataRequestParser extends XMLGenericParser implements RequestParser{
	/**
	 * Created when rd opens, with empty pickup and delivery DeliveryType objects that later text
	 * fills in place; set to null once it has been handed to the result when rd closes.
	 */
	private Restaurant restaurant;
	/**
	 * One window builder serves both delivery and pickup times. Whichever of dt or pt is open
	 * decides which today or tomorrow list it joins when ti closes.
	 */
	private DeliveryWindow delivery_time;
	/**
	 * Cost band for the restaurant-wide dc list; a co opened inside dd fills postcodeAreaCost
	 * instead.
	 */
	private DeliveryCosts deliver_costs;
	private PaymentMethod current_paymentMethod;
	private ArrayList<PaymentMethod> myParsedPaymentMethods;
	private ArrayList<DeliveryCosts> all_delivery_costs;
	private ArrayList<DeliveryWindow> delivery_times_today;
	private ArrayList<DeliveryWindow> pickup_times_today;
	private ArrayList<DeliveryWindow> delivery_times_tomorrow;
	private ArrayList<DeliveryWindow> pickup_times_tomorrow;
	/**
	 * Postcode parts for the delivery area that is open; only created when pc opens inside dd.
	 */
	private ArrayList<String> postcodeAreaPart;
	private ArrayList<PostcodeArea> myNewlyParsedPostcodeAreas;
	private ArrayList<DeliveryCosts> postcodeAreaCosts;
	/**
	 * The area opened by da inside dd. It receives its postcode list, minimum amount and cost
	 * bands before it joins myNewlyParsedPostcodeAreas.
	 */
	private PostcodeArea myParsedDeliveryCostsPerArea;
	private DeliveryCosts postcodeAreaCost;
	private Category category;
	private ArrayList<Category> menu;
	/**
	 * Time range opened by ru; on close it joins categoryTimes, or allCategoryTimes while ao is
	 * open.
	 */
	private DeliveryWindow startend;
	private ArrayList<ProductSize> productSizes;
	/**
	 * Kept after ot closes and only cleared when ct or rd closes, so every product parsed later in
	 * the same category can take these times.
	 */
	private ArrayList<DeliveryWindow> categoryTimes;
	private ArrayList<DeliveryWindow> allCategoryTimes;
	private ArrayList<Product> products;
	private ArrayList<Sidedish> sidedishes;
	private Sidedish sidedish;
	private Choice choice;
	private ArrayList<Choice> choices;
	private Product product;
	private ProductSize size;
	/**
	 * Size that holds the values given directly on a product, outside sz; it always goes first in
	 * the product's size list.
	 */
	private ProductSize primarySize;
	private Discount discount;
	/**
	 * Shared by ks and ak: each opening replaces it, and each closing hands it to the restaurant
	 * and sets it to null.
	 */
	private ArrayList<Discount> discounts;
	/**
	 * Groups of discount ids for the discount being read: each ki yields one inner list and kg
	 * collects them.
	 */
	private ArrayList<ArrayList<String>> myParsedDiscountIds;
	private ArrayList<String> discount_ids;
	
	/**
	 * Day name read from od inside dr. It is cleared whenever dr opens and stamped on ranges that
	 * close inside ao.
	 */
	private String weekday;

	public XMLRestaurantDataRequestParser() {
		// The result exists from the start, so the rd close and the top-level text branches can
		// cast it and fill it.
		this.requestResult = new RestaurantDataRequestResult();
	}
	
	/**
	 * Called for each opening tag. It raises that tag's flag, makes any builder the tag opens, and
	 * reports through result whether the tag was handled. ti and en raise their flags but leave
	 * result false. Tags that create objects are each tested with their own if. From ri on, the
	 * flag-only tags form one else-if chain.
	 */
	@Override
	protected boolean parseStartTag(final String localName) {
		boolean result = false;
		
		// Opening rd marks the response as usable through ok and creates the restaurant that
		// nearly every other branch writes into, so rd has to open before the other tags.
		if(localName.equals("rd")){
			this.ok = true;
			result = true;
			this.restaurant = new Restaurant();
			restaurant.setPickUpInfo(new DeliveryType());
			restaurant.setDeliverInfo(new DeliveryType());
		}
		if(localName.equals("pc")){
			this.readingPostcode = true;
			result = true;
			
			// Inside dd a pc holds a list of postcode parts for one area, so a fresh list is made.
			// Elsewhere pc holds a single postcode or a price and needs no list.
			if(this.readingPostcodeAreas){
				this.postcodeAreaPart = new ArrayList<String>();
			}
		}
		if(localName.equals("pm")){
			this.readingPaymentMethods = true;
			this.myParsedPaymentMethods = new ArrayList<PaymentMethod>();
			result = true;
		}
		if(localName.equals("me")){
			this.readingPaymentMethod = true;
			this.current_paymentMethod = new PaymentMethod();
			result = true;
		}
		if(localName.equals("ct")){
			this.readingCategory = true;
			// Outside cs the ct tag carries a value, either a server time or a cost inside co, so
			// a Category is only made while the menu is open.
			if(this.readingMenu)
				this.category = new Category();
			result = true;
		}
		if(localName.equals("td")){
			this.readingToday = true;
			// The open dt or pt decides which list td starts. If neither is open, no list is made.
			if(this.readingDeliveryTimes){
				this.delivery_times_today = new ArrayList<DeliveryWindow>();
			} else if(this.readingPickupTimes){
				this.pickup_times_today = new ArrayList<DeliveryWindow>();
			}
			result = true;
		}
		if(localName.equals("tm")){
			this.readingTomorrow = true;
			if(this.readingDeliveryTimes){
				this.delivery_times_tomorrow = new ArrayList<DeliveryWindow>();
			} else if(this.readingPickupTimes){
				this.pickup_times_tomorrow = new ArrayList<DeliveryWindow>();
			}
			result = true;
		}
		if(localName.equals("ti")){
			this.readingTimeWindow = true;
			this.delivery_time = new DeliveryWindow();
		}
		if(localName.equals("dc")){
			this.readingDeliveryCosts = true;
			this.all_delivery_costs = new ArrayList<DeliveryCosts>();
			result = true;
		}
		if(localName.equals("co")){
			this.readingCostsEntry = true;
			// The dd flag chooses which builder a co fills: a band for the restaurant-wide list or
			// a band for the current delivery area.
			if(!this.readingPostcodeAreas){
				this.deliver_costs = new DeliveryCosts();
			} else {
				this.postcodeAreaCost = new DeliveryCosts();
			}
			result = true;
		}
		if(localName.equals("dd")){
			this.readingPostcodeAreas = true;
			this.myNewlyParsedPostcodeAreas = new ArrayList<PostcodeArea>();
			result = true;
		}
		if(localName.equals("cs")) {
			this.readingMenu = true;
			this.menu = new ArrayList<Category>();
			result = true;
		}
		if(localName.equals("ot")) {
			this.readingAvailabilityTimes = true;
			this.categoryTimes = new ArrayList<DeliveryWindow>();
			result = true;
		}
		if(localName.equals("ao")) {
			this.readingAllAvailability = true;
			this.allCategoryTimes = new ArrayList<DeliveryWindow>();
			result = true;
		}
		if(localName.equals("dr")) {
			this.readingDayRange = true;
			
			// Clearing the weekday keeps a day read in an earlier dr from being stamped on the
			// ranges of the next one.
			if(this.weekday != null){
				this.weekday = null;
			}
			result = true;
		}
		if(localName.equals("od")) {
			this.readingOnDay = true;
			result = true;
		}
		if(localName.equals("ru")) {
			this.readingTimeRange = true;
			this.startend = new DeliveryWindow();
			result = true;
		}
		if(localName.equals("ps")) {
			this.readingProducts = true;
			this.products = new ArrayList<Product>();
			result = true;
		}
		if(localName.equals("pr")) {
			this.readingProduct = true;
			// Inside ks a pr tag holds a discount price, so no product is made. Inside sz it
			// starts an extra size. Otherwise it starts a new product with its primary size and an
			// empty size list.
			if(!this.readingDiscounts){
				if(this.readingSize){
					this.size = new ProductSize();
				} else {
					this.product = new Product();
					this.primarySize = new ProductSize();
					this.productSizes = new ArrayList<ProductSize>();
				}
			}
			result = true;
		}
		if(localName.equals("ss")) {
			this.readingSidedishes = true;
			this.sidedishes = new ArrayList<Sidedish>();
			result = true;
		}
		if(localName.equals("sd")) {
			this.readingSidedish = true;
			this.sidedish = new Sidedish();
			result = true;
		}
		if(localName.equals("cc")) {
			this.readingChoices = true;
			this.choices = new ArrayList<Choice>();
			result = true;
		}
		if(localName.equals("ch")) {
			this.readingChoice = true;
			this.choice = new Choice();
			result = true;
		}
		if(localName.equals("ks")) {
			this.readingDiscounts = true;
			this.discounts = new ArrayList<Discount>();
			result = true;
		}
		// ak replaces the same discounts list that ks uses, so any list still held from an open ks
		// is dropped.
		if(localName.equals("ak")) {
			this.readingAllDiscounts = true;
			this.discounts = new ArrayList<Discount>();
			result = true;
		}
		if(localName.equals("kk")) {
			this.readingDiscount = true;
			this.discount = new Discount();
			result = true;
		}
		if(localName.equals("da")) {
			this.readingDeliveryArea = true;
			// Outside dd the da tag carries a discount amount, so the area and its cost list are
			// only made inside dd.
			if(this.readingPostcodeAreas) {
				this.myParsedDeliveryCostsPerArea = new PostcodeArea();
				this.postcodeAreaCosts = new ArrayList<DeliveryCosts>();
			}
			result = true;
		}
		if(localName.equals("kg")) {
			this.readingDiscountIdGroups = true;
			this.myParsedDiscountIds = new ArrayList<ArrayList<String>>();
			result = true;
		}
		if(localName.equals("ki")) {
			this.readingDiscountIds = true;
			this.discount_ids = new ArrayList<String>();
			result = true;
		}
		if(localName.equals("pd")) {
			this.readingPopularDishes = true;
			// Each pd starts a new list, and its pz entries are appended to it in document order.
			popularDishes = new ArrayList<String>();
			result = true;
		}
		
		// The tags from here on only raise a flag for processOkTag to test; none of them creates
		// an object.
		if(localName.equals("mpt")) {
			this.readingMealPrepTime = true;
			result = true;
		} if(localName.equals("ri")) {
			this.readingRestaurantId = true;
			result = true;
		} else if(localName.equals("nm")) {
			this.readingName = true;
			result = true;
		} else if(localName.equals("bn")) {
			this.readingBranchName = true;
			result = true;
		} else if(localName.equals("ad")) {
			this.readingAddress = true;
			result = true;
		} else if(localName.equals("st")) {
			this.readingStreet = true;
			result = true;
		} else if(localName.equals("hn")) {
			this.readingHouseNumber = true;
			result = true;
		} else if(localName.equals("tn")) {
			this.readingCity = true;
			result = true;
		} else if(localName.equals("oo")) {
			this.readingOther = true;
			result = true;
		} else if(localName.equals("lu")) {
			this.readingLogoUrl = true;
			result = true;
		} else if(localName.equals("nt")) {
			this.readingInformation = true;
			result = true;
		} else if(localName.equals("sl")) {
			this.readingSlogan = true;
			result = true;
		} else if(localName.equals("rv")) {
			this.readingGrade = true;
			result = true;
		} else if(localName.equals("ck")) {
			this.readingCacheKey = true;
			result = true;
		} else if(localName.equals("op")) {
			this.readingOpenClosed = true;
			result = true;
		} else if(localName.equals("mi")) {
			this.readingPaymentMethodId = true;
			result = true;
		} else if(localName.equals("mt")) {
			this.readingFixedCosts = true;
			result = true;
		} else if(localName.equals("mf")) {
			this.readingPercentageCosts = true;
			result = true;
		} else if(localName.equals("dt")) {
			this.readingDeliveryTimes = true;
			result = true;
		} else if(localName.equals("et")){
			this.readingEndTime = true;
			result = true;
		} else if(localName.equals("tm")){
			this.readingTomorrow = true;
			result = true;
		} else if(localName.equals("pp")){
			this.readingPostcodePart = true;
			result = true;
		} else if(localName.equals("ma")){
			this.readingMinimumAmount = true;
			result = true;
		} else if(localName.equals("fr")){
			this.readingFrom = true;
			result = true;
		} else if(localName.equals("to")){
			this.readingTo = true;
			result = true;
		} else if(localName.equals("id")) {  
			this.readingId = true;              
			result = true;
		} else if(localName.equals("ds")){
			this.readingDescription = true;
			result = true;
		} else if(localName.equals("pu")){
			this.readingPickup = true;
			result = true;
		} else if(localName.equals("dp")) {
			this.readingPercentage = true;
			result = true;
		} else if(localName.equals("dn")) {
			this.readingProductNumber = true;
			result = true;
		} else if(localName.equals("tp")) {
			this.readingType = true;
			result = true;
		} else if(localName.equals("tc")){
			this.readingPickupPrice = true;
			result = true;
		} else if(localName.equals("ah")){
			this.readingOrderMethod = true;
			result = true;
		} else if(localName.equals("dl")){
			this.readingDeliveryInfo = true;
			result = true;
		} else if(localName.equals("oh")){
			this.readingOrderAhead = true;
			result = true;
		} else if(localName.equals("pt")){
			this.readingPickupTimes = true;
			result = true;
		} else if(localName.equals("dm")){
			this.readingDeliveryMethods = true;
			result = true;
		} else if(localName.equals("sz")){
			this.readingSize = true;
			result = true;
		} else if(localName.equals("en")) {
			this.readingEnd = true;
		} else if(localName.equals("is")) {
			this.readingCalculateSideDishes = true;
			result = true;
		} else if(localName.equals("do")) {
			this.readingDiscountMinimum = true;
			result = true;
		} else if(localName.equals("ddm")) {
			this.readingDeliveryMode = true;
			result = true;
		} else if(localName.equals("wd")) {
			this.readingWeekday = true;
			result = true;
		} else if(localName.equals("ft")) {
			this.readingFoodTracker = true;
			result = true;
		} else if(localName.equals("ce")) {
			this.readingClearEmail = true;
			result = true;
		} else if(localName.equals("ply")) {
			this.readingPolygon = true;
			result = true;
		} else if(localName.equals("lt")) {
			this.readingLatitude = true;
			result = true;
		} else if(localName.equals("ln")) {
			this.readingLongitude = true;
			result = true;
		} else if(localName.equals("bd")) {
			this.readingNumOfRatings = true;
			result = true;
		} else if(localName.equals("pz")) {
			this.readingPopularDish = true;
			result = true;
		} else if(localName.equals("lgl")) {
			this.readingLegal = true;
			result = true;
		} else if(localName.equals("own")) {
			this.readingOwner = true;
			result = true;
		} else if(localName.equals("crn")) {
			this.readingRegistrationNumber = true;
			result = true;
		} else if(localName.equals("tcr")) {
			this.readingCommercialRegister = true;
			result = true;
		} else if(localName.equals("vat")) {
			this.readingVatNumber = true;
			result = true;
		} else if(localName.equals("adr")) {
			this.readingColophonAddress = true;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Called for each closing tag. It lowers the flag and moves the finished builder into its
	 * parent, usually skipping empty lists, then sets the builder to null. Each branch uses the
	 * lists that the matching opening tag created, so the tags have to nest as the opening
	 * branches expect.
	 */
	@Override
	protected boolean parseEndTag(final String localName){
		boolean result = false;
		
		if(localName.equals("rd")){
			this.ok = false;
			result = true;
			// After the restaurant is handed over, this parser holds no restaurant until another
			// rd opens.
			if(this.restaurant != null){
				((RestaurantDataRequestResult)this.requestResult).setRestaurant(restaurant);
				this.restaurant = null;
			}
			if(this.categoryTimes!=null){
				this.categoryTimes = null;
			}
		} else if(localName.equals("ri")){
			this.readingRestaurantId = false;
			result = true;
		} else if(localName.equals("pc")){
			this.readingPostcode = false;
			result = true;
			
			if(this.readingPostcodeAreas){
				// An area whose pc held no pp parts is left without a postcode list.
				if(this.postcodeAreaPart.size()!=0){
					this.myParsedDeliveryCostsPerArea.setPostcodeList(postcodeAreaPart);
					this.postcodeAreaPart = null;
				}
			}
			
		} else if(localName.equals("od")) {
			this.readingOnDay = false;
			result = true;
		} else if(localName.equals("pm")){          
			this.readingPaymentMethods = false;
			if(this.myParsedPaymentMethods!=null){
				restaurant.setPaymentMethods(this.myParsedPaymentMethods);
				this.myParsedPaymentMethods = null;
			}
			result = true;
		} else if(localName.equals("me")){          
			this.readingPaymentMethod = false;
			if(this.current_paymentMethod!=null){
				this.myParsedPaymentMethods.add(this.current_paymentMethod);
				this.current_paymentMethod = null;
			}
			result = true;
		} else if(localName.equals("ct")){
			this.readingCategory = false;
			// A category joins the menu only if an id was read for it; one without a catid is not
			// added.
			if(this.readingMenu && this.category != null &&  this.category.getCatid() != null){
				this.menu.add(category);
				this.category = null;
			}
			// Clearing at ct rather than at ot keeps the times available to this category's
			// products and stops them carrying over to the next category.
			this.categoryTimes = null;
			result = true;
		} else if(localName.equals("td")){
			this.readingToday = false;
			if(this.readingDeliveryTimes){
				// Empty day lists are not stored, which leaves that day's times unset on the
				// DeliveryType.
				if(this.delivery_times_today.size() != 0){
					restaurant.getDeliverInfo().setTimes_today(this.delivery_times_today);
					this.delivery_times_today = null;
				}
			} else if(this.readingPickupTimes){
				if(this.pickup_times_today.size() != 0){
					restaurant.getPickUpInfo().setTimes_today(this.pickup_times_today);
					this.pickup_times_today = null;
				}
			}
			result = true;
		} else if(localName.equals("tm")){
			this.readingTomorrow = false;
			if(this.readingDeliveryTimes){
				if(this.delivery_times_tomorrow.size() != 0){
					restaurant.getDeliverInfo().setTimes_tomorrow(this.delivery_times_tomorrow);
					this.delivery_times_tomorrow = null;
				}
			} else if(this.readingPickupTimes){
				if(this.pickup_times_tomorrow.size() != 0){
					restaurant.getPickUpInfo().setTimes_tomorrow(this.pickup_times_tomorrow);
					this.pickup_times_tomorrow = null;
				}
			}
			result = true;
		} else if(localName.equals("ti")){
			// The window goes to the list of whichever of dt or pt is open, for today or tomorrow.
			// If neither day is open, the window is not stored and the next ti replaces it.
			if(this.readingDeliveryTimes){
				if(this.readingToday){
					if(this.delivery_time != null){
						this.delivery_times_today.add(this.delivery_time);
						this.delivery_time = null;
					}
				} else if(this.readingTomorrow){
					if(this.delivery_time != null){
						this.delivery_times_tomorrow.add(this.delivery_time);
						this.delivery_time = null;
					}
				}
			} else if(this.readingPickupTimes){
				if(this.readingToday){
					if(this.delivery_time != null){
						this.pickup_times_today.add(this.delivery_time);
						this.delivery_time = null;
					}
				} else if(this.readingTomorrow){
					if(this.delivery_time != null){
						this.pickup_times_tomorrow.add(this.delivery_time);
						this.delivery_time = null;
					}
				}
			}
			this.readingTimeWindow = false;
		} else if(localName.equals("dc")){
			this.readingDeliveryCosts = false;
			// A dc with no co entries leaves the restaurant's delivery costs unset.
			if(this.all_delivery_costs.size() != 0){
				restaurant.setDeliveryCosts(this.all_delivery_costs);
				this.all_delivery_costs = null;
			}
			result = true;
		} else if(localName.equals("co")){
			this.readingCostsEntry = false;
			if(!this.readingPostcodeAreas){
				if(this.deliver_costs != null){
					this.all_delivery_costs.add(deliver_costs);
					this.deliver_costs = null;
				}
			} else {
				if(this.postcodeAreaCost!=null){
					this.postcodeAreaCosts.add(this.postcodeAreaCost);
					this.postcodeAreaCost=null;
				}
			}
			result = true;
		} else if(localName.equals("dd")){
			this.readingPostcodeAreas = false;
			if(this.myNewlyParsedPostcodeAreas.size() != 0){
				restaurant.setPostcodeCosts(this.myNewlyParsedPostcodeAreas);
				this.myNewlyParsedPostcodeAreas = null;
			}
			result = true;
		} else if(localName.equals("cs")) {
			// The menu is set even when it is empty, so an empty cs still gives the restaurant a
			// list.
			restaurant.setMenucard(menu);
			this.menu=null;
			this.readingMenu = false;
			result = true;
		} else if(localName.equals("ot")) {
			this.readingAvailabilityTimes = false;
			// Only the category's own times are set here; categoryTimes itself stays in place for
			// the products that follow.
			if(this.categoryTimes.size() != 0)
				this.category.setAvailabilityTimes(categoryTimes);
			result = true;
		} else if(localName.equals("ao")) {
			this.readingAllAvailability = false;
			if(this.allCategoryTimes.size() != 0)
				this.category.setAllAvailabilityTimes(this.allCategoryTimes);
			result = true;
		} else if(localName.equals("ru")) {
			this.readingTimeRange = false;
			// Ranges outside ao are plain category times. Inside ao the range also takes the
			// weekday from the enclosing dr, when one was read.
			if(this.startend != null && !this.readingAllAvailability){
				this.categoryTimes.add(startend);
				this.startend = null;
			} else if(this.startend != null && this.readingAllAvailability){
				if(this.weekday != null){
					this.startend.setWeekday(weekday);
				}
				this.allCategoryTimes.add(startend);
				this.startend = null;
			}
			result = true;
		} else if(localName.equals("ps")) {
			this.readingProducts = false;
			// The products go on the current category, so ps needs to sit inside a ct within cs.
			if(this.products.size() != 0){
				this.category.setProductlist(this.products);
				this.products=null;
			}
			result = true;
		} else if(localName.equals("pr")) {
			this.readingProduct = false;
			if(!this.readingDiscounts){
				if(this.readingSize){
					if(this.size != null){
						this.productSizes.add(this.size);
						this.size = null;
					}
				} else {
					if(this.product != null){
						// A product with no sz entries keeps its size in its name. For example,
						// the name Pizza margherita with primary size 30 cm becomes Pizza
						// margherita [30 cm], and the primary size name is cleared. With extra
						// sizes the names stay apart.
						if(productSizes.size() == 0 && primarySize.getName() != null){
							product.setName(product.getName() + " [" + primarySize.getName() + "]");
							primarySize.setName(null);
						}
						// The primary size always goes in at index 0, ahead of every size from sz.
						this.productSizes.add(0, primarySize);
						product.setSizesList(this.productSizes);
						
						// Products take their category's "ot" list when it is not empty.
						if(categoryTimes != null && categoryTimes.size() != 0){
							product.setAvailabilityTimes(categoryTimes);
						}
						
						// Makes a new list when products has been set to null, for example after
						// an earlier ps closed with products in it.
						if(products == null){
							products = new ArrayList<Product>();
						}
						
						products.add(this.product);
						
						this.product = null;
						
						this.productSizes = null;
						this.primarySize = null;
					}
				}
			}
			result = true;
		} else if(localName.equals("ss")) {
			this.readingSidedishes = false;
			if(this.sidedishes.size() != 0){
				// Side dishes belong to the open sz size if there is one, otherwise to the
				// product's primary size.
				if(this.readingSize){
					this.size.setSidedishesList(this.sidedishes);
				} else {
					this.primarySize.setSidedishesList(this.sidedishes);
				}
				this.sidedishes = null;
			}
			result = true;
		} else if(localName.equals("sd")) {
			this.readingSidedish = false;
			if(this.sidedish != null){
				this.sidedishes.add(sidedish);
				this.sidedish = null;
			}
			result = true;
		} else if(localName.equals("cc")) {
			this.readingChoices = false;
			if(this.choices.size() != 0){
				this.sidedish.setChoices(choices);
				this.choices = null;
			}
			result = true;
		} else if(localName.equals("ch")) {
			this.readingChoice = false;
			if(this.choice != null){
				this.choices.add(choice);
				this.choice = null;
			}
			result = true;
		} else if(localName.equals("ks")) {
			this.readingDiscounts = false;
			// A list is always set, so a ks with no kk entries gives the restaurant an empty list
			// rather than none.
			if(this.discounts != null && !this.discounts.isEmpty())
				this.restaurant.setDiscounts(discounts);
			else 
				this.restaurant.setDiscounts(new ArrayList<Discount>());
			
			this.discounts = null;
			result = true;
		} else if(localName.equals("ak")) {
			this.readingAllDiscounts = false;
			if(this.discounts != null && !this.discounts.isEmpty())
				this.restaurant.setAllDiscounts(discounts);
			else 
				this.restaurant.setAllDiscounts(new ArrayList<Discount>());
			
			this.discounts = null;
			result = true;
		} else if(localName.equals("kk")) {
			this.readingDiscount = false;
			if(this.discount != null){
				this.discounts.add(this.discount);
				this.discount = null;
			}
			result = true;
		} else if(localName.equals("da")) {
			this.readingDeliveryArea = false;
			if(this.readingPostcodeAreas){
				// The cost bands are attached before the area joins the list. An area with no co
				// entries is still added, with its costs unset.
				if(this.postcodeAreaCosts.size()>0){
					this.myParsedDeliveryCostsPerArea.setDeliveryCosts(this.postcodeAreaCosts);
					this.postcodeAreaCosts = null;
				}
				if(this.myParsedDeliveryCostsPerArea != null){
					this.myNewlyParsedPostcodeAreas.add(myParsedDeliveryCostsPerArea);
					this.myParsedDeliveryCostsPerArea = null;
				}
				
			}
			result = true;
		} else if(localName.equals("kg")) {
			this.readingDiscountIdGroups = false;
			// The groups go on the discount that is open, so kg needs to sit inside a kk.
			if(this.myParsedDiscountIds.size() != 0){
				this.discount.setIDGroups(myParsedDiscountIds);
				this.myParsedDiscountIds = null;
			}
			result = true;
		} else if(localName.equals("ki")) {
			this.readingDiscountIds = false;
			// A ki with no id entries is not added as a group.
			if(this.discount_ids.size() != 0){
				this.myParsedDiscountIds.add(this.discount_ids);
				this.discount_ids = null;
			}
			result = true;
		} else if(localName.equals("pd")) {
			this.readingPopularDishes = false;
			// Set even when empty, so a pd with no pz entries gives the restaurant an empty list.
			if(this.popularDishes != null){
				this.restaurant.setPopularDishes(this.popularDishes);
				this.popularDishes = null;
			}
			result = true;
		}
		
		else if(localName.equals("nm")) {
			this.readingName = false;
			result = true;
		} else if(localName.equals("bn")) {
			this.readingBranchName = false;
			result = true;
		} else if(localName.equals("ad")) {
			this.readingAddress = false;
			result = true;
		} else if(localName.equals("st")) {
			this.readingStreet = false;
			result = true;
		} else if(localName.equals("hn")) {
			this.readingHouseNumber = false;
			result = true;
		} else if(localName.equals("tn")) {
			this.readingCity = false;
			result = true;
		} else if(localName.equals("oo")) {
			this.readingOther = false;
			result = true;
		} else if(localName.equals("lu")) {
			this.readingLogoUrl = false;
			result = true;
		} else if(localName.equals("nt")) {
			this.readingInformation = false;
			result = true;
		} else if(localName.equals("sl")) {
			this.readingSlogan = false;
			result = true;
		} else if(localName.equals("rv")) {
			this.readingGrade = false;
			result = true;
		} else if(localName.equals("ck")) {
			this.readingCacheKey = false;
			result = true;
		} else if(localName.equals("op")) {
			this.readingOpenClosed = false;
			result = true;
		} else if(localName.equals("mi")) {
			this.readingPaymentMethodId = false;
			result = true;
		} else if(localName.equals("mt")) {
			this.readingFixedCosts = false;
			result = true;
		} else if(localName.equals("mf")) {
			this.readingPercentageCosts = false;
			result = true;
		} else if(localName.equals("dt")) {
			this.readingDeliveryTimes = false;
			result = true;
		} else if(localName.equals("et")){
			this.readingEndTime = false;
			result = true;
		} else if(localName.equals("tm")){
			this.readingTomorrow = false;
			result = true;
		} else if(localName.equals("pp")){
			this.readingPostcodePart = false;
			result = true;
		} else if(localName.equals("ma")){
			this.readingMinimumAmount = false;
			result = true;
		} else if(localName.equals("fr")){
			this.readingFrom = false;
			result = true;
		} else if(localName.equals("to")){
			this.readingTo = false;
			result = true;
		} else if(localName.equals("id")) {
			this.readingId = false;               
			result = true;
		} else if(localName.equals("ds")){
			this.readingDescription = false;
			result = true;
		} else if(localName.equals("pu")){
			this.readingPickup = false;
			result = true;
		} else if(localName.equals("dp")) {
			this.readingPercentage = false;
			result = true;
		} else if(localName.equals("dn")) {
			this.readingProductNumber = false;
			result = true;
		} else if(localName.equals("tp")) {
			this.readingType = false;
			result = true;
		} else if(localName.equals("tc")){
			this.readingPickupPrice = false;
			result = true;
		} else if(localName.equals("ah")){
			this.readingOrderMethod = false;
			result = true;
		} else if(localName.equals("dl")){
			this.readingDeliveryInfo = false;
			result = true;
		} else if(localName.equals("oh")){
			this.readingOrderAhead = false;
			result = true;
		} else if(localName.equals("pt")){
			this.readingPickupTimes = false;
			result = true;
		} else if(localName.equals("dm")){
			this.readingDeliveryMethods = false;
			result = true;
		} else if(localName.equals("sz")){
			this.readingSize = false;
			result = true;
		} else if(localName.equals("en")) {
			this.readingEnd = false;
		} else if(localName.equals("is")) {
			this.readingCalculateSideDishes = false;
			result = true;
		} else if(localName.equals("do")) {
			this.readingDiscountMinimum = false;
			result = true;
		} else if(localName.equals("ddm")) {
			this.readingDeliveryMode = false;
			result = true;
		} else if(localName.equals("wd")) {
			this.readingWeekday = false;
			result = true;
		} else if(localName.equals("ft")) {
			this.readingFoodTracker = false;
			result = true;
		} else if(localName.equals("mpt")) {
			this.readingMealPrepTime = false;
			result = true;
		} else if(localName.equals("ce")) {
			this.readingClearEmail = false;
			result = true;
		} else if(localName.equals("ply")) {
			this.readingPolygon = false;
			result = true;
		} else if(localName.equals("lt")) {
			this.readingLatitude = false;
			result = true;
		} else if(localName.equals("ln")) {
			this.readingLongitude = false;
			result = true;
		} else if(localName.equals("bd")) {
			this.readingNumOfRatings = false;
			result = true;
		} else if(localName.equals("pz")) {
			this.readingPopularDish = false;
			result = true;
		} else if(localName.equals("lgl")) {
			this.readingLegal = false;
			result = true;
		} else if(localName.equals("own")) {
			this.readingOwner = false;
			result = true;
		} else if(localName.equals("crn")) {
			this.readingRegistrationNumber = false;
			result = true;
		} else if(localName.equals("tcr")) {
			this.readingCommercialRegister = false;
			result = true;
		} else if(localName.equals("vat")) {
			this.readingVatNumber = false;
			result = true;
		} else if(localName.equals("adr")) {
			this.readingColophonAddress = false;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * One flag per tag, raised while that tag is open. processOkTag reads them in combination, so
	 * the meaning of each text run depends on which of these are true at that moment.
	 */
	private boolean readingId = false;
	private boolean readingRestaurantId = false;
	private boolean readingName = false;
	private boolean readingBranchName = false;
	private boolean readingAddress = false;
	private boolean readingStreet = false;
	private boolean readingHouseNumber = false; 
	private boolean readingPostcode = false;
	private boolean readingPickupPrice = false;
	private boolean readingOrderMethod = false;
	private boolean readingCity = false;
	private boolean readingOther = false;
	private boolean readingLogoUrl = false;
	private boolean readingInformation = false;
	private boolean readingSlogan = false;
	private boolean readingGrade = false;
	private boolean readingCacheKey = false;
	private boolean readingOpenClosed = false;
	private boolean readingPaymentMethods = false;
	private boolean readingPaymentMethod = false;
	private boolean readingPaymentMethodId = false;
	private boolean readingFixedCosts = false;
	private boolean readingPercentageCosts = false;
	private boolean readingCategory = false;
	private boolean readingDeliveryTimes = false;
	private boolean readingToday = false;
	private boolean readingTimeWindow = false;
	private boolean readingEndTime = false;
	private boolean readingTomorrow = false;
	private boolean readingDeliveryCosts = false;
	private boolean readingMinimumAmount = false;
	private boolean readingCostsEntry = false;
	private boolean readingFrom = false;
	private boolean readingTo = false;
	private boolean readingPostcodePart = false;
	private boolean readingPostcodeAreas = false;
	private boolean readingMenu = false;
	private boolean readingAvailabilityTimes = false;
	private boolean readingAllAvailability = false;
	private boolean readingTimeRange = false;
	private boolean readingProducts = false;
	private boolean readingProduct = false;
	private boolean readingPickup = false;
	private boolean readingDescription = false;
	private boolean readingSidedishes = false;
	private boolean readingSidedish = false;
	private boolean readingChoices = false;
	private boolean readingChoice = false;
	private boolean readingDiscounts = false;
	private boolean readingDiscount = false;
	private boolean readingType = false;
	private boolean readingEnd = false;
	private boolean readingDeliveryArea = false;
	private boolean readingPercentage = false;
	private boolean readingProductNumber = false;
	private boolean readingDiscountIdGroups = false;
	private boolean readingDiscountIds = false;
	private boolean readingCalculateSideDishes = false;
	private boolean readingDiscountMinimum = false;
	private boolean readingDeliveryMode = false;
	private boolean readingAllDiscounts = false;
	private boolean readingWeekday = false;
	private boolean readingDayRange = false;
	private boolean readingOnDay = false;
	private boolean readingFoodTracker = false;
	private boolean readingDeliveryInfo = false;
	private boolean readingOrderAhead = false;
	private boolean readingPickupTimes = false;
	private boolean readingDeliveryMethods = false;
	private boolean readingMealPrepTime = false;
	private boolean readingClearEmail = false;
	private boolean readingSize = false;
	private boolean readingPolygon = false;
	private boolean readingLatitude = false;
	private boolean readingLongitude = false;
	private boolean readingPopularDishes = false;
	private boolean readingPopularDish = false;
	private boolean readingNumOfRatings = false;
	private boolean readingLegal = false;
	private boolean readingOwner = false;
	private boolean readingRegistrationNumber = false;
	private boolean readingCommercialRegister = false;
	private boolean readingVatNumber = false;
	private boolean readingColophonAddress = false;
	
	/**
	 * Created when pd opens and set to null after the list is handed to the restaurant.
	 */
	private ArrayList<String> popularDishes = null;

	/**
	 * Routes one text run to a setter by testing the open-tag flags in priority order, and returns
	 * false only when no top-level branch claims the text. The order matters: an earlier, broader
	 * test wins over a later one, so shared tags must be tested in their parent's branch ahead of
	 * the general cases.
	 */
	@Override
	public boolean processOkTag(final String chars) {

		if(this.readingRestaurantId){
			this.restaurant.setId(chars);
		}
		else if(this.readingName && !this.readingMenu){
			this.restaurant.setName(chars);
		}
		else if(this.readingBranchName){
			this.restaurant.setBranchName(chars);
		}
		else if(this.readingAddress){
			// st, hn, pc and tn also appear under adr inside lgl. Because ad is tested first, they
			// go to the restaurant's own address only while ad is open.
			if(this.readingStreet){
				this.restaurant.setStreet(chars);
			} else if(this.readingHouseNumber){
				this.restaurant.setHouseNumber(chars);
			} else if(this.readingPostcode){
				this.restaurant.setPostcode(chars);
			} else if(this.readingCity){
				this.restaurant.setCity(chars);
			} else if(this.readingLatitude){
				this.restaurant.setLatitude(chars);
			} else if(this.readingLongitude){    
				this.restaurant.setLongitude(chars);
			}
		}
		else if(this.readingLegal){
			if(this.readingOwner){
				this.restaurant.setOwner(chars);
			}
			else if(this.readingCommercialRegister){
				this.restaurant.setCommercialRegister(chars);
			}
			else if(this.readingVatNumber){
				this.restaurant.setVatNumber(chars);
			}
			else if(this.readingRegistrationNumber){
				this.restaurant.setRegistrationNumber(chars);
			}
			else if(this.readingColophonAddress) {
				// The colophon address uses the same child tags as ad, but it is reached only when
				// ad is not open.
				if(this.readingStreet){
					this.restaurant.setColophonStreet(chars);
				} else if(this.readingHouseNumber){
					this.restaurant.setColophonHouseNumber(chars);
				} else if(this.readingPostcode){
					this.restaurant.setColophonPostcode(chars);
				} else if(this.readingCity){
					this.restaurant.setColophonCity(chars);
				}
			}
		}
		else if(this.readingOther){
			if(this.readingLogoUrl){
				this.restaurant.setLogoUrl(chars);
			} else if(this.readingInformation){
				this.restaurant.setInformation(chars);
			} else if(this.readingSlogan){
				this.restaurant.setSlogan(chars);
			} else if(this.readingGrade){
				this.restaurant.setGrade(chars);
			} else if(this.readingNumOfRatings){
				this.restaurant.setNumOfRatings(chars);
			} else if(this.readingFoodTracker){ 
				boolean foodtracker;
				// Only the exact text 1 turns the tracker on. Any other text, including 1 with
				// surrounding spaces, turns it off.
				if(chars.equals("1"))
					foodtracker = true;
				else 
					foodtracker = false;
				this.restaurant.setFoodTracker(foodtracker);
			}
		}  
		else if(this.readingDeliveryMethods){
			// Inside dm, ah gives the order methods, while dl and pu select the delivery or pickup
			// DeliveryType that op, oh and mpt fill.
			if(this.readingOrderMethod){
				this.restaurant.setOrderMethods(chars);
			} else if (this.readingDeliveryInfo){
				if(this.readingOpenClosed){
					this.restaurant.getDeliverInfo().setOpenClosed(chars);
				} else if(this.readingOrderAhead){
					this.restaurant.getDeliverInfo().setOrderAhead(chars);
				} else if(this.readingMealPrepTime){
					// The text is trimmed before parsing, so " 20 " gives 20. Text that is not a
					// whole number throws NumberFormatException.
					this.restaurant.getDeliverInfo().setMealPrepTime(Integer.parseInt(chars.trim()));
				}
			} else if(this.readingPickup){
				if(this.readingOpenClosed){
					this.restaurant.getPickUpInfo().setOpenClosed(chars);
				} else if(this.readingOrderAhead){
					this.restaurant.getPickUpInfo().setOrderAhead(chars);
				} else if(this.readingMealPrepTime){
					this.restaurant.getPickUpInfo().setMealPrepTime(Integer.parseInt(chars.trim()));
				}
			}
		}
		else if(this.readingCacheKey){
			this.restaurant.setCacheKey(chars);
		}
		else if(this.readingDescription && !this.readingMenu){ 
			// Outside the menu, ds carries the restaurant's distance as a decimal such as 2.5.
			// Text that is not a number throws NumberFormatException.
			this.restaurant.setDistance(Double.parseDouble(chars));
		}
		else if(this.readingPaymentMethods){
			if(this.readingPaymentMethod){
				if(this.readingPaymentMethodId){
					this.current_paymentMethod.setId(chars);
				} else if(this.readingFixedCosts){
					this.current_paymentMethod.setFixedCosts(parseCharsToDecimal(chars));
				} else if(this.readingPercentageCosts){
					this.current_paymentMethod.setPercentageCosts( parseCharsToDecimal(chars));
				}
			}
		}
		else if(this.readingDeliveryTimes || this.readingPickupTimes){              
			// Under dt or pt, st gives the window's start time and et its end time. Today and
			// tomorrow fill the same builder, and the ti close sends it to the right list. Text
			// under a ct here is not used.
			if(!this.readingCategory){
				if(this.readingToday){
					if(this.readingTimeWindow){
						if(this.readingStreet){
							this.delivery_time.setStartTime(chars);
						} else if(this.readingEndTime){
							this.delivery_time.setEndTime(chars);
						}
					}
				} else if (this.readingTomorrow){
					if(this.readingTimeWindow){
						if(this.readingStreet){
							this.delivery_time.setStartTime(chars);
						} else if(this.readingEndTime){
							this.delivery_time.setEndTime(chars);
						}
					}
				}
			}
		}
		else if(this.readingDeliveryCosts){
			// Inside dc, ma is the restaurant-wide minimum order. Within co, fr and to bound a
			// band and ct holds its cost.
			if(this.readingMinimumAmount){
				this.restaurant.setMinimumAmount(parseCharsToDecimal(chars));
			} else if(this.readingCostsEntry){
				if(readingFrom){
					this.deliver_costs.setFrom( parseCharsToDecimal(chars));
				}
				else if(readingTo){
					this.deliver_costs.setTo( parseCharsToDecimal(chars));
				}
				else if(readingCategory){
					this.deliver_costs.setCosts( parseCharsToDecimal(chars)); 
				}                      
			}
		}
		else if(this.readingPostcodeAreas){
			// Each pp inside pc adds one postcode part. ma and co mirror the dc branch but write
			// to the current area and its band.
			if(this.readingDeliveryArea){
				if(this.readingPostcode){
					if(this.readingPostcodePart){
						this.postcodeAreaPart.add(chars);
					}
				}
				else if(this.readingMinimumAmount){
					this.myParsedDeliveryCostsPerArea.setMinimumAmount(parseCharsToDecimal(chars));
				}
				else if(this.readingCostsEntry){
					if(readingFrom){
						this.postcodeAreaCost.setFrom( parseCharsToDecimal(chars));
					}
					else if(readingTo){
						this.postcodeAreaCost.setTo( parseCharsToDecimal(chars));
					}
					else if(readingCategory){
						this.postcodeAreaCost.setCosts( parseCharsToDecimal(chars)); 
					}                  
				}
			}
		}
		else if(this.readingPolygon){
			// The number indexes PolygonStatus in declaration order, so 0 selects the first
			// constant. A negative or too-large value throws ArrayIndexOutOfBoundsException, and
			// non-digits throw NumberFormatException.
			int polygonValue = Integer.parseInt(chars);
			restaurant.setPolygonStatus(Restaurant.PolygonStatus.values()[polygonValue]);
		}
		else if(this.readingPopularDishes){
			if(this.readingPopularDish){
				// Text directly under pd, outside pz, is not used.
				this.popularDishes.add(chars);
			}
		}
		else if(this.readingMenu){    
			// Inside a category, id, nm and ds describe the category itself until ps opens; after
			// that they describe the current product.
			if(this.readingCategory){                                 
				if(this.readingId && !this.readingProducts){
					this.category.setCatid(chars);
				} else if(this.readingName && !readingProducts){
					this.category.setName(chars);
				} else if(this.readingDescription && !this.readingProducts) {
					this.category.setDescription(chars);
				} else if(this.readingAvailabilityTimes && !this.readingProducts){
					// Here st is the range start and en its end.
					if(this.readingTimeRange){
						if(this.readingStreet){
							this.startend.setStartTime(chars);
						} else if(this.readingEnd){
							this.startend.setEndTime(chars);
						}
					}
				} else if(this.readingAllAvailability && !this.readingProducts){
					if(this.readingDayRange){
						if(this.readingOnDay){
							// The day is only stored here. It is applied when each ru inside this
							// dr closes.
							this.weekday = chars;
						} else if(this.readingTimeRange){
							if(this.readingStreet){
								this.startend.setStartTime(chars);
							} else if(this.readingEnd){
								this.startend.setEndTime(chars);
							}
						}
					}
				} else if(this.readingProducts && this.readingProduct){ 
					// Fields inside an open sz go to that extra size; otherwise they go to the
					// primary size.
					ProductSize currentSize;
					if(this.readingSize){
						currentSize = this.size;
					} else {
						currentSize = this.primarySize;
					}
					if(this.readingId && !this.readingSidedishes){ 
						currentSize.setSizeid(chars);                                            
					} else if(this.readingName && !this.readingSidedishes){
						// a size given in square brackets is split off the name
						String capitalisedSentence = chars.substring(0, 1).toUpperCase() + chars.substring(1);
						// The greedy pattern spans from the first [ to the last ] on a line. For
						// example, pizza margherita [30 cm] becomes the name Pizza margherita and
						// the size 30 cm. Text without brackets keeps the whole name with a null
						// size. Empty text throws StringIndexOutOfBoundsException at the
						// capitalising step.
						String regex = "\\[.*\\]";
						String parsedName = capitalisedSentence;
						String parsedSize = null;
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(capitalisedSentence);

						// Each match recomputes both values from the full text, so if several
						// matches occur, for example on separate lines, the last one decides the
						// name and the size.
						while (matcher.find()) {
							if (matcher.group() != null) {
								parsedName = capitalisedSentence.replace(matcher.group(), "").trim();
								parsedSize = matcher.group().replace("[", "").replace("]","").trim();
							}
						}
						// Inside sz only the size name is taken, and the product keeps the name
						// from its primary entry.
						if(!readingSize){
							product.setName(parsedName);
						}
						currentSize.setName(parsedSize);
					} else if(this.readingDescription && !this.readingSidedishes){
							// Only the first letter is raised to upper case; the rest of the
							// description keeps its case.
							String capitalisedSentence = chars.substring(0, 1).toUpperCase() + chars.substring(1);
							currentSize.setProductDescription(capitalisedSentence);
					} else if(this.readingPickup && !this.readingSidedishes && !this.readingSize){ 
						// On a product outside sz, pu carries the photo URL rather than pickup
						// data.
						product.setPhotourl(chars);
					} else if(this.readingOrderMethod && !this.readingSidedishes){
						// ah under a product is the size's delivery method, not the restaurant's
						// order methods.
						currentSize.setDeliveryMethod(chars);
					} else if(this.readingPostcode && !this.readingSidedishes){ 
						// Under a product, pc is the delivery price and tc the pickup price;
						// choices use the same pair.
						currentSize.setDeliveryPrice(parseCharsToDecimal(chars));
					} else if(this.readingPickupPrice && !this.readingSidedishes){
						currentSize.setPickupPrice(parseCharsToDecimal(chars));
					} else if(this.readingSidedishes && this.readingSidedish){
						// A side dish name is read only outside cc, because inside cc nm names a
						// choice.
						if(this.readingName && !this.readingChoices){
							this.sidedish.setName(chars);
						} else if(this.readingChoices){
							if(this.readingChoice){
								if(this.readingId){
									this.choice.setChoiceID(chars);
								} else if(this.readingName){
									this.choice.setName(chars);
								} else if(this.readingPostcode){
									this.choice.setDeliveryPrice(parseCharsToDecimal(chars));
								} else if(this.readingPickupPrice){
									this.choice.setPickupPrice(parseCharsToDecimal(chars));
								}
							}
						} else if(this.readingType){
							this.sidedish.setType(chars);
						}
					}
				}
			} else if(this.readingDiscounts){
				// Discounts are reached only while cs is open and no ct is, so ks content is read
				// as a child of cs. Here pr is the price, da the amount, dp the percentage, dn the
				// product number, and kg with ki and id gives id groups.
				if(this.readingDiscount){
					if(this.readingType){
						this.discount.setType(chars);
					} else if(this.readingName){
						this.discount.setName(chars);
					} else if(this.readingDescription){
						this.discount.setDescription(chars);
					} else if(this.readingProduct){
						this.discount.setPrice(parseCharsToDecimal(chars));
					} else if(this.readingDeliveryArea){
						this.discount.setAmount(parseCharsToDecimal(chars));
					} else if(this.readingPercentage){
						this.discount.setPercentage(parseCharsToDecimal(chars));
					} else if(this.readingProductNumber){
						this.discount.setProductNumber(chars);
					} else if(this.readingDiscountIdGroups){
						if(this.readingDiscountIds && this.readingId){
							this.discount_ids.add(chars);
						}
					} else if(this.readingEnd){
						// en here is a flag: only the text 1 sets repeat, and is works the same
						// way for side-dish calculation.
						this.discount.setRepeat(chars.equals("1"));
					} else if(this.readingCalculateSideDishes){
						this.discount.setCalculateSideDishes(chars.equals("1"));
					} else if(this.readingDiscountMinimum){
						this.discount.setMinimumAmount(parseCharsToDecimal(chars));
					} else if(this.readingDeliveryMode) {
						this.discount.setDeliveryMode(chars);
					}
				}
			} else if(this.readingAllDiscounts){
				// Same mapping as ks, plus wd for the discount's weekday. wd is tested before nm,
				// so a weekday inside ak never reaches the result's weekday.
				if(this.readingDiscount){
					if(this.readingType){
						this.discount.setType(chars);
					} else if(this.readingWeekday){
						this.discount.setWeekday(chars);
					} else if(this.readingName){
						this.discount.setName(chars);
					} else if(this.readingDescription){
						this.discount.setDescription(chars);
					} else if(this.readingProduct){
						this.discount.setPrice(parseCharsToDecimal(chars));
					} else if(this.readingDeliveryArea){
						this.discount.setAmount(parseCharsToDecimal(chars));
					} else if(this.readingPercentage){
						this.discount.setPercentage(parseCharsToDecimal(chars));
					} else if(this.readingProductNumber){
						this.discount.setProductNumber(chars);
					} else if(this.readingDiscountIdGroups){
						if(this.readingDiscountIds && this.readingId){
							this.discount_ids.add(chars);
						}
					} else if(this.readingEnd){
						this.discount.setRepeat(chars.equals("1"));
					} else if(this.readingCalculateSideDishes){
						this.discount.setCalculateSideDishes(chars.equals("1"));
					} else if(this.readingDiscountMinimum){
						this.discount.setMinimumAmount(parseCharsToDecimal(chars));
					} else if(this.readingDeliveryMode) {
						this.discount.setDeliveryMode(chars);
					}
				}
			}
				
		} else if(this.readingCategory && !this.readingMenu && !this.readingDeliveryCosts && !this.readingPostcodeAreas){
			((RestaurantDataRequestResult)this.requestResult).setServerTime(chars);
		} else if(this.readingWeekday && !this.readingAllDiscounts){
			((RestaurantDataRequestResult)this.requestResult).setWeekday(chars);
		} else if(this.readingClearEmail){
			((RestaurantDataRequestResult)this.requestResult).setClearEmail(chars.trim().equals("1"));
		} else {
			// No branch claimed the text. Before this, the last fallbacks are a ct outside cs, dc
			// and dd (the server time), a wd outside ak (the result's weekday), and ce, where only
			// 1 after trimming means true.
			return false;
		}
		
		// True once any top-level branch matched, even if its inner tests set nothing, for example
		// a pp outside pc inside dd.
		return true;
	}
}
