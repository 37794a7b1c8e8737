/*
 * Maps a wifi security text to one of three types.
 */
package com.evrivex.scannerapp.barcode;

/**
 * The various security types that can go in the wifi data schema.
 */
enum WifiSecurityType {
    WEP,
    WPA,
    NO_PASSWORD;

    /**
     * Matching is exact and case-sensitive: null and "nopass" mean NO_PASSWORD, "WPA" or "WPA2"
     * mean WPA, and any unknown text throws IllegalArgumentException.
     */
    static WifiSecurityType fromCapabilities(String capabilities) {
        if (capabilities == null) {
            return NO_PASSWORD;
        } else if ("WPA".equals(capabilities) || "WPA2".equals(capabilities)) {
            return WPA;
        } else if ("WEP".equals(capabilities)) {
            return WEP;
        } else if ("nopass".equals(capabilities)) {
            return NO_PASSWORD;
        } else {
            throw new IllegalArgumentException(capabilities);
        }
    }
}
