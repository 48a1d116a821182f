package com.telvinor.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Creates the tables that cache restaurant menucards and order histories.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Renaming the file makes SQLiteOpenHelper open a new, empty database under the new name.
	 */
	private static final String DB_NAME = "takeaway_database.db";

	public static final String MENU_TABLE_NAME = "menucards";
	// Menucard
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "cacheDate";
	public static final String COLUMN_MENUCARD = "menucard";
	public static final String COLUMN_ALLERGENS = "allergens";
	public static final String COLUMN_ADDITIVES = "additives";
	public static final String COLUMN_POSTCODE = "cachePostcode";
	public static final String COLUMN_DISCOUNTS = "allDiscounts";

	public static final String ORDER_TABLE_NAME = "orderhistory";
	// Order
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_COUNTRY = "country";
	public static final String COLUMN_ORDERS = "orders";
	public static final String COLUMN_PAGE = "page";

	// Maximum number of records kept per table; older records are removed.
	public static final int MAX_ENTRIES = 50;

	// When you change this number, this will force onUpgrade (or onDowngrade) to be called on the next call to
	// getReadableDatabase or getWritableDatabase. Both drop the tables, so all caches will be empty afterwards.
	private static final int DB_VERSION = 12;

	/**
	 * The column names in this statement are written out literally and must match the COLUMN_*
	 * constants. _id holds the restaurant cache key, so there is at most one menucard row per key.
	 */
	private static final String DB_CREATE_MENUTABLE = "create table " + MENU_TABLE_NAME + "("
			+ "_id varchar(255) primary key, " + "cacheDate timestamp, " + "cachePostcode varchar(255), "
			+ "allergens integer, " + "additives integer, " + "menucard blob, " + "allDiscounts blob);";

	/**
	 * The composite key allows one order history row per email and country pair. A second insert
	 * for the same pair is rejected, so writers delete the old row first.
	 */
	private static final String DB_CREATE_ORDERTABLE = "create table " + ORDER_TABLE_NAME + "("
			+ "email varchar(255), " + "country varchar(255), " + "cacheDate timestamp, " + "orders blob, "
			+ "PRIMARY KEY (email, country));";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The two tables do not reference each other, so the creation order does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(DB_CREATE_MENUTABLE);
		} else {
			SQLiteInstrumentation.execSQL(db, DB_CREATE_MENUTABLE);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(DB_CREATE_ORDERTABLE);
		} else {
			SQLiteInstrumentation.execSQL(db, DB_CREATE_ORDERTABLE);
		}
	}

	/**
	 * There is no migration: both tables are dropped and recreated, so every cached menucard and
	 * order history is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the tables and clears all caches. Data in caches are easy to restore.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TABLE IF EXISTS " + MENU_TABLE_NAME);
		} else {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + MENU_TABLE_NAME);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TABLE IF EXISTS " + ORDER_TABLE_NAME);
		} else {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + ORDER_TABLE_NAME);
		}
		onCreate(db);
	}

	/**
	 * Without this override SQLiteOpenHelper throws when DB_VERSION is lowered. Here a downgrade
	 * is treated like an upgrade and the caches are wiped.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TABLE IF EXISTS " + MENU_TABLE_NAME);
		} else {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + MENU_TABLE_NAME);
		}
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL("DROP TABLE IF EXISTS " + ORDER_TABLE_NAME);
		} else {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + ORDER_TABLE_NAME);
		}
		onCreate(db);
	}
}
