/*
 * POST request that registers a coupon for the user at <user>/coupons/<code>, with no parameters
 * of its own beyond any app_id.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

public class JalsavoPaymentCouponRegisterRequest extends JalsavoPaymentDataRequest {

	private StoreCoupon mCoupon;

	public JalsavoPaymentCouponRegisterRequest(StoreCoupon coupon) {
		mCoupon = coupon;
	}

	public StoreCoupon getCoupon() {
		return mCoupon;
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}

	@Override
	public String getPathForURL() {
		return String.format("%s/coupons/%s", getUserID(), mCoupon.getCode());
	}
	
}
