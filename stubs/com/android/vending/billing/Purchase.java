// Stand-in for the purchase record of Google Play's in-app billing helper (not served here): the
// fields of a purchase's JSON and its signature. Only the members the code calls.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String	itemType;
	String	originalJson;
	String	signature;
	String	sku;
	long	purchaseTime;
	int		purchaseState;
	String	token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType()
	{
		return itemType;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public long getPurchaseTime()
	{
		return purchaseTime;
	}

	public String getSignature()
	{
		return signature;
	}

	public String getSku()
	{
		return sku;
	}

	public String getToken()
	{
		return token;
	}
}
