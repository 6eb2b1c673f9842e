/*
 * Represents an app by identifier and title, with yes/no flags read from a data map. updateWithApp
 * takes the title and data map from another instance, sharing the map by reference, and keeps this
 * identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreApp {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreApp(String identifier, String title, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isMaster() {
        String flag = BKHashMap.getStringForKey(mDataDict, "master");
        // Only the exact string "yes" counts: a null lookup, "Yes" or "true" all give false.
        return (flag != null && flag.equals("yes"));
    }

    public boolean isPrivate() {
        String flag = BKHashMap.getStringForKey(mDataDict, "private");
        // Same exact "yes" rule as isMaster, applied to the private key.
        return (flag != null && flag.equals("yes"));
    }

    public void updateWithApp(StoreApp another) {
        this.mTitle = another.getTitle();
        this.mDataDict = another.getDataDict();
    }
}
