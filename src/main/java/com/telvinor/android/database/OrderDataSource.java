package com.telvinor.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.telvinor.android.data.Order;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The data source for the database. Caching of the order history.
 */
public class OrderDataSource extends DataSource {

	public OrderDataSource(Context context) {
		super(context);
	}

	/**
	 * Inserts the order history into the database
	 * 
	 * @param list
	 *            - The order history
	 * @param email
	 *            - The ordering person's email
	 * @param country
	 *            - iso3166 for country
	 * @return boolean value indicating if the insertion was successful
	 */
	public boolean insertOrderHistory(final ArrayList<Order> list, final String email, final String country) {

		// (email, country) is the primary key, so the old row must go first. This runs outside the
		// try, so a serialization failure below leaves no history cached for the pair.
		removeOrderHistory(email, country);

		try {
			final ContentValues values = new ContentValues();
			values.put(DatabaseHelper.COLUMN_EMAIL, email);
			values.put(DatabaseHelper.COLUMN_COUNTRY, country);
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			values.put(DatabaseHelper.COLUMN_DATE, dateFormat.format(new Date()));
			// Serialization is the only step here that throws IOException.
			values.put(DatabaseHelper.COLUMN_ORDERS, convertToByte(list));

			if (!(db instanceof SQLiteDatabase)) {
				db.insert(DatabaseHelper.ORDER_TABLE_NAME, null, values);
			} else {
				SQLiteInstrumentation.insert(db, DatabaseHelper.ORDER_TABLE_NAME, null, values);

			}
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}

		// Trimming happens only after a successful insert. Example: 51 rows with MAX_ENTRIES 50
		// removes the one oldest history.
		final int page_count = getOrderHistoryCount();
		if (page_count > DatabaseHelper.MAX_ENTRIES) {
			removeOldestOrderHistory(page_count - DatabaseHelper.MAX_ENTRIES);
		}
		return true;
	}

