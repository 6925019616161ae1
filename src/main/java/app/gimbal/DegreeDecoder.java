/*
 * Decodes a gimbal angle from a 6-byte reply by reading bytes 3 and 4 as an unsigned big-endian
 * 16-bit number, so any other length yields 0.
 */
package app.gimbal;

public class DegreeDecoder {

    /**
     * A null array throws NullPointerException at value.length, and results range from 0 to 65535.
     */
    private static int parseDegree(byte[] value) {
        int result = 0;
        final int length = value.length;

        if (length == 6) {
            byte[] data = new byte[]{value[3], value[4]};

            StringBuilder sb = new StringBuilder(data.length);
            for (byte byteChar : data)
                sb.append(String.format("%02X ", byteChar));

            // big-endian 16-bit value from bytes 3 and 4
            for (byte b : data) {
                // Masking with 0xff stops sign extension, so the bytes 0x01 and 0xAC give 0x01AC =
                // 428 rather than a negative value.
                result = result << 8 | b & 0xff;
            }
            String log = "leonParseDegree:" + sb + " result:" + result;
        }

        return result;
    }


    /**
     * Pan and tilt replies share one layout, so both methods delegate to parseDegree.
     */
    public static int parsePanDegree(byte[] value) {
        return DegreeDecoder.parseDegree(value);
    }

    public static int parseTiltDegree(byte[] value) {
        return DegreeDecoder.parseDegree(value);
    }
}
