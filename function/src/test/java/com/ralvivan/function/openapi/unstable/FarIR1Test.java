/*
 * Checks FarIR1's stream lifecycle over a port that echoes every write back: init, then open, then
 * the byte streams, then close and uninit. FarIR1 is one shared instance, so @After uninit resets
 * it for the next test. The first test has already called uninit by then, which shows a second
 * uninit does not throw. No clock thread runs because nothing here waits on a timeout.
 */
package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.core.IotSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FarIR1Test {

    private final FarIR1 farIR = FarIR1.getInstance();

    @Before
    public void makePort() throws Exception {
        Loopback.make();
    }

    @After
    public void closePort() {
        farIR.uninit();
    }

    @Test
    public void streamsCarryBytesBetweenOpenAndClose() throws Exception {
        assertTrue(farIR.init());
        assertTrue(farIR.open());
        byte[] request = {0x68, 0x11, 0x04, 0x16};
        farIR.getOutputStream().write(request);
        byte[] echoed = new byte[request.length];
        // A read may return fewer bytes than asked for, so it loops with offset n until all four
        // echoed bytes are in.
        for (int n = 0; n < echoed.length; ) {
            n += farIR.getInputStream().read(echoed, n, echoed.length - n);
        }
        assertArrayEquals(request, echoed);
        farIR.close();
        farIR.uninit();
        // Releasing the port must switch its power off and leave no holder behind.
        assertFalse(IotSupport.getInstance().getDevices().getFarIr().isPoweredOn());
        assertTrue(IotSupport.getInstance().getDevices().getFarIr().getHolders().isEmpty());
    }

    @Test
    public void misuseThrows() throws Exception {
        // Call order is enforced: open before init, a second init, streams before open and a
        // second open all throw.
        assertThrows(IllegalStateException.class, farIR::open);
        assertTrue(farIR.init());
        assertThrows(IllegalStateException.class, farIR::init);
        assertThrows(IllegalStateException.class, farIR::getInputStream);
        assertThrows(IllegalStateException.class, farIR::getOutputStream);
        assertTrue(farIR.open());
        assertThrows(IllegalStateException.class, farIR::open);
    }
}
