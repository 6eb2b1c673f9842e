/*
 * Java peer of a native structure: its address is held here, its i, j and State fields are read
 * and written through native accessors, and its memory is freed once by release, which finalize
 * also calls.
 */
package com.talsara.xsync20.android.api;

public class XDRM_RC4_STATE {
	protected boolean owned;
	private long nativePointer;

	public XDRM_RC4_STATE(long pointer, boolean isOwned) {
		owned = isOwned;
		nativePointer = pointer;
	}
	public XDRM_RC4_STATE() {
		this(XSync20APIJNI.new_XDRM_RC4_STATE(), true);
	}

	public static long getPointer(XDRM_RC4_STATE obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

	/**
	 * Zeroing the address makes repeated calls do nothing; delete runs only when this object owns
	 * the memory, as one made by the no-argument constructor does.
	 */
	public synchronized void release() {
		if(nativePointer != 0) {
			if(owned) {
				owned = false;
				XSync20APIJNI.delete_XDRM_RC4_STATE(nativePointer);
			}
			nativePointer = 0;
		}
	}

	public short getI() {
		return XSync20APIJNI.XDRM_RC4_STATE_i_get(nativePointer, this);
	}

	public short getJ() {
		return XSync20APIJNI.XDRM_RC4_STATE_j_get(nativePointer, this);
	}

	public Rc4State getState() {
		long cPointer = XSync20APIJNI.XDRM_RC4_STATE_State_get(nativePointer, this);
		// The result is created with isOwned false, and a 0 address becomes null.
		return (cPointer == 0) ? null : new Rc4State(cPointer, false);
	}

	public void setI(short aI) {
		XSync20APIJNI.XDRM_RC4_STATE_i_set(nativePointer, this, aI);
	}

	@Override
	protected void finalize() {
		release();
	}

	public void setJ(short aJ) {
		XSync20APIJNI.XDRM_RC4_STATE_j_set(nativePointer, this, aJ);
	}

	public void setState(Rc4State aState) {
		XSync20APIJNI.XDRM_RC4_STATE_State_set(nativePointer, this, Rc4State.getPointer(aState));
	}

}
