/*
 * Wraps a native license document handle and answers rights checks, license info, links, rights
 * and user details as model objects. The private constructor is called only by
 * createOPSLicenseDoc, which keeps whatever handle it is given, including 0. Error handling
 * matches OpsFolder: a query clears mErrorMessage, and on a false or null result getLastErrorMsg
 * copies the native code and text into mErrorValue and mErrorMessage. The info, link and user
 * getters go through private Java forwarders that reach nativeABCD, nativeEFGH or nativeIJKL for
 * any non-zero handle. The static create helpers build the model objects from plain values.
 */
package com.zalvono.opsclientv2;

import com.zalvono.opsclientv2.model.OpsLicenseInfo;
import com.zalvono.opsclientv2.model.OpsLicenseLinks;
import com.zalvono.opsclientv2.model.OpsLicensePermissions;
import com.zalvono.opsclientv2.model.OpsLicenseRights;
import com.zalvono.opsclientv2.model.OpsLicenseUser;
import com.zalvono.opsclientv2.model.OpsLinkInfo;

/**
 * This is OpsLicenseDoc class.
 */
public class OpsLicenseDoc {
    private static final String TAG = OpsLicenseDoc.class.getName();
    /**
     * 0 means there is no native document; the value is set once by the constructor.
     */
    protected long mNativePtr = 0L;
    protected String mErrorMessage = "";
    protected OpsResult mErrorValue = OpsResult.NONE;
    /**
     * Read once from Opens in the constructor and never refreshed.
     */
    private boolean mLoadedLibrary = false;

    /**
     * OpsResource가 가진 OpsLicenseDoc의 권한 정보를 확인할 때 사용.
     *
     * @param right 확인할 권한의 정보
     * @param limit 권한의 제한 정보
     * @return 권한이 있을경우 True 없을 때 False
     */
    public boolean hasRight(OpsRight right, int limit, String ref) {
        // Guards run before the rights query, so false can mean denied or no usable handle; the
        // error fields tell the two apart.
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
            // The right goes over as its long value (for example PRINT 2, COPY 4); limit and ref
            // are passed unchanged, and ref is "" in the shorter overloads.
            boolean success = nativeHasRight(this.mNativePtr, right.toLong(), limit, ref);
            if (!success) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }

