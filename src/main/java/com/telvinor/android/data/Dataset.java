/*
 * Keeps the app-wide state of a food-ordering client in one Application subclass, reached from
 * anywhere through the static instance(). It holds the selected country, the location and address,
 * the restaurant, the order, the language strings, the user account and the favourites. Screens
 * read and write these fields directly. Paired read and write methods move them to and from four
 * stores: the "takeaway" preferences file for settings; the USERDATA preferences file for the
 * account, client ids, address fields and search history; a private serialized file for
 * favourites; and a hidden file on external storage that backs up client ids. Writes to the
 * account or address data also notify the Android backup service. resetDataset and checkData
 * reload the stored state, and methods such as getClientID and updateWidget dereference the
 * current country, so setCurrentCountry must have run before them.
 */
package com.telvinor.android.data;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import com.ad4screen.sdk.A4S;
import com.adjust.sdk.Adjust;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.externals.Tools;
import com.telvinor.android.requests.RequestHelper;
import com.telvinor.android.requests.XMLRequestHelper;
import com.telvinor.android.widget.RestaurantWidgetProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Application, so the system calls its lifecycle methods, and onCreate publishes this
 * object through instance().
 */
public class Dataset extends Application {

    /**
     * Ordering-mode values held in orderingMode and saved under "ordermode". Delivery is 1, both
     * is 2 and pickup is 3, so the numbers do not follow the order of the declarations.
     */
    public static final int ORDER_DELIVERY = 1;
    public static final int ORDER_PICKUP = 3;
    public static final int ORDER_BOTH = 2;
    /**
     * Key in the USERDATA preferences under which readUserData and writeUserData keep the separate
     * email field.
     */
    public static final String SAVE_MAIL = "Mail";
    public static final String FAV_BANK = "_favouriteBank";
    /**
     * Name of the preferences file returned by the private no-argument getSharedPreferences(). It
     * holds the account, client ids, address fields and search history.
     */
    public static final String USERDATA = "userdata";
    public static final String USERDATA_DEBUG = "userdataDEBUG";
    /**
     * Private app file that holds the whole favourites map as one serialized HashMap.
     */
    public static final String FAV_SAVE_FILE = "favoriterestv4.dat";
    /**
     * Passed to the Adjust configuration in onCreate. Being true, it also leaves "DEBUG" out of
     * the external backup file name.
     */
    public static final boolean IS_LIVE = true;
    /**
     * Suffixes appended to USERINFO to build account keys, for example "userInfo_token". Older
     * per-country accounts put "_<country code>" in between, as in "userInfo_2_token", and
     * mergeUserAccounts reads those.
     */
    private static final String USERINFO_ID = "_id";
    private static final String USERINFO_TOKEN = "_token";
    private static final String USERINFO_FIRSTNAME = "_firstname";
    private static final String USERINFO_LASTNAME = "_lastname";
    private static final String USERINFO_EMAIL = "_email";
    private static final String USERINFO_SOCIALTYPE = "_socialType";
    private static final String USERINFO_SOCIALTOKEN = "_socialToken";
    private static final String USERINFO_IS_MIGRATED = "_isMigrated";
    /**
     * Keys in the "notifications" preferences file, read by handleGCMRegistration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Prefix for per-country client-id keys, for example "ClientID2" for country code "2". The
     * bare key "ClientID" is the older single id that readClientIDs moves over.
     */
    private static final String SAVE_CLIENTID = "ClientID";
    private static final String USERINFO = "userInfo";
    /**
     * Assigned in onCreate, so instance() returns null before that and in the A4S process, where
     * onCreate skips its body.
     */
    private static Dataset instance;
    /**
     * Loaded from assets on first use by getTypeFace and kept for reuse afterwards.
     */
    private Typeface openSansRegular;
    private Typeface openSansBold;
    private Typeface openSansItalic;
    private Typeface openSansExtraBold;
    private boolean isBasketSpecialCase = false;
    private boolean isLocationAccurate = false;
    /**
     * Filled by resetDataset. Until then appversion is "", and handleGCMRegistration compares that
     * value against the stored app version.
     */
    private String systemVersion = "";
    String appversion = "";
    /**
     * Created lazily by getRequestHelper or initRequestHelper, and rebuilt whenever
     * setCurrentCountry runs.
     */
    private RequestHelper requestHelper = null;
    private EmergencyMessage emergencyMessage = null;
    private Tracker tracker;
    private boolean closingApp = false;
    /**
     * Both stay false until setTablet copies them from resource booleans.
     */
    private boolean isTablet, is7InchTablet;
    private boolean notificationsEnabled = false;
    private String regId = null;
    private String servertime = null;
    private String weekday = null;
    private Location currentLocation = null;
    private String geoLocationPostcode = null;
    private String currentFormattedAddress = null;
    private String lastEnteredLocation = null;
    private String currentpostcode = null;
    private String currentstreet = null;
    private String currentcity = null;
    private String currentHouseNumber = null;
    /**
     * Set through setCurrentCountry. While it is null, getUserInfo returns null and isCountry
     * returns false.
     */
    private Country currentcountry = null;
    private VietnamDeliveryArea currentVietnamCity = null;
    private VietnamDeliveryArea currentDistrict = null;
    private Restaurant currentRestaurant = null;
    private ArrayList<Bank> banks = null;
    private String bankRestaurantId;
    private Language currentLanguage;
    private ArrayList<Country> countrylist = null;
    private ArrayList<Kitchen> kitchenlist = null;
    private ArrayList<Restaurant> restaurantlist = null;
    /**
     * Favourites keyed by unique id. readFavorites replaces this map, and writeFavorites
     * serializes it.
     */
    private HashMap<String, Favorite> favorites_list = new HashMap<String, Favorite>();
    private ArrayList<DeliveryArea> deliveryAreas = null;
    private ArrayList<VietnamDeliveryArea> cities = null;
    private ArrayList<String> residences = null;
    private ArrayList<VietnamDeliveryArea> districts = null;
    private DeliveryArea currentDeliveryArea = null;
    /**
     * A value of 0 in either coordinate makes calculateDistance treat the selection as unset and
     * return -1.
     */
    private double selectedLatitude = 0;
    private double selectedLongitude = 0;
    private String selectedUserAddressId;
    /**
     * Contact and address form values keyed by field name. readUserData fills every key it knows,
     * using "" when a value is missing.
     */
    private HashMap<String, String> user_list = new HashMap<String, String>();
    /**
     * Recent location searches. readUserData loads at most five of them from the USERDATA
     * preferences.
     */
    private ArrayList<NominatimResult> nominatimHistory = new ArrayList<NominatimResult>();
    private UserInfo userInfo;
    private Order currentOrder = null;
    private ArrayList<Order> orderHistory = null;
    private boolean isReorder = false;
    private boolean orderHistoryCached;
    private String email = "";
    /**
     * Cached handle to the USERDATA preferences, created on first use by the private
     * getSharedPreferences().
     */
    private SharedPreferences sharedPreferences;
    /**
     * Maps a country code to a client id. It stays null until readClientIDs or writeClientID
     * creates it.
     */
    private HashMap<String, String> clientIds;
    private Map<String, Integer> allergensMapping;
    private Map<String, Integer> additivesMapping;
    /**
     * Parsed JSON of the current language's asset file. getString(page, section, key) looks values
     * up in it.
     */
    private JSONObject languageFile;
    private ArrayList<Language> languages;
    private int orderingMode = ORDER_DELIVERY;
    /**
     * Created once and never replaced. Callers change the map returned by getProductRemarkMap
     * directly.
     */
    private final Map<String, List<Pair<String, String>>> productRemarkMap = new HashMap<>();

