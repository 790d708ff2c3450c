/*
 * Gives callers raw stream access to the far-IR serial port. init checks that the device has no
 * holders and powers it on. open gets a file descriptor for the device's serial port and wraps it
 * in input and output streams that the getters hand out. close releases the descriptor and
 * streams, and uninit powers off, releases and closes. Out-of-order calls throw
 * IllegalStateException: open and the getters before init, a second init or open, or a getter
 * before open.
 */
package com.ralvivan.function.openapi.unstable;

import com.ralvivan.iot.support.core.IotSupport;
import com.ralvivan.support.util.SerialPort;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 远距红外
 */
@Deprecated
public final class FarIR1 {

    /**
     * Created eagerly when the class loads, so getInstance needs no lazy check.
     */
    private static final FarIR1 singlton = new FarIR1();

    public static final FarIR1 getInstance() {
        return singlton;
    }

    private FarIR1() {
    }

    private boolean isInited = false;
    FileDescriptor mFileDescriptor;
    InputStream mInputStream;
    OutputStream mOutputStream;

    public synchronized boolean init() {
        // A second init throws instead of returning true.
        if (isInited) throw new IllegalStateException("inited already");
        // If any holders are listed, init returns false and isInited stays false.
        if (IotSupport.getInstance().getDevices().getFarIr().getHolders().size() != 0) {
            return false;
        }
        IotSupport.getInstance().getDevices().getFarIr().powerOn();
        this.isInited = true;
        return isInited;
    }

    public synchronized void uninit() {
        // Acts only if initialised and the device reports being powered on; otherwise nothing
        // changes and isInited stays as it was.
        if (isInited && IotSupport.getInstance().getDevices().getFarIr().isPoweredOn()) {
            IotSupport.getInstance().getDevices().getFarIr().powerOff();
            IotSupport.getInstance().getDevices().getFarIr().release();
            close();
            this.isInited = false;
        }
    }

    public synchronized boolean open() throws IOException {
        if (!isInited) throw new IllegalStateException("has not been inited");
        // close resets the descriptor to null, so open can be called again after close.
        if (mFileDescriptor != null) throw new IllegalStateException("had been opened already");
        mFileDescriptor = SerialPort.open(IotSupport.getInstance().getDevices().getFarIr().getSerialPort());
        // Both streams wrap the same descriptor.
        mInputStream = new FileInputStream(mFileDescriptor);
        mOutputStream = new FileOutputStream(mFileDescriptor);
        return true;
    }

    public synchronized InputStream getInputStream() {
        if (!isInited) throw new IllegalStateException("has not been inited");
        if (mFileDescriptor != null && mInputStream != null) {
            return mInputStream;
        }
        throw new IllegalStateException("please open it first");
    }

    public synchronized OutputStream getOutputStream() {
        if (!isInited) throw new IllegalStateException("has not been inited");
        if (mFileDescriptor != null && mOutputStream != null) {
            return mOutputStream;
        }
        throw new IllegalStateException("please open it first");
    }

    public synchronized void close() {
        // Does nothing if the port isn't open. Each stream is closed in its own try, so a failure
        // on one still lets the other close. A stream field is nulled only when its close
        // succeeds.
        if (mFileDescriptor != null) {
            SerialPort.close(mFileDescriptor);
            mFileDescriptor = null;
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                    mInputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mOutputStream != null) {
                    mOutputStream.close();
                    mOutputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
