// Stand-in for the welletro epub3 viewer module (not served): the viewer's database of downloaded books
// (id, root path, viewer settings).
package kr.co.welletro.eco_epub3_module.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.welletro.eco_epub3_module.Model.Book;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static DatabaseHelper instance = null;

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	public DatabaseHelper(Context context) {
		super(context, "epub3_books.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE book (content_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT UNIQUE, book_name TEXT, root_path TEXT, book_data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Book getBookById(String id) {
		Cursor c = getReadableDatabase().rawQuery("SELECT content_id, book_id, book_name, root_path, book_data FROM book WHERE book_id = ?", new String[] { id });
		try {
			return c.moveToFirst() ? new Book(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)) : null;
		} finally {
			c.close();
		}
	}

	public void updateBookById(String contentId, String bookData) {
		ContentValues values = new ContentValues();
		values.put("book_data", bookData);
		getWritableDatabase().update("book", values, "content_id = ?", new String[] { contentId });
	}

	public void insertOrUpdateBook(String id, String rootPath, String bookData) {
		ContentValues values = new ContentValues();
		values.put("book_id", id);
		values.put("root_path", rootPath);
		values.put("book_data", bookData);
		if (getWritableDatabase().update("book", values, "book_id = ?", new String[] { id }) == 0) {
			getWritableDatabase().insert("book", null, values);
		}
	}

	public void deleteBook(String id) {
		getWritableDatabase().delete("book", "book_id = ?", new String[] { id });
	}

	public void clearBook() {
		getWritableDatabase().delete("book", null, null);
	}
}
