/*
 * Stores the reader's book preferences in the default SharedPreferences, under keys prefixed
 * "Book:". Each getter reads the current value with a fixed default, and each setter writes
 * through apply, which updates the in-memory value at once and saves it to disk in the background.
 * The class holds no state of its own, so the shared instance and any other instance see the same
 * values.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;

import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * PapyrusBookSettings
 */

public class PapyrusBookSettings {

    /**
     * The shared instance is created on the first call.
     */
    static public PapyrusBookSettings getSharedSettings() {
        if (sSharedSettings == null) {
            sSharedSettings = new PapyrusBookSettings();
        }
        return sSharedSettings;
    }

    static private PapyrusBookSettings sSharedSettings = null;

    public PapyrusBookSettings() {
        this.registerDefaults();
    }

    /**
     * Defaults are given in each getter, so nothing is written here.
     */
    private void registerDefaults() {
    }

    /**
     * Each key must always be stored with the same type, because SharedPreferences throws
     * ClassCastException when a value is read back as a different type.
     */
    private static final String THEME = "Book:theme";
    public String getTheme() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Defaults to "White", the same starting theme as PapyrusBookPopupView.
        return preferences.getString(THEME, "White");
    }
    public void setTheme(String value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putString(THEME, value);
        editor.apply();
    }

    private static final String TURN_EFFECT = "Book:turnEffect";
    public String getTurnEffect() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Defaults to "Slide" until a turn effect is saved.
        return preferences.getString(TURN_EFFECT, "Slide");
    }
    public void setTurnEffect(String value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putString(TURN_EFFECT, value);
        editor.apply();
    }

    private static final String FONT_SCALE = "Book:fontScale";
    public float getFontScale() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // 1.0 means the text is not scaled.
        return preferences.getFloat(FONT_SCALE, 1.0f);
    }
    public void setFontScale(float value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putFloat(FONT_SCALE, value);
        editor.apply();
    }

    private static final String BRIGHTNESS = "Book:brightness";
    public float getBrightness() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Defaults to full brightness, 1.0.
        return preferences.getFloat(BRIGHTNESS, 1.0f);
    }
    public void setBrightness(float value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putFloat(BRIGHTNESS, value);
        editor.apply();
    }

    private static final String ROTATE_LOCKED = "Book:rotateLocked";
    public boolean isRotateLocked() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Rotation is unlocked by default.
        return preferences.getBoolean(ROTATE_LOCKED, false);
    }
    public void setRotateLocked(boolean value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean(ROTATE_LOCKED, value);
        editor.apply();
    }

    private static final String AUTO_PAGE_TURN = "Book:autoPageTurn";
    public boolean isAutoPageTurn() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Automatic page turning is on by default.
        return preferences.getBoolean(AUTO_PAGE_TURN, true);
    }
    public void setAutoPageTurn(boolean value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean(AUTO_PAGE_TURN, value);
        editor.apply();
    }

    private static final String AUTO_SYNC = "Book:autoSync";
    public boolean isAutoSync() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Automatic sync is on by default.
        return preferences.getBoolean(AUTO_SYNC, true);
    }
    public void setAutoSync(boolean value) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean(AUTO_SYNC, value);
        // apply returns before the disk write finishes, but a read made right after it already
        // sees the new value.
        editor.apply();
    }
}
