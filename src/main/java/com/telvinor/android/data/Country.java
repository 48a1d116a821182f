/*
 * Carries one country's configuration as a serializable value and builds the address autocomplete
 * helper for it. getAutoCompleteHelper reads autocompleteSettings and preferredAutoComplete, so
 * both should be set before it is first called. It creates a Nominatim or Google helper and caches
 * it in two transient fields, together with the activity it was made for. A call from another
 * activity destroys the cached helper and builds a new one, while the same activity keeps getting
 * the cached helper even if the settings changed in between. After deserialization both transient
 * fields are null, so the next call builds a fresh helper.
 */
package com.telvinor.android.data;

import com.telvinor.android.AutoCompleteHelper;
import com.telvinor.android.GoogleAutoCompleteHelper;
import com.telvinor.android.NominatimAutoCompleteHelper;
import com.telvinor.android.activity.TakeawayActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * A country from the configuration. The country code is the site's numeric code (e.g. "1",
 * "239"), countryLocal its ISO code.
 */
public class Country implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -5180383398262151926L;

	private String countryCode = null;
	private String countryLocal = null;
	private String urlName = null;
	private String siteUrl = null;
	private String siteCode = null;
	private String pregMatch1 = null;
	private String pregMatch2 = null;
	private String pregMatch3 = null;
	private String message1 = null;
	private String message2 = null;
	private String twitterAccount = null;
	private String email = null;
	private String logoUrl = null;
	private String iconUrl = null;
	private String preferredAutoComplete = null;
	private boolean pickupEnabled = false;
	private boolean loyaltyShopEnabled = false;
	/**
	 * Null until set; getNames and getMovies hand out this same table, so changes made through the
	 * returned table show up here.
	 */
	private Hashtable<String, String> names = null;
	private Hashtable<String, String> movies = null;
	private ArrayList<String> supportedLanguages = null;
	private List<String> enabledRecurringPayments = null;
	/**
	 * Keys are setting ids and are looked up with preferredAutoComplete; a null or empty map
	 * leaves getAutoCompleteHelper with no setting.
	 */
	private HashMap<String, AutoCompleteSetting> autocompleteSettings = null;

	/**
	 * The helper made for the last activity that asked; it holds that activity, so it is not
	 * serialized.
	 */
	private transient AutoCompleteHelper autoCompleteHelper = null;
	/**
	 * Compared by identity with the caller's activity and set only when a helper exists, so a call
	 * that built no helper leaves it null.
	 */
	private transient TakeawayActivity autoCompleteActivity = null;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryLocal() {
		return countryLocal;
	}

	public void setCountryLocal(String countryLocal) {
		this.countryLocal = countryLocal;
	}

	public String getUrlName() {
		return urlName;
	}

	public void setUrlName(String urlName) {
		this.urlName = urlName;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public String getPregMatch1() {
		return pregMatch1;
	}

	public void setPregMatch1(String pregMatch1) {
		this.pregMatch1 = pregMatch1;
	}

	public String getPregMatch2() {
		return pregMatch2;
	}

	public void setPregMatch2(String pregMatch2) {
		this.pregMatch2 = pregMatch2;
	}

	public String getPregMatch3() {
		return pregMatch3;
	}

	public void setPregMatch3(String pregMatch3) {
		this.pregMatch3 = pregMatch3;
	}

	public String getMessage1() {
		return message1;
	}

	public void setMessage1(String message1) {
		this.message1 = message1;
	}

	public String getMessage2() {
		return message2;
	}

	public void setMessage2(String message2) {
		this.message2 = message2;
	}

	public String getTwitterAccount() {
		return twitterAccount;
	}

	public void setTwitterAccount(String twitterAccount) {
		this.twitterAccount = twitterAccount;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setPreferredAutoComplete(String preferredAutoComplete) {
		this.preferredAutoComplete = preferredAutoComplete;
	}

	public boolean isPickupEnabled() {
		return pickupEnabled;
	}

	public void setPickupEnabled(boolean pickupEnabled) {
		this.pickupEnabled = pickupEnabled;
	}

	public void setLoyaltyShopEnabled(boolean loyaltyShopEnabled) {
		this.loyaltyShopEnabled = loyaltyShopEnabled;
	}

	/**
	 * Country names by language code.
	 */
	public Hashtable<String, String> getNames() {
		return names;
	}

	public void setNames(Hashtable<String, String> names) {
		this.names = names;
	}

	/**
	 * Video ids by language code.
	 */
	public Hashtable<String, String> getMovies() {
		return movies;
	}

	public void setMovies(Hashtable<String, String> movies) {
		this.movies = movies;
	}

	public void setSupportedLanguages(ArrayList<String> supportedLanguages) {
		this.supportedLanguages = supportedLanguages;
	}

	public List<String> getEnabledRecurringPayments() {
		return enabledRecurringPayments;
	}

	public void setEnabledRecurringPayments(List<String> enabledRecurringPayments) {
		this.enabledRecurringPayments = enabledRecurringPayments;
	}

	/**
	 * Settings by their id.
	 */
	public void setAutocompleteSettings(HashMap<String, AutoCompleteSetting> autocompleteSettings) {
		this.autocompleteSettings = autocompleteSettings;
	}

	/**
	 * The helper for the preferred autocomplete setting, or for any setting when the preferred one
	 * is unknown; null when the country has no settings, or the setting is neither "google" nor a
	 * "nominatim" one with a url. The helper is kept while the same activity asks.
	 */
	public AutoCompleteHelper getAutoCompleteHelper(TakeawayActivity activity) {
		// Reuse happens only for the very same activity object (==), so a new activity instance
		// gets a new helper even if it is of the same class.
		if (autoCompleteHelper != null && autoCompleteActivity == activity) {
			return autoCompleteHelper;
		}
		// The old helper was built for another activity, so it is destroyed before a replacement
		// is made; it stays gone if no setting below fits.
		if (autoCompleteHelper != null) {
			autoCompleteHelper.destroy();
			autoCompleteHelper = null;
		}
		AutoCompleteSetting setting = null;
		if (autocompleteSettings != null && !autocompleteSettings.isEmpty()) {
			// A null preferredAutoComplete is a legal HashMap lookup and finds nothing unless a
			// null key was stored.
			setting = autocompleteSettings.get(preferredAutoComplete);
			if (setting == null) {
				// Falls back to whichever value the HashMap iterates first, which need not be the
				// first one added; the map is known non-empty here, so next() cannot throw.
				setting = autocompleteSettings.values().iterator().next();
			}
		}
		// A nominatim setting without a url falls through to the google check, fails it too, and
		// yields no helper.
		if (setting != null && "nominatim".equals(setting.getType()) && setting.getUrl() != null) {
			autoCompleteHelper = new NominatimAutoCompleteHelper(activity, setting);
		} else if (setting != null && "google".equals(setting.getType())) {
			autoCompleteHelper = new GoogleAutoCompleteHelper(activity, setting);
		}
		// Example: a setting of type "google" for activity A gives a helper and remembers A; a
		// setting of type "other" gives null and forgets the activity, so the next call tries
		// again.
		autoCompleteActivity = autoCompleteHelper != null ? activity : null;
		return autoCompleteHelper;
	}
}
