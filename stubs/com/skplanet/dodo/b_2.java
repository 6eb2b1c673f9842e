// Stand-in for the OneStore in-app purchase plugin (its library is not served; the code calls it
// under these obfuscated names). The store is not reachable here: every request is refused (no
// request token), so no purchase is ever made or found through it.
package com.skplanet.dodo;

import android.app.Activity;

import com.skplanet.dodo.pdu.d_2;

public class b_2
{
	/** Callback of a plugin request: the store's answer, or an error. */
	public static abstract class c_2
	{
		protected abstract void onResponse(d_2 response);

		public abstract void onError(String tag, String errorCode, String errorMessage);
	}

	/** Binds the plugin to an activity in "development" or "release" mode. */
	public static b_2 h(Activity activity, String mode)
	{
		return new b_2();
	}

	/** Releases the plugin. */
	public void g()
	{
	}

	/** Sends a command request; returns its token, or null when it could not be sent. */
	public String k(c_2 callback, e_2 mode, String appId)
	{
		return null;
	}

	/** Asks for the products (null: all of the app's); returns the token, or null. */
	public String l(c_2 callback, e_2 mode, String appId, String[] productIds)
	{
		return null;
	}

	/** Starts a payment; returns its token, or null when it could not be started. */
	public String p(c_2 callback, com.skplanet.dodo.helper.e_2 request)
	{
		return null;
	}
}
