// Stand-in for the result object of Google Play's in-app billing helper (not served here). The
// project keeps that result as StringCipher; this name, which the payment code and IabHelper use,
// is the same result under the helper's name.
package com.android.vending.billing;

public class IabResult extends StringCipher
{
	public IabResult(int response, String message)
	{
		super(response, message);
	}

	public int getResponse()
	{
		return getResponseCode();
	}
}
