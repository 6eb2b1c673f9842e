/*
 * Holds one native address as a long; protected getPointer unwraps it, yielding 0 for a null
 * handle.
 */
package com.talsara.xsync20.android.api;

public class NativeHandle {
	private long nativePointer;

	protected NativeHandle(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected NativeHandle() {
		nativePointer = 0;
	}
	protected static long getPointer(NativeHandle obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
