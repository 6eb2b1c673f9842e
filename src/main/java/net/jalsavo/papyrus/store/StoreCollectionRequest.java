/*
 * Builds a GET request for a page of a named collection in one catalog and store. The range, an
 * optional category and an optional sort rule are written into the request's key-value parameters
 * at construction. The handler is only held and returned, not run here.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreCollectionRequest extends StoreDataRequest {
    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private Range mRange;
    private CatalogSortRule mSortRule;
    private String mStore;
    private RunBlock mHandler;
    /**
     * Maps the three known orders to their wire words. Any other value, including null, gives
     * null, and the constructor then leaves sortOrder out.
     */
    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        String value = null;
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            value = "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            value = "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            value = "random";
        }
        return value;
    }

    public StoreCollectionRequest(StoreCatalog catalog, String name, String category, Range range,
            CatalogSortRule sortRule, String store, RunBlock handler) {
        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mRange = range;
        mSortRule = sortRule;
        mStore = store;
        mHandler = handler;
        // Range must be non-null, since its location and length are read at once. Both are always
        // sent, for example location 20 and length 10.
        setValueForKey("location", mRange.location);
        setValueForKey("length", mRange.length);
        if (category != null) {
            setValueForKey("category", category);
        }
        if (sortRule != null) {
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            // The sortkey entry is written whenever a rule is given, while sortOrder is added only
            // when the order maps to a word.
            setValueForKey("sortkey", sortRule.sortKey);
            if (sortOrder != null)
                setValueForKey("sortOrder", sortOrder);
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
    public String getName() {
        return mName;
    }
    public String getPathForURL() {
        // For example, catalog identifier "main", store "google" and name "new" give
        // "collections/main.google/new".
        return String.format("collections/%s.%s/%s", mCatalog.getIdentifier(), mStore, mName);
    }
    public Range getRange() {
        return mRange;
    }
}
