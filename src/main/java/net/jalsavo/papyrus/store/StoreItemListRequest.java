/*
 * A POST to "items" that sends a list of item identifiers under the "items" key and keeps the
 * caller's handler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemListRequest extends StoreDataRequest
{
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    ////////
    //
    // 初期化/解放
    //
    ////////

    public StoreItemListRequest(ArrayList<String> aIdentifiers, RunBlock aHandler) {
        mIdentifiers = aIdentifiers;
        mHandler = aHandler;

        setValueForKey("items", mIdentifiers);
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
        return "POST";
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    @Override
    public String getPathForURL() {
        // StoreItemQueryRequest uses this same path; the two differ only in their body, an
        // identifier list under "items" here versus a "query" map there.
        return "items";
    }
}
