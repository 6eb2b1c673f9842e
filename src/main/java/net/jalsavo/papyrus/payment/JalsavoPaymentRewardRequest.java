/*
 * Posts one ad's identifier to the user's rewards path and keeps the ad for getAd().
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreAd;

public class JalsavoPaymentRewardRequest extends JalsavoPaymentDataRequest {

	private StoreAd mAd;

	/**
	 * The ad's identifier is posted to <userID>/rewards.
	 */
	public JalsavoPaymentRewardRequest(StoreAd ad) {
		mAd = ad;
		// ad must not be null; its identifier is read at once.
		setValueForKey("ad_id", ad.getIdentifier());
	}

	public StoreAd getAd() {
		return mAd;
	}

	@Override
	public String getPathForURL() {
		return String.format("%s/rewards", getUserID());
	}

}
