/*
 * Process-wide facade over the Android Application. initialize builds one static instance that
 * reads manifest meta-data flags, caches display metrics and storage paths, and loads or builds a
 * persistent device ID and device-type string. Nearly every static accessor reads that instance,
 * so initialize must run first, and anything that touches the main activity also needs
 * setMainActivity. The other helpers wrap package queries, URL opening, reflection lookups and
 * screen measurements, and run Runnables on the main thread, on a shared HandlerThread or on a
 * lazily created background OperationQueue.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.jalsavo.papyrus.sbml.Size;

public final class BaseKit {

    public static final int NotFound = Integer.MAX_VALUE - 1;
    public static final int NetworkError = -1001;

    /**
     * Single instance created by initialize; each accessor that reads it throws
     * NullPointerException if called before then.
     */
    private static BaseKit sInstance = null;
    /**
     * Shared looper thread for performBlockAfterDelay calls made off the main thread; it starts on
     * the first such call and nothing in this class stops it.
     */
    private static HandlerThread sLoopThread = null;
    /**
     * Created on the first performBlockInBackground call, then reused for every later block.
     */
    private static OperationQueue sBackgroundQueue = null;

    private Application mApplication;
    /**
     * Stays null until setMainActivity runs; getMainWindow, loadFromXml and
     * performBlockOnMainThread all dereference it.
     */
    private Activity mMainActivity;
    private boolean mUsesSandbox;
    private boolean mUsesTestMode;
    private boolean mUsesProfile;
    private boolean mDebuggable;
    private int mMemoryClass;

    private DisplayMetrics mDisplayMetrics;
    private DisplayMetrics mRealDisplayMetrics;

    private String mLibraryPath;
    private String mDocumentPath;
    private String mCachePath;
    private String mDeviceID;
    private String mDeviceType;

    /**
     * Manifest meta-data keys read as booleans in the constructor; a missing key leaves its flag
     * false.
     */
    private static final String SANDBOX_PROPERTY = "net.jalsavo.papyrus.Sandbox";
    private static final String TESTMODE_PROPERTY = "net.jalsavo.papyrus.TestMode";
    private static final String PROFILE_PROPERTY = "net.jalsavo.papyrus.Profile";

    public static boolean usesSandbox() { return sInstance.mUsesSandbox; }
    public static boolean usesTestMode() { return sInstance.mUsesTestMode; }
    public static boolean usesProfile() { return sInstance.mUsesProfile; }

    public static void initialize(Application application) {
        sInstance = new BaseKit(application);
    }

    private BaseKit(Application application) {
        mApplication = application;
        mUsesSandbox = false;
        mUsesTestMode = false;
        mUsesProfile = false;

        // If the package lookup fails, the three flags and mDebuggable all stay false.
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(mApplication.getPackageName(), PackageManager.GET_META_DATA);
            mDebuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (info.metaData != null) {
                mUsesSandbox = info.metaData.getBoolean(SANDBOX_PROPERTY, mUsesSandbox);
                mUsesTestMode = info.metaData.getBoolean(TESTMODE_PROPERTY, mUsesTestMode);
                mUsesProfile = info.metaData.getBoolean(PROFILE_PROPERTY, mUsesProfile);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The bitmap pool must exist before any BitmapUtils.createBitmap call, because BitmapCache
        // locks on its set, so it is created here as part of initialize.
        BitmapCache.initialize();

        ActivityManager activityManager = (ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryClass = activityManager.getMemoryClass();

        mDisplayMetrics = new DisplayMetrics();
        mRealDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)mApplication.getSystemService(Context.WINDOW_SERVICE);
        // getMetrics reports the area apps draw in, while getRealMetrics reports the full physical
        // display including system decorations; configureDisplayMetrics later refreshes both
        // objects in place.
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        windowManager.getDefaultDisplay().getRealMetrics(mRealDisplayMetrics);

        mLibraryPath = getLibraryPath(mApplication);
        mDocumentPath = getDocumentPath(mApplication);
        mCachePath = getCachePath(mApplication);

        // The device ID and type are stored in the default preferences so they stay the same
        // across launches; each is built only when no stored value exists.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mApplication);

        SharedPreferences.Editor editor = pref.edit();
        mDeviceID = pref.getString("__device_id__", null);
        mDeviceID = (mDeviceID != null) ? mDeviceID : buildDeviceID(mApplication);
        // A stored ID equal to this one value is replaced by a freshly built ID, which is then
        // written back below.
        if (mDeviceID.equals("8b29c90fabffa60adbcd111aa4161f42")) { // Rebuild a known placeholder ID.
            mDeviceID = buildDeviceID(mApplication);
        }
        mDeviceType = pref.getString("__device_type__", null);
        mDeviceType = (mDeviceType != null) ? mDeviceType : buildDeviceType(mRealDisplayMetrics);
        // Both values are written on every start, even when unchanged; apply saves them
        // asynchronously.
        editor.putString("__device_id__", mDeviceID);
        editor.putString("__device_type__", mDeviceType);
        editor.apply();
    }

    /**
     * Combines the IMEI, the SIM serial and the Wi-Fi MAC into a UUID and hashes its text with
     * BKString.md5String. Any source that throws (for example, for lack of permission) or reports
     * nothing becomes "_". If both IMEI and MAC end up as "_", the UUID is built from ANDROID_ID
     * and the build serial instead.
     */
    private String buildDeviceID(Context context) {
        String imeiStr = null;
        String simSerialStr = null;
        try {
            /* IMEI and SIM Serial Number */
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imeiStr = telephony.getImei();
            simSerialStr = telephony.getSimSerialNumber();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String macStr = null;
        try {
            /* MAC Address */
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macStr = wifiInfo.getMacAddress();
            // A MAC of all zeros or 02:00:00:00:00:00 is the same on every device, so the wlan0
            // interface is read instead, but only when telephony gave neither an IMEI nor a SIM
            // serial.
            if (macStr.equals("02:00:00:00:00:00") || macStr.equals("00:00:00:00:00:00")) {
                if (imeiStr == null && simSerialStr == null) {
                    macStr = getMacAddressFromInterface();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        imeiStr = (imeiStr != null) ? imeiStr : "_";
        simSerialStr = (simSerialStr != null) ? simSerialStr : "_";
        macStr = (macStr != null) ? macStr : "_";

        // The most significant half comes from the MAC string's hash; the least significant half
        // is the IMEI hash shifted left 32 bits, OR-ed with the SIM serial hash.
        UUID uuid = new UUID(macStr.hashCode(), ((long)imeiStr.hashCode() << 32) | simSerialStr.hashCode());
        if (imeiStr.equals("_") && macStr.equals("_")) {
            // This fallback applies when neither IMEI nor MAC is available; a SecurityException
            // from Build.getSerial leaves the serial as "_".
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial = "_";
            try {
                serial = Build.getSerial();
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
            uuid = new UUID(androidID.hashCode(), serial.hashCode());
        }
        return BKString.md5String(uuid.toString());
    }

    /**
     * Scans the interfaces for one named wlan0 (in any case) and formats its hardware address as
     * colon-separated uppercase hex pairs; for example, bytes 0x0A and 0xFF give "0A:FF". Returns
     * null when no such interface exists or it has no hardware address.
     */
    private static String getMacAddressFromInterface() throws SocketException {
        List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaceList) {
            if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

            byte[] macBytes = intf.getHardwareAddress();
            if (macBytes == null) {
                return null;
            }

            StringBuilder result = new StringBuilder();
            for (byte macByte : macBytes) {
                result.append(String.format("%02X:", macByte));
            }
            // Drops the trailing colon left by the loop.
            if (result.length() > 0) {
                result.deleteCharAt(result.length() - 1);
            }
            return result.toString();
        }
        return null;
    }

    /**
     * Builds "android-" followed by four characters: a size letter, the letter of the nearest
     * aspect ratio, a literal '@' and a density letter. For example, a portrait 1080x1920 screen
     * at 320 dpi whose shorter side is under 5 inches gives "android-fh@x".
     */
    private String buildDeviceType(DisplayMetrics metrics) {
        // android-XXXX
        StringBuilder deviceType = new StringBuilder();
        deviceType.append("android");
        deviceType.append('-');

        char[] buffer = new char[4];

        double width = metrics.widthPixels;
        double height = metrics.heightPixels;
        // Takes the shorter of width and height in inches, each side divided by its own dpi; above
        // 5.0 gives 'p', otherwise 'f'.
        double diagonalSize = Math.min((double)(metrics.widthPixels / metrics.xdpi),
                (double)(metrics.heightPixels / metrics.ydpi));
        if (diagonalSize > 5.0) {
            buffer[0] = 'p';
        }
        else {
            buffer[0] = 'f';
        }

        {
            // pick the letter of the nearest aspect ratio
            char[] v = {'h', 'w', 'v', 'x'}; // h(0.5625) - 9v16, w(0.6) - 9v15, v(0.666666) - 2v3, x(0.75) - 3v4
            double[] ratios = {0.5625, 0.6, 0.6666666666666666, 0.75};
            // The ratio is width over height with no reordering, so a landscape screen (ratio
            // above 1) always gets 'x'. Because the comparison is strict, a tie keeps the earlier
            // letter. Example: 1200x1920 gives 0.625, whose nearest ratio is 0.6, so the letter is
            // 'w'.
            double aspectRatio = width / height;
            double difference = Double.MAX_VALUE;
            double x;
            for (int i = 0; i < v.length; i++) {
                x = Math.abs(aspectRatio - ratios[i]);
                if (difference > x) {
                    buffer[1] = v[i];
                    difference = x;
                    if (difference == 0.0) break;
                }
            }
        }

        buffer[2] = '@';

        // density letter
        int densityDpi = metrics.densityDpi;
        // Uses the standard density buckets: up to 160 dpi gives 'm', up to 240 gives 'h', up to
        // 320 gives 'x', and anything higher gives 'u'.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
            buffer[3] = 'm';
        else if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
            buffer[3] = 'h';
        else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
            buffer[3] = 'x';
        else
            buffer[3] = 'u';

        deviceType.append(new String(buffer));
        return deviceType.toString();
    }

    /**
     * Returns true when at least one installed activity resolves a VIEW intent for the URI.
     */
    public static boolean canOpenURL(Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        List<ResolveInfo> list = getApplication().getPackageManager().queryIntentActivities(intent, 0);
        return (list.size() > 0) ? true : false;
    }

    /**
     * Refreshes the cached metrics objects in place, so callers already holding them from
     * getDisplayMetrics or getRealDisplayMetrics see the new values; the stored device type is not
     * rebuilt.
     */
    public static void configureDisplayMetrics() {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(sInstance.mDisplayMetrics);
        display.getRealMetrics(sInstance.mRealDisplayMetrics);
    }

    /**
     * Uses the public no-argument constructor; any failure, such as an abstract class or a missing
     * constructor, returns null without logging.
     */
    public static Object createObjectForClass(Class clazz) {
        try {
            return clazz.newInstance();
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Falls back to "1.0.0" when the package lookup fails; getAppVersionCode below falls back to 0
     * in the same case.
     */
    public static String getAppVersion() {
        try {
            return getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }

    public static int getAppVersionCode() {
        try {
            return getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Application getApplication() {
        return sInstance.mApplication;
    }

    public static AssetManager getAssetManager() {
        return getApplication().getAssets();
    }

    private String getCachePath(Application application) {
        return application.getCacheDir().getPath();
    }

    /**
     * Joins the three parts with dots, so ("a", "b", "C") looks up "a.b.C"; returns null when no
     * such class loads.
     */
    public static Class getClassFromString(String moduleName, String parentName, String name) {
        String fullClassName = String.format("%s.%s.%s", moduleName, parentName, name);
        Class clazz = null;
        try {
            clazz = Class.forName(fullClassName);
        }
        catch (ClassNotFoundException e) {
        }
        return clazz;
    }

    public static ContentResolver getContentResolver() {
        return getApplication().getContentResolver();
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication());
    }

    /**
     * Scales 20 pixels at 320 dpi linearly with density, so 480 dpi gives 30 and 160 dpi gives 10.
     */
    public static float getDefaultTolerance() {
        DisplayMetrics dm = BaseKit.getDisplayMetrics();
        return (float)dm.densityDpi / 320.0f * 20.0f;
    }

    public static String getDeviceID() {
        return sInstance.mDeviceID;
    }

    public static String getDeviceType() {
        return sInstance.mDeviceType;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return sInstance.mDisplayMetrics;
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when external
     * storage is unavailable, so this path can equal the library path.
     */
    private String getDocumentPath(Application application) {
        File dir = application.getExternalFilesDir(null);
        if (dir == null) {
            dir = application.getFilesDir();
        }
        return dir.getPath();
    }

    private String getLibraryPath(Application application) {
        return application.getFilesDir().getPath();
    }

    public static String getLocalizedString(int resId, String comment) {
        return getResources().getString(resId);
    }

    public static Activity getMainActivity() {
        return sInstance.mMainActivity;
    }

    public static Window getMainWindow() {
        return sInstance.mMainActivity.getWindow();
    }

    public static int getMemoryClass() {
        return sInstance.mMemoryClass;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public static PackageManager getPackageManager() {
        return getApplication().getPackageManager();
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    public static String getPathForCacheDirectory() {
        return sInstance.mCachePath;
    }

    public static String getPathForDocumentDirectory() {
        return sInstance.mDocumentPath;
    }

    public static String getPathForLibraryDirectory() {
        return sInstance.mLibraryPath;
    }

    /**
     * Only builds the cache/tmp path; nothing here creates the directory.
     */
    public static String getPathForTemporaryDirectory() {
        return BKString.getStringByAppendingPathComponent(getPathForCacheDirectory(), "tmp");
    }

    public static DisplayMetrics getRealDisplayMetrics() {
        return sInstance.mRealDisplayMetrics;
    }

    public static Size getRealScreenSize() {
        DisplayMetrics metrics = BaseKit.getRealDisplayMetrics();
        return new Size((float) metrics.widthPixels, (float) metrics.heightPixels);
    }

    public static Resources getResources() {
        return getApplication().getResources();
    }

    public static int getRotation() {
        return ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Uses xdpi in portrait (width not greater than height) and ydpi otherwise, which in both
     * cases is the density along the screen's shorter side.
     */
    public static float getScreenDPI() {
        Size credentialScreenSize = BaseKit.getRealScreenSize();
        return (credentialScreenSize.width <= credentialScreenSize.height) ?
                getRealDisplayMetrics().xdpi : getRealDisplayMetrics().ydpi;
    }

    public static float getScreenEdgeBottom() {
        return 0.0f;
    }

    public static Size getScreenSize() {
        DisplayMetrics metrics = BaseKit.getDisplayMetrics();
        return new Size((float) metrics.widthPixels, (float) metrics.heightPixels);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; an identifier of 0 means it was
     * not found, and 20 dp converted to pixels is returned instead.
     */
    public static float getStatusBarHeight() {
        int resourceId = BaseKit.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return BaseKit.getResources().getDimensionPixelSize(resourceId);
        }
        return DisplayUtils.DP2PX(20.0f); // default: 20dp
    }

    public static Object getSystemService(String name) {
        return getApplication().getSystemService(name);
    }

    public static boolean isDebuggable() {
        return sInstance.mDebuggable;
    }
    /**
     * A launch intent proves the package is installed; packages with no launcher activity are
     * checked through getPackageInfo, where NameNotFoundException means not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = getApplication().getPackageManager();

        boolean appInstalled = false;
        if (pm.getLaunchIntentForPackage(packageName) != null) {
            appInstalled = true;
        }
        else {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                appInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                appInstalled = false;
            }
        }
        return appInstalled;
    }

    public static boolean isPhone() {
        DisplayMetrics metrics = BaseKit.getRealDisplayMetrics();
        float width = metrics.widthPixels, height = metrics.heightPixels;
        float dx = metrics.xdpi, dy = metrics.ydpi;
        // Computes the shorter side in inches from the real metrics; at most 4.7 counts as a
        // phone, and isTablet applies the opposite comparison. For example, 1080 px at 420 dpi is
        // about 2.6 inches, so the device is a phone. buildDeviceType splits at 5.0 instead, so a
        // shorter side between 4.7 and 5 counts as a tablet here but still gets 'f' in the device
        // type.
        float diagonalSize = Math.min(width / dx, height / dy);
        return (diagonalSize <= 4.7) ? true : false;
    }

    public static boolean isRotationLocked() {
        // A missing setting defaults to 0, which is reported as locked; a value of 1 means
        // auto-rotate is on.
        return (Settings.System.getInt(BaseKit.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0);
    }

    public static boolean isTablet() {
        DisplayMetrics metrics = BaseKit.getRealDisplayMetrics();
        float width = metrics.widthPixels, height = metrics.heightPixels;
        float dx = metrics.xdpi, dy = metrics.ydpi;
        float diagonalSize = Math.min(width / dx, height / dy);
        return (diagonalSize > 4.7) ? true : false;
    }

    /**
     * Finds a layout resource by name in the app's own package and inflates it with the main
     * activity as context and no parent; returns null when no layout has that name.
     */
    public static View loadFromXml(String layoutXML) {
        int layoutId = getResources().getIdentifier(layoutXML, "layout", getPackageName());
        if (layoutId > 0) {
            LayoutInflater inflater = LayoutInflater.from(getMainActivity());
            return inflater.inflate(layoutId, null);
        }
        return null;
    }

    /**
     * Invokes a public static no-argument method named loadFromXml on the given class; any
     * failure, including a missing method or a result that is not a View, is logged and yields
     * null.
     */
    public static View loadFromXmlForClass(Class clazz) {
        try {
            Method method = clazz.getMethod("loadFromXml");
            return (View)method.invoke(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from the Application context
     * rather than an Activity; a missing handler is logged, not thrown.
     */
    public static void openURL(Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getApplication().startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From the main thread, the block is posted to the main looper. From any other thread, it goes
     * to the shared BaseKit HandlerThread, so those blocks run one at a time on that thread rather
     * than on the caller's. The thread is created under the class lock so concurrent first calls
     * start only one.
     */
    public static void performBlockAfterDelay(long delayMillis, Runnable block) {
        Looper looper = Looper.getMainLooper();
        if (Looper.myLooper() != looper) {
            synchronized (BaseKit.class) {
                if (sLoopThread == null) {
                    sLoopThread = new HandlerThread("BaseKit");
                    sLoopThread.start();
                    ThreadUtils.waitUntilAlive(sLoopThread);
                }
            }
            looper = sLoopThread.getLooper();
        }
        Handler handler = new Handler(looper);
        handler.postDelayed(block, delayMillis);
    }

    /**
     * Requires setMainActivity to have run; runOnUiThread runs the block at once when already on
     * the UI thread and posts it otherwise.
     */
    public static void performBlockOnMainThread(Runnable block) {
        BaseKit.getMainActivity().runOnUiThread(block);
    }

    /**
     * The queue is created lazily under the class lock, while adding the block happens outside the
     * lock.
     */
    public static void performBlockInBackground(Runnable block) {
        synchronized (BaseKit.class) {
            if (sBackgroundQueue == null) {
                sBackgroundQueue = new OperationQueue();
            }
        }
        sBackgroundQueue.addOperation(block);
    }

    /**
     * Sends a message whose what is 0 and whose obj is the given object; the overload below sends
     * an empty message, also with what 0.
     */
    public static void performHandler(Handler handler, Object obj) {
        Message msg = new Message();
        msg.obj = obj;
        handler.sendMessage(msg);
    }
    public static void performHandler(Handler handler) {
        handler.sendEmptyMessage(0);
    }

    /**
     * Looks up a public method whose single parameter type is exactly the argument's runtime
     * class, so a method declared with a supertype or a primitive parameter (such as int for an
     * Integer argument) is not found. A null argument selects the no-argument method. Failures are
     * logged and return null, as does a void method.
     */
    public static Object performMethod(Object obj, String methodName, Object arg) {
        try {
            if (arg != null) {
                Method method = obj.getClass().getMethod(methodName, arg.getClass());
                return method.invoke(obj, arg);
            }
            else {
                Method method = obj.getClass().getMethod(methodName);
                return method.invoke(obj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Must run before anything that uses the main activity or its window.
     */
    public static void setMainActivity(Activity activity) {
        sInstance.mMainActivity = activity;
    }
}
