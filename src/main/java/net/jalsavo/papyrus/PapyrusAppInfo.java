/*
 * Lazily loads the bundled AppInfo.json into one shared instance and offers typed lookups into its
 * nested maps by slash-separated path, such as "General/AppID". Each getter fetches the object at
 * the path and returns it only if it has the expected type; otherwise it returns null, false or
 * the given default.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAppInfo
{
    /**
     * Created by the first getSharedInfo call that finds the resource; while the resource is
     * missing, getSharedInfo returns null and tries again on the next call.
     */
    private static PapyrusAppInfo sSharedInfo;
    private HashMap<String,Object> mRootDict;

    public boolean getBoolValueAtPath(String path)
    {
        Object obj = BKHashMap.getObjectAtPath(mRootDict, path);
        // Only the exact string "yes" counts as true; "YES", "no" and any non-string value give
        // false.
        if (obj instanceof String)
            return (((String)obj).equals("yes"));
        else
            return false;
    }

    public String getStringAtPath(String path)
    {
        Object obj = BKHashMap.getObjectAtPath(mRootDict, path);
        if (obj instanceof String)
            return (String)obj;
        else
            return null;
    }

    public boolean getBoolValueAtPath(String path, boolean defaultValue)
    {
        Object obj = BKHashMap.getObjectAtPath(mRootDict, path);
        // A non-string value yields defaultValue, but a string other than "yes" still yields false
        // rather than the default.
        if (obj instanceof String)
            return (((String)obj).equals("yes"));
        else
            return defaultValue;
    }

    public String getStringAtPath(String path, String defaultValue)
    {
        Object obj = BKHashMap.getObjectAtPath(mRootDict, path);
        if (obj instanceof String)
            return (String)obj;
        else
            return defaultValue;
    }

    public PapyrusAppInfo(InputStream stream)
    {
        try {
            // A parse failure is only printed, and mRootDict stays null.
            mRootDict = (HashMap<String,Object>) BKJsonParser.parseStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PapyrusAppInfo getSharedInfo()
    {
        if (sSharedInfo == null) {
            InputStream stream = BKFileManager.getResourceStreamWithName("AppInfo.json");
            if (stream != null)
                sSharedInfo = new PapyrusAppInfo(stream);
        }
        return sSharedInfo;
    }

    public String getAppID()
    {
        return getStringAtPath("General/AppID");
    }

    public String getAppVersion()
    {
        // The version comes from BaseKit, not from the JSON.
        return BaseKit.getAppVersion();
    }

    public ArrayList<Object> getArrayAtPath(String path)
    {
        Object obj = BKHashMap.getObjectAtPath(mRootDict, path);
        if (obj instanceof ArrayList<?>)
            return (ArrayList<Object>)obj;
        else
            return null;
    }

    public HashMap<String,Object> getDictionaryAtPath(String path)
    {
        Object obj = BKHashMap.getObjectAtPath(mRootDict, path);
        if (obj instanceof HashMap<?,?>)
            return (HashMap<String,Object>)obj;
        else
            return null;
    }

    public String getFacebookAppID()
    {
        return "";
    }

}
