// Stand-in for the response-code describer of Google Play's in-app billing helper (not served here):
// the text of a billing service response code (0..8) or of a helper-side error code (-1001..-1011).
package com.android.vending.billing;

public class CodecUtil
{
	private static final String[]	SERVICE	= { "OK", "User Canceled", "Service Unavailable", "Billing Unavailable",
			"Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned" };

	private static final String[]	HELPER	= { "", "Remote exception during initialization", "Bad response received",
			"Purchase signature verification failed", "Send intent failed", "User cancelled", "Unknown purchase response",
			"Missing token", "Unknown error", "Subscriptions not available", "Invalid consumption attempt" };

	public static String describeResponse(int code)
	{
		if (code >= 0 && code < SERVICE.length)
			return code + ":" + SERVICE[code];
		int helper = -1000 - code;
		if (helper > 0 && helper < HELPER.length)
			return code + ":" + HELPER[helper];
		return code + ":Unknown";
	}
}
