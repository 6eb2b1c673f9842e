/*
 * Views a native context record through the address in cPtr, with each accessor one XSync20APIJNI
 * call for one field: flags and sizes as long or int, license and meta text as String, and nested
 * records such as the key object, the RC4 state and the zip handles as wrappers. The no-argument
 * constructor allocates nothing and stores address 0 without ownership, so a usable instance comes
 * from the two-argument constructor or from setCPtr. Setters for nested records unwrap their
 * argument to its native address before the call.
 */
package com.talsara.xsync20.android.api;

public class XDRM_CTRL_CONTEXT {
  /**
   * Decides what delete does: when true, delete clears it and throws instead of freeing anything.
   */
  protected transient boolean memOwn;
  /**
   * Address of the native context; getCPtr and setCPtr read and overwrite it directly and leave
   * memOwn as it was.
   */
  private transient long cPtr;

  public XDRM_CTRL_CONTEXT(long cPtr, boolean cMemoryOwn) {
    memOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public XDRM_CTRL_CONTEXT() {
    // Stores address 0 with no ownership, so accessors called before setCPtr pass 0 to the native
    // side and delete does nothing.
    this(0, false);
  }

  public static long getCPtr(XDRM_CTRL_CONTEXT obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public void setDwXDRMLicSize(long value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_dwXDRMLicSize_set(cPtr, this, value);
  }

  public void setHOpenedFile(int value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_hOpenedFile_set(cPtr, this, value);
  }

  public void setMLFileSize(int value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_lFileSize_set(cPtr, this, value);
  }

  public void setMNLicLen(int value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_nLicLen_set(cPtr, this, value);
  }

  public void setMNMetaLen(int value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_nMetaLen_set(cPtr, this, value);
  }

  public void setMPKeyObj(XDRM_KEYOBJ value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_pKeyObj_set(cPtr, this, XDRM_KEYOBJ.getCPtr(value));
  }

  public void setMPcLicense(String value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_pcLicense_set(cPtr, this, value);
  }

  public void setMPcMeta(String value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_pcMeta_set(cPtr, this, value);
  }

  public void setMRc4State(XDRM_RC4_STATE value) {
    // Unlike the other nested-record setters, this one passes the wrapper itself alongside its
    // address.
    XSync20APIJNI.XDRM_CTRL_CONTEXT_m_rc4State_set(cPtr, this, XDRM_RC4_STATE.getPointer(value), value);
  }

  public void setPZipFile(NativeHandleJ value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_pZipFile_set(cPtr, this, NativeHandleJ.getPointer(value));
  }

  public void setStrDomainName(Rc4State value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_strDomainName_set(cPtr, this, Rc4State.getPointer(value));
  }

  public void setZipFile(NativeHandleJ value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_zipFile_set(cPtr, this, NativeHandleJ.getPointer(value));
  }

  /**
   * With memOwn true the flag is cleared and an UnsupportedOperationException is thrown before
   * cPtr is zeroed, so the address stays set; for example new XDRM_CTRL_CONTEXT(p, true).delete()
   * throws once, and a second delete() finds memOwn false and only sets cPtr to 0.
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

  public long getBDecryptInited() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_bDecryptInited_get(cPtr, this);
  }

  public long getBLicValid() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_bLicValid_get(cPtr, this);
  }

  public long getBProtected() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_bProtected_get(cPtr, this);
  }

  /**
   * Instance counterpart of the static getCPtr, returning the field as it is, 0 included.
   */
  public long getCPtr() {
    return cPtr;
  }

  public long getDwHdrOffset() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_dwHdrOffset_get(cPtr, this);
  }

  public long getDwXDRMHdrSize() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_dwXDRMHdrSize_get(cPtr, this);
  }

  public long getDwXDRMLicSize() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_dwXDRMLicSize_get(cPtr, this);
  }

  public int getHOpenedFile() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_hOpenedFile_get(cPtr, this);
  }

  public int getMLFileSize() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_m_lFileSize_get(cPtr, this);
  }

  public int getMNLicLen() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_m_nLicLen_get(cPtr, this);
  }

  public int getMNMetaLen() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_m_nMetaLen_get(cPtr, this);
  }

  public XDRM_KEYOBJ getMPKeyObj() {
    long cPtr = XSync20APIJNI.XDRM_CTRL_CONTEXT_m_pKeyObj_get(this.cPtr, this);
    // Non-owning view into this context, or null for a null pointer.
    return (cPtr == 0) ? null : new XDRM_KEYOBJ(cPtr, false);
  }

  public String getMPcLicense() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_m_pcLicense_get(cPtr, this);
  }

  public String getMPcMeta() {
    return XSync20APIJNI.XDRM_CTRL_CONTEXT_m_pcMeta_get(cPtr, this);
  }

  public XDRM_RC4_STATE getMRc4State() {
    long cPtr = XSync20APIJNI.XDRM_CTRL_CONTEXT_m_rc4State_get(this.cPtr, this);
    // Non-owning view, or null when the native call returns 0; getPZipFile and getStrDomainName
    // below follow the same pattern.
    return (cPtr == 0) ? null : new XDRM_RC4_STATE(cPtr, false);
  }

  public NativeHandleJ getPZipFile() {
    long cPtr = XSync20APIJNI.XDRM_CTRL_CONTEXT_pZipFile_get(this.cPtr, this);
    return (cPtr == 0) ? null : new NativeHandleJ(cPtr, false);
  }

  public Rc4State getStrDomainName() {
    long cPtr = XSync20APIJNI.XDRM_CTRL_CONTEXT_strDomainName_get(this.cPtr, this);
    return (cPtr == 0) ? null : new Rc4State(cPtr, false);
  }

  public NativeHandleJ getZipFile() {
    return new NativeHandleJ(XSync20APIJNI.XDRM_CTRL_CONTEXT_zipFile_get(cPtr, this), true);
  }

  public void setBDecryptInited(long value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_bDecryptInited_set(cPtr, this, value);
  }

  public void setBLicValid(long value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_bLicValid_set(cPtr, this, value);
  }

  public void setBProtected(long value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_bProtected_set(cPtr, this, value);
  }

  /**
   * Rebinds this wrapper to another native context, and every later accessor and delete uses the
   * new address.
   */
  public void setCPtr(long value) {
    cPtr = value;
  }

  public void setDwHdrOffset(long value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_dwHdrOffset_set(cPtr, this, value);
  }

  public void setDwXDRMHdrSize(long value) {
    XSync20APIJNI.XDRM_CTRL_CONTEXT_dwXDRMHdrSize_set(cPtr, this, value);
  }

}
