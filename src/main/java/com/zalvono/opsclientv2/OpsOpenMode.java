/*
 * Selects how OpsFolder creates its native object; its ordinal is passed.
 */
package com.zalvono.opsclientv2;

public enum OpsOpenMode {
    CommonOpen,
    OpenWithSignatureCheck;
}
