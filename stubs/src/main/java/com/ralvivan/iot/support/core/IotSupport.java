/*
 * Stand-in for the device maker's IoT support SDK (not served by any registry): the far IR port's
 * power switch, its holders and its serial device node, whose path is the system property
 * farir.serialPort. The device itself is not rebuilt: power is a flag.
 */
package com.ralvivan.iot.support.core;

import java.util.ArrayList;
import java.util.List;

public final class IotSupport {

    private static final IotSupport instance = new IotSupport();
    private final Devices devices = new Devices();

    public static IotSupport getInstance() {
        return instance;
    }

    public Devices getDevices() {
        return devices;
    }

    public static final class Devices {
        private final FarIr farIr = new FarIr();

        public FarIr getFarIr() {
            return farIr;
        }
    }

    /** The far IR port; this process is its one possible holder. */
    public static final class FarIr {
        private static final String HOLDER = String.valueOf(ProcessHandle.current().pid());
        private final List<String> holders = new ArrayList<>();
        private boolean poweredOn;

        public String getSerialPort() {
            return System.getProperty("farir.serialPort", "/dev/ttyS1");
        }

        public synchronized void powerOn() {
            poweredOn = true;
            if (!holders.contains(HOLDER)) {
                holders.add(HOLDER);
            }
        }

        public synchronized void powerOff() {
            poweredOn = false;
        }

        public synchronized boolean isPoweredOn() {
            return poweredOn;
        }

        public synchronized void release() {
            holders.remove(HOLDER);
        }

        public synchronized List<String> getHolders() {
            return new ArrayList<>(holders);
        }
    }
}
