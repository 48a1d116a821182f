package com.telvinor.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.telvinor.android.data.Category;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.Discount;
import com.telvinor.android.data.PlasticBag;
import com.telvinor.android.data.Product;
import com.telvinor.android.data.ProductSize;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.requests.XMLRequestHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The data source for the database. Caching of restaurant menucards.
 */
public class MenucardDataSource extends DataSource {

	public MenucardDataSource(Context context) {super(context);}

	/**
	 * Creates a cache record in the database with the respective restaurant cache key
	 * 
	 * @param restaurant
	 *            - the restaurant whose menucard is cached
	 * @param postcode
	 *            - current client's postcode
	 * @return boolean value indicating if the insertion was successful
	 */
	public boolean insertMenucard(final Restaurant restaurant, final String postcode) {

		Category plastic = null;

		try {
			// Deleting first frees the _id primary key, so the insert below replaces the entry
			// instead of being rejected. The old entry is gone even if the new one is never
			// written.
			removeMenucard(restaurant.getCacheKey());
			if (restaurant.getPlasticBag() != null) {
				// The table has no column for the plastic bag, so it travels inside the serialized
				// menucard as an extra category. findPlasticBag splits it out again on read.
				plastic = insertPlasticBagIntoCard(restaurant.getPlasticBag());
				// This changes the restaurant's own list. The bag category is removed again on
				// every exit path below, so callers get their menucard back unchanged.
				restaurant.getMenucard().add(plastic);
			}

			final byte[] bMenucard = convertToByte(restaurant.getMenucard());

			// Avoid inserting menucards>=1MB:
			final double sizeInMB = (double) bMenucard.length / 1024 / 1024;
			if (sizeInMB < 1.0) {
				final ContentValues values = new ContentValues();
				values.put(DatabaseHelper.COLUMN_ID, restaurant.getCacheKey());
				final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				values.put(DatabaseHelper.COLUMN_DATE, format.format(new Date()));
				values.put(DatabaseHelper.COLUMN_POSTCODE, postcode);
				values.put(DatabaseHelper.COLUMN_MENUCARD, bMenucard);
				// Flags are stored as 1 or 0; getMenucard treats only 1 as true.
				values.put(DatabaseHelper.COLUMN_ALLERGENS, restaurant.hasAllergens() ? 1 : 0);
				values.put(DatabaseHelper.COLUMN_ADDITIVES, restaurant.hasAdditives() ? 1 : 0);

				values.put(DatabaseHelper.COLUMN_DISCOUNTS, convertToByte(restaurant.getAllDiscounts()));

				if (!(db instanceof SQLiteDatabase)) {
					db.insert(DatabaseHelper.MENU_TABLE_NAME, null, values);
				} else {
					SQLiteInstrumentation.insert(db, DatabaseHelper.MENU_TABLE_NAME, null, values);
				}

				// Trimming runs after the insert, so the table briefly holds one row too many.
				// Example: 51 rows with MAX_ENTRIES 50 removes the single oldest row.
				final int menucardCount = getMenucardCount();

				if (menucardCount > DatabaseHelper.MAX_ENTRIES) {
					removeOldestMenucard(menucardCount - DatabaseHelper.MAX_ENTRIES);
				}
			}
			if (restaurant.getPlasticBag() != null && plastic != null) {
				restaurant.getMenucard().remove(plastic);
			}
			return true;
		} catch (final IOException e) {
			if (restaurant.getPlasticBag() != null && plastic != null) {
				restaurant.getMenucard().remove(plastic);
			}
			return false;
		}
	}

	/**
	 * Wraps the plastic bag into a category, so that it can be cached as a part of the menucard
	 * 
	 * @param p
	 *            - the plasticbag
	 * @return Category
	 */
	private Category insertPlasticBagIntoCard(final PlasticBag p) {

		// The catid is prefixed with PlasticBag.plasticBag so that findPlasticBag can recognise
		// the category. The bag id follows the prefix and is recovered by stripping it.
		final Category c = new Category();
		c.setName(p.getName());
		c.setCatid(PlasticBag.plasticBag + p.getId());
		c.setDescription(p.getDescription());

		final Product product = new Product();
		// The prices live in exactly one product with exactly one size; findPlasticBag reads index
		// 0 of each list.
		product.setName("");

		final ArrayList<ProductSize> sizeList = new ArrayList<ProductSize>();
		final ProductSize size = new ProductSize();
		size.setPickupPrice(p.getPickupPrice());
		size.setDeliveryPrice(p.getDeliveryPrice());
		size.setDeliveryMethod(p.getDeliveryMethod());
		size.setEachAmount(p.getEachAmount());
		sizeList.add(size);
		product.setSizesList(sizeList);

		final ArrayList<Product> products = new ArrayList<Product>();
		products.add(product);

		c.setProductlist(products);

		return c;
	}

