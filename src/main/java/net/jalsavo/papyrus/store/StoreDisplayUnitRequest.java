/*
 * Builds a GET request for one display unit of a catalog in a given store. It copies the catalog's
 * app ID into the inherited mFakeAppID field and holds the handler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreDisplayUnitRequest extends StoreDataRequest {
    private String mIdentifier;
    private StoreCatalog mCatalog;
    private String mStore;
    private RunBlock mHandler;

    public StoreDisplayUnitRequest(String identifier, StoreCatalog catalog, String store, RunBlock handler) {
        mIdentifier = identifier;
        mCatalog = catalog;
        mStore = store;
        mFakeAppID = catalog.getAppID();
        mHandler = handler;
        // Any identifier containing p_ anywhere is upper-cased whole, so ab_p_x becomes AB_P_X, in
        // both the path and getIdentifier.
        if (mIdentifier.contains("p_")) {
            mIdentifier = mIdentifier.toUpperCase();
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }
    public RunBlock getHandler() {
        return mHandler;
    }
    public String getHttpMethod() {
        return "GET";
    }
    public String getIdentifier() {
        return mIdentifier;
    }
    public String getPathForURL() {
        // Uses the catalog's name, not its identifier, giving for example
        // catalogs/main.google/P_1.
        return String.format("catalogs/%s.%s/%s", mCatalog.getName(), mStore, mIdentifier);
    }
    public String getStore() {
        return mStore;
    }
}
