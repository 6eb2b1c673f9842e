/*
 * Asks a native routine for a key derived from a seed and turns its integer status into either the
 * key or an XSyncException.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.XSyncException;

public class KeyGenerator 
{
	private static final int INVALID_KEY_SIZE		= 1;
	private static final int SUCCESS				= 0;

	private static final int FLAG_1					= 0x1;
	private static final int FLAG_2					= 0x2;
	private static final int FLAG_4					= 0x4;
	private static final int FLAG_8					= 0x8;
	private static final int FLAG_32				= 0x20;
	private static final int FLAG_512				= 0x200;
	private static final int FLAG_1024				= 0x400;
	private static final int FLAG_2048				= 0x800;
	
	/**
	 * 0x100 is 256, passed to the native call as the bit count.
	 */
	private static final int LICENSE_KEY_SIZE		= 0x100;
	
	private byte[] key = null;

	/**
	 * Statuses other than 0 and 1 are reported as expiry; all failures carry XDRM_E_FAIL, so only
	 * the message tells them apart.
	 */
	public byte[] generateKey(byte[] seed) throws XSyncException
	{
		int ret = generateKey(seed, LICENSE_KEY_SIZE);
		if (ret == SUCCESS)
			return this.getKey();
		else if (ret == INVALID_KEY_SIZE)
			throw new XSyncException(XSyncException.XDRM_E_FAIL, "invalid key size.");
		else
			throw new XSyncException(XSyncException.XDRM_E_FAIL, "xsync api expired.");
	}
	
	/**
	 * Current time in units of 100 seconds, cast to int; for example 1,000,000,000,000 ms gives
	 * 10,000,000.
	 */
	public static final int getTime() 
	{
		return (int) (System.currentTimeMillis() / 100000);
	}
	
	// The native library "xsync-keygen" is not here: its stand-in (stubs/) answers.
	protected int generateKey(byte[] seed, int bitCount)
	{
		// The instance itself is handed over; the key that generateKey(byte[]) returns is read
		// from the field that only setKey assigns.
		return XSyncKeygenNative.generateKey(this, seed, bitCount);
	}

	protected byte[] getKey()
	{
		return key;
	}

	protected void setKey(byte[] key)
	{
		this.key = key;
	}

}
