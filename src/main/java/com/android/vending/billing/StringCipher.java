/*
 * Pairs a numeric response code with a readable message. Only code 0 counts as success.
 */
package com.android.vending.billing;

public class StringCipher
{
	int		responseCode;
	String	message;

	public StringCipher(int response, String message)
	{
		this.responseCode = response;
		// A null or blank message falls back to the code's description. Otherwise the description
		// is appended, so "Refused" with code 5 becomes "Refused (response: " plus the description
		// of 5 plus ")".
		if (message == null || message.trim().length() == 0)
		{
			this.message = CodecUtil.describeResponse(response);
		}
		else
		{
			this.message = message + " (response: " + CodecUtil.describeResponse(response) + ")";
		}
	}

	public String getMessage()
	{
		return message;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public boolean isSuccess()
	{
		return responseCode == 0;
	}

	public String toString()
	{
		return "IabResult: " + getMessage();
	}
}
