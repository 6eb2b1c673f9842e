/*
 * Carries the native address of a read buffer; getPointer yields it, or 0 for a null reference.
 */
package com.talsara.xsync20.android.api;

public class ReadBuffer {
	private long nativePointer;

	protected ReadBuffer(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected ReadBuffer() {
		nativePointer = 0;
	}
	protected static long getPointer(ReadBuffer obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
