/*
 * Gives the service package its hex text through the shared Helper.
 */
package com.rennenix.service;

import com.rennenix.munitbluelibs.Helper;

public class ServiceUtil {
    /**
     * Upper-case hex, two digits per byte, no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        return Helper.dataToHex(bytes).toUpperCase();
    }
}
