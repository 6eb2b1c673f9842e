// Stand-in for Google Play's in-app billing helper (the billing service is not here). Billing is
// unavailable: setup, inventory queries, purchases and consumption all answer with a failure
// result, so no purchase is ever made or found through it.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper
{
	public static final int	BILLING_RESPONSE_RESULT_OK						= 0;
	public static final int	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	private static IabResult unavailable()
	{
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	/**
	 * Answers at once on the caller's thread with response 3 and binds no service, unlike the
	 * helper, which connects to the billing service first.
	 */
	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(unavailable());
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		listener.onQueryInventoryFinished(unavailable(), null);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		listener.onQueryInventoryFinished(unavailable(), null);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		listener.onIabPurchaseFinished(unavailable(), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Always false here, even for the purchase flow's own request code, which the helper would
		// consume and answer true for.
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		listener.onConsumeFinished(purchase, unavailable());
	}
}
