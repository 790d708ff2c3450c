/*
 * A public facade that forwards init, uninit, isInited and send to the LaserIrMeterImpl singleton,
 * which it fetches when the class loads.
 */
package com.ralvivan.function.openapi.unstable;

import com.ralvivan.function.infrared.impl.LaserIrMeterImpl;

public final class LaserIRMeter {

    static private LaserIRMeter singlton = null;
    static private LaserIrMeterImpl laserIrMeterImpl = LaserIrMeterImpl.getInstance();

    /**
     * Created on first call; later calls return the same object.
     */
    public final static LaserIRMeter getInstance() {
        if (singlton == null) {
            singlton = new LaserIRMeter();
        }
        return singlton;
    }

    private LaserIRMeter() {
    }

    public boolean init() {
        return laserIrMeterImpl.init2();
    }

    public void uninit() {
        laserIrMeterImpl.uninit();
    }

    public boolean isInited() {
        return laserIrMeterImpl.isInited();
    }

    public byte[] send(byte[] bytes) {
        return laserIrMeterImpl.send(bytes);
    }

}
