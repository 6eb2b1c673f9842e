/*
 * Wraps one native entry record through the raw address held in cPtr, and each getter or setter is
 * a single XSync20APIJNI call that reads or writes one field of that record in place. Scalar
 * fields pass straight through as int or String. The index and readInfo fields hold addresses of
 * other native objects: the setters unwrap their argument with getPointer, and the getters rewrap
 * the result as non-owning views. memOwn decides whether delete frees the record; the no-argument
 * constructor allocates and owns it, while the two-argument constructor can adopt an address
 * without owning it.
 */
package com.talsara.xsync20.android.api;

public class EntryHandle {
  /**
   * True only while this wrapper is responsible for freeing the native record; delete clears it
   * before the native free.
   */
  protected transient boolean memOwn;
  /**
   * Native address of the record, or 0 after delete; it is the first argument of every native
   * accessor, so after delete they all receive 0.
   */
  private transient long cPtr;

  /**
   * Adopts an existing native address; pass cMemoryOwn true only if this wrapper alone should free
   * it, because delete and finalize will then release it.
   */
  public EntryHandle(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public EntryHandle() {
    // Allocates a fresh native record and takes ownership of it.
    this(XSync20APIJNI.new_EntryHandle(), true);
  }

  /**
   * Static so that a null wrapper yields address 0 instead of throwing, letting callers pass
   * optional objects to native calls.
   */
  public static long getCPtr(EntryHandle obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public void setDidRandomAccess(int value) {
    XSync20APIJNI.EntryHandle_didRandomAccess_set(cPtr, this, value);
  }

  public void setDosDate(int value) {
    XSync20APIJNI.EntryHandle_dosDate_set(cPtr, this, value);
  }

  public void setEndOffsetOnEntireFile(int value) {
    XSync20APIJNI.EntryHandle_endOffsetOnEntireFile_set(cPtr, this, value);
  }

  public void setEndPos(int value) {
    XSync20APIJNI.EntryHandle_endPos_set(cPtr, this, value);
  }

  public void setExternalFa(int value) {
    XSync20APIJNI.EntryHandle_external_fa_set(cPtr, this, value);
  }

  public void setFlag(int value) {
    XSync20APIJNI.EntryHandle_flag_set(cPtr, this, value);
  }

  public void setIdx(int value) {
    XSync20APIJNI.EntryHandle_idx_set(cPtr, this, value);
  }

  public void setIndex(NativeHandleC value) {
    XSync20APIJNI.EntryHandle_index_set(cPtr, this, NativeHandleC.getPointer(value));
  }

  public void setInternalFa(int value) {
    XSync20APIJNI.EntryHandle_internal_fa_set(cPtr, this, value);
  }

  public void setIsAbleToRandomAccess(int value) {
    XSync20APIJNI.EntryHandle_isAbleToRandomAccess_set(cPtr, this, value);
  }

  public void setIsDir(int value) {
    XSync20APIJNI.EntryHandle_isDir_set(cPtr, this, value);
  }

  public void setName(String value) {
    XSync20APIJNI.EntryHandle_name_set(cPtr, this, value);
  }

  public void setOffsetOnEntireFile(int value) {
    XSync20APIJNI.EntryHandle_offsetOnEntireFile_set(cPtr, this, value);
  }

  public void setPrePos(int value) {
    XSync20APIJNI.EntryHandle_prePos_set(cPtr, this, value);
  }

  public void setReadInfo(NativeHandleD value) {
    XSync20APIJNI.EntryHandle_readInfo_set(cPtr, this, NativeHandleD.getPointer(value));
  }

  public void setUncompSize(int value) {
    XSync20APIJNI.EntryHandle_uncompSize_set(cPtr, this, value);
  }

  /**
   * Synchronized so that a finalizer thread and a caller cannot both see a nonzero cPtr and free
   * the record twice; a non-owning wrapper only forgets the address, and either way cPtr ends at
   * 0, so repeat calls do nothing.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (memOwn) {
        memOwn = false;
        XSync20APIJNI.delete_EntryHandle(cPtr);
      }
      cPtr = 0;
    }
  }

  public int getCompSize() {
    return XSync20APIJNI.EntryHandle_compSize_get(cPtr, this);
  }

  public int getCompressionMethod() {
    return XSync20APIJNI.EntryHandle_compression_method_get(cPtr, this);
  }

  public int getCrc() {
    return XSync20APIJNI.EntryHandle_crc_get(cPtr, this);
  }

  public int getCrrPos() {
    return XSync20APIJNI.EntryHandle_crrPos_get(cPtr, this);
  }

  @Override
  protected void finalize() {
    delete();
  }

  public int getDidRandomAccess() {
    return XSync20APIJNI.EntryHandle_didRandomAccess_get(cPtr, this);
  }

  public int getDosDate() {
    return XSync20APIJNI.EntryHandle_dosDate_get(cPtr, this);
  }

  public int getEndOffsetOnEntireFile() {
    return XSync20APIJNI.EntryHandle_endOffsetOnEntireFile_get(cPtr, this);
  }

  public int getEndPos() {
    return XSync20APIJNI.EntryHandle_endPos_get(cPtr, this);
  }

  public int getExternalFa() {
    return XSync20APIJNI.EntryHandle_external_fa_get(cPtr, this);
  }

  public int getFlag() {
    return XSync20APIJNI.EntryHandle_flag_get(cPtr, this);
  }

  public int getIdx() {
    return XSync20APIJNI.EntryHandle_idx_get(cPtr, this);
  }

  public NativeHandleC getIndex() {
    // The local cPtr shadows the field, which is why the native read names this.cPtr explicitly.
    long cPtr = XSync20APIJNI.EntryHandle_index_get(this.cPtr, this);
    // The returned wrapper is built with ownership false, so deleting or collecting it never frees
    // the object this record points to.
    return (cPtr == 0) ? null : new NativeHandleC(cPtr, false);
  }

  public int getInternalFa() {
    return XSync20APIJNI.EntryHandle_internal_fa_get(cPtr, this);
  }

  public int getIsAbleToRandomAccess() {
    return XSync20APIJNI.EntryHandle_isAbleToRandomAccess_get(cPtr, this);
  }

  public int getIsDir() {
    return XSync20APIJNI.EntryHandle_isDir_get(cPtr, this);
  }

  public String getName() {
    return XSync20APIJNI.EntryHandle_name_get(cPtr, this);
  }

  public int getOffsetOnEntireFile() {
    return XSync20APIJNI.EntryHandle_offsetOnEntireFile_get(cPtr, this);
  }

  public int getPrePos() {
    return XSync20APIJNI.EntryHandle_prePos_get(cPtr, this);
  }

  public NativeHandleD getReadInfo() {
    // Same pattern as getIndex: null for address 0, otherwise a non-owning NativeHandleD view.
    long cPtr = XSync20APIJNI.EntryHandle_readInfo_get(this.cPtr, this);
    return (cPtr == 0) ? null : new NativeHandleD(cPtr, false);
  }

  public int getUncompSize() {
    return XSync20APIJNI.EntryHandle_uncompSize_get(cPtr, this);
  }

  public void setCompSize(int value) {
    XSync20APIJNI.EntryHandle_compSize_set(cPtr, this, value);
  }

  public void setCompressionMethod(int value) {
    XSync20APIJNI.EntryHandle_compression_method_set(cPtr, this, value);
  }

  public void setCrc(int value) {
    XSync20APIJNI.EntryHandle_crc_set(cPtr, this, value);
  }

  public void setCrrPos(int value) {
    XSync20APIJNI.EntryHandle_crrPos_set(cPtr, this, value);
  }

}
