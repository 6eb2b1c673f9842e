/*
 * Wraps a native record holding dwHighDateTime and dwLowDateTime, each read and written as a Java
 * long through XSync20APIJNI at the address in cPtr; the no-argument constructor allocates and
 * owns the record, and delete or finalize frees it once.
 */
package com.talsara.xsync20.android.api;

public class XDRMFILETIME {
  protected transient boolean memOwn;
  private transient long cPtr;

  public XDRMFILETIME(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRMFILETIME() {
    this(XSync20APIJNI.new_XDRMFILETIME(), true);
  }

  public static long getCPtr(XDRMFILETIME obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * Frees only when owned, then zeroes cPtr, so the call from finalize after an explicit delete
   * does nothing.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        XSync20APIJNI.delete_XDRMFILETIME(cPtr);
      }
      cPtr = 0;
    }
  }

  public long getDwHighDateTime() {
    return XSync20APIJNI.XDRMFILETIME_dwHighDateTime_get(cPtr, this);
  }

  public long getDwLowDateTime() {
    return XSync20APIJNI.XDRMFILETIME_dwLowDateTime_get(cPtr, this);
  }

  public void setDwHighDateTime(long value) {
    XSync20APIJNI.XDRMFILETIME_dwHighDateTime_set(cPtr, this, value);
  }

  public void setDwLowDateTime(long value) {
    XSync20APIJNI.XDRMFILETIME_dwLowDateTime_set(cPtr, this, value);
  }

  @Override
  protected void finalize() {
    delete();
  }

}
