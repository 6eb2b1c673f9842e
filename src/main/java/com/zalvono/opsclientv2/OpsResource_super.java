package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;

import java.io.File;
import java.io.IOException;

/**
 * OpsResource native 객체를 다루는 기본 클래스
 */
class OpsResource_super {
    /**
     * Used only as an identifier string for this class.
     */
    private static final String TAG = OpsResource_super.class.getName();

    /**
     * OpsResource native 객체에 대한 포인터
     */
    protected long mNativePtr;

    /**
     * Native 동작 수행 오류 메시지
     */
    protected String mErrorMessage;

    /**
     * 클래스 내의 오류값
     */
    protected OpsResult mErrorValue;

    /**
     * Native 라이브러리 로드가 성공되었는가
     */
    private boolean mLoadedLibrary;

    /**
     * native seek 호출을 동기화하기 위한 잠금 객체
     */
    protected final Object criticalSectionSynchronizedLock = new Object();

    /**
     * OpsResource 에서 접근하려는 대상의 경로
     */
    protected String mPath;

    /**
     * 부모 native 객체에 대한 포인터
     */
    private long mParentNativePtr;

    /**
     * native 포인터와 경로로 OpsResource 를 생성한다.
     * @param nativePtr OpsResource native 객체에 대한 포인터
     * @param parentNativePtr 부모 native 객체에 대한 포인터
     * @param path OpsResource 에서 접근하려고 하는 컨텐츠 경로
     */
    protected OpsResource_super(long nativePtr,
                                long parentNativePtr,
                                String path) {
        mNativePtr = nativePtr;
        mPath = path;
        mParentNativePtr = parentNativePtr;
        mErrorMessage = "";
        mErrorValue = OpsResult.NONE;

        // Library state is read once here. Every native-backed method checks it first, so a failed
        // load is reported instead of calling a native method that was never bound.
        mLoadedLibrary = Opens.isLibraryLoaded();
        if(!mLoadedLibrary) {
            // Keeps the library's load error text as the initial message.
            mErrorMessage = Opens.GetLastErrorMsg();
        }
    }

    /**
     * 포인터와 경로를 기본값으로 초기화하는 생성자
     */
    protected OpsResource_super() {
        super();
        // A zero pointer marks the object as unusable. Every native-backed method rejects it.
        mNativePtr = 0;
        mPath = "";
        mParentNativePtr = 0;
        mErrorMessage = "";
        mErrorValue = OpsResult.NONE;

        mLoadedLibrary = Opens.isLibraryLoaded();

        if(!mLoadedLibrary) {
            mErrorMessage = Opens.GetLastErrorMsg();
        }
    }

