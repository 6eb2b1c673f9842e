/*
 * Holds one notification: an identifier fixed at construction, plus a title and data dictionary.
 * The message is read from the dictionary's "message" key on each call.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreNotification
{
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    //////
    //
    // 初期化/解放
    //
    //////

    public StoreNotification(String aIdentifier, String aTitle, HashMap<String,Object> aDataDict) {
        mIdentifier = aIdentifier;
        mTitle = aTitle;
        mDataDict = aDataDict;
    }

    //////
    //
    // 変更
    //
    //////

    public void updateWithNotification(StoreNotification notification) {
        mTitle = notification.getTitle();
        // The title and map reference are taken from the other notification, while the identifier
        // is kept, so an update never changes which notification this is.
        mDataDict = notification.getDataDict();
    }

    //////
    //
    // その他
    //
    //////

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getMessage() {
        return BKHashMap.getStringForKey(mDataDict, "message");
    }

    public String getTitle() {
        return mTitle;
    }
}
