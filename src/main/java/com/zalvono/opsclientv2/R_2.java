package com.zalvono.opsclientv2;

/**
 * 더미 클래스
 */
public final class R_2 {
    /**
     * The private constructor keeps the class from being instantiated elsewhere.
     */
    private R_2() {
    };
}
