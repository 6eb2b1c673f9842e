// Stand-in for the MoaDRM SDK's JNI side (its native library is not here). Every call is a DRM
// step (licence, initialization for use, decryption), so every one refuses with NOT_LOADED and
// fills no output; every file counts as protected, so none is read as plain text.
package com.welvador.moadrmlib;

public class MoaDrmJni {
    /** The status every call returns: the native DRM library is not loaded. */
    public static final long NOT_LOADED = -1L;

    public static class moadrmInitializeForUseRtn {
    }

    public static class moadrmLicenseRtn {
    }

    public static class moadrmProcessResultRtn {
        public byte[] arrFieldData;
    }

    public static class moadrmFileDecryptRtn {
    }

    public static class moadrmDecryptMemRtn {
    }

    public static long moadrmProcess(String filePath) {
        return NOT_LOADED;
    }

    public static long moadrmInitializeForUse(String uuid, String fileType, String packageUrl, String drmOrder, moadrmInitializeForUseRtn out) {
        return NOT_LOADED;
    }

    public static long moadrmLicense(String pointer, moadrmLicenseRtn out) {
        return NOT_LOADED;
    }

    public static long moadrmProcessResult(String fieldName, moadrmProcessResultRtn out) {
        return NOT_LOADED;
    }

    public static boolean moadrmIsEncrypt(String filePath) {
        return true;
    }

    public static long moadrmFileDecrypt(String pointer, moadrmFileDecryptRtn out) {
        return NOT_LOADED;
    }

    public static long moadrmDecryptMem(byte[] src, moadrmDecryptMemRtn out) {
        return NOT_LOADED;
    }

    public static void moadrmFinalize() {
    }
}