	/**
	 * Counts the cached order histories.
	 * 
	 * @return int - number of cached order histories
	 */
	private int getOrderHistoryCount() {
		final String selectQuery = "SELECT " + DatabaseHelper.COLUMN_EMAIL + " FROM "
				+ DatabaseHelper.ORDER_TABLE_NAME;

		final Cursor cursor;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(selectQuery, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db, selectQuery, null);

		}
		final int page_count = cursor.getCount();
		cursor.close();
		return page_count;
	}

	/**
	 * Retrieves a cached order histoy and returns it an arrayList
	 * 
	 * @param email
	 *            - The ordering person's email
	 * @param country
	 *            - iso3166 for country
	 * @return ArrayList<Order> - The order history of that customer
	 */
	public ArrayList<Order> getOrderHistory(final String email, final String country) {
		final String selectQuery = "SELECT " + DatabaseHelper.COLUMN_ORDERS + " FROM "
				+ DatabaseHelper.ORDER_TABLE_NAME + " WHERE " + DatabaseHelper.COLUMN_EMAIL + " = ? AND "
				+ DatabaseHelper.COLUMN_COUNTRY + " = ?";
		// A null email or country is bound as the text "null".
		final String[] args = new String[] { String.valueOf(email), String.valueOf(country) };
		ArrayList<Order> oldOrders = new ArrayList<Order>();

		final Cursor cr;
		if (!(db instanceof SQLiteDatabase)) {
			cr = db.rawQuery(selectQuery, args);
		} else {
			cr = SQLiteInstrumentation.rawQuery(db, selectQuery, args);

		}
		try {
			// if TABLE has rows
			if (cr.getCount() > 0) {

				// The composite key allows at most one matching row, so only the first is read.
				cr.moveToFirst();
				byte[] orders = null;

				orders = cr.getBlob(cr.getColumnIndex(DatabaseHelper.COLUMN_ORDERS));

				try {
					// A failed deserialization returns an empty list, the same result as having no
					// cached history.
					oldOrders = convertToOrderHistory(orders);
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (final ClassNotFoundException e) {
					e.printStackTrace();
				}

				// The date is refreshed even when deserialization failed, which keeps the entry
				// away from trimming.
				updateOrderHistory(email, country);

			}
		} finally {
			cr.close();
		}
		return oldOrders;
	}

	/**
	 * Deletes all order histories of a country.
	 * 
	 * @param country
	 *            - iso3166 for country
	 */
	public void clearOrderHistory(String country) {
		// This removes the histories of every email in that country.
		final String where = DatabaseHelper.COLUMN_COUNTRY + " = ?";
		final String[] args = new String[] { String.valueOf(country) };
		if (!(db instanceof SQLiteDatabase)) {
			db.delete(DatabaseHelper.ORDER_TABLE_NAME, where, args);
		} else {
			SQLiteInstrumentation.delete(db, DatabaseHelper.ORDER_TABLE_NAME, where, args);
		}
	}

	/**
	 * Updates the order history entry, so that it gets the latest date. This prevents the order history to be
	 * considered as the oldest one anymore.
	 * 
	 * @param email
	 *            - The ordering person's email
	 * @param country
	 *            - iso3166 for country
	 */
	private void updateOrderHistory(String email, String country) {

		final String selectQuery = "UPDATE " + DatabaseHelper.ORDER_TABLE_NAME + " SET " + DatabaseHelper.COLUMN_DATE
				+ " = date('now') WHERE " + DatabaseHelper.COLUMN_EMAIL + " = ? AND "
				+ DatabaseHelper.COLUMN_COUNTRY + " = ?";
		final String[] args = new String[] { String.valueOf(email), String.valueOf(country) };

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(selectQuery, args);
		} else {
			SQLiteInstrumentation.execSQL(db, selectQuery, args);

		}
	}

	/**
	 * Removes an order history out of the cache.
	 * 
	 * @param email
	 *            - The ordering person's email
	 * @param country
	 *            - iso3166 for country
	 */
	public void removeOrderHistory(final String email, final String country) {
		final String where = DatabaseHelper.COLUMN_EMAIL + " = ? AND " + DatabaseHelper.COLUMN_COUNTRY + " = ?";
		final String[] args = new String[] { String.valueOf(email), String.valueOf(country) };

		if (!(db instanceof SQLiteDatabase)) {
			db.delete(DatabaseHelper.ORDER_TABLE_NAME, where, args);
		} else {
			SQLiteInstrumentation.delete(db, DatabaseHelper.ORDER_TABLE_NAME, where, args);

		}
	}

	/**
	 * Returns an arrayList with numOrdersPerPage orders
	 * 
	 * @param pageNumber
	 *            - The page we load the orders for
	 * @param email
	 *            - The ordering person's email
	 * @param country
	 *            - iso3166 for country
	 * @return ArrayList<Order> - the orders of that page, empty if the page is out of range
	 */
	public ArrayList<Order> getPage(int pageNumber, String email, String country) {
		// Every call deserializes the whole history and refreshes its date.
		ArrayList<Order> orders = getOrderHistory(email, country);
		ArrayList<Order> subOrders;
		// Pages are zero-based with 10 orders each. Example: with 25 orders, page 2 returns
		// indices 20 to 24 (5 orders) and page 3 returns an empty list.
		int numOrdersPerPage = 10;

		if (orders.size() <= pageNumber * numOrdersPerPage) {
			subOrders = new ArrayList<Order>();
		} else {
			int end = (pageNumber + 1) * numOrdersPerPage;
			if (orders.size() < end) {
				end = orders.size();
			}
			subOrders = new ArrayList<Order>(orders.subList(pageNumber * numOrdersPerPage, end));
		}
		return subOrders;
	}

	/**
	 * Removes the oldest order histories out of the database.
	 * 
	 * @param numberToRemove
	 *            - the number of entries, that should be removed
	 */
	private void removeOldestOrderHistory(final int numberToRemove) {

		// Rows are sorted oldest first by cacheDate, and the first numberToRemove rows are
		// deleted.
		final String selectQuery = "SELECT * FROM " + DatabaseHelper.ORDER_TABLE_NAME + " order by date("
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
				final String email = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_EMAIL));
				final String country = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_COUNTRY));
				removeOrderHistory(email, country);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Conversion function to get the order history from the database as ArrayList<Order>
	 * 
	 * @param b
	 *            - bytearray
	 * @return ArrayList<Order> - the order history
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Order> convertToOrderHistory(final byte[] b) throws IOException, ClassNotFoundException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		final ObjectInputStream ois = new ObjectInputStream(bais);
		return (ArrayList<Order>) ois.readObject();
	}

	/**
	 * Replaces cached orders by the given ones whose details are loaded, as long as the order ids match position by
	 * position, and stores the result.
	 */
	public boolean updateOrderDetails(ArrayList<Order> newList, String email, String country) {

		// newList must match the start of the cached list id by id, in the same order. A longer
		// list or any id mismatch returns false and leaves the cache unchanged. Example: cached
		// [A, B, C] and new [A, B'] with B' loaded stores [A, B', C].
		ArrayList<Order> oldList = getOrderHistory(email, country);

		if (newList.size() > oldList.size()) {
			return false;
		} else {
			for (int i = 0; i < newList.size(); i++) {
				if (!oldList.get(i).getId().equals(newList.get(i).getId())) {
					return false;
				} else {
					// Only orders whose details are loaded replace the cached ones; all others
					// keep the cached version.
					if (newList.get(i).isDetailsLoaded()) {
						oldList.set(i, newList.get(i));
					}
				}
			}

			// The whole row is rewritten, which resets its date and may trim other histories.
			return insertOrderHistory(oldList, email, country);
		}

	}
}
