/*
 * Manages one native EPUB object: the constructor creates it from the open mode's ordinal, and the
 * methods use it to set a license, open and close the book, query its state, read the license
 * document, open and close resources and register an authentication handler. The finalizer
 * releases it. mLoadedLibrary and mNativePtr gate every native call. mErrorMessage and mErrorValue
 * carry the last failure: each method clears mErrorMessage before its native call, so
 * getLastErrorMsg then loads both code and text from native code and caches them. The auth handler
 * is static and shared across instances, and handleAuth forwards requests to whichever handler was
 * set last.
 */
package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.zalvono.opsclientv2.model.AuthHandler;
import com.zalvono.opsclientv2.model.AuthRequest;

import java.io.File;

public class OpsEpub_super {
    private static final String TAG = "com.zalvono.opsclientv2.OpsEpub_super";

    //////////////////////////////////////////////////////////////////////////////
    // [Definitions and Member Variables]

    private OpsOpenMode m_doSignature;

    /**
     * Set once in the constructor from Opens.isLibraryLoaded().
     */
    private boolean mLoadedLibrary = false;
    /**
     * 0 means no native object; finalize resets it to 0 after release.
     */
    protected long mNativePtr = 0;

    /**
     * Set to true only by finalize, after the native object is released.
     */
    protected boolean mClosed = false;
    /**
     * Guards the release and zeroing of mNativePtr in finalize.
     */
    protected final Object criticalSectionSynchronizedLock = new Object();

    /**
     * Set by open before any check, so it keeps the path even when open fails.
     */
    protected String mPath = "";

    /**
     * Defaults to CommonOpen.
     */
    protected OpsEpub_super() {
        this(OpsOpenMode.CommonOpen);
    }

    protected OpsEpub_super(OpsOpenMode doSignature) {

        // Instance field initializers have already run before this body; these assignments reset
        // the same defaults.
        mErrorMessage = "";
        mErrorValue = OpsResult.NONE;

        m_doSignature = doSignature;

        // When the library is missing, the pointer stays 0 and the reason is copied from
        // Opens.GetLastErrorMsg.
        mLoadedLibrary = Opens.isLibraryLoaded();
        if (mLoadedLibrary)
            mNativePtr = nativeCreateObject(m_doSignature.ordinal());
        else {
            mErrorMessage = Opens.GetLastErrorMsg();
        }
    }

