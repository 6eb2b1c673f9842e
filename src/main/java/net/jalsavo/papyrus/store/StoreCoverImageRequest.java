/*
 * Describes a POST request for one item's cover image, addressed as covers/ plus the identifier,
 * for example covers/abc123. The catalog is stored but not used in the path.
 */
package net.jalsavo.papyrus.store;

public class StoreCoverImageRequest extends StoreFileRequest {
    private String mIdentifier;
    private StoreCatalog mCatalog;

    public StoreCoverImageRequest(String identifier, StoreCatalog catalog) {
        mIdentifier = identifier;
        mCatalog = catalog;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }
    public String getHttpMethod() {
        return "POST";
    }
    public String getIdentifier() {
        return mIdentifier;
    }
    public String getPathForURL() {
        return String.format("covers/%s", mIdentifier);
    }
}
