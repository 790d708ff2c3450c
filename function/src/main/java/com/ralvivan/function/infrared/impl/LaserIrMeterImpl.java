/*
 * Talks to a laser infrared meter over the far-IR device's serial port. init2 powers the device on
 * and opens the port with a callback that appends every incoming byte to a shared receive buffer.
 * send clears that buffer, writes a command and polls until a whole frame starting with 0x68 has
 * arrived or 3000 ms pass. uninit undoes init2. send needs a successful init2 first, and each
 * returned frame is prefixed with four 0xFE bytes.
 */
package com.ralvivan.function.infrared.impl;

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

public class LaserIrMeterImpl {

    private static final String TAG = "LaserIRMeterImpl";
    private SerialPortConnection serialPort;
    private boolean initialized;


    private static LaserIrMeterImpl instance;

    public static LaserIrMeterImpl getInstance() {
        if (instance == null) {
            instance = new LaserIrMeterImpl();
        }
        return instance;
    }

    private LaserIrMeterImpl() {
        // Binds to the far-IR device's serial port; the port is only opened later by init2.
        serialPort = SerialPortConnection.create(IotSupport.getInstance().getDevices().getFarIr().getSerialPort());
        initialized = false;
    }

    public synchronized boolean init2() {
        boolean ret;

        if (DebugLog.isEnabled()) {
            DebugLog.debug(TAG, "init");
        }

        if (initialized) {
            // 已经启动,不可重复
            return true;
        }

        // Refuses to start while the far-IR device has any holders; in that case nothing has been
        // powered on yet, so no cleanup is needed.
        if (IotSupport.getInstance().getDevices().getFarIr().getHolders().size() != 0) {
            // 独占串口已启动
            return false;
        }

        // Drops bytes left over from an earlier session so they cannot be parsed as part of a new
        // reply.
        receiveBuffer.clear();

        IotSupport.getInstance().getDevices().getFarIr().powerOn();
        ret = false;
        try {
            serialPort.setCallback(new SerialPortConnection.DataCallback() {
                @Override
                public void onDataReceived(byte[] respData) {

                    if (DebugLog.isEnabled()) {
                        DebugLog.verbose("mine", "前  收到串口来的回复：[" + respData.length + "] " + ByteUtils.toHexString(respData));
                    }

                    if (null == respData || respData.length == 0) {
                        return;
                    }
                    // Only a chunk made of a single zero byte is ignored; zeros inside longer
                    // chunks are kept.
                    if (respData.length == 1 && respData[0] == 0) {
                        // 屏蔽空字节
                        return;
                    }



                    if (DebugLog.isEnabled()) {
                        DebugLog.verbose("mine", "收到串口来的回复：[" + respData.length + "] " + ByteUtils.toHexString(respData));
                    }
                    for (byte b : respData) {
                        receiveBuffer.add(b);
                    }
                }
            });
            try {
                serialPort.open();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // On failure the port is closed, the device powered off and released, so a later init2
            // starts from scratch.
            if (ret) {
                initialized = true;
            } else {
                serialPort.close();
                IotSupport.getInstance().getDevices().getFarIr().powerOff();
                IotSupport.getInstance().getDevices().getFarIr().release();
                initialized = false;
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.verbose(TAG, "init:return:" + ret);
        }
        return ret;
    }

    public synchronized void uninit() {
        if (DebugLog.isEnabled()) {
            DebugLog.debug(TAG, "uninit");
        }
        if (initialized) {
            receiveBuffer.clear();
            serialPort.close();
            IotSupport.getInstance().getDevices().getFarIr().powerOff();
            IotSupport.getInstance().getDevices().getFarIr().release();
            initialized = false;
        }
    }

    public boolean isInited() {
        return initialized;
    }

    public synchronized byte[] send(byte[] bytes) {
        // Requires a successful init2 first.
        Checks.checkState(initialized, "init() first");

        try {
            // A null or empty command returns null without writing anything.
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // Clearing before the write means only bytes that arrive after this command are parsed
            // as its reply.
            receiveBuffer.clear();
            serialPort.write(bytes);
            return receiveFrame(3000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    private static final byte frameHeaderByte = 0x68;// 帧头字节

    /**
     * Polls the buffer without sleeping until a frame is complete, and returns null once timeOut
     * milliseconds have passed.
     */
    private byte[] receiveFrame(long timeOut) {
        long time = SystemClock.elapsedRealtime() + timeOut;
        long now = SystemClock.elapsedRealtime();
        // The finally block refreshes now on every pass, including each continue, so the deadline
        // is always checked.
        while (now <= time) {
            try {
                if (receiveBuffer.isEmpty()) {
                    continue;
                }
                // The index never advances: head bytes are removed until the head is 0x68 or the
                // buffer empties.
                for (int i = 0; i < receiveBuffer.size(); ) {
                    if (receiveBuffer.get(0) == null || receiveBuffer.get(0) != frameHeaderByte) {
                        receiveBuffer.remove(0);
                    } else {
                        break;
                    }
                }
                // Waits for at least 13 bytes before reading the length byte at index 9.
                if (receiveBuffer.size() < 13) {
                    continue;
                }

                // The length byte is read unsigned. For example, a length of 4 gives a frame of 12
                // + 4 = 16 bytes.
                int dataLength = receiveBuffer.get(9) & 0xFF;
                int frameLength = 12 + dataLength;
                if (receiveBuffer.size() < frameLength) {
                    continue;
                }
                // The four 0xFE bytes come on top of the frame, so a length of 4 returns 20 bytes
                // with 16 taken from the buffer; any bytes after the frame stay in the buffer.
                int returnFrameLength = 4 + dataLength + 12;
                byte[] returnFrame = new byte[returnFrameLength];
                returnFrame[0] = (byte) 0xFE;
                returnFrame[1] = (byte) 0xFE;
                returnFrame[2] = (byte) 0xFE;
                returnFrame[3] = (byte) 0xFE;
                for (int i = 0; i < (returnFrameLength - 4); i++) {
                    returnFrame[4 + i] = receiveBuffer.get(0);
                    receiveBuffer.remove(0);
                }

                if (DebugLog.isEnabled()) {
                    DebugLog.debug(TAG, "响应数据->" + ByteUtils.toHexString(returnFrame));
                }
                return returnFrame;
            } finally {
                now = SystemClock.elapsedRealtime();
            }
        }
        return null;
    }


    /**
     * Filled by the serial callback and drained by receiveFrame, so it is a synchronized list.
     */
    private List<Byte> receiveBuffer = Collections.synchronizedList(new ArrayList<Byte>());

}
