/*
 * Shows a one-field dialog that either takes a user name to request a password reset (FORGOT) or
 * asks for the password again (REENTER, REENTER_RECURRING), then hands the text to the activity's
 * resetPassword or reenterPassword. getContent builds the mode-dependent layout and listeners, and
 * restoreDialog then fills the field from a bundle or from the stored user name.
 * onSaveInstanceState and restoreDialog share the keys "fieldValue", "disableErrors",
 * "showKeyboard", "passwordMode" and "bundleToRestore". The forgot link replaces this dialog with
 * a FORGOT one that carries the current state nested inside, so that cancelling can reopen it.
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvinor.android.R;
import com.telvinor.android.activity.ContactFormActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayTextView;

/**
 * The dialog to handle lost password reset requests and password re-enter requests.<br>
 * The dialog the asks for a password will also differ in function depending on the mode is has been opened in.
 * 
 *
 */
public class PasswordDialog extends TakeawayDialog {

	/**
	 * The password mode.
	 * 
	 *
	 */
	public enum Mode {
		
		/**
		 * FORGOT asks for a user name, while both REENTER modes ask for a password and differ only
		 * in info text and in what close() does on cancel.
		 */
		FORGOT, REENTER, REENTER_RECURRING
		
	}

	
	/**
	 * The mode of this password dialog.
	 */
	private Mode passwordMode;
	
	/**
	 * A bundle to restore.
	 */
	Bundle bundleToRestore;
	
	/**
	 * The TAG string.
	 */
	public static final String TAG = "PASSWORD_DIALOG";
	
	/**
	 * The password text field.
	 */
	TakeawayEditText textField;
	
	/**
	 * The confirm button.
	 */
	TakeawayButton confirmButton;
	
	/**
	 * The link to forgot password and reset it.
	 */
	TakeawayTextView forgotPassword;
	
	/**
	 * Info text that will describe the function, depending on the mode.
	 */
	TakeawayTextView infoText;

	/**
	 * The main layout.
	 */
	LinearLayout mainLayout;
	
