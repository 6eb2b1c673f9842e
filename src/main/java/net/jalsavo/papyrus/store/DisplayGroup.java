/*
 * Combines the display units of one page and flattens their data maps into a single dictionary.
 * Each key is tagged with the unit's 1-based position when more than one unit fits on a page. The
 * identifier and owner come from the first unit.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayGroup {
    protected ArrayList<DisplayUnit> mDisplayUnits;
    protected int mCountPerPage;
    /**
     * Null until setDisplayUnits runs, so getDataDict returns null before then.
     */
    private HashMap<String, Object> mDataDict;

    public DisplayGroup(int countPerPage) {
        mDisplayUnits = new ArrayList<DisplayUnit>();
        mCountPerPage = countPerPage;
    }

    /**
     * With countPerPage 3 and units A{title:"x"} and B{title:"y"}, the result is
     * {"title[1]":"x","title[2]":"y"}. With countPerPage 1, keys keep their names, so a later
     * unit's key replaces an earlier unit's.
     */
    private void buildDataDict() {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        int pos = 0;
        String key;
        Object data;
        DisplayUnit unit;

        for (DisplayUnit unitItem : mDisplayUnits) {
            unit = unitItem;

            for (String slotKey : unit.getDataDict().keySet()) {
                data = unit.getDataDict().get(slotKey);
                // countPerPage only decides whether suffixes are added; it does not limit how many
                // units are read.
                key = mCountPerPage > 1 ? String.format("%s[%d]", slotKey, pos + 1) : slotKey;
                dataDict.put(key, data);
            }

            pos++;
        }

        mDataDict = new HashMap<String, Object>(dataDict);
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public String getIdentifier() {
        if (mDisplayUnits.size() > 0) {
            DisplayUnit unit = mDisplayUnits.get(0);
            return unit.getIdentifier();
        }
        return null;
    }

    public String getOwner() {
        if (mDisplayUnits.size() > 0) {
            DisplayUnit unit = mDisplayUnits.get(0);
            return unit.getOwner();
        }
        return null;
    }

    /**
     * Copies the entries into this group's own list. The dictionary reflects the units' data maps
     * as they are at this call and is rebuilt only on the next call.
     */
    public void setDisplayUnits(ArrayList<DisplayUnit> displayUnits) {
        mDisplayUnits.clear();
        mDisplayUnits.addAll(displayUnits);
        buildDataDict();
    }
}
