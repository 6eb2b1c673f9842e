/*
 * Holds one membership: an identifier fixed at construction, plus a title and data dictionary that
 * updateWithMembership replaces with another membership's values.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

public class StoreMembership
{
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreMembership(String aIdentifier, String aTitle, HashMap<String,Object> aDataDict) {
        mIdentifier = aIdentifier;
        mTitle = aTitle;
        mDataDict = aDataDict;
    }

    //////
    //
    // 変更
    //
    //////

    public void updateWithMembership(StoreMembership membership) {
        mTitle = membership.getTitle();
        // The other membership's map reference is taken as is, so later changes made through
        // either object show in both.
        mDataDict = membership.getDataDict();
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
}
