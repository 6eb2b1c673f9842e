/*
 * Holds one store series: an identifier and a title, plus a raw data map from which author, cover,
 * publication date, publisher and type are read on each call, with defaults for cover and type.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.DateUtils;

public class StoreSeries {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreSeries(String identifier,
                       String title,
                       HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public String getAuthor() {
        return BKHashMap.getStringForKey(mDataDict, "author");
    }

    public String getCover() {
        String cover = BKHashMap.getStringForKey(mDataDict, "cover");
        // With no "cover" entry the file name is built from the identifier, e.g. "s7" gives
        // "s7_cover.jpg".
        if (cover == null) {
            return String.format("%s_cover.jpg", mIdentifier);
        } else {
            return cover;
        }
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Date getPublicationDate() {
        String publishedAt = BKHashMap.getStringForKey(mDataDict, "published-at");
        // The "published-at" string is parsed by DateUtils with the "yyyy-MM-dd" pattern; null is
        // returned when the key is absent.
        if (publishedAt != null) {
            return DateUtils.getDateWithString(publishedAt, "yyyy-MM-dd");
        } else {
            return null;
        }
    }

    public String getPublisher() {
        return BKHashMap.getStringForKey(mDataDict, "publisher");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        String type = BKHashMap.getStringForKey(mDataDict, "type");
        // Falls back to "serial" when the map has no "type" entry.
        if (type != null) {
            return type;
        } else {
            return "serial";
        }
    }

    /**
     * Takes the other series' title and its data map reference, but keeps this identifier, so both
     * objects then share one map.
     */
    public void updateWithSeries(StoreSeries series) {
        mTitle = series.getTitle();

        mDataDict = series.getDataDict();
    }
}
