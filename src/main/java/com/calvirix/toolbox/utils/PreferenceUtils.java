/*
 * Typed read and write access to the app's default SharedPreferences. Every accessor has a
 * string-resource overload that resolves the key through the context and delegates to the
 * string-key overload, so both forms reach the same entry. The one-argument getters supply fixed
 * defaults. Writes go through apply, and the preferences object is fetched once and cached, so
 * initialize must set the context before the first call.
 */
package com.calvirix.toolbox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

@SuppressWarnings("unused")
public class PreferenceUtils extends BaseUtils {
    public static boolean getBoolean(@StringRes int key) {
        // The resource id is resolved to its string on every call; the value is then read under
        // that string key.
        return getBoolean(getContext().getString(key));
    }

    public static float getFloat(@StringRes int key) {
        return getFloat(getContext().getString(key));
    }

    public static int getInt(@StringRes int key) {
        return getInt(getContext().getString(key));
    }

    public static long getLong(@StringRes int key) {
        return getLong(getContext().getString(key));
    }

    public static String getString(@StringRes int key) {
        // Goes straight to the (int, String) overload with a null default, which resolves the key
        // there.
        return getString(key, null);
    }

    public static void putBoolean(@StringRes int key, boolean value) {
        putBoolean(getContext().getString(key), value);
    }

    public static void putFloat(@StringRes int key, float value) {
        putFloat(getContext().getString(key), value);
    }

    public static void putInt(@StringRes int key, int value) {
        putInt(getContext().getString(key), value);
    }

    public static void putLong(@StringRes int key, long value) {
        putLong(getContext().getString(key), value);
    }

    public static void putString(@StringRes int key, String value) {
        putString(getContext().getString(key), value);
    }

    public static boolean getBoolean(@NonNull String key) {
        // A missing key reads as false, which cannot be told apart from a stored false.
        return getBoolean(key, false);
    }

    public static float getFloat(@NonNull String key) {
        // Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the most negative
        // one, so a missing key reads as that tiny positive number.
        return getFloat(key, Float.MIN_VALUE);
    }

    public static int getInt(@NonNull String key) {
        // A stored Integer.MIN_VALUE cannot be told apart from a missing key; the same holds for
        // Long.MIN_VALUE in getLong.
        return getInt(key, Integer.MIN_VALUE);
    }

    public static long getLong(@NonNull String key) {
        return getLong(key, Long.MIN_VALUE);
    }

    public static String getString(@NonNull String key) {
        return getString(key, null);
    }

    public static void putBoolean(@NonNull String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so no
        // success flag is returned.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putFloat(@NonNull String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }

    public static void putInt(@NonNull String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void putLong(@NonNull String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void putString(@NonNull String key, String value) {
        // Passing a null value to SharedPreferences putString removes the key rather than storing
        // null.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(@StringRes int key, boolean defValue) {
        return getBoolean(getContext().getString(key), defValue);
    }

    public static float getFloat(@StringRes int key, float defValue) {
        return getFloat(getContext().getString(key), defValue);
    }

    public static int getInt(@StringRes int key, int defValue) {
        return getInt(getContext().getString(key), defValue);
    }

    public static long getLong(@StringRes int key, long defValue) {
        return getLong(getContext().getString(key), defValue);
    }

    public static String getString(@StringRes int key, String defValue) {
        return getString(getContext().getString(key), defValue);
    }

    public static boolean getBoolean(@NonNull String key, boolean defValue) {
        // SharedPreferences getters throw ClassCastException when the key holds a value of another
        // type, so each key must always be read with the type it was written with.
        return getPreferences().getBoolean(key, defValue);
    }

    public static float getFloat(@NonNull String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    public static int getInt(@NonNull String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static long getLong(@NonNull String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static String getString(@NonNull String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void clear() {
        // Removes every key in the default preferences file, including keys written by code that
        // does not use this class.
        getPreferences().edit().clear().apply();
    }

    public static void initialize(Context context) {
        BaseUtils.initialize(context);
    }

    /**
     * Filled on the first getPreferences call and reused afterwards, so a later initialize with
     * another context does not change which preferences are used.
     */
    private static SharedPreferences sPreferences;
    private static SharedPreferences getPreferences() {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        return sPreferences;
    }
}
