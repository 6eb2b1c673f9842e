/*
 * Pairs a product map, given at construction, with one identifier list per store name.
 * setIdentifiersForStore replaces a store's list, removeIdentifierForStore drops that store's
 * whole list, and hasRemainingStores stays true until every store set so far has been removed.
 * containsIdentifierForStore returns false for a store that has no list.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreProductsRequest {
	private HashMap<String,StoreProduct> mProducts;
	private HashMap<String,ArrayList<String>> mStores;

	public StoreProductsRequest(HashMap<String,StoreProduct> products) {
		mProducts = products;
		mStores = new HashMap<String,ArrayList<String>>();
	}

	public boolean containsIdentifierForStore(String identifier, String store) {
		ArrayList<String> identifiers = mStores.get(store);
		return (identifiers != null && identifiers.contains(identifier));
	}

	public HashMap<String,StoreProduct> getProducts() 		{ return mProducts; }
	public boolean hasRemainingStores() 					{ return (mStores.size() > 0); }

	public void removeIdentifierForStore(String store) {
		mStores.remove(store);
	}

	public void setIdentifiersForStore(ArrayList<String> identifiers, String store) {
		mStores.put(store,  identifiers);
	}
}
