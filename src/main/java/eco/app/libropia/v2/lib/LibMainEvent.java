/*
 * Turns taps on the library main screen's menu icons into actions: opening in-app screens, web
 * views, the external browser, scanners, NFC lending or other apps. doIconService is the entry
 * point. It closes a static click gate, checks the library login when the icon needs it, then
 * branches on the icon's link type. Web targets run through AsyncTasks that fill ##...##
 * placeholders in the link with user data off the main thread, then open a web view in
 * onPostExecute. NFC lending and one audio-book link first call the server the same way. The
 * static canBtnClick flag is shared by every path: some branches and tasks set it back to true,
 * and otherwise the host screen must call mainIconBtnClick.
 */
package eco.app.libropia.v2.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import eco.app.libropia.v2.EventActivity;
import eco.app.libropia.v2.LibListAppMarkActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.ebook.EBookMainActivity;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivity;
import eco.app.libropia.v2.lib.card.LibCardFamilyActivityDadae;
import eco.app.libropia.v2.lib.list.LibListLoanBestActivity;
import eco.app.libropia.v2.lib.list.LibListLoanHistoryActivity;
import eco.app.libropia.v2.lib.list.LibListLoanReserveActivity;
import eco.app.libropia.v2.lib.list.LibListLoanStateActivity;
import eco.app.libropia.v2.lib.list.LibListNewBookActivity;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.modify.LibModifyActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.mylib.websearch.WebSearchActivity;
import eco.app.libropia.v2.mylib.websearch.WebSearchStateActivity;
import eco.app.libropia.v2.service.BeaconServiceManager;
import eco.app.libropia.v2.social.comment.UserCommentBookListActivity;
import eco.app.libropia.v2.web.LibropiaWebView;
import eco.app.libropia.v2.web.homepage.HomePageWebView;
import eco.app.libropia.v2.web.homepage.SmartLibraryWebView;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kr.co.obrinex.common.barcode.CaptureActivity;
import kr.co.obrinex.common.nfc.NfcActivity;

import org.json.JSONException;
import org.json.JSONObject;

import viewer.ViewerActivity;

/**
 * Holds only static members, so the click gate below is shared by every screen that calls in, not
 * kept per activity.
 */
public class LibMainEvent {

    // Blocks repeated icon taps until the current action has been handled
    private static boolean canBtnClick = true;