	/**
	 * Function to count how many restaurant menucards are already cached in the database.
	 * 
	 * @return int - the number of menucards stored
	 */
	private int getMenucardCount() {
		final String selectQuery = "SELECT " + DatabaseHelper.COLUMN_ID + " FROM " + DatabaseHelper.MENU_TABLE_NAME;
		final Cursor cursor;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(selectQuery, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, null);
		}
		final int menucards_count = cursor.getCount();
		cursor.close();
		return menucards_count;
	}

	/**
	 * Retrieves a cached restaurant if there is an entry and fills it with the cached data (menucard, discounts,
	 * additives, allergens)
	 * 
	 * @param r
	 *            - the restaurant whose cache key identifies the menucard
	 */
	public void getMenucard(final Restaurant r) {

		final String query = "SELECT " + DatabaseHelper.COLUMN_MENUCARD + ", " + DatabaseHelper.COLUMN_DISCOUNTS
				+ ", " + DatabaseHelper.COLUMN_ADDITIVES + ", " + DatabaseHelper.COLUMN_ALLERGENS + " FROM "
				+ DatabaseHelper.MENU_TABLE_NAME + " WHERE " + DatabaseHelper.COLUMN_ID + " = ?";
		// String.valueOf turns a null key into the text "null", so the query still binds.
		final String[] args = new String[] { String.valueOf(r.getCacheKey()) };

		final Cursor cr;
		if (!(db instanceof SQLiteDatabase)) {
			cr = db.rawQuery(query, args);
		} else {
			cr = SQLiteInstrumentation.rawQuery(db, query, args);
		}
		try {
			// When no row matches the key, the restaurant is left untouched.
			if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
				int column = cr.getColumnIndex(DatabaseHelper.COLUMN_DISCOUNTS);
				byte[] bDiscount = null;
				byte[] bMenucard = null;
				boolean allergens = false;
				boolean additives = false;

				// If a column read throws, the exception is logged and the locals keep their
				// defaults. Without a menucard blob nothing is applied to the restaurant.
				try {
					bDiscount = cr.getBlob(column);
					column = cr.getColumnIndex(DatabaseHelper.COLUMN_MENUCARD);
					bMenucard = cr.getBlob(column);
					column = cr.getColumnIndex(DatabaseHelper.COLUMN_ALLERGENS);
					if (cr.getInt(column) == 1) {
						allergens = true;
					} else {
						allergens = false;
					}
					column = cr.getColumnIndex(DatabaseHelper.COLUMN_ADDITIVES);
					if (cr.getInt(column) == 1) {
						additives = true;
					} else {
						additives = false;
					}
				} catch (final IllegalStateException ex) {
					Dataset.log(ex.getMessage());
				}

				if (bMenucard != null) {
					ArrayList<Category> list;
					ArrayList<Discount> allDiscount;
					try {
						// A blob that cannot be deserialized yields an empty menucard and no
						// discounts instead of an error. The restaurant is still overwritten with
						// these empty lists.
						list = convertToMenucard(bMenucard);
						allDiscount = convertToDiscount(bDiscount);
					} catch (final IOException e) {
						e.printStackTrace();
						list = new ArrayList<Category>();
						allDiscount = new ArrayList<Discount>();
					} catch (final ClassNotFoundException e) {
						e.printStackTrace();
						list = new ArrayList<Category>();
						allDiscount = new ArrayList<Discount>();
					}

					// This must run before setMenucard, so the bag category is stripped from the
					// list the restaurant receives.
					findPlasticBag(list, r);

					r.setMenucard(list);
					r.setAllDiscounts(allDiscount);
					r.setHasAdditives(additives);
					r.setHasAllergens(allergens);
					// Refreshing the date marks the entry as recently used for the oldest-first
					// trimming.
					updateMenucard(r);
				}
			}
		} finally {
			cr.close();
		}
	}

	/**
	 * Checks if the cached menucard contains also a category with a plastic bag in it
	 * 
	 * @param list
	 *            - a cached menucard
	 * @param r
	 *            - a Restaurant that holds a menucard. To this restaurant we set a plastic bag coming from the
	 *            menucard but to not present it as a category in the lists of categories, we remove it from there
	 */
	private void findPlasticBag(final ArrayList<Category> list, final Restaurant r) {
		for (final Category cate : list) {
			// The match uses contains, so any category whose id includes the prefix is taken as
			// the bag. Only the first match is used.
			if (cate.getCatid().contains(PlasticBag.plasticBag)) {
				final PlasticBag bag = new PlasticBag();
				bag.setId(cate.getCatid().replace(PlasticBag.plasticBag, ""));
				bag.setName(cate.getName());
				bag.setDescription(cate.getDescription());
				// This relies on the layout built by insertPlasticBagIntoCard: one product with
				// one size.
				bag.setEachAmount(cate.getProductlist().get(0).getSizesList().get(0).getEachAmount());
				bag.setDeliveryPrice(cate.getProductlist().get(0).getSizesList().get(0).getDeliveryPrice());
				bag.setPickupPrice(cate.getProductlist().get(0).getSizesList().get(0).getPickupPrice());
				bag.setDeliveryMethod(cate.getProductlist().get(0).getSizesList().get(0).getDeliveryMethod());

				r.setPlasticBag(bag);
				list.remove(cate);
				// The list must not be iterated further after removing an element
				break;
			}
		}
	}

	/**
	 * Everytime a cached menucard is accessed, it is set to the latest date.
	 * 
	 * @param r
	 *            - A restaurant, which identifies the menucard
	 */
	private void updateMenucard(final Restaurant r) {
		try {

			final String selectQuery = "UPDATE " + DatabaseHelper.MENU_TABLE_NAME + " SET "
					+ DatabaseHelper.COLUMN_DATE + " = date('now') WHERE " + DatabaseHelper.COLUMN_ID + " = ?";
			final String[] args = new String[] { String.valueOf(r.getCacheKey()) };

			final Cursor cursor;
			if (!(db instanceof SQLiteDatabase)) {
				cursor = db.rawQuery(selectQuery, args);
			} else {
				cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, args);

			}
			try {
				// Stepping the cursor is what runs the statement.
				cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		} catch (final IllegalStateException ex) {
			Dataset.log(ex.getMessage());
		}
	}

	/**
	 * Removes a restaurant from the cache, iff there is an entry for the restaurant.
	 * 
	 * @param key
	 *            - the cache key to be removed from the database
	 */
	private void removeMenucard(final String key) {
		final String where = DatabaseHelper.COLUMN_ID + " = ?";
		final String[] args = new String[] { String.valueOf(key) };

		try {
			if (!(db instanceof SQLiteDatabase)) {
				db.delete(DatabaseHelper.MENU_TABLE_NAME, where, args);
			} else {
				SQLiteInstrumentation.delete(db, DatabaseHelper.MENU_TABLE_NAME, where, args);
			}
		} catch (final IllegalStateException ex) {
			Dataset.log(ex.getMessage());
		}
	}

	/**
	 * Removes the oldest restaurants out of the database.
	 * 
	 * @param numberToRemove
	 *            - the number of entries, that should be removed
	 */
	private void removeOldestMenucard(final int numberToRemove) {

		// Rows are sorted oldest first by cacheDate, and the first numberToRemove rows are
		// deleted.
		final String selectQuery = "SELECT * FROM " + DatabaseHelper.MENU_TABLE_NAME + " order by date("
				+ DatabaseHelper.COLUMN_DATE + ") ASC";

		final Cursor cursor;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(selectQuery, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, null);

		}

		try {

			cursor.moveToFirst();
			for (int i = 0; i < numberToRemove; i++) {
				final String key = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID));
				removeMenucard(key);
				cursor.moveToNext();
			}
		} catch (final IllegalStateException ex) {
			Dataset.log(ex.getMessage());
		} finally {
			cursor.close();
		}
	}

	/**
	 * Removes all restaurants out of the database (debug mode only).
	 */
	public void removeAllMenuCards() {
		// Outside debug mode this method does nothing.
		if (XMLRequestHelper.isDebugMode()) {
			try {
				if (!(db instanceof SQLiteDatabase)) {
					db.delete(DatabaseHelper.MENU_TABLE_NAME, null, null);
				} else {
					SQLiteInstrumentation.delete(db, DatabaseHelper.MENU_TABLE_NAME, null, null);
				}

			} catch (final IllegalStateException ex) {
				Dataset.log(ex.getMessage());
			}
		}
	}

	/**
	 * Conversion function to get the restaurant from the database as ArrayList<Category>
	 * 
	 * @param b
	 *            - bytearray
	 * @return ArrayList<Category> - the restaurants menucard
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Category> convertToMenucard(final byte[] b) throws IOException, ClassNotFoundException {
		// Java serialization means changes to Category or Discount can make old blobs unreadable.
		// Such blobs throw IOException or ClassNotFoundException, which getMenucard turns into
		// empty lists.
		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		final ObjectInputStream ois = new ObjectInputStream(bais);
		return (ArrayList<Category>) ois.readObject();
	}

	/**
	 * As above. Conversion function to get the restaurants discounts from the database as ArrayList<Discount>
	 * 
	 * @param b
	 *            - bytearray
	 * @return ArrayList<Discount> - the restaurants discounts
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Discount> convertToDiscount(final byte[] b) throws IOException, ClassNotFoundException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		final ObjectInputStream ois = new ObjectInputStream(bais);
		return (ArrayList<Discount>) ois.readObject();
	}

}
