/*
 * Stores library membership cards in lib_user_cards_tbl, one row per card, identified by lib_code
 * together with default_yn and the encrypted lib_user_no. Each public method opens its own handle
 * through openDataBase and closes it with closeDataBase before returning, so callers never hold a
 * connection. Card numbers are encrypted with Cryptchar, keyed by LibropiaUtil.getUserId, before
 * they are stored or used in a WHERE clause, and decrypted when read back. Barcode and QR images
 * are stored as BLOB bytes and decoded into Bitmaps for UserInfoVO.
 */
package eco.app.libropia.v2.common.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import eco.app.libropia.v2.common.crypt.Cryptchar;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.UserInfoVO;

import java.io.File;
import java.util.ArrayList;

public class LibCardListDBHelper extends SQLiteOpenHelper {

	/**
	 * Name of this database file. onCreate removes an older file named "userLibCards" in the same
	 * directory.
	 */
	private static String MANAGE_DB_NAME = "userLibCard";	
	private static final Integer DB_VERSION = 1;	
    /**
     * Reassigned by every openDataBase call and closed at the end of each public method.
     */
    private SQLiteDatabase myDataBase; 
    /**
     * Kept only so onCreate can build the package's databases directory path.
     */
    private Context context = null;

    public void deleteLibCard(String libCode){    
    	
    	openDataBase();
	    myDataBase.delete("lib_user_cards_tbl", "LIB_CODE=?", new String[] { String.valueOf(libCode) });	    
    	closeDataBase();
    }
    
    public void deleteLibCard(String libCode, String defaultYn){    
    	
    	openDataBase();
	    myDataBase.delete("lib_user_cards_tbl", "LIB_CODE=? and default_yn=?", new String[] { String.valueOf(libCode), String.valueOf(defaultYn) });	    
    	closeDataBase();
    }
    
    /**
     * The plain card number is encrypted before matching, because rows hold only the encrypted
     * form. The match therefore depends on encrypt producing the same text for the same user id
     * and number.
     */
    public void deleteLibCard(Activity activity, String libCode, String libUserNo){    
    	
    	openDataBase();
    	String encUserId = LibropiaUtil.getUserId(activity, true, false);
    	String encLibUserNo = Cryptchar.encrypt(encUserId, libUserNo);    	
	    myDataBase.delete("lib_user_cards_tbl", "LIB_CODE=? and lib_user_no=?", new String[] { String.valueOf(libCode), String.valueOf(encLibUserNo) });	    
    	closeDataBase();
    }
        
    public LibCardListDBHelper(Context context) { 
    	super(context, MANAGE_DB_NAME, null, DB_VERSION);      
    	this.context = context;
    }	    
    	
	 /**
	  * Closes the current handle without a null check, so it must follow an openDataBase call.
	  */
	 public void closeDataBase()
	 {	    	
	 	myDataBase.close();	    
	 }    	
	 
	 /**
	  * Counts the cards for a library with the given default flag. It returns 0 when the count row
	  * cannot be read.
	  */
	 public int getLibCount(Activity activity, String libCode, String defaultYn)
	 {	    	
		int count = 0;
	 	openDataBase();
	 	Cursor lib = myDataBase.rawQuery("select count(lib_code) as count from lib_user_cards_tbl where lib_code=? and default_yn=?", new String[] { String.valueOf(libCode), String.valueOf(defaultYn) });	
	 	
	 	if(lib != null && lib.getCount() != 0)
	 	{
	 		lib.moveToFirst();
	 		count = lib.getInt(lib.getColumnIndex("count"));
	 	}
	 	
	 	lib.close();	    	
	 	closeDataBase();
	 	
	 	return count;
	 }    		 
	    	
	 /**
	  * Like the count above, but also restricted to one card, found by encrypting libUserNo with
	  * the same key used when the card was stored.
	  */
	 public int getLibCount(Activity activity, String libCode, String libUserNo, String defaultYn)
	 {	
		int count = 0;
	 	openDataBase();
    	
    	String encUserId = LibropiaUtil.getUserId(activity, true, false);
    	String encLibUserNo = Cryptchar.encrypt(encUserId, libUserNo);   
	 	Cursor lib = myDataBase.rawQuery("select count(lib_code) as count from lib_user_cards_tbl where lib_code=? and default_yn=? and lib_user_no=?", new String[] { String.valueOf(libCode), String.valueOf(defaultYn), String.valueOf(encLibUserNo) });	
	 	
	 	if(lib != null && lib.getCount() != 0)
	 	{
	 		lib.moveToFirst();
	 		count = lib.getInt(lib.getColumnIndex("count"));
	 	}
	 	
	 	lib.close();	    	
	 	closeDataBase();
	 	
	 	return count;
	 }		 	    	
	 
