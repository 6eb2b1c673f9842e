/*
 * Serves app settings per identifier by layering an optional auxiliary dictionary, parsed from the
 * catalog resource "settings.bon", over the shared PapyrusSettings. It also decrypts base64
 * strings with a key hashed from the identifier. Instances are cached in a static map keyed by
 * identifier, or "__MAIN__" for null. Each getMainSettingsForIdentifier call adds a reference with
 * lockRef, and releaseMainSettings drops it. didRelease removes the instance from the cache, so a
 * later request builds a fresh one. Typed getters lock on the instance and consult the auxiliary
 * layer before the shared one.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusEncryptedData;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class AppSettings extends BKSingleInstance {
    /**
     * Created lazily on first lookup; a null identifier is stored under "__MAIN__", the same key
     * didRelease computes.
     */
    private static HashMap<String, AppSettings> sMainSettings;
    private String mBasePath;
    private String mIdentifier;
    protected PapyrusSettings mSettings;
    protected PapyrusSettings mAuxiliary;
    /**
     * MD5 digest built by getCipherKey, used only by getDecryptedStringAtPath.
     */
    protected byte[] mCipherKey;

    ////////////////////////////////////////////////////////////
    public boolean getBoolValueAtPath(String keyPath)
    {
        boolean value;
        
        synchronized(this) {
            // The auxiliary layer wins whenever the key exists there, even if its value is false
            // or zero; only keys absent from it fall through to the shared settings.
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(keyPath) != null)
                value = mAuxiliary.getBoolValueAtPath(keyPath);
            else
                value = mSettings.getBoolValueAtPath(keyPath);
        }
        return value;
    }

    public float getFloatValueAtPath(String keyPath)
    {
        float value;
        
        synchronized(this) {
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(keyPath) != null)
                value = mAuxiliary.getFloatValueAtPath(keyPath);
            else
                value = mSettings.getFloatValueAtPath(keyPath);
        }
        return value;
    }

    public int getIntValueAtPath(String keyPath)
    {
        int value;
        
        synchronized(this) {
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(keyPath) != null)
                value = mAuxiliary.getIntValueAtPath(keyPath);
            else
                value = mSettings.getIntValueAtPath(keyPath);
        }
        return value;
    }

    public boolean getBoolValueAtPath(String keyPath, boolean defaultValue)
    {
        boolean value;
        
        synchronized(this) {
            // A key present in the auxiliary layer takes its value or the default from there; the
            // shared settings' own value is then never consulted.
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(keyPath) != null)
                value = mAuxiliary.getBoolValueAtPath(keyPath, defaultValue);
            else
                value = mSettings.getBoolValueAtPath(keyPath, defaultValue);
        }
        return value;
    }
    
    public float getFloatValueAtPath(String keyPath, float defaultValue)
    {
        float value;
        
        synchronized(this) {
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(keyPath) != null)
                value = mAuxiliary.getFloatValueAtPath(keyPath, defaultValue);
            else
                value = mSettings.getFloatValueAtPath(keyPath, defaultValue);
        }
        return value;
    }
    
    public int getIntValueAtPath(String keyPath, int defaultValue)
    {
        int value;
        
        synchronized(this) {
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(keyPath) != null)
                value = mAuxiliary.getIntValueAtPath(keyPath, defaultValue);
            else
                value = mSettings.getIntValueAtPath(keyPath, defaultValue);
        }
        return value;
    }
    
    ////////////////////////////////////////////////////////////
    public AppSettings(String basePath, String identifier)
    {
        super();
        
        this.mBasePath = basePath;
        this.mIdentifier = identifier;
        // The base directory is ensured up front, so the path returned by getBasePath exists once
        // construction finishes.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        // These steps must come after mIdentifier is set, because getAuxiliarySettings and
        // getCipherKey both read it.
        this.mSettings = PapyrusSettings.getSharedSettings();
        this.mAuxiliary = getAuxiliarySettings();
        this.mCipherKey = getCipherKey();
    }

    @SuppressWarnings("unchecked")
    private PapyrusSettings getAuxiliarySettings()
    {
        PapyrusSettings auxiliary = null;

        PapyrusCatalog catalog = getCatalogForIdentifier(mIdentifier);
        // A null path means no auxiliary layer: mAuxiliary stays null and every getter reads only
        // the shared settings.
        String filePath = catalog.getResourcePathWithName("settings.bon");
        if (filePath != null) {
            // The cast assumes the file's top level is a JSON object; a null parse result also
            // leaves the auxiliary layer unset.
            HashMap<String, Object> attributes = (HashMap<String, Object>) BKJsonParser.parseContentsOfFile(filePath);
            if (attributes != null) {
                auxiliary = new PapyrusSettings(attributes);
            }
        }
        return auxiliary;
    }

    private PapyrusCatalog getCatalogForIdentifier(String identifier)
    {
        String resourceName;
        PapyrusCatalog catalog;

        // For example, identifier "Reader" gives "Reader.MainApp" and null gives "MainApp".
        if (identifier != null)
            resourceName = String.format("%s.MainApp", identifier);
        else
            resourceName = "MainApp";

        catalog = new PapyrusCatalog(resourceName);
        return catalog;
    }

    private byte[] getCipherKey()
    {
        BKHash hash;
        String token = mIdentifier;

        hash = new BKHash(BKHash.BKHashAlgorithm.MD5);
        // With no identifier, the key is derived from the app ID, so the main settings get an
        // app-specific key.
        if (token == null) {
            PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
            token = appInfo.getAppID();
        }
        // If both the identifier and the app ID are null, nothing is hashed and the digest of no
        // input becomes the key.
        if (token != null) {
            // The reversed token is hashed first and then the token itself; for "abc" the input is
            // "cba" followed by "abc".
            hash.updateString(BKString.getReversedString(token));
            hash.updateString(token);
        }
        return hash.digest();
    }

    ////////////////////////////////////////////////////////////
    public static AppSettings getMainSettings()
    {
        return getMainSettingsForIdentifier(null);
    }

    public static AppSettings getMainSettingsForIdentifier(String identifier)
    {
        String basePath;
        AppSettings settings;
        
        if (sMainSettings == null)
            sMainSettings = new HashMap<>();

        // Null maps to "__MAIN__" so the main settings occupy one cache slot, separate from any
        // named identifier.
        String key = (identifier != null) ? identifier : "__MAIN__";
        settings = sMainSettings.get(key);
        if (settings == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            // The base path is the library directory plus the identifier, or plus "AppSettings"
            // for the main settings.
            if (identifier != null) {
                String name = identifier;
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, name);
            } else {
                String name = "AppSettings";
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, name);
            }
            settings = new AppSettings(basePath, identifier);
            sMainSettings.put(key, settings);
        }
        // A reference is added on every call, cache hits included; each call must be balanced by
        // releaseMainSettings.
        settings.lockRef();
        return settings;
    }

    public static void releaseMainSettings(AppSettings settings) {
        settings.unlockRef();
    }

    @Override
    public void didRelease()
    {
        super.didRelease();

        // The entry is dropped, so the next getMainSettingsForIdentifier for this key constructs
        // and caches a new instance.
        synchronized(sMainSettings) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainSettings.remove(key);
        }
    }

    ////////////////////////////////////////////////////////////
    public ArrayList<Object> getArrayAtPath(String keyPath)
    {
        ArrayList<Object> array = null;
        
        synchronized(this) {
            // Unlike the primitive getters, this falls back whenever the auxiliary layer returns
            // null, whether the key is missing or holds a non-array.
            if (mAuxiliary != null)
                array = mAuxiliary.getArrayAtPath(keyPath);
            if (array == null)
                array = mSettings.getArrayAtPath(keyPath);
        }
        return array;
    }
    
    public String getBasePath()
    {
        return mBasePath;
    }
    
    public String getDecryptedStringAtPath(String keyPath)
    {
        // The encrypted text is looked up through the same layered lookup. It is base64-decoded
        // and decrypted with mCipherKey, so a different identifier yields a different key. The
        // result is null if the key is absent or decryption returns null.
        String encrypted = getStringAtPath(keyPath);
        ArrayList<Byte> decrypted;
        
        if (encrypted != null) {
            decrypted = PapyrusEncryptedData.getDataWithBase64String(encrypted, mCipherKey);
            if (decrypted != null) {
                String string = BKString.getStringWithByteArray(decrypted);
                return string;
            }
        }
        return null;
    }
    
    public HashMap<String, Object> getDictionaryAtPath(String keyPath)
    {
        HashMap<String, Object> dictionary;
        
        synchronized(this) {
            dictionary = null;
            if (mAuxiliary != null)
                dictionary = mAuxiliary.getDictionaryAtPath(keyPath);
            // As with arrays, a null from the auxiliary layer, missing or of another type, defers
            // to the shared settings.
            if (dictionary == null)
                dictionary = mSettings.getDictionaryAtPath(keyPath);
        }
        return dictionary;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }
    
    public String getStringAtPath(String keyPath)
    {
        String value;

        synchronized(this) {
            value = null;
            if (mAuxiliary != null)
                value = mAuxiliary.getStringAtPath(keyPath);
            // A null auxiliary result falls through, so the shared settings supply any string the
            // auxiliary file lacks.
            if (value == null)
                value = mSettings.getStringAtPath(keyPath);
        }
        return value;
    }
}
