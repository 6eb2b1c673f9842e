/*
 * A checked exception with an optional message and no response code or cause.
 */
package com.android.vending.billing;

public class BillingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BillingException()
	{
		super();
	}

	/**
	 * @param message
	 */
	public BillingException(String message)
	{
		super(message);
	}

}
