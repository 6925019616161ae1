/*
 * Checks DegreeDecoder's angle parsing: a six-byte reply yields bytes 3 and 4 as one unsigned
 * big-endian value, 0x81 0x2C giving 0x812C for pan and tilt alike, and a five-byte reply yields
 * zero.
 */
package app.gimbal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The gimbal's angle replies as GimbalSequencer reads them. */
public class DegreeDecoderTest {

    @Test
    public void sixByteReplyGivesUnsignedBigEndianAngle() {
        byte[] reply = {(byte) 0xA5, 0x10, 0x02, (byte) 0x81, 0x2C, 0x00};
        assertEquals(0x812C, DegreeDecoder.parsePanDegree(reply));
        assertEquals(0x812C, DegreeDecoder.parseTiltDegree(reply));
    }

    @Test
    public void otherLengthsGiveZero() {
        assertEquals(0, DegreeDecoder.parsePanDegree(new byte[]{0, 0, 0, 1, 44}));
    }
}
