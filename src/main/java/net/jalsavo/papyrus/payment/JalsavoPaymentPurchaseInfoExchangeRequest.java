/*
 * POST to "purchases" that exchanges a store purchase for the product. It sends product_id and,
 * when purchase info exists, a nested purchase_info map with the store and the receipt.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class JalsavoPaymentPurchaseInfoExchangeRequest extends JalsavoPaymentDataRequest {

	private String mIdentifier;
	private PurchaseInfo mPurchaseInfo;
	
	public JalsavoPaymentPurchaseInfoExchangeRequest(String productId, PurchaseInfo purchaseInfo) {
		mIdentifier = productId;
		mPurchaseInfo = purchaseInfo;
		setValueForKey("product_id", productId);
		// With null purchase info only product_id goes into the body.
		if ( purchaseInfo != null ) {
			HashMap<String, Object> infoValue = new HashMap<String,Object>();
			infoValue.put("store", purchaseInfo.getStore());
			infoValue.put("receipt", purchaseInfo.getReceipt());

			setValueForKey("purchase_info", infoValue);
		}
	}

	public String getIdentifier() {
		return mIdentifier;
	}
	
	@Override
	public String getPathForURL() {
		return "purchases";
	}
	
	public PurchaseInfo getPurchaseInfo() {
		return mPurchaseInfo;
	}
	
}
