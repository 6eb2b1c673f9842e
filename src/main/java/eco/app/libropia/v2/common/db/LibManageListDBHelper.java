/*
 * Stores each library the user has registered in a local SQLite database named "userLibInfo", with
 * library rows in MY_LIB_INFO_TBL and their menu rows in MY_LIB_MENU_INFO_TBL. setSyncData
 * bulk-inserts both tables, and updateLibData and updateTempUserNo patch single libraries. The
 * read methods turn rows into LibInfoVO, UserSyncDataVO or UserInfoVO objects. Almost every public
 * method calls openDataBase first, which stores the handle in the shared myDataBase field, and
 * calls closeDataBase before returning, so each call stands alone. Password and user-number
 * columns are written through Cryptchar.encrypt and read back through Cryptchar.decrypt, both with
 * LibropiaUtil.getUserId(activity, true, false) as the first argument.
 */
package eco.app.libropia.v2.common.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.crypt.Cryptchar;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;

import java.io.File;
import java.util.ArrayList;

//라이브러리 목록의 라이브러리정보
public class LibManageListDBHelper extends SQLiteOpenHelper {
	/**
	 * Database file name passed to SQLiteOpenHelper; the file sits in the app's databases
	 * directory beside the older "userLibList" file that onCreate removes.
	 */
	private static String MANAGE_DB_NAME = "userLibInfo";
	/**
	 * Schema version given to SQLiteOpenHelper; raising it makes the first open on an existing
	 * install call onUpgrade, with the stored version as oldVersion.
	 */
	private static final Integer DB_VERSION = 8;
	/**
	 * Single handle shared by every method; openDataBase reassigns it and closeDataBase closes it
	 * but leaves the reference set, so each method must call openDataBase again before touching
	 * it.
	 */
	private SQLiteDatabase myDataBase;
    /**
     * Used for the shared-preference write in getLibList(String), the package path in onCreate,
     * and building LibDefaultDBHelper and LibCardListDBHelper.
     */
    private Context context;
    /**
     * Returns every library row in query order without marking a last-used library or writing
     * preferences; an empty table gives an empty list, never null.
     */
    public ArrayList<LibInfoVO> getLibList() {
        ArrayList<LibInfoVO> libVoList = new ArrayList<>();
        openDataBase();
        String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, LIBRARYLATITUDE, LIBRARYLONGITUDE, IS_ASSOC_MEMBER_YN, DISPLAY_TYPE " +
                " FROM MY_LIB_INFO_TBL";
        Cursor cursor = myDataBase.rawQuery(query, null);
        // Rows are read by position from 0 to count-1, and every column is looked up by name, so
        // each name read below must appear in the SELECT list.
        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                LibInfoVO libVo = new LibInfoVO();
                libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
                libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
                libVo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
                libVo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
                libVo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
                libVo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
                libVo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
                libVo.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
                libVo.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
                libVo.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));
                libVo.setDisplayType(cursor.getString(cursor.getColumnIndex("DISPLAY_TYPE")));

                libVoList.add(libVo);
            }
            cursor.close();
        }
        closeDataBase();
        return libVoList;
    }
    
	/**
	 * Same rows and fields as getLibList(), with exactly one entry flagged as last used when any
	 * row exists: the row whose code equals userLibCode, or else the first row, whose code is then
	 * saved as the new last-used code.
	 */
	public ArrayList<LibInfoVO> getLibList(String userLibCode) {

        boolean bUserLibCode = false;

        // A null, empty or whitespace-only code is treated as having no last-used library.
        if (userLibCode != null && userLibCode.trim().length() != 0) {
            bUserLibCode = true;
        }

        Log.e("getLibList ", "libCode - "+userLibCode);
        Log.e("getLibList ", "hasUserLibCode - "+bUserLibCode);
        
        if (bUserLibCode) {
            // getLibCount opens and closes the database itself, so it has to run before this
            // method's own openDataBase; called inside the loop, its closeDataBase would close the
            // handle the cursor is reading. A code that is no longer stored falls back to the
            // first-row case.
            if (getLibCount(userLibCode) == 0) {
                bUserLibCode = false;
            }
        }

		ArrayList<LibInfoVO> libVoList = new ArrayList<LibInfoVO>();

		openDataBase();
		String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, LIBRARYLATITUDE, LIBRARYLONGITUDE, IS_ASSOC_MEMBER_YN, DISPLAY_TYPE " +
				" FROM MY_LIB_INFO_TBL";
		Cursor cursor = myDataBase.rawQuery(query, null);

		if (cursor != null && cursor.getCount() != 0) {

            Log.e("getLibList ", "cursor.getCount() - "+cursor.getCount());

			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);

				LibInfoVO libVo = new LibInfoVO();
				libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
				libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
				libVo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
				libVo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
				libVo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
				libVo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
				libVo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
				libVo.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
				libVo.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
                libVo.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));
                libVo.setDisplayType(cursor.getString(cursor.getColumnIndex("DISPLAY_TYPE")));


                // Example: rows A, B, C. With userLibCode "B", only B is flagged and nothing is
                // written. With "X", the count is 0, the flag is cleared, A is flagged, and "A" is
                // stored under the last_user_use_lib_code key so the next call matches it
                // directly.
                if (bUserLibCode && libVo.getLibCode().equals(userLibCode)) {
                    libVo.setLastUseLib(true);
                } else if (!bUserLibCode && i == 0) {
                    // Only reached for the first row, so at most one preference write happens per
                    // call.
                    LibropiaUtil.setSharedData(context, context.getResources().getString(AppResources.string.last_user_use_lib_code), libVo.getLibCode());
                    libVo.setLastUseLib(true);
                }

				libVoList.add(libVo);
			}
			cursor.close();
		}
		closeDataBase();
		return libVoList;
	}

	/**
	 * Only records the context; no database is opened until a method calls openDataBase.
	 */
	public LibManageListDBHelper(Context context) {
		super(context, MANAGE_DB_NAME, null, DB_VERSION);
        this.context = context;
	}

	@Override
	public synchronized void close() {
		if (myDataBase != null)
			myDataBase.close();
		super.close();
	}

	/**
	 * The null check covers a helper on which no method has opened the database yet.
	 */
	public void closeDataBase() {
		if (myDataBase != null) {
			myDataBase.close();
		}
	}

	/**
	 * Reads stored credentials for one library. If no row matches, it returns an empty
	 * UserSyncDataVO rather than null. If several rows match, the first is used.
	 */
	public UserSyncDataVO getCertifyInfo(Context activity, String libCode) {
		openDataBase();
		String query = " SELECT  LIB_ID,  LIB_PW,  LIB_USER_NO,  EBOOK_USER_ID,  EBOOK_USER_PW,  IS_EBOOK_CERTIFY_USE_YN,  CERTIFY_YN " +
				" FROM MY_LIB_INFO_TBL where LIB_CODE=?";
        UserSyncDataVO userInfoVo = new UserSyncDataVO();
        // String.valueOf turns a null libCode into the text "null", so the bind argument itself is
        // never null.
        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            String encLibPw = cursor.getString(cursor.getColumnIndex("LIB_PW"));
            String encEboolUser = cursor.getString(cursor.getColumnIndex("EBOOK_USER_PW"));
            String encUserNo = cursor.getString(cursor.getColumnIndex("LIB_USER_NO"));
			// Null or blank stored values skip decryption and are returned unchanged, mirroring
			// setSyncData, which also leaves blank values unencrypted.
			if (encLibPw != null && encLibPw.trim().length() != 0) {
				encLibPw = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), encLibPw);
			}
			if (encEboolUser != null && encEboolUser.trim().length() != 0) {
				encEboolUser = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), encEboolUser);
			}
			if (encUserNo != null && encUserNo.trim().length() != 0) {
				encUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), encUserNo);
			}
            userInfoVo.setLibId(cursor.getString(cursor.getColumnIndex("LIB_ID")));
			userInfoVo.setLibPw(encLibPw);
			userInfoVo.setLibUserNo(encUserNo);
			userInfoVo.setEbookUserId(cursor.getString(cursor.getColumnIndex("EBOOK_USER_ID")));
			userInfoVo.setEbookUserPw(encEboolUser);
			userInfoVo.setCertifyYn(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
			userInfoVo.setIsEbookCertifyYn(cursor.getString(cursor.getColumnIndex("IS_EBOOK_CERTIFY_USE_YN")));
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDataBase();
		return userInfoVo;
	}

	/**
	 * Returns "" when the library is not stored, or the raw column value, which may be null, when
	 * it is.
	 */
	public String getCertifyYN(String libCode){
		openDataBase();
		String query = " SELECT  CERTIFY_YN " +
				" FROM MY_LIB_INFO_TBL where LIB_CODE=?";

        String retStr = "";
        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            retStr = cursor.getString(cursor.getColumnIndex("CERTIFY_YN"));
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDataBase();
		return retStr;
	}

    /**
     * The SQL keeps only libraries with e-book service 'Y'; the loop then also drops those whose
     * IS_KYOBO_EBOOK_USE_YN is exactly "Y" (case-sensitive). A null value keeps the row.
     */
    public ArrayList<LibInfoVO> getEbookLibList() {
        ArrayList<LibInfoVO> ebookLibList = new ArrayList<>();
        openDataBase();
        String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, IS_KYOBO_EBOOK_USE_YN " +
                " FROM MY_LIB_INFO_TBL where IS_EBOOK_SERVICE_YN='Y'";
        Cursor cursor = myDataBase.rawQuery(query, null);

        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String isKyoboEbook = cursor.getString(cursor.getColumnIndex("IS_KYOBO_EBOOK_USE_YN"));
                if(isKyoboEbook !=null && isKyoboEbook.equals("Y")) continue;

                LibInfoVO libVo = new LibInfoVO();
                libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
                libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
                libVo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
                libVo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
                libVo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
                libVo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
                libVo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));

                ebookLibList.add(libVo);
            }
            cursor.close();
        }
        closeDataBase();
        return ebookLibList;
    }

	/**
	 * Returns null when no row matches. Unlike the list readers, it also fills IS_UNITED_YN and
	 * IS_SMS_AUTH_USE_YN.
	 */
	public LibInfoVO getLib(String libCode) {
		openDataBase();
        String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_UNITED_YN, IS_SEARCH_YN, LIBRARYLATITUDE, LIBRARYLONGITUDE, IS_SMS_AUTH_USE_YN, IS_ASSOC_MEMBER_YN, DISPLAY_TYPE" +
				" FROM MY_LIB_INFO_TBL where LIB_CODE=?";
		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});
        LibInfoVO libVo = null;

		if (cursor != null && cursor.getCount() != 0) {
			libVo = new LibInfoVO();
			cursor.moveToFirst();
			libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
			libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
			libVo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
			libVo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
			libVo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
			libVo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
			libVo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
			libVo.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
			libVo.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
			libVo.setYnUnited(cursor.getString(cursor.getColumnIndex("IS_UNITED_YN")));
			libVo.setIsSmsAuthUseYn(cursor.getString(cursor.getColumnIndex("IS_SMS_AUTH_USE_YN")));
            libVo.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));
            libVo.setDisplayType(cursor.getString(cursor.getColumnIndex("DISPLAY_TYPE")));
		}
		if (cursor != null) {
			cursor.close();
		}

		closeDataBase();
		return libVo;
	}

	/**
	 * count(*) always yields exactly one row, so the result is 0 when the code is absent and above
	 * 1 if setSyncData inserted it more than once.
	 */
	public int getLibCount(String libCode) {
		openDataBase();
		String stringQuery = "SELECT count(*) as count FROM MY_LIB_INFO_TBL where LIB_CODE=?";
		Cursor cs = myDataBase.rawQuery(stringQuery, new String[]{String.valueOf(libCode)});
        int cnt = 0;
		if (cs != null && cs.getCount() != 0) {
            cs.moveToFirst();
            // Read through the "count" alias given in the query.
            cnt = cs.getInt(cs.getColumnIndex("count"));
            cs.close();
		}
		closeDataBase();
		return cnt;
	}

	/**
	 * Returns "" when the library has no LIB_INFO menu row, otherwise the link path of the first
	 * such row.
	 */
	public String getLibInfoUrl(String libCode) {
		openDataBase();
		String query = " select  PAGE_LINK_PATH from  MY_LIB_MENU_INFO_TBL  where LIB_CODE=? and MENU_ID='LIB_INFO'";
		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});
        String retUrl = "";

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
            retUrl = cursor.getString(cursor.getColumnIndex("PAGE_LINK_PATH"));
		}
		cursor.close();

		closeDataBase();
		return retUrl;
	}

    /**
     * Only code and name are filled, and only for libraries whose IS_JOIN_YN is 'Y'; other fields
     * stay at LibInfoVO defaults.
     */
    public ArrayList<LibInfoVO> getLibListJoin() {
        ArrayList<LibInfoVO> libVoList = new ArrayList<>();
        openDataBase();
        String query = " SELECT  LIB_CODE, LIB_NAME FROM MY_LIB_INFO_TBL where IS_JOIN_YN='Y'";
        Cursor cursor = myDataBase.rawQuery(query, null);

        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                LibInfoVO libVo = new LibInfoVO();
                libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
                libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));

                libVoList.add(libVo);
            }
            cursor.close();
        }
        closeDataBase();
        return libVoList;
    }

    /**
     * Keeps libraries where both the e-book service and certification flags are 'Y', filling code
     * and name only.
     */
    public ArrayList<LibInfoVO> getLibListJoinLogin() {
        ArrayList<LibInfoVO> libVoList = new ArrayList<>();
        openDataBase();
        String query = " SELECT  LIB_CODE, LIB_NAME FROM MY_LIB_INFO_TBL where IS_EBOOK_SERVICE_YN='Y' and CERTIFY_YN='Y'";
        Cursor cursor = myDataBase.rawQuery(query, null);

        if (cursor != null && cursor.getCount() != 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                LibInfoVO libVo = new LibInfoVO();
                libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
                libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));

                libVoList.add(libVo);
            }
            cursor.close();
        }
        closeDataBase();
        return libVoList;
    }

	/**
	 * Builds the user's main-screen info for one library by pairing its library row with its
	 * LIB_INFO menu row. Returns null if either is missing, because the comma join yields no rows
	 * unless both sides match. The password and user number are decrypted as in getCertifyInfo.
	 */
	public UserInfoVO getLibMainUserInfo(Activity activity, String libCode, String loginType) {
        UserInfoVO userInfoVo = new UserInfoVO();
		openDataBase();
		String query = " select  " +
				"lib.LIB_NAME as LIB_NAME, lib.IS_TEMP_CARD_USE_YN as IS_TEMP_CARD_USE_YN, lib.TEMP_USER_NO as TEMP_USER_NO, lib.LIB_USER_NO as LIB_USER_NO,lib.IS_JOIN_YN as AGREE," +
				" IS_WIFI_CERTIFY_USE_YN as WIFI, lib.LIB_ID as LIB_ID, lib.LIB_PW as LIB_PW, lib.CERTIFY_YN as CERTIFY_YN, lib.IS_EBOOK_CERTIFY_USE_YN as EBOOK_CERTIFY_USE" +
				", lib.IS_SMS_AUTH_USE_YN as IS_SMS_AUTH_USE_YN" +
				", menu.PAGE_LINK_PATH as PAGE_LINK_PATH, lib.CERTIFY_KIND_ID as CERTIFY_KIND_ID " +
				" from  MY_LIB_INFO_TBL lib, MY_LIB_MENU_INFO_TBL menu " +
				" where lib.LIB_CODE=? and" +
				" menu.LIB_CODE=? and menu.MENU_ID='LIB_INFO'";
		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode), String.valueOf(libCode)});

		// Example: a library with two LIB_INFO menu rows gives two joined rows; only the first is
		// read.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			String encLibPw = cursor.getString(cursor.getColumnIndex("LIB_PW"));
			if (encLibPw != null && encLibPw.trim().length() != 0) {
				encLibPw = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), encLibPw);
			}
			String encUserNo = cursor.getString(cursor.getColumnIndex("LIB_USER_NO"));
			if (encUserNo != null && encUserNo.trim().length() != 0) {
				encUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), encUserNo);
			}

			userInfoVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
			userInfoVo.setCerfityYn(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
			userInfoVo.setLibHomepageUrl(cursor.getString(cursor.getColumnIndex("PAGE_LINK_PATH")));
			userInfoVo.setCertifyKind(cursor.getString(cursor.getColumnIndex("CERTIFY_KIND_ID")));
			userInfoVo.setUserId(cursor.getString(cursor.getColumnIndex("LIB_ID")));
			userInfoVo.setIsLibAgree(cursor.getString(cursor.getColumnIndex("AGREE")));
			userInfoVo.setTempUserNo(cursor.getString(cursor.getColumnIndex("TEMP_USER_NO")));
			userInfoVo.setUserSmartCertify(cursor.getString(cursor.getColumnIndex("WIFI")));
			userInfoVo.setLibUserNo(encUserNo);
			userInfoVo.setCertifyEbookUse(cursor.getString(cursor.getColumnIndex("EBOOK_CERTIFY_USE")));
			userInfoVo.setIsTempCardUse(cursor.getString(cursor.getColumnIndex("IS_TEMP_CARD_USE_YN")));
			userInfoVo.setIsSmsAuthUse(cursor.getString(cursor.getColumnIndex("IS_SMS_AUTH_USE_YN")));
			userInfoVo.setUserPw(encLibPw);
			cursor.close();

			// Closed here, before LibDefaultDBHelper is consulted, because that helper manages its
			// own database.
			closeDataBase();

			// 서비스 동의여부가 Y가 아니고 로그인 타입이 E일 경우 아이디 비밀번호 로그인
			if (userInfoVo.getIsLibAgree() != null && !userInfoVo.getIsLibAgree().equalsIgnoreCase("Y")
					&& loginType != null && loginType.trim().equalsIgnoreCase("E")) {
				// Example: agree "N" with loginType " e " matches after trim and case folding, so
				// the kind becomes "IDPW". A null agree value keeps the stored CERTIFY_KIND_ID.
				userInfoVo.setCertifyKind("IDPW");
			}

            // Must run after the override above, because the login windows are looked up by the
            // final certify kind together with loginType.
            userInfoVo.setLoginWindowList(new LibDefaultDBHelper(context).getLibCertifyInfo(userInfoVo.getCertifyKind(), loginType).getLoginWindowList());
		} else {
			cursor.close();
			closeDataBase();
			return null;
		}
		return userInfoVo;
	}

    /**
     * Returns null when no row matches; it adds e-book certification, associate-member and
     * IS_SMART_LIB_YN flags to the basic fields.
     */
    public LibInfoVO getLibYnInfo(String libCode) {
        openDataBase();
        String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, IS_EBOOK_CERTIFY_USE_YN, IS_ASSOC_MEMBER_YN, IS_SMART_LIB_YN " +
                " FROM MY_LIB_INFO_TBL where LIB_CODE=?";
        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});
        LibInfoVO libVo = null;

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            libVo = new LibInfoVO();
            libVo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
            libVo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
            libVo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
            libVo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
            libVo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
            libVo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
            libVo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
            libVo.setIsEbookCertifyYn(cursor.getString(cursor.getColumnIndex("IS_EBOOK_CERTIFY_USE_YN")));
            libVo.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));
            libVo.setIsSmartLibUse(cursor.getString(cursor.getColumnIndex("IS_SMART_LIB_YN")));
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDataBase();
        return libVo;
    }

    /**
     * Returns "N" only when no row exists; an existing row with a null IS_SMART_LIB_YN returns
     * null.
     */
    public String getSmartLibYn(String libCode) {
        openDataBase();
        String query = "SELECT IS_SMART_LIB_YN FROM MY_LIB_INFO_TBL where LIB_CODE=?";
        Cursor cs = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            String smartLibYn = cs.getString(cs.getColumnIndex("IS_SMART_LIB_YN"));
            cs.close();
            closeDataBase();
            return smartLibYn;
        }
        if (cs != null) {
            cs.close();
        }
        closeDataBase();

        return "N";
    }

	// 테이블 생성 후 이전 userLibList DB 파일 삭제
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist, so fresh installs skip onUpgrade.
		// This column list therefore has to include every column onUpgrade adds, with the same
		// defaults ('N' and '0').
		String sql = "CREATE TABLE if not exists MY_LIB_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"LIB_CODE TEXT,  LIB_NAME TEXT, " +
				" LIB_ID TEXT,  LIB_PW TEXT,  LIB_USER_NO TEXT, TEMP_USER_NO TEXT," +
				" EBOOK_USER_ID TEXT,  EBOOK_USER_PW TEXT,  CERTIFY_YN TEXT DEFAULT 'N',  CERTIFY_KIND_ID TEXT, " +
				" BASE_LIRARY_YN TEXT,  LIBRARYLATITUDE TEXT, LIBRARYLONGITUDE TEXT, " +
				" IS_UNITED_YN TEXT,  IS_JOIN_YN TEXT,  IS_SEAT_SERVICE_YN TEXT, IS_EBOOK_SERVICE_YN TEXT," +
				" IS_WIFI_CERTIFY_USE_YN TEXT, IS_EBOOK_CERTIFY_USE_YN TEXT, IS_TEMP_CARD_USE_YN TEXT, IS_SMS_AUTH_USE_YN TEXT" +
				", IS_KYOBO_EBOOK_USE_YN TEXT, IS_SEARCH_YN TEXT, IS_SMART_LIB_YN TEXT" +
				", IS_ASSOC_MEMBER_YN TEXT DEFAULT 'N', DISPLAY_TYPE TEXT DEFAULT '0'" +
                " );";

        db.execSQL(sql);

		// Menu rows are tied to a library only by matching LIB_CODE text; no constraint links
		// them, so removeLibData deletes from both tables.
		String menuTable = "CREATE TABLE if not exists  MY_LIB_MENU_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"LIB_CODE TEXT,  MENU_SEQ INTEGER,  MENU_ID TEXT, " +
				" DATA_LINKAGE_INFO TEXT,  PAGE_LINK_PATH TEXT, " +
				" LIBRARY_MENU_ICON_ID TEXT" +
				" );";
        db.execSQL(menuTable);

        // The path is built from the package name. The file is deleted only if present, and the
        // result of delete is not checked.
        File file = new File("/data/data/" + context.getPackageName()+ "/databases/", "userLibList");
        if (file.exists()) {
			file.delete();
        }
	}

	// 이전 버전에 없는 컬럼 추가
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are cumulative and unordered by else. Example: oldVersion 3 runs the <4, <5
        // and <6 blocks, adding IS_SMART_LIB_YN, IS_ASSOC_MEMBER_YN and DISPLAY_TYPE in that
        // order.
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_SMS_AUTH_USE_YN TEXT");
        }

        if(oldVersion < 3) {
            db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_KYOBO_EBOOK_USE_YN TEXT");
        }

        if(oldVersion < 4) {
            db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_SMART_LIB_YN TEXT");
        }

        if(oldVersion < 5) {
            // SQLite fills existing rows with the column default, so libraries stored before this
            // step read 'N'.
            db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_ASSOC_MEMBER_YN TEXT DEFAULT 'N'");
        }

        if(oldVersion < 6) {
            db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN DISPLAY_TYPE TEXT DEFAULT '0'");
        }
    }

    /**
     * The first call on a new or older database is when SQLiteOpenHelper runs onCreate or
     * onUpgrade. Each later call returns a usable handle even after closeDataBase.
     */
    public void openDataBase() throws SQLException {
		myDataBase = this.getWritableDatabase();
	}

    /**
     * Empties both tables but keeps their structure. Unlike removeLibData, it does not touch the
     * library card data.
     */
    public void removeAllData() {
        openDataBase();
        myDataBase.delete("MY_LIB_INFO_TBL", null, null);
        myDataBase.delete("MY_LIB_MENU_INFO_TBL", null, null);
        closeDataBase();
    }

	public void removeLibData(String libCode) {
		openDataBase();
		// SQLite column names are case-insensitive, so "lib_code" matches LIB_CODE.
		myDataBase.delete("MY_LIB_INFO_TBL", "lib_code=?", new String[]{String.valueOf(libCode)});
		myDataBase.delete("MY_LIB_MENU_INFO_TBL", "lib_code=?", new String[]{String.valueOf(libCode)});
        // The card helper works on its own database, so this runs independently of the two deletes
        // above.
        LibCardListDBHelper libCardListDBHelper = new LibCardListDBHelper(context);
        libCardListDBHelper.deleteLibCard(libCode);
		closeDataBase();
	}

	/**
	 * Only inserts rows and never updates or deletes, so rows already stored for the same code
	 * remain alongside the new ones. Each accepted entry is written in its own transaction.
	 */
	public void setSyncData(Activity activity, ArrayList<UserSyncDataVO> list) {
		UserSyncDataVO userSyncDataVO;

		openDataBase();

        Log.e("setSyncData ", "list - "+list);

		for (int i = 0; i < list.size(); i++) {
			userSyncDataVO = list.get(i);

            Log.e("setSyncData ", "userData - "+userSyncDataVO);

			// The skip happens before beginTransaction, so skipped entries never leave a
			// transaction open.
			if (userSyncDataVO.getLibName() == null || userSyncDataVO.getLibCode() == null ||
					userSyncDataVO.getCertifyKindId() == null) {
				continue;
			}
			// Groups the library row with its menu rows, so they are committed together when
			// setTransactionSuccessful is reached.
			myDataBase.beginTransaction();

			String encLibPw = userSyncDataVO.getLibPw();
			String encEboolUser = userSyncDataVO.getEbookUserPw();
			String encUserNo = userSyncDataVO.getLibUserNo();
			// Null or blank values are stored unencrypted, which is why the readers check for
			// blanks before decrypting.
			if (encLibPw != null && encLibPw.trim().length() != 0) {
				encLibPw = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), encLibPw);
			}
			if (encEboolUser != null && encEboolUser.trim().length() != 0) {
				encEboolUser = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), encEboolUser);
			}
			if (encUserNo != null && encUserNo.trim().length() != 0) {
				encUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), encUserNo);
			}

			ContentValues values = new ContentValues();
			values.put("LIB_NAME", userSyncDataVO.getLibName());
			// The code is trimmed, e.g. " 123 " becomes "123", and menu rows use the same trimmed
			// value so joins on LIB_CODE match.
			values.put("LIB_CODE", userSyncDataVO.getLibCode().trim());
			values.put("LIB_ID", userSyncDataVO.getLibId());
			values.put("LIB_PW", encLibPw);
			values.put("EBOOK_USER_ID", userSyncDataVO.getEbookUserId());
			values.put("EBOOK_USER_PW", encEboolUser);
			values.put("LIB_USER_NO", encUserNo);
			values.put("CERTIFY_YN", userSyncDataVO.getCertifyYn());
			values.put("CERTIFY_KIND_ID", userSyncDataVO.getCertifyKindId());
			values.put("BASE_LIRARY_YN", userSyncDataVO.getBaseLibraryYn());
			values.put("LIBRARYLATITUDE", userSyncDataVO.getLibLatitude());
			values.put("LIBRARYLONGITUDE", userSyncDataVO.getLibLongitude());
			values.put("IS_UNITED_YN", userSyncDataVO.getIsUnitedYn());
			values.put("IS_JOIN_YN", userSyncDataVO.getIsJoinYn());
			values.put("IS_SEAT_SERVICE_YN", userSyncDataVO.getIsSeatServiceYn());
			values.put("IS_EBOOK_SERVICE_YN", userSyncDataVO.getIsEbookServiceYn());
			values.put("IS_SEARCH_YN", userSyncDataVO.getIsSearchYn());
			values.put("IS_WIFI_CERTIFY_USE_YN", userSyncDataVO.getIsWifiCertifyYn());
			values.put("IS_EBOOK_CERTIFY_USE_YN", userSyncDataVO.getIsEbookCertifyYn());
			values.put("IS_TEMP_CARD_USE_YN", userSyncDataVO.getIsTempCardUseYn());
            values.put("IS_SMS_AUTH_USE_YN", userSyncDataVO.getIsSmsAuthUseYn());
            values.put("IS_KYOBO_EBOOK_USE_YN", userSyncDataVO.getIsKyoboEbookUseYn());
            values.put("IS_SMART_LIB_YN", userSyncDataVO.getIsSmartLibYn());
            values.put("IS_ASSOC_MEMBER_YN", userSyncDataVO.getIsAssocMemberUseYn());
            values.put("DISPLAY_TYPE", userSyncDataVO.getDisplayType());

			myDataBase.insert("MY_LIB_INFO_TBL", null, values);

			if (userSyncDataVO.getLibIconList() != null) {
				ArrayList<LibIconsVO> libMenuList = userSyncDataVO.getLibIconList();

				for (int j = 0; j < libMenuList.size(); j++) {
					LibIconsVO libIconsVO = libMenuList.get(j);
					ContentValues menuValues = new ContentValues();
					menuValues.put("LIB_CODE", userSyncDataVO.getLibCode().trim());
					menuValues.put("MENU_SEQ", libIconsVO.getMenuSeq());
					menuValues.put("MENU_ID", libIconsVO.getMenuId());
					menuValues.put("DATA_LINKAGE_INFO", libIconsVO.getDataLinkageInfo());
					menuValues.put("PAGE_LINK_PATH", libIconsVO.getPageLinkPath());
					menuValues.put("LIBRARY_MENU_ICON_ID", libIconsVO.getMenuIconId());

					myDataBase.insert("MY_LIB_MENU_INFO_TBL", null, menuValues);
				}
			}

			myDataBase.setTransactionSuccessful();
			// Because setTransactionSuccessful was called just before, this commits the entry's
			// inserts.
			myDataBase.endTransaction();
		}
		closeDataBase();
	}

	/**
	 * Unlike setSyncData, it passes all three secret values to Cryptchar.encrypt without a blank
	 * check. Every row with the given code is updated, and nothing happens if none exists.
	 */
	public void updateLibData(Activity activity, String libCode, String libId, String libPw, String eBookId,
			String eBookPw, String userNo, String certifyYn) {
		openDataBase();

		ContentValues values = new ContentValues();

		String encLibPw = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libPw);
		String encEboolPw = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), eBookPw);
		String encUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), userNo);

		values.put("LIB_ID", libId);
		values.put("LIB_PW", encLibPw);
		values.put("EBOOK_USER_ID", eBookId);
		values.put("EBOOK_USER_PW", encEboolPw);
		values.put("CERTIFY_YN", certifyYn);
		values.put("LIB_USER_NO", encUserNo);

		myDataBase.update("MY_LIB_INFO_TBL", values, "LIB_CODE=?", new String[]{String.valueOf(libCode)});

		closeDataBase();
	}

	// 회원 임시번호 업데이트
	public void updateTempUserNo(String libCode, String tempUserNo) {
		// TEMP_USER_NO is stored as given, without encryption; getLibMainUserInfo reads it back
		// directly.
		openDataBase();

		ContentValues values = new ContentValues();
		values.put("TEMP_USER_NO", tempUserNo);

		myDataBase.update("MY_LIB_INFO_TBL", values, "LIB_CODE=?", new String[]{String.valueOf(libCode)});

		closeDataBase();
	}
}
