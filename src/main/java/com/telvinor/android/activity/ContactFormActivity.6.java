package com.telvinor.android.activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.telvinor.android.CartTools;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Address;
import com.telvinor.android.data.Bank;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * Shows a form for filling in an address etc, to activate the order.
 * 
 */
public class ContactFormActivity extends TakeawayActivity {
	private Restaurant restaurant = null;
	
	/**
	 * Selected payment method, read from the form on each prepareOrder call; -1 until then.
	 */
	private int currentPaymentMethod = -1;
	/**
	 * Amounts offered as payment parts, indexed by the form's selected payment part.
	 */
	private ArrayList<BigDecimal> paymentPartsMethod = null;
	/**
	 * Copied onto the order address as its id.
	 */
	private String selectedAddressId = null;
	/**
	 * Keep count, so we know whether this is the first time we push the order button.
	 */
	private int orderCounter = 0;
	
	private Order currentOrder = null;

	private boolean recurringPaymentSelected = false;
	
	/**
	 * Checks the input fields, displays dialogs for possible errors and prepares the order data.
	 * @return true if all is ok
	 */
	private boolean prepareOrder() {
		boolean everythingIsOk = true;
		// Re-entry guard: only a call that finds orderCounter at zero goes on, and it raises the
		// counter at once. Any later call returns false until orderCounter is reset. A missing
		// current country also returns false.
		if (orderCounter != 0 || dataset.getCurrentCountry() == null) return false;
		orderCounter++;
		TakeawayAlertDialog tad = null;
		int problemField = -1;
		int orderingMode = dataset.getOrderingMode();
		currentPaymentMethod = ((ContactFormContent) content).getSelectedPaymentMethod();
		recurringPaymentSelected = ((ContactFormContent) content).getCheckBoxValue(43);
		final Address address = new Address();
		String countryId = dataset.getCurrentCountry().getCountryCode();
		
		// Cart total minus all discounts, rounded. It is used only for the delivery minimum-amount
		// check below.
		BigDecimal totalDiscount = CartTools.calculateAllDiscounts(restaurant, null, orderingMode, true);		
		BigDecimal total = CartTools.calculateCartTotal(restaurant.getCart(), orderingMode, true).subtract(totalDiscount);
		total = CartTools.roundAmount(total);
		
		// The cart is empty
		if (restaurant.getCart().size() == 0) {
			// Empty cart: a toast is shown and the order cleared. No other field is checked.
			everythingIsOk = false;
			Toast.makeText(this, getString(R.string.basket_page, R.string.basket_section, R.string.basket_basket_empty),
					Toast.LENGTH_SHORT).show();
			clearOrder();
		} else if (orderingMode == 1
				&& total.compareTo(restaurant.getMinimumAmount()) < 0) {
			everythingIsOk = false;
			String msg = getString(R.string.contact_page,
					R.string.checkout_section, R.string.checkout_minimum_error);
			msg = msg.replace("$restaurant", restaurant.getName());
			msg = msg.replace("$costs", getCurrencyInstance(restaurant.getMinimumAmount()));
			// Confirming the minimum-amount dialog takes the user back to the basket.
			final View.OnClickListener confirmListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBasket();
					closeTakeawayDialog();
				}
			};
			
