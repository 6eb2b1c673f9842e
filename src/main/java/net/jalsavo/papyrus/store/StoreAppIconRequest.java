/*
 * Describes a GET file request for an app's icon at the path apps/<identifier>/icon. It keeps the
 * catalog passed in alongside the identifier.
 */
package net.jalsavo.papyrus.store;

public class StoreAppIconRequest extends StoreFileRequest {
    private String mIdentifier;
    private StoreCatalog mCatalog;

    public StoreAppIconRequest(String identifier, StoreCatalog catalog) {
        super();
        mIdentifier = identifier;
        mCatalog = catalog;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getPathForURL() {
        return  String.format("apps/%s/icon", mIdentifier);
    }

    /**
     * The empty body ignores any filename a caller passes, and the superclass implementation is
     * not called.
     */
    @Override
    public void setFilename(String filename) {
        // nop
    }
}
