/*
 * Keeps per-user preferences (passcode signature, storage limit, notification and screen-lock
 * flags) in the default SharedPreferences under keys prefixed "UserSettings:", seeded from the
 * "Preferences" dictionary of the matching AppSettings. Instances are shared per identifier
 * through a static map. getMainSettingsForIdentifier creates or reuses one and takes a reference,
 * and releaseMainSettings gives that reference back. didRelease drops the map entry and the
 * AppSettings reference. The constructor makes sure the base directory exists and registers
 * defaults before any getter can read them.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class UserSettings extends BKSingleInstance {

    // Private static variables
    private static HashMap<String, UserSettings> sMainSettings;

    // Protected instance variables
    protected SharedPreferences mUserDefaults;
    protected AppSettings mAppSettings;

    // Private instance variables
    private String mBasePath;
    private String mIdentifier;

    /**
     * Creates the base directory, including intermediate directories, when missing, then loads the
     * AppSettings for the same identifier.
     */
    public UserSettings(String basePath, String identifier) {
        this.mBasePath = basePath;
        this.mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        this.mUserDefaults = BaseKit.getDefaultPreferences();
        this.mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        // Must come after both fields are set, because registerDefaults reads the app defaults
        // from mAppSettings and writes through mUserDefaults.
        this.registerDefaults();
    }

    // Accessing the main settings

    public static UserSettings getMainSettings() {
        // A null identifier selects the shared "__MAIN__" entry.
        return UserSettings.getMainSettingsForIdentifier(null);
    }

    public static UserSettings getMainSettingsForIdentifier(String identifier) {
        if (sMainSettings == null) {
            sMainSettings = new HashMap<String, UserSettings>();
        }

        String key = (identifier != null) ? identifier : "__MAIN__";
        UserSettings mainSettings = sMainSettings.get(key);
        if (mainSettings == null) {
            // A null identifier gives <library>/Settings; any other identifier replaces that
            // component, e.g. "abc" gives <library>/abc, not a folder inside Settings.
            String rootDirectoryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(rootDirectoryPath, "Settings");
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(rootDirectoryPath, identifier);
            }
            mainSettings = new UserSettings(basePath, identifier);
            sMainSettings.put(key, mainSettings);
        }
        // Every lookup takes a reference, cache hits included, so each call should be paired with
        // releaseMainSettings.
        mainSettings.lockRef();

        return mainSettings;
    }

    public static void releaseMainSettings(UserSettings mainSettings) {
        mainSettings.unlockRef();
    }

    // Private methods

    private String getSignatureForPasscode(String passcode) {
        // The signature is the MD5 of "<deviceID>:<passcode>", so the same passcode produces a
        // different stored value on another device.
        String s = String.format("%s:%s", BaseKit.getDeviceID(), passcode);
        return BKString.md5String(s);
    }

    private void registerDefaults() {
        // Accessing the defaults from AppSettings
        HashMap<String, Object> appDefaults = this.mAppSettings.getDictionaryAtPath("Preferences");

        // Adding keys with user specific namespace
        HashMap<String, Object> userDefaults = new HashMap<String, Object>();
        // Copies each top-level app default into the "UserSettings:" namespace, e.g. "Passcode"
        // becomes "UserSettings:Passcode"; values that are nested dictionaries are skipped.
        Iterator<String> iterator = appDefaults.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String key2 = String.format("UserSettings:%s", key);

            Object obj = appDefaults.get(key);
            if (!(obj instanceof HashMap<?, ?>)) {
                userDefaults.put(key2, obj);
            }
        }

        // Registering default values
        SharedPreferences.Editor editor = this.mUserDefaults.edit();
        iterator = userDefaults.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys already present are left untouched, so values the user has changed survive
            // every construction.
            if (this.mUserDefaults.contains(key)) {
                continue;
            }
            Object value = userDefaults.get(key);
            // Only String, Boolean and Integer values are written; values of any other type are
            // dropped without notice.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (int) value);
            }
        }
        editor.apply();
    }

    // Public methods

    public void clearPasscode () {
        // Clearing passcode
        SharedPreferences.Editor editor = this.mUserDefaults.edit();
        editor.remove("UserSettings:Passcode");
        editor.apply();
    }

    @Override
    public void didRelease() {
        // Handling the super class's didRelease method first.
        super.didRelease();

        // Releasing properties
        AppSettings.releaseMainSettings(this.mAppSettings);

        // Removing this object from the shared main settings.
        synchronized (sMainSettings) {
            // Rebuilds the same key that was used when caching, so an instance created with a null
            // identifier removes the "__MAIN__" entry.
            String key = (this.mIdentifier != null) ? this.mIdentifier : "__MAIN__";
            sMainSettings.remove(key);
        }
    }

    public String getBasePath() {
        return this.mBasePath;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    public int getMaximumStorageSize() {
        // Returns 0 when neither the user nor the app defaults supplied a value.
        return this.mUserDefaults.getInt("UserSettings:MaximumStorageSize", 0);
    }

    public boolean hasPasscode() {
        // Any stored signature counts as a passcode, whatever its content.
        return (this.mUserDefaults.getString("UserSettings:Passcode", null) != null);
    }

    public boolean isRemoteNotificationEnabled() {
        return this.mUserDefaults.getBoolean("UserSettings:RemoteNotificationEnabled", true);
    }

    public boolean isRightPasscode(String passcode) {
        String signature = getSignatureForPasscode(passcode);
        String savedSignature = this.mUserDefaults.getString("UserSettings:Passcode", null);
        // Compares signatures, not raw text; with nothing saved, equals against null yields false.
        return (signature.equals(savedSignature)) ? true : false;
    }

    public boolean isScreenLockerEnabled() {
        return this.mUserDefaults.getBoolean("UserSettings:ScreenLockerEnabled", false);
    }

    public void setMaximumStorageSize(int value) {
        SharedPreferences.Editor editor = this.mUserDefaults.edit();
        editor.putInt("UserSettings:MaximumStorageSize", value);
        editor.apply();
    }

    public void setPasscode(String passcode) {
        SharedPreferences.Editor editor = this.mUserDefaults.edit();
        String signature = getSignatureForPasscode(passcode);
        // Stores only the signature; the passcode text itself is not written.
        editor.putString("UserSettings:Passcode", signature);
        editor.apply();
    }

    public void setRemoteNotificationEnabled(boolean flag) {
        SharedPreferences.Editor editor = this.mUserDefaults.edit();
        editor.putBoolean("UserSettings:RemoteNotificationEnabled", flag);
        editor.apply();
    }

    public void setScreenLockerEnabled(boolean flag) {
        SharedPreferences.Editor editor = this.mUserDefaults.edit();
        editor.putBoolean("UserSettings:ScreenLockerEnabled", flag);
        editor.apply();
    }
}
