/*
 * Static helpers shared across the app: they build alert and confirm dialogs, read library
 * capability and certification rows through LibManageListDBHelper, and keep per-user login values
 * in one private SharedPreferences file named "eco.app.libropia". Stored ID, password and smart
 * user numbers pass through Cryptchar keyed by getOriginDeviceIdOLD on both write and read, so the
 * set and get pairs only match while that identifier stays the same. The get methods can then
 * URL-decode the value, or re-encrypt it with PasswordCrypt and URL-encode it for a request. Other
 * helpers cover URL encoding and placeholder substitution, device identifiers, location, gallery
 * lookup, version parsing and recording the last beacon seen; errors passed to LibropiaLog.show
 * are discarded, since that method does nothing.
 */
package eco.app.libropia.v2.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.WindowManager.BadTokenException;
import android.widget.Toast;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.Cryptchar;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.login.LibLoginActivity;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.service.BeaconControlManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Common Utility class
 *
 */
public class LibropiaUtil {
	
	/**
	 * Shows a one-button dialog that back press cannot close; with a null listener the OK button
	 * only dismisses it. A null context makes the call a no-op.
	 */
	public static final void alert(Context context, String title, String msg, DialogInterface.OnClickListener listener){
		if(context == null) return;

		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		if(listener != null) {
			builder.setPositiveButton(android.R.string.ok, listener);	
		}else{
			builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	/**
	 * Same as the String-title alert, but the title is given as a string resource id.
	 */
	public static final void alert(Context context, int title, String msg, DialogInterface.OnClickListener listener){
		if(context == null) return;

		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		if(listener != null) {
			builder.setPositiveButton(android.R.string.ok, listener);	
		}else{
			builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		
		AlertDialog alert = builder.create();
		
		alert.show();
	}	
	/**
	 * Two-button dialog that back press can still close; OK runs the caller's listener
	 * (AlertDialog buttons close the dialog either way) and the cancel button only dismisses.
	 */
	public static final void confirm(Context context, String title, String msg, DialogInterface.OnClickListener listener){
		if(context == null) return;
		
		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(android.R.string.ok, listener);
		// dismiss() rather than cancel(), so no cancel listener fires from this button.
		builder.setNegativeButton("취소", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Dialog that back press cannot close, whose cancel button calls cancel() instead of
	 * dismiss(), so listener2, when given, runs as the cancel path.
	 */
	public static final void confirm(Context context, String title, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2){
		if(context == null) return;
		
		Builder builder = new Builder(context);
		builder.setCancelable(false);
		
		builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton("취소", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		if(listener2!=null)
			builder.setOnCancelListener(listener2);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Decides whether e-book detail may be shown for a library: code "000000" is allowed without a
	 * database lookup. Otherwise a stored certification row must exist and be either generally
	 * certified (certifyYn "y" in any case) or e-book certified with a non-blank e-book user id.
	 * Example: certifyYn "N", isEbookCertifyYn "Y", ebookUserId " " gives false because the
	 * trimmed id is empty.
	 */
	public static boolean canShowEbookDetail(Activity context, String libCode) {
		if(libCode != null && libCode.equals("000000")){
			return true;
		}
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(context);
		UserSyncDataVO vo = dbHelper.getCertifyInfo(context, libCode);
		if(vo == null){
			return false;
		}
		
		if(vo.getCertifyYn() != null && vo.getCertifyYn().equalsIgnoreCase("y")){
			return true;
		}
		
		if(vo.getIsEbookCertifyYn() != null && vo.getIsEbookCertifyYn().equalsIgnoreCase("y") && vo.getEbookUserId() != null && vo.getEbookUserId().trim().length() != 0){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 문자열 디코딩
	 * @param value
	 * @return
	 */
	public static String getConvertedString(String value) {
		String rv = null;
		
		try {
			// Null or empty input yields "", otherwise the trimmed value is decoded as UTF-8, so
			// "a%20b+c" becomes "a b c". A malformed escape such as "%G1" throws
			// IllegalArgumentException, which this catch does not cover.
			if(value != null && value.length() != 0){
				rv = URLDecoder.decode(value.trim(), "UTF-8");	
			}else{
				rv = "";
			}
		} catch (UnsupportedEncodingException e) {
			LibropiaLog.show(e.getMessage());
		}
		
		return rv;
	}

	/**
	 * 문자열 Url인코딩
	 * @param data
	 * @return
	 */
	public static String getEncodedStr(String data){
		
		// Null maps to "" rather than being encoded; other input is form-encoded, so "a b&c"
		// becomes "a+b%26c".
		if(data == null){
			return "";
		}
		
		String str = data;
		try {
			str = java.net.URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LibropiaLog.show(e.getMessage());
		}
		
		return str;
	}

	/**
	 * url의 ##keyword##, ##user_id## 치환
	 * @param url
	 * @param keyword
	 * @param isContentsType
	 * @return
	 */
	public static String getReplacedStr(String url, String keyword, boolean isContentsType) {
		// Example: "s?q=##keyword##&u=##user_id##" with keyword "a b" becomes "s?q=a+b&u=", and
		// with isContentsType true "s?q=a+b&u=&contentsType=BL". The user id placeholder is always
		// blanked, and the suffix starts with "&", so the url is expected to carry a query string
		// already.
		String reStr = url;
		if(reStr == null) return null;

		if(url.contains("##keyword##"))
			reStr = reStr.replace("##keyword##", getEncodedStr(keyword));

		if(url.contains("##user_id##"))
			reStr = reStr.replace("##user_id##", "");

		if(isContentsType)
			reStr = reStr + "&contentsType=BL";
		
		return reStr;
	}
	
	/**
	 * Finds commons-codec Base64 by reflection so the class need not be present at runtime; any
	 * lookup or invocation failure, or a null result, returns the input array unchanged. The Class
	 * object is passed as receiver, which a static method ignores.
	 */
	public static byte[] getDecodeImage(byte[] bytes) {
		byte[] result = bytes;
		try {
			Class<?> base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Object rs = base64.getMethod("decodeBase64", byte[].class).invoke(base64, bytes);
			if(null != rs)
				result = (byte[]) rs;	
		} catch (ClassNotFoundException e) {
		}
		catch (NoSuchMethodException e) {
		}
		catch (IllegalArgumentException e) {
		}
		catch (IllegalAccessException e) {
		}
		catch (InvocationTargetException e) {
		}
		catch (NullPointerException e) {
		}
		return result;
	}
	
	/**
	 * Picks the best enabled provider under loose criteria and returns only its cached last fix;
	 * no new fix is requested, so the result may be stale or null.
	 */
	public static Location getLocation(Activity activity) {
		// get location manager
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		// get the location provider (GPS/CEL/WIFI)
		Location l = null;
		// criteria에 의해 Location Provider 획득.
		Criteria crta = new Criteria();
		crta.setAccuracy(Criteria.NO_REQUIREMENT);
		crta.setPowerRequirement(Criteria.NO_REQUIREMENT);
		crta.setAltitudeRequired(false);
		// Excludes providers that may incur a monetary cost, such as network-based ones on some
		// devices.
		crta.setCostAllowed(false);
		String strProvider = lm.getBestProvider(crta, true);

		// getBestProvider returns null when no enabled provider matches the criteria.
		if (strProvider != null && lm.isProviderEnabled(strProvider)) {
			l = lm.getLastKnownLocation(strProvider);
		}

		// return current location, null if not available
		return l;
	}
	
	/**
	 * Cancelable single-button message. A BadTokenException, raised when the activity's window is
	 * gone, or an IllegalArgumentException from showing is caught and dropped, so a call after the
	 * activity has finished shows nothing.
	 */
	public static void showMsgWindow(final Activity activity, String title, String msg, String buttonName){
		try{
			AlertDialog.Builder dlg = new Builder(activity);
			dlg.setTitle(title);
			dlg.setMessage(msg);
			dlg.setPositiveButton(buttonName, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlg.create();
			dlg.show();
		}catch(BadTokenException bte){
			LibropiaLog.show(bte.getMessage());
		}catch(IllegalArgumentException bte){
			LibropiaLog.show(bte.getMessage());
		}
	}
	/**
	 * Adds a copy button that puts the full message on the clipboard under the label "Copied Text"
	 * and shows a short toast; pressing it also closes the dialog, as every AlertDialog button
	 * does.
	 */
	public static void showMsgWindowCopy(final Activity activity, final String title, final String msg, final String buttonName){
		try{
			AlertDialog.Builder dlg = new Builder(activity);
			dlg.setTitle(title);
			dlg.setMessage(msg);
			dlg.setPositiveButton(buttonName, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlg.setNegativeButton("복사", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", msg));
					Toast.makeText(activity, "복사되었습니다", Toast.LENGTH_SHORT).show();
				}
			});
			dlg.create();
			dlg.show();
		}catch(BadTokenException bte){
			LibropiaLog.show(bte.getMessage());
		}catch(IllegalArgumentException bte){
			LibropiaLog.show(bte.getMessage());
		}
	}
	/**
	 * The dialog can only be closed through the caller's button, because back press is disabled.
	 */
	public static void showMsgWindow(final Activity activity, String title, String msg, String buttonName, DialogInterface.OnClickListener listener){
		try{
			AlertDialog.Builder dlg = new Builder(activity);
			dlg.setTitle(title);
			dlg.setMessage(msg);
			dlg.setCancelable(false);
			dlg.setPositiveButton(buttonName, listener);
			dlg.create();
			dlg.show();
		}catch(BadTokenException bte){
			LibropiaLog.show(bte.getMessage());
		}catch(IllegalArgumentException bte){
			LibropiaLog.show(bte.getMessage());
		}
	}
	/**
	 * The button closes the dialog and finishes the hosting activity; back press is disabled, so
	 * this button is the only way out.
	 */
	public static void showMsgWindowFinish(final Activity activity, String title, String msg, String buttonName){
		try{
			AlertDialog.Builder dlg = new Builder(activity);
			dlg.setTitle(title);
			dlg.setMessage(msg);
			dlg.setCancelable(false);
			dlg.setPositiveButton(buttonName, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					activity.finish();
				}
			});
			dlg.create();
			dlg.show();
		}catch(BadTokenException bte){
			LibropiaLog.show(bte.getMessage());
		}catch(IllegalArgumentException bte){
			LibropiaLog.show(bte.getMessage());
		}
	}
	
	/**
	 * The button sends the task to the background, finishes the activity and then kills the app
	 * process, ending the whole app rather than just this screen.
	 */
	public static void showMsgAppFinish(final Activity activity, String title, String msg, String buttonName){
		try{
			AlertDialog.Builder dlg = new Builder(activity);
			dlg.setTitle(title);
			dlg.setMessage(msg);
			dlg.setCancelable(false);
			dlg.setPositiveButton(buttonName, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					activity.moveTaskToBack(true);
			        activity.finish();
			        android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			dlg.create();
			dlg.show();
		}catch(BadTokenException bte){
			LibropiaLog.show(bte.getMessage());
		}catch(IllegalArgumentException bte){
			LibropiaLog.show(bte.getMessage());
		}
		
	}
	
	/**
	 * 이름에 해당하는 drawable 리턴
	 * @param activity
	 * @param contextType drawable 리소스 이름
	 * @return
	 */
	public static Drawable getImageDrawable(Activity activity, String contextType) {
		Drawable drawable = null;
		// getIdentifier returns 0 for an unknown name, which yields null here instead of a
		// Resources.NotFoundException from getDrawable.
		int drawableResourceId = activity.getResources().getIdentifier(contextType,"drawable", activity.getPackageName()); 
		if (drawableResourceId != 0) {
			drawable = activity.getResources().getDrawable(drawableResourceId);
		}
		return drawable;
	}
	
	/**
	 * Queries the file-path column with the newest modification first and wraps the first row's
	 * path in a File. A null uri queries the whole external image store, giving the most recently
	 * modified image on the device; a null cursor or no rows gives null.
	 */
	public static File getGalleryImageFile(Context context, Uri uriImage) {
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Uri selctedImages = uriImage;
		if(selctedImages == null){
			selctedImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		final Cursor cursor = context.getContentResolver().query(selctedImages, filePathColumn, null, null,
				MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

		if(cursor != null && cursor.getCount() >= 1){
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String imagePath = cursor.getString(columnIndex);
			cursor.close();
			return new File(imagePath);
		}else{
			if(cursor != null){
				cursor.close();
			}
			return null;
		}
	}

	/**
	 * epub root path
	 * @param c
	 * @return
	 */
	public static String getEpubRootPath(Context c) {
		// The app's private files directory is used as the epub root directly, with no
		// subdirectory added.
		File internalPath = c.getFilesDir();
		String rootpath = internalPath.getAbsolutePath();		
		
		return rootpath;
	}
	
	/**
	 * Returns {Boolean available, String message}, so callers must cast both elements. "search"
	 * checks book search support, "login" checks certification and "agree" checks the agreement
	 * flag, each needing "y" in any case. An unknown action yields {false, ""}, a missing library
	 * row yields {false, not-found message}, and a null action throws NullPointerException.
	 */
	public static Object[] canUse(Context c, String libCode, String action) {
		String message = "";
		boolean isAvailable = false;
		LibManageListDBHelper dbHelper = new LibManageListDBHelper(c);

		LibInfoVO libInfo = dbHelper.getLibYnInfo(libCode);
		if(libInfo == null){
			message = "도서관 데이터를 찾을 수 없습니다.";
			return new Object[]{false, message};
		}
		
		if(action.equalsIgnoreCase("search")){
			if(libInfo.getYnBookSearch() != null && libInfo.getYnBookSearch().equalsIgnoreCase("y")){
				isAvailable = true;
			}else{
				//서비스 지원안하는 경우
				message = "도서검색을 지원하지 않는 도서관입니다.";
			}
		}else if(action.equalsIgnoreCase("login")){
			if(libInfo.getYnCertify() != null && libInfo.getYnCertify().equalsIgnoreCase("y")){
				isAvailable = true;
			}else{
				//서비스 지원안하는 경우
				message = "인증이 필요한 서비스 입니다.";
			}
		}else if(action.equalsIgnoreCase("agree")){
			if(libInfo.getYnAgree() != null && libInfo.getYnAgree().equalsIgnoreCase("y")){
				isAvailable = true;
			}else{
				//서비스 지원안하는 경우
				message = "협약이 안된 도서관입니다.";
			}
		}
		
		final Object arr[] = new Object[]{isAvailable, message}; 
		
		return arr;
	}
	
	/**
	 * 로그인 창 띄우기
	 * @param context
	 * @param libcode 도서관코드
	 * @param isEbook 전자책서비스로그인유무
	 */
	public static void showLoginWindow(Activity context, String libcode, boolean isEbook){
		// Started for a result under GlobalVariable.LOGIN_ACTIVITY, so the outcome arrives in the
		// calling activity's onActivityResult; the login screen must read the extras under these
		// exact keys.
		Intent loginIntent = null;

		loginIntent = new Intent(context, LibLoginActivity.class);
		loginIntent.putExtra("libCode", libcode);
		//전자책 로그인 여부에 따라 인증구분 값 분리
		loginIntent.putExtra("isEbookLogin", isEbook);
		// 인증 요청 코드
		context.startActivityForResult(loginIntent, GlobalVariable.LOGIN_ACTIVITY);
		
	}
	
	public static String getSimOperator(Context c){
		TelephonyManager telManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the line-1 phone number, not an operator code; it can be null or empty and needs
		// phone-state permission.
		String operatorNum = telManager.getLine1Number();
		return operatorNum;
	}
	
	/**
	 * imei 가져오기
	 * @param activ
	 * @return
	 */
	public static String getOriginDeviceIdOLD(Context activ){
		
		// Builds the identifier that keys every Cryptchar call in this class: ANDROID_ID on
		// Android 10 and later, otherwise the telephony device id. Blank results fall back to
		// ANDROID_ID and then to an account name, so changing this method changes the key under
		// which stored login values are read.
		String deviceId = "";
		
		// imei값
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			deviceId = Settings.Secure.getString(activ.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
		TelephonyManager tm = (TelephonyManager) activ.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = deviceId + tm.getDeviceId();
		}
		
		if(deviceId == null || deviceId.trim().length() == 0){
			//android ID
			deviceId = Secure.getString(activ.getContentResolver(),
					Secure.ANDROID_ID);
		}
		if(deviceId == null || deviceId.trim().length() == 0){
			//계정 이름
			Account[] accounts = AccountManager.get(activ).getAccounts();
		    // Each pass overwrites, so the last listed account's name wins; with no accounts the
		    // blank value remains.
		    for (Account account : accounts) {
		    	deviceId = account.name;
		    }
		}
		
		return deviceId;
	}

	/**
	 * Android 10 and later return the raw ANDROID_ID. Earlier versions build a UUID whose high 64
	 * bits are the ANDROID_ID string hash and whose low 64 bits are ((long) deviceIdHash << 32) |
	 * simSerialHash, then strip the dashes to leave 32 hex characters.
	 */
	public static String getOriginDeviceId(Context activ){
		String str;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			str = Settings.Secure.getString(activ.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			TelephonyManager tm = (TelephonyManager) activ.getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice = "" + tm.getDeviceId();
			String tmSerial = "" + tm.getSimSerialNumber();
			String androidId = "" + Settings.Secure.getString(activ.getContentResolver(), Settings.Secure.ANDROID_ID);
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			str = deviceUuid.toString().replaceAll("-", "");
		}

		return str;

	}
	
	/**
	 * 회원정보 가져오기
	 * @param activ
	 * @return
	 */
	public static String getUserPw(Context activ){
		// A missing entry reads as "" and is returned without decryption, as is any blank value.
		String userPw = getSharedData(activ, activ.getResources().getString(R.string.libropia_login_pw));
		
		if(userPw != null && userPw.trim().length() != 0){
			userPw = Cryptchar.decrypt(getOriginDeviceIdOLD(activ), userPw);
		}
		
		return userPw;
	}

	/**
	 * 회원정보 가져오기
	 * @param activ
	 * @return
	 */
	public static String getSmartUserNo(Context activ, String libCode, boolean isDncode,boolean isEncode){
		// The key is the resource string followed by the library code, so each library keeps its
		// own number. After decryption, isDncode false URL-decodes once more and returns the
		// still-encoded value if that fails. isEncode true decodes again, encrypts with
		// PasswordCrypt and URL-encodes the result; if a step there fails, the value from the step
		// before is returned.
		String smartUserNo = getSharedData(activ, activ.getResources().getString(R.string.libropia_smart_login_no ) + libCode );
		
		if(smartUserNo != null && smartUserNo.trim().length() != 0){
			smartUserNo = Cryptchar.decrypt(getOriginDeviceIdOLD(activ), smartUserNo);
			if(!isDncode){
				try {
					smartUserNo = URLDecoder.decode(smartUserNo, "utf-8");
				} catch (Exception e) {
					return smartUserNo;
				}			
			}
			if(isEncode){
				try {
					PasswordCrypt passCrypt = new PasswordCrypt(activ);
					passCrypt.init();
					
					smartUserNo = URLDecoder.decode(smartUserNo, "utf-8");
					smartUserNo = passCrypt.encodePw(smartUserNo);
					smartUserNo = URLEncoder.encode(smartUserNo, "utf-8");
				} catch (Exception e) {
				}			
			}
		}
		
		return smartUserNo;
	}

	/**
	 * 회원정보 가져오기
	 * @param activ
	 * @return
	 */
	public static String getUserNo(Context activ, boolean isDncode,boolean isEncode){
		// Same steps as getSmartUserNo, but under the key without a library suffix, which is the
		// entry setSmartUserNo writes when libCode is "".
		String userNo = getSharedData(activ, activ.getResources().getString(R.string.libropia_smart_login_no));
		
		if(userNo != null && userNo.trim().length() != 0){
			userNo = Cryptchar.decrypt(getOriginDeviceIdOLD(activ), userNo);
			if(!isDncode){
				try {
					userNo = URLDecoder.decode(userNo, "utf-8");
				} catch (Exception e) {
					return userNo;
				}			
			}
			if(isEncode){
				try {
					PasswordCrypt passCrypt = new PasswordCrypt(activ);
					passCrypt.init();
					
					userNo = URLDecoder.decode(userNo, "utf-8");
					userNo = passCrypt.encodePw(userNo);
					userNo = URLEncoder.encode(userNo, "utf-8");
				} catch (Exception e) {
				}			
			}
		}
		
		return userNo;
	}

	/**
	 * 회원정보 가져오기
	 * @param activ
	 * @return
	 */
	public static String getUserId(Context activ, boolean isDncode,boolean isEncode){
		// Same decrypt, decode and re-encode steps, applied to the login id written by setUserId.
		String userId = getSharedData(activ, activ.getResources().getString(R.string.libropia_login_id));
		
		if(userId != null && userId.trim().length() != 0){
			userId = Cryptchar.decrypt(getOriginDeviceIdOLD(activ), userId);
			if(!isDncode){
				try {
					userId = URLDecoder.decode(userId, "utf-8");
				} catch (Exception e) {
					return userId;
				}			
			}
			if(isEncode){
				try {
					PasswordCrypt passCrypt = new PasswordCrypt(activ);
					passCrypt.init();
					
					userId = URLDecoder.decode(userId, "utf-8");
					userId = passCrypt.encodePw(userId);
					userId = URLEncoder.encode(userId, "utf-8");
				} catch (Exception e) {
				}			
			}
		}
		
		return userId;
	}

	/**
	 * 도서관 ID 가져오기
	 * @param c
	 * @param libCode 도서관코드
	 * @return
	 */
	public static String getLibId(Context c, String libCode){
		UserSyncDataVO vo = new LibManageListDBHelper(c).getCertifyInfo(c, libCode);
		// With no certification row or no stored library id the result is "".
		if(vo != null && vo.getLibId() != null){
			return vo.getLibId();
		}
		return "";
	}

	/**
	 * 도서관 회원번호 가져오기
	 * @param c
	 * @param libCode 도서관코드
	 * @return
	 */
	public static String getUserLibNumber(Context c, String libCode){
		// Same certification lookup as getLibId, returning the library member number or "" when
		// absent.
		UserSyncDataVO vo = new LibManageListDBHelper(c).getCertifyInfo(c, libCode);
		if(vo != null && vo.getLibUserNo() != null){
			return vo.getLibUserNo();
		}
		return "";
	}

	/**
	 * Shared Data 에서 값 가져오기
	 * @param activ
	 * @param key
	 * @return
	 */
	public static String getSharedData(Context activ, String key){
		// Every helper in this class uses this one private file, so clearData removes the login
		// values of every library at once.
		SharedPreferences sharedPref = activ.getSharedPreferences("eco.app.libropia", Context.MODE_PRIVATE);
		// A missing key reads as "", which the blank checks in the getters rely on.
		String rv = sharedPref.getString(key, "");
				
		return rv;
	}
	
	/**
	 * Shared Data 에 값 저장하기
	 * @param activ
	 * @param key
	 * @param value
	 */
	public static void setSharedData(Context activ, String key, String value){
		SharedPreferences sharedPref = activ.getSharedPreferences("eco.app.libropia", Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		
		editor.putString(key, value);
		// apply() writes to disk asynchronously, but the new value is visible to the next read in
		// this process at once.
		editor.apply();
	}
	
	/**
	 * Shared Data 모두 지우기
	 * @param activ
	 */
	public static void clearData(Context activ){
		SharedPreferences sharedPref = activ.getSharedPreferences("eco.app.libropia", Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();

		editor.clear();
		editor.apply();
	}
	
	/**
	 * 회원정보 저장하기
	 * @param activ
	 * @param userPw
	 */
	public static void setUserPw(Context activ, String userPw){
		String storeUserPw = userPw;
		
		// Blank values are stored without encryption; a null value removes the key, as putString
		// with null does.
		if(storeUserPw != null && storeUserPw.trim().length() != 0){
			storeUserPw = Cryptchar.encrypt(getOriginDeviceIdOLD(activ), storeUserPw);
		}
		
		setSharedData(activ, activ.getResources().getString(R.string.libropia_login_pw), storeUserPw);
	}
	/**
	 * 회원정보 저장하기
	 * @param activ
	 * @param userId
	 */
	public static void setUserId(Context activ, String userId){
		String storeUserId = userId;
		
		// Mirror of setUserPw for the login id; getUserId decrypts it with the same device-id key.
		if(storeUserId != null && storeUserId.trim().length() != 0){
			storeUserId = Cryptchar.encrypt(getOriginDeviceIdOLD(activ), storeUserId);
		}
		
		setSharedData(activ, activ.getResources().getString(R.string.libropia_login_id), storeUserId);
	}

	/**
	 * 회원번호 저장하기
	 * @param activ
	 * @param libCode
	 * @param smartUserNo
	 */
	public static void setSmartUserNo(Context activ, String libCode,  String smartUserNo){
		String storeNo = smartUserNo;
		
		if(storeNo != null && storeNo.trim().length() != 0){
			storeNo = Cryptchar.encrypt(getOriginDeviceIdOLD(activ), storeNo);
		}
		
		// The libCode suffix must match the one later passed to getSmartUserNo to read the value
		// back.
		setSharedData(activ, activ.getResources().getString(R.string.libropia_smart_login_no) + libCode, storeNo);
	}

	/**
	 * get Phone Number
	 * @param context
	 * @return
	 */
	public static String getUserPhoneNum(Context context){
		String userPhoneNum = "";
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		userPhoneNum = telManager.getLine1Number();
		
		// Null becomes ""; a number starting with "+82" becomes domestic form, so "+821012345678"
		// turns into "01012345678".
		if(userPhoneNum == null){
			userPhoneNum = "";
		}else {
			if(userPhoneNum.contains("+82")){
				if(userPhoneNum.indexOf("+82") == 0){
					userPhoneNum = userPhoneNum.replace("+82", "0");
				}
			}
		}
		
		return userPhoneNum;
	}

	/**
	 * digits only validation check
	 * @param userNo
	 * @return
	 */
	public static boolean isValidNumberOnly(String userNo) {
		
		// An empty string passes because the loop never runs, and null throws
		// NullPointerException. Only ASCII 0-9 count, so full-width digits fail.
		for(int i =0; i<userNo.length(); i++){
			char a = userNo.charAt(i);
			if(!(a >= '0' && a <= '9') ){
				return false;
			}
		}
		
		return true;
	}

	public static boolean isValidUserNo(String userNo) {
		
		// Only ASCII letters and digits pass: "ab12" passes, "ab-12" fails at '-', and an empty
		// string passes.
		for(int i =0; i<userNo.length(); i++){
			char a = userNo.charAt(i);
			if((a >= 'A' && a <= 'Z') || (a >= 'a' && a <= 'z') 
					|| (a >= '0' && a <= '9')){
			}else{
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * getPhoneNum : 일반화된 전화번호 정보가져오기
	 * @param decodeFlag
	 * @param encodeFlag
	 * @return
	 */
	public static String getPhoneNum(Context context, boolean decodeFlag,boolean encodeFlag, String orgPhone){
		
		// Null or blank input is returned unchanged; otherwise the number as typed (it is not kept
		// encrypted on the device) goes through the decode and encode flags as in getSmartUserNo.
		if(orgPhone == null || orgPhone.trim().length() == 0){
			return orgPhone;
		}
		
		if(!decodeFlag){
			try {
				orgPhone = URLDecoder.decode(orgPhone, "utf-8");
				
			} catch (Exception e) {
				return orgPhone;
			}			
		}
		// With decodeFlag false and encodeFlag true the value is URL-decoded twice before
		// PasswordCrypt encrypts it; a failure here returns whatever value the last successful
		// step produced.
		if(encodeFlag){
			try {
				PasswordCrypt passCrypt = new PasswordCrypt(context);
				passCrypt.init();
				
				orgPhone = URLDecoder.decode(orgPhone, "utf-8");
				orgPhone = passCrypt.encodePw(orgPhone);
				orgPhone = URLEncoder.encode(orgPhone, "utf-8");
			} catch (Exception e) {
			}			
		}
		return orgPhone;
	}
	
	/**
	 * Fetches the store page, parses it with HtmlCleaner and takes the text of the last node that
	 * matches the XPath as the version; with no match "0" stays, which gives {0, 0, 0}. Network
	 * and parse errors reach the caller, and on Android the fetch must run off the main thread.
	 */
	public static int[] getNewVersion() throws IOException, XPatherException {
		String url = "https://play.google.com/store/apps/details?id=eco.app.libropia.v2";
		HtmlCleaner cleaner = new HtmlCleaner();
		TagNode node = cleaner.clean(new URL(url));

		Object[] topnodes=node.evaluateXPath("//div[@class='IxB2fe']//div[4][@class='hAyfc']//span[@class='htlgb']");
		
		String verStr = "0";
		for(Object h: topnodes){
			verStr = ((TagNode) h).getText().toString().trim();
		}
		//2.4.5
		String[] verStrArr = verStr.split("\\.");
		int[] verArr =  new int[verStrArr.length];
		
		if(verStrArr.length < 3){
			return new int[]{0, 0, 0};
		}
		
		for(int j=0; j< verStrArr.length; j++){
			verArr[j] =  Integer.valueOf(verStrArr[j]);
		}
		return verArr;
	}

	/**
	 * Same parsing for a version string already in hand: "2.4.5" gives {2, 4, 5}, "2.4" gives {0,
	 * 0, 0}, and null throws NullPointerException.
	 */
	public static int[] getNewVersion(String verStr) throws IOException, XPatherException {
		//2.4.5
		String[] verStrArr = verStr.split("\\.");
		int[] verArr =  new int[verStrArr.length];
		
		if(verStrArr.length < 3){
			return new int[]{0, 0, 0};
		}
		
		for(int j=0; j< verStrArr.length; j++){
			verArr[j] =  Integer.valueOf(verStrArr[j]);
		}
		return verArr;
		
	}

	//마지막 감지 비콘과 감지 시각 저장
	public static final void setCurrentBeacon(Beacon tmpBeacon){
		// Both values go into static fields of BeaconControlManager and GlobalVariable with no
		// locking; the time is device-local and formatted as a 14-digit year-to-second string.
		BeaconControlManager.lastDectectBeacon = tmpBeacon;
		GlobalVariable.LAST_BEACON_DETECT_TIME = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date(System.currentTimeMillis()));
        
		LibropiaLog.show(GlobalVariable.LAST_BEACON_DETECT_TIME);
	}
}
