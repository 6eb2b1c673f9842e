/*
 * Represents an ad by identifier and title. Further attributes are read from a loosely typed data
 * map through BKHashMap string lookups for the keys product, type and vendor. updateWithAd
 * refreshes the title and data from another instance but keeps this identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreAd {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreAd(String identifier, String title, HashMap<String,Object> dataDict) {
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

    public String getProduct() {
        return BKHashMap.getStringForKey(mDataDict, "product");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }

    public String getVendor() {
        return BKHashMap.getStringForKey(mDataDict, "vendor");
    }

    /**
     * An ad carries a reward exactly when its data names a product, read from the same key as
     * getProduct.
     */
    public boolean hasReward() {
        return (BKHashMap.getStringForKey(mDataDict, "product") != null);
    }

    public void updateWithAd(StoreAd another) {
        this.mTitle = another.getTitle();
        // The other ad's map is shared by reference, so later changes to it show through this ad
        // as well.
        this.mDataDict = another.getDataDict();
    }
}