    /**
     * Shows a data-charge confirmation first when the device is on a connected mobile network,
     * because the viewer streams audio. Otherwise, for example on Wi-Fi or with no network, it
     * opens ViewerActivity straight away.
     */
    private static void checkNetworkStatus(Activity activity) {
        if(isNetWorkMode(activity)) {
            showTTSMsg(activity);
        }
        else {
            Intent intent = new Intent(activity, ViewerActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns true only when the TYPE_MOBILE network info exists and reports connected; any other
     * state gives false. A NullPointerException, such as a missing ConnectivityManager, is logged
     * and also gives false.
     */
    private static boolean isNetWorkMode(Activity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(activity.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(mobile != null && mobile.isConnected()) {
                return true;
            }
        } catch(NullPointerException e) {
            LibropiaLog.show(e.getMessage());
        }
        return false;
    }

    /**
     * Main dispatcher for an icon tap. The gate check and the login check must come before any
     * branch runs, since every branch starts a screen, dialog or task.
     */
    public static void doIconService(final Activity activity, final LibIconsVO mainIcon, final ViewPager viewPager) {
        // The gate is closed before the null checks. So this return and the ones below leave
        // canBtnClick false until a branch, a task, the cancel button or mainIconBtnClick sets it
        // back to true.
        if (!canBtnClick) return;
        canBtnClick = false;

        if(mainIcon == null || mainIcon.getLibCode() == null) return;

        // Only icons flagged "Y" (in any case) need a login. LibropiaUtil.canUse returns an array
        // whose first slot is read as a boolean login state. Both the first and second slots must
        // be present, or the icon info counts as unavailable.
        if(mainIcon.getNeedCertify() != null && mainIcon.getNeedCertify().equalsIgnoreCase("Y")
                && mainIcon.getLibCode() != null) {
            final Object[] objArr = LibropiaUtil.canUse(activity, mainIcon.getLibCode(), "login");
            if(objArr == null || objArr[0] == null || objArr[1] == null) {
                // On this error path the gate is reopened before the alert, so the user can tap
                // again. On the not-logged-in path below it is not reopened here.
                canBtnClick = true;
                LibropiaUtil.showMsgWindow(activity, "알림", "아이콘 정보를 얻을 수 없습니다.", "확인");
                return;
            } else {
                if(!((boolean)objArr[0])) {
                    // Not logged in for this library: the login window opens and no action runs
                    // for this tap.
                    showLoginWindow(activity, mainIcon.getLibCode());
                    return;
                }
            }
        }

        if(mainIcon.getAppLinkType() != null) {
            // Casts the caller to LibMainActivity, so this path needs the activity to be one; any
            // other Activity throws ClassCastException. An icon with a null link type does nothing
            // and leaves the gate closed.
            final String libName = ((LibMainActivity)activity).getLibName();
            // This WEB_BROWSER test is a separate if, not part of the else-if chain. A WEB_BROWSER
            // value then passes through the chain below without matching any other type.
            if(mainIcon.getAppLinkType().equals("WEB_BROWSER"))
                goWebBrowser(activity, mainIcon.getPageLinkPath());
            if(mainIcon.getAppLinkType().equals("APP_VIEW"))
                goApp(activity, mainIcon.getLibCode(), mainIcon.getMenuId(), mainIcon.getPageLinkPath(), libName, mainIcon.getMenuDesc(), viewPager);
            else if(mainIcon.getAppLinkType().equals("WEB_APP"))
                goWebApp(activity, mainIcon.getPageLinkPath(), mainIcon.getLibCode(), libName);
            else if(mainIcon.getAppLinkType().equals("WEB_HOME")) {
                final String menuName = mainIcon.getMenuDesc();

                // The one seat-info menu id requests Bluetooth and location permissions before
                // opening its page. Both the granted and the denied callbacks start the beacon
                // scan and open the page, so the page opens whatever the user answers.
                if(mainIcon.getMenuId() != null && mainIcon.getMenuId().equalsIgnoreCase("SEAT_INFO_YEONSU")) {
                    TedPermission.create()
                            .setRationaleMessage(R.string.msg_beacon_scan)
                            .setPermissions(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_ADVERTISE,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    BeaconServiceManager.getInstance(activity).startScan();
                                    // Runs after the scan has started. goWebHome then fills
                                    // ##beaconSignalTime## from
                                    // GlobalVariable.LAST_BEACON_DETECT_TIME when the link
                                    // contains it.
                                    goWebHome(activity, mainIcon.getPageLinkPath(), mainIcon.getLibCode(), libName, mainIcon.getMenuId());
                                }

                                @Override
                                public void onPermissionDenied(List<String> listDeniedPermission) {
                                    BeaconServiceManager.getInstance(activity).startScan();
                                    goWebHome(activity, mainIcon.getPageLinkPath(), mainIcon.getLibCode(), libName, mainIcon.getMenuId());
                                }
                            })
                            .check();
                } else {
                    // Every other WEB_HOME icon opens its page with no permission request.
                    goWebHome(activity, mainIcon.getPageLinkPath(), mainIcon.getLibCode(), libName, mainIcon.getMenuId());
                }

            }
            else if(mainIcon.getAppLinkType().equals("APP_BARCODE"))
                openBarcode(activity, mainIcon.getPageLinkPath());
            else if(mainIcon.getAppLinkType().equals("APP_LINK"))
                showApplinkMsg(activity, mainIcon.getPageLinkPath(), mainIcon.getLibCode(), mainIcon.getMenuDesc(), mainIcon.getMenuId());
        }

    }

    /**
     * Starts a fresh WebAppTask for each call; an AsyncTask can run only once, so tasks are never
     * reused.
     */
    public static void goWebApp(Activity activity, String url, String libCode, String title) {
        WebAppTask webAppTask = new WebAppTask(activity, libCode, title);
        webAppTask.execute(url);
    }

    /**
     * Like goWebApp, but the task also carries the menu id, which picks the web view class and is
     * passed on to it.
     */
    public static void goWebHome(Activity activity, String url, String libCode, String title, String menuNo) {
        WebHomeTask webHomeTask = new WebHomeTask(activity, libCode, title, menuNo);
        webHomeTask.execute(url);
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW for the URL, after filling user
     * placeholders. The library code comes from the last library saved in shared data, not from
     * the icon. String.replace swaps every occurrence: for example "a?u=##user_no##&n=##user_no##"
     * gets the saved library card number in both places.
     */
    private static void goWebBrowser(Activity activity, String url) {
        String libCode = LibropiaUtil.getSharedData(activity, activity.getString(R.string.last_user_use_lib_code));
        url = url.replace("##portal_id##", LibropiaUtil.getUserId(activity, true, false));
        url = url.replace("##user_no##", LibropiaUtil.getUserLibNumber(activity, libCode));
        url = url.replace("##user_id##", LibropiaUtil.getLibId(activity, libCode));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Fills placeholders for a homepage link in the background, then opens SmartLibraryWebView or
     * HomePageWebView for a result. The spinner shown in onPreExecute is dismissed in
     * onPostExecute.
     */
    private static class WebHomeTask extends AsyncTask<String, Integer, String> {

        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String libCode = null, title = null, menuId = null;
        /**
         * Created once per task and filled only in onPostExecute, just before the intent is built.
         */
        Bundle bundle = new Bundle();


        public WebHomeTask(Activity activity, String libCode, String title, String menuId) {
            this.activity = activity;
            this.libCode = libCode;
            this.title = title;
            this.menuId = menuId;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot dismiss the spinner while the link is being
            // built; onPostExecute closes it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
            progressDialog.setCancelable(false);
            // show() can throw if the activity's window is already gone. The error is only logged,
            // so the task still runs.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... param) {
            // The single argument passed to execute() by goWebHome. A null URL skips all
            // replacement, and onPostExecute then shows the URL-not-found alert.
            String url = param[0];
            if(url != null) {
                Log.e("url ---- ", url);
                // Each contains() check avoids the user or device lookup when the link does not
                // use that placeholder.
                if(url.contains("##portal_id##"))
                    url = url.replace("##portal_id##", LibropiaUtil.getUserId(activity.getApplicationContext(), true, false));

                if(url.contains("##deviceNumber##"))
                    url = url.replace("##deviceNumber##", LibropiaUtil.getOriginDeviceId(activity));

                if(url.contains("##beaconSignalTime##"))
                    url = url.replace("##beaconSignalTime##", GlobalVariable.LAST_BEACON_DETECT_TIME);

                // Here ##user_no## is replaced whenever canUse returns both slots, even when the
                // login flag is false. WebAppTask also requires the flag to be true. With no
                // certify record the helper yields "", so the placeholder becomes empty.
                Object[] objArr = LibropiaUtil.canUse(activity, libCode, "login");
                if(objArr != null) {
                    if(objArr[0] != null && objArr[1] != null) {
                        String userNo = LibMainEvent.getUserLibNumber(activity, libCode);
                        if(userNo == null) userNo = "";
                        url = url.replace("##user_no##", userNo);
                    }
                }
            }

            // String.valueOf makes a null URL log as "null" instead of throwing inside Log.e.
            Log.e("최종 url ---- ", String.valueOf(url));

            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            // Dismisses only a dialog that is still showing. Exceptions from a window that has
            // already gone are logged, so the checks below still run.
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            // A null or empty URL shows an alert and opens nothing. The click gate is not touched
            // here.
            if(url == null || url.length() == 0) {
                LibropiaUtil.showMsgWindow(activity, "알림", "URL을 찾을 수 없습니다.", "확인");
                return;
            }

            bundle.putString("webViewUrl", url);
            bundle.putString("title", title);
            bundle.putInt("tabNum", 1);
            bundle.putString("libCode", libCode);
            bundle.putString("menuId", menuId);

            Intent intent;
            // Any menu id containing SMART_LIBRARY, for example "SMART_LIBRARY_02", opens the
            // smart-library view. Everything else, including a null id, uses HomePageWebView.
            if(menuId != null && menuId.contains("SMART_LIBRARY"))
                intent = new Intent(activity, SmartLibraryWebView.class);
            else
                intent = new Intent(activity, HomePageWebView.class);

            intent.putExtras(bundle);
            // Started for a result with GlobalVariable.HOMEPAGE_WEBVIEW_ACTIVITY, so the caller's
            // onActivityResult can tell this return apart from the others.
            activity.startActivityForResult(intent, GlobalVariable.HOMEPAGE_WEBVIEW_ACTIVITY);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }


    /**
     * Web-app counterpart of WebHomeTask. It fills ##portal_id## and ##user_no## in the background
     * and opens LibropiaWebView without waiting for a result.
     */
    private static class WebAppTask extends AsyncTask<String, Integer, String> {

        private Activity activity = null;
        private ProgressDialog progressDialog = null;
        private String libCode = null, title = null;

        public WebAppTask(Activity activity, String libCode, String title) {
            this.activity = activity;
            this.libCode = libCode;
            this.title = title;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("로딩 중입니다.");
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... param) {
            // A null URL goes straight through as null and is rejected in onPostExecute.
            String url = param[0];
            if(url != null) {
                if(url.contains("##portal_id##"))
                    url = url.replace("##portal_id##", LibropiaUtil.getUserId(activity, true, false));

                Object[] objArr = LibropiaUtil.canUse(activity, libCode, "login");
                if(objArr != null) {
                    if(objArr[0] != null && objArr[1] != null) {
                        // ##user_no## is filled only when the login flag is true. If the user is
                        // not logged in, the link keeps the literal placeholder text.
                        if((boolean)objArr[0] == true) {
                            String userNo = LibMainEvent.getUserLibNumber(activity, libCode);
                            if(userNo == null) userNo = "";
                            url = url.replace("##user_no##", userNo);
                        }
                    }
                }
            }

            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            if(url == null || url.length() == 0) {
                LibropiaUtil.showMsgWindow(activity, "알림", "URL을 찾을 수 없습니다.", "확인");
                return;
            }

            // A new bundle with only the URL, title and library code; the tab number and menu id
            // of WebHomeTask are not sent.
            Bundle bundle = new Bundle();
            bundle.putString("webViewUrl", url);
            bundle.putString("title", title);
            bundle.putString("libCode", libCode);
            Intent intent = new Intent(activity, LibropiaWebView.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Reads the stored library id and password for a library from the local certify table. It
     * returns a two-slot array either way: both slots stay null when there is no record or no user
     * number, so callers see nulls, not an exception.
     */
    private static String[] getUserIdPw(final Activity activity, String libCode) {
        String retVal[] = new String[2];
        LibManageListDBHelper helper= new LibManageListDBHelper(activity);
        UserSyncDataVO tmpUserData = helper.getCertifyInfo(activity, libCode);
        if(tmpUserData == null || tmpUserData.getLibUserNo() == null) {
            return retVal;
        }else {
            retVal[0] = tmpUserData.getLibId();
            retVal[1] = tmpUserData.getLibPw();
        }
        return retVal;
    }

    /**
     * Maps an APP_VIEW icon's menu id to an in-app screen or action. A null menu id does nothing
     * and leaves the gate closed. Only a few branches reopen the gate themselves; the others rely
     * on the host screen calling mainIconBtnClick after the new screen returns.
     */
    private static void goApp(final Activity activity, final String libCode, String menuId, String linkPath, final String libName, String menuDesc, ViewPager viewPager) {
        // String.valueOf lets a null menu id be logged without a NullPointerException.
        Log.e("menuId -- ", String.valueOf(menuId));

        if(menuId != null) {
            // Best-loan and new-book lists are started for a result with request code 17, so the
            // main activity can react when they close.
            if(menuId.equals("LOAN_BEST")) {
                Intent bIntent = new Intent(activity, LibListLoanBestActivity.class);
                bIntent.putExtra("libName", libName);
                activity.startActivityForResult(bIntent, 17);
            }
            else if(menuId.equals("EVENT_TEST")) {
                Intent bIntent = new Intent(activity, EventActivity.class);
                activity.startActivity(bIntent);
            }
            else if(menuId.equals("NEW_BOOK")) {
                Intent bIntent = new Intent(activity, LibListNewBookActivity.class);
                bIntent.putExtra("libCode", libCode);
                bIntent.putExtra("libName", libName);
                bIntent.putExtra("isNewBook", true);
                activity.startActivityForResult(bIntent, 17);
            }
            else if(menuId.equals("SMART_CERTIFY")) {
                // Checks for a camera before asking for permission. On devices without one an
                // alert is shown and the scanner is never started.
                if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    TedPermission.create()
                            .setPermissions(Manifest.permission.CAMERA)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    Intent bIntent = new Intent(activity, CaptureActivity.class);
                                    activity.startActivityForResult(bIntent, GlobalVariable.BARCODE_SMARTPHONE_ACTIVITY);
                                }

                                @Override
                                public void onPermissionDenied(List<String> listDeniedPermission) {
                                }
                            })
                            .check();
                } else {
                    LibropiaUtil.showMsgWindow(activity,  "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                }

                // Runs right after the permission request is started, not after its result, so the
                // gate is already open while the permission dialog is showing.
                canBtnClick = true;
            }
            else if(menuId.equals("CERTIFY_UPDATE")) {
                Intent bIntent = new Intent(activity, LibModifyActivity.class);
                activity.startActivityForResult(bIntent, GlobalVariable.MODIFY_ACTIVITY);
            }
            else if(menuId.equals("MY_HISTORY")) {
                Intent bIntent = new Intent(activity, LibListLoanHistoryActivity.class);
                bIntent.putExtra("libName", libName);
                activity.startActivity(bIntent);
            }
            else if(menuId.equals("MY_RESERVE")) {
                Intent bIntent = new Intent(activity, LibListLoanReserveActivity.class);
                bIntent.putExtra("libName", libName);
                activity.startActivity(bIntent);
            }
            else if(menuId.equals("MY_LOAN")) {
                Intent bIntent = new Intent(activity, LibListLoanStateActivity.class);
                bIntent.putExtra("libName", libName);
                bIntent.putExtra("libCode", libCode);
                activity.startActivity(bIntent);
            }
            else if(menuId.equals("FAMILY_CARD")) {
                Intent bIntent = new Intent(activity, LibCardFamilyActivity.class);
                bIntent.putExtra("libName", libName);
                activity.startActivity(bIntent);
            }
            else if(menuId.equals("CHILD_CARD")) {
                Intent bIntent = new Intent(activity, LibCardFamilyActivityDadae.class);
                bIntent.putExtra("libName", libName);
                activity.startActivity(bIntent);
            }
            else if(menuId.equals("EBOOK_INFO")) {
                // An empty library code ends the tap with no message and the gate left closed.
                if(libCode == null || libCode.trim().length() == 0) return;
                // Saves the chosen library where the e-book screen reads it, before that screen
                // starts. finish() then removes this screen from the back stack.
                LibropiaUtil.setSharedData(activity.getApplicationContext(), activity.getResources().getString(R.string.ebook_user_selected_lib_code), libCode);

                Intent intent = new Intent().setClass(activity, EBookMainActivity.class);
                intent.putExtra("isMainWindow", true);
                intent.putExtra("menuNum", 2);

                activity.startActivity(intent);
                activity.finish();
            }
            else if(menuId.equals("NFC_LOAN")) {

                // Reopened first because every exit below either returns at once or starts
                // LendUserInfoTask, which sets the flag to true again in onPostExecute.
                canBtnClick = true;
                final NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
                final NfcAdapter adapter = manager.getDefaultAdapter();
                // getDefaultAdapter returns null when the device has no NFC hardware.
                if(adapter == null) {
                    LibropiaUtil.showMsgWindow(activity, "알림", "NFC를 지원하지 않는 단말기입니다.", "확인");
                    return;
                }
                else if(!adapter.isEnabled()) {  // 설정 화면으로 이동
                    Intent nfcintent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    activity.startActivity(nfcintent);
                    Toast.makeText(activity, "NFC 기능을 활성화 시켜주십시오.", Toast.LENGTH_LONG).show();
                    return;
                }
                else if(linkPath == null || linkPath.trim().length() == 0) {
                    LibropiaUtil.showMsgWindow(activity, "알림", "태그 형식을 알 수 없습니다.", "확인");
                    return;
                }
                GlobalVariable.mode = 9;
                // The link path is passed on as tagType. The task checks the user with the server
                // before NfcActivity opens.
                LendUserInfoTask lendUserInfoTask = new LendUserInfoTask(activity, linkPath, libCode, libName);
                lendUserInfoTask.execute();
            }
            else if(menuId.equals("COMMENT_VIEW")) {
                // Comment list for printed books. The "bookType" value "1" in the next branch
                // selects e-book comments in the same screen.
                Intent intent = new Intent(activity, UserCommentBookListActivity.class);
                intent.putExtra("bookType", "0");
                intent.putExtra("title", menuDesc);
                activity.startActivity(intent);
            }
            else if(menuId.equals("EBOOK_COMMENT_VIEW")) {
                Intent intent = new Intent(activity, UserCommentBookListActivity.class);
                intent.putExtra("bookType", "1");
                intent.putExtra("title", menuDesc);
                activity.startActivity(intent);
            }
            else if(menuId.equals("WISH_BOOK")) {
                Intent intent = new Intent(activity, WebSearchActivity.class);
                intent.putExtra("title", "희망도서신청");
                activity.startActivity(intent);
            }
            else if(menuId.equals("MOBILE_CARD_NEW")) {
                // Does not start a screen: it scrolls the main ViewPager to page 0 with animation
                // and reopens the gate. A null pager just reopens the gate.
                canBtnClick = true;
                if(viewPager != null)
                    viewPager.setCurrentItem(0, true);
            }
            else if(menuId.equals("BOOK_LEARNING")) {
                if(libCode == null || libCode.trim().length() == 0) return;
                LibropiaUtil.setSharedData(activity.getApplicationContext(), activity.getResources().getString(R.string.ebook_user_selected_lib_code), libCode);

                Intent intent = new Intent().setClass(activity, EBookMainActivity.class);
                intent.putExtra("bookLearning", true);
                activity.startActivity(intent);
            }
            else if(menuId.equals("TTS_BOOK_READER")) {
                // Decides between warning about mobile data and opening the viewer directly; see
                // checkNetworkStatus.
                checkNetworkStatus(activity);
            }
            else if(menuId.equals("MY_WISH_BOOK")) {
                Intent intent = new Intent(activity, WebSearchStateActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            }
            else if(menuId.equals("APP_MARK")) {
                Intent intent = new Intent(activity, LibListAppMarkActivity.class);
                intent.putExtra("libName", libName);
                activity.startActivity(intent);
            }
            else if(menuId.equals("EBOOK_ECOBOX")) {
                // Same camera check and permission request as SMART_CERTIFY, but with the
                // QR_CODE_EBOOK_ECOBOX request code. This branch does not reopen the gate itself.
                if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    TedPermission.create()
                            .setPermissions(Manifest.permission.CAMERA)
                            .setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    Intent intent = new Intent(activity, CaptureActivity.class);
                                    activity.startActivityForResult(intent, GlobalVariable.QR_CODE_EBOOK_ECOBOX);
                                }
                                @Override
                                public void onPermissionDenied(List<String> listDeniedPermission) {
                                }
                            })
                            .check();
                } else {
                    LibropiaUtil.showMsgWindow(activity,  "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
                }
            }
            else {
                // An unknown menu id reopens the gate and shows an alert saying the menu needs an
                // app update.
                canBtnClick = true;
                LibropiaUtil.showMsgWindow(activity, "알림", "어플 업데이트 후 사용이 가능한 메뉴입니다.", "확인");
            }
        }

    }

    /**
     * Launches another app from a JSON link string whose "android" key holds an intent URI. One
     * audio-book menu id instead goes through a server lookup that fills the login into the link.
     * A null JSON string returns at once.
     */
    private static void openOtherApp(Activity activity ,String jsonString, String libCode, String menuId) {
        if (jsonString == null)
            return;

        String appLink = null;
        Intent intent = null;
        try {
            JSONObject object = new JSONObject(jsonString);
            // A missing "android" key or unparsable JSON leaves appLink null. The error is only
            // logged, and the normal path then returns before launching anything.
            if (object.has("android"))
                appLink = object.getString("android");
        } catch (JSONException e) {
            LibropiaLog.show(e.getMessage());
        }

        try {

            if (menuId != null && menuId.equalsIgnoreCase("AUDIO_BOOK_LINK_02")) {
                LibropiaLog.show("menuId" + menuId);

                // For this menu id the link is handed to GetLIbUserInfoTask together with the
                // saved card number. The task fetches the id and password and starts the app
                // itself, so nothing is launched here.
                GetLIbUserInfoTask task = new GetLIbUserInfoTask(activity, libCode, LibropiaUtil.getUserLibNumber(activity, libCode), appLink);
                task.execute();
            } else {

                // Reads the stored library id and password first. Slot 0, the id, is used only for
                // the e-book scheme below.
                String[] userInfo = getUserIdPw(activity, libCode);
                LibropiaLog.show("appLink" + appLink);
                LibropiaLog.show("menuId" + menuId);

                if (appLink == null)
                    return;
                // For this e-book scheme the link is rebuilt with a login token. A small JSON
                // object with the user id and a fixed site id is Base64-encoded and sent as the
                // SSO parameter.
                if (appLink.contains("bookersebook://")) {
                    String json = "{\"SSOID\" : \"" + userInfo[0] + "\",\"SITEID\" :\"SITE_ID_PLACEHOLDER\"}";
                    String base64SSO = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

                    // Base64.DEFAULT wraps its output every 76 characters and ends with a newline.
                    // Stripping "\n" keeps the token valid inside a single URI query value.
                    if (base64SSO.contains("\n")) {
                        base64SSO = base64SSO.replaceAll("\n", "");
                    }

                    appLink = "bookersebook://main?SSO=" + base64SSO;
                }
                // The URI_INTENT_SCHEME parse is kept in intent so the catch below can read a
                // target package. The activity actually started is parsed again with flags 0.
                intent = Intent.parseUri(appLink, Intent.URI_INTENT_SCHEME);
                activity.startActivity(Intent.parseUri(appLink, 0));
            }
        } catch (URISyntaxException ex) {
            LibropiaLog.show(ex.getMessage());
        } catch (ActivityNotFoundException e) {
            Log.e("openOtherApp", "error == " +e);
            if (appLink.contains("bookersebook://")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bookers.ebook")));
                LibropiaLog.show(intent.getPackage());
            } else if (intent != null && intent.getPackage() != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + intent.getPackage())));
                LibropiaLog.show(intent.getPackage());
            }
        }

    }

