// Stand-in for the OneStore in-app purchase plugin's payment request (its library is not served;
// the code builds it under these obfuscated names).
package com.skplanet.dodo.helper;

public class e_2
{
	public final String	appId;
	public final String	productId;
	public final String	tid;
	public final String	productName;

	private e_2(b_2 builder)
	{
		appId = builder.appId;
		productId = builder.productId;
		tid = builder.tid;
		productName = builder.productName;
	}

	/** Builds a payment request for an app's product. */
	public static class b_2
	{
		String	appId;
		String	productId;
		String	tid;
		String	productName;

		public b_2(String appId, String productId)
		{
			this.appId = appId;
			this.productId = productId;
		}

		public b_2 d(String tid)
		{
			this.tid = tid;
			return this;
		}

		public b_2 b(String productName)
		{
			this.productName = productName;
			return this;
		}

		public e_2 f()
		{
			return new e_2(this);
		}
	}
}
