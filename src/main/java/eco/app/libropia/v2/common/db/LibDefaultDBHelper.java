/*
 * Keeps a bundled SQLite file of default menu and certification data in the app's database
 * directory. initCreateDataBase copies that file from the app assets on first run, and
 * updateDataBase overwrites it with bytes the caller supplies. Queries bypass the SQLiteOpenHelper
 * connection: openDataBase opens the file directly and stores the handle in myDataBase, which both
 * query methods close in finally. getIconList joins this file with the separate userLibInfo
 * database to build a library's menu icons, and getLibCertifyInfo builds the login form fields for
 * a certification kind. If the file cannot be opened, myDataBase stays null, the queries hit a
 * caught NullPointerException, and they return empty results.
 */
package eco.app.libropia.v2.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class LibDefaultDBHelper extends SQLiteOpenHelper {
	// The Android's default system path of your application database.
	private String SEARCH_DB_PATH = null;
	/**
	 * Name shared by the bundled asset and the copied file; the helper's own connection uses the
	 * same name, so both refer to one file.
	 */
	private static String SEARCH_DB_NAME = "defaultInfo.sqlite";
	private static final Integer DB_VERSION = 1;
	/**
	 * Connection opened directly by openDataBase and shared by the query methods; null when the
	 * last open failed.
	 */
	private SQLiteDatabase myDataBase; 
 	private final Context myContext;
	
	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public LibDefaultDBHelper(Context context) {		
		// With version 1 and empty onCreate and onUpgrade, the schema comes entirely from the
		// copied asset and never from this helper.
		super(context, SEARCH_DB_NAME, null, DB_VERSION);
		this.myContext = context; 
		this.SEARCH_DB_PATH = context.getDatabasePath(SEARCH_DB_NAME).getParent() + "/";
	}	
	
	/**
     * Check if the database file can be opened.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){    	
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = SEARCH_DB_PATH + SEARCH_DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);			
    		if(checkDB != null) checkDB.close(); 
    	}catch(Exception e){}
    	// A reference that is non-null after close still counts as success; only an exception
    	// during open leaves checkDB null and gives false.
    	return checkDB != null ? true : false;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring bytes-stream.
     * */
    private void copyDataBase() throws IOException{    	 
    	//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(SEARCH_DB_NAME);    	 
    	// Path to the just created empty db
		String outFileName = SEARCH_DB_PATH + SEARCH_DB_NAME;
    	 
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
    	 
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		try{
			// Copies 1024 bytes at a time until read returns -1, and the last chunk writes only
			// length bytes, so a 2500-byte asset goes out as 1024, 1024 and 452.
			while ((length = myInput.read(buffer)) != -1){
				myOutput.write(buffer, 0, length);
			}
		} finally{
			//Close the streams
			myOutput.flush();
			// The output closes before the input; an asset that cannot be opened throws before the
			// output file is created.
			myOutput.close();
			myInput.close();
		}
    }

	/**
	 * When checkDataBase can open the file, nothing happens; otherwise getReadableDatabase lets
	 * the helper create the file at the same path, and the file is then deleted.
	 */
	public void deleteDataBaseFile(){
    	boolean dbExist = checkDataBase();    	
    	if(dbExist){    		
    	}else{
    		this.getReadableDatabase();
    		String outFileName = SEARCH_DB_PATH + SEARCH_DB_NAME;
    		File file = new File(outFileName);
    		file.delete();
    	}
    }
    
    public ArrayList<LibIconsVO> getIconList(String libCode, String certifyYN) {    	
		ArrayList<LibIconsVO> iconList = new ArrayList<LibIconsVO>();
		HashSet<String> seenMenuIds = new HashSet<>();
		// Doubles each single quote so the value stays inside the SQL string literal below, so O'K
		// becomes O''K; null is concatenated as the text null.
		String escapedLibCode = libCode != null ? libCode.replace("'", "''") : libCode;

		try {

			// If opening fails, myDataBase is null, the execSQL below throws NullPointerException,
			// and the catch returns the empty list.
			openDataBase();

			// ----- attach userLibInfo SQLite Database -----
			String attachDB = "ATTACH DATABASE '" + myContext.getDatabasePath("userLibInfo").getPath() + "' AS SYNCDB";
			// Attaches the userLibInfo database under the alias SYNCDB so that one query can join
			// its per-library menu table with this file's menu and icon tables.
			myDataBase.execSQL(attachDB);

			// ----- Query -----
			StringBuffer query = new StringBuffer();
			query.append("select  lib.MENU_ID as MENU_ID, lib.PAGE_LINK_PATH as PAGE_LINK_PATH, menu.menu_desc as MENU_DESC, menu.app_link_type as APP_LINK_TYPE , menu.auth_yn_viewing as AUTH_YN_VIEWING, menu.menu_viewing_option as MENU_VIEWING_OPTION, icon.icon_image as ICON_IMAGE ");
			query.append(" from ");
			// Limits the attached menu rows to one library before the inner joins; rows without a
			// matching menu type or icon are dropped.
			query.append(" (select * from SYNCDB.MY_LIB_MENU_INFO_TBL where LIB_CODE = '" + escapedLibCode +"') lib ");
			query.append(" , app_menu_type_info_tbl menu ");
			query.append(" , menu_icon_info_tbl icon ");
			query.append(" where ");
			query.append(" lib.MENU_ID=menu.menu_id ");
			query.append(" and lib.LIBRARY_MENU_ICON_ID=icon.menu_icon_id ");
			// Ordering by MENU_SEQ makes the duplicate check below keep the first occurrence in
			// that sequence.
			query.append(" order by lib.MENU_SEQ asc ");

			Cursor searchCursor = myDataBase.rawQuery(query.toString(), null);

			// Rows that share a MENU_ID are collapsed: with rows A, B, A in MENU_SEQ order, the
			// list gets A and B, and the second A is only logged.
			for (int i = 0; i < searchCursor.getCount(); i++) {
				searchCursor.moveToPosition(i);

				// ----- Duplicate MENU_ID Check -----
				String menuId = searchCursor.getString(searchCursor.getColumnIndex("MENU_ID"));

				// 이미 추가된 MENU_ID면 건너뜀
				if (seenMenuIds.contains(menuId)) {
					Log.d("ICON_DEBUG", "Duplicate MENU_ID skipped : " + menuId);
					continue;
				} else {
					Log.d("ICON_DEBUG", "Duplicate MENU_ID  : " + menuId);
				}

				LibIconsVO vo = new LibIconsVO();

				// Each object carries the caller's certifyYN and libCode unchanged; the other
				// fields come from the row.
				vo.setCertifyYN(certifyYN);
				vo.setMenuId(searchCursor.getString(searchCursor.getColumnIndex("MENU_ID")));
				vo.setPageLinkPath(searchCursor.getString(searchCursor.getColumnIndex("PAGE_LINK_PATH")));
				vo.setMenuDesc(searchCursor.getString(searchCursor.getColumnIndex("MENU_DESC")));
				vo.setAppLinkType(searchCursor.getString(searchCursor.getColumnIndex("APP_LINK_TYPE")));
				vo.setNeedCertify(searchCursor.getString(searchCursor.getColumnIndex("AUTH_YN_VIEWING")));
				vo.setMenuShowingType(searchCursor.getString(searchCursor.getColumnIndex("MENU_VIEWING_OPTION")));
				vo.setLibCode(libCode);

				// ----- BLOB Image Decod -----
				byte[] iconByte = searchCursor.getBlob(searchCursor.getColumnIndex("ICON_IMAGE"));
				// A missing or undecodable BLOB leaves the icon unset, but the object is still
				// added to the list.
				if (iconByte != null) {

					Log.d("ICON_DEBUG", "iconByte length = " + iconByte.length);  // iconByte 크기 확인

					Bitmap bitmap = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);

					Log.d("ICON_DEBUG", "Bitmap decode result = " + (bitmap != null));  // Bitmap 디코드 성공 여부 확인

					if (bitmap != null) {
						vo.setIconImage(new BitmapDrawable(myContext.getResources(), bitmap));
					} else {
						Log.e("ICON_DEBUG", "Decode failed — maybe corrupt BLOB or invalid format");
					}
					Log.d("ICON_DEBUG", "Context class = " + myContext.getClass().getName());
					Log.d("ICON_DEBUG", "Bitmap decode result = " + (bitmap != null));
				} else {
					Log.e("ICON_DEBUG", "iconByte is null!");
				}

				iconList.add(vo);
				// The MENU_ID is recorded only after the add, so any later row with the same id is
				// skipped.
				seenMenuIds.add(menuId);
			}

			searchCursor.close();

			// ----- detach SQLite Database -----
			myDataBase.execSQL("DETACH DATABASE SYNCDB");

		} catch (NullPointerException e) {
			LibropiaLog.show(e.getMessage());
		} finally {
			closeDataBase();
		}

		return iconList;
	}
    
    /**
     * Database Query - getLibCertifyInfo
     * @param1	String certifyKindId
     * @param2	String certifyType 
     */
    public UserInfoVO getLibCertifyInfo(String certifyKindId, String certifyType) {
    	UserInfoVO userInfoVO = new UserInfoVO(); 
    	ArrayList<String> queryArgs = new ArrayList<String>();
    	// String.valueOf turns a null id into the text null, which is then bound and compared as
    	// that text.
    	queryArgs.add(String.valueOf(certifyKindId));
    	StringBuilder certifyTypePlaceholders = new StringBuilder();
    	// certifyType may hold several types joined by ',', as in A','B, which splits into A and B
    	// with one placeholder each, giving ?,?; the -1 limit keeps empty parts, so A',' gives A
    	// and an empty type.
    	for (String type : String.valueOf(certifyType).split("','", -1)) {
    		if (certifyTypePlaceholders.length() > 0) certifyTypePlaceholders.append(",");
    		certifyTypePlaceholders.append("?");
    		queryArgs.add(type);
    	}
    	try {
	        openDataBase();	        
	        StringBuffer query = new StringBuffer();
	        query.append("SELECT ");
	        query.append(" CERTIFY_KIND_ID");
	        query.append(", CERTIFY_FIELD_NAME");
	        query.append(", FIELD_DISPLAY_NAME");
	        query.append(", CERTIFY_FIELD_TYPE");
	        query.append(", CERTIFY_TYPE ");
	        query.append(" FROM ");
	        query.append(" CERTIFY_KIND_INFO_TBL ");
	        query.append(" WHERE ");
	        query.append(" CERTIFY_KIND_ID=? ");
	        query.append(" and ");
	        query.append(" CERTIFY_TYPE in(" + certifyTypePlaceholders + ") ");
	        query.append(" ORDER BY ");
	        query.append(" CERTIFY_FIELD_SEQ ASC ");
	        // Arguments are bound in placeholder order: the kind id first, then each type in split
	        // order.
	        Cursor searchCursor = myDataBase.rawQuery(query.toString(), queryArgs.toArray(new String[0]));
	        ArrayList<LoginWindowInfoVO> loginWindowInfoVOList = new ArrayList<LoginWindowInfoVO>(); 
	        for (int i = 0; i < searchCursor.getCount(); i ++) {
	        	searchCursor.moveToPosition(i);
	        	LoginWindowInfoVO loginWindowInfoVO = new LoginWindowInfoVO();
	        	loginWindowInfoVO.setDisplayName(searchCursor.getString(searchCursor.getColumnIndex("FIELD_DISPLAY_NAME")));
	        	loginWindowInfoVO.setFieldName(searchCursor.getString(searchCursor.getColumnIndex("CERTIFY_FIELD_NAME")));
	        	loginWindowInfoVO.setTextType(searchCursor.getString(searchCursor.getColumnIndex("CERTIFY_FIELD_TYPE")));
	        	loginWindowInfoVO.setCertifyType(searchCursor.getString(searchCursor.getColumnIndex("CERTIFY_TYPE")));
	        	loginWindowInfoVO.setCertifyKindId(searchCursor.getString(searchCursor.getColumnIndex("CERTIFY_KIND_ID")));
	        	loginWindowInfoVOList.add(loginWindowInfoVO);
	        }	        
	        searchCursor.close();
	        // The list is assigned only after the query completes; after a caught
	        // NullPointerException the returned object never gets it.
	        userInfoVO.setLoginWindowList(loginWindowInfoVOList);
		} catch (NullPointerException e) {			
			LibropiaLog.show(e.getMessage());
		} finally {
			closeDataBase();
		}
		return userInfoVO;
    }
    
    public void initCreateDataBase() {
    	try {
	    	// Only a missing file triggers the copy; an existing file is kept as it is, and
	    	// updateDataBase is how it gets replaced.
	    	boolean dbExist = (new File(SEARCH_DB_PATH, SEARCH_DB_NAME)).exists();
	    	if (!dbExist) {
	    		// Lets the helper create the database directory and an empty file, closed at once,
	    		// which copyDataBase then overwrites.
	    		this.getReadableDatabase().close();
	    		
	    		copyDataBase();
	    		// After a fresh copy, stores 0 as the default database version under the key taken
	    		// from the app string resource.
	    		LibropiaUtil.setSharedData(myContext, myContext.getResources().getString(AppResources.string.version_default_db), "0");
	    	}
	    	File libListDBFile = new File(SEARCH_DB_PATH, "libList.sqlite");
	    	// Any libList.sqlite in the same directory is deleted on every call, whether or not
	    	// the copy ran.
	    	if (libListDBFile.exists()) {
                libListDBFile.delete();
            }
		} catch (IOException e) {			
			LibropiaLog.show(e.getMessage());
		}
    }

    public void updateDataBase(byte[] newDB){
    	deleteDataBaseFile();
    	String outFileName = SEARCH_DB_PATH + SEARCH_DB_NAME;
		OutputStream myOutput = null;
    	try {
    		//Open the empty db as the output stream
    		myOutput = new FileOutputStream(outFileName);    	
    		// FileOutputStream truncates an existing file first, so the file ends up holding
    		// exactly the bytes of newDB.
    		myOutput.write(newDB);
    		myOutput.flush();
    	}catch (IOException e) {
    		LibropiaLog.show(e.getMessage());
    	}finally {
    		try {
				if (myOutput != null) myOutput.close();
			} catch (IOException e) {
				LibropiaLog.show(e.getMessage());
			}
    	}
	}
    
    public void openDataBase() throws SQLException {
        //Open the database
        try {
        	String myPath = SEARCH_DB_PATH + SEARCH_DB_NAME;
        	// Opens the file by path instead of through getReadableDatabase, so this helper's
        	// onCreate and onUpgrade never run for these queries.
        	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch (Exception e) {
			// Any failure is swallowed and leaves myDataBase null; callers learn of it through a
			// NullPointerException on first use.
			myDataBase = null;
		}
    }

	public void closeDataBase() {
        if (myDataBase != null) {
        	myDataBase.close();
        }
    }
	
	@Override
	public synchronized void close() {

	    // Closes the directly opened connection as well as the helper's own connection.
	    if(myDataBase != null)
	        myDataBase.close();

	    super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}	
}
