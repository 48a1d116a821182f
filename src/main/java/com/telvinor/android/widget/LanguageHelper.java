/*
 * Provides translated UI strings from per-language JSON assets. resetLanguages builds a fixed list
 * of four languages and chooses the active one. It tries the saved choice first, then the device
 * locale, then English. setCurrentLanguage loads and parses that language's file and saves the
 * choice to shared preferences. getString walks the parsed JSON by page, section and item, and
 * calls resetLanguages itself on first use. findLanguage searches the list, so that list must be
 * built by resetLanguages before any lookup by code.
 */
package com.telvinor.android.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.telvinor.android.R;
import com.telvinor.android.data.Language;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to interact with translations files
 */
public class LanguageHelper {
    private Context context;
    private ArrayList<Language> languages;
    private Language currentLanguage;
    private JSONObject languageFile;

    public LanguageHelper(Context context) {
        this.context = context;
    }

    /**
     * Candidates are checked in order, e.g. saved "nl", then a device locale of "fr", then "en". A
     * saved code that is not in the list falls through to the locale. If loading the chosen file
     * fails, currentLanguage keeps its old value, which is null on the first call.
     */
    public void resetLanguages() {
        languages = new ArrayList<Language>();
        languages.add(new Language(context.getString(R.string.german), "de"));
        languages.add(new Language(context.getString(R.string.english), "en"));
        languages.add(new Language(context.getString(R.string.french), "fr"));
        languages.add(new Language(context.getString(R.string.dutch), "nl"));

        SharedPreferences prefs = context.getSharedPreferences("takeaway", 0);
        String language = prefs.getString("language", "");
        if (language.length() > 0 && findLanguage(language) != null) {
            setCurrentLanguage(findLanguage(language));
        }
        else {
            if (findLanguage(Locale.getDefault().getLanguage()) != null) {
                setCurrentLanguage(findLanguage(Locale.getDefault().getLanguage()));
            }
            else {
                setCurrentLanguage(findLanguage("en"));
            }
        }
    }

    /**
     * Exact, case-sensitive match on the code. Returns null when nothing matches.
     */
    private Language findLanguage(String code) {
        for (Language l : languages) {
            if (l.getLanguageCode().equals(code)) {
                return l;
            }
        }
        return null;
    }

    public Language getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * The asset path comes from the code, e.g. "de" gives languages/de.json. currentLanguage and
     * the saved preference change only after the file is read and parsed. On an IO or JSON error
     * it returns false and leaves both as they were.
     */
    public boolean setCurrentLanguage(Language l) {
        String json;
        String filename = "languages/" + l.getLanguageCode() + ".json";
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            languageFile = JSONObjectInstrumentation.init(json);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        currentLanguage = l;

        SharedPreferences.Editor editor = context.getSharedPreferences("takeaway", 0).edit();
        editor.putString("language", currentLanguage.getLanguageCode());
        // commit writes synchronously, so the next resetLanguages call sees the saved code.
        editor.commit();
        return true;
    }

    /**
     * Any missing page, section or item returns "" rather than null. A level that is not an object
     * also returns "", after the caught JSONException. If no file has ever loaded, languageFile
     * stays null and every lookup returns "".
     */
    public String getString(String page, String section, String item) {
        if (currentLanguage == null) {
            resetLanguages();
        }
       
        if (languageFile != null) {
            try {
                if (languageFile.has(page)) {
                    JSONObject p = languageFile.getJSONObject(page);
                    if (p.has(section)) {
                        p = p.getJSONObject(section);
                        if (p.has(item)) {
                            return p.getString(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";

    }

    /**
     * The three ids are resolved through the app's own resources to get the JSON keys, and the
     * result then comes from the language file.
     */
    public String getString(int page, int section, int item) {
        return getString(context.getString(page), context.getString(section), context.getString(item));
    }

}
