/*
 * Describes a GET for one product at "products/<identifier>". An identifier containing "p_"
 * anywhere is upper-cased first, for example "ab_p_1" becomes "AB_P_1". Other identifiers keep
 * their case, and a null identifier throws in the constructor.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreProductDataRequest extends StoreDataRequest {
	private String mIdentifier;
	private RunBlock mHandler;

	public StoreProductDataRequest(String identifier, RunBlock block) {
		super();
		mIdentifier = identifier;
		mHandler = block;

		// 가급적 대문자를 사용하자.
		if (identifier.contains("p_"))
			mIdentifier = mIdentifier.toUpperCase();
	}

	public RunBlock getHandler() 				{ return mHandler; }
	public String getHttpMethod()				{ return "GET"; }
	public String getIdentifier() 				{ return mIdentifier; }
	public String getPathForURL() 				{ return String.format("products/%s", mIdentifier); }
}
