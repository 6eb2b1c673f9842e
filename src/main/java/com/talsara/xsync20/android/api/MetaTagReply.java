/*
 * Opaque carrier for a native reply address; static getPointer exposes it to callers, returning 0
 * for a null reference.
 */
package com.talsara.xsync20.android.api;

public class MetaTagReply {
	private long nativePointer;

	protected MetaTagReply(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected MetaTagReply() {
		nativePointer = 0;
	}
	protected static long getPointer(MetaTagReply obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