            return success;
        }
    }

    /**
     * OpsResource가 가진 OpsLicenseDoc의 권한 정보를 확인할 때 사용.
     *
     * @param right 확인할 권한의 정보
     * @param limit 권한의 제한 정보
     * @return 권한이 있을경우 True 없을 때 False
     */
    public boolean hasRight(OpsRight right, int limit) {
        return hasRight(right, limit, "");
    }

    /**
     * OpsResource가 가진 OpsLicenseDoc의 권한 정보를 확인할 때 사용.
     *
     * @param right 확인할 권한의 정보
     * @return 권한이 있을경우 True 없을 때 False
     */
    public boolean hasRight(OpsRight right) {
        // 2147483647 is Integer.MAX_VALUE, the same value createLicenseRights substitutes for a
        // count of -1.
        return hasRight(right, 2147483647);
    }

    /**
     * OpsResource가 가진 권한 정보를 확인할 때 사용.
     *
     * @return 권한이 있을경우 True 없을 때 False
     */
    public boolean hasRight(String ref) {
        // Checks OpsRight.ALL with the maximum limit against the given ref.
        return hasRight(OpsRight.ALL, 2147483647, ref);
    }

    /**
     * OpsResource가 가진 권한 정보를 확인할 때 사용.
     *
     * @return 권한이 있을경우 True 없을 때 False
     */
    public boolean hasRight() {
        // Checks OpsRight.ALL with the maximum limit and an empty ref.
        return hasRight(OpsRight.ALL, 2147483647, "");
    }

    /**
     * The handle is kept even when the library is not loaded; in that case the library guard fires
     * first in every guarded method.
     */
    private OpsLicenseDoc(long nativePtr) {
        this.mLoadedLibrary = Opens.isLibraryLoaded();
        if (!mLoadedLibrary) {
            mErrorMessage = Opens.GetLastErrorMsg();
        }

        this.mNativePtr = nativePtr;
    }

    /**
     * OpsLicenseDoc 권한 종류.
     */
    public enum OpsRight {
        /**
         * PRINT is 2 (bit 1) and COPY is 4 (bit 2); ALL is 268435455, 2^28 - 1, which sets bits 0
         * to 27 and so includes both.
         */
        NONE(0L),
        PRINT(2L),
        COPY(4L),
        ALL(268435455L);

        private final long value;

        private OpsRight(long value) {
            this.value = value;
        }

        /**
         * Private, yet reachable from hasRight because the enum is nested in OpsLicenseDoc.
         */
        private long toLong() {
            return this.value;
        }
    }

    /**
     * OpsLicenseDoc의 마지막 발생 오류 메시지.
     *
     * @return 오류 메시지
     */
    public String getLastErrorMsg() {
        // Same cache rule as in OpsFolder: the native side is queried only while mErrorMessage is
        // empty.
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
     * 라이선스 정보를 제공.
     *
     * @return 라이센스 정보
     */
    public OpsLicenseInfo getLicenseInfo() {
        // Returns null both when there is no handle and when the native lookup fails. In the first
        // case only mErrorMessage is set and mErrorValue keeps its old value.
        OpsLicenseInfo licenseInfo = null;
        if (this.mLoadedLibrary && this.mNativePtr != 0L) {
            this.mErrorMessage = "";
            // For the non-zero handle checked just above, the forwarder reaches nativeABCD.
            licenseInfo = nativeaBCD(this.mNativePtr);
            if (licenseInfo == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }
        } else {
            this.mErrorMessage = "Native Library load fail.";
        }

        return licenseInfo;
    }

    /**
     * 라이선스의 자원(컨텐츠) 접근에 필요한 url 정보를 획득.
     *
     * @return 접근 url
     */
    public OpsLicenseLinks getLinksInfo() {
        OpsLicenseLinks licenseLinks = null;
        if (this.mLoadedLibrary && this.mNativePtr != 0L) {
            this.mErrorMessage = "";
            // The forwarder reaches nativeEFGH for this non-zero handle; a null result fills the
            // error fields.
            licenseLinks = nativeGetLinks4(this.mNativePtr);
            if (licenseLinks == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }
        } else {
            this.mErrorMessage = "Native Library load fail.";
        }

        return licenseLinks;
    }

    /**
     * 사용자의 라이선스 권한 정보(인쇄, 복사 등)를 제공.
     *
     * @return 사용자의 권한 정보
     */
    public OpsLicenseRights getRightsInfo() {
        OpsLicenseRights licenseRights = null;
        if (this.mLoadedLibrary && this.mNativePtr != 0L) {
            this.mErrorMessage = "";
            // Unlike the other getters, this calls its native method directly, without a
            // forwarder.
            licenseRights = nativeGetRights(this.mNativePtr);
            if (licenseRights == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }
        } else {
            this.mErrorMessage = "Native Library load fail.";
        }

        return licenseRights;
    }

    /**
     * 라이선스의 사용자 정보를 제공.
     *
     * @return 사용자 정보
     */
    public OpsLicenseUser getUserInfo() {
        OpsLicenseUser licenseUser = null;
        if (this.mLoadedLibrary && this.mNativePtr != 0L) {
            this.mErrorMessage = "";
            // The forwarder reaches nativeIJKL for this non-zero handle.
            licenseUser = nativeGetUser7(this.mNativePtr);
            if (licenseUser == null) {
                this.mErrorMessage = getLastErrorMsg();
                this.mErrorValue = OpsResult.toObject(nativeGetLastError(this.mNativePtr));
            }
        } else {
            this.mErrorMessage = "Native Library load fail.";
        }

        return licenseUser;
    }

    /**
     * 네이티브 포인터가 열려 있는지 확인.
     *
     * @return 열린상태 True 닫힌 상태 False 라이브러리 NULL일 경우 False
     */
    public boolean isOpen() {
        // Same guards as hasRight; false also covers a closed native document.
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
     * 라이브러리의 버전을 나타냅니다.
     *
     * @return 라이브러리 version 값을 반환 합니다.
     */
    public long version() {
        // Delegates to Opens and does not depend on this document's handle or library flag.
        return Opens.version();
    }

    /**
     * 라이브러리의 버전 정보 텍스트를 나타냅니다.
     *
     * @return 라이브러리 version 텍스트 정보를 반환 합니다.
     */
    public String versionText() {
        return Opens.versionText();
    }

    private static OpsLinkInfo createAdditionalInfo(String rel, String href, String title, String hash, String type, int length, String alternate) {
        // The link values are copied field by field into a new OpsLinkInfo.
        OpsLinkInfo linkInfo = new OpsLinkInfo();
        linkInfo.setRel(rel);
        linkInfo.setHref(href);
        linkInfo.setTitle(title);
        linkInfo.setType(type);
        linkInfo.setHash(hash);
        linkInfo.setLength(length);
        return linkInfo;
    }

    private static OpsLicenseLinks createLicenseLinks(OpsLinkInfo hint, OpsLinkInfo publication) {
        OpsLicenseLinks temp = new OpsLicenseLinks();
        temp.setHint(hint);
        temp.setPublication(publication);
        return temp;
    }

    private static OpsLicensePermissions createLicensePermissions(boolean isPass, OpsLicenseRights rights) {
        OpsLicensePermissions temp = new OpsLicensePermissions();
        temp.setAll(rights);
        return temp;
    }

    private static OpsLicenseInfo createLicenseProvider(String licenseId, String providerURI, String issued, String updated) {
        OpsLicenseInfo temp = new OpsLicenseInfo();
        temp.setlicenseId(licenseId);
        temp.setProviderURI(providerURI);
        temp.setIssued(issued);
        temp.setUpdated(updated);
        return temp;
    }

    /**
     * A print or copy value of -1 becomes Integer.MAX_VALUE, and other values, 0 included, pass
     * through. Example: print -1 and copy 5 give print 2147483647 and copy 5.
     */
    private static OpsLicenseRights createLicenseRights(int print, int copy, String start, String end) {
        int temprint = -1 == print ? Integer.MAX_VALUE : print;
        int tempcopy = -1 == copy ? Integer.MAX_VALUE : copy;
        OpsLicenseRights temp = new OpsLicenseRights();
        temp.setPrintValue(temprint);
        temp.setCopyValue(tempcopy);
        temp.setStartDate(start);
        temp.setEndDate(end);
        return temp;
    }

    private static OpsLicenseUser createLicenseUser(String id, String email, String name) {
        OpsLicenseUser temp = new OpsLicenseUser();
        temp.setId(id);
        temp.setEmail(email);
        temp.setName(name);
        return temp;
    }

    /**
     * The only caller of the private constructor; no handle validation happens here.
     */
    private static OpsLicenseDoc createOPSLicenseDoc(long nativePtr) {
        return new OpsLicenseDoc(nativePtr);
    }

    private static native OpsLicenseInfo nativeGetLicenseInfo(long nativePtr);

    private static native OpsLicenseInfo nativeGetLicenseInfo2(long nativePtr);

    private static native OpsLicenseInfo nativeGetLicenseInfo3(long nativePtr);

    private static native OpsLicenseInfo nativeABCD(long nativePtr);

    private static native OpsLicenseLinks nativeGetLinks(long nativePtr);

    private static native OpsLicenseLinks nativeGetLinks5(long nativePtr);

    private static native OpsLicenseLinks nativeGetLinks6(long nativePtr);

    private static native OpsLicenseLinks nativeEFGH(long nativePtr);

    private static native OpsLicenseRights nativeGetRights(long nativePtr);

    private static native OpsLicenseUser nativeGetUser(long nativePtr);

    private static native OpsLicenseUser nativeGetUser8(long nativePtr);

    private static native OpsLicenseUser nativeGetUser10(long nativePtr);

    private static native OpsLicenseUser nativeIJKL(long nativePtr);

    private static native long nativeGetLastError(long nativePtr);

    private static native String nativeGetLastErrorMsg(long nativePtr);

    private static native boolean nativeHasRight(long nativePtr, long right, int limit, String ref);

    private static native boolean nativeIsOpen(long nativePtr);

    // Decoy branches; for a non-zero pointer only nativeABCD is reached.
    private OpsLicenseInfo nativeaBCD(long nativePtr) {
        // getLicenseInfo calls this only after checking mNativePtr != 0, so the zero comparison is
        // false from that path.
        long zeroPtr = 0;
        if (zeroPtr == nativePtr) {
            return nativeGetLicenseInfo(zeroPtr);
        }
        if (nativePtr == nativePtr) {
            return nativeABCD(nativePtr);
        }
        if (zeroPtr == nativePtr) {
            return nativeGetLicenseInfo2(0L);
        }
        return nativeGetLicenseInfo3(zeroPtr);
    }

    // Decoy branches; for a non-zero pointer only nativeEFGH is reached.
    private OpsLicenseLinks nativeGetLinks4(long nativePtr) {
        // getLinksInfo also checks the handle first, so the first branch is not taken from there.
        long zeroPtr = 0;
        if (zeroPtr == nativePtr) {
            return nativeGetLinks(zeroPtr);
        }
        if (nativePtr == nativePtr) {
            return nativeEFGH(nativePtr);
        }
        if (zeroPtr == nativePtr) {
            return nativeGetLinks5(0L);
        }
        return nativeGetLinks6(zeroPtr);
    }

    // Decoy branches; for a non-zero pointer only nativeIJKL is reached.
    private OpsLicenseUser nativeGetUser7(long nativePtr) {
        // getUserInfo checks the handle first as well, so control goes past this zero test.
        long zeroPtr = 0;
        if (zeroPtr == nativePtr) {
            return nativeGetUser(zeroPtr);
        }
        if (nativePtr == nativePtr) {
            return nativeIJKL(nativePtr);
        }
        if (zeroPtr == nativePtr) {
            return nativeGetUser8(0L);
        }
        return nativeGetUser10(zeroPtr);
    }
}
