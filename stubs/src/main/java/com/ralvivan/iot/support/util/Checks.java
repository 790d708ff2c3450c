/* Stand-in for the device maker's IoT support SDK: argument and state checks. */
package com.ralvivan.iot.support.util;

public final class Checks {

    private Checks() {
    }

    public static void checkState(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
