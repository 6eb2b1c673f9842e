/*
 * Holds process-wide static values: a display name, a logging switch, network timeouts, broadcast
 * action strings, integer codes, menu indexes and notification IDs. Most members are final
 * constants, but mode, isApplicationFirstLoading, LAST_BEACON_DETECT_TIME and canPushBtnClick are
 * mutable statics, so a change to any of them is shared by every caller in the same process.
 */
package eco.app.libropia.v2.common.variable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GlobalVariable {
	
	public static final String EBOOK_LIB_NAME = "리브로피아";
	public static final boolean SHOW_LOG = false;
	
	/**
	 * Timeouts are in milliseconds: 30 000 and 60 000 here, while the ebook pair below allows
	 * longer waits of 60 000 and 100 000.
	 */
	public static final int TIMEOUT_CONNECTION = 30*1000;
	public static final int TIMEOUT_SOCKET= 60*1000;
	
	public static final int EBOOK_TIMEOUT_CONNECTION = 60*1000;
	public static final int EBOOK_TIMEOUT_SOCKET= 100*1000;
	
	/**
	 * These are compile-time constants, so Java inlines them into the classes that use them, and
	 * changing one means recompiling those classes as well.
	 */
	public static final String REFRESH_WINDOW = "co.kr.eco.app.libropia.refresh";
	
	public static final String SMART_BEACON_DETECT = "eco.app.smartlibrary.beacon";
	public static final String SMART_BEACON_NOT_DETECT = "eco.app.smartlibrary.beacon.not.found";
	public static final String DETECT_BEACON = "eco.app.libropia.beacon.detect";
	public static final String NOT_BEACON_DETECT = "eco.app.libropia.not.detect";
	public static final String EXIT_LIB = "eco.app.libropia.exit";
	public static final String SEAT_EXTEND_AVAILABLE = "eco.app.extend.available";
	
	
	/**
	 * Not final, and starts at 0, which is the same value as GET_SYSTEM_INFORMATION.
	 */
	public static int mode;
	
    /**
     * The values run from 0 to 36 with no repeats, so a new code must not reuse any of them.
     */
    public static final int GET_SYSTEM_INFORMATION = 0;
    public static final int WRITE_AFI = 1;
    public static final int SET_EAS = 2;
    public static final int RESET_EAS = 3;           
    public static final int READ_SINGLE_BLOCK = 4;
    public static final int WRITE_SINGLE_BLOCK = 5;
    public static final int READ_MULTIPLE_BLOCKS = 6;
    public static final int WRITE_MULTIPLE_BLOCKS = 7;
    public static final int WRITE_DSFID = 8;
    public static final int INVENTORY = 9;
    public static final int BARCODE_BOOK_SEARCH = 10;
    public static final int BARCODE_SMARTPHONE_CERTIFY = 11;
    public static final int BARCODE_ACTIVITY = 12;
    public static final int LIB_ADD_MAP_ACTIVITY = 14;
    public static final int BARCODE_SMARTPHONE_ACTIVITY = 15;
    public static final int BARCODE_EBOOK_ACTIVITY = 16;
    public static final int LOGIN_ACTIVITY = 17;
    public static final int MODIFY_ACTIVITY = 18;
    public static final int ILL_ACTIVITY = 19;
    public static final int MUIN_ACTIVITY = 20;
    public static final int ADD_SHELF_ACTIVITY = 21;
    public static final int MODIFY_SHELF_BOOK_ACTIVITY = 22;
    public static final int REGIST_REVIEW_ACTIVITY = 23;
    public static final int LIBROPIA_NOTICE_ACTIVITY = 24;
    public static final int LIBROPIA_LOGIN_ACTIVITY = 25;
    public static final int LIBROPIA_USER_INFO_ACTIVITY = 26;
    public static final int FACEBOOK_ACTIVITY = 27;
    public static final int USER_GALLERY = 28;
    public static final int USER_GALLERY_CROP = 29;
    public static final int LIB_BOOK_DETAIL_ACTIVITY = 30;
    public static final int LIBROPIA_LEAVE_ACTIVITY = 31;
    public static final int LIBROPIA_USER_REGIST_EMAIL = 32;
    public static final int LIBROPIA_USER_INPUT_PW = 33;
    public static final int HOMEPAGE_WEBVIEW_ACTIVITY = 34;
    public static final int QR_CODE_EBOOK_ECOBOX = 35;
    public static final int WEB_SEARCH_ACTIVITY = 36;
    
    
    
    /**
     * 1001 lies far outside the 0 to 36 range above, so it cannot clash with those codes.
     */
    public static final int ADD_SHELF_BOOK_ACTIVITY = 1001;
    
	
	/**
	 * Starts true and, being static, keeps whatever value is last set until the process ends.
	 */
	public static boolean isApplicationFirstLoading = true;
	
	public static final int MAIN_PAGE_NUM = 3;
	public static final int MENU_LIB = 0;
	public static final int MENU_NEWBOOK = 1;
	public static final int MENU_EBOOK = 2;
	public static final int MENU_MYLIB = 3;
	public static final int MENU_SETTING = 4;
	
	public static final String ACTION_ECO_TAG = "eco_tag";
	
	// Notification ID
	public static final int NOTIFICATION_NO = 101;
	
	public static final int EXTEND_ALARM_ID = 919;
	public static final int SEAT_EXTEND_NOTI_ID = 897;
	
	/**
	 * Set once, when the class is initialized, to a 14-digit yyyyMMddHHmmss string in the JVM
	 * default time zone. It is not final, so other code can overwrite it.
	 */
	public static String LAST_BEACON_DETECT_TIME = new SimpleDateFormat(
	"yyyyMMddHHmmss").format(
	new Date(System.currentTimeMillis()));
	
	/**
	 * Like isApplicationFirstLoading, this is a shared mutable flag that starts true.
	 */
	public static boolean canPushBtnClick = true;
	
}
