/*
 * Path interpretation for OpsFolder lookups; Relative 0, Absolute 1 by ordinal.
 */
package com.zalvono.opsclientv2;

public enum OpsPathMode {
    Relative,
    Absolute;
}
