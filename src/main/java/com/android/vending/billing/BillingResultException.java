/*
 * A checked exception that carries a StringCipher result, so a catcher can read the failing
 * response code through getResult.
 */
package com.android.vending.billing;

public class BillingResultException extends Exception
{
	StringCipher result;

	public BillingResultException(StringCipher r)
	{
		this(r, null);
	}

	public BillingResultException(int response, String message)
	{
		this(new StringCipher(response, message));
	}

	public BillingResultException(StringCipher r, Exception cause)
	{
		// The exception message is the result's already formatted message, and a null cause is
		// passed through as is.
		super(r.getMessage(), cause);
		result = r;
	}

	public BillingResultException(int response, String message, Exception cause)
	{
		this(new StringCipher(response, message), cause);
	}

	/** Returns the result object corresponding to this failure. */
	public StringCipher getResult()
	{
		return result;
	}
}
