package com.telvinor.android.activity;
import android.view.View;
import com.telvinor.android.CartTools;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.DeliveryWindow;
import com.telvinor.android.data.PostcodeArea;
import com.telvinor.android.data.Restaurant;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ContactFormActivity class provides the form to enter the order's contact data such as: postcode, email address, delivery time.
 */
public class ContactFormActivity extends TakeawayActivity {
		
	private Restaurant restaurant = null;
	
	private ArrayList<String> delivery_times = null;
	private String selectedDeliveryTime;
	private HashMap<String, Date>deliveryTimesDateFormat = new HashMap<>();
	
	/**
	 * Calculates delivery or pick-up time.
	 */
	private void setTimes() {

		 try {
			 // "0" means closed for this ordering mode, which shows the closed dialog instead of a
			 // time list.
			 if (!restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")){
				 DateFormat dfmComplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				 Date serverdate = dfmComplex.parse(dataset.getServerTime());
				 deliveryTimesDateFormat = new HashMap<>();
				 ArrayList<DeliveryWindow> possibleTimes = new ArrayList<DeliveryWindow>();
				 ArrayList<DeliveryWindow> timesToday = null;
				 if (dataset.getOrderingMode() == 1){
					 if (restaurant.getDeliverInfo().getTimes_today() != null) timesToday = restaurant.getDeliverInfo().getTimes_today();
				 }else{
					 if (restaurant.getPickUpInfo().getTimes_today() != null) timesToday = restaurant.getPickUpInfo().getTimes_today();
				 }
				 if (timesToday != null){
					 for (DeliveryWindow currentTime : timesToday) {
						 Date end = dfmComplex.parse(currentTime.getEndTime());
						 // Keeps only windows that end after the server time.
						 if (serverdate.before(end)) {
							 possibleTimes.add(currentTime);
						 }
					 }
				 }
				 delivery_times = new ArrayList<String>();
				 DateFormat dfmSimple = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				 
				 //Add "ASAP" option if delivery mode is selected and delivery of the restaurant is available
				 if(dataset.getOrderingMode() == 1 && restaurant.getOpenClosed(dataset.getOrderingMode()).equals("1")){
					 // ASAP is offered first only in mode 1 while the status is "1".
					 delivery_times.add(getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_asap));
				 }
				 for (DeliveryWindow possibleDelTime : possibleTimes) {
					 Date startT = dfmComplex.parse(possibleDelTime.getStartTime());
					 Date endT = dfmComplex.parse(possibleDelTime.getEndTime());
					 Date time = startT;
					 int firstPossibleSlot;
					 if (dataset.getOrderingMode() == 1){
						 firstPossibleSlot = restaurant.getDeliverInfo().getMealPrepTime(); //Prep Time
					 }else{
						 firstPossibleSlot = restaurant.getPickUpInfo().getMealPrepTime(); //Prep Time
					 }
					 // A prep time of 0 falls back to 45 minutes for mode 1 and 25 minutes for the
					 // other modes.
					 if (firstPossibleSlot == 0){
						 if (dataset.getOrderingMode() == 1){
							 firstPossibleSlot = 45;
						 }else{
							 firstPossibleSlot = 25;
						 }
					 }else{
						 // Rounds a configured prep time up to a multiple of 5, e.g. 23 becomes 25
						 // and 30 stays 30.
						 firstPossibleSlot = (int) Math.ceil(firstPossibleSlot/5.0)*5;
					 }
					 long current_time = serverdate.getTime();
					 long minutes = 5 * 60 * 1000;

					 long next_time;
					 if (startT.before(serverdate)){
						 // Rounds the server time up to the next 5-minute boundary, e.g. 18:02:10
						 // becomes 18:05:00. The rounded value replaces serverdate, so later
						 // windows and the filter below compare against it.
						 next_time = (long) (Math.ceil(current_time/(minutes*1.0))*(minutes*1.0));
						 serverdate = new Date(next_time);
						 // The first slot is the rounded time plus the prep time, e.g. 18:05 plus
						 // 45 minutes gives 18:50.
						 time = new Date(next_time + (firstPossibleSlot*60*1000));
					 }else{
						 // For a window that has not started yet, the first slot is its start plus
						 // the prep time.
						 time = new Date(time.getTime() + (firstPossibleSlot*60*1000));
					 }			
					 // Slots must fall strictly before the window end. Steps are 15 minutes, or 5
					 // in mode 3.
					 while(time.before(endT)){
						 if (time.after(serverdate)){
							 delivery_times.add(dfmSimple.format(time));
							 // Keyed by the displayed HH:mm text, which
							 // checkProductWithinDeliveryTime looks up. A later window producing
							 // the same text overwrites the earlier entry.
							 deliveryTimesDateFormat.put(dfmSimple.format(time), time);
						 }
						 int interval = 15;
						 if (dataset.getOrderingMode() == 3){
							 interval = 5;
						 }
						 time = new Date(time.getTime() + (interval*60*1000));
					 }
				}
			 
			    // An empty slot list still gets ASAP, so the picker always has an entry.
			    if(delivery_times.isEmpty()){
			    	delivery_times.add(getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_asap));
			    }
				((ContactFormContent) content).setDeliveryTimes(delivery_times, selectedDeliveryTime);
			}else{
				String message = getString(R.string.menu_page, R.string.menu_section, R.string.menu_restaurant_closed);
				message = message.replace("$restaurant", restaurant.getName());
				View.OnClickListener onClick = new View.OnClickListener() {
					public void onClick(View v) {
						activityOutofDate();
						closeTakeawayDialog();
					}
				};
				showTakeawayDialog(new TakeawayAlertDialog(this, getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), message, onClick, null), null);
			}
		} catch (ParseException parse) {
			// A parse failure stops the build, and setDeliveryTimes is not called.
			parse.printStackTrace();
		 }
	 }
	
	/*
	 * Checks if email format is correct.
	 * @param email email string to be checked.
	 * @return true if email format is correct.
	 */
	public boolean checkEmailAddress(String email){
		boolean isValid = true;
		// Logged-in users always pass; the pattern and length check apply only to guests.
		if(dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn()){
			Pattern pattern = Pattern.compile("^[A-Za-z0-9-_\\+!#$%&'*/=^?{}~]+(\\.[A-Za-z0-9-_\\+!#$%&'*/=^?{}~]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
			Matcher matcher = pattern.matcher(email.trim());
			isValid = matcher.matches();
			if(isValid){
				// Even a pattern match is rejected unless the trimmed address is longer than 6
				// characters.
				if(email.trim().length() > 6){
					isValid = true;
				}else{
					isValid = false;
				}
			}
		}
		return isValid;
	}
	
	/*
	 * Gets the error message for the entered postcode.
	 * @return postcode input specific message, or null if the postcode is accepted.
	 */
	public String getPostcodeError(){
		// Uppercased with an English locale, so matching does not depend on the device locale.
		String postcodeText = ((ContactFormContent) content).getEditTextValue(1).toUpperCase(Locale.ENGLISH);
		String postcodeError;
		if(!checkPostcode(postcodeText)){
			// When both country messages are equal, only one is appended.
			if(dataset.getCurrentCountry().getMessage1().equals(dataset.getCurrentCountry().getMessage2())){
				String message1 = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part1);
				postcodeError = message1 + dataset.getCurrentCountry().getMessage1();
			}else{
				String message1 = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part1);
				String message2 = getString(R.string.restaurant_page, R.string.postcode_section, R.string.postcode_message_part2);
				postcodeError = message1 + dataset.getCurrentCountry().getMessage1() + message2 + dataset.getCurrentCountry().getMessage2();
			}
		}else{
			// The area check runs only when a delivery area is set.
			if(dataset.getCurrentDeliveryArea() != null && !checkPostcodeIsDeliveryArea(postcodeText)){
				String message = getString(R.string.contact_page, R.string.address_section, R.string.address_delivery_area_error);
				postcodeError = message.replace("$area", dataset.getCurrentDeliveryArea().getName()).replace("$postcode", postcodeText);
			}else{
				switch (postcodeWithinDeliveryArea(postcodeText)){
					case 0:
						postcodeError = null;
						break;
					case 1:
						postcodeError = getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_not_within_error).replace("$postcode", postcodeText);
						postcodeError = postcodeError.replace("$restaurant", restaurant.getName());
						break;
					case 2:
						postcodeError = getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_minimum_error);
						break;
					case 3:
						postcodeError = getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_delivery_costs_error);
						break;
					// postcodeWithinDeliveryArea only returns 0 to 3, so this branch is not
					// reached from the shown code.
					default:
						postcodeError = "";
						break;
				}
			}
		}
		return postcodeError;
	}
	
	/*
	 * Validates if the string postcode input matches the postcode pattern text from the dataset.
	 * @return true if input string matches postcode pattern text.
	 */
	public boolean checkPostcode(String postcode){
		boolean matches = false;
		if(dataset.getCurrentCountry() != null){
			Pattern pattern;
			// getPregMatch2 takes precedence over getPregMatch1 when present.
			if(dataset.getCurrentCountry().getPregMatch2() != null){
				pattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch2());				
			}else{
				pattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch1());
			}
			Matcher matcher = pattern.matcher(postcode);
			matches = matcher.matches();
		}
		return matches;
	}
	
	/*
	 * Checks if the postcode input contains the currently selected postcode.
	 * @return true if input string contains the current postcode.
	 */
	public boolean checkPostcodeIsDeliveryArea(String postcode){
		String s = postcode.trim().replaceAll("\\n","").toUpperCase(Locale.ENGLISH);
		String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
		if(dataset.getCurrentCountry().getPregMatch3() != null){
			s = matchPostcode(s.replaceAll(" ", ""));
			current_postcode = current_postcode.replaceAll(" ", "");
			current_postcode = matchPostcode(current_postcode);
		}		
		// This is a substring match, so an input that contains the current postcode passes.
		return s.contains(current_postcode);
	}
	
	/**
	 * Change dataset and restaurant objects for testing reasons
	 * @param dataset 
	 * @param restaurant
	 */
	public void replaceDataForTesting(Dataset dataset, Restaurant restaurant){
		// Replaces both fields, so later calls use the given objects.
		this.dataset = dataset;
		this.restaurant = restaurant;
	}
	
	/**
	 * Verify if introduced postcode is within delivery area
	 * @param postcode
	 * @return 0 if the postcode can be used, 1 if it is outside the delivery area,
	 * 2 if its minimum amount differs, 3 if its delivery costs differ
	 */
	public int postcodeWithinDeliveryArea(String postcode){
		int result = 0;
		String s = postcode.trim().replaceAll("\\n","").toUpperCase(Locale.ENGLISH);
		String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
		if(dataset.getCurrentCountry().getPregMatch3() != null){
			s = matchPostcode(s.replaceAll(" ", ""));
			current_postcode = current_postcode.replaceAll(" ", "");
			current_postcode = matchPostcode(current_postcode);
		}
		// An input equal to the current postcode, or a restaurant without postcode costs, returns
		// 0 without checking any areas.
		if(!s.equals(current_postcode) && restaurant.getPostcodeCosts() != null){
			result = 1;
			for(PostcodeArea postcodeArea : restaurant.getPostcodeCosts()){
				// The first area listing the postcode decides the result.
				if(postcodeArea.getPostcodeList().contains(s)){
					if(restaurant.getMinimumAmount().compareTo(postcodeArea.getMinimumAmount()) == 0){
						result = 0;
						BigDecimal total = CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), false);
						BigDecimal total_discounts = CartTools.calculateAllDiscounts(restaurant, null, dataset.getOrderingMode(), false);
						total = total.subtract(total_discounts);
						BigDecimal used_delivery_costs = CartTools.calculateDeliveryCosts(restaurant.getDeliveryCosts(), total);
						BigDecimal countDeliveryCosts = CartTools.calculateDeliveryCosts(postcodeArea.getDeliveryCosts(), total);
						// Same minimum amount but different delivery costs for the discounted
						// total gives 3.
						if(used_delivery_costs.compareTo(countDeliveryCosts) != 0) result = 3;		
					}else{
						result = 2;
					}
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Checks if all products were available based on specific time of the day.
	 * @return String with error message
	 */
	public String checkProductWithinDeliveryTime(){
		String message = "";
		try {
			 DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			 Calendar currentDeliveryTime = Calendar.getInstance();
			 String delivery = ((ContactFormContent) content).getSelectedDeliveryTime();
			 // ASAP uses the server time. Other choices are resolved through the map built in
			 // setTimes.
			 if(delivery.equals(getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_asap))){
				 currentDeliveryTime.setTime(dfm.parse(dataset.getServerTime()));
			 }else{
				 currentDeliveryTime.setTime(deliveryTimesDateFormat.get(delivery));
			 }
			 Map<String, String> product = restaurant.checkProductWithinDeliveryTime(dataset.getServerTime(), currentDeliveryTime);
			 // A null result means every product is available, so the message stays empty.
			 if(product != null){
				 message = getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_product_time_error);
				 message = message.replace("$product", product.get("product"));
				 message = message.replace("$times", product.get("times"));
			 }
		 } catch (ParseException e) {
			e.printStackTrace();
		 }
		return message;
	}
	
	/**
	 * Update order button enabled status
	 */
	public void updateOrderButton(){
		// Mode 3 skips the positive-price and minimum-amount checks, but the cart must always be
		// non-empty.
		BigDecimal price = CartTools.calculateCartTotal(restaurant.getCart(), dataset.getOrderingMode(), true);
		BigDecimal totalDiscount = CartTools.calculateAllDiscounts(restaurant, null, dataset.getOrderingMode(), true);
		BigDecimal totalPrice = price.subtract(totalDiscount);
		((ContactFormContent) content).enableOrderButton(
				(dataset.getOrderingMode() == 3 ||
				( price.compareTo(BigDecimal.ZERO) > 0 &&
				totalPrice.compareTo(restaurant.getMinimumAmount()) >= 0)) &&
				restaurant.getCart() != null && restaurant.getCart().size() > 0);
	}
	
	/**
	 * Returns 1 when closed or on a parse or null failure, 2 when currentTime is after the next
	 * 07:00, and 0 otherwise.
	 */
	private int getOrderStatus(String currentTime){
		int status = 1;
		if (!restaurant.getOpenClosed(dataset.getOrderingMode()).equals("0")){
			try {
				 DateFormat dfmcomplex = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				 Calendar current_time = Calendar.getInstance();
				 current_time.setTime(dfmcomplex.parse(currentTime));
				 Calendar nextDay = Calendar.getInstance();
				 nextDay.setTime(dfmcomplex.parse(dataset.getServerTime()));
				 // limit is the next 07:00 after the server time
				 if(nextDay.get(Calendar.HOUR_OF_DAY) >= 7) nextDay.add(Calendar.DATE, 1);
				 nextDay.set(Calendar.HOUR_OF_DAY, 7);
				 nextDay.set(Calendar.MINUTE, 0);
				 if(current_time.getTime().after(nextDay.getTime())){
					 status = 2;
				 }else{
					 // Side effect: an accepted time becomes the dataset's server time.
					 dataset.setServerTime(currentTime);
					 status = 0;
				 }
			} catch (ParseException | NullPointerException e) {
				e.printStackTrace();
			 }
		}
		return status;
	}
}
