package com.calvirix.toolbox.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.IOException;

public class AppUtils extends BaseUtils {

    /**
     * Bound to the main looper, so toast may be called from any thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * toast 출력.
     */
    public static void toast(@StringRes int stringResId) {
        // The resolved string is used as a format string, so a literal % in the resource must be
        // written as %%.
        toast(getContext().getString(stringResId));
    }

    public static void toast(String message, Object... formatArgs) {
        // Formatting runs inside the posted task, so a bad format string throws on the main thread
        // rather than in the caller.
        sHandler.post(() -> Toast.makeText(getContext(), String.format(message, formatArgs), Toast.LENGTH_SHORT).show());
    }

    /**
     * 스트림 닫기
     *
     * @param closeable Closeable
     */
    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored. Only IOException from close is swallowed; other exceptions
        // propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * dp 를 px 단위로 변환한다.
     *
     * @param dp dp 값
     * @return int
     */
    public static int convertDpToPx(int dp) {
        // The cast truncates: 1 dp at density 1.5 gives 1.5 px, returned as 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * device id
     *
     * @return AndroidId
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 기기의 디스플레이 해상도 비율 확인(Pixel)
     *
     * @return 디스플레이의 높이
     */
    public static int getScreenHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 기기의 디스플레이 해상도 비율 확인(Pixel)
     *
     * @return 디스플레이의 너비
     */
    public static int getScreenWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * 스크린 단축 너비값 (dp)
     */
    public static int getSmallestWidth() {
        return getContext().getResources().getConfiguration().smallestScreenWidthDp;
    }


    /**
     * App 의 버전코드 값
     *
     * @return 어플리케이션의 버전코드
     */
    public static int getVersionCode() {
        int code;

        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 signals that the package lookup failed.
            code = -1;
        }

        return code;
    }

    /**
     * App 의 버전명 값
     *
     * @return 어플리케이션의 버전명
     */
    public static String getVersionName() {
        String name;

        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string signals that the package lookup failed.
            name = "";
        }

        return name;
    }

    /**
     * 권한이 부여 되었는지 확인한다.
     *
     * @param context    context
     * @param permission 권환 명
     * @return 부여되어 있으면 true, 아니면 false
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

        return hasPermission;
    }

    /**
     * 배열로 권한이 부여 되었는지 확인한다.
     *
     * @param context     context
     * @param permissions 권한 명 배열
     * @return 부여되어 있으면 true, 아니면 false
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array returns true; the loop stops at the first missing permission.
        for (String permission : permissions) {
            if (!hasPermission(context, permission))
                return false;
        }
        return true;
    }

    /**
     * Hide key pad
     *
     * @param view 리액션 할 뷰
     */
    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sets the context shared by all utilities through BaseUtils.
     */
    public static void initialize(Context context) {
        BaseUtils.initialize(context);
    }

    /**
     * 권한 요청
     *
     * @param activity    액티비티
     * @param permission  권한 명
     * @param requestCode 요청 코드
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * 다수 권한 요청
     *
     * @param activity    액티비
     * @param permissions 권한 명 배열
     * @param requestCode 요청 코드
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Show key pad
     *
     * @param view View
     */
    public static void showSoftKeyboard(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.showSoftInput(view, 0);
    }

}
