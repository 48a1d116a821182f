package com.telvinor.android.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Base of the cache data sources: opens and closes the app database and serializes the cached
 * lists. open() must be called before, and close() after, the subclass's queries.
 */
public abstract class DataSource {

	protected SQLiteDatabase db;
	private final DatabaseHelper dbHelper;

	public DataSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Java-serializes a list of Serializable items into a blob.
	 */
	protected byte[] convertToByte(final ArrayList<?> list) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(list);
		oos.close();
		return baos.toByteArray();
	}
}
