/*
 * Holds a token's code, type and owner object, each set once in the constructor and only read
 * afterwards.
 */
package net.jalsavo.papyrus.store;

public class StoreToken {

	private String mCode;
	private String mType;
	private Object mOwner;
	
	public StoreToken(String code, String type, Object owner) {
		mCode = code;
		mType = type;
		mOwner = owner;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public Object getOwner() {
		return mOwner;
	}
	
	public String getType() {
		return mType;
	}
}
