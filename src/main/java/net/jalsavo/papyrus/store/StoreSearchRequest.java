package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * GET request for one page of the units of a named showcase or collection ("showcases" or
 * "collections") that match a keyword, optionally filtered by category and sorted. The answer
 * lists the units under the kind and the name, as a showcase or collection page does.
 */
public class StoreSearchRequest extends StoreDataRequest {
    private String mKind;
    private StoreCatalog mCatalog;
    private String mName;
    private String mKeyword;
    private String mCategory;
    private Range mRange;
    private String mStore;
    private RunBlock mHandler;

    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }
        return null;
    }

    public StoreSearchRequest(String kind, StoreCatalog catalog, String name, String keyword, String category, Range range,
            CatalogSortRule sortRule, String store, RunBlock handler) {
        mKind = kind;
        mCatalog = catalog;
        mName = name;
        mKeyword = keyword;
        mCategory = category;
        mRange = range;
        mStore = store;
        mHandler = handler;
        setValueForKey("keyword", keyword);
        setValueForKey("location", range.location);
        setValueForKey("length", range.length);
        if (category != null) {
            setValueForKey("category", category);
        }
        if (sortRule != null) {
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            setValueForKey("sortkey", sortRule.sortKey);
            if (sortOrder != null) {
                setValueForKey("sortOrder", sortOrder);
            }
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }
    public String getCategory() {
        return mCategory;
    }
    public RunBlock getHandler() {
        return mHandler;
    }
    public String getHttpMethod() {
        return "GET";
    }
    public String getKeyword() {
        return mKeyword;
    }
    /**
     * "showcases" or "collections".
     */
    public String getKind() {
        return mKind;
    }
    public String getName() {
        return mName;
    }
    public String getPathForURL() {
        // For example, kind "showcases", catalog identifier "main", store "google" and name "new"
        // give "showcases/main.google/new/search".
        return String.format("%s/%s.%s/%s/search", mKind, mCatalog.getIdentifier(), mStore, mName);
    }
    public Range getRange() {
        return mRange;
    }
}
