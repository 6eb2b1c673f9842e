/*
 * Keeps one SQLite table keyed by content id, holding each book's folder, its stored viewer
 * settings and its name. getInstance shares one helper built on the application context, so it
 * holds no Activity. Each read and write opens the database when needed through SQLiteOpenHelper.
 */
package kr.co.welletro.eco_epub3_module.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.welletro.eco_epub3_module.Model.Book;

/**
 * The viewer module's table of downloaded EPUBs, one row per content id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "epub3_module.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_BOOK = "BOOK";
	private static final String COL_CONTENT_ID = "CONTENT_ID";
	private static final String COL_ROOT_PATH = "ROOT_PATH";
	private static final String COL_BOOK_DATA = "BOOK_DATA";
	private static final String COL_BOOK_NAME = "BOOK_NAME";

	private static DatabaseHelper instance;

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// CONTENT_ID is the primary key, so a content id has at most one row.
		db.execSQL("CREATE TABLE " + TABLE_BOOK + " (" + COL_CONTENT_ID + " TEXT PRIMARY KEY, "
				+ COL_ROOT_PATH + " TEXT, " + COL_BOOK_DATA + " TEXT, " + COL_BOOK_NAME + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The book with this content id, or null. */
	public Book getBookById(String contentId) {
		// The projection order matches the argument order of the Book constructor. The cursor is
		// closed on both the found and the not-found paths.
		Cursor cursor = getReadableDatabase().query(TABLE_BOOK,
				new String[] { COL_CONTENT_ID, COL_ROOT_PATH, COL_BOOK_DATA, COL_BOOK_NAME },
				COL_CONTENT_ID + " = ?", new String[] { contentId }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return new Book(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
		} finally {
			cursor.close();
		}
	}

	/** Stores the viewer settings (base64) of a book; returns the number of rows changed. */
	public int updateBookById(String contentId, String bookData) {
		ContentValues values = new ContentValues();
		values.put(COL_BOOK_DATA, bookData);
		// This changes only an existing row: an unknown content id returns 0 and adds nothing.
		return getWritableDatabase().update(TABLE_BOOK, values, COL_CONTENT_ID + " = ?", new String[] { contentId });
	}

	/** Adds the book, or replaces the row of the same content id. */
	public void insertOrUpdateBook(String contentId, String rootPath, String bookData) {
		ContentValues values = new ContentValues();
		values.put(COL_CONTENT_ID, contentId);
		values.put(COL_ROOT_PATH, rootPath);
		values.put(COL_BOOK_DATA, bookData);
		// REPLACE removes a clashing row and inserts a new one with only these three columns, so a
		// replaced book's BOOK_NAME becomes null.
		getWritableDatabase().insertWithOnConflict(TABLE_BOOK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteBook(String contentId) {
		// An unknown id deletes nothing.
		getWritableDatabase().delete(TABLE_BOOK, COL_CONTENT_ID + " = ?", new String[] { contentId });
	}

	public void clearBook() {
		// Deletes every row but keeps the table.
		getWritableDatabase().delete(TABLE_BOOK, null, null);
	}
}
