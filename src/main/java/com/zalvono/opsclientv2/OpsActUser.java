/*
 * Wraps one native user-activation object, created for a provider id, and exposes activation,
 * certificate and device-key lookup, certificate deletion and an activation check. The constructor
 * creates the native object only when Opens reports the library as loaded; otherwise the pointer
 * stays 0. Before any native call, each method checks those two conditions and returns or throws a
 * fixed message. Each method clears mErrorMessage just before its native call, so getLastErrorMsg
 * then falls through to the native error text; input-validation failures fill mErrorMessage
 * instead, and that text is returned unchanged. The finalizer releases the native object.
 */
package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsSystemException;

// OPS 사용자 인증(인증서 발급, 기기등록, Device Key 발급)
public class OpsActUser {
    /**
     * Selects which certificate getCertificate asks for; CertTypeToInt turns it into the int the
     * native call takes.
     */
    public enum CertType {
        USER,
        DEVICE
    }

    /**
     * Maps USER to 0 and DEVICE to 1; -1 is returned only for a constant with no case here. A null
     * type throws NullPointerException at the switch.
     */
    private int CertTypeToInt(CertType type) {
        int ret_value = -1;
        switch (type) {
            case USER:
                ret_value = 0;
                break;
            case DEVICE:
                ret_value = 1;
                break;
        }

        return ret_value;
    }
    //////////////////////////////////////////////////////////////////////////////
    // [Definitions and Member Variables]
    private String  m_provider_id;
    /**
     * Read once in the constructor, so a library loaded later does not change this instance.
     */
    private boolean mLoadedLibrary;
    /**
     * Final, so it is never zeroed after release; 0 means no native object exists.
     */
    private final long mNativePtr;

    public OpsActUser(String provider_id){
        m_provider_id = provider_id;
        mLoadedLibrary = Opens.isLibraryLoaded();
        if (mLoadedLibrary) {
            // 객체 생성
            mNativePtr = nativeCreateOPSActUser(m_provider_id);
        }
        else {
            mNativePtr = 0;
        }
    }

    // finalizer
    @Override
    protected void finalize() throws Throwable {
        // Releases only a pointer that was actually created; this is the only release in the
        // class, so it happens once, at finalization.
        if(mLoadedLibrary) {
            if (mNativePtr != 0)
                releaseNativePointer(mNativePtr);
        }
        super.finalize();
    }

    //////////////////////////////////////////////////////////////////////////////
    // [error message]
    protected String mErrorMessage = "";
    /**
     * Set together with mErrorMessage on load and pointer failures; result codes from native calls
     * are returned to the caller but not stored here.
     */
    protected OpsResult mErrorValue = OpsResult.NONE;

    //////////////////////////////////////////////////////////////////////////////
    // [Methods]

    // 마지막 에러 메시지를 반환하는 함수 getLastError
    public String getLastErrorMsg() {
        // Checks run in a fixed order: library, then pointer, then the stored message. Example:
        // after doActivation(null) the stored text "Fail to doActivation. Input param 'userId' is
        // null." is returned and native code is not queried.
        if (!mLoadedLibrary) {
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            mErrorMessage = "Native Library load fail.";
            return mErrorMessage;
        }
        if (mNativePtr == 0) {
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            mErrorMessage = "Native object pointer is invalid.";
            return mErrorMessage;
        }
        // An empty message means the last method cleared it before a native call, so the native
        // object holds the relevant error text.
        if(mErrorMessage.isEmpty()) {
            return nativeGetLastErrorMsg(mNativePtr);
        }
        return mErrorMessage;
    }
    private native String nativeGetLastErrorMsg(long obj);
    private native int nativeGetLastErrorCode(long obj);

