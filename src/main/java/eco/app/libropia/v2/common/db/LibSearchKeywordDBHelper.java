/*
 * Stores the user's recent book search keywords with a date text in a local table, and returns
 * them newest first with the date shortened for display. insertKeyword replaces the whole table
 * with a given list, updateKeyword adds one keyword or refreshes its date, and removeData and
 * removeAllData delete rows. Each method opens the writable helper connection into myDataBase and
 * closes it before returning. insertKeyword first calls removeAllData, which opens and closes a
 * connection on its own.
 */
package eco.app.libropia.v2.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LibSearchKeywordDBHelper extends SQLiteOpenHelper {
	private static String MANAGE_DB_NAME = "userSearchKeyword";
	private static final Integer DB_VERSION = 1;
	private SQLiteDatabase myDataBase; 
 	private Context context;
	
	/**
	 * Constructor
	 * @param context
	 */
	public LibSearchKeywordDBHelper(Context context) {		
		super(context, MANAGE_DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
	/**
	 * Database Query - closeDataBase
	 * 
	 */
	public void closeDataBase() {
		myDataBase.close();
	}
	
	/**
	 * Database Query - getKeywordList
	 * 
	 */
	public ArrayList<LibBookSearchKeywordVO> getKeywordList(){
		ArrayList<LibBookSearchKeywordVO> keywordList = new ArrayList<LibBookSearchKeywordVO>();
		openDataBase();		
		String query = " SELECT  KEYWORD, DATE";
		query += " FROM USER_SEARCH_KEYWORD";
		// DATE is text, so this sorts by string; with the fixed-width format parsed below, string
		// order matches time order.
		query += " order by DATE desc";
		
		Cursor searchCursor = myDataBase.rawQuery(query, null);
		if(searchCursor!=null && searchCursor.getCount()!=0){
			DateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			DateFormat destDf = new SimpleDateFormat("MM-dd");
			for(int i = 0; i < searchCursor.getCount(); i++) {
				searchCursor.moveToPosition(i);
				LibBookSearchKeywordVO bookSearchKeywordVO = new LibBookSearchKeywordVO();
				bookSearchKeywordVO.setKeyword(searchCursor.getString(searchCursor.getColumnIndex("KEYWORD")));
				String dateText = searchCursor.getString(searchCursor.getColumnIndex("DATE"));
				Date date = null;
				if(dateText!=null){
					try {
						// Parses the stored form with fractional seconds and reformats it to
						// month-day; if parsing fails, the raw text is shown unchanged.
						date = srcDf.parse(dateText);
						dateText = destDf.format(date);
					} catch (ParseException e) {						
						date = new Date();
					}
				}
				bookSearchKeywordVO.setDateText(dateText);
				keywordList.add(bookSearchKeywordVO);
			}
		}
		if(searchCursor!=null){
			searchCursor.close();
		}
		closeDataBase();
		return keywordList;
	}
	/**
	 * Database Query - insertKeyword
	 * 
	 */
	public void insertKeyword(ArrayList<LibBookSearchKeywordVO> keywordList){
		// Clears the table first, so the given list becomes the entire stored history.
		removeAllData();
		openDataBase();
		LibBookSearchKeywordVO keywordVO;
		// All inserts run in one transaction, committed by setTransactionSuccessful before
		// endTransaction.
		myDataBase.beginTransaction();
		for (int i = 0; i < keywordList.size(); i++) {
			keywordVO = keywordList.get(i);
			// Entries with a null object, keyword or date are skipped instead of failing the
			// batch.
			if(keywordVO!=null &&keywordVO.getKeyword()!=null&&keywordVO.getDateText()!=null){
				ContentValues insertContentValue = new ContentValues();	
				insertContentValue.put("KEYWORD", keywordVO.getKeyword());
				insertContentValue.put("DATE", keywordVO.getDateText().trim());
				myDataBase.insert("USER_SEARCH_KEYWORD", null, insertContentValue);
			}
		}
		myDataBase.setTransactionSuccessful();
		myDataBase.endTransaction();
		closeDataBase();
	}

	/**
	 * Database Query - onCreate
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE TABLE if not exists USER_SEARCH_KEYWORD (");
		createSql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
		createSql.append(",KEYWORD TEXT");
		createSql.append(",DATE TEXT");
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
	 * Database Query - removeAllData
	 * 
	 */
	public void removeAllData(){
		openDataBase();
		myDataBase.delete("USER_SEARCH_KEYWORD", null, null);
		closeDataBase();
	}
	
	/**
	 * Database Query - removeData
	 * 
	 */
	public void removeData(String keyword){
		openDataBase();
		if(keyword!=null){
			// Matches the keyword exactly as given; doubling the quotes keeps it inside the
			// literal.
			keyword = keyword.replace("'", "''");
		}
		myDataBase.delete("USER_SEARCH_KEYWORD", "KEYWORD='"+keyword+"'", null);
		closeDataBase();
	}
	
	
	/**
	 * Database Query - updateKeyword
	 * 
	 */
	public void updateKeyword(String keyword, String time){
		String sqlKeyword = keyword;
		if(keyword!=null){
			// All spaces are removed before storing and matching, so "harry potter" and
			// "harrypotter" share one row; quotes are doubled only in the SQL text, and the
			// inserted value keeps its single quotes.
			keyword = keyword.replace(" ", "");
			sqlKeyword = keyword.replace("'", "''");
		}
		openDataBase();
		
		String query = " SELECT  count(KEYWORD) as count FROM USER_SEARCH_KEYWORD where KEYWORD='"+ sqlKeyword + "'";
		Cursor searchCursor = myDataBase.rawQuery(query, null);
		int count = 0;
		if(searchCursor!=null && searchCursor.getCount()!=0){
			searchCursor.moveToFirst();
			count = searchCursor.getInt(searchCursor.getColumnIndex("count"));
			searchCursor.close();
		}
		// time must not be null, because both branches trim it.
		if(count < 1){
			ContentValues values = new ContentValues();	
			values.put("KEYWORD", keyword);
			values.put("DATE", time.trim());
			myDataBase.insert("USER_SEARCH_KEYWORD", null, values);
		}else{
			ContentValues updateContent = new ContentValues();		
			updateContent.put("DATE", time.trim());
			// An existing keyword keeps its row and only its DATE changes.
			myDataBase.update("USER_SEARCH_KEYWORD", updateContent, "KEYWORD='"+sqlKeyword+"'", null);
		}
		closeDataBase();
	}
}
