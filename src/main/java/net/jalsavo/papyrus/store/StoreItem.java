/*
 * Holds one store item: an identifier fixed at construction, a title, a series list and a data
 * dictionary. Most properties are read from the dictionary by key on each call. updateWithItem
 * replaces everything but the identifier with another item's values, assigning its list and map
 * references rather than copying them. Two getters supply defaults: the cover falls back to a file
 * name built from the identifier, and the type falls back to "normal".
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.DateUtils;

public class StoreItem
{
    private String mIdentifier;
    private String mTitle;
    private ArrayList<String> mSeries;
    private HashMap<String,Object> mDataDict;

    //////
    //
    // 初期化/解放
    //
    //////

    public StoreItem(String aIdentifier, String aTitle, ArrayList<String> aSeries, HashMap<String,Object> aDataDict) {
        mIdentifier = aIdentifier;
        mTitle = aTitle;
        mSeries = aSeries;
        mDataDict = aDataDict;
    }

    //////
    //
    // Utility
    //
    //////

    public static boolean isItemIdentifier(String identifier) {
        // An identifier counts as an item only if splitting on "_" gives at least two parts and
        // the first part is exactly two characters that upper-casing leaves unchanged. Examples:
        // "AB_123" passes, while "ab_123" and "ABC_1" fail. "AB_" also fails, because split drops
        // the trailing empty part. A null identifier throws.
        String[] components = identifier.split("_");
        if (components.length > 1) {
            String prefix = components[0];
            String uprefix = prefix.toUpperCase();
            if (prefix.length() == 2 && prefix.equals(uprefix)) return true;
        }

        return false;
    }

    //////
    //
    // 変更
    //
    //////

    public void updateWithItem(StoreItem item) {
        mTitle = item.getTitle();
        mSeries = item.getSeries();
        mDataDict = item.getDataDict();
    }

    //////
    //
    // その他
    //
    //////

    public boolean adultOnly() {
        String value = BKHashMap.getStringForKey(mDataDict, "adult-only");
        // Only the exact value "yes" marks the item adult-only; any other value, or null, gives
        // false.
        return (value != null && value.equals("yes"));
    }

    public String getAuthor() {
        return BKHashMap.getStringForKey(mDataDict, "author");
    }

    public String getCover() {
        // Example: with no "cover" value and identifier "AB_1", the cover becomes
        // "AB_1_cover.jpg".
        String cover = BKHashMap.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            // デフォルトのカバーは識別子から
            cover = String.format("%s_cover.jpg", getIdentifier());
        }

        return cover;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public Uri getDownloadURL() {
        return BKHashMap.getURLForKey(mDataDict, "download-url");
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getNextItem() {
        return BKHashMap.getStringForKey(mDataDict, "next-item");
    }

    public String getPrevItem() {
        return BKHashMap.getStringForKey(mDataDict, "prev-item");
    }

    public Date getPublicationDate() {
        String value = BKHashMap.getStringForKey(mDataDict, "published-at");
        if (value != null) {
            // The stored string is parsed with the pattern yyyy-MM-dd; when no value is found,
            // null is returned without parsing.
            return DateUtils.getDateWithString(value, "yyyy-MM-dd");
        }

        return null;
    }

    public String getPublisher() {
        return BKHashMap.getStringForKey(mDataDict, "publisher");
    }

    public ArrayList<String> getSeries() {
        return mSeries;
    }

    public String getShortTitle() {
        return BKHashMap.getStringForKey(mDataDict, "short-title");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        String value = BKHashMap.getStringForKey(mDataDict, "type");
        // Both null and an empty string fall back to "normal".
        if (value==null || value.length()==0) value = "normal"; // 指定なければ normal
        return value;
    }

    public String getVersion() {
        return BKHashMap.getStringForKey(mDataDict, "version");
    }

    public boolean isDownloadable() {
        String type = BKHashMap.getStringForKey(mDataDict, "type");
        // An item is downloadable unless its type is exactly "external" and it has no download
        // URL; a null type always counts as downloadable.
        if (type == null || !type.equals("external") ||
                BKHashMap.getURLForKey(mDataDict, "download-url") != null) return true;

        return false;
    }

    public boolean isReverseDirection() {
        String direction = BKHashMap.getStringForKey(mDataDict, "page-direction");
        // Either "rtl" or "r2l" selects reverse direction; any other value, or null, gives false.
        if (direction != null && (direction.equals("rtl") || direction.equals("r2l"))) return true;
        else return false;
    }
}
