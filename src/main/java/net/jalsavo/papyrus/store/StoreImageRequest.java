/*
 * A POST file request for one named catalog image at "images/" plus the name. It sends the
 * catalog's name and the screen orientation as parameters.
 */
package net.jalsavo.papyrus.store;

public class StoreImageRequest extends StoreFileRequest
{
    private StoreCatalog mCatalog;
    private String mName;

    //////
    //
    // 初期化/解放
    //
    //////

    public StoreImageRequest(StoreCatalog aCatalog, String aName, boolean landscape, boolean fresh) {
        super();

        mCatalog = aCatalog;
        mName = aName;

        // The catalog must be non-null, since its app ID and name are read here.
        mFakeAppID = mCatalog.getAppID();
        setValueForKey("catalog_id", mCatalog.getName());
        // A true landscape flag sends "landscape", and false sends "portrait".
        setValueForKey("orientation", (landscape ? "landscape" : "portrait"));
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPathForURL() {
        return String.format("images/%s", mName);
    }
}
