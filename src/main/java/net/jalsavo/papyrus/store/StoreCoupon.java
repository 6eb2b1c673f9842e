package net.jalsavo.papyrus.store;

/**
 * A coupon code to register or exchange, fixed at construction.
 */
public class StoreCoupon {

	private String mCode;
	
	public StoreCoupon(String code) {
		mCode = code;
	}
	
	public String getCode() {
		return mCode;
	}
}
