/*
 * Sends a catalog request with POST to "catalogs/<name>.<store>"; for example, catalog "main" and
 * store "web" give "catalogs/main.web". It copies the catalog's app ID into mFakeAppID and sends
 * "version" only when the catalog has one.
 */
package net.jalsavo.papyrus.store;

public class StoreCatalogFileRequest extends StoreFileRequest {
    private final StoreCatalog mCatalog;
    private final String mStore;

    public StoreCatalogFileRequest(StoreCatalog catalog, String store) {
        mCatalog = catalog;
        mStore = store;
        mFakeAppID = catalog.getAppID();
        if (catalog.getVersion() != null) {
            setValueForKey("version", catalog.getVersion());
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public void setFilename(String filename) {
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return String.format("catalogs/%s.%s", mCatalog.getName(), mStore);
    }
}
