/*
 * Describes a POST to "products" for several products at once. The constructor stores the
 * identifier list under the "products" key with setValueForKey, so the same list object backs
 * getIdentifiers and the request parameters.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreProductListRequest extends StoreDataRequest {
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;

	public StoreProductListRequest(ArrayList<String> identifiers, RunBlock block) {
		super();
		mIdentifiers = identifiers;
		mHandler = block;
		setValueForKey("products", mIdentifiers);
	}

	public RunBlock getHandler() 				{ return mHandler; }
	public String getHttpMethod()				{ return "POST"; }
	public ArrayList<String> getIdentifiers() 	{ return mIdentifiers; }
	public String getPathForURL() 				{ return "products"; }
}
