/*
 * Stores one access-time string in a SQLite table, keyed by a fixed row id. open() must run first,
 * because every row method uses the database handle it sets. Inserts use the fixed id, so the row
 * has to be deleted before it can be created again, and updates only change an existing row.
 */
package com.talsara.xsync.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Adapter class
 */
public class XSyncDbAdapter {
	/** sqlite3 DB 생성 sql 문 */
	private static final String DATABASE_CREATE = "create table " + XSyncDbAdapter.DATABASE_TABLE
			+ "( \t_id integer primary key, \taccess text not null); ";

	/** database name */
	private static final String DATABASE_NAME = "xsync.db";

	/**
	 * Raising this value makes the helper run onUpgrade, which drops the table and its stored
	 * time.
	 */
	private static final int DATABASE_VERSION = 1;

	/** table name */
	private static final String DATABASE_TABLE = "xsync_tbl_access";

	/** fields */
	public static final String KEY_ACCESS = "access";

	/** fields */
	public static final String KEY_ID = "_id";

	/**
	 * Every insert, update and delete targets this id, so the table holds at most one row.
	 */
	private static final int ROW_ID = 1;

	private Context ctx = null;

	private DatabaseHelper dbHelper = null;

	/**
	 * Stays null until open(). Calling a row method before open() throws a NullPointerException.
	 */
	private SQLiteDatabase xSyncDb = null;

	/**
	 * sqlite3 db helper class
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// create db
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * XSyncDbAdapter class 의 생성자
	 * 
	 * @param ctx
	 *            Context Object
	 */
	public XSyncDbAdapter(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * close db
	 */
	protected void close() {
		if (null != dbHelper) {
			dbHelper.close();
		}

	}

	/**
	 * create access time
	 * 
	 * @param time
	 *            access time
	 * @return 성공시 생성된 row index number, 실패시 -1
	 */
	protected long createAccessTime(String time) {
		ContentValues initialValues = new ContentValues();
		// Because the primary key is fixed, inserting while the row exists is a conflict, and
		// insert then returns -1.
		initialValues.put(KEY_ID, ROW_ID);
		initialValues.put(KEY_ACCESS, time);

		return xSyncDb.insert(DATABASE_TABLE, null, initialValues);
	}

	protected boolean deleteAccessTime() {
		// Returns true only if a row was actually removed.
		return xSyncDb.delete(DATABASE_TABLE, KEY_ID + "=" + ROW_ID, null) > 0;
	}

	protected Cursor fetchAllAccessTime() {
		// Returns every row. The caller owns the cursor and must close it.
		return xSyncDb.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_ACCESS }, null, null, null, null, null);
	}

	/**
	 * open db
	 * 
	 * @throws SQLException
	 */
	protected void open() throws SQLException {
		dbHelper = new DatabaseHelper(ctx);
		// On first use this creates the database file and runs onCreate. It can throw
		// SQLException.
		xSyncDb = dbHelper.getWritableDatabase();
	}

	protected boolean updateAccessTime(String time) {
		ContentValues args = new ContentValues();
		args.put(KEY_ACCESS, time);

		// Returns false when no row with this id exists, so a fresh database needs
		// createAccessTime first.
		return xSyncDb.update(DATABASE_TABLE, args, KEY_ID + "=" + ROW_ID, null) > 0;
	}

}
