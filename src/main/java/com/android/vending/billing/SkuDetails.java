/*
 * Parses one product listing from a JSON string into plain string fields and keeps the raw JSON
 * for toString. The item type comes from the caller, not from the JSON.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String	itemType;
	String	skuDetailsJson;
	String	productId;
	String	type;
	String	price;
	String	title;
	String	description;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		// When no item type is given, it defaults to "inapp".
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
	{
		this.itemType = itemType;
		skuDetailsJson = jsonSkuDetails;
		// Malformed JSON throws JSONException here, before any field is read.
		JSONObject o = new JSONObject(skuDetailsJson);
		// optString returns an empty string rather than null for a missing key.
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getType()
	{
		return type;
	}

	public String toString()
	{
		return "SkuDetails:" + skuDetailsJson;
	}
}
