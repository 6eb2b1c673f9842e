/*
 * Describes a POST to "points" for several entries at once. The constructor stores the identifier
 * list under the "points" key with setValueForKey, so that same list object backs both
 * getIdentifiers and the request parameters.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StorePointsListRequest extends StoreDataRequest {
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;

	public StorePointsListRequest(ArrayList<String> identifiers, RunBlock block) {
		super();
		mIdentifiers = identifiers;
		mHandler = block;
		setValueForKey("points", mIdentifiers);
	}

	public RunBlock getHandler() 				{ return mHandler; }
	public String getHttpMethod()				{ return "POST"; }
	public ArrayList<String> getIdentifiers() 	{ return mIdentifiers; }
	public String getPathForURL() 				{ return "points"; }
}
