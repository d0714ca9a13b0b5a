/*
 * Creates and upgrades a SQLite database by running, in order, the SQL statements from an array
 * that a subclass supplies. Creation counts as an upgrade from version 0. Each upgrade runs inside
 * one transaction, so a failing statement rolls back every step of that upgrade.
 */
package com.pelderix.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelderix.joyride.utils.Util;

public abstract class DBHelper extends SQLiteOpenHelper {

	private final String dbName;
	private final int version;

	public DBHelper(Context context, String name, int version) {

		super(context, name, null, version);
		this.dbName = name;
		this.version = version;
	}

	public String getDBName() {
		return dbName;
	}

	public int getVersion() {
		return version;
	}

	public abstract String[] getDBMigrations();

	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		String[] migrations = getDBMigrations();

		db.beginTransaction();
		try {
			// Statement i moves the schema from version i to i+1, so going from 2 to 4 runs
			// migrations[2] and then migrations[3]. The array needs at least newVersion entries.
			for (int i = oldVersion; i < newVersion; i++) {
				Util.log(Log.VERBOSE, getClass(), getDBName() + "(" + i + "): " + migrations[i]);
				db.execSQL(migrations[i]);
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			throw new RuntimeException("Unable to upgrade db " + getDBName() + " from version " + oldVersion
					+ " to version " + newVersion, e);
		}
		finally {
			db.endTransaction();
		}
	}
}
