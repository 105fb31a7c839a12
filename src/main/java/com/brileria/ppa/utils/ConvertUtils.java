/*
 * Lazy singleton with a single helper that turns a byte array into a hex string.
 */
package com.brileria.ppa.utils;

/**
 * Byte conversions for the data the camera adapter notifies.
 */
public class ConvertUtils {
    private static ConvertUtils instance = null;

    private ConvertUtils() {}

    public static ConvertUtils getInstance() {
        // Created on the first call and reused after that.
        if (instance == null)
            instance = new ConvertUtils();
        return instance;
    }

    /**
     * Two lower-case hex digits a byte, e.g. {0x61} gives "61".
     */
    public String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
