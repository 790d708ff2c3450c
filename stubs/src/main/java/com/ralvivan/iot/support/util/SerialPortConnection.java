/*
 * Stand-in for the device maker's IoT support SDK: a serial port connection on a device node,
 * opened through SerialPort. While open, a reader thread hands each chunk read to the callback.
 */
package com.ralvivan.iot.support.util;

import com.ralvivan.support.util.SerialPort;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public final class SerialPortConnection {

    public interface DataCallback {
        void onDataReceived(byte[] buffer);
    }

    private final String path;
    private DataCallback callback;
    private FileChannel input;
    private FileOutputStream output;

    private SerialPortConnection(String path) {
        this.path = path;
    }

    public static SerialPortConnection create(String path) {
        return new SerialPortConnection(path);
    }

    public synchronized void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    public synchronized void open() throws IOException {
        if (input != null) {
            return;
        }
        FileDescriptor fd = SerialPort.open(path);
        // A channel's blocked read ends when the channel is closed; a plain stream's would not.
        final FileChannel channel = new FileInputStream(fd).getChannel();
        final DataCallback target = callback;
        input = channel;
        output = new FileOutputStream(fd);
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            try {
                while (channel.read(buffer) >= 0) {
                    byte[] chunk = Arrays.copyOf(buffer.array(), buffer.position());
                    buffer.clear();
                    if (target != null) {
                        target.onDataReceived(chunk);
                    }
                }
            } catch (IOException closed) {
                // the port was closed
            }
        }, "serial-reader " + path);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void write(byte[] bytes) throws IOException {
        if (output == null) {
            throw new IOException("not open: " + path);
        }
        output.write(bytes);
    }

    public synchronized void close() {
        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        input = null;
        output = null;
    }
}
