package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both maps are keyed by product ID, so adding a second purchase or detail for the same ID
 * replaces the first.
 */
public class Inventory
{
	Map<String, SkuDetails>	skuDetailsMap	= new HashMap<String, SkuDetails>();
	Map<String, Purchase>	purchaseMap		= new HashMap<String, Purchase>();

	Inventory()
	{
		super();
	}

	void addPurchase(Purchase purchase)
	{
		purchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails d)
	{
		skuDetailsMap.put(d.getProductId(), d);
	}

	/**
	 * Removing an ID that is not owned does nothing.
	 */
	public void erasePurchase(String skuId)
	{
		if (purchaseMap.containsKey(skuId))
			purchaseMap.remove(skuId);
	}

	/**
	 * Returns a list of all owned product IDs.
	 */
	public List<String> getAllOwnedSkus()
	{
		// Returns a new list, so changing it leaves the inventory alone; the order is not fixed.
		return new ArrayList<String>(purchaseMap.keySet());
	}

	/**
	 * Returns a list of all owned product IDs of a given type
	 * 
	 * @param itemType
	 *            The item type of the products to return
	 */
	public List<String> getAllOwnedSkus(String itemType)
	{
		List<String> result = new ArrayList<String>();
		for (Purchase p : purchaseMap.values())
		{
			// Exact, case-sensitive match on item type; a type no purchase has gives an empty
			// list.
			if (p.getItemType().equals(itemType))
			{
				result.add(p.getSku());
			}
		}
		return result;
	}

	/**
	 * Returns a list of all purchases.
	 */
	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	/**
	 * Returns the purchase corresponding to the given product ID, or null if
	 * the product ID is not owned.
	 * 
	 * @param skuId
	 *            The product ID to check.
	 */
	public Purchase getPurchase(String skuId)
	{
		return purchaseMap.get(skuId);
	}

	/**
	 * Returns the listing details for an in-app product.
	 */
	public SkuDetails getSkuDetails(String skuId)
	{
		return skuDetailsMap.get(skuId);
	}

	/**
	 * Returns whether or not details about the requested product are available.
	 */
	public boolean hasDetails(String skuId)
	{
		return skuDetailsMap.containsKey(skuId);
	}

	/**
	 * Returns whether or not we know that the user owns the given product.
	 * 
	 */
	public boolean hasPurchase(String skuId)
	{
		return purchaseMap.containsKey(skuId);
	}

}
