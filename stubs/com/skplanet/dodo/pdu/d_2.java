// Stand-in for the OneStore in-app purchase plugin's answer record (its library is not served;
// the code reads it under these obfuscated names). Only the fields the code reads.
package com.skplanet.dodo.pdu;

import java.util.List;

public class d_2
{
	/** A product of the store's answer. */
	public static class a_2
	{
		/** product id */
		public String	b;
		/** title */
		public String	c;
		/** product type ("consumable" or another) */
		public String	e;
		/** price */
		public long		g;
		/** purchase date, yyyyMMddHHmmss */
		public String	h;
		/** purchase state */
		public c_2		k;
	}

	/** The result part of an answer. */
	public static class b_2
	{
		/** message */
		public String		a;
		/** code ("0000" on success) */
		public String		b;
		/** transaction id */
		public String		c;
		/** receipt */
		public String		d;
		/** products */
		public List<a_2>	f;
	}

	/** A state code. */
	public static class c_2
	{
		public String	a;
	}

	public b_2	d;
}
