/*
 * A POST file request that downloads an item through "items/<identifier>/download". It sends the
 * item's identifier, the given item type and, when the item has one, its download URL as a string.
 * Its setFilename does nothing, so the path given by setPath is never renamed.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

public class StoreItemFileRequest extends StoreFileRequest
{
    private final StoreItem mItem;

    //////
    //
    // 初期化/解放
    //
    //////

    public StoreItemFileRequest(StoreItem aItem, String aItemType) {
        super();

        mItem = aItem;
        setValueForKey("item", mItem.getIdentifier());
        setValueForKey("item_type", aItemType);

        Uri downloadURL = mItem.getDownloadURL();
        if (downloadURL != null) {
            setValueForKey("url", downloadURL.toString());
        }
    }

    //////
    //
    // getter
    //
    //////

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public StoreItem getItem() {
        return mItem;
    }

    @Override
    public String getPathForURL() {
        return String.format("items/%s/download", mItem.getIdentifier());
    }

    // オーバーライドして何もしないようにする
    @Override
    public void setFilename(String filename) {}
}
