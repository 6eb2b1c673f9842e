/*
 * Boxes a raw native address as an opaque object; the no-argument constructor stores 0, and
 * getPointer returns 0 for null.
 */
package com.talsara.xsync20.android.api;

public class NativeDataPointer {
	private long nativePointer;

	protected NativeDataPointer(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected NativeDataPointer() {
		nativePointer = 0;
	}
	protected static long getPointer(NativeDataPointer obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
