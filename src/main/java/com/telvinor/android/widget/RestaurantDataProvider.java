/*
 * Serves the widget's favourite restaurants through a content provider. Favourites live in an
 * in-memory map keyed by id, which readFavorites loads from a Java-serialized file in app-private
 * storage. query returns only favourites whose country matches the current country code or "temp",
 * each encoded as a Base64 string. insert and delete change only the in-memory map, while update
 * can switch the country code and always reloads from the file, which discards those changes. The
 * public operations are synchronized, and each change notifies observers of the uri it was given.
 */
package com.telvinor.android.widget;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import com.telvinor.android.R;
import com.telvinor.android.data.Favorite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

@TargetApi(8)
public class RestaurantDataProvider extends ContentProvider {

    /**
     * Replaced as a whole by readFavorites, which always assigns a fresh map before reading.
     */
    private HashMap<String, Favorite> favorites_list;
    /**
     * Set from resources in onCreate and changed by update through its selection argument.
     */
    private String currentCountryCode = "temp";

    public static class Columns {
        public static final String ID = "_id";
        public static final String FAVORITE = "fav";
    }

    /**
     * The authority is the package name plus ".widget.provider". Widget code and the content
     * observer both use this uri.
     */
    public static final Uri getUri(Context c) {
        return Uri.parse("content://" + c.getPackageName() + ".widget.provider");
    }

    @Override
    public boolean onCreate() {
        currentCountryCode = getContext().getString(R.string.defaultCountryCode);
        readFavorites();
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The _id column holds the map key and fav holds the encoded favourite. Favourites with a
        // null country are skipped.
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                Columns.ID, Columns.FAVORITE,
        });

        for (Map.Entry<String, Favorite> entry : favorites_list.entrySet()) {
            String key = entry.getKey();
            Favorite fav = entry.getValue();
            if (fav.getCountry() != null && (fav.getCountry().equals(currentCountryCode) || fav.getCountry().equals("temp"))) {
                cursor.addRow(new Object[] {key, serializeFavorite(fav)});
            }
        }

        return cursor;
    }
    
    /**
     * Java serialization, then Base64 with DEFAULT flags. The flush pushes buffered bytes into bo
     * before toByteArray is read. Returns null if writing fails.
     */
    public static String serializeFavorite(Favorite object) {
        String favoriteString = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            OutputStream buffer = new BufferedOutputStream(bo);
            ObjectOutput output = new ObjectOutputStream(buffer);
            output.writeObject(object);
            output.flush();
            favoriteString = new String(Base64.encode(bo.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return favoriteString;
    }

    /**
     * The inverse of serializeFavorite. It returns null for null input, an unreadable stream, an
     * unknown class, or an object that is not a Favorite.
     */
    public static Favorite deserializeFavorite(String object) {
        Favorite favorite = null;
        if (object == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(object, Base64.DEFAULT);
            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            InputStream buffer = new BufferedInputStream(bi);
            ObjectInputStream input = new ObjectInputStream(buffer);
            favorite = (Favorite) input.readObject();
            return favorite;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return favorite;
    }

    @Override
    public String getType(Uri uri) {
        return "Restaurant";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Reads the value keys "id" and "favorite". A null or unreadable favourite string removes
        // the id instead, so insert also works as a removal. No row uri is returned.
        String id = (String) values.get("id");
        String favoriteString = (String) values.get("favorite");
        Favorite fav = deserializeFavorite(favoriteString);
        if (fav != null) {
            favorites_list.put(id, fav);
        }
        else {
            favorites_list.remove(id);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return null;
    }


    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int delCount = 0;
        // Only the first selection argument is used, and selection itself is ignored. The break
        // stops iteration right after the map is modified, so at most one entry is counted.
        String id = selectionArgs[0];
        for (Favorite f : favorites_list.values()) {
            if (f.getId().equals(id)) {
                favorites_list.remove(id);
                delCount++;
                break;
            }
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return delCount;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (selection != null && selection.length() > 0) {
            currentCountryCode = selection;
        }

        readFavorites();

        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * Starting from an empty map means a missing file or unreadable content yields no favourites
     * instead of keeping the old ones. It has no lock of its own and relies on its callers,
     * onCreate and the synchronized update.
     */
    public void readFavorites() {
        FileInputStream file = null;
        try {
            favorites_list = new HashMap<String, Favorite>();
            file = getContext().openFileInput("favoriterestv4.dat");
            InputStream buffer = new BufferedInputStream(file);
            ObjectInput input = new ObjectInputStream(buffer);
            try {
                @SuppressWarnings("unchecked")
                HashMap<String, Favorite> list = (HashMap<String, Favorite>)input.readObject();
                favorites_list = list;

            } catch (ClassNotFoundException e) {
                // unreadable data: keep the empty list
            } catch (ClassCastException e) {
                // unreadable data: keep the empty list
            }
        } catch (IOException e) {
            // no saved favorites: keep the empty list
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
    }
}
