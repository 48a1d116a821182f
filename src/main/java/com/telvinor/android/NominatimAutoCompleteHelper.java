package com.telvinor.android;

import android.location.Address;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.AutoCompleteSetting;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.NominatimResult;
import com.telvinor.android.externals.EscapeChars;
import com.telvinor.android.requests.XMLRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address autocompletion from a Nominatim search service at the setting's url:
 * url?q=...&format=json&addressdetails=1, answered with a JSON array of places
 * ({display_name, lat, lon, type, address{road, house_number, postcode, ...}}).
 * Suggestions go to the header's suggestion list; a chosen place is searched by its postcode.
 * Requests are built on the calling (UI) thread, sent in the background and answered on the UI
 * thread.
 */
public class NominatimAutoCompleteHelper extends AutoCompleteHelper {

    private static final int TIMEOUT = 10000;
    protected static final int MAX_RESULTS = 10;

    /**
     * Number of the latest place request; answers to older ones are dropped.
     */
    private int lastRequest = 0;

    public NominatimAutoCompleteHelper(TakeawayActivity activity, AutoCompleteSetting setting) {
        this.activity = activity;
        this.dataset = activity.getDataset();
        setSetting(setting);
    }

    /**
     * Hands the suggestions for the text (empty when none were found or the service failed) to the
     * header's suggestion list.
     */
    @Override
    public void placeRequest(final String address) {
        final int request = ++lastRequest;
        final String url = getSearchUrl(address);
        final String countryCode = dataset.getCurrentCountry().getCountryCode();
        new Thread() {
            public void run() {
                final ArrayList<NominatimResult> results = search(url, countryCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request == lastRequest) {
                            activity.getHeader().showNominatimResults(results);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * A Nominatim place comes with its coordinates and postcode, so it is searched at once.
     */
    @Override
    public void placeDetailRequest(NominatimResult autocompleteResult) {
        select(autocompleteResult);
    }

    /**
     * Searches the first place found for the text; with none, the first place the device's
     * geocoder finds when all its places have a postcode; otherwise the text itself goes to the
     * postcode search.
     */
    @Override
    public void singlePlaceRequest(final String address) {
        final String url = getSearchUrl(address);
        final String countryCode = dataset.getCurrentCountry().getCountryCode();
        new Thread() {
            public void run() {
                final ArrayList<NominatimResult> results = search(url, countryCode);
                final List<Address> addresses = results.isEmpty() ? getGeocoderAddresses(address) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!results.isEmpty()) {
                            placeDetailRequest(results.get(0));
                        } else if (addresses != null && !addresses.isEmpty() && !hasIncompleteAddress(addresses)) {
                            NominatimResult place = newResult(address, "address", countryCode);
                            place.setPostalcode(addresses.get(0).getPostalCode());
                            place.setLatitude(addresses.get(0).getLatitude());
                            place.setLongitude(addresses.get(0).getLongitude());
                            select(place);
                        } else {
                            activity.searchForPostcode(address, false, "");
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Makes the place the current location and searches restaurants for its postcode (without one
     * the activity reports that the address is not precise enough).
     */
    protected void select(NominatimResult place) {
        dataset.setCurrentFormattedAddress(place.getFormattedAddress());
        dataset.setCurrentStreet(place.getStreet());
        dataset.setCurrentHouseNumber(place.getHouseNumber());
        dataset.setSelectedLatitude(place.getLatitude());
        dataset.setSelectedLongitude(place.getLongitude());
        activity.searchForPostcode(place.getPostalcode() != null ? place.getPostalcode() : "", false, "");
    }

    /**
     * Runs on the UI thread unless the helper has been destroyed by then.
     */
    protected void runOnUiThread(final Runnable runnable) {
        final TakeawayActivity currentActivity = activity;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        runnable.run();
                    }
                }
            });
        }
    }

    protected String getSearchUrl(String address) {
        String url = getSetting().getUrl() + (getSetting().getUrl().contains("?") ? "&" : "?") + "format=json&addressdetails=1&limit=" + MAX_RESULTS
                + "&q=" + EscapeChars.forURL(address) + "&accept-language=" + dataset.getCurrentLanguage().getLanguageCode();
        if (dataset.getCurrentCountry().getCountryLocal() != null) {
            url += "&countrycodes=" + dataset.getCurrentCountry().getCountryLocal().toLowerCase(Locale.ENGLISH);
        }
        if (getSetting().getApiKey() != null && getSetting().getApiKey().length() > 0) {
            url += "&key=" + EscapeChars.forURL(getSetting().getApiKey());
        }
        return url;
    }

    protected ArrayList<NominatimResult> parseResults(String json, String countryCode) throws JSONException {
        ArrayList<NominatimResult> results = new ArrayList<NominatimResult>();
        JSONArray places = new JSONArray(json);
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            NominatimResult result = newResult(place.optString("display_name", null), place.optString("type", "address"), countryCode);
            result.setLatitude(place.optDouble("lat", 0));
            result.setLongitude(place.optDouble("lon", 0));
            JSONObject parts = place.optJSONObject("address");
            if (parts != null) {
                result.setPostalcode(parts.optString("postcode", null));
                result.setStreet(parts.optString("road", null));
                result.setHouseNumber(parts.optString("house_number", null));
            }
            results.add(result);
        }
        return results;
    }

    protected static NominatimResult newResult(String formattedAddress, String type, String countryCode) {
        NominatimResult result = new NominatimResult();
        result.setCountry(countryCode);
        result.setFormattedAddress(formattedAddress);
        result.setType(type);
        return result;
    }

    /**
     * The places the service answers; empty when it fails.
     */
    private ArrayList<NominatimResult> search(String url, String countryCode) {
        try {
            return parseResults(get(url), countryCode);
        } catch (IOException | JSONException e) {
            Dataset.log(e.getMessage());
            return new ArrayList<NominatimResult>();
        }
    }

    /**
     * GETs the url (redirected like the app's service by XMLRequestHelper.serviceURL) and returns
     * the UTF-8 answer.
     */
    protected static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(XMLRequestHelper.serviceURL(url)).openConnection());
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                answer.append(line).append('\n');
            }
            reader.close();
            return answer.toString();
        } finally {
            connection.disconnect();
        }
    }
}