    /**
     * Returns the card number from the local certify record, or "" when there is no record or no
     * number, so callers can drop it into a URL without a null check.
     */
    private static String getUserLibNumber(Activity activity, String libCode) {
        LibManageListDBHelper helper= new LibManageListDBHelper(activity);
        UserSyncDataVO tmpUserData = helper.getCertifyInfo(activity, libCode);
        if(tmpUserData == null || tmpUserData.getLibUserNo() == null)
            return "";
        return tmpUserData.getLibUserNo();
    }

    private static void showLoginWindow(final Activity activity, String libCode) {
        LibropiaUtil.showLoginWindow(activity, libCode, false);
    }

    /**
     * Asks for the camera permission, then opens the scanner for a result with request code 16,
     * passing the icon's link path as "pageLink". On denial nothing happens, and on devices
     * without a camera an alert is shown.
     */
    private static void openBarcode(final Activity activity, final String pageLink) {
        if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            TedPermission.create()
                    .setPermissions(Manifest.permission.CAMERA)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent intent = new Intent(activity, CaptureActivity.class);
                            intent.putExtra("pageLink", pageLink);
                            activity.startActivityForResult(intent, 16);
                        }
                        @Override
                        public void onPermissionDenied(List<String> listDeniedPermission) {
                        }
                    })
                    .check();
        } else {
            LibropiaUtil.showMsgWindow(activity,  "알림", "카메라 기능을 사용할 수 없습니다.", "확인");
        }
    }

    /**
     * Asks the user to confirm linking to an external app. Confirming calls openOtherApp; for the
     * ENGLISH_STUDY menu id, an instruction dialog comes first and its button opens the app.
     * Cancelling only closes the dialog and reopens the click gate.
     */
    private static void showApplinkMsg(final Activity activity, final String linkPath, final String libCode, final String menuDesc, final String menuId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("알림");
            builder.setMessage(menuDesc + " 앱을 연동 하시겠습니까?");
            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            LibropiaLog.show("in show app link" + linkPath);
                            // equalsIgnoreCase, so the menu id matches whatever its case. The app
                            // opens only after the user dismisses the instructions.
                            if (menuId != null && menuId.equalsIgnoreCase("ENGLISH_STUDY")) {
                                LibropiaUtil.showMsgWindow(activity, "알림", "1. 우선 PC로 접속하셔서, " +
                                        "영어학습 프로그램 을 실행하여 접속해주세요." + "\n" +
                                        "\n" +
                                        "2. 접속하신 후 레벨테스트를 응시하셔야합니다." +"\n"
                                        +"\n" + "3. 영어학습프로그램 클릭후 아래와 같이 ID, PW 입력하여 접속해주세요." + "\n"
                                        + "\n"
                                        + "\n"
                                        + "\n"
                                        + "ID : 'iansan_' + 기존 ID" +"\n"
                                        +"\n"
                                        +"PW : 1111 (공용)" +"\n"
                                        +"\n"
                                        +"예) ID : iansan_userid " , "확인",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openOtherApp(activity, linkPath, libCode, menuId);
                                                dialog.dismiss();
                                            }
                                        });
                            } else {
                                openOtherApp(activity, linkPath, libCode, menuId);
                            }
                        }
                    });
            builder.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            canBtnClick = true;
                            dialog.dismiss();
                        }
                    });
            // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
            builder.setCancelable(false);
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Warns that the audio service streams over mobile data. Confirm opens ViewerActivity; cancel
     * only closes the dialog.
     */
    private static void showTTSMsg(final Activity activity) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("알림");
            builder.setMessage("더책 서비스는 음성 스트리밍 서비스로 LTE/3G로 연결 할 경우 데이터 통화료가 부과됩니다.");
            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            Intent intent = new Intent(activity, ViewerActivity.class);
                            activity.startActivity(intent);
                        }
                    });
            builder.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Checks with the server that the card holder can use NFC lending before NfcActivity opens.
     * Every outcome reopens the click gate in onPostExecute, and each failure shows its own alert.
     */
    private static class LendUserInfoTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;

        private Activity activity;
        private String tagType, libCode, libName, userNo = null;

        public LendUserInfoTask(Activity activity, String tagType, String libCode, String libName) {
            this.activity = activity;
            this.tagType = tagType;
            this.libCode = libCode;
            this.libName = libName;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike the web tasks, this spinner is not set non-cancelable.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이용자 정보 확인 중입니다.");
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... param) {
            // A blank library code returns null without any network call. onPostExecute then shows
            // the library-code alert, because that check comes before the result checks.
            if(libCode == null || libCode.trim().length() == 0)
                return null;

            LibManageListDBHelper helper = new LibManageListDBHelper(activity);
            UserSyncDataVO userData = helper.getCertifyInfo(activity, libCode);

            // With no stored card number, userNo stays null. onPostExecute then shows the
            // card-number alert instead of the communication error.
            if(userData == null || userData.getLibUserNo() == null || userData.getLibUserNo().trim().length() == 0)
                return null;

            userNo = userData.getLibUserNo();

            // Builds the service request by adding query parameters after the base URL resource.
            // For example, card "123" and code "L1" add
            // "serviceName=MB_20_01_01_SERVICE&libUserNo=123&libCode=L1&deviceType=..." with no
            // URL encoding.
            StringBuffer sb = new StringBuffer();
            sb.append(activity.getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_20_01_01_SERVICE");
            sb.append("&libUserNo=" + userNo);
            sb.append("&libCode=" + libCode);
            sb.append("&deviceType=" + activity.getResources().getString(R.string.device_type));

            return LibropiaData.getSimpleJsonResult(sb.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            // Skips the dismiss if the task was cancelled. The gate is still reopened on the next
            // line either way.
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            // Reopened before any check, so every outcome, including cancellation and errors, lets
            // the user tap an icon again.
            canBtnClick = true;

            if(isCancelled()) return;
            if(libCode == null || libCode.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(activity, "알림", "도서관 부호를 확인 할 수 없습니다.", "확인");
                return;
            }

            if(userNo == null || userNo.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(activity, "알림", "대출자 번호를 확인 할 수 없습니다.", "확인");
                return;
            }

            // The checks run from local to remote: library code, card number, network success,
            // then the service result code. Only the first failing check shows its alert.
            if(result == null || !result.isNextwrokSuccess()) {
                LibropiaUtil.showMsgWindow(activity, "알림", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            // Only a result code of exactly "Y" counts as success. Otherwise the server's message
            // is shown, or a generic error text when that message is empty.
            if(result.getResultCode() == null || !result.getResultCode().equals("Y")) {
                String resultMsg = "오류입니다.";
                if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
                    resultMsg = result.getResultMsg();
                LibropiaUtil.showMsgWindow(activity, "알림", resultMsg, "확인");
                return;
            }

            // Passes the tag type from the icon's link path, the library, the verified card number
            // and tab 1 to the NFC screen.
            Intent intent = new Intent(activity, NfcActivity.class);
            intent.putExtra("nfcType", tagType);
            intent.putExtra("libCode", libCode);
            intent.putExtra("libName", libName);
            intent.putExtra("userNo", userNo);
            intent.putExtra("tabNum", 1);

            activity.startActivity(intent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }

    /**
     * Called from outside to reopen the shared click gate after a tap whose branch does not reopen
     * it.
     */
    public static void mainIconBtnClick() {
        canBtnClick = true;
    }

    /**
     * Looks up the library login for a card number on the server, puts it into the ##user_id## and
     * ##user_pw## placeholders of an audio-book link, then starts the app if it is installed, or
     * its store page if not. The gate is reopened in onPostExecute.
     */
    private static class GetLIbUserInfoTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;

        private Activity activity;
        private String libCode, appLink, userNo = null;

        public GetLIbUserInfoTask(Activity activity, String libCode, String userNo, String appLink) {
            this.activity = activity;
            this.libCode = libCode;
            this.userNo = userNo;
            this.appLink = appLink;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("이용자 정보 확인중입니다.");
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        @Override
        protected LibropiaDataVO doInBackground(String... param) {
            if(libCode == null || libCode.trim().length() == 0)
                return null;

            StringBuffer sb = new StringBuffer();

            // Escape quotes so the value cannot break out of the SQL literal
            String safeUserNo = userNo == null ? null : userNo.replace("'", "''");
            // The select text is passed through LibropiaUtil.getEncodedStr before it is added as
            // the query parameter. A null userNo becomes the text 'null' here, but onPostExecute
            // rejects a blank userNo anyway.
            String query = LibropiaUtil.getEncodedStr("select user_id, password from kolas.co_loan_user_tbl where user_no='" + safeUserNo +"'");
            sb.append(activity.getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_23_01_01_SERVICE");
            sb.append("&libCode=" + libCode);
            sb.append("&deviceType=" + activity.getResources().getString(R.string.device_type));
            sb.append("&query=" + query);
            sb.append("&sqlType=0");

            // getLibUserInfo parses the reply; the checks in onPostExecute assume a null result
            // means no reply.
            return LibropiaData.getLibUserInfo(sb.toString());
        }

        @Override
        protected void onPostExecute(LibropiaDataVO result) {
            if(progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }
            canBtnClick = true;

            // After a cancel, only the spinner and the gate are handled, and no alert is shown.
            if(isCancelled()) return;
            if(libCode == null || libCode.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(activity, "알림", "도서관 부호를 확인 할 수 없습니다.", "확인");
                return;
            }

            if(userNo == null || userNo.trim().length() == 0) {
                LibropiaUtil.showMsgWindow(activity, "알림", "대출자 번호를 확인 할 수 없습니다.", "확인");
                return;
            }

            if(result == null || !result.isNextwrokSuccess()) {
                LibropiaUtil.showMsgWindow(activity, "알림", activity.getResources().getString(R.string.msg_can_not_communication), "확인");
                return;
            }

            if(result.getResultCode() == null || !result.getResultCode().equals("Y")) {
                String resultMsg = "오류입니다.";
                if(result.getResultMsg() != null && result.getResultMsg().length() != 0)
                    resultMsg = result.getResultMsg();
                LibropiaUtil.showMsgWindow(activity, "알림", resultMsg, "확인");
                return;
            }
            // data[0] fills ##user_id## and data[1] fills ##user_pw##, which matches the column
            // order of the select. A null link ends here after a successful lookup, and nothing is
            // launched.
            String[] data = (String[]) result.getContent();
            LibropiaLog.show(appLink);
            if(appLink == null) return;
            if(appLink.contains("##user_id##"))
                appLink = appLink.replace("##user_id##", data[0]);
            if(appLink.contains("##user_pw##"))
                appLink = appLink.replace("##user_pw##", data[1]);


            // A non-null launch intent for the package means the app is installed. Otherwise the
            // store page for that package opens and the filled link is not used.
            if (activity.getPackageManager().getLaunchIntentForPackage("com.app.audiobook.startup") != null) {
                //현재 기기에 설치되어 있음
                try {
                    Intent intent = Intent.parseUri(appLink, Intent.URI_INTENT_SCHEME);

                    // The link is parsed with flags 0 for the start. A URISyntaxException returns
                    // quietly with no alert, and the gate is already open.
                    activity.startActivity(Intent.parseUri(appLink, 0));
                } catch (URISyntaxException ex) {
                    return;
                }
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.app.audiobook.startup")));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }
}
