/*
 * Collects a delivery address (street line, postcode and city), validates it while the user types,
 * and checks on confirm whether it can be delivered to. On confirm the three fields are joined and
 * geocoded on a background thread. The first result with coordinates, the current country and a
 * postal code inside the current delivery postcode is accepted. Its coordinates, the street and a
 * matching saved address id go into dataset before the dialog closes on the UI thread. getContent
 * binds the views that restoreDialog, onSaveInstanceState and updateAddressSpinner read, so it has
 * to run before them. updateAddressSpinner offers a logged-in user's saved addresses that pass the
 * same postcode check.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Country;
import com.telvinor.android.views.ReflectionSpinner;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayLabelSpinnerAdapter;
import com.telvinor.android.views.TakeawayTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressDialog extends TakeawayDialog {

	public final static String TAG = "ADDRESS_DIALOG";
	private View addressView;
	private ReflectionSpinner addressSpinner;
	private TakeawayEditText addressEditText;
	private TakeawayEditText postcodeEditText;
	private TakeawayEditText cityEditText;
	private TakeawayButton confirmButton;
	private TakeawayTextView addressMessage;
	private Mode mode;
	/**
	 * Tab handed to setSelectedRestaurant after a successful check; it is written to and read back
	 * from the instance state bundle.
	 */
	private String menucardTab = "tab_menu";


	public enum Mode { RESTAURANT_LIST_FAVORITES, ORDER_HISTORY };


	public AddressDialog(TakeawayActivity activity) {
		this(activity, Mode.RESTAURANT_LIST_FAVORITES, "tab_menu");
	}
	public AddressDialog(TakeawayActivity activity, Mode mode, String menucardTab) {
		// The title is a localized string looked up by page, section and key; true makes the
		// dialog cancelable.
		super(activity, activity.getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_delivery_address), true);
		// Full screen on phones, windowed on tablets.
		fullScreen = !dataset.isTablet();
		this.mode = mode;
		this.menucardTab = menucardTab;
	}


	@Override
	protected View getContent() {
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(activity.isTablet()) addressView = vi.inflate(R.layout.address_dialog_tablet, null);
		else           addressView = vi.inflate(R.layout.address_dialog, null);
		addressMessage = (TakeawayTextView) addressView.findViewById(R.id.addressMessage);
		addressSpinner = (ReflectionSpinner) addressView.findViewById(R.id.addressSpinner);
		addressEditText = (TakeawayEditText) addressView.findViewById(R.id.addressEditText);
		postcodeEditText = (TakeawayEditText) addressView.findViewById(R.id.postcodeEditText);
		cityEditText = (TakeawayEditText) addressView.findViewById(R.id.cityEditText);
		confirmButton = (TakeawayButton) addressView.findViewById(R.id.confirmButton);

		activity.updateAddresses();
		
		//address
		addressEditText.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_address), true, 
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error), postcodeEditText);
		// The postcode passes an empty string where address and city pass their own error text;
		// its field error comes from errorCheckPostcodeInput instead.
		postcodeEditText.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode), true, 
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), "", cityEditText);

		cityEditText.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), null);

		//listener to controll the address input
		addressEditText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			// Re-validates after every edit, so the error shown always reflects the current text.
			public void afterTextChanged(Editable s) {
				errorCheckAddressInput();
			}
		});
		addressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// Also validates when focus arrives or leaves, so a field the user skipped without
			// typing still gets its error.
			public void onFocusChange(View v, boolean hasFocus) {
				errorCheckAddressInput();
			}
		});

		//listener to controll the postcode input
		postcodeEditText.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			// Postcode format is checked after each edit and again on focus change below.
			public void afterTextChanged(Editable s) {
				errorCheckPostcodeInput();
			}
		});
		postcodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				errorCheckPostcodeInput();
			}
		});

		//confirm button
		confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Focus goes to the first field with a non-empty error, in screen order; postcode
				// and city errors count only when isTextEnabled returns false for that field.
				// Geocoding starts only when none of these apply.
				if((addressEditText.getError() != null) && (addressEditText.getError().length() != 0)) addressEditText.requestFocus();
				else if (!postcodeEditText.isTextEnabled() && (postcodeEditText.getError() != null) && (postcodeEditText.getError().length() != 0)) postcodeEditText.requestFocus();
				else if (!cityEditText.isTextEnabled() && (cityEditText.getError() != null) && (cityEditText.getError().length() != 0)) cityEditText.requestFocus();
				else {
					// Shown before the worker starts; both outcome branches below dismiss it on
					// the UI thread.
					activity.showProgressDialog(activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_title), activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_loading_message), null);
					// Geocoder.getFromLocationName blocks on a lookup, so it runs off the UI
					// thread and results go back through runOnUiThread.
					Thread t = new Thread() {
						public void run() {

							// Empty parts are skipped with their separator: street "Main St 5", no
							// postcode and city "Town" give "Main St 5, Town".
							String address = addressEditText.getText().toString();

							if (postcodeEditText.getText().toString().length() > 0) {
								address = address + ", " + postcodeEditText.getText().toString();
							}
							if (cityEditText.getText().toString().length() > 0) {
								address = address + ", " + cityEditText.getText().toString();
							}

							// Results are requested in the app's current language.
							Geocoder geocoder = new Geocoder(activity, new Locale(dataset.getCurrentLanguage().getLanguageCode()));
							List<Address> possibleAddresses = new ArrayList<Address>();

							try {
								// At most 10 candidates; a null result or an IOException leaves an
								// empty list, which ends in the invalid-address toast.
								possibleAddresses = geocoder.getFromLocationName(address, 10);
								if (possibleAddresses == null) possibleAddresses = new ArrayList<Address>();

							} catch (IOException e) {
								e.printStackTrace();
							}

							// Coordinates are reset first so that values from an earlier check do
							// not survive a failed one.
							dataset.setSelectedLatitude(0.0);
							dataset.setSelectedLongitude(0.0);

							Address foundAddress = null;
							for (Address possibleAddress : possibleAddresses) {
								// Country codes are compared case-insensitively against the
								// current country's local code, and the candidate's postal code
								// must pass the delivery-area check.
								if (possibleAddress.hasLatitude() && possibleAddress.hasLongitude() && 
										possibleAddress.getCountryCode() != null && 
										possibleAddress.getCountryCode().toLowerCase(Locale.ENGLISH).equals(dataset.getCurrentCountry().getCountryLocal().toLowerCase(Locale.ENGLISH)) &&
										possibleAddress.getPostalCode() != null && checkPostcodeIsDeliveryArea(possibleAddress.getPostalCode())) {
									foundAddress = possibleAddress;
									break;
								}
							}

							// If the activity has gone or is finishing, nothing is stored and no
							// UI is touched.
							if (activity == null || activity.isFinishing())
							{
								return;
							}

							if (foundAddress != null) {
								dataset.setCurrentStreet(addressEditText.getText().toString());
								// The whole street line, house number included, is kept as the
								// street, so the separate house number is cleared.
								dataset.setCurrentHouseNumber(null);

								// The geocoder's locality is used only when dataset holds no city
								// yet.
								if((dataset.getCurrentCity() == null) || (dataset.getCurrentCity().length() == 0)){
									dataset.setCurrentCity(foundAddress.getLocality());
								}
								dataset.setSelectedLatitude(foundAddress.getLatitude());
								dataset.setSelectedLongitude(foundAddress.getLongitude());
								// Find saved address id by user input match
								dataset.setSelectedUserAddressId(activity.getAddressIdByUserInputMatch(addressEditText.getText().toString().trim(), postcodeEditText.getText().toString().trim(), cityEditText.getText().toString().trim()));					
							} else {
								// No candidate qualified: the progress dialog is dismissed, a
								// short toast is shown and the dialog stays open for correction.
								activity.runOnUiThread(new Runnable() { 
									public void run() {
										activity.dismissProgressDialog();
										String addressError = activity.getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_address_invalid);
										Toast.makeText(activity, addressError, Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}       							

							// On success the current restaurant is re-selected with the stored tab
							// when the host is a RestaurantListActivity, and the dialog closes.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									activity.dismissProgressDialog();
									if (activity instanceof RestaurantListActivity)
										((RestaurantListActivity)activity).setSelectedRestaurant(dataset.getCurrentRestaurant(), menucardTab);
									close();
								}
							});
						}
					};
					t.start();  
				}
			}
		});

		//create alert message

		if (mode == Mode.RESTAURANT_LIST_FAVORITES) {
			// "$restaurant" in the hint is replaced by the current restaurant's name, so a current
			// restaurant must be set in both modes.
			addressMessage.setText(activity.getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_hint_restaurantlist_favorites).replace("$restaurant", dataset.getCurrentRestaurant().getName()));
		}
		else if (mode == Mode.ORDER_HISTORY) {
			addressMessage.setText(activity.getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_hint_orderhistory).replace("$restaurant", dataset.getCurrentRestaurant().getName()));
		}
		confirmButton.setText(activity.getString(R.string.takeaway_page, R.string.polygon_section, R.string.polygon_check_deliverability));

		return addressView;
	}

	@Override
	public void restoreDialog(Bundle savedInstState) {
		super.restoreDialog(savedInstState);
		// With saved state the fields come back as typed; without it they are filled from dataset.
		if ((savedInstState != null)) {
			addressEditText.setText(savedInstState.getString("address"));
			postcodeEditText.setText(savedInstState.getString("postcode"));
			cityEditText.setText(savedInstState.getString("city"));
			menucardTab = savedInstState.getString("menucardTab");
		} else {
			initInputTexts();
		}
		// The soft keyboard is hidden unless the saved state has showKeyboard set to true.
		if (savedInstState == null || !savedInstState.getBoolean("showKeyboard")) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the raw field texts and the tab under the keys restoreDialog reads.
		outState.putString("address", addressEditText.getText().toString());
		outState.putString("postcode", postcodeEditText.getText().toString());
		outState.putString("city", cityEditText.getText().toString());
		outState.putString("menucardTab", menucardTab);
	};

	@Override
	public String getTag() {
		return TAG;
	}


	/**
	 * Overtakes saved address elements
	 */
	private void initInputTexts(){
		// Street and house number are joined with a space: "Main St" and "5" give "Main St 5"; a
		// null street gives an empty field whatever the number.
		String street = dataset.getCurrentStreet();
		String houseNumber = dataset.getCurrentHouseNumber();
		String city = dataset.getCurrentCity();
		String postcode = dataset.getCurrentPostcode();

		addressEditText.setText((street == null) ? "" : street + (houseNumber == null ? "" : (" " + houseNumber)));
		postcodeEditText.setText(postcode);
		cityEditText.setText(city);

		// Postcode and city stay fixed to the stored values when the dialog opens without saved
		// state.
		cityEditText.disable();
		postcodeEditText.disable();
	}

	/**
	 * Controlling the address input
	 */
	private void errorCheckAddressInput(){

		String addressText = addressEditText.getText().toString();

		// The text needs at least one letter, else the no-address error; then at least one digit,
		// else the number-missing error. "12" fails the first test, "Main St" the second, and
		// "Main St 5" clears the error.
		if(addressText.length() == 0 || !addressText.matches(".*[A-Za-z]+.*")){
			addressEditText.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error));
		}
		else if(!addressText.matches(".*\\d+.*")){
			addressEditText.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_number_missing));
		}
		else{
			addressEditText.removeError();
		}		
	}

	/**
	 * Controlling the postcode country dependent
	 */
	private void errorCheckPostcodeInput(){

		// Upper-cased first, so lower-case input is tested against the same patterns.
		String postcodeString = postcodeEditText.getText().toString().toUpperCase(Locale.ENGLISH);

		// Without a current country no check runs and the field's error state is left as it was.
		if(dataset.getCurrentCountry() != null){

			Pattern postcodePattern;

			// The second regex is preferred, the first one is used when it is missing
			if (dataset.getCurrentCountry().getPregMatch2() != null) {
				postcodePattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch2());
			} else {
				postcodePattern = Pattern.compile(dataset.getCurrentCountry().getPregMatch1());
			}

			Matcher postcodeMatcher = postcodePattern.matcher(postcodeString);
			// matches() needs the whole string to fit the pattern; a valid postcode with extra
			// trailing text fails.
			if(postcodeMatcher.matches()){
				postcodeEditText.removeError();
			}
			else{
				postcodeEditText.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_incorrect));
			}
		}
	}


	/**
	 * Checking if the current postcode can be found in the given postcode
	 * @param userInput postcode to check
	 * @return boolean result
	 */
	private boolean checkPostcodeIsDeliveryArea(String userInput){
		// Both postcodes are trimmed, stripped of newlines and upper-cased, and the current
		// postcode must not be null. Without a third pattern the test is plain containment: user
		// "1234 AB" contains current "1234", so it passes.
		userInput = userInput.trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
		String current_postcode = dataset.getCurrentPostcode().trim().replaceAll("\\n", "").toUpperCase(Locale.ENGLISH);
		// With a third country pattern both sides also lose all spaces and are cut to the part of
		// the pattern that starts at the beginning, so spacing differences do not matter.
		if (dataset.getCurrentCountry().getPregMatch3() != null) {
			current_postcode = current_postcode.replaceAll(" ", "");
			current_postcode = matchPostcode(current_postcode);
			userInput = userInput.replaceAll(" ", "");
			userInput = matchPostcode(userInput);
		}
		// A short current postcode accepts any user postcode that includes it anywhere, not only
		// at the start.
		return userInput.contains(current_postcode);
	}

	/**
	 * Replaces the input with the third pattern's first match only when that match starts at index
	 * 0 and is non-empty; otherwise the input comes back unchanged. A match found in "XABC"
	 * starting at index 1 leaves "XABC" as it was.
	 */
	private String matchPostcode(String userInput)
	{
		Country c = dataset.getCurrentCountry();
		Pattern pattern3 = Pattern.compile(c.getPregMatch3());
		Matcher matcherPC = pattern3.matcher(userInput);
		if (matcherPC.find() && matcherPC.start() == 0 && matcherPC.group().length() > 0) {
			userInput = matcherPC.group();
		}
		return userInput;
	}

	/**
	 * Updates the address spinner
	 */
	public void updateAddressSpinner() {
		// Kept in step with addressStringList, so a spinner position indexes the same saved
		// address.
		final ArrayList<com.telvinor.android.data.Address> addressList = new ArrayList<com.telvinor.android.data.Address>();
		ArrayList<String> addressStringList = new ArrayList<String>();
		// The spinner appears only for a logged-in user with a current country; otherwise its
		// visibility is not changed here.
		if (dataset.getCurrentCountry() != null && dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn()) {
			addressSpinner.setVisibility(View.VISIBLE);
			if (dataset.getUserInfo().getAddresses() != null && !dataset.getUserInfo().getAddresses().isEmpty()) {
				for (com.telvinor.android.data.Address address : dataset.getUserInfo().getAddresses()) {
					// Saved addresses outside the current delivery postcode are left out of the
					// list.
					if (checkPostcodeIsDeliveryArea(address.getPostcode())) {
						String addressString = address.getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true);				
						addressStringList.add(addressString);
						addressList.add(address);
					}
				}		
			}
			// Hidden again when no saved address passed the postcode check.
			if (addressStringList.isEmpty()) {
				addressSpinner.setVisibility(View.GONE);
			} else {
				String spinnerLabel = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_available);
				// The label is the address label, a space, then the available text with
				// "$available" replaced by the count, for example "3" for three entries.
				spinnerLabel = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_address) + " " + spinnerLabel.replace("$available", Integer.toString(addressStringList.size()));
				TakeawayLabelSpinnerAdapter addressAdapter;
				if(activity.isTablet()) addressAdapter = new TakeawayLabelSpinnerAdapter(activity, R.layout.takeaway_spinner_address_tablet, R.layout.takeaway_spinner_black_dropdown_tablet, addressStringList, spinnerLabel, false);
				else                    addressAdapter = new TakeawayLabelSpinnerAdapter(activity, R.layout.takeaway_spinner_address, R.layout.takeaway_spinner_black_dropdown, addressStringList, spinnerLabel, false);
				addressSpinner.setAdapter(addressAdapter);
				addressSpinner.setSelection(0, false);
				addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn() && !addressList.isEmpty()) {
							// The field gets the selected address formatted with false as the
							// second argument, where the list entries used true; invalidate and
							// requestLayout redraw the view.
							addressEditText.setText(addressList.get(pos).getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), false));
							addressView.invalidate();
							addressView.requestLayout();
						}	
					}

					public void onNothingSelected(AdapterView<?> arg0) {}
				});
			}
		}
		// The field's own label is blanked while the spinner holds entries, so the two labels are
		// not shown together.
		addressEditText.setLabel(addressList.isEmpty() ? activity.getString(R.string.contact_page, R.string.address_section, R.string.address_address) : "");
	}
}
