/*
 * Opaque wrapper around a native address set at construction, 0 by default, and read back only
 * through getPointer.
 */
package com.talsara.xsync20.android.api;

public class NativeObjectPointer {
	private long nativePointer;

	protected NativeObjectPointer(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected NativeObjectPointer() {
		nativePointer = 0;
	}
	protected static long getPointer(NativeObjectPointer obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