			showTakeawayDialog(new TakeawayAlertDialog(this,
					getString(R.string.takeaway_page,
							R.string.dialog_section,
							R.string.dialog_notification_title), msg,
					confirmListener, null), null);
			clearOrder();
		} else {
			address.setId(selectedAddressId);
			
			if (orderingMode == 1) {
				// Country id 239 takes city and district from the dataset selection instead of a
				// typed postcode and city.
				if (countryId.equals("239")) {
					address.setVietnamCity(dataset.getCurrentVietnamCity());
					address.setVietnamDistrict(dataset.getCurrentVietnamDistrict());
				} else {
					// Locale.ENGLISH keeps upper-casing independent of the device locale.
					address.setPostcode(((ContactFormContent) content).getEditTextValue(1).toUpperCase(Locale.ENGLISH).trim());
				}
				address.setStreet(((ContactFormContent) content).getEditTextValue(0).trim());
				
				address.setFlatNumber(((ContactFormContent) content).getEditTextValue(4).trim());
				address.setHouseName(((ContactFormContent) content).getEditTextValue(5).trim());
				address.setEntrance(((ContactFormContent) content).getEditTextValue(6).trim());
				address.setStock(((ContactFormContent) content).getEditTextValue(7).trim());
				address.setDoor(((ContactFormContent) content).getEditTextValue(8).trim());
				address.setAccessCode(((ContactFormContent) content).getEditTextValue(10).trim());
				address.setIntercom(((ContactFormContent) content).getEditTextValue(11).trim());
				address.setFloor(((ContactFormContent) content).getEditTextValue(9).trim());

				address.setWard(((ContactFormContent) content).getEditTextValue(12).trim());
				address.setResidence(((ContactFormContent) content).getSelectedResidence().trim());

				address.setApartmentName(((ContactFormContent) content).getEditTextValue(14).trim());
				address.setRoomNumber(((ContactFormContent) content).getEditTextValue(15).trim());
				address.setHotelName(((ContactFormContent) content).getEditTextValue(16).trim());
				address.setRoomNumber(((ContactFormContent) content).getEditTextValue(15).trim());
				address.setBuildingName(((ContactFormContent) content).getEditTextValue(17).trim());
				address.setCompoundName(((ContactFormContent) content).getEditTextValue(18).trim());
				address.setCompoundAddress(((ContactFormContent) content).getEditTextValue(19).trim());
				
				
				if (!countryId.equals("239")) {
					address.setCity(((ContactFormContent) content).getEditTextValue(2).trim());
				}
				
				// a street must have an address number and characters
				if ((!address.getStreet().matches(".*\\d+.*") || !address
						.getStreet().matches(".*[A-Za-z]+.*"))
						&& !(countryId.equals("239") && address.getStreet().length() > 0)
						&& !(countryId.equals("4") && address.getStreet().length() > 0 && address.getStreet().matches(".*[A-Za-z]+.*") && (address.getFlatNumber().length() > 0 || address.getHouseName().length() > 0))
						&& !(countryId.equals("4") && address.getStreet().length() > 0 && address.getStreet().matches(".*[A-Za-z]+.*") && (address.getFlatNumber().length() > 0 || address.getHouseName().length() > 0))
				) {
					// A street needs at least one digit and one letter. There are two exceptions.
					// Country 239 accepts any non-empty street. Country 4 accepts a street with
					// letters when a flat number or house name is given, e.g. "High Street" plus
					// house name "Rose Cottage".
					everythingIsOk = false;
					if (problemField == -1) {
						// Only country 4 gets its own dialog, stored in tad and shown at the end.
						// Other countries just get focus on field 0.
						if (countryId.equals("4")) {
							tad = new TakeawayAlertDialog(this, 
									getString(R.string.takeaway_page,
												R.string.dialog_section,
												R.string.dialog_notification_title),  getString(R.string.contact_page, R.string.address_section,
													R.string.address_uk_address_error), new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													closeTakeawayDialog();
													((ContactFormContent) content).setFocussedEditText(0);
												}
											}, null);
						}
						problemField = 0;
					}
				}
				// City is required everywhere except country 239, where it is never read from the
				// form.
				if (!countryId.equals("239") && address.getCity().length() == 0) {
					everythingIsOk = false;
					if (problemField == -1) {
						problemField = 2;
					}
				}
				// The extra address JSON is parsed only to check that it is valid; the result is
				// discarded. A parse failure fails the order without setting problemField, so
				// nothing gets focus.
				String addressJSONString = address.getExtraAddressJSON(countryId, dataset.isLieferserviceDE());
				
				if (addressJSONString.length() > 0) {
					try {
						JSONObjectInstrumentation.init(addressJSONString);
					} catch (JSONException e) {
						Dataset.log(e.getMessage());
						everythingIsOk = false;
					}
				}
				
				if (!countryId.equals("239")) {
					if (dataset.getCurrentDeliveryArea() != null) {
						address.setDeliveryArea(dataset.getCurrentDeliveryArea());
					}
					
					// An invalid postcode format focuses field 1. The delivery-area checks below
					// run only for a well-formed postcode.
					if (!checkPostcode(address.getPostcode())) {
						everythingIsOk = false;
						if (problemField == -1) {
							problemField = 1;
						}
					} else if (dataset.getCurrentDeliveryArea() != null && !checkPostcodeIsDeliveryArea(address.getPostcode())) {
						// Check whether the postcode is within a delivery area
						String msg = getString(R.string.contact_page,
								R.string.checkout_section, R.string.checkout_delivery_area_error);
						// Postcode outside the selected delivery area. Cancel returns focus to the
						// postcode field. Confirm reopens the restaurant list for the typed
						// postcode.
						msg = msg.replace("$area",dataset.getCurrentDeliveryArea().getName());
						msg = msg.replace("$postcode", address.getPostcode());
						// Clears the stored location so the restaurant list searches by the typed
						// postcode. The cart is passed along as a formatted order, and CLEAR_TOP
						// drops this screen from the stack.
						final View.OnClickListener confirmListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dataset.setCurrentFormattedAddress(null);
								dataset.setCurrentStreet(null);
								dataset.setCurrentCity(null);
								dataset.setSelectedLatitude(0);
								dataset.setSelectedLongitude(0);
								Intent intent = new Intent(ContactFormActivity.this,
										RestaurantListActivity.class);
								intent.putExtra("postcode", address.getPostcode());
								intent.putExtra("isGeoPostcode", false);
								intent.putExtra("restaurant_id", restaurant.getId());
								Order tempOrder = new Order();
								tempOrder.setProducts(restaurant.getCart());
								intent.putExtra("order_list", tempOrder.getFormattedOrder());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								overridePendingTransition(R.anim.anim_move_in_left,
										R.anim.anim_move_out_right);
								closeTakeawayDialog();
							}
						};
						final View.OnClickListener cancelListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((ContactFormContent) content).setFocussedEditText(1);
								closeTakeawayDialog();
							}
						};
						
						showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
								getString(R.string.takeaway_page,
										R.string.dialog_section,
										R.string.dialog_notification_title), msg,
									cancelListener, confirmListener), null);
						clearOrder();
						// Returns immediately, skipping the name, phone, email, payment and
						// voucher checks, and stores nothing.
						return false;
					} else {
						// Results 1, 2 and 3 each show a dialog, clear the order and return false.
						// Any other result passes this check. All three dialogs share the same
						// cancel and confirm behaviour as the delivery-area dialog above.
						switch (postcodeWithinDeliveryArea(address.getPostcode())) {
						case 1:
							// Postcode not within delivery area
							everythingIsOk = false;
							String msg = getString(R.string.contact_page,
									R.string.checkout_section, R.string.checkout_postcode_not_within_error);
							msg = msg.replace("$postcode", address.getPostcode());
							msg = msg.replace("$restaurant", restaurant.getName());
							final View.OnClickListener confirmListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dataset.setCurrentFormattedAddress(null);
									dataset.setCurrentStreet(null);
									dataset.setCurrentCity(null);
									dataset.setSelectedLatitude(0);
									dataset.setSelectedLongitude(0);
									Intent intent = new Intent(ContactFormActivity.this,
											RestaurantListActivity.class);
									intent.putExtra("postcode", address.getPostcode());
									intent.putExtra("isGeoPostcode", false);
									intent.putExtra("restaurant_id", restaurant.getId());
									Order tempOrder = new Order();
									tempOrder.setProducts(restaurant.getCart());
									intent.putExtra("order_list", tempOrder.getFormattedOrder());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left,
											R.anim.anim_move_out_right);
									closeTakeawayDialog();
								}
							};
							final View.OnClickListener cancelListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((ContactFormContent) content).setFocussedEditText(1);
									closeTakeawayDialog();
								}
							};
							
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
									getString(R.string.takeaway_page,
											R.string.dialog_section,
											R.string.dialog_notification_title), msg,
										cancelListener, confirmListener), null);
							clearOrder();
							return everythingIsOk;
						case 2:
							// Minimum order amount is not reached
							everythingIsOk = false;
							final View.OnClickListener confirmListener2 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dataset.setCurrentFormattedAddress(null);
									dataset.setCurrentStreet(null);
									dataset.setCurrentCity(null);
									dataset.setSelectedLatitude(0);
									dataset.setSelectedLongitude(0);
									Intent intent = new Intent(ContactFormActivity.this, RestaurantListActivity.class);
									intent.putExtra("postcode", address.getPostcode());
									intent.putExtra("isGeoPostcode", false);
									intent.putExtra("restaurant_id", restaurant.getId());
									Order tempOrder = new Order();
									tempOrder.setProducts(restaurant.getCart());
									intent.putExtra("order_list", tempOrder.getFormattedOrder());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
									closeTakeawayDialog();
								}
							};
							
							final View.OnClickListener cancelListener2 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((ContactFormContent) content).setFocussedEditText(1);
									closeTakeawayDialog();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
									getString(R.string.takeaway_page,
									R.string.dialog_section,
									R.string.dialog_notification_title),
									getString(R.string.contact_page,
											R.string.checkout_section, R.string.checkout_postcode_minimum_error),
											cancelListener2, confirmListener2), null);
							clearOrder();
							return everythingIsOk;
						case 3:
							// Postcode is not within delivery costs area
							everythingIsOk = false;
							final View.OnClickListener confirmListener3 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dataset.setCurrentFormattedAddress(null);
									dataset.setCurrentStreet(null);
									dataset.setCurrentCity(null);
									dataset.setSelectedLatitude(0);
									dataset.setSelectedLongitude(0);
									Intent intent = new Intent(ContactFormActivity.this,
											RestaurantListActivity.class);
									intent.putExtra("postcode", address.getPostcode());
									intent.putExtra("isGeoPostcode", false);
									intent.putExtra("restaurant_id", restaurant.getId());
									Order tempOrder = new Order();
									tempOrder.setProducts(restaurant.getCart());
									intent.putExtra("order_list", tempOrder.getFormattedOrder());
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(R.anim.anim_move_in_left,
											R.anim.anim_move_out_right);
									closeTakeawayDialog();
								}
							};
							
							final View.OnClickListener cancelListener3 = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((ContactFormContent) content).setFocussedEditText(1);						
									closeTakeawayDialog();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this,
									getString(R.string.takeaway_page,
											R.string.dialog_section,
											R.string.dialog_notification_title),
											getString(R.string.contact_page,
													R.string.checkout_section, R.string.checkout_postcode_delivery_costs_error),
													cancelListener3, confirmListener3), null);							
							clearOrder();
							return everythingIsOk;
						}
					}
				}
			} else {
				// clear all because of pickup order
				address.setStreet("");
				// Pickup: street, house number and city are emptied. The postcode falls back to ""
				// when the dataset has none.
				address.setHouseNumber("");
				address.setVietnamCity(dataset.getCurrentVietnamCity());
				address.setVietnamDistrict(dataset.getCurrentVietnamDistrict());
				address.setPostcode(dataset.getCurrentPostcode() != null ? dataset.getCurrentPostcode() : "");
				address.setDeliveryArea(dataset.getCurrentDeliveryArea());
				address.setCity("");
			}

			// problemField holds the index of the field to focus. Only the first failing field is
			// kept, in the order the checks run.
			String name = ((ContactFormContent) content).getEditTextValue(30).trim();
			
			if (name.length() == 0) {
				if (problemField == -1) {
					problemField = 30;
				}
				everythingIsOk = false;
			}
			address.setPhonenumber(((ContactFormContent) content).getEditTextValue(32).trim());
			if (address.getPhonenumber().length() == 0) {
				if (problemField == -1) {
					problemField = 32;
				}
				everythingIsOk = false;
			}
			String emailAddress = ((ContactFormContent) content).getEditTextValue(33).trim();

			if (!checkEmailAddress(emailAddress)) {			
				if (problemField == -1) {
					problemField = 33;
				}
				everythingIsOk = false;
			}

			// Keeps the delivery time only if it starts with a parseable HH:mm. Anything else,
			// e.g. a text label, becomes "".
			String deliverytime = ((ContactFormContent) content).getSelectedDeliveryTime();

			SimpleDateFormat dfm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			try {
				dfm.parseObject(deliverytime);
			} catch (ParseException e) {
				deliverytime = "";
			}

			String paymentPart = "";
			// Payment part index 0 means no part amount is sent.
			if (currentPaymentMethod == 0) {
				if (((ContactFormContent) content).getSelectedPaymentPart() == 0) {
					paymentPart = "";
				} else {
					// Formats with ',' as decimal separator and no grouping, then turns ',' back
					// into '.'. Example: 1234.5 becomes "1234,50" and then "1234.50"; the result
					// always has exactly two decimals.
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
							Locale.ENGLISH);
					otherSymbols.setDecimalSeparator(',');
					otherSymbols.setGroupingSeparator('.');
					DecimalFormat twoDForm = new DecimalFormat();
					twoDForm.setDecimalFormatSymbols(otherSymbols);
					twoDForm.setMinimumFractionDigits(2);
					twoDForm.setMaximumFractionDigits(2);
					twoDForm.setGroupingUsed(false);
					twoDForm.setDecimalSeparatorAlwaysShown(true);

					// The selected payment part is used as an index into paymentPartsMethod, so
					// that list must be filled and cover the index.
					paymentPart = twoDForm.format(paymentPartsMethod.get(((ContactFormContent) content).getSelectedPaymentPart()));
					paymentPart = paymentPart.replace(".", "");
					paymentPart = paymentPart.replace(',', '.');
					paymentPart = paymentPart.trim();
				}
			}
			
			String bankId = "";
			// Payment method 3 requires a bank. Without a valid selection the order is cleared, a
			// dialog is shown and false is returned.
			if (currentPaymentMethod == 3) {
				int currentBank = ((ContactFormContent) content).getSelectedBank();				
				if (currentBank < 0 || dataset.getBanks() == null || dataset.getBanks().get(currentBank) == null) {
					everythingIsOk = false;
					clearOrder();
					showTakeawayDialog(new TakeawayAlertDialog(this, 
							getString(R.string.takeaway_page,
					R.string.dialog_section,
					R.string.dialog_notification_title), 
									getString(R.string.contact_page,
									R.string.checkout_section, R.string.checkout_ideal_no_bank_error),
									null, null), null);
					return everythingIsOk;
				}
				
				bankId = ((Bank) dataset.getBanks().get(currentBank)).getBankId();
			}
			// A non-empty result from checkVoucherValid counts as an error and focuses field 50.
			if (restaurant.getVoucher() != null && checkVoucherValid().length() > 0) {
				everythingIsOk = false;
				if (problemField == -1) {
					problemField = 50;
				}
			}

			// Checkbox 44 must be ticked for country 180 and for countries where
			// isLieferandoCountry() is true.
			if ((dataset.isCountry("180") || dataset.isLieferandoCountry()) && !((ContactFormContent) content).getCheckBoxValue(44)) {
				everythingIsOk = false;
				if (problemField == -1) {
					problemField = 44;
				}
			}

			String remarks = ((ContactFormContent) content).getEditTextValue(41).trim();
			String NewsLetter = (((ContactFormContent) content).isNewsLetterEnabled()) ? "1" : "0";
			// The registration id is sent only when notifications are enabled and the user opted
			// into the food tracker; otherwise it is "".
			String foodtracker = (dataset.isNotificationsEnabled() && ((ContactFormContent) content).isFoodTrackerEnabled()) ? dataset.getRegId() : "";
			String company = ((ContactFormContent) content).getEditTextValue(31).trim();

			// store data
			if (everythingIsOk) {
				// User data is saved only when every check passed. Beyond the common fields, only
				// the fields that belong to the current country are stored.
				HashMap<String, String> userdata = new HashMap<String, String>();
				userdata.put("Name", name);					
				userdata.put("Companyname", company);
				userdata.put("Phonenumber", address.getPhonenumber());
				dataset.setEmail(emailAddress);			
				userdata.put("FullAddress", address.getStreet());
				if (countryId.equals("239")) {
					// Assumes a current Vietnam city and district are set for country 239.
					userdata.put("VietnamCity", dataset.getCurrentVietnamCity().getNodeId());
					userdata.put("VietnamDistrict", dataset.getCurrentVietnamDistrict().getNodeId());
					userdata.put("Ward", address.getWard());
					userdata.put("Residence", address.getResidence());
					userdata.put("ApartmentName", address.getApartmentName());
					userdata.put("Floor", address.getFloor());
					userdata.put("RoomNumber", address.getRoomNumber());
					userdata.put("HotelName", address.getHotelName());
					userdata.put("BuildingName", address.getBuildingName());
					userdata.put("CompoundName", address.getCompoundName());
					userdata.put("CompoundAdress", address.getCompoundAddress());
				} else {
					userdata.put("Postcode", address.getPostcode());				
					userdata.put("City", address.getCity());
					if (countryId.equals("4")) {
						userdata.put("Flatnumber", address.getFlatNumber());
						userdata.put("Housename", address.getHouseName());
					}  else if (countryId.equals("5")){
						userdata.put("Entrance", address.getEntrance());
						userdata.put("Stock", address.getStock());
						userdata.put("Door", address.getDoor());
					} else if (countryId.equals("8")) {
						userdata.put("Housename", address.getHouseName());
						userdata.put("Flatnumber", address.getFlatNumber());
						userdata.put("Accesscode", address.getAccessCode());
						userdata.put("Intercom", address.getIntercom());
						userdata.put("Floor", address.getFloor());
					} else if (countryId.equals("180")) {
						userdata.put("Flatnumber", address.getFlatNumber());
						userdata.put("Accesscode", address.getAccessCode());
						userdata.put("Floor", address.getFloor());
					} else if (countryId.equals("2") && !dataset.isLieferserviceDE()) {
						userdata.put("Floor", address.getFloor());
					} 
				}
				dataset.setUserData(userdata);
				dataset.writeUserData();

				// store for continued order
				currentOrder = new Order();
				// currentOrder is rebuilt only on success; on failure it keeps its previous value.
				currentOrder.setName(name);
				currentOrder.setCompanyName(company);
				currentOrder.setAddress(address);
				currentOrder.setEMail(emailAddress);
				currentOrder.setDeliveryTime(deliverytime);

				currentOrder.setPaymentPart(paymentPart);
				// currentPaymentMethod -> determines the payment method.
				currentOrder.setPaymentMethod(Integer.toString(currentPaymentMethod));

				currentOrder.setBankId(bankId);
				currentOrder.setRemarks(remarks);
				currentOrder.setProducts(restaurant.getCart());
				currentOrder.setFoodTrackerId(foodtracker);
				currentOrder.setNewsLetter(NewsLetter);
				currentOrder.setRestaurant(restaurant);
				// Mapping is inverted: ordering mode 1 sends "0", any other mode sends "1".
				currentOrder.setDeliveryMethod(orderingMode == 1 ? "0" : "1");
			} 
			if (!everythingIsOk) {
				if (orderCounter != 0) {
				 	// The country 4 street dialog takes priority over focusing the first problem
				 	// field.
				 	if (tad != null) {
						this.showTakeawayDialog(tad, null);
				 	} else {
				 		if (problemField > -1) {
						((ContactFormContent) content).setFocussedEditText(problemField);
				 		}
				 	}
				 	clearOrder();
				}
			}
		}
		return everythingIsOk;
	}
}
