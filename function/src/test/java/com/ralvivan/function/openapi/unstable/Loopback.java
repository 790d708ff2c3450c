/*
 * Sets up the host side for the port tests. A named pipe at the port path returns every write on
 * its read side, so each request comes back as its reply. A thread keeps Robolectric's SystemClock
 * moving so that waits with timeouts can end.
 */
package com.ralvivan.function.openapi.unstable;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.HexFormat;

/** The host's part: a loopback FIFO on the port's path, and Android's clock kept running. */
final class Loopback {

    /**
     * The property farir.serialPort must be set, since new File(null) throws and the class would
     * fail to load.
     */
    static final File PORT = new File(System.getProperty("farir.serialPort"));
    static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    private Loopback() {
    }

    static void make() throws IOException, InterruptedException {
        if (!PORT.exists() && new ProcessBuilder("mkfifo", PORT.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo " + PORT);
        }
    }

    /** Advances Android's clock in step with real time until the thread is interrupted. */
    static Thread runClock() {
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    // Each real 10 ms sleep is matched by SystemClock.sleep(10), which under
                    // Robolectric moves the shadowed clock forward by 10 ms.
                    Thread.sleep(10);
                    SystemClock.sleep(10);
                }
            } catch (InterruptedException stopped) {
                // done
            }
        });
        clock.setDaemon(true);
        clock.start();
        return clock;
    }
}
