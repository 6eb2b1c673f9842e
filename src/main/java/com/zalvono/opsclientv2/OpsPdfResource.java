package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;

/**
 * OPS Pdf 리소스 객체
 */
public class OpsPdfResource {
    private static final String TAG = OpsPdfResource.class.getName();

    /**
     * 0 means invalid. OpsPdf.closeResource sets it to 0, after which every method here reports
     * INVALID_NATIVE_POINTER or throws OpsSystemException.
     */
    protected long mNativePtr = 0;

    protected String mPath;

    /**
     * OPS Pdf 리소스 객체에서 최근 발생한 오류 메세지
     */
    protected String mErrorMessage = "";
    protected OpsResult mErrorValue = OpsResult.NONE;

    /**
     * 리소스 객체가 파생 생성된 상위 객체 Native Pointer
     */
    private long mParentNativePtr;

    /**
     * Thread safe를 위한 임계 세션 Synchronized Lock 객체
     */
    protected final Object criticalSectionSynchronizedLock = new Object();

    private boolean mLoadedLibrary = false;
    /**
     * 리소스 객체 구동<br>
     *
     * @param nativePtr       리소스 Internal Class Native Pointer
     * @param parentNativePtr 리소스 객체가 파생 생성된 상위 객체 Native Pointer
     */
    private OpsPdfResource(long nativePtr, long parentNativePtr) {
        // The constructor is private; within this class, createOPSPdfResource is its only caller.
        mNativePtr = nativePtr;
        // mPath gets this fixed string, not the path of the opened file.
        mPath = "2db054aa-bc0d-bdb2-e014-c75f7a9a7c2c";
        mParentNativePtr = parentNativePtr;

        // Library state is checked per instance. If loading failed, every later call fails before
        // reaching native.
        mLoadedLibrary = Opens.isLibraryLoaded();
        if (!mLoadedLibrary) {
            mErrorMessage = Opens.GetLastErrorMsg();
        }
    }

    /**
     * 리소스 객체 생성<br>
     *
     * @param resourceNativePtr       리소스 Internal Class Native Pointer
     * @param parentObjectNativePtr   리소스 객체가 파생 생성된 상위 객체 Native Pointer
     * @return OpsPdfResource 객체 반환
     */
    private static OpsPdfResource createOPSPdfResource(long resourceNativePtr, long parentObjectNativePtr) {
        return new OpsPdfResource(resourceNativePtr, parentObjectNativePtr);
    }

    /**
     * OPS Pdf 리소스 닫기<br>
     *
     * @param mNativePtr 리소스 Internal Class Native Pointer
     * @return 결과 코드
     */
    private static native int nativeClose(long mNativePtr);

    /**
     * OPS Pdf 리소스 객체에서 최근 발생한 오류 코드 반환<br>
     *
     * @return OpsResult 로 변환되는 오류 코드
     */
    private static native long nativeGetLastError(long mNativePtr);

    /**
     * OPS Pdf 리소스 객체에서 최근 발생한 오류 메세지 반환<br>
     *
     * @param mNativePtr 리소스 Internal Class Native Pointer
     * @return 발생한 오류항목에 대한 오류 메세지
     */
    private static native String nativeGetLastErrorMsg(long mNativePtr);

    /**
     * OPS Pdf 리소스의 전체 Byte 취득<br>
     *
     * @param mNativePtr 리소스 Internal Class Native Pointer
     * @return 리소스의 전체 Byte, 실패 시 0
     */
    private static native long nativeGetSize(long mNativePtr);

    /**
     * OPS Pdf 리소스 객체의 구동 상태 확인(열기 상태 리턴).<br>
     *
     * @param mNativePtr 리소스 Internal Class Native Pointer
     * @return OPS 리소스 열기 상태, 현재 가져올 수 없는 경우 false 반환
     */
    private static native boolean nativeIsOpen(long mNativePtr);

    /**
     * OPS Pdf 리소스 파일 포인터 이동<br>
     *
     * @param mNativePtr 리소스 Internal Class Native Pointer
     * @param offset     파일 포인터가 offset 만큼 이동<br>
     * @param option     기준 위치: beginning - 0, current position - 1, end of the file - 2
     * @return 결과 값, 실패 시 음수
     */
    private static native int nativeSeek(long mNativePtr, long offset, int option);

    /**
     * OPS Pdf 리소스 객체에서 Byte 단위로 읽기<br>
     *
     * @param mNativePtr 리소스 Internal Class Native Pointer
     * @param buffer     읽은 자료를 담을 byte[] 배열
     * @param size       읽을 Byte 수
     * @return 읽혀진 바이트의 수
     */
    private static native long nativeRead(long mNativePtr, byte[] buffer, long size);

