/*
 * Keeps a native request address that getPointer unwraps for native calls, mapping a null
 * reference to 0.
 */
package com.talsara.xsync20.android.api;

public class MetaTagRequest {
	private long nativePointer;

	protected MetaTagRequest(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected MetaTagRequest() {
		nativePointer = 0;
	}
	protected static long getPointer(MetaTagRequest obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
