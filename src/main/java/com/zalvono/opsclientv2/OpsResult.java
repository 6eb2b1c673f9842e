/*
 * Maps the 32-bit status codes returned by the native layer to named constants. Each constant
 * stores its code as a non-negative long. toObject turns a raw code, signed or unsigned, or a code
 * string into the matching constant, and falls back to UNKNOWN_ERROR.
 */
package com.zalvono.opsclientv2;

/**
 * OPS 연산 작업 수행 결과 {@code long} 값에 따른 상수 집합을 정의한 {@code enum} 클래스
 */
public enum OpsResult {
    OK(0x00),
    NONE(0x01),
    EPUB_NOT_OPEN(0x12),
    RESOURCE_NOT_EXIST(0x14),
    INVALID_MATCHING(0x15),
    EPUB_NOT_VALID(0x16),
    EPUB_NOT_EXIST(0x20),
    NOT_OPEN(0x40),
    NOT_IMPLEMENTED(0x100),
    INVALID_USER(0x110),
    RESOURCE_LOAD_FAIL(0x120),
    NOT_OPENS_DRM(0x130),
    FILE_NOT_ACCESSED(0x150),
    EXPIRED(0x170),
    OUT_OF_SEEK_RANGE(0x180),
    NOT_OPENS_PDF(0xdf000010),
    RESOURCE_IS_NOT_ENCRYPTED(0x1000),
    ERROR_GET_LICENSE_DOC(0x1100),
    ERROR_SEEK(0x1700),
    ERROR_GET_SIZE(0x1800),
    ERROR_READ(0x1900),
    SYSTEM_NO_MEMORY(0xa0000000L),
    INVALID_FILE_NAME(0xa0000006L),
    SYSTEM_FILE_NOT_FOUND(0xa000000aL),
    INVALID_LICENSE(0xb0000101L),
    INVALID_SIGNATURE(0xb0000102L),
    NO_LICENSE(0xb0000105L),
    NO_RIGHT_PRINT(0xb0000106L),
    NO_RIGHT_COPY(0xb0000107L),
    NO_RIGHT_OTHER(0xb0000108L),
    INVALID_CERT_TYPE(0xd1000001L),
    NO_SUCH_CERT(0xd1000002L),
    SERVER_NOT_FOUND(0xd1000003L),
    AUTHENTICATION_ERROR(0xd1000004L),
    SERVER_SYSTEM_ERROR(0xd1000005L),
    CLIENT_DB_ERROR(0xd1000006L),
    CLIENT_SYSTEM_ERROR(0xd1000007L),
    NOT_ACTIVATED(0xd1000008L),
    INVALID_INPUT(0xd1000009L),
    NO_SUCH_KEY(0xd1000010L),
    NO_SUCH_ACTDAT(0xd1000011L),
    INVALID_ACTDAT(0xd1000012L),
    INVALID_PROVIDER(0xd1000013L),
    DUPLICATE_EXTERNAL_ID(0xd1000014L),
    DEVICE_LIMIT_MAX(0xd1000015L),
    USER_NOT_FOUND(0xd1000016L),
    DEVICE_NOT_FOUND(0xd1000017L),
    INVALID_DEVICE(0xd1000019L),
    AUTHHANDLE_NOT_SET(0xd1000020L),
    AUTHHANDLE_ALREADY_SET(0xd1000021L),
    REQUEST_FAIL(0xd1000022L),
    DEFAULT_TIME_SERVER_ERROR(0xf1000002L),
    SYSTEM_PATH_NOT_USE(0xf1000003L),
    INVALID_TARGET(0xf1000004L),
    INVALID_TARGET_LICENSE(0xf1000005L),
    CHECK_REPACKAGE_FAIL(0xf1000001L),
    MAKE_EPUB_FAIL(0xf00f0005L),
    ABORT(0xf00f0006L),
    NOT_ENCRYPTED(0xf00f0009L),
    ALREADY_ENCRYPTED(0xf00f0010L),
    NOT_ALLOWED_REDISTRIBUTION(0xf00f0013L),
    MUST_INPUT_INFO(0xf00f0024L),

    LOAD_LIBRARY_ERROR(0xFFFFFF00L),
    INVALID_NATIVE_POINTER(0xFFFFFF01L),
    UNKNOWN_ERROR(0xFFFFFF02L),
    SYSTEM_ERROR(0xcccc0000L);


    private final long value;

    /**
     * Int literals with the top bit set, such as 0xdf000010 for NOT_OPENS_PDF, arrive here
     * negative; adding 2^32 restores the unsigned value, so they compare equal to codes written
     * with an L suffix.
     */
    private OpsResult(long value) {
        if (value < 0) {
            this.value = 0x100000000L + value;
        } else {
            this.value = value;
        }
    }

    /**
     * Native calls return a signed int, so a negative code is first shifted into the unsigned
     * range: -256 becomes 0x100000000 - 256 = 0xFFFFFF00, which matches LOAD_LIBRARY_ERROR in the
     * linear scan. A code with no constant yields UNKNOWN_ERROR.
     */
    static OpsResult toObject(long opsErrorCode) {
        if (opsErrorCode < 0) {
            opsErrorCode = 0x100000000L + opsErrorCode;
        }
        OpsResult resultTmp = UNKNOWN_ERROR;
        for (OpsResult result : OpsResult.values()) {
            if (opsErrorCode == result.toLong()) {
                resultTmp = result;
                break;
            }
        }
        return resultTmp;
    }

    /**
     * Drops the first two and last two characters and parses the rest as a decimal long, so
     * "0x2000" gives "20", that is 0x14, RESOURCE_NOT_EXIST. A string that fails isError, is too
     * short for the substring, or is not decimal maps to UNKNOWN_ERROR.
     */
    static OpsResult toObject(String errorString) {
        long errorValue = UNKNOWN_ERROR.toLong();
        if (isError(errorString)) {
            try {
                errorValue = Long.parseLong(errorString.substring(2,
                        errorString.length() - 2));
            } catch (Exception e) {
                errorValue = UNKNOWN_ERROR.toLong();
            }
        }

        return toObject(errorValue);
    }

    long toLong() {
        return this.value;
    }

    /**
     * True when the string starts with "0x" or has at most 20 characters, so most short strings
     * pass and are left for the parse in toObject to reject.
     */
    static boolean isError(String code) {
        boolean isError = false;


        isError = code.startsWith("0x") || (code.length() <= 20);

        return isError;
    }
};
