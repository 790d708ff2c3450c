/*
 * Prints each request and FarIRNew's reply, or a note that none came, for every request in
 * -Dframes.
 */
package com.ralvivan.function.openapi.unstable;

import static com.ralvivan.function.openapi.unstable.Loopback.HEX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run by the README's command: it does the host's part (a loopback FIFO on
 * the port's path, Android's clock kept running) and sends each request of -Dframes (hex, ';'
 * between requests) through FarIRNew.
 */
@RunWith(RobolectricTestRunner.class)
public class FarIRNewExample {

    @Test
    public void run() throws Exception {
        Loopback.make();
        Thread clock = Loopback.runClock();
        FarIRNew farIR = FarIRNew.getInstance();
        try {
            boolean inited = farIR.init();
            System.out.println("init: " + (inited ? "ok" : "failed"));
            // With frames unset, the default "" splits to one blank entry, so nothing is sent. A
            // failed init also skips every entry but still reaches the finally.
            for (String frame : System.getProperty("frames", "").split(";")) {
                if (!inited || frame.isBlank()) {
                    continue;
                }
                // Runs of whitespace become one space because HEX accepts exactly one space
                // between bytes, so "68  11\t04" becomes "68 11 04".
                byte[] request = HEX.parseHex(frame.trim().replaceAll("\\s+", " "));
                byte[] reply = farIR.send(request);
                System.out.println("request: " + HEX.formatHex(request));
                System.out.println(reply == null ? "reply:   none within 3000 ms" : "reply:   " + HEX.formatHex(reply));
            }
        } finally {
            // Uninit and stopping the clock still happen when a frame is not valid hex and
            // parseHex throws.
            farIR.uninit();
            clock.interrupt();
        }
    }
}