	 public void deleteAllLibCard() {
		openDataBase();
		myDataBase.delete("lib_user_cards_tbl", null, null);
		closeDataBase();
	 }
	 
	 /**
	  * Returns two slots: [0] holds the barcode bytes and [1] the QR bytes, both left undecoded.
	  * When no card matches, both slots stay null.
	  */
	 public byte[][] getLibBarcode(Activity activity, String libCode, String libUserNo, String defaultYn)
	 {    
		    openDataBase();
		    byte[][] codeImg = new byte[2][];
		    Cursor userInfo = null;

		    String encUserId = LibropiaUtil.getUserId(activity, true, false);
	    	String encLibUserNo = null;
	    									
	    	encLibUserNo = Cryptchar.encrypt(encUserId, libUserNo);    	
	    														
		    userInfo = myDataBase.rawQuery("select barcode_card_image, qr_card_image from lib_user_cards_tbl where lib_code=? and lib_user_no=? and default_yn=?", new String[] { String.valueOf(libCode), String.valueOf(encLibUserNo), String.valueOf(defaultYn) });	    	
					    
		    if(userInfo != null && userInfo.getCount() != 0)
		    {
			    userInfo.moveToFirst();
			    
			    byte[] barcodeData = userInfo.getBlob(userInfo.getColumnIndex("barcode_card_image"));
				codeImg[0] = barcodeData;
			    
				byte[] qrcodeData = userInfo.getBlob(userInfo.getColumnIndex("qr_card_image"));	
			    codeImg[1] = qrcodeData;
		    }
		    
		    userInfo.close();
		    closeDataBase();    	
		    
		    return codeImg;    	
	 }
	 
	 /*
	  * 도서관 코드에 해당하는 도서관카드 목록을 가져오는 함수
	  */
	  public ArrayList<UserInfoVO> getLibCardList(Activity activity, String libCode)
	  {
		 // An empty list is returned when the library has no cards.
		 ArrayList<UserInfoVO> userInfoList = new ArrayList<UserInfoVO>();
	 	 openDataBase();
	 	 Cursor userInfo = myDataBase.rawQuery("select lib_code, default_yn, lib_user_no, user_name, barcode_card_image, qr_card_image, user_no_show_yn from lib_user_cards_tbl where lib_code=?", new String[] { String.valueOf(libCode) });	
	 	 
	 	 if(userInfo != null)
	 	 {
	 		for (int i = 0 ; i < userInfo.getCount() ; i++) {
	 			userInfo.moveToPosition(i);

	 			UserInfoVO userInfoVO = new UserInfoVO();
	 			String encLibUserNo = userInfo.getString(userInfo.getColumnIndex("lib_user_no"));
				// The key is fetched again for every row, and each card number is decrypted with
				// it before being put into the VO.
				String encUserId = LibropiaUtil.getUserId(activity, true, false);
	 			String decLibUserNo = Cryptchar.decrypt(encUserId, encLibUserNo);
	 			
		 		userInfoVO.setIsDefaultYn(userInfo.getString(userInfo.getColumnIndex("default_yn")));
		 		userInfoVO.setLibUserNo(decLibUserNo);         		
		 		userInfoVO.setUserName(userInfo.getString(userInfo.getColumnIndex("user_name")));
		 		userInfoVO.setUserNoShowType(userInfo.getString(userInfo.getColumnIndex("user_no_show_yn")));
		 		       					 		
	            byte[] barcodeData = userInfo.getBlob(userInfo.getColumnIndex("barcode_card_image"));
	            
	            if(barcodeData != null)
	            {
	            	Bitmap barcodeBm = BitmapFactory.decodeByteArray(barcodeData, 0, barcodeData.length);
	            	userInfoVO.setBarcode(barcodeBm);
		 		}
	            
	            byte[] qrcodeData = userInfo.getBlob(userInfo.getColumnIndex("qr_card_image"));
	            
	            if(qrcodeData != null)
	            {
		 			Bitmap qrcodeBm = BitmapFactory.decodeByteArray(qrcodeData, 0, qrcodeData.length);
		 			userInfoVO.setQrcode(qrcodeBm);
	            }
	            
	            userInfoList.add(userInfoVO);
	 		}
	 		userInfo.close();
	 	}
	 	
		 closeDataBase();
		 return  userInfoList;       	    	    	
	   }
	  
