/*
 * Stores, for each library code, the day on which a notice was last recorded, as yyyyMMdd text, so
 * isShowMsg can tell whether the notice was already handled today. insertLib is the entry point
 * that inserts or updates: it counts the rows for the code, then calls update or insert. Each
 * public method opens the writable helper connection into myDataBase and closes it before
 * returning, so insertLib closes its own connection before update or insert reopen it.
 */
package eco.app.libropia.v2.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LibNoticeDBHelper extends SQLiteOpenHelper {
	private static String MANAGE_DB_NAME = "libNotice";
	private static final Integer DB_VERSION = 1;
	private SQLiteDatabase myDataBase;
	private Context context;
	/**
	 * Day-level format: two moments on the same calendar day give the same text, which is exactly
	 * what isShowMsg compares.
	 */
	private final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Constructor
	 * @param context
	 */
	
	public LibNoticeDBHelper(Context context) {		
		super(context, MANAGE_DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
	/**
	 * Database Query - closeDataBase
	 * 
	 */
	public void closeDataBase() {
		// myDataBase is null until openDataBase has run, so this must follow an open.
		myDataBase.close();
	}
	
	/**
	 * Database Query - insert
	 * 
	 */
	public void insert(String libCode){
		openDataBase();		
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date today = new Date();
		// Keeps only the calendar day of the current time; the time of day is dropped.
		String time = sdf.format(today);
		ContentValues insertContentValue = new ContentValues();	
		insertContentValue.put("LIB_CODE", libCode);
		insertContentValue.put("TIME",time);
		myDataBase.insert("LIB_NOTICE_TBL", null, insertContentValue);
		closeDataBase();
	}
	/**
	 * Database Query - insertLib
	 * 
	 */
	public void insertLib(String libCode){
		openDataBase();		
		// Single quotes are doubled so the code stays inside the SQL literal below.
		String escapedLibCode = libCode != null ? libCode.replace("'", "''") : libCode;
		String query = "select count(*) as count from LIB_NOTICE_TBL where LIB_CODE='"+escapedLibCode + "'";
		Cursor searchCursor = myDataBase.rawQuery(query, null);
		int count = 0;
		
		if(searchCursor!=null && searchCursor.getCount()!=0){
			searchCursor.moveToFirst();
			count = searchCursor.getInt(searchCursor.getColumnIndex("count"));
			searchCursor.close();
		}
		// Closed before update or insert, because each of them opens the connection again.
		closeDataBase();
		
		if(count>0){
			update(libCode);
		}else{
			insert(libCode);
		}
	}
	
	/**
	 * Database Query - isShowMsg
	 * 
	 */
	public boolean isShowMsg(String libCode){
		openDataBase();		
		String escapedLibCode = libCode != null ? libCode.replace("'", "''") : libCode;
		String query = " SELECT  LIB_CODE, TIME "; 
		query += " FROM LIB_NOTICE_TBL"; 
		query += " where LIB_CODE='"+escapedLibCode + "'"; 
		Cursor searchCursor = myDataBase.rawQuery(query, null);
		// Defaults to showing: no row, an empty TIME, or a different day all leave this true.
		boolean isShowMsg = true;
		
		if(searchCursor!=null && searchCursor.getCount()!=0){
			searchCursor.moveToFirst();
			// Only the first row is read if the code has several rows.
			String time = searchCursor.getString(searchCursor.getColumnIndex("TIME"));			
			searchCursor.close();
			if(time != null && time.trim().length() != 0){
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				Date today = new Date();
				String timeCompare = sdf.format(today);
				// Suppressed only when the stored text equals today's text, as after insert or
				// update ran earlier the same day.
				if(timeCompare!=null && time.equals(timeCompare)){
					isShowMsg = false;
				}
			}
		}else if(searchCursor!=null){
			searchCursor.close();
		}
		closeDataBase();
		return isShowMsg;
	}

	/**
	 * Database Query - onCreate
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE TABLE if not exists LIB_NOTICE_TBL (");
		createSql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
		createSql.append(",LIB_CODE TEXT");
		createSql.append(",TIME TEXT");
		createSql.append(");");
		db.execSQL(createSql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	/**
	 * Database Query - openDataBase
	 * 
	 */
	public void openDataBase() {
		myDataBase = getWritableDatabase();
    }
	
	/**
	 * Database Query - removeLib
	 * 
	 */
	public void removeLib(String libCode){
		openDataBase();
		String escapedLibCode = libCode != null ? libCode.replace("'", "''") : libCode;
		// Removes every row for the code.
		myDataBase.delete("LIB_NOTICE_TBL", "LIB_CODE='"+escapedLibCode+"'", null);
		closeDataBase();
	}
	
	/**
	 * Database Query - update
	 * 
	 */
	public void update(String libCode){
		openDataBase();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date today = new Date();
		String time = sdf.format(today);
		String escapedLibCode = libCode != null ? libCode.replace("'", "''") : libCode;
		ContentValues updateContent = new ContentValues();		
		updateContent.put("TIME", time);
		// Sets TIME on every row that has this code.
		myDataBase.update("LIB_NOTICE_TBL", updateContent, "LIB_CODE='"+escapedLibCode+"'", null);
		closeDataBase();		
	}

	
}
