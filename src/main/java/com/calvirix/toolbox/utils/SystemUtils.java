/*
 * Static accessors for device identifiers, matching activities, screen brightness and the Wi-Fi
 * and Bluetooth switches, all reached through system services of the context set by initialize.
 * The telephony getters and getSerial are annotated as needing READ_PHONE_STATE with the lint
 * check suppressed, so callers must hold that permission themselves. The telephony and Wi-Fi
 * lookups return null when the service is unavailable.
 */
package com.calvirix.toolbox.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresPermission;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class SystemUtils extends BaseUtils {
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the device exposes no telephony service; getImei, getMeid and
        // getSubscriberId follow the same pattern.
        return telephonyManager != null ? telephonyManager.getDeviceId() : null;
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getImei() : null;
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddressWithWifi() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Uppercased to match the colon-separated uppercase form built by getMacAddressWithWlan0.
        return wifiManager != null ? wifiManager.getConnectionInfo().getMacAddress().toUpperCase() : null;
    }

    @SuppressWarnings({"ConstantConditions", "ToArrayCallWithZeroLengthArrayArgument"})
    public static String getMacAddressWithWlan0() throws SocketException {
        @SuppressLint("HardwareIds") String address = null;

        // Enumerates every network interface; a failure while listing them surfaces as the
        // declared SocketException.
        List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface iface : networkInterfaces) {
            // The name is matched ignoring case, and the break after the first match means only
            // that interface is read.
            if (iface.getName().equalsIgnoreCase("wlan0")) {
                byte[] bytes = iface.getHardwareAddress();
                // An interface without a hardware address gives an empty string, while having no
                // wlan0 interface at all gives null.
                if (bytes == null) return "";

                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < bytes.length; ++i) {
                    // Each byte is masked to 0–255 and written as two lowercase hex digits
                    // followed by a colon. For example, bytes 0x0A and 0xFF build "0a:ff:", which
                    // becomes "0A:FF" after the trailing colon is dropped and the text is
                    // uppercased.
                    builder.append(String.format("%02x", bytes[i] & 0xFF)).append(":");
                }

                // A zero-length address leaves the builder empty, so there is no trailing colon to
                // remove.
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }

                address = builder.toString().toUpperCase();
                break;
            }
        }

        return address;
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getMeid() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getMeid() : null;
    }

    @SuppressWarnings("SameParameterValue")
    public static List<ResolveInfo> getPackageInfos(String action, String category) {
        Intent intent = new Intent(action);
        // Only activities whose filters declare both this action and this category match the
        // intent.
        intent.addCategory(category);

        PackageManager pm = getContext().getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that also accept CATEGORY_DEFAULT.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfoList;
    }

    public static int getScreenBrightness() {
        try {
            return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // -1 stands for a brightness setting that does not exist.
            return -1;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getSerial() {
        return Build.getSerial();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public static String getSubscriberId() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getSubscriberId() : null;
    }

    public static List<WifiConfiguration> getWifiConfigurations() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null ? wifiManager.getConfiguredNetworks() : null;
    }

    public static void initialize(Context context) {
        BaseUtils.initialize(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo info = cm.getActiveNetworkInfo();
        // Checks only isConnected, unlike NetworkUtils.getActiveNetworkType, which also requires
        // isAvailable.
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // The adapter is toggled only when its state differs from the request. The enable or
        // disable result is not returned.
        if (enabled && !adapter.isEnabled()) {
            adapter.enable();
        } else if (!enabled && adapter.isEnabled()) {
            adapter.disable();
        }
    }

    public static void setScreenBrightness(int brightness) {
        // Clamps the value into 1..255. For example, 0 becomes 1, 300 becomes 255 and 128 passes
        // unchanged.
        int constrained = Math.min(Math.max(brightness, 1), 255);

        Settings.System.putInt(getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                constrained);
    }

    public static boolean setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns false when no WifiManager is available; otherwise returns the result of the
        // setWifiEnabled request.
        return wifiManager != null && wifiManager.setWifiEnabled(enabled);
    }
}
