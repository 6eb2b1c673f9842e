/*
 * Opaque view of a native state address, read only by getPointer, which gives 0 for null.
 */
package com.talsara.xsync20.android.api;

public class Rc4State {
	private long nativePointer;

	protected Rc4State(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected Rc4State() {
		nativePointer = 0;
	}
	protected static long getPointer(Rc4State obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
