/*
 * Turns the configuration XML reply into a list of Country objects and a list of Kitchen objects,
 * both handed to a ConfigRequestResult. "av" wraps the countries and "cs" the cuisines. Within
 * them, parseStartTag creates the object or collection a tag stands for and raises its flag,
 * processOkTag sends text to a field by testing the flags in a fixed priority, and parseEndTag
 * attaches the finished piece to its parent and nulls it. Some tags change meaning by context:
 * "nm" is a URL name or a nominatim autocomplete block, and "sc" is a site code or a cuisine's
 * sub-kitchen list. Calls must come in document order.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.AutoCompleteSetting;
import com.telvinor.android.data.Country;
import com.telvinor.android.data.Kitchen;
import com.telvinor.android.data.SubKitchen;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.ConfigRequestResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class XMLConfigRequestParser extends XMLGenericParser implements RequestParser {

    ///// FLAGS
    private boolean insideCountry = false;
    /**
     * Each flag is true between the start and end of one tag; several are often true together,
     * e.g. insideCountry, insideAutoComplete and insideGooglePlaces inside a "gp" block.
     */
    private boolean insideCountryLocal = false;
    private boolean insideUrlName = false;
    private boolean insideSiteUrl = false;
    private boolean insidePregMatch1 = false;
    private boolean insidePregMatch2 = false;
    private boolean insidePregMatch3 = false;
    private boolean insideMessage1 = false;
    private boolean insideMessage2 = false;
    private boolean insideTwitterAccount = false;
    private boolean insideEmail = false;
    private boolean insideLogoUrl = false;
    private boolean insideIconUrl = false;
    private boolean insideCountryCode = false;
    private boolean insideSiteCode = false;
    private boolean insideLanguages = false;
    private boolean insideLanguage = false;
    private boolean insideSubKitchenId = false;
    private boolean insideCountryNames = false;
    private boolean insideMovies = false;
    private boolean insideHighlighted = false;
    private boolean insideAutoComplete = false;
    private boolean insideGooglePlaces = false;
    private boolean insideSettingId = false;
    private boolean insideApiKey = false;
    private boolean insidePoweredBy = false;
    private boolean insideUrl = false;
    private boolean insidePreferredAutoComplete = false;
    private boolean insideCuisines = false;
    private boolean insideCuisine = false;
    private boolean insideCuisineId = false;
    private boolean insideImageUrl = false;
    private boolean insideSubKitchen = false;
    private boolean insideTranslation = false;
    private boolean insidePickupEnabled = false;
    private boolean insideRecurringPayments = false;
    private boolean insidePaymentMethod = false;
    private boolean insideLoyaltyEnabled = false;

    ///// DATA
    private ArrayList<Country> countryList = null;
    /**
     * Objects under construction; each is created on its start tag and nulled once its end tag has
     * attached it to its parent.
     */
    private Country country = null;
    private ArrayList<Kitchen> kitchenList = null;
    private Kitchen kitchen = null;
    private ArrayList<SubKitchen> subKitchenList = null;
    private SubKitchen subKitchen = null;
    private ArrayList<String> languages = null;
    /**
     * One translation table serves both kitchens and sub-kitchens; a new one is made on each "tr".
     */
    private Hashtable<String, String> kitchen_desc = null;
    /**
     * Country names and movies are keyed by the child element name the superclass records in
     * unknownTag.
     */
    private Hashtable<String, String> country_desc = null;
    private Hashtable<String, String> country_movies = null;
    private AutoCompleteSetting currentAutoCompleteSetting = null;
    /**
     * Settings keyed by id, so a later setting with the same id replaces an earlier one in the
     * same "ac" block.
     */
    private HashMap<String, AutoCompleteSetting> autoCompleteSettings = null;
    /**
     * Payment method texts collected inside "erp"; passed to the country even when empty.
     */
    private List<String> enabledRecurringPayments;

    /**
     * Country code whose country is placed first in the list.
     */
    private String defaultCountry = null;


    /**
     * def_country is compared to each parsed country code with equals, so it must match exactly,
     * case included; null matches no country.
     */
    public XMLConfigRequestParser(final String def_country) {
        super();
        this.requestResult = new ConfigRequestResult();
        this.defaultCountry = def_country;
    }


    /**
     * Returns false only for unrecognised tags, which leave every flag and object unchanged.
     */
    protected boolean parseStartTag(final String localName) {

        boolean handled = true;

        if (localName.equals("av")) {
            this.ok = true;
            countryList = new ArrayList<Country>();
        } else if (localName.equals("cd")) {
            insideCountry = true;
            country = new Country();
        } else if (localName.equals("cy")) {
            insideCountryLocal = true;
        } else if (localName.equals("nm")) {
            insideUrlName = true;
            // Inside an "ac" block, "nm" opens a nominatim setting; outside it only the URL-name
            // flag is raised.
            if (insideAutoComplete) {
                currentAutoCompleteSetting = new AutoCompleteSetting();
                currentAutoCompleteSetting.setType("nominatim");
            }
        } else if (localName.equals("su")) {
            insideSiteUrl = true;
        } else if (localName.equals("p1")) {
            insidePregMatch1 = true;
        } else if (localName.equals("p2")) {
            insidePregMatch2 = true;
        } else if (localName.equals("p3")) {
            insidePregMatch3 = true;
        } else if (localName.equals("e1")) {
            insideMessage1 = true;
        } else if (localName.equals("e2")) {
            insideMessage2 = true;
        } else if (localName.equals("tw")) {
            insideTwitterAccount = true;
        } else if (localName.equals("se")) {
            insideEmail = true;
        } else if (localName.equals("lo")) {
            insideLogoUrl = true;
        } else if (localName.equals("fl")) {
            insideIconUrl = true;
        } else if (localName.equals("hl")) {
            insideHighlighted = true;
        } else if (localName.equals("ic")) {
            insideCountryCode = true;
        } else if (localName.equals("sc")) {
            insideSiteCode = true;
            // Inside a cuisine, "sc" wraps the sub-kitchens, so a new list is started for them;
            // inside a country it is just the site code.
            if (insideCuisine) {
                subKitchenList = new ArrayList<SubKitchen>();
            }
        } else if (localName.equals("ls")) {
            insideLanguages = true;
            languages = new ArrayList<String>();
        } else if (localName.equals("la")) {
            insideLanguage = true;
        } else if (localName.equals("si")) {
            insideSubKitchenId = true;
        } else if (localName.equals("cn")) {
            insideCountryNames = true;
            // A fresh table per "cn" keeps one country's names out of the next country.
            country_desc = new Hashtable<String, String>();
        } else if (localName.equals("mv")) {
            insideMovies = true;
            country_movies = new Hashtable<String, String>();
        } else if (localName.equals("ac")) {
            insideAutoComplete = true;
            // Each "ac" starts an empty map; settings from its "gp" and "nm" children are added
            // when those children close.
            autoCompleteSettings = new HashMap<String, AutoCompleteSetting>();
        } else if (localName.equals("gp")) {
            insideGooglePlaces = true;
            currentAutoCompleteSetting = new AutoCompleteSetting();
            currentAutoCompleteSetting.setType("google");
        } else if (localName.equals("sid")) {
            insideSettingId = true;
        } else if (localName.equals("ak")) {
            insideApiKey = true;
        } else if (localName.equals("pb")) {
            insidePoweredBy = true;
        } else if (localName.equals("ul")) {
            insideUrl = true;
        } else if (localName.equals("as")) {
            insidePreferredAutoComplete = true;
        } else if (localName.equals("cs")) {
            insideCuisines = true;
            kitchenList = new ArrayList<Kitchen>();
        } else if (localName.equals("ct")) {
            insideCuisine = true;
            kitchen = new Kitchen();
        } else if (localName.equals("ci")) {
            insideCuisineId = true;
        } else if (localName.equals("st")) {
            insideSubKitchen = true;
            subKitchen = new SubKitchen();
        } else if (localName.equals("im")) {
            insideImageUrl = true;
        } else if (localName.equals("tr")) {
            // A new table per "tr"; parseEndTag decides whether it goes to the sub-kitchen or the
            // kitchen.
            kitchen_desc = new Hashtable<String, String>();
            insideTranslation = true;
        } else if (localName.equals("pie")) {
            insidePickupEnabled = true;
        } else if ("erp".equals(localName)) {
            insideRecurringPayments = true;
            enabledRecurringPayments = new ArrayList<String>();
        } else if ("pm".equals(localName)) {
            insidePaymentMethod = true;
        } else if ("lye".equals(localName)) {
            insideLoyaltyEnabled = true;
        } else {
            handled = false;
        }


        return handled;
    }

    protected boolean parseEndTag(final String localName) {

        // Closing tags attach what was built to its parent and clear the field; returns false only
        // for unrecognised names.
        if (localName.equals("av")) {
            ((ConfigRequestResult) requestResult).setCountryList(countryList);
            countryList = null;
            this.ok = false;
        } else if (localName.equals("cd")) {
            insideCountry = false;
            if (country != null) {
                // The default country goes to index 0 and the rest are appended, e.g. with
                // defaultCountry "nl" and codes "be", "nl", "de" in that order the list becomes
                // nl, be, de; if two countries match, the later one ends up first.
                if (country.getCountryCode().equals(defaultCountry)) {
                    countryList.add(0, country);
                } else {
                    countryList.add(country);
                }
                country = null;
            }
        } else if (localName.equals("cy")) {
            insideCountryLocal = false;
        } else if (localName.equals("nm")) {
            insideUrlName = false;
            if (insideAutoComplete) {
                // A nominatim setting is stored only with a non-empty id and is cleared either
                // way, so the next "nm" starts fresh.
                if (currentAutoCompleteSetting != null && currentAutoCompleteSetting.getId() != null && currentAutoCompleteSetting.getId().length() > 0) {
                    autoCompleteSettings.put(currentAutoCompleteSetting.getId(), currentAutoCompleteSetting);
                }
                currentAutoCompleteSetting = null;
            }
        } else if (localName.equals("su")) {
            insideSiteUrl = false;
        } else if (localName.equals("p1")) {
            insidePregMatch1 = false;
        } else if (localName.equals("p2")) {
            insidePregMatch2 = false;
        } else if (localName.equals("p3")) {
            insidePregMatch3 = false;
        } else if (localName.equals("e1")) {
            insideMessage1 = false;
        } else if (localName.equals("e2")) {
            insideMessage2 = false;
        } else if (localName.equals("tw")) {
            insideTwitterAccount = false;
        } else if (localName.equals("se")) {
            insideEmail = false;
        } else if (localName.equals("lo")) {
            insideLogoUrl = false;
        } else if (localName.equals("fl")) {
            insideIconUrl = false;
        } else if (localName.equals("hl")) {
            insideHighlighted = false;
        } else if (localName.equals("ic")) {
            insideCountryCode = false;
        } else if (localName.equals("sc")) {
            insideSiteCode = false;
            if (insideCuisine) {
                // The sub-kitchens gathered inside "sc" become the kitchen's, and the field is
                // cleared for the next cuisine.
                kitchen.setSubKitchens(subKitchenList);
                subKitchenList = null;
            }
        } else if (localName.equals("ls")) {
            insideLanguages = false;
            // An empty "ls" leaves the country's languages untouched instead of setting an empty
            // list.
            if (languages.size() != 0) {
                country.setSupportedLanguages(languages);
            }
            languages = null;
        } else if (localName.equals("la")) {
            insideLanguage = false;
        } else if (localName.equals("si")) {
            insideSubKitchenId = false;
        } else if (localName.equals("cn")) {
            insideCountryNames = false;
            // Names are set only when at least one entry was read; an empty table stays in the
            // field until the next "cn" replaces it.
            if (country_desc.size() != 0) {
                country.setNames(country_desc);
                country_desc = null;
            }
        } else if (localName.equals("mv")) {
            insideMovies = false;
            if (country_movies.size() != 0) {
                country.setMovies(country_movies);
                country_movies = null;
            }
        } else if (localName.equals("ac")) {
            insideAutoComplete = false;
            // Settings are attached only when at least one had a non-empty id.
            if (autoCompleteSettings != null && !autoCompleteSettings.isEmpty()) {
                country.setAutocompleteSettings(autoCompleteSettings);
            }
            autoCompleteSettings = null;
        } else if (localName.equals("gp")) {
            insideGooglePlaces = false;
            // Same rule as for nominatim: a Google setting without a non-empty id is dropped, and
            // the current setting is cleared.
            if (currentAutoCompleteSetting != null && currentAutoCompleteSetting.getId() != null && currentAutoCompleteSetting.getId().length() > 0) {
                autoCompleteSettings.put(currentAutoCompleteSetting.getId(), currentAutoCompleteSetting);
            }
            currentAutoCompleteSetting = null;
        } else if (localName.equals("sid")) {
            insideSettingId = false;
        } else if (localName.equals("ak")) {
            insideApiKey = false;
        } else if (localName.equals("pb")) {
            insidePoweredBy = false;
        } else if (localName.equals("ul")) {
            insideUrl = false;
        } else if (localName.equals("as")) {
            insidePreferredAutoComplete = false;
        } else if (localName.equals("cs")) {
            ((ConfigRequestResult) requestResult).setCuisineList(kitchenList);
            kitchenList = null;
            insideCuisines = false;
        } else if (localName.equals("ct")) {
            insideCuisine = false;
            if (kitchen != null) {
                kitchenList.add(kitchen);
                kitchen = null;
            }
        } else if (localName.equals("ci")) {
            insideCuisineId = false;
        } else if (localName.equals("st")) {
            insideSubKitchen = false;
            // Each sub-kitchen is appended when "st" closes, whether or not it received an id or
            // names.
            subKitchenList.add(subKitchen);
            subKitchen = null;
        } else if (localName.equals("im")) {
            insideImageUrl = false;
        } else if (localName.equals("tr")) {
            insideTranslation = false;
            if (kitchen_desc.size() != 0) {
                // insideSubKitchen is tested first, so a translation inside "st" goes to the
                // sub-kitchen and the kitchen only gets translations outside any "st"; an empty
                // table is assigned to neither.
                if (insideSubKitchen) {
                    subKitchen.setNames(kitchen_desc);
                    kitchen_desc = null;
                } else if (insideCuisine) {
                    kitchen.setNames(kitchen_desc);
                    kitchen_desc = null;
                }
            }
        } else if (localName.equals("pie")) {
            insidePickupEnabled = false;
        } else if ("erp".equals(localName)) {
            insideRecurringPayments = false;

            // Unlike languages and names, the payment list is set even when it holds no entries.
            country.setEnabledRecurringPayments(enabledRecurringPayments);
            enabledRecurringPayments = null;
        } else if ("pm".equals(localName)) {
            insidePaymentMethod = false;
        } else if ("lye".equals(localName)) {
            insideLoyaltyEnabled = false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Text inside a country or inside the cuisines returns true wherever it lands; text outside
     * both returns false. Within each branch the first raised flag wins, so the order of the tests
     * decides where text goes when several flags are set.
     */
    protected boolean processOkTag(final String chars) {
        boolean result = false;

        if (insideCountry) {
            if (insideCountryLocal) {
                country.setCountryLocal(chars);
            } else if (insideUrlName && !insideAutoComplete) {
                country.setUrlName(chars);
            } else if (insideSiteUrl) {
                country.setSiteUrl(chars);
            } else if (insidePregMatch1) {
                country.setPregMatch1(chars);
            } else if (insidePregMatch2) {
                country.setPregMatch2(chars);
            } else if (insidePregMatch3) {
                country.setPregMatch3(chars);
            } else if (insideMessage1) {
                country.setMessage1(chars);
            } else if (insideMessage2) {
                country.setMessage2(chars);
            } else if (insideTwitterAccount) {
                country.setTwitterAccount(chars);
            } else if (insideEmail) {
                country.setEmail(chars);
            } else if (insideLogoUrl) {
                country.setLogoUrl(chars);
            } else if (insideIconUrl) {
                country.setIconUrl(chars);
            } else if (insideCountryCode) {
                country.setCountryCode(chars);
            } else if (insideSiteCode) {
                country.setSiteCode(chars);
            } else if (insidePickupEnabled) {
                country.setPickupEnabled(chars.equals("1"));
            } else if (insideLoyaltyEnabled) {
                country.setLoyaltyShopEnabled(chars.equals("1"));
            } else if (insideLanguages) {
                if (insideLanguage) {
                    languages.add(chars);
                }
            } else if (insideCountryNames) {
                // The key is the child element the superclass did not recognise; e.g. a child "xx"
                // with text "Y" inside "cn" adds xx mapped to Y.
                if (isUnknownTag) {
                    country_desc.put(unknownTag, chars);
                }
            } else if (insideMovies) {
                if (isUnknownTag) {
                    country_movies.put(unknownTag, chars);
                }
            } else if (insideAutoComplete) {
                // Google Places is tested before nominatim, so inside "gp" the setting id, API key
                // and powered-by value go to the Google setting.
                if (insideGooglePlaces) {
                    if (insideSettingId) {
                        currentAutoCompleteSetting.setId(chars);
                    } else if (insideApiKey) {
                        currentAutoCompleteSetting.setApiKey(chars);
                    } else if (insidePoweredBy) {
                        // Powered-by is read as an integer: "0" gives false, "1" or "2" give true,
                        // and non-numeric text throws NumberFormatException.
                        currentAutoCompleteSetting.setShowPoweredBy(Integer.parseInt(chars) != 0);
                    }
                } else if (insideUrlName) {
                    if (insideSettingId) {
                        currentAutoCompleteSetting.setId(chars);
                    } else if (insideUrl) {
                        currentAutoCompleteSetting.setUrl(chars);
                    } else if (insideApiKey) {
                        currentAutoCompleteSetting.setApiKey(chars);
                    }
                } else if (insidePreferredAutoComplete) {
                    country.setPreferredAutoComplete(chars);
                }
            } else if (insideRecurringPayments && insidePaymentMethod) {
                enabledRecurringPayments.add(chars);
            }
            // Text inside a country is always treated as handled
            result = true;
        } else if (insideCuisines) {
            if (insideCuisine) {
                if (insideCuisineId) {
                    kitchen.setKitchenId(chars);
                } else if (insideSiteCode) {
                    // Sub-kitchen ids and translations are read only when nested in "sc" and "st";
                    // the kitchen's own id, image and translations are read outside "sc".
                    if (insideSubKitchen) {
                        if (insideSubKitchenId) {
                            subKitchen.setId(chars);
                        } else if (insideTranslation) {
                            if (isUnknownTag) {
                                kitchen_desc.put(unknownTag, chars);
                            }
                        }
                    }
                } else if (insideImageUrl) {
                    kitchen.setImageUrl(chars);
                } else if (insideTranslation) {
                    if (isUnknownTag) {
                        kitchen_desc.put(unknownTag, chars);
                    }
                }
            }
            result = true;
        }


        return result;
    }
}
