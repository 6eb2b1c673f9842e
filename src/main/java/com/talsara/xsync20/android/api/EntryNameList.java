/*
 * Carries the native address of an entry-name list; getPointer returns that address, or 0 when
 * given null.
 */
package com.talsara.xsync20.android.api;

public class EntryNameList {
	private long nativePointer;

	protected EntryNameList(long pointer, boolean isOwned) {
		nativePointer = pointer;
	}
	protected EntryNameList() {
		nativePointer = 0;
	}
	protected static long getPointer(EntryNameList obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

}
