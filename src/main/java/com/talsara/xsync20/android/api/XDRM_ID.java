/*
 * Wraps a native record whose single field rgb is exposed as a Rc4State: getRgb returns a
 * non-owning wrapper or null for address 0, and setRgb passes the address unwrapped by
 * Rc4State.getPointer. The no-argument constructor allocates and owns the record, and delete or
 * finalize frees it once.
 */
package com.talsara.xsync20.android.api;

public class XDRM_ID {
  protected transient boolean memOwn;
  private transient long cPtr;

  public XDRM_ID(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRM_ID() {
    this(XSync20APIJNI.new_XDRM_ID(), true);
  }

  public static long getCPtr(XDRM_ID obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        XSync20APIJNI.delete_XDRM_ID(cPtr);
      }
      cPtr = 0;
    }
  }

  public Rc4State getRgb() {
    long cPtr = XSync20APIJNI.XDRM_ID_rgb_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  public void setRgb(Rc4State value) {
    XSync20APIJNI.XDRM_ID_rgb_set(cPtr, this, Rc4State.getPointer(value));
  }

  @Override
  protected void finalize() {
    delete();
  }

}
