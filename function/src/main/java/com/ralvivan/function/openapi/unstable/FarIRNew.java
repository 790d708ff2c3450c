/*
 * Public facade over the shared FarIrImpl instance. It forwards init, uninit, isInited and send
 * unchanged, so send returns the 0xFE-prefixed response frame or null.
 */
package com.ralvivan.function.openapi.unstable;

import com.ralvivan.function.farir.impl.FarIrImpl;

/**
 * 远距红外
 */
public final class FarIRNew {

    private static FarIRNew singlton;
    /**
     * Fetched once when this class initialises, so every FarIRNew call goes to the same FarIrImpl
     * state.
     */
    private static FarIrImpl farIRImpl = FarIrImpl.getInstance();

    public static final FarIRNew getInstance() {
        if (singlton == null) {
            singlton = new FarIRNew();
        }
        return singlton;
    }

    private FarIRNew() {
    }

    /**
     * 使用之前应该init
     */
    public boolean init() {
        return farIRImpl.init2();
    }

    /**
     * 使用之后应该uninit
     */
    public void uninit() {
        farIRImpl.uninit();
    }

    public boolean isInited() {
        return farIRImpl.isInited();
    }

    public byte[] send(final byte[] data) {
        return farIRImpl.send(data);
    }

}