    // [doActivation] : 인증서 발급, 기기등록, Device Key 발급
    public OpsResult doActivation(String username, String password,
                                  String userToken, int acquisitionId) {

        // Validation runs before the library check, so a null or empty username yields
        // INVALID_INPUT even when the library failed; mErrorValue is left unchanged here.
        if(username == null || username.isEmpty()) {
            mErrorMessage = "Fail to doActivation. Input param 'userId' is ";
            mErrorMessage += (username == null ? "null." : " empty. ");
            return OpsResult.INVALID_INPUT;
        }

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return mErrorValue;
        }
        if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return mErrorValue;
        }
        // Clearing the message lets getLastErrorMsg report the native error for this attempt.
        mErrorMessage = "";
        OpsResult ret = null;
        // The call is retried only while it returns REQUEST_FAIL. Example: REQUEST_FAIL,
        // REQUEST_FAIL, OK returns OK after three calls; three REQUEST_FAIL results return
        // REQUEST_FAIL.
        int max_num_try = 3;
        for(int i = 0; i < max_num_try; ++i) {// REQUEST_FAIL 이면 최대 3번 시도
            ret = OpsResult.toObject(nativedoActivation(mNativePtr, username, password, userToken, acquisitionId));
            if(ret != OpsResult.REQUEST_FAIL) {
                break;
            }
        }
        return ret;
    }
    /**
     * Activation with a password only: the token is "" and the acquisition id is 0.
     */
    public OpsResult doActivation(String username, String password) {
        return doActivation(username, password, "", 0);
    }
    /**
     * Activation with a token only: the password is passed as "".
     */
    public OpsResult doActivation(String username, String userToken, int acquisitionId) {
        return doActivation(username, "", userToken, acquisitionId);
    }
    /**
     * Passes an empty password, which reaches the four-argument form with "" and 0.
     */
    public OpsResult doActivation(String username) {
        return doActivation(username, "");
    }

    private static native long nativeCreateOPSActUser(String provider_id);
    private static native String nativegetCertificate(long obj, int CertType, String user_id);
    private static native String nativeGetDeviceKey(long obj, String user_id);
    private static native  int   nativedoActivation(long obj, String user_id, String VerPwd,
                                                    String userToken, int Acq_id);
    private static native  int   nativedeleteCert(long obj, String user_id);
    private static native  int   nativehasActivation(long obj, String user_id);
    private static native void   releaseNativePointer(long obj);

    // [getCertificate] : 해당 UserId에 대한 인증서를 반환
    public String getCertificate(CertType type, String userId) throws OpsSystemException {

        // Unlike doActivation, bad input here throws OpsSystemException carrying the built message
        // instead of returning a code.
        if(userId == null || userId.isEmpty()) {
            mErrorMessage = "Fail to getCertificate. Input param 'userId' is ";
            mErrorMessage += (userId == null ? "null." : " empty. ");
            throw new OpsSystemException(mErrorMessage);
        }

        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        // The type is converted to 0 or 1; OpsResult.isError judges the returned string itself,
        // and the exception text comes from native code because mErrorMessage was just cleared.
        String cert = nativegetCertificate(mNativePtr, CertTypeToInt(type), userId);
        if(OpsResult.isError(cert)) {
            throw new OpsSystemException(getLastErrorMsg());
        }
        return cert;
    }

    // [getDeviceKey] : 디바이스 키 반환
    public String getDeviceKey(String userToken) throws OpsSystemException {

        // userToken is not validated and is passed to native code as given.
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        // Failure is detected from the returned string, as in getCertificate, and the message is
        // taken from native code.
        String cert = nativeGetDeviceKey(mNativePtr, userToken);
        if(OpsResult.isError(cert)) {
            throw new OpsSystemException(getLastErrorMsg());
        }
        return cert;
    }

    // [deleteCert] : 해당 UserId에 대한 인증서 삭제
    public OpsResult deleteCert(String userId) {

        // userId is not checked for null or empty before the native call.
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return mErrorValue;
        }
        if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return mErrorValue;
        }
        mErrorMessage = "";
        // The native int result is converted through OpsResult.toObject and is not stored in
        // mErrorValue.
        return OpsResult.toObject(nativedeleteCert(mNativePtr, userId));
    }

    // [hasActivation] : 인증서 발급, 기기등록, Device Key 발급여부 확인
    public OpsResult hasActivation(String userId) {

        // Unlike deleteCert, input is validated first and reported as INVALID_INPUT without
        // touching native code.
        if(userId == null || userId.isEmpty()) {
            mErrorMessage = "Fail to hasActivation. Input param is ";
            mErrorMessage += (userId == null ? "null." : " empty. ");
            return OpsResult.INVALID_INPUT;
        }

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return mErrorValue;
        }
        if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return mErrorValue;
        }
        mErrorMessage = "";
        // The native status code is converted to OpsResult and returned.
        return OpsResult.toObject(nativehasActivation(mNativePtr, userId));
    }

    //////////////////////////////////////////////////////////////////////////////
    // [static method]
    // 버전 받아오기: version(), versionText()
    public long version() { return Opens.version(); }
    public String versionText() { return Opens.versionText(); }
}
