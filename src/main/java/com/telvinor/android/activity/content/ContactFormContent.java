package com.telvinor.android.activity.content;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.telvinor.android.R;
import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Address;
import com.telvinor.android.data.Bank;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.externals.LinkSpan;
import com.telvinor.android.externals.Tools;
import com.telvinor.android.views.MapWrapperLayout;
import com.telvinor.android.views.ReflectionSpinner;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayLabelSpinnerAdapter;
import com.telvinor.android.views.TakeawayScrollView;
import com.telvinor.android.views.TakeawaySpinnerAdapter;
import com.telvinor.android.views.TakeawayTextView;
import com.telvinor.android.views.WorkaroundMapFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds references to every form view, set once in initLayout, plus role fields that
 * initAddressFields and switchResident point at the shared extraAddress views; all public
 * accessors resolve through those role fields, so a role with no view bound reads as empty or
 * false.
 */
public class ContactFormContent extends TakeawayContent {
	
	/**
	 * Ids 0 to 19 name address roles; getEditText maps each to whichever view currently fills that
	 * role, and getFocussedEditText returns them, so the values must stay distinct from the
	 * contact, checkbox and delivery ids below.
	 */
	public final static int EDIT_ADDRESS = 0;
	public final static int EDIT_POSTCODE = 1;
	public final static int EDIT_CITY = 2;
	public final static int EDIT_DELIVERYAREA = 3;
	public final static int EDIT_FLATNUMBER = 4;
	public final static int EDIT_HOUSENAME = 5;
	public final static int EDIT_ENTRANCE = 6;
	public final static int EDIT_STOCK = 7;
	public final static int EDIT_DOOR = 8;
	public final static int EDIT_FLOOR = 9;
	public final static int EDIT_ACCESSCODE = 10;
	public final static int EDIT_INTERCOM = 11;
	public final static int EDIT_WARD = 12;
	public final static int EDIT_RESIDENCE = 13;
	public final static int EDIT_APARTMENTNAME = 14;
	public final static int EDIT_ROOMNUMBER = 15;
	public final static int EDIT_HOTELNAME = 16;
	public final static int EDIT_BUILDINGNAME = 17;
	public final static int EDIT_COMPOUNDNAME = 18;
	public final static int EDIT_COMPOUNDADRESS = 19;

	/**
	 * Contact field ids, kept in a separate range from the address ids so the activity can tell
	 * which section a returned id belongs to.
	 */
	public final static int EDIT_NAME = 30;
	public final static int EDIT_COMPANYNAME = 31;
	public final static int EDIT_PHONE = 32;
	public final static int EDIT_EMAIL = 33;
	
	/**
	 * Checkbox ids are resolved by getCheckBox, not getEditText; passing one to the edit-text
	 * accessors yields null and is ignored.
	 */
	public final static int CHECK_SIGNUP = 34;
	public final static int CHECK_KEEP_INFORMED = 35;
	
	/**
	 * EDIT_DELIVERYTIME has no case in getEditText; setFocussedEditText treats it specially and
	 * only scrolls to the time spinner.
	 */
	public final static int EDIT_DELIVERYTIME = 40;
	public final static int EDIT_REMARKS = 41;
	public final static int CHECK_REMARKS = 42;
	public final static int CHECK_RECURRING_PAYMENT = 43;
	public final static int CHECK_TERMS = 44;

	/**
	 * The voucher code id is looked up like any edit text, but setFocussedEditText skips forcing
	 * the soft keyboard for it.
	 */
	public final static int EDIT_VOUCHER_CODE = 50;
	
	/**
	 * Root view returned by initLayout and exposed through getContentLayout; the map container is
	 * looked up from it.
	 */
	private View contactFormContent;

	private View contentContainer;
	
	private View addressContentContainer;
	private View contactContentContainer;
	private View timeContentContainer;
	private View paymentContentContainer;
    private View pickupMapContainer;
    private View remarksContentContainer;
	private TakeawayScrollView scrollView;
	private TakeawayTextView readyToEat;
	
	private ReflectionSpinner addressSpinner;
	
	private TakeawayEditText address;
	private TakeawayEditText postcode;
	private TakeawayEditText city;

	private TakeawayEditText extraAddress1;
	private TakeawayEditText extraAddress2;
	private TakeawayEditText extraAddress3;
	private TakeawayEditText extraAddress4;
	private TakeawayEditText extraAddress5;
	private TakeawayEditText extraAddress6;
	
	private Spinner citySpinner;
	private Spinner districtSpinner;
	private ReflectionSpinner residenceSpinner;
	
	private LinearLayout citySpinnerLayout;
	private LinearLayout districtSpinnerLayout;
	private LinearLayout residenceSpinnerLayout;
	
	private TakeawayTextView citySpinnerLabel;
	private TakeawayTextView districtSpinnerLabel;
	private TakeawayTextView residenceSpinnerLabel;
	
	private ToggleButton termsToggleButton;
	private TakeawayTextView termsTextView;
	private TakeawayTextView termsErrorTextView;
	private View termsContainer;
	
	/**
	 * Residence key (an entry of dataset.getResidences, not its translated label) last applied by
	 * switchResident; the residence spinner listener compares against it to skip re-applying the
	 * same layout.
	 */
	private String selectedResidence = "";
	
	/**
	 * Named role fields; in initAddressFields most of them are aliases that point at one of the
	 * extraAddress views for the current country, and they stay null when the country has no such
	 * field, which makes getEditText return null for that id.
	 */
	private TakeawayEditText deliveryArea;
	private TakeawayEditText flatNumber;
	private TakeawayEditText houseName;
	private TakeawayEditText entrance;
	private TakeawayEditText stock;
	private TakeawayEditText door;
	private TakeawayEditText floor;
	private TakeawayEditText ward;
	private TakeawayEditText accesscode;
	private TakeawayEditText intercom;
	
	/**
	 * Residence-specific aliases used only for country "239"; switchResident points them at
	 * extraAddress3 to extraAddress5 and sets the ones that don't apply to null.
	 */
	private TakeawayEditText apartmentname;
	private TakeawayEditText hotelname;
	private TakeawayEditText buildingname;
	private TakeawayEditText compoundname;
	private TakeawayEditText compoundadress;
	private TakeawayEditText roomnumber;

	private TakeawayEditText name;
	private TakeawayEditText company;
	private TakeawayEditText phone;
	private TakeawayEditText email;
	
	private ToggleButton newsLetter;
	private TakeawayTextView mailListLabel;
	
	private Spinner timeSpinner;
	
	private ToggleButton foodTracker;
	private TakeawayTextView foodTrackerLabel;

	private TakeawayTextView timeError;
	private TakeawayTextView timeLabel;
	
	private TakeawayTextView whereToDeliver;
	private TakeawayTextView whereToPickup;
	private TakeawayTextView contactYou;
	private TakeawayTextView howToPay;
	
	/**
	 * Tablet and phone payment views, filled by setPaymentMethods in the same order as
	 * paymentMethods, so index i in either list refers to paymentMethods.get(i).
	 */
	private ArrayList<ImageView> tabletPaymentMethods;
	private ArrayList<View> phonePaymentMethods;

	private Spinner paymentPartsSpinner;
	private Spinner banksSpinner;
	private ToggleButton recurringPaymentSaver;
	private TakeawayTextView recurringPaymentLabel;
	private LinearLayout recurringPaymentContainer;
	private LinearLayout paymentInfo;
	private TakeawayTextView paymentInfoLabel;
	
	private TakeawayTextView paymentMethodMessage;
	
	private Button orderButton;
	private Button redeemButton;

	private TakeawayTextView voucherDescription;
	private TakeawayTextView restaurantAddress;

	private TakeawayEditText remarks;
	private ToggleButton remarkSaver;
	private TakeawayTextView remarkSaverLabel;
	
	private Restaurant restaurant = null;

	/**
	 * Pairs of payment method id and display name, and pairs of payment method id and message
	 * text, as handed in by setPaymentMethods; both stay null until that call.
	 */
	private ArrayList<Pair<Integer, String>> paymentMethods = null;
	private ArrayList<Pair<Integer, String>> paymentMethodsMessages = null;
	
	private GoogleMap smallMaps;
	private MapWrapperLayout smallMapsContent;
	private WorkaroundMapFragment smallMapFragment;

	private LinearLayout tabletPaymentLayout;
	private TakeawayTextView selectedPaymentMethodText;
	
	private LinearLayout voucherContainer;
	
	/**
	 * Position in the saved-address spinner to restore, with 0 meaning the "add address" entry;
	 * generateAddresses sets it and initAddressFields applies it after layout.
	 */
	private int selectedAddress = 0;

	private TakeawayEditText voucherCode;

	@Override
	protected View initLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tablet and phone layouts must both contain every id looked up below, except the
		// tablet-only payment logo views that are read only when isTablet is true.
		View v;
		if (activity.getDataset().isTablet())
			v = inflater.inflate(R.layout.contact_form_content_tablet, container, false);
		else 
			v = inflater.inflate(R.layout.contact_form_content, container, false);
		
		contactFormContent = v;
		
