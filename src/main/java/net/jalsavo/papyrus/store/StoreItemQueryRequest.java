/*
 * A POST to "items" that looks items up by product identifier. The identifier goes inside a map
 * under the "query" key, not as a list of item identifiers.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreItemQueryRequest extends StoreDataRequest
{
    private String mProductIdentifier;
    private RunBlock mHandler;

    ////////
    //
    // 初期化/解放
    //
    ////////

    public StoreItemQueryRequest(String aProductIdentifier, RunBlock aHandler) {
        mProductIdentifier = aProductIdentifier;
        mHandler = aHandler;

        // { "product_id": "com.xxx.yyy.ZZZ" }
        HashMap<String,Object> dict = new HashMap<>();
        // A new map is built for each request, so no two requests share a query object; a null
        // product identifier is stored as a null value.
        dict.put("product_id", mProductIdentifier);
        setValueForKey("query", dict);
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

    @Override
    public String getPathForURL() {
        return "items";
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }
}