    /**
     * Returns the object stored by onCreate. It is null in the A4S process or before the
     * application has been created.
     */
    public static Dataset instance() {
        return instance;
    }

    /*
    (non-Javadoc)
    @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
    */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards the call to the superclass only when A4S.isInA4SProcess reports that this is
        // not the A4S process. onLowMemory, onTerminate and onCreate use the same check.
        if (!A4S.isInA4SProcess(Dataset.this)) {
            super.onConfigurationChanged(newConfig);
        }

    }

    /*
    (non-Javadoc)
    @see android.app.Application#onLowMemory()
    */
    @Override
    public void onLowMemory() {
        if (!A4S.isInA4SProcess(Dataset.this)) {
            super.onLowMemory();
        }

    }

    /*
    (non-Javadoc)
    @see android.app.Application#onTerminate()
    */
    @Override
    public void onTerminate() {
        if (!A4S.isInA4SProcess(Dataset.this)) {
            super.onTerminate();
        }
    }

    @Override
    public void onCreate() {
        // In the A4S process none of this setup runs, so instance() stays null there. The Adjust
        // configuration is created before the Facebook SDK starts.
        if (!A4S.isInA4SProcess(Dataset.this)) {
            super.onCreate();
            instance = this;
            // set up Adjust config:
            EventTrackerManager.createAdjustConfiguration(IS_LIVE);

            // Starts the Facebook SDK only on API level 15 (ICE_CREAM_SANDWICH_MR1) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                FacebookSdk.sdkInitialize(this.getApplicationContext());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate. Without it, classes in secondary dex files
        // could not be loaded by onCreate or by anything after it.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Clears the country-dependent lists, the address, the Vietnam selections, the server time and
     * the client ids. It then reloads the form data from preferences, puts in a new UserInfo
     * object and rebuilds the language and residence lists. currentRestaurant, currentOrder,
     * currentLocation and banks are not touched.
     */
    public void resetDataset() {
        clientIds = null;
        currentpostcode = null;
        currentstreet = null;
        currentcity = null;
        currentcountry = null;
        kitchenlist = null;
        restaurantlist = null;
        countrylist = null;
        try {

            PackageManager manager = this.getPackageManager();
            // If the package lookup throws NameNotFoundException, systemVersion and appversion
            // keep their previous values and the reset goes on.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            systemVersion = Integer.toString(Build.VERSION.SDK_INT);
            appversion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        user_list = new HashMap<String, String>();
        nominatimHistory.clear();
        try {
            // A failure while reading the stored form data is printed, and the rest of the reset
            // still runs.
            readUserData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        favorites_list = new HashMap<String, Favorite>();
        deliveryAreas = null;
        currentDeliveryArea = null;
        servertime = null;
        weekday = null;
        closingApp = false;

        cities = null;
        districts = null;
        residences = null;
        currentDistrict = null;
        currentVietnamCity = null;

        // This replaces any account already in memory. loadUserInfo has to run again to bring back
        // the stored account.
        userInfo = new UserInfo();
        // resetLanguages also reloads the language JSON through setCurrentLanguage, so getString
        // works right after the reset.
        resetLanguages();
        resetResidences();
    }

    /**
     * Loads favourites, form data and ordering mode, in that order, inside a single try. An
     * exception in one step skips the steps after it.
     */
    public void checkData() {
        try {
            readFavorites();
            readUserData();
            readOrderingMode();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds "<API level>;<versionName>" from the values set in resetDataset. On API 23 this gives
     * "23;" followed by the version name, with ";preinstall" added when the "preinstall" flag in
     * the takeaway preferences is true.
     */
    public String getSystemVersion() {

        String version = systemVersion + ";" + appversion;

        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", 0);
        boolean isPreinstall = mySharedPreferences.getBoolean("preinstall", false);

        if (isPreinstall)
            version += ";preinstall";

        return version;

    }

    /**
     * True from API level 23, the first level above LOLLIPOP_MR1 (22).
     */
    public static boolean isMarshmellow() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Compares the string code of the current country, for example "2", and returns false while no
     * country is set.
     */
    public boolean isCountry(String code) {
        return getCurrentCountry() != null && getCurrentCountry().getCountryCode().equals(code);
    }

    public boolean isLieferserviceDE() {
        return "fr.pizza.android".equals("de.lieferservice.android");
    }

    public boolean isLieferando() {
        return "fr.pizza.android".equals("com.yopeso.lieferando");
    }

    public boolean isTakeawayBelgium() {
        return "fr.pizza.android".equals("be.pizza.android");
    }

    public boolean isLieferandoCountry() {
        return isCountry("2") && !isLieferserviceDE();
    }

    /**
     * Acts as a one-shot flag that defaults to true. The first call where every condition holds
     * writes false with commit and returns true, and every later call returns false.
     */
    public boolean shouldShowFavoritesToast() {
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", 0);
        boolean shouldShow = mySharedPreferences.getBoolean("shouldShowFavoritesToast", true);
        if (isCountry("2") && isLieferando() && userInfo != null && userInfo.isLoggedIn() && userInfo.isMigrated() && shouldShow) {
            SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
            mySharedPreferencesEditor.putBoolean("shouldShowFavoritesToast", false);
            mySharedPreferencesEditor.commit();
            return true;
        }

        return false;
    }

    /**
     * Follows the same one-shot pattern as shouldShowFavoritesToast, but with its own preference
     * key, so each toast is shown independently.
     */
    public boolean shouldShowHistoryToast() {
        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", 0);
        boolean shouldShow = mySharedPreferences.getBoolean("shouldShowHistoryToast", true);
        if (isLieferando() && isCountry("2") && userInfo != null && userInfo.isLoggedIn() && userInfo.isMigrated() && shouldShow) {
            SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
            mySharedPreferencesEditor.putBoolean("shouldShowHistoryToast", false);
            mySharedPreferencesEditor.commit();
            return true;
        }

        return false;
    }

    public boolean isTablet() {
        return isTablet;
    }

    /**
     * On API 14 and above it returns the resource flag stored by setTablet. Below that it works
     * out the screen diagonal from the pixels and dpi. For example, 1024x600 pixels at 170 dpi
     * gives 6.02 by 3.53 inches, a diagonal of about 6.98, which lies in the 6.5 to 7.5 range and
     * returns true. Non-tablets return false on either path.
     */
    public boolean is7inchTablet(DisplayMetrics metrics) {
        if (isTablet()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return is7InchTablet;
            } else {
                float widthPixels = (float) metrics.widthPixels / metrics.xdpi;
                float heightPixels = (float) metrics.heightPixels / metrics.ydpi;

                double screenInches = Math.sqrt(Math.pow(widthPixels, 2) + Math.pow(heightPixels, 2));
                if (screenInches >= 6.5 && screenInches <= 7.5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must be called before isTablet or is7inchTablet, otherwise both report false. The values
     * come from resource booleans, which resource qualifiers can set differently per device.
     */
    public void setTablet() {
        // determine screen size
        isTablet = (getResources().getBoolean(R.bool.isTablet));

        is7InchTablet = (getResources().getBoolean(R.bool.is7InchTablet));
    }

    /**
     * Makes sure requestHelper is an XMLRequestHelper, creating one when it is null or of another
     * type. The outcome is the same whether or not a country is set.
     */
    public void initRequestHelper() {
        if (currentcountry != null) {
            if (requestHelper == null)
                requestHelper = new XMLRequestHelper(this);
            if (!(requestHelper instanceof XMLRequestHelper))
                requestHelper = new XMLRequestHelper(this);
        } else {
            if (requestHelper == null)
                requestHelper = new XMLRequestHelper(this);
            if (!(requestHelper instanceof XMLRequestHelper))
                requestHelper = new XMLRequestHelper(this);
        }
    }

    /**
     * Builds the helper on first use, so callers do not have to call initRequestHelper first.
     */
    public RequestHelper getRequestHelper() {
        if (requestHelper == null)
            initRequestHelper();
        return requestHelper;
    }

    public EmergencyMessage getEmergencyMessage() {
        return emergencyMessage;
    }

    public void setEmergencyMessage(EmergencyMessage message) {
        emergencyMessage = message;
    }

    /**
     * Returns false and leaves the view untouched when Tools.isImageUrlValid rejects the URL.
     * Otherwise it starts an asynchronous Glide load tied to the application context and returns
     * true before the image arrives.
     */
    public boolean loadImage(ImageView imageView, String stringURL) {

        if (Tools.isImageUrlValid(stringURL)) {

            GlideApp.with(this)
                    .load(stringURL)
                    .into(imageView);

            return true;
        }

        return false;
    }

    /**
     * Maps a Typeface style constant to an Open Sans asset and loads each font only once. Any
     * style other than BOLD, BOLD_ITALIC or ITALIC, including NORMAL, gets the regular face.
     */
    public Typeface getTypeFace(int style) {
        if (style == Typeface.BOLD) {
            if (openSansBold == null) {
                openSansBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
            }
            return openSansBold;
        } else if (style == Typeface.BOLD_ITALIC) {
            if (openSansExtraBold == null) {
                openSansExtraBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-ExtraBold.ttf");
            }
            return openSansExtraBold;
        } else if (style == Typeface.ITALIC) {

            if (openSansItalic == null) {
                openSansItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Italic.ttf");
            }
            return openSansItalic;
        } else {
            if (openSansRegular == null) {
                openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
            }
            return openSansRegular;
        }

    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    /**
     * Rebuilds the six supported languages and picks the current one in this order: the code saved
     * under "language", then the device locale, then English. For example, with nothing saved, a
     * device locale of "nl" selects Dutch, while "es" matches nothing and falls back to "en".
     */
    private void resetLanguages() {
        languages = new ArrayList<>();
        languages.add(new Language(getString(R.string.german), "de"));
        languages.add(new Language(getString(R.string.english), "en"));
        languages.add(new Language(getString(R.string.french), "fr"));
        languages.add(new Language(getString(R.string.dutch), "nl"));
        languages.add(new Language(getString(R.string.polish), "pl"));
        languages.add(new Language(getString(R.string.vietnamese), "vi"));
        SharedPreferences sharedPrefs = getSharedPreferences("takeaway", 0);
        String lang = sharedPrefs.getString("language", "");
        if (lang.length() > 0 && findLanguage(lang) != null) {
            setCurrentLanguage(findLanguage(lang));
        } else {
            if (findLanguage(Locale.getDefault().getLanguage()) != null) {
                setCurrentLanguage(findLanguage(Locale.getDefault().getLanguage()));
            } else {
                setCurrentLanguage(findLanguage("en"));
            }
        }
    }

    /**
     * Scans the list in order and returns the first entry with the same code, or null if none
     * matches.
     */
    private Language findLanguage(String languageCode) {
        for (Language language : languages
                ) {
            if (language.getLanguageCode().equals(languageCode)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Builds the language list on first access, so callers never receive a null language because
     * of a missing setup.
     */
    public Language getCurrentLanguage() {
        if (currentLanguage == null) resetLanguages();
        return currentLanguage;
    }

    /**
     * Loads "languages/<code>.json" from assets, for example "languages/de.json". If reading or
     * parsing fails it returns false and keeps the previous language and strings. If it succeeds
     * it switches the language and saves the code with commit.
     */
    public boolean setCurrentLanguage(Language currentLanguage) {
        String fileName = "languages/" + currentLanguage.getLanguageCode() + ".json";
        String json;
        try {
            InputStream is = getAssets().open(fileName);
            // Reads the whole asset in one read call, using available() as the buffer size, and
            // decodes it as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            languageFile = new JSONObject(json);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } catch (JSONException exc) {
            exc.printStackTrace();
            return false;
        }

        // The language is assigned only after its file has parsed, so currentLanguage and
        // languageFile always describe the same language.
        this.currentLanguage = currentLanguage;

        SharedPreferences mySharedPreferences = getSharedPreferences("takeaway", 0);
        SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
        mySharedPreferencesEditor.putString("language", this.currentLanguage.getLanguageCode());
        mySharedPreferencesEditor.commit();
        return true;
    }

    /**
     * Looks up a value through three levels of the language JSON: page, then section, then key. It
     * returns "" when languageFile is null, when any level is missing or when parsing throws. This
     * overload takes strings and sits next to Context.getString(int).
     */
    public String getString(String page, String section, String string) {
        if (currentLanguage == null) resetLanguages();
        String parsedValue = "";
        if (languageFile != null) {
            try {
                if (languageFile.has(page)) {
                    JSONObject pageJson = languageFile.getJSONObject(page);
                    if (pageJson.has(section)) {
                        JSONObject sectionJSONObject = pageJson.getJSONObject(section);
                        if (sectionJSONObject.has(string)) {
                            parsedValue = sectionJSONObject.getString(string);
                            return parsedValue;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedValue;
    }

    /**
     * Builds the additive key from lowercased input, so "E" looks up "aa_additives_e". The page
     * and section names come from string resources. toLowerCase() follows the default locale.
     */
    public String getAAString(String string) {
        return getString(getString(R.string.menu_page), getString(R.string.info_section), "aa_additives_" + string.toLowerCase());
    }

    /**
     * True only when an active network exists, is available and is connected. getActiveNetworkInfo
     * is called once for each check.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS and does not show any resolution dialog.
     */
    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reuses the stored registration id only when it is non-empty and the app version stored with
     * it equals appversion. In that case it enables notifications and passes the token to Adjust.
     * appversion is filled by resetDataset, so calling this earlier compares against "".
     */
    public void handleGCMRegistration() {

        final SharedPreferences prefs = getSharedPreferences("notifications", Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if ((registrationId.length() == 0) || !appversion.equals(prefs.getString(PROPERTY_APP_VERSION, ""))) {
            registerGCMInBackground();
        } else {
            setRegId(registrationId);
            setNotificationsEnabled(true);
            Adjust.setPushToken(registrationId);
        }

    }

    private void registerGCMInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                setNotificationsEnabled(true);
            }
        }.execute(null, null, null);

    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. The tracking id comes
     * from the google_analytics string resource.
     */
    synchronized public Tracker getTracker() {
        // here we start off the logging (custom)
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            String analyticsKey = getString(R.string.google_analytics);

            tracker = analytics.newTracker(analyticsKey);
        }
        return tracker;
    }

    /**
     * Flag shared between screens. resetDataset sets it back to false.
     */
    public void setClosingApp(boolean closingApp) {
        this.closingApp = closingApp;
    }

    public boolean isClosingApp() {
        return closingApp;
    }

    // Logging is disabled.
    public static void log(String show) {
    }

    /**
     * Raw strings handed in by callers and stored unparsed. resetDataset clears both the server
     * time and the weekday.
     */
    public void setServerTime(String ServerTime) {
        servertime = ServerTime;
    }

    public String getServerTime() {
        return servertime;
    }

    public void setWeekday(String wd) {
        weekday = wd;
    }

    public String getWeekday() {
        return weekday;
    }

    /**
     * The accuracy flag follows whether a location was given. A later setLocationAccurate call can
     * override it.
     */
    public void setCurrentGeoLocation(Location location) {
        this.currentLocation = location;
        isLocationAccurate = location != null;
    }

    public Location getCurrentGeoLocation() {
        return currentLocation;
    }

    public String getGeoLocationPostcode() {
        return geoLocationPostcode;
    }

    public void setGeoLocationPostcode(String geoLocationPostcode) {
        this.geoLocationPostcode = geoLocationPostcode;
    }

    /**
     * The selected coordinates are the origin that calculateDistance uses.
     */
    public double getSelectedLatitude() {
        return selectedLatitude;
    }

    public void setSelectedLatitude(double selectedLatitude) {
        this.selectedLatitude = selectedLatitude;
    }

    public double getSelectedLongitude() {
        return selectedLongitude;
    }

    public void setSelectedLongitude(double selectedLongitude) {
        this.selectedLongitude = selectedLongitude;
    }

    public void setCurrentFormattedAddress(String address) {
        currentFormattedAddress = address;
    }

    public String getCurrentFormattedAddress() {
        return currentFormattedAddress;
    }

    public String getLastEnteredLocation() {
        return lastEnteredLocation;
    }

    public void setLastEnteredLocation(String lastEnteredLocation) {
        this.lastEnteredLocation = lastEnteredLocation;
    }

    /**
     * Postcode, street and city are cleared by resetDataset. The house number is not.
     */
    public void setCurrentPostcode(String postcode) {
        currentpostcode = postcode;
    }

    public String getCurrentPostcode() {
        return currentpostcode;
    }

    public void setCurrentStreet(String street) {
        currentstreet = street;
    }

    public String getCurrentStreet() {
        return currentstreet;
    }

    public void setCurrentCity(String city) {
        currentcity = city;
    }

    public String getCurrentCity() {
        return currentcity;
    }

    public String getCurrentHouseNumber() {
        return currentHouseNumber;
    }

    public void setCurrentHouseNumber(String text) {
        currentHouseNumber = text;
    }

    public void setDeliveryAreas(ArrayList<DeliveryArea> deliveryAreas) {
        this.deliveryAreas = deliveryAreas;
    }

    public ArrayList<DeliveryArea> getDeliveryAreas() {
        return deliveryAreas;
    }

    public void setCurrentDeliveryArea(DeliveryArea deliveryarea) {
        currentDeliveryArea = deliveryarea;
    }

    public DeliveryArea getCurrentDeliveryArea() {
        return currentDeliveryArea;
    }

    /**
     * Empties the old list in place before replacing it, so any other holder of the old list sees
     * it empty. Passing in the list that is already stored empties it, because clear runs on that
     * same object.
     */
    public void setCountryList(ArrayList<Country> countrylist) {
        if (this.countrylist != null) {
            this.countrylist.clear();
            this.countrylist = null;
        }
        this.countrylist = countrylist;
    }

    public ArrayList<Country> getCountryList() {
        return countrylist;
    }

    /**
     * Stores the country and rebuilds the request helper. Only when both the activity and the
     * country are non-null does it save the code as a float, so "2" becomes 2.0f, and refresh the
     * widget. A non-numeric code makes Float.valueOf throw NumberFormatException. Passing null
     * clears the country, after which getUserInfo returns null.
     */
    public void setCurrentCountry(Country country, TakeawayActivity activity) {
        currentcountry = country;
        initRequestHelper();

        if (activity != null) {
            if (country != null) {
                SharedPreferences prefs = activity
                        .getSharedPreferences("takeaway", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("countrycode",
                        Float.valueOf(country.getCountryCode()));
                editor.commit();

                updateWidget(activity);
            }
        }
    }

    /**
     * Returns the entry in countrylist whose code matches the saved "preferredCountryCode",
     * stopping at the first match. It returns null when the activity, the list or the saved code
     * is missing, or when no entry matches.
     */
    public Country getPreferredCountry(TakeawayActivity activity) {
        if (activity != null) {
            if (countrylist != null) {
                SharedPreferences prefs = activity.getSharedPreferences("takeaway", 0);
                String lastUsedCountryCode = prefs.getString("preferredCountryCode", null);
                if (lastUsedCountryCode != null) {
                    Country lastUsedCountry = null;
                    boolean isFound = false;
                    for (int i = 0; i < countrylist.size() && !isFound; i++) {
                        if (lastUsedCountryCode.equals(countrylist.get(i).getCountryCode())) {
                            lastUsedCountry = countrylist.get(i);
                            isFound = true;
                        }
                    }
                    return lastUsedCountry;
                }
            }
        }
        return null;
    }

    /**
     * Saves with apply, which writes asynchronously. A null activity or country leaves the stored
     * value unchanged.
     */
    public void setPreferredCountry(Country country, TakeawayActivity activity) {
        if (activity != null) {
            if (country != null) {
                SharedPreferences prefs = activity.getSharedPreferences("takeaway", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferredCountryCode", country.getCountryCode());
                editor.apply();
            }
        }
    }

    /**
     * Removes the saved preference asynchronously with apply. A null activity does nothing.
     */
    public void removePreferredCountry(TakeawayActivity activity) {
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences("takeaway", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("preferredCountryCode");
            editor.apply();
        }
    }

    /**
     * On API 11 and above it broadcasts the action "<package name>" + UPDATE_ACTION with the
     * country code, logo and URL name, and saves the URL name under "countryUrl". currentcountry
     * must not be null; setCurrentCountry guarantees this before it calls here.
     */
    public void updateWidget(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent updateIntent = new Intent();
            updateIntent.setAction(getPackageName()
                    + RestaurantWidgetProvider.UPDATE_ACTION);
            updateIntent.putExtra("countrykey",
                    currentcountry.getCountryCode());
            updateIntent.putExtra("countryLogo", currentcountry.getLogoUrl());
            updateIntent.putExtra("countryUrl", currentcountry.getUrlName());

            SharedPreferences prefs = activity
                    .getSharedPreferences("takeaway", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("countryUrl", currentcountry.getUrlName());
            editor.commit();

            sendBroadcast(updateIntent);
        }
    }

    public Country getCurrentCountry() {
        return currentcountry;
    }

    public ArrayList<VietnamDeliveryArea> getVietnamCities() {
        return cities;
    }

    public void setVietnamCities(ArrayList<VietnamDeliveryArea> cities) {
        this.cities = cities;
    }

    public VietnamDeliveryArea getCurrentVietnamCity() {
        return currentVietnamCity;
    }

    public void setCurrentVietnamCity(VietnamDeliveryArea city) {
        currentVietnamCity = city;
    }

    public ArrayList<VietnamDeliveryArea> getVietnamDistricts() {
        return districts;
    }

    public void setVietnamDistricts(ArrayList<VietnamDeliveryArea> districts) {
        this.districts = districts;
    }

    public VietnamDeliveryArea getCurrentVietnamDistrict() {
        return currentDistrict;
    }

    public void setCurrentVietnamDistrict(VietnamDeliveryArea district) {
        currentDistrict = district;
    }

    /**
     * Empties the previous list in place before storing the new one, with the same effect on other
     * holders as setCountryList.
     */
    public void setRestaurantList(ArrayList<Restaurant> restlist) {
        if (restaurantlist != null) {
            restaurantlist.clear();
            restaurantlist = null;
        }
        restaurantlist = restlist;
    }

    public ArrayList<Restaurant> getRestaurantList() {
        return restaurantlist;
    }

    public ArrayList<Kitchen> getKitchenList() {
        return kitchenlist;
    }

    /**
     * Replaces the kitchen list with the same clear-then-assign pattern used by setCountryList.
     */
    public void setKitchenList(ArrayList<Kitchen> kitchenlist) {
        if (this.kitchenlist != null) {
            this.kitchenlist.clear();
            this.kitchenlist = null;
        }
        this.kitchenlist = kitchenlist;
    }

    public Restaurant getCurrentRestaurant() {
        return currentRestaurant;
    }

    public void setCurrentRestaurant(Restaurant rest) {
        currentRestaurant = rest;
    }

    public void setBanks(ArrayList<Bank> list) {
        banks = list;
    }

    public ArrayList<Bank> getBanks() {
        return banks;
    }

    public void setBankRestaurantId(String id) {
        bankRestaurantId = id;
    }

    public String getBankRestaurantId() {
        return bankRestaurantId;
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(Order currentOrder) {
        this.currentOrder = currentOrder;
    }

    public ArrayList<Order> getOrderHistory() {
        return orderHistory;
    }

    public void setOrderHistory(ArrayList<Order> orderHistory) {
        this.orderHistory = orderHistory;
    }

    public boolean getIsReOrder() {
        return isReorder;
    }

    public void setIsReorder(boolean reorder) {
        isReorder = reorder;
    }

    public ArrayList<String> getResidences() {
        return residences;
    }

    private void resetResidences() {
        residences = new ArrayList<>();
        residences.add("house");
        residences.add("apartment");
        residences.add("hotel");
        residences.add("office");
        residences.add("compound");
    }

    /* UserInfo
    */

    private SharedPreferences getSharedPreferences() {
        // Opens the USERDATA file once and caches it. Settings such as language and ordering mode
        // go to the separate "takeaway" file.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(Dataset.USERDATA,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Returns null while no country is set, even if an account is loaded, so callers check for
     * null before use.
     */
    public UserInfo getUserInfo() {
        return currentcountry != null ? userInfo : null;
    }

    public void setUserInfo(UserInfo newUserInfo) {
        userInfo = newUserInfo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String newEmail) {
        email = newEmail;
    }

    /**
     * dataChanged asks the Android backup service to schedule a backup of the app's data. Passing
     * true also rewrites the client-id file on external storage.
     */
    public void requestBackup(boolean isSdCardAllowed) {
        BackupManager bm = new BackupManager(this);
        bm.dataChanged();
        if (isSdCardAllowed) {
            writeToExternal();
        }
    }

    /**
     * Needs storage permission and writable external storage, and iterates countrylist, which must
     * not be null. It joins "code:id;" for each country that has a stored client id. For example,
     * countries "1" and "2", where only "2" has id "abc", give "2:abc;". Nothing is written when
     * no id exists, and an existing file is overwritten.
     */
    private void writeToExternal() {
        if (hasStoragePermission()) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String output = "";
                for (Country country : countrylist) {
                    String tempClientId = getSharedPreferences()
                            .getString(SAVE_CLIENTID + country.getCountryCode(), "");
                    if (tempClientId.length() > 0)
                        output = output + country.getCountryCode() + ":"
                                + tempClientId + ";";
                }
                if (output.length() > 0) {
                    try {
                        String debug = Dataset.IS_LIVE ? "" : "DEBUG";
                        // The name is "." followed by the hex hashCode of the app name plus
                        // "Backup" (plus "DEBUG" when not live) and ".dat". readFromExternal
                        // builds the same name, so the two always agree.
                        String filename = "."
                                + Integer.toHexString((getString(R.string.app_name) + "Backup" + debug)
                                .hashCode()) + ".dat";
                        File file = new File(
                                Environment.getExternalStorageDirectory(),
                                filename);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        OutputStreamWriter osw = new OutputStreamWriter(fos,
                                "UTF-8");
                        osw.append(output);
                        osw.flush();
                        osw.close();
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException ex) {
                        Dataset.log("FileNotFoundException " + ex.getMessage());
                    } catch (UnsupportedEncodingException ex) {
                        Dataset.log("UnsupportedEncodingException "
                                + ex.getMessage());
                    } catch (IOException ex) {
                        Dataset.log("IOException " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Also accepts read-only media. It reads only the first line and splits it on ";" and ":".
     * Each pair is written to preferences and also put into clientIds, which must already exist;
     * readClientIDs creates it before calling this.
     */
    private void readFromExternal() {
        String state = Environment.getExternalStorageState();
        if (hasStoragePermission() && (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            try {
                String debug = Dataset.IS_LIVE ? "" : "DEBUG";
                String filename = "."
                        + Integer.toHexString((getString(R.string.app_name) + "Backup" + debug)
                        .hashCode()) + ".dat";
                File file = new File(
                        Environment.getExternalStorageDirectory(), filename);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    InputStreamReader isr = new InputStreamReader(fis,
                            "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    String output = br.readLine();
                    br.close();

                    if (output != null && output.length() > 0) {
                        String[] clientIdsSeparate = output.split(";");
                        SharedPreferences.Editor editor = getSharedPreferences()
                                .edit();
                        for (String string : clientIdsSeparate) {
                            String country = string.split(":")[0];
                            String clientId = string.split(":")[1];
                            if (country != null && country.length() > 0
                                    && clientId != null
                                    && clientId.length() > 0) {
                                editor.putString(SAVE_CLIENTID + country,
                                        clientId);
                                clientIds.put(country, clientId);
                            }
                        }
                        editor.commit();
                    }
                }
            } catch (FileNotFoundException ex) {
                Dataset.log("FileNotFoundException " + ex.getMessage());
            } catch (UnsupportedEncodingException ex) {
                Dataset.log("UnsupportedEncodingException "
                        + ex.getMessage());
            } catch (IOException ex) {
                Dataset.log("IOException " + ex.getMessage());
            }
        }
    }

    /**
     * Returns null when clientIds is null or has no entry for the current country. It dereferences
     * currentcountry, so a country must be set first.
     */
    public String getClientID() {
        return clientIds == null ? null : clientIds.get(currentcountry
                .getCountryCode());
    }

    /**
     * Runs only when countrylist is set, and works in this order: per-country ids from
     * preferences, then the external backup if none was found, then the older single "ClientID"
     * value filed under the default country code if the current country still has no id. Finally
     * it refreshes the backups, including the external file.
     */
    public void readClientIDs() {
        if (countrylist != null) {
            SharedPreferences mySharedPreferences = getSharedPreferences();

            if (clientIds == null)
                clientIds = new HashMap<String, String>();

            for (Country country : countrylist) {
                String tempClientId = mySharedPreferences
                        .getString(SAVE_CLIENTID + country.getCountryCode(), "");
                if (tempClientId.length() > 0) {
                    clientIds.put(country.getCountryCode(), tempClientId);
                }
            }

            // The external file is consulted only when no listed country has an id in preferences.
            if (clientIds.isEmpty()) {
                readFromExternal();
            }

            if (getClientID() == null || getClientID().length() == 0) {
                String oldClientID = mySharedPreferences.getString(
                        SAVE_CLIENTID, "");
                // The old key is removed before the value is copied, so this move happens at most
                // once.
                if (oldClientID.length() > 0) {
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.remove(SAVE_CLIENTID);
                    editor.commit();
                    String defaultCountryCode = getString(R.string.defaultCountryCode);
                    if (clientIds == null) {
                        clientIds = new HashMap<String, String>();
                    }
                    clientIds.put(defaultCountryCode, oldClientID);
                }
            }
            requestBackup(true);
        }
    }

    /**
     * Stores an id only when one is given, a country is set, the current country has no id yet and
     * no user is logged in, so an existing id is never overwritten. The id is saved under
     * "ClientID<code>", cached and backed up to external storage.
     */
    public void writeClientID(String clientId) {
        if (clientId != null && getClientID() == null
                && getCurrentCountry() != null
                && (getUserInfo() == null || !getUserInfo().isLoggedIn())) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(SAVE_CLIENTID + currentcountry.getCountryCode(),
                    clientId);
            editor.commit();

            if (clientIds == null) {
                clientIds = new HashMap<String, String>();
            }
            clientIds.put(currentcountry.getCountryCode(), clientId);
            requestBackup(true);
        }
    }

    /**
     * A stored "userInfo" user name marks the current account format. The presence of the token
     * key then decides whether the other fields are loaded and the user counts as logged in.
     * Without "userInfo" it falls back to moving older per-country accounts.
     */
    public void loadUserInfo() {
        SharedPreferences mySharedPreferences = getSharedPreferences();

        if (mySharedPreferences.contains(USERINFO)) {
            UserInfo info = new UserInfo();
            info.setUserName(mySharedPreferences.getString(USERINFO, ""));
            if (mySharedPreferences.contains(USERINFO + USERINFO_TOKEN)) {
                info.setId(mySharedPreferences
                        .getString(USERINFO + USERINFO_ID, ""));
                info.setToken(mySharedPreferences.getString(USERINFO
                        + USERINFO_TOKEN, ""));
                info.setFirstName(mySharedPreferences.getString(USERINFO
                        + USERINFO_FIRSTNAME, ""));
                info.setLastName(mySharedPreferences.getString(USERINFO
                        + USERINFO_LASTNAME, ""));
                info.setEmail(mySharedPreferences.getString(USERINFO
                        + USERINFO_EMAIL, ""));
                info.setSocialType(mySharedPreferences.getInt(USERINFO
                        + USERINFO_SOCIALTYPE, 0));
                info.setSocialToken(mySharedPreferences.getString(USERINFO
                        + USERINFO_SOCIALTOKEN, ""));
                info.setMigrated(mySharedPreferences.getBoolean(USERINFO + USERINFO_IS_MIGRATED, false));
                info.setLoggedIn(true);
            } else {
                info.setLoggedIn(false);
            }
            userInfo = info;
        } else {
            mergeUserAccounts();
        }
    }

    /**
     * Walks countrylist in order, which must not be null. The first country whose
     * "userInfo_<code>" entry has a token becomes the account and is saved under the plain keys
     * through writeUserInfo. The keys of every country found are removed, including later ones
     * with tokens and ones without a token. If nothing matches, userInfo keeps its previous value.
     */
    private void mergeUserAccounts() {
        SharedPreferences mySharedPreferences = this.getSharedPreferences();
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        boolean isFound = false;
        for (Country country : countrylist) {
            String suffix = "_" + country.getCountryCode();
            if (mySharedPreferences.contains(USERINFO + suffix)) {
                if (!isFound && mySharedPreferences.contains(USERINFO + suffix + USERINFO_TOKEN)) {
                    UserInfo info = new UserInfo();
                    info.setUserName(mySharedPreferences.getString(USERINFO + suffix, ""));
                    info.setId(mySharedPreferences.getString(USERINFO + suffix + USERINFO_ID, ""));
                    info.setToken(mySharedPreferences.getString(USERINFO + suffix + USERINFO_TOKEN, ""));
                    info.setFirstName(mySharedPreferences.getString(USERINFO + suffix + USERINFO_FIRSTNAME, ""));
                    info.setLastName(mySharedPreferences.getString(USERINFO + suffix + USERINFO_LASTNAME, ""));
                    info.setEmail(mySharedPreferences.getString(USERINFO + suffix + USERINFO_EMAIL, ""));
                    info.setSocialType(mySharedPreferences.getInt(USERINFO + suffix + USERINFO_SOCIALTYPE, 0));
                    info.setSocialToken(mySharedPreferences.getString(USERINFO + suffix + USERINFO_SOCIALTOKEN, ""));
                    info.setMigrated(mySharedPreferences.getBoolean(USERINFO + suffix + USERINFO_IS_MIGRATED, false));
                    info.setLoggedIn(true);
                    userInfo = info;
                    writeUserInfo();
                    isFound = true;
                }
                editor.remove(USERINFO + suffix);
                editor.remove(USERINFO + suffix + USERINFO_ID);
                editor.remove(USERINFO + suffix + USERINFO_TOKEN);
                editor.remove(USERINFO + suffix + USERINFO_FIRSTNAME);
                editor.remove(USERINFO + suffix + USERINFO_LASTNAME);
                editor.remove(USERINFO + suffix + USERINFO_EMAIL);
                editor.remove(USERINFO + suffix + USERINFO_SOCIALTYPE);
                editor.remove(USERINFO + suffix + USERINFO_SOCIALTOKEN);
                editor.remove(USERINFO + suffix + USERINFO_IS_MIGRATED);
            }
        }

        editor.commit();
        requestBackup(false);
    }

    /**
     * Saves the user name only when it is non-empty. When the user is logged in with a non-empty
     * token, every account field is saved; otherwise the token-related keys are removed, so a
     * logged-out state stored here comes back as logged out from loadUserInfo.
     */
    public void writeUserInfo() {
        if (userInfo != null) {
            SharedPreferences mySharedPreferences = getSharedPreferences();
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            if (userInfo.getUserName() != null
                    && userInfo.getUserName().length() > 0) {
                editor.putString(USERINFO, userInfo.getUserName());
            }
            if (userInfo.isLoggedIn()
                    && userInfo.getToken() != null
                    && userInfo.getToken().length() > 0) {
                editor.putString(USERINFO + USERINFO_ID, userInfo.getId());
                editor.putString(USERINFO + USERINFO_TOKEN, userInfo.getToken());
                editor.putString(USERINFO + USERINFO_FIRSTNAME,
                        userInfo.getFirstName());
                editor.putString(USERINFO + USERINFO_LASTNAME,
                        userInfo.getLastName());
                editor.putString(USERINFO + USERINFO_EMAIL, userInfo.getEmail());
                editor.putInt(USERINFO + USERINFO_SOCIALTYPE,
                        userInfo.getSocialType());
                editor.putString(USERINFO + USERINFO_SOCIALTOKEN,
                        userInfo.getSocialToken());
                editor.putBoolean((USERINFO + USERINFO_IS_MIGRATED), userInfo.isMigrated());
            } else {
                editor.remove(USERINFO + USERINFO_ID);
                editor.remove(USERINFO + USERINFO_TOKEN);
                editor.remove(USERINFO + USERINFO_FIRSTNAME);
                editor.remove(USERINFO + USERINFO_LASTNAME);
                editor.remove(USERINFO + USERINFO_EMAIL);
                editor.remove(USERINFO + USERINFO_SOCIALTYPE);
                editor.remove(USERINFO + USERINFO_SOCIALTOKEN);
                editor.remove(USERINFO + USERINFO_IS_MIGRATED);
            }
            editor.commit();
            requestBackup(false);
        }
    }

    /**
     * Changes only the object in memory. Call writeUserInfo afterwards to remove the stored token,
     * because isLoggedIn is now false and writeUserInfo takes its removal branch.
     */
    public void logoutUserInfo() {
        if (userInfo != null) {
            // social type 1 is a Facebook login
            if (userInfo.getSocialType() == 1) {
                LoginManager.getInstance().logOut();
            }
            userInfo.setLoggedIn(false);
            userInfo.setToken(null);
        }
    }

    /**
     * Empties the previous map in place before storing the new one, so other holders of the old
     * map see it empty.
     */
    public void setUserData(HashMap<String, String> userdata) {
        if (user_list != null) {
            user_list.clear();
            user_list = null;
        }
        user_list = userdata;
    }

    public HashMap<String, String> getUserData() {
        return user_list;
    }

    /**
     * Rebuilds the form map with a fixed set of keys, using "" for each one that is missing, and
     * reloads the email field and the search history.
     */
    public void readUserData() {

        user_list = new HashMap<String, String>();

        SharedPreferences mySharedPreferences = getSharedPreferences();

        user_list.put("Name", mySharedPreferences.getString("Name", ""));
        user_list.put("Companyname", mySharedPreferences.getString(
                "Companyname", ""));
        user_list.put("Phonenumber", mySharedPreferences.getString(
                "Phonenumber", ""));
        email = mySharedPreferences.getString(SAVE_MAIL, "");

        /* Deliver */
        user_list.put("FullAddress",
                mySharedPreferences.getString("FullAddress", ""));
        user_list.put("Postcode", mySharedPreferences.getString("Postcode", ""));
        user_list.put("City", mySharedPreferences.getString("City", ""));
        user_list.put("Flatnumber",
                mySharedPreferences.getString("Flatnumber", ""));
        user_list.put("Housename",
                mySharedPreferences.getString("Housename", ""));
        user_list.put("Entrance", mySharedPreferences.getString("Entrance", ""));
        user_list.put("Stock", mySharedPreferences.getString("Stock", ""));
        user_list.put("Door", mySharedPreferences.getString("Door", ""));
        user_list.put("Intercom", mySharedPreferences.getString("Intercom", ""));
        user_list.put("Accesscode",
                mySharedPreferences.getString("Accesscode", ""));
        user_list.put("Floor", mySharedPreferences.getString("Floor", ""));
        user_list.put("Remarks", mySharedPreferences.getString("Remarks", ""));

        /* Vietnam */
        user_list.put("VietnamCity",
                mySharedPreferences.getString("VietnamCity", ""));
        user_list.put("VietnamDistrict",
                mySharedPreferences.getString("VietnamDistrict", ""));
        user_list.put("Ward", mySharedPreferences.getString("Ward", ""));
        user_list.put("Residence",
                mySharedPreferences.getString("Residence", ""));
        user_list.put("ApartmentName",
                mySharedPreferences.getString("ApartmentName", ""));
        user_list.put("RoomNumber",
                mySharedPreferences.getString("RoomNumber", ""));
        user_list.put("BuildingName",
                mySharedPreferences.getString("BuildingName", ""));
        user_list.put("HotelName",
                mySharedPreferences.getString("HotelName", ""));
        user_list.put("CompoundName",
                mySharedPreferences.getString("CompoundName", ""));
        user_list.put("CompoundAdress",
                mySharedPreferences.getString("CompoundAdress", ""));

        nominatimHistory.clear();
        // Reads slots 0 to 4. A slot with a blank country is skipped, and missing coordinates
        // default to 0. Every loaded entry is typed "postalcode".
        for (int i = 0; i < 5; i++) {
            NominatimResult nom = new NominatimResult();
            nom.setCountry(mySharedPreferences.getString("Nom_country_" + i, ""));
            nom.setPostalcode(mySharedPreferences
                    .getString("Nom_postcode_" + i, ""));
            nom.setFormattedAddress(mySharedPreferences.getString("Nom_address_"
                    + i, ""));
            nom.setLatitude(mySharedPreferences.getFloat("Nom_lat_" + i, 0));
            nom.setLongitude(mySharedPreferences.getFloat("Nom_lng_" + i, 0));
            nom.setType("postalcode");
            if (nom.getCountry() != null && nom.getCountry().length() > 0) {
                nominatimHistory.add(nom);
            }
        }
    }

    /**
     * Writes the same keys that readUserData reads, taking each value from user_list and the email
     * from its own field, then requests a backup without the external copy.
     */
    public void writeUserData() {
        SharedPreferences mySharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        editor.putString("Name", user_list.get("Name"));
        editor.putString("Companyname", user_list.get("Companyname"));
        editor.putString("Phonenumber", user_list.get("Phonenumber"));
        editor.putString(SAVE_MAIL, email);

        /* Deliver */
        editor.putString("FullAddress", user_list.get("FullAddress"));
        editor.putString("Postcode", user_list.get("Postcode"));
        editor.putString("City", user_list.get("City"));
        editor.putString("Flatnumber", user_list.get("Flatnumber"));
        editor.putString("Housename", user_list.get("Housename"));
        editor.putString("Entrance", user_list.get("Entrance"));
        editor.putString("Stock", user_list.get("Stock"));
        editor.putString("Door", user_list.get("Door"));
        editor.putString("Intercom", user_list.get("Intercom"));
        editor.putString("Accesscode", user_list.get("Accesscode"));
        editor.putString("Floor", user_list.get("Floor"));
        editor.putString("Remarks", user_list.get("Remarks"));

        /* Vietnam */
        editor.putString("VietnamCity", user_list.get("VietnamCity"));
        editor.putString("VietnamDistrict", user_list.get("VietnamDistrict"));
        editor.putString("Ward", user_list.get("Ward"));
        editor.putString("Residence", user_list.get("Residence"));
        editor.putString("ApartmentName", user_list.get("ApartmentName"));
        editor.putString("RoomNumber", user_list.get("RoomNumber"));
        editor.putString("BuildingName", user_list.get("BuildingName"));
        editor.putString("HotelName", user_list.get("HotelName"));
        editor.putString("CompoundName", user_list.get("CompoundName"));
        editor.putString("CompoundAdress", user_list.get("CompoundAdress"));

        editor.commit();
        requestBackup(false);
    }

    public ArrayList<NominatimResult> getNominatimHistory() {
        return nominatimHistory;
    }

    /**
     * Writes index i of the list to slot i, storing coordinates as floats (about seven significant
     * digits). Slots at or above the current size are left as they were, so readUserData can still
     * load older entries there. Only slots 0 to 4 are ever read back.
     */
    public void writeNominatimHistory() {
        SharedPreferences mySharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        for (int i = 0; i < nominatimHistory.size(); i++) {
            NominatimResult nom = nominatimHistory.get(i);
            editor.putString("Nom_country_" + i, nom.getCountry());
            editor.putString("Nom_postcode_" + i, nom.getPostalcode());
            editor.putString("Nom_address_" + i, nom.getFormattedAddress());
            editor.putFloat("Nom_lat_" + i, (float) nom.getLatitude());
            editor.putFloat("Nom_lng_" + i, (float) nom.getLongitude());
        }

        editor.commit();
        requestBackup(false);
    }

    /**
     * Empties the previous favourites map in place before storing the new one.
     */
    public void setFavorites(HashMap<String, Favorite> favoriteslist) {
        if (favorites_list != null) {
            favorites_list.clear();
            favorites_list = null;
        }
        favorites_list = favoriteslist;
    }

    public HashMap<String, Favorite> getFavorites() {

        return favorites_list;
    }

    /**
     * A repeated id replaces the earlier favourite. Changes live only in memory until
     * writeFavorites is called.
     */
    public void addToFavorites(String unique_id, Favorite favorite) {
        favorites_list.put(unique_id, favorite);
    }

    public void removeFromFavorites(String unique_id) {
        favorites_list.remove(unique_id);
    }

    public int getOrderingMode() {
        return orderingMode;
    }

    /**
     * Defaults to ORDER_DELIVERY when nothing is saved. The stored number is used as it is,
     * without checking it against the three constants.
     */
    public void readOrderingMode() {
        SharedPreferences mySharedPreferences = getSharedPreferences(
                "takeaway", 0);
        int storedOrderMode = mySharedPreferences.getInt("ordermode",
                ORDER_DELIVERY);
        orderingMode = storedOrderMode;
    }

    /**
     * Updates the field and saves it at once with commit, so readOrderingMode returns the same
     * value after a restart.
     */
    public void setOrderingMode(int orderingMode) {
        this.orderingMode = orderingMode;
        SharedPreferences mySharedPreferences = getSharedPreferences(
                "takeaway", 0);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("ordermode", orderingMode);
        editor.commit();
    }

    public void readFavorites() {
        try {
            // Starts with an empty map, so a missing file, an unreadable file or a class mismatch
            // leaves favourites empty and does not fail.
            favorites_list = new HashMap<String, Favorite>();
            FileInputStream file = openFileInput(FAV_SAVE_FILE);
            InputStream buffer = new BufferedInputStream(file);
            ObjectInput input = new ObjectInputStream(buffer);
            try {
                @SuppressWarnings("unchecked")
                HashMap<String, Favorite> recoveredFavoritesList = (HashMap<String, Favorite>) input
                        .readObject();
                favorites_list = recoveredFavoritesList;
            } catch (ClassNotFoundException | ClassCastException e) {
                // Stored data doesn't match the current favorite structure; keep the empty list.
            } finally {
                input.close();
            }
        } catch (IOException e) {
            // Missing or unreadable file; keep the empty list.
        }
    }

    /**
     * Overwrites the file with the whole current map through Java serialization. Closing the
     * object stream also flushes and closes the buffered stream and the file stream beneath it.
     */
    public void writeFavorites() {
        try {
            FileOutputStream file = openFileOutput(FAV_SAVE_FILE, Context.MODE_PRIVATE);
            OutputStream buffer = new BufferedOutputStream(file);
            ObjectOutput output = new ObjectOutputStream(buffer);
            try {
                output.writeObject(favorites_list);
            } finally {
                output.close();
            }
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Haversine great-circle distance in kilometres from the selected point, using an Earth radius
     * of 6371. For example, from (52.0, 5.0) to (52.0, 6.0): a is about 2.89e-5, c is about
     * 0.010745, and the result is about 68.5 km.
     */
    public double calculateDistance(double lat2, double lng2) {
        Double lat1 = getSelectedLatitude(), lng1 = getSelectedLongitude();
        // A latitude or longitude of exactly 0 counts as no selection and gives -1.
        if (lat1 != 0 && lng1 != 0) {
            double nRadius = 6371;
            double nDLat = Math.toRadians(lat2 - lat1);
            double nDLon = Math.toRadians(lng2 - lng1);
            lat1 = Math.toRadians(lat1);
            lat2 = Math.toRadians(lat2);

            double nA = Math.pow(Math.sin(nDLat / 2), 2) + Math.cos(lat1)
                    * Math.cos(lat2) * Math.pow(Math.sin(nDLon / 2), 2);

            double nC = 2 * Math.atan2(Math.sqrt(nA), Math.sqrt(1 - nA));
            return nRadius * nC;
        } else {
            return -1;
        }
    }

    /**
     * Because && binds tighter than ||, this reads as: below API 23, or both coarse and fine
     * location granted. Short-circuiting means checkSelfPermission is only reached on API 23 and
     * above.
     */
    public boolean hasLocationPermission() {
        return !Dataset.isMarshmellow()
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 this returns true without a check. On API 23 and above it depends on
     * WRITE_EXTERNAL_STORAGE, which gates both the writing and the reading of the external backup.
     */
    public boolean hasStoragePermission() {
        return !Dataset.isMarshmellow()
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports whether the system accessibility manager is enabled.
     */
    public boolean isAccessibilityEnabled() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isEnabled();
    }

    public String getSelectedUserAddressId() {
        return this.selectedUserAddressId;
    }

    public void setSelectedUserAddressId(String selectedUserAddressId) {
        this.selectedUserAddressId = selectedUserAddressId;
    }

    public boolean isBasketSpecialCase() {
        return isBasketSpecialCase;
    }

    public void setBasketSpecialCase(boolean basketSpecialCase) {
        isBasketSpecialCase = basketSpecialCase;
    }

    /**
     * Returns the shared map itself, so changes made by callers are visible to every other user of
     * the map.
     */
    public Map<String, List<Pair<String, String>>> getProductRemarkMap() {
        return this.productRemarkMap;
    }

    /**
     * Overrides the flag that setCurrentGeoLocation derived from whether the location was null.
     */
    public void setLocationAccurate(boolean locationAccurate) {
        isLocationAccurate = locationAccurate;
    }

    public boolean isLocationAccurate() {
        return isLocationAccurate;
    }
}