		contentContainer = v.findViewById(R.id.contentContainer);
		// Tapping empty space in the form or the scroll view closes the soft keyboard.
		contentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.dismissKeyboard();
			}
		});
		scrollView = (TakeawayScrollView)v.findViewById(R.id.contactScroll);
		// The form registers itself as the scroll listener, so it gets scroll callbacks from the
		// custom scroll view.
		scrollView.setScrollViewListener(this);

		scrollView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.dismissKeyboard();
			}
		});
		
		readyToEat = (TakeawayTextView)v.findViewById(R.id.readyToEat);
		
		whereToDeliver = (TakeawayTextView)v.findViewById(R.id.whereToDeliver);
		whereToPickup = (TakeawayTextView)v.findViewById(R.id.whereToPickup);
		contactYou = (TakeawayTextView)v.findViewById(R.id.contactYou);
		howToPay = (TakeawayTextView)v.findViewById(R.id.howToPay);
		
		addressSpinner = (ReflectionSpinner)v.findViewById(R.id.addressSpinner);

		address = (TakeawayEditText)v.findViewById(R.id.addressEdittext);
		postcode = (TakeawayEditText)v.findViewById(R.id.postcodeEdittext);
		city = (TakeawayEditText)v.findViewById(R.id.cityEdittext);
		
		extraAddress1 = (TakeawayEditText)v.findViewById(R.id.extraAddress1Edittext);
		extraAddress2 = (TakeawayEditText)v.findViewById(R.id.extraAddress2Edittext);
		extraAddress3 = (TakeawayEditText)v.findViewById(R.id.extraAddress3Edittext);
		extraAddress4 = (TakeawayEditText)v.findViewById(R.id.extraAddress4Edittext);
		extraAddress5 = (TakeawayEditText)v.findViewById(R.id.extraAddress5Edittext);
		extraAddress6 = (TakeawayEditText)v.findViewById(R.id.extraAddress6Edittext);
		
		citySpinner = (Spinner)v.findViewById(R.id.citySpinner);
		districtSpinner = (Spinner)v.findViewById(R.id.districtSpinner);
		residenceSpinner = (ReflectionSpinner)v.findViewById(R.id.residenceSpinner);
		
		citySpinnerLayout = (LinearLayout)v.findViewById(R.id.citySpinnerLayout);
		districtSpinnerLayout = (LinearLayout)v.findViewById(R.id.districtSpinnerLayout);
		residenceSpinnerLayout = (LinearLayout)v.findViewById(R.id.residenceSpinnerLayout);
		
		citySpinnerLabel = (TakeawayTextView)v.findViewById(R.id.citySpinnerLabel);
		districtSpinnerLabel = (TakeawayTextView)v.findViewById(R.id.districtSpinnerLabel);
		residenceSpinnerLabel = (TakeawayTextView)v.findViewById(R.id.residenceSpinnerLabel);
		
		name = (TakeawayEditText)v.findViewById(R.id.nameEdittext);
		phone = (TakeawayEditText)v.findViewById(R.id.phoneEdittext);
		// Phone and email fields get input types that bring up the matching keyboards; the email
		// type combines the email variation with the text class, because a variation flag alone
		// has no class.
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		company = (TakeawayEditText)v.findViewById(R.id.companyEdittext);
		email = (TakeawayEditText)v.findViewById(R.id.emailEdittext);
		email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		
		mailListLabel = (TakeawayTextView)v.findViewById(R.id.mailListLabel);
		newsLetter = (ToggleButton)v.findViewById(R.id.mailListCheckBox);
		newsLetter.setTypeface(activity.getDataset().getTypeFace(1));
		// Rebuilds the accessibility description after each toggle; with the box checked the
		// result reads "<selected>, <newsletter button>, <label text>", and without it the
		// "selected" prefix is left out.
		newsLetter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String contentDescription = "";
				if (newsLetter.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";
				
				contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_newsletter_button);
				contentDescription += ", " + mailListLabel.getText();
				
				newsLetter.setContentDescription(contentDescription);
			}
		});
		// Tapping the label forwards a click to the toggle, which flips its state and runs the
		// toggle's own listener, so the description stays in step.
		mailListLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newsLetter.performClick();
			}
		});
		
		foodTrackerLabel = (TakeawayTextView)v.findViewById(R.id.foodTrackerLabel);
		foodTracker = (ToggleButton)v.findViewById(R.id.foodTrackerCheckBox);
		foodTracker.setTypeface(activity.getDataset().getTypeFace(1));
		foodTracker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String contentDescription = "";
				if (foodTracker.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";
				
				contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_foodtracker_button);
				contentDescription += ", " + foodTrackerLabel.getText();
				
				foodTracker.setContentDescription(contentDescription);
			}
		});
		foodTrackerLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				foodTracker.performClick();
			}
		});

		voucherContainer = (LinearLayout)v.findViewById(R.id.voucherContainer);
		
		// The food tracker and voucher sections depend on the current restaurant; without one,
		// both are hidden and the voucher views below are never looked up, so voucherCode,
		// redeemButton and voucherDescription stay null.
		if (dataset.getCurrentRestaurant() != null) {
			restaurant = dataset.getCurrentRestaurant();

			// With notifications enabled the food tracker starts checked; otherwise both the
			// toggle and its label are removed from the layout.
			if (dataset.isNotificationsEnabled()) {
				foodTracker.setChecked(true);
				foodTracker.setVisibility(View.VISIBLE);
				foodTrackerLabel.setVisibility(View.VISIBLE);
			}
			else {
				foodTracker.setVisibility(View.GONE);
				foodTrackerLabel.setVisibility(View.GONE);
			}

			// Payment method 13: voucher
			if (restaurant.hasPaymentMethod(13)) {
				voucherContainer.setVisibility(View.VISIBLE);

				// The voucher views are looked up only inside this branch; later code reaches them
				// only after checking restaurant.hasPaymentMethod(13) again.
				voucherCode = (TakeawayEditText)v.findViewById(R.id.voucherCode);
                voucherCode.setDrowShadow(true);

                voucherCode.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

				// On phones an empty voucher field uses the extra-small font in portrait and the
				// medium font in landscape, and typed text always uses the medium font; tablets
				// keep the font from the layout.
				if (!activity.isTablet()) {
                    voucherCode.setEditTextFontSize(R.dimen.text_xsmall);
                    voucherCode.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // Shows the redeem button only while the field holds at least one
                            // character. redeemButton is assigned a few lines below, so this
                            // relies on no text change happening before that assignment.
                            if (voucherCode.getText().toString().length() > 0)
                                redeemButton.setVisibility(View.VISIBLE);
                            else
                                redeemButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (s.length() == 0) {
                                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                    voucherCode.setEditTextFontSize(R.dimen.text_xsmall);
                                else
                                    voucherCode.setEditTextFontSize(R.dimen.text_medium);
                            } else {
                                voucherCode.setEditTextFontSize(R.dimen.text_medium);
                            }
                        }
                    });

                } else {
                    voucherCode.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if (voucherCode.getText().toString().length() > 0)
                                redeemButton.setVisibility(View.VISIBLE);
							else
								redeemButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }

				redeemButton = (Button)v.findViewById(R.id.redeemButton);
				// The tag holds the button's mode: "redeem" sends the code for checking, and
				// "remove" drops an applied voucher. setVoucherMessage switches it to "remove",
				// and removeVoucherMessage switches it back.
				redeemButton.setTag("redeem");
				
				redeemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The mode is read from the tag at click time, so the same listener serves
						// both modes without being replaced.
						if (v.getTag().equals("redeem")) {
							// Blank or whitespace-only input is trimmed to an empty string and not
							// sent; the accessibility description below is still switched to the
							// remove wording.
							String voucherCodeString = voucherCode.getText().toString().trim();

							if (voucherCodeString != null && voucherCodeString.length() > 0) {
								((ContactFormActivity)activity).checkVoucher(voucherCodeString);
							}

							// The description is set to the remove-voucher wording at once, before
							// any result from checkVoucher; the tag and visible text change only
							// later in setVoucherMessage.
							String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_remove_voucher_button);
							contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_remove_voucher_hint);

							redeemButton.setContentDescription(contentDescription);
						}
						else if (v.getTag().equals("remove")) {
							((ContactFormActivity)activity).removeVoucher();

							// After a removal the description goes back to the redeem wording; the
							// tag and text are reset separately by removeVoucherMessage.
							String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_redeem_button);
							contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_redeem_hint);
	
							redeemButton.setContentDescription(contentDescription);
						}
					}
				});

				voucherDescription = (TakeawayTextView)v.findViewById(R.id.voucherDescription);
				// Hidden until setVoucherMessage has a message to show.
				voucherDescription.setVisibility(View.GONE);
			}
			else {
				voucherContainer.setVisibility(View.GONE);
			}
		}
		else {
			// Without a restaurant only the visibility is set; the voucher views are never bound.
			foodTracker.setVisibility(View.GONE);
			foodTrackerLabel.setVisibility(View.GONE);
			voucherContainer.setVisibility(View.GONE);
		}

		timeLabel = (TakeawayTextView)v.findViewById(R.id.timeLabel);
		timeSpinner = (Spinner)v.findViewById(R.id.timeSpinner);
		timeError = (TakeawayTextView)v.findViewById(R.id.timeError);
		
		remarks = (TakeawayEditText)v.findViewById(R.id.remarksEditText);
		// Remarks accept several lines and start each sentence with a capital letter.
		remarks.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		remarks.setMultiLine(true);
        remarks.setDrowShadow(true);
		remarkSaver = (ToggleButton)v.findViewById(R.id.remarksSaverCheckBox);
		// Same description scheme as the newsletter toggle, using the save-remarks wording and the
		// remarks label.
		remarkSaver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String contentDescription = "";
				if (remarkSaver.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";
				
				contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_save_remarks_button);
				contentDescription += ", " + remarkSaverLabel.getText();
				
				remarkSaver.setContentDescription(contentDescription);
			}
		});
		remarkSaver.setTypeface(activity.getDataset().getTypeFace(1));
		remarkSaverLabel = (TakeawayTextView)v.findViewById(R.id.remarksSaverLabel);
		remarkSaverLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remarkSaver.performClick();
			}
		});
		
		recurringPaymentSaver = (ToggleButton)v.findViewById(R.id.recurringPaymentCheckBox);
		recurringPaymentSaver.setTypeface(activity.getDataset().getTypeFace(1));
		recurringPaymentSaver.setOnClickListener(new View.OnClickListener() {
			// Stores the checkbox state for the currently selected payment method, asks the
			// activity to delete the stored recurring payment when the box is unchecked, and then
			// lets the activity refresh the description; the order matters because the delete
			// depends on the new unchecked state.
			@Override
			public void onClick(View v) {
				((ContactFormActivity)activity).storeRecurringCheckbox(getSelectedPaymentMethod(), recurringPaymentSaver.isChecked());
				
				if (!recurringPaymentSaver.isChecked()) {
					((ContactFormActivity)activity).deleteRecurringPayment();
				}

				((ContactFormActivity)activity).setRecurringPaymentContentDescription();
			}
		});
		recurringPaymentLabel = (TakeawayTextView)v.findViewById(R.id.recurringPaymentLabel);
		recurringPaymentLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recurringPaymentSaver.performClick();
			}
		});
		
		recurringPaymentContainer = (LinearLayout)v.findViewById(R.id.recurringPaymentContainer);
		
		// The payment logo row and the selected-method caption exist only in the tablet layout; on
		// phones these fields stay null and are never touched, because every later use sits behind
		// isTablet.
		if (activity.isTablet()) {
			tabletPaymentLayout = (LinearLayout)v.findViewById(R.id.paymentLogos);
			selectedPaymentMethodText = (TakeawayTextView)v.findViewById(R.id.selectedPaymentMethodText);
		}
		
		paymentInfo = (LinearLayout)v.findViewById(R.id.paymentExtraInfoBlock);
		// The extra payment info block starts hidden; fillPaymentInfo shows it for the payment
		// methods that need it.
		paymentInfo.setVisibility(View.GONE);		
		paymentInfoLabel = (TakeawayTextView)v.findViewById(R.id.paymentInfoLabel);
		
		paymentPartsSpinner = (Spinner)v.findViewById(R.id.paymentPartsSpinner);
		banksSpinner = (Spinner)v.findViewById(R.id.idealBanksSpinner);
		
		paymentMethodMessage = (TakeawayTextView)v.findViewById(R.id.paymentMethodMessage);
		
		// Places a scaled info icon to the left of the payment message, with a fixed 16-pixel gap
		// between icon and text.
		paymentMethodMessage.setCompoundDrawables(activity.createScaledBitmap(R.drawable.payment_info, R.dimen.large,  R.dimen.xlarge), null, null, null);
		paymentMethodMessage.setCompoundDrawablePadding(16);
		
		orderButton = (Button)v.findViewById(R.id.orderButton);
		orderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ContactFormActivity)activity).placeOrder();
			}
		});

		restaurantAddress = (TakeawayTextView)v.findViewById(R.id.restaurantAddress);

		// initMapsLayout runs before the map container is looked up.
		initMapsLayout();
		smallMapsContent = (MapWrapperLayout)contactFormContent.findViewById(R.id.smallMapsContainer);

		// Section containers
		addressContentContainer = v.findViewById(R.id.addressContentContainer);
		contactContentContainer = v.findViewById(R.id.contactContentContainer);
		timeContentContainer = v.findViewById(R.id.timeContentContainer);
		paymentContentContainer = v.findViewById(R.id.paymentContentContainer);
        pickupMapContainer = v.findViewById(R.id.pickupMapContainer);
        remarksContentContainer = v.findViewById(R.id.remarksContentContainer);

		// The terms row works like a checkbox with an error line: the error shows whenever the box
		// is unchecked, and setFocussedEditText also reveals it when the activity reports the
		// terms as missing.
		termsContainer = v.findViewById(R.id.termsContainer);
		termsTextView = (TakeawayTextView)v.findViewById(R.id.termsText);
		termsErrorTextView = (TakeawayTextView)v.findViewById(R.id.termsErrorText);
		termsToggleButton = (ToggleButton)v.findViewById(R.id.termsCheckBox);
		termsToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (termsToggleButton.isChecked())
					termsErrorTextView.setVisibility(View.GONE);
				else
					termsErrorTextView.setVisibility(View.VISIBLE);
			}
		});
		
		// The terms row is shown only for country "180" or when isLieferandoCountry is true;
		// resetTexts fills the text for the same two cases.
		if (dataset.isCountry("180") || dataset.isLieferandoCountry())
			termsContainer.setVisibility(View.VISIBLE);
		else
			termsContainer.setVisibility(View.GONE);
		
        // Section containers themselves are not important for accessibility
		ViewCompat.setImportantForAccessibility(v.findViewById(R.id.contentContainer),  ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Section containers are excluded so screen readers move straight to the fields inside
		// them.
		ViewCompat.setImportantForAccessibility(addressContentContainer,  ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(contactContentContainer,  ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(timeContentContainer,  ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(paymentContentContainer,  ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(pickupMapContainer, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ViewCompat.setImportantForAccessibility(remarksContentContainer, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        
        // initAddressFields reads the current country's code without a null check, so it runs only
        // once a country is known; resetTexts calls it again in delivery mode.
        if (dataset.getCurrentCountry() != null)
			initAddressFields();
        
		return v;
	}
	
	@Override
	public void resetTexts() {
		// Fills every localized text, label, hint and accessibility description. It can be called
		// again later, for example after a language change, so it also refreshes error messages
		// that are already showing.
		super.resetTexts();
		
		// Without a country list, every localized section is skipped, but the accessibility
		// descriptions and terms handling further down still run.
		if (dataset.getCountryList() != null) {
			
			readyToEat.setText(activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_ready_to_eat));
			// Ordering mode 1: delivery
	    	if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
	    		// Delivery mode shows the address section and rebuilds the address fields for the
	    		// current country before the validation listeners are added.
	    		whereToDeliver.setText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_header));
	    		
	    		initAddressFields();
	    		
	    		if (address != null) {
					// Validates the street field after every edit. Input with no letter gets the
					// "no address" error, and for every country code except "4" input with no
					// digit gets the "number missing" error. For example, "Main Street" fails the
					// digit rule, "12" fails the letter rule, and "Main Street 12" passes.
					address.addTextChangedListener(new TextWatcher() {
		    			@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {

							if (dataset.getCurrentCountry() != null) {
								String countryCode = dataset.getCurrentCountry().getCountryCode();
								String currentAddress = address.getText().toString();
								if (currentAddress.length() == 0 || !currentAddress.matches(".*[A-Za-z]+.*"))
									address.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error));
								else if (!countryCode.equals("4") && !currentAddress.matches(".*\\d+.*"))
									address.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_number_missing));
								else
				    				address.removeError();
							}
						}
		    		});

		    		// Runs the same rules when focus enters or leaves the field, so a field the
		    		// user skipped still shows its error.
		    		address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (dataset.getCurrentCountry() != null) {
								String countryCode = dataset.getCurrentCountry().getCountryCode();
								String currentAddress = address.getText().toString();
								if (currentAddress.length() == 0 || !currentAddress.matches(".*[A-Za-z]+.*"))
									address.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error));
								else if (!countryCode.equals("4") && !currentAddress.matches(".*\\d+.*"))
									address.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_number_missing));
								else
									address.removeError();
							}
						}
		    		});
		    		
		    		// Only when an error is already showing, the message is rebuilt from the
		    		// current rules, so it comes back in the current language; a field with no
		    		// error is left alone.
		    		if (address.getError().length() > 0 && dataset.getCurrentCountry() != null) {
						String countryCode = dataset.getCurrentCountry().getCountryCode();
						String currentAddress = address.getText().toString();
						if (currentAddress.length() == 0 || !currentAddress.matches(".*[A-Za-z]+.*")) {
							address.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error));
						}
						else if (!countryCode.equals("4") && !currentAddress.matches(".*\\d+.*")) {
							address.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_number_missing));
						}
		    		}
	    		}

	    		// Country 239 has no postcode field
	    		if (!dataset.isCountry("239")) {
					postcode.setVisibility(View.VISIBLE);
		    		// The watcher runs checkPostcode on the upper-cased text, so "1234ab" and
		    		// "1234AB" give the same result; Locale.ENGLISH keeps the case mapping
		    		// independent of the device language.
		    		if (postcode != null) {
						postcode.addTextChangedListener(new TextWatcher() {
		    				@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
							}
							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
							}
							@Override
							public void afterTextChanged(Editable s) {
								String postcodeString = s.toString();
					    		postcodeString = postcodeString.toUpperCase(Locale.ENGLISH);
								if (((ContactFormActivity)activity).checkPostcode(postcodeString))
									postcode.removeError();
								else
									postcode.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_incorrect));
							}
			    		});
			    		
		    			// Runs the postcode check again on focus changes, the same way as the
		    			// address field.
		    			postcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								String postcodeString = postcode.getText().toString();
								postcodeString = postcodeString.toUpperCase(Locale.ENGLISH);
								if (((ContactFormActivity)activity).checkPostcode(postcodeString))
									postcode.removeError();
								else
									postcode.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_incorrect));
							}
			    		});
			    		
			    		// Re-applies the postcode error text when an error is already showing, so
			    		// the message follows the current language.
			    		if (postcode.getError().length() > 0) {
							postcode.setError(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode_incorrect));
			    		}
		    		}
		    		
	    		}
	    		
	    		((LinearLayout)contentContainer).removeView(timeContentContainer);
	    		((LinearLayout)contentContainer).removeView(remarksContentContainer);
	    		// Delivery order: the time and remarks sections are taken out and put back right
	    		// after the contact section. With the contact section at child index 3, time goes
	    		// to index 4 and remarks to index 5. Removing them first keeps addView from
	    		// failing on a view that already has a parent.
	    		int i = ((ViewGroup)contentContainer).indexOfChild(contactContentContainer) + 1;
	    		((LinearLayout)contentContainer).addView(timeContentContainer, i);
				((LinearLayout)contentContainer).addView(remarksContentContainer, i + 1);

	    		// The address form replaces the pickup map in delivery mode.
	    		addressContentContainer.setVisibility(View.VISIBLE);
                pickupMapContainer.setVisibility(View.GONE);
	    		
				timeLabel.setText(activity.getString(R.string.checkout_section, R.string.delivery_section, R.string.delivery_header));
	    	}
	    	else {
				((LinearLayout)contentContainer).removeView(timeContentContainer);
				((LinearLayout)contentContainer).removeView(remarksContentContainer);
	    		// In other modes, time goes right after the readyToEat header and remarks right
	    		// after the pickup map. The map's index is read after time has been inserted, so
	    		// the shift caused by that insert is already counted.
	    		int i = ((ViewGroup)contentContainer).indexOfChild(readyToEat);
	    		((LinearLayout)contentContainer).addView(timeContentContainer, i + 1);
				int j = ((ViewGroup)contentContainer).indexOfChild(pickupMapContainer);
				((LinearLayout)contentContainer).addView(remarksContentContainer, j + 1);
                pickupMapContainer.setVisibility(View.VISIBLE);

	    		addressContentContainer.setVisibility(View.GONE);

				timeLabel.setText(activity.getString(R.string.checkout_section, R.string.delivery_section, R.string.delivery_header_pickup));
	    		whereToPickup.setText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_header_pickup));

	    		// An address that is blank after trimming falls back to the "no address" text.
	    		if (restaurant.getFormattedAddress(dataset.getCurrentCountry(), true).trim().length() > 0) {
	    			restaurantAddress.setText(restaurant.getFormattedAddress(dataset.getCurrentCountry(), true));
	    		}
	    		else {
	    			restaurantAddress.setText(activity.getString(R.string.menu_page, R.string.info_section, R.string.info_restaurant_no_address));
	    		}

		        // The map is created only once; later resetTexts calls reuse it as long as
		        // clearMap has not set smallMaps back to null.
		        if (smallMaps == null)
		        	initSmallMap();
	    	}

	    	contactYou.setText(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_header));
	    	// Each contact field is set up with its label, a mandatory or optional hint, an error
	    	// message and the field that follows it, so the four form the chain name, email,
	    	// phone, company; company is optional, has no error text and ends the chain with null.
	    	name.initEditText(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_name), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_no_name_error), email);
	    	
	    	email.initEditText(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_email), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_invalid_email_error), phone);
	    	phone.initEditText(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_phone), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_no_phone_error), company);
	    	company.initEditText(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_companyname), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", null);
	    	
	    	email.addTextChangedListener(new TextWatcher() {
		    			@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}
						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							// An empty address or one rejected by the activity's checkEmailAddress
							// sets the error; anything else clears it.
							if (email.getText().toString().length() == 0 || !((ContactFormActivity)activity).checkEmailAddress(email.getText().toString()))
								email.setError(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_invalid_email_error));
							else
								email.removeError();
						}
		    		});
	    	
	    	email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (email.getText().toString().length() == 0 || !((ContactFormActivity)activity).checkEmailAddress(email.getText().toString()))
								email.setError(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_invalid_email_error));
							else
								email.removeError();
						}
		    		});
	    	// Refreshes an email error that is already showing into the current language.
	    	if (email.getError().length() > 0) {
				email.setError(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_invalid_email_error));
			}

			// A logged-in user's email cannot be edited here.
			if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
				email.disable();
	    	else
	    		email.enable();

			remarks.setLabel(activity.getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_remarks));
			remarkSaverLabel.setText(activity.getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_save_remarks));
			
			foodTrackerLabel.setText(activity.getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_foodtracker));
			mailListLabel.setText(activity.getString(R.string.contact_page, R.string.checkout_section, R.string.contact_checkbox_newsletter_signup_detailed));
	    	
			howToPay.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_header));
				    	
			// Order button text is shown in upper case with the default locale;
			// paymentOnClickAction and fillPaymentInfo set it again later.
			orderButton.setText(activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_complete_order_charged).toUpperCase());

			// The voucher button text and description follow the mode stored in its tag, so a
			// voucher that was already applied still shows the remove wording after the texts are
			// refreshed.
			if (restaurant.hasPaymentMethod(13)) {
				voucherCode.setHint(activity.getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_hint));
				if (redeemButton.getTag().equals("redeem")) {
					redeemButton.setText(activity.getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_check_voucher));

					String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_redeem_button);
					contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_redeem_hint);
					
					redeemButton.setContentDescription(contentDescription);
				}
				else if (redeemButton.getTag().equals("remove")) {
					redeemButton.setText(activity.getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_remove_voucher));
	
					String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_remove_voucher_button);
					contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_remove_voucher_hint);
					
					redeemButton.setContentDescription(contentDescription);
				}
			}
		}

		// The three toggle descriptions are rebuilt here from their current checked state and the
		// labels set above, using the same scheme as the click listeners.
		String contentDescription = "";		
		if (newsLetter.isChecked())
			contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";
		
		contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_newsletter_button);
		contentDescription += ", " + mailListLabel.getText();
		
		newsLetter.setContentDescription(contentDescription);

		contentDescription = "";		
		if (foodTracker.isChecked())
			contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";
		
		contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_foodtracker_button);
		contentDescription += ", " + foodTrackerLabel.getText();
		
		foodTracker.setContentDescription(contentDescription);

		contentDescription = "";		
		if (remarkSaver.isChecked())
			contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";
		
		contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_save_remarks_button);
		contentDescription += ", " + remarkSaverLabel.getText();
		
		remarkSaver.setContentDescription(contentDescription);

		String termsText = "";
		// The terms text for country "180" and for isLieferandoCountry must contain each link
		// marker twice, around the link words; with a marker missing, indexOf returns -1 and
		// substring throws.
		if (dataset.isCountry("180") || dataset.isLieferandoCountry()) {
			if (dataset.isCountry("180"))
				termsText = activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_terms_detailed);
			else
				termsText = activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkbox_lieferando_termsconditions);
			// Turn the [rules_link] and [privacy_link] markers into links that open the dialogs
			String termsString1 = termsText.substring(termsText.indexOf("[rules_link]"), termsText.lastIndexOf("[rules_link]") + "[rules_link]".length());
			// Each substring covers the link text together with both markers around it, from the
			// first marker to the end of the last one.
			String termsString2 = termsText.substring(termsText.indexOf("[privacy_link]"), termsText.lastIndexOf("[privacy_link]") + "[privacy_link]".length());

			// Removing the markers and wrapping the rest in an anchor turns "[rules_link]the
			// rules[rules_link]" into "<a href=\"DISCLAIMER_DIALOG\">the rules</a>"; the href
			// values are keys that the link span receives through getURL.
			String termsString3 = "<a href=\"DISCLAIMER_DIALOG\">" + termsString1.replace("[rules_link]", "");
			termsString3 += "</a>";
			String termsString4 = "<a href=\"PRIVACYPOLICY_DIALOG\">" + termsString2.replace("[privacy_link]", "");
			termsString4 += "</a>";

			// The marked substrings are replaced with their anchors before the HTML is parsed.
			termsText = termsText.replace(termsString1, termsString3).replace(termsString2, termsString4);

			Spannable text;

			// From API 24 on, fromHtml needs an explicit flag; the legacy mode gives the same
			// result as the older single-argument call.
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				text = new SpannableString(Html.fromHtml(termsText, Html.FROM_HTML_MODE_LEGACY));
			} else {
				text = new SpannableString(Html.fromHtml(termsText));
			}
	        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
	        // Each parsed URLSpan is swapped for a LinkSpan over the same range, so a tap goes to
	        // LinkSpan with the dialog key instead of opening a web address.
	        for(URLSpan span : spans)
	        {
	            int start = text.getSpanStart(span);
	            int end = text.getSpanEnd(span);
	            LinkSpan linkSpan = new LinkSpan(span.getURL(), activity);
	            text.setSpan(linkSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            text.removeSpan(span);
	        }

			termsTextView.setText(text, TextView.BufferType.SPANNABLE);
			// The link movement method is needed for taps on the spans to reach their click
			// handlers.
			termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
			termsErrorTextView.setText(activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_terms_error));
		}
		
		// The order button description is set on every call, whether or not a country list is
		// present.
		contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_buy_button);
		contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_buy_hint);
		
		orderButton.setContentDescription(contentDescription);

        // With accessibility on, the hints include the mandatory or optional wording so screen
        // readers speak it, and the basket instructions block is made visible with its own
        // description.
        if (activity.isAccessibilityEnabled()) {
			name.setHint(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_name) + ". " + 
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
			email.setHint(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_email)  + ". " +
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
			phone.setHint(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_phone) + ". " +
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
			company.setHint(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_companyname)  + ". " +
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
			remarks.setHint(activity.getString(R.string.contact_page, R.string.delivery_section, R.string.delivery_remarks) + ". " +
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
			
			contentContainer.findViewById(R.id.blueBasketInstructions).setVisibility(View.VISIBLE);
			contentContainer.findViewById(R.id.blueBasketInstructions).setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_sidebar_section, R.string.accessibility_menu_basket_hint));
        }

	}

	/**
	 * Returns the user's saved addresses whose district node id equals districtId, in their stored
	 * order; it reads getVietnamDistrict on every address, so each address must have a district
	 * set.
	 */
	public ArrayList<Address> filterVietnamAddresses(String districtId) {
		ArrayList<Address> currentDistrictAddresses = new ArrayList<Address>();
		for (Address address : dataset.getUserInfo().getAddresses()) {
			if (address.getVietnamDistrict().getNodeId().equals(districtId)) {
				currentDistrictAddresses.add(address);
			}
		}
		return currentDistrictAddresses;
	}

	/**
	 * Configures the address section for the current country code: an optional saved-address
	 * spinner, the street, postcode and city fields, and the country's extra fields. It also binds
	 * the role aliases that getEditText and getFocussedEditText use, so it has to run again
	 * whenever the country changes.
	 */
	public void initAddressFields() {
		String countryCode = dataset.getCurrentCountry().getCountryCode();
		String addressString = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_address);
		// Country "180" uses a different label for the street field; every other country uses the
		// plain address label.
		if (countryCode.equals("180"))
			addressString = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_streetname_and_housenumber);
		
		
		// The saved-address spinner is reset on every call, so a logged-out user or a restaurant
		// that uses a polygon does not keep a stale adapter or listener.
		addressSpinner.setVisibility(View.GONE);
        addressSpinner.setAdapter(null);
        addressSpinner.setOnItemSelectedListener(null);
        addressSpinner.setContentDescription(null);
		
		// Saved addresses are offered only to a logged-in user and only when the restaurant's
		// polygon status is NO_POLYGON.
		if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn() && restaurant.getPolygonStatus() == Restaurant.PolygonStatus.NO_POLYGON) {
			ArrayList<String> addresses = generateAddresses();

            // With the spinner shown, the street field gets a null label.
            addressString = null;
			addressSpinner.setVisibility(View.VISIBLE);

			// The adapter's list starts with the "add address" entry, and the label counts only
			// saved addresses, so a list of four entries is labelled with three available.
			TakeawayLabelSpinnerAdapter adapter = getAddressAdapter(addresses, getSpinnerLabel(addresses.size()));

			String spinnerLabel = getSpinnerLabel(addresses.size());
	        addressSpinner.setAdapter(adapter);
			String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_address_button);
			contentDescription += ", " + addressSpinner.getSelectedItem();
			contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_address_hint);

			addressSpinner.setContentDescription(contentDescription);

	        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        	// Counter local to this listener instance; the first onItemSelected call, which
	        	// the spinner makes on its own after an adapter is set, is ignored, and only later
	        	// calls count as user choices.
	        	int check = 0;
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            	check++;
	            	if (check > 1) {
	            		if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn() && dataset.getUserInfo().getAddresses() != null) {
	            			// Any new choice first clears the residence-specific fields, so values
	            			// from the previous address don't remain.
	            			resetResidentFields();
	            			
		            		// Position 0 is the "add address" entry, and choosing it clears the
		            		// activity's address.
		            		if (pos == 0) {
		            			((ContactFormActivity)activity).setAddress(null);
		            		}
		            		else {
								ArrayList<Address> addresses = dataset.getUserInfo().getAddresses();
								if (dataset.isCountry("239")) {
									// For country "239" the list is narrowed to the current
									// district, matching the entries generateAddresses built for
									// the spinner, so pos - 1 indexes the same order.
									addresses = filterVietnamAddresses(dataset.getCurrentVietnamDistrict().getNodeId());
								}

				    			// Position 0 is the "add address" entry, so the spinner position
				    			// is one ahead of the address list; pos - 1 indexes the list.
				    			Address address = addresses.get(pos - 1);

				    			if (address != null)
				    				((ContactFormActivity)activity).setAddress(address);
		            		}

		            		String contentDescription = "";

							contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_address_button);
							// pos is the adapter position of the chosen entry.
							contentDescription += ", " + adapter.getItem(pos);
							contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_address_hint);
							// The "$available" placeholder is replaced with the count label
							// computed once when the spinner was built.
							contentDescription += " ." + activity.getString(R.string.checkout_section, R.string.address_section, R.string.address_available).replace("$available", spinnerLabel);

			            	addressSpinner.setContentDescription(contentDescription);
	            		}
	            	}
	            }
	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	        });
	        
	        // A restored selection is applied after layout through post; the listener may treat
	        // the resulting callback as a user choice, since it is not the first.
	        if (selectedAddress > 0) {
	        	final int finalIndex = selectedAddress;

	        	addressSpinner.post(new Runnable()
	            {
	                public void run()
	                {
	                	addressSpinner.setSelection(finalIndex);
	                }
	            });
	        }
		}
		
		// Country 239 has its own address layout
		if (!countryCode.equals("239")) {
			// For every country except "239", street, postcode and city follow each other in the
			// field chain; the postcode has no error text of its own, because its validation
			// message is set by the listeners in resetTexts.
			address.initEditText(addressString, true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error), postcode);
			postcode.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), "", city);
			
			// The tablet layout wraps each spinner and its label in one container, so hiding the
			// container is enough; the phone layout hides the spinners and labels one by one.
			if (activity.isTablet()) {
				citySpinnerLayout.setVisibility(View.GONE);
				districtSpinnerLayout.setVisibility(View.GONE);
				residenceSpinnerLayout.setVisibility(View.GONE);
			} else {
				citySpinner.setVisibility(View.GONE);
				districtSpinner.setVisibility(View.GONE);
				residenceSpinner.setVisibility(View.GONE);
				
				citySpinnerLabel.setVisibility(View.GONE);
				districtSpinnerLabel.setVisibility(View.GONE);
				residenceSpinnerLabel.setVisibility(View.GONE);
			}
			
			// With POLYGON_DELIVERY the street, postcode and city are locked; the code doesn't
			// fill them here.
			if (restaurant.getPolygonStatus() == Restaurant.PolygonStatus.POLYGON_DELIVERY) {
				address.disable();
				postcode.disable();
				city.disable();
			}

            if (activity.isAccessibilityEnabled()) {
                address.setHint(activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_address_button) + ". " +
                		activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
                postcode.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_postcode) + ". " + 
        				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
            }
		}

		// The remaining branches differ only in which extra fields they show, what each one is
		// called, which role alias it is bound to, and the order of the chain; the last field in
		// each chain points at the name field.
		if (countryCode.equals("1")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), name);

			// Country "1" has no extra address fields, and city leads straight to name.
			setExtraAddressesVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
	        if (activity.isAccessibilityEnabled()) {
				city.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city)  + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
	        }
		} else if (countryCode.equals("2") || countryCode.equals("3")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), extraAddress2);
			
			// The delivery area field is shown only when the current delivery area has a non-empty
			// name. On tablets the second slot is INVISIBLE rather than GONE, so it keeps its
			// space in the layout.
			if (dataset.getCurrentDeliveryArea() != null && dataset.getCurrentDeliveryArea().getName() != null && dataset.getCurrentDeliveryArea().getName().length() > 0) {
				if (activity.isTablet())
					setExtraAddressesVisibility(View.VISIBLE, View.INVISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
				else
					setExtraAddressesVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
			}
			else {
				setExtraAddressesVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
			}
			
			// Country "2", unless isLieferserviceDE is true, also gets an optional floor field in
			// extraAddress3.
			if (countryCode.equals("2") && !dataset.isLieferserviceDE()) {
				extraAddress1.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_delivery_area), false, 
		    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress3);
				extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor), false, 
		    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
				floor = extraAddress3;
				extraAddress3.setVisibility(View.VISIBLE);
			}
			else {
				extraAddress1.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_delivery_area), false, 
		    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", name);
			}
			
			// The delivery area is shown but cannot be edited; deliveryArea is the alias that
			// getEditText returns for EDIT_DELIVERYAREA.
			extraAddress1.disable();
			deliveryArea = extraAddress1;

            if (activity.isAccessibilityEnabled()) {
                city.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city)  + ". " + 
    	        		activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
                extraAddress1.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_delivery_area)  + ". " + 
		        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		} else if (countryCode.equals("4")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), extraAddress1);
			
			extraAddress1.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_flatnumber), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress2);
			// For country "4", extraAddress1 is the flat number and extraAddress2 the house name;
			// both are optional.
			flatNumber = extraAddress1;
			
			extraAddress2.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_housename), false,
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", name);
			houseName = extraAddress2;

			setExtraAddressesVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
			
            if (activity.isAccessibilityEnabled()) {
				city.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city)  + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
				extraAddress1.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_flatnumber)  + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
				extraAddress2.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_housename)  + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		} else if (countryCode.equals("5")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), extraAddress1);
			extraAddress1.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_entrance), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress2);
			// For country "5", extraAddress1 to extraAddress3 are entrance, floor (bound to the
			// stock alias) and door.
			entrance = extraAddress1;
			extraAddress2.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress3);
			stock = extraAddress2;
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_door), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", name);
			door = extraAddress3;
			
			// As above, an INVISIBLE slot on tablets keeps the fourth field's space.
			if (activity.isTablet())
				setExtraAddressesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.GONE, View.GONE);
			else
				setExtraAddressesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

            if (activity.isAccessibilityEnabled()) {
            	city.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city)  + ". " + 
		        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
                extraAddress1.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_entrance) + ". " + 
        					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
		        extraAddress2.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor) + ". " + 
		        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
		        extraAddress3.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_door) + ". " + 
        					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		} else if (countryCode.equals("6")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), name);

			setExtraAddressesVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            if (activity.isAccessibilityEnabled()) {
		        city.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city)  + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
            }
		} else if (countryCode.equals("8")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), extraAddress1);


			// For country "8", extraAddress1 to extraAddress5 carry house name, flat number,
			// access code, intercom and floor, with the sixth slot kept only on tablets.
			extraAddress1.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_housename), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress2);
			houseName = extraAddress1;
			
			extraAddress2.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_flatnumber), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress3);
			flatNumber = extraAddress2;
			
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_access_code), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
			accesscode = extraAddress3;
			
			extraAddress4.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_intercom), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress5);
			intercom = extraAddress4;
			
			extraAddress5.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", name);
			floor = extraAddress5;
			
			if (activity.isTablet())
				setExtraAddressesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
			else
				setExtraAddressesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
			
            if (activity.isAccessibilityEnabled()) {
				city.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city) + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
				extraAddress1.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_housename) + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
				extraAddress2.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_flatnumber) + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
				extraAddress3.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_access_code) + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
				extraAddress4.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_intercom) + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
				extraAddress5.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor)  + ". " + 
	        			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		} else if (countryCode.equals("180")) {
			city.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_city), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_city_error), extraAddress1);
			// For country "180", flat number, access code and floor fill extraAddress1 to
			// extraAddress3, with no extra accessibility hints in this branch.
			extraAddress1.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_flatnumber), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress2);
			flatNumber = extraAddress1;
			extraAddress2.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_access_code), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress3);
			accesscode = extraAddress2;
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor), false, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
			floor = extraAddress3;
			setExtraAddressesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
		} else if (countryCode.equals("239")) {
			// Country "239" relabels the street field and chains it to the ward field.
			address.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_street), true, 
	    			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
	    			activity.getString(R.string.contact_page, R.string.address_section, R.string.address_no_address_error), extraAddress2);
			// Postcode and city are hidden, because the city and district come from read-only
			// spinners.
			postcode.setVisibility(View.GONE);
			city.setVisibility(View.GONE);
			extraAddress2.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_ward), false, 
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress3);
			
			ward = extraAddress2;
			

			String label = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_city);
			citySpinnerLabel.setText(label);
			ArrayList<String> cities = new ArrayList<String>();
			// The city and district spinners each hold only the current node name and are
			// disabled, so they display the choice without allowing a change.
			cities.add(dataset.getCurrentVietnamCity().getNodeName());
			
			label = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_district);
			districtSpinnerLabel.setText(label);
			ArrayList<String> districts = new ArrayList<String>();
			districts.add(dataset.getCurrentVietnamDistrict().getNodeName());
			
			label = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence);
			residenceSpinnerLabel.setText(label);
			ArrayList<String> residences = new ArrayList<String>();
			// Builds translated labels in the same order as dataset.getResidences, so a spinner
			// position is also an index into that list; an unknown key gets the house label.
			for (String residence : dataset.getResidences()) {
				if (residence.equals("house"))
					residences.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence_house));
				else if (residence.equals("apartment"))
					residences.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence_apartment));
				else if (residence.equals("hotel"))
					residences.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence_hotel));
				else if (residence.equals("office"))
					residences.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence_office));
				else if (residence.equals("compound"))
					residences.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence_compound));
				else
					residences.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_residence_house));
			}
			
			// Read before the new adapter is set, so a previous selection can be restored further
			// down.
			int lastPostion = residenceSpinner.getLastVisiblePosition();
			
			residenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        	// The first onItemSelected call, which comes from setting the adapter, is ignored,
	        	// as with the address spinner.
	        	int count = 0;
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					count++;
	            	if (count > 1) {
	            		String residence = dataset.getResidences().get(position);
	            		
	            		// Only a real change of residence type rebuilds the fields; the blank
	            		// Address gives switchResident empty strings, so the fields that become
	            		// visible start empty.
	            		if (!selectedResidence.equals(residence)) {
		            		Address address = new Address();
							address.setApartmentName("");
							address.setHotelName("");
							address.setBuildingName("");
							address.setRoomNumber("");
							address.setFloor("");
							address.setCompoundAddress("");
							address.setCompoundName("");
							
		            		switchResident(residence, address);
	            		}
	            	}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			citySpinner.setAdapter(getSpinnerAdapter(cities, false));
			citySpinner.setEnabled(false);
			districtSpinner.setAdapter(getSpinnerAdapter(districts, false));
			districtSpinner.setEnabled(false);
			residenceSpinner.setAdapter(getSpinnerAdapter(residences, true));
			
			// Restores the earlier residence after layout, but only when that position still
			// exists in the residence list.
			if (lastPostion > -1 && lastPostion < dataset.getResidences().size())
				setSelectedResidence(dataset.getResidences().get(lastPostion), null);
			
			// Of the extra fields, only ward (extraAddress2) is shown at first; switchResident
			// shows the others as needed.
			setExtraAddressesVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

            if (activity.isAccessibilityEnabled()) {
		      	extraAddress2.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_ward) + ". " + 
	      			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		}
	}

	/**
	 * Returns the spinner entries, with "add address" first and then each usable saved address
	 * formatted for the current country, and sets selectedAddress to the position of the address
	 * the activity has marked as selected. For example, with three saved addresses where the
	 * second is selected, it returns four entries and selectedAddress becomes 2.
	 */
	private ArrayList<String> generateAddresses() {
		ArrayList<String> addresses = new ArrayList<String>();
		addresses.add(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_add_address));
		
		if (dataset.getUserInfo().getAddresses() != null && dataset.getUserInfo().getAddresses().size() > 0) {
			int i = 1;
			
			for (Address address : dataset.getUserInfo().getAddresses()) {
				String addressString = address.getFormattedAddress(dataset.getCurrentCountry().getCountryCode(), true);
				
				// The counter i grows only for addresses that are actually added, so
				// selectedAddress always matches a spinner position even when the "239" filter
				// skips some.
				if (!dataset.isCountry("239")) {
    				addresses.add(addressString);
				
	    			if (((ContactFormActivity)activity).getSelectedAddressId() != null && ((ContactFormActivity)activity).getSelectedAddressId().equals(address.getId())) {
	    				selectedAddress = i;
	    			}
    			
	    			i++;
				}
				// Only addresses in the current city and district
				else if (address.getVietnamCity() != null && address.getVietnamDistrict() != null 
           				 && address.getVietnamCity().getNodeId().equals(dataset.getCurrentVietnamCity().getNodeId())
           				 && address.getVietnamDistrict().getNodeId().equals(dataset.getCurrentVietnamDistrict().getNodeId())) {
    				addresses.add(addressString);
    			
	    			if (((ContactFormActivity)activity).getSelectedAddressId() != null && ((ContactFormActivity)activity).getSelectedAddressId().equals(address.getId())) {
	    				selectedAddress = i;
	    			}

	    			i++;
				}
			}
		}
		
		return addresses;
	}
	
	/**
	 * Builds the count label from the full list size minus the "add address" entry. With four
	 * entries a phone gets " (3)", and a tablet gets its localized template with "$available"
	 * replaced by 3.
	 */
	private String getSpinnerLabel(int size) {
		String spinnerLabel = " ($available)";
		if (activity.isTablet())
			spinnerLabel = activity.getString(R.string.contact_page, R.string.address_section, R.string.address_available);
		spinnerLabel = spinnerLabel.replace("$available", Integer.toString(size - 1));
		
		return spinnerLabel;
	}
	
	/**
	 * The arrow flag picks between the selected-item layout with or without a dropdown arrow; the
	 * disabled city and district spinners use the arrowless one.
	 */
	private TakeawaySpinnerAdapter getSpinnerAdapter(ArrayList<String> items, boolean arrow) {
		
		TakeawaySpinnerAdapter spinnerAdapter;
		
		if (activity.isTablet())
			spinnerAdapter = new TakeawaySpinnerAdapter(activity, arrow ? R.layout.takeaway_spinner_black_selected_tablet : R.layout.takeaway_spinner_black_selected_no_arrow_tablet, 
					R.layout.takeaway_spinner_black_dropdown_tablet, items);
		else 
			spinnerAdapter = new TakeawaySpinnerAdapter(activity, arrow ? R.layout.takeaway_spinner_black_selected : R.layout.takeaway_spinner_black_selected_no_arrow, 
					R.layout.takeaway_spinner_black_dropdown, items);
			
		return spinnerAdapter;
	}
	
	/**
	 * Same phone and tablet split as getSpinnerAdapter, but the selected-item view also shows the
	 * count label.
	 */
	private TakeawayLabelSpinnerAdapter getAddressAdapter(ArrayList<String> addresses, String spinnerLabel) {
		
		TakeawayLabelSpinnerAdapter addressAdapter;
		
		if (activity.isTablet()) {
			addressAdapter = new TakeawayLabelSpinnerAdapter(activity, R.layout.takeaway_spinner_address_tablet, R.layout.takeaway_spinner_black_dropdown_tablet, 
					addresses, spinnerLabel);
		} else {
			addressAdapter = new TakeawayLabelSpinnerAdapter(activity, R.layout.takeaway_spinner_address, R.layout.takeaway_spinner_black_dropdown, 
					addresses, spinnerLabel);
		}
		
		return addressAdapter;
	}
	
	/**
	 * Sets the visibility of all six extra fields in one call, in order from extraAddress1 to
	 * extraAddress6.
	 */
	private void setExtraAddressesVisibility(int extraAdd1,int extraAdd2,int extraAdd3,int extraAdd4,int extraAdd5,int extraAdd6) {
		extraAddress1.setVisibility(extraAdd1);
		extraAddress2.setVisibility(extraAdd2);
		extraAddress3.setVisibility(extraAdd3);
		extraAddress4.setVisibility(extraAdd4);
		extraAddress5.setVisibility(extraAdd5);
		extraAddress6.setVisibility(extraAdd6);
	}
	
	/**
	 * For country "239" only, this sets the residence spinner back to its first entry, empties and
	 * hides extraAddress3 to extraAddress6, and sets the residence aliases to null, so getEditText
	 * returns null for those ids until switchResident binds them again. The check reads
	 * getCountryLocal, not getCountryCode.
	 */
	private void resetResidentFields() {
		
		if (dataset.getCurrentCountry() != null && dataset.getCurrentCountry().getCountryLocal().equals("239")) {
			residenceSpinner.setSelection(0);
			
			if (extraAddress3 != null) {
				extraAddress3.setText("");
				extraAddress3.setVisibility(View.GONE);
			}
			if (extraAddress4 != null) {
				extraAddress4.setText("");
				extraAddress4.setVisibility(View.GONE);
			}
			if (extraAddress5 != null) {
				extraAddress5.setText("");
				extraAddress5.setVisibility(View.GONE);
			}
			if (extraAddress6 != null) {
				extraAddress6.setText("");
				extraAddress6.setVisibility(View.GONE);
			}

			if (apartmentname != null)
				apartmentname = null;
			if (floor != null)
				floor = null;
			if (roomnumber != null)
				roomnumber = null;

			if (hotelname != null)
				hotelname = null;

			if (buildingname != null)
				buildingname = null;

			if (compoundname != null)
				compoundname = null;

			if (compoundadress != null)
				compoundadress = null;
		}
	}
	
	/**
	 * Shows and labels the fields for one residence key and binds its aliases to them. Apartment
	 * and office use three fields, hotel and compound use two, and house or an unknown key uses
	 * none. Values from a non-null address are copied into the newly bound fields. Aliases that
	 * the chosen type doesn't use are set to null, so getEditText and getFocussedEditText ignore
	 * them.
	 */
	private void switchResident(String residence, Address address) {
		
		if (residence.equals("house")) {
			extraAddress3.setVisibility(View.GONE);
			extraAddress4.setVisibility(View.GONE);
			extraAddress5.setVisibility(View.GONE);
			extraAddress6.setVisibility(View.GONE);
			
			apartmentname = null;
			floor = null;
			roomnumber = null;
			hotelname = null;
			buildingname = null;
			compoundadress = null;
			compoundname = null;
		}
		else if (residence.equals("apartment")) {
			extraAddress3.setVisibility(View.VISIBLE);
			extraAddress4.setVisibility(View.VISIBLE);
			extraAddress5.setVisibility(View.VISIBLE);
			
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_apartment_name), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
			apartmentname = extraAddress3;
			extraAddress4.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), " ", extraAddress5);
			floor = extraAddress4;
			extraAddress5.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_room_number), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", name);
			roomnumber = extraAddress5;
			
			// A tablet keeps the unused sixth slot's space with INVISIBLE; a phone removes it.
			if (activity.isTablet())
				extraAddress6.setVisibility(View.INVISIBLE);
			else
				extraAddress6.setVisibility(View.GONE);
			
			// Fields are filled only for values the address actually has; a null value leaves the
			// field as it was.
			if (address != null) {
				if (address.getApartmentName() != null)
					apartmentname.setText(address.getApartmentName());
				if (address.getFloor() != null)
					floor.setText(address.getFloor());
				if (address.getRoomNumber() != null)
					roomnumber.setText(address.getRoomNumber());
			}
			
			hotelname = null;
			buildingname = null;
			compoundadress = null;
			compoundname = null;

            if (activity.isAccessibilityEnabled()) {
      	    	extraAddress3.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_apartment_name) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
      	    	extraAddress4.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
      	    	extraAddress5.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_room_number) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		}
		else if (residence.equals("hotel")) {
			extraAddress3.setVisibility(View.VISIBLE);
			extraAddress4.setVisibility(View.VISIBLE);
			
			// Hotel uses extraAddress3 for the hotel name and extraAddress4 for the room number,
			// and hides the other two slots.
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_hotel_name), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
			hotelname = extraAddress3;
			extraAddress4.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_room_number), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), " ", name);
			roomnumber = extraAddress4;
			
			extraAddress5.setVisibility(View.GONE);
			extraAddress6.setVisibility(View.GONE);
			
			if (address != null) {
				
				if (address.getHotelName() != null)
					hotelname.setText(address.getHotelName());
				if (address.getRoomNumber() != null)
					roomnumber.setText(address.getRoomNumber());
			}
			
			apartmentname = null;
			floor = null;
			buildingname = null;
			compoundadress = null;
			compoundname = null;

			if (activity.isAccessibilityEnabled()) {
				extraAddress3.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_hotel_name) + ". " + 
	      			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
	      		extraAddress4.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_room_number) + ". " + 
	      			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
			}
		}
		else if (residence.equals("office")) {
			extraAddress3.setVisibility(View.VISIBLE);
			extraAddress4.setVisibility(View.VISIBLE);
			extraAddress5.setVisibility(View.VISIBLE);
			
			// Office uses the same three slots as apartment, but the first one is the building
			// name.
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_building_name), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
			extraAddress4.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), " ", extraAddress5);
			extraAddress5.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_room_number), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", name);
			
			buildingname = extraAddress3;
			floor = extraAddress4;
			roomnumber = extraAddress5;
			
			if (address != null) {
				if (address.getBuildingName() != null)
					buildingname.setText(address.getBuildingName());
				if (address.getFloor() != null)
					floor.setText(address.getFloor());
				if (address.getRoomNumber() != null)
					roomnumber.setText(address.getRoomNumber());
			}
			
			if (activity.isTablet())
				extraAddress6.setVisibility(View.INVISIBLE);
			else
				extraAddress6.setVisibility(View.GONE);
			
			apartmentname = null;
			hotelname = null;
			compoundadress = null;
			compoundname = null;

			if (activity.isAccessibilityEnabled()) {
      	    	extraAddress3.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_building_name) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
      	    	extraAddress4.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_floor) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
      	    	extraAddress5.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_room_number) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		}
		else if (residence.equals("compound")) {
			extraAddress3.setVisibility(View.VISIBLE);
			extraAddress4.setVisibility(View.VISIBLE);
			
			// Compound uses extraAddress3 for the compound name and extraAddress4 for its address.
			extraAddress3.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_compound_name), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), "", extraAddress4);
			extraAddress4.initEditText(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_compound_address), false,
					activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field), " ", name);
			
			compoundname = extraAddress3;
			compoundadress = extraAddress4;
			
			if (address != null) {
				if (address.getCompoundAddress() != null)
					compoundadress.setText(address.getCompoundAddress());
				if (address.getCompoundName() != null)
					compoundname.setText(address.getCompoundName());
			}
			
			extraAddress5.setVisibility(View.GONE);
			extraAddress6.setVisibility(View.GONE);
			
			apartmentname = null;
			floor = null;
			roomnumber = null;
			hotelname = null;
			buildingname = null;
 
			if (activity.isAccessibilityEnabled()) {
      	    	extraAddress3.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_compound_name) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
      	    	extraAddress4.setHint(activity.getString(R.string.contact_page, R.string.address_section, R.string.address_vietnam_compound_address) + ". " + 
          			activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_optional_field));
            }
		}
		else {
			extraAddress3.setVisibility(View.GONE);
			extraAddress4.setVisibility(View.GONE);
			extraAddress5.setVisibility(View.GONE);
			extraAddress6.setVisibility(View.GONE);
			
			apartmentname = null;
			floor = null;
			roomnumber = null;
			hotelname = null;
			buildingname = null;
			compoundadress = null;
			compoundname = null;
		}
		
		// Recorded last, so the residence listener can tell a repeated choice from a new one.
		selectedResidence = residence;
	}
	
	/**
	 * Current vertical scroll offset of the form, in pixels.
	 */
	public int getScrollPosition() {
		return scrollView.getScrollY();
	}
	
	/**
	 * The scroll is posted so it runs after the next layout pass, when the content height is
	 * known; it is skipped if the activity is finishing or the content has been detached by then.
	 */
	public void setListPosition(final int position) {
		scrollView.post(new Runnable() {
		    public void run() {
		    	if (!activity.isFinishing() && ContactFormContent.this.isAdded()) {
		    		scrollView.scrollTo(0, position);
		    	}
		    } 
		});
	}
	
	@Override
	public void stopScrolling() {
    	// A zero-distance smooth scroll stops a fling that is still running.
    	scrollView.smoothScrollBy(0, 0);
	}
	
	@Override
	public void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}

	/**
	 * A null value is written as an empty string. When doShowErrors is false, any error raised by
	 * the text change is cleared again, so filled-in values don't show errors at once.
	 */
	public void setEditTextValue(int id, String value, boolean doShowErrors) {
		if (getEditText(id) != null) {
			getEditText(id).setText(value == null ? "" : value);
			if (!doShowErrors)
				getEditText(id).removeError();
		}
	}
	
	/**
	 * An id with no bound view returns an empty string rather than null.
	 */
	public String getEditTextValue(int id) {
		if (getEditText(id) != null)
			return getEditText(id).getText().toString();
		else
			return "";
	}
	
	public void setCheckBoxValue(int id, boolean value) {
		if (getCheckBox(id) != null)
			getCheckBox(id).setChecked(value);
	}
	
	public boolean getCheckBoxValue(int id) {
		if (getCheckBox(id) != null)
			return getCheckBox(id).isChecked();
		else
			return false;
	}

	/**
	 * Ignores keys that aren't in dataset.getResidences. Otherwise, after layout, it selects the
	 * matching position and applies the field layout with the given address's values.
	 */
	public void setSelectedResidence(final String residence, final Address address) {
		if (residenceSpinner != null) {
			if (dataset.getResidences().contains(residence)) {
				residenceSpinner.post(new Runnable() {
					public void run() {
						residenceSpinner.setSelection(dataset.getResidences().indexOf(residence));
						switchResident(residence, address);
					}
				});
			}
		}
	}
	
	public String getSelectedResidence() {
		return selectedResidence;
	}
	
	public void hideEditText(int id) {
		if (getEditText(id) != null) {
			getEditText(id).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resolves an id to the view currently bound to that role. An unknown id, EDIT_DELIVERYTIME,
	 * or a role the current country or residence type doesn't use returns null, and every public
	 * caller checks for that.
	 */
	private TakeawayEditText getEditText(int id) {
		TakeawayEditText field = null;
		
		switch (id) {
			case EDIT_ADDRESS:
				field = address;
			break;
			case EDIT_POSTCODE:
				field = postcode;
			break;
			case EDIT_CITY:
				field = city;
			break;
			case EDIT_DELIVERYAREA:
				field = deliveryArea;
			break;
			case EDIT_HOUSENAME:
				field = houseName;
			break;
			case EDIT_FLATNUMBER:
				field = flatNumber;
			break;
			case EDIT_ENTRANCE:
				field = entrance;
			break;
			case EDIT_STOCK:
				field = stock;
			break;
			case EDIT_DOOR:
				field = door;
			break;
			case EDIT_FLOOR:
				field = floor;
			break;
			case EDIT_ACCESSCODE:
				field = accesscode;
			break;
			case EDIT_INTERCOM:
				field = intercom;
			break;
			case EDIT_WARD:
				field = ward;
			break;
			case EDIT_APARTMENTNAME:
				field = apartmentname;
			break;
			case EDIT_HOTELNAME:
				field = hotelname;
			break;
			case EDIT_ROOMNUMBER:
				field = roomnumber;
			break;
			case EDIT_BUILDINGNAME:
				field = buildingname;
			break;
			case EDIT_COMPOUNDADRESS:
				field = compoundadress;
			break;
			case EDIT_COMPOUNDNAME:
				field = compoundname;
			break;

			
			case EDIT_COMPANYNAME:
				field = company;
			break;
			case EDIT_NAME:
				field = name;
			break;
			case EDIT_PHONE:
				field = phone;
			break;
			case EDIT_EMAIL:
				field = email;
			break;

			case EDIT_REMARKS:
				field = remarks;
			break;

			case EDIT_VOUCHER_CODE:
				field = voucherCode;
			break;
		}
		
		return field;
	}
	
	/**
	 * Returns null for ids that aren't checkbox ids, so setCheckBoxValue ignores them and
	 * getCheckBoxValue returns false.
	 */
	private ToggleButton getCheckBox(int id) {
		ToggleButton field = null;
		
		switch (id) {
			case CHECK_SIGNUP:
				field = newsLetter;
			break;
			case CHECK_KEEP_INFORMED:
				field = foodTracker;
			break;
			case CHECK_REMARKS:
				field = remarkSaver;
			break;
			case CHECK_RECURRING_PAYMENT:
				field = recurringPaymentSaver;
			break;
			case CHECK_TERMS:
				field = termsToggleButton;
			break;
		}
		
		return field;
	}
	
	/**
	 * Returns the id of the first focused field in the order checked here, or -1 when none has
	 * focus. The address roles are checked before the contact fields, and name, phone, email and
	 * remarks are read without null checks, because initLayout always binds them.
	 */
	public int getFocussedEditText() {
		if (address != null && address.hasFocus())
			return EDIT_ADDRESS;
		else if (postcode != null && postcode.hasFocus())
			return EDIT_POSTCODE;
		else if (city != null && city.hasFocus())
			return EDIT_CITY;
		else if (deliveryArea != null && deliveryArea.hasFocus())
			return EDIT_DELIVERYAREA;
		else if (flatNumber != null && flatNumber.hasFocus())
			return EDIT_FLATNUMBER;
		else if (houseName != null && houseName.hasFocus())
			return EDIT_HOUSENAME;
		else if (entrance != null && entrance.hasFocus())
			return EDIT_ENTRANCE;
		else if (stock != null && stock.hasFocus())
			return EDIT_STOCK;
		else if (door != null && door.hasFocus())
			return EDIT_DOOR;
		else if (floor != null && floor.hasFocus())
			return EDIT_FLOOR;
		else if (accesscode != null && accesscode.hasFocus())
			return EDIT_ACCESSCODE;
		else if (intercom != null && intercom.hasFocus())
			return EDIT_INTERCOM;
		else if (ward != null && ward.hasFocus())
			return EDIT_WARD;
		else if (apartmentname != null && apartmentname.hasFocus())
			return EDIT_APARTMENTNAME;
		else if (roomnumber != null && roomnumber.hasFocus())
			return EDIT_ROOMNUMBER;
		else if (hotelname != null && hotelname.hasFocus())
			return EDIT_HOTELNAME;
		else if (buildingname != null && buildingname.hasFocus())
			return EDIT_BUILDINGNAME;
		else if (compoundname != null && compoundname.hasFocus())
			return EDIT_COMPOUNDNAME;
		else if (compoundadress != null && compoundadress.hasFocus())
			return EDIT_COMPOUNDADRESS;

		else if (company != null && company.hasFocus())
			return EDIT_COMPANYNAME;
		else if (name.hasFocus())
			return EDIT_NAME;
		else if (phone.hasFocus())
			return EDIT_PHONE;
		else if (email.hasFocus())
			return EDIT_EMAIL;

		else if (remarks.hasFocus())
			return EDIT_REMARKS;
		
		return -1;
	}
	
	/**
	 * Scrolls to the field the activity flags, leaving a 10 dp margin above it, and focuses it.
	 * For CHECK_TERMS it only scrolls and shows the terms error. For EDIT_DELIVERYTIME it scrolls
	 * to the time spinner, and because getEditText returns null for that id, nothing more happens.
	 */
	public void setFocussedEditText(int id) {
		if (id == CHECK_TERMS) {
			scrollView.smoothScrollTo(0, getPositionInContainer(termsToggleButton) - Tools.dpToPx(10, displayMetrics));
			termsErrorTextView.setVisibility(View.VISIBLE);
		}
		else {
			if (id == EDIT_DELIVERYTIME) {
				scrollView.smoothScrollTo(0, getPositionInContainer(timeSpinner) - Tools.dpToPx(10, displayMetrics));
			}
	
			if (getEditText(id) != null) {
				
				if (id != EDIT_VOUCHER_CODE) {
					// Forces the soft keyboard open for every field except the voucher code.
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,  0);
				}
				
				scrollView.smoothScrollTo(0,  getPositionInContainer(getEditText(id)) - Tools.dpToPx(10, displayMetrics));
				getEditText(id).setFocus();
				// Writes back the trimmed text with errors allowed, so the field's validation runs
				// again on the cleaned value.
				setEditTextValue(id, getEditTextValue(id).trim(), true);
			}
		}
	}
	
	/**
	 * Adds up each view's top offset up through its parents until it reaches contentContainer or a
	 * view with no parent. A field 40 px down its row, with the row 300 px down the container,
	 * gives 340.
	 */
	private int getPositionInContainer(View v) {
		if (v.getId()!=R.id.contentContainer && v.getParent()!=null) {
			int top = v.getTop();
			return top + getPositionInContainer((View) v.getParent());
		} else {
			return 0;
		}
	}
	
	/**
	 * Fills the time spinner and selects the first entry equal to selectedDeliveryTime, keeping
	 * position 0 if none matches. The listener is attached after that selection, and the error and
	 * description are set once directly, so they are right even before any callback.
	 */
	public void setDeliveryTimes(ArrayList<String> delivery_times, final String selectedDeliveryTime) {
		timeSpinner.setAdapter(getSpinnerAdapter(delivery_times, true));
		
		for (int i = 0; i < delivery_times.size(); i++) {
			if (delivery_times.get(i).equals(selectedDeliveryTime)) {
				timeSpinner.setSelection(i);
				break;
			}
		}
		
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	// An empty string from the activity means no error, and the error line is hidden;
            	// any other text is shown as the error.
            	String deliveryError = ((ContactFormActivity)activity).checkProductWithinDeliveryTime();

            	timeError.setText(deliveryError);
				if (deliveryError.length() != 0) {
					timeError.setVisibility(View.VISIBLE);
            	}
				else {
					timeError.setVisibility(View.GONE);
            	}

	    		String contentDescription = "";
        		// The wording depends on the ordering mode, with delivery using the delivery-time
        		// wording and every other mode the pickup-time wording.
        		contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section,
        				(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) ? R.string.accessibility_checkout_delivery_time_button : R.string.accessibility_checkout_pickup_time_button);
        		contentDescription += ", " + timeSpinner.getSelectedItem();
        		contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section,
        				(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) ? R.string.accessibility_checkout_delivery_time_hint : R.string.accessibility_checkout_pickup_time_hint);
	    		
	    		timeSpinner.setContentDescription(contentDescription);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
		String deliveryError = ((ContactFormActivity)activity).checkProductWithinDeliveryTime();

		timeError.setText(deliveryError);
		if (deliveryError.length() != 0) {
			timeError.setVisibility(View.VISIBLE);
		}
		else {
			timeError.setVisibility(View.GONE);
		}
		
		String contentDescription = "";
		contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section,
				(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) ? R.string.accessibility_checkout_delivery_time_button : R.string.accessibility_checkout_pickup_time_button);
		contentDescription += ", " + timeSpinner.getSelectedItem();
		contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section,
				(dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) ? R.string.accessibility_checkout_delivery_time_hint : R.string.accessibility_checkout_pickup_time_hint);
		
		timeSpinner.setContentDescription(contentDescription);
	}
	
	/**
	 * Returns an empty string when the spinner has no selection or no adapter.
	 */
	public String getSelectedDeliveryTime() {
		String result = (String)timeSpinner.getSelectedItem();
		if (result == null)
			result = "";
		
		return result;
	}
	
	/**
	 * Ignored until setDeliveryTimes has set an adapter.
	 */
	public void setSelectedDeliveryTimeIndex(int index) {
		if (timeSpinner != null && timeSpinner.getAdapter() != null)
			timeSpinner.setSelection(index);
	}

	/**
	 * Stores both lists, builds one selectable view per payment method for the device type, and
	 * marks the current method. paymentMethodsList must not be empty, because an id not in the
	 * list falls back to the first entry.
	 */
	public void setPaymentMethods(ArrayList<Pair<Integer, String>> paymentMethodsList, ArrayList<Pair<Integer, String>> paymentMethodsMessages, int currentPaymentMethod) {
		paymentMethods = paymentMethodsList;
		this.paymentMethodsMessages = paymentMethodsMessages;

		boolean found = false;
		for (Pair<Integer, String> paymentMethod : paymentMethods) {
			// Pair.first is an Integer, so == unboxes it and compares it with the int id by value.
			if (paymentMethod.first == currentPaymentMethod) {
				found = true;
				break;
			}
		}
		
		// Use first payment method if the selected one is not available
		if (!found)
			currentPaymentMethod = paymentMethods.get(0).first;

		ArrayList<Pair<String, String>> paymentList = new ArrayList<Pair<String, String>>();
		for (Pair<Integer, String> paymentMethod : paymentMethods) {
			int paymentId = paymentMethod.first;

			String paymentImage;
			// Maps each method id to a drawable resource id stored as a string; an id with no case
			// here shows the cash image.
			switch (paymentId) {
				case 0:
					paymentImage = Integer.toString(R.drawable.payment_cash);
				break;
				case 2:
					paymentImage = Integer.toString(R.drawable.payment_pin_home);
				break;
				case 6:
					// Method 6 uses a different card image for country "180".
					if (dataset.isCountry("180"))
						paymentImage = Integer.toString(R.drawable.payment_creditcard_pl);
					else
						paymentImage = Integer.toString(R.drawable.payment_creditcard);
				break;
				case 4:
					paymentImage = Integer.toString(R.drawable.payment_creditcard_home);
				break;
				case 3:
					paymentImage = Integer.toString(R.drawable.payment_ideal);
				break;
				case 15:
					paymentImage = Integer.toString(R.drawable.payment_sofort);
				break;
				case 16:
					paymentImage = Integer.toString(R.drawable.payment_mrcash);
				break;
				case 18:
					paymentImage = Integer.toString(R.drawable.payment_paypal);
				break;
				case 20:
					paymentImage = Integer.toString(R.drawable.payment_bancontact_home);
				break;
				case 30:
					paymentImage = Integer.toString(R.drawable.payment_android_pay);
				break;
				case 13:
					paymentImage = Integer.toString(R.drawable.payment_voucher);
				break;
				case 31:
					paymentImage = Integer.toString(R.drawable.payment_payu);
				break;
				default:
					paymentImage = Integer.toString(R.drawable.payment_cash);
				break;
			}

			String paymentName = paymentMethod.second;

			paymentList.add(new Pair<String, String>(paymentImage, paymentName));
		}
		
		if (activity.isTablet()) {
			// Tablet: square 88 dp logos in one row, each with a small right margin and vertical
			// padding; earlier logos are removed first, so repeated calls don't pile up.
			tabletPaymentLayout.removeAllViews();
			tabletPaymentMethods = new ArrayList<ImageView>();
			
			final int paymentImageSize = Tools.dpToPx(88, displayMetrics);
			final int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.small);
			
			for (int i = 0; i < paymentList.size(); i++) {
				ImageView paymentImageView = new ImageView(activity);
				
				paymentImageView.setImageResource(Integer.parseInt(paymentList.get(i).first));
				paymentImageView.setAdjustViewBounds(true);
				paymentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				// The id is captured per view, so each click handler selects its own method.
				final int paymentMethod = paymentMethods.get(i).first;
				paymentImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						paymentOnClickAction(paymentMethod);
					}
				});
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(paymentImageSize, paymentImageSize);
				layoutParams.setMargins(0, 0, paddingSize, 0);
				
				paymentImageView.setLayoutParams(layoutParams);
				paymentImageView.setPadding(0, paddingSize, 0, paddingSize);
				
				tabletPaymentLayout.addView(paymentImageView);
				
				tabletPaymentMethods.add(paymentImageView);
			}
		} else { // Phone
			// Phone: one inflated radio row per method, all starting unselected; the tag is what
			// getSelectedPaymentMethod reads.
			phonePaymentMethods = new ArrayList<View>();
			
			LinearLayout paymentMethodList = (LinearLayout)paymentContentContainer.findViewById(R.id.paymentMethodList);
			paymentMethodList.removeAllViews();
			
			for (int i = 0; i < paymentList.size(); i++) {
				View v = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.payment_method_radio_button, null);
				
				ImageView radioButton = (ImageView)v.findViewById(R.id.radioButton);
				TextView paymentMethodName = (TextView)v.findViewById(R.id.paymentMethodName);
				ImageView paymentMethodImage = (ImageView)v.findViewById(R.id.paymentMethodImage);
				
				radioButton.setImageResource(R.drawable.radio_button_normal);
				paymentMethodName.setText(paymentList.get(i).second);
				paymentMethodImage.setImageDrawable(activity.createScaledBitmap(Integer.parseInt(paymentList.get(i).first), R.dimen.small, R.dimen.small));
				v.setTag("unselected");

				
				paymentMethodList.addView(v);
				
				phonePaymentMethods.add(v);

				final int paymentMethod = paymentMethods.get(i).first;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						paymentOnClickAction(paymentMethod);
					}
				});
			}
		}

		// Marks the chosen method and shows its extra info; this must come after the view lists
		// are built, since fillPaymentInfo walks them.
		fillPaymentInfo(currentPaymentMethod);
	}

	/**
	 * Handles a user choice: resets the order button text, which method 30 may change, shows the
	 * method's info, asks the activity to update the basket, and for recurring-payment methods
	 * restores the saved checkbox state.
	 */
	private void paymentOnClickAction(final int paymentMethod) {
		orderButton.setText(activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_complete_order_charged).toUpperCase());
		
		fillPaymentInfo(paymentMethod);
		activity.updateBasket(false, false);
		
		if (((ContactFormActivity)activity).isRecurringPayment(paymentMethod)) {
			recurringPaymentSaver.setChecked(((ContactFormActivity)activity).retreiveRecurringCheckbox(paymentMethod));
			
			int recurringPaymentStatus = ((ContactFormActivity)activity).getRecurringPaymentValue(paymentMethod);
			
			// A negative status means it isn't known yet; the label is blanked and the activity is
			// asked to fetch it, and the label is expected to be filled later through
			// setRecurringPaymentSaverEnabled.
			if (recurringPaymentStatus < 0) {
				recurringPaymentLabel.setText("");
				((ContactFormActivity)activity).fetchRecurringPayment(paymentMethod);
			}
			else {
				setRecurringPaymentSaverEnabled(recurringPaymentStatus, paymentMethod);
			}
		}
	}

	/**
	 * Updates every payment-related view for one method id: voucher visibility, message text, the
	 * extra info block, the recurring-payment row, and the selected marker on the logos or radio
	 * rows.
	 */
	@SuppressLint("NewApi")
	private void fillPaymentInfo(int selectedPaymentMethod) {

		// The voucher field is hidden for payment methods 0, 20, 4 and 2
		if (restaurant.hasPaymentMethod(13)) {
			// Applies only when the restaurant accepts vouchers; otherwise the container keeps the
			// visibility set in initLayout.
			if (selectedPaymentMethod == 0
					|| selectedPaymentMethod == 20
					|| selectedPaymentMethod == 4
					|| selectedPaymentMethod == 2) {
				voucherContainer.setVisibility(View.GONE);
			}
			else {
				voucherContainer.setVisibility(View.VISIBLE);
			}
		}

		// Shows the first message whose id matches. When none matches, the previous message text
		// stays.
		for (Pair<Integer, String> paymentMessage : paymentMethodsMessages) {
			if (paymentMessage.first == selectedPaymentMethod) {
				paymentMethodMessage.setText(paymentMessage.second);
				break;
			}
		}

		// Hidden first, then shown again further down only for methods the activity reports as
		// recurring.
		recurringPaymentContainer.setVisibility(View.GONE);

		switch (selectedPaymentMethod) {
			case 0:
				// The arguments are, in order, info block, info label, payment parts spinner,
				// banks spinner and method message. Method 0 shows the cash-amount label and the
				// parts spinner in delivery mode, and only the message otherwise.
				if (dataset.getOrderingMode() == Dataset.ORDER_DELIVERY) {
					paymentInfoLabel.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_cash_amount));
					setPaymentComponentsVisibility(true, true, true, false, false);
				} else {
					setPaymentComponentsVisibility(true, false, false, false, true);
				}
				break;
			case 2:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 4:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 6:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 3:
				// Method 3 shows the label and the banks spinner and asks the activity to fetch
				// the bank list, which comes back through setBanks.
				setPaymentComponentsVisibility(true, true, false, true, true);
				paymentInfoLabel.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_ideal_banks));
				((ContactFormActivity) activity).fetchBanks();
				break;
			case 15:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 16:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 18:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 20:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			case 30:
				banksSpinner.setVisibility(View.GONE);
				setPaymentComponentsVisibility(true, false, false, false, true);

				// When the activity reports it is not ready, the order button and message switch
				// to the setup wording for this method.
				if (!((ContactFormActivity) activity).isReadyToAndroiPay()) {
					orderButton.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay_continue_button).toUpperCase());
					paymentMethodMessage.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_android_pay_set_up_android_pay));
				}
				break;
			case 31:
				setPaymentComponentsVisibility(true, false, false, false, true);
				break;
			default:
				// Unknown ids only hide the info block; the label, spinners and message keep their
				// previous visibility.
				paymentInfo.setVisibility(View.GONE);
				break;
		}

		// Recurring methods restore their stored checkbox state; for other methods it is unchecked
		// so it can't carry over.
		if (((ContactFormActivity) activity).isRecurringPayment(selectedPaymentMethod)) {
			recurringPaymentContainer.setVisibility(View.VISIBLE);
			recurringPaymentSaver.setChecked(((ContactFormActivity) activity).retreiveRecurringCheckbox(selectedPaymentMethod));
		} else {
			recurringPaymentContainer.setVisibility(View.GONE);
			recurringPaymentSaver.setChecked(false);
		}

		// Empty when the id isn't in paymentMethods.
		String paymentMethodName = "";
		for (Pair<Integer, String> payment : paymentMethods) {
			if (payment.first == selectedPaymentMethod) {
				paymentMethodName = payment.second;
				break;
			}
		}
		
		if (activity.isTablet()) {
			selectedPaymentMethodText.setText(activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_current_payment_method) + " " + paymentMethodName);
			
			for (int i = 0; i < tabletPaymentMethods.size(); i++) {
				ImageView paymentImage = tabletPaymentMethods.get(i);
				String methodName = paymentMethods.get(i).second;

				String contentDescription = methodName + ", " +
						activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_payment_hint).replace("$method", methodName);

				// The tag records the selection for getSelectedPaymentMethod; the background and
				// the "selected" description prefix show it visually and to screen readers.
				if (selectedPaymentMethod == paymentMethods.get(i).first) {
					paymentImage.setTag("selected");

					// API 16 compatible
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						paymentImage.setBackground(activity.getResources().getDrawable(R.drawable.payment_method_selected));
					else
						paymentImage.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.payment_method_selected));

					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", " + contentDescription;
					paymentImage.setContentDescription(contentDescription);
				}
				else {
					paymentImage.setTag("unselected");

					// API 16 compatible
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						paymentImage.setBackground(activity.getResources().getDrawable(R.drawable.payment_method_unselected));
					else
						paymentImage.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.payment_method_unselected));

					paymentImage.setContentDescription(contentDescription);
				}
			}
		} else { // Phone
			
			for (int i = 0; i < phonePaymentMethods.size(); i++) {
				View customRadioButton = phonePaymentMethods.get(i);
				
				ImageView radioButton = (ImageView)customRadioButton.findViewById(R.id.radioButton);
				
				String methodName = paymentMethods.get(i).second;

				String contentDescription = methodName + ", " +
						activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_payment_hint).replace("$method", methodName);

				// Phone rows show the selection through the radio image and the same tag scheme as
				// the tablet logos.
				if (selectedPaymentMethod == paymentMethods.get(i).first) {
					radioButton.setImageResource(R.drawable.radio_button_active);
					customRadioButton.setTag("selected");

					customRadioButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", " + 
						contentDescription);
				}
				else {
					radioButton.setImageResource(R.drawable.radio_button_normal);
					customRadioButton.setTag("unselected");

	                customRadioButton.setContentDescription(contentDescription);
				}
			}
		}
	}
	
	/**
	 * Each flag maps to VISIBLE when true and GONE when false.
	 */
	private void setPaymentComponentsVisibility(boolean paymentInfo_visibility, boolean paymentInfoLabel_visibility, 
			boolean paymentPartsSpinner_visibility, boolean banksSpinner_visibility, boolean paymentMethodMessage_visibility) {
		
		paymentInfo.setVisibility(paymentInfo_visibility ? View.VISIBLE : View.GONE);
		paymentInfoLabel.setVisibility(paymentInfoLabel_visibility ? View.VISIBLE : View.GONE);

		paymentPartsSpinner.setVisibility(paymentPartsSpinner_visibility ? View.VISIBLE : View.GONE);
		
		banksSpinner.setVisibility(banksSpinner_visibility ? View.VISIBLE : View.GONE);
		paymentMethodMessage.setVisibility(paymentMethodMessage_visibility ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the id of the view tagged "selected", the first method's id when no view is tagged,
	 * or -1 when no methods have been set yet.
	 */
	public int getSelectedPaymentMethod() {
		
		if (paymentMethods == null || paymentMethods.isEmpty())
			return -1;
		
		if (activity.isTablet()) {
			int selectedPaymentMethod = paymentMethods.get(0).first;

			for (int i = 0; i < tabletPaymentMethods.size(); i++) {
				ImageView paymentImage = tabletPaymentMethods.get(i);
				
				if (paymentImage.getTag().equals("selected")) {
					return paymentMethods.get(i).first;
				}
			}
			
			return selectedPaymentMethod;
		} else {
			int selectedPaymentMethod = paymentMethods.get(0).first;
			
			for (int i = 0; i < phonePaymentMethods.size(); i++) {
				View customRadioButton = phonePaymentMethods.get(i);
				
				if (customRadioButton.getTag().equals("selected")) {
					return paymentMethods.get(i).first;
				}
			}

			return selectedPaymentMethod;
		}
	}
	
	/**
	 * Offers the cash amounts as formatted strings. An amount equal to the basket total, compared
	 * with compareTo so 20.00 and 20 are equal, is shown with the "exact cash" prefix.
	 */
	public void setPaymentParts(ArrayList<BigDecimal> paymentPartsMethod, BigDecimal selectedPaymentPart, BigDecimal total_basket) {

		ArrayList<String> formattedPaymentParts = new ArrayList<String>();
		for (BigDecimal paymentPart : paymentPartsMethod) {
			if (paymentPart.compareTo(total_basket) == 0)
				formattedPaymentParts.add(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_exact_cash) 
						+ activity.getCurrencyInstance(total_basket));
			else
				formattedPaymentParts.add(activity.getCurrencyInstance(paymentPart));
		}

		TakeawaySpinnerAdapter paymentPartsAdapter;
		
		if (activity.isTablet())
			paymentPartsAdapter = new TakeawaySpinnerAdapter(activity, R.layout.takeaway_spinner_black_selected_tablet, R.layout.takeaway_spinner_black_dropdown_tablet, formattedPaymentParts);
		else 
			paymentPartsAdapter = new TakeawaySpinnerAdapter(activity, R.layout.takeaway_spinner_black_selected, R.layout.takeaway_spinner_black_dropdown, formattedPaymentParts);
		
		paymentPartsSpinner.setAdapter(paymentPartsAdapter);
		// Position 0 is selected by default; a matching selectedPaymentPart below overrides it.
		paymentPartsSpinner.setSelection(0);


		String contentDescription = "";
		contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_parts_button);
		contentDescription += ", " + paymentPartsSpinner.getSelectedItem();
		contentDescription += ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_parts_hint);

		paymentPartsSpinner.setContentDescription(contentDescription);

		paymentPartsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				String contentDescription = "";
				contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_parts_button);
				contentDescription += ", " + paymentPartsSpinner.getSelectedItem();
				contentDescription += ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_parts_hint);

				paymentPartsSpinner.setContentDescription(contentDescription);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Matches by formatted currency string rather than by value; when several amounts format
		// the same, the last one wins.
		if (selectedPaymentPart != null) {
			for (int i = 0; i < paymentPartsMethod.size(); i++)
				if (activity.getCurrencyInstance(paymentPartsMethod.get(i)).compareTo(activity.getCurrencyInstance(selectedPaymentPart)) == 0)
					paymentPartsSpinner.setSelection(i);
		}
	}
	
	/**
	 * Returns the spinner position, which indexes the paymentPartsMethod list passed to
	 * setPaymentParts.
	 */
	public int getSelectedPaymentPart() {
		return paymentPartsSpinner.getSelectedItemPosition();
	}
	
	/**
	 * Lists the bank names in dataset.getBanks order and selects the stored favourite bank. A bank
	 * index other than -1 overrides the favourite.
	 */
	public void setBanks(int bank) {
		ArrayList<String> banks = new ArrayList<String>();
		String favouriteBankId = getFavouriteBank();
		int favouriteBank = -1;
		
		for (int i = 0; i < dataset.getBanks().size(); i++) {
			Bank currentBank = dataset.getBanks().get(i);

			banks.add(currentBank.getName());
			
			if (favouriteBankId.equals(currentBank.getBankId())) {
				favouriteBank = i;
			}
		}
		
		banksSpinner.setAdapter(getSpinnerAdapter(banks, true));

		if (favouriteBank != -1) {
			banksSpinner.setSelection(favouriteBank);
		}

		if (bank != -1)
			banksSpinner.setSelection(bank);

		// The spinner may call this right after an adapter is set, so the favourite is saved on
		// the initial selection too. A bank without a mobile website shows a notice dialog on
		// every selection, including that one.
		banksSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	// pos indexes dataset.getBanks directly, because the spinner list was built in the
	        	// same order.
	        	Bank selectedBank = dataset.getBanks().get(pos);
	        	
	        	if (!selectedBank.hasMobileWebsite())
	  			  	activity.showTakeawayDialog(new TakeawayAlertDialog(activity, 
	  			  			activity.getString(R.string.takeaway_page, R.string.dialog_section, R.string.dialog_notification_title), 
	  			  			activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_ideal_no_mobile_bank), null, null), null);
	        	
	        	String contentDescription = "";
		    		
		    	contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_bank_button);
	    		contentDescription += ", " + banksSpinner.getSelectedItem();
	    		contentDescription += ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_bank_hint);
    				
	    		banksSpinner.setContentDescription(contentDescription);

	        	setFavouriteBank(selectedBank.getBankId());
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
		
		
		String contentDescription = "";
		
		contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_bank_button);
		contentDescription += ", " + banksSpinner.getSelectedItem();
		contentDescription += ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_bank_hint);
			
		banksSpinner.setContentDescription(contentDescription);

	}
	
	/**
	 * The favourite bank id is stored in the "takeaway" preferences under "_favouriteBank"; an
	 * empty string means none, and it matches no bank id.
	 */
	private String getFavouriteBank() {
		SharedPreferences settings = getContext().getSharedPreferences("takeaway", 0);
		return settings.getString("_favouriteBank", "");
	}
	
	/**
	 * apply writes in the background without blocking the UI thread.
	 */
	private void setFavouriteBank(String bank) {
		SharedPreferences settings = activity.getSharedPreferences("takeaway", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("_favouriteBank", bank);
		editor.apply();
	}
	
	public int getSelectedBank() {
		return banksSpinner.getSelectedItemPosition();
	}
	
	/**
	 * Shows the result for an applied voucher, locks the code field, and switches the button to
	 * remove mode; invalidate and requestLayout make the container resize for the newly shown
	 * description.
	 */
	public void setVoucherMessage(String message) {
		voucherDescription.setVisibility(View.VISIBLE);
		voucherDescription.setText(message);

		voucherCode.disable();
		
		redeemButton.setTag("remove");
		redeemButton.setText(activity.getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_remove_voucher));

		voucherContainer.invalidate();
		voucherContainer.requestLayout();
		
		String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_remove_voucher_button);
		contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_remove_voucher_hint);
		
		redeemButton.setContentDescription(contentDescription);
	}
	
	/**
	 * Reverses setVoucherMessage: it clears and unlocks the code and switches the button back to
	 * redeem mode.
	 */
	public void removeVoucherMessage() {
		voucherCode.setText("");

		voucherCode.enable();
		
		voucherDescription.setVisibility(View.GONE);
		voucherDescription.setText("");
		
		redeemButton.setTag("redeem");
		redeemButton.setText(activity.getString(R.string.contact_page, R.string.voucher_section, R.string.voucher_check_voucher));

		String contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_redeem_button);
		contentDescription += ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_redeem_hint);
		
		redeemButton.setContentDescription(contentDescription);
	}
	
	/**
	 * Dims the button to half opacity and makes it unclickable when disabled. Below API 11, where
	 * View.setAlpha doesn't exist, an instant AlphaAnimation that persists after it ends gives the
	 * same look.
	 */
	@SuppressLint("NewApi")
	public void enableOrderButton(boolean enabled) {
		
		if (enabled) {
			if (android.os.Build.VERSION.SDK_INT>=11) {
				orderButton.setAlpha(1);
			} else {
				AlphaAnimation alpha = new AlphaAnimation(1, 1);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				orderButton.startAnimation(alpha);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT>=11) {
				orderButton.setAlpha(0.5f);
			} else {
				AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				orderButton.startAnimation(alpha);
			}
		}
		
		orderButton.setClickable(enabled);
	}
	
	public boolean isNewsLetterEnabled() {
		return newsLetter.isChecked();
	}
	
	public void setNewsLetterEnabled(boolean enabled) {
		newsLetter.setChecked(enabled);
	}
	
	public boolean isFoodTrackerEnabled() {
		return foodTracker.isChecked();
	}
	
	public void setFoodTrackerEnabled(boolean enabled) {
		foodTracker.setChecked(enabled);
	}
	
	public boolean isRemarkSaverEnabled() {
		return remarkSaver.isChecked();
	}
	
	public void setRemarkSaverEnabled(boolean enabled) {
		remarkSaver.setChecked(enabled);
	}
	
	// Payment method 6: credit card, 18: PayPal
	public void setRecurringPaymentSaverEnabled(int recurringPaymentValue, int paymentType) {
		// Value 1 picks the "remember details" label and values 2 and 20 the "use stored details"
		// label, for method 6 or 18; any other value or method leaves the label as it is.
		if (recurringPaymentValue == 1) {
			if (paymentType == 6)
				recurringPaymentLabel.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_creditcard_remember_details));
			else if (paymentType == 18)
				recurringPaymentLabel.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_paypal_remember_details));
		}
		else if (recurringPaymentValue == 2
				|| recurringPaymentValue == 20) {
			if (paymentType == 6)
				recurringPaymentLabel.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_creditcard_use_stored_details));
			else if (paymentType == 18)
				recurringPaymentLabel.setText(activity.getString(R.string.contact_page, R.string.payment_section, R.string.payment_paypal_use_stored_details));
		}

		setRecurringPaymentContentDescription(recurringPaymentValue, paymentType);
	}

	/**
	 * Builds the toggle's description from the same value and method cases. For value 1 it joins
	 * the optional "selected" prefix, a store wording for the method and the label. For values 2
	 * and 20 it uses the prefix and the label alone. Other combinations leave the description
	 * unchanged.
	 */
	public void setRecurringPaymentContentDescription(int recurringPaymentValue, int paymentType) {
		if (recurringPaymentValue == 1) {
			if (paymentType == 6) {
				String contentDescription = "";
				if (recurringPaymentSaver.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";

				contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_store_creditcard);
				contentDescription += ". " + recurringPaymentLabel.getText();

				recurringPaymentSaver.setContentDescription(contentDescription);
			} else if (paymentType == 18) {
				String contentDescription = "";
				if (recurringPaymentSaver.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";

				contentDescription += activity.getString(R.string.accessibility_page, R.string.accessibility_checkout_section, R.string.accessibility_checkout_store_paypal);
				contentDescription += ". " + recurringPaymentLabel.getText();

				recurringPaymentSaver.setContentDescription(contentDescription);
			}
		}
		else if (recurringPaymentValue == 2
				|| recurringPaymentValue == 20) {
			if (paymentType == 6) {
				String contentDescription = "";
				if (recurringPaymentSaver.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";

				contentDescription += recurringPaymentLabel.getText();

				recurringPaymentSaver.setContentDescription(contentDescription);
			} else if (paymentType == 18) {
				String contentDescription = "";
				if (recurringPaymentSaver.isChecked())
					contentDescription = activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_selected) + ", ";

				contentDescription += recurringPaymentLabel.getText();

				recurringPaymentSaver.setContentDescription(contentDescription);
			}
		}
	}

	/**
	 * Adds a map fragment to the container and sets up the map when it is ready. This requires
	 * Play services and restaurant coordinates; without them the container is hidden. The
	 * coordinates are strings parsed with Double.parseDouble.
	 */
	private void initSmallMap() {

		if (dataset.checkPlayServices(activity) && restaurant.getLatitude() != null && restaurant.getLongitude() != null) {
			smallMapFragment = WorkaroundMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.smallMapsContainer, smallMapFragment);
			fragmentTransaction.commit();
			// Running pending transactions at once attaches the fragment before getMapAsync is
			// called on it.
			getFragmentManager().executePendingTransactions();
	        
			smallMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					smallMaps = googleMap;
					
					if (smallMaps != null) {

						// The blue location dot is turned on only with a location permission.
						if (activity.hasLocationPermission())
							smallMaps.setMyLocationEnabled(true);

						smallMapsContent.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_map_button) + ". " +
									activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_map_hint));

						int resSize;
						
						if (activity.isTablet()) {
							resSize = R.dimen.xxlarge;
							// The wrapper is initialised with a pixel size taken from dimension
							// resources, larger on tablets.
							smallMapsContent.init(smallMaps, getResources().getDimensionPixelSize(R.dimen.xxlarge) + getResources().getDimensionPixelSize(R.dimen.large));
						}
						else {
							resSize = R.dimen.xlarge;
							smallMapsContent.init(smallMaps, getResources().getDimensionPixelSize(R.dimen.xlarge) + getResources().getDimensionPixelSize(R.dimen.medium));
						}

						BitmapDrawable bd = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.maps_marker_restaurant);
						Bitmap b = bd.getBitmap();
						// The marker bitmap is scaled to a square whose side is the same
						// dimension, xxlarge on tablets and xlarge on phones.
						Bitmap markerIcon = Bitmap.createScaledBitmap(b, activity.getResources().getDimensionPixelSize(resSize), activity.getResources().getDimensionPixelSize(resSize), false);
						BitmapDescriptor markerIconDescriptor = BitmapDescriptorFactory.fromBitmap(markerIcon);
						
						final LatLng restGeo = new LatLng(Double.parseDouble(restaurant.getLatitude()), Double.parseDouble(restaurant.getLongitude()));

						smallMaps.addMarker(new MarkerOptions()
					        .title(restaurant.getName())
					        .position(restGeo)
					        .icon(markerIconDescriptor));
						
						// Zoom 16 around the restaurant, or 13 when running on an emulator.
						CameraPosition cameraPosition = new CameraPosition(restGeo, isEmulator ? 13f : 16f, 0, 0);
						smallMaps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				        
						final UiSettings uiSettings = smallMaps.getUiSettings();
						uiSettings.setAllGesturesEnabled(true);
						uiSettings.setCompassEnabled(false);
						uiSettings.setZoomControlsEnabled(false);
						uiSettings.setMyLocationButtonEnabled(false);
						
						// Consume marker clicks
						smallMaps.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

							@Override
							public boolean onMarkerClick(Marker marker) {
								// Returning true tells the map the click was handled, so it skips
								// its default behaviour of opening the info window and moving the
								// camera.
								return true;
							}
							
						});
				        
				        smallMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
				            public void onTouch() {
				            }
				        });
				        smallMaps.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
							@Override
							public void onMapClick(LatLng latLng) {
								
								// Any tap on the small map opens the full map through showMap.
								showMap(true);
							}
				        });
				        
						// Without a location fix yet, the route is drawn on the first fix and the
						// listener then removes itself, so the route is requested only once.
						if (activity.hasLocationPermission()) {
							if (smallMaps.getMyLocation() == null) {
								smallMaps.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
									@Override
									public void onMyLocationChange(Location location) {
										if (smallMaps != null && smallMaps.getMyLocation() != null) {
											showRouteOnInfoMap(restGeo);
											smallMaps.setOnMyLocationChangeListener(null);
										}
									}
								});
							}
							else
								showRouteOnInfoMap(restGeo);
						}
			        }
				}
			});
		}
		else {
			smallMapsContent.setVisibility(View.GONE);
		}
	}

	@Override
	public View getContentLayout() {
		return contactFormContent;
	}
	
	/**
	 * Requests a biking route from the user's current location to the restaurant and draws it on
	 * the small map. It reads getMyLocation, so it must only be called once the map has a fix.
	 */
	private void showRouteOnInfoMap(final LatLng restGeo) {
		LatLng userPos = null;
		
		if (smallMaps != null) {
			userPos = new LatLng(smallMaps.getMyLocation().getLatitude(), smallMaps.getMyLocation().getLongitude());
		}

		Routing routing = new Routing(Routing.TravelMode.BIKING);
		routing.registerListener(new RoutingListener() {
			@Override
			public void onRoutingFailure() {
				// The Routing request failed
			}

			@Override
			public void onRoutingStart() {
				// The Routing Request starts
			}

			// The route is copied into a new polyline with the secondary colour and a 10-pixel
			// width; the camera is then moved back to the restaurant at zoom 15, or 13 on an
			// emulator.
			@Override
			public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
				PolylineOptions polyoptions = new PolylineOptions();
				polyoptions.color(activity.getResources().getColor(R.color.secondary_color));
				polyoptions.width(10);
				polyoptions.addAll(mPolyOptions.getPoints());

				
				// The map may have been released by clearMap while the request was running, so the
				// drawing is skipped then.
				if (smallMaps != null) {
					
					smallMaps.addPolyline(polyoptions);
			        CameraPosition cameraPosition = new CameraPosition(restGeo, isEmulator ? 13f : 15f, 0, 0);
			        smallMaps.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		});
		
		// Ordering mode 3: pickup locations
		if (dataset.getOrderingMode() == Dataset.ORDER_PICKUP && userPos != null && restGeo != null) {
			// The routing call takes the user position and the restaurant position in that order.
			final LatLng[] lngs = { userPos, restGeo };
			
			// A Routing that is an AsyncTask is started through AsyncTaskInstrumentation.execute;
			// any other Routing is executed directly.
			if (!(routing instanceof AsyncTask)) {
				routing.execute(lngs);
			} else {
				AsyncTaskInstrumentation.execute((AsyncTask) routing, lngs);
			}
		}
    }

	/**
	 * Runs on the UI thread, because map calls must run there. With either location permission
	 * granted, it turns off the location layer and sets the map reference to null, so resetTexts
	 * will create a new map the next time it needs one.
	 */
	public void clearMap() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (smallMaps != null) {
					// setMyLocationEnabled may only be called with a location permission, so
					// without one the map is left as it is and its reference is kept.
					if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
							ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						smallMaps.setMyLocationEnabled(false);
						smallMaps = null;
					}
				}
			}
		});
	}
}