	  /**
	   * Filters on lib_code alone and reads only the first row, whatever its default_yn. With no
	   * row, it returns an empty UserInfoVO.
	   */
	  public UserInfoVO getTempUserLibInfo(Activity activity, String libCode)
	  {         	    	    	    
		openDataBase();
		UserInfoVO userInfoVO = new UserInfoVO();
		Cursor userInfo = myDataBase.rawQuery("select barcode_card_image, qr_card_image, user_name, lib_user_no, user_no_show_yn from lib_user_cards_tbl where lib_code=?", new String[] { String.valueOf(libCode) });
		
		if(userInfo != null && userInfo.getCount() != 0)
		{
			userInfo.moveToFirst();	 						

			userInfoVO.setUserNoShowType(userInfo.getString(userInfo.getColumnIndex("user_no_show_yn")));
			userInfoVO.setUserName(userInfo.getString(userInfo.getColumnIndex("user_name")));

			byte[] barcodeData = userInfo.getBlob(userInfo.getColumnIndex("barcode_card_image"));

			if(barcodeData != null)
			{			            
				Bitmap barcodeBm = BitmapFactory.decodeByteArray(barcodeData, 0, barcodeData.length);
				userInfoVO.setBarcode(barcodeBm);
			}			 		

			byte[] qrcodeData = userInfo.getBlob(userInfo.getColumnIndex("qr_card_image"));

			if(qrcodeData != null)
			{
				Bitmap qrcodeBm = BitmapFactory.decodeByteArray(qrcodeData, 0, qrcodeData.length);
				userInfoVO.setQrcode(qrcodeBm);
			}

			String encUserId = LibropiaUtil.getUserId(activity, true, false);
			String encLibUserNo = userInfo.getString(userInfo.getColumnIndex("lib_user_no"));
			String decLibUserNo = Cryptchar.decrypt(encUserId, encLibUserNo);			    	
			userInfoVO.setLibUserNo(decLibUserNo);			    	
		}

		userInfo.close();	    	
		closeDataBase();	    	
		return userInfoVO;	    	
	  }
	 
	/*
	 * 도서관 코드, 이용자 번호, 기본 여부로 도서관카드 정보를 가져오는 함수
	 */
	public UserInfoVO getUserLibInfo(Activity activity, String libCode, String libUserNo, String defaultYn)			{
		   
		 openDataBase();
		 UserInfoVO userInfoVO = new UserInfoVO();
		 
		 String encUserId = LibropiaUtil.getUserId(activity, true, false);
		 // The caller's plain number is encrypted only for matching. The number put into the VO
		 // comes from decrypting the stored column.
		 String encLibUserNo = Cryptchar.encrypt(encUserId, libUserNo);
		 Cursor userInfo = myDataBase.rawQuery("select barcode_card_image, qr_card_image, user_name, lib_user_no, user_no_show_yn from lib_user_cards_tbl where lib_code=? and lib_user_no=? and default_yn=?", new String[] { String.valueOf(libCode), String.valueOf(encLibUserNo), String.valueOf(defaultYn) });	 		 

		 if(userInfo != null && userInfo.getCount() != 0)
		 {
		 	userInfo.moveToFirst();	    			 		    			                   
		 	userInfoVO.setUserNoShowType(userInfo.getString(userInfo.getColumnIndex("user_no_show_yn")));
		 	userInfoVO.setUserName(userInfo.getString(userInfo.getColumnIndex("user_name")));

	        byte[] barcodeData = userInfo.getBlob(userInfo.getColumnIndex("barcode_card_image"));
	        
	        if(barcodeData != null)
	        {			            
	 			Bitmap barcodeBm = BitmapFactory.decodeByteArray(barcodeData, 0, barcodeData.length);
	 			userInfoVO.setBarcode(barcodeBm);
	        }			 		
	        
	        byte[] qrcodeData = userInfo.getBlob(userInfo.getColumnIndex("qr_card_image"));
	        
	        if(qrcodeData != null)
	        {
		 		Bitmap qrcodeBm = BitmapFactory.decodeByteArray(qrcodeData, 0, qrcodeData.length);
		 		userInfoVO.setQrcode(qrcodeBm);
		 	}
	        
	        // The user id is fetched again here, but it is the same call as above, so it yields
	        // the same key used for matching.
	        encUserId = LibropiaUtil.getUserId(activity, true, false);
		 	encLibUserNo = userInfo.getString(userInfo.getColumnIndex("lib_user_no"));
		 	String decLibUserNo = Cryptchar.decrypt(encUserId, encLibUserNo);			    	
		 	userInfoVO.setLibUserNo(decLibUserNo);			    	
	 	}

		 userInfo.close();	    	
		 closeDataBase();	    	
		 return userInfoVO;	    	
	 }
	 
