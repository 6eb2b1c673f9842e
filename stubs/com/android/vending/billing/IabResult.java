// Stand-in for the result object of Google Play's in-app billing helper (not served here): a
// response code and a message. Only the members the payment code calls.
package com.android.vending.billing;

public class IabResult
{
	int		mResponse;
	String	mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
