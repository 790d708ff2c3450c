/*
 * Drives the far-IR device over a serial port through one shared instance. init2 powers the device
 * on, opens the port and registers a callback that appends each received byte to a shared list.
 * send clears that list, writes a request and has readFrame poll the list for up to 3000 ms for
 * one response frame. A frame starts with 0x68, carries its data length at index 9 and is that
 * length plus 12 bytes long. uninit closes the port and powers off and releases the device; send
 * fails its state check unless init2 has succeeded first.
 */
package com.ralvivan.function.farir.impl;

import android.os.SystemClock;

import com.ralvivan.iot.support.core.IotSupport;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.SerialPortConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FarIrImpl {

    private final static String TAG = "FarIRImpl";
    private static FarIrImpl instance;
    // every response frame starts with this byte
    private static final byte FRAME_HEAD = 0x68;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FarIrImpl getInstance() {
        if (instance == null) {
            instance = new FarIrImpl();
        }
        return instance;
    }

    private FarIrImpl() {
    }

    /**
     * Written by the serial callback and drained by readFrame; the synchronized wrapper makes each
     * single add, get or remove call synchronized.
     */
    private List<Byte> receiveBuffer = Collections.synchronizedList(new ArrayList<>());
    /**
     * Built once from the device's configured serial port; opened in init2 and closed by uninit or
     * by a failed init2.
     */
    private SerialPortConnection port = SerialPortConnection.create(IotSupport.getInstance().getDevices().getFarIr().getSerialPort());
    private boolean inited = false;

    public synchronized boolean init2() {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "init");

        // A repeated call returns true without touching the port or the device power.
        if (this.inited) {
            return true;
        }

        // If the device lists any holders, init2 returns false before powering anything on.
        if (IotSupport.getInstance().getDevices().getFarIr().getHolders().size() != 0) {
            return false;
        }
        // Drops bytes left over from an earlier session so readFrame can't mistake them for a new
        // frame.
        receiveBuffer.clear();
        IotSupport.getInstance().getDevices().getFarIr().powerOn();
        boolean ret = false;
        try {
            this.port.setCallback(new SerialPortConnection.DataCallback() {
                @Override
                public void onDataReceived(byte[] buffer) {
                    if (DebugLog.isEnabled()) DebugLog.verbose("mine", "前  收到串口来的回复：[" + buffer.length + "] " + ByteUtils.toHexString(buffer));
                    if (buffer == null || buffer.length == 0) {
                        return;
                    }
                    // a lone zero byte is ignored
                    if (buffer.length == 1 && buffer[0] == 0) {
                        return;
                    }
                    if (DebugLog.isEnabled()) DebugLog.verbose("mine", "收到串口来的回复：[" + buffer.length + "] " + ByteUtils.toHexString(buffer));
                    // Bytes are appended in arrival order, so one frame may arrive over several
                    // callbacks.
                    for (byte b : buffer) {
                        receiveBuffer.add(b);
                    }
                }
            });
            try {
                port.open();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // On failure the port is closed and the device is powered off and released, so a
            // failed init2 leaves nothing powered.
            if (ret) {
                this.inited = true;
            } else {
                port.close();
                IotSupport.getInstance().getDevices().getFarIr().powerOff();
                IotSupport.getInstance().getDevices().getFarIr().release();
                this.inited = false;
            }
        }
        if (DebugLog.isEnabled()) DebugLog.verbose(TAG, "init:return:" + ret);
        return ret;
    }

    /**
     * 关闭当前串口
     */
    public synchronized void uninit() {
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "uninit");
        if (this.inited) {
            receiveBuffer.clear();
            port.close();
            IotSupport.getInstance().getDevices().getFarIr().powerOff();
            IotSupport.getInstance().getDevices().getFarIr().release();
            this.inited = false;
        }
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Returns null for null or empty data, on a write IOException, or when no whole frame arrives
     * within 3000 ms.
     */
    public synchronized byte[] send(final byte[] data) {
        Checks.checkState(inited, "init() first");
        try {
            if (data == null || data.length == 0) {
                return null;
            }
            // Clearing before the write means only bytes that arrive after this request can form
            // the response.
            receiveBuffer.clear();
            port.write(data);
            return readFrame(3000);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读帧
     */
    private byte[] readFrame(long timeout) {
        long dst = SystemClock.elapsedRealtime() + timeout;
        long now = SystemClock.elapsedRealtime();
        // Loops until the deadline. The clock is re-read in the finally block, so each continue
        // still moves now forward.
        while (now <= dst) {
            try {
                if (receiveBuffer.isEmpty()) {
                    continue;
                }
                // drop everything before the frame head
                for (int i = 0; i < receiveBuffer.size(); ) {
                    if (receiveBuffer.get(0) == null || receiveBuffer.get(0) != FRAME_HEAD) {
                        receiveBuffer.remove(0);
                    } else {
                        break;
                    }
                }
                // At least 13 bytes are needed before the length byte at index 9 can be read.
                if (receiveBuffer.size() < 13) {
                    continue;
                }
                // Read as unsigned. For example, 0x05 gives dataLen 5, so the frame needs 17 bytes
                // and the returned array is 21 bytes.
                int dataLen = receiveBuffer.get(9) & 0xFF;
                // Keeps waiting until the whole frame is in the list.
                if (receiveBuffer.size() < dataLen + 12) {
                    continue;
                }
                // the returned frame is prefixed with four 0xFE bytes
                byte[] buffer = new byte[4 + dataLen + 12];
                buffer[0] = (byte) 0xfe;
                buffer[1] = (byte) 0xfe;
                buffer[2] = (byte) 0xfe;
                buffer[3] = (byte) 0xfe;
                // Each frame byte is taken from the head of the list and removed. Bytes beyond the
                // frame stay for a later read.
                for (int i = 0; i < buffer.length - 4; i++) {
                    buffer[4 + i] = receiveBuffer.get(0);
                    receiveBuffer.remove(0);
                }
                if (DebugLog.isEnabled()) DebugLog.debug(TAG, "响应数据->" + ByteUtils.toHexString(buffer));
                return buffer;
            } finally {
                now = SystemClock.elapsedRealtime();
            }
        }
        // Reached only when the deadline passes without a whole frame.
        return null;
    }
}
