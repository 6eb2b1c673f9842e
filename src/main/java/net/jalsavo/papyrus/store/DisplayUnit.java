/*
 * Wraps one displayable entry: an identifier, type, owner and a string-keyed data map. Most
 * accessors read flags or text from that map, and most flags count as set only when the value is
 * exactly "yes". Two merge methods combine new data with the map, one letting the new values win
 * and one letting the existing values win. Both force "id" to the unit's identifier. getTransient
 * hands out one shared placeholder unit marked transient.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class DisplayUnit {
    /**
     * Replaced wholesale by appendDataDict, prependDataDict and updateDisplayUnit, so a reference
     * taken earlier keeps pointing to the old map.
     */
    private HashMap<String, Object> mDataDict;
    private String mIdentifier;
    private String mType;
    private String mOwner;
    private HashMap<String, Object> mEnvironment;
    private boolean mExtended;
    /**
     * Created on the first getTransient call, with no locking.
     */
    private static DisplayUnit sTransient;

    public DisplayUnit(String identifier, String type, String owner, HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mType = type;
        mOwner = owner;
        mDataDict = dataDict;
    }

    /**
     * Returns the same instance on every call after the first. Its map holds transient "yes", so
     * isTransient is true for it.
     */
    public static DisplayUnit getTransient() {
        if (sTransient == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.put("transient", "yes");
            sTransient = new DisplayUnit("__TRANSIENT__", "anonymous", "__UNKNOWN__", dataDict);
        }
        return sTransient;
    }

    /**
     * Only the exact string "yes" counts; any other value, or no value, gives false.
     */
    public boolean adultOnly() {
        String value = BKHashMap.getStringForKey(mDataDict, "adult-only");
        if (value != null && value.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * New values override existing ones, but "id" is always reset. Existing {title:"A"} plus
     * {title:"B", id:"x"} on unit "u1" gives {title:"B", id:"u1"}.
     */
    public void appendDataDict(HashMap<String, Object> dataDict) {
        HashMap<String, Object> mergedDict = new HashMap<String, Object>(BKHashMap.safeDictionary(mDataDict));

        mergedDict.putAll(dataDict);
        mergedDict.put("id", mIdentifier);
        mDataDict = mergedDict;
    }

    /**
     * Every keyword must match, each as a case-insensitive substring of some String value.
     * Non-string values are ignored. Keywords ["sea","blue"] match {title:"Blue Sea"}. An empty
     * keyword list returns true.
     */
    public boolean containsKeywords(ArrayList<String> keywords) {
        boolean ret = true;

        for (String keyword : keywords) {
            boolean contains = false;

            for (Object key : mDataDict.values()) {
                if (key instanceof String) {
                    String str = (String) key;
                    if (str.toLowerCase().contains(keyword.toLowerCase())) {
                        contains = true;
                    }
                }
            }

            if (!contains) {
                ret = false;
                // The first keyword with no match decides the result, so the remaining keywords
                // are skipped.
                break;
            }
        }

        return ret;
    }

    public boolean dataDownloadable() {
        String value = BKHashMap.getStringForKey(mDataDict, "data-downloadable");
        if (value != null && value.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * An explicit "cover" value wins. Otherwise the name is built from "item", or from the
     * identifier when "item" is missing, so item "b12" gives "b12_cover.jpg".
     */
    public String getCover() {
        String cover = BKHashMap.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            String item = BKHashMap.getStringForKey(mDataDict, "item");
            String prefix = (item != null) ? item : mIdentifier;
            cover = String.format("%s_cover.jpg", prefix);
        }
        return cover;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public HashMap<String, Object> getEnvironment() {
        return mEnvironment;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Falls back to "title", and returns null when neither key is present.
     */
    public String getNavibarTitle() {
        String navibarTitle = BKHashMap.getStringForKey(mDataDict, "navibar-title");
        if (navibarTitle == null) {
            navibarTitle = BKHashMap.getStringForKey(mDataDict, "title");
        }
        return navibarTitle;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getType() {
        return mType;
    }

    public boolean hasOwnNavibar() {
        String hasOwnNavibar = BKHashMap.getStringForKey(mDataDict, "has-own-navibar");
        if (hasOwnNavibar != null && hasOwnNavibar.equals("yes")) {
            return true;
        }
        return false;
    }

    public boolean hasOwnSbml() {
        String hasOwnSbml = BKHashMap.getStringForKey(mDataDict, "has-own-sbml");
        if (hasOwnSbml != null && hasOwnSbml.equals("yes")) {
            return true;
        }
        return false;
    }

    public boolean hasOwnTitle() {
        String hasOwnTitle = BKHashMap.getStringForKey(mDataDict, "has-own-title");
        if (hasOwnTitle != null && hasOwnTitle.equals("yes")) {
            return true;
        }
        return false;
    }

    public boolean hidesNavibar() {
        String hidesNavibar = BKHashMap.getStringForKey(mDataDict, "hides-navibar");
        if (hidesNavibar != null && hidesNavibar.equals("yes")) {
            return true;
        }
        return false;
    }

    public boolean hidesToolbar() {
        String hidesToolbar = BKHashMap.getStringForKey(mDataDict, "hides-toolbar");
        if (hidesToolbar != null && hidesToolbar.equals("yes")) {
            return true;
        }
        return false;
    }

    public boolean isExtended() {
        return mExtended;
    }

    public boolean isTransient() {
        String transient_ = BKHashMap.getStringForKey(mDataDict, "transient");
        if (transient_ != null && transient_.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * Existing values win over incoming ones, with "id" still forced. Existing {title:"A"} plus
     * {title:"B", genre:"g"} gives {title:"A", genre:"g", id:…}.
     */
    public void prependDataDict(HashMap<String, Object> dataDict) {
        HashMap<String, Object> mergedDict = new HashMap<String, Object>(dataDict);

        mergedDict.putAll(BKHashMap.safeDictionary(mDataDict));
        mergedDict.put("id", mIdentifier);
        mDataDict = mergedDict;
    }

    /**
     * The reverse default from the other flags: true unless the value is exactly "no".
     */
    public boolean selectable() {
        String selectable = BKHashMap.getStringForKey(mDataDict, "selectable");
        if (selectable != null && selectable.equals("no")) {
            return false;
        }
        return true;
    }

    public void setEnvironment(HashMap<String, Object> environment) {
        mEnvironment = environment;
    }

    public void setExtended(boolean extended) {
        mExtended = extended;
    }

    /**
     * Takes the other unit's type, owner and the same data map object, without copying it. The
     * identifier, environment and extended flag stay as they were.
     */
    public void updateDisplayUnit(DisplayUnit unit) {
        mType = unit.getType();
        mOwner = unit.getOwner();
        mDataDict = unit.getDataDict();
    }
}
