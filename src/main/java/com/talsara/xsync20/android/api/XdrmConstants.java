/*
 * Constants fetched from native code through XSync20APIJNI rather than compile-time values, so
 * each is read once when the interface initializes and is never inlined into callers; XSync20Api
 * picks them up by implementing it.
 */
package com.talsara.xsync20.android.api;

public interface XdrmConstants {
	public final static int BUFFER_SIZE = XSync20APIJNI.BUFFERSIZE_get();

	public final static String VID = XSync20APIJNI.XDRM_VID_get();

	public final static String PID = XSync20APIJNI.XDRM_PID_get();

	public final static int CRYPTO_BLOCK_SIZE = XSync20APIJNI.XDRM_CRYPTO_BLKSIZE_get();

	public final static int SIGN_SIZE = XSync20APIJNI.XDRM_SIGN_SIZE_get();

	public final static int MAS_SIGN_SIZE = XSync20APIJNI.MAS_SIGN_SIZE_get();

	public final static int ID_SIZE = XSync20APIJNI.XDRM_ID_SIZE_get();

	public final static int MAX_MACHINE_SEED_SIZE = XSync20APIJNI.MAX_MACHINE_SEED_SIZE_get();

	public final static int RC4_TABLE_SIZE = XSync20APIJNI.RC4_TABLESIZE_get();

}
