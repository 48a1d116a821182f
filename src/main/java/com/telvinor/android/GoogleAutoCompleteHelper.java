/*
 * Google Places address autocomplete built on the Nominatim helper. The inherited background
 * searches call the overridden getSearchUrl and parseResults, which turn autocomplete predictions
 * into results that carry only a description, a type and a place_id. When a prediction is chosen,
 * placeDetailRequest fetches its details on a worker thread, fills a fresh result and hands it to
 * the inherited select on the UI thread. Both requests build their urls through getServiceUrl,
 * which adds the key and the language.
 */
package com.telvinor.android;

import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.AutoCompleteSetting;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.NominatimResult;
import com.telvinor.android.externals.EscapeChars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Address autocompletion from the Google Places web service: autocomplete/json answers
 * {predictions: [{description, place_id, types}]}. A prediction has no coordinates or postcode, so
 * a chosen one is first resolved by details/json ({result: {geometry: {location: {lat, lng}},
 * address_components: [{long_name, types}]}}). The service root is the setting's url when it has
 * one.
 */
public class GoogleAutoCompleteHelper extends NominatimAutoCompleteHelper {

    /**
     * Used only when the setting's url is null or empty; getServiceUrl then appends the method and
     * "/json".
     */
    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";

    public GoogleAutoCompleteHelper(TakeawayActivity activity, AutoCompleteSetting setting) {
        super(activity, setting);
    }

    @Override
    protected String getSearchUrl(String address) {
        // The query already starts at "?key=", so every further parameter is appended with "&";
        // types=geocode asks for address-like predictions only.
        String url = getServiceUrl("autocomplete") + "&input=" + EscapeChars.forURL(address) + "&types=geocode";
        if (dataset.getCurrentCountry().getCountryLocal() != null) {
            // Locale.ENGLISH keeps the lowercasing free of locale-specific case rules, such as the
            // Turkish dotted i.
            url += "&components=country:" + dataset.getCurrentCountry().getCountryLocal().toLowerCase(Locale.ENGLISH);
        }
        return url;
    }

    @Override
    protected ArrayList<NominatimResult> parseResults(String json, String countryCode) throws JSONException {
        ArrayList<NominatimResult> results = new ArrayList<NominatimResult>();
        // optJSONArray gives null when "predictions" is missing, for example in an error answer,
        // so the loop below runs zero times and the list stays empty.
        JSONArray predictions = new JSONObject(json).optJSONArray("predictions");
        // The url sends no limit, so the cap of MAX_RESULTS (10) is applied here instead.
        for (int i = 0; predictions != null && i < predictions.length() && i < MAX_RESULTS; i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            JSONArray types = prediction.optJSONArray("types");
            // The first listed type becomes the result's type, and a prediction with no types
            // falls back to "address", as in the Nominatim parse.
            NominatimResult result = newResult(prediction.optString("description", null),
                    types != null && types.length() > 0 ? types.getString(0) : "address", countryCode);
            // Only the place_id is kept beyond the text, because predictions have no coordinates;
            // placeDetailRequest needs it to resolve the place.
            result.setPlaceId(prediction.optString("place_id", null));
            results.add(result);
        }
        return results;
    }

    /**
     * Fetches the prediction's coordinates, postcode, street and house number, then searches it. A
     * result that already has coordinates (e.g. from the search history) is searched at once.
     */
    @Override
    public void placeDetailRequest(final NominatimResult autocompleteResult) {
        // Without a place id nothing can be resolved, and non-zero coordinates mean the result is
        // already resolved, so both cases skip the details request.
        if (autocompleteResult.getPlaceId() == null || autocompleteResult.getLatitude() != 0 || autocompleteResult.getLongitude() != 0) {
            select(autocompleteResult);
            return;
        }
        final String url = getServiceUrl("details") + "&placeid=" + EscapeChars.forURL(autocompleteResult.getPlaceId())
                + "&fields=geometry,address_component";
        // The worker thread fills only this copy, so the chosen prediction itself is never
        // changed.
        final NominatimResult place = newResult(autocompleteResult.getFormattedAddress(), autocompleteResult.getType(), autocompleteResult.getCountry());
        new Thread() {
            public void run() {
                try {
                    // A missing "result", "geometry" or "location" throws JSONException and is
                    // caught below. The place is then still selected, without coordinates or
                    // postcode.
                    JSONObject details = new JSONObject(get(url)).getJSONObject("result");
                    JSONObject location = details.getJSONObject("geometry").getJSONObject("location");
                    place.setLatitude(location.getDouble("lat"));
                    place.setLongitude(location.getDouble("lng"));
                    JSONArray components = details.optJSONArray("address_components");
                    for (int i = 0; components != null && i < components.length(); i++) {
                        JSONObject component = components.getJSONObject(i);
                        // The types array is matched as JSON text with the quotes included, so a
                        // type only matches as a whole word. For example, ["postal_code"] contains
                        // "postal_code" in quotes. A missing array becomes "null" and matches
                        // nothing.
                        String types = String.valueOf(component.optJSONArray("types"));
                        String name = component.optString("long_name", null);
                        // Because of the else-if order, a component listing several of these types
                        // fills only the first matching field.
                        if (types.contains("\"postal_code\"")) {
                            place.setPostalcode(name);
                        } else if (types.contains("\"route\"")) {
                            place.setStreet(name);
                        } else if (types.contains("\"street_number\"")) {
                            place.setHouseNumber(name);
                        }
                    }
                } catch (IOException | JSONException e) {
                    Dataset.log(e.getMessage());
                }
                // Runs after both success and failure; runOnUiThread drops it if the helper was
                // destroyed in the meantime.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        select(place);
                    }
                });
            }
        }.start();
    }

    /**
     * The url of a Places method with the key and language already appended.
     */
    private String getServiceUrl(String method) {
        String root = getSetting().getUrl() != null && getSetting().getUrl().length() > 0 ? getSetting().getUrl() : PLACES_URL;
        // For example, the root ".../place" with the method "details" gives
        // ".../place/details/json?key=…&language=…"; a root that already ends in "/" gets no
        // second slash.
        return root + (root.endsWith("/") ? "" : "/") + method + "/json?key=" + EscapeChars.forURL(getSetting().getApiKey())
                + "&language=" + dataset.getCurrentLanguage().getLanguageCode();
    }
}
