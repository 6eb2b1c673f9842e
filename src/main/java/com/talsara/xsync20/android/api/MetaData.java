/*
 * Wraps a native metadata address as an opaque object whose value only getPointer reads, giving 0
 * for null.
 */
package com.talsara.xsync20.android.api;

public class MetaData {
	private long nativePointer;

	protected MetaData(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected MetaData() {
		nativePointer = 0;
	}
	protected static long getPointer(MetaData obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
