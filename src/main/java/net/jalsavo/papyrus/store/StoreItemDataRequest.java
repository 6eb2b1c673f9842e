/*
 * A GET request for one item's data at "items/" plus the identifier, sending no parameters. The
 * caller's handler is only stored and returned by this class.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemDataRequest extends StoreDataRequest
{
    private String mIdentifier;
    private RunBlock mHandler;

    ////////
    //
    // 初期化/解放
    //
    ////////

    public StoreItemDataRequest(String aIdentifier, RunBlock aHandler) {
        mIdentifier = aIdentifier;
        mHandler = aHandler;
    }

    ////////
    //
    // getter
    //
    ////////

    public RunBlock getHandler() {
        return mHandler;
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
        return String.format("items/%s", mIdentifier);
    }
}