    /**
     * OPS Pdf 리소스 객체 닫기<br>
     * 네이티브 호출 없이 항상 OK 를 반환.<br>
     *
     * @return OpsResult.OK
     */
    public OpsResult close() {
        return OpsResult.OK;
    }

    /**
     * OPS Pdf 리소스 객체에서 최근 발생한 오류 메세지 반환
     *
     * @return 발생한 오류항목에 대한 오류 메세지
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
        // Native is queried only when no message is cached. Methods clear mErrorMessage before
        // their native call so this fetches the current error.
        if (mErrorMessage.isEmpty()) {
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
            mErrorMessage = nativeGetLastErrorMsg(mNativePtr);
            return mErrorMessage;
        }
        return mErrorMessage;
    }

    /**
     * OPS Pdf 리소스의 현재 Native Pointer 반환<br>
     *
     * @return Native Pointer
     */
    long getNativePtr() {
        return mNativePtr;
    }

    /**
     * OPS Pdf 리소스의 전체 Byte 취득<br>
     *
     * @return 전체 Byte
     * @throws OpsSystemException   OPSEX Pdf 시스템 예외
     * @throws OpsResourceException OPSEX Pdf 리소스 예외
     */
    public long getSize() throws OpsSystemException, OpsResourceException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";
        // 0 is treated as failure, so an empty resource also throws.
        long size = nativeGetSize(mNativePtr);
        if (size == 0) {
            mErrorMessage = getLastErrorMsg();
            throw new OpsResourceException(mErrorMessage);
        }
        return size;
    }

    /**
     * OPS Pdf 리소스 객체의 구동 상태 확인(열기 상태 리턴)<br>
     * false 이면 getLastErrorMsg() 호출하여 구체적 오류 확인 가능<br>
     *
     * @return OPS 리소스 열기 상태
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
     * OPS Pdf 리소스 객체에서 Byte 단위로 읽기<br>
     *
     * @param buffer 읽은 자료를 담을 byte[] 배열
     * @param size   읽을 Byte 수. 0 이면 아무 일도 하지 않고 0 반환
     * @return 읽혀진 바이트 수
     * @throws OpsSystemException   OPSEX Pdf 시스템 예외
     * @throws OpsResourceException OPSEX Pdf 리소스 예외
     */
    public long read(byte[] buffer, long size) throws OpsSystemException, OpsResourceException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        // This is checked after the library and pointer checks, so size 0 on an invalid resource
        // still throws.
        if (size == 0) {
            return 0L;
        }
        mErrorMessage = "";
        long read = nativeRead(mNativePtr, buffer, size);
        // A 0 result with native last error OK is returned as 0. Only a 0 result paired with an
        // error code throws.
        if (read == 0 && OpsResult.toObject(nativeGetLastError(mNativePtr)) != OpsResult.OK) {
            throw new OpsResourceException(getLastErrorMsg());
        }
        return read;
    }

    /**
     * OPS Pdf 리소스 파일 포인터 이동.<br>
     *
     * @param size   파일 포인터가 offset 만큼 이동
     * @param option 기준 위치 enum 객체 (BEG, CUR, END)
     * @return 네이티브 seek 결과 값
     * @throws OpsSystemException   OPSEX Pdf 시스템 예외
     * @throws OpsResourceException OPSEX Pdf 리소스 예외
     */
    public int seek(long size, OpsResource.OpsSeek option) throws OpsSystemException, OpsResourceException {
        if (!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";
        int seekSize = 0;
        // Only the native seek is under the lock; read and getSize are not serialized by it.
        synchronized (criticalSectionSynchronizedLock) {
            // The ordinal, not toInt(), is passed to native, so BEG, CUR and END must stay
            // declared in that order to mean 0, 1 and 2.
            seekSize = nativeSeek(mNativePtr, size, option.ordinal());
        }

        if (seekSize < 0) {
            // Fetch the native message while mErrorMessage is still empty
            String nativeMessage = getLastErrorMsg();
            // For example: "Resource seek error. Native Pointer: 1234 / Param 1[offset]: -10 /
            // Param 2[OFFSET_OPTION]: BEG / NativeMessage: ...".
            mErrorMessage = "Resource seek error. Native Pointer: " + mNativePtr;
            mErrorMessage += " / Param 1[offset]: " + size;
            mErrorMessage += " / Param 2[OFFSET_OPTION]: " + option.name();
            mErrorMessage += " / NativeMessage: " + nativeMessage;
            long lastErrorIndex = nativeGetLastError(mNativePtr);
            mErrorValue = OpsResult.toObject(lastErrorIndex);
            throw new OpsResourceException(mErrorMessage);
        }
        return seekSize;
    }

    /**
     * 내부에서 관리하는 C++ 버전을 확인합니다
     *
     * @return 버전값
     */
    public long version() {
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
