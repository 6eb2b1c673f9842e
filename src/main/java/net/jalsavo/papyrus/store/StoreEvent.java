/*
 * Wraps an event's identifier, title and raw data map, and reads its messages, type, URL and
 * yes/no flags from that map by key on each call. A separate submit map can be attached with
 * setSubmitDict. updateWithEvent swaps in another event's title and data while keeping this
 * event's identifier and submit map.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreEvent {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;
    protected HashMap<String,Object> mSubmitDict;

    public StoreEvent(String identifier, String title, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }
    public String getDoneMessage() {
        return BKHashMap.getStringForKey(mDataDict,"done-message");
    }
    public String getFailMessage() {
        return BKHashMap.getStringForKey(mDataDict,"fail-message");
    }
    public String getIdentifier() {
        return mIdentifier;
    }
    public String getInfoMessage() {
        return BKHashMap.getStringForKey(mDataDict,"info-message");
    }
    public String getMessage() {
        return BKHashMap.getStringForKey(mDataDict,"message");
    }
    public HashMap<String,Object> getSubmitDict() {
        return mSubmitDict;
    }
    public String getSuccessMessage() {
        return BKHashMap.getStringForKey(mDataDict,"success-message");
    }
    public String getTitle() {
        return mTitle;
    }
    public String getType() {
        return BKHashMap.getStringForKey(mDataDict,"type");
    }
    public String getURL() {
        return BKHashMap.getStringForKey(mDataDict,"url");
    }
    /**
     * Only the exact string yes counts as true; a missing key, Yes or true gives false. The two
     * flags below follow the same rule.
     */
    public boolean isDuplicatable() {
        String value = BKHashMap.getStringForKey(mDataDict,"duplicatable");
        return value != null && value.equals("yes") ? true : false;
    }
    public boolean isLoginRequired() {
        String value = BKHashMap.getStringForKey(mDataDict,"login-required");
        return value != null && value.equals("yes") ? true : false;
    }
    public boolean isQuietMode() {
        String value = BKHashMap.getStringForKey(mDataDict,"quiet-mode");
        return value != null && value.equals("yes") ? true : false;
    }
    public void setSubmitDict(HashMap<String,Object> dict) {
        mSubmitDict = dict;
    }
    /**
     * Stores the other event's map reference rather than a copy, so later changes to that map show
     * here too.
     */
    public void updateWithEvent(StoreEvent event) {
        mTitle = event.getTitle();
        mDataDict = event.getDataDict();
    }
}
