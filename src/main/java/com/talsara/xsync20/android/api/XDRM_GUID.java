/*
 * Wraps a native record with Data1 as a long, Data2 and Data3 as int, and Data4 reached as a
 * Rc4State view instead of a scalar; the no-argument constructor allocates and owns the record,
 * which delete or finalize frees once.
 */
package com.talsara.xsync20.android.api;

public class XDRM_GUID {
  protected transient boolean memOwn;
  private transient long cPtr;

  public XDRM_GUID(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRM_GUID() {
    this(XSync20APIJNI.new_XDRM_GUID(), true);
  }

  public static long getCPtr(XDRM_GUID obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        XSync20APIJNI.delete_XDRM_GUID(cPtr);
      }
      cPtr = 0;
    }
  }

  public long getData1() {
    return XSync20APIJNI.XDRM_GUID_Data1_get(cPtr, this);
  }

  public int getData2() {
    return XSync20APIJNI.XDRM_GUID_Data2_get(cPtr, this);
  }

  public int getData3() {
    return XSync20APIJNI.XDRM_GUID_Data3_get(cPtr, this);
  }

  public Rc4State getData4() {
    // Data4 comes back as a non-owning Rc4State around the returned address, or null when it is 0,
    // so that wrapper never frees it.
    long cPtr = XSync20APIJNI.XDRM_GUID_Data4_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  @Override
  protected void finalize() {
    delete();
  }

  public void setData1(long value) {
    XSync20APIJNI.XDRM_GUID_Data1_set(cPtr, this, value);
  }

  public void setData2(int value) {
    XSync20APIJNI.XDRM_GUID_Data2_set(cPtr, this, value);
  }

  public void setData3(int value) {
    XSync20APIJNI.XDRM_GUID_Data3_set(cPtr, this, value);
  }

  public void setData4(Rc4State value) {
    XSync20APIJNI.XDRM_GUID_Data4_set(cPtr, this, Rc4State.getPointer(value));
  }

}
