/* Stand-in for the device maker's IoT support SDK: byte helpers. */
package com.ralvivan.iot.support.util;

public final class ByteUtils {

    private ByteUtils() {
    }

    /** Upper-case hex, a space between bytes. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