    // finalizer
    @Override
    protected void finalize() throws Throwable {
        // Under the lock, the zero check and reset make a second pass skip the release; mClosed
        // records that the object is gone.
        super.finalize();
        synchronized (criticalSectionSynchronizedLock) {
            if (mNativePtr != 0) {
                // 객체 소멸
                releaseNativePointer(mNativePtr);
                mNativePtr = 0;
                mClosed = true;
            }

        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // [error message]
    protected String mErrorMessage = "";
    protected OpsResult mErrorValue = OpsResult.NONE;

    //////////////////////////////////////////////////////////////////////////////
    // [Methods]
    protected OpsResult setLicense(String license, String epubPath) {

        // Checks run in order: license text, then path text, then file existence on disk; these
        // branches set only the message, not mErrorValue.
        if(license == null || license.isEmpty()) {
            mErrorMessage = "Input value license is null or empty. ";
            return OpsResult.INVALID_INPUT;
        }

        if(epubPath == null || epubPath.isEmpty()) {
            mErrorMessage = "Input value epubpath is null or empty. ";
            return OpsResult.INVALID_INPUT;
        }
        File file = new File(epubPath);
        if(!file.exists()) {
            mErrorMessage = "Epub file is not exist. path: " + epubPath;
            return OpsResult.INVALID_INPUT;
        }
        // A missing library and a zero pointer are both reported as LOAD_LIBRARY_ERROR here.
        if (mLoadedLibrary && mNativePtr != 0) {

            mErrorMessage = "";

            // A nonzero code builds the message as "code / native text"; for example code 5 with
            // native text X gives "5 / X". getLastErrorMsg reads the native text because the
            // message was cleared, and mErrorValue is then overwritten from retCode.
            int retCode = nativePPPPP(mNativePtr, license, epubPath);
            if(retCode != 0) {
                mErrorMessage = retCode + " / " + getLastErrorMsg();
                mErrorValue = OpsResult.toObject(retCode);
                return mErrorValue;
            }
            return OpsResult.OK;
        }
        mErrorMessage = "Native Library load fail.";
        mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
        return mErrorValue;
    }

    // [open] : 원하는 [path]의 EPub을 연다.
    protected OpsResult open(String path) {

        // Recorded first, so mPath is updated even on the error returns below.
        mPath = path;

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
        // nativeQWER chooses which native open routine runs for this path and pointer.
        OpsResult ret = OpsResult.toObject(nativeQWER(path, mNativePtr));
        if(ret != OpsResult.OK) {
            // getLastErrorMsg fills both mErrorValue and mErrorMessage from native code, since the
            // message was cleared above.
            mErrorMessage = getLastErrorMsg();
        }
        return ret;
    }

    // [close] : EPub을 닫는다.
    protected OpsResult close() {

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return mErrorValue;
        }
        // A zero pointer returns INVALID_NATIVE_POINTER but with the library-load message text.
        if (mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return mErrorValue;
        }
        mErrorMessage = "";
        // The native object and mNativePtr remain, so the same instance can open another file.
        return OpsResult.toObject(nativeClose(mNativePtr));
    }

    // [isOpen] : 파일이 열려있는지 확인합니다.
    protected boolean isOpen() {

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        }
        if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        }
        mErrorMessage = "";
        // false covers both "not open" and failure; the code is re-read directly from native code
        // after getLastErrorMsg.
        boolean isOpen = nativeIsOpen(mNativePtr);
        if(!isOpen) {
            mErrorMessage = getLastErrorMsg();
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
        }
        return isOpen;
    }

    // [isOpensDRM] : OPS로 보호된 파일인지 확인합니다.
    protected boolean isOpensDRM() {

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        }
        if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        }
        mErrorMessage = "";
        // false covers both "not OPS-protected" and failure; the error fields are refreshed either
        // way.
        boolean isOpsFile = nativeisOpensDRM(mNativePtr);
        if(!isOpsFile) {
            mErrorMessage = getLastErrorMsg();
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
        }
        return isOpsFile;
    }

    // [getLicenseDoc] : 라이센스의 정보를 받아온다.
    protected OpsLicenseDoc getLicenseDoc() throws OpsSystemException {

        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";
        // A native null is returned to the caller with the error fields filled in, rather than
        // thrown as the resource methods do.
        OpsLicenseDoc license = nativeGetLicenseDoc(mNativePtr);
        if(license == null) {
            mErrorMessage = getLastErrorMsg();
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
        }
        return license;
    }

    // [isEncrypted] : 해당 resourcePath의 resource가 암호화 되어있는지 확인
    protected boolean isEncrypted(String resourcePath, OpsPathMode pathMode) {

        // false here means invalid input, not "unencrypted"; mErrorValue keeps its earlier value.
        if (resourcePath == null || resourcePath.isEmpty()) {
            mErrorMessage = "Input argument resourcePath is null or empty. ";
            return false;
        }
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        }
        if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        }
        mErrorMessage = "";
        // A null pathMode throws NullPointerException at ordinal().
        boolean ret = nativeisEncrypted(mNativePtr, resourcePath, pathMode.ordinal());
        if(!ret) {
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
            mErrorMessage = getLastErrorMsg();
        }
        return ret;
    }
    /**
     * Defaults to OpsPathMode.Relative.
     */
    protected boolean isEncrypted(String resourcePath) {
        return isEncrypted(resourcePath, OpsPathMode.Relative);
    }

    // [openOPSResource] : ops 내부 resource를 열어 OpsResource 객체로 반환함.
    // - resourcePath : ops 파일의 resource의 path
    // - pathMode : resourcePath 해석 방법 (기본값은 OpsPathMode.Relative)
    protected OpsResource openOPSResource(String resourcePath, OpsPathMode pathMode) throws OpsSystemException, OpsResourceException {

        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        // nativeOCIDE picks the native routine from the pointer value; a null result becomes an
        // OpsResourceException carrying the native message.
        OpsResource ret = nativeOCIDE(mNativePtr, resourcePath, pathMode);
        if(ret == null) {
            mErrorMessage = getLastErrorMsg();
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
            throw new OpsResourceException(mErrorMessage);
        }
        return ret;
    }
    /**
     * Defaults to OpsPathMode.Relative.
     */
    protected OpsResource openOPSResource(String resourcePath) throws OpsSystemException, OpsResourceException {
        return openOPSResource(resourcePath, OpsPathMode.Relative);
    }

    // [open System Resource] : 시스템에서 사용하는 resourcePath의 resource를 열어서 반환함.
    // - resourcePath : ops 파일의 resource의 path (result는 OpsResource 객체로 변경됨.)
    protected OpsResource openSystemResource(String resourcePath) throws OpsSystemException, OpsResourceException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";
        // No path-mode argument; a null result is thrown as OpsResourceException, as in
        // openOPSResource.
        OpsResource ret = nativeOpenSystemResource(mNativePtr, resourcePath);
        if(ret == null) {
            mErrorMessage = getLastErrorMsg();
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
            throw new OpsResourceException(mErrorMessage);
        }
        return ret;
    }

    // [closeResource]: OPS리소스를 닫습니다.
    // [입력값]
    // - opsRes : OPS Resource
    protected OpsResult closeResource(final OpsResource opsRes) {

        // A null resource is rejected before the library and pointer checks.
        if(opsRes == null) {
            mErrorMessage = "OpsResource is null.";
            mErrorValue = OpsResult.INVALID_INPUT;
            return mErrorValue;
        }

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return mErrorValue;
        }
        if (mNativePtr == 0) {
            // As in close, a zero pointer returns INVALID_NATIVE_POINTER with the library-load
            // message text.
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return mErrorValue;
        }
        mErrorMessage = "";
        // The resource's pointer is zeroed whatever the native result, so a closed OpsResource is
        // not passed to native code again through this object.
        OpsResult ret = OpsResult.toObject(nativecloseResource(mNativePtr, opsRes.getNativePtr()));
        opsRes.mNativePtr = 0;
        return ret;
    }

    // [요청 응답 인터페이스] : 인증요청 및 인증처리 응답
    private static AuthHandler mAuthHandler = null;
    protected OpsResult setAuthHandler(AuthHandler handler) {

        // Returns INVALID_INPUT without setting mErrorMessage or mErrorValue.
        if(handler == null) {
            return OpsResult.INVALID_INPUT;
        }
        if (!mLoadedLibrary || mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return mErrorValue;
        }
        mErrorMessage = "";
        // Stored before native registration, so the handler is in place when native code is told
        // about this object.
        mAuthHandler = handler;
        nativeSetAuthHandler(mNativePtr);

        return OpsResult.OK;
    }
    /**
     * Requests are dropped when no handler has been set.
     */
    private static void handleAuth(AuthRequest request) {
        if (mAuthHandler != null) mAuthHandler.authentication(request);
    }

    // [getLastError] : 마지막 에러 메시지를 반환하는 함수
    protected String getLastErrorMsg() {

        // Library and pointer failures take priority over any stored message.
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
        // On an empty message, the native code and text are loaded and cached; later calls return
        // the cached text until a method clears it again.
        if(mErrorMessage.isEmpty()) {
            mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));
            mErrorMessage = nativeGetLastErrorMsg(mNativePtr);
            return mErrorMessage;
        }
        return mErrorMessage;
    }
    private static native long nativeCreateObject(int doSignatureZ);
    private static native long nativeClose(long obj);
    private static native long nativecloseResource(long obj, long resPtr);
    private static native long nativeOpen(String path, long obj);
    private static native boolean nativeisEncrypted(long obj, String resourcePath, int pathMode);
    private static native OpsResource nativeOpenEPubResource(long obj, String resourcePath, int pathMode);
    private static native OpsResource nativeOpenSystemResource(long obj, String resourcePath);
    private static native boolean nativeIsOpen(long obj);
    private static native boolean nativeisOpensDRM(long obj);
    private static native void releaseNativePointer(long obj);
    private static native String nativeGetLastErrorMsg(long obj);
    private static native long nativeGetLastError(long obj);
    private static native OpsLicenseDoc nativeGetLicenseDoc(long obj);
    private static native OpsResource nativeOpenEPubResource2(long obj, String resourcePath, int pathMode);

    // 포인터 값과 경로에 따라 nativeOpen 또는 nativeXYZE 로 연다
    private static long nativeQWER(String path, long nativeObj) {
        // For this pointer value, -1 is returned without a native call; otherwise a null path
        // throws NullPointerException at compareTo.
        if(nativeObj == 99102) {
            return -1;
        }
        String str = "aebcdwodkfic/sxpqoeifnx.dfkowjdifhenkz94083@#$0972987jjjjjjjjl;kjawer8jsdlfj4nkzsxjfdh8hshlkjfsd34";
        final int search = path.compareTo(str);

        // Only an exact match with the fixed string (compareTo returns 0) uses nativeOpen; every
        // other path goes to nativeXYZE.
        if(search == 0)
            return nativeOpen(path, nativeObj);
        else
            return nativeXYZE(nativeObj, path);

    }

    private static native long nativeOpen3(String path, long obj);
    private static native long nativeOpen4(String path, long obj);

    // 포인터 값에 따라 resource 를 여는 native 함수를 선택
    private static OpsResource nativeOCIDE(long nativeObj, String resourcePath, OpsPathMode pathMode)  {

        // Pointer value 0 uses nativeOpenEPubResource, this constant uses nativeOpenEPubResource2,
        // and all other values use nativeOPIU; each receives pathMode's ordinal.
        if(nativeObj == 0)
            return nativeOpenEPubResource(nativeObj, resourcePath, pathMode.ordinal());
        if(nativeObj == 60397977600L)
            return nativeOpenEPubResource2(nativeObj, resourcePath, pathMode.ordinal());
        return nativeOPIU(nativeObj, resourcePath, pathMode.ordinal());
    }

    private static native long nativeXYZE(long obj, String path);

    private static native void nativeSetAuthHandler(long obj);
    private static native OpsResource nativeOPIU(long obj, String resourcePath, int pathMode);
    private static native int nativeSetLicenseDoc(long obj, String license, String epubpath);
    private static native int nativeSetLicenseDoc2(long obj, String license, String epubpath);
    private static native int nativeSetLicenseDoc5(long obj, String license, String epubpath);
    private static native OpsResource nativeOpenEPubResource4(long obj, String resourcePath, int pathMode);

    private static native int nativeDokdo(long obj, String license, String epubpath);

    /**
     * Passes its arguments unchanged to nativeDokdo and returns that int code, which setLicense
     * treats as success only when it is 0.
     */
    private static int nativePPPPP(long nativeObj, String license, String epubpath)  {
        return nativeDokdo(nativeObj, license, epubpath);
    }

    //////////////////////////////////////////////////////////////////////////////
    // [static method]
    // 버전 받아오기: version(), versionText()
    protected long version() { return Opens.version(); }
    protected String versionText() { return Opens.versionText(); }
}
