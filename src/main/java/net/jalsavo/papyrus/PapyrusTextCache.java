/*
 * Keeps a process-wide map from key to text, reached through getSharedCache. Every read, write and
 * clear locks on the map, so threads can share one instance.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

public class PapyrusTextCache {
    private static PapyrusTextCache sSharedCache;

    /**
     * Creates the shared instance on first call; the method is synchronized on the class so that
     * concurrent first calls cannot create two instances.
     */
    public static synchronized PapyrusTextCache getSharedCache() {
        if (sSharedCache == null) {
            sSharedCache = new PapyrusTextCache();
        }

        return sSharedCache;
    }

    private HashMap<String, String> mTextDict;

    public PapyrusTextCache() {
        mTextDict = new HashMap<String, String>();
    }

    public void clear() {
        synchronized (mTextDict) {
            mTextDict.clear();
        }
    }

    public String getTextForKey(String key) {
        synchronized (mTextDict) {
            return mTextDict.get(key);
        }
    }

    public void setTextForKey(String key, String text) {
        synchronized (mTextDict) {
            mTextDict.put(key, text);
        }
    }
}
