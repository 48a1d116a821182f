package com.telvinor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.telvinor.android.BuildConfig;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.dialog.CountrySelectDialog;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Language;
import com.telvinor.android.data.UserInfo;

import java.util.Locale;

/**
 * Navigation drawer: the login form or the logged-in account, the inbox and loyalty shop, and the
 * expandable info and settings sections. Its handlers are the Sidebar*Listener classes and
 * SidebarFacebookCallback, which read the fields below.
 */
public class TakeawaySidebar extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	TakeawayActivity activity;
	Dataset dataset;
	// The user shown in the account row, or the one being logged in from the form
	UserInfo userInfo;
	EditText loginName, loginPassword;
	// Section 0, 1 and 2 of toggleExpandedView
	View accountExpanded, infoExpanded, settingsExpanded;

	private View loginForm, accountActions, guestActions;
	private TextView account;
	private RadioGroup languages;
	// Receives the result of the Facebook login started by the hidden LoginButton
	private CallbackManager callbackManager;

	/**
	 * Text views and the page, section and key of their text.
	 */
	private static final int[][] TEXTS = {
			{R.id.sidebarLoginButton, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_login},
			{R.id.sidebarFacebookButton, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_login_facebook},
			{R.id.sidebarRegister, R.string.takeaway_page, R.string.login_dialog_section, R.string.login_register},
			{R.id.sidebarForgotPassword, R.string.takeaway_page, R.string.login_dialog_section, R.string.login_forgot_password},
			{R.id.sidebarAccountOrderHistory, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_order_history},
			{R.id.sidebarAccountFavorites, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_favorites},
			{R.id.sidebarLogout, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_logout},
			{R.id.sidebarOrderHistory, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_order_history},
			{R.id.sidebarFavorites, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_favorites},
			{R.id.sidebarInbox, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_inbox},
			{R.id.sidebarLoyaltyShop, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_loyalty_shop},
			{R.id.sidebarInfo, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_info},
			{R.id.sidebarMail, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_contact},
			{R.id.sidebarVideo, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_video},
			{R.id.sidebarDisclaimer, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_disclaimer},
			{R.id.sidebarColofon, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_colofon},
			{R.id.sidebarTutorial, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_tutorial},
			{R.id.sidebarFeedback, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_feedback},
			{R.id.sidebarCustomerService, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_customer_service},
			{R.id.sidebarSettings, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_settings},
			{R.id.sidebarLanguage, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_language},
			{R.id.sidebarCountry, R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_country}};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (TakeawayActivity) context;
		dataset = activity.getDataset();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.takeaway_sidebar, container, false);
		loginName = (EditText) view.findViewById(R.id.sidebarLoginName);
		loginPassword = (EditText) view.findViewById(R.id.sidebarLoginPassword);
		accountExpanded = view.findViewById(R.id.sidebarAccountExpanded);
		infoExpanded = view.findViewById(R.id.sidebarInfoExpanded);
		settingsExpanded = view.findViewById(R.id.sidebarSettingsExpanded);
		loginForm = view.findViewById(R.id.sidebarLoginForm);
		accountActions = view.findViewById(R.id.sidebarAccountActions);
		guestActions = view.findViewById(R.id.sidebarGuestActions);
		account = (TextView) view.findViewById(R.id.sidebarAccount);
		languages = (RadioGroup) view.findViewById(R.id.sidebarLanguages);

		// The visible Facebook button clicks this hidden SDK button. Started from this fragment, the
		// login's result comes back through onActivityResult below.
		LoginButton fbDummyButton = (LoginButton) view.findViewById(R.id.sidebarFacebookDummy);
		fbDummyButton.setReadPermissions("public_profile", "email");
		fbDummyButton.setFragment(this);
		callbackManager = CallbackManager.Factory.create();
		fbDummyButton.registerCallback(callbackManager, new SidebarFacebookCallback(this));

		view.setOnTouchListener(new SidebarTouchListener(this));
		view.findViewById(R.id.sidebarFacebookButton).setOnClickListener(new SidebarFacebookButtonListener(this, fbDummyButton));
		view.findViewById(R.id.sidebarLogout).setOnClickListener(new SidebarLogoutListener(this));
		view.findViewById(R.id.sidebarLoginButton).setOnClickListener(new SidebarLoginListener(this));
		view.findViewById(R.id.sidebarRegister).setOnClickListener(new SidebarRegisterListener(this));
		view.findViewById(R.id.sidebarForgotPassword).setOnClickListener(new SidebarForgotPasswordListener(this));
		account.setOnClickListener(new SidebarAccountListener(this));
		view.findViewById(R.id.sidebarInbox).setOnClickListener(new SidebarInboxListener(this));
		view.findViewById(R.id.sidebarAccountFavorites).setOnClickListener(new SidebarAccountFavoritesListener(this));
		view.findViewById(R.id.sidebarAccountOrderHistory).setOnClickListener(new SidebarAccountOrderHistoryListener(this));
		view.findViewById(R.id.sidebarInfo).setOnClickListener(new SidebarInfoListener(this));
		view.findViewById(R.id.sidebarLoyaltyShop).setOnClickListener(new SidebarLoyaltyShopListener(this));
		view.findViewById(R.id.sidebarSettings).setOnClickListener(new SidebarSettingsListener(this));
		view.findViewById(R.id.sidebarOrderHistory).setOnClickListener(new SidebarOrderHistoryListener(this));
		view.findViewById(R.id.sidebarFavorites).setOnClickListener(new SidebarFavoritesListener(this));
		view.findViewById(R.id.sidebarMail).setOnClickListener(new SidebarMailListener(this));
		view.findViewById(R.id.sidebarVideo).setOnClickListener(new SidebarVideoListener(this));
		view.findViewById(R.id.sidebarDisclaimer).setOnClickListener(new SidebarDisclaimerListener(this));
		view.findViewById(R.id.sidebarColofon).setOnClickListener(new SidebarColofonListener(this));
		view.findViewById(R.id.sidebarTutorial).setOnClickListener(new SidebarTutorialListener(this));
		view.findViewById(R.id.sidebarFeedback).setOnClickListener(new SidebarFeedbackListener(this));
		view.findViewById(R.id.sidebarCustomerService).setOnClickListener(new SidebarCustomerServiceListener(this));
		view.findViewById(R.id.sidebarUrlPicker).setOnClickListener(new SidebarUrlPickerListener(this));
		view.findViewById(R.id.sidebarClose).setOnClickListener(new SidebarCloseListener(this));
		view.findViewById(R.id.sidebarCountry).setOnClickListener(this);

		// The service URL picker is a tool for builds that may switch the service.
		view.findViewById(R.id.sidebarUrlPicker).setVisibility(BuildConfig.DEBUG_URL ? View.VISIBLE : View.GONE);

		// getCurrentLanguage loads the language list when it is not there yet. Each language is
		// named in itself, so it can be found whatever language the app shows.
		dataset.getCurrentLanguage();
		for (Language language : dataset.getLanguages()) {
			Locale locale = new Locale(language.getLanguageCode());
			String name = locale.getDisplayLanguage(locale);
			RadioButton button = new RadioButton(activity);
			button.setId(View.generateViewId());
			button.setText(name.substring(0, 1).toUpperCase(locale) + name.substring(1));
			button.setTag(language);
			languages.addView(button);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resetTexts();
	}

	@Override
	public void onResume() {
		super.onResume();
		resetTexts();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-applies the texts and shows the login form or the logged-in account, whichever the
	 * dataset's user calls for. Call after a login, logout, language or country change.
	 */
	public void resetTexts() {
		View view = getView();
		if (view == null) {
			return;
		}
		for (int[] text : TEXTS) {
			((TextView) view.findViewById(text[0])).setText(activity.getString(text[1], text[2], text[3]));
		}
		loginName.setHint(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_user_name));
		loginPassword.setHint(activity.getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_password));

		userInfo = dataset.getUserInfo();
		boolean loggedIn = userInfo != null && userInfo.isLoggedIn();
		loginForm.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		accountActions.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		guestActions.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		// The account row names the logged-in user; logged out it opens the login form.
		if (loggedIn) {
			account.setText(userInfo.getName() != null && userInfo.getName().length() > 0 ? userInfo.getName() : userInfo.getUserName());
		} else {
			account.setText(activity.getString(R.string.takeaway_page, R.string.sidebar_section, R.string.sidebar_login));
		}

		// Marking the current language must not count as a choice.
		languages.setOnCheckedChangeListener(null);
		for (int i = 0; i < languages.getChildCount(); i++) {
			View button = languages.getChildAt(i);
			if (((Language) button.getTag()).getLanguageCode().equals(dataset.getCurrentLanguage().getLanguageCode())) {
				languages.check(button.getId());
			}
		}
		languages.setOnCheckedChangeListener(this);
	}

	/**
	 * Opens section 0 (account or login form), 1 (info) or 2 (settings), or closes it when it is
	 * open. Only one section is open at a time.
	 */
	public void toggleExpandedView(int section) {
		View[] sections = {accountExpanded, infoExpanded, settingsExpanded};
		for (int i = 0; i < sections.length; i++) {
			sections[i].setVisibility(i == section && sections[i].getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Puts an address just registered into the login form and opens the form, so only the
	 * password is left to type.
	 */
	public void setEmail(String email) {
		loginName.setText(email);
		if (accountExpanded.getVisibility() != View.VISIBLE) {
			toggleExpandedView(0);
		}
	}

	/**
	 * The country row: the chosen country resets the activity (CountrySelectDialog).
	 */
	@Override
	public void onClick(View v) {
		activity.showTakeawayDialog(new CountrySelectDialog(activity), null);
	}

	/**
	 * A language row: the app switches to it when its language file loads.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Language language = (Language) group.findViewById(checkedId).getTag();
		if (dataset.setCurrentLanguage(language)) {
			EventTrackerManager.trackLanguageSwitch();
			activity.resetTexts();
		}
		resetTexts();
	}
}