    /**
     * 현재 객체를 닫는다. 현재 객체의 리소스가 해제되며, 열린 핸들을 닫는다.
     * @return 오류가 발생시에 대한 결과 값
     */
    public OpsResult close() {
        // Failures here come back through the return value and the error fields, while getSize,
        // read and seek throw instead.
        if(!mLoadedLibrary) {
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

        OpsResult returnValue = OpsResult.toObject(
                nativeClose(mNativePtr));
        // The pointer is cleared whatever nativeClose returned. A second close therefore returns
        // INVALID_NATIVE_POINTER and does not reach the native object again.
        mNativePtr = 0;
        return returnValue;
    }

    /**
     * Opens를 이용하는 동안에 발생된 오류에 대한 오류메시지를 반환한다.
     * @return 오류 메시지
     */
    public String getLastErrorMsg() {

        if(!mLoadedLibrary) {
            mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            mErrorMessage = "Native Library load fail.";
            return mErrorMessage;
        }

        if (mNativePtr == 0) {
            mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            mErrorMessage = "Native object pointer is invalid.";
            return mErrorMessage;
        }

        // A message that is already set is returned as is, and the native error is queried only
        // when the message is empty. This is why methods clear mErrorMessage before a native call.
        if (mErrorMessage.isEmpty() == false) {
            return mErrorMessage;
        }

        mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
        mErrorMessage  = nativeGetLastErrorMsg(this.mNativePtr);

        return mErrorMessage;
    }

    /**
     * @return native pointer 를 반환한다
     */
    protected long getNativePtr() {
        return mNativePtr;
    }

    /**
     * @return 접근 대상의 정규화된 경로를 반환한다. 경로가 없거나 구할 수 없으면 빈 문자열
     */
    protected String getPath() {
        // A null or empty path yields an empty string and is never resolved.
        if(mPath == null || mPath.isEmpty()) {
            return "";
        }

        try {
            return new File(mPath).getCanonicalPath();
        } catch (IOException e) {
            // A resolution failure also gives an empty string, the same result as having no path.
            return "";
        }
    }

    /**
     * @return OpsResource 에서 접근하려고 하는 컨텐츠의 크기를 반환한다
     */
    public long getSize() throws OpsSystemException, OpsResourceException {
        if(!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        // Cleared so that the getLastErrorMsg call below fetches the native message instead of
        // returning an earlier one.
        mErrorMessage = "";

        long returnValue = nativeGetSize(mNativePtr);

        // The size alone cannot show a failure, so the native last error decides whether to throw.
        OpsResult result = OpsResult
                .toObject(nativeGetLastError(this.mNativePtr));
        if (result != OpsResult.OK) {
            mErrorMessage = getLastErrorMsg();
            throw new OpsResourceException(mErrorMessage);
        }
        return returnValue;
    }

    /**
     * 현재 객체가 Opens에 의해 열렸는가
     * @return 현재 객체가 열려있으면 true, 닫혀 있으면 false
     */
    public boolean isOpen() {
        if(!mLoadedLibrary) {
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

        boolean returnValue = nativeIsOpen(mNativePtr);

        // A closed object is recorded as an error, and the native code is kept in mErrorValue.
        if (!returnValue) {
            mErrorMessage = getLastErrorMsg();
            mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
        }
        return returnValue;
    }

    /**
     * 컨텐츠를 읽는다
     * @param buffer 읽은 데이터가 저장될 byte 배열
     * @param size 읽을 데이터의 크기
     * @return 읽은 파일의 크기
     */
	public long read(byte[] buffer, long size)
			throws OpsSystemException, OpsResourceException {
        if(!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }

		if (this.mNativePtr == 0) {
			throw new OpsSystemException("Native object pointer is invalid.");
		}

		// A zero-size request returns 0 without calling into native code.
		if (size == 0) {
			return 0;
		}
		mErrorMessage = "";

		long lpReturn = nativeRead(this.mNativePtr, buffer, size);

		// A zero result with an OK native error is returned as a normal 0. Only a non-OK error
		// turns it into an exception.
		if (lpReturn == 0) {
			OpsResult result = OpsResult.toObject(nativeGetLastError(this
					.mNativePtr));
			if (result != OpsResult.OK) {
				mErrorMessage = getLastErrorMsg();
				throw new OpsResourceException(mErrorMessage);
			}
		}
		return lpReturn;
	}

    /**
     * 컨텐츠 내의 읽기 위치를 이동한다.
     * @param offset 접근할 위치
     * @param option 접근 방식
     * @return native seek 의 결과 값 (0 이상)
     */
	public int seek(long offset, OpsResource.OpsSeek option)
			throws OpsSystemException, OpsResourceException {
        if(!mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        }
        if (this.mNativePtr == 0) {
            throw new OpsSystemException("Native object pointer is invalid.");
        }
        mErrorMessage = "";

        long returnValue = -1;
        // Only the native seek is serialized on this lock. The other native calls on the same
        // pointer are not.
        synchronized (criticalSectionSynchronizedLock) {

            returnValue = nativeSeek(mNativePtr, offset, option.toInt());
        }

        // Negative results are errors. Non-negative ones fit in int because nativeSeek returns
        // int.
        if(returnValue >= 0) {
            return (int)returnValue;
        }

		// Builds the exception text from the pointer, the offset and the option name.
		String nativeMessage = getLastErrorMsg();
		mErrorMessage = "Resource seek error. Native Pointer: " + this.mNativePtr;
		mErrorMessage = mErrorMessage + " / Param 1[offset]: " + offset;
		mErrorMessage = mErrorMessage + " / Param 2[OFFSET_OPTION]: " + option.name();
		mErrorMessage = mErrorMessage + " / NativeMessage: " + nativeMessage;

		// The error value comes from the native last error, not from the seek result.
		mErrorValue = OpsResult.toObject(nativeGetLastError(mNativePtr));

		throw new OpsResourceException(mErrorMessage);
	}

    /**
     * @return OPS 의 버전을 수 형식으로 반환한다.
     */
    public long version() {
		// Delegates to Opens without checking the library or the pointer.
		return Opens.version();
	}

    /**
     * @return OPS 의 버전을 문자열 형식으로 반환한다.
     */
	public String versionText() {
		return Opens.versionText();
	}


    /**
     * 소유한 네이티브 객체를 닫는다
     * @param nativePtr 닫으려는 객체의 native 포인터
     * @return 닫기 결과 값
     */
    private static native int nativeClose(long nativePtr);

    /**
     * Opens를 이용하는 동안에 발생된 오류를 반환한다.
     * @param nativePtr native 포인터
     * @return 발생한 오류
     */
    private static native int nativeGetLastError(long nativePtr);

    /**
     * Opens를 이용하는 동안에 발생된 오류에 대한 오류메시지를 반환한다.
     * @param nativePtr native 포인터
     * @return 오류 메시지
     */
    private static native String nativeGetLastErrorMsg(long nativePtr);

    /**
     * @param nativePtr native 포인터
     * @return OpsResource 에서 접근하려고 하는 컨텐츠의 크기를 반환한다
     */
    private static native long nativeGetSize(long nativePtr);

    /**
     * 현재 객체가 Opens에 의해 열렸는가
     * @param nativePtr native 포인터
     * @return 현재 객체가 열려있으면 true, 닫혀 있으면 false
     */
    private static native boolean nativeIsOpen(long nativePtr);

    /**
     * 컨텐츠를 읽는다
     * @param nativePtr native 포인터
     * @param buffer 읽은 데이터가 저장될 byte 배열
     * @param size 읽을 데이터의 크기
     * @return 읽은 파일의 크기
     */
    private static native long nativeRead(long nativePtr, byte[] buffer, long size);

    /**
     * 컨텐츠 내의 읽기 위치를 이동한다.
     * @param nativePtr native 포인터
     * @param offset 접근할 위치
     * @param option 접근 방식
     * @return 이동 결과 값 (음수이면 오류)
     */
    private static native int nativeSeek(long nativePtr,
                                         long offset,
                                         int option);

    /**
     * OpsResource 객체를 생성한다.
     * @param nativePtr native 포인터
     * @param parentNativePtr 부모 native 포인터
     * @param path 접근하려는 OpsResource 에 대한 경로
     * @return 신규로 생성된 OpsResource 객체
     */
    private static OpsResource createOPSResource(long nativePtr,
                                                 long parentNativePtr,
                                                 String path) {
        return new OpsResource(nativePtr, parentNativePtr, path);
    }


};
