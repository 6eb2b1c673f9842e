/*
 * Wraps a native record of eight int fields, from wYear to wMilliseconds, each read or set through
 * one XSync20APIJNI call at the address in cPtr. No range checking happens on the Java side, so
 * any int reaches the native setter unchanged. The no-argument constructor allocates and owns the
 * record, and delete, called directly or by finalize, frees it once and then leaves cPtr at 0.
 */
package com.talsara.xsync20.android.api;

public class XDRMSYSTEMTIME {
  protected transient boolean memOwn;
  private transient long cPtr;

  /**
   * Wraps an existing address; with cMemoryOwn false the native record is never freed from Java.
   */
  public XDRMSYSTEMTIME(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRMSYSTEMTIME() {
    this(XSync20APIJNI.new_XDRMSYSTEMTIME(), true);
  }

  public static long getCPtr(XDRMSYSTEMTIME obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * Testing cPtr first turns any second call, including the one made by finalize, into a no-op.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        XSync20APIJNI.delete_XDRMSYSTEMTIME(cPtr);
      }
      cPtr = 0;
    }
  }

  public int getWDay() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wDay_get(cPtr, this);
  }

  public int getWDayOfWeek() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wDayOfWeek_get(cPtr, this);
  }

  public int getWHour() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wHour_get(cPtr, this);
  }

  public int getWMilliseconds() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wMilliseconds_get(cPtr, this);
  }

  @Override
  protected void finalize() {
    delete();
  }

  public int getWMinute() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wMinute_get(cPtr, this);
  }

  public int getWMonth() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wMonth_get(cPtr, this);
  }

  public int getWSecond() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wSecond_get(cPtr, this);
  }

  public int getWYear() {
    return XSync20APIJNI.XDRMSYSTEMTIME_wYear_get(cPtr, this);
  }

  public void setWDay(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wDay_set(cPtr, this, value);
  }

  public void setWDayOfWeek(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wDayOfWeek_set(cPtr, this, value);
  }

  public void setWHour(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wHour_set(cPtr, this, value);
  }

  public void setWMilliseconds(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wMilliseconds_set(cPtr, this, value);
  }

  public void setWMinute(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wMinute_set(cPtr, this, value);
  }

  public void setWMonth(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wMonth_set(cPtr, this, value);
  }

  public void setWSecond(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wSecond_set(cPtr, this, value);
  }

  public void setWYear(int value) {
    XSync20APIJNI.XDRMSYSTEMTIME_wYear_set(cPtr, this, value);
  }

}
