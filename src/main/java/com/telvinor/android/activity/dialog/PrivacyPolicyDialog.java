package com.telvinor.android.activity.dialog;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;

/**
 * Dialog to display current privacy policy.
 * 
 *
 */
public class PrivacyPolicyDialog extends WebviewDialog {

	/**
	 * PrivacyPolicyDialog TAG string.
	 */
	public static final String TAG = "PRIVACYPOLICY_DIALOG";
	
	/**
	 * This holds the active privacy policy url for PYSZNE.
	 */
    private static final String PL_DC = "/pl/polityka-prywatnosci?stripMe";
    
    /**
     * This holds the active privacy policy url for GB.
     */
    private static final String GB_DC = "en/privacy-statement?stripMe";
    
    /**
     * This holds the active privacy policy url for DE.
     */
    private static final String DE_DC = "de/privacy-statement?stripMe";

    /**
     * This holds the active privacy policy url for FR.
     */
    private static final String FR_DC = "fr/privacy-statement?stripMe";
	
    /**
     * This holds the active privacy policy url for NL.
     */
    private static final String NL_DC = "nl/privacy-statement?stripMe";
    
	/**
	 * Default constructor.
	 * 
	 * @param activity the parent activity
	 */
	public PrivacyPolicyDialog(TakeawayActivity activity) {
		super(activity, activity.getString(R.string.contact_page, R.string.agreement_section, R.string.agreement_privacy_policy));
		
	}

	/**
	 * Picks a base address from the country code and then appends a language path. Returns "" when
	 * the country or language is unknown.
	 */
	@Override
	protected String getUrl() {

		String url = "";
		
		if (dataset.getCurrentCountry() != null && dataset.getCurrentLanguage() != null) {
			
			String countryCode = "";
			
			if (dataset.getCurrentCountry() != null) {
			
				countryCode = dataset.getCurrentCountry().getCountryCode();
				
				if (countryCode.equals("1")) {		
					url = "https://www.thuisbezorgd.nl/";				
				} else if (countryCode.equals("2")) {
					url = "https://www.lieferando.de/";
				} else if (countryCode.equals("3")) {
					url = "https://www.telvinor.com/belgium/";
				} else if (countryCode.equals("5")) {
					url = "https://www.lieferservice.at/";
				} else if (countryCode.equals("6")) {
					url = "https://www.telvinor.com/switzerland/";
				} else if (countryCode.equals("8")) {
					url = "https://www.pizza.fr/";
				} else if (countryCode.equals("239")) {
					url = "https://www.vietnammm.com/";
				} else if (countryCode.equals("180")) {
					// Code 180 returns early with its own path and skips the language step.
					return "https://m.pyszne.pl" + PL_DC;
				} else {
				    // Remaining countries.
					url = "https://www.telvinor.com/";
				}
				
				String locale = dataset.getCurrentLanguage().getLanguageCode();
				
				// Code 239 keeps only en or vi. Other countries never keep vi. Anything dropped
				// falls back to en.
				if (countryCode.equals("239") && !locale.equals("en") && !locale.equals("vi")) {
				    locale = "en";
				} else if (!countryCode.equals("239") && locale.equals("vi")) {
				    locale = "en";
				}
				
				// Only nl, de and fr have their own paths. Every other language gets the en path.
				if (locale.equals("nl")) {
					url += NL_DC;
				} else if (locale.equals("de")) {
					url += DE_DC;
				} else if (locale.equals("fr")) {
					url += FR_DC;
				} else {
					url += GB_DC;
				}
				
			}
			
		}

		return url;
		
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