	 /**
	  * 도서관카드 정보를 삽입하는 함수
	  */
	 public void insertInitLibCardData(Activity activity, String libCode, String userName, String libUserNo, String defaultYn, String userNoShowyn, byte[] barcodeImage, byte[] qrImage){	
		 openDataBase();

 		String encUserId = LibropiaUtil.getUserId(activity, true, false);
 		// The parameter is replaced by its encrypted form, so the plain card number never reaches
 		// the table.
 		libUserNo = Cryptchar.encrypt(encUserId, libUserNo);

		ContentValues cv = new ContentValues();
		cv.put("lib_code", libCode);                  
		cv.put("default_yn", defaultYn);
		cv.put("user_name", userName);
		cv.put("lib_user_no", libUserNo);
		cv.put("user_no_show_yn", userNoShowyn);
		cv.put("barcode_card_image", barcodeImage); 		
		cv.put("qr_card_image", qrImage);		
		myDataBase.insert("lib_user_cards_tbl", null, cv); 
		
		closeDataBase();
	}
	    	
    public void updateLibCardData(Activity activity, String libCode, String userName, String libUserNo, String defaultYn, String userNoShowyn, byte[] barcodeImage, byte[] qrImage)
    {
	    openDataBase();
	    
		String encUserId = LibropiaUtil.getUserId(activity, true, false);
		libUserNo = Cryptchar.encrypt(encUserId, libUserNo);

	    ContentValues cv = new ContentValues();                     
	    cv.put("default_yn", defaultYn);
	    cv.put("user_name", userName);
	    cv.put("barcode_card_image", barcodeImage); 		
	    cv.put("qr_card_image", qrImage); 
	    cv.put("lib_user_no", libUserNo); 		
	    cv.put("user_no_show_yn", userNoShowyn); 
	    
	    // Rows are chosen by LIB_CODE and default_yn only, so every card of that library with that
	    // flag gets the new number, name and images. For example, two "Y" cards of one library
	    // both end up identical. default_yn appears in both SET and WHERE, so its value never
	    // changes here.
	    myDataBase.update("lib_user_cards_tbl", cv, "LIB_CODE=? and default_yn=?", new String[] { String.valueOf(libCode), String.valueOf(defaultYn) });
	    
	    closeDataBase();
    }
	
	/**
	 * Each call replaces myDataBase with the helper's writable database. getWritableDatabase
	 * triggers onCreate the first time.
	 */
	public void openDataBase() 
    {          
		myDataBase = getWritableDatabase();

    }  

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Runs once, when the userLibCard file is first created. The cleanup of the older file
        // below happens only at that moment.
        db.execSQL("CREATE TABLE if not exists lib_user_cards_tbl " + 				
        		"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +   
				"lib_code TEXT," +     	
				"default_yn TEXT," +  
				"user_name TEXT," +  
				"lib_user_no TEXT," +     	
				"user_no_show_yn TEXT," +     	        		
				"barcode_card_image BLOB," +    	   
				"qr_card_image BLOB" +    	   
			 ");"); 		
        
        // 이전 도서관카드 DB 파일 삭제
		File mngiosFile = new File("/data/data/" +context.getPackageName()+ "/databases/",  "userLibCards");

		if(mngiosFile.exists())
			mngiosFile.delete();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {				
	}    
}
