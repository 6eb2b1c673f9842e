/*
 * Keeps a local record of downloaded e-books in DOWNLOADED_EBOOK_INFO_TBL, plus one saved-data row
 * per book in EBOOK_SETTING_TBL. The two tables are linked only by the LIB_NAME and BOOK_ID pair.
 * openDataBase must run before any query, insert or delete, because myDataBase is null until then.
 * insertEbookData fills both tables, and the delete methods clear both. Methods that return a
 * Cursor leave closing it to the caller. Version 4 and onUpgrade decide how an existing file is
 * migrated.
 */
package eco.app.libropia.v2.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EBookDBHelper extends SQLiteOpenHelper 
{
	private static String EBOOK_DB_NAME = "downloaded_ebook.sqlite";	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
	 */
	private static final Integer DB_VERSION = 4;	
    /**
     * Stays null until openDataBase runs, so every data method needs that call first.
     */
    private SQLiteDatabase myDataBase; 
   
    /**
     * Wipes both tables, so downloaded-book rows and saved data for all libraries are lost
     * together.
     */
    public void delAllEbook()
    {	
    	myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", null, null);
    	myDataBase.delete("EBOOK_SETTING_TBL", null, null);	    		
    }
    
    /**
     * The settings table is wiped entirely unless fileType is "pdf" in any case. For example,
     * "epub" removes epub info rows and also the settings of every remaining pdf book, while "PDF"
     * leaves settings alone. A null fileType is bound as the text "null" by String.valueOf, then
     * still clears all settings.
     */
    public void delAllEbook(String fileType)
    {
    	myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", "FILE_TYPE=?", new String[] { String.valueOf(fileType) });
    	
    	if(fileType == null || fileType.equalsIgnoreCase("pdf") == false)
    		myDataBase.delete("EBOOK_SETTING_TBL", null, null);
    }

    public EBookDBHelper(Context context) { 

        super(context, EBOOK_DB_NAME, null, DB_VERSION);
    }	
	
	@Override
    public synchronized void close() {
	    if(myDataBase != null)
		    myDataBase.close();
	    super.close();
	}
	
	/**
	 * Releases only the handle. A later openDataBase obtains a fresh one through
	 * getWritableDatabase.
	 */
	public void closeDataBase()
	{
	    if(myDataBase != null)
		    myDataBase.close();	    
	}
	
	/*
	 * 다운로드한 도서 정보와 설정을 삭제하는 함수
	 */
	public void delEbook(String libName, String bookId)
	{
		// Both tables are matched on the same BOOK_ID and LIB_NAME pair, which is the only link
		// between a book and its saved data.
		myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL" , "book_id=? AND LIB_NAME=?", new String[] { String.valueOf(bookId), String.valueOf(libName) });
		myDataBase.delete("EBOOK_SETTING_TBL" , "book_id=? AND LIB_NAME=?", new String[] { String.valueOf(bookId), String.valueOf(libName) });	
			
	}
	
	/*
	 * _id로 다운로드한 도서 정보와 설정을 삭제하는 함수
	 */
	public void delEbookUsingId(String id)
	{
		String libName = null, bookId = null;
		
		// The row's LIB_NAME and BOOK_ID are read first, because the settings row can only be
		// found by that pair and not by _id.
		Cursor sibCur = myDataBase.rawQuery("SELECT LIB_NAME, BOOK_ID FROM DOWNLOADED_EBOOK_INFO_TBL where _id=?", new String[] { String.valueOf(id) });

		if(sibCur != null)
		{
			sibCur.moveToFirst();
			libName = sibCur.getString(sibCur.getColumnIndex("LIB_NAME"));
			bookId = sibCur.getString(sibCur.getColumnIndex("BOOK_ID"));
			
			sibCur.close();	
		}
		
		// A blank or missing pair skips the settings delete, but the info row below is still
		// removed.
		if(libName != null && libName.trim().length() != 0 && bookId!= null && bookId.trim().length() != 0)
			myDataBase.delete("EBOOK_SETTING_TBL" , "LIB_NAME=? and BOOK_ID=?", new String[] { libName, bookId });
		
		myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL" , "_id=?", new String[] { String.valueOf(id) });
	}
	
	/*
	 * 만기된 도서 삭제하는 함수
	 */
	public void delExpiredEbook(int id)
	{
		String libName = null, bookId = null;
		
		// Same flow as delEbookUsingId, but the int id is written straight into the SQL text
		// instead of being bound.
		Cursor sibCur = myDataBase.rawQuery("SELECT LIB_NAME, BOOK_ID FROM DOWNLOADED_EBOOK_INFO_TBL where _id="+id, null);

		if(sibCur != null)
		{
			sibCur.moveToFirst();
			libName = sibCur.getString(sibCur.getColumnIndex("LIB_NAME"));
			bookId = sibCur.getString(sibCur.getColumnIndex("BOOK_ID"));
			
			sibCur.close();	
		}	
		
		if(libName != null && libName.trim().length() != 0 && bookId!= null && bookId.trim().length() != 0)
			myDataBase.delete("EBOOK_SETTING_TBL" , "LIB_NAME=? and BOOK_ID=?", new String[] { libName, bookId });		
		
		myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL" , "_id="+id, null);
	}
	
	/*
	 * file 다운로드한 ebook의 정보를 가져오는 함수
	 */
	 public Cursor getDouwnLoadedEbookUsingFileName(String fileName)
	 {					 

	 	// Matches on EPUB_FILE_NAME, so several rows may come back if one file name was inserted
	 	// more than once.
	 	Cursor ebookInfoCur = myDataBase.rawQuery("SELECT _id, EPUB_FILE_NAME, DRM_INFO, RETURN_DATE, LIB_CODE, TITLE, ISBN, COMKEY, LIB_NAME, BOOK_ID FROM DOWNLOADED_EBOOK_INFO_TBL where EPUB_FILE_NAME=?", new String[] { String.valueOf(fileName) });
		
		 return ebookInfoCur;
    }
	
	/*
	 * 도서관명과 도서 ID로 다운로드한 ebook Cursor 가져오는 함수
	 */
	 public Cursor getDownLoadedEbook(String libName, String bookId)
	 {
	 	Cursor ebookInfoCur = myDataBase.rawQuery("SELECT _id, TITLE, EPUB_FILE_NAME, DRM_INFO, BOOK_ID, ISBN, COMKEY FROM DOWNLOADED_EBOOK_INFO_TBL where book_id=? AND LIB_NAME=?", new String[] { String.valueOf(bookId), String.valueOf(libName) });
	
		 return ebookInfoCur;
    }
	 
	/*
	 * 다운로드한 ebook 목록 Cursor 가져오는 함수
	 */
	 public Cursor getDownLoadedEbookList()
	 {
	 	Cursor ebookInfoCur = myDataBase.rawQuery("SELECT _id, EPUB_FILE_NAME, DRM_INFO, RETURN_DATE, LIB_CODE, TITLE, LIB_NAME, BOOK_ID, ISBN, COMKEY, EBOOK_COVER_IMAGE, DRM, FILE_TYPE FROM DOWNLOADED_EBOOK_INFO_TBL", null);		 
		 
		 return ebookInfoCur;
   }
	 
	/*
	 * _id로 다운로드한 ebook Cursor 가져오는 함수
	 */
	 public Cursor getDownLoadedEbookUsingId(String id)
	 {
	 	Cursor ebookInfoCur = myDataBase.rawQuery("SELECT _id, TITLE, EPUB_FILE_NAME, DRM_INFO, BOOK_ID, ISBN, COMKEY FROM DOWNLOADED_EBOOK_INFO_TBL where _id=?", new String[] { String.valueOf(id) });
	
		 return ebookInfoCur;
  }
	
    /*
     * DRM 가져오는 함수
     */
    public String getDrmLicense(String bookId)
    {
	    String drmLicense = null;
	    // Despite the parameter name, the value is compared against EPUB_FILE_NAME, and the first
	    // match's DRM_INFO is returned.
	    Cursor drmCur = myDataBase.rawQuery("SELECT DRM_INFO FROM DOWNLOADED_EBOOK_INFO_TBL where EPUB_FILE_NAME=?", new String[] { String.valueOf(bookId) });

	    if(drmCur != null)
	    {
	    	drmCur.moveToFirst();
		    drmLicense = drmCur.getString(drmCur.getColumnIndex("DRM_INFO"));
		    
		    drmCur.close();	

	    }
	    
	    return drmLicense;
    }
    
    /*
     * 同 파일명과 일치하는 file의 개수 알아내는 함수
     */
    public Cursor getEbookCount(String fileName)
    {
	    // Returns a one-row cursor whose "count" column holds the number of rows with that file
	    // name, 0 when there are none.
	    Cursor fileCountCur = myDataBase.rawQuery("SELECT count(_id) as count FROM DOWNLOADED_EBOOK_INFO_TBL where EPUB_FILE_NAME=?", new String[] { String.valueOf(fileName) });
	    
	    return fileCountCur;
    }
    
    /**
     * Returns the saved text for a book. It is "" right after insertEbookData, because that method
     * seeds the settings row with an empty string.
     */
    public String getSaveData(String libName, String bookId)
    {
	    String saveData = null;
	    Cursor ebookCur = myDataBase.rawQuery("SELECT SAVE_DATA FROM EBOOK_SETTING_TBL where LIB_NAME=? and BOOK_ID=?", new String[] { String.valueOf(libName), String.valueOf(bookId) });

	    if(ebookCur != null)
	    {
		    ebookCur.moveToFirst();
		    saveData = ebookCur.getString(ebookCur.getColumnIndex("SAVE_DATA"));
		    ebookCur.close();	
	    }
	    
	    return saveData;
	   
    }
    
    /**
     * Only updates an existing settings row and never inserts one, so it depends on the row
     * created by insertEbookData.
     */
    public void updateSaveData(String libName, String bookId, String saveData)
    {
    	ContentValues cv = new ContentValues();
    	cv.put("SAVE_DATA", saveData);
	    myDataBase.update("EBOOK_SETTING_TBL", cv, "LIB_NAME=? and BOOK_ID=?", new String[] { String.valueOf(libName), String.valueOf(bookId) });
    }
    
    /*
     * 다운로드한 도서 정보와 빈 설정을 추가함
     */
    public long insertEbookData(String fileName, String returnDate, String titleName, String libName, String bookId, String auth, int imgId, String coverImage,
								String drmInfo, String comKey, String isbn, String fileType)
    {
        // LIB_CODE is not set here, so new rows leave it null.
        ContentValues cv = new ContentValues();
        cv.put("EPUB_FILE_NAME", fileName);                  
        cv.put("RETURN_DATE", returnDate);
        cv.put("TITLE", titleName);
        cv.put("LIB_NAME", libName);
        cv.put("BOOK_ID", bookId);
        cv.put("DRM", auth);
        cv.put("EBOOK_COVER_IMAGE", coverImage);
        cv.put("DRM_INFO", drmInfo);
        cv.put("COMKEY", comKey);
        cv.put("ISBN", isbn);
        cv.put("FILE_TYPE", fileType);
               
    	// SQLiteDatabase.insert returns -1 on failure. That value is still returned even though
    	// the settings insert below always runs.
    	long rowId = myDataBase.insert("DOWNLOADED_EBOOK_INFO_TBL", null, cv); 
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put("BOOK_ID", bookId);
        initialValues.put("SAVE_DATA", "");
        initialValues.put("LIB_NAME", libName);

    	myDataBase.insert("EBOOK_SETTING_TBL", null, initialValues);    	

    	return rowId;
    }               
            
    @Override
	public void onCreate(SQLiteDatabase db) {
    	
        db.execSQL("CREATE TABLE if not exists DOWNLOADED_EBOOK_INFO_TBL  " +
        		"(_id INTEGER PRIMARY KEY AUTOINCREMENT, EPUB_FILE_NAME TEXT, " +   
        		" RETURN_DATE TEXT, " +        		
				" LIB_CODE TEXT, " +        		    		          		
				" TITLE TEXT, " +
				" LIB_NAME TEXT, " +
				"EBOOK_COVER_IMAGE TEXT, " +				
				"BOOK_ID TEXT, " +			
				" COMKEY TEXT, " +			
				" ISBN TEXT, " +		
				" FILE_TYPE TEXT, " +		
				" DRM_INFO TEXT, " +    	        		   
				" DRM TEXT  " +    	        		   
			 ");"); 			
       
        db.execSQL("CREATE TABLE if not exists EBOOK_SETTING_TBL  (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"SAVE_DATA TEXT, " +				
				"LIB_NAME TEXT, " +				
				"BOOK_ID TEXT  " +				     	        		    	        		   
			 ");");
    }
    
    public void openDataBase() throws SQLException {
        
    	myDataBase = getWritableDatabase();
    }  
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		
        if(2 > oldVersion) {        	
        	db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN DRM_INFO TEXT");

        }        
        if(3 > oldVersion) {        
        	db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN COMKEY TEXT");     
        	db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN ISBN TEXT");     
        	db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN FILE_TYPE TEXT");  
        }              
        
        if(4 > oldVersion) {        
        	db.delete("DOWNLOADED_EBOOK_INFO_TBL", null, null);      
        	db.delete("EBOOK_SETTING_TBL", null, null);  
        }         
	}
	
	
}