	/**
	 * Constructor.
	 * 
	 * @param activity the parent activity
	 * @param mode the mode
	 */
	public PasswordDialog(TakeawayActivity activity, Mode mode) {

		// The title id comes from the static getHeaderForMode because it is computed as a
		// constructor argument, before the instance exists.
		super(activity, activity.getString(R.string.takeaway_page, R.string.login_dialog_section, getHeaderForMode(mode)), true);

		// getContent, the listeners and close() all branch on this field, so it must hold one of
		// the three modes.
		passwordMode = mode;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// The close button goes through close() rather than a plain dismiss, so the mode-specific
		// logout or order clearing also runs.
		dialogCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
				
			}
			
		});	
		
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getContent() {
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;

		if (activity.isTablet()) {
			view = layoutInflater.inflate(R.layout.enter_text_dialog_tablet, null);
		} else {
			view = layoutInflater.inflate(R.layout.enter_text_dialog, null);
		}

		mainLayout = (LinearLayout)view.findViewById(R.id.mainLayout);
		// Tapping the background hides the keyboard, but only while some view has focus, because
		// the window token is taken from that view.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    
			    if (imm != null) {
			        
			        if (getCurrentFocus() != null) {
			            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			        }
			        
			    }
			    
			}
		});
		
		infoText = (TakeawayTextView)view.findViewById(R.id.infoText);
		textField = (TakeawayEditText)view.findViewById(R.id.textField);
		confirmButton = (TakeawayButton)view.findViewById(R.id.confirmButton);

		// Only FORGOT reaches this branch, and it sets the field up for an email-style user name
		// instead of a password.
		if (passwordMode != Mode.REENTER && passwordMode != Mode.REENTER_RECURRING) {
			
			infoText.setText(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_reset_password_message));
			textField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
			textField.initEditText(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_user_name), 
					true, activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field), 
					activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_no_user_name), null);

			if (activity.isAccessibilityEnabled()) {
				
				textField.setHint(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_user_name) + ", " +
						activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field));
				
			}
			
		} else {
			
			String textToDisplay;
			
			if (passwordMode == PasswordDialog.Mode.REENTER) {
				textToDisplay = activity.getString(R.string.takeaway_page, R.string.social_login_section, R.string.social_login_social_existing_account);
				// The REENTER text fills its $countryname and $email placeholders from the current
				// country and the stored user email.
				textToDisplay = textToDisplay.replace("$countryname", dataset.getCurrentCountry().getUrlName());
				textToDisplay = textToDisplay.replace("$email", dataset.getUserInfo().getEmail());
			} else {
				textToDisplay = activity.getString(R.string.checkout_section,
			            R.string.payment_section, R.string.payment_recurring_payment_password);
	            // The recurring text names the payment method through getPaymentMethod, which
	            // always returns the PayPal label.
	            textToDisplay = textToDisplay.replace("$paymentMethod", getPaymentMethod());
	            textToDisplay = textToDisplay.replace("$countryname", dataset.getCurrentCountry().getUrlName());
			}
			
			infoText.setText(textToDisplay);
			textField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			textField.initEditText(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_enter_password).replace("$countryname", dataset.getCurrentCountry().getUrlName()), 
					true,
					activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_enter_hint).replace("$countryname", dataset.getCurrentCountry().getUrlName()),
					activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_no_password), null);
			
			if (activity.isAccessibilityEnabled()) {
				
				textField.setHint(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_enter_password).replace("$countryname", 
						dataset.getCurrentCountry().getUrlName()));
				
			}

		}
		
		// All three modes use the same confirm label; only the action taken on click differs by
		// mode.
		confirmButton.setText(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_reset_password_button));
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// With empty input, nothing is sent to the activity; a toast asks for a user name
				// in FORGOT mode and for a password otherwise.
				if (textField.getText().toString().length() > 0) {
				
					if (passwordMode == Mode.REENTER || passwordMode == Mode.REENTER_RECURRING) {
						
						// Re-enter modes dismiss the dialog before submitting, whereas FORGOT
						// leaves it open while resetPassword runs.
						activity.dismissTakeawayDialog();						
						activity.reenterPassword(textField.getText().toString(), passwordMode);
					
					} else if (passwordMode == Mode.FORGOT) {
						
						activity.resetPassword(textField.getText().toString(), bundleToRestore);
						
					}
					
				} else {
					
					Toast.makeText(
						activity, 
						passwordMode != PasswordDialog.Mode.REENTER && passwordMode != PasswordDialog.Mode.REENTER_RECURRING ? 
								activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_no_user_name) : 
								activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_no_password), 
						Toast.LENGTH_SHORT).show();
					
				}
				
			}
			
		});
		
		confirmButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_sidebar_section,
	                R.string.accessibility_sidebar_reset_button) + ". " + activity.getString(
	                R.string.accessibility_page, R.string.accessibility_sidebar_section, R.string.accessibility_sidebar_reset_hint));
		
		forgotPassword = (TakeawayTextView)view.findViewById(R.id.forgotPassword);
		forgotPassword.setText(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_forgot_password));
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (activity != null && !activity.isFinishing()) {
					
					// This dialog's current state is captured so the FORGOT dialog can later
					// reopen it.
					Bundle bundleToStore = new Bundle();
					onSaveInstanceState(bundleToStore);
					
					// The typed value is dropped from the saved state, and since restoreDialog
					// only sets non-empty values, the reopened dialog starts with an empty field.
					bundleToStore.putString("fieldValue", null);
					bundleToStore.putBoolean("disableErrors", true);
					
					// This local bundle shadows the field of the same name; it seeds the new
					// FORGOT dialog with the stored user name and nests the saved state under
					// "bundleToRestore".
					Bundle bundleToRestore = new Bundle();
					
					if (dataset.getUserInfo().getUserName() != null && dataset.getUserInfo().getUserName().length() > 0) {
						bundleToRestore.putString("fieldValue", dataset.getUserInfo().getUserName());
					}

					bundleToRestore.putBoolean("disableErrors", true);
					bundleToRestore.putBundle("bundleToRestore", bundleToStore);
					
					activity.dismissTakeawayDialog();
					activity.showTakeawayDialog(new PasswordDialog(activity, Mode.FORGOT), bundleToRestore);
					
				}
				
			}
			
		});
		
		// In FORGOT mode the link is hidden because this is already the reset screen.
		if (passwordMode == Mode.FORGOT) {
			forgotPassword.setVisibility(View.GONE);
		}
		
		return view;
		
	}
	
	@Override
	public void restoreDialog(Bundle bundle) {

		super.restoreDialog(bundle);
		
		// With a bundle, the field value, error state and nested bundle are restored; without one,
		// only FORGOT prefills the stored user name.
		if (bundle != null) {
			
			if (bundle.getString("fieldValue") != null && bundle.getString("fieldValue").length() > 0) {
				textField.setText(bundle.getString("fieldValue"));
			}
			
			if (bundle.getBoolean("disableErrors")) {
				textField.removeError();
			}
			
			// The nested bundle is kept so that close() can reopen the dialog that launched this
			// one.
			bundleToRestore = bundle.getBundle("bundleToRestore");
			
		} else {
			
			if (passwordMode == Mode.FORGOT && dataset.getUserInfo() != null && dataset.getUserInfo().getUserName() != null && 
			        dataset.getUserInfo().getUserName().length() > 0) {
				textField.setText(dataset.getUserInfo().getUserName());
			}
			
			textField.removeError();
			
		}
		
		// The keyboard is hidden unless the saved state recorded that a view had focus.
		if (bundle == null || !bundle.getBoolean("showKeyboard")) {
		    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm != null && getCurrentFocus() != null) {
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		    }
		}
		
		
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

		// The mode is saved as a Serializable so that close() can rebuild a PasswordDialog in the
		// same mode from this bundle.
		bundle.putString("fieldValue", textField.getText().toString());
		bundle.putSerializable("passwordMode", passwordMode);
		bundle.putBundle("bundleToRestore", bundleToRestore);
		
		if (activity != null) {
			
		    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    
		    // Having a focused view is what gets recorded as showKeyboard, which restoreDialog
		    // reads to decide whether to leave the keyboard up.
		    if(imm != null && getCurrentFocus() != null){
		        
		        bundle.putBoolean("showKeyboard", true);
		        
		    }
		    
			
		}
		
	}

	/**
	 * Get the header for a given mode.
	 * 
	 * @param mode the mode
	 * @return the id
	 */
	private static int getHeaderForMode(Mode mode) {
		
		// The switch sets a header for all three modes; REENTER and REENTER_RECURRING share the
		// password header.
		int header = R.string.login_reset_password;
		
		switch(mode) {
			case FORGOT: header = R.string.login_reset_password; break;
			case REENTER: header = R.string.login_password; break;
			case REENTER_RECURRING: header = R.string.login_password; break;
		}
		
		return header;
		
	}

	@Override
	public String getTag() {
		return TAG;
	}
	
	@Override
	public void close() {
		
		// The base close runs first, then the mode-specific cancel handling follows.
		super.close();
		
		if (activity != null) {

			// If the user has cancelled the password re-enter request, we want to logout
			//
			
			if (passwordMode == Mode.REENTER) {
				
				// Cancelling a re-enter request logs the user out.
				activity.logoutUser();
				
			} else if (passwordMode == Mode.REENTER_RECURRING) {
				
				// Cancelling a recurring-payment password clears the order, but only when the host
				// is a ContactFormActivity.
				if (activity instanceof ContactFormActivity) {
					((ContactFormActivity)activity).clearOrder();
				}
				
			// If the user has cancelled the password reset request, we still want to go
			// back to the dialog that the lost password was opened from
			//
			} else if (passwordMode == Mode.FORGOT) {
				
				// Example: REENTER dialog, tap forgot, then cancel the FORGOT dialog. The nested
				// bundle names PasswordDialog.TAG, so a new REENTER dialog opens from it with an
				// empty field.
				if (bundleToRestore != null && bundleToRestore.getString("dialog") != null && bundleToRestore.getString("dialog").equals(PasswordDialog.TAG)) {
					activity.showTakeawayDialog(new PasswordDialog(activity, (Mode)bundleToRestore.getSerializable("passwordMode")), bundleToRestore);
				} else if (activity instanceof ContactFormActivity) {
					((ContactFormActivity)activity).clearOrder();
				}
				
			}
			
		}
		
	}

	/**
	 * The label is fixed to the PayPal string whatever the order holds.
	 */
	private String getPaymentMethod() {
		
		return activity.getString(R.string.checkout_section, 
		            R.string.payment_section, R.string.payment_paypal);
		
	}
	
}
