/*
 * Builds a PUT request with no body values whose path names the user and the coupon's code.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

public class JalsavoPaymentCouponExchangeRequest extends JalsavoPaymentDataRequest {

	private StoreCoupon mCoupon;

	public JalsavoPaymentCouponExchangeRequest(StoreCoupon coupon) {
		mCoupon = coupon;
	}

	public StoreCoupon getCoupon() {
		return mCoupon;
	}

	@Override
	public String getHttpMethod() {
		return "PUT";
	}

	/**
	 * Exchanges the registered coupon for what it gives, as <userID>/coupons/<code>.
	 */
	@Override
	public String getPathForURL() {
		// The coupon must not be null here, since its code is read each time the path is built.
		return String.format("%s/coupons/%s", getUserID(), mCoupon.getCode());
	}

}
