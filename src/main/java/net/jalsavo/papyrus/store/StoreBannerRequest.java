/*
 * Describes a GET request for a named banner set within a catalog, optionally narrowed by a
 * category. It holds the caller's response handler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreBannerRequest extends StoreDataRequest {
    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private RunBlock mHandler;

    public StoreBannerRequest(final StoreCatalog catalog, final String name, final String category, final RunBlock handler) {
        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mHandler = handler;
        // Category is only set when given, so a null category adds no category value to the
        // request.
        if (category != null) {
            setValueForKey("category", category);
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

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPathForURL() {
        // The catalog identifier is read at call time: catalog "main" and name "top" yield
        // "banners/main/top", and a null catalog throws NullPointerException here.
        return String.format("banners/%s/%s", mCatalog.getIdentifier(), mName);
    }
}
