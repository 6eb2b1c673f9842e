/*
 * Snapshots an object's non-empty property values into a map when constructed, then serves them as
 * action parameters, with the inherited extra map taking precedence on lookup.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusObjectActionParams extends PapyrusActionParams
{
    protected HashMap<String, Object> mDataDict;

    /**
     * Keys come from the object but values come from its view, so the object must already have a
     * PapyrusObjectView set; empty values are left out.
     */
    public PapyrusObjectActionParams(PapyrusObject object) {
        super();

        HashMap<String, String> dict = new HashMap<String, String>();
        PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

        for (String key : object.getProperties()) {
            String value = objectView.valueForProperty(key);
            if (value.length() > 0)
                dict.put(key, value);
        }

        mDataDict = new HashMap<String, Object>(dict);
    }

    @Override
    public ArrayList<String> getProperties() {
        // With a prefix set, only keys starting with it are kept; prefix map- keeps map-zoom but
        // not zoom-map.
        if (getPrefix() != null) {
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : mDataDict.keySet()) {
                if (key.indexOf(getPrefix()) == 0)
                    keys.add(key);
            }
            return keys;
        }
        return new ArrayList<String>(mDataDict.keySet());
    }

    @Override
    public String valueForProperty(String key) {
        // Extra values win over the object's data for the same key.
        key = getActualProperty(key);
        String value = BKHashMap.getStringForKey(mExtraDict, key);
        if (value != null)
            return value;
        return BKHashMap.getStringForKey(mDataDict, key);
    }
}
