/*
 * Stores a native address in a private long that getPointer hands out, or 0 when the reference is
 * null.
 */
package com.talsara.xsync20.android.api;

public class NativeStructPointer {
	private long nativePointer;

	protected NativeStructPointer(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected NativeStructPointer() {
		nativePointer = 0;
	}
	protected static long getPointer(NativeStructPointer obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
