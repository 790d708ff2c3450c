/*
 * Checks FarIRNew's send over the echoing port. init powers and holds the far IR port that FarIR1
 * also uses, send waits for one whole frame, and uninit gives the port up. The reply is the echoed
 * frame taken from its first 0x68, with four 0xFE bytes in front. A frame's tenth byte gives its
 * data length, so a frame is 12 bytes plus that length and ends in 0x16.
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
public class FarIRNewTest {

    private final FarIRNew farIR = FarIRNew.getInstance();
    private Thread clock;

    /** A send that never gets a whole reply then ends after 3000 ms instead of hanging. */
    @Before
    public void makePort() throws Exception {
        Loopback.make();
        clock = Loopback.runClock();
    }

    @After
    public void closePort() {
        // Both singletons are released so that a port held by one test never makes the next init
        // fail.
        FarIR1.getInstance().uninit();
        farIR.uninit();
        clock.interrupt();
    }

    @Test
    public void sendReturnsTheReplyFrame() {
        assertTrue(farIR.init());
        byte[] reply = farIR.send(HEX.parseHex("FE FE 68 11 22 33 44 55 66 68 91 02 35 34 C3 16"));
        assertArrayEquals(HEX.parseHex("FE FE FE FE 68 11 22 33 44 55 66 68 91 02 35 34 C3 16"), reply);
        farIR.uninit();
        assertFalse(farIR.isInited());
    }

    @Test
    public void sendNeedsInitAndARequest() {
        assertThrows(IllegalStateException.class, () -> farIR.send(new byte[]{0x68}));
        assertTrue(farIR.init());
        // Unlike FarIR1, a second init returns true instead of throwing.
        assertTrue(farIR.init());
        // A null or empty request returns null rather than throwing.
        assertNull(farIR.send(null));
        assertNull(farIR.send(new byte[0]));
    }

    @Test
    public void heldPortRefusesInitUntilReleased() {
        assertTrue(FarIR1.getInstance().init());
        // While FarIR1 holds the shared port, FarIRNew's init returns false.
        assertFalse(farIR.init());
        FarIR1.getInstance().uninit();
        assertTrue(farIR.init());
    }

    @Test
    public void portThatWillNotOpenIsPoweredOffAndReleased() throws Exception {
        // With the FIFO gone, SerialPort.open throws FileNotFoundException, and init must undo its
        // power-on and its hold.
        assertTrue(Loopback.PORT.delete());
        try {
            assertFalse(farIR.init());
            assertFalse(IotSupport.getInstance().getDevices().getFarIr().isPoweredOn());
            assertTrue(IotSupport.getInstance().getDevices().getFarIr().getHolders().isEmpty());
        } finally {
            // The FIFO is made again so later tests still have a port.
            Loopback.make();
        }
    }

    @Test
    public void incompleteReplyTimesOut() {
        assertTrue(farIR.init());
        // The length byte 04 calls for four data bytes plus two closing bytes, 16 in all. Only 13
        // come back, so send returns null once its timeout passes.
        assertNull(farIR.send(HEX.parseHex("68 AA AA AA AA AA AA 68 11 04 33 33 34")));
    }

    @Test
    public void sendReturnsOnlyTheFirstOfTwoFrames() {
        assertTrue(farIR.init());
        // The first frame has length 01 and ends at its 13th byte, 0x16. The 12-byte frame with
        // length 00 after it is not returned.
        byte[] reply = farIR.send(HEX.parseHex("68 AA AA AA AA AA AA 68 11 01 33 DF 16 68 AA AA AA AA AA AA 68 11 00 DE 16"));
        assertArrayEquals(HEX.parseHex("FE FE FE FE 68 AA AA AA AA AA AA 68 11 01 33 DF 16"), reply);
    }

    @Test
    public void dataLengthAbove127IsReadUnsigned() {
        assertTrue(farIR.init());
        // Read as a signed byte, 0x80 would be -128. Read unsigned it is 128, so all 140 bytes are
        // awaited and returned after the four 0xFE bytes.
        byte[] frame = new byte[12 + 128];
        Arrays.fill(frame, (byte) 0x33);
        System.arraycopy(HEX.parseHex("68 AA AA AA AA AA AA 68 11 80"), 0, frame, 0, 10);
        frame[frame.length - 1] = 0x16;
        byte[] reply = farIR.send(frame);
        assertArrayEquals(frame, Arrays.copyOfRange(reply, 4, reply.length));
    }
}
