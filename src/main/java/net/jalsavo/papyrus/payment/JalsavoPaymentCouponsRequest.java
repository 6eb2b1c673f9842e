/*
 * GET request listing the user's coupons at <user>/coupons, sending paging values as query
 * parameters.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.Range;

public class JalsavoPaymentCouponsRequest extends JalsavoPaymentDataRequest {

	private Range mRange;

	public JalsavoPaymentCouponsRequest(Range range) {
		mRange = range;
		
		// A zero-length range sends no location or length at all, so no paging is requested.
		if ( range.length > 0 ) {
			setValueForKey("location", range.location);
			setValueForKey("length", range.length);
		}
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}
	
	@Override
	public String getPathForURL() {
		return String.format("%s/coupons", getUserID());
	}
	
}
