/*
 * Checks LaserIRMeter's send over the echoing port, which it shares, with its power and holders,
 * with FarIR1. The reply is the first whole frame in what comes back, taken from its first 0x68
 * with four 0xFE bytes put in front. A missing or partial frame gives null after a timeout, which
 * the clock thread lets pass.
 */
package com.ralvivan.function.openapi.unstable;

import static com.ralvivan.function.openapi.unstable.Loopback.HEX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.core.IotSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaserIRMeterTest {

    private final LaserIRMeter meter = LaserIRMeter.getInstance();
    private Thread clock;

    /** A send that never gets a whole reply then ends after 3000 ms instead of hanging. */
    @Before
    public void makePort() throws Exception {
        Loopback.make();
        clock = Loopback.runClock();
    }

    @After
    public void closePort() {
        FarIR1.getInstance().uninit();
        meter.uninit();
        clock.interrupt();
    }

    @Test
    public void sendReturnsTheReplyFrameFromItsHead() {
        assertTrue(meter.init());
        // The leading 00 11 is dropped, so the reply starts at the 0x68 after it. The frame is 68,
        // six bytes, 68, 11, length 04, four data bytes, ae, 16, which is 12 plus 4, or 16 bytes.
        // Lower-case hex parses the same as upper.
        byte[] reply = meter.send(HEX.parseHex("00 11 68 aa aa aa aa aa aa 68 11 04 33 33 34 33 ae 16"));
        assertArrayEquals(HEX.parseHex("fe fe fe fe 68 aa aa aa aa aa aa 68 11 04 33 33 34 33 ae 16"), reply);
        meter.uninit();
        assertFalse(meter.isInited());
    }

    @Test
    public void sendNeedsInitAndARequest() {
        assertThrows(IllegalStateException.class, () -> meter.send(new byte[]{0x68}));
        assertTrue(meter.init());
        // Calling init on a meter that is already inited returns true again.
        assertTrue(meter.init());
        // Null and empty requests are refused with null, not an exception.
        assertNull(meter.send(null));
        assertNull(meter.send(new byte[0]));
    }

    @Test
    public void heldPortRefusesInitUntilReleased() {
        assertTrue(FarIR1.getInstance().init());
        // While FarIR1 holds the shared port, the meter's init returns false until FarIR1 lets it
        // go.
        assertFalse(meter.init());
        FarIR1.getInstance().uninit();
        assertTrue(meter.init());
    }

    @Test
    public void portThatWillNotOpenIsPoweredOffAndReleased() throws Exception {
        // Deleting the FIFO makes the port fail to open. The asserts check that init leaves it
        // powered off with no holder, and finally restores the FIFO.
        assertTrue(Loopback.PORT.delete());
        try {
            assertFalse(meter.init());
            assertFalse(IotSupport.getInstance().getDevices().getFarIr().isPoweredOn());
            assertTrue(IotSupport.getInstance().getDevices().getFarIr().getHolders().isEmpty());
        } finally {
            Loopback.make();
        }
    }

    @Test
    public void incompleteReplyTimesOut() {
        assertTrue(meter.init());
        // Only 13 of the 16 bytes that length 04 calls for come back, so no whole frame arrives
        // and send gives null.
        assertNull(meter.send(HEX.parseHex("68 aa aa aa aa aa aa 68 11 04 33 33 34")));
    }

    @Test
    public void sendReturnsOnlyTheFirstOfTwoFrames() {
        assertTrue(meter.init());
        // The reply stops at the first frame's 0x16 (13 bytes, length 01). The 12-byte frame after
        // it is left out.
        byte[] reply = meter.send(HEX.parseHex("68 aa aa aa aa aa aa 68 11 01 33 df 16 68 aa aa aa aa aa aa 68 11 00 de 16"));
        assertArrayEquals(HEX.parseHex("fe fe fe fe 68 aa aa aa aa aa aa 68 11 01 33 df 16"), reply);
    }

    @Test
    public void dataLengthAbove127IsReadUnsigned() {
        assertTrue(meter.init());
        // The length byte 0x80 must count as 128, not -128, for all 12 + 128 bytes to be awaited.
        // The reply is those bytes after four 0xFE.
        byte[] frame = new byte[12 + 128];
        Arrays.fill(frame, (byte) 0x33);
        System.arraycopy(HEX.parseHex("68 aa aa aa aa aa aa 68 11 80"), 0, frame, 0, 10);
        frame[frame.length - 1] = 0x16;
        byte[] reply = meter.send(frame);
        assertArrayEquals(frame, Arrays.copyOfRange(reply, 4, reply.length));
    }
}
