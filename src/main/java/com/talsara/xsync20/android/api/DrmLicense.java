/*
 * Opaque holder for a native license address, passed to native calls through getPointer, which
 * yields 0 for null.
 */
package com.talsara.xsync20.android.api;

public class DrmLicense {
	private long nativePointer;

	protected DrmLicense(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected DrmLicense() {
		nativePointer = 0;
	}
	protected static long getPointer(DrmLicense obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
