// Stand-in for one of the XSync SDK's native handle wrappers (its JNI binding is not here): an
// opaque native address, carried like the binding's other handles (NativeHandle).
package com.talsara.xsync20.android.api;

public class NativeHandleJ extends NativeHandle {
	protected NativeHandleJ(long pointer, boolean isOwned) {
		super(pointer, isOwned);
	}
}
