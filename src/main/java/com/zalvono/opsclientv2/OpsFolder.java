/*
 * Wraps a native folder object, held as the handle mNativePtr, and offers opening a path, checking
 * its encryption and DRM state, reading its license document and opening resources inside it. The
 * constructor creates the handle only when Opens reports the library as loaded. Otherwise the
 * guarded methods stop early and return false, an error OpsResult, or throw OpsSystemException.
 * Before a native call, a method clears mErrorMessage, so that on failure getLastErrorMsg pulls
 * the current native code and text into mErrorValue and mErrorMessage. closeResource and finalize
 * share criticalSectionSynchronizedLock, and the authentication handler is a static field shared
 * by every instance.
 */
package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.exception.OpsResourceException;
import com.zalvono.opsclientv2.exception.OpsSystemException;
import com.zalvono.opsclientv2.model.AuthHandler;
import com.zalvono.opsclientv2.model.AuthRequest;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class OpsFolder {
    private static final String TAG = "com.zalvono.opsclientv2.OpsFolder";
    private CountDownLatch lock;
    private boolean mLoadedLibrary;
    /**
     * 0 means there is no native object: it stays 0 when the library is not loaded and is reset to
     * 0 after finalize releases the handle.
     */
    protected long mNativePtr;
    /**
     * Set to true only by finalize, after the handle is released; close does not change it.
     */
    protected boolean mClosed;
    /**
     * Holds the last path passed to open, stored even when that open fails; getPath resolves it.
     */
    protected String mPath;
    /**
     * Doubles as a cache: getLastErrorMsg queries the native side only while this is empty, which
     * is why methods reset it to "" before each native call.
     */
    protected String mErrorMessage;
    protected OpsResult mErrorValue;
    /**
     * Ordinal of the OpsOpenMode given to the constructor (CommonOpen 0, OpenWithSignatureCheck
     * 1), handed to nativeCreateObject.
     */
    private int openMode;
    /**
     * closeResource checks the handles and finalize zeroes mNativePtr under this same lock, so the
     * two never interleave.
     */
    protected final Object criticalSectionSynchronizedLock;
    /**
     * Static, so a setAuthHandler call on any instance replaces the handler for all instances.
     */
    public static AuthHandler mAuthHandler = null;

    /**
     * The library state is read once here, and mLoadedLibrary is assigned nowhere else, so an
     * instance built while the library is not loaded stays unusable.
     */
    public OpsFolder(OpsOpenMode mode) {
        this.lock = new CountDownLatch(1);
        this.mPath = "";
        this.mNativePtr = 0L;
        this.mClosed = false;
        this.mErrorMessage = "";
        this.mErrorValue = OpsResult.NONE;
        this.mLoadedLibrary = false;
        this.criticalSectionSynchronizedLock = new Object();
        this.openMode = 0;
        this.mPath = "";
        this.mNativePtr = 0L;
        this.openMode = mode.ordinal();
        this.mErrorMessage = "";
        this.mErrorValue = OpsResult.NONE;
        this.mLoadedLibrary = Opens.isLibraryLoaded();
        if (this.mLoadedLibrary) {
            this.mNativePtr = nativeCreateObject(openMode);
        } else {
            // In this state getLastErrorMsg still returns its fixed load-failure text, replacing
            // this message.
            this.mErrorMessage = Opens.GetLastErrorMsg();
        }
    }

    /**
     * Defaults to CommonOpen, which gives openMode 0.
     */
    public OpsFolder() {
        this(OpsOpenMode.CommonOpen);
    }

    /**
     * A false return does not separate "not encrypted" from a failure; on every false path the
     * error fields are rewritten, so callers check them to tell the two apart.
     */
    public boolean isEncrypted(String path, OpsPathMode pathMode) {
        if (!this.mLoadedLibrary) {
            this.mErrorMessage = "Native Library load fail.";
            this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        } else if (this.mNativePtr == 0L) {
            this.mErrorMessage = "Native object pointer is invalid.";
            this.mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        } else {
            // Clearing the cache here makes getLastErrorMsg fetch fresh native text if the check
            // fails.
            this.mErrorMessage = "";
            boolean ret = nativeisEncrypted(this.mNativePtr, path, pathMode.ordinal());
            if (!ret) {
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
                this.mErrorMessage = getLastErrorMsg();
            }

            return ret;
        }
    }

    public boolean isEncrypted(String path) {
        return isEncrypted(path, OpsPathMode.Relative);
    }

    /**
     * Has two failure kinds: OpsSystemException when there is no usable native object, and
     * OpsResourceException carrying the native message when the open returns null. It never
     * returns null.
     */
    public OpsResource openOPSResource(String path, OpsPathMode pathMode) throws OpsSystemException, OpsResourceException {
        if (!this.mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (this.mNativePtr == 0L) {
            throw new OpsSystemException("Native object pointer is invalid.");
        } else {
            this.mErrorMessage = "";
            OpsResource opsResource = null;
            // pathMode goes over as its ordinal, Relative 0 or Absolute 1.
            opsResource = nativeOpenEPubResource(this.mNativePtr, path, pathMode.ordinal());
            if (opsResource == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
                throw new OpsResourceException(this.mErrorMessage);
            } else {
                return opsResource;
            }
        }
    }

    public OpsResource openOPSResource(String path) throws OpsSystemException, OpsResourceException {
        return openOPSResource(path, OpsPathMode.Relative);
    }

    /**
     * Checks run in this order: docStr, then directoryPath, then whether the directory exists,
     * then the library. The input failures return INVALID_INPUT without touching mErrorValue; for
     * example, an empty docStr stops here before the directory is looked at. The native pointer
     * itself is not checked.
     */
    public OpsResult setLicense(String docStr, String directoryPath) {
        if (docStr != null && !docStr.isEmpty()) {
            if (directoryPath != null && !directoryPath.isEmpty()) {
                File epubdir = new File(directoryPath);
                if (!epubdir.exists()) {
                    this.mErrorMessage = "Epub directory is not exist. path: " + directoryPath;
                    return OpsResult.INVALID_INPUT;
                } else if (!this.mLoadedLibrary) {
                    this.mErrorMessage = "Native Library load fail.";
                    this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
                    return this.mErrorValue;
                } else {
                    this.mErrorMessage = "";
                    // A return of 0 means success; any other int is mapped through
                    // OpsResult.toObject and kept in mErrorValue.
                    int ret = nativeSetLicenseDoc(this.mNativePtr, docStr, directoryPath);
                    if (ret != 0) {
                        this.mErrorMessage = getLastErrorMsg();
                        this.mErrorValue = OpsResult.toObject(ret);
                        return this.mErrorValue;
                    } else {
                        return OpsResult.OK;
                    }
                }
            } else {
                this.mErrorMessage = "Input value directoryPath is null or empty. ";
                return OpsResult.INVALID_INPUT;
            }
        } else {
            this.mErrorMessage = "Input value docStr is null or empty. ";
            return OpsResult.INVALID_INPUT;
        }
    }

    public OpsResult setLicense(String docStr) {
        return setLicense(docStr, "");
    }

    /**
     * Forwards the request to the shared static handler and does nothing while none is set.
     */
    private static void handleAuth(AuthRequest oResource) {
        if (OpsFolder.mAuthHandler != null)
            mAuthHandler.authentication(oResource);


    }

    /**
     * mNativePtr is kept after nativeClose, so later calls still pass their guards and finalize
     * still releases the handle. A zero pointer also gets the load-failure text.
     */
    public void close() {
        if (!this.mLoadedLibrary || this.mNativePtr == 0L) {
            this.mErrorMessage = "Native Library load fail.";
        } else {
            this.mErrorMessage = "";
            nativeClose(this.mNativePtr);
        }

    }

    /**
     * Null or already-closed resources are ignored. The handle checks happen inside the lock, so
     * finalize cannot zero mNativePtr between the check and the native call.
     */
    public void closeResource(OpsResource resource) {
        if (resource != null && resource.isOpen()) {
            synchronized (this.criticalSectionSynchronizedLock) {
                if (this.mLoadedLibrary && this.mNativePtr != 0L && resource.getNativePtr() != 0L) {
                    this.mErrorMessage = "";
                    nativecloseResource(this.mNativePtr, resource.getNativePtr());
                } else {
                    this.mErrorMessage = "Native Library load fail.";
                }
            }
        }

    }

    /**
     * Releases the native object at most once: the pointer is zeroed under the lock, so a second
     * run, or a later closeResource, sees 0.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        synchronized (this.criticalSectionSynchronizedLock) {
            if (this.mNativePtr != 0L) {
                releaseNativePointer(this.mNativePtr);
                this.mNativePtr = 0L;
                this.mClosed = true;
            }

        }
    }

    /**
     * Returns the cached message when one is set, and queries the native side only when the cache
     * is empty, refreshing both error fields. Example: after a failed isOpen inside open, the text
     * is already cached, so open's own call returns it without a second query.
     */
    public String getLastErrorMsg() {
        if (!this.mLoadedLibrary) {
            this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            this.mErrorMessage = "Native Library load fail.";
            return "Native Library load fail.";
        } else if (this.mNativePtr == 0L) {
            this.mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            this.mErrorMessage = "Native object pointer is invalid.";
            return "Native object pointer is invalid.";
        } else {
            if (this.mErrorMessage.isEmpty()) {
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
                this.mErrorMessage = nativeGetLastErrorMsg(this.mNativePtr);
            }

            return this.mErrorMessage;
        }
    }

    /**
     * Throws only when there is no native object; a native failure gives null, with the error
     * fields filled in.
     */
    public OpsLicenseDoc getLicenseDoc() throws OpsSystemException {
        if (!this.mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (this.mNativePtr == 0L) {
            throw new OpsSystemException("Native object pointer is invalid.");
        } else {
            this.mErrorMessage = "";
            OpsLicenseDoc licenseDoc = null;
            licenseDoc = nativeGetLicenseDoc(this.mNativePtr);
            if (licenseDoc == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }

            return licenseDoc;
        }
    }

    public long getNativePtr() {
        return this.mNativePtr;
    }

    /**
     * Returns the canonical form of mPath, resolved against the working directory when relative.
     * It returns "" when mPath is null or empty, or when getCanonicalPath throws IOException.
     */
    public String getPath() {
        String fullPath = "";
        if (this.mPath != null && !this.mPath.isEmpty()) {
            try {
                File f = new File(this.mPath);
                fullPath = f.getCanonicalPath();
            } catch (IOException iOException) {
                fullPath = "";
            }
        }
        return fullPath;
    }

    /**
     * open relies on this to decide success, so its result also sets the error fields that open
     * reads afterwards.
     */
    public boolean isOpen() {
        if (!this.mLoadedLibrary) {
            this.mErrorMessage = "Native Library load fail.";
            this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        } else if (this.mNativePtr == 0L) {
            this.mErrorMessage = "Native object pointer is invalid.";
            this.mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        } else {
            this.mErrorMessage = "";
            boolean opened = nativeIsOpen(this.mNativePtr);
            if (!opened) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }

            return opened;
        }
    }

    /**
     * As with isEncrypted, false covers both "no DRM" and a failed query.
     */
    public boolean isOpensDRM() {
        if (!this.mLoadedLibrary) {
            this.mErrorMessage = "Native Library load fail.";
            this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return false;
        } else if (this.mNativePtr == 0L) {
            this.mErrorMessage = "Native object pointer is invalid.";
            this.mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return false;
        } else {
            this.mErrorMessage = "";
            boolean opens = nativeisOpensDRM(this.mNativePtr);
            if (!opens) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }

            return opens;
        }
    }

    /**
     * The path is stored before the guards, so getPath reflects the attempted path even on
     * failure.
     */
    public OpsResult open(String path) {
        this.mPath = path;
        if (!this.mLoadedLibrary) {
            this.mErrorMessage = "Native Library load fail.";
            this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
            return this.mErrorValue;
        } else if (this.mNativePtr == 0L) {
            this.mErrorMessage = "Native object pointer is invalid.";
            this.mErrorValue = OpsResult.INVALID_NATIVE_POINTER;
            return this.mErrorValue;
        } else {
            this.mErrorMessage = "";
            // The code returned by nativeOpen is not what decides success; isOpen decides it
            // below.
            long ret = nativeOpen(this.mNativePtr, path);
            OpsResult result = OpsResult.toObject(ret);
            // On success the result is forced to OK, whatever code nativeOpen returned.
            if (this.isOpen()) {
                result = OpsResult.OK;
            } else {
                this.mErrorMessage = getLastErrorMsg();
                // This overwrites the mErrorValue that isOpen just set with the code returned by
                // nativeOpen.
                this.mErrorValue = result;
            }

            return result;
        }
    }

    /**
     * Same contract as openOPSResource, but the path is passed without a path mode.
     */
    public OpsResource openSystemResource(String path) throws OpsSystemException, OpsResourceException {
        if (!this.mLoadedLibrary) {
            throw new OpsSystemException("Native Library load fail.");
        } else if (this.mNativePtr == 0L) {
            throw new OpsSystemException("Native object pointer is invalid.");
        } else {
            this.mErrorMessage = "";
            OpsResource opsResource = null;
            opsResource = nativeOpenSystemResource(this.mNativePtr, path);
            if (opsResource == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
                throw new OpsResourceException(this.mErrorMessage);
            } else {
                return opsResource;
            }
        }
    }

    /**
     * A null handler returns INVALID_INPUT and leaves the error fields unchanged. Without a native
     * object the result is LOAD_LIBRARY_ERROR, even when the library did load and only the pointer
     * is 0.
     */
    public OpsResult setAuthHandler(AuthHandler authHandler) {
        if (authHandler == null) {
            return OpsResult.INVALID_INPUT;
        } else {
            if (this.mLoadedLibrary && this.mNativePtr != 0L) {
                this.mErrorMessage = "";
                // The handler is stored before the native registration runs.
                OpsFolder.mAuthHandler = authHandler;
                nativeSetAuthHandler(this.mNativePtr);
                return OpsResult.OK;
            } else {
                this.mErrorMessage = "Native Library load fail.";
                this.mErrorValue = OpsResult.LOAD_LIBRARY_ERROR;
                return this.mErrorValue;
            }
        }
    }

    /**
     * Each native receives the handle explicitly as its first argument and keeps no Java-side
     * state.
     */
    private static native long nativeCreateObject(int openMode);

    private static native void releaseNativePointer(long nativePtr);

    private static native boolean nativeIsOpen(long nativePtr);

    private static native long nativeOpen(long nativePtr, String path);

    private static native void nativeClose(long nativePtr);

    private static native long nativeGetLastError(long nativePtr);

    private static native void nativeSetAuthHandler(long nativePtr);

    private static native int nativeSetLicenseDoc(long nativePtr, String docStr, String directoryPath);

    private static native String nativeGetLastErrorMsg(long nativePtr);

    private static native boolean nativeisEncrypted(long nativePtr, String path, int pathMode);

    private static native boolean nativeisOpensDRM(long nativePtr);

    private static native OpsLicenseDoc nativeGetLicenseDoc(long nativePtr);

    private static native OpsResource nativeOpenEPubResource(long nativePtr, String path, int pathMode);

    private static native OpsResource nativeOpenSystemResource(long nativePtr, String path);

    private static native void nativecloseResource(long nativePtr, long resourcePtr);
}
