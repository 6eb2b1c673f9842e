/*
 * Wraps a native record of four size fields, nContentKeySize, nHdrKeySize, nLicKeySize and
 * nStatusKeySize, each read and written as a Java short through XSync20APIJNI at the address in
 * cPtr. The no-argument constructor allocates and owns the record, while the instances returned by
 * XDRM_KEYOBJ.getKeysize are built without ownership.
 */
package com.talsara.xsync20.android.api;

public class XDRM_KEYSIZE {
  protected transient boolean memOwn;
  private transient long cPtr;

  public XDRM_KEYSIZE(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRM_KEYSIZE() {
    this(XSync20APIJNI.new_XDRM_KEYSIZE(), true);
  }

  public static long getCPtr(XDRM_KEYSIZE obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        XSync20APIJNI.delete_XDRM_KEYSIZE(cPtr);
      }
      cPtr = 0;
    }
  }

  public short getNContentKeySize() {
    return XSync20APIJNI.XDRM_KEYSIZE_nContentKeySize_get(cPtr, this);
  }

  public short getNHdrKeySize() {
    return XSync20APIJNI.XDRM_KEYSIZE_nHdrKeySize_get(cPtr, this);
  }

  public short getNLicKeySize() {
    return XSync20APIJNI.XDRM_KEYSIZE_nLicKeySize_get(cPtr, this);
  }

  public short getNStatusKeySize() {
    return XSync20APIJNI.XDRM_KEYSIZE_nStatusKeySize_get(cPtr, this);
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Takes a short, so callers holding an int must narrow it first, and the cast wraps: 40000
   * becomes 40000 - 65536 = -25536 before it reaches the native field.
   */
  public void setNContentKeySize(short value) {
    XSync20APIJNI.XDRM_KEYSIZE_nContentKeySize_set(cPtr, this, value);
  }

  public void setNHdrKeySize(short value) {
    XSync20APIJNI.XDRM_KEYSIZE_nHdrKeySize_set(cPtr, this, value);
  }

  public void setNLicKeySize(short value) {
    XSync20APIJNI.XDRM_KEYSIZE_nLicKeySize_set(cPtr, this, value);
  }

  public void setNStatusKeySize(short value) {
    XSync20APIJNI.XDRM_KEYSIZE_nStatusKeySize_set(cPtr, this, value);
  }

}
