/*
 * Sends the whole purchase list as a PUT to the user's purchases path; each entry becomes a map
 * with product_id and a nested purchase_info holding receipt, type, store and optional timestamps.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class CloudPurchaseListRegisterRequest extends CloudDataRequest
{
    private HashMap<String, PurchaseInfo> mPurchaseList;

    public CloudPurchaseListRegisterRequest(HashMap<String, PurchaseInfo> purchaseList)
    {
        // Copies the caller's map so later changes to it do not alter this request or what
        // getPurchaseList returns.
        mPurchaseList = new HashMap<String, PurchaseInfo>(purchaseList);

        ArrayList<HashMap> purchases = new ArrayList<HashMap>();

        // Iteration follows HashMap order, so the order of the sent array is not fixed.
        for (String productId : mPurchaseList.keySet())
        {
            PurchaseInfo purchaseInfo = mPurchaseList.get(productId);

            HashMap purchase = new HashMap();
            HashMap info = new HashMap();

            info.put("receipt", purchaseInfo.getReceipt());
            info.put("type", purchaseInfo.getType());
            info.put("store", purchaseInfo.getStore());

            // Dates go out as whole seconds and are left out entirely when null instead of being
            // sent as null.
            if (purchaseInfo.getPurchaseDate() != null)
            {
                info.put("created_at", purchaseInfo.getPurchaseDate().getTime() / 1000);
            }
            if (purchaseInfo.getExpiredDate() != null)
            {
                info.put("expired_at", purchaseInfo.getExpiredDate().getTime() / 1000);
            }
            purchase.put("product_id", productId);
            purchase.put("purchase_info", info);

            purchases.add(purchase);
        }
        setValueForKey("purchases", purchases);
    }

    public String getHttpMethod()
    {
        return "PUT";
    }

    public String getPathForURL()
    {
        return String.format("%s/purchases", getUserID());
    }

    public HashMap<String, PurchaseInfo> getPurchaseList()
    {
        return mPurchaseList;
    }
}
