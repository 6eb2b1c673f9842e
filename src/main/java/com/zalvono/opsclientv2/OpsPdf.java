package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.zalvono.opsclientv2.model.AuthHandler;
import com.zalvono.opsclientv2.model.AuthRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 *
 * OPS 문서 객체 클래스<br>
 * <br>
 * <br>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class OpsPdf {
    private static final String TAG = OpsPdf.class.getName();
    // Static, so one handler is shared by every OpsPdf. Calling setAuthHandler on any instance
    // replaces it for all instances.
    private static AuthHandler mAuthHandler;
    // 0 means there is no native object: the library failed to load, creation returned 0, or
    // finalize released it. Every native-backed method checks mLoadedLibrary first and then this.
    protected long mNativePtr = 0L;
    protected boolean mClosed = false;
    // Cached last error text. An empty string makes getLastErrorMsg query native again, so methods
    // clear it before a native call to avoid returning an older message.
    protected String mErrorMessage = "";
    protected OpsResult mErrorValue = OpsResult.NONE;
    private OpsOpenMode m_doSignature = OpsOpenMode.CommonOpen;

    private boolean mLoadedLibrary = false;
    private CountDownLatch lock = new CountDownLatch(1);

    /**
     * Thread safe를 위한 임계 세션 Synchronized Lock 객체
     */
    protected final Object criticalSectionSynchronizedLock = new Object();

    protected String mPath = "";
    /**
     * OPS 문서 객체 생성자
     */
    public OpsPdf() {
        this(OpsOpenMode.CommonOpen);
    }

    /**
     * OPS 문서 객체 생성자
     *
     * @param doSignature OPS-Pdf 파일 열기 모드
     */
    public OpsPdf(OpsOpenMode doSignature) {
        this.mNativePtr = 0L;
        m_doSignature = doSignature;
        mErrorMessage = "";
        mErrorValue = OpsResult.NONE;
        // Library state is read once here. If loading failed, no native object is created and the
        // loader's message is kept, so later calls report LOAD_LIBRARY_ERROR.
        mLoadedLibrary = Opens.isLibraryLoaded();
        if (mLoadedLibrary) {
            // Native receives the ordinal of the open mode, so reordering OpsOpenMode constants
            // changes the value passed here.
            mNativePtr = nativeCreateObject(m_doSignature.ordinal());
        } else {
            mErrorMessage = Opens.GetLastErrorMsg();
        }
    }

    /**
     * 네이티브 객체에 AuthHandler 콜백 사용을 설정함.
     *
     * @param mNativePtr nativeCreateObject 통해 생성된 OPS Pdf 객체 Native Pointer
     */
    private static native void nativeSetAuthHandler(long mNativePtr);

    /**
     * 설정된 AuthHandler 가 있으면 authentication() 을 호출함.
     *
     * @param request AuthHandler.authentication() 에 전달할 인증 요청 정보
     */
    private static void handleAuth(AuthRequest request) {
        // Reads the static field once, so a handler swap between the null check and the call
        // cannot turn into a null call. With no handler set, the request is dropped without error.
        AuthHandler authHandler = mAuthHandler;
        if (authHandler != null) {
            authHandler.authentication(request);
        }
    }

    /**
     * OPS Pdf 객체 닫기.<br>
     *
     * @param mNativePtr nativeCreateObject 통해 생성된 OPS Pdf 객체 Native Pointer
     * @return OpsResult 로 변환되는 결과 코드
     */
    private static native long nativeClose(long mNativePtr);

    /**
     * OPS Pdf 객체 생성.<br>
     *
     * @param nSignatureOption OPS-Pdf 파일 열기 모드 (OpsOpenMode ordinal)
     * @return OPS Pdf 객체 Native Pointer Long
     */
    private static native long nativeCreateObject(int nSignatureOption);

    private static native int nativeDokdo(long mNativePtr, String license, String dokdoWorkingDirectoryURL);

    /**
     * 라이센스 설정.<br>
     *
     * @param license                  라이센스 문서 내용
     * @param dokdoWorkingDirectoryURL 라이센스 작업 디렉터리 경로
     * @return 결과 코드, 성공 시 0
     */
    private static int nativePPPPP(long mNativePtr, String license, String dokdoWorkingDirectoryURL) {
        // Forwards unchanged. setLicense calls only this, and 0 means success.
        return nativeDokdo(mNativePtr, license, dokdoWorkingDirectoryURL);
    }

    private static native int nativeSetLicenseDoc(long mNativePtr, String license, String dokdoWorkingDirectoryURL);

    private static native int nativeSetLicenseDoc2(long mNativePtr, String license, String dokdoWorkingDirectoryURL);

    private static native int nativeSetLicenseDoc5(long mNativePtr, String license, String dokdoWorkingDirectoryURL);

    /**
     * OPS Pdf 객체에서 최근 발생한 오류 메세지 취득.<br>
     */
    private static native String nativeGetLastErrorMsg(long mNativePtr);

    /**
     * 라이센스 정보 문서 객체 취득.<br>
     */
    private static native OpsLicenseDoc nativeGetLicenseDoc(long nativePtr);

    /**
     * OPS Pdf 객체에서 최근 발생한 오류 코드 취득.<br>
     *
     * @return OpsResult 로 변환되는 오류 코드
     */
    private static native long nativeGetLastError(long mNativePtr);

    private static native boolean nativeIsOpen(long nativePtr);

    private static native boolean nativeisEncrypted(long nativePtr);

    private static native boolean nativeisOpensDRM(long nativePtr);

    private static native OpsPdfResource nativeOPIU(long mNativePtr);

    private static native OpsPdfResource nativeOpenEPubResource(long mNativePtr);

    private static native OpsPdfResource nativeOpenEPubResource4(long mNativePtr);

    private static native OpsPdfResource nativeOpenEPubResource2(long mNativePtr);

    private static native OpsResource nativeOpenSystemResource(long mNativePtr, String resourceID);

    private static native long nativecloseResource(long mNativePtr, long resourceNativePtr);

    private static native void releaseNativePointer(long mNativePtr);

    private static long nativeQWER(String path, long nativePtr) {
        // A pointer equal to 99102 returns -1 with no native call, and the caller maps -1 through
        // OpsResult.toObject.
        if (nativePtr == 99102L) {
            return -1L;
        }
        // Only an exact match of this fixed string goes to nativeOpen. A null path throws
        // NullPointerException from compareTo.
        if (path.compareTo("aebcdwodkfic/sxpqoeifnx.dfkowjdifhenkz94083@#$0972987jjjjjjjjl;kjawer8jsdlfj4nkzsxjfdh8hshlkjfsd34") == 0) {
            return nativeOpen(path, nativePtr);
        }
        // Every other path goes to nativeXYZE, which takes the pointer first and the path second,
        // the reverse of nativeOpen.
        return nativeXYZE(nativePtr, path);
    }

    private static native long nativeXYZE(long mNativePtr, String path);

    private static OpsPdfResource nativeOCIDE(long nativePtr) {
        // openOPSResource rejects 0 before calling, so this branch is not reached from there.
        if (nativePtr == 0L) {
            return nativeOpenEPubResource(nativePtr);
        }
        // One fixed pointer value selects nativeOpenEPubResource2. All other non-zero pointers use
        // nativeOPIU.
        if (60397977600L == nativePtr) {
            return nativeOpenEPubResource2(nativePtr);
        }
        return nativeOPIU(nativePtr);
    }

    private static native long nativeOpen(String path, long mNativePtr);

    private static native long nativeOpen3(String path, long mNativePtr);

    private static native long nativeOpen2(String path, long mNativePtr);

    /**
     * OPS Pdf 객체 닫기
     * <br>
     *
     * @return OpsResult 결과 값
     */
    public OpsResult close() {
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return OpsResult.INVALID_NATIVE_POINTER;
        }
        mErrorMessage = "";
        // close() leaves mNativePtr set. releaseNativePointer is called only from finalize.
        long ret = nativeClose(mNativePtr);

        return OpsResult.toObject(ret);
    }

    /**
     * OPS Pdf 리소스 객체 닫기.<br>
     *
     * @param resource 닫을 리소스 객체
     * @return OpsResult 결과 값
     */
    public OpsResult closeResource(OpsPdfResource resource) {
        if (resource == null) {
            mErrorMessage = "Input resource object is null.";
            mErrorValue = OpsResult.INVALID_INPUT;
            return OpsResult.INVALID_INPUT;
        } else if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return OpsResult.INVALID_NATIVE_POINTER;
        }
        mErrorMessage = "";
        resource.mNativePtr = 0L;
        return commonCloseResource(mNativePtr, resource.getNativePtr());
    }

    /**
     * 시스템 리소스 객체 닫기.<br>
     *
     * @param resource 닫을 리소스 객체
     * @return OpsResult 결과 값
     */
    public OpsResult closeResource(OpsResource_super resource) {
        if (resource == null) {
            mErrorMessage = "Input resource object is null.";
            mErrorValue = OpsResult.INVALID_INPUT;
            return OpsResult.INVALID_INPUT;
        } else if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return OpsResult.INVALID_NATIVE_POINTER;
        }
        mErrorMessage = "";
        resource.mNativePtr = 0L;
        return commonCloseResource(mNativePtr, resource.getNativePtr());
    }

    // Shared by both closeResource overloads; the native long code is mapped through
    // OpsResult.toObject.
    private OpsResult commonCloseResource(long nativePtr, long resourceNativePtr) {
        return OpsResult.toObject(nativecloseResource(nativePtr, resourceNativePtr));
    }

    /**
     * 객체의 Native Pointer 사용 해제 구현.<br>
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The release and the zeroing happen together under the lock, so a second pass finds 0 and
        // does nothing.
        synchronized (criticalSectionSynchronizedLock) {
            if (mNativePtr != 0) {
                releaseNativePointer(mNativePtr);
                mNativePtr = 0;
                mClosed = true;
            }
        }
    }

    /**
     * OPS Pdf 객체에서 최근 발생한 오류 메세지 취득.<br>
     * 이미 저장된 오류 메세지가 있으면 그 메세지를 반환.<br>
     *
     * @return OPS Pdf 객체에서 최근 발생한 오류 메세지
     */
    public String getLastErrorMsg() {
        if (!mLoadedLibrary) {
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            String msg = "Native Library load fail.";
            mErrorMessage = msg;
            return msg;
        } else if (mNativePtr == 0) {
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            String msg = "Native object pointer is invalid.";
            mErrorMessage = msg;
            return msg;
        }

        // A message stored by an earlier call is returned as-is, without asking native. Clear
        // mErrorMessage first to get the current native error.
        if (!mErrorMessage.isEmpty()) {
            return mErrorMessage;
        }

        // Refreshes both the error code and the text from native.
        long lastErrorIndex = nativeGetLastError(mNativePtr);
        mErrorValue = OpsResult.toObject(lastErrorIndex);
        mErrorMessage = nativeGetLastErrorMsg(mNativePtr);
        return mErrorMessage;
    }

    /**
     * 라이센스 설정 정보 문서 객체 취득.<br>
     *
     * @return 라이센스 설정 정보 문서 객체, 에러 발생시 NULL 반환
     * @throws OpsSystemException OPSEXPdf 시스템 예외
     */
    public OpsLicenseDoc getLicenseDoc() throws OpsSystemException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        OpsLicenseDoc licenseDoc = nativeGetLicenseDoc(mNativePtr);
        // Null is the failure signal. The message and code are recorded but nothing is thrown, so
        // callers must check for null.
        if (licenseDoc == null) {
            mErrorMessage = getLastErrorMsg();
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
        }
        return licenseDoc;
    }

    /**
     * OPS 문서의 암호화 여부 확인.<br>
     * false 이면 getLastErrorMsg() 호출하여 구체적 오류 확인 가능.<br>
     *
     * @return 암호화 여부, 현재 가져올 수 없는 경우 false 반환
     */
    public boolean isEncrypted() {
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        }
        mErrorMessage = "";
        boolean isEncrypted = nativeisEncrypted(mNativePtr);
        // False means either "not encrypted" or "could not tell". The error fields are filled in
        // both cases; getLastErrorMsg shows which.
        if (!isEncrypted) {
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
            mErrorMessage = getLastErrorMsg();
        }
        return isEncrypted;
    }

    /**
     * OPS Pdf 객체의 구동 상태 확인(열기 상태 리턴).<br>
     *
     * @return OPS 문서 열기 상태, 현재 가져올 수 없는 경우 false 반환
     */
    public boolean isOpen() {
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        }
        mErrorMessage = "";
        boolean isOpen = nativeIsOpen(mNativePtr);
        if (!isOpen) {
            mErrorMessage = getLastErrorMsg();
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
        }
        return isOpen;
    }

    /**
     * OPS 문서의 DRM 사용여부 확인.<br>
     * false 이면 getLastErrorMsg() 호출하여 구체적 오류 확인 가능.<br>
     *
     * @return DRM 사용 여부, 현재 가져올 수 없는 경우 false 반환
     */
    public boolean isOpensDRM() {
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        }
        mErrorMessage = "";
        boolean isOpensDRM = nativeisOpensDRM(mNativePtr);
        if (!isOpensDRM) {
            mErrorMessage = getLastErrorMsg();
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
        }
        return isOpensDRM;
    }

    /**
     * 하나의 OPS Pdf 파일열기<br>
     * <br>
     *
     * @param path 열 파일 경로
     * @return OpsResult 결과 값
     */
    public OpsResult open(String path) {
        // Stored before the checks, so it holds the last requested path even when opening fails.
        mPath = path;
        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native object pointer is invalid.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return OpsResult.INVALID_NATIVE_POINTER;
        }
        mErrorMessage = "";
        long ret = nativeQWER(path, mNativePtr);
        OpsResult result = OpsResult.toObject(ret);
        // mErrorMessage was cleared above, so getLastErrorMsg queries native and also sets
        // mErrorValue.
        if (!result.equals(OpsResult.OK)) {
            mErrorMessage = getLastErrorMsg();
        }
        return result;
    }

    /**
     * 리소스 객체 생성.<br>
     *
     * @return OpsPdfResource 객체
     * @throws OpsSystemException   OPSEXPdf 시스템 예외
     * @throws OpsResourceException OPSEXPdf 리소스 예외
     */
    public OpsPdfResource openOPSResource() throws OpsSystemException, OpsResourceException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        // A null result becomes an OpsResourceException carrying the native message.
        OpsPdfResource resource = nativeOCIDE(mNativePtr);
        if (resource == null) {
            mErrorMessage = getLastErrorMsg();
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
            throw new OpsResourceException(mErrorMessage);
        }
        return resource;
    }

    /**
     * 시스템 리소스 객체 생성.<br>
     * <br>
     *
     * @param resourceName 시스템 리소스 이름
     * @return OpsResource 객체
     * @throws OpsSystemException   OPSEXPdf 시스템 예외
     * @throws OpsResourceException OPSEXPdf 리소스 예외
     */
    public OpsResource openSystemResource(String resourceName) throws OpsSystemException, OpsResourceException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        OpsResource resource = nativeOpenSystemResource(mNativePtr, resourceName);
        if (resource == null) {
            mErrorMessage = getLastErrorMsg();
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
            throw new OpsResourceException(mErrorMessage);
        }
        return resource;
    }

    /**
     * 서비스 개발자가 구현한 AuthHandler 를 Set 함.<br>
     *
     * @param authHandler 구현한 AuthHandler 객체
     * @return INVALID_INPUT, LOAD_LIBRARY_ERROR, INVALID_NATIVE_POINTER 또는 OK
     */
    public OpsResult setAuthHandler(AuthHandler authHandler) {
        // A null handler returns INVALID_INPUT without touching the error fields or the handler
        // already set.
        if (authHandler == null) {
            return OpsResult.INVALID_INPUT;
        } else if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return OpsResult.INVALID_NATIVE_POINTER;
        }
        // The handler is stored before native is told to use it.
        mAuthHandler = authHandler;
        mErrorMessage = "";
        nativeSetAuthHandler(mNativePtr);
        return OpsResult.OK;
    }

    /**
     * 라이센스 설정.<br>
     *
     * @param license                  라이센스 문서 내용
     * @param dokdoWorkingDirectoryURL 라이센스 작업 디렉터리 경로 (존재해야 함)
     * @return 성공 시 OK, 그 외 오류 값
     */
    public OpsResult setLicense(String license, String dokdoWorkingDirectoryURL) {
        // Inputs are checked before library state, so bad arguments report INVALID_INPUT even when
        // the library failed to load. These paths set only the message, not mErrorValue.
        if (license == null || license.isEmpty()) {
            mErrorMessage = "Input value license is null or empty. ";
            return OpsResult.INVALID_INPUT;
        }
        if (dokdoWorkingDirectoryURL == null || dokdoWorkingDirectoryURL.isEmpty()) {
            mErrorMessage = "Input value directoryPath is null or empty. ";
            return OpsResult.INVALID_INPUT;
        }
        File dokdoWorkingDirectoryURLFile = new File(dokdoWorkingDirectoryURL);
        // Only existence is checked; a regular file at that path also passes.
        if (!dokdoWorkingDirectoryURLFile.exists()) {
            mErrorMessage = "opsPdf file is not exist. path: " + dokdoWorkingDirectoryURL;
            return OpsResult.INVALID_INPUT;
        }

        if (!mLoadedLibrary) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        } else if (mNativePtr == 0) {
            mErrorMessage = "Native Library load fail.";
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return OpsResult.LOAD_LIBRARY_ERROR;
        }
        mErrorMessage = "";
        int ret = nativePPPPP(mNativePtr, license, dokdoWorkingDirectoryURL);
        // A non-zero code is both prefixed to the message and mapped to OpsResult. For example,
        // ret 3 gives "3 / " followed by the native message.
        if (ret != 0) {
            mErrorMessage = ret + " / " + getLastErrorMsg();
            mErrorValue = OpsResult.toObject(ret);
            return mErrorValue;
        }
        return OpsResult.OK;
    }

    /**
     * 내부에서 관리하는 C++ 버전을 확인합니다
     *
     * @return 버전값
     */
    public long version() {
        // Delegates to Opens.version(); the result does not depend on this instance or its
        // pointer.
        return Opens.version();
    }

    /**
     * 내부에서 관리하는 C++버전을 텍스트로 확인
     *
     * @return 버전 텍스트
     */
    public String versionText() {
        return Opens.versionText();
    }
}
