/*
 * Thin wrapper that reads library data from the local databases: each call creates a fresh helper
 * and returns its result unchanged.
 */
package eco.app.libropia.v2.lib;

import android.content.Context;

import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;

import java.util.ArrayList;

public class LibMainData {
	
	/**
	 * Looks up the library's certification flag first, then asks for the icon list matching that
	 * library and flag.
	 */
	public ArrayList<LibIconsVO> getLibIcon( Context context, String libCode){
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(context);
		String certifyYn = dbHelper.getCertifyYN(libCode);
		LibDefaultDBHelper defaultDBHelper = new LibDefaultDBHelper(context);
		
		return defaultDBHelper.getIconList(libCode, certifyYn);
	}
	
	public ArrayList<LibInfoVO> getEbookLibList(Context context){
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(context);
				
		return dbHelper.getEbookLibList();
	}
	

	/**
	 * Returns the libraries stored for the given device user id.
	 */
	public ArrayList<LibInfoVO> getLibList(Context context, String deviceUserID){
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(context);
				
		return dbHelper.getLibList(deviceUserID);
	}
	
	
	
}
