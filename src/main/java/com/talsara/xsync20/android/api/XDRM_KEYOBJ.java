/*
 * Views a native key object through the address in cPtr, with accessors for four CEK fields
 * returned as Rc4State views, a nested XDRM_KEYSIZE record, a seed string with its size and an
 * fKeyInited flag. As in XDRM_CTRL_CONTEXT, the no-argument constructor binds address 0 without
 * ownership, so a usable instance comes from XDRM_CTRL_CONTEXT.getMPKeyObj, the two-argument
 * constructor or setCPtr. Each nested getter returns a non-owning view, or null when the native
 * call yields 0.
 */
package com.talsara.xsync20.android.api;

public class XDRM_KEYOBJ {
  protected transient boolean memOwn;
  private transient long cPtr;

  public XDRM_KEYOBJ(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRM_KEYOBJ() {
    this(0, false);
  }

  public static long getCPtr(XDRM_KEYOBJ obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * An owning wrapper is never freed here: delete clears memOwn and throws while keeping cPtr, and
   * only a later call zeroes it.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      cPtr = 0;
    }
  }

  public Rc4State getCEKContent() {
    long cPtr = XSync20APIJNI.XDRM_KEYOBJ_CEK_Content_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  public Rc4State getCEKHdr() {
    long cPtr = XSync20APIJNI.XDRM_KEYOBJ_CEK_Hdr_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  public Rc4State getCEKLic() {
    long cPtr = XSync20APIJNI.XDRM_KEYOBJ_CEK_Lic_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  public Rc4State getCEKStatus() {
    long cPtr = XSync20APIJNI.XDRM_KEYOBJ_CEK_Status_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  public long getCPtr() {
    return cPtr;
  }

  public long getFKeyInited() {
    return XSync20APIJNI.XDRM_KEYOBJ_fKeyInited_get(cPtr, this);
  }

  public XDRM_KEYSIZE getKeysize() {
    long cPtr = XSync20APIJNI.XDRM_KEYOBJ_keysize_get(this.cPtr, this);
    // Non-owning XDRM_KEYSIZE view; calling delete on it only zeroes its own address and frees
    // nothing.
    return (cPtr == 0) ? null : new XDRM_KEYSIZE(cPtr, false);
  }

  public String getLpSeed() {
    return XSync20APIJNI.XDRM_KEYOBJ_lpSeed_get(cPtr, this);
  }

  public long getNSeedSize() {
    return XSync20APIJNI.XDRM_KEYOBJ_nSeedSize_get(cPtr, this);
  }

  public void setCEKContent(Rc4State value) {
    XSync20APIJNI.XDRM_KEYOBJ_CEK_Content_set(cPtr, this, Rc4State.getPointer(value));
  }

  public void setCEKHdr(Rc4State value) {
    XSync20APIJNI.XDRM_KEYOBJ_CEK_Hdr_set(cPtr, this, Rc4State.getPointer(value));
  }

  public void setCEKLic(Rc4State value) {
    XSync20APIJNI.XDRM_KEYOBJ_CEK_Lic_set(cPtr, this, Rc4State.getPointer(value));
  }

  public void setCEKStatus(Rc4State value) {
    XSync20APIJNI.XDRM_KEYOBJ_CEK_Status_set(cPtr, this, Rc4State.getPointer(value));
  }

  public void setCPtr(long value) {
    cPtr = value;
  }

  public void setFKeyInited(long value) {
    XSync20APIJNI.XDRM_KEYOBJ_fKeyInited_set(cPtr, this, value);
  }

  public void setKeysize(XDRM_KEYSIZE value) {
    // Passes both the address from XDRM_KEYSIZE.getCPtr, which is 0 for a null argument, and the
    // wrapper itself.
    XSync20APIJNI.XDRM_KEYOBJ_keysize_set(cPtr, this, XDRM_KEYSIZE.getCPtr(value), value);
  }

  public void setLpSeed(String value) {
    XSync20APIJNI.XDRM_KEYOBJ_lpSeed_set(cPtr, this, value);
  }

  public void setNSeedSize(long value) {
    XSync20APIJNI.XDRM_KEYOBJ_nSeedSize_set(cPtr, this, value);
  }

}
