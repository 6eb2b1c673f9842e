/*
 * Builds a GET request for one store showcase. The constructor keeps every argument in a field and
 * copies the range, an optional category and an optional sort rule into request values.
 * getPathForURL joins the catalog identifier, store and name into the URL path, and the getters
 * return the kept objects.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreShowcaseRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
	private Range mRange;
    private CatalogSortRule mSortRule;
    private String mStore;
    private RunBlock mHandler;
	
	public StoreShowcaseRequest(StoreCatalog catalog, String name, String category, Range range, CatalogSortRule sortRule, String store, RunBlock handler) {
		mCatalog = catalog;
        mName = name;
        mCategory = category;
		mRange = range;
        mSortRule = sortRule;
        mStore = store;
        mHandler = handler;
		// The range must not be null, because its location and length are read directly; both are
		// always sent, while category and sort values are sent only when present.
		setValueForKey("location",range.location);
		setValueForKey("length",range.length);
        if (category!=null) {
            setValueForKey("category",category);
        }
		if (sortRule!=null) {
            // The sort key is sent whenever a sort rule is given, but sortOrder is sent only if
            // the order maps to a string, so an unmapped order leaves the server's default in
            // place.
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
			setValueForKey("sortkey",sortRule.sortKey);
            if (sortOrder!=null) {
                setValueForKey("sortOrder",sortOrder);
            }
		}
	}

    /**
     * Maps the order enum to the string the request sends. Any value other than the three listed,
     * including null, yields null.
     */
    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder==StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder==StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder==StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }
        return null;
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

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getName() {
		return mName;
	}

    @Override
    public String getPathForURL() {
        // With catalog identifier "books", store "google" and name "new", this gives
        // "showcases/books.google/new".
        return String.format("showcases/%s.%s/%s", mCatalog.getIdentifier(), mStore, mName);
    }

	public Range getRange() {
		return mRange;
	}
	
}
