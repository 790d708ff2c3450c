/*
 * Stand-in for the device maker's serial port driver: opens the port's device node read/write and
 * hands out its file descriptor. It never creates the node.
 */
package com.ralvivan.support.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class SerialPort {

    private SerialPort() {
    }

    public static FileDescriptor open(String path) throws IOException {
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        return new RandomAccessFile(path, "rw").getFD();
    }

    /** Closes the descriptor and every stream on it. */
    public static void close(FileDescriptor fd) {
        try {
            new FileInputStream(fd).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
