/*
 * Stand-in for the device maker's IoT support SDK: its debug log, off unless the system property
 * iot.debug is true; lines go to standard error.
 */
package com.ralvivan.iot.support.util;

public final class DebugLog {

    private DebugLog() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean("iot.debug");
    }

    public static void debug(String tag, Object... messages) {
        log("D", tag, messages);
    }

    public static void verbose(String tag, Object... messages) {
        log("V", tag, messages);
    }

    private static void log(String level, String tag, Object[] messages) {
        StringBuilder sb = new StringBuilder(level).append('/').append(tag).append(':');
        for (Object message : messages) {
            sb.append(' ').append(message);
        }
        System.err.println(sb);
    }
}
