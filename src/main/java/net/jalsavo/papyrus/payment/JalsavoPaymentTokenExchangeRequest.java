/*
 * POST to "exchanges" that trades a store token, sending the token's code and the given type.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreToken;

public class JalsavoPaymentTokenExchangeRequest extends JalsavoPaymentDataRequest {

	private StoreToken mToken;
	private String mType;

	public JalsavoPaymentTokenExchangeRequest(StoreToken token, String type) {
		mToken = token;
		mType = type;
		// The token must not be null, because its code is read here at construction.
		setValueForKey("token", mToken.getCode());
		setValueForKey("type", mType);
	}
	
	@Override
	public String getPathForURL() {
		return "exchanges";
	}
	
	public StoreToken getToken() {
		return mToken;
	}
	
	public String getType() {
		return mType;
	}

}
