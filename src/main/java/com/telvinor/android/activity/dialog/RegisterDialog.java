/*
 * Builds a create-account form with email, password, repeated password and name fields, checks
 * them in that order when the submit button is pressed, and passes valid input to the activity's
 * createAccount after closing the dialog. Checking stops at the first failing field, which gets an
 * error message, keyboard focus and a text watcher that checks it again on each edit.
 * restoreDialog refills the fields from a saved Bundle and turns a saved error code into a field
 * error or a general message. It uses the view fields that getContent sets, so getContent must
 * have run first.
 */
package com.telvinor.android.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.views.TakeawayButton;
import com.telvinor.android.views.TakeawayEditText;
import com.telvinor.android.views.TakeawayTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterDialog extends TakeawayDialog
{
	/**
	 * Set in getContent from the inflated layout; null before it runs.
	 */
	private TakeawayEditText email, password, passwordRepeat, name;
	private TakeawayTextView generalErrorMessage;
	/**
	 * Passed to setInputErrorCheck, which attaches its fresh watcher only while the passed value
	 * is null.
	 */
	private TextWatcher emailTextWatcher, passwordTextWatcher, passwordRepeatTextWatcher, nameTextWatcher;

	public RegisterDialog(TakeawayActivity activity)
	{
		// The title is looked up through the activity's getString overload, which takes three
		// resource ids.
		super(activity, activity.getString(R.string.accessibility_page,
											R.string.accessibility_sidebar_section,
											R.string.accessibility_sidebar_create_button), true);
	}

	@Override
	protected View getContent()
	{
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = vi.inflate(R.layout.dialog_create_account, null);
		email = (TakeawayEditText) content.findViewById(R.id.email);
		password = (TakeawayEditText) content.findViewById(R.id.password);
		passwordRepeat = (TakeawayEditText) content.findViewById(R.id.passwordRepeat);
		name = (TakeawayEditText) content.findViewById(R.id.name);
		generalErrorMessage = (TakeawayTextView) content.findViewById(R.id.generalErrorMessage);
		TakeawayButton submitButton = (TakeawayButton) content.findViewById(R.id.submitButton);

		email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

		password.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		passwordRepeat.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// The last argument links each field to the next one in form order (email, password,
		// repeat, name), and name, the last field, gets null.
		email.initEditText(activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_email),
				false,
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field),
				activity.getString(R.string.contact_page, R.string.contact_section, R.string.contact_invalid_email_error),
				password);
		password.initEditText(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_password),
				false,
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field),
				activity.getString(R.string.takeaway_page, R.string.create_account_section, R.string.create_account_incorrect_password),
				passwordRepeat);
		passwordRepeat.initEditText(activity.getString(R.string.takeaway_page, R.string.create_account_section, R.string.create_account_repeat_password),
				false,
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field),
				activity.getString(R.string.takeaway_page, R.string.create_account_section, R.string.create_account_incorrect_repeat_password),
				name);
		name.initEditText(activity.getString(R.string.takeaway_page, R.string.create_account_section, R.string.create_account_accountname),
				false,
				activity.getString(R.string.contact_page, R.string.checkout_section, R.string.checkout_mandatory_field),
				activity.getString(R.string.takeaway_page, R.string.create_account_section, R.string.create_account_missing_name),
				null);

		// Setting the password input variation switches a platform text field to a monospace
		// typeface, so the email field's typeface is copied back to both password fields.
		password.setTypeFace(email.getTypeFace());
		passwordRepeat.setTypeFace(email.getTypeFace());

		// Stays hidden unless restoreDialog meets an error code it has no field-specific handling
		// for.
		generalErrorMessage.setVisibility(View.GONE);
		submitButton.setText(activity.getString(R.string.takeaway_page, R.string.create_account_section,
												R.string.create_account_send));
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// All four values are read at click time, so the checks see what is on screen at
				// that moment.
				String emailInput = email.getText().toString();
				String passwordInput = password.getText().toString();
				String passwordRepeatInput = passwordRepeat.getText().toString();
				String nameInput = name.getText().toString();

				// The fields are checked in a fixed nested order, and only the first failing one
				// is marked. removeError on each passing field clears a mark left over from an
				// earlier attempt.
				if (checkEmail(emailInput))
				{
					email.removeError();
					if (checkPassword(passwordInput))
					{
						password.removeError();
						if (checkPasswordMatch(passwordInput, passwordRepeatInput))
						{
							passwordRepeat.removeError();
							if (checkName(nameInput))
							{
								name.removeError();
								// The dialog closes before account creation starts, so a later
								// error cannot show on this instance of the form.
								close();
								activity.createAccount(emailInput, passwordInput, nameInput);
							}
							else
							{
								// Marks the name field and attaches a watcher that clears or
								// restores the error on every edit, using the same three-character
								// rule.
								setInputErrorCheck(	name,
													activity.getString(R.string.takeaway_page,
																		R.string.create_account_section,
																		R.string.create_account_missing_name),
													nameTextWatcher,
													new RegisterDialogTextWatcher()
													{
														@Override
														public void afterTextChanged(final Editable s)
														{
															if (checkName(name.getText().toString()))
															{
																name.removeError();
															}
															else
															{
																name.setError(activity.	getString(R.string.takeaway_page,
																									R.string.create_account_section,
																									R.string.create_account_missing_name));
															}
														}
													});
							}
						}
						else
						{
							// The watcher for the repeat field requires both the eight-character
							// rule and an exact match with the current password field. For
							// example, with password "secret12", "secret1" fails on length and
							// "secret13" fails on the match.
							setInputErrorCheck(	passwordRepeat,
												activity.getString(	R.string.takeaway_page,
																	R.string.create_account_section,
																	R.string.create_account_incorrect_repeat_password),
												passwordRepeatTextWatcher,
												new RegisterDialogTextWatcher()
												{
													@Override
													public void afterTextChanged(final Editable s)
													{
														if (checkPassword(passwordRepeat.getText().toString())
																&& checkPasswordMatch(	password.getText().toString(),
																						passwordRepeat.getText().toString()))
														{
															passwordRepeat.removeError();
														}
														else
														{
															passwordRepeat.setError(activity.	getString(R.string.takeaway_page,
																												R.string.create_account_section,
																												R.string.create_account_incorrect_repeat_password));
														}
													}
												});
						}
					}
					else
					{
						setInputErrorCheck(	password,
											activity.getString(	R.string.takeaway_page,
																R.string.create_account_section,
																R.string.create_account_incorrect_password),
											passwordTextWatcher,
											new RegisterDialogTextWatcher()
											{
												@Override
												public void afterTextChanged(final Editable s)
												{
													if (checkPassword(password.getText().toString()))
													{
														password.removeError();
													}
													else
													{
														password.setError(activity.	getString(R.string.takeaway_page,
																										R.string.create_account_section,
																										R.string.create_account_incorrect_password));
													}
												}
											});
					}
				}
				else
				{
					// The first error uses the missing-email message, but the watcher shows the
					// invalid-email message while the input still fails.
					setInputErrorCheck(	email,
										activity.getString(	R.string.takeaway_page, R.string.create_account_section,
															R.string.create_account_missing_email),
										emailTextWatcher,
										new RegisterDialogTextWatcher()
										{
											@Override
											public void afterTextChanged(final Editable s)
											{
												if (checkEmail(email.getText().toString()))
												{
													email.removeError();
												}
												else
												{
													email.setError(	activity.getString(	R.string.contact_page, R.string.contact_section,
																						R.string.contact_invalid_email_error));
												}
											}
										});
				}
			}
		});

		return content;
	}

	@Override
	public void restoreDialog(final Bundle savedInstanceState)
	{
		super.restoreDialog(savedInstanceState);

		// A null Bundle means there is nothing to restore, and the fields keep what getContent
		// set.
		if (savedInstanceState != null)
		{
			email.setText(savedInstanceState.getString("email"));
			password.setText(savedInstanceState.getString("password"));
			passwordRepeat.setText(savedInstanceState.getString("password"));
			name.setText(savedInstanceState.getString("name"));

			// Without an errorCode the fields are refilled but left without error marks.
			String errorCode = savedInstanceState.getString("errorCode");
			if (errorCode != null)
			{
				switch (errorCode)
				{
					case "10021":
						setErrorFocus(email);
						email.setError(	activity.getString(	R.string.takeaway_page,
															R.string.create_account_section,
															R.string.create_account_email_already_exists));
						break;
					case "10022":
						setErrorFocus(name);
						name.setError(activity.	getString(	R.string.takeaway_page,
															R.string.create_account_section,
															R.string.create_account_missing_name));
						break;
					case "10023":
						setErrorFocus(password);
						password.setError(activity.	getString(	R.string.takeaway_page,
																	R.string.create_account_section,
																	R.string.create_account_error_password_requirement));
						// Empties the repeat field, so after a password rejection both passwords
						// have to be entered again.
						passwordRepeat.setText(null);
						break;
					case "10024":
						setErrorFocus(email);
						email.setError(activity.getString(	R.string.contact_page,
															R.string.contact_section,
															R.string.contact_invalid_email_error));
						break;
					// Any other code shows the general service-not-available text in place of a
					// field error.
					default:
						generalErrorMessage.setText(activity.	getString(	R.string.takeaway_page,
																			R.string.create_account_section,
																			R.string.create_account_error_service_not_available));
						generalErrorMessage.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
	}

	public static final String TAG = "CREATE_ACCOUNT_DIALOG";

	@Override
	public String getTag()
	{
		return TAG;
	}

	private boolean checkEmail(final String input)
	{
		Pattern emailPattern =
				Pattern.compile("^[A-Za-z0-9-_\\+!#$%&'*/=^?{}~]+(\\.[A-Za-z0-9-_\\+!#$%&'*/=^?{}~]+)*"
									+ "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher emailMatcher = emailPattern.matcher(input.trim());
		return input.trim().length() >= 6 && emailMatcher.matches();
	}

	/**
	 * The input is not trimmed, so spaces count toward the eight characters.
	 */
	private boolean checkPassword(final String input)
	{
		return input.length() >= 8;
	}

	private boolean checkPasswordMatch(final String input1, final String input2)
	{
		// compareTo returns zero only for identical strings, so the match is exact and
		// case-sensitive.
		return input1.compareTo(input2) == 0;
	}

	private boolean checkName(final String input)
	{
		// Untrimmed length, so "ab " with a trailing space passes.
		return input.length() >= 3;
	}

	/**
	 * Moves focus to the field and asks the input method manager to toggle the soft keyboard with
	 * the forced-show flag.
	 */
	private void setErrorFocus(TakeawayEditText editText)
	{
		editText.setFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
				toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Shows the message on the field, attaches newTextWatcher only when specifiedTextWatcher is
	 * null, then focuses the field.
	 */
	private void setInputErrorCheck(final TakeawayEditText editText, final String errorMessage,
									final TextWatcher specifiedTextWatcher, final TextWatcher newTextWatcher)
	{
		editText.setError(errorMessage);
		if (specifiedTextWatcher == null)
		{
			editText.addTextChangedListener(newTextWatcher);
		}
		setErrorFocus(editText);
	}

	/**
	 * Empty TextWatcher implementation, so the anonymous watchers above override only
	 * afterTextChanged.
	 */
	private class RegisterDialogTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}
	}
}
